package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 16-21: a book's detail page, its description, favourites, flowers, update notices and the author page. */
public class BookDetailTest {

	@BeforeClass
	public static void begin() throws Exception {
		startAndChooseLayout();
	}

	@Before
	public void home() throws Exception {
		settle();
		for (int i = 0; i < 4 && topType() != 0; i++) {
			key(i < 2 ? '0' : RIGHT_SOFT);
		}
		assertEquals("busy " + get(call(cls("GameCanvas"), "getInstance"), "busy"), 0, topType());
	}

	/** Job 16: rating stars, counts, cover, author, latest chapter, chapter, comment and same-series rows. */
	@Test
	public void detailPageShowsTheBookAsTheServerKeepsIt() throws Exception {
		open("星海拾光");
		assertEquals(15, topType());
		Object book = book("1006");
		assertNotNull(get(item(0), "icon")); // the cover fetched from smallLogo
		assertEquals("5 full", stars()); // mark 9: rounds up to five stars
		assertEquals(String.valueOf(get(book, "click")), text(7));
		assertEquals(String.valueOf(get(book, "fav")), text(9));
		assertEquals(String.valueOf(get(book, "flower")), text(11));
		assertEquals("陈远舟", text(16 + 1)); // after 预订更新 and [作者]
		String s = screen();
		for (String part : new String[] { "[状态] 本书连载中", "[资费] 免费", "最新章节\n 第三章 空白区域", "目录\n 第一章 信号",
				" 1楼 硬核又浪漫", "同系列\n 有4010人已看过第七颗卫星" }) {
			assertTrue(part, s.contains(part));
		}
		open("第七颗卫星"); // the same-series row
		assertEquals("第七颗卫星", get(top(), "title"));
		assertEquals("4 full 1 null", stars()); // mark 7

		home();
		open("春日来信");
		open("苏晚晴");
		open("海棠依旧"); // a charged book without comments
		s = screen();
		assertEquals("4 full 1 half", stars()); // mark 8
		assertTrue(s.contains("[资费] 1.50元/本，前1章免费"));
		assertTrue(s.contains("评论\n暂无评论,赶紧来抢个沙发吧!\n 写评论>>"));
		assertFalse(s.contains("预订更新")); // a finished book offers no update notice
		assertTrue(menuItems().contains("赠书"));
	}

	/** Job 17: [查看简介] shows the long description; back returns to the detail page. */
	@Test
	public void fullDescriptionOpensFromTheDetailPage() throws Exception {
		for (String[] b : new String[][] { { "春日来信", "1004" }, { "第七颗卫星", "1007" } }) {
			home();
			open(b[0]);
			open("[查看简介]");
			assertEquals(24, topType());
			assertTrue(screen().replace("\n", "").contains((String) get(book(b[1]), "longDesc")));
			key(RIGHT_SOFT);
			assertEquals(15, topType());
			assertEquals(b[0], get(top(), "title"));
		}
		open("[查看简介]");
		open("马上看书"); // the description page's own button to the chapter list
		assertEquals(26, topType());
		assertTrue(rows().contains("    第一章 多出来的卫星"));
	}

	/** Job 18: 收藏 adds the book to the favourites once, however often it is chosen. */
	@Test
	public void addToFavouritesCountsEachBookOnce() throws Exception {
		open("春日来信");
		int fav = (Integer) get(book("1004"), "fav");
		menu("收藏");
		assertEquals(String.valueOf(fav + 1), text(9));
		assertTrue(toast().contains("收藏成功"));
		menu("收藏"); // a second time: the server refuses it and the count stays
		assertTrue(toast().contains("该书已在您的收藏夹中"));
		assertEquals(String.valueOf(fav + 1), text(9));
		assertEquals(fav + 1, get(book("1004"), "fav"));
		home();
		open("城南小记");
		menu("收藏");
		assertEquals("[1013, 1004]", get(serverUser(), "favs").toString());
	}

	/** Job 19: 送花 from the detail page and from the chapter list. */
	@Test
	public void sendFlowersFromTheDetailPageAndTheChapterList() throws Exception {
		open("运河人家");
		int flowers = (Integer) get(book("1009"), "flower");
		menu("送花");
		menu("送花");
		assertEquals(String.valueOf(flowers + 2), text(11));
		assertEquals(flowers + 2, get(book("1009"), "flower"));
		assertTrue(toast().contains("送花成功"));
		home();
		open("青锋行·续");
		open("马上看书");
		flowers = (Integer) get(book("1002"), "flower");
		menu("送花");
		assertEquals(26, topType());
		assertEquals(flowers + 1, get(book("1002"), "flower"));
	}

