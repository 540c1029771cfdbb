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
		return (Boolean) Emulator.call(toast, "isDataReady") ? (String) Emulator.get(toast, "content") : null;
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

		HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			ex.getResponseHeaders().set("result-code", "7070");
			ex.getResponseHeaders().set("x-result-msg", Base64.getEncoder().encodeToString("该号码暂停服务".getBytes("UTF-8")));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		gateway.start();
		try {
			restartThrough(gateway.getAddress().getPort());
		} finally {
			gateway.stop(0);
		}
		assertEquals("该号码暂停服务", dialog());
		assertEquals("退出", Emulator.get(Emulator.cls("Toast"), "rightLabel"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertFalse(running());
	}

	/** Jobs 1 and 4: a carrier WAP page before every answer is dropped and each request sent again, at sign-in and after. */
	@Test
	public void g_carrierWapPagesAreRetriedOnEachRequest() throws Exception {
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
		} finally {
			carrier[0] = false;
		}
	}
}
