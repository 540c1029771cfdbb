/*
 * Shows one page of a chapter in a reader and lets the user move between pages and chapters. The
 * constructor copies the chapter reference from params into a RankParams record. onStatus turns
 * status codes into chapter, recommendation or bookmark requests. parseXmlElement fills the record
 * and the paragraph list from the response, and onEnd lays out the page: navigation rows,
 * paragraph cells between two separators, and the options menu. refreshMenu then restores the
 * scroll position, picks a selection, records a system bookmark and prefetches the following page.
 * handleAction maps keys to page turns, font changes and the contents list. Screens find each
 * other through PageNavigator's top page commandHook and share state through static fields of
 * ReaderPanel and Utils.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One page of a book chapter. params carries the chapter reference: index 3 is the chapter ID,
 * index 7 the page index and index 8 a text offset. Indexes 7 and 8 are copied into
 * chapter.pageIndex and chapter.offset.
 */
public final class BookChapterScreen extends BasePage implements CommandHook {
    /**
     * Text of the isMixed element. With "1", refreshMenu shows a one-time notice guarded by
     * ReaderPanel's shared flag.
     */
    private String mixedFlag;
    /**
     * Section of the chapter response being parsed: 0 previous chapter, 1 current chapter, 2 next
     * chapter. The same tag names (chapterID, fascicleID) go to different fields depending on it.
     * handleTag sets it back to 1 when called with PrevChapter or NextChapter.
     */
    private int parseSection;
    /**
     * Chapter record built from params and from the response. getPageStart(n) gives the text
     * offset at which page n begins, and pageCount is the page total shown in the "n/total" label.
     */
    private RankParams chapter = new RankParams();
    /**
     * Either UiStyle.normalFont or UiStyle.largeFont. The stored user's userId decides which: "1"
     * selects the large font.
     */
    private Font textFont;
    /**
     * Copy of Utils.lineOffsets taken after layout. Each element is an int[] whose index 0 is
     * compared with a scroll distance and whose index 1 with a text offset.
     */
    private Vector pageRanges;
    /**
     * User record from RmsStore. Its userId field holds the font choice toggled by key 35.
     */
    private UserAccount settings;
    private String recommendTitle;
    /**
     * Paragraph strings from the content element. onEnd and refreshMenu treat null or a single
     * entry as a page with no text to show.
     */
    private Vector paragraphs;
    /**
     * Chapter name taken from a catalogue response (parse mode 1). refreshMenu falls back to
     * bookName when it stays null.
     */
    private String chapterName;
    /**
     * Set while parsing a catalogue entry whose chapterID equals the current chapter. Only then is
     * the following chapterName taken.
     */
    private boolean chapterMatched;
    /**
     * URL up to chapterId, without page-specific parameters. clearChapterCache needs it to be
     * non-null.
     */
    private StringBuffer requestUrl;

    public BookChapterScreen(int type, int protocol, String[] params) {
        super(type, protocol, params);
        // params needs at least nine entries for anything to be copied. With fewer, the chapter
        // fields stay null and commandHook is not set.
        if (params.length > 8) {
            this.chapter.bookName = params[0];
            this.chapter.catalogId = params[1];
            this.chapter.contentId = params[2];
            this.chapter.chapterId = params[3];
            this.chapter.pageId = params[4];
            // StringBuffer.append writes "null" for a null String. So pageId and blockId get
            // fixed defaults before they are sent as pageId and blockId.
            if (this.chapter.pageId == null) {
                this.chapter.pageId = "-99";
            }

            this.chapter.blockId = params[5];
            if (this.chapter.blockId == null) {
                this.chapter.blockId = "-1";
            }

            // Indexes 6 to 8 keep null when the caller passes null. For example, buildArgs kinds 2
            // and 3 pass null at index 8, so the new screen starts with no offset.
            this.chapter.listStart = params[6];
            this.chapter.pageIndex = params[7];
            this.chapter.offset = params[8];
            // Registering this screen as commandHook is what lets onStatus(-10), getParams and
            // handleDialogResult reach it by casting PageNavigator's top page commandHook.
            this.menu.commandHook = this;
        }

    }

    /**
     * Dispatches a status code. Request-making cases return right after opening their request, and
     * unknown codes do nothing.
     */
    public final void onStatus(int status) {
        switch (status) {
            // Re-syncs the font with the stored setting, only on a type-39 menu. userId "1" with a
            // non-large font switches to large and reloads the position. userId "0" with a
            // non-normal font switches to normal and reloads. Any other combination returns
            // without a reload.
            case -10: {
                BookChapterScreen screen = (BookChapterScreen) this.menu.commandHook;
                if (this.menu.type == 39) {
                    String userId = RmsStore.getInstance().getUser().userId;
                    if ("1".equals(userId) && screen.textFont != UiStyle.largeFont) {
                        screen.textFont = UiStyle.largeFont;
                    } else {
                        if (!"0".equals(userId) || screen.textFont == UiStyle.normalFont) {
                            return;
                        }
                        screen.textFont = UiStyle.normalFont;
                    }
                    screen.reloadPosition(this.menu);
                }
                break;
            }
            // Opens a type-15 page with catalogId, contentId, pageId and blockId and starts it
            // with status 1.
            case -1:
            case 10:
            case 11:
                PageFactory.createPage(15, this.protocol, new String[]{this.chapter.catalogId, this.chapter.contentId, this.chapter.pageId, this.chapter.blockId}).onStatus(1);
                return;
            // Status 0 loads the page itself: mode 2, kind 0, and callId 0, which adds pageOrder
            // and offset to the URL.
            case 0:
                this.requestChapterInfo(2, 0, status);
                return;
            // Status 1 builds an AddUserBookmarkReq with action addUserBookmark and callId 2.
            // Status 2 builds an AddSystemBookmarkReq that also carries isResponse 0, with action
            // addSystemBookmark and callId 3.
            case 1:
            case 2: {
                String action = "addUserBookmark";
                int callId = 2;
                if (status == 2) {
                    action = "addSystemBookmark";
                    callId = 3;
                }

                String contentId = this.chapter.contentId;
                String chapterId = this.chapter.chapterId;
                // params[8] is the text position. refreshArgs replaces params with getParams(2)
                // before calling onStatus(2), so a system bookmark records where the page is
                // scrolled.
                String position = this.params[8];
                StringBuffer request = new StringBuffer("<Request><AddSystemBookmarkReq>");
                if (status == 1) {
                    request = new StringBuffer("<Request><AddUserBookmarkReq>");
                }

                request.append("<Bookmark><contentID>").append(contentId).append("</contentID><chapterID>").append(chapterId).append("</chapterID><position>").append(position).append("</position>");
                if (status == 1) {
                    request.append("</Bookmark></AddUserBookmarkReq></Request>");
                } else {
                    request.append("<isResponse>0</isResponse></Bookmark></AddSystemBookmarkReq></Request>");
                }

                this.openRequest(toUtf8(request), action, serverUrl, null, status, callId);
                return;
            }
            // Shows a two-button dialog whose text is params[9]. The jump item puts "page/total"
            // there, and handleDialogResult reads the entered number.
            case 3:
                this.showDialog(1, this.params[9], "确认", "取消", 0);
                return;
            // Status 50 is the prefetch sent by refreshMenu. It uses mode 3, and onResponse and
            // onData both ignore callId 50 replies.
            case 50:
                this.requestChapterInfo(3, 0, status);
                return;
            // Status 55 asks for recommendations with kind 1, so the URL ends after contentId.
            case 55:
                this.requestChapterInfo(2, 1, status);
                return;
            default:
                break;
        }

    }

