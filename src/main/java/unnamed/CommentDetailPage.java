/*
 * Shows one comment as a six-item menu (floor number, author, body, the text in params[1], and the
 * 顶 and 驳 vote entries) and sends votes for it. The constructor picks the menu labels from params,
 * onStatus(1) builds the items, and onStatus(2) or onStatus(3) sends a vote. voteAllowed is
 * static, so every instance shares it; it stays false from sending a vote until refreshMenu, or
 * onData on a type-31 page, sets it back. refreshMenu then rewrites both vote labels from the
 * counts that parseXmlElement stored in params[3] and params[4].
 */
package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 详细评论页面实现类
 * <p>显示完整的评论内容，支持对评论进行顶或驳的操作</p>
 * <p>显示评论楼层号和评论内容，提供评论回复和投票功能</p>
 */
public final class CommentDetailPage extends BasePage implements CommandHook {
	/**
	 * 当前评论ID
	 */
	private static String commentId;
	/**
	 * 投票标志，防止重复提交投票
	 */
	private static boolean voteAllowed = true;
	/**
	 * 回复标志，控制是否显示回复按钮
	 */
	private String replyFlag;
	/**
	 * 作者标识，用于打开作者页面
	 */
	private String authorId;
	/**
	 * 评论所属内容的ID，传给回复页面
	 */
	private String contentId;

	/**
	 * 构造详细评论页面
	 * @param type 页面类型
	 * @param protocol 页面请求的协议号
	 * @param params 参数数组，包含评论信息和用户数据
	 */
	public CommentDetailPage(int type, int protocol, String[] params) {
		// params must hold at least 11 entries: index 5 is the comment id, 7 the floor, 8 the
		// reply switch, 9 the author id and 10 the content id. commentId is static, so the most
		// recently built page overwrites it.
		super(type, protocol, params);
		commentId = params[5];
		// Copying the id into params[6] gives this page its own record of it, which refreshMenu
		// compares with the static commentId.
		params[6] = commentId;
		this.menu.title = "评论";
		this.replyFlag = "0";
		// 仅当参数8为"1"时显示回复按钮
		if ("1".equals(params[8])) {
			this.replyFlag = "1";
			// handleAction opens the reply page only when replyFlag is "1", so the 回复 label and
			// the flag must change together.
			this.menu.setLabels(new String[] { "回复", "返回", null });
		} else {
			this.menu.setLabels(new String[] { null, "返回", null });
		}

		this.authorId = params[9];
		this.contentId = params[10];
	}

