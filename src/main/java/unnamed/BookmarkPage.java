/*
 * Loads and displays a bookmark area split into four tabs plus full-page lists: reading history
 * (system bookmarks), user bookmarks, subscriptions with catalog subscriptions, favorites and
 * update reservations. onStatus maps a numeric status either to an XML request built by
 * requestBookmarks or requestSubscriptions, or to a named action with a query string sent through
 * openPage. Each response element reaches parseXmlElement, which fills currentBook, pendingBooks
 * and the count fields, mostly through handleTagValue; handleTag then turns each finished record
 * into menu rows, and onEnd adds empty-list messages and pagers. Confirmation dialogs come back
 * through handleDialogResult as the dialog status minus 20. After an action, refreshMenu and
 * afterDelete rebuild the option menu, reload the list and put the selection back on a valid row.
 */
package unnamed;

import java.io.IOException;

import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads and writes inherited page state (menu, pending, header, params, items, itemList, pageSize,
 * totalCount, currentPage, pageCount) as well as its own fields, so a status handled here often
 * depends on what an earlier status left behind.
 */
public final class BookmarkPage extends BasePage {
    /**
     * Record being filled from the current ContentInfo or Bookmark element. The ItemData fields
     * are reused under other meanings: title is the content id, name the content type, subtitle
     * the content name, type the bookmark id, extra the chapter id, values the chapter name, index
     * the position, and kind the update flag.
     */
    private ItemData currentBook;
    /**
     * One-based page number. onStatus resets it to 1 on every call and then takes it from
     * params[0] unless the status is -10.
     */
    private int pageNo;
    /**
     * Selects the row layout in handleTag: 2 builds favorite rows that open the detail page, and
     * any other value builds rows that target status 100. onStatus sets 1 for the bookmark tab, 3
     * for subscriptions and 4 for reservations.
     */
    private int mode;
    /**
     * Every ContentInfo parsed for a bookmark status is appended here, and refreshMenu status 40
     * searches it by content id. Status 7's onEnd replaces it with an empty Vector.
     */
    private Vector books = new Vector();
    /**
     * Bookmark entries collected under the current ContentInfo. handleTagValue recreates it at
     * each ContentInfo for bookmark statuses, and addBookItems fills and then reads it, so a
     * Bookmark element must follow a ContentInfo.
     */
    private Vector pendingBooks;
    /**
     * Once handleDialogResult sets it, nothing in this class sets it back, so later action-2
     * progress on this page keeps stage 3.
     */
    private boolean refreshing;
    /**
     * Last unsubscribe or cancel-reservation button added; the catalogID element writes its
     * arguments.
     */
    private MenuItem cancelButton;
    /**
     * Most recently built row. Later child elements and handleTag write into its texts, so it
     * always refers to the row for the record being parsed.
     */
    private MenuItem headerItem;
    /**
     * True while parsing the system bookmark or subscription section of a response, false in the
     * user bookmark or catalog section. It decides which counter totalRecordCount updates and
     * which row layout addBookItems uses.
     */
    private boolean isSystem;
    /**
     * Section totals copied from totalRecordCount. They choose between empty messages and "more"
     * links, and afterDelete uses them to decide whether focus goes back to the tab header.
     */
    private int systemCount;
    private int userCount;
    private int subscriptionCount;
    private int catalogCount;
    /**
     * Holds "current" and "total" page numbers as strings, written by loadAndCount and read by
     * afterDelete. It stays null until a list with entries has been paged.
     */
    private Hashtable pageParams;
    /**
     * Set only by status 40, after which showProgress forces stage 1 for every non-zero stage.
     */
    private boolean forceSingle;

    /**
     * Passes type, protocol and params to BasePage and installs the same soft-key labels that
     * onEnd restores for type 1 pages.
     */
    public BookmarkPage(final int type, final int protocol, final String[] params) {
        super(type, protocol, params);
        this.menu.setLabels(new String[] { "菜单", "切换" });
    }

