// Replacement for the content server (billing: a stand-in that answers unpaid; sign-in: a plain stand-in).
package stubs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Replacement for the content server: computes the answer to every action from the request, the
 * data file (Store) and the state kept for the user in the user-id header. Billing
 * (subscribeContent, subscribeContent2, subscribeCatalog, presentBook) is a stand-in that answers
 * unpaid unless ContentServer.paid is set; sign-in (authenticate4) is a plain stand-in that hands
 * out user ids.
 */
final class Portal {
    static final int OK = 0, UNKNOWN_ACTION = 1003, NOT_FOUND = 2001, BAD_REQUEST = 2002, BAD_PHONE = 2003,
            IN_FAVORITES = 2004, NOT_SUBSCRIBED = 2005, UNPAID = 3101, MUST_BUY = 2016, ORDERED = 2017, ORDERED_BEFORE = 2022,
            VOTED = 6101, GIFT_FAILED = 7034;

    static final class Reply {
        final int code;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, Xml x) {
            this.code = code;
            this.body = x.done();
        }
    }

    /** Ends an action with a non-zero result code and an optional body. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final Xml body;

        Fail(int code, Xml body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private final Store st;
    private final String logo;
    private final Map<String, Store.User> users = new HashMap<>();
    private int issued, logins;
    private Map<String, String> q;
    private String body;
    private Store.User u;

    Portal(Store st, String logoBase) {
        this.st = st;
        this.logo = logoBase;
    }

    Reply handle(String action, Map<String, String> query, String requestBody, String userId, String agent) {
        q = query;
        body = requestBody == null ? "" : requestBody;
        try {
            if ("authenticate4".equals(action)) {
                return login(userId, agent);
            }
            u = user(userId);
            Xml x = new Xml();
            return new Reply(dispatch(action == null ? "" : action, x), x);
        } catch (Fail f) {
            return new Reply(f.code, f.body == null ? new Xml() : f.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new Reply(BAD_REQUEST, new Xml());
        }
    }

    boolean hasBook(String id) {
        return st.books.containsKey(id);
    }

    private int dispatch(String action, Xml x) {
        switch (action) {
            case "getCatalogInfo": return catalogInfo(x);
            case "getBlockContent": return blockContent(x);
            case "getBookRecommendInfo": return recommendInfo(x);
            case "modifyUserInfo": return modifyUserInfo(x);
            case "getUserInfo": return userInfo(x);
            case "getContentInfo": return contentInfo(x);
            case "addFavorite": return addFavorite();
            case "submitVote": return submitVote(x);
            case "bookUpdate": return bookUpdate(x);
            case "unbookUpdate": return unbookUpdate(x);
            case "getChapterList": return chapterList(x);
            case "getChapterInfo2": return chapterInfo(x, false);
            case "getReloadChapterInfo": return chapterInfo(x, true);
            case "addUserBookmark": return addBookmark(false);
            case "addSystemBookmark": return addBookmark(true);
            case "subscribeContent": return subscribe(x);
            case "subscribeContent2": return subscribe2(x);
            case "getFascicleList": return fascicleList(x);
            case "subscribeCatalog": return subscribeCatalog(x);
            case "unsubscribeCatalog": return unsubscribeCatalog();
            case "getCatalogContent": return catalogContent(x);
            case "getSerialContentInfo": return serialContent(x);
            case "getHotwordsInfo": return hotwordsInfo(x);
            case "getNewsInfo": return newsInfo(x);
            case "getBookUpdateList": return bookUpdateList(x);
            case "getFavorite": return favorites(x);
            case "deleteFavorite": u.favs.remove(need("contentId")); return favorites(x);
            case "deleteAllFavorite": u.favs.clear(); return OK;
            case "deleteBookmark": return deleteBookmark();
            case "deleteAllSystemBookmark": u.history.clear(); return OK;
            case "deleteAllUserBookmark": u.marks.clear(); return OK;
            case "getNewBookmark": return bookmarks(x);
            case "getNewSubscriptionList": return subscriptions(x);
            case "getSpecifiedRank": return rank(x);
            case "getMessage": return messages(x);
            case "readMessage": msg(need("messageID")).read = true; return OK;
            case "deleteMessage": return deleteMessage(x);
            case "deleteAllMessage": u.msgs.clear(); return OK;
            case "getPresentBookList": return presentList(x);
            case "getConsumeHistoryList": return consumeHistory(x);
            case "getHotSearchInfo": return hotSearch(x);
            case "searchContent": return search(x);
            case "getComment": return comments(x);
            case "submitCommentVote": return commentVote(x);
            case "submitComment": return submitComment();
            case "getAuthorInfo": return authorInfo(x);
            case "feedback": return feedback();
            case "recommendedService": return recommend(false);
            case "recommendedContent": return recommend(true);
            case "getPresentBookInfo": return presentInfo(x);
            case "presentBook": return presentBook(x);
            default: return UNKNOWN_ACTION;
        }
    }

    // ---------------------------------------------------------------- sign-in (stand-in)

    private Store.User user(String id) {
        if (id == null || id.trim().isEmpty()) {
            id = "anonymous";
        }
        Store.User found = users.get(id);
        if (found == null) {
            found = st.newUser(id);
            users.put(id, found);
        }
        return found;
    }

    /** Keeps an id of the form this server hands out (11 digits); any other client gets a new one. */
    private Reply login(String had, String agent) {
        logins++;
        String id = had == null ? "" : had.trim();
        if (!id.matches("1\\d{10}")) {
            do {
                id = String.valueOf(13900000000L + (++issued));
            } while (users.containsKey(id));
        }
        u = user(id);
        Xml x = new Xml();
        x.open("ClientInfo");
        String latest = st.settings.get("latestVersion");
        String version = agent == null ? null : agent.split("/")[0];
        if (latest != null && version != null && !latest.equals(version)) { // offer the update, never force it
            x.leaf("updateVersion", latest).leaf("updateURL", st.settings.get("updateURL"))
                    .leaf("updateMessage", st.settings.get("updateMessage"));
        }
        x.leaf("mustUpdate", "false");
        x.close("ClientInfo");
        x.open("UserInfo").leaf("userId", u.id).leaf("pageID", u.pageId).close("UserInfo");
        x.open("PageList");
        for (String[] p : st.pages) {
            x.open("Page").leaf("pageID", p[0]).leaf("pageName", p[1]).close("Page");
        }
        x.close("PageList");
        x.open("WelcomeInfo");
        welcome(x);
        x.close("WelcomeInfo");
        Reply r = new Reply(OK, x);
        r.headers.put("TimeStamp", time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
        return r;
    }

    /** The welcome rows of the home page, sent at sign-in; contentID always follows messageCount (empty without history). */
    private void welcome(Xml x) {
        x.leaf("messageCount", unread());
        if (!u.history.isEmpty()) {
            Store.Mark m = u.history.get(0);
            Store.Book b = st.books.get(m.book);
            x.leaf("contentID", b.id).leaf("contentName", b.name).leaf("chapterID", m.chapter)
                    .leaf("chapterName", b.chapter(m.chapter).name).leaf("position", m.pos).leaf("contentType", 1)
                    .leaf("isUpdate", u.prebook.contains(b.id) ? 1 : 0);
        } else {
            x.leaf("contentID", "");
        }
        if (!st.ads.isEmpty()) {
            String[] ad = st.ads.get((logins - 1) % st.ads.size());
            x.open("TxtAdList").open("TxtAds").leaf("txtAdContent", ad[0]).leaf("txtBookId", ad[1])
                    .close("TxtAds").close("TxtAdList");
        }
        if (!u.packages.isEmpty()) {
            Store.Cat c = st.cats.get(u.packages.get(0));
            x.leaf("catalogID", c.id).leaf("catalogName", c.name);
        }
        x.leaf("ticketInfo", u.coupon);
    }

    private int modifyUserInfo(Xml x) {
        for (String p : Xml.all(body, "Parameter")) {
            String name = Xml.tag(p, "name"), value = Xml.tag(p, "value");
            if ("UpdateType".equals(name) && value != null && value.matches("[123]")) {
                u.updateType = value;
            } else if ("PageId".equals(name) && page(value) != null) {
                u.pageId = value;
            } else {
                throw new Fail(BAD_REQUEST, null);
            }
        }
        return userInfo(x);
    }

    private int userInfo(Xml x) {
        x.open("UserInfo").open("ParameterList").param("UpdateType", u.updateType)
                .param("PageId", u.pageId == null ? st.pages.get(0)[0] : u.pageId).close("ParameterList").close("UserInfo");
        return OK;
    }

    private String[] page(String id) {
        for (String[] p : st.pages) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- catalogue pages and blocks

    private int catalogInfo(Xml x) {
        String id = need("catalogId");
        String pageId = page(q.get("pageId")) != null ? q.get("pageId") : u.pageId != null ? u.pageId : st.pages.get(0)[0];
        List<Store.Block> list = new ArrayList<>();
        for (Store.Block k : st.blocks) {
            if (k.owner.equals(id) && (k.page.equals("*") || k.page.equals(pageId))) {
                list.add(k);
            }
        }
        Store.Cat c = st.cats.get(id);
        if (list.isEmpty() && c != null) {
            if (c.isPackage()) {
                list.add(block("p" + id));
            }
            list.add(block("c" + id));
        }
        if (list.isEmpty()) {
            throw new Fail(NOT_FOUND, null);
        }
        if ("1".equals(id)) {
            x.leaf("pageId", pageId);
        }
        x.open("BlockList");
        for (Store.Block k : list) {
            writeBlock(x, k, 1, k.show, true);
        }
        x.close("BlockList");
        return OK;
    }

    private int blockContent(Xml x) {
        Store.Block k = block(need("blockId"));
        if (k == null) {
            throw new Fail(NOT_FOUND, null);
        }
        x.leaf("totalRecordCount", items(k).size());
        x.open("BlockList");
        writeBlock(x, k, num("start", 1), num("count", 20), false);
        x.close("BlockList");
        return OK;
    }

    private int recommendInfo(Xml x) {
        Store.Book b = book(need("contentId"));
        x.open("BlockList");
        writeBlock(x, newBlock("e" + b.id, "温馨提示", 21, 1, "note:" + b.id), 1, 1, true);
        StringBuilder same = new StringBuilder("books:");
        for (String id : st.cats.get(b.catId).books) {
            if (!id.equals(b.id)) {
                same.append(id).append(',');
            }
        }
        writeBlock(x, newBlock("s" + b.id, "同类好书", 1, 4, same.toString()), 1, 4, false);
        x.close("BlockList");
        return OK;
    }

    /** A block of the data file, or one computed for a catalogue: "c" + id lists its books, "p" + id its package offer. */
    private Store.Block block(String id) {
        for (Store.Block k : st.blocks) {
            if (k.id.equals(id)) {
                return k;
            }
        }
        Store.Cat c = id.length() > 1 ? st.cats.get(id.substring(1)) : null;
        if (c != null && id.startsWith("c")) {
            return newBlock(id, c.isPackage() ? "书包内图书" : c.name, 1, 6, "cat:" + c.id);
        }
        if (c != null && id.startsWith("p") && c.isPackage()) {
            return newBlock(id, c.name, 12, 1, "pkg:" + c.id);
        }
        return null;
    }

    private static Store.Block newBlock(String id, String name, int type, int show, String source) {
        Store.Block k = new Store.Block();
        k.id = id;
        k.owner = "";
        k.page = "*";
        k.name = name;
        k.type = type;
        k.show = show;
        k.source = source;
        return k;
    }

    private void writeBlock(Xml x, Store.Block k, int start, int count, boolean withMore) {
        List<Object> all = items(k);
        List<Object> shown = page(all, start, count);
        boolean more = withMore && (k.type == 7 || all.size() > shown.size());
        x.open("Block").leaf("blockID", k.id).leaf("blockName", k.name).leaf("blockType", k.type)
                .leaf("isMore", more ? 1 : 0);
        x.open("ContentInfoList");
        for (Object o : shown) {
            x.open("ContentInfo");
            item(x, k, o);
            x.close("ContentInfo");
        }
        x.close("ContentInfoList").close("Block");
    }

    /** A block's entries, from its source: books:, cat:, latest, rank:kind:period, catalogs:, authors:, author:, news, hotwords, text:, note:, pkg:. */
    private List<Object> items(Store.Block k) {
        String[] s = k.source.split(":", 2);
        String arg = s.length > 1 ? s[1] : "";
        List<Object> out = new ArrayList<>();
        switch (s[0]) {
            case "books": out.addAll(booksOf(Arrays.asList(arg.split(",")))); break;
            case "cat": out.addAll(booksOf(st.cats.get(arg).books)); break;
            case "latest": out.addAll(latest()); break;
            case "rank": out.addAll(ranked(arg.split(":")[0], arg.split(":")[1], null)); break;
            case "catalogs":
            case "authors":
                for (String id : arg.split(",")) {
                    Object o = s[0].equals("authors") ? st.authors.get(id) : st.cats.get(id);
                    if (o != null) {
                        out.add(o);
                    }
                }
                break;
            case "author":
                for (Store.Book b : st.books.values()) {
                    if (b.authorId.equals(arg)) {
                        out.add(b);
                    }
                }
                break;
            case "news": out.addAll(st.news); break;
            case "hotwords": out.addAll(st.hotwords); break;
            case "text": out.add(arg); break;
            case "note": // the end-of-book notice of book arg
                Store.Book b = st.books.get(arg);
                out.add("《" + b.name + "》" + (b.finished ? "已全部完结,感谢您的阅读。" : "正在连载中,预订更新后新章节上架会第一时间通知您。"));
                break;
            case "pkg": out.add(st.cats.get(arg)); break;
            default: break;
        }
        return out;
    }

    private void item(Xml x, Store.Block k, Object o) {
        int t = k.type;
        String kind = k.source.split(":")[0];
        if (o instanceof Store.Book) {
            Store.Book b = (Store.Book) o;
            Store.Cat c = st.cats.get(b.catId);
            x.leaf("contentID", b.id).open("ParameterList");
            if (t == 11) {
                Store.Cat from = "cat".equals(kind) ? st.cats.get(k.source.substring(4)) : c;
                x.param("catalogId", from.id).param("catalogType", from.type);
            }
            x.param("name", b.name);
            if (t == 7) {
                String[] r = "rank".equals(kind) ? k.source.split(":") : new String[]{"rank", "click", "4"};
                x.param("rankValue", rankValue(b, r[1], r[2])).param("rankType", rankType(r[1])).param("rankTime", r[2]);
            } else if (t == 15) {
                x.param("authorName", st.authors.get(b.authorId)[1]).param("authorId", b.authorId);
            } else if (t == 16) {
                x.param("catalogName", c.name).param("catalogType", c.type).param("catalogID", c.id);
            } else {
                x.param("image", isNew(b) ? "1" : null).param("recommend", b.recommend);
                if (t == 3) {
                    x.param("catalogName", c.name).param("catalogID", c.id);
                } else if (t == 5) {
                    x.param("description", b.desc);
                } else if (t == 14) {
                    x.param("authorId", b.authorId);
                }
            }
            x.close("ParameterList");
        } else if (o instanceof Store.Cat) {
            Store.Cat c = (Store.Cat) o;
            x.open("ParameterList");
            if (t == 12) {
                boolean has = u.packages.contains(c.id);
                x.param("content", c.desc + " 资费:" + yuan(c.price) + (c.type == 3 ? "/月。" : "。")
                        + (has ? "您已订购此书包,可畅读包内全部图书。" : ""))
                        .param("showOrder", has ? null : "true").param("showMore", "true").param("catalogId", c.id);
            } else {
                x.param("catalogName", c.name);
                if (t == 8) {
                    x.param("catalogType", c.type);
                }
                x.param("catalogID", c.id);
                if (t == 18) {
                    x.param("content", c.desc + (c.isPackage() ? " 资费:" + yuan(c.price) : "")).param("catalogType", c.type);
                }
            }
            x.close("ParameterList");
        } else if ("authors".equals(kind)) {
            String[] a = (String[]) o;
            x.open("ParameterList").param("authorName", a[1]).param("authorId", a[0]).close("ParameterList");
        } else if ("news".equals(kind)) {
            String[] n = (String[]) o;
            x.leaf("contentID", n[0]).open("ParameterList").param("name", n[2]).param("catalogId", n[1]).close("ParameterList");
        } else if ("hotwords".equals(kind)) {
            String[] h = (String[]) o;
            x.leaf("contentID", h[0]).open("ParameterList").param("name", h[1]).close("ParameterList");
        } else {
            Store.Book b = "note".equals(kind) ? st.books.get(k.source.substring(5)) : null;
            boolean offer = b != null && !b.finished && !u.prebook.contains(b.id);
            x.open("ParameterList").param("content", o).param("showUpdate", offer ? "true" : null).close("ParameterList");
        }
    }

    // ---------------------------------------------------------------- book detail, chapters, reading

    private int contentInfo(Xml x) {
        Store.Book b = book(need("contentId"));
        int n = Math.max(1, num("count", 3));
        b.click++;
        Store.Chapter last = b.chapters.get(b.chapters.size() - 1);
        List<Store.Book> serial = series(b);
        x.leaf("contentID", b.id).leaf("contentName", b.name).leaf("contentType", 1).leaf("mark", b.mark)
                .leaf("clickValue", b.click).leaf("favoriteValue", b.fav).leaf("flowerValue", b.flower)
                .leaf("readerValue", b.click / 3).leaf("authorName", st.authors.get(b.authorId)[1])
                .leaf("authorID", b.authorId).leaf("chargeMode", b.charge).leaf("chargeDesc", chargeDesc(b))
                .leaf("freeChapterSize", b.charge == 0 ? 0 : b.free).leaf("isSerial", "true")
                .leaf("isFinished", b.finished ? 1 : 0).leaf("count", b.words())
                .leaf("totalChapterCount", b.chapters.size()).leaf("description", b.desc)
                .leaf("longDescription", b.longDesc).leaf("canBookUpdate", !b.finished)
                .leaf("isUpdate", u.prebook.contains(b.id) ? 1 : 0);
        if (b.charge == 2 && b.volumes.size() > 1) {
            x.leaf("fascicleDesc", "本书共" + b.volumes.size() + "册,可按册订购>>");
        }
        x.leaf("isMore", serial.size() > n ? 1 : 0).leaf("smallLogo", logo + b.id + ".png");
        x.open("LastestChapter").leaf("chapterID", last.id).leaf("chapterName", last.name).close("LastestChapter");
        x.open("VolumnInfoList");
        for (Store.Chapter c : page(b.chapters, 1, n)) {
            x.leaf("chapterID", c.id).leaf("chapterName", c.name).leaf("type", readable(c) ? 0 : 1);
        }
        x.close("VolumnInfoList");
        List<Store.Comment> cs = commentsOf(b.id);
        if (!cs.isEmpty()) {
            x.open("CommentList");
            for (Store.Comment c : page(cs, 1, n)) {
                x.open("Comment").leaf("commentID", c.id).leaf("fromUser", c.from).leaf("time", c.time)
                        .leaf("content", c.content).leaf("order", c.order).leaf("eggValue", c.egg)
                        .leaf("isReplyAllowed", 1).leaf("commentType", c.type).close("Comment");
            }
            x.close("CommentList");
        }
        if (!serial.isEmpty()) {
            x.open("SerialContentList");
            for (Store.Book s : page(serial, 1, n)) {
                x.leaf("contentID", s.id).leaf("contentName", s.name).leaf("readerNumber", s.click / 3)
                        .leaf("isLastest", isNew(s) ? "true" : "false");
            }
            x.close("SerialContentList");
        }
        return OK;
    }

    private int addFavorite() {
        Store.Book b = book(need("contentId"));
        if (u.favs.contains(b.id)) {
            throw new Fail(IN_FAVORITES, null);
        }
        u.favs.add(0, b.id);
        b.fav++;
        return OK;
    }

    private int submitVote(Xml x) {
        Store.Book b = book(need("contentId"));
        int votes = Math.max(1, num("vote", 1));
        b.flower += votes;
        x.leaf("flowerValue", b.flower);
        return OK;
    }

    private int bookUpdate(Xml x) {
        Store.Book b = book(need("contentId"));
        if (!u.prebook.contains(b.id)) {
            u.prebook.add(0, b.id);
        }
        String how = "2".equals(u.updateType) ? "即时" : "3".equals(u.updateType) ? "每24小时" : "定时";
        x.leaf("message", "您已成功预订《" + b.name + "》的更新提醒,新章节上架后将以" + how
                + "方式通知您,可在“设置”中修改提醒方式。");
        return OK;
    }

    private int unbookUpdate(Xml x) {
        Store.Book b = book(need("contentId"));
        u.prebook.remove(b.id);
        return q.containsKey("start") ? bookUpdateList(x) : OK;
    }

    private int chapterList(Xml x) {
        Store.Book b = book(need("contentId"));
        int start = num("start", 1);
        Store.Chapter last = b.chapters.get(b.chapters.size() - 1);
        x.leaf("totalRecordCount", b.chapters.size());
        // The last-read row comes first: BookDetailPage updates it in place only as the list's first row.
        Store.Mark m = find(u.history, b.id, null);
        if (m != null && start <= 1) {
            x.open("Bookmark").leaf("chapterID", m.chapter).leaf("chapterName", b.chapter(m.chapter).name)
                    .leaf("position", m.pos).close("Bookmark");
        }
        x.open("LastestChapter").leaf("volumnName", b.volumeName(last.vol)).leaf("chapterID", last.id)
                .leaf("chapterName", last.name).leaf("updateTime", time("yyyy-MM-dd", updated(b))).close("LastestChapter");
        x.open("VolumnInfoList");
        int vol = -1;
        for (Store.Chapter c : page(b.chapters, start, num("count", 30))) {
            if (c.vol != vol) {
                if (vol != -1) {
                    x.close("VolumnInfo");
                }
                x.open("VolumnInfo").leaf("volumnName", b.volumeName(c.vol));
                vol = c.vol;
            }
            x.open("ChapterInfo").leaf("chapterID", c.id).leaf("chapterName", c.name)
                    .leaf("type", readable(c) ? 0 : 1).close("ChapterInfo");
        }
        if (vol != -1) {
            x.close("VolumnInfo");
        }
        x.close("VolumnInfoList");
        return OK;
    }

    /**
     * A chapter page. reload: continuous purchase after an order; a per-chapter charged chapter is
     * then served when the account can pay (the stand-in: ContentServer.paid), and the client's
     * automatic subscribeContent2 (state -1) that follows buys it.
     */
    private int chapterInfo(Xml x, boolean reload) {
        Store.Book b = book(need("contentId"));
        Store.Chapter c = chapter(b, need("chapterId"));
        if (!readable(c) && !(reload && b.charge == 2 && ContentServer.paid)) {
            product(x, c);
            return MUST_BUY;
        }
        chapterXml(x, c, pageOf(c, q.get("pageOrder"), q.get("offset")));
        return OK;
    }

    /** The page holding offset when it is positive, else page pageOrder. */
    private static int pageOf(Store.Chapter c, String order, String offset) {
        int off = toInt(offset, 0);
        if (off > 0) {
            int p = 0;
            for (int i = 0; i < c.offsets.length; i++) {
                if (c.offsets[i] <= off) {
                    p = i;
                }
            }
            return p;
        }
        return Math.max(0, Math.min(toInt(order, 0), c.pages.size() - 1));
    }

    private void chapterXml(Xml x, Store.Chapter c, int page) {
        Store.Book b = c.book;
        x.open("ChapterInfo").leaf("chapterID", c.id).leaf("chapterName", c.name).leaf("fascicleID", b.fascicleId(c.vol))
                .leaf("totalPage", c.pages.size());
        for (int o : c.offsets) {
            x.leaf("offset", o);
        }
        StringBuilder f = new StringBuilder("<c><title>").append(Xml.esc(c.name)).append("</title>");
        for (String p : c.pages.get(page)) {
            f.append("<p>").append(Xml.esc(p)).append("</p>");
        }
        x.leaf("content", f.append("</c>")).leaf("contentChargeMode", b.charge).leaf("isFinished", b.finished ? 1 : 0)
                .leaf("isMixed", 0);
        if (c.no > 1) {
            x.open("PrevChapter").leaf("chapterID", b.chapters.get(c.no - 2).id).close("PrevChapter");
        }
        if (c.no < b.chapters.size()) {
            Store.Chapter n = b.chapters.get(c.no);
            boolean open = readable(n);
            x.open("NextChapter").leaf("chapterID", n.id).leaf("chargeMode", open ? 0 : b.charge)
                    .leaf("productId", open ? null : "P" + b.id).leaf("fascicleID", b.fascicleId(n.vol)).close("NextChapter");
        }
        x.close("ChapterInfo");
    }

    private int addBookmark(boolean history) {
        String mark = Xml.inner(body, "Bookmark");
        Store.Book b = book(Xml.tag(mark, "contentID"));
        Store.Chapter c = chapter(b, Xml.tag(mark, "chapterID"));
        List<Store.Mark> list = history ? u.history : u.marks;
        Store.Mark m = history ? find(list, b.id, null) : find(list, b.id, c.id);
        if (m == null) {
            m = new Store.Mark();
            m.id = u.next(history ? "s" : "u");
            m.book = b.id;
        }
        list.remove(m);
        list.add(0, m);
        m.chapter = c.id;
        m.pos = Math.max(0, toInt(Xml.tag(mark, "position"), 0));
        return OK;
    }

    // ---------------------------------------------------------------- billing (stand-in: unpaid unless ContentServer.paid)

    /** Result 2016's body: what the chapter costs and the ways to buy it. */
    private void product(Xml x, Store.Chapter c) {
        Store.Book b = c.book;
        x.open("GetContentProductInfoRsp").leaf("productID", "P" + b.id);
        if (b.charge == 1) {
            x.leaf("chargeMode", 1).leaf("chargeDesc", "订购本书")
                    .leaf("feeDescription", "《" + b.name + "》全本资费" + yuan(b.price) + ",订购后可阅读全部章节。");
        } else {
            x.leaf("chargeMode", 2).leaf("chargeDesc", "订购本章")
                    .leaf("feeDescription", "《" + b.name + "》" + c.name + " 资费" + yuan(b.price) + "/章。");
        }
        x.leaf("couponInfo", u.coupon > 0 ? "您的阅读券余额为" + yuan(u.coupon) + ",订购时优先抵扣。" : null).leaf("isMixed", 0)
                .leaf("chargeText", "本书前" + b.free + "章免费。\\n订购成功后可在“书架-订购”中查看。");
        List<Store.Chapter> rest = toBuy(c, 5);
        if (b.charge == 2 && rest.size() > 1) {
            x.open("BatchProductInfoList").open("BatchProductInfo").leaf("serialCount", rest.size())
                    .leaf("feeDescription", "连续订购从本章起的" + rest.size() + "章,资费" + yuan(b.price * rest.size()) + "。")
                    .leaf("chargeDesc", "订购" + rest.size() + "章").close("BatchProductInfo").close("BatchProductInfoList");
        }
        for (Store.Cat p : st.cats.values()) {
            if (p.isPackage() && p.books.contains(b.id)) {
                x.open("CatalogInfo").leaf("catalogID", p.id).leaf("catalogName", p.name).leaf("catalogType", p.type)
                        .leaf("feeDescription", "订购“" + p.name + "”" + yuan(p.price) + (p.type == 3 ? "/月" : "")
                                + ",畅读包内" + p.books.size() + "本图书。")
                        .leaf("chargeDesc", "订购书包").close("CatalogInfo");
                break;
            }
        }
        if (b.charge == 2 && b.volumes.size() > 1) {
            x.open("FascicleInfo").leaf("productID", "P" + b.id + "-" + c.vol).leaf("fascicleID", b.fascicleId(c.vol))
                    .leaf("feeDescription", "《" + b.name + "》" + b.volumeName(c.vol) + " 资费"
                            + yuan(b.volumePrice(c.vol)) + "。")
                    .leaf("chargeDesc", "订购本册").close("FascicleInfo");
        }
        x.close("GetContentProductInfoRsp");
    }

    private int subscribe(Xml x) {
        Store.Book b = book(need("contentId"));
        String fasc = q.get("fascicleId"), chap = q.get("chapterId");
        if (b.charge == 0) {
            x.leaf("description", "《" + b.name + "》是免费图书,可直接阅读。");
            return ORDERED_BEFORE;
        }
        if (fasc != null) {
            int vol = volume(b, fasc);
            String what = "《" + b.name + "》" + b.volumeName(vol);
            if (u.owned.contains("F:" + fasc) || u.owned.contains("B:" + b.id)) {
                x.leaf("description", "您已订购" + what + ",可直接阅读。");
                return ORDERED_BEFORE;
            }
            unpaidCheck();
            buy(Arrays.asList("F:" + fasc), b.volumePrice(vol), 2, what, b, firstOf(b, vol).id);
        } else if (chap == null || "-1".equals(chap) || b.charge == 1) {
            if (u.owned.contains("B:" + b.id)) {
                x.leaf("description", "您已订购《" + b.name + "》,可直接阅读。");
                return ORDERED_BEFORE;
            }
            unpaidCheck();
            int fee = b.charge == 1 ? b.price : b.price * toBuy(b.chapters.get(0), b.chapters.size()).size();
            buy(Arrays.asList("B:" + b.id), fee, 1, "《" + b.name + "》", b, b.chapters.get(0).id);
        } else {
            List<Store.Chapter> list = toBuy(chapter(b, chap), Math.max(1, num("count", 1)));
            if (list.isEmpty()) {
                x.leaf("description", "您已订购这些章节,可直接阅读。");
                return ORDERED_BEFORE;
            }
            unpaidCheck();
            List<String> keys = new ArrayList<>();
            for (Store.Chapter c : list) {
                keys.add("C:" + c.id);
            }
            buy(keys, b.price * list.size(), 2, "《" + b.name + "》" + list.get(0).name
                    + (list.size() > 1 ? "等" + list.size() + "章" : ""), b, list.get(0).id);
        }
        x.leaf("description", "订购成功。");
        return OK;
    }

    private int subscribe2(Xml x) {
        Store.Book b = book(need("contentId"));
        String fasc = q.get("fascicleId");
        Store.Chapter c;
        if (fasc != null) {
            int vol = volume(b, fasc);
            c = firstOf(b, vol);
            if (u.owned.contains("F:" + fasc) || u.owned.contains("B:" + b.id)) {
                x.leaf("description", "您已订购《" + b.name + "》" + b.volumeName(vol) + ",可直接阅读。");
                chapterXml(x, c, 0);
                return ORDERED_BEFORE;
            }
            unpaidCheck();
            buy(Arrays.asList("F:" + fasc), b.volumePrice(vol), 2,
                    "《" + b.name + "》" + b.volumeName(vol), b, c.id);
        } else {
            c = chapter(b, need("chapterId"));
            if (readable(c)) {
                chapterXml(x, c, pageOf(c, q.get("pageOrder"), null));
                return ORDERED;
            }
            unpaidCheck();
            if (b.charge == 1) {
                buy(Arrays.asList("B:" + b.id), b.price, 1, "《" + b.name + "》", b, c.id);
            } else {
                buy(Arrays.asList("C:" + c.id), b.price, 2, "《" + b.name + "》" + c.name, b, c.id);
            }
        }
        chapterXml(x, c, pageOf(c, q.get("pageOrder"), null));
        return OK;
    }

    private int fascicleList(Xml x) {
        Store.Book b = book(need("contentId"));
        int n = b.charge == 2 && b.volumes.size() > 1 ? b.volumes.size() : 0;
        x.leaf("totalRecordCount", n).open("FascicleInfoList");
        for (int v = 1; v <= n; v++) {
            String f = b.fascicleId(v);
            x.open("FascicleInfo").leaf("fascicleID", f).leaf("productID", "P" + b.id + "-" + v)
                    .leaf("feeDescription", "《" + b.name + "》" + b.volumeName(v) + " 资费" + yuan(b.volumePrice(v)))
                    .leaf("isOrdered", u.owned.contains("F:" + f) || u.owned.contains("B:" + b.id)).close("FascicleInfo");
        }
        x.close("FascicleInfoList");
        return OK;
    }

    private int subscribeCatalog(Xml x) {
        Store.Cat c = st.cats.get(need("catalogId"));
        if (c == null || !c.isPackage()) {
            throw new Fail(NOT_FOUND, null);
        }
        unpaidCheck();
        if (!u.packages.contains(c.id)) {
            u.packages.add(0, c.id);
            spend(3, "“" + c.name + "”书包", c.price);
        }
        x.leaf("description", "您已成功订购“" + c.name + "”,当日生效。");
        return OK;
    }

    private int unsubscribeCatalog() {
        if (!u.packages.remove(need("catalogId"))) {
            throw new Fail(NOT_SUBSCRIBED, null);
        }
        return OK;
    }

    private void unpaidCheck() {
        if (!ContentServer.paid) {
            throw new Fail(UNPAID, new Xml().leaf("description", "订购失败:话费余额不足,请充值后再试。"));
        }
    }

    private void buy(List<String> keys, int fee, int mode, String name, Store.Book b, String chapterId) {
        u.owned.addAll(keys);
        for (Iterator<String[]> it = u.orders.iterator(); it.hasNext(); ) {
            if (it.next()[0].equals(b.id)) {
                it.remove();
            }
        }
        u.orders.add(0, new String[]{b.id, chapterId});
        spend(mode, name, fee);
    }

    private void spend(int mode, String name, int fee) {
        Store.Spent s = new Store.Spent();
        s.time = System.currentTimeMillis();
        s.mode = mode;
        s.name = name;
        s.fee = fee;
        s.coupon = Math.min(fee, u.coupon);
        u.coupon -= s.coupon;
        u.spent.add(s);
    }

    /** Up to max chapters from c on that still have to be bought. */
    private List<Store.Chapter> toBuy(Store.Chapter c, int max) {
        List<Store.Chapter> out = new ArrayList<>();
        for (Store.Chapter n : c.book.chapters) {
            if (n.no >= c.no && out.size() < max && !readable(n)) {
                out.add(n);
            }
        }
        return out;
    }

    private boolean readable(Store.Chapter c) {
        Store.Book b = c.book;
        if (b.charge == 0 || c.no <= b.free || u.owned.contains("B:" + b.id) || u.owned.contains("C:" + c.id)
                || (b.fascicleId(c.vol) != null && u.owned.contains("F:" + b.fascicleId(c.vol)))) {
            return true;
        }
        for (String p : u.packages) {
            if (st.cats.get(p).books.contains(b.id)) {
                return true;
            }
        }
        return false;
    }

    private static int volume(Store.Book b, String fascicleId) {
        for (int v = 1; v <= b.volumes.size(); v++) {
            if (fascicleId.equals(b.fascicleId(v))) {
                return v;
            }
        }
        throw new Fail(NOT_FOUND, null);
    }

    private static Store.Chapter firstOf(Store.Book b, int vol) {
        for (Store.Chapter c : b.chapters) {
            if (c.vol == vol) {
                return c;
            }
        }
        throw new Fail(NOT_FOUND, null);
    }

    // ---------------------------------------------------------------- book lists

    private int catalogContent(Xml x) {
        Store.Cat c = st.cats.get(String.valueOf(q.get("catalogId")));
        if (c != null) {
            return bookList(x, booksOf(c.books), c.desc);
        }
        Store.Block k = q.containsKey("referBlock") ? block(q.get("referBlock")) : null;
        if (k == null) {
            throw new Fail(NOT_FOUND, null);
        }
        List<Store.Book> list = new ArrayList<>();
        for (Object o : items(k)) {
            if (o instanceof Store.Book) {
                list.add((Store.Book) o);
            }
        }
        return bookList(x, list, null);
    }

    private int serialContent(Xml x) {
        return bookList(x, series(book(need("contentId"))), null);
    }

    private int bookList(Xml x, List<Store.Book> list, String description) {
        int start = num("start", 1);
        x.leaf("totalRecordCount", list.size());
        if (start <= 1) {
            x.leaf("description", description);
        }
        for (Store.Book b : page(list, start, num("count", 10))) {
            x.open("ContentInfo").leaf("contentID", b.id).leaf("contentName", b.name)
                    .leaf("isLastest", isNew(b) ? "true" : null).leaf("recommend", b.recommend).close("ContentInfo");
        }
        return OK;
    }

    private int hotwordsInfo(Xml x) {
        String[] h = null;
        for (String[] w : st.hotwords) {
            if (w[0].equals(need("hotwordsId"))) {
                h = w;
            }
        }
        if (h == null) {
            throw new Fail(NOT_FOUND, null);
        }
        List<Store.Book> list = booksOf(Arrays.asList(h[2].split(",")));
        for (Store.Book b : st.books.values()) {
            if (!list.contains(b) && (b.name.contains(h[1]) || b.desc.contains(h[1]))) {
                list.add(b);
            }
        }
        int start = num("start", 1);
        x.leaf("totalRecordCount", list.size()).leaf("hotwords", h[1]).leaf("description", start <= 1 ? h[3] : null);
        for (Store.Book b : page(list, start, num("count", 20))) {
            x.open("ContentInfo").leaf("contentID", b.id).leaf("contentName", b.name).close("ContentInfo");
        }
        return OK;
    }

    private int newsInfo(Xml x) {
        String id = need("newsId");
        List<String[]> list = new ArrayList<>();
        for (String[] n : st.news) {
            if (n[1].equals(q.get("catalogId"))) {
                list.add(n);
            }
        }
        int i = indexOf(list, id);
        if (i < 0) {
            list = st.news;
            i = indexOf(list, id);
        }
        if (i < 0) {
            throw new Fail(NOT_FOUND, null);
        }
        if (i > 0) {
            x.open("lastNewsInfo").leaf("newsID", list.get(i - 1)[0]).leaf("newsName", list.get(i - 1)[2]).close("lastNewsInfo");
        }
        if (i < list.size() - 1) {
            x.open("nextNewsInfo").leaf("newsID", list.get(i + 1)[0]).leaf("newsName", list.get(i + 1)[2]).close("nextNewsInfo");
        }
        x.open("newsInfo").leaf("newsName", list.get(i)[2]).leaf("content", list.get(i)[3]).close("newsInfo");
        return OK;
    }

    private static int indexOf(List<String[]> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)[0].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- bookshelf

    private int bookUpdateList(Xml x) {
        x.leaf("totalRecordCount", u.prebook.size());
        for (Store.Book b : page(booksOf(u.prebook), num("start", 1), num("count", 20))) {
            x.open("ContentInfo").leaf("contentID", b.id).leaf("contentName", b.name).close("ContentInfo");
        }
        return OK;
    }

    private int favorites(Xml x) {
        x.leaf("totalRecordCount", u.favs.size());
        for (Store.Book b : page(booksOf(u.favs), num("start", 1), num("count", 10))) {
            x.open("ContentInfo").leaf("contentID", b.id).leaf("contentType", 1).leaf("contentName", b.name)
                    .leaf("authorName", st.authors.get(b.authorId)[1]).close("ContentInfo");
        }
        return OK;
    }

    private int deleteBookmark() {
        String id = need("bookmarkId");
        for (List<Store.Mark> list : Arrays.asList(u.history, u.marks)) {
            for (Iterator<Store.Mark> it = list.iterator(); it.hasNext(); ) {
                if (it.next().id.equals(id)) {
                    it.remove();
                    return OK;
                }
            }
        }
        throw new Fail(NOT_FOUND, null);
    }

    private int bookmarks(Xml x) {
        String sys = Xml.inner(body, "SystemBookmark"), mine = Xml.inner(body, "UserBookmark");
        if (sys == null && mine == null) {
            sys = mine = "";
        }
        if (sys != null) {
            x.open("GetSystemBookmarkRsp").leaf("totalRecordCount", u.history.size());
            for (Store.Mark m : page(u.history, toInt(Xml.tag(sys, "start"), 1), toInt(Xml.tag(sys, "count"), 10))) {
                bookmarkEntry(x, Arrays.asList(m));
            }
            x.close("GetSystemBookmarkRsp");
        }
        if (mine != null) {
            x.open("GetUserBookmarkRsp").leaf("totalRecordCount", u.marks.size());
            List<Store.Mark> group = new ArrayList<>();
            for (Store.Mark m : page(u.marks, toInt(Xml.tag(mine, "start"), 1), toInt(Xml.tag(mine, "count"), 10))) {
                if (!group.isEmpty() && !group.get(0).book.equals(m.book)) {
                    bookmarkEntry(x, group);
                    group = new ArrayList<>();
                }
                group.add(m);
            }
            if (!group.isEmpty()) {
                bookmarkEntry(x, group);
            }
            x.close("GetUserBookmarkRsp");
        }
        return OK;
    }

    private void bookmarkEntry(Xml x, List<Store.Mark> marks) {
        Store.Book b = st.books.get(marks.get(0).book);
        x.open("ContentInfo").leaf("contentID", b.id).leaf("contentType", 1).leaf("contentName", b.name)
                .leaf("isUpdate", u.prebook.contains(b.id) ? 1 : 0);
        for (Store.Mark m : marks) {
            x.open("Bookmark").leaf("bookmarkID", m.id).leaf("chapterID", m.chapter)
                    .leaf("chapterName", b.chapter(m.chapter).name).leaf("position", m.pos).close("Bookmark");
        }
        x.close("ContentInfo");
    }

    private int subscriptions(Xml x) {
        String sub = Xml.inner(body, "Subscription"), pkgs = Xml.inner(body, "CatalogSubscription");
        if (sub == null && pkgs == null) {
            sub = pkgs = "";
        }
        if (sub != null) {
            x.open("SubscriptionList").leaf("totalRecordCount", u.orders.size());
            for (String[] o : page(u.orders, toInt(Xml.tag(sub, "start"), 1), toInt(Xml.tag(sub, "count"), 20))) {
                Store.Book b = st.books.get(o[0]);
                x.open("ContentInfo").leaf("contentType", 1).leaf("contentID", b.id).leaf("contentName", b.name)
                        .leaf("chapterID", o[1]).leaf("authorName", st.authors.get(b.authorId)[1]).close("ContentInfo");
            }
            x.close("SubscriptionList");
        }
        if (pkgs != null) {
            x.open("CatalogSubscriptionList").leaf("totalRecordCount", u.packages.size());
            for (String id : u.packages) {
                x.open("CatalogInfo").leaf("catalogID", id).leaf("catalogName", st.cats.get(id).name).close("CatalogInfo");
            }
            x.close("CatalogSubscriptionList");
        }
        return OK;
    }

    // ---------------------------------------------------------------- rankings, search, authors

    private List<Store.Book> ranked(final String kind, final String period, String catalogId) {
        Store.Cat c = catalogId == null ? null : st.cats.get(catalogId);
        List<Store.Book> list = new ArrayList<>(c == null ? st.books.values() : booksOf(c.books));
        list.sort((a, b) -> Long.compare(rankValue(b, kind, period), rankValue(a, kind, period)));
        return list;
    }

    /** Rank value by kind (click, comment = people who commented or voted, rise) and period (2 week, 3 month, 4 total). */
    private long rankValue(Store.Book b, String kind, String period) {
        long base = "comment".equals(kind) ? (commentsOf(b.id).size() + 1) * (long) b.fav
                : "rise".equals(kind) ? b.flower * 13L + b.fav : b.click;
        int div = "2".equals(period) ? 20 : "3".equals(period) ? 5 : 1;
        return base / div + Math.abs((b.id + kind + period).hashCode()) % 50;
    }

    private static String rankType(String kind) {
        return "comment".equals(kind) ? "1" : "rise".equals(kind) ? "9" : null;
    }

    private int rank(Xml x) {
        String type = q.get("rankType");
        String kind = "1".equals(type) ? "comment" : "9".equals(type) ? "rise" : "click";
        String period = q.containsKey("rankTime") ? q.get("rankTime") : "4";
        List<Store.Book> list = ranked(kind, period, q.get("catalogId"));
        x.open("GetSpecifiedRankRsp").leaf("totalRecordCount", list.size());
        for (Store.Book b : page(list, num("start", 1), num("count", 20))) {
            Store.Cat c = st.cats.get(b.catId);
            x.open("RankContent").leaf("contentID", b.id).leaf("contentName", b.name)
                    .leaf("rankValue", rankValue(b, kind, period)).leaf("catalogID", c.id).leaf("catalogName", c.name);
            List<Store.Comment> cs = commentsOf(b.id);
            if ("comment".equals(kind) && !cs.isEmpty()) {
                x.leaf("fromUser", cs.get(0).from).leaf("content", cs.get(0).content);
            }
            x.close("RankContent");
        }
        x.close("GetSpecifiedRankRsp");
        return OK;
    }

    private int hotSearch(Xml x) {
        x.open("TopContent");
        for (Store.Book b : page(ranked("click", "4", null), 1, 10)) {
            x.open("ContentInfo").leaf("contentID", b.id).leaf("contentName", b.name).close("ContentInfo");
        }
        x.close("TopContent").open("HotContentSearch");
        for (String k : st.keywords) {
            x.leaf("searchContent", k);
        }
        x.close("HotContentSearch").open("HotAuthorSearch");
        List<String[]> authors = new ArrayList<>(st.authors.values());
        authors.sort((a, b) -> Long.compare(clicks(b[0]), clicks(a[0])));
        for (String[] a : page(authors, 1, 5)) {
            x.leaf("searchContent", a[1]);
        }
        x.close("HotAuthorSearch");
        return OK;
    }

    private long clicks(String authorId) {
        long n = 0;
        for (Store.Book b : st.books.values()) {
            if (b.authorId.equals(authorId)) {
                n += b.click;
            }
        }
        return n;
    }

    /**
     * searchType 2 matches the author's name, 6 (the general search) the book's or the author's name, any other
     * type the book's name; catalogID narrows to a catalogue.
     */
    private int search(Xml x) {
        String key = Xml.tag(body, "searchContent");
        if (key == null || key.trim().isEmpty()) {
            throw new Fail(BAD_REQUEST, null);
        }
        key = key.trim().toLowerCase();
        String type = Xml.tag(body, "searchType");
        Store.Cat c = st.cats.get(String.valueOf(Xml.tag(body, "catalogID")));
        List<Store.Book> hits = new ArrayList<>();
        for (Store.Book b : st.books.values()) {
            boolean byName = !"2".equals(type) && b.name.toLowerCase().contains(key);
            boolean byAuthor = ("2".equals(type) || "6".equals(type))
                    && st.authors.get(b.authorId)[1].toLowerCase().contains(key);
            if ((byName || byAuthor) && (c == null || c.books.contains(b.id))) {
                hits.add(b);
            }
        }
        x.leaf("totalRecordCount", hits.size());
        for (Store.Book b : page(hits, toInt(Xml.tag(body, "start"), 1), toInt(Xml.tag(body, "count"), 20))) {
            x.open("ContentInfo").leaf("contentID", b.id).leaf("name", b.name).leaf("authorID", b.authorId)
                    .leaf("authorName", st.authors.get(b.authorId)[1]).leaf("description", b.desc).close("ContentInfo");
        }
        return OK;
    }

    private int authorInfo(Xml x) {
        String[] a = st.authors.get(need("authorId"));
        if (a == null) {
            throw new Fail(NOT_FOUND, null);
        }
        List<Store.Book> works = new ArrayList<>();
        for (Store.Book b : st.books.values()) {
            if (b.authorId.equals(a[0])) {
                works.add(b);
            }
        }
        x.leaf("authorID", a[0]).leaf("authorName", a[1]).open("PropertyList").open("Property")
                .leaf("propertyName", "简介").leaf("propertyValue", a[2]).close("Property").close("PropertyList")
                .leaf("totalRecordCount", works.size()).open("ContentInfoList");
        for (Store.Book b : page(works, num("start", 1), num("count", 10))) {
            x.open("ContentInfo").leaf("contentID", b.id).leaf("contentName", b.name).close("ContentInfo");
        }
        x.close("ContentInfoList");
        return OK;
    }

    // ---------------------------------------------------------------- comments

    /** A book's comments: pinned first, then newest first. */
    private List<Store.Comment> commentsOf(String bookId) {
        List<Store.Comment> out = new ArrayList<>();
        for (Store.Comment c : st.comments) {
            if (c.book.equals(bookId)) {
                out.add(c);
            }
        }
        out.sort((a, b) -> a.top != b.top ? (a.top ? -1 : 1) : a.time.equals(b.time) ? b.order - a.order : b.time.compareTo(a.time));
        return out;
    }

    private int comments(Xml x) {
        List<Store.Comment> list = commentsOf(book(need("contentId")).id);
        x.leaf("totalRecordCount", list.size());
        for (Store.Comment c : page(list, num("start", 1), num("count", 15))) {
            x.open("Comment").leaf("commentID", c.id).leaf("fromUser", c.from).leaf("time", c.time)
                    .leaf("content", c.content).leaf("flowerValue", c.flower).leaf("eggValue", c.egg)
                    .leaf("order", c.order).leaf("isTop", c.top ? 1 : 0).leaf("isCream", c.cream ? 1 : 0)
                    .leaf("isReplyAllowed", 1).leaf("commentType", c.type).close("Comment");
        }
        return OK;
    }

    private int commentVote(Xml x) {
        String id = need("commentId");
        Store.Comment c = null;
        for (Store.Comment o : st.comments) {
            if (o.id.equals(id)) {
                c = o;
            }
        }
        if (c == null) {
            throw new Fail(NOT_FOUND, null);
        }
        int code = OK;
        if (!u.votes.add(c.id)) {
            code = VOTED;
        } else if ("2".equals(q.get("vote"))) {
            c.egg++;
        } else {
            c.flower++;
        }
        x.leaf("flowerValue", c.flower).leaf("eggValue", c.egg);
        return code;
    }

    private int submitComment() {
        Store.Book b = book(Xml.tag(body, "contentID"));
        String text = Xml.tag(body, "comment");
        if (text == null || text.trim().isEmpty()) {
            throw new Fail(BAD_REQUEST, null);
        }
        Store.Comment c = new Store.Comment();
        c.id = String.valueOf(9001 + st.comments.size());
        c.book = b.id;
        c.from = u.id;
        c.time = time("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
        c.content = text.trim();
        c.order = commentsOf(b.id).size() + 1;
        if ("2".equals(Xml.tag(body, "commentType"))) {
            c.type = "2";
            for (Store.Comment o : st.comments) {
                if (o.id.equals(Xml.tag(body, "srcCommentID"))) {
                    c.content = "回复" + o.order + "楼:" + c.content;
                }
            }
        }
        st.comments.add(c);
        return OK;
    }

    // ---------------------------------------------------------------- messages, gifts, spending

    private int unread() {
        int n = 0;
        for (Store.Msg m : u.msgs) {
            if (!m.read) {
                n++;
            }
        }
        return n;
    }

    private Store.Msg msg(String id) {
        for (Store.Msg m : u.msgs) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        throw new Fail(NOT_FOUND, null);
    }

    private int messages(Xml x) {
        List<Store.Msg> list = new ArrayList<>(u.msgs);
        list.sort((a, b) -> Long.compare(b.time, a.time));
        x.leaf("totalRecordCount", list.size()).leaf("unreadRecordCount", unread()).open("MessageList");
        for (Store.Msg m : page(list, num("start", 1), num("count", 20))) {
            Store.Book b = st.books.get(m.book);
            int at = m.text.indexOf("{book}");
            String before = at < 0 ? m.text : m.text.substring(0, at), after = at < 0 ? "" : m.text.substring(at + 6);
            String content = "<m>" + Xml.esc(before) + "<content contentid=\"" + b.id + "\">" + Xml.esc(b.name)
                    + "</content>" + Xml.esc(after) + (m.leave == null ? "" : "<leaveWord>" + Xml.esc(m.leave) + "</leaveWord>") + "</m>";
            x.open("Message").leaf("messageID", m.id).leaf("messageType", m.type).leaf("isRead", m.read)
                    .leaf("fromUser", m.from).leaf("fromUserName", m.fromName)
                    .leaf("time", time("yyyy-MM-dd HH:mm:ss", m.time)).leaf("content", content).close("Message");
        }
        x.close("MessageList");
        return OK;
    }

    private int deleteMessage(Xml x) {
        for (String id : Xml.all(body, "messageID")) {
            u.msgs.remove(msg(Xml.unescape(id.trim())));
        }
        return messages(x);
    }

    private void message(Store.User to, int type, String from, String book, String text, String leave) {
        Store.Msg m = new Store.Msg();
        m.id = to.next("m");
        m.type = type;
        m.from = from;
        m.fromName = from;
        m.book = book;
        m.text = text;
        m.leave = leave == null || leave.trim().isEmpty() ? null : leave.trim();
        m.time = System.currentTimeMillis();
        to.msgs.add(m);
    }

    private int presentList(Xml x) {
        String given = Xml.inner(body, "PresentBooks"), got = Xml.inner(body, "AcceptBooks");
        if (given == null && got == null) {
            given = got = "";
        }
        if (given != null) {
            gifts(x, "GetPresentBooksRsp", "PresentBookList", "PresentBookInfo", u.given, given);
        }
        if (got != null) {
            gifts(x, "GetAcceptBooksRsp", "AcceptBookList", "AcceptBookInfo", u.got, got);
        }
        return OK;
    }

    private void gifts(Xml x, String rsp, String list, String info, List<String[]> all, String paging) {
        List<String[]> sorted = new ArrayList<>(all);
        sorted.sort((a, b) -> Long.compare(Long.parseLong(b[2]), Long.parseLong(a[2])));
        x.open(rsp).leaf("totalRecordCount", sorted.size()).open(list);
        for (String[] g : page(sorted, toInt(Xml.tag(paging, "start"), 1), toInt(Xml.tag(paging, "count"), 10))) {
            x.open(info).leaf("contentId", g[0]).leaf("contentName", st.books.get(g[0]).name).leaf("phone", g[1])
                    .leaf("time", time("yyyy-MM-dd HH:mm", Long.parseLong(g[2]))).close(info);
        }
        x.close(list).close(rsp);
    }

    /** The records between begintime and endtime (yyyyMMdd, both days included), newest first. */
    private int consumeHistory(Xml x) {
        String from = q.containsKey("begintime") ? q.get("begintime") : "00000000";
        String to = q.containsKey("endtime") ? q.get("endtime") : "99999999";
        List<Store.Spent> list = new ArrayList<>();
        int fee = 0, coupon = 0;
        for (Store.Spent s : u.spent) {
            String day = time("yyyyMMdd", s.time);
            if (day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                list.add(s);
                fee += s.fee;
                coupon += s.coupon;
            }
        }
        list.sort((a, b) -> Long.compare(b.time, a.time));
        x.open("GetConsumeHistoryListRsp").leaf("couponInfo", "您当前的阅读券余额为" + yuan(u.coupon) + "。")
                .leaf("totalFee", fee).leaf("totalCouponFee", coupon).leaf("totalRecordCount", list.size())
                .open("ConsumeRecordList");
        for (Store.Spent s : page(list, num("start", 1), num("count", 10))) {
            x.open("ConsumeRecord").leaf("chargeMode", s.mode).leaf("contentName", s.name).leaf("fee", s.fee)
                    .leaf("couponFee", s.coupon).leaf("time", time("MM-dd HH:mm", s.time)).close("ConsumeRecord");
        }
        x.close("ConsumeRecordList").close("GetConsumeHistoryListRsp");
        return OK;
    }

    // ---------------------------------------------------------------- feedback, recommending, gifts

    private int feedback() {
        String text = Xml.tag(body, "content");
        if (text == null || text.trim().isEmpty()) {
            throw new Fail(BAD_REQUEST, null);
        }
        return OK;
    }

    /** Recommends the client or a book to a phone number; a user of this server with that id gets a message. */
    private int recommend(boolean book) {
        String req = Xml.inner(body, book ? "RecommendedContentReq" : "RecommendedServiceReq");
        String phone = Xml.tag(req, "msisdn"), text = Xml.tag(req, "message");
        Store.Book b = book ? book(Xml.tag(req, "contentID")) : null;
        if (phone == null || !phone.trim().matches("1\\d{10}")) {
            throw new Fail(BAD_PHONE, null);
        }
        Store.User to = users.get(phone.trim());
        if (b != null && to != null) {
            message(to, 9, u.id, b.id, "您的好友" + u.id + "向您推荐了{book},快去看看吧。", text);
        }
        return OK;
    }

    private int presentInfo(Xml x) {
        Store.Book b = book(need("contentId"));
        if (b.charge != 1) {
            throw new Fail(GIFT_FAILED, new Xml().leaf("description", "《" + b.name + "》" + (b.charge == 0
                    ? "是免费图书,无需赠送。" : "按章计费,暂不支持赠送。")));
        }
        x.leaf("description", "将《" + b.name + "》赠送给好友,资费" + yuan(b.price) + ",由您支付。请输入好友的手机号码和留言:");
        return OK;
    }

    private int presentBook(Xml x) {
        Store.Book b = book(Xml.tag(body, "contentId"));
        String phone = Xml.tag(body, "msisdn");
        String text = Xml.tag(body, "message");
        String error = b.charge != 1 ? "《" + b.name + "》暂不支持赠送。"
                : phone == null || !phone.trim().matches("1\\d{10}") ? "请输入正确的手机号码。"
                : !ContentServer.paid ? "赠送失败:话费余额不足,请充值后再试。" : null;
        if (error != null) {
            throw new Fail(GIFT_FAILED, new Xml().leaf("description", error));
        }
        phone = phone.trim();
        long now = System.currentTimeMillis();
        u.given.add(new String[]{b.id, phone, String.valueOf(now)});
        spend(15, "赠送《" + b.name + "》", b.price);
        message(u, 4, u.id, b.id, "您已将{book}赠送给好友" + phone + "。", text);
        Store.User to = users.get(phone);
        if (to != null) {
            to.got.add(new String[]{b.id, u.id, String.valueOf(now)});
            to.owned.add("B:" + b.id);
            message(to, 3, u.id, b.id, "您的好友" + u.id + "赠送给您{book},快去阅读吧。", text);
        }
        x.leaf("description", "您已成功将《" + b.name + "》赠送给" + phone + ",资费" + yuan(b.price) + "。");
        return OK;
    }

    // ---------------------------------------------------------------- helpers

    private String need(String name) {
        String v = q.get(name);
        if (v == null || v.isEmpty()) {
            throw new Fail(BAD_REQUEST, null);
        }
        return v;
    }

    private int num(String name, int def) {
        return toInt(q.get(name), def);
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Store.Book book(String id) {
        Store.Book b = id == null ? null : st.books.get(id.trim());
        if (b == null) {
            throw new Fail(id == null ? BAD_REQUEST : NOT_FOUND, null);
        }
        return b;
    }

    private static Store.Chapter chapter(Store.Book b, String id) {
        Store.Chapter c = id == null ? null : b.chapter(id.trim());
        if (c == null) {
            throw new Fail(NOT_FOUND, null);
        }
        return c;
    }

    private List<Store.Book> booksOf(List<String> ids) {
        List<Store.Book> out = new ArrayList<>();
        for (String id : ids) {
            if (st.books.containsKey(id)) {
                out.add(st.books.get(id));
            }
        }
        return out;
    }

    private List<Store.Book> latest() {
        List<Store.Book> list = new ArrayList<>(st.books.values());
        list.sort((a, b) -> Integer.compare(a.daysAgo, b.daysAgo));
        return list;
    }

    private boolean isNew(Store.Book b) {
        return latest().indexOf(b) < 3;
    }

    private long updated(Store.Book b) {
        return st.started - b.daysAgo * Store.DAY;
    }

    /** The other books of b's series, the newest first. */
    private List<Store.Book> series(Store.Book b) {
        List<Store.Book> out = new ArrayList<>();
        for (Store.Book o : latest()) {
            if (!b.series.isEmpty() && b.series.equals(o.series) && o != b) {
                out.add(o);
            }
        }
        return out;
    }

    private static Store.Mark find(List<Store.Mark> list, String book, String chapter) {
        for (Store.Mark m : list) {
            if (m.book.equals(book) && (chapter == null || chapter.equals(m.chapter))) {
                return m;
            }
        }
        return null;
    }

    private static String chargeDesc(Store.Book b) {
        return b.charge == 0 ? "免费" : b.charge == 1 ? yuan(b.price) + "/本" : yuan(b.price) + "/章";
    }

    static String yuan(int fen) {
        return fen / 100 + "." + (fen % 100 < 10 ? "0" : "") + fen % 100 + "元";
    }

    private static String time(String pattern, long t) {
        return new SimpleDateFormat(pattern).format(new Date(t));
    }

    private static <T> List<T> page(List<T> all, int start, int count) {
        int from = Math.max(1, start) - 1;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return all.subList(from, count <= 0 ? all.size() : Math.min(all.size(), from + count));
    }
}
