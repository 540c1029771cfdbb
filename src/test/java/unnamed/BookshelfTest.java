package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 34-37: the bookshelf, filled by what the user did in the reader and on the detail page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BookshelfTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startAndChooseLayout();
	}

	static List<?> kept(String name) throws Exception {
		return (List<?>) Emulator.get(Emulator.serverUser(), name);
	}

	/** Adds a reading-history entry for chapter 1 of each book, as the server keeps them. */
	@SuppressWarnings("unchecked")
	static void history(String... books) throws Exception {
		Constructor<?> c = Class.forName("stubs.Store$Mark").getDeclaredConstructor();
		c.setAccessible(true);
		for (String book : books) {
			Object mark = c.newInstance();
			for (String[] f : new String[][] { { "id", "x" + book }, { "book", book }, { "chapter", book + "01" } }) {
				java.lang.reflect.Field field = mark.getClass().getDeclaredField(f[0]);
				field.setAccessible(true);
				field.set(mark, f[1]);
			}
			((List<Object>) kept("history")).add(mark);
		}
	}

	/** Job 34: history, bookmarks, favourites, orders and pre-books, each from the server's record. */
	@Test
	@SuppressWarnings("unchecked")
	public void a_shelfShowsWhatTheUserDid() throws Exception {
		history("1009"); // read and kept before: 运河人家, left on its last page
		Object mark = kept("history").get(0);
		java.lang.reflect.Field pos = mark.getClass().getDeclaredField("pos");
		pos.setAccessible(true);
		pos.setInt(mark, 100);
		((List<Object>) kept("favs")).add("1009");
		Emulator.open("春日来信");
		Emulator.menu("收藏");
		Emulator.open("第二章 第三棵柳树");
		Emulator.open("下页");
		Emulator.menu("书签");
		assertEquals(2, kept("history").size());
		assertEquals(1, kept("marks").size());
		assertEquals(2, kept("favs").size());

		for (int i = 0; i < 100 && (Boolean) Emulator.call(Emulator.cls("Toast"), "isPanelShowing"); i++) {
			Thread.sleep(100); // the bookmark notice closes by itself and takes the keys till then
		}
		Emulator.key('5');
		assertEquals(1, Emulator.topType());
		String shown = Emulator.screen();
		assertTrue(shown.contains("最近阅读"));
		assertTrue(shown.contains("春日来信 第二章 第三棵柳树"));
		assertTrue(shown.contains("运河人家 第一章 船娘"));
		assertTrue(shown.contains("我的书签"));
		assertTrue(shown.contains("更多 >>"));
		Object shelf = Emulator.top();
		Emulator.key('5'); // already on the shelf's first tab: nothing reloads
		assertSame(shelf, Emulator.top());

		Emulator.key('3');
		shown = Emulator.screen();
		assertTrue(shown.contains("作者：苏晚晴"));
		assertTrue(shown.contains("作者：顾怀古"));
		Emulator.key('3');
		shown = Emulator.screen();
		assertTrue(shown.contains("暂无已订购书籍"));
		assertTrue(shown.contains("畅读包月"));
		Emulator.key('3');
		shown = Emulator.screen();
		assertTrue(shown.contains("青锋行·续"));
		assertTrue(shown.contains("[取消预订]"));
	}

	/** Job 35: the full history, bookmark and order lists, 10 (20 for orders) a page. */
	@Test
	@SuppressWarnings("unchecked")
	public void b_fullListsArePaged() throws Exception {
		history("1001", "1002", "1003", "1005", "1006", "1007", "1008", "1010", "1011", "1012");
		List<Object> orders = (List<Object>) kept("orders");
		orders.add(new String[] { "1013", "101301" });
		orders.add(new String[] { "1004", "100402" });
		Emulator.key('0', '3'); // back to the first tab, 书签
		Emulator.key(Emulator.DOWN);
		Emulator.open("更多 >>");
		assertEquals(36, Emulator.topType());
		String shown = Emulator.screen();
		assertTrue(shown.contains("最近阅读"));
		assertTrue(shown.contains("第二章 第三棵柳树"));
		assertTrue(shown.contains("第一章 大雾")); // the 10th of 12
		assertFalse(shown.contains("第一章 十二点整"));
		assertTrue(shown.contains("/ 2页"));
		Object first = Emulator.top();
		Emulator.key('7'); // no page before the first
		assertSame(first, Emulator.top());
		Emulator.key('9');
		shown = Emulator.screen();
		assertTrue(shown.contains("第一章 十二点整"));
		assertTrue(shown.contains("第一章 孤城"));
		assertFalse(shown.contains("第一章 大雾"));
		Emulator.key('7');
		assertTrue(Emulator.screen().contains("第一章 大雾"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(1, Emulator.topType());

		Emulator.focus("第二章 第三棵柳树");
		Emulator.open("更多 >>");
		assertEquals(36, Emulator.topType());
		assertTrue(Emulator.screen().contains("我的书签"));
		assertTrue(Emulator.focused().contains("u")); // the bookmark row (id u…)
		Emulator.key(Emulator.RIGHT_SOFT);

		Emulator.key('3', '3');
		assertTrue(Emulator.screen().contains("我的订购"));
		Emulator.open("更多 >>");
		assertEquals(36, Emulator.topType());
		shown = Emulator.screen();
		assertTrue(shown.contains("作者：林小满"));
		assertTrue(shown.contains("作者：苏晚晴"));
		Emulator.key(Emulator.RIGHT_SOFT);

		List<Object> favs = (List<Object>) kept("favs");
		favs.addAll(Arrays.asList("1001", "1002", "1003", "1005", "1006", "1007", "1008", "1010", "1011"));
		Emulator.key('1', '9'); // the second page of 收藏
		assertTrue(Emulator.screen().contains("午夜来电")); // the 11th
		Emulator.key('5'); // the tab bar still takes 5 after the page change
		assertTrue(Emulator.screen().contains("最近阅读"));
		favs.subList(2, favs.size()).clear();
		Emulator.key('3', '3');
	}

	/** Job 36: a shelf row opens the book at its saved chapter and position, else its chapter list. */
	@Test
	public void c_rowsOpenTheBookWhereItWasLeft() throws Exception {
		Emulator.key('0'); // the tab bar, above the rows
		Emulator.open("城南小记"); // ordered, never read: the chapter list
		assertEquals(26, Emulator.topType());
		assertTrue(Emulator.screen().contains("第一章 老街"));
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.open("春日来信"); // ordered and read: the reader at the saved place
		assertEquals(39, Emulator.topType());
		assertTrue(Emulator.screen().contains("2/3"));
		assertTrue(Emulator.screen().contains("每一封信都写给同一个人"));
		Emulator.key(Emulator.RIGHT_SOFT);

		Emulator.key('1', '1');
		Emulator.open("春日来信 第二章");
		assertEquals(39, Emulator.topType());
		assertTrue(Emulator.screen().contains("每一封信都写给同一个人"));
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.open("运河人家 第一章");
		assertEquals(39, Emulator.topType());
		assertTrue(Emulator.screen().contains("3/3"));
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.open("更多 >>");
		Emulator.open("第一章 大雾"); // left on its first page: that page, not the next
		assertEquals(39, Emulator.topType());
		assertTrue(Emulator.screen().contains("1/3"));
		Emulator.key(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
		Emulator.open((String) Emulator.get(kept("marks").get(0), "id")); // my bookmark
		assertEquals(39, Emulator.topType());
		assertTrue(Emulator.focused().contains("-21"));
		assertTrue(Emulator.screen().contains("每一封信都写给同一个人"));
		Emulator.key(Emulator.RIGHT_SOFT);
	}

	/** Job 37: deleting one entry and clearing a list, each after a confirmation; cancelling a pre-book. */
	@Test
	@SuppressWarnings("unchecked")
	public void d_deleteAndClearAskFirst() throws Exception {
		Emulator.focus((String) Emulator.get(kept("history").get(0), "id")); // the first history row
		Emulator.open("更多 >>");
		assertEquals(36, Emulator.topType());
		Emulator.focus("第一章 船娘");
		Emulator.menu("删除");
		assertTrue(Emulator.screen().contains("确定删除?"));
		Emulator.key(Emulator.RIGHT_SOFT); // 取消
		assertEquals(12, kept("history").size());
		Emulator.menu("删除");
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(11, kept("history").size());
		String shown = Emulator.screen();
		assertTrue(shown.contains("删除成功"));
		assertFalse(shown.contains("第一章 船娘"));
		assertTrue(shown.contains("第二章 第三棵柳树"));
		Emulator.menu("清空");
		assertTrue(Emulator.screen().contains("确定全部删除?"));
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(0, kept("history").size());
		assertTrue(Emulator.screen().contains("暂无阅读历史记录"));
		Emulator.key(Emulator.RIGHT_SOFT, '*');
		assertEquals(1, Emulator.topType());
		assertTrue(Emulator.screen().contains("暂无阅读历史记录"));

		Emulator.open("更多 >>"); // now only my bookmarks have one
		assertTrue(Emulator.screen().contains("我的书签"));
		Emulator.menu("清空");
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(0, kept("marks").size());
		assertTrue(Emulator.screen().contains("暂无已添加书签"));
		Emulator.key(Emulator.RIGHT_SOFT, '*'); // the overview is not reloaded by itself after a clear
		Object shelf = Emulator.top();
		Emulator.key('5'); // still handled after the reload: on 书签 already, nothing reloads
		assertSame(shelf, Emulator.top());

		Emulator.key('3');
		Emulator.focus("春日来信");
		Emulator.menu("删除");
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(1, kept("favs").size());
		assertFalse(Emulator.screen().contains("作者：苏晚晴"));
		assertTrue(Emulator.screen().contains("作者：顾怀古"));
		Emulator.focus("运河人家");
		Emulator.menu("清空");
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(0, kept("favs").size());
		assertTrue(Emulator.screen().contains("暂无已收藏书籍"));
		Emulator.key('3'); // after the reload, on from 收藏 to 订购
		assertTrue(Emulator.screen().contains("我的订购"));

		((List<Object>) kept("prebook")).add("1012");
		for (int i = 0; i < 3 && !Emulator.screen().contains("[取消预订]"); i++) {
			Emulator.key('3'); // 订购, then 预订 (a tab key right after a switch may be dropped)
		}
		Emulator.open("[取消预订]");
		assertEquals(1, kept("prebook").size());
		assertEquals("1012", kept("prebook").get(0));
		assertTrue(Emulator.screen().contains("取消预订更新成功"));
		Emulator.open("[取消预订]");
		assertEquals(0, kept("prebook").size());
		assertTrue(Emulator.screen().contains("暂无已预订更新书籍"));
	}

	/** Job 34: the 收藏 tab, opened while no shelf is on screen, is the tab shown chosen. */
	@Test
	public void e_favouritesOpenedFromAnotherPageChooseTheirTab() throws Exception {
		OrderTest.home();
		assertEquals(0, Emulator.topType());
		Object page = Emulator.call(Emulator.cls("PageFactory"), "createPage", 1, 0, new String[] { "1" });
		Emulator.call(page, "onStatus", 4);
		Emulator.waitIdle();
		assertEquals(1, Emulator.topType());
		Object header = Emulator.get(page, "header");
		Object tab = ((List<?>) Emulator.get(header, "items")).get((Integer) Emulator.get(header, "selectedIndex"));
		assertEquals("收藏", Emulator.get(tab, "text"));
	}
}