    /**
     * Central dispatcher. Every screen, delete, dialog and navigation action comes through here as
     * a status number; cases fall through on purpose so that a reload status does its extra setup
     * and then shares the plain load of its tab.
     */
    public final void onStatus(final int status) {
        String action = null;
        // Only statuses that set action use this URL; their query strings are appended to
        // serverUrl in the switch below.
        final StringBuffer url = new StringBuffer(serverUrl);
        // Example: status 5 with params {"3"} gives pageNo 3, and the history request asks for
        // system bookmarks starting at 3.
        this.pageNo = 1;
        // Style 2 applies to every status not covered by the two ranges below.
        int progressStyle = 2;
        if (this.params != null && this.params.length > 0 && this.params[0] != null && status != -10) {
            this.pageNo = Integer.parseInt(this.params[0]);
        }

        // Delete and unsubscribe actions (11 to 20) use progress style 4. The four tab statuses (1
        // to 4) use style 5 and rebuild tabs, menu and view; tab index is the status's place in
        // buildTabs' targets (1, 4, 2, 3).
        if (status >= 11 && status <= 20) {
            progressStyle = 4;
        } else if (status > 0 && status < 5) {
            progressStyle = 5;
            ReaderPanel.stateFlags = 0;
            this.buildTabs(status == 1 ? 0 : status == 4 ? 1 : status);
            this.buildMenu(status);
            this.setup(0);
        } else if (status == 54 || status == 62 || status == 64) {
            // Statuses 54 and 64 set mode 2 again in the switch; status 62 falls into case 2,
            // which sets mode 3.
            this.mode = 2;
        }

        // Statuses 61 to 64 are the reload forms of the four tabs; onEnd gives focus back to the
        // tab header for the same range.
        if (status >= 61 && status <= 64) {
            ReaderPanel.stateFlags = 0;
        }

        switch (status) {
        case 41:
        case 46:
        case 61:
            // Reload of the bookmark tab: the list is reset with tab 0 selected, then case 1 asks
            // for up to three system bookmarks and up to two user bookmarks, both from record 1.
            this.resetList(0);
        case 1:
            this.mode = 1;
            this.menu.lastCommand = 1;
            this.requestBookmarks(status, 1, 3, 1, 2, progressStyle);
            break;
        case 42:
        case 62:
            // Reload of the subscription tab, then a request for three subscriptions from record
            // 1; the catalog block is added because the status is not 7.
            this.resetList(2);
        case 2:
            this.mode = 3;
            this.menu.lastCommand = 2;
            this.requestSubscriptions(status, 1, 3, 1, progressStyle);
            break;
        case 63:
            // Status 63 resets the reservation tab; status 53 comes from the reservation pager
            // and, when no header exists yet, takes the tab bar from the top page.
            this.resetList(3);
        case 3:
        case 53:
            this.mode = 4;
            if (status == 53 && this.header == null) {
                this.header = PageNavigator.getInstance().peekTop().getSecondBar();
                this.menu.firstBar = BookshelfGrid.getShelf();
                this.menu.firstBar.ensureVisible(0);
                this.menu.setSecondBar(this.header);
            }

            this.menu.lastCommand = 4;
            // Reservations use 20 rows per page, giving for pageNo 2 a URL ending in
            // "?start=2&count=20".
            this.pageSize = 20;
            action = "getBookUpdateList";
            url.append("?start=").append(this.pageNo).append("&count=20");
            break;
        case 64:
            this.resetList(1);
        case 4:
        case 54:
            this.mode = 2;
            this.menu.lastCommand = 8;
            if (status == 54 && this.header == null) {
                this.header = PageNavigator.getInstance().peekTop().getSecondBar();
                this.menu.firstBar = BookshelfGrid.getShelf();
                this.menu.firstBar.ensureVisible(0);
                this.menu.setSecondBar(this.header);
            }

            action = "getFavorite";
            // Favorites use 10 rows per page; onEnd pages them through status 54.
            url.append("?start=").append(this.pageNo).append("&count=10");
            break;
        case 5:
            // Status 5 keeps only bit 0 of the state flags, while 45 and 50 leave them alone. The
            // request holds only the system section (requestBookmarks drops the user part for 5,
            // 45 and 50), starting at pageNo and asking for 10 entries.
            ReaderPanel.stateFlags &= 1;
        case 45:
        case 50:
            this.setBackMenu("最近阅读");
            this.menu.lastCommand = 128;
            this.requestBookmarks(status, this.pageNo, 10, 1, 2, progressStyle);
            break;
        case 66:
            // User bookmark list: status 66 keeps bit 0 of the flags. requestBookmarks drops the
            // system section for 6, 44 and 66, so only the user arguments pageNo and pageSize
            // matter.
            ReaderPanel.stateFlags &= 1;
        case 6:
        case 44:
            this.setBackMenu("我的书签");
            this.menu.lastCommand = 16;
            this.requestBookmarks(status, 1, 3, this.pageNo, this.pageSize, progressStyle);
            break;
        case 7:
            // Full subscription list, 20 per page. requestSubscriptions leaves out the catalog
            // block for status 7.
            this.pageSize = 20;
            ReaderPanel.stateFlags &= 2;
            this.setBackMenu("我的订购");
            this.menu.lastCommand = 64;
            this.requestSubscriptions(status, this.pageNo, this.pageSize, 1, progressStyle);
            break;
        case 11:
        case 15:
        case 19:
        case 20:
            // Reached from handleDialogResult when a dialog with status 31, 35, 39 or 40 is
            // confirmed. getParams puts the row's bookmark id (row argument 6) at index 2 for
            // these deletes.
            action = "deleteBookmark";
            url.append("?bookmarkId=").append(this.params[2]);
            break;
        case 12:
            this.setBackMenu("最近阅读");
            // Clears every history entry; onEnd then forces totalCount to 0 for status 12 so the
            // empty message is shown.
            action = "deleteAllSystemBookmark";
            break;
        case 13:
            // Favorite delete from confirmed dialog 33. getParams supplies {start, content id},
            // and the reply is a fresh favorites page of 10, which is why the tab and mode are
            // reset first.
            this.resetList(1);
            this.mode = 2;
            action = "deleteFavorite";
            url.append("?contentId=").append(this.params[1]).append("&start=").append(this.params[0]).append("&count=10");
            this.menu.lastCommand = 8;
            break;
        case 14:
            this.resetList(1);
            // Clears all favorites; onEnd sets totalCount to 0 for status 14.
            action = "deleteAllFavorite";
            break;
        case 16:
            this.setBackMenu("我的书签");
            action = "deleteAllUserBookmark";
            break;
        case 17:
            action = "unsubscribeCatalog";
            // Catalog unsubscribe confirmed from dialog 37. params[1] is the catalog id that
            // getParams read from the focused unsubscribe button.
            url.append("?catalogId=").append(this.params[1]);
            break;
        case 18:
            this.resetList(3);
            // Cancel reservation, started directly by the cancel button, whose arguments are
            // {page, content id}. The reply reloads a reservation page of 20.
            GameCanvas.getInstance().busy = true;
            this.pageSize = 20;
            action = "unbookUpdate";
            url.append("?contentId=").append(this.params[1]).append("&start=").append(this.params[0]).append("&count=20");
            this.menu.lastCommand = 4;
            break;
        case 21:
            // Summary: bookmark rows carry 11 arguments with the content id at index 2, while
            // favorite and subscription rows have it at index 1. Both branches therefore give
            // {code, content id, code, "-1"}; a favorite row, for example, yields {"-13", id,
            // "-13", "-1"}.
            final UiComponent current = this.getCurrentItem();
            if (current.texts != null && current.texts.length > 8) {
                this.params = new String[] { current.texts[1], current.texts[2], current.texts[1],
                        "-1" };
            } else {
                this.params = new String[] { current.texts[0], current.texts[1], current.texts[0],
                        "-1" };
            }

            PageFactory.createPage(15, this.protocol, this.params).onStatus(1);
            break;
        case 26:
        case 101:
            // 101 reopens the subscription tab; 26 and 126 reopen the bookmark tab. Both take
            // their params from the first tab item ({"1"}), so the reload starts at page 1.
            if (status == 101) {
                this.buildTabs(2);
                this.header.focused = true;
            }
        case 126:
            this.buildTabs(0);
            if (status == 126) {
                BookshelfGrid.getShelf().focused = false;
                this.header.ensureVisible(0);
                this.header.focused = true;
            }

            this.params = ((UiComponent) this.header.getItems().elementAt(0)).texts;
            if (status != 101) {
                this.onStatus(1);
                break;
            }

            this.onStatus(2);
            break;
        case 32:
        case 34:
        case 36:
            // Delete-all confirmations; a confirmed dialog returns through handleDialogResult as
            // 12, 14 or 16.
            showDialog(0, "确定全部删除?", "确定", "取消", status);
            break;
        case 33:
        case 35:
        case 39:
            // Single-delete confirmations; a confirmed dialog returns as 13, 15 or 19.
            showDialog(0, "确定删除?", "确定", "取消", status);
            break;
        case 37:
            // The catalog id is fetched before the dialog opens, because the focused button is the
            // source. The confirmed dialog returns as 17 without setting refreshing.
            this.params = this.getParams(status);
            showDialog(0, Utils.getConfig(String.valueOf(27)), "确定", "取消", status);
            break;
        case 40:
            // Loads up to 30 system bookmarks without a user section; when the reply arrives,
            // refreshMenu status 40 searches them for the selected content.
            this.forceSingle = true;
            this.requestBookmarks(status, 1, 30, 1, 2, progressStyle);
            break;
        case 100:
            // Subscription row arguments: index 6 is the content type, so types "5" and "3" open
            // the detail page with the first four arguments, while argument 4 equal to "2" opens
            // it with only the content id. Anything else looks for a history bookmark through
            // status 40.
            if (this.params.length > 4 && ("5".equals(this.params[6]) || "3".equals(this.params[6]))) {
                final String[] target = new String[] { this.params[0], this.params[1], this.params[2], this.params[3] };
                PageFactory.createPage(15, this.protocol, target).onStatus(1);
                return;
            }

            if (this.params.length > 4 && "2".equals(this.params[4])) {
                PageFactory.createPage(15, this.protocol, new String[] { null, this.params[1] })
                        .onStatus(1);
                return;
            }

            this.onStatus(40);
            return;
        default:
            break;
        }

        // The bookmark and subscription statuses have already sent their XML requests, so only
        // statuses that set action are sent from here.
        if (action != null) {
            openPage(action, url.toString(), status, progressStyle);
        }
    }

    /**
     * Rebuilds the tabs with the given selection and puts the header back as the panel's tab bar.
     */
    private void resetList(final int tab) {
        this.buildTabs(tab);
        this.menu.firstBar = BookshelfGrid.getShelf();
        this.menu.firstBar.ensureVisible(0);
        this.menu.setSecondBar(this.header);
    }

