/*
 * Builds the catalog screens of the reader application from XML pages sent by the server. onStatus
 * picks a request, a tab set or a page-choice screen for each status code. parseXmlElement is fed
 * one element at a time and turns header, advert and block data into menu items. handleTag, given
 * a tag name, adds closing entries such as more links, and onEnd then sets titles, bars, the
 * toolbar and an empty-page notice before refreshMenu shows the result. Parsing state lives in
 * fields such as blockType, tagName, currentItem and contentItem, which each element updates and
 * later elements read, so element order matters; static fields carry the advert, the monthly item,
 * saved items and the exit and tips flags across page instances.
 */
package unnamed;

import java.io.IOException;

import com.huawei.mread.midlet.MReadMIDlet;

import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class CatalogPage extends BasePage implements CommandHook {
    /**
     * Index in the menu items of the block title that truncateTitle shortens; addTitleItem sets it
     * to the last item index and a Block tag resets it to 0.
     */
    private int titleIndex;

    /**
     * Text of the latest isMore element, kept until the next one; only "1" makes a Block tag add a
     * more entry.
     */
    private String moreFlag;

    private UiComponent moreEntry;

    /**
     * Static, so the home text advert outlives this instance; the needRefresh pass in
     * parseXmlElement re-adds a copy of it.
     */
    private static UiComponent txtAdItem;

    /**
     * Static monthly-catalog item from the home header, copied back the same way as txtAdItem.
     */
    private static UiComponent catalogItem;

    private TextItem titleLabel;

    private TextItem catalogLabel;

    private MenuItem contentItem;

    private MenuItem currentItem;

    private MenuItem countItem;

    private MenuItem contentNameItem;

    private BannerItem messageIcon;

    private MultiLineTextCell descriptionText;

    private ButtonItem orderButton;

    private ButtonItem showMoreButton;

    private String blockId;

    private String pageId;

    /**
     * blockName is the shown title, cut to six characters plus an ellipsis, while displayName
     * keeps the full text for page titles and button data.
     */
    private String blockName;

    private String displayName;

    /**
     * Kind of the current block, set from blockType elements; it chooses which parser handles each
     * later element and keeps its value until the next blockType element.
     */
    private int blockType;

    /**
     * Text of the latest name element; parameters arrive as name and value pairs, so each value
     * element is read according to this name.
     */
    private String tagName;

    private String tempValue;

    private String catalogId;

    private String catalogValue;

    /**
     * Set once a BlockList tag is seen; before that, request-11 elements are read as the home
     * header (messages, recent reading, adverts, monthly catalog, price).
     */
    private boolean inBlockList;

    /**
     * Number of entries added for the current block; insertItem at size minus this count places
     * labels and text above them.
     */
    private int contentCount;

    private int selectedIndex;

    private boolean catalogPending;

    /**
     * Holds catalog id Strings in block type 11 but entry MenuItems in block type 17.
     */
    private Vector catalogIds;

    private Vector catalogIdList;

    private static boolean reloadFlag;

    /**
     * Static; while false, the next mode-11 refreshMenu of the home tab with auto login shows the
     * shortcut tips. Set by the constructor and after each such refresh, cleared by a messageCount
     * element and by status 15.
     */
    private static boolean menuReady;

    private boolean hasContentImage;

    /**
     * Asks for one re-add of the advert and monthly rows on the home catalog; the first parsed
     * element after loading consumes it.
     */
    private boolean needRefresh;

    /**
     * Set by statuses -2 and 15 so that the next parsed element puts savedItems back instead of
     * adding the advert copies.
     */
    private boolean restoring;

    /**
     * Static; while no page id is chosen, it makes handleAction treat keys 7 and 6 as quit and
     * confirm-page commands.
     */
    private static boolean exitConfirm;

    /**
     * 1 while reading TxtAdList content, 2 once a TxtAds tag is handled; 2 adds height for the
     * advert row when placing the welcome text and the tips.
     */
    private int adMode;

    /**
     * 1 after a monthly catalog row, 2 after a price row on its own, 3 when the price shares the
     * catalog row; any of these adds one row height in the welcome-text layout.
     */
    private int catalogMode;

    public String updateContentId;

    public String extraParam;

    /**
     * Load mode passed to openPage; onStatus sets 5 and loadCatalogPage switches it to 2 when
     * paged or when the first bar has focus.
     */
    private int loadType;

    private int savedPosition;

    private Vector catalogList;

    private MenuItem catalogEntry;

    /**
     * Static copy of the item list taken by status -2, put back by the restoring pass of
     * parseXmlElement and cleared after a mode 11 to 14 refresh.
     */
    private static Vector savedItems;

    private GridMenu pageSelector;

    /**
     * Labels the soft keys menu and switch, sets menuReady so the shortcut tips stay off unless
     * parsing clears it, takes args[7] as extraParam only when present and non-empty, and
     * registers this page as the menu's command hook so handleAction sees its keys.
     */
    public CatalogPage(int type, int protocol, String[] args) {
        super(type, protocol, args);
        menu.setLabels(new String[]{"菜单", "切换", null});
        menuReady = true;
        if (args != null && args.length > 7 && args[7] != null && !"".equals(args[7])) {
            extraParam = args[7];
        }
        menu.commandHook = this;
    }

    /**
     * Each status sets up one page: a tab set, a server request, the page-choice screen or a
     * profile update. loadType is reset to 5 first, so a load started here uses that mode unless
     * loadCatalogPage changes it.
     */
    public final void onStatus(int status) {
        loadType = 5;
        switch (status) {
            case -10:
                // Runs only when params has one entry and the bars sit on first index 1 and second
                // index 0; the old second bar then becomes the header of a fresh ReaderPanel,
                // params becomes {"1", null, pageId} and the home catalog (type 11) is loaded.
                if (params.length == 1 && menu.firstBar != null && menu.firstBar.selectedIndex == 1
                        && menu.getSecondBar() != null && menu.getSecondBar().selectedIndex == 0) {
                    LoginScreen.pageId = params[params.length - 1];
                    header = menu.getSecondBar();
                    menu = new ReaderPanel(protocol);
                    needRefresh = true;
                    menu.setLabels(new String[]{"菜单", "切换", null});
                    params = new String[3];
                    params[2] = LoginScreen.pageId;
                    params[0] = "1";
                    loadCatalogPage(11);
                }
                break;
            // Builds the page-choice screen: the first bar shows index 1, both bars lose focus,
            // the current items are saved for restoring, and a trimmed item set stays above the
            // selector grid.
            case -2: {
                exitConfirm = true;
                restoring = true;
                menu.setLabels(new String[]{"直接进入", "退出"});
                menu.firstBar = BookshelfGrid.getShelf();
                menu.firstBar.ensureVisible(1);
                setup(menu.firstBar.selectedIndex);
                menu.firstBar.focused = false;
                menu.getSecondBar().focused = false;
                savedItems = menu.getItems();
                Vector kept = new Vector();
                // What stays depends on the screen: 320 pixels or taller keeps every item but a
                // trailing text cell; smaller screens keep only a leading advert icon and the item
                // after it, unfocused; otherwise one blank item. Every branch adds at least one
                // item, so kept.size() - 1 below is a valid index.
                if (menu.getItems() != null && menu.getItems().size() != 0) {
                    int size = menu.getItems().size();
                    if (menu.getItems().lastElement() instanceof MultiLineTextCell) {
                        size--;
                    }
                    if (UiStyle.screenHeight >= 320 && size != 0) {
                        for (int i = 0; i < size; i++) {
                            kept.addElement(menu.getItems().elementAt(i));
                        }
                    } else if (menu.getItems().size() != 0 && menu.getItems().elementAt(0) instanceof BannerItem
                            && "/icon02.png".equals(((UiComponent) menu.getItems().elementAt(0)).iconSource[0])) {
                        kept.addElement(menu.getItems().elementAt(0));
                        UiComponent adEntry = (UiComponent) menu.getItems().elementAt(1);
                        adEntry.focused = false;
                        kept.addElement(adEntry);
                    } else {
                        kept.addElement(new MenuItem(""));
                    }
                } else {
                    kept.addElement(new MenuItem(""));
                }
                menu.setItems(kept);
                int count;
                // The selector is built only when the stored user has page options with a non-null
                // first label.
                if (RmsStore.getInstance().getUser().pageOptionList != null
                        && (count = RmsStore.getInstance().getUser().pageOptionList.length) > 0
                        && RmsStore.getInstance().getUser().pageOptionList[0][0] != null) {
                    // widest option label decides the selector's column width
                    int maxLength = RmsStore.getInstance().getUser().pageOptionList[0][0].length();
                    for (int i = 0; i < count; i++) {
                        int length = RmsStore.getInstance().getUser().pageOptionList[i][0].length();
                        if (i > 0 && length > maxLength) {
                            maxLength = length;
                        }
                    }
                    // The grid fills the space below the last kept item: height is viewBottom
                    // minus viewTop minus that item's top, one line and 3 pixels, and its top sits
                    // one line and 4 pixels under the item. With viewTop 30, viewBottom 300, item
                    // top 40 and a 16-pixel line, height is 211 and top is 90.
                    pageSelector = new GridMenu("版面选择", RmsStore.getInstance().getUser().pageOptionList,
                            new String[]{"1", null, null}, "pageID", 2, maxLength,
                            menu.viewBottom - menu.viewTop
                                    - ((UiComponent) menu.getItems().elementAt(kept.size() - 1)).top
                                    - UiStyle.lineHeight - 3);
                    pageSelector.type = 0;
                    pageSelector.index = 15;
                    pageSelector.top = menu.viewTop + ((UiComponent) menu.getItems().elementAt(kept.size() - 1)).top
                            + UiStyle.lineHeight + 4;
                    pageSelector.setFocused(true);
                    pageSelector.host = menu;
                    menu.updateContentHeight();
                }
                // refreshMenu(-2) loads the selector's images and attaches it as the menu's bottom
                // panel.
                refreshMenu(status);
                return;
            }
            case 1:
            case 2:
                // Each tab string joins a two-character label and a catalog id, which addTabs
                // splits; "分类320" becomes label 分类 with id 320.
                addTabs(new String[]{"首页1", "分类320", "最新3129", "特惠3132", "名家3231", "排行3130"}, 11);
                // addTabs set selectedIndex to the tab matching params[0], and refreshMenu(1)
                // opens that tab.
                header = new BookshelfGrid(pending, selectedIndex, 0);
                refreshMenu(1);
                return;
            case 4:
                exitConfirm = false;
                // A second tab set; clearing exitConfirm stops handleAction from intercepting keys
                // 6 and 7.
                addTabs(new String[]{"专题114", "包月111", "活动2547"}, 12);
                header = new BookshelfGrid(pending, selectedIndex, 0);
                refreshMenu(1);
                return;
            case 6:
                // Protocols other than 55 clear ReaderPanel.stateFlags; with null params nothing
                // is requested.
                if (protocol != 55) {
                    ReaderPanel.stateFlags = 0;
                }
                if (params == null) {
                    return;
                }
                // params follows the more-entry layout from addMoreButton: [0] start, [1] catalog
                // id, [2] block id, [3] count; {"1", "320", "77", "20"} requests
                // blockId=77&start=1&count=20.
                catalogId = params[1];
                openPage("getBlockContent", new StringBuffer(serverUrl).append("?blockId=").append(params[2])
                        .append("&start=").append(params[0]).append("&count=").append(params[3]).toString(), status, 2);
                return;
            case 7:
                reloadFlag = false;
                addTabs(new String[]{"首页1", "分类320", "最新3129", "特惠3132", "名家3231", "排行3130"}, 11);
                header = new BookshelfGrid(pending, selectedIndex, 0);
                refreshMenu(status);
                return;
            case 11:
            case 12:
            case 13:
            case 14:
                loadCatalogPage(status);
                return;
            case 15: {
                // Commits the page choice: the restore flags make the page rebuilt after the reply
                // put savedItems back, and clearing menuReady lets the shortcut tips show.
                // params[2] carries the choice, defaulting to "1" when params is shorter.
                exitConfirm = true;
                restoring = true;
                menuReady = false;
                String pageValue = "1";
                if (params.length >= 3) {
                    pageValue = params[2];
                }
                // stores the chosen page id in the user's profile
                StringBuffer request = new StringBuffer();
                request.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Request><ModifyUserInfoReq><UserInfo><totalRecordCount>")
                        .append(1).append("</totalRecordCount><ParameterList>")
                        .append("<Parameter><name>PageId</name><value>").append(pageValue).append("</value></Parameter>")
                        .append("</ParameterList></UserInfo></ModifyUserInfoReq></Request>");
                // Request id 120 routes the reply to onResponse, which stores the page id and
                // reloads the home catalog.
                openRequest(request.toString().getBytes(), "modifyUserInfo", serverUrl, null, 120, 2);
                return;
            }
            case 23:
            case 24:
            case 25:
            case 26:
                // Requests catalog info for params[1]; onEnd later titles the page with params[0].
                catalogId = params[1];
                openPage("getCatalogInfo", new StringBuffer(serverUrl).append("?catalogId=").append(catalogId).toString(), status, 2);
                return;
            default:
                break;
        }
    }

    /**
     * Hides the progress display while the page on top of the navigator stack has type 18.
     */
    protected final void showProgress(int current, int total) {
        if (PageNavigator.getInstance().peekTop().type != 18) {
            super.showProgress(current, total);
        }
    }

    /**
     * Appends one MenuItem per tab string to pending, each carrying index as the status it opens,
     * and sets selectedIndex to the tab whose id or label equals params[0]. The tab with id "1"
     * takes the stored page list: the entry whose first value equals the stored page id, else the
     * first entry, gives texts {id, second, first}; other tabs get {id, label}.
     */
    private void addTabs(String[] tabs, int index) {
        int length = tabs.length;
        TextTriple saved = null;
        Vector savedPages = null;
        boolean found = false;
        for (int i = 0; i < length; i++) {
            String id = tabs[i].substring(2, tabs[i].length());
            // The saved page list is decoded once, on the first tab, and reused for the rest.
            if (savedPages == null) {
                savedPages = RmsStore.decodeCategories(RmsStore.getInstance().get("savePageDataInfo", false));
            }
            String[] texts;
            if (savedPages != null && savedPages.size() > 0 && "1".equals(id)) {
                String savedPageId = RmsStore.decodeString(RmsStore.getInstance().get("pageIDInfo", false));
                int size = savedPages.size();
                for (int j = 0; j < size; j++) {
                    saved = (TextTriple) savedPages.elementAt(j);
                    if (savedPageId.equals(saved.first)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    saved = (TextTriple) savedPages.firstElement();
                }
                texts = new String[]{id, saved.second, saved.first};
            } else {
                texts = new String[]{id, tabs[i].substring(0, 2)};
            }
            MenuItem tab = new MenuItem(tabs[i].substring(0, 2), 0, index, texts, 2);
            // Failures here, such as null or empty params, are ignored and leave selectedIndex as
            // it was.
            try {
                if (id.equals(params[0]) || tabs[i].substring(0, 2).equals(params[0])) {
                    selectedIndex = i;
                }
            } catch (Exception ignored) {
            }
            pending.addElement(tab);
        }
    }

    /**
     * Handles one element by name; reader.next() moves past the start tag so getText reads the
     * text that follows. Work runs in stages: home header elements for request 11 before
     * BlockList, a one-time re-add of advert or saved items, block-level fields, the parser for
     * the current blockType, and catalog tabs for request 6.
     */
    protected final void parseXmlElement(String tag, KXmlParser reader, int requestType) throws XmlPullParserException, IOException {
        reader.next();
        // Before BlockList, request 11 carries the home header; these items are placed by hand
        // through left, top and width rather than row flow.
        if (requestType == 11 && !inBlockList) {
            if ("messageCount".equals(tag) && reader.getText() != null) {
                menuReady = false;
                // newRow false keeps the icon and the count on one row with the items before them.
                messageIcon = new BannerItem(2, new String[]{"/mess_icons1.png", null, null}, 17, UiStyle.lineHeight + 4);
                messageIcon.newRow = false;
                String countText = new StringBuffer(reader.getText()).append("条").toString();
                countItem = new MenuItem(countText, 3, 4, null, 0);
                countItem.newRow = false;
                countItem.width = countItem.textWidth;
                menu.addItem(messageIcon);
                // The icon is placed so that it, a 4-pixel gap and the count end at the right
                // edge. With a 240-pixel screen and a 30-pixel count, left is 182.
                messageIcon.left = UiStyle.screenWidth - 24 - countItem.width - 4;
                messageIcon.top = countItem.top;
                menu.addItem(countItem);
            } else if ("contentID".equals(tag) && messageIcon != null) {
                tempValue = reader.getText();
                if (tempValue != null) {
                    hasContentImage = true;
                    UiComponent image = new BannerItem(2, new String[]{"/index_img1.png", null, null}, 17, UiStyle.lineHeight + 2);
                    image.newRow = false;
                    menu.insertItem(image, 0);
                    menu.shiftItems(menu.getItems().size() - 2, -image.height - 3);
                    // The name item's texts hold the reading data: [2] content id, [0] name, [3]
                    // chapter id, [8] position, while index records the content type (2 gives 10,
                    // 3 gives 11, 5 gives -1). Its width runs from 6 pixels past the image to 6
                    // pixels before the message icon.
                    contentNameItem = new MenuItem("", 39, 0, new String[]{null, "1", null, null, "-24", "-1", null, "0", null}, 0);
                    contentNameItem.newRow = false;
                    contentNameItem.scrolling = true;
                    contentNameItem.left = image.left + image.width + 6;
                    contentNameItem.width = messageIcon.left - contentNameItem.left - 6;
                    contentNameItem.texts[2] = tempValue;
                    menu.insertItem(contentNameItem, 1);
                    menu.shiftItems(menu.getItems().size() - 2, -contentNameItem.height - 3);
                } else {
                    menu.clearItems();
                }
            } else if ("contentName".equals(tag) && contentNameItem != null) {
                tempValue = reader.getText();
                contentNameItem.setText(tempValue);
                contentNameItem.texts[0] = tempValue;
            } else if ("chapterID".equals(tag) && contentNameItem != null) {
                contentNameItem.texts[3] = reader.getText();
            } else if ("chapterName".equals(tag) && contentNameItem != null) {
                tempValue = reader.getText();
                if (tempValue != null) {
                    // Chapter names are appended after two spaces, so the row reads name then
                    // chapter.
                    contentNameItem.setText(new StringBuffer(contentNameItem.getText()).append("  ").append(tempValue).toString());
                }
            } else if ("position".equals(tag) && contentNameItem != null) {
                if (reader.getText() != null) {
                    contentNameItem.texts[8] = reader.getText();
                }
            } else if ("contentType".equals(tag) && contentNameItem != null) {
                tempValue = reader.getText();
                if ("2".equals(tempValue)) {
                    contentNameItem.index = 10;
                } else if ("3".equals(tempValue)) {
                    contentNameItem.index = 11;
                } else if ("5".equals(tempValue)) {
                    contentNameItem.index = -1;
                }
            }

            // An isUpdate of "1" adds status icon frame 0, 16 pixels wide, to the recent-reading
            // row.
            if ("isUpdate".equals(tag) && "1".equals(reader.getText()) && contentNameItem != null) {
                contentNameItem.iconSource = new String[]{"/book_status.png", "0", "4"};
                contentNameItem.iconWidth = 16;
            } else if ("TxtAdList".equals(tag)) {
                adMode = 1;
            } else if ("txtAdContent".equals(tag) && adMode == 1) {
                currentItem = new MenuItem(0);
                txtAdItem = currentItem;
                currentItem.type = -1;
                currentItem.setText(reader.getText());
                currentItem.scrolling = true;
                currentItem.selectable = false;
            } else if ("txtBookId".equals(tag) && reader.getText() != null && adMode == 1) {
                currentItem.selectable = true;
                currentItem.texts = new String[6];
                currentItem.type = 15;
                currentItem.texts[1] = reader.getText();
                currentItem.texts[0] = "1";
                currentItem.texts[2] = "-23";
                currentItem.texts[3] = "-1";
                currentItem.index = 1;
            } else {
                // A catalogID starts the monthly catalog row: an image on a new row and a
                // scrolling item 6 pixels past it, reaching to 7 pixels before the screen edge;
                // the item is kept in static catalogItem.
                if ("catalogID".equals(tag) && reader.getText() != null) {
                    catalogMode = 1;
                    UiComponent image = new BannerItem(2, new String[]{"/index_img2.png", null, null}, 17, UiStyle.lineHeight + 4);
                    menu.addItem(image);
                    image.newRow = true;
                    currentItem = new MenuItem("", 13, 23, new String[]{"1", reader.getText(), "10", null, null}, 0);
                    catalogItem = currentItem;
                    currentItem.newRow = false;
                    currentItem.scrolling = true;
                    menu.addItem(currentItem);
                    currentItem.left = 6 + image.left + image.width;
                    currentItem.top = image.top;
                    currentItem.width = UiStyle.screenWidth - currentItem.left - 4 - 3;
                } else if ("catalogName".equals(tag) && catalogMode == 1) {
                    tempValue = reader.getText();
                    currentItem.texts[0] = tempValue;
                    currentItem.setText(tempValue);
                } else if ("ticketInfo".equals(tag) && reader.getText() != null) {
                    // A point goes before the last two digits and the currency sign is appended:
                    // "150" gives "1.50元", "15" gives "0.15元" and "5" gives "0.05元".
                    StringBuffer price = new StringBuffer(reader.getText().trim());
                    int length = price.length();
                    if (length > 2) {
                        price.insert(length - 2, ".");
                    } else if (length > 1) {
                        price.insert(0, "0.");
                    } else {
                        price.insert(0, "0.0");
                    }
                    price.append("元");
                    UiComponent image = new BannerItem(2, new String[]{"/index_img3.png", null, null}, 17, UiStyle.lineHeight + 4);
                    contentItem = new MenuItem(Utils.ellipsize(price.toString(),
                            UiStyle.screenWidth - 4 - image.left - image.width - 6, UiStyle.normalFont));
                    contentItem.newRow = false;
                    image.newRow = true;
                    menu.addItem(image);
                    menu.addItem(contentItem);
                    // When a catalog row exists, the price joins it at the right end, sized for
                    // "99.99元", and the message icon, count and recent-reading name are moved to
                    // line up with it; otherwise the price opens its own row and catalogMode
                    // becomes 2.
                    if (catalogMode == 1) {
                        catalogMode = 3;
                        contentItem.setText(Utils.ellipsize(price.toString(), UiStyle.normalFont.stringWidth("99.99元"), UiStyle.normalFont));
                        image.newRow = false;
                        image.left = UiStyle.screenWidth - 4 - UiStyle.normalFont.stringWidth("99.99元") - 27;
                        if (messageIcon != null) {
                            messageIcon.left = image.left;
                            countItem.left = messageIcon.left + messageIcon.width + 3;
                            countItem.width = UiStyle.normalFont.stringWidth("99.99元");
                            if (contentNameItem != null) {
                                contentNameItem.width = messageIcon.left - contentNameItem.left - 6;
                            }
                        }
                        currentItem.width = image.left - currentItem.left - 12;
                        image.top = currentItem.top;
                    } else {
                        catalogMode = 2;
                    }
                    contentItem.left = 3 + image.left + image.width;
                    contentItem.top = image.top;
                } else if ("BlockList".equals(tag)) {
                    inBlockList = true;
                }
            }
        }

        int itemCount;
        // Under protocol 18, each element read before BlockList drops a trailing multi-line text
        // cell from the menu.
        if (protocol == 18 && !inBlockList && (itemCount = menu.getItems().size()) != 0
                && menu.getItems().elementAt(itemCount - 1) instanceof MultiLineTextCell) {
            menu.getItems().removeElementAt(itemCount - 1);
        }

        // On an element of a home load (selectedIndex 0, not restoring), copies of the static
        // advert and monthly items are added, each behind a new icon, rather than the originals;
        // clearing needRefresh makes this happen once.
        if (needRefresh && !restoring && selectedIndex == 0) {
            if (txtAdItem != null) {
                BannerItem icon = new BannerItem(2, new String[]{"/icon02.png", null, null}, 17, UiStyle.lineHeight + 6);
                menu.addItem(icon);
                MenuItem adCopy = new MenuItem(((MenuItem) txtAdItem).text, txtAdItem.type, txtAdItem.index, txtAdItem.texts,
                        ((MenuItem) txtAdItem).getKind());
                menu.addItem(adCopy);
                adCopy.newRow = false;
                adCopy.selectable = txtAdItem.selectable;
                adCopy.scrolling = ((MenuItem) txtAdItem).scrolling;
                adCopy.iconSource = txtAdItem.iconSource;
                adCopy.iconWidth = ((MenuItem) txtAdItem).iconWidth;
                adCopy.width = txtAdItem.width;
                adCopy.top = txtAdItem.top;
                adCopy.left = txtAdItem.left;
                adCopy.focused = false;
            }

            if (catalogItem != null) {
                UiComponent icon = new BannerItem(2, new String[]{"/index_img2.png", null, null}, 17, UiStyle.lineHeight + 4);
                icon.newRow = false;
                menu.addItem(icon);
                UiComponent monthlyLabel = new MenuItem("[我的包月]", 1, 101);
                menu.addItem(monthlyLabel);
                // The monthly row sits at top 3, or one line plus 6 below the advert when there is
                // one; the catalog copy fills the width left after the label and a 6-pixel gap.
                icon.top = 3;
                monthlyLabel.top = 3;
                monthlyLabel.left = icon.left + icon.width + 6;
                if (txtAdItem != null) {
                    icon.top = txtAdItem.top + UiStyle.lineHeight + 6;
                    monthlyLabel.top = icon.top;
                }
                MenuItem catalogCopy = new MenuItem(((MenuItem) catalogItem).text, catalogItem.type, catalogItem.index,
                        catalogItem.texts, ((MenuItem) catalogItem).getKind());
                catalogCopy.newRow = false;
                catalogCopy.selectable = catalogItem.selectable;
                catalogCopy.scrolling = ((MenuItem) catalogItem).scrolling;
                catalogCopy.iconSource = catalogItem.iconSource;
                catalogCopy.iconWidth = ((MenuItem) catalogItem).iconWidth;
                catalogCopy.width = UiStyle.screenWidth - 4 - monthlyLabel.left - monthlyLabel.width - 6;
                menu.addItem(catalogCopy);
            }
            needRefresh = false;
        } else if (restoring && savedItems != null) {
            int savedCount = savedItems.size();
            for (int i = 0; i < savedCount; i++) {
                UiComponent saved = (UiComponent) savedItems.elementAt(i);
                if (saved instanceof MenuItem) {
                    MenuItem copy = new MenuItem(((MenuItem) saved).text, saved.type, saved.index, saved.texts,
                            ((MenuItem) saved).getKind());
                    copy.newRow = saved.newRow;
                    copy.selectable = saved.selectable;
                    copy.scrolling = ((MenuItem) saved).scrolling;
                    copy.iconSource = saved.iconSource;
                    copy.iconWidth = ((MenuItem) saved).iconWidth;
                    copy.left = saved.left;
                    copy.top = saved.top;
                    copy.width = saved.width;
                    menu.getItems().addElement(copy);
                } else if (saved instanceof BannerItem) {
                    menu.getItems().addElement(saved);
                }
            }
            restoring = false;
            savedItems = null;
        }

        // Block-level elements are taken before the blockType switch, so they never reach the
        // block parsers.
        if ("totalRecordCount".equals(tag)) {
            totalCount = Integer.parseInt(reader.getText());
        } else if ("blockID".equals(tag)) {
            blockId = reader.getText();
        } else if ("blockName".equals(tag)) {
            blockName = reader.getText();
            displayName = blockName;
            // Names longer than six characters are cut for display, so "ABCDEFGH" shows as
            // "ABCDEF..."; displayName keeps the full name.
            if (blockName != null && blockName.length() > 6) {
                blockName = new StringBuffer().append(blockName.substring(0, 6)).append("...").toString();
            }
        } else if ("blockType".equals(tag)) {
            tempValue = reader.getText();
            if (tempValue != null) {
                // A non-numeric blockType makes parseInt throw NumberFormatException out of this
                // method.
                blockType = Integer.parseInt(tempValue);
            }
        } else if ("name".equals(tag)) {
            tagName = reader.getText();
        } else if ("isMore".equals(tag)) {
            moreFlag = reader.getText();
        } else if ("pageId".equals(tag)) {
            pageId = reader.getText();
        } else {
            // Other elements go to the parser of the current block kind; in most kinds
            // ContentInfoList adds the block title and ContentInfo starts a new entry.
            switch (blockType) {
                case 1:
                case 2:
                case 3:
                case 14:
                case 20:
                    // Types 1, 2, 3 and 20 take this path and type 14 the author-link path below;
                    // a type-1 block named 封面推荐 is relabelled 编辑推荐.
                    if (blockType != 14) {
                        if (blockType == 1 && "封面推荐".equals(displayName)) {
                            displayName = "编辑推荐";
                            blockName = displayName;
                        }
                        if ("ContentInfoList".equals(tag)) {
                            if (requestType != 6) {
                                addTitleItem();
                            }
                            contentCount = 0;
                            break;
                        }
                        // A catalogid parameter prepares a catalog label for the title; it stays
                        // pending outside request 6, and for type 3 always. With no block name, an
                        // empty title is first inserted above this block's entries.
                        if ("catalogid".equals(tagName) && "value".equals(tag) && requestType != 6) {
                            if (blockName == null) {
                                titleLabel = new TextItem("", true);
                                menu.insertItem(titleLabel, menu.getItems().size() - contentCount);
                            }
                            catalogPending = requestType != 6;
                            if (blockType == 3) {
                                catalogPending = true;
                            }
                            catalogValue = reader.getText();
                            catalogLabel = new TextItem("", type, 7, new String[]{catalogValue, "", "1"});
                            truncateTitle();
                            break;
                        }
                        // The pending label is inserted above the block's entries and the items
                        // after it are shifted by its height plus 3; its text is the first two
                        // characters of the catalog name.
                        if ("catalogName".equals(tagName) && "value".equals(tag) && catalogPending) {
                            menu.insertItem(catalogLabel, menu.getItems().size() - contentCount);
                            menu.shiftItems(menu.getItems().size() - contentCount - 1, -catalogLabel.height - 3);
                            tempValue = reader.getText();
                            if (tempValue != null) {
                                String shortName = tempValue;
                                if (shortName.length() > 2) {
                                    shortName = shortName.substring(0, 2);
                                    tempValue = new StringBuffer("[").append(shortName).append("]").toString();
                                }
                                catalogLabel.setText(shortName);
                                catalogLabel.type = 0;
                                catalogLabel.texts[1] = shortName;
                                catalogPending = false;
                            }
                            break;
                        }
                        // Type 3 runs both parsers: parseCatalog builds the bracketed category
                        // label and adds it together with the entry that parseContent created but
                        // did not add.
                        if (blockType == 3) {
                            parseCatalog(tag, reader);
                        }
                        parseContent(tag, reader);
                        break;
                    }
                    // Type 14 keeps a more entry in currentItem, filled from author ids and added
                    // by handleTag when the block has isMore "1".
                    if ("ContentInfoList".equals(tag)) {
                        if (requestType != 6) {
                            addTitleItem();
                        }
                        currentItem = new MenuItem("更多>>", 32, 1, new String[8], 0);
                        break;
                    }
                    parseContent(tag, reader);
                    // Skips unless this is an author id value with text outside request 6; the
                    // more entry then targets that author with texts {"1", id, "10"}.
                    if (!"authorId".equals(tagName) && !"authorID".equals(tagName) || !"value".equals(tag)
                            || requestType == 6 || reader.getText() == null) {
                        break;
                    }
                    currentItem.texts[1] = reader.getText();
                    currentItem.texts[0] = "1";
                    currentItem.texts[2] = "10";
                    break;
                case 4:
                case 5:
                    if ("ContentInfoList".equals(tag) && requestType != 6) {
                        addTitleItem();
                        break;
                    }
                    parseContent(tag, reader);
                    break;
                case 7:
                    parseRank(tag, reader);
                    break;
                case 8:
                    parseCatalogItem(tag, reader);
                    break;
                case 9:
                    // Type 9 adds its title even in request 6, unlike types 4, 5, 10 and 15.
                    if ("ContentInfoList".equals(tag)) {
                        addTitleItem();
                        break;
                    }
                    parseCatalog(tag, reader);
                    break;
                case 10:
                    if ("ContentInfoList".equals(tag) && requestType != 6) {
                        addTitleItem();
                        break;
                    }
                    parseAuthor(tag, reader);
                    break;
                case 11:
                    parseCatalogType(tag, reader);
                    break;
                case 12:
                    // Type 12 is a text page: the block name as heading, content values as wrapped
                    // text, and optional order and show-more buttons centred on the screen.
                    if ("ParameterList".equals(tag) && blockName != null) {
                        menu.addItem(new TextItem(blockName, true));
                        break;
                    }
                    if ("value".equals(tag)) {
                        if ("content".equals(tagName)) {
                            menu.addItem(new MultiLineTextCell(reader.getText(), 0));
                            break;
                        }
                        if ("showOrder".equals(tagName) && "true".equals(reader.getText())) {
                            orderButton = new ButtonItem("我要办理", 17, requestType, new String[8]);
                            // Centring: with a 240-pixel screen and a 60-pixel button, left is 118
                            // minus 30, or 88.
                            orderButton.left = (UiStyle.screenWidth - 4 >> 1) - (orderButton.width >> 1);
                            if (params != null && params[0] != null) {
                                orderButton.texts[0] = params[0];
                            }
                            if (params != null && params.length >= 3 && params[2] != null) {
                                orderButton.texts[2] = params[2];
                            }
                            // Requests below 20 send the button to index 26 with the full block
                            // name in texts[0]; texts[7] always carries extraParam.
                            if (requestType < 20) {
                                orderButton.index = 26;
                                orderButton.texts[0] = displayName;
                            }
                            orderButton.texts[7] = extraParam;
                            menu.addItem(orderButton);
                            break;
                        }
                        if ("showMore".equals(tagName) && "true".equals(reader.getText())) {
                            showMoreButton = new ButtonItem("查看更多", 17, 3,
                                    new String[]{"1", null, "10", blockId, null, null, null});
                            showMoreButton.left = (UiStyle.screenWidth - 4 >> 1) - (showMoreButton.width >> 1);
                            if (displayName != null) {
                                showMoreButton.texts[4] = displayName;
                            }
                            menu.addItem(showMoreButton);
                            break;
                        }
                        // A catalog id value goes into texts[1] of whichever buttons exist, the
                        // order button only while its text is still 我要办理.
                        if (!"catalogId".equals(tagName) && !"catalogID".equals(tagName)) {
                            break;
                        }
                        if (showMoreButton != null && showMoreButton.texts != null) {
                            showMoreButton.texts[1] = reader.getText();
                        }
                        if (orderButton != null && orderButton.texts != null && "我要办理".equals(orderButton.text)) {
                            orderButton.texts[1] = reader.getText();
                        }
                    }
                    break;
                case 15:
                    if ("ContentInfoList".equals(tag) && requestType != 6) {
                        addTitleItem();
                        break;
                    }
                    parseAuthor(tag, reader);
                    parseContent(tag, reader);
                    break;
                case 16:
                    parseCatalogItem(tag, reader);
                    parseContent(tag, reader);
                    break;
                case 17:
                    if ("ContentInfoList".equals(tag)) {
                        catalogIds = new Vector();
                        if (requestType != 6) {
                            addTitleItem();
                        }
                        // Type 17 starts a fresh catalogIds list for this block and prepares an
                        // eight-slot more entry that addMoreButton fills when the block ends.
                        currentItem = new MenuItem("更多>>", 11, 6, new String[8], 0);
                        break;
                    }
                    parseCatalogContent(tag, reader);
                    break;
                case 18:
                    // Type 18 lists catalogs: each ContentInfo adds an entry of type 13, index 26,
                    // whose texts take the name and catalog id; a content value adds a text cell
                    // above the entries already added for this block, or at the end when there are
                    // none.
                    if ("ContentInfoList".equals(tag) && requestType != 6) {
                        addTitleItem();
                        contentCount = 0;
                        break;
                    }
                    if ("ContentInfo".equals(tag)) {
                        contentItem = new MenuItem("", 13, 26, new String[3], 0);
                        menu.addItem(contentItem);
                        contentCount++;
                        break;
                    }
                    if ("value".equals(tag)) {
                        if ("catalogName".equals(tagName)) {
                            contentItem.setText(reader.getText());
                            contentItem.texts[0] = contentItem.getText();
                            break;
                        }
                        if ("catalogID".equals(tagName)) {
                            contentItem.texts[1] = reader.getText();
                            break;
                        }
                        if ("content".equals(tagName)) {
                            if (contentCount != 0) {
                                menu.insertItem(new MultiLineTextCell(reader.getText(), 0), menu.getItems().size() - contentCount);
                                break;
                            }
                            menu.addItem(new MultiLineTextCell(reader.getText(), 0));
                            break;
                        }
                        int catalogType;
                        if ("value".equals(tag) && "catalogType".equals(tagName)
                                && ((catalogType = Integer.parseInt(reader.getText())) == 3 || catalogType == 4 || catalogType == 6)) {
                            contentItem.index = catalogType + 20;
                            contentItem.texts[0] = contentItem.getText();
                        }
                    }
                    break;
                case 21:
                    if ("ParameterList".equals(tag) && blockName != null) {
                        menu.addItem(new TextItem(blockName, true));
                        break;
                    }
                    if ("value".equals(tag)) {
                        if ("content".equals(tagName)) {
                            String content = reader.getText();
                            // A message opening with 尊敬的用户 is split: its first nine characters
                            // form one row and the rest a text cell indented by twice the width of
                            // one character.
                            if (content != null && content.startsWith("尊敬的用户")) {
                                menu.addItem(new MenuItem(content.substring(0, 9)));
                                MultiLineTextCell body = new MultiLineTextCell(content.substring(9, content.length()),
                                        UiStyle.normalFont.stringWidth("尊") << 1);
                                body.newRow = true;
                                menu.addItem(body);
                                break;
                            }
                            menu.addItem(new MultiLineTextCell(content, 0));
                            break;
                        }
                        // showUpdate "true" adds a centred booking button carrying
                        // updateContentId, followed by a bare UiComponent.
                        if ("showUpdate".equals(tagName) && "true".equals(reader.getText())) {
                            orderButton = new ButtonItem("预订更新", 15, 4, new String[6]);
                            orderButton.left = (UiStyle.screenWidth - 4 >> 1) - (orderButton.width >> 1);
                            orderButton.texts[0] = updateContentId;
                            menu.addItem(orderButton);
                            moreEntry = new UiComponent();
                            menu.addItem(moreEntry);
                        }
                    }
                    break;
                case 23:
                    // Type 23 adds its title only with a non-empty block name outside request 6.
                    if ("ContentInfoList".equals(tag) && blockName != null && !"".equals(blockName) && requestType != 6) {
                        addTitleItem();
                    }
                    if ("ContentInfo".equals(tag)) {
                        contentItem = new MenuItem("", 17, 5, new String[6], 0);
                        contentItem.newRow = false;
                        applyItemParams(contentItem);
                        contentItem.texts[0] = "1";
                        if (catalogId != null) {
                            contentItem.texts[4] = catalogId;
                        }
                        // texts[5] is chosen in order: params[5] when given, "1" when the first
                        // bar is on index 1, "1" for the 末页推荐 marker with no first bar, otherwise
                        // "3".
                        if (params != null && params.length > 5 && params[5] != null && !"".equals(params[5])) {
                            contentItem.texts[5] = params[5];
                            break;
                        }
                        if (menu.firstBar != null && menu.firstBar.selectedIndex == 1) {
                            contentItem.texts[5] = "1";
                            break;
                        }
                        if (menu.firstBar == null && params != null && params.length > 7 && "末页推荐".equals(params[7])) {
                            contentItem.texts[5] = "1";
                            break;
                        }
                        contentItem.texts[5] = "3";
                        break;
                    }
                    if ("contentID".equals(tag)) {
                        contentItem.texts[1] = reader.getText();
                        break;
                    }
                    // Entries are added only when a name arrives, sized to the text but at most
                    // the screen width less 10. If a space still fits after the gap, a blank item
                    // follows on the same row: with screen 240, left 0, text 100 and a 4-pixel
                    // space, 114 fits.
                    if ("value".equals(tag) && "name".equals(tagName) && reader.getText() != null) {
                        contentItem.setText(reader.getText());
                        contentItem.scrolling = true;
                        contentItem.width = Math.min(contentItem.textWidth, UiStyle.screenWidth - 4 - 6);
                        menu.addItem(contentItem);
                        if (contentItem.left + contentItem.width + 6 + 4 + UiStyle.normalFont.stringWidth(" ") <= UiStyle.screenWidth) {
                            contentItem = new MenuItem(" ");
                            contentItem.newRow = false;
                            menu.addItem(contentItem);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // A request-6 reply also lists catalog tabs, collected in catalogList for onEnd.
        if (requestType == 6) {
            if ("CatalogList".equals(tag)) {
                catalogList = new Vector();
                return;
            }
            if ("CatalogInfo".equals(tag)) {
                catalogEntry = new MenuItem("", 0, requestType, new String[3], 2);
                catalogList.addElement(catalogEntry);
                return;
            }
            // Ids and names are taken only when non-empty; names are cut to two characters.
            if ("catalogID".equals(tag) && reader.getText() != null && !"".equals(reader.getText())) {
                catalogEntry.texts[0] = reader.getText();
                return;
            }
            if ("catalogName".equals(tag) && reader.getText() != null && !"".equals(reader.getText())) {
                String name = reader.getText();
                if (name.length() > 2) {
                    name = name.substring(0, 2);
                }
                catalogEntry.text = name;
                catalogEntry.texts[1] = name;
            }
        }
    }

    /**
     * Shortens the title at titleIndex while half its width plus the width of 分类 and 16 pixels
     * exceeds half the screen width less 8. Each pass keeps the first
     * blockName-length-minus-counter characters of the current text and appends an ellipsis, for
     * at most blockName.length() passes; with no block name nothing changes.
     */
    private void truncateTitle() {
        if (blockName != null) {
            TextItem label = (TextItem) menu.getItems().elementAt(titleIndex);
            String text = label.text;
            int halfWidth = UiStyle.screenWidth - 8 >> 1;
            int length = blockName.length();
            for (int counter = 0; counter < length
                    && (UiStyle.normalFont.stringWidth(text) >> 1) + UiStyle.normalFont.stringWidth("分类") + 10 + 6 > halfWidth;
                    text = new StringBuffer().append(text.substring(0, length - counter)).append("...").toString(), counter++) {
            }
            label.setText(text);
        }
    }

    /**
     * Request 120 is the page-id update from status 15: the chosen id (params[2], or "1") goes
     * into the user record and LoginScreen.pageId, the record is saved, and the home catalog
     * reloads. Other replies go to the base page.
     */
    public final void onResponse(byte[] data, int requestId) {
        if (requestId == 120) {
            if (params.length >= 3) {
                RmsStore.getInstance().getUser().pageId = params[2];
                LoginScreen.pageId = params[2];
            } else {
                RmsStore.getInstance().getUser().pageId = "1";
                LoginScreen.pageId = "1";
            }
            RmsStore.getInstance().setUser(RmsStore.getInstance().getUser());
            loadCatalogPage(11);
            return;
        }
        super.onResponse(data, requestId);
    }

    /**
     * Adds the block name as a title, cut to five characters and an ellipsis when half its width
     * plus the width of 分类 exceeds half the screen width less 8; on a 248-pixel screen that limit
     * is 120. titleIndex is set to the last item even when no title was added.
     */
    private void addTitleItem() {
        if (blockName != null) {
            if ((UiStyle.normalFont.stringWidth(blockName) >> 1) + UiStyle.normalFont.stringWidth("分类") > UiStyle.screenWidth - 8 >> 1) {
                blockName = new StringBuffer().append(blockName.substring(0, 5)).append("...").toString();
            }
            titleLabel = new TextItem(blockName, true, false);
            menu.addItem(titleLabel);
        }
        titleIndex = menu.getItems().size() - 1;
    }

    /**
     * Adds a more entry with index 6, the status whose request reads these texts as params: [0]
     * start "1", [1] catalog id, [2] block id, [3] count, [4] title prefix, [5] and [8] page
     * values, [7] extraParam. Type 17 fills the eight-slot entry made at ContentInfoList instead,
     * keeping its own catalog id in [1].
     */
    private void addMoreButton(String count) {
        if (blockType != 17) {
            currentItem = new MenuItem("更多>>", 11, 6, new String[]{"1", catalogId, blockId, count, null, "", "", extraParam, null}, 0);
        } else {
            currentItem.texts[0] = "1";
            currentItem.texts[2] = blockId;
            currentItem.texts[3] = count;
            currentItem.texts[5] = "";
            currentItem.texts[6] = "";
            currentItem.texts[7] = extraParam;
        }

        // With the stacked page's first bar on index 1 the title prefix becomes 图书- and [5] is
        // "1"; otherwise [5] is "4". onEnd joins [4], the tab name and the block name into the
        // page title.
        if (PageNavigator.getInstance().peekTop().firstBar != null
                && PageNavigator.getInstance().peekTop().firstBar.selectedIndex == 1) {
            currentItem.texts[4] = "图书-";
            currentItem.texts[5] = "1";
        } else {
            currentItem.texts[5] = "4";
        }

        // Slot 8 exists only in the nine-slot array; it takes pageId, or copies [5] when no pageId
        // was read.
        if (currentItem.texts.length > 8) {
            if (pageId != null) {
                currentItem.texts[8] = pageId;
            } else {
                currentItem.texts[8] = currentItem.texts[5];
            }
        }

        menu.addItem(currentItem);
    }

    /**
     * Builds content entries: ContentInfo starts an entry of type 15, index 1, with texts [0]
     * catalog id, [1] content id, [2] page value and [3] block id. Types 1 to 3 count it for label
     * placement, and types 3, 15 and 16 leave adding it to the parser that writes its bracketed
     * label.
     */
    private void parseContent(String tag, KXmlParser reader) {
        if ("ContentInfo".equals(tag)) {
            contentItem = new MenuItem("", 15, 1, new String[]{catalogId, null, null, null, null}, 0);
            contentItem.scrolling = true;
            contentItem.newRow = false;
            if (blockType == 1 || blockType == 2 || blockType == 3) {
                ++contentCount;
            }
            applyItemParams(contentItem);
            if (blockType != 15 && blockType != 16 && blockType != 3) {
                menu.addItem(contentItem);
            }
        } else if ("contentID".equals(tag)) {
            contentItem.texts[1] = reader.getText();
        } else if ("value".equals(tag)) {
            if (("name".equals(tagName) || "contentName".equals(tagName)) && null != reader.getText()) {
                contentItem.setText(reader.getText());
                return;
            }
            if ("image".equals(tagName)) {
                contentItem.iconSource = new String[]{"/book_status.png", "1", "4"};
                contentItem.iconWidth = 16;
                // image values pick the status icon frame: "1" gives 0, "3" gives 2, "2" gives 3,
                // other text keeps 1, and empty or missing text removes the icon.
                if ("1".equals(reader.getText())) {
                    contentItem.iconSource[1] = "0";
                } else if ("3".equals(reader.getText())) {
                    contentItem.iconSource[1] = "2";
                } else if ("2".equals(reader.getText())) {
                    contentItem.iconSource[1] = "3";
                } else if ("".equals(reader.getText()) || reader.getText() == null) {
                    contentItem.iconSource = null;
                }
            } else if ("recommend".equals(tagName)) {
                tempValue = reader.getText();
                // A recommend of 免费 shows icon frame 1; any other text is appended to the name in
                // parentheses.
                if ("免费".equals(tempValue)) {
                    contentItem.iconSource = new String[]{"/book_status.png", "1", "4"};
                    contentItem.iconWidth = 16;
                } else if (tempValue != null) {
                    contentItem.setText(new StringBuffer(contentItem.getText()).append("(").append(tempValue).append(")").toString());
                }
            } else if ("description".equals(tagName) && blockType == 5) {
                descriptionText = new MultiLineTextCell(Utils.ellipsize(reader.getText(), UiStyle.screenWidth - 6, UiStyle.normalFont));
                menu.addItem(descriptionText);
            }
        }
    }

    /**
     * Fills texts[2] with a page value and texts[3] with the block id. The page value comes from
     * pageId, else params[8], else the stacked page's first bar (index 1 gives "1", index 2 gives
     * "4", others leave it), and a set extraParam overrides it with "-22"; a missing block id
     * becomes "-1".
     */
    private void applyItemParams(UiComponent item) {
        if (pageId != null) {
            item.texts[2] = pageId;
        } else if (params != null && params.length > 8) {
            item.texts[2] = params[8];
        } else if (PageNavigator.getInstance().peekTop().firstBar != null) {
            if (PageNavigator.getInstance().peekTop().firstBar.selectedIndex == 1) {
                item.texts[2] = "1";
            } else if (PageNavigator.getInstance().peekTop().firstBar.selectedIndex == 2) {
                item.texts[2] = "4";
            }
        }

        if (extraParam != null) {
            item.texts[2] = "-22";
        }

        if (blockId != null) {
            item.texts[3] = blockId;
        } else {
            item.texts[3] = "-1";
        }
    }

    /**
     * Builds category labels: ContentInfo starts an item of type 0, index 7, texts {id, name,
     * "1"}. The name value adds it, as a grid cell in type 9, elsewhere as a bracketed label
     * followed on its row by the entry from parseContent, which takes the remaining width.
     */
    private void parseCatalog(String tag, KXmlParser reader) {
        if ("ContentInfo".equals(tag)) {
            currentItem = new MenuItem("", 0, 7, new String[]{null, null, "1"}, 1);
        } else if ("value".equals(tag)) {
            if ("catalogName".equals(tagName)) {
                tempValue = reader.getText();
                if (tempValue == null) {
                    tempValue = "";
                }

                // Missing names become empty; with a first bar not on index 1, names are cut to
                // two characters.
                if (menu.firstBar != null && menu.firstBar.selectedIndex != 1 && tempValue.length() > 2) {
                    tempValue = tempValue.substring(0, 2);
                }

                // Type 9 is a grid. With header index 1 it shows two cells per row of up to four
                // characters; otherwise three cells per row of up to two characters. On a
                // 240-pixel screen with left 0, this gives widths of 113 and 74.
                if (blockType == 9) {
                    currentItem.newRow = false;
                    if (header != null && header.selectedIndex == 1) {
                        if (tempValue.length() > 4) {
                            tempValue = tempValue.substring(0, 4);
                        }
                        currentItem.setText(tempValue);
                        currentItem.width = UiStyle.screenWidth - 4 - 9 - currentItem.left >> 1;
                    } else {
                        if (tempValue.length() > 2) {
                            tempValue = tempValue.substring(0, 2);
                        }
                        currentItem.setText(tempValue);
                        currentItem.width = (UiStyle.screenWidth - 4 - 12 - currentItem.left) / 3;
                    }
                    menu.addItem(currentItem);
                } else {
                    ++contentCount;
                    if (tempValue.length() > 2) {
                        tempValue = tempValue.substring(0, 2);
                    }
                    // A name "AB" becomes "[AB]", sized to its text; the entry gets the screen
                    // width minus 4, the label's left and width, and a 6-pixel gap.
                    String bracketed = new StringBuffer("[").append(tempValue).append("]").toString();
                    currentItem.setText(bracketed);
                    currentItem.width = UiStyle.normalFont.stringWidth(bracketed);
                    contentItem.width = UiStyle.screenWidth - 4 - currentItem.left - currentItem.width - 6;
                    menu.addItem(currentItem);
                    menu.addItem(contentItem);
                }

                // texts[1] keeps at most two characters, even for four-character grid cells.
                currentItem.texts[1] = tempValue;
                if (tempValue != null && tempValue.length() > 2) {
                    currentItem.texts[1] = tempValue.substring(0, 2);
                }
            } else if ("catalogID".equals(tagName)) {
                // A missing catalog id is stored as a single space.
                currentItem.texts[0] = reader.getText();
                if (reader.getText() == null) {
                    currentItem.texts[0] = " ";
                }
            }
        }
    }

    /**
     * Builds ranked lists (type 7): ContentInfoList adds the title and a more entry (type 2, index
     * 1) whose texts take rank type, time and range, and handleTag adds it at the block's end.
     * Each name adds a numbered entry whose parts hold the number prefix and the rank value.
     */
    private void parseRank(String tag, KXmlParser reader) {
        if ("ContentInfoList".equals(tag)) {
            addTitleItem();
            currentItem = new MenuItem("更多>>", 2, 1, new String[8], 0);
        } else if ("ContentInfo".equals(tag)) {
            contentItem = new MenuItem("", 15, 1, new String[]{catalogId, null, null, null, null}, 0);
            contentItem.scrolling = true;
            applyItemParams(contentItem);
        } else if ("contentID".equals(tag)) {
            contentItem.texts[1] = reader.getText();
        } else if ("value".equals(tag)) {
            if ("name".equals(tagName)) {
                if (null == reader.getText()) {
                    contentItem.setText("");
                } else {
                    contentItem.setText(reader.getText());
                }
                ++contentCount;
                contentItem.parts = new String[3];
                // contentCount numbers entries across the block, so the third name gets "3. ".
                contentItem.parts[0] = new StringBuffer(String.valueOf(contentCount)).append(". ").toString();
                menu.addItem(contentItem);
            } else if ("rankValue".equals(tagName)) {
                tempValue = reader.getText();
                int maxWidth = UiStyle.screenWidth / 3;
                int length = tempValue.length();
                // Rank values are cut until no wider than a third of the screen, each pass keeping
                // the first length-minus-i characters and adding an ellipsis.
                for (int i = 0; i < length && UiStyle.normalFont.stringWidth(tempValue) > maxWidth; ++i) {
                    tempValue = new StringBuffer().append(tempValue.substring(0, length - i)).append("...").toString();
                }
                contentItem.parts[1] = tempValue;
            } else if ("rankType".equals(tagName)) {
                currentItem.texts[3] = reader.getText();
            } else if ("rankTime".equals(tagName)) {
                currentItem.texts[4] = reader.getText();
            } else if ("rankRange".equals(tagName)) {
                tempValue = reader.getText();
                // Ranges "0" to "3" are not stored, leaving texts[2] for the catalog id that
                // handleTag sets.
                if (!"0".equals(tempValue) && !"1".equals(tempValue) && !"2".equals(tempValue) && !"3".equals(tempValue)) {
                    currentItem.texts[2] = tempValue;
                }
            }
        }
    }

    /**
     * Builds catalog entries for types 8 and 16: ContentInfo starts an item of type 17, index 3,
     * with texts [0] "1", [2] "10" and [7] extraParam; type 8 adds it at once, type 16 when its
     * name arrives.
     */
    private void parseCatalogItem(String tag, KXmlParser reader) {
        if ("ContentInfoList".equals(tag) && blockName != null) {
            titleLabel = new TextItem(blockName, true);
            menu.addItem(titleLabel);
        } else if ("ContentInfo".equals(tag)) {
            currentItem = new MenuItem("", 17, 3, new String[8], 0);
            currentItem.scrolling = true;
            currentItem.texts[0] = "1";
            currentItem.texts[2] = "10";
            currentItem.texts[7] = extraParam;
            if (blockType != 16) {
                menu.addItem(currentItem);
            }
        } else if ("value".equals(tag)) {
            if ("catalogName".equals(tagName)) {
                tempValue = reader.getText();
                // Type 16 writes a bracketed name of up to eight characters and then adds the
                // label and the parseContent entry on one row; type 8 sets the plain name on the
                // entry already added.
                if (blockType == 16) {
                    if (tempValue.length() > 8) {
                        tempValue = tempValue.substring(0, 8);
                    }
                    String bracketed = new StringBuffer("[").append(tempValue).append("]").toString();
                    currentItem.setText(bracketed);
                    currentItem.width = UiStyle.normalFont.stringWidth(bracketed);
                    contentItem.width = UiStyle.screenWidth - 4 - currentItem.left - currentItem.width - 6;
                    menu.addItem(currentItem);
                    menu.addItem(contentItem);
                } else {
                    currentItem.setText(tempValue);
                }
                currentItem.texts[4] = tempValue;
            } else if ("catalogType".equals(tagName)) {
                int catalogType;
                // catalogType 3 or higher retargets the item to type 13 and index type plus 20 (4
                // gives 24) with the name in texts[0]; lower types keep type 17, index 3.
                if ((catalogType = Integer.parseInt(reader.getText())) >= 3) {
                    currentItem.type = 13;
                    currentItem.index = catalogType + 20;
                    currentItem.texts[0] = tempValue;
                }
            } else if ("catalogID".equals(tagName)) {
                currentItem.texts[1] = reader.getText();
            } else if ("catalogId".equals(tagName)) {
                // Each catalogId value replaces the list with just that id; handleTag uses it for
                // the more entry and then clears it.
                catalogIdList = new Vector();
                catalogIdList.addElement(reader.getText());
            }
        }
    }

    /**
     * Builds author links for types 10 and 15: ContentInfo starts an item of type 32, index 1,
     * texts {"1", author id, "10"}, added when the author name arrives.
     */
    private void parseAuthor(String tag, KXmlParser reader) {
        if ("ContentInfo".equals(tag)) {
            currentItem = new MenuItem("", 32, 1, new String[]{"1", null, "10"}, 0);
        } else if ("value".equals(tag)) {
            if ("authorName".equals(tagName)) {
                tempValue = reader.getText();
                // Type 10 places two names per row; with a 240-pixel screen and left 0, width is
                // 115.
                if (blockType == 10) {
                    currentItem.newRow = false;
                    currentItem.width = UiStyle.screenWidth - 4 - currentItem.left - 6 >> 1;
                    currentItem.setText(tempValue);
                    currentItem.scrolling = false;
                    menu.addItem(currentItem);
                } else if (blockType == 15) {
                    // Type 15 names longer than three characters keep two plus an ellipsis, so a
                    // four-character name shows as [AB...]; label and entry then share a row as in
                    // parseCatalog.
                    if (tempValue.length() > 3) {
                        tempValue = new StringBuffer(tempValue.substring(0, 2)).append("...").toString();
                    }
                    String bracketed = new StringBuffer("[").append(tempValue).append("]").toString();
                    currentItem.width = UiStyle.normalFont.stringWidth(bracketed);
                    currentItem.setText(bracketed);
                    contentItem.width = UiStyle.screenWidth - 4 - currentItem.left - currentItem.width - 6;
                    menu.addItem(currentItem);
                    menu.addItem(contentItem);
                }
            } else if ("authorId".equals(tagName) || "authorID".equals(tagName)) {
                currentItem.texts[1] = reader.getText();
            }
        }
    }

    /**
     * Handles type 11: a title, a more entry built from the catalog id and type, and content
     * entries through parseContent.
     */
    private void parseCatalogType(String tag, KXmlParser reader) {
        if ("ContentInfoList".equals(tag) && blockName != null) {
            titleLabel = new TextItem(blockName, true);
            menu.addItem(titleLabel);
        } else if ("value".equals(tag) && ("catalogId".equals(tagName) || "catalogID".equals(tagName))) {
            // Each catalog id value replaces catalogIds with a one-element list, which the later
            // catalogType value reads, so the id must come first.
            catalogIds = new Vector();
            catalogIds.addElement(reader.getText());
        } else if ("value".equals(tag) && "catalogType".equals(tagName)) {
            // Index defaults to 25; catalogType 3 or more gives type plus 20, so 6 gives 26. The
            // more entry carries the full block name, the last non-null catalog id and the block
            // id.
            int index = 25;
            int catalogType;
            if ((catalogType = Integer.parseInt(reader.getText())) >= 3) {
                index = catalogType + 20;
            }
            currentItem = new MenuItem("更多>>", 13, index, new String[]{displayName, null, blockId, null, null, null, null, null}, 0);
            int size = catalogIds.size();
            for (int i = 0; i < size; ++i) {
                if (catalogIds.elementAt(i) != null) {
                    currentItem.texts[1] = (String) catalogIds.elementAt(i);
                }
            }
        } else {
            parseContent(tag, reader);
        }
    }

    /**
     * Handles type 17: each ContentInfo adds a scrolling entry of type 23, index 2, whose texts
     * start as {catalogId, catalogId}.
     */
    private void parseCatalogContent(String tag, KXmlParser reader) {
        if ("ContentInfo".equals(tag)) {
            contentItem = new MenuItem("", 23, 2, new String[]{null, catalogId}, 0);
            contentItem.scrolling = true;
            // Each entry is also collected in catalogIds so a later catalogId value can reach all
            // of them.
            catalogIds.addElement(contentItem);
            if (catalogId != null) {
                contentItem.texts[0] = catalogId;
            }
            menu.addItem(contentItem);
        } else if ("contentID".equals(tag)) {
            // The content id replaces the catalog id in texts[0].
            contentItem.texts[0] = reader.getText();
        } else if ("value".equals(tag)) {
            if ("name".equals(tagName)) {
                contentItem.setText(reader.getText());
            } else if ("catalogId".equals(tagName)) {
                // A catalog id goes to the more entry and, when present, into texts[1] of every
                // entry collected so far in this block.
                tempValue = reader.getText();
                currentItem.texts[1] = tempValue;
                if (tempValue != null) {
                    for (int i = catalogIds.size() - 1; i >= 0; --i) {
                        ((MenuItem) catalogIds.elementAt(i)).texts[1] = tempValue;
                    }
                }
            }
        }
    }

    /**
     * Reacts to a tag name outside the element parsers: TxtAds and TxtAdList finish the advert
     * row, WelcomeInfo places the welcome text, and a Block with isMore "1" adds the block's more
     * entry. It shares currentItem, moreFlag and blockType with the parsers and relies on what
     * they built for the block.
     */
    protected final void handleTag(String tag, int requestType) {
        if ("TxtAds".equals(tag)) {
            adMode = 2;
        } else if ("TxtAdList".equals(tag) && txtAdItem != null) {
            BannerItem icon = new BannerItem(2, new String[]{"/icon02.png", null, null}, 17, UiStyle.lineHeight + 6);
            menu.insertItem(icon, 0);
            (txtAdItem = currentItem).newRow = false;
            txtAdItem.left = 26;
            txtAdItem.width = UiStyle.screenWidth - txtAdItem.left - 3 - 4;
            if (hasContentImage) {
                menu.insertItem(txtAdItem, 1);
                menu.shiftItems(1, -txtAdItem.height - 3);
            } else {
                menu.addItem(txtAdItem);
                txtAdItem.top = menu.viewTop + 3;
            }
        }

        if ("WelcomeInfo".equals(tag)) {
            // offset sums the header rows above the welcome text, each a line plus 9: an advert
            // row doubles it when the recent-reading row is there, a catalog or price row adds one
            // more, and catalogMode 4 adds two. With a 16-pixel line and all these rows, offset is
            // 75.
            int offset = 9 + UiStyle.lineHeight;
            if (adMode == 2 && hasContentImage) {
                offset <<= 1;
            }

            if (catalogMode != 1 && catalogMode != 2 && catalogMode != 3) {
                if (catalogMode == 4) {
                    offset += 9 + UiStyle.lineHeight << 1;
                }
            } else {
                offset += UiStyle.lineHeight + 9;
            }

            // usedHeight counts two shelf-bar heights plus the header rows.
            int usedHeight = (BookshelfGrid.getShelf().height << 1) + offset;
            int lineGap = 10;
            // measured once with the normal gap, rebuilt tighter when it does not fit
            descriptionText = new MultiLineTextCell("掌上书城\n免流量畅读海量图书\n*键刷新页面\n左右键翻屏",
                    true, UiStyle.lineHeight, 10);
            // If the text at the usual 10-pixel line gap does not fit below the bars, header rows
            // and toolbar, the gap drops to 2 for the final build.
            if (UiStyle.screenHeight - usedHeight - UiStyle.itemHeight - descriptionText.height - 3 < 0) {
                lineGap = 2;
            }

            descriptionText = new MultiLineTextCell("掌上书城\n免流量畅读海量图书\n*键刷新页面\n左右键翻屏",
                    true, UiStyle.lineHeight, lineGap);
            int margin;
            // Half of the spare height is passed to addItemAt with index 0, so 100 spare pixels
            // give 50; with none spare the text is just appended.
            if ((margin = UiStyle.screenHeight - usedHeight - UiStyle.itemHeight - descriptionText.height - 3 >> 1) > 0) {
                menu.addItemAt(descriptionText, 0, margin);
            } else {
                menu.addItem(descriptionText);
            }
        }

        // A Block tag resets the per-block count and title index. With isMore "1" the more entry
        // depends on the type: a new entry for 20 or 10 items, the rank entry filled and added, a
        // catalog more entry from the last catalog id, or the entry prepared at ContentInfoList.
        if ("Block".equals(tag) && blockType != -1) {
            contentCount = 0;
            titleIndex = 0;
            if ("1".equals(moreFlag)) {
                switch (blockType) {
                    case 1:
                    case 2:
                    case 3:
                    case 10:
                    case 15:
                    case 17:
                    case 18:
                    case 23:
                        addMoreButton("20");
                        return;
                    case 4:
                    case 5:
                        addMoreButton("10");
                        return;
                    case 7:
                        currentItem.texts[0] = "1";
                        if (catalogId != null && currentItem.texts[2] == null) {
                            currentItem.texts[2] = catalogId;
                        }
                        currentItem.texts[1] = "1";
                        menu.addItem(currentItem);
                        return;
                    case 8:
                    case 16:
                        moreEntry = new MenuItem("更多>>", 0, 4, new String[8], 0);
                        if (catalogIdList != null) {
                            int size = catalogIdList.size();
                            for (int i = 0; i < size; ++i) {
                                if (catalogIdList.elementAt(i) != null) {
                                    moreEntry.texts[0] = (String) catalogIdList.elementAt(i);
                                }
                            }
                        }
                        catalogIdList = null;
                        menu.addItem(moreEntry);
                        break;
                    case 11:
                    case 14:
                        menu.addItem(currentItem);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Finishes a parsed page by type, then rebuilds the toolbar and shows a notice if the page has
     * no items.
     */
    protected final void onEnd(int pageType) {
        switch (pageType) {
            case 6: {
                if (displayName == null) {
                    displayName = "";
                }

                String title;
                // With a prefix in params[4], the title is prefix, selected tab text, "-" and
                // block name, so 图书-, 最新 and X give 图书-最新-X; it is stored in params[6] for pages
                // stacked without a second bar.
                if (params[4] != null) {
                    if (PageNavigator.getInstance().peekTop().getSecondBar() != null) {
                        title = new StringBuffer().append(params[4])
                                .append(((MenuItem) PageNavigator.getInstance().peekTop().getSecondBar().getItems()
                                        .elementAt(PageNavigator.getInstance().peekTop().getSecondBar().selectedIndex)).getText())
                                .append("-").append(displayName).toString();
                        params[6] = title;
                    } else {
                        title = params[6];
                    }
                } else {
                    title = displayName;
                }

                menu.title = title;
                menu.setLabels(new String[]{"菜单", "返回", null});
                // params[3] gives the page size; a non-numeric value throws.
                pageSize = Integer.parseInt(params[3]);
                buildPager(pageType);
                int index = 12;
                // Catalog tabs from the request-6 reply become an extra bar only for index 11,
                // chosen by params[5] "1" or the 末页推荐 marker in params[7], which also sets
                // params[5]; each tab takes that index and params[5] in texts[2].
                if ("1".equals(params[5])) {
                    index = 11;
                } else if ("末页推荐".equals(params[7])) {
                    index = 11;
                    params[5] = "1";
                }

                if (index != 12 && catalogList != null && catalogList.size() > 0) {
                    int size = catalogList.size();
                    for (int i = 0; i < size; ++i) {
                        ((MenuItem) catalogList.elementAt(i)).index = index;
                        ((MenuItem) catalogList.elementAt(i)).texts[2] = params[5];
                    }
                    header = new BookshelfGrid(catalogList, 0, 1);
                    menu.appendBar(header);
                }
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
                // Protocol 18 records the selection for refreshMenu to restore; the header gets
                // focus only when neither it nor the first bar has it.
                if (protocol == 18) {
                    savedPosition = menu.selectedIndex;
                }

                if (!header.focused && protocol != 18 && !menu.firstBar.focused) {
                    header.focused = true;
                }

                menu.setSecondBar(header);
                menu.setLabels(new String[]{"菜单", "切换", null});
                break;
            case 23:
            case 24:
            case 25:
            case 26:
                menu.title = "";
                if (params[0] != null) {
                    menu.title = params[0];
                }
                menu.setLabels(new String[]{"菜单", "返回", null});
                break;
            default:
                break;
        }

        buildToolbar(pageType);
        showEmptyNotice(pageType);
    }

    /**
     * 55 comes from the shortcut-tips toast, shown with that code, and turns off autoLogin in the
     * saved user so the tips stop; 1 is the confirm of the exit dialog and quits the application.
     */
    public final void handleDialogResult(int result) {
        if (result == 55) {
            UserAccount user = RmsStore.getInstance().getUser();
            user.autoLogin = false;
            RmsStore.getInstance().setUser(user);
            return;
        }
        if (result == 1) {
            MReadMIDlet.quit();
        }
    }

    /**
     * Cancels any queued request for this protocol, then shows the page for the given mode; modes
     * 1 and 7 pick a tab and hand over to onStatus.
     */
    public final void refreshMenu(int mode) {
        RequestQueue.cancelAt(protocol);
        switch (mode) {
            case -2:
                try {
                    if (pageSelector != null) {
                        pageSelector.loadImages(protocol, new Hashtable());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                showMenu(menu);
                menu.bottomPanel = pageSelector;
                break;
            case 1:
            case 7:
                // Mode 7 puts a custom tab from params ({id, label}) at position 2, replacing what
                // is there when seven tabs exist and inserting otherwise, and rebuilds the header
                // on it.
                if (mode == 7) {
                    pending = header.getItems();
                    contentItem = new MenuItem(params[1], type, 11, new String[]{params[0]}, 0);
                    TextTriple tab = new TextTriple();
                    tab.first = params[0];
                    tab.second = params[1];
                    selectedIndex = 2;
                    if (pending.size() > 6) {
                        pending.setElementAt(contentItem, selectedIndex);
                    } else {
                        pending.insertElementAt(contentItem, selectedIndex);
                    }
                    header = new BookshelfGrid(pending, selectedIndex, 0);
                }

                moreEntry = (UiComponent) header.getItems().elementAt(header.selectedIndex);
                // On the first tab, when params[0] names another catalog and params[5] is "1" or
                // absent, mode 7 runs first so that catalog gets its own tab.
                if (params != null && params.length > 0 && params[0] != null && !moreEntry.texts[0].equals(params[0])
                        && header.selectedIndex == 0 && (params.length > 5 && "1".equals(params[5]) || params.length <= 5)) {
                    refreshMenu(7);
                }

                // The selected tab's texts become params; the home tab (index 11) with no chosen
                // page id and stored page options opens the page-choice screen (-2) instead.
                params = moreEntry.texts;
                if (LoginScreen.pageId != null && !"".equals(LoginScreen.pageId) || moreEntry.index != 11
                        || RmsStore.getInstance().getUser().pageOptionList == null
                        || RmsStore.getInstance().getUser().pageOptionList.length <= 0) {
                    onStatus(moreEntry.index);
                    return;
                }
                onStatus(-2);
                return;
            case 6:
            case 23:
            case 24:
            case 25:
            case 26:
                showMenu(menu);
                return;
            case 11:
            case 12:
            case 13:
            case 14: {
                // Catalog "1" clears ReaderPanel.stateFlags, exitConfirm is cleared, and protocol
                // 18 reselects the saved position before showing.
                if ("1".equals(catalogId)) {
                    ReaderPanel.stateFlags = 0;
                }

                exitConfirm = false;
                if (protocol == 18) {
                    menu.selectIndex(savedPosition, true);
                }
                showMenu(menu);
                savedItems = null;
                // The shortcut tips show under mode 11 on the home tab with auto login, only while
                // menuReady is false.
                if (RmsStore.getInstance().getUser().autoLogin && mode == 11 && menu.getSecondBar().selectedIndex == 0 && !menuReady) {
                    int offset = 9 + UiStyle.lineHeight;
                    if (adMode == 2 && hasContentImage && txtAdItem != null) {
                        offset += 9 + UiStyle.lineHeight;
                    }

                    // The tips start near the bottom, above the header rows, and move down by a
                    // row (line plus 9) until their top is at least two lines plus 14; with a
                    // 16-pixel line that is 46.
                    int top;
                    for (top = UiStyle.screenHeight - UiStyle.itemHeight - PageNavigator.getInstance().peekTop().viewTop - offset + 3;
                            top - UiStyle.lineHeight - 8 - 3 < UiStyle.lineHeight + 3; top += UiStyle.lineHeight + 9) {
                    }

                    String[] tips = new String[]{"> *键:刷新页面内容", "> 0键:返回栏目标题", "> 左右键:上下快速翻屏",
                            "> #键:切换阅读页文字大小", "> 切换键:切换频道(图书漫画等)", "> 1/3键:切换栏目(首页分类等)"};
                    Toast.showItemList("快捷操作提示", tips, top, this, "不再提示", "进入", 55);
                }

                menuReady = true;
                return;
            }
            default:
                break;
        }
    }

    /**
     * For page types above 5, if every item is null or there are none, the items are replaced by
     * one centred notice: 内容更新中... without a second bar, else 频道建设中..., centred in the height left
     * by both bars. With screen 320, notice 20, toolbar 30 and bars 50, top is 110.
     */
    private void showEmptyNotice(int pageType) {
        if (pageType > 5) {
            Vector current = menu.getItems();
            for (int i = current.size() - 1; i >= 0; i--) {
                if (current.elementAt(i) != null) {
                    return;
                }
            }

            int barHeight = UiStyle.rowHeight;
            MultiLineTextCell notice = new MultiLineTextCell("", true, UiStyle.lineHeight + 4, 0);
            String text;
            if (menu.getSecondBar() == null) {
                text = "内容更新中,请稍后重试";
            } else {
                barHeight = menu.firstBar.height + menu.getSecondBar().height;
                text = "频道建设中,敬请期待";
            }

            notice.width = UiStyle.normalFont.stringWidth(text);
            notice.left = UiStyle.screenWidth - notice.width >> 1;
            notice.setText(text);
            menu.getItems().removeAllElements();
            menu.addItem(notice);
            notice.top = UiStyle.screenHeight - notice.height - UiStyle.itemHeight - barHeight >> 1;
        }
    }

    /**
     * The first call builds the options list: refresh, search (index 31 on the first bar's index 1
     * or for the marker page, else 21), the shelf entry when a first bar exists, home and feedback
     * for types 11 to 15, then settings, help, recommend and exit. Later calls only replace the
     * refresh entry, which carries params and the page type to reload; the list starts hidden.
     */
    private void buildToolbar(int pageType) {
        currentItem = new MenuItem("刷新", type, pageType, params, 0);
        if (pageType == 6) {
            currentItem.texts[0] = "1";
        }

        if (itemList != null) {
            items.setElementAt(currentItem, 0);
        } else {
            items.addElement(currentItem);
            if (menu.firstBar != null && menu.firstBar.selectedIndex == 1) {
                items.addElement(new MenuItem("搜索", 19, 31));
            } else if (menu.firstBar == null && params != null && params.length > 7 && "末页推荐".equals(params[7])) {
                items.addElement(new MenuItem("搜索", 19, 31));
            } else {
                items.addElement(new MenuItem("搜索", 19, 21));
            }

            if (menu.firstBar != null) {
                items.addElement(MenuItem.shelfItem);
            }

            if (pageType == 11 || pageType == 12 || pageType == 13 || pageType == 14 || pageType == 15) {
                items.addElement(MenuItem.homeItem);
                items.addElement(MenuItem.feedbackItem);
            }

            items.addElement(MenuItem.settingsItem);
            items.addElement(MenuItem.helpItem);
            items.addElement(MenuItem.recommendItem);
            items.addElement(MenuItem.exitItem);
            itemList = new ListLayout(items, 1);
            menu.menu = itemList;
        }

        itemList.visible = false;
    }

    /**
     * Loads a catalog page: the shelf bar (showing index 1 for type 11, 2 for type 12), the
     * toolbar, the tab header and focus, then a catalog-info request for params[0], with a page id
     * added for the home catalog "1".
     */
    private void loadCatalogPage(int pageType) {
        menu.firstBar = BookshelfGrid.getShelf();
        if (pageType == 11) {
            menu.firstBar.ensureVisible(1);
            UiStyle.presetTexts[2] = "1";
        } else if (pageType == 12) {
            menu.firstBar.ensureVisible(2);
            UiStyle.presetTexts[2] = null;
        }

        buildToolbar(pageType);
        if (header == null) {
            // The header copies the stacked page's second bar with its selection and scroll
            // position; with none, the fixed tab set is built.
            if (PageNavigator.getInstance().peekTop().getSecondBar() != null) {
                header = new BookshelfGrid(PageNavigator.getInstance().peekTop().getSecondBar().getItems(),
                        PageNavigator.getInstance().peekTop().getSecondBar().selectedIndex, 0);
                header.topIndex = PageNavigator.getInstance().peekTop().getSecondBar().topIndex;
            } else {
                boolean customTab = true;
                String[] ids = new String[]{"1", "320", "3129", "3132", "3231", "3130"};
                int length = ids.length;
                int tabIndex = 0;
                for (int i = 0; i < length; ++i) {
                    if (ids[i].equals(params[0])) {
                        tabIndex = i;
                        customTab = false;
                    }
                }

                String[] tabs;
                // A catalog id outside the fixed set gets its own tab at position 2 from params[1]
                // and params[0]; addTabs reads the first two characters as label, so a
                // two-character name with id 5000 gives a tab with id 5000.
                if (customTab) {
                    tabs = new String[]{"首页1", "分类320", new StringBuffer(params[1]).append(params[0]).toString(),
                            "最新3129", "特惠3132", "名家3231", "排行3130"};
                    tabIndex = 2;
                } else {
                    tabs = new String[]{"首页1", "分类320", "最新3129", "特惠3132", "名家3231", "排行3130"};
                }

                addTabs(tabs, pageType);
                header = new BookshelfGrid(pending, tabIndex, 0);
            }
        }

        locateSelection();
        boolean firstBarActive = false;
        // Protocol 18 or a pending exit confirmation gives focus to the first bar and saves the
        // user record; loadType then becomes 2.
        if (protocol != 18 && !exitConfirm) {
            header.focused = true;
        } else {
            firstBarActive = true;
            menu.firstBar.focused = true;
            header.focused = false;
            RmsStore.getInstance().setUser(RmsStore.getInstance().getUser());
        }

        if (!paged && pageType != 15) {
            setup(menu.firstBar.selectedIndex);
        }

        catalogId = params[0];
        // The home catalog of type 11 asks parsing to re-add the advert and monthly rows, unless
        // focus went to the first bar without paging.
        if ((!firstBarActive || paged) && "1".equals(catalogId) && pageType == 11) {
            needRefresh = true;
        }

        StringBuffer url = new StringBuffer(serverUrl).append("?catalogId=").append(catalogId);
        if (paged || firstBarActive) {
            loadType = 2;
        }

        // Items go into a fresh Vector holding the same elements, so an earlier reference to the
        // old Vector, such as savedItems from status -2, keeps its contents.
        Vector copy = new Vector();
        Vector current = menu.getItems();
        int size = current.size();
        for (int i = 0; i < size; ++i) {
            copy.addElement(current.elementAt(i));
        }

        menu.setItems(copy);
        // The home catalog needs a page id, taken from params[2], then the stored user page id,
        // then "1"; menu.tag records it, staying "1" in the last case. A paged load uses the
        // stored id instead.
        if ("1".equals(catalogId)) {
            url.append("&pageId=");
            menu.tag = "1";
            if (params != null && params.length > 2) {
                menu.tag = params[2];
                url.append(params[2]);
            } else if (RmsStore.getInstance().getUser().pageId != null && !"".equals(RmsStore.getInstance().getUser().pageId)) {
                menu.tag = RmsStore.getInstance().getUser().pageId;
                url.append(RmsStore.getInstance().getUser().pageId);
            } else {
                url.append("1");
            }

            if (paged) {
                menu.tag = RmsStore.getInstance().getUser().pageId;
                url = new StringBuffer(serverUrl).append("?catalogId=").append(catalogId).append("&pageId=")
                        .append(RmsStore.getInstance().getUser().pageId);
            }
        }

        openPage("getCatalogInfo", url.toString(), pageType, loadType);
    }

    /**
     * Leaves selectedIndex alone when params[1] is 首页; otherwise it becomes the last header tab
     * whose id equals params[0].
     */
    private void locateSelection() {
        int size = header.getItems().size();
        if (params != null && params.length > 1 && "首页".equals(params[1])) {
            return;
        }
        if (size > 0) {
            for (int i = 0; i < size; ++i) {
                UiComponent tab = (MenuItem) header.getItems().elementAt(i);
                if (params[0].equals(tab.texts[0])) {
                    selectedIndex = i;
                }
            }
        }
    }

    /**
     * For requests 11 and 15, a catalog id found among the stored custom tabs is removed from the
     * store and from the header, the previous tab is selected, and after a 1.5-second pause the
     * page reloads; only the first match is handled. Code 7070 shows the configured message for
     * that code.
     */
    protected final void onData(int code, int requestType, byte[] data) {
        if (requestType == 11 || requestType == 15) {
            Vector tabs = RmsStore.decodeCategories(RmsStore.getInstance().get("getCustomTab", true));
            int size = tabs.size();
            for (int i = 0; i < size; ++i) {
                if (catalogId.equals(((TextTriple) tabs.elementAt(i)).first)) {
                    tabs.removeElementAt(i);
                    RmsStore.getInstance().putPermanent("getCustomTab", RmsStore.encodeCategories(tabs), true);
                    if (header == null) {
                        header = menu.getSecondBar();
                    }
                    pending = header.getItems();
                    pending.removeElementAt(header.selectedIndex);
                    selectedIndex = Math.max(header.selectedIndex - 1, 0);
                    header = new BookshelfGrid(pending, selectedIndex, 0);
                    pause(1500);
                    refreshMenu(1);
                    break;
                }
            }
        }

        if (code == 7070) {
            Toast.showMessage(Utils.getConfig(String.valueOf(code)));
        }
    }

    /**
     * While no page id exists, exitConfirm makes key 7 ask to quit (handleDialogResult quits on 1)
     * and key 6 commit the page choice through status 15 and start a fresh ReaderPanel on panelId;
     * the command is returned unchanged.
     */
    public final int handleAction(int command, int panelId) {
        if ((LoginScreen.pageId == null || "".equals(LoginScreen.pageId)) && exitConfirm) {
            if (command == 7) {
                showDialog(0, "确定退出掌上书城?\nwap.reader.example", "确定", "取消", 1);
            } else if (command == 6) {
                onStatus(15);
                menu = new ReaderPanel(panelId);
                menu.setLabels(new String[]{"菜单", "切换"});
            }
        }
        return command;
    }
}
