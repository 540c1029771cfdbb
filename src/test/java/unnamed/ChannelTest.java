package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 5-8: channel and category tabs, the zones, a block's paged "更多>>" list and catalogue pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChannelTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		HomeTest.signIn();
		// the layout chooser's 直接进入 takes the first layout
		Emulator.key(Emulator.LEFT_SOFT);
	}

	static String tab() throws Exception {
		Object bar = Emulator.get(Emulator.top(), "secondBar");
		return (String) Emulator.get(((java.util.Vector<?>) Emulator.call(bar, "getItems")).get((Integer) Emulator.get(bar, "selectedIndex")), "text");
	}

	/** Moves the focus down to the row that shows text and opens a page of the given type, and opens it. */
	static void open(String text, int type) throws Exception {
		for (int i = 0; i < 40; i++) {
			Object item = Emulator.get(Emulator.top(), "focused");
			if (Emulator.focused().contains(text) && (Integer) Emulator.get(item, "type") == type) {
				Emulator.key(Emulator.SELECT);
				return;
			}
			Emulator.key(Emulator.DOWN);
		}
		throw new AssertionError("no row " + text);
	}

	/** Job 5: 3/1 and the tab bar's arrows switch the 图书 tabs; a category of the grid becomes a tab of its own. */
	@Test
	public void a_categoryTabs() throws Exception {
		assertEquals("1", Emulator.get(HomeTest.serverUser(), "pageId"));
		assertNull(Emulator.get(Emulator.top(), "bottomPanel"));
		Emulator.key(Emulator.DOWN);
		assertTrue(Emulator.focused().startsWith("首页\n"));
		Emulator.key('3');
		assertEquals("分类", tab());
		assertTrue(Emulator.screen().contains("图书分类"));
		Emulator.key(Emulator.RIGHT);
		assertEquals("最新", tab());
		assertTrue(Emulator.screen().contains("最新上架"));
		Emulator.key('1');
		assertEquals("分类", tab());
		Emulator.open("武侠");
		assertEquals("武侠", tab());
		assertTrue(Emulator.screen().contains("雪夜长歌"));
		assertFalse(Emulator.screen().contains("图书分类"));
		Emulator.key('3');
		assertEquals("最新", tab());
		Emulator.key('1');
		assertEquals("武侠", tab());
	}

	/** Job 6: channel 专区 opens 专题, and 3 walks 包月, 活动 and round to 专题 again. */
	@Test
	public void b_zones() throws Exception {
		Emulator.key(Emulator.UP, Emulator.RIGHT);
		assertEquals(0, Emulator.topType());
		assertEquals("专题", tab());
		assertTrue(Emulator.screen().contains("专题推荐"));
		Emulator.key('3');
		assertEquals("包月", tab());
		assertTrue(Emulator.screen().contains("包月书包"));
		Emulator.key('3');
		assertEquals("活动", tab());
		assertTrue(Emulator.screen().contains("活动公告"));
		Emulator.key('3');
		assertEquals("专题", tab());
	}

	/** Job 7: "更多>>" lists a block alone; 9/7 page through its four pages, and stop at the ends. */
	@Test
	public void c_blockMoreList() throws Exception {
		Emulator.key(Emulator.UP, Emulator.LEFT);
		Emulator.open("更多>>");
		assertEquals(11, Emulator.topType());
		assertEquals("图书-首页-编辑推荐", Emulator.get(Emulator.top(), "title"));
		assertTrue(Emulator.screen().contains("城南小记(特价)"));
		assertFalse(Emulator.screen().contains("下页"));
		Emulator.key(Emulator.RIGHT_SOFT, '3', '3');
		assertEquals("最新", tab());
		Emulator.open("更多>>");
		assertEquals("图书-最新-最新上架", Emulator.get(Emulator.top(), "title"));
		assertTrue(Emulator.screen().contains("/ 4页"));
		assertTrue(Emulator.screen().contains("雪夜长歌"));
		Emulator.key('9');
		assertTrue(Emulator.screen().contains("第七颗卫星"));
		assertFalse(Emulator.screen().contains("雪夜长歌"));
		Emulator.key('9', '9');
		String last = Emulator.screen();
		assertTrue(last.contains("光年笔记十九"));
		Emulator.key('9');
		assertEquals(last, Emulator.screen());
		Emulator.key('7', '7', '7');
		assertTrue(Emulator.screen().contains("雪夜长歌"));
		Emulator.key('7');
		assertTrue(Emulator.screen().contains("雪夜长歌"));
	}

	/** Job 8: package pages from 专区-包月, one not subscribed (offers 我要办理), one subscribed; a topic page from 专题. */
	@Test
	public void d_cataloguePages() throws Exception {
		Emulator.key(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
		assertEquals("专题", tab());
		open("江湖风云", 13);
		assertEquals(13, Emulator.topType());
		assertEquals("江湖风云", Emulator.get(Emulator.top(), "title"));
		assertTrue(Emulator.screen().contains("雪夜长歌"));
		Emulator.key(Emulator.RIGHT_SOFT, '3');
		assertEquals("包月", tab());
		Emulator.open("武侠包月");
		assertEquals(13, Emulator.topType());
		assertTrue(Emulator.screen().contains("我要办理"));
		assertTrue(Emulator.screen().contains("青锋行"));
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.open("畅读包月");
		assertEquals(13, Emulator.topType());
		assertTrue(Emulator.screen().contains("您已订购此书包"));
		assertFalse(Emulator.screen().contains("我要办理"));
	}

	/** Job 5: on a page that has the channel bar but no tab bar, a tap on the chosen channel marks it chosen. */
	@Test
	public void e_tapOnTheChannelBarOfAPageWithoutTabs() throws Exception {
		Object panel = Emulator.make("ReaderPanel", 13);
		Object bar = Emulator.call(Emulator.cls("BookshelfGrid"), "getShelf");
		Emulator.set(panel, "firstBar", bar);
		int cell = (Integer) Emulator.get(bar, "cellWidth");
		int column = (Integer) Emulator.get(bar, "selectedIndex") - (Integer) Emulator.get(bar, "topIndex");
		Emulator.call(panel, "handleTouch", (Integer) Emulator.get(bar, "leftMargin") + column * cell + cell / 2, (Integer) Emulator.get(bar, "height") / 2);
		assertEquals(true, Emulator.get(bar, "savedFocus"));
	}
}
