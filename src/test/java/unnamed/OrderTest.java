package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ContentServer;

/** Issue 10: orders against the billing stand-in (unpaid unless a test sets ContentServer.paid), gifts, cancelling, spending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OrderTest {
	static final String UNPAID = "订购失败,话费余额不足,请充值后再试";

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startAndChooseLayout();
	}

	@After
	public void unpaid() {
		ContentServer.paid = false;
	}

	/** Job 24: a charged chapter opens the fee page; unpaid, each offer ends in the message and unlocks nothing. */
	@Test
	public void a_chargedChapterOpensTheFeePageAndUnpaidOffersUnlockNothing() throws Exception {
		home();
		open("大漠孤城");
		open("第三章");
		assertEquals(20, Emulator.topType());
		String page = Emulator.screen();
		assertTrue(page.contains("《大漠孤城》第三章 井下 资费0.20元/"));
		assertTrue(page.contains("连续订购从本章起的4章,资费0.80元。"));
		assertTrue(page.contains("《大漠孤城》上卷 资费0.50元。"));
		for (String offer : new String[] { "订购本章", "订购4章", "订购本册" }) {
			quiet();
			open(offer);
			assertTrue(offer, said().contains(UNPAID));
			assertEquals(20, Emulator.topType());
		}
		quiet();
		open("订购书包");
		assertTrue(said().contains("确定订购该包月吗?"));
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains(UNPAID));
		open("更多分册");
		assertTrue(Emulator.screen().contains("《大漠孤城》下卷 资费0.50元"));
		quiet();
		open("确认订购");
		assertTrue(said().contains(UNPAID));
		assertEquals("[B:1005]", user("owned").toString());
		assertFalse(((List<?>) user("packages")).contains("5001"));

		home();
		open("城南小记");
		open("第二章");
		assertTrue(Emulator.screen().contains("《城南小记》全本资费2.00元"));
		quiet();
		open("订购本书");
		assertTrue(said().contains(UNPAID));
		assertEquals("[B:1005]", user("owned").toString());
	}

	/** Job 24: paid, the ordered chapter opens in the reader, and the next charged chapter is ordered automatically; so does an ordered or owned volume. */
	@Test
	public void b_paidOrderOpensTheChapterAndOrdersTheFollowingOnes() throws Exception {
		home();
		open("大漠孤城");
		open("第三章");
		ContentServer.paid = true;
		quiet();
		open("订购本章");
		assertEquals(39, Emulator.topType());
		assertTrue(Emulator.screen().contains("霍青放心不下"));
		assertTrue(said().contains("订购成功"));
		open("下章");
		assertTrue(Emulator.screen().contains("《大漠孤城》第四章 守井人 资费0.20元/"));
		open("订购本章");
		open("下章");
		assertEquals(39, Emulator.topType());
		assertTrue(Emulator.screen().contains("就在这时"));
		assertTrue(((Collection<?>) user("owned")).contains("C:101205"));
		ContentServer.paid = false;
		open("下章");
		assertEquals(20, Emulator.topType());
		assertTrue(Emulator.screen().contains("《大漠孤城》第六章 出城 资费0.20元/"));
		assertFalse(((Collection<?>) user("owned")).contains("C:101206"));

		ContentServer.paid = true; // a volume ordered, then owned, opens at its first chapter; 9 and 跳转 read on
		for (String[] way : new String[][] { { "更多分册", "确认订购" }, { "可按册订购", "开始阅读" } }) {
			open(way[0]);
			open(way[1]);
			assertTrue(Emulator.screen().contains("第一章 孤城\n大漠深处"));
			quiet();
			press('9');
			assertEquals("2/3", ReaderTest.pageLabel());
			menu("跳转");
			Emulator.key('3', Emulator.LEFT_SOFT);
			assertEquals("3/3", ReaderTest.pageLabel());
			assertFalse(said().contains("您访问的内容不存在或已下线"));
			press(Emulator.RIGHT_SOFT);
		}
	}

	/** Job 10: a promotion from the 特惠 tab and a monthly package from its page; declining sends nothing. */
	@Test
	public void c_ordersPackagesFromTheirPages() throws Exception {
		home();
		press('0');
		tab('3');
		tab('3');
		tab('3');
		open("我要办理");
		assertTrue(said().contains("确认订购该促销包?"));
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains(UNPAID));
		assertFalse(((List<?>) user("packages")).contains("5004"));
		open("我要办理");
		ContentServer.paid = true;
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("订购成功"));
		assertTrue(((List<?>) user("packages")).contains("5004"));
		ContentServer.paid = false;

		channel(Emulator.RIGHT);
		tab('3');
		open("武侠包月");
		assertEquals(13, Emulator.topType());
		open("我要办理");
		assertTrue(said().contains("本书包订购当日生效,当月扣费"));
		quiet();
		press(Emulator.RIGHT_SOFT);
		assertEquals("", said().trim());
		open("我要办理");
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains(UNPAID));
		assertFalse(((List<?>) user("packages")).contains("5001"));
		press(Emulator.RIGHT_SOFT);
		channel(Emulator.LEFT);
	}

	/** Job 38: the packages on the shelf's 订购 tab are cancelled with [退订], after a confirmation. */
	@Test
	public void d_cancelsMonthlyPackagesFromTheShelf() throws Exception {
		home();
		tab('5');
		tab('3');
		tab('3');
		assertTrue(Emulator.screen().contains("新人促销包"));
		open("[退订]");
		assertTrue(said().contains("确定退订该包月吗?"));
		press(Emulator.RIGHT_SOFT);
		assertEquals(2, ((List<?>) user("packages")).size());
		for (String left : new String[] { "5003", "" }) {
			quiet();
			open("[退订]");
			press(Emulator.LEFT_SOFT);
			assertTrue(said().contains("退订成功"));
			assertEquals("[" + left + "]", user("packages").toString());
		}
		assertTrue(Emulator.screen().contains("暂无已办理包月书包"));
	}

	/** Job 33: a book is given to a phone number; an empty or malformed number and the unpaid stand-in give messages. */
	@Test
	public void e_givesABookToAPhoneNumber() throws Exception {
		home();
		open("城南小记");
		menu("赠书");
		assertEquals(28, Emulator.topType());
		assertTrue(Emulator.screen().contains("将《城南小记》赠送给好友,资费2.00元"));
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("请先输入手机号码"));
		String[][] tries = { { "12345", "请输入正确的手机号码。" }, { "13912345678", "赠送失败:话费余额不足,请充值后再试。" } };
		for (String[] t : tries) {
			open("输入手机号码");
			Emulator.type(t[0], "确认");
			quiet();
			press(Emulator.LEFT_SOFT);
			assertTrue(t[0], said().contains(t[1]));
		}
		assertEquals(1, ((List<?>) user("given")).size());
		ContentServer.paid = true;
		open("请输入您的留言");
		Emulator.type("送你一本好书", "确认");
		press(Emulator.LEFT_SOFT);
		assertTrue(shows("您已成功将《城南小记》赠送给\n13912345678,资费2.00元。"));
		open("继续赠送");
		open("输入手机号码");
		Emulator.type("13812345678", "确认");
		press(Emulator.LEFT_SOFT);
		assertTrue(shows("您已成功将《城南小记》赠送给\n13812345678"));
		assertEquals(3, ((List<?>) user("given")).size());
	}

	/** Job 41: the spending history of this month holds the orders; the month picker goes back at most five months. */
	@Test
	public void f_showsTheSpendingHistoryByMonth() throws Exception {
		home();
		channel(Emulator.RIGHT);
		channel(Emulator.RIGHT);
		channel(Emulator.RIGHT);
		tab('3');
		tab('3');
		String page = Emulator.screen();
		assertTrue(page.contains(month(0)));
		assertTrue(page.contains("《大漠孤城》第五章 沙暴"));
		assertTrue(page.contains("“新人促销包”书包"));
		assertTrue(page.contains("赠送《城南小记》"));
		menu("查询");
		nav(Emulator.LEFT);
		press(Emulator.LEFT_SOFT);
		page = Emulator.screen();
		assertTrue(page.contains(month(1)));
		assertTrue(page.contains("《江湖夜雨》第十二至十五章"));
		menu("查询");
		for (int i = 0; i < 7; i++) {
			nav(Emulator.LEFT);
		}
		press(Emulator.LEFT_SOFT);
		assertTrue(Emulator.screen().contains(month(5) + "\n本消费记录仅供参考"));
		assertTrue(Emulator.screen().contains("暂无消费记录"));
	}

	static String month(int back) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -back);
		return new SimpleDateFormat("yyyy年MM月").format(c.getTime());
	}

	/** A field of the one user the stand-in knows. */
	static Object user(String field) throws Exception {
		Map<?, ?> users = (Map<?, ?>) Emulator.get(Emulator.get(Emulator.server, "portal"), "users");
		return Emulator.get(users.values().iterator().next(), field);
	}

	/** Whether the screen shows text, waiting up to 10 s for the reply that brings it. */
	static boolean shows(String text) throws Exception {
		for (int i = 0; i < 100 && !Emulator.screen().contains(text); i++) {
			Thread.sleep(100);
		}
		return Emulator.screen().contains(text);
	}

	/** Waits until a long message (a panel that takes no keys) has closed. */
	static void settle() throws Exception {
		for (int i = 0; i < 60 && (Boolean) Emulator.call(Emulator.cls("Toast"), "isPanelShowing")
				&& (Integer) Emulator.call(Emulator.cls("Toast"), "getMode") == 3; i++) {
			Thread.sleep(100);
		}
	}

	/** Emulator.open, with the arrow presses that only move the focus made without waiting for replies. */
	static void open(String text) throws Exception {
		settle();
		for (int direction : new int[] { Emulator.DOWN, Emulator.UP }) {
			for (int i = 0; i < 60; i++) {
				if (Emulator.focused().contains(text)) {
					Emulator.key(Emulator.SELECT);
					return;
				}
				nav(direction);
			}
		}
		throw new AssertionError("no item " + text + " on " + Emulator.screen());
	}

	/** A key that only moves a focus or a cursor, handled as it is pressed: no reply to wait for. */
	static void nav(int key) throws Exception {
		org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(10);
		display.keyReleased(key);
		Thread.sleep(30);
	}

	static void press(int... keys) throws Exception {
		settle();
		Emulator.key(keys);
	}

	/** Forgets the last message and panel text, so that said() shows only what comes next. */
	static void quiet() throws Exception {
		for (String f : new String[] { "message", "content" }) {
			java.lang.reflect.Field field = Emulator.cls("Toast").getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, "");
		}
	}

	/** The last message and panel text. */
	static String said() throws Exception {
		return Emulator.get(Emulator.cls("Toast"), "message") + "\n" + Emulator.get(Emulator.cls("Toast"), "content");
	}

	/** Chooses the second home page layout once the chooser (the home page's bottom panel) is up. */
	/** To the home page (首页 of the 图书 channel) with the menu's 主页 entry, backing out of pages whose menu has none. */
	static void home() throws Exception {
		for (int i = 0; i < 8; i++) {
			Object list = Emulator.get(Emulator.top(), "menu");
			if (list != null && Emulator.get(list, "pages") != null) {
				for (Object entry : ((Object[]) ((Object[]) Emulator.get(list, "pages"))[0])) {
					if ("主页".equals(Emulator.call(entry, "getText"))) {
						menu("主页");
						assertTrue(Emulator.screen().contains("新书速递"));
						return;
					}
				}
			}
			press(Emulator.RIGHT_SOFT);
		}
		throw new AssertionError("no way home from " + Emulator.screen());
	}

	/** Moves the focus up to the channel bar and switches the channel to the left or right. */
	static void channel(int direction) throws Exception {
		for (int i = 0; i < 20 && !Emulator.focused().startsWith("书架"); i++) {
			nav(Emulator.UP);
		}
		tab(direction);
	}

	/** A tab switch: its request waits a second in the queue before it is sent. */
	static void tab(int key) throws Exception {
		press(key);
		Thread.sleep(1100);
		Emulator.waitIdle();
	}

	/** Opens the menu list with the left soft key and chooses the entry labelled text. */
	static void menu(String text) throws Exception {
		press(Emulator.LEFT_SOFT);
		Object list = Emulator.get(Emulator.top(), "menu");
		if (list == null) {
			throw new AssertionError("no menu list on " + Emulator.screen());
		}
		Object[] page = (Object[]) ((Object[]) Emulator.get(list, "pages"))[(Integer) Emulator.get(list, "pageIndex")];
		for (int i = 0; i < page.length; i++) {
			if (text.equals(Emulator.call(page[i], "getText"))) {
				for (int k = 0; k < i; k++) {
					nav(Emulator.DOWN);
				}
				Emulator.key(Emulator.SELECT);
				return;
			}
		}
		throw new AssertionError("no menu entry " + text);
	}
}
