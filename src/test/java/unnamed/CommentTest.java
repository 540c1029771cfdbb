package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.OrderTest.home;
import static unnamed.OrderTest.menu;
import static unnamed.OrderTest.open;
import static unnamed.OrderTest.press;
import static unnamed.OrderTest.quiet;
import static unnamed.OrderTest.said;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 11: comments, votes, writing and replying, feedback, recommending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommentTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.startAndChooseLayout();
		// Sixteen other readers comment on 第七颗卫星 through the server's own action, so its comments take two pages.
		for (int i = 1; i <= 16; i++) {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Emulator.port() + "/mread/portal").openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Action", "submitComment");
			c.setRequestProperty("user-id", "1370000" + (1000 + i));
			try (OutputStream out = c.getOutputStream()) {
				out.write(("<Request><SubmitCommentReq><contentID>1007</contentID><count>20</count><comment>读者留言第" + i
						+ "条</comment><commentType>1</commentType></SubmitCommentReq></Request>").getBytes("UTF-8"));
			}
			assertEquals("0", c.getHeaderField("result-code"));
			c.disconnect();
		}
	}

	/** Job 27: a book's comments, fifteen a page; a book without comments says so. */
	@Test
	public void a_readsTheCommentsOfABookPageByPage() throws Exception {
		home();
		open("第七颗卫星");
		menu("评论");
		assertEquals(29, Emulator.topType());
		String page = Emulator.screen();
		assertTrue(page.contains("评论总数:16条"));
		assertTrue(page.contains("/ 2页"));
		assertTrue(page.contains("137****1016"));
		assertFalse(page.contains("读者留言第1条"));
		open("下页");
		assertTrue(Emulator.screen().contains("读者留言第1条"));

		home();
		open("运河人家");
		menu("评论");
		assertTrue(Emulator.screen().contains("暂无评论!"));
	}

	/** Job 28: one comment with its votes; a second vote on it gives the message and counts nothing. */
	@Test
	public void b_votesOnACommentOnce() throws Exception {
		home();
		open("大漠孤城");
		menu("评论");
		open("更新太慢啦");
		assertEquals(31, Emulator.topType());
		assertTrue(Emulator.screen().contains("2楼\n137****1111"));
		quiet();
		open("顶(8)");
		assertTrue(said().contains("顶帖成功,谢谢参与!"));
		assertTrue(Emulator.focused().startsWith("顶(9)"));
		quiet();
		open("驳(1)");
		assertTrue(said().contains("重复驳帖"));
		assertTrue(Emulator.screen().contains("驳(1)"));
		press(Emulator.RIGHT_SOFT);
		open("井下那一章");
		quiet();
		open("驳(0)");
		assertTrue(said().contains("驳帖成功,谢谢参与!"));
		assertTrue(Emulator.screen().contains("驳(1)"));
	}

	/** Job 29: a comment and a reply, typed in the text box; an empty one is not sent. Both show in the comments. */
	@Test
	public void c_writesAndRepliesToComments() throws Exception {
		home();
		open("大漠孤城");
		open("写评论");
		assertEquals(28, Emulator.topType());
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("请先输入评论内容"));
		open("按ok键编辑评论内容");
		Emulator.type("大漠风沙写得真好", "确认");
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("感谢您的评论,根据安全规定,您的评论将在审核后才能发布."));
		closed();
		menu("评论");
		assertTrue(Emulator.screen().contains("3楼"));
		assertTrue(Emulator.screen().contains("大漠风沙写得真好"));
		open("更新太慢啦");
		press(Emulator.LEFT_SOFT);
		open("按ok键编辑评论内容");
		Emulator.type("同感 <催更> & 顶", "确认");
		press(Emulator.LEFT_SOFT);
		closed();
		press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
		assertEquals(15, Emulator.topType());
		menu("评论");
		assertTrue(Emulator.screen().contains("回复2楼:同感 <催更> & 顶"));
	}

	/** Job 30: feedback from the menu; an empty one is not sent. */
	@Test
	public void d_sendsFeedback() throws Exception {
		home();
		menu("反馈");
		assertEquals(28, Emulator.topType());
		assertTrue(Emulator.screen().contains("请输入您的意见或建议"));
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("请先输入反馈内容"));
		open("点ok键进入输入您的建议");
		Emulator.type("希望增加夜间模式", "确认");
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("欢迎您写下阅读感受与建议"));
		closed();
		assertEquals(0, Emulator.topType());
	}

	/** Jobs 31, 32: the client and a book recommended to phone numbers; an empty or malformed number gives its message. */
	@Test
	public void e_recommendsTheClientAndABook() throws Exception {
		home();
		menu("推荐");
		assertTrue(Emulator.screen().contains("我要将客户端推荐给:"));
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("请先输入手机号码"));
		open("输入手机号码");
		Emulator.type("12345", "确认");
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("手机号码格式不正确"));
		open("输入手机号码");
		Emulator.type("13800138000", "确认");
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("发送成功"));
		closed();
		assertEquals(0, Emulator.topType());

		// A book recommended to this reader's own number arrives among the reader's messages, with the note.
		String me = (String) OrderTest.user("id");
		int before = ((List<?>) OrderTest.user("msgs")).size();
		open("大漠孤城");
		menu("推荐");
		assertTrue(Emulator.screen().contains("我要将本书推荐给:"));
		open("输入手机号码");
		Emulator.type(me, "确认");
		open("请输入您的留言");
		Emulator.type("这本书不错", "确认");
		quiet();
		press(Emulator.LEFT_SOFT);
		assertTrue(said().contains("发送成功"));
		closed();
		List<?> msgs = (List<?>) OrderTest.user("msgs");
		assertEquals(before + 1, msgs.size());
		Object msg = msgs.get(msgs.size() - 1);
		assertEquals("1012", Emulator.get(msg, "book"));
		assertEquals("这本书不错", Emulator.get(msg, "leave"));
	}

	/** Job 27: a comment whose time is a date alone shows with that date. */
	@Test
	public void f_showsACommentDatedWithoutAClock() throws Exception {
		Object comment = null;
		for (Object c : (List<?>) Emulator.get(Emulator.get(Emulator.get(Emulator.server, "portal"), "st"), "comments")) {
			if (((String) Emulator.get(c, "content")).startsWith("更新太慢啦")) {
				comment = c;
			}
		}
		Object before = Emulator.set(comment, "time", "2010-03-09");
		try {
			home();
			open("大漠孤城");
			assertTrue(Emulator.screen().contains("2010-03-09"));
			menu("评论");
			String page = Emulator.screen();
			assertTrue(page, page.contains("2010-03-09"));
			assertTrue(page, page.contains("更新太慢啦,催更!"));
		} finally {
			Emulator.set(comment, "time", before);
		}
	}

	/** Waits until the form has shown its message and closed itself. */
	static void closed() throws Exception {
		for (int i = 0; i < 50 && Emulator.topType() == 28; i++) {
			Thread.sleep(100);
		}
		Emulator.waitIdle();
		assertFalse(Emulator.topType() == 28);
	}
}
