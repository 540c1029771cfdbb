/*
 * Builds a ranking screen with three controls: a tab popup for the rank kind (comment "1", rising
 * "9", category "100"), a category popup, and a grid of rank periods. It then fetches the chosen
 * rank from the server and shows it. onStatus either builds the controls in loadRankData or takes
 * them back from the page on top of the navigator in restoreFromTop, and then calls requestRank.
 * parseXmlElement fills rankSections with rows of up to three components, numbered through
 * rankOffset. onEnd, keyed by the request status (21 to 24 for first loads, 10 for paging), lays
 * each row out through layoutRankRow and appends a 更多 item or a pager. tabMenu, categoryMenu and
 * rankList are shared by all these methods, so rankList must exist before syncSelectedRank,
 * showHelpText, requestRank or onEnd run.
 */
package unnamed;

import java.io.IOException;

import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 排行页
 * 排行列表，显示和加载排行内容
 * 可选择排行榜类别和分类
 */
public final class RankPage extends BasePage {
    /** 标签栏 */
    private ListPopup tabMenu;

    /** 分类下拉菜单 */
    private ListPopup categoryMenu;

    /** 排行周期列表 */
    private BookshelfGrid rankList;

    /** 排行榜数据 */
    private Vector rankSections;

    /** 排行数据的序号计数 */
    private int rankOffset;

    /** 排行榜条目 */
    private UiComponent[] currentRow;

    /** 内容条目 */
    private MenuItem contentItem;

    /** 流派条目 */
    private MenuItem catalogItem;

    /** 评论内容条目 */
    private MultiLineTextCell contentText;

    /** 用于拼装评论用户与评论内容 */
    private StringBuffer userPrefix;

    /** 排行周期索引 */
    private int rankIndex;

    /** 类别索引 */
    private int typeIndex;

    /** 分类索引 */
    private int categoryIndex;

    /** 排行条目展示的排行序号 */
    private int itemCounter;

    /**
     * 构造函数
     */
    public RankPage(int type, int protocol, String[] params) {
        // Only forwards to BasePage; no controls exist until onStatus runs, and the tab and
        // category popups are set up only by status 1 or read back from the top page by statuses 2
        // to 4.
        super(type, protocol, params);
    }

