package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.BookDetailTest.book;
import static unnamed.BookDetailTest.menu;
import static unnamed.BookDetailTest.rows;
import static unnamed.BookDetailTest.toast;
import static unnamed.Emulator.*;

import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 22, 23, 25, 26: the chapter list, reading, bookmarks, the end of a book; and the fee page of a charged chapter. */
public class ReaderTest {

	@BeforeClass
	public static void begin() throws Exception {
		startAndChooseLayout();
	}

	@Before
	public void home() throws Exception {
		new BookDetailTest().home();
	}

	/** Job 22: 马上看书 lists the volumes and chapters under the latest chapter; reading puts the last-read row first. */
	@Test
	public void chapterListShowsLatestChapterAndLastReadRow() throws Exception {
		open("大漠孤城");
		open("马上看书");
		assertEquals(26, topType());
		String s = rows();
		assertTrue(s, s.matches("(?s)(最近阅读:\n.*\n)?最新章节:\n下卷 第六章 出城\\(\\d{4}-\\d\\d-\\d\\d更\\)\n\\[目录\\]\n上卷\n    第一章 孤城\n"
				+ "    第二章 甜水井\n    第三章 井下\n下卷\n    第四章 守井人\n.*"));
		assertNotNull(get(row("    第二章 甜水井"), "iconSource")); // free: the status icon
		assertNull(get(row("    第三章 井下"), "iconSource"));
		open("第一章 孤城");
		key('9');
		key(RIGHT_SOFT); // back to the list
		assertEquals(26, topType());
		assertTrue(rows().startsWith("最近阅读:\n第一章 孤城\n最新章节:"));
		openExact("第一章 孤城"); // the last-read row opens at the page read
		assertEquals("2/3", pageLabel());

		open("目录"); // the reader's contents: 26/2
		assertEquals(26, topType());
		assertTrue(rows().startsWith("最近阅读:\n第一章 孤城\n最新章节:"));
		home();
		open("运河人家");
		open("马上看书");
		assertTrue(rows().matches("(?s)最新章节:\n正文 第三章 .*\\[目录\\]\n正文\n    第一章 .*"));
		home();
		open("星海拾光");
		open("陈远舟");
		open("光年笔记一");
		open("马上看书"); // 32 chapters, 30 a page
		s = rows();
		assertTrue(s, s.contains("    第三十章\n") && s.contains("/ 2页"));
		assertFalse(s.contains("第三十一章"));
		key('9');
		s = rows();
		assertTrue(s, s.matches("(?s)最新章节:\n正文 第三十二章.*\\[目录\\]\n正文\n    第三十一章\n    第三十二章\n.*"));
		key('7');
		assertTrue(rows().contains("    第一章\n"));
	}

	/** Job 22: 设置 opened from the chapter list and left unchanged goes back to the list. */
	@Test
	public void settingsLeftUnchangedGoBackToTheChapterList() throws Exception {
		open("运河人家");
		open("马上看书");
		assertEquals(26, topType());
		menu("设置");
		assertEquals(10, topType());
		key(RIGHT_SOFT);
		assertEquals(26, topType());
	}

	/** Job 23: page down and up, jump, next and previous chapter, font size, history bookmark and prefetch. */
	@Test
	public void readChapterPagesAndChapters() throws Exception {
		open("第七颗卫星");
		open("马上看书");
		open("第一章");
		assertEquals(39, topType());
		assertEquals("1/3", pageLabel());
		int[] offsets = (int[]) get(chapter("1007", 0), "offsets");
		soon("1007/100701@0", ReaderTest::history);
		soon(true, () -> cached("chapterId=100701&pageOrder=1&")); // the next page was fetched ahead
		key('9');
		assertEquals("2/3", pageLabel());
		soon("1007/100701@" + offsets[1], ReaderTest::history);
		String before = screen();
		key('#');
		assertEquals("1", get(call(call(cls("RmsStore"), "getInstance"), "getUser"), "userId"));
		assertEquals("2/3", pageLabel());
		assertFalse(before.equals(screen())); // the text wraps anew in the large font
		key('#');
		assertEquals("0", get(call(call(cls("RmsStore"), "getInstance"), "getUser"), "userId"));
		key('7');
		assertEquals("1/3", pageLabel());

		menu("跳转");
		key('9', LEFT_SOFT); // page 9 of 3: kept within the chapter
		assertEquals("3/3", pageLabel());
		soon(true, () -> cached("chapterId=100702&pageOrder=0&")); // the next chapter was fetched ahead
		key('9');
		assertTrue(screen().contains("第二章 陌生网友"));
		assertEquals("1/3", pageLabel());
		soon("1007/100702@0", ReaderTest::history);
		key('7'); // the previous chapter, from its start
		assertTrue(screen().contains("第一章 多出来的卫星\n天文爱好者"));
		assertEquals("1/3", pageLabel());
		key(RIGHT_SOFT);
		assertEquals(26, topType());
	}

