/*
 * Builds a search page on BasePage. onStatus adds a keyword field and search button. For status 22
 * it also sends a SearchContentReq XML request. parseXmlElement turns response elements into menu
 * items, and onEnd adds the fixed footer items and installs the list layout. Statuses 11, 21 and
 * 31 request hot-search lists; status 22 runs a search from a params array that buttons and hot
 * words carry. The keyword is stored in RmsStore under "searchKey" plus the catalog id, and it
 * also drives highlighting of result names and descriptions.
 */
package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SearchPage extends BasePage
{

    /**
     * Starts as the default prompt text. It is replaced by the stored keyword or by params[4],
     * then trimmed in onStatus for highlighting.
     */
    private String keyword;
    private MenuItem resultItem;
    private MultiLineTextCell descriptionView;
    /**
     * Empty means no catalog; "1" is chosen by status 31 or by presetTexts[2].
     */
    private String catalogId;
    /**
     * Heading of the current hot list; parseXmlElement checks it so hot words under one specific
     * heading search with type "2".
     */
    private String listTitle;
    /**
     * True when the search type is "2"; result names and descriptions are then not highlighted.
     */
    private boolean authorMode;
    private MenuItem authorItem;
    private String[] searchParams;

    public SearchPage(int type, int protocol, String[] params)
    {
        super(type, protocol, params);
        menu.title = "\u641C\u7D22";
        // Page size 20 matches the count "20" put into searchParams.
        pageSize = 20;
        keyword = "\u8BF7\u8F93\u5165\u5173\u952E\u5B57";
        catalogId = "";
        listTitle = "";
        authorMode = false;
        menu.setLabels(new String[] {
                                       "\u83DC\u5355", "\u8FD4\u56DE"
        });
    }

    public final void onStatus(int status)
    {
        String buttonLabel = "\u641C\u7D22";
        switch (status)
        {
        case 11:
        case 21:
        case 31:
            if (status == 11)
            {
                // Status 11 clears the preset, so only status 31 forces catalog "1" there; 21
                // follows whatever preset is set.
                UiStyle.presetTexts[2] = null;
            }
            if (status == 31 || "1".equals(UiStyle.presetTexts[2]))
            {
                catalogId = "1";
                buttonLabel = "\u641C\u56FE\u4E66";
            }
            String savedKeyword;
            // Prefills the keyword saved for this catalog; a null lookup keeps the current
            // keyword.
            if ((savedKeyword = RmsStore.decodeString(RmsStore.getInstance().get((new StringBuffer()).append("searchKey").append(catalogId).toString(), true))) != null)
            {
                keyword = savedKeyword;
            }
            openPage("getHotSearchInfo", BasePage.serverUrl, status, 2);
            break;

        case 22:
            if (params == null)
            {
                break;
            }
            if (params[1] != null)
            {
                // Slot 1 holds "searchKey" plus the catalog id, so substring(9) drops that
                // nine-character prefix. Example: "searchKey1" gives "1". Slot 5 is used only when
                // slot 1 is null.
                catalogId = params[1].substring(9);
            }
            else if (params.length > 5 && params[5] != null)
            {
                catalogId = params[5];
            }
            keyword = params[4];
            String searchType;
            // Search type comes from slot 6 when present, otherwise "6". Only "2" turns on author
            // mode.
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
            String label = "\u641C\u7D22";
            // Rejects an empty keyword, or one that still ends with the default prompt, with a
            // toast and a null button label.
            if (!"".equals(keyword) && !keyword.endsWith("\u8BF7\u8F93\u5165\u5173\u952E\u5B57"))
            {
                // SearchContentReq request body
                StringBuffer request;
                (request = new StringBuffer()).append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Request><SearchContentReq>");
                if (catalogId != null)
                {
                    request.append("<catalogID>");
                    request.append(catalogId);
                    request.append("</catalogID>");
                    if ("1".equals(catalogId))
                    {
                        label = "\u641C\u56FE\u4E66";
                    }
                }
                request.append("<start>");
                request.append(params[0]);
                request.append("</start><count>");
                request.append(params[3]);
                request.append("</count><SearchInfo><searchType>");
                request.append(searchType);
                request.append("</searchType><searchContent>");
                // The keyword is escaped before going into the XML body.
                request.append(Utils.escapeHtml(keyword));
                request.append("</searchContent></SearchInfo><contentType>");
                // With no catalog, contentType falls back to "1".
                if (null != catalogId && !"".equals(catalogId))
                {
                    request.append(catalogId);
                }
                else
                {
                    request.append("1");
                }
                request.append("</contentType></SearchContentReq></Request>");
                openRequest(BasePage.toUtf8(request), "searchContent", BasePage.serverUrl, null, status, 2);
                // Saved permanently after the request is sent, so the next visit under this
                // catalog prefills it.
                RmsStore.getInstance().putPermanent((new StringBuffer()).append("searchKey").append(catalogId).toString(), RmsStore.encodeString(keyword), true);
            }
            else
            {
                Toast.showMessage("\u8BF7\u8F93\u5165\u6709\u6548\u5173\u952E\u5B57");
                label = null;
            }
            buttonLabel = label;
            break;
        }
        // Slot layout shared with case 22 and parseXmlElement: 0 is start, 1 is the
        // "searchKey"+catalogId key, 3 is count, 4 is the keyword, 5 is the catalog id and 6 is
        // the search type.
        searchParams = new String[7];
        searchParams[0] = "1";
        searchParams[3] = "20";
        searchParams[2] = keyword;
        searchParams[1] = (new StringBuffer()).append("searchKey").append(catalogId).toString();
        searchParams[4] = keyword;
        // Trimmed only after being copied into searchParams. Full-width spaces become ASCII
        // spaces, so highlighting uses the cleaned form and the field shows the raw text.
        keyword = keyword.replace('\u3000', ' ').trim();
        EditableItem keywordField;
        (keywordField = new EditableItem("\u8F93\u5165\u5173\u952E\u5B57", searchParams, 4, UiStyle.cjkCharWidth * 5 + 4, -1, 20, 0)).defaultValue = "\u8BF7\u8F93\u5165\u5173\u952E\u5B57";
        // Pressing the button triggers status 22 with this same array, so whatever the field holds
        // in it becomes params.
        ButtonItem searchButton = new ButtonItem(buttonLabel, type, 22, searchParams);
        searchButton.newRow = false;
        searchButton.linkedItem = keywordField;
        // The edit field takes whatever row width remains after the margins (4 + 6), the button
        // and the field's own left offset.
        keywordField.width = UiStyle.screenWidth - 4 - 6 - searchButton.width - keywordField.left;
        keywordField.height = searchButton.height;
        menu.addItem(keywordField);
        menu.addItem(searchButton);
    }

    protected final void parseXmlElement(String tag, KXmlParser reader, int status) throws XmlPullParserException, IOException
    {
        // Advances past the start tag so getText reads the text that follows it. Non-22 statuses
        // build hot lists; status 22 builds search results.
        reader.next();
        if (status != 22)
        {
            if (!"TopContent".equals(tag) && !"HotContentSearch".equals(tag) && !"HotAuthorSearch".equals(tag))
            {
                if ("ContentInfo".equals(tag))
                {
                    // Five-slot item filled by later sibling tags; it joins the menu only when
                    // contentName arrives.
                    resultItem = new MenuItem("", 15, 1, new String[5], 2);
                    resultItem.scrolling = false;
                    resultItem.newRow = false;
                    resultItem.selectable = true;
                    return;
                }
                if ("contentID".equals(tag))
                {
                    resultItem.texts[1] = reader.getText();
                    // Slot 1 carries the content id; slots 0, 2 and 3 get fixed codes for this
                    // list kind.
                    resultItem.texts[0] = "-99";
                    resultItem.texts[2] = "-99";
                    resultItem.texts[3] = "-1";
                    return;
                }
                if ("contentName".equals(tag))
                {
                    resultItem.setText(reader.getText());
                    menu.addItem(resultItem);
                    // a spacer item follows when the line still has room
                    if (resultItem.left + resultItem.width + 6 + 4 + UiStyle.normalFont.stringWidth(" ") <= UiStyle.screenWidth)
                    {
                        resultItem = new MenuItem(" ");
                        resultItem.newRow = false;
                        menu.addItem(resultItem);
                    }
                }
                else if ("searchContent".equals(tag))
                {
                    String text = reader.getText();
                    // Each hot word gets its own params array, laid out as in onStatus, and
                    // becomes an item that runs status 22. Catalog slots are set only for a
                    // non-empty catalogId.
                    searchParams = new String[7];
                    searchParams[0] = "1";
                    searchParams[3] = "20";
                    searchParams[4] = text;
                    if ("\u540D\u5BB6\u641C\u7D22".equals(listTitle))
                    {
                        searchParams[6] = "2";
                    }
                    if (!catalogId.equals(""))
                    {
                        searchParams[1] = (new StringBuffer()).append("searchKey").append(catalogId).toString();
                        searchParams[5] = catalogId;
                    }
                    resultItem = new MenuItem(text, type, 22, searchParams, 2);
                    resultItem.newRow = false;
                    menu.addItem(resultItem);
                    if (resultItem.left + resultItem.width + 6 + 4 + UiStyle.normalFont.stringWidth(" ") <= UiStyle.screenWidth)
                    {
                        resultItem = new MenuItem(" ");
                        resultItem.newRow = false;
                        menu.addItem(resultItem);
                    }
                }
                return;
            }
            // Heading for one of the three hot-list tags; the TOP10 title is the default, replaced
            // for the other two.
            listTitle = "\u641C\u7D22TOP10";
            if (tag.equals("HotContentSearch"))
            {
                listTitle = "\u70ED\u8BCD\u641C\u7D22";
            }
            if (tag.equals("HotAuthorSearch"))
            {
                listTitle = "\u540D\u5BB6\u641C\u7D22";
            }
            menu.addItem(new TextItem(listTitle));
            return;
        }
        if ("totalRecordCount".equals(tag))
        {
            menu.addSeparator();
            // Integer.parseInt throws NumberFormatException if the count text is not numeric.
            totalCount = Integer.parseInt(reader.getText());
            resultItem = new MenuItem((new StringBuffer()).append(reader.getText()).append("\u9879\u641C\u7D22\u7ED3\u679C").toString());
            menu.addItem(resultItem);
            menu.addSeparator();
            return;
        }
        if ("ContentInfo".equals(tag))
        {
            // Unlike the hot lists, result items join the menu as soon as ContentInfo opens.
            resultItem = new MenuItem("", 15, 1, new String[5], 2);
            resultItem.scrolling = false;
            menu.addItem(resultItem);
            return;
        }
        if ("contentID".equals(tag))
        {
            resultItem.texts[1] = reader.getText();
            resultItem.texts[0] = "-12";
            resultItem.texts[2] = "-12";
            resultItem.texts[3] = "-1";
            return;
        }
        if ("name".equals(tag))
        {
            resultItem.setText(reader.getText());
            // Outside author mode the name is highlighted with the keyword. In author mode the
            // author name is highlighted instead.
            if (!authorMode)
            {
                resultItem.highlight(keyword);
                return;
            }
        }
        else
        {
            if ("authorID".equals(tag))
            {
                // Adds a label and then, on the same row, a link item that reserves the label's
                // width plus 3 px.
                menu.addItem(new MenuItem("\u4F5C\u8005:"));
                authorItem = new MenuItem("", 32, 1, new String[] {
                                                   "1", reader.getText(), "10"
                                               }, 2);
                authorItem.scrolling = false;
                authorItem.newRow = false;
                authorItem.reservedWidth = UiStyle.normalFont.stringWidth("\u4F5C\u8005:")
                                                + 3;
                menu.addItem(authorItem);
                return;
            }
            if ("authorName".equals(tag) && reader.getText() != null)
            {
                // Relies on authorItem made by an earlier authorID element.
                authorItem.setText(reader.getText());
                authorItem.highlight(keyword);
                return;
            }
            if ("description".equals(tag))
            {
                String description;
                if ((description = reader.getText()) == null)
                {
                    description = "";
                }
                // A null description becomes empty. Newlines and full-width spaces become spaces,
                // and the text is cut to 3 lines at screen width minus 12.
                String trimmed = description.replace('\n', ' ').replace('\u3000', ' ').trim();
                descriptionView = new MultiLineTextCell(trimmed, 0);
                descriptionView.lineSpacing = 3;
                descriptionView.truncateLines(3, UiStyle.screenWidth - 8 - 4);
                if (!authorMode)
                {
                    descriptionView.setHighlight(keyword);
                }
                menu.addItem(descriptionView);
                MenuItem spacer;
                (spacer = new MenuItem("")).height = 2;
                // A 2 px spacer and a separator close each result entry.
                menu.addItem(spacer);
                menu.addSeparator();
                return;
            }
        }
    }

    public final void refreshMenu(int status)
    {
        super.refreshMenu(status);
        if (status == 11 || status == 21 || status == 31 || status == 41)
        {
            // Initial statuses focus the first item, the keyword field. Otherwise index 5 gets
            // focus when more than five items exist, and index 1 when not.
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

    protected final void onEnd(int status)
    {
        if (status == 22)
        {
            // Only search results get paging controls.
            buildPager(status);
        }
        // Four shared footer items follow every page, and then the inherited item list is wrapped
        // in a ListLayout and set as the menu.
        items.addElement(MenuItem.shelfItem);
        items.addElement(MenuItem.settingsItem);
        items.addElement(MenuItem.helpItem);
        items.addElement(MenuItem.recommendItem);
        itemList = new ListLayout(items, 1);
        menu.menu = itemList;
    }
}