    /**
     * 加载排行页面
     */
    public final void onStatus(int index) {
        // Status 1 builds the page from scratch, 2 rebuilds it after a tab change, 3 and 4 restore
        // it from the page on top of the navigator, and 10 loads a further page of one rank. For
        // statuses 1 to 4, requestRank answers with status + 20 (21 to 24), which onEnd
        // handles.
        switch (index) {
        case 1:
            MenuItem bookItem = new MenuItem("图书", menu.type, 0);
            Vector tabs = new Vector();
            tabs.addElement(bookItem);
            // The header grid holds one book tab and starts focused; the category popup later
            // hangs under this tab as a child.
            header = new BookshelfGrid(tabs, 0, 0);
            header.focused = true;
            buildMenuBar(index);
            setup(3);

            // 排行榜类别(内容ID 1.评论 9.上升)
            String[][] menuItems = new String[][] {
                    new String[] { "评论", "1" },
                    new String[] { "上升", "9" },
                    new String[] { "分类", "100" }
            };

            // 分类
            String[][] subItems = new String[][] {
                    new String[] { "官场", "341" },
                    new String[] { "历史", "340" },
                    new String[] { "玄幻", "345" }
            };

            // Each popup row pairs a label with an id; the ids in the second column are what
            // getSelectedId is compared with in loadRankData, requestRank and onEnd.
            tabMenu = new ListPopup(menuItems, null, 2, 2);
            categoryMenu = new ListPopup(subItems, null, 2, 2);
            tabMenu.index = 2;
            tabMenu.type = 2;
            // The shift binds looser than the subtractions, so this is half of the screen minus
            // 10, less 6: on a 240-pixel screen, (240 - 6 - 4) >> 1 = 115, and 115 - 6 = 109.
            tabMenu.setWidth((UiStyle.screenWidth - 6 - 4 >> 1) - 6);
            categoryMenu.index = 2;
            categoryMenu.type = 2;
            categoryMenu.setWidth((UiStyle.screenWidth - 6 - 4 >> 1) - 6);

            // 添加分类子菜单
            bookItem.children = new Vector();
            // Storing the category popup as the book tab's first child lets case 2 and
            // restoreFromTop find it later as children.elementAt(0) of the top page's second bar's
            // first item.
            bookItem.children.addElement(categoryMenu);

            // 根据上次加载的内容，初始化参数
            if (params != null && params.length >= 8) {
                // With eight or more params, params[2] picks the tab or category. Example: "340"
                // matches no tab id, so the second loop sets categoryIndex 1 and typeIndex 2. "1"
                // and "9" are kept out of the first loop, so typeIndex stays 0 for them.
                int typeCount = menuItems.length;
                int subCount = subItems.length;
                for (int i = 0; i < typeCount; i++) 
                    if (menuItems[i][1].equals(params[2]) && !"1".equals(params[2]) && !"9".equals(params[2])) 
                        typeIndex = i;

                for (int i = 0; i < subCount; i++) 
                    if (subItems[i][1].equals(params[2])) {
                        categoryIndex = i;
                        typeIndex = typeCount - 1;
                    }
            }

            // The order matters: loadRankData creates rankList, and syncSelectedRank and
            // requestRank both read it.
            loadRankData(index);
            syncSelectedRank();
            requestRank(index);
            return;
        case 2:
            // When a field is null, it is read back from the page on top of the navigator; the tab
            // popup is that page's first item.
            if (tabMenu == null) 
                tabMenu = (ListPopup) PageNavigator.getInstance().peekTop().getItems().elementAt(0);
            if (categoryMenu == null) {
                categoryMenu = (ListPopup) ((MenuItem) PageNavigator.getInstance().peekTop().getSecondBar().getItems()
                        .elementAt(0)).children.elementAt(0);
            }

            // Passing 2 makes loadRankData add the category popup. Passing 0 skips it for the
            // other tabs, and still lets loadRankData show the menu, because only index 1
            // suppresses showMenu.
            if (tabMenu != null && tabMenu.getSelectedId().equals("100")) 
                loadRankData(index);
            else 
                loadRankData(index - 2);

            // The help text is appended as the last menu item; onEnd removes that last item for
            // statuses 22 to 24 before it adds rows.
            showHelpText();
            requestRank(index);

            return;
        case 3:
            restoreFromTop(index, true);
            syncSelectedRank();
            showHelpText();
            requestRank(index);

            return;
        case 4:
            restoreFromTop(index, true);

            // Status 4 falls back to the book tab's second child. For the comment tab,
            // loadRankData stores the grid there instead of in the menu.
            if (rankList == null) {
                rankList = (BookshelfGrid) ((MenuItem) PageNavigator.getInstance().peekTop().getSecondBar().getItems()
                        .elementAt(0)).children.elementAt(1);
            }

            showHelpText();
            requestRank(index);
            return;
        case 10: 
            // params[0] is the first row number to fetch. requestRank lowers pageSize to 10 for
            // the comment rank, because buildRankUrl does not halve counts on status 10.
            rankOffset = Integer.parseInt(params[0]);
            pageSize = 20;
            requestRank(index);
            return;
        }
    }

    /**
     * 同步下拉菜单中记录的排行周期
     */
    private void syncSelectedRank() {
        // A six-slot texts array is created on demand; slot 1 carries the selected period index as
        // a string.
        if (tabMenu.texts == null) {
            tabMenu.texts = new String[6];
        }
        // Reads rankList.selectedIndex, so this must run after loadRankData or restoreFromTop has
        // set rankList.
        tabMenu.texts[1] = String.valueOf(rankList.selectedIndex);

        if (categoryMenu != null) {
            if (categoryMenu.texts == null) {
                categoryMenu.texts = new String[6];
            }
            categoryMenu.texts[1] = String.valueOf(rankList.selectedIndex);
        }
    }

    /**
     * 显示帮助提示文字
     */
    private void showHelpText() {
        // Line spacing is 10 pixels, dropping to 2 when the space left is under four line heights
        // plus 30. For example, with a lineHeight of 20 the threshold is 110.
        int lineSpacing = 10;
        // The free height is the screen height minus the item height, the grid's top and height,
        // the top page's viewTop, and a 6-pixel margin. onEnd uses the same formula for its empty
        // notice.
        int availableHeight = UiStyle.screenHeight - UiStyle.itemHeight - rankList.top
                - rankList.height - PageNavigator.getInstance().peekTop().viewTop - 6;
        if (availableHeight < (UiStyle.lineHeight << 2) + 30) {
            lineSpacing = 2;
        }

        MultiLineTextCell helpText = new MultiLineTextCell("中国移动手机阅读\n免流量畅读海量图书\n*键刷新页面\n左右键翻屏",
                true, availableHeight, lineSpacing);
        menu.addItem(helpText);
    }

