// Replacement for the content server (billing: a stand-in that answers unpaid; sign-in: a plain stand-in).
package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The content server replacement's catalogue, read from one small UTF-8 data
 * file (the line formats are described at the top of stubs/content.txt), and each user's state,
 * kept in memory for the life of the server.
 */
final class Store {
    static final long DAY = 24L * 3600 * 1000;

    static final class Book {
        String id, name, authorId, catId, series, recommend, desc, longDesc;
        int charge, free, price, mark, click, fav, flower, daysAgo;
        boolean finished;
        final List<Chapter> chapters = new ArrayList<>();
        final List<String[]> volumes = new ArrayList<>(); // {name, price in fen}

        int words() {
            int n = 0;
            for (Chapter c : chapters) {
                for (String p : c.paras) {
                    n += p.length();
                }
            }
            return n;
        }

        Chapter chapter(String id) {
            for (Chapter c : chapters) {
                if (c.id.equals(id)) {
                    return c;
                }
            }
            return null;
        }

        String volumeName(int vol) {
            return vol <= volumes.size() ? volumes.get(vol - 1)[0] : "正文";
        }

        int volumePrice(int vol) {
            return Integer.parseInt(volumes.get(vol - 1)[1]);
        }

        String fascicleId(int vol) {
            return volumes.size() > 1 ? "F" + id + "-" + vol : null;
        }
    }

    static final class Chapter {
        String id, name;
        Book book;
        int no, vol;
        List<String> paras;
        final List<List<String>> pages = new ArrayList<>();
        int[] offsets;

        /** Packs the paragraphs into pages of about size characters; long paragraphs are cut at sentence ends. */
        void paginate(int size) {
            List<String> pieces = new ArrayList<>();
            for (String p : paras) {
                while (p.length() > size) {
                    int cut = -1;
                    for (int i = size; i >= size / 2 && cut < 0; i--) {
                        if ("。！？；".indexOf(p.charAt(i - 1)) >= 0) {
                            cut = i;
                        }
                    }
                    if (cut < 0) {
                        cut = size;
                    }
                    pieces.add(p.substring(0, cut));
                    p = p.substring(cut);
                }
                if (!p.isEmpty()) {
                    pieces.add(p);
                }
            }
            List<String> page = new ArrayList<>();
            int len = 0;
            for (String piece : pieces) {
                if (len > 0 && len + piece.length() > size) {
                    pages.add(page);
                    page = new ArrayList<>();
                    len = 0;
                }
                page.add(piece);
                len += piece.length();
            }
            pages.add(page);
            // Each page starts where the text shown on the previous one (its title line included) ends.
            offsets = new int[pages.size()];
            int off = 0;
            for (int i = 0; i < pages.size(); i++) {
                offsets[i] = off;
                off += name.length();
                for (String s : pages.get(i)) {
                    off += s.length();
                }
            }
        }
    }

    static final class Cat {
        String id, name, desc;
        int type, price;
        final List<String> books = new ArrayList<>();

        boolean isPackage() {
            return type == 3 || type == 4 || type == 6;
        }
    }

    static final class Block {
        String id, owner, page, name, source;
        int type, show;
    }

    static final class Comment {
        String id, book, from, time, content, type = "1";
        int flower, egg, order;
        boolean top, cream;
    }

    static final class Mark {
        String id, book, chapter;
        int pos;
    }

    static final class Msg {
        String id, from, fromName, book, text, leave;
        int type;
        long time;
        boolean read;
    }

    static final class Spent {
        long time;
        int mode, fee, coupon;
        String name;
    }

    static final class User {
        final String id;
        String pageId, updateType = "1";
        int coupon, serial;
        final List<Mark> history = new ArrayList<>(), marks = new ArrayList<>();
        final List<String> favs = new ArrayList<>(), prebook = new ArrayList<>(), packages = new ArrayList<>();
        final Set<String> owned = new HashSet<>(), votes = new HashSet<>();
        final List<String[]> orders = new ArrayList<>(); // {bookId, chapterId}, newest first
        final List<String[]> given = new ArrayList<>(), got = new ArrayList<>(); // {bookId, phone, time}
        final List<Msg> msgs = new ArrayList<>();
        final List<Spent> spent = new ArrayList<>();