    /**
     * Fills pending with the four tabs, which target statuses 1, 4, 2 and 3. When the top page is
     * type 1, its second bar becomes the header; a new grid is created only when there is still no
     * header, so selected only counts in that case.
     */
    private void buildTabs(final int selected) {
        this.pending.removeAllElements();
        final String[] labels = { "书签", "收藏", "订购", "预订" };
        final int count = labels.length;
        final int[] targets = { 1, 4, 2, 3 };
        for (int index = 0; index < count; index++) {
            // Every tab carries {"1"}, which onStatus reads as params[0], so switching tabs always
            // loads page 1.
            final MenuItem tab = new MenuItem(labels[index], 1, targets[index], new String[] { "1" }, 2);
            this.pending.addElement(tab);
        }

        if (PageNavigator.getInstance().peekTop() != null && PageNavigator.getInstance().peekTop().type == 1) {
            this.header = PageNavigator.getInstance().peekTop().getSecondBar();
        }

        if (this.header == null) {
            this.header = new BookshelfGrid(this.pending, selected, 0);
        }
    }

    /**
     * Called with the name of each element the base parser reports. It reads the element's text
     * and routes it by status: list views go straight to handleTagValue, the bookmark tab also
     * adds section headings, and the subscription tab is handled inline.
     */
    protected final void parseXmlElement(final String tag, final KXmlParser reader, final int status) throws XmlPullParserException, IOException {
        // Moves past the start tag so that getText returns the text that follows; container
        // elements such as ContentInfo ignore it.
        reader.next();
        final String text = reader.getText();
        switch (status) {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 13:
        case 18:
        case 40:
        case 44:
        case 45:
        case 50:
        case 53:
        case 54:
        case 63:
        case 64:
        case 66:
            this.handleTagValue(tag, text, status);
            break;
        case 1:
        case 41:
        case 46:
        case 61:
        case 102:
            // Section headings are added before the section's records, so the rows end up grouped
            // under them.
            if ("GetSystemBookmarkRsp".equals(tag)) {
                this.isSystem = true;
                this.menu.addItem(new TextItem("最近阅读"));
            } else if ("GetUserBookmarkRsp".equals(tag)) {
                this.isSystem = false;
                this.menu.addItem(new TextItem("我的书签"));
            }

            this.handleTagValue(tag, text, status);
            break;
        case 2:
        case 42:
        case 62:
            if ("SubscriptionList".equals(tag)) {
                this.isSystem = true;
                this.menu.addItem(new TextItem("我的订购"));
            } else if ("CatalogSubscriptionList".equals(tag)) {
                this.isSystem = false;
                this.menu.addItem(new TextItem("我的包月"));
            } else if ("totalRecordCount".equals(tag)) {
                // Inside the subscription section the total becomes subscriptionCount; inside the
                // catalog section it updates the other counters.
                this.totalCount = Integer.parseInt(text);
                if (this.isSystem) {
                    this.subscriptionCount = this.totalCount;
                } else {
                    this.systemCount = this.totalCount;
                    this.catalogCount = this.systemCount;
                    this.userCount = this.totalCount;
                }
            } else if ("ContentInfo".equals(tag)) {
                this.currentBook = new ItemData();
            } else if ("contentType".equals(tag)) {
                this.currentBook.name = text;
            } else if ("contentID".equals(tag)) {
                this.currentBook.title = text;
            } else if ("contentName".equals(tag)) {
                this.currentBook.subtitle = text;
            } else if ("chapterID".equals(tag)) {
                this.currentBook.extra = text;
            } else if ("CatalogInfo".equals(tag)) {
                (this.headerItem = new MenuItem("", 13, 23, null, 0)).texts = new String[2];
                this.headerItem.menuPage = 1;
                this.headerItem.width = UiStyle.screenWidth - UiStyle.normalFont.stringWidth("[退订]") - 4 - 2 * 6;
                this.menu.addItem(this.headerItem);
                this.cancelButton = new MenuItem("[退订]", this.type, 37);
                this.cancelButton.menuPage = 1;
                this.menu.addItem(this.cancelButton);
                UiStyle.presetTexts[2] = null;
            } else if ("totalRecordCount".equals(tag)) {
                this.catalogCount = Integer.parseInt(text);
            } else if ("catalogID".equals(tag)) {
                // The same id goes into the button's arguments, so getParams status 37 can read it
                // from whichever button has focus.
                this.headerItem.texts[1] = text;
                this.cancelButton.texts = new String[] { text };
            } else if ("catalogName".equals(tag)) {
                this.headerItem.setText(text);
                this.headerItem.texts[0] = text;
            }
            break;
        default:
            break;
        }

    }

    /**
     * Copies one child element's text into currentBook and updates the section counters. Bookmark
     * statuses also collect every ContentInfo into books and start a new pendingBooks list for it.
     */
    private void handleTagValue(final String tag, final String text, final int status) {
        if ("GetSystemBookmarkRsp".equals(tag)) {
            this.isSystem = true;
        } else if ("GetUserBookmarkRsp".equals(tag)) {
            this.isSystem = false;
        } else if ("totalRecordCount".equals(tag)) {
            // A non-numeric total throws NumberFormatException from parseInt.
            this.totalCount = Integer.parseInt(text);
            // Only bookmark statuses touch the counters here. Example: a system section with 7
            // records sets systemCount, catalogCount and userCount to 7, and a following user
            // section with 2 records then sets userCount to 2.
            if (status == 1 || status == 61 || status == 41 || status == 6 || status == 46 || status == 5 || status == 45 || status == 66 || status == 50) {
                if (this.isSystem) {
                    this.systemCount = this.totalCount;
                    this.catalogCount = this.totalCount;
                }

                this.userCount = this.totalCount;
            }
        } else if ("ContentInfo".equals(tag)) {
            this.currentBook = new ItemData();
            if (status == 46 || status == 1 || status == 61 || status == 5 || status == 6 || status == 44 || status == 45 || status == 41 || status == 40 || status == 66 || status == 50 || status == 102) {
                if (this.books != null) {
                    this.books.addElement(this.currentBook);
                }

                this.pendingBooks = new Vector();
            }
        } else if ("contentID".equals(tag)) {
            this.currentBook.title = text;
        } else if ("contentType".equals(tag)) {
            this.currentBook.name = text;
        } else if ("contentName".equals(tag)) {
            this.currentBook.subtitle = text;
        } else if ("authorName".equals(tag)) {
            this.currentBook.author = text;
        } else if ("Bookmark".equals(tag)) {
            // A new record is made only when none exists. Otherwise the bookmark fields that
            // follow overwrite those of the enclosing content, and addBookItems copies them into a
            // separate entry when handleTag reports the Bookmark.
            if (this.currentBook == null) {
                this.currentBook = new ItemData();
            }
        } else if ("bookmarkID".equals(tag)) {
            this.currentBook.type = text;
        } else if ("chapterID".equals(tag)) {
            this.currentBook.extra = text;
        } else if ("position".equals(tag)) {
            // parseInt throws on a non-numeric position.
            this.currentBook.index = Integer.parseInt(text);
        } else if ("chapterName".equals(tag)) {
            this.currentBook.values = text;
        } else if ("isUpdate".equals(tag)) {
            this.currentBook.kind = text;
        }

    }