    /**
     * 加载排行信息界面
     */
    private void loadRankData(int index) {
        // The period ids 2, 3 and 4 end up in each grid entry's texts[0] and are sent as rankTime.
        String[][] menuItems = new String[][] {
                new String[] { "周榜", "2" },
                new String[] { "月榜", "3" },
                new String[] { "总榜", "4" }
        };

        // 根据上次加载的内容，初始化参数
        if (params != null && params.length >= 8) {
            // With long params, params[4] selects the period; the comment tab (typeIndex 0) is
            // then forced back to the first period.
            int i = 0;
            int n = menuItems.length;
            for (; i < n; i++) {
                if (params[4].equals(menuItems[i][1])) {
                    rankIndex = i;
                }
            }
            if (typeIndex == 0) {
                rankIndex = 0;
            }
        }

        // Status 2 arrives without a header, so it reuses the top page's second bar and the shared
        // shelf as the first bar.
        if (header == null) {
            header = PageNavigator.getInstance().peekTop().getSecondBar();
            menu.firstBar = BookshelfGrid.getShelf();
            menu.setSecondBar(header);
        }

        // Only a non-zero typeIndex is pushed into the popup's selection.
        if (typeIndex != 0) {
            tabMenu.setSelectedIndex(typeIndex);
        }
        // The tab popup is always menu item 0. restoreFromTop and refreshMenu depend on this order
        // when they test item 1.
        menu.addItem(tabMenu);

        // This branch is exclusive with the one above: short params carry the period index
        // directly in params[1].
        if (params != null && params.length < 8 && params[1] != null) {
            rankIndex = Integer.parseInt(params[1]);
        }

        MenuItem item;
        // With the category popup present it becomes item 1 and sits on the same row at half the
        // screen width, which pushes the grid to item 2.
        if (index == 2 || tabMenu.getSelectedId().equals("100")) {
            categoryMenu.newRow = false;
            if (categoryMenu.texts == null) {
                categoryMenu.texts = new String[6];
            }
            categoryMenu.texts[1] = String.valueOf(rankIndex);
            if (categoryIndex != 0) {
                categoryMenu.setSelectedIndex(categoryIndex);
            }
            menu.addItem(categoryMenu);
            categoryMenu.left = UiStyle.screenWidth >> 1;
            categoryMenu.top = 0;
        }

        // 构建排行列表数据
        Vector rankItems = new Vector();
        // The rising and comment ranks each get a single weekly entry with period id "2", so there
        // is nothing to scroll to.
        if ("9".equals(tabMenu.getSelectedId())) {
            // 上升榜只有周榜
            item = new MenuItem("周榜", 2, 3, new String[4], 2);
            item.children = new Vector();
            item.texts[0] = "2";
            rankItems.addElement(item);
            rankList = new BookshelfGrid(rankItems, 0, 2);
        } else if ("1".equals(tabMenu.getSelectedId())) {
            // 评论榜只有周榜
            item = new MenuItem("周榜", 2, 3, new String[4], 2);
            item.children = new Vector();
            item.texts[0] = "2";
            rankItems.addElement(item);
            rankList = new BookshelfGrid(rankItems, 0, 2);
        } else {
            // Each entry keeps its period id in texts[0], which requestRank later sends as
            // rankTime.
            for (int i = 0; i < menuItems.length; i++) {
                item = new MenuItem(
                        menuItems[i][0],
                        2,
                        3,
                        new String[4],
                        2);
                item.children = new Vector();
                item.texts[0] = menuItems[i][1];
                rankItems.addElement(item);
            }
            rankList = new BookshelfGrid(rankItems, 0, 2);
            // rankIndex comes from params[4] or params[1] and picks the entry shown as visible.
            rankList.ensureVisible(rankIndex);
            rankList.saveState();
        }

        // For the comment tab, the grid is not a menu item; it is attached as a child of the top
        // page's book tab.
        if (!"1".equals(tabMenu.getSelectedId())) {
            menu.addItem(rankList);
        } else {
            ((MenuItem) PageNavigator.getInstance().peekTop().getSecondBar().getItems()
                    .elementAt(0)).children.addElement(rankList);
        }

        // Owners, focus and layout are settled before the menu bar is rebuilt.
        afterResponse(index);
        buildMenuBar(index);

        // Status 1 does not show the menu here; loadRankData shows it for every other index.
        if (index != 1) {
            showMenu(menu);
        }
    }