        User(String id) {
            this.id = id;
        }

        String next(String prefix) {
            return prefix + (++serial);
        }
    }

    final Map<String, String> settings = new HashMap<>();
    final List<String[]> pages = new ArrayList<>(), ads = new ArrayList<>(), hotwords = new ArrayList<>();
    final List<String[]> news = new ArrayList<>(), msgSeeds = new ArrayList<>(), giftSeeds = new ArrayList<>();
    final List<String[]> spentSeeds = new ArrayList<>();
    final List<String> keywords = new ArrayList<>(), ownSeeds = new ArrayList<>(), preSeeds = new ArrayList<>();
    final Map<String, String[]> authors = new LinkedHashMap<>(); // id -> {id, name, intro}
    final Map<String, Cat> cats = new LinkedHashMap<>();
    final Map<String, Book> books = new LinkedHashMap<>();
    final List<Block> blocks = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();
    final long started = System.currentTimeMillis();
    int pageSize = 90;

    Store(File file) throws IOException {
        List<String[]> catLines = new ArrayList<>();
        for (String raw : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String line = raw.replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "set": settings.put(f[1], f[2]); break;
                case "page": pages.add(new String[]{f[1], f[2]}); break;
                case "ad": ads.add(new String[]{f[1], f[2]}); break;
                case "author": authors.put(f[1], new String[]{f[1], f[2], f[3]}); break;
                case "cat": catLines.add(f); break;
                case "book": addBook(f); break;
                case "vol": books.get(f[1]).volumes.add(new String[]{f[2], f[3]}); break;
                case "ch": addChapter(f); break;
                case "block": addBlock(f); break;
                case "hot": hotwords.add(new String[]{f[1], f[2], f[3], f[4]}); break;
                case "kw": keywords.add(f[1]); break;
                case "news": news.add(new String[]{f[1], f[2], f[3], f[4]}); break;
                case "cm": addComment(f); break;
                case "msg": msgSeeds.add(f); break;
                case "gift": giftSeeds.add(f); break;
                case "spent": spentSeeds.add(f); break;
                case "own": ownSeeds.add(f[1]); break;
                case "pre": preSeeds.add(f[1]); break;
                default: throw new IOException("unknown line in " + file + ": " + line);
            }
        }
        if (settings.containsKey("pageSize")) {
            pageSize = Integer.parseInt(settings.get("pageSize"));
        }
        for (String[] f : catLines) {
            Cat c = new Cat();
            c.id = f[1];
            c.name = f[2];
            c.type = Integer.parseInt(f[3]);
            c.price = Integer.parseInt(f[4]);
            if (!f[5].isEmpty()) {
                c.books.addAll(Arrays.asList(f[5].split(",")));
            }
            for (Book b : books.values()) {
                if (b.catId.equals(c.id) && !c.books.contains(b.id)) {
                    c.books.add(b.id);
                }
            }
            c.desc = f[6];
            cats.put(c.id, c);
        }
        for (Book b : books.values()) {
            for (Chapter c : b.chapters) {
                c.paginate(pageSize);
            }
        }
    }

    private void addBook(String[] f) {
        Book b = new Book();
        b.id = f[1];
        b.name = f[2];
        b.authorId = f[3];
        b.catId = f[4];
        b.charge = Integer.parseInt(f[5]);
        b.free = Integer.parseInt(f[6]);
        b.price = Integer.parseInt(f[7]);
        b.finished = "1".equals(f[8]);
        b.mark = Integer.parseInt(f[9]);
        b.click = Integer.parseInt(f[10]);
        b.fav = Integer.parseInt(f[11]);
        b.flower = Integer.parseInt(f[12]);
        b.series = f[13];
        b.daysAgo = Integer.parseInt(f[14]);
        b.recommend = f[15].isEmpty() ? null : f[15];
        b.desc = f[16];
        b.longDesc = f[17];
        books.put(b.id, b);
    }

    private void addChapter(String[] f) {
        Book b = books.get(f[1]);
        Chapter c = new Chapter();
        c.book = b;
        c.no = b.chapters.size() + 1;
        c.id = String.valueOf(Integer.parseInt(b.id) * 100 + c.no);
        c.vol = Integer.parseInt(f[2]);
        c.name = f[3];
        c.paras = Arrays.asList(f[4].split("\\^"));
        b.chapters.add(c);
    }

    private void addBlock(String[] f) {
        Block k = new Block();
        k.id = f[1];
        k.owner = f[2];
        k.page = f[3];
        k.name = f[4];
        k.type = Integer.parseInt(f[5]);
        k.show = Integer.parseInt(f[6]);
        k.source = f[7];
        blocks.add(k);
    }

    private void addComment(String[] f) {
        Comment c = new Comment();
        c.id = String.valueOf(9001 + comments.size());
        c.book = f[1];
        c.from = f[2];
        c.time = f[3];
        c.flower = Integer.parseInt(f[4]);
        c.egg = Integer.parseInt(f[5]);
        c.top = "1".equals(f[6]);
        c.cream = "1".equals(f[7]);
        c.content = f[8];
        int order = 1;
        for (Comment o : comments) {
            if (o.book.equals(c.book)) {
                order++;
            }
        }
        c.order = order;
        comments.add(c);
    }

    /** A new user gets the seeded history of the data file, dated relative to now. */
    User newUser(String id) {
        long now = System.currentTimeMillis();
        User u = new User(id);
        u.coupon = Integer.parseInt(settings.getOrDefault("coupon", "0"));
        u.packages.addAll(ownSeeds);
        u.prebook.addAll(preSeeds);
        int i = 0;
        for (String[] f : msgSeeds) { // msg|type|fromUser|fromName|daysAgo|bookId|text|leaveWord
            Msg m = new Msg();
            m.id = u.next("m");
            m.type = Integer.parseInt(f[1]);
            m.from = f[2];
            m.fromName = f[3];
            m.time = now - Integer.parseInt(f[4]) * DAY - (++i) * 3600_000L;
            m.book = f[5];
            m.text = f[6];
            m.leave = f[7].isEmpty() ? null : f[7];
            u.msgs.add(m);
        }
        for (String[] f : giftSeeds) { // gift|in or out|bookId|phone|daysAgo
            String[] g = {f[2], f[3], String.valueOf(now - Integer.parseInt(f[4]) * DAY - 7200_000L)};
            if ("in".equals(f[1])) {
                u.got.add(g);
                u.owned.add("B:" + g[0]);
            } else {
                u.given.add(g);
                Spent s = new Spent();
                s.time = Long.parseLong(g[2]);
                s.mode = 15;
                s.name = "赠送《" + books.get(g[0]).name + "》";
                s.fee = books.get(g[0]).price;
                u.spent.add(s);
            }
        }
        for (String[] f : spentSeeds) { // spent|monthsAgo|day|HH:mm|mode|name|fee|couponFee
            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, -Integer.parseInt(f[1]));
            c.set(Calendar.DAY_OF_MONTH, Math.min(Integer.parseInt(f[2]), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
            String[] hm = f[3].split(":");
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
            Spent s = new Spent();
            s.time = Math.min(c.getTimeInMillis(), now - 3600_000L);
            s.mode = Integer.parseInt(f[4]);
            s.name = f[5];
            s.fee = Integer.parseInt(f[6]);
            s.coupon = Integer.parseInt(f[7]);
            u.spent.add(s);
        }
        return u;
    }
}
