package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.BookListTest.go;
import static unnamed.BookListTest.last;
import static unnamed.BookListTest.menu;
import static unnamed.BookListTest.pick;
import static unnamed.BookListTest.seek;
import static unnamed.Emulator.*;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ContentServer;

/** Jobs 14 and 15: the rankings (RankPage) and search (SearchPage), reached from the home page. */
public class RankSearchTest {

	@BeforeClass
	public static void start() throws Exception {
		BookListTest.start();
	}

	/** Moves down the drop-down list whose first entry is first by steps entries and commits the choice. */
	static void choose(String first, int steps) throws Exception {
		seek(first, true);
		key(SELECT);
		for (int i = 0; i < steps; i++) {
			key(DOWN);
		}
		key(SELECT);
	}

	/** Home ('0'), up to the channel bar (书架 图书 专区 排行 空间), then right to 排行. */
	static void rankings() throws Exception {
		key('0', UP);
		assertTrue(focused(), focused().startsWith("书架\n"));
		Object bar = call(cls("BookshelfGrid"), "getShelf");
		while ((Integer) get(bar, "selectedIndex") > 2) {
			key(LEFT);
		}
		while ((Integer) get(bar, "selectedIndex") < 3) {
			key(RIGHT);
		}
		assertEquals(2, topType());
	}

	/** Job 14: the comment rank (the default kind) and its "更多>>" list, paged by 10; a page seen before comes from the temp store. */
	@Test
	public void commentRankAndItsPagedMoreList() throws Exception {
		rankings();
		assertEquals(2, topType());
		assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=1&rankType=1&rankTime=2&count=5"));
		String s = screen();
		assertTrue(s.contains("青锋行(635人)") && s.contains("138****5678 : 开篇就很抓人") && s.contains("雾城谜案(265人)"));
		assertFalse(s.contains("城南小记"));
		pick("更多>>");
		assertEquals(14, topType());
		assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=1&rankType=1&rankTime=2&start=1&count=10"));
		s = screen();
		assertTrue(s.contains("图书-评论") && s.contains("10.") && s.contains("运河人家(94人)") && s.contains("/ 4页"));
		pick("下页");
		assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=1&rankType=1&rankTime=2&start=11&count=10"));
		s = screen();
		assertTrue(s.contains("11.") && s.contains("雪夜长歌(86人)") && s.contains("13."));
		assertFalse(s.contains("青锋行(635人)"));
		int served = ContentServer.served.size();
		pick("上页");
		assertTrue(screen().contains("青锋行(635人)"));
		assertEquals(served, ContentServer.served.size());
	}

	/** Job 14: the rising rank, then a category's rank from the category popup, by week and by month, refreshed, and its more list; choosing the shown entry again reloads nothing. */
	@Test
	public void rankByKindCategoryAndPeriod() throws Exception {
		rankings();
		choose("评论", 1);
		assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=1&rankType=9&rankTime=2&count=10"));
		String s = screen();
		assertTrue(s.contains("图书-上升-周榜") && s.contains("大漠孤城  1209") && s.contains("10."));
		assertFalse(s.contains("月榜"));
		choose("评论", 1);
		assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=341&rankTime=2&count=10"));
		s = screen();
		assertTrue(s.contains("图书-分类-官场-周榜") && s.contains("[官场]") && s.contains("县委大院") && s.contains("月榜"));
		assertFalse(s.contains("[武侠]"));
		choose("官场", 1);
		assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=340&rankTime=2&count=10"));
		s = screen();
		assertTrue(s.contains("图书-分类-历史-周榜") && s.contains("[历史]") && s.contains("长安旧事") && s.contains("运河人家"));
		assertFalse(s.contains("县委大院"));
		int served = ContentServer.served.size();
		choose("官场", 0);
		assertEquals(served, ContentServer.served.size());
		seek("周榜", true);
		key(RIGHT);
		assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=340&rankTime=3&count=10"));
		assertTrue(screen().contains("图书-分类-历史-月榜"));
		served = ContentServer.served.size();
		menu("刷新");
		assertEquals(served + 1, ContentServer.served.size());
		assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=340&rankTime=3&count=10"));
		s = screen();
		assertTrue(s.contains("图书-分类-历史-月榜") && s.indexOf("长安旧事") == s.lastIndexOf("长安旧事"));
		pick("更多>>");
		assertEquals(14, topType());
		assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=340&rankTime=3&start=1&count=20"));
		s = screen();
		assertTrue(s.contains("图书-分类-历史-月榜") && s.contains("2.") && s.contains("长安旧事"));
		assertFalse(s.contains("下页"));
	}