    /**
     * 从上一页恢复排行界面
     */
    private void restoreFromTop(int index, boolean recover) {
        // The top page's items are read back in this layout: the tab popup at 0, then either the
        // category popup at 1 followed by the grid at 2, or the grid at 1.
        menu.firstBar = BookshelfGrid.getShelf();

        // Status 4 builds a fresh header but reuses one or two children (the category popup and,
        // if present, the grid) from the top page's book tab.
        if (index == 4) {
            MenuItem bookItem = new MenuItem("图书", menu.type, 0);
            Vector tabs = new Vector();
            tabs.addElement(bookItem);
            header = new BookshelfGrid(tabs, 0, 0);
            header.focused = true;

            // 复用上一页图书菜单的子菜单
            bookItem.children = new Vector();
            bookItem.children.addElement(((MenuItem) PageNavigator.getInstance().peekTop()
                    .getSecondBar().getItems().elementAt(0)).children.elementAt(0));
            if (((MenuItem) PageNavigator.getInstance().peekTop().getSecondBar().getItems()
                    .elementAt(0)).children.size() > 1) {
                bookItem.children.addElement(((MenuItem) PageNavigator.getInstance().peekTop()
                        .getSecondBar().getItems().elementAt(0)).children.elementAt(1));
            }

            menu.setSecondBar(header);
        } else {
            // Other statuses share the top page's second bar.
            menu.setSecondBar(PageNavigator.getInstance().peekTop().getSecondBar());
        }

        tabMenu = (ListPopup) PageNavigator.getInstance().peekTop().getItems().elementAt(0);
        menu.addItem(tabMenu);

        // A top page with only the tab popup leaves categoryMenu and rankList as they were.
        if (PageNavigator.getInstance().peekTop().getItems().size() > 1) {
            if (PageNavigator.getInstance().peekTop().getItems().elementAt(1) instanceof ListPopup) {
                categoryMenu = (ListPopup) PageNavigator.getInstance().peekTop().getItems()
                        .elementAt(1);
                categoryMenu.newRow = false;
                menu.addItem(categoryMenu);
                categoryMenu.left = UiStyle.screenWidth >> 1;
                categoryMenu.top = 0;
                rankList = (BookshelfGrid) PageNavigator.getInstance().peekTop().getItems()
                        .elementAt(2);
                menu.addItem(rankList);
            } else if (PageNavigator.getInstance().peekTop().getItems().elementAt(1) instanceof BookshelfGrid) {
                rankList = (BookshelfGrid) PageNavigator.getInstance().peekTop().getItems()
                        .elementAt(1);
                menu.addItem(rankList);
            }

            // 恢复焦点
            if (PageNavigator.getInstance().peekTop().getItems().elementAt(1) instanceof ListPopup) {
                menu.selectIndex(2, true);
            } else {
                menu.selectIndex(1, true);
            }
        }

        // When the top page's first bar is unfocused, focus moves to its second bar.
        if (!PageNavigator.getInstance().peekTop().firstBar.focused) {
            PageNavigator.getInstance().peekTop().getSecondBar().setFocused(true);
        }

        buildMenuBar(index);
        afterResponse(index);
        showMenu(menu);

        // Status 4 clears focus from all three controls.
        if (index == 4) {
            // 取消各菜单的焦点
            tabMenu.setFocused(false);

            if (categoryMenu != null) {
                categoryMenu.focused = false;
            }

            if (rankList != null && rankList.focused) {
                rankList.setFocused(false);
            }
        } else {
            // For status 3 with the grid focused, the menu selection follows whichever control
            // still reports focus, with the tab popup checked first.
            if (rankList.focused) {
                if (tabMenu != null && tabMenu.focused) {
                    menu.selectIndex(0, true);
                } else if (rankList != null && rankList.focused) {
                    if (PageNavigator.getInstance().peekTop().getItems().elementAt(1) instanceof ListPopup) {
                        menu.selectIndex(2, true);
                    } else {
                        menu.selectIndex(1, true);
                    }
                } else if (categoryMenu != null && categoryMenu.focused) {
                    menu.selectIndex(1, true);
                }
            }
        }
    }

    /**
     * 加载排行内容
     *
     * @param index 加载类型
     */
    private void requestRank(int index) {
        // At most one of these is set on first loads: comment and rising send rankType, and every
        // other tab sends catalogId.
        String catalogId = null;
        String contentType = null;

        if (index != 10) {
            // Every first load restarts the numbering in parseXmlElement at 1.
            rankOffset = 1;

            // 检测排行榜类别(内容ID 1.评论 9.上升)
            if ("1".equals(tabMenu.getSelectedId()) || "9".equals(tabMenu.getSelectedId())) {
                contentType = tabMenu.getSelectedId();
            } else {
                catalogId = tabMenu.getSelectedId();

                // "100" is the category tab itself, not a catalog, so the category popup's id is
                // sent instead.
                if (catalogId.equals("100")) {
                    catalogId = categoryMenu.getSelectedId();
                }
            }

            // 发出排行信息请求
            openPage("getSpecifiedRank",
                    buildRankUrl("1",
                            catalogId, contentType, 
                            ((MenuItem) rankList.getItems().elementAt(rankList.selectedIndex)).texts[0],
                            null, index), 
                    index + 20, 2);
            return;
        }

        // 更多
        if (params[3].equals("1") || params[3].equals("9")) {
            contentType = params[3];

            // 评论榜每页10条
            if ("1".equals(params[3])) {
                // The comment rank pages by 10 rows; other ranks keep the 20 set by onStatus.
                pageSize = 10;
            }
        } else {
            catalogId = params[3]; // 流派ID
        }

        // Here the response code is 10 itself, handled by case 10 of onEnd.
        openPageFlagged("getSpecifiedRank",
                buildRankUrl("1",
                        catalogId, contentType,
                        params[1], params[0], index),
                index, 2, 
                true);
    }

