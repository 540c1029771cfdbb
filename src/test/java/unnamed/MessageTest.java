package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 39 and 40: the messages and gifts of the 空间 channel. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startAndChooseLayout();
	}

	static List<?> messages() throws Exception {
		return (List<?>) Emulator.get(Emulator.serverUser(), "msgs");
	}

	static boolean read(int i) throws Exception {
		for (int n = 0; n < 30 && !(Boolean) Emulator.get(messages().get(i), "read"); n++) {
			Thread.sleep(100); // readMessage runs in the background
		}
		return (Boolean) Emulator.get(messages().get(i), "read");
	}

	/** From the channel bar on the home page (图书) to 空间. */
	static void space() throws Exception {
		Emulator.key(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
		assertEquals(3, Emulator.topType());
	}

	/** Job 39: open two messages (marked read, unread count follows), delete one, clear the rest. */
	@Test
	public void a_messagesAreReadDeletedAndCleared() throws Exception {
		space();
		assertTrue(Emulator.screen().contains("最新消息：3/3条"));
		Emulator.key(Emulator.DOWN, Emulator.DOWN);
		assertTrue(Emulator.focused().contains("m1"));
		Emulator.key(Emulator.SELECT);
		assertEquals(21, Emulator.topType());
		assertTrue(Emulator.screen().contains("已更新至第三章《云中堡》。"));
		assertTrue(Emulator.screen().contains("取消预订"));
		assertTrue(read(0));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(3, Emulator.topType());
		assertTrue(Emulator.screen().contains("最新消息：2/3条"));

		Emulator.open("您的好友13811112222赠送给您");
		assertEquals(21, Emulator.topType());
		assertTrue(Emulator.screen().contains("这本书很好看,送给你!"));
		assertTrue(read(1));
		assertFalse((Boolean) Emulator.get(messages().get(2), "read"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.screen().contains("最新消息：1/3条"));

		// at the next sign-in the unread count follows (shown beside the reading history's row)
		Emulator.key(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT);
		assertEquals(0, Emulator.topType());
		BookshelfTest.history("1001");
		Emulator.menu("退出");
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.restart();
		HomeTest.signIn();
		assertTrue(Emulator.screen().contains("1条"));
		space();

		// delete one: 取消 keeps it, 确定 deletes it
		Emulator.focus("新书推荐");
		Emulator.menu("删除");
		assertTrue(Emulator.screen().contains("确定删除？"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(3, messages().size());
		Emulator.menu("删除");
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(2, messages().size());
		assertEquals("m1", Emulator.get(messages().get(0), "id"));
		assertEquals("m2", Emulator.get(messages().get(1), "id"));
		assertTrue(Emulator.screen().contains("最新消息：0/2条"));

		Emulator.menu("清空");
		assertTrue(Emulator.screen().contains("确定全部删除？"));
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals(0, messages().size());
		assertTrue(Emulator.screen().contains("暂无最新消息"));
	}

	/** Job 40: the books received and given, with their "更多>>" lists. */
	@Test
	@SuppressWarnings("unchecked")
	public void b_giftsGivenAndReceived() throws Exception {
		List<String[]> got = (List<String[]>) Emulator.get(Emulator.serverUser(), "got");
		for (String id : new String[] { "1001", "1006", "1010" }) {
			got.add(new String[] { id, "1370000" + id, String.valueOf(System.currentTimeMillis() - 86400000L * got.size()) });
		}
		Emulator.key('3');
		String shown = Emulator.screen();
		assertTrue(shown.contains("我获赠的书"));
		assertTrue(shown.contains("赠送者:13700001001"));
		assertTrue(shown.contains("星海拾光"));
		assertFalse(shown.contains("海棠依旧")); // the oldest of four, past the first three
		assertTrue(shown.contains("我赠出的书"));
		assertTrue(shown.contains("城南小记"));
		assertTrue(shown.contains("获赠者:13800138000"));

		Emulator.focus("青锋行");
		Emulator.open("更多>>");
		assertEquals(22, Emulator.topType());
		shown = Emulator.screen();
		assertTrue(shown.contains("我获赠的书"));
		assertTrue(shown.contains("海棠依旧"));
		assertTrue(shown.contains("雾城谜案"));
		Emulator.open("海棠依旧");
		assertEquals(15, Emulator.topType());
		assertTrue(Emulator.screen().contains("苏晚晴"));
		Emulator.key(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
		assertEquals(3, Emulator.topType());

		Emulator.focus("城南小记");
		Emulator.open("更多>>");
		assertEquals(22, Emulator.topType());
		assertTrue(Emulator.screen().contains("我赠出的书"));
		assertTrue(Emulator.screen().contains("城南小记"));

		// with nothing given any more, a refresh shows the empty note in place of the list
		Emulator.key(Emulator.RIGHT_SOFT);
		((List<?>) Emulator.get(Emulator.serverUser(), "given")).clear();
		Emulator.key('*');
		assertEquals(3, Emulator.topType());
		assertTrue(Emulator.screen().contains("暂无赠出图书"));
		assertFalse(Emulator.screen().contains("暂无获赠图书"));
	}

	/** Job 41: this month's spending shows its total (and coupon part, if any) in full, not cut away to "...". */
	@Test
	public void c_spendingShowsItsTotal() throws Exception {
		Emulator.key('3');
		boolean total = false;
		for (Object item : (List<?>) Emulator.call(Emulator.top(), "getItems")) {
			String text = item.getClass().getSimpleName().equals("MenuItem") ? (String) Emulator.get(item, "text") : "";
			if (text.startsWith("总计：") || text.startsWith("(含书券")) {
				// what paint draws when the text is wider than the item
				assertEquals(text, Emulator.call(Emulator.cls("Utils"), "ellipsize", text, (Integer) Emulator.get(item, "width")
						- (Integer) Emulator.get(item, "gap"), Emulator.get(item, "font"), false));
				total |= text.startsWith("总计：");
			}
		}
		assertTrue(total);
	}
}