    /**
     * Turns each finished record or section into rows. The bookmark tab shows short sections with
     * a "more" link; subscriptions, reservations and favorites get rows whose arguments are read
     * back by onStatus and getParams.
     */
    protected final void handleTag(final String tag, final int status) {
        switch (status) {
        case 1:
        case 41:
        case 46:
        case 61:
            if ("GetSystemBookmarkRsp".equals(tag)) {
                this.showMessageOrMore(this.systemCount, "暂无阅读历史记录", 5);
            } else if ("GetUserBookmarkRsp".equals(tag)) {
                // An empty message sized as a third of the free area: with screenHeight 320,
                // viewTop 40, itemHeight 30 and lineHeight 20, the height is (320-40-30-6)/3-20-2
                // = 59.
                if (this.userCount <= 0) {
                    this.menu.addItem(new MultiLineTextCell("暂无已添加书签", true, (UiStyle.screenHeight
                                    - PageNavigator.getInstance().peekTop().viewTop - UiStyle.itemHeight - 3 * 2) / 3
                                    - UiStyle.lineHeight - 2));
                } else {
                    (this.headerItem = new MenuItem("更多 >>", 36, 6, this.params, 0)).menuPage = 1;
                    this.menu.addItem(this.headerItem);
                }
            }

            this.addBookItems(tag, status);
            break;
        case 2:
        case 42:
        case 62:
            if ("ContentInfo".equals(tag)) {
                // Subscription rows target status 100 with eight arguments: content id at 1, name
                // at 5, type at 6 and chapter id at 7, which case 100 and refreshMenu status 40
                // read back.
                this.headerItem = new MenuItem(this.currentBook.subtitle, 1, 100,
                        new String[] { "-14", this.currentBook.title, "-14", "-1", "30",
                                this.currentBook.subtitle, this.currentBook.name, this.currentBook.extra
                        }, 0);
                this.headerItem.scrolling = true;
                this.menu.addItem(this.headerItem);
            }

            if ("SubscriptionList".equals(tag)) {
                this.showMessageOrMore(this.subscriptionCount, "暂无已订购书籍", 7);
            }

            if ("CatalogSubscriptionList".equals(tag) && this.catalogCount <= 0) {
                this.menu.addItem(new MultiLineTextCell("暂无已办理包月书包", true,
                        (UiStyle.screenHeight - PageNavigator.getInstance().peekTop().viewTop - UiStyle.itemHeight - 3 * 2) / 3 - UiStyle.lineHeight
                        - 2));
            }
            break;
        case 3:
        case 18:
        case 53:
        case 63:
            if ("ContentInfo".equals(tag)) {
                // Reservation rows open the detail page, and the cancel button sits on the same
                // row as the title. Its arguments {page, content id} become params for status 18,
                // and getParams reads its first argument as the start page.
                this.headerItem = new MenuItem(this.currentBook.subtitle, 15, 1,
                        new String[] { "-19", this.currentBook.title, "-19", "-1", null, Integer.toString(this.pageNo) },
                        0);
                this.headerItem.width = UiStyle.screenWidth - UiStyle.normalFont.stringWidth("[取消预订]") - 4
                        - 2 * 6;
                this.menu.addItem(this.headerItem);
                (this.cancelButton = new MenuItem("[取消预订]", this.type, 18,
                        new String[] { Integer.toString(this.pageNo), this.currentBook.title }, 2)).newRow = false;
                this.cancelButton.autoIndex = true;
                this.menu.addItem(this.cancelButton);
            }
            break;
        case 4:
        case 7:
        case 13:
        case 40:
        case 54:
        case 64:
            if ("ContentInfo".endsWith(tag)) {
                // Favorite rows keep the page number second from last (argument 5), where
                // getParams case 33 looks for it.
                if (this.mode == 2) {
                    this.headerItem = new MenuItem(this.currentBook.subtitle, 15, 1,
                            new String[] { "-13", this.currentBook.title, "-13", "-1",
                                    this.currentBook.name, Integer.toString(this.pageNo), null }, 0);
                } else {
                    this.headerItem = new MenuItem(this.currentBook.subtitle, 1, 100,
                            new String[] { "-14", this.currentBook.title, "-14", "-1", "30",
                                    this.currentBook.subtitle, this.currentBook.name, this.currentBook.extra
                            }, 0);
                }

                if (this.currentBook.author != null) {
                    // Only present author names get the prefix; a missing one stays null on the
                    // author row.
                    this.currentBook.author = new StringBuffer("作者：").append(this.currentBook.author).toString();
                }

                final MenuItem authorItem;
                (authorItem = new MenuItem(null)).reservedWidth = UiStyle.cjkCharWidth;
                authorItem.setText(this.currentBook.author);
                // Clearing the record makes the next ContentInfo start a fresh one. The author row
                // is indented by one CJK character width and a separator closes the entry.
                this.currentBook = null;
                this.menu.addItem(this.headerItem);
                this.menu.addItemAt(authorItem, UiStyle.cjkCharWidth, 0);
                this.menu.addSeparator();
            }
            break;
        case 5:
        case 6:
        case 44:
        case 45:
        case 50:
        case 66:
            this.addBookItems(tag, status);
            break;
        default:
            break;
        }

    }

    /**
     * Runs once a response has been parsed: it restores the soft keys, hands focus to the tab
     * header for reload statuses, adds pagers when there are entries and an empty message when
     * there are none.
     */
    protected final void onEnd(final int status) {
        if (this.type == 1) {
            this.menu.setLabels(new String[] { "菜单", "切换" });
        } else if (this.type == 36) {
            this.menu.setLabels(new String[] { "菜单", "返回" });
        }

        if (status >= 61 && status <= 64) {
            this.header.focused = true;
        } else if (status == 11 || status == 15 || status == 17 || status == 20 || status == 19 || status == 102) {
            return;
        }

        String message = null;
        switch (status) {
        case 3:
        case 18:
        case 53:
        case 63:
            message = "暂无已预订更新书籍";
            if (this.totalCount > 0) {
                // Reservations are paged through status 53, and the page numbers are recorded for
                // afterDelete.
                this.loadAndCount(53);
            }
            break;
        case 4:
        case 13:
        case 14:
        case 54:
        case 64:
            // Delete-all statuses zero the total, so the empty message appears and no pager is
            // built.
            if (status == 14) {
                this.totalCount = 0;
            }

            if (this.totalCount > 0) {
                this.loadAndCount(54);
            }

            message = "暂无已收藏书籍";
            break;
        case 5:
        case 12:
        case 45:
        case 50:
            if (status == 12) {
                this.totalCount = 0;
            }

            message = "暂无阅读历史记录";
            if (this.totalCount > 0) {
                this.loadAndCount(50);
            }
            break;
        case 6:
        case 16:
        case 44:
        case 66:
            if (status == 16) {
                this.totalCount = 0;
            }

            message = "暂无已添加书签";
            if (this.totalCount > 0) {
                this.loadAndCount(6);
            }
            break;
        case 7:
            message = "暂无已订购书籍";
            // Subscription lists page through buildPager directly, so pageParams is not refreshed
            // for status 7.
            this.books = new Vector();
            if (this.totalCount > 0) {
                this.buildPager(7);
            }
            break;
        default:
            break;
        }

        // The full-height empty message is skipped for the tab views (1, 61, 2), which show
        // per-section messages from handleTag, for statuses 40, 15 and 51, and for any status that
        // set no message.
        if (this.totalCount <= 0 && status != 40 && status != 15 && status != 51 && status != 1 && status != 61
                && status != 2 && message != null) {
            final MultiLineTextCell cell = new MultiLineTextCell(message, true, UiStyle.screenHeight
                    - PageNavigator.getInstance().peekTop().viewTop - UiStyle.itemHeight - 3 * 2);
            this.menu.addItem(cell);
        }

    }