    /**
     * 拼装排行请求URL
     *
     * @param defaultCatalogId 未指定流派时使用的默认分类ID
     * @param catalogId 流派ID
     * @param rankTypeId 排行类型ID
     * @param rankTimeId 排行周期ID
     * @param rowOffset 起始序号
     * @param status 页面状态
     */
    private String buildRankUrl(String defaultCatalogId, String catalogId, String rankTypeId,
            String rankTimeId, String rowOffset, int status) {
        int count;
        // Builds serverUrl?catalogId=…[&rankType=…][&rankTime=…][&start=…]&count=…. With pageSize 20,
        // the comment rank's first page yields ?catalogId=1&rankType=1&rankTime=2&count=10.
        StringBuffer sb = new StringBuffer(BasePage.serverUrl).append("?catalogId=");
        // count starts from pageSize and may be halved below.
        count = pageSize;

        // A catalog ID wins over defaultCatalogId. Both callers pass "1" as defaultCatalogId.
        if (catalogId != null) {
            sb.append(catalogId);
        } else {
            sb.append(defaultCatalogId);
        }

        if (rankTypeId != null) {
            sb.append("&rankType=").append(rankTypeId);
            // Halving applies only to the comment rank on first loads: a pageSize of 20 gives
            // count 10. Paging sets pageSize itself instead.
            if ("1".equals(rankTypeId) && status != 10) {
                count = pageSize >> 1; // 评论榜数量减半
            }
        }
        if (rankTimeId != null) {
            sb.append("&rankTime=").append(rankTimeId);
        }
        // Only paging passes a row offset, so first loads never send start.
        if (rowOffset != null) {
            sb.append("&start=").append(rowOffset);
        }
        sb.append("&count=").append(count);

        return sb.toString();
    }