	/** Job 14: a category whose name is one character long shows that name on its rows. */
	@Test
	public void rankOfACategoryWithAOneCharacterName() throws Exception {
		Object cat = ((java.util.Map<?, ?>) get(get(get(Emulator.server, "portal"), "st"), "cats")).get("345");
		Object before = Emulator.set(cat, "name", "玄");
		try {
			rankings();
			choose("评论", 2);
			choose("官场", 2);
			assertTrue(last(), last().startsWith("getSpecifiedRank catalogId=345&rankTime=2&count=10"));
			String s = screen();
			assertTrue(s, s.contains("[玄]") && s.contains("灵墟纪"));
		} finally {
			Emulator.set(cat, "name", before);
		}
	}

	/** The search page, from the home page's menu. */
	static void search() throws Exception {
		key('0');
		menu("搜索");
		assertEquals(19, topType());
		assertTrue(last(), last().startsWith("getHotSearchInfo"));
	}

	/** Types text into the keyword field and presses the search button labelled button. */
	static void searchFor(String text, String button) throws Exception {
		seek("输入关键字", true);
		key(SELECT);
		type(text, "确认");
		go(button);
	}

	/** Job 15: an empty keyword is refused; typed keywords are searched; the last keyword is kept, per catalogue. */
	@Test
	public void searchTypedKeywordsAndRememberTheLast() throws Exception {
		search();
		String s = screen();
		assertTrue(s.contains("搜索TOP10") && s.contains("热词搜索") && s.contains("名家搜索"));
		int served = ContentServer.served.size();
		searchFor(" ", "搜图书");
		assertTrue(screen().contains("请输入有效关键字"));
		assertEquals(served, ContentServer.served.size());
		searchFor("孤城", "搜图书");
		assertTrue(last(), last().contains("<catalogID>1</catalogID><start>1</start><count>20</count><SearchInfo><searchType>6</searchType><searchContent>孤城</searchContent>"));
		s = screen();
		assertTrue(s.contains("1项搜索结果") && s.contains("大漠孤城") && s.contains("沈白衣"));
		searchFor("无此书", "搜图书");
		assertTrue(screen().contains("0项搜索结果"));
		search();
		seek("输入关键字", true);
		assertTrue(focused(), focused().contains("无此书"));
		rankings();
		menu("搜索");
		seek("输入关键字", true);
		assertFalse(focused().contains("无此书"));
		searchFor("行", "搜索");
		assertTrue(last(), last().contains("<catalogID></catalogID>"));
		s = screen();
		assertTrue(s.contains("2项搜索结果") && s.contains("青锋行·续") && s.contains("林若川"));
		searchFor("顾怀古", "搜索");
		assertTrue(screen().contains("2项搜索结果") && screen().contains("长安旧事") && screen().contains("运河人家"));
	}

	/** Job 15: a hot keyword searches books by name, a hot author searches by author. */
	@Test
	public void hotKeywordsAndHotAuthorsSearch() throws Exception {
		search();
		go("星海");
		assertTrue(last(), last().contains("<searchType>6</searchType><searchContent>星海</searchContent>"));
		String s = screen();
		assertTrue(s.contains("1项搜索结果") && s.contains("星海拾光") && s.contains("陈远舟"));
		search();
		go("林若川");
		assertTrue(last(), last().contains("<searchType>2</searchType><searchContent>林若川</searchContent>"));
		s = screen();
		assertTrue(s.contains("2项搜索结果") && s.contains("青锋行") && s.contains("青锋行·续"));
		assertFalse(s.contains("大漠孤城"));
	}

	/** Job 14: removing a row from a list that was cleared and filled again, before it is shown, closes the row's gap. */
	@Test
	public void removingARowOfARefilledListClosesItsGap() throws Exception {
		Object panel = make("ReaderPanel", 2);
		call(panel, "clearItems");
		Object first = make("MultiLineTextCell", "榜单暂无数据");
		Object second = make("MultiLineTextCell", "中国移动手机阅读");
		call(panel, "addItem", first);
		call(panel, "addItem", second);
		int top = (Integer) get(second, "top") - (Integer) get(first, "height") - 3;
		call(panel, "removeItem", 0);
		assertEquals(top, get(second, "top"));
	}

	/** Job 15: a description highlighted with a matching keyword and then with one that does not match shows no highlight, and paints. */
	@Test
	public void aHighlightWithoutAMatchLeavesNoneBehind() throws Exception {
		Object cell = make("MultiLineTextCell", "大漠孤城火热连载", 0);
		call(cell, "setHighlight", "孤城");
		call(cell, "setHighlight", "江南");
		assertEquals(null, get(cell, "highlightRanges"));
		call(cell, "paint", javax.microedition.lcdui.Image.createImage(240, 60).getGraphics(), 2, 0);
	}
}
