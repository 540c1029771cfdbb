package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import stubs.ContentServer;

/** Jobs 9, 11, 12 and 13: catalogue, news, same-series and hot-word pages (BookPage), reached from the home page. */
public class BookListTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		for (int i = 0; i < 100 && !screen().contains("版面选择"); i++) {
			Thread.sleep(100);
		}
		key(DOWN, UP, SELECT); // the layout chooser: 精品推荐
		for (int i = 0; i < 50 && !screen().contains("热门搜索词"); i++) {
			Thread.sleep(100);
		}
		assertTrue(screen().contains("热门搜索词"));
	}

	/** Back to the home page. */
	@Before
	public void home() throws Exception {
		for (int i = 0; i < 8 && topType() != 0; i++) {
			key(RIGHT_SOFT);
		}
		if (!screen().contains("热门搜索词")) {
			key('0');
		}
		assertTrue(screen().contains("热门搜索词"));
	}

	static String last() {
		return ContentServer.served.get(ContentServer.served.size() - 1);
	}

	/** One key press; moving the focus sends nothing, so it is not waited for as Emulator.key does. */
	static void press(int code) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		Thread.sleep(20);
		display.keyReleased(code);
		Thread.sleep(80);
	}

	/** Moves the focus down, then up (each until it stays put), until the focused item starts with the line text (or holds text, when exact is false). */
	static void seek(String text, boolean exact) throws Exception {
		for (int direction : new int[] { DOWN, UP }) {
			String last = null;
			for (int i = 0, same = 0; i < 60 && same < 6; i++) {
				String f = focused();
				if (exact ? f.startsWith(text + "\n") : f.contains(text)) {
					// A key still queued may move the focus on: check again once it has run.
					waitIdle();
					if (focused().equals(f)) {
						return;
					}
					continue;
				}
				same = f.equals(last) ? same + 1 : 0;
				last = f;
				press(direction);
			}
		}
		throw new AssertionError("no item " + text + " on " + screen());
	}

	/** Selects the item whose first line is text. */
	static void go(String text) throws Exception {
		seek(text, true);
		key(SELECT);
	}

	/** Selects the first item found that shows text. */
	static void pick(String text) throws Exception {
		seek(text, false);
		key(SELECT);
	}

	/** Opens the left-soft-key menu and chooses label. */
	static void menu(String label) throws Exception {
		key(LEFT_SOFT);
		Object[] items = (Object[]) ((Object[]) get(get(top(), "menu"), "pages"))[0];
		for (int i = 0; i < items.length; i++) {
			if (label.equals(call(items[i], "getText"))) {
				for (int k = 0; k < i; k++) {
					press(DOWN);
				}
				key(SELECT);
				return;
			}
		}
		throw new AssertionError("no menu " + label);
	}

	/** Job 9: a topic's book list pages by 10; a page seen before comes back from the temp store; a too-high page number is clamped; a refresh drops the cached pages; a package's "查看更多" lists its books. */
	@Test
	public void catalogueListPagesAndReplaysCachedPages() throws Exception {
		pick("江湖风云");
		assertEquals(17, topType());
		String s = screen();
		assertTrue(last(), last().startsWith("getCatalogContent catalogId=6001&start=1&count=10"));
		assertTrue(s.contains("武侠专题") && s.contains("青锋行(热门)") && s.contains("青锋行·续(连载)"));
		assertFalse(s.contains("下页"));
		home();

		pick("夏日轻读");
		s = screen();
		assertTrue(s.contains("轻松好读的小说与散文") && s.contains("春日来信") && s.contains("下页") && s.contains("/ 2页"));
		assertFalse(s.contains("青锋行(热门)"));
		pick("下页");
		assertTrue(last(), last().startsWith("getCatalogContent catalogId=6002&start=11&count=10"));
		s = screen();
		assertTrue(s.contains("青锋行(热门)") && s.contains("上页"));
		assertFalse(s.contains("春日来信"));
		int served = ContentServer.served.size();
		pick("上页");
		assertTrue(screen().contains("春日来信"));
		assertEquals(served, ContentServer.served.size());
		seek("请输入页码", true);
		key(SELECT);
		type("9", "确认");
		pick("跳转");
		assertTrue(screen().contains("青锋行(热门)"));
		assertEquals(served, ContentServer.served.size());
		menu("刷新"); // page 1 again, from the server; the cached pages of the list are dropped
		assertTrue(last(), last().startsWith("getCatalogContent catalogId=6002&start=1&count=10"));
		assertTrue(screen().contains("春日来信"));
		pick("下页");
		assertTrue(last(), last().startsWith("getCatalogContent catalogId=6002&start=11&count=10"));
		assertEquals(served + 2, ContentServer.served.size());

		key('0', RIGHT, RIGHT, RIGHT); // the 特惠 tab: a package block with "查看更多"
		pick("查看更多");
		assertEquals(17, topType());
		assertTrue(last(), last().startsWith("getCatalogContent catalogId=5004&start=1&count=10"));
		s = screen();
		assertTrue(s.contains("新人专享") && s.contains("一元畅读悬疑好书") && s.contains("雾城谜案") && s.contains("午夜来电"));
		assertFalse(s.contains("下页"));
	}

	/** Job 11: a news item shows its headline and body with links to the previous and the next item. */
	@Test
	public void newsItemLinksPreviousAndNext() throws Exception {
		pick("《大漠孤城》火热连载");
		assertEquals(23, topType());
		String s = screen();
		assertTrue(last(), last().startsWith("getNewsInfo catalogId=2547&newsId=n1"));
		assertTrue(s.contains("书讯") && s.contains("订购武侠包月") && s.contains("下一条:") && s.contains("读书月活动开启"));
		assertFalse(s.contains("上一条:"));
		pick("读书月活动开启");
		s = screen();
		assertTrue(s.contains("每日登录即可领取阅读券") && s.contains("上一条:") && s.contains("下一条:") && s.contains("名家访谈"));
		pick("《大漠孤城》火热连载");
		assertTrue(screen().contains("订购武侠包月"));
	}

	/** Job 12: the detail page's "同系列" row leads to the whole series; a short series has no such row. */
	@Test
	public void sameSeriesListFromTheDetailPage() throws Exception {
		pick("春日来信");
		assertEquals(15, topType());
		seek("人已看过长安旧事", false);
		key(DOWN);
		assertTrue(focused(), focused().contains("更多>>"));
		key(SELECT);
		assertEquals(17, topType());
		assertTrue(last(), last().startsWith("getSerialContentInfo contentId=1004&start=1&count=20"));
		String s = screen();
		assertTrue(s.contains("同系列") && s.contains("运河人家") && s.contains("长安旧事") && s.contains("海棠依旧"));
		assertFalse(s.contains("此书没有同系列作品"));
		pick("海棠依旧");
		assertEquals(15, topType());
		seek("人已看过春日来信", false);
		key(DOWN);
		key(SELECT);
		assertTrue(last(), last().startsWith("getSerialContentInfo contentId=1005&"));
		s = screen();
		assertTrue(s.contains("春日来信") && s.contains("城南小记"));
		home();
		pick("青锋行(热门)");
		seek("人已看过青锋行·续", false);
		key(DOWN);
		assertFalse(focused().contains("更多>>"));
	}

	/** Job 13: a hot word lists its books; opened again, the list comes from the temp store. */
	@Test
	public void hotWordListsAndReplaysFromCache() throws Exception {
		go("江湖");
		assertEquals(17, topType());
		assertTrue(last(), last().startsWith("getHotwordsInfo hotwordsId=h1&blockId=b102&start=1&count=20"));
		String s = screen();
		assertTrue(s.contains("刀光剑影") && s.contains("青锋行") && s.contains("雪夜长歌") && s.contains("大漠孤城"));
		home();
		go("星空");
		s = screen();
		assertTrue(s.contains("星海拾光") && s.contains("第七颗卫星"));
		assertFalse(s.contains("雪夜长歌"));
		home();
		int served = ContentServer.served.size();
		go("江湖");
		assertTrue(screen().contains("雪夜长歌"));
		assertEquals(served, ContentServer.served.size());
	}
}