    /**
     * 解析XML的排行数据。
     *
     * @param xml_tag 标签
     * @param in KXmlParser
     * @param index 当前操作序号
     */
    protected final void parseXmlElement(String xml_tag, KXmlParser in, int index) throws XmlPullParserException, IOException {
        // Each call moves the parser one token and reads its text; when that token has no text,
        // the whole tag is ignored.
        in.next();
        String value = in.getText();
        if (value == null) {
            return;
        }

        // A response start replaces rankSections, which drops rows from any earlier load.
        if ("GetSpecifiedRankRsp".equals(xml_tag)) {
            // 排行应答元素起始
            rankSections = new Vector();
        } else if ("RankContent".equals(xml_tag)) {
            // 排行条目内容元素起始
            currentRow = new UiComponent[3];
            rankSections.addElement(currentRow);

            contentItem = new MenuItem("", 15, 1, new String[4], 0);

        } else if ("totalRecordCount".equals(xml_tag)) {
            // 记录总数
            totalCount = Integer.parseInt(value);
        } else if ("contentID".equals(xml_tag)) {
            // 内容ID
            contentItem.scrolling = true;
            // The content id is kept in texts[1] of the content item.
            contentItem.texts[1] = value;
        } else if ("contentName".equals(xml_tag)) {
            // 内容名称
            contentItem.setText(value);
            // 排行序号
            contentItem.parts = new String[2];
            // rankOffset is post-incremented, so the first row reads "1." and the second "2.".
            // Layouts 1 and 2 later blank this part and move the number to the catalog label.
            contentItem.parts[0] = new StringBuffer("").append(rankOffset++).append(".").toString();
            contentItem.texts[0] = "-11";
            contentItem.texts[2] = "-11";
            contentItem.texts[3] = "-1";

            // Slot 0 is filled only by contentName; onEnd skips any row that lacks it.
            currentRow[0] = contentItem;
        } else if ("rankValue".equals(xml_tag)) {
            // 排行值
            if (value == null || !((params != null && "1".equals(params[3])) || (tabMenu != null && "1".equals(tabMenu.getSelectedId()))) ) {
                contentItem.setText(new StringBuffer(contentItem.getText()).append("  ").append(value).toString());
                return;
            }

            // 评论排行的排行值格式化
            StringBuffer rankValue = new StringBuffer();
            // Values of 5 to 8 digits drop four digits: "123456" becomes "12万人". Values of 9 or
            // more digits drop eight and use 亿. Values of 4 digits or fewer get "人" appended
            // unchanged.
            if (value.length() > 4 && value.length() < 9) {
                rankValue.append(value.substring(0, value.length() - 4)).append("万人");
            } else if (value.length() > 8) {
                rankValue.append(value.substring(0, value.length() - 8)).append("亿人");
            } else {
                rankValue.append(value).append("人");
            }
            contentItem.setText(new StringBuffer(contentItem.getText()).append("(").append(rankValue).append(")").toString());
        } else if ("catalogID".equals(xml_tag)) {
            // 流派ID
            catalogItem = new MenuItem("", 0, 7, new String[3], 0);
            // catalogItem outlives the row. catalogName fills slot 1 only once some catalogID has
            // set it.
            catalogItem.texts[0] = value;
        } else if ("catalogName".equals(xml_tag)) {
            // 流派名称
            if (catalogItem != null) {
                // The label keeps two characters, so "历史小说" shows as "[历史]".
                if (value.length() > 2) {
                    value = value.substring(0, 2);
                }
                catalogItem.setText(new StringBuffer("[").append(value).append("]").toString());
                catalogItem.texts[1] = value;

                // 向排行条目数组加入一个流派条目
                catalogItem.texts[2] = "1";
                currentRow[1] = catalogItem;
            }
        } else if ("fromUser".equals(xml_tag)) {
            // 评论用户
            userPrefix = new StringBuffer();
            // Names longer than seven characters keep their first three characters and everything
            // from the eighth on: "abcdefghij" becomes "abc****hij : ". Shorter names get an empty
            // prefix.
            if (value.length() > 7) {
                String prefix = value.substring(0, 3);
                String suffix = value.substring(7);
                userPrefix = new StringBuffer(prefix).append("****").append(suffix)
                        .append(" : ");
            }

        } else if ("content".equals(xml_tag)) {
            // 评论内容
            if (userPrefix == null) {
                // userPrefix is null only before any fromUser has been seen.
                userPrefix = new StringBuffer();
            }
            userPrefix.append(value);

            contentText = new MultiLineTextCell(userPrefix.toString());
            // The comment is limited to three lines at the screen width minus 4.
            contentText.truncateLines(3, UiStyle.screenWidth - 4);
            currentRow[2] = contentText;
        }

    }

    /**
     * 加载排行条目数据
     */
    protected final void onEnd(int index) {
        // Cases 22 to 24 fall through into the code shared by 10 and 21 once they have removed the
        // help text.
        switch (index) {
        case 22:
        case 23:
        case 24:
            // 移除底部的提示文字
            menu.removeItem(menu.getItems().size() - 1);
        case 10:
        case 21:
            String periodId = null;
            String periodName = null;
            // First loads take the period id and name from the grid. Paging instead titles the
            // menu with params[2], the page name the 更多 item stored.
            if (index != 10) {
                // 排行周期ID及名称
                periodId = ((MenuItem) rankList.getItems().elementAt(rankList.selectedIndex)).texts[0];
                periodName = ((MenuItem) rankList.getItems().elementAt(rankList.selectedIndex)).text;
            } else {
                menu.title = params[2];
            }

            if (rankSections != null) {
                int count = rankSections.size();
                for (int i = 0; i < count; i++) {
                    currentRow = (UiComponent[]) rankSections.elementAt(i);
                    // Content, catalog and comment give layout 1; content and catalog give layout
                    // 2; content alone gives layout 3. Rows without content are dropped, though
                    // rowIndex still counts them.
                    if (currentRow[0] != null && currentRow[1] != null && currentRow[2] != null) {
                        layoutRankRow(currentRow, 1, index, i);
                    } else if (currentRow[0] != null && currentRow[1] != null && currentRow[2] == null) {
                        layoutRankRow(currentRow, 2, index, i);
                    } else if (currentRow[0] != null && currentRow[1] == null) {
                        layoutRankRow(currentRow, 3, index, i);
                    }
                }

                // An empty response still reached the root element, so only the notice is shown,
                // with no 更多 item or pager.
                if (count <= 0) {
                    // 提示数据为空
                    menu.addItem(new MultiLineTextCell("榜单暂无数据", true, 
                            UiStyle.screenHeight - UiStyle.itemHeight - rankList.top - rankList.height - PageNavigator.getInstance().peekTop().viewTop - 6));
                    return;
                }

                // First loads end with a 更多 item. Its name is built as second-bar tab text, tab
                // value, the category value for "100", and the period name for every rank but
                // comment.
                if (index != 10) {
                    StringBuffer pageName = new StringBuffer();
                    pageName.append(((MenuItem) PageNavigator.getInstance().peekTop().getSecondBar().getItems()
                            .elementAt(PageNavigator.getInstance().peekTop().getSecondBar().selectedIndex)).getText())
                            .append("-");
                    String contentId = tabMenu.getSelectedId();
                    String tabLabel = tabMenu.getSelectedValue();
                    pageName.append(tabLabel);
                    if (contentId.equals("100")) {
                        contentId = categoryMenu.getSelectedId();
                        pageName.append("-").append(categoryMenu.getSelectedValue());
                    }
                    if (!"1".equals(contentId)) {
                        pageName.append("-").append(periodName);
                    }

                    // The 更多 item stores, in order: start "1", the period id, the page name, the
                    // rank or catalog id, the tab value, and the second bar's selected index plus
                    // one. Paging reads these back as params.
                    MenuItem moreItem = new MenuItem("更多>>", 14, 10, new String[6], 0);
                    moreItem.texts[0] = "1";
                    moreItem.texts[1] = periodId;
                    moreItem.texts[2] = pageName.toString();
                    moreItem.texts[3] = contentId;
                    moreItem.texts[4] = tabLabel;
                    moreItem.texts[5] = String.valueOf(PageNavigator.getInstance().peekTop().getSecondBar().selectedIndex + 1);
                    menu.addItem(moreItem);
                } else {
                    // Paging adds pager controls and rebuilds the menu bar with the 返回 label.
                    buildPager(index);
                    buildMenuBar(index);
                }
            } else {
                // 提示数据为空
                menu.addItem(new MultiLineTextCell( "榜单暂无数据", true, UiStyle.screenHeight - UiStyle.itemHeight - rankList.top - rankList.height - PageNavigator.getInstance().peekTop().viewTop - 6));

            }
            return;
        }
    }