    /**
     * Builds the request URL in a fixed order: optional catalogId, contentId, chapterId, optional
     * pageOrder and offset, then pageId and blockId. A chapter request is opened only for callId 0
     * or 50. For kind 1 the recommendation request is opened before chapterId is appended.
     */
    private void requestChapterInfo(int mode, int kind, int callId) {
        StringBuffer url = new StringBuffer(serverUrl).append("?");
        if (this.params[1] != null) {
            url.append("catalogId=").append(this.params[1]).append("&");
        }

        url.append("contentId=").append(this.params[2]);
        if (kind == 1) {
            this.openPageNamed("getBookRecommendInfo", url.toString(), callId, mode, null);
            return;
        }

        url.append("&chapterId=").append(this.chapter.chapterId);
        // Snapshot taken before the page-specific parameters are appended. clearChapterCache
        // prefixes it with the method name to reach this chapter's cache keys.
        this.requestUrl = new StringBuffer(url.toString());
        int topType;
        // When the top page is neither type 39 nor type 20, the shared level is reset to 0. That
        // turns off the reload branch below and the type-20 page opening in refreshMenu.
        if ((topType = PageNavigator.getInstance().peekTop().type) != 39 && topType != 20) {
            ReaderPanel.setSharedLevel(0);
        }

        // pageOrder and offset are added only for a page load (0) or a prefetch (50). Without them
        // the server is asked for the chapter with no page position.
        if (callId == 0 || callId == 50) {
            if (this.chapter.pageIndex != null) {
                url.append("&pageOrder=").append(this.chapter.pageIndex);
            }

            if (this.chapter.offset != null) {
                url.append("&offset=").append(this.chapter.offset);
            }
        }

        url.append("&pageId=").append(this.chapter.pageId).append("&blockId=").append(this.chapter.blockId);
        if (callId == 0 || callId == 50) {
            // The cache key is the method name followed by the whole URL, for example
            // "getChapterInfo2" + url. Different pages of one chapter therefore get different keys
            // that share the requestUrl part.
            StringBuffer cacheKey = new StringBuffer(url.toString());
            // Uses getReloadChapterInfo only when all of these hold: the shared level is positive,
            // params has more than 11 entries, this is page "0", params[9] is "2" and params[11]
            // is null. Those indexes are filled only by buildArgs kind 3, so this covers opening a
            // next chapter whose charge mode is "2" within the same fascicle.
            if (ReaderPanel.getSharedLevel() > 0 && this.params.length > 11 && "0".equals(this.chapter.pageIndex) && "2".equals(this.params[9]) && this.params[11] == null) {
                this.openPageNamed("getReloadChapterInfo",
                        url.toString(), callId, mode, cacheKey.insert(0, "getReloadChapterInfo").toString());
                return;
            }

            this.openPageNamed("getChapterInfo2", url.toString(), callId, mode, cacheKey.insert(0, "getChapterInfo2").toString());
        }
    }

    /**
     * Replies for callId 2 (user bookmark) and 50 (prefetch) are dropped here. Callid 55 is
     * handled below, and every other reply goes to the base class.
     */
    public final void onResponse(byte[] data, int callId) {
        if (callId != 2 && callId != 50) {
            if (callId == 55) {
                GameCanvas.getInstance().busy = true;
                // A throwaway CatalogPage parses the recommendation list with mode 11, and its
                // items are moved into this menu. The menu then becomes type 55 with no
                // commandHook, so it is no longer set up as a chapter page.
                CatalogPage page = new CatalogPage(0, 0, null);
                page.updateContentId = this.params[2];
                page.extraParam = "末页推荐";
                page.parseBody(data, 11);
                this.menu.type = 55;
                this.menu.commandHook = null;
                if (this.params[3] != null) {
                    this.menu.title = this.params[3];
                }

                this.menu.rightLabel = "返回";
                this.menu.setItems(page.menu.getItems());
                this.menu.initLayout();
                // Sets the same bits that handleAction sets for key 7. busy stays true from the
                // start of this branch until the menu is refreshed.
                ReaderPanel.stateFlags |= 0x81;
                this.refreshMenu(callId);
                GameCanvas.getInstance().busy = false;
                return;
            }

            super.onResponse(data, callId);
        }
    }

