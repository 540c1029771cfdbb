package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SearchPage extends BasePage
{

    private String keyword;
    private MenuItem resultItem;
    private MultiLineTextCell descriptionView;
    private String catalogId;
    private String listTitle;
    private boolean authorMode;
    private MenuItem authorItem;
    private String[] searchParams;

    public SearchPage(int i, int j, String as[])
    {
        super(i, j, as);
        menu.title = "\u641C\u7D22";
        pageSize = 20;
        keyword = "\u8BF7\u8F93\u5165\u5173\u952E\u5B57";
        catalogId = "";
        listTitle = "";
        authorMode = false;
        menu.setLabels(new String[] {
                                       "\u83DC\u5355", "\u8FD4\u56DE"
        });
    }

    public final void onStatus(int i)
    {
        String buttonLabel = "\u641C\u7D22";
        switch (i)
        {
        case 11:
        case 21:
        case 31:
            // Statuses 11, 21 and 31 are the initial loads. Only 11 clears the preset, so 21
            // reuses whatever preset slot 2 holds, and 31 always forces catalog "1".
            if (i == 11)
            {
                UiStyle.presetTexts[2] = null;
            }
            if (i == 31 || "1".equals(UiStyle.presetTexts[2]))
            {
                catalogId = "1";
                buttonLabel = "\u641C\u56FE\u4E66";
            }
            String savedKeyword;
            // The saved keyword is stored per catalog under "searchKey" plus catalogId, e.g.
            // "searchKey1" for catalog "1" and plain "searchKey" when catalogId is empty. If
            // nothing is stored, the initial prompt literal stays in keyword.
            if ((savedKeyword = RmsStore.decodeString(RmsStore.getInstance().get((new StringBuffer()).append("searchKey").append(catalogId).toString(), true))) != null)
            {
                keyword = savedKeyword;
            }
            openPage("getHotSearchInfo", BasePage.serverUrl, i, 2);
            break;

        case 22:
            if (params == null)
            {
                break;
            }
            if (params[1] != null)
            {
                // Strips the 9-character "searchKey" prefix that the search parameters carry in
                // slot 1, leaving the catalog id, e.g. "searchKey1" gives "1" and "searchKey"
                // gives "".
                catalogId = params[1].substring(9);
            }
            else if (params.length > 5 && params[5] != null)
            {
                catalogId = params[5];
            }
            keyword = params[4];
            String searchType;
            // searchType defaults to "6" when slot 6 is absent. A value of "2" also switches on
            // authorMode, which changes how "name" and "description" tags are highlighted.
            if (params.length > 6 && params[6] != null)
            {
                if ((searchType = params[6]).equals("2"))
                {
                    authorMode = true;
                }
            }
            else
            {
                searchType = "6";
            }
            String requestType = searchType;
            int requestStatus = i;
            SearchPage page = this;
            String label = "\u641C\u7D22";
            // An empty keyword, or one still ending with the prompt literal set in the
            // constructor, is rejected. No request is sent, nothing is stored, and the button
            // label becomes null.
            if (!"".equals(page.keyword) && !page.keyword.endsWith("\u8BF7\u8F93\u5165\u5173\u952E\u5B57"))
            {
                // SearchContentReq request body
                StringBuffer request;
                (request = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Request><SearchContentReq>");
                if (page.catalogId != null)
                {
                    request.append("<catalogID>");
                    request.append(page.catalogId);
                    request.append("</catalogID>");
                    if ("1".equals(page.catalogId))
                    {
                        label = "\u641C\u56FE\u4E66";
                    }
                }
                request.append("<start>");
                request.append(page.params[0]);
                request.append("</start><count>");
                request.append(page.params[3]);
                request.append("</count><SearchInfo><searchType>");
                request.append(requestType);
                request.append("</searchType><searchContent>");
                request.append(Utils.escapeHtml(page.keyword));
                request.append("</searchContent></SearchInfo><contentType>");
                // contentType falls back to "1" when no catalog is set.
                if (null != page.catalogId && !"".equals(page.catalogId))
                {
                    request.append(page.catalogId);
                }
                else
                {
                    request.append("1");
                }
                request.append("</contentType></SearchContentReq></Request>");
                page.openRequest(BasePage.toUtf8(request), "searchContent", BasePage.serverUrl, null, requestStatus, 2);
                // Stored only after the request is issued, under the same key that the initial
                // load reads back.
                RmsStore.getInstance().putPermanent((new StringBuffer()).append("searchKey").append(page.catalogId).toString(), RmsStore.encodeString(page.keyword), true);
            }
            else
            {
                Toast.showMessage("\u8BF7\u8F93\u5165\u6709\u6548\u5173\u952E\u5B57");
                label = null;
            }
            buttonLabel = label;
            break;
        }
        // Slot layout shared with case 22 and handleXmlTag: 0 is start, 1 is the
        // "searchKey"+catalogId key, 3 is count, 4 is the keyword, 5 is the catalog id and 6 is
        // the search type.
        searchParams = new String[7];
        searchParams[0] = "1";
        searchParams[3] = "20";
        searchParams[2] = keyword;
        searchParams[1] = (new StringBuffer()).append("searchKey").append(catalogId).toString();
        searchParams[4] = keyword;
        // Trimming happens after the slots are filled, so the edit field gets the raw text. The
        // trimmed value, with ideographic spaces turned into plain spaces, is what later
        // highlighting uses.
        keyword = keyword.replace('\u3000', ' ').trim();
        EditableItem editableitem;
        (editableitem = new EditableItem("\u8F93\u5165\u5173\u952E\u5B57", searchParams, 4, UiStyle.cjkCharWidth * 5 + 4, -1, 20, 0)).defaultValue = "\u8BF7\u8F93\u5165\u5173\u952E\u5B57";
        MenuItem2 menuitem2 = new MenuItem2(buttonLabel, type, 22, searchParams);
        menuitem2.enabled = false;
        menuitem2.linkedItem = editableitem;
        // The edit field takes whatever row width remains after the margins (4 + 6), the button
        // and the field's own alignment.
        editableitem.width = UiStyle.screenWidth - 4 - 6 - menuitem2.width - editableitem.alignment;
        editableitem.focusedChild = menuitem2.focusedChild;
        menu.addItem(editableitem);
        menu.addItem(menuitem2);
    }

    protected final void parseXmlElement(String tag, KXmlParser reader, int i) throws XmlPullParserException, IOException
    {
        reader.next();
        // Any status other than 22 parses the hot-list response. Status 22 parses search results.
        if (i != 22)
        {
            String tagName = tag;
            SearchPage page = this;
            if (!"TopContent".equals(tagName) && !"HotContentSearch".equals(tagName) && !"HotAuthorSearch".equals(tagName))
            {
                if ("ContentInfo".equals(tagName))
                {
                    page.resultItem = new MenuItem("", 15, 1, new String[5], 2);
                    page.resultItem.scrolling = false;
                    page.resultItem.enabled = false;
                    page.resultItem.selectable = true;
                    return;
                }
                if ("contentID".equals(tagName))
                {
                    page.resultItem.texts[1] = reader.getText();
                    page.resultItem.texts[0] = "-99";
                    page.resultItem.texts[2] = "-99";
                    page.resultItem.texts[3] = "-1";
                    return;
                }
                if ("contentName".equals(tagName))
                {
                    page.resultItem.setText(reader.getText());
                    page.menu.addItem(page.resultItem);
                    // a spacer item follows when the line still has room
                    if (page.resultItem.alignment + page.resultItem.width + 6 + 4 + UiStyle.normalFont.stringWidth(" ") <= UiStyle.screenWidth)
                    {
                        page.resultItem = new MenuItem(" ");
                        page.resultItem.enabled = false;
                        page.menu.addItem(page.resultItem);
                    }
                }
                else if ("searchContent".equals(tagName))
                {
                    String text = reader.getText();
                    page.searchParams = new String[7];
                    page.searchParams[0] = "1";
                    page.searchParams[3] = "20";
                    page.searchParams[4] = text;
                    // Depends on the heading tag being parsed before its entries, because
                    // listTitle is set only at the heading. Entries under the author list carry
                    // search type "2".
                    if ("\u540D\u5BB6\u641C\u7D22".equals(page.listTitle))
                    {
                        page.searchParams[6] = "2";
                    }
                    // Only a non-empty catalog adds slots 1 and 5. Case 22 reads slot 1 first and
                    // falls back to slot 5.
                    if (!page.catalogId.equals(""))
                    {
                        page.searchParams[1] = (new StringBuffer()).append("searchKey").append(page.catalogId).toString();
                        page.searchParams[5] = page.catalogId;
                    }
                    page.resultItem = new MenuItem(text, page.type, 22, page.searchParams, 2);
                    page.resultItem.enabled = false;
                    page.menu.addItem(page.resultItem);
                    if (page.resultItem.alignment + page.resultItem.width + 6 + 4 + UiStyle.normalFont.stringWidth(" ") <= UiStyle.screenWidth)
                    {
                        page.resultItem = new MenuItem(" ");
                        page.resultItem.enabled = false;
                        page.menu.addItem(page.resultItem);
                    }
                }
                return;
            }
            page.listTitle = "\u641C\u7D22TOP10";
            if (tagName.equals("HotContentSearch"))
            {
                page.listTitle = "\u70ED\u8BCD\u641C\u7D22";
            }
            if (tagName.equals("HotAuthorSearch"))
            {
                page.listTitle = "\u540D\u5BB6\u641C\u7D22";
            }
            TextItem textitem = new TextItem(page.listTitle);
            page.menu.addItem(textitem);
            return;
        }
        String tagName = tag;
        KXmlParser xml = reader;
        SearchPage page = this;
        if ("totalRecordCount".equals(tagName))
        {
            page.menu.addSeparator();
            // Throws NumberFormatException if the count text is not a plain integer. The label
            // uses the raw text.
            page.totalCount = Integer.parseInt(xml.getText());
            page.resultItem = new MenuItem((new StringBuffer()).append(xml.getText()).append("\u9879\u641C\u7D22\u7ED3\u679C").toString());
            page.menu.addItem(page.resultItem);
            page.menu.addSeparator();
            return;
        }
        if ("ContentInfo".equals(tagName))
        {
            page.resultItem = new MenuItem("", 15, 1, new String[5], 2);
            page.resultItem.scrolling = false;
            page.menu.addItem(page.resultItem);
            return;
        }
        if ("contentID".equals(tagName))
        {
            page.resultItem.texts[1] = xml.getText();
            page.resultItem.texts[0] = "-12";
            page.resultItem.texts[2] = "-12";
            page.resultItem.texts[3] = "-1";
            return;
        }
        if ("name".equals(tagName))
        {
            page.resultItem.setText(xml.getText());
            // In author mode the name is not highlighted, since the keyword matched the author
            // instead.
            if (!page.authorMode)
            {
                page.resultItem.highlight(page.keyword);
                return;
            }
        }
        else
        {
            if ("authorID".equals(tagName))
            {
                page.menu.addItem(new MenuItem("\u4F5C\u8005:"));
                page.authorItem = new MenuItem("", 32, 1, new String[] {
                                                   "1", xml.getText(), "10"
                                               }, 2);
                page.authorItem.scrolling = false;
                page.authorItem.enabled = false;
                // Leaves room for the author prefix label plus 3 pixels.
                page.authorItem.reservedWidth = UiStyle.normalFont.stringWidth("\u4F5C\u8005:")
                                                + 3;
                page.menu.addItem(page.authorItem);
                return;
            }
            if ("authorName".equals(tagName) && xml.getText() != null)
            {
                page.authorItem.setText(xml.getText());
                page.authorItem.highlight(page.keyword);
                return;
            }
            if ("description".equals(tagName))
            {
                String description;
                if ((description = xml.getText()) == null)
                {
                    description = "";
                }
                String singleLine;
                // A null description becomes "". Newlines and ideographic spaces become spaces
                // before the text is cut to 3 lines within screenWidth - 12.
                String trimmed = (singleLine = description.replace('\n', ' ')).replace('\u3000', ' ').trim();
                page.descriptionView = new MultiLineTextCell(trimmed, 0);
                page.descriptionView.lineSpacing = 3;
                page.descriptionView.truncateLines(3, UiStyle.screenWidth - 8 - 4);
                if (!page.authorMode)
                {
                    page.descriptionView.setHighlight(page.keyword);
                }
                page.menu.addItem(page.descriptionView);
                MenuItem menuitem;
                (menuitem = new MenuItem("")).focusedChild = 2;
                page.menu.addItem(menuitem);
                page.menu.addSeparator();
                return;
            }
        }
    }

    public final void refreshMenu(int i)
    {
        super.refreshMenu(i);
        // Initial statuses put the cursor on item 0 (the input row). Otherwise the cursor goes to
        // item 5 when the menu has more than 5 items, else item 1.
        if (i == 11 || i == 21 || i == 31 || i == 41)
        {
            menu.selectIndex(0, true);
            return;
        }
        if (menu.getItems().size() > 5)
        {
            menu.selectIndex(5, true);
            return;
        }
        menu.selectIndex(1, true);
    }

    protected final void onEnd(int i)
    {
        // Only the results page gets the pager.
        if (i == 22)
        {
            buildPager(i);
        }
        items.addElement(MenuItem.navSecond);
        items.addElement(MenuItem.navFourth);
        items.addElement(MenuItem.navFifth);
        items.addElement(MenuItem.navSeventh);
        itemList = new ListLayout(items, 1);
        ReaderPanel panel = menu;
        ListLayout list = itemList;
        ReaderPanel target = panel;
        target.menu = list;
    }
}