	/** Job 25: 书签 in the reader keeps the chapter and page on the server, once per chapter. */
	@Test
	public void addBookmarksFromTheReader() throws Exception {
		open("春日来信");
		open("马上看书");
		open("第一章");
		key('9');
		menu("书签");
		assertTrue(toast().contains("您已成功将\"春日来信\"设为书签"));
		int page2 = ((int[]) get(chapter("1004", 0), "offsets"))[1];
		assertEquals("1004/100401@" + page2, marks());
		BookDetailTest.settle();
		menu("书签"); // the same chapter again
		assertEquals("1004/100401@" + page2, marks());
		BookDetailTest.settle();
		for (int i = 0; i < 5 && !history().startsWith("1004/100402"); i++) {
			key('9'); // to the next chapter
		}
		menu("书签");
		assertEquals("1004/100402@0 1004/100401@" + page2, marks());
		BookDetailTest.settle();
	}

	/** Job 26: past the last chapter come the recommendations; a serial book offers its update notices there. */
	@Test
	public void recommendationsAfterTheLastChapter() throws Exception {
		open("第七颗卫星");
		open("马上看书");
		open("第三章");
		key('9', '9', '9');
		assertEquals(55, topType());
		String s = screen();
		assertTrue(s.contains("《第七颗卫星》已全部完结"));
		assertTrue(s.contains("同类好书\n星海拾光"));
		assertFalse(s.contains("预订更新"));
		home();
		open("星海拾光");
		open("马上看书");
		open("第三章");
		key('9', '9', '9');
		assertEquals(55, topType());
		assertTrue(screen().contains("《星海拾光》正在连载中"));
		open("预订更新");
		assertTrue(((List<?>) get(serverUser(), "prebook")).contains("1006"));
	}

	/** A chapter beyond the free ones answers 2016: the fee page opens, and nothing is bought. */
	@Test
	public void chargedChapterOpensTheFeePage() throws Exception {
		open("大漠孤城");
		open("马上看书");
		open("第三章 井下");
		assertEquals(20, topType());
		assertTrue(screen().contains("《大漠孤城》第三章 井下 资费0.20元/"));
		key(RIGHT_SOFT);
		openExact("    第二章 甜水井");
		key('9', '9', '9'); // past the last page of the free chapter
		assertEquals(20, topType());
		assertTrue(screen().contains("《大漠孤城》第三章 井下 资费0.20元/"));
		assertTrue(((List<?>) get(serverUser(), "orders")).isEmpty());
	}

	// ---------------------------------------------------------------- helpers

	interface Probe {
		Object get() throws Exception;
	}

	/** Asserts that probe gives expected within a few seconds: background requests (prio 3) finish after the page shows. */
	static void soon(Object expected, Probe probe) throws Exception {
		for (int i = 0; i < 50 && !expected.equals(probe.get()); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, probe.get());
	}

	/** Moves the focus to the row whose text is text, then selects it. */
	static void openExact(String text) throws Exception {
		for (int direction : new int[] { UP, DOWN }) {
			for (int i = 0; i < 40; i++) {
				if (text.equals(get(get(top(), "focused"), "text"))) {
					key(SELECT);
					return;
				}
				Object at = get(top(), "selectedIndex") + "," + get(top(), "scrollOffset");
				key(direction);
				if (at.equals(get(top(), "selectedIndex") + "," + get(top(), "scrollOffset"))) {
					break; // the end of the list
				}
			}
		}
		throw new AssertionError("no row " + text);
	}

	static Object row(String text) throws Exception {
		for (Object o : (Vector<?>) call(top(), "getItems")) {
			if (o.getClass().getSimpleName().equals("MenuItem") && text.equals(get(o, "text"))) {
				return o;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The reader's "page/total" label. */
	static String pageLabel() throws Exception {
		for (String line : rows().split("\n")) {
			if (line.matches("\\d+/\\d+")) {
				return line;
			}
		}
		return null;
	}

	static Object chapter(String book, int i) throws Exception {
		return ((List<?>) get(book(book), "chapters")).get(i);
	}

	static String history() throws Exception {
		return marks("history");
	}

	static String marks() throws Exception {
		return marks("marks");
	}

	static String marks(String list) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object m : (List<?>) get(serverUser(), list)) {
			sb.append(sb.length() > 0 ? " " : "").append(get(m, "book")).append('/').append(get(m, "chapter")).append('@').append(get(m, "pos"));
		}
		return sb.toString();
	}

	/** Whether the response cache holds a chapter page whose URL contains part. */
	static boolean cached(String part) throws Exception {
		Object temp = get(call(cls("RmsStore"), "getInstance"), "tempCache");
		for (Object k : ((java.util.Hashtable<?, ?>) call(temp, "getIndex")).keySet()) {
			if (k.toString().startsWith("getChapterInfo2") && k.toString().contains(part)) {
				return true;
			}
		}
		return false;
	}
}
