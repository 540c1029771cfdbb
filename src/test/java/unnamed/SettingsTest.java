package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 42 and 43: the settings page and the help topics, reached from the home page menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startAndChooseLayout();
	}

	static Object account() throws Exception {
		return Emulator.call(Emulator.call(Emulator.cls("RmsStore"), "getInstance"), "getUser");
	}

	/** The shown choice of each of the four option popups, top to bottom. */
	static String choices() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Object item : (Vector<?>) Emulator.get(Emulator.top(), "items")) {
			if (item.getClass().getSimpleName().equals("ListPopup")) {
				sb.append(Emulator.call(item, "getSelectedValue")).append(' ');
			}
		}
		return sb.toString().trim();
	}

	/** Opens the focused popup, moves by the given key and commits the choice. */
	static void choose(int move) throws Exception {
		Emulator.key(Emulator.SELECT, move, Emulator.SELECT);
	}

	/** Job 42: each setting is saved (locally and through modifyUserInfo) and shown again on return. */
	@Test
	public void a_settingsAreSavedAndShownAgain() throws Exception {
		Emulator.menu("设置");
		assertEquals(10, Emulator.topType());
		assertEquals("小 定时 关 轻松阅读", choices()); // update type from getUserInfo
		assertFalse(Emulator.screen().contains("快捷操作提示"));
		Emulator.key(Emulator.LEFT_SOFT);
		assertTrue(Emulator.screen().contains("您未做任何修改"));

		choose(Emulator.DOWN); // 大
		Emulator.key(Emulator.DOWN);
		choose(Emulator.UP); // 即时
		Emulator.key(Emulator.DOWN);
		choose(Emulator.UP); // 开
		Emulator.key(Emulator.DOWN);
		choose(Emulator.UP); // 精品推荐
		assertEquals("大 即时 开 精品推荐", choices());
		Emulator.key(Emulator.LEFT_SOFT);
		assertTrue(Emulator.screen().contains("保存成功"));
		assertEquals("2", Emulator.get(Emulator.serverUser(), "updateType"));
		assertEquals("1", Emulator.get(Emulator.serverUser(), "pageId"));
		Object account = account();
		assertEquals("1", Emulator.get(account, "userId"));
		assertEquals(true, Emulator.get(account, "autoLogin"));
		assertEquals("2", Emulator.get(account, "updateType"));
		assertEquals("1", Emulator.get(account, "pageId"));

		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(0, Emulator.topType());
		Emulator.menu("退出");
		Emulator.key(Emulator.LEFT_SOFT);
		Emulator.restart();
		HomeTest.signIn();
		assertTrue(Emulator.screen().contains("快捷操作提示")); // login tips are on at the next sign-in
		Emulator.key(Emulator.RIGHT_SOFT); // 进入
		assertTrue(Emulator.screen().contains("编辑推荐")); // the home page in layout 精品推荐
		Emulator.menu("设置");
		assertEquals("大 即时 开 精品推荐", choices());

		// Only the font size changed: kept locally, nothing sent.
		choose(Emulator.DOWN); // 小
		Emulator.key(Emulator.LEFT_SOFT);
		assertEquals("0", Emulator.get(account(), "userId"));
		assertEquals("2", Emulator.get(Emulator.serverUser(), "updateType"));
		Emulator.key(Emulator.RIGHT_SOFT);
	}

	/** Job 42: leaving with unsaved changes asks first; 取消 leaves without saving. */
	@Test
	public void b_leavingWithChangesAsksAndCancelKeepsTheOldValues() throws Exception {
		Emulator.menu("设置");
		assertEquals(10, Emulator.topType());
		choose(Emulator.DOWN); // 大
		Emulator.key(Emulator.RIGHT_SOFT);
		assertTrue(Emulator.screen().contains("是否保存修改?"));
		Emulator.key(Emulator.RIGHT_SOFT); // 取消
		assertEquals(0, Emulator.topType());
		assertEquals("0", Emulator.get(account(), "userId"));
		Emulator.menu("设置");
		assertEquals("小 即时 开 精品推荐", choices());
		Emulator.key(Emulator.RIGHT_SOFT);
	}

	/** Job 43: the help page lists the five topics of /help.txt, each opens its text. */
	@Test
	public void c_helpShowsTheFiveTopics() throws Exception {
		Emulator.menu("帮助");
		assertEquals(24, Emulator.topType());
		String list = Emulator.screen();
		for (String title : new String[] { "阅读操作", "书架", "订购说明", "快捷键", "其他说明" }) {
			assertTrue(title, list.contains(title));
		}
		Emulator.open("快捷键");
		assertEquals(25, Emulator.topType());
		assertTrue(Emulator.screen().contains("0键回到主页或标签栏"));
		Emulator.key(Emulator.RIGHT_SOFT);
		assertEquals(24, Emulator.topType());

		Emulator.open("其他说明");
		assertEquals(25, Emulator.topType());
		Emulator.key('*', '#', '0', '0', '2', '#'); // a wrong sequence shows nothing
		assertFalse(Emulator.screen().contains("00000000"));
		assertEquals(25, Emulator.topType());
		Emulator.key('*', '#', '0', '0', '1', '#');
		assertTrue(Emulator.screen().contains("00000000"));
	}
}