    /**
     * Runs after an action completes. Status 40 opens the reader or a book page; deletes reload
     * their screen or go to afterDelete; the other statuses rebuild the option menu and then
     * refresh through the base class.
     */
    public final void refreshMenu(final int status) {
        if (status == 40) {
            // Look for a loaded book matching the requested content id, newest first
            ItemData book = null;
            if (this.books != null && this.books.size() > 0) {
                // params[1] is the selected row's content id, compared with each record's title,
                // which holds contentID.
                final String contentId = this.params[1];

                for (int index = this.books.size() - 1; index >= 0; --index) {
                    final ItemData candidate = (ItemData) this.books.elementAt(index);
                    if (contentId.equals(candidate.title)) {
                        book = candidate;
                        break;
                    }
                }
            }

            Toast.showProgress("正在连接", -1, 0x32, 0, true, true);
            if (book != null) {
                int target = 0;
                // Content type "2" opens the reader page at status 10 and other types at status 0.
                // The saved position goes in argument 8.
                if ("2".equals(book.name)) {
                    target = 10;
                }

                final String[] pageArgs = { book.subtitle, "-14", book.title, book.extra, "-14", "-1", null, null,
                        String.valueOf(book.index) };
                PageFactory.createPage(39, this.protocol, pageArgs).onStatus(target);
                return;
            }

            final String[] pageArgs;
            (pageArgs = new String[9])[0] = "1";
            pageArgs[1] = "30";
            pageArgs[2] = this.params[5];
            pageArgs[3] = "-14";
            pageArgs[4] = this.params[1];
            pageArgs[5] = "-14";
            pageArgs[6] = "-1";
            pageArgs[7] = null;
            pageArgs[8] = this.params[4];
            PageFactory.createPage(26, this.protocol, pageArgs).onStatus(1);
            return;
        }

        if (this.itemList != null) {
            // Hides the current option list before a new one is built.
            this.itemList.visible = false;
        }

        switch (status) {
        case 12:
        case 16:
            // After a delete-all the flags are cleared, then the menu is rebuilt like the other
            // list statuses.
            ReaderPanel.stateFlags = 0;
        case 5:
        case 6:
        case 7:
        case 50:
        case 52:
        case 53:
        case 54:
        case 55:
        case 61:
        case 62:
        case 63:
        case 64:
        case 66:
            this.buildMenu(status);
            break;
        case 11:
        case 19:
        case 20:
            // A confirmed single delete reloads the screen it came from: 11 (system row on the
            // tab) reloads through 41, 19 (history list) through 45, and 20 (user row on the tab)
            // through 46.
            if (status == 11) {
                this.onStatus(41);
                return;
            }

            if (status == 19) {
                this.onStatus(45);
                return;
            }

            this.onStatus(46);
            return;
        case 44:
        case 45:
            // These statuses go to afterDelete, which does its own base refresh, so they return
            // without reaching the refresh at the end.
            ReaderPanel.stateFlags = 0;
        case 13:
        case 41:
        case 42:
        case 46:
            this.afterDelete(status);
            return;
        case 14:
            // After all favorites are cleared no row remains, so focus moves to the tab header.
            this.header.focused = true;
            this.buildMenu(status);
            this.menu.initLayout();
            break;
        case 15:
            // A user bookmark deleted from the full list reloads that list at the current page
            // through status 44.
            this.params = new String[] { Integer.toString(this.pageNo) };
            this.onStatus(44);
            return;
        case 17:
            // Shows a message for 1.5 seconds, then reloads the subscription tab through 42.
            Toast.showMessage("退订成功");
            BasePage.pause(1500);
            this.onStatus(42);
            return;
        case 18:
            Toast.showMessage("取消预订更新成功");
            BasePage.pause(1500);
            this.afterDelete(status);
            return;
        default:
            break;
        }

        super.refreshMenu(status);
    }

    /**
     * Rebuilds the eight option items in fixed order: delete (0), clear (1), summary (2), refresh
     * (3) and four shared items (4 to 7). The status then sets each item's target (its index
     * field) and the one or two lists of positions the menu shows.
     */
    private void buildMenu(final int status) {
        this.items.removeAllElements();
        final UiComponent deleteItem;
        (deleteItem = new MenuItem("删除", this.type, 31,
                new String[] { String.valueOf(this.currentPage), String.valueOf(this.pageCount), String.valueOf(this.pageSize) },
                0)).type = this.type;
        deleteItem.autoIndex = true;
        this.items.addElement(deleteItem);
        final MenuItem clearItem;
        (clearItem = new MenuItem("清空")).type = this.type;
        this.items.addElement(clearItem);
        final MenuItem summaryItem;
        (summaryItem = new MenuItem("摘要", this.type, 21)).autoIndex = true;
        this.items.addElement(summaryItem);
        final UiComponent refreshItem;
        // When the refresh item has arguments, the first becomes "1", so refresh reloads from page
        // 1.
        if ((refreshItem = new MenuItem("刷新", this.type, status, this.params, 2)).texts != null
                && refreshItem.texts.length > 0) {
            refreshItem.texts[0] = "1";
        }
        this.items.addElement(refreshItem);
        this.items.addElement(MenuItem.homeItem);
        this.items.addElement(MenuItem.settingsItem);
        this.items.addElement(MenuItem.helpItem);
        this.items.addElement(MenuItem.recommendItem);
        switch (status) {
        case 1:
        case 11:
        case 20:
        case 41:
        case 46:
        case 61:
            ((MenuItem) this.items.elementAt(0)).index = 31;
            ((MenuItem) this.items.elementAt(3)).index = 61;
            this.itemList = new ListLayout(this.items, 2);
            this.itemList.setItems(0, new int[] { 0, 2, 3, 4, 5, 6, 7 });
            // The second list leaves out delete and summary; the first shows them beside refresh
            // and the shared items.
            this.itemList.setItems(1, new int[] { 3, 4, 5, 6, 7 });
            this.menu.menu = this.itemList;
            break;
        case 2:
        case 42:
        case 62:
            ((MenuItem) this.items.elementAt(3)).index = 62;
            this.itemList = new ListLayout(this.items, 2);
            this.itemList.setItems(0, new int[] { 3, 2, 4, 5, 6, 7 });
            this.itemList.setItems(1, new int[] { 3, 4, 5, 6, 7 });
            this.menu.menu = this.itemList;
            break;
        case 3:
        case 18:
        case 53:
        case 63:
            ((MenuItem) this.items.elementAt(3)).index = 63;
            this.itemList = new ListLayout(this.items, 1);
            this.itemList.setItems(0, new int[] { 3, 4, 5, 6, 7 });
            this.menu.menu = this.itemList;
            break;
        case 4:
        case 45:
        case 66:
        case 5:
        case 6:
        case 54:
        case 13:
        case 14:
        case 15:
        case 16:
        case 12:
        case 19:
        case 44:
        case 50:
        case 64:
            ((MenuItem) this.items.elementAt(0)).index = 33;
            ((MenuItem) this.items.elementAt(1)).index = 34;
            ((MenuItem) this.items.elementAt(3)).index = 64;
            // Favorites keep delete 33, clear 34 and refresh 64. The user bookmark list uses 35,
            // 36 and 66, and the history list uses 39, 32 and 5.
            if (status == 6 || status == 15 || status == 16 || status == 44 || status == 66) {
                ((MenuItem) this.items.elementAt(0)).index = 35;
                ((MenuItem) this.items.elementAt(1)).index = 36;
                ((MenuItem) this.items.elementAt(3)).index = 66;
            } else if (status == 5 || status == 12 || status == 45 || status == 50) {
                ((MenuItem) this.items.elementAt(0)).index = 39;
                ((MenuItem) this.items.elementAt(1)).index = 32;
                ((MenuItem) this.items.elementAt(3)).index = 5;
            }

            // Delete and clear are offered unless the status is a delete-all (12, 16) or a 44, 5,
            // 45 or 66 list that is empty. Example: status 44 with totalCount 0 shows only refresh
            // and the shared items.
            if (status != 12 && status != 16 && (status != 44 && status != 5 || this.totalCount > 0)
                    && (status != 45 && status != 66 || this.totalCount > 0)) {
                this.itemList = new ListLayout(this.items, 2);
                this.itemList.setItems(0, new int[] { 0, 1, 2, 3, 5, 6, 7 });
                // The favorites statuses keep the home item in the second list.
                if (status == 4 || status == 14 || status == 13 || status == 54 || status == 64) {
                    this.itemList.setItems(1, new int[] { 3, 4, 5, 6, 7 });
                } else {
                    this.itemList.setItems(1, new int[] { 3, 5, 6, 7 });
                }
            } else {
                this.itemList = new ListLayout(this.items, 1);
                this.itemList.setItems(0, new int[] { 3, 5, 6, 7 });
            }

            this.menu.menu = this.itemList;
            break;
        case 7:
            ((MenuItem) this.items.elementAt(3)).index = 7;
            this.itemList = new ListLayout(this.items, 2);
            this.itemList.setItems(0, new int[] { 3, 2, 5, 6, 7 });
            this.itemList.setItems(1, new int[] { 3, 5, 6, 7 });
            this.menu.menu = this.itemList;
            break;
        default:
            break;
        }

    }