    /**
     * 刷新菜单并恢复焦点
     */
    public final void refreshMenu(int index) {
        // After the base refresh, menu selection follows the focused control: the category popup
        // (item 1), then the grid (item 2 behind a category popup, else 1), then the tab popup
        // (item 0).
        super.refreshMenu(index);

        if (categoryMenu != null && categoryMenu.focused) {
            menu.selectIndex(1, true);
        } else if (rankList != null && rankList.focused) {
            if (PageNavigator.getInstance().peekTop().getItems().elementAt(1) instanceof ListPopup) {
                menu.selectIndex(2, true);
            } else {
                menu.selectIndex(1, true);
            }
        } else if (tabMenu != null && tabMenu.focused) {
            menu.selectIndex(0, true);
        }

        // Both popups are dismissed and the menu list hidden after the selection has been
        // restored.
        if (tabMenu != null) {
            tabMenu.dismiss();
        }
        if (categoryMenu != null) {
            categoryMenu.dismiss();
        }
        if (itemList != null && itemList.visible) {
            itemList.visible = false;
        }
    }

    /**
     * 加载排行数据
     *
     * @param rowData 条目数据节点
     * @param layout 待布局的条目类型 1.书籍+书评；2.书籍单行；3.文本
     * @param index 当前操作序号
     * @param rowIndex 数据索引
     */
    private void layoutRankRow(UiComponent[] rowData, int layout, int index, int rowIndex) {
        // 设置排行数起始值
        if (rowIndex == 0) {
            // Numbering restarts on the first row: from 0 on first loads, and from start minus one
            // when paging, so params[0] "21" numbers the first row 21.
            itemCounter = 0;
            if (index == 10) {
                itemCounter = Integer.parseInt(params[0]) - 1;
            }
        }
        if (rowData[0] != null) {
            itemCounter++;
        }
        // The placeholder gives the label a width fixed by digit count: "8." up to 9, "88." for 10
        // to 99, "888." from 100 on.
        String numberPlaceholder = "8.";
        if (itemCounter > 9 && itemCounter < 100) {
            numberPlaceholder = "88.";
        } else if (itemCounter >= 100) {
            numberPlaceholder = "888.";
        }

        switch (layout) {
        case 1:
            // 格式 分类标签+书籍名称+书评
            rowData[1].width = UiStyle.normalFont.stringWidth(new StringBuffer(numberPlaceholder).append(((MenuItem) rowData[1]).text).toString()) + 3;
            ((MenuItem) rowData[1]).parts = new String[2];
            ((MenuItem) rowData[1]).parts[0] = new StringBuffer().append(itemCounter).append(".").toString();
            // The catalog label is added first, carrying the number in parts[0]; the book name
            // follows on the same row.
            menu.addItem(rowData[1]);

            // 书籍名称
            rowData[0].left = 3;
            // The name takes the rest of the row: screen width minus the label width minus 16, so
            // 240 - 50 - 16 = 174.
            rowData[0].width = UiStyle.screenWidth - rowData[1].width - 4 - 12;
            rowData[0].newRow = false;
            ((MenuItem) rowData[0]).parts[0] = "";
            ((MenuItem) rowData[0]).scrolling = true;
            menu.addItem(rowData[0]);

            // 书评
            menu.addItem(rowData[2]);

            // On the first row of a non-paging load, the label and name are placed 5 pixels below
            // the top page's first popup, measured from its top plus height.
            if (rowIndex == 0 && index != 10) {
                if (PageNavigator.getInstance().peekTop().getItems().size() > 0) {
                    if (PageNavigator.getInstance().peekTop().getItems().firstElement() instanceof ListPopup) {
                        int y = ((ListPopup) PageNavigator.getInstance().peekTop().getItems().elementAt(0)).top
                                + ((ListPopup) PageNavigator.getInstance().peekTop().getItems().elementAt(0)).height + 5;
                        rowData[1].top = y;
                        rowData[0].top = y;
                    }
                }
            }
            return;
        case 2:
            // 格式 分类标签+书籍名称+统计值
            rowData[1].width = UiStyle.normalFont.stringWidth(new StringBuffer(numberPlaceholder).append(
                    ((MenuItem) rowData[1]).text).toString()) + 3;
            ((MenuItem) rowData[1]).parts = new String[2];
            ((MenuItem) rowData[1]).parts[0] = new StringBuffer().append(itemCounter).append(".").toString();
            menu.addItem(rowData[1]);

            // 书籍名称
            rowData[0].left = 3;
            rowData[0].width = UiStyle.screenWidth - rowData[1].width - 4 - 12;
            rowData[0].newRow = false;
            ((MenuItem) rowData[0]).parts[0] = "";
            ((MenuItem) rowData[0]).scrolling = true;
            menu.addItem(rowData[0]);
            return;
        case 3:
            // 第一项为文本
            rowData[0].width = UiStyle.screenWidth - 4 - 6;
            // Text-only rows span the screen width minus 10; slot 2 may still hold a comment even
            // without a catalog label.
            menu.addItem(rowData[0]);

            if (rowData[2] != null) {
                menu.addItem(rowData[2]);
            }
            return;
        }

    }