	/**
	 * 处理页面状态变化
	 * <p>状态值: 1=显示评论内容, 2=顶, 3=驳</p>
	 * 
	 * @param state 要处理的状态值
	 */
	public final void onStatus(int state) {
		if (this.params != null) {
			switch (state) {
			case 1:
				RequestQueue.cancelAt(-1);
				
				// 构建评论头部：楼层号 + 作者 + 评论内容
				String text = new StringBuffer(this.params[7]).append("楼").toString();
				this.menu.addItem(new MenuItem(text));
				
				MenuItem header;
				// Without an author id the header is a plain empty item. Otherwise it is a colored
				// item tagged with page type 32, which PageFactory builds as AuthorPage, and with
				// the author id.
				if (this.authorId == null) {
					header = new MenuItem("");
				} else {
					(header = new MenuItem("", 32, 1, new String[] { "1", this.authorId, "10" }, 2)).textColor = 13461540;
				}

				String name;
				if ((name = this.params[0]) != null) {
					header.setText(name);
				}

				header.newRow = false;
				this.menu.addItem(header);
				this.menu.addItem(new MultiLineTextCell(this.params[2]));
				text = this.params[1];
				this.menu.addItem(new MenuItem(text));

				// 添加顶菜单项
				text = new StringBuffer("顶(").append(this.params[3]).append(")").toString();
				// Both vote items carry this page's type and the state, 2 or 3, that onStatus
				// handles as a vote.
				this.menu.addItem(new MenuItem(text, this.type, 2, this.params, 2));

				// 添加驳菜单项
				text = new StringBuffer("驳(").append(this.params[4]).append(")").toString();
				this.menu.addItem(new MenuItem(text, this.type, 3, this.params, 2));

				this.menu.initLayout();
				this.menu.commandHook = this;
				BasePage.showMenu(this.menu);
				break;
			case 2:
			case 3:
				// Only one vote request goes out until the flag is reset. For example, 顶 gives
				// state 2 and vote=1, and 驳 gives state 3 and vote=2.
				if (voteAllowed) {
					String url = new StringBuffer(BasePage.serverUrl).append("?commentId=").append(commentId).append("&vote=")
							.append(String.valueOf(state - 1)).toString();
					this.openPage("submitCommentVote", url, state, 4);
					voteAllowed = false;
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * 应用XML键值对到页面数据
	 * <p>解析XML中的评论投票信息，更新顶/驳计数</p>
	 * 
	 * @param key 键名（flowerValue或eggValue）
	 * @param reader XML解析器
	 * @param depth 当前深度
	 */
	protected final void parseXmlElement(String key, KXmlParser reader, int depth) throws XmlPullParserException, IOException {
		// Moves to the element's text node before reading it; keys other than flowerValue and
		// eggValue are still advanced past but not stored.
		reader.next();
		if ("flowerValue".equals(key)) {
			// 更新顶数量
			this.params[3] = reader.getText();
		} else if ("eggValue".equals(key)) {
			// 更新驳数量
			this.params[4] = reader.getText();
		}

	}

	/**
	 * 刷新菜单显示
	 * <p>处理投票成功后的菜单刷新，更新顶/驳计数并显示提示信息</p>
	 * 
	 * @param state 状态码
	 */
	public final void refreshMenu(int state) {
		BasePage.hideProgress();
		voteAllowed = true;
		String message = null;
		if (state == 2 || state == 3) {
			if (state == 2) {
				message = "顶帖成功,谢谢参与!";
			} else {
				message = "驳帖成功,谢谢参与!";
			}

			// 更新页面相关菜单项的计数
			if (PageNavigator.getInstance().peekTop().getItems().size() == 6
					&& PageNavigator.getInstance().peekTop().type == 31
					&& this.params[6] != null && commentId.equals(this.params[6])) {
				MenuItem item = (MenuItem) PageNavigator.getInstance().peekTop().getItems().elementAt(4);
				String text;
				text = new StringBuffer("顶(").append(this.params[3]).append(")").toString();
				item.setText(text);
				item = (MenuItem) PageNavigator.getInstance().peekTop().getItems().elementAt(5);
				text = new StringBuffer("驳(").append(this.params[4]).append(")").toString();
				item.setText(text);
			}
		}

		Toast.showMessage(message);
		BasePage.pause(1500);
	}

	/**
	 * 请求结果回调
	 * <p>重置投票标志，提示重复投票</p>
	 * 
	 * @param code 结果代码
	 * @param requestType 请求类型
	 * @param data 数据内容
	 */
	protected final void onData(int code, int requestType, byte[] data) {
		// 重置投票标志
		if (this.type == 31) {
			// Any result on a type-31 page re-enables voting, whether or not the vote succeeded.
			voteAllowed = true;
		}

		// 处理重复投票错误
		if (code == 6101 && (requestType == 2 || requestType == 3)) {
			// Code 6101 on a vote request is shown as a repeat vote. Request type 2 reads as 顶;
			// type 3 reads as 驳.
			String message = "重复驳帖";
			if (requestType == 2) {
				message = "重复顶帖";
			}

			Toast.showMessage(message);
		}

	}

	/**
	 * 处理按键，回复键打开回复页面
	 * @param keyCode 按键码
	 * @param pageType 页面类型
	 * @return 按键码或-101
	 */
	public final int handleAction(int keyCode, int pageType) {
		// Mapped key 6 opens a type-28 page with the content id, the comment id and "2". The key
		// is then replaced by -101, the same value mapKey gives unmapped keys.
		if (keyCode == 6 && "1".equals(this.replyFlag)) {
			PageFactory.createPage(28, pageType, new String[] { this.contentId, commentId, "2" })
					.onStatus(2);
			keyCode = -101;
		}

		return keyCode;
	}
}