    /**
     * Mode 0 or 10 reads a chapter response, and mode 1 reads a catalogue response. In both,
     * reader.next() moves onto the element's text before the name is examined, so text is that
     * element's first text.
     */
    protected final void parseXmlElement(String name, KXmlParser reader, int mode) throws IOException, XmlPullParserException {
        if (mode == 0 || mode == 10) {
            reader.next();
            String text = reader.getText();
            // Both spellings of ChapterInfo open section 1. PrevChapter and NextChapter open
            // sections 0 and 2.
            if ("ChapterInfo".equals(name) || "chapterInfo".equals(name)) {
                this.parseSection = 1;
            } else if ("PrevChapter".equals(name)) {
                this.parseSection = 0;
            } else if ("NextChapter".equals(name)) {
                this.parseSection = 2;
            } else if ("chapterID".equals(name)) {
                // prevChapterId gets the previous chapter's ID, nextChapterId the next chapter's and
                // chapterId the current one. buildArgs uses them to open the neighbours; params[3]
                // gets the current one too, for the page and jump args copied from params.
                if (this.parseSection == 0) {
                    this.chapter.prevChapterId = text;
                } else if (this.parseSection == 2) {
                    this.chapter.nextChapterId = text;
                } else if (this.parseSection == 1) {
                    this.chapter.chapterId = this.params[3] = text;
                }
            } else if ("chapterName".equals(name)) {
                // Same as testing for section 1: only the current chapter's name is kept.
                if (this.parseSection != 2 && this.parseSection == 1) {
                    this.chapter.chapterName = text;
                }
            } else if ("chargeMode".equals(name)) {
                if (this.parseSection == 2) {
                    this.chapter.nextChargeMode = text;
                }
            } else if ("type".equals(name)) {
                if (this.parseSection == 2) {
                    return;
                }
            } else if ("fascicleID".equals(name)) {
                if (this.parseSection == 2) {
                    this.chapter.nextFascicleId = text;
                } else if (this.parseSection == 1) {
                    this.chapter.fascicleId = text;
                }
            } else if ("productId".equals(name)) {
                if (this.parseSection == 2) {
                    this.chapter.nextProductId = text;
                }
            } else if ("totalPage".equals(name)) {
                // Non-positive totals are ignored. Non-numeric text throws NumberFormatException,
                // which this method does not catch.
                if (text != null && Integer.parseInt(text) > 0) {
                    this.chapter.pageCount = Integer.parseInt(text);
                }
            } else if ("offset".equals(name)) {
                // Negative offsets are skipped and do not add a page start.
                if (text != null && Integer.parseInt(text) >= 0) {
                    // Each offset element appends one page start, so getPageStart(n) is where page n
                    // begins. The search in buildLayout assumes the starts ascend.
                    this.chapter.addPageStart(Integer.parseInt(text));
                }
            } else if ("content".equals(name)) {
                // the chapter body is itself a markup document of title and paragraph tags
                byte[] bytes = text.getBytes("UTF-8");
                // The body text is encoded back to UTF-8 and parsed with a second KXmlParser. Any
                // exception inside is only printed, and the paragraphs gathered so far are kept.
                InputStream stream = null;
                InputStreamReader streamReader = null;

                try {
                    stream = new ByteArrayInputStream(bytes);
                    streamReader = new InputStreamReader(stream, "UTF-8");
                    KXmlParser content = new KXmlParser();
                    content.setInput(streamReader);
                    // This first event is read but not examined. The loop reads the next event at
                    // its top.
                    int event = content.next();
                    // A fresh list per content element. If setInput or the first next() fails, the
                    // previous list is left in place.
                    this.paragraphs = new Vector();
                    String paragraph = null;

                    // events: 1 end of document, 2 start tag, 3 end tag, 4 text
                    while (event != 1) {
                        event = content.next();
                        if (event == 2) {
                            String tag = content.getName();
                            // A title tag adds the chapterName read earlier as a paragraph. A
                            // non-empty title only replaces chapterName after that.
                            if ("TITLE".equals(tag) || "title".equals(tag)) {
                                content.next();
                                // The title paragraph uses the name known before this tag. A later
                                // title tag in the same body would then add the name taken from
                                // this one.
                                paragraph = this.chapter.chapterName;
                                if (content.getText() != null && !"".equals(content.getText())) {
                                    this.chapter.chapterName = content.getText();
                                }

                                this.paragraphs.addElement(paragraph);
                            } else if ("p".equals(tag) || "P".equals(tag)) {
                                content.next();
                                // Starts a paragraph with the text right after <p>. Later text
                                // events, even inside nested tags, are appended until </p>.
                                // Example: <p>a<b>x</b>c</p> yields "axc".
                                paragraph = content.getText();
                            }
                        } else if (event == 4 && content.getText() != null) {
                            if (paragraph == null) {
                                paragraph = content.getText();
                            } else {
                                paragraph = (new StringBuffer(paragraph)).append(content.getText()).toString();
                            }
                        } else if (event == 3) {
                            // Only </p> closes a paragraph. A paragraph that is still null adds
                            // nothing, and the buffer is reset for the next one.
                            String tag = content.getName();
                            if ("p".equals(tag) || "P".equals(tag)) {
                                if (paragraph != null) {
                                    this.paragraphs.addElement(paragraph);
                                }

                                paragraph = null;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The reader is closed before the stream it wraps. Close failures propagate as
                    // IOException.
                    if (streamReader != null) {
                        streamReader.close();
                    }

                    if (stream != null) {
                        stream.close();
                    }

                }
            } else if ("contentChargeMode".equals(name)) {
                this.chapter.chargeMode = text;
            } else if ("isFinished".equals(name)) {
                // Values other than "0" and "1" leave recommendTitle as it was.
                if ("0".equals(text)) {
                    // recommendTitle becomes the last argument of the recommendations request
                    // (buildArgs kind 5).
                    this.recommendTitle = "预订后续章节";
                } else if ("1".equals(text)) {
                    this.recommendTitle = "更多精彩图书";
                }
            } else if ("isMixed".equals(name)) {
                this.mixedFlag = text;
            }
        } else if (mode == 1) {
            reader.next();
            if ("chapterID".equals(name)) {
                this.chapterMatched = false;
                if (this.chapter.chapterId.equals(reader.getText())) {
                    this.chapterMatched = true;
                }
            } else if (this.chapterMatched && this.chapterName == null && "chapterName".equals(name)) {
                this.chapterName = reader.getText();
            }
        }
    }

    /**
     * Called with a tag name. For PrevChapter or NextChapter it returns parsing to the
     * current-chapter section, so following fields are stored as the current chapter's.
     */
    protected final void handleTag(String name, int mode) {
        if ("PrevChapter".equals(name) || "NextChapter".equals(name)) {
            this.parseSection = 1;
        }
    }

    /**
     * Turns chapter.offset into a non-positive scroll offset for the menu. It returns 0 when there
     * is no offset, no ranges, or the offset equals the current page start. An offset of start + 1
     * counts as the start, matching getParams.
     */
    private int findScrollOffset() {
        if (this.chapter.offset != null && this.pageRanges != null) {
            if (this.chapter.offset == null || Integer.parseInt(this.chapter.offset) != this.chapter.getPageStart(this.currentPage)) {
                int offset = Integer.parseInt(this.chapter.offset);
                if (offset == this.chapter.getPageStart(this.currentPage) + 1) {
                    offset = this.chapter.getPageStart(this.currentPage);
                }

                int scroll = 0;
                // Iterate over pageRanges
                int size = this.pageRanges.size();

                // Keeps minus index 0 of the last range whose index 1 is not above the offset.
                // Example: ranges {20,1050},{40,1100} and offset 1070 give -20. An offset past
                // every range gives -40.
                for (int i = 0; i < size; ++i) {
                    int[] range = (int[]) this.pageRanges.elementAt(i);
                    if (offset < range[1]) {
                        return scroll;
                    }

                    scroll = -range[0];
                }

                return scroll;
            }
        }

        return 0;
    }

    /**
     * Shallow copy: the new Vector holds the same element objects, such as the int[] ranges. A
     * null source gives null.
     */
    private static Vector copyVector(Vector source) {
        if (source == null) {
            return null;
        } else {
            Vector copy = new Vector();
            int size = source.size();

            for (int i = 0; i < size; ++i) {
                copy.addElement(source.elementAt(i));
            }

            return copy;
        }
    }

    /**
     * Returns a copy of params. For kinds 1 and 2, when the top page is the reader (type 39),
     * index 8 is replaced by the text position at the current scroll. That position is read from
     * the top screen, which may not be this instance.
     */
    public final String[] getParams(int kind) {
        BookChapterScreen screen = (BookChapterScreen) PageNavigator.getInstance().peekTop().commandHook;
        String[] args = copyStrings(this.params);
        if (PageNavigator.getInstance().peekTop().type == 39 &&
                (kind == 1 || kind == 2)) {
            int scrolled = -PageNavigator.getInstance().peekTop().scrollOffset;
            int position = screen.chapter.getPageStart(screen.currentPage);
            // Walks the ranges until index 0 reaches the scrolled distance and takes that range's
            // index 1, or the last range's. Example: scrolled 30 with ranges {20,1050},{40,1100}
            // gives 1100. With no scroll the position stays at the page start.
            if (scrolled > 0) {
                this.pageRanges = screen.pageRanges;
                // Iterate over pageRanges
                int size = this.pageRanges.size();

                for (int i = 0; i < size; ++i) {
                    int[] range = (int[]) this.pageRanges.elementAt(i);
                    position = range[1];
                    if (scrolled <= range[0]) {
                        break;
                    }
                }

                // A position equal to the page start is stored as start + 1, and findScrollOffset
                // maps it back.
                if (position == screen.chapter.getPageStart(screen.currentPage)) {
                    ++position;
                }
            }

            args[8] = String.valueOf(position);
        }

        return args;
    }

    /**
     * Builds the params for another screen. Kinds 0 and 1 are the previous and next page, 2 the
     * previous chapter, 3 the next chapter, 4 the contents list and 5 the recommendations. Any
     * other kind returns null.
     */
    private String[] buildArgs(int kind) {
        String[] args = null;
        switch (kind) {
            case 0:
                args = this.buildPageArgs(this.currentPage - 1);
                break;
            case 1:
                args = this.buildPageArgs(this.currentPage + 1);
                break;
            case 2:
                // Nine entries: the previous chapter opens at page "0" with no offset. With only
                // nine entries, the reload test that needs more than 11 entries cannot match.
                args = new String[]{this.chapter.bookName, this.chapter.catalogId,
                        this.chapter.contentId, this.chapter.prevChapterId, this.chapter.pageId,
                        this.chapter.blockId, this.chapter.listStart, "0", null};
                break;
            case 3:
                String mixedVolume = null;
                // Index 11 becomes "1" only when the next chapter's fascicle differs from this
                // one. A non-null index 11 disables the reload branch in requestChapterInfo and
                // refreshMenu.
                if (this.chapter.fascicleId != null && !this.chapter.fascicleId.equals(this.chapter.nextFascicleId)) {
                    mixedVolume = "1";
                }

                args = new String[]{this.chapter.bookName, this.chapter.catalogId,
                        this.chapter.contentId, this.chapter.nextChapterId, this.chapter.pageId,
                        this.chapter.blockId, this.chapter.listStart, "0", null,
                        this.chapter.nextChargeMode, this.chapter.nextProductId, mixedVolume};
                break;
            case 4:
                // Index 12 carries params[8], the current text position, and index 13 the next
                // chapter ID.
                args = new String[]{"1", "30", this.chapter.bookName, this.chapter.catalogId,
                        this.chapter.contentId, this.chapter.pageId, this.chapter.blockId,
                        this.chapter.listStart, "1", this.chapter.chapterId,
                        this.chapter.chapterName, null, this.params[8], this.chapter.nextChapterId};
                break;
            case 5:
                args = new String[]{this.params[0], this.params[1], this.params[2], this.recommendTitle};
                break;
            default:
                break;
        }

        return args;
    }

    /**
     * Example: page 2 with starts {0,800,1600} sets index 7 to "2" and index 8 to "1600". The new
     * screen's onEnd then finds page 2 again from that offset.
     */
    private String[] buildPageArgs(int page) {
        String[] args = copyStrings(this.params);
        args[7] = String.valueOf(page);
        args[8] = String.valueOf(this.chapter.getPageStart(page));
        return args;
    }

    /**
     * Mode 0 or 5 builds the page items, and mode 0 or 10 builds the options menu. reloadPosition
     * passes 5 so only the page items are rebuilt.
     */
    protected final void onEnd(int mode) {
        if (mode == 0 || mode == 5) {
            if (this.paragraphs == null || this.paragraphs.size() <= 1) {
                return;
            }

            this.settings = RmsStore.getInstance().getUser();
            this.textFont = UiStyle.normalFont;
            if ("1".equals(this.settings.userId)) {
                this.textFont = UiStyle.largeFont;
            }

            // Left margin: two CJK character widths plus 6, for example 2*12+6 = 30.
            int margin = (UiStyle.cjkCharWidth << 1) + 6;
            // Read again after each addItem in the code below, so size()-2 means the item before
            // the one just added.
            Vector components = this.menu.getItems();
            // The page index comes from params. A positive offset then overrides it when page
            // starts are known.
            if (this.chapter.pageIndex != null) {
                this.currentPage = Integer.parseInt(this.chapter.pageIndex);
            }

            if (this.chapter.offset != null) {
                int offset = Integer.parseInt(this.chapter.offset);
                // find the page that contains the stored offset
                if (offset > 0 && this.chapter.size() != 0) {
                    int count = this.chapter.size();
                    // currentPage ends one below the first page that starts after the offset.
                    // Example: starts {0,800,1600} with offset 1000 give page 1. An offset past
                    // the last start gives the last page and leaves chapter.pageIndex unchanged.
                    this.currentPage = -1;
                    int index = 0;

                    while (index < count) {
                        if (offset < this.chapter.getPageStart(index)) {
                            this.chapter.pageIndex = String.valueOf(this.currentPage);
                            break;
                        }

                        ++index;
                        ++this.currentPage;
                    }
                }
            }

            // Top row. 上页 appears after the first page. 上章 appears when a previous chapter exists
            // and goes at the margin on page 0. 下章 appears only on page 0 and goes at the margin
            // when there is no previous chapter.
            if (this.currentPage > 0) {
                this.addNavItem("上页", 0, true, margin);
            }

            if (this.chapter.prevChapterId != null) {
                this.addNavItem("上章", 2, this.currentPage == 0, margin);
            }

            if (this.currentPage == 0 && this.chapter.nextChapterId != null) {
                this.addNavItem("下章", 3, this.chapter.prevChapterId == null, margin);
            }

            // The contents item follows the item before it: that item's left + 5 + two CJK widths.
            // It sits at the margin when it is the only item.
            UiComponent contentsItem = new MenuItem("目录", 26, 2, this.buildArgs(4), 2);
            contentsItem.newRow = false;
            this.menu.addItem(contentsItem);
            if (components.size() == 1) {
                contentsItem.left = margin;
            } else if (components.size() > 1) {
                contentsItem.left = ((MenuItem) components.elementAt(components.size() - 2)).left + 5 + (UiStyle.cjkCharWidth << 1);
            }

            // "page/total" label, right aligned 5 pixels from the screen edge, on the same row as
            // the item before it.
            UiComponent pageLabel = new MenuItem(String.valueOf(this.currentPage + 1) + "/" + this.chapter.pageCount);
            pageLabel.type = this.type;
            this.menu.addItem(pageLabel);
            pageLabel.left = UiStyle.screenWidth - 5 - pageLabel.width;
            pageLabel.top = ((MenuItem) components.elementAt(components.size() - 2)).top;
            // If the label reaches into the space of the previous item, every earlier item moves
            // left by the margin.
            if (((UiComponent) components.lastElement()).left <= ((UiComponent) components.elementAt(components.size() - 2)).left + (UiStyle.cjkCharWidth << 1)) {
                int size = components.size();
                for (int i = 0; i < size - 1; ++i) {
                    ((UiComponent) components.elementAt(i)).left -= margin;
                }
            }

            this.menu.addSeparator();
            // keyMap[0] and keyMap[1] hold the indexes of the separators above and below the
            // paragraph cells. refreshMenu, reloadPosition and handleAction use them as the bounds
            // of the text block.
            this.menu.keyMap = new int[2];
            this.menu.keyMap[0] = components.size() - 1;
            // yOffset is set 3 pixels below the first separator, and charOffset to the current
            // page's start offset. Both are set just before the paragraph cells are created and
            // laid out.
            Utils.yOffset = ((UiComponent) components.lastElement()).top + ((UiComponent) components.lastElement()).height + 3;
            Utils.charOffset = this.chapter.getPageStart(this.currentPage);
            int count = this.paragraphs.size();

            for (int i = 0; i < count; ++i) {
                MultiLineTextCell cell = new MultiLineTextCell(this.textFont, true);
                cell.type = this.type;
                cell.layout((String) this.paragraphs.elementAt(i), true, -1, -1, true);
                this.menu.addItem(cell);
            }

            this.menu.addSeparator();
            this.menu.keyMap[1] = components.size() - 1;
            // Bottom row. 下页 appears when a later page exists. 下章 appears when a next chapter
            // exists and goes at the margin on the last page.
            if (this.currentPage < this.chapter.pageCount - 1) {
                this.addNavItem("下页", 1, true, margin);
            }

            if (this.chapter.nextChapterId != null) {
                this.addNavItem("下章", 3, this.currentPage == this.chapter.pageCount - 1, margin);
            }

            // On the last page of a chapter with no next chapter, a centred 下章 opens
            // recommendations (protocol 55, buildArgs(5)). Centring: (240 - 24) >> 1 = 108 for a
            // 240-pixel screen.
            if (this.chapter.nextChapterId == null && this.currentPage == this.chapter.pageCount - 1) {
                UiComponent nextItem = new MenuItem("下章", 39, 55, this.buildArgs(5), 2);
                this.menu.addItem(nextItem);
                nextItem.left = UiStyle.screenWidth - UiStyle.normalFont.stringWidth("下章") >> 1;
            } else {
                // Otherwise, on the last page, a previous-chapter item is added, then a second
                // contents item beside the item before it.
                if (this.currentPage == this.chapter.pageCount - 1 && this.chapter.prevChapterId != null) {
                    this.addNavItem("上章", 2, this.chapter.nextChapterId == null, margin);
                }

                UiComponent bottomContentsItem = new MenuItem("目录", 26, 2, this.buildArgs(4), 2);
                bottomContentsItem.newRow = false;
                this.menu.addItem(bottomContentsItem);
                bottomContentsItem.left = ((MenuItem) components.elementAt(components.size() - 2)).left + 5 + (UiStyle.cjkCharWidth << 1);
            }

            MenuItem spacer = new MenuItem("");
            spacer.height = 1;
            this.menu.addItemAt(spacer, 0, -3);
            // stretch the text block so the page fills the screen
            if (((UiComponent) components.lastElement()).top + ((UiComponent) components.lastElement()).height < UiStyle.screenHeight) {
                this.menu.shiftItems(this.menu.keyMap[1], UiStyle.screenHeight - ((UiComponent) components.lastElement()).top - ((UiComponent) components.lastElement()).height);
            }
        }

        if (mode == 0 || mode == 10) {
            this.items = new Vector();
            String[] bookmarkArgs = copyStrings(this.params);
            MenuItem bookmarkItem = new MenuItem("书签", 39, 1, bookmarkArgs, 2);
            bookmarkItem.autoIndex = true;
            this.items.addElement(bookmarkItem);
            // Ten entries: params 0 to 8 plus "page/total" at index 9. onStatus(3) shows that as
            // the dialog text. params must have at least nine entries or arraycopy throws.
            String[] jumpArgs = new String[10];
            System.arraycopy(this.params, 0, jumpArgs, 0, 9);
            jumpArgs[9] = String.valueOf(this.currentPage + 1) + "/" + this.chapter.pageCount;
            this.items.addElement(new MenuItem("跳转", 39, 3, jumpArgs, 2));
            // The gift item is added only in mode 0 for chapters whose contentChargeMode is "1".
            if (mode == 0 && "1".equals(this.chapter.chargeMode)) {
                this.items.addElement(new MenuItem("赠书", 28, 9, new String[]{this.params[2]}, 2));
            }

            this.items.addElement(new MenuItem("推荐", 28, 4, new String[]{this.params[2], this.params[3], "1"}, 2));
            this.items.addElement(new MenuItem("送花", 15, 3, new String[]{this.params[2], "1", this.params[0]}, 2));

            // The comment item uses mode 1 normally and 2 when the options are built in mode 10.
            int commentMode = 1;
            if (mode == 10) {
                commentMode = 2;
            }

            this.items.addElement(new MenuItem("评论", 29, commentMode, new String[]{"1", this.params[2], "20"}, 2));
            this.items.addElement(MenuItem.homeItem);
            // Only mode 0 sets bit 1 of stateFlags and adds the summary item.
            if (mode == 0) {
                ReaderPanel.stateFlags |= 1;
                this.items.addElement(new MenuItem("摘要", 15, 1, new String[]{this.params[1], this.params[2], this.params[4], this.params[5]}, 2));
            }

            this.itemList = new ListLayout(this.items, 1);
            this.menu.menu = this.itemList;
        }
    }

    /**
     * Adds one navigation item that opens buildArgs(kind) as a type-39 page on the current row.
     * Example with a 12-pixel CJK width and a margin of 30: the first slot is at 30 and any other
     * at 59.
     */
    private void addNavItem(String label, int kind, boolean isFirst, int margin) {
        UiComponent item;
        item = new MenuItem(label, 39, 0, this.buildArgs(kind), 2);
        item.newRow = false;
        this.menu.addItem(item);

        item.left = margin + (UiStyle.cjkCharWidth << 1) + 5;
        if (isFirst) {
            item.left = margin;
        }
    }

    public final void refreshMenu(int status) {
        // Status 0 follows a page load. A pending order result (shared count 1 or 2) is shown for
        // 1.5 seconds and cleared first. A page without paragraphs only gets the network-busy
        // message.
        if (status == 0) {
            if (ReaderPanel.getSharedCount() == 1) {
                ReaderPanel.setSharedCount(0);
                Toast.showMessage("订购成功");
                pause(1500);
            } else if (ReaderPanel.getSharedCount() == 2) {
                ReaderPanel.setSharedCount(0);
                Toast.showMessage(Utils.getConfig("2017"));
                pause(1500);
            }

            if (this.paragraphs != null && this.paragraphs.size() > 1) {
                // The line ranges from layout are copied and the static is set to null.
                // findScrollOffset then uses them together with chapter.offset.
                this.pageRanges = copyVector(Utils.lineOffsets);
                Utils.lineOffsets = null;
                this.menu.setScrollOffset(this.findScrollOffset());
                int textTop = ((UiComponent) this.menu.getItems().elementAt(this.menu.keyMap[0])).top;
                int textBottom = ((UiComponent) this.menu.getItems().elementAt(this.menu.keyMap[1])).top;
                // Let L = textBottom - screenHeight + 3 and H = (contentHeight - textBottom + 1)
                // >> 1. Example: top 40, bottom 900, screen 320, content 1000 give L = 583 and H =
                // 50. Scroll -300 selects keyMap[1]+1, -600 selects keyMap[1]-2, and -640 selects
                // keyMap[1]+1 with true.
                if (this.menu.scrollOffset < 0) {
                    if (-this.menu.scrollOffset >= textTop && -this.menu.scrollOffset <= textBottom - UiStyle.screenHeight + 3) {
                        this.menu.selectIndex(this.menu.keyMap[1] + 1, false);
                    } else if (-this.menu.scrollOffset + 3 > textBottom - UiStyle.screenHeight && -this.menu.scrollOffset < textBottom - UiStyle.screenHeight + 3 + (this.menu.contentHeight - textBottom + 1 >> 1)) {
                        this.menu.selectIndex(this.menu.keyMap[1] - 2, false);
                    } else if (-this.menu.scrollOffset >= textBottom - UiStyle.screenHeight + 3 + (this.menu.contentHeight - textBottom + 1 >> 1)) {
                        this.menu.selectIndex(this.menu.keyMap[1] + 1, true);
                    }
                } else {
                    // Without a scroll, item 1 is selected only when it is a 下章 item.
                    Object firstItem;
                    if ((firstItem = this.menu.getItems().elementAt(1)) instanceof MenuItem && "下章".equals(((MenuItem) firstItem).getText())) {
                        this.menu.selectIndex(1, true);
                    }
                }

                showMenu(this.menu);
                if (!ReaderPanel.getSharedFlag() && "1".equals(this.mixedFlag)) {
                    this.showDialog(0, "您的手机可能无法正常显示本书中的插图,但不影响文字阅读.", "确定", null, 1);
                    ReaderPanel.setSharedFlag(true);
                }

                // Same reload test as in requestChapterInfo but on params[7]. It opens a type-20
                // page with params[10] (next product ID) at index 7 and status -1, then sets the
                // shared level to 1.
                if (ReaderPanel.getSharedLevel() > 0 && this.params.length > 11 && "0".equals(this.params[7]) && "2".equals(this.params[9]) && this.params[11] == null) {
                    PageFactory.createPage(20,
                            this.protocol,
                            new String[]{this.params[0], this.params[1],
                                    this.params[2], this.params[3],
                                    this.params[4], this.params[5],
                                    this.params[6], this.params[10],
                                    null,
                                    "0"}).onStatus(-1);
                    ReaderPanel.setSharedLevel(1);
                }

                // Records the shown position as a system bookmark through getParams(2) and
                // onStatus(2).
                this.refreshArgs();
                // prefetch the following page or chapter
                if (this.chapter != null) {
                    if (this.currentPage < this.chapter.pageCount - 1) {
                        PageFactory.createPage(this.type, this.protocol, this.buildArgs(1)).onStatus(50);
                        return;
                    }

                    if (this.currentPage == this.chapter.pageCount - 1 && this.chapter.nextChapterId != null) {
                        PageFactory.createPage(this.type, this.protocol, this.buildArgs(3)).onStatus(50);
                    }
                }

                return;
            }

            Toast.showMessage("网络忙,请稍后重试");
            return;
        }

        // Status 1 follows a user bookmark: it hides the top menu, sets bit 0x10 and names the
        // chapter in the confirmation.
        if (status == 1) {
            if (PageNavigator.getInstance().peekTop().menu != null) {
                PageNavigator.getInstance().peekTop().menu.visible = false;
            }

            ReaderPanel.stateFlags |= 0x10;
            if (this.chapterName == null) {
                // With no name from the catalogue, chapter.bookName (params[0]) names the
                // bookmark.
                this.chapterName = this.chapter.bookName;
            }

            Toast.showMessage((new StringBuffer("您已成功将")).append("\"").append(this.chapterName).append("\"").append("设为书签，请进入书架-书签查看").toString());
            hideProgress();
            return;
        }

        // Status 55 (recommendations) is handed to the base class. Other statuses do nothing here.
        if (status == 55) {
            super.refreshMenu(status);
        }
    }

    /**
     * Only type 2016 replies that are not prefetches are passed on, to a type-20 page with callId
     * + 1 (0 becomes 1). A missing page index is set to "0" first.
     */
    protected final void onData(int type, int callId, byte[] data) {
        if (type == 2016 && callId != 50) {
            if (this.params[7] == null) {
                this.params[7] = "0";
            }

            PageFactory.createPage(20, this.protocol, this.params).onResponse(data, callId + 1);
        }
    }

    /**
     * Order matters: params must hold the current position before onStatus(2) reads params[8] for
     * the bookmark.
     */
    private void refreshArgs() {
        this.params = this.getParams(2);
        this.onStatus(2);
    }

    public final void handleDialogResult(int type) {
        String input;
        // Only dialog type 0 with non-blank input is handled. Input "3" means page index 2, and
        // non-numeric input throws NumberFormatException.
        if (type == 0 && (input = Toast.clampPageInput()).trim().length() > 0) {
            int page = Integer.parseInt(input) - 1;
            // The pending request for this protocol is cancelled before a new page is opened.
            // Nothing opens when the top page is not the reader or the page is already shown.
            RequestQueue.cancelAt(this.protocol);
            BookChapterScreen screen = (BookChapterScreen) PageNavigator.getInstance().peekTop().commandHook;
            if (PageNavigator.getInstance().peekTop().type == 39 && page != screen.currentPage) {
                // this.params is changed in place and passed on, so this screen also points at the
                // new page.
                this.params[7] = String.valueOf(page);
                this.params[8] = String.valueOf(screen.chapter.getPageStart(page));
                PageFactory.createPage(39, this.protocol, this.params).onStatus(0);
            }
        }
    }

    /**
     * Rebuilds the page with the current font and scrolls back to params[8]. buildPageItem
     * refreshes params with getParams(2) first, so index 8 is the offset at the old scroll
     * position. pageRanges and chapter.offset must be set before findScrollOffset.
     */
    private void reloadPosition(ReaderPanel panel) {
        int selected = panel.selectedIndex;
        // Clears the selection and items, then rebuilds only the page items (mode 5) with the new
        // font.
        panel.selectedIndex = -1;
        panel.getItems().removeAllElements();
        this.onEnd(5);
        panel.refreshItems();
        this.pageRanges = copyVector(Utils.lineOffsets);
        Utils.lineOffsets = null;
        // findScrollOffset reads chapter.offset, so it takes params[8] after pageRanges is
        // refreshed from the new layout.
        this.chapter.offset = this.params[8];
        panel.updateContentHeight();
        panel.setScrollOffset(this.findScrollOffset());
        int textTop = ((UiComponent) panel.getItems().elementAt(panel.keyMap[0])).top;
        int textBottom = ((UiComponent) panel.getItems().elementAt(panel.keyMap[1])).top;
        // Uses the same bounds as refreshMenu. When the scroll is 0 or past the halfway point
        // below the text, the selection saved before the rebuild is restored.
        if (-panel.scrollOffset >= textTop && -panel.scrollOffset <= textBottom - UiStyle.screenHeight + 3) {
            panel.selectIndex(panel.keyMap[1] + 1, false);
        } else if (-panel.scrollOffset < textBottom - UiStyle.screenHeight + 3 + (panel.contentHeight - textBottom + 1 >> 1) && panel.scrollOffset != 0) {
            if (-panel.scrollOffset + 3 > textBottom - UiStyle.screenHeight && -panel.scrollOffset < textBottom - UiStyle.screenHeight + 3 + (panel.contentHeight - textBottom + 1 >> 1)) {
                panel.selectIndex(panel.keyMap[1] - 2, false);
            }
        } else {
            panel.selectIndex(selected, true);
        }

        // Marks the panel for repainting after the rebuild.
        panel.dirty = true;
    }

    /**
     * Only when no next chapter ID was parsed and a chapter request has been built. It passes the
     * key beginning "getChapterInfo2" + requestUrl to RmsStore.removeRange.
     */
    private void clearChapterCache() {
        if (this.chapter.nextChapterId == null && this.requestUrl != null) {
            RmsStore.getInstance().removeRange(new StringBuffer("getChapterInfo2").append(this.requestUrl).toString(), null, -1, -1, 0);
        }

    }

    /**
     * Returns -101 when the key was handled and the key itself otherwise. Key 21 maps to -102.
     */
    public final int handleAction(int key, int protocolId) {
        int result = key;
        switch (key) {
            // Unless the action comes from protocol 26, it clears the chapter cache and records a
            // system bookmark. From protocol 26, -102 is returned unchanged.
            case -102:
                if (protocolId != 26) {
                    this.clearChapterCache();
                    this.refreshArgs();
                    break;
                }

                return result;
            // Turns back a page when the view is unscrolled and the selection is above the text,
            // outside protocol 55. Key 15 does so unconditionally, since it is or-ed with the
            // whole test. On the first page with no previous chapter nothing opens, but -101 is
            // still returned.
            case 3:
            case 12:
            case 15:
                if (this.protocol != 55 && PageNavigator.getInstance().peekTop().scrollOffset == 0 && PageNavigator.getInstance().peekTop().selectedIndex < this.menu.keyMap[0] || key == 15) {
                    if (this.currentPage > 0) {
                        PageFactory.createPage(this.type, protocolId, this.buildArgs(0)).onStatus(0);
                    } else if (this.currentPage == 0 && this.chapter.prevChapterId != null) {
                        PageFactory.createPage(this.type, protocolId, this.buildArgs(2)).onStatus(0);
                    }

                    result = -101;
                }

                return result;
            case 4:
            case 14:
            case 17:
                // Turns forward a page when scrolled to the bottom (scrollOffset equals
                // screenHeight - contentHeight) with the selection below the text, or on key 17.
                // On the last page it opens the next chapter or, when there is none, the
                // recommendations with status 55.
                if (this.protocol != 55 && PageNavigator.getInstance().peekTop().scrollOffset == UiStyle.screenHeight - PageNavigator.getInstance().peekTop().contentHeight && PageNavigator.getInstance().peekTop().selectedIndex > this.menu.keyMap[1] || key == 17) {
                    if (this.currentPage < this.chapter.size() - 1) {
                        PageFactory.createPage(this.type, protocolId, this.buildArgs(1)).onStatus(0);
                    } else if (this.currentPage == this.chapter.size() - 1) {
                        if (this.chapter.nextChapterId != null) {
                            PageFactory.createPage(this.type, protocolId, this.buildArgs(3)).onStatus(0);
                        } else {
                            PageFactory.createPage(this.type, 55, this.buildArgs(5)).onStatus(55);
                        }
                    }

                    result = -101;
                }

                return result;
            // Clears the cache, records a bookmark, cancels pending requests and hands the
            // contents args to showMessage.
            case 7:
                this.clearChapterCache();
                ReaderPanel.stateFlags |= 0x81;
                this.refreshArgs();
                RequestQueue.cancelAt(this.protocol);
                showMessage(this.buildArgs(4));
                break;
            case 21:
                return -102;
            // Ignored while a progress indicator shows. Otherwise it flips the stored font setting
            // and saves it. On the reader page, params gets the current scroll position before
            // reloadPosition rebuilds and scrolls back to it.
            case 35:
                if (Toast.isProgressShowing()) {
                    break;
                }

                // toggle between the normal and the large reading font
                GameCanvas.getInstance().busy = true;
                this.settings = RmsStore.getInstance().getUser();
                if ("1".equals(this.settings.userId)) {
                    this.settings.userId = "0";
                    this.textFont = UiStyle.normalFont;
                } else {
                    this.settings.userId = "1";
                    this.textFont = UiStyle.largeFont;
                }

                RmsStore.getInstance().setUser(this.settings);
                if (PageNavigator.getInstance().peekTop().type == 39) {
                    this.params = this.getParams(2);
                    this.reloadPosition(PageNavigator.getInstance().peekTop());
                }

                GameCanvas.getInstance().busy = false;
                break;
            default:
                return result;
        }

        result = -101;
        return result;
    }
}