    /**
     * Gives the arguments for a status, reading the focused row of the top page. Delete statuses
     * get a start page and ids, status 37 gets the catalog id, and status 31 opens the
     * confirmation dialog as a side effect.
     */
    public final String[] getParams(final int status) {
        // Reservation statuses page by 20, which the start adjustment below uses.
        if (status == 18 || status == 3 || status == 53 || status == 63) {
            this.pageSize = 20;
        }

        String[] result = null;
        // Status 37 gives {"1", catalog id}, taken from the focused unsubscribe button's only
        // argument.
        if (status > 0 && status <= 7 || status >= 52 && status < 56) {
            result = super.getParams(status);
        } else if (status == 37) {
            result = new String[] { "1", this.getCurrentItem().texts[0] };
        }

        switch (status) {
        case 18:
        case 33:
        case 35:
        case 39:
            int start;
            // The page number sits at a different place in each row type: second from last in
            // favorite rows and in the two-argument cancel button, last in 11-argument bookmark
            // rows.
            if (status != 35 && status != 39) {
                start = Integer.parseInt(this.getCurrentItem().texts[this.getCurrentItem().texts.length - 2]);
            } else {
                start = Integer.parseInt(this.getCurrentItem().texts[this.getCurrentItem().texts.length - 1]);
            }

            // Step back a page when the deleted entry was the only one on the last page
            final Vector visible;
            // Runs only when the visible list has at least five items, ends with a ButtonItem, and
            // has a pager link five from the end whose text starts with "首". The list must also
            // hold exactly 8 items for reservations or 9 for the other statuses.
            if ((visible = PageNavigator.getInstance().peekTop().getItems()).size() - 5 >= 0
                    && visible.elementAt(visible.size() - 1) instanceof ButtonItem && visible.elementAt(visible.size() - 5) instanceof MenuItem
                    && ((MenuItem) visible.elementAt(visible.size() - 5)).getText().startsWith("首") && (status == 18 && visible.size() == 8 || status == 33 && visible.size() == 9 || status == 39 && visible.size() == 9 || status == 35 && visible.size() == 9)) {
                start -= this.pageSize;
            }

            // Bookmark deletes (35, 39) return {start, content id, bookmark id}; favorite and
            // reservation deletes return {start, content id}.
            if (status != 33 && status != 18) {
                result = new String[] { Integer.toString(start), this.getCurrentItem().texts[2],
                        this.getCurrentItem().texts[6] };
                break;
            }

            result = new String[] { Integer.toString(start), this.getCurrentItem().texts[1] };
            break;
        case 21:
            // Summary stores the arguments in params instead of returning them, leaving result
            // null.
            if (this.getCurrentItem().texts != null && this.getCurrentItem().texts.length > 7) {
                this.params = new String[] { this.getCurrentItem().texts[1],
                        this.getCurrentItem().texts[2], this.getCurrentItem().texts[1], "-1" };
            } else {
                this.params = new String[] { this.getCurrentItem().texts[0],
                        this.getCurrentItem().texts[1], this.getCurrentItem().texts[0], "-1" };
            }
            break;
        case 31:
            // Dialog status = the row's second-to-last argument + 31. A system bookmark row
            // carries "0" and gives 31, a user bookmark row carries "9" and gives 40; after
            // handleDialogResult subtracts 20 they arrive as 11 and 20.
            showDialog(0, "确定删除?", "确定", "取消",
                    Integer.parseInt(this.getCurrentItem().texts[this.getCurrentItem().texts.length - 2])
                    + status);
            // Arguments 2 and 3 are the bookmark id and the content id from the row.
            result = new String[] { "1", "0", this.getCurrentItem().texts[6], this.getCurrentItem().texts[2] };
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * The focused component of the top page, with no bounds check; callers assume a row is
     * selected.
     */
    private UiComponent getCurrentItem() {
        return (UiComponent) PageNavigator.getInstance().peekTop().getItems()
                .elementAt(PageNavigator.getInstance().peekTop().selectedIndex);
    }

    public final void handleDialogResult(final int status) {
        GameCanvas.getInstance().busy = true;
        // Every result except the unsubscribe confirmation (37) marks a refresh, which makes
        // showProgress use stage 3 for action 2.
        if (status != 37) {
            this.refreshing = true;
        }

        // Example: confirming dialog 32 runs status 12, which clears the history.
        this.onStatus(status - 20);
    }

    /**
     * Finishes a delete or reload. It rebuilds the option menu, moves the selection off the
     * removed row, runs the base refresh, bounds the scroll offset, and then either restores the
     * selection or gives focus to the tab header.
     */
    private void afterDelete(final int status) {
        this.buildMenu(status);
        final Vector visible = PageNavigator.getInstance().peekTop().getItems();
        final int size = visible.size();
        int selected = PageNavigator.getInstance().peekTop().selectedIndex;
        int offset = 0;
        int current = 0;
        int total = 0;
        // Both page numbers stay 0 when loadAndCount has not run.
        if (this.pageParams != null && this.pageParams.get("current") != null) {
            current = Integer.parseInt((String) this.pageParams.get("current"));
        }

        if (this.pageParams != null && this.pageParams.get("total") != null) {
            total = Integer.parseInt((String) this.pageParams.get("total"));
        }

        // If another page type is on top, that page is only marked for redraw and the list here is
        // left alone.
        if (PageNavigator.getInstance().peekTop().type != this.type) {
            BasePage.hideProgress();
            PageNavigator.getInstance().peekTop().dirty = true;
        } else {
            // Move the selection so it stays on a valid entry after the removal
            switch (status) {
            case 13:
            case 45:
                if (status == 45) {
                    offset = -1;
                }

                // Each favorite or history entry spans three rows, so the selection moves up three
                // when the deleted row was the last one on the only page or on the last page.
                // History uses an offset of -1: with size 10 the check is selected == 8, and 8
                // becomes 5.
                if (total == 1 && selected == size - 3 - offset || current == total && selected == size - 3 * 3 - offset) {
                    selected -= 3;
                }

                if (status == 45 || status == 13) {
                    Toast.showMessage("删除成功");
                    BasePage.pause(1000);
                }
                break;
            case 18:
            case 42:
                // Reservation rows are two items apart. A paged list moves up two only from the
                // last entry of the last page; a single page moves up two when the last item is
                // selected.
                if (this.totalCount > 20 && status != 42) {
                    if (current == total && selected == size - 2 * 3 - 1) {
                        selected -= 2;
                    }
                } else if (selected == size - 1) {
                    selected -= 2;
                }
                break;
            case 41:
                // On the bookmark tab, no system entries means no selection, and a selection past
                // the system section moves up one.
                if (this.systemCount <= 0) {
                    selected = -1;
                }

                if (selected > this.systemCount) {
                    --selected;
                }

                if (status == 41) {
                    Toast.showMessage("删除成功");
                    BasePage.pause(1000);
                }
                break;
            case 44:
                // Looks at the rows on either side of the selection: the previous entry is taken
                // when it is selectable and a banner follows. When the previous row is a heading
                // and the page or list has emptied, the selection jumps up three.
                if (visible.elementAt(selected - 1) instanceof MenuItem && ((MenuItem) visible.elementAt(selected - 1)).selectable
                        && visible.elementAt(selected + 1) instanceof BannerItem) {
                    --selected;
                } else if (visible.elementAt(selected - 1) instanceof MenuItem && !((MenuItem) visible.elementAt(selected - 1)).selectable
                           && visible.elementAt(selected + 1) instanceof BannerItem && (total == 1 && selected == size - 2 || current == total
                                   && selected == size - 4 * 2)) {
                    selected -= 3;
                }

                if (status == 44) {
                    Toast.showMessage("删除成功");
                    BasePage.pause(1000);
                }
                break;
            case 46:
                if (visible.elementAt(selected - 1) instanceof MenuItem && ((MenuItem) visible.elementAt(selected - 1)).selectable
                        && (selected == size - 2 || visible.elementAt(selected + 1) instanceof MenuItem && !((MenuItem) visible.elementAt(selected + 1)).selectable)) {
                    --selected;
                } else if (visible.elementAt(selected - 1) instanceof MenuItem && !((MenuItem) visible.elementAt(selected - 1)).selectable
                           && selected == size - 2 && this.userCount == 1) {
                    selected -= 2;
                }

                if (status == 46) {
                    Toast.showMessage("删除成功");
                    BasePage.pause(1000);
                }
                break;
            default:
                break;
            }

            super.refreshMenu(status);
            int scroll = PageNavigator.getInstance().peekTop().scrollOffset;
            int limit;
            // limit is the scroll offset that puts the content's bottom at the soft-key bar. If
            // the content fits, scroll is raised to at least viewTop; otherwise to at least limit.
            // Example: screenHeight 320, itemHeight 30 and contentHeight 400 give limit -110, so a
            // scroll of -200 becomes -110.
            if ((limit = UiStyle.screenHeight - UiStyle.itemHeight
                    - PageNavigator.getInstance().peekTop().contentHeight) - PageNavigator.getInstance().peekTop().viewTop >= 0 && scroll < PageNavigator.getInstance().peekTop().viewTop) {
                scroll = PageNavigator.getInstance().peekTop().viewTop;
            } else if (limit - PageNavigator.getInstance().peekTop().viewTop < 0 && scroll < limit) {
                scroll = limit;
            }

            // The selection is kept only when entries remain; otherwise focus goes to the tab
            // header below.
            if (status == 41 && this.systemCount > 0 && selected >= 0) {
                PageNavigator.getInstance().peekTop().scrollOffset = scroll;
                PageNavigator.getInstance().peekTop().selectIndex(selected, true);
            } else if (this.totalCount > 0 && selected >= 0) {
                PageNavigator.getInstance().peekTop().scrollOffset = scroll;
                PageNavigator.getInstance().peekTop().selectIndex(selected, true);
            } else if (selected <= 0 && this.totalCount <= 0 && this.header != null) {
                if (this.menu.focused != null) {
                    this.menu.focused.focused = false;
                }

                this.header.focused = true;
                this.menu.initLayout();
            } else if ((this.systemCount <= 0 || this.catalogCount <= 0 || this.userCount <= 0) && this.header != null) {
                if (this.menu.focused != null) {
                    this.menu.focused.focused = false;
                }

                this.header.focused = true;
                this.menu.initLayout();
            }

            // Marks the top page dirty in every same-page case.
            PageNavigator.getInstance().peekTop().dirty = true;
        }
    }

    /**
     * Single bookmark deletes and catalog unsubscribes keep the canvas busy after the base class
     * has handled the reply.
     */
    public final void onResponse(final byte[] data, final int status) {
        super.onResponse(data, status);
        if (status == 11 || status == 15 || status == 17 || status == 19 || status == 20) {
            GameCanvas.getInstance().busy = true;
        }

    }

    public final void showProgress(final int action, final int stage) {
        int effectiveStage = stage;
        // A status 40 lookup forces stage 1 for any non-zero stage; otherwise a pending refresh
        // turns action 2 progress into stage 3.
        if (this.forceSingle && stage != 0) {
            effectiveStage = 1;
        } else if (this.refreshing && action == 2) {
            effectiveStage = 3;
        }

        super.showProgress(action, effectiveStage);
    }

    /**
     * Builds a GetNewBookmarkReq and sends it as UTF-8 with the action getNewBookmark. For status
     * 1 this is a SystemBookmark block with start 1 and count 3 and a UserBookmark block with
     * start 1 and count 2. Statuses 6, 44 and 66 omit the system block; 5, 40, 45, 50 and 102 omit
     * the user block.
     */
    private void requestBookmarks(final int status, final int systemStart, final int systemCount, final int userStart, final int userCount,
                                  final int progressStyle) {
        final StringBuffer request = new StringBuffer("<Request><GetNewBookmarkReq>");
        if (status != 6 && status != 44 && status != 66) {
            request.append("<SystemBookmark><start>").append(systemStart).append("</start><count>")
                    .append(systemCount).append("</count></SystemBookmark>");
        }

        if (status != 5 && status != 40 && status != 45 && status != 50 && status != 102) {
            request.append("<UserBookmark><start>").append(userStart).append("</start><count>").append(userCount)
                    .append("</count></UserBookmark>");
        }

        request.append("</GetNewBookmarkReq></Request>");
        openRequestFlagged(BasePage.toUtf8(request), "getNewBookmark", serverUrl, null, status, progressStyle, false);
    }

    /**
     * Builds a GetNewSubscriptionListReq and sends it with the action getNewSubscriptionList. The
     * catalog block always carries status 1 and is left out for status 7, so page 2 of the full
     * list asks only for Subscription start 2, count 20.
     */
    private void requestSubscriptions(final int status, final int start, final int count, final int catalogStatus, final int progressStyle) {
        final StringBuffer request;
        (request = new StringBuffer("<Request><GetNewSubscriptionListReq><Subscription><start>"))
                .append(start).append("</start><count>").append(count).append("</count></Subscription>");
        if (status != 7) {
            request.append("<CatalogSubscription><status>").append(1).append("</status></CatalogSubscription>");
        }

        request.append("</GetNewSubscriptionListReq></Request>");
        openRequestFlagged(BasePage.toUtf8(request), "getNewSubscriptionList", serverUrl, null, status, progressStyle, false);
    }

    /**
     * Builds rows for one finished ContentInfo or Bookmark. System entries become one row each; a
     * user book becomes a title row followed by one row per bookmark collected in pendingBooks. A
     * Bookmark only copies its fields into pendingBooks.
     */
    private void addBookItems(final String tag, final int status) {
        if ("ContentInfo".equals(tag)) {
            // A missing chapter name becomes empty, since StringBuffer.append would otherwise add
            // the word "null" to the label.
            if (this.currentBook.values == null) {
                this.currentBook.values = "";
            }

            // On the bookmark tab the label is "name chapter" in one row. In list views the name
            // gets its own row and the bookmark row shows only the chapter.
            if (this.isSystem && this.systemCount > 0 && status != 102) {
                String label = new StringBuffer(this.currentBook.subtitle).append(" ").append(this.currentBook.values).toString();
                if (status != 1 && status != 41 && status != 46 && status != 61) {
                    final MenuItem titleItem = new MenuItem(this.currentBook.subtitle);
                    this.menu.addItem(titleItem);
                    label = this.currentBook.values;
                }

                this.buildBookTitle(label, this.currentBook);
                // A system row carries 11 arguments. Index 6 is the bookmarkID, 7 is null as in a
                // user row, so the reader finds the page from the position at 8, 9 is "0", which
                // marks a system bookmark for the delete dialog, and 10 is the page number.
                this.headerItem.texts = new String[] { this.currentBook.subtitle, "-15", this.currentBook.title,
                        this.currentBook.extra, "-15", "-1", this.currentBook.type, null,
                        String.valueOf(this.currentBook.index), "0", Integer.toString(this.pageNo) };
                this.headerItem.scrolling = true;
                if (status != 1 && status != 41 && status != 46 && status != 61) {
                    // List views indent the bookmark row under its title row.
                    this.headerItem.gap = UiStyle.cjkCharWidth;
                }
            } else if (status != 102) {
                String[] icon = null;
                int iconWidth = 0;
                // User books flagged as updated get a 16-pixel status icon on the title row.
                if ("1".equals(this.currentBook.kind) && !this.isSystem) {
                    icon = new String[] { "/book_status.png", "0", "4" };
                    iconWidth = 16;
                }

                final MenuItem bookItem = new MenuItem(this.currentBook.subtitle, icon, iconWidth);
                this.menu.addItem(bookItem);
                // Each collected bookmark takes the book's type, id and name before its row is
                // built. Argument 9 is "9", which marks a user bookmark for the delete dialog.
                final int count = this.pendingBooks.size();

                for (int index = 0; index < count; ++index) {
                    final ItemData mark;
                    (mark = (ItemData) this.pendingBooks.elementAt(index)).name = this.currentBook.name;
                    mark.title = this.currentBook.title;
                    mark.subtitle = this.currentBook.subtitle;
                    this.buildBookTitle(mark.values, mark);
                    this.headerItem.texts = new String[] { mark.subtitle, "-21",
                                                                 mark.title, mark.extra, "-21", "-1", mark.type,
                                                                 null, String.valueOf(mark.index), "9",
                                                                 Integer.toString(this.pageNo)
                                                               };
                    this.headerItem.scrolling = true;
                    this.headerItem.gap = UiStyle.cjkCharWidth;
                }
            }

            // Separators appear only in list views; the bookmark tab lists entries without them.
            if (status != 1 && status != 41 && status != 46 && status != 61 && status != 102) {
                this.menu.addSeparator();
            }
        }

        if ("Bookmark".equals(tag)) {
            // Takes a snapshot of the bookmark fields so the next Bookmark under the same book can
            // overwrite currentBook.
            final ItemData mark = new ItemData();
            if (this.currentBook.values == null) {
                this.currentBook.values = "";
            }

            mark.values = this.currentBook.values;
            mark.extra = this.currentBook.extra;
            mark.index = this.currentBook.index;
            mark.type = this.currentBook.type;
            this.pendingBooks.addElement(mark);
        }

    }

    /**
     * Makes a row of type 39 for one bookmark; the target and page suffix depend on the content
     * type. Type "1" keeps the label with target 0; "2" shows position+1 and targets 10 (position
     * 4 gives " 第 5 页"); "3" shows the position as is; "5" targets -1; other types target 11.
     */
    private void buildBookTitle(String label, final ItemData book) {
        int target = 0;
        if (!"1".equals(book.name)) {
            final StringBuffer text = new StringBuffer(label);
            String pageText = "";
            if (book != null) {
                if ("2".equals(book.name)) {
                    pageText = new StringBuffer(" 第 ").append(book.index + 1).append(" 页").toString();
                } else if ("3".equals(book.name)) {
                    pageText = new StringBuffer(" 第 ").append(book.index).append(" 页").toString();
                }
            }

            label = text.append(pageText).toString();
            if ("2".equals(book.name)) {
                target = 10;
            } else if ("5".equals(book.name)) {
                target = -1;
            } else {
                target = 11;
            }
        }

        this.headerItem = new MenuItem(label, 39, target, null, 0);
        // The update flag and section checked here come from currentBook and isSystem, not from
        // the book argument; the icon is only used for system entries.
        if ("1".equals(this.currentBook.kind) && this.isSystem) {
            this.headerItem.iconSource = new String[] { "/book_status.png", "0", "4" };
            this.headerItem.iconWidth = 16;
        }

        this.menu.addItem(this.headerItem);
    }

    /**
     * Full-list views switch the right soft key to the return label and set the list title.
     */
    private void setBackMenu(final String title) {
        this.menu.setLabels(new String[] { "菜单", "返回" });
        this.menu.title = title;
    }

    /**
     * Adds a third-height empty message when count is zero or less, otherwise a "more" link that
     * opens moreTarget with the current params.
     */
    private void showMessageOrMore(final int count, final String message, final int moreTarget) {
        if (count <= 0) {
            this.menu.addItem(new MultiLineTextCell(message, true, (UiStyle.screenHeight
                                                            - PageNavigator.getInstance().peekTop().viewTop - UiStyle.itemHeight - 3 * 2) / 3
                                                    - UiStyle.lineHeight - 2));
        } else {
            (this.headerItem = new MenuItem("更多 >>", 36, moreTarget, this.params, 0)).menuPage = 1;
            this.menu.addItem(this.headerItem);
        }

    }

    /**
     * Builds the pager for the given paging status, then records currentPage and pageCount as they
     * stand afterwards, which afterDelete reads as "current" and "total".
     */
    private void loadAndCount(final int status) {
        this.pageParams = new Hashtable();
        this.buildPager(status);
        this.pageParams.put("current", String.valueOf(this.currentPage));
        this.pageParams.put("total", String.valueOf(this.pageCount));
    }
}
