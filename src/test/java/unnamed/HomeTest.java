package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.ContentServer;

/** Jobs 1-4: sign-in, exit, the home page layout and the home page, over three starts of the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		signIn();
	}

	/** Waits until the sign-in screen (type 18) has given way or shows its dialog. */
	static void signIn() throws Exception {
		for (int i = 0; i < 100 && Emulator.topType() == 18 && dialog() == null; i++) {
			Thread.sleep(100);
		}
		Emulator.waitIdle();
	}

	static String dialog() throws Exception {
		Class<?> toast = Emulator.cls("Toast");
		return (Boolean) Emulator.call(toast, "isPanelShowing") ? (String) Emulator.get(toast, "content") : null;
	}

	/** Opens the menu list (left soft key) and chooses the item labelled label, stepping the short way round. */
	static void menu(String label) throws Exception {
		Emulator.key(Emulator.LEFT_SOFT);
		Object list = Emulator.get(Emulator.top(), "menu");
		Object[] page = ((Object[][]) Emulator.get(list, "pages"))[(Integer) Emulator.get(list, "pageIndex")];
		int at = 0;
		while (!label.equals(Emulator.get(page[at], "text"))) {
			at++;
		}
		for (int i = 0; i < Math.min(at, page.length - at); i++) {
			Emulator.key(at <= page.length - at ? Emulator.DOWN : Emulator.UP);
		}
		Emulator.key(Emulator.SELECT);
	}

	/** What the server keeps for the signed-in user. */
	static Object serverUser() throws Exception {
		Object user = Emulator.call(Emulator.call(Emulator.cls("RmsStore"), "getInstance"), "getUser");
		return ((Map<?, ?>) Emulator.get(Emulator.get(Emulator.server, "portal"), "users")).get(Emulator.get(user, "token"));
	}

	static boolean running() {
		return MIDletBridge.getCurrentMIDlet().getClass().getName().endsWith("MReadMIDlet");
	}

	/** Job 3 on first start: 退出 on the chooser asks first; SELECT on the highlighted layout (no move) stores it. */
	@Test
	public void a_firstStartChoosesTheHighlightedLayout() throws Exception {
		assertTrue(Emulator.screen().contains("版面选择"));
		assertTrue(Emulator.screen().contains("轻松阅读"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertTrue(dialog().startsWith("确定退出掌上书城?"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertNull(dialog());
		Emulator.key(Emulator.SELECT);
		assertEquals("1", Emulator.get(serverUser(), "pageId"));
		assertNull(Emulator.get(Emulator.top(), "bottomPanel"));
		assertFalse(Emulator.screen().contains("请求参数有误"));
		assertTrue(Emulator.screen().contains("编辑推荐"));
	}

	/** Job 4: the welcome rows of the sign-in (no unread count without a reading history), the blocks of layout 1 and the five channels; a refresh keeps ad and package rows. */
	@Test
	public void b_homePageShowsWelcomeRowsAndBlocks() throws Exception {
		assertEquals(0, Emulator.topType());
		String screen = Emulator.screen();
		for (String text : new String[] { "新书《大漠孤城》火热连载,前两章免费读!", "畅读包月", "15.00元", "编辑推荐", "点击排行",
				"最新资讯", "热门专题" }) {
			assertTrue(text, screen.contains(text));
		}
		assertTrue(Emulator.focused().startsWith("书架\n图书\n专区\n排行\n空间\n"));
		Emulator.key('*');
		screen = Emulator.screen();
		assertTrue(screen.contains("[我的包月]"));
		assertTrue(screen.contains("新书《大漠孤城》火热连载,前两章免费读!"));
		assertTrue(screen.contains("编辑推荐"));
	}

	/** Job 4: a welcome part that flags an update but has no unread count or reading row still gives the rows after the flag. */
	@Test
	public void b2_updateFlagWithoutAReadingRowKeepsTheRowsAfterIt() throws Exception {
		Object page = Emulator.call(Emulator.cls("PageFactory"), "createPage", 0, 0, null);
		Emulator.call(page, "parseBody", "<isUpdate>1</isUpdate>\n<ticketInfo>1234</ticketInfo>".getBytes("UTF-8"), 11);
		StringBuilder rows = new StringBuilder();
		for (Object item : (List<?>) Emulator.call(Emulator.get(page, "menu"), "getItems")) {
			if (item.getClass().getSimpleName().equals("MenuItem")) {
				rows.append(Emulator.get(item, "text")).append('\n');
			}
		}
		assertTrue(rows.toString(), rows.toString().contains("12.34元"));
	}

	/** A layout grid of twelve cells in 150 px, which has to scroll. */
	static Object grid() throws Exception {
		String[][] cells = new String[12][];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = new String[] { "版面" + i, String.valueOf(i) };
		}
		return Emulator.make("GridMenu", "版面选择", cells, new String[] { "1", null, null }, "0", 2, 2, 150);
	}

	/** Job 3: a layout grid dragged 10 px three times scrolls 30 px. */
	@Test
	public void b1_layoutGridFollowsEachDragStep() throws Exception {
		Object grid = grid();
		Emulator.call(grid, "handleKey", 100, 100, 0);
		for (int y = 90; y >= 70; y -= 10) {
			Emulator.call(grid, "pointerDragged", y);
		}
		assertEquals(-30, Emulator.get(grid, "scrollPos"));
	}

	/** Shows the home page's tips list with lines lines, at its first line, and drags it with the pointer through ys. */
	static int dragTips(int lines, int... ys) throws Exception {
		String[] tips = new String[lines];
		for (int i = 0; i < lines; i++) {
			tips[i] = "> " + i;
		}
		Class<?> toast = Emulator.cls("Toast");
		Emulator.call(toast, "showItemList", "快捷操作提示", tips, 150, Emulator.get(toast, "NOOP_LISTENER"), null, "进入", 55);
		Emulator.set(toast, "firstVisibleLine", 0);
		Emulator.set(toast, "scrollOffset", 0);
		Thread.sleep(300);
		Emulator.drag(100, ys);
		int line = (Integer) Emulator.get(toast, "firstVisibleLine");
		Emulator.key(Emulator.RIGHT_SOFT);
		assertNull(dialog());
		return line;
	}

	/** Job 4: a tips list of three hundred lines follows the pointer. */
	@Test
	public void b2_tipsListOfAFewHundredLinesDrags() throws Exception {
		assertTrue(dragTips(300, 280, 250) > 0);
	}

	/** Job 4: a tips list dragged 30 px in three moves ends about where one 30 px move ends. */
	@Test
	public void b3_tipsListMovesAsFarAsThePointer() throws Exception {
		int once = dragTips(40, 280, 250);
		int steps = dragTips(40, 280, 270, 260, 250);
		assertTrue(once > 0);
		assertTrue(once + " " + steps, steps <= once + once / 2);
	}

	/** Job 3 again from 设置: saving nothing changed is refused; layout 2 is stored and the home page reloads with it. */
	@Test
	public void c_settingsChangeTheLayout() throws Exception {
		menu("设置");
		assertEquals(10, Emulator.topType());
		Emulator.key(Emulator.LEFT_SOFT);
		assertTrue(Emulator.screen().contains("您未做任何修改"));
		Emulator.focus("轻松阅读");
		Emulator.key(Emulator.SELECT, Emulator.DOWN, Emulator.SELECT, Emulator.LEFT_SOFT);
		assertEquals("2", Emulator.get(serverUser(), "pageId"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(0, Emulator.topType());
		assertTrue(Emulator.screen().contains("轻松一刻"));
		assertFalse(Emulator.screen().contains("编辑推荐"));
	}

	/** Job 2: 退出 in the menu of the home page and of a block list asks first; 取消 keeps the program running. */
	@Test
	public void d_exitAsksFirst() throws Exception {
		menu("退出");
		assertTrue(dialog().startsWith("确定退出手机阅读?"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertNull(dialog());
		Emulator.open("更多>>");
		assertEquals(11, Emulator.topType());
		menu("退出");
		assertTrue(dialog().startsWith("确定退出手机阅读?"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertNull(dialog());
		assertEquals(11, Emulator.topType());
		assertTrue(running());
	}

	/** Jobs 2, 1, 4: exit confirmed; the next start signs the same user in, skips the chooser and offers to continue reading. */
	@Test
	public void e_nextStartContinuesReading() throws Exception {
		Emulator.key(Emulator.RIGHT_SOFT);
		Emulator.open("大漠孤城");
		Emulator.open("马上看书");
		Emulator.open("第二章 甜水井");
		assertEquals(39, Emulator.topType());
		Emulator.key('0');
		menu("退出");
		Emulator.key(Emulator.LEFT_SOFT);
		assertFalse(running());
		Object before = serverUser();
		Emulator.restart();
		signIn();
		assertTrue(running());
		assertSame(before, serverUser());
		assertNull(Emulator.get(Emulator.top(), "bottomPanel"));
		String screen = Emulator.screen();
		assertTrue(screen.contains("轻松一刻"));
		assertTrue(screen.contains("大漠孤城  第二章 甜水井"));
		assertTrue(screen.contains("3条"));
		assertTrue(screen.contains("读书月:每日登录领阅读券,订购章节可抵扣。"));
		Emulator.open("第二章 甜水井");
		assertEquals(39, Emulator.topType());
		assertTrue(Emulator.screen().contains("商队首领是个戴面纱的女人"));
	}

	/** Starts the program again with every connection going through proxy (a host on 127.0.0.1). */
	static void restartThrough(int proxyPort) throws Exception {
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort));
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			Emulator.restart();
			signIn();
		} finally {
			ProxySelector.setDefault(direct);
		}
	}

	/**
	 * Job 1: a sign-in that cannot reach the server, and one that a gateway refuses with result
	 * 7070 and its own message, end in a dialog that offers only 退出.
	 */
	@Test
	public void f_failedSignInOffersOnlyExit() throws Exception {
		Emulator.key('0');
		menu("退出");
		Emulator.key(Emulator.LEFT_SOFT);
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		restartThrough(closed);
		assertEquals(18, Emulator.topType());
		assertTrue(dialog(), dialog().startsWith("网络忙"));
		assertNull(Emulator.get(Emulator.cls("Toast"), "leftLabel"));
		assertEquals("退出", Emulator.get(Emulator.cls("Toast"), "rightLabel"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertFalse(running());

		signInAt(ex -> {
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("result-code", "7070");
			ex.getResponseHeaders().set("x-result-msg", Base64.getEncoder().encodeToString("该号码暂停服务".getBytes("UTF-8")));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		assertEquals("该号码暂停服务", dialog());
		assertEquals("退出", Emulator.get(Emulator.cls("Toast"), "rightLabel"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertFalse(running());
	}

	/** Jobs 1 and 4: a carrier WAP page before every answer is dropped and each request sent again, at sign-in and after. */
	@Test
	public void f2_carrierWapPagesAreRetriedOnEachRequest() throws Exception {
		HttpServer http = (HttpServer) Emulator.get(Emulator.server, "server");
		Method handle = ContentServer.class.getDeclaredMethod("handle", HttpExchange.class);
		handle.setAccessible(true);
		int before = ContentServer.served.size();
		int[] pages = { 0 };
		String[] last = { null };
		boolean[] carrier = { true };
		http.removeContext("/");
		http.createContext("/", ex -> {
			String action = ex.getRequestHeaders().getFirst("Action");
			String request = action + " " + ex.getRequestURI();
			try {
				if (carrier[0] && action != null && !request.equals(last[0])) {
					last[0] = request;
					pages[0]++;
					byte[] page = "<wml></wml>".getBytes("UTF-8");
					ex.getRequestBody().readAllBytes();
					ex.getResponseHeaders().set("Content-Type", "text/vnd.wap.wml");
					ex.sendResponseHeaders(200, page.length);
					ex.getResponseBody().write(page);
					ex.close();
				} else {
					if (action != null) {
						last[0] = null;
					}
					handle.invoke(Emulator.server, ex);
				}
			} catch (ReflectiveOperationException e) {
				throw new IOException(e);
			}
		});
		try {
			Emulator.restart();
			signIn();
			assertEquals(0, Emulator.topType());
			assertTrue(Emulator.screen().contains("轻松一刻"));
			Emulator.key('*');
			assertTrue(Emulator.screen().contains("轻松一刻"));
			menu("设置");
			assertEquals(10, Emulator.topType());
			assertTrue(pages[0] >= 3);
			assertEquals(pages[0], ContentServer.served.size() - before); // each request went through after its WAP page
			Emulator.key('0');
			menu("退出");
			Emulator.key(Emulator.LEFT_SOFT);
		} finally {
			carrier[0] = false;
		}
	}

	/** Job 1: a gateway's redirect (4003) sends the sign-in again to the new address it names. */
	@Test
	public void g_redirectSignsInAtTheNewAddress() throws Exception {
		List<String> paths = new java.util.concurrent.CopyOnWriteArrayList<>();
		String moved = "http://127.0.0.1:" + Emulator.port() + "/mread/moved";
		signInAt(ex -> {
			ex.getRequestBody().readAllBytes();
			paths.add(ex.getRequestURI().getPath());
			if (paths.size() == 1) {
				ex.getResponseHeaders().set("result-code", "4003");
				ex.getResponseHeaders().set("Request-URL", moved);
			} else {
				ex.getResponseHeaders().set("result-code", "7070");
				ex.getResponseHeaders().set("x-result-msg", Base64.getEncoder().encodeToString("已迁移".getBytes("UTF-8")));
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		assertEquals("已迁移", dialog());
		assertEquals(2, paths.size());
		assertEquals("/mread/moved", paths.get(1));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertFalse(running());
	}

	/** Job 1: a sign-in reply with a page list but no client or user part is read without a network error, and the home page opens. */
	@Test
	public void h_pageListAloneIsReadAndTheHomePageOpens() throws Exception {
		byte[] body = "<Response>\n<PageList>\n<Page>\n<pageID>1</pageID>\n<pageName>精品推荐</pageName>\n</Page>\n</PageList>\n</Response>".getBytes("UTF-8");
		signInAt(ex -> {
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("result-code", "0");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		assertNull(dialog());
		assertEquals(0, Emulator.topType());
	}

	/** Starts the program again with every connection answered by gateway, a host on 127.0.0.1. */
	static void signInAt(com.sun.net.httpserver.HttpHandler gateway) throws Exception {
		HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host.createContext("/", gateway);
		host.start();
		try {
			restartThrough(host.getAddress().getPort());
		} finally {
			host.stop(0);
		}
	}
}