	/** Job 20: pre-book and cancel update notices from the detail page, the bookshelf's 预订 tab and a message. */
	@Test
	public void preBookAndCancelUpdateNotices() throws Exception {
		open("星海拾光");
		open("预订更新");
		assertEquals("取消预订", text(15));
		assertTrue(toast().contains("您已成功预订《星海拾光》的更新提醒"));
		assertEquals("[1006, 1002]", get(serverUser(), "prebook").toString());
		open("取消预订");
		assertEquals("预订更新", text(15));
		assertEquals("[1002]", get(serverUser(), "prebook").toString());
		open("预订更新");

		home();
		key('5'); // the bookshelf
		for (int i = 0; i < 4 && !rows().contains("[取消预订]"); i++) {
			key('3'); // the next tab, up to 预订
		}
		String s = screen();
		assertTrue(s.contains("星海拾光") && s.contains("青锋行·续"));
		open("[取消预订]");
		assertTrue(toast().contains("取消预订更新成功"));
		assertEquals("[1002]", get(serverUser(), "prebook").toString());
		assertFalse(rows().contains("星海拾光"));

		home();
		key(RIGHT_SOFT); // the channel bar
		for (int i = 0; i < 4 && topType() != 3; i++) {
			key(RIGHT); // to 空间: the messages
		}
		open("您预订的");
		assertEquals(21, topType());
		open("取消预订");
		assertEquals("[]", get(serverUser(), "prebook").toString());
	}

	/** Job 21: the author link opens the author's name, intro and works; a work opens its detail page. */
	@Test
	public void authorPageListsTheWorks() throws Exception {
		open("春日来信");
		open("苏晚晴");
		assertEquals(32, topType());
		String s = screen();
		assertTrue(s.contains("[姓名]苏晚晴"));
		assertTrue(s.contains("[作品]\n春日来信") && s.contains("海棠依旧"));
		assertFalse(s.contains("更多>>")); // two works fit on the page
		open("海棠依旧");
		assertEquals("海棠依旧", get(top(), "title"));
		home();
		open("星海拾光");
		open("陈远舟");
		s = screen();
		assertTrue(s.contains("[作品]") && s.contains("星海拾光") && s.contains("第七颗卫星") && s.contains("光年笔记八"));
		assertFalse(s.contains("光年笔记九")); // the first 10 of 21 works, then 更多
		open("更多>>");
		assertEquals(33, topType());
		s = screen();
		assertTrue(s.contains("星海拾光") && s.contains("光年笔记十八") && s.contains("/ 2页"));
		assertFalse(s.contains("光年笔记十九"));
		key('9');
		s = rows();
		assertTrue(s.contains("光年笔记十九"));
		assertFalse(s.contains("星海拾光"));
		key('7');
		assertTrue(rows().contains("星海拾光"));
		open("光年笔记十八");
		assertEquals("光年笔记十八", get(top(), "title"));
	}

	// ---------------------------------------------------------------- helpers

	/** Waits until a long message's panel, which takes no keys, has gone. */
	static void settle() throws Exception {
		for (int i = 0; i < 60 && (Boolean) call(cls("Toast"), "isPanelShowing"); i++) {
			Thread.sleep(100);
		}
	}

	static Object book(String id) throws Exception {
		return ((Map<?, ?>) get(get(get(server, "portal"), "st"), "books")).get(id);
	}

	static Object item(int i) throws Exception {
		return ((Vector<?>) call(top(), "getItems")).get(i);
	}

	static String text(int i) throws Exception {
		return (String) get(item(i), "text");
	}

	/** The five stars after the cover, e.g. "4 full 1 half". */
	static String stars() throws Exception {
		StringBuilder sb = new StringBuilder();
		String last = null;
		int n = 0;
		for (int i = 1; i <= 6; i++) {
			String kind = i == 6 ? null : ((String[]) get(item(i), "iconSource"))[0].replaceAll("/star_|\\.png", "");
			if (last != null && !last.equals(kind)) {
				sb.append(sb.length() > 0 ? " " : "").append(n).append(' ').append(last);
				n = 0;
			}
			last = kind;
			n++;
		}
		return sb.toString();
	}

	/** The texts of the rows on the top panel, without the popups. */
	static String rows() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object o : (Vector<?>) call(top(), "getItems")) {
			if (o.getClass().getSimpleName().equals("MenuItem")) {
				sb.append(get(o, "text")).append('\n');
			}
		}
		return sb.toString();
	}

	static String toast() throws Exception {
		return get(cls("Toast"), "message") + "|" + get(cls("Toast"), "content");
	}

	static String menuItems() throws Exception {
		key(LEFT_SOFT);
		StringBuilder sb = new StringBuilder();
		for (Object o : items()) {
			sb.append(get(o, "text")).append(' ');
		}
		key(RIGHT_SOFT);
		return sb.toString();
	}

	static Object[] items() throws Exception {
		Object list = get(top(), "menu");
		return ((Object[][]) get(list, "pages"))[(Integer) get(list, "pageIndex")];
	}

	/** Opens the page menu and chooses the item labelled label by its digit. */
	static void menu(String label) throws Exception {
		key(LEFT_SOFT);
		Object[] items = items();
		for (int i = 0; i < items.length; i++) {
			if (label.equals(get(items[i], "text"))) {
				key('1' + i);
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}
}