    /**
     * 设置菜单归属与焦点并初始化布局
     */
    protected final void afterResponse(int index) {
        // Both popups are given this menu as their owner.
        if (tabMenu != null) {
            tabMenu.owner = menu;
        }
        if (categoryMenu != null) {
            categoryMenu.owner = menu;
        }

        // When several controls report focus, the last check wins: grid over category popup over
        // tab popup.
        if (tabMenu != null && tabMenu.focused) {
            menu.focused = tabMenu;
        }
        if (categoryMenu != null && categoryMenu.focused) {
            menu.focused = categoryMenu;
        }
        if (rankList != null && rankList.focused) {
            menu.focused = rankList;
        }

        // Layout is computed after owners and focus are set.
        menu.initLayout();
    }

    /**
     * 构建菜单项
     */
    private void buildMenuBar(int index) {
        // Each call replaces items and the menu list that refreshMenu later hides.
        items = new Vector();
        if (index != 10) {
            menu.setLabels(new String[] {"菜单", "切换"});

            // 刷新
            MenuItem refreshItem = new MenuItem("刷新", 2, 4, null, 2);
            // The 刷新 item's texts come from copyStrings(params).
            refreshItem.texts = copyStrings(params);
            items.addElement(refreshItem);
        } else {
            menu.setLabels(new String[] {"菜单", "返回"});

            UiComponent refreshItem = new MenuItem("刷新", 14, 10, null, 2);
            refreshItem.texts = copyStrings(params);
            // The paging 刷新 item sets its first value, which paging reads as the start row, to
            // "1".
            refreshItem.texts[0] = "1";
            items.addElement(refreshItem);
        }

        items.addElement(MenuItem.searchItem);
        items.addElement(MenuItem.shelfItem);
        items.addElement(MenuItem.homeItem);
        items.addElement(MenuItem.settingsItem);
        items.addElement(MenuItem.helpItem);
        items.addElement(MenuItem.recommendItem);

        // The list built from these items becomes the menu's pop-up menu and is kept in itemList.
        itemList = new ListLayout(items, 1);
        menu.menu = itemList;
    }

}
