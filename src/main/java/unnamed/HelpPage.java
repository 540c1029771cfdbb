/*
 * Builds a help menu in one of two ways, then lays it out and shows it. In state 1 it reads five
 * topics out of /help.txt; in state 2 it uses a title, a body and an optional read button passed
 * in params. On a page titled 其他说明, handleAction follows a six-key sequence in step. When the
 * sequence completes, it shows the last eight characters of the cached channel value in a dialog.
 */
package unnamed;

/**
 * 帮助页面，显示应用帮助信息和特殊内容展示
 * <p>支持显示帮助文档和其他特殊页面</p>
 * <p>常规帮助页面显示5个帮助主题标题</p>
 * <p>特殊页面（params[0]为"其他说明"）用于显示其他内容</p>
 */
public final class HelpPage extends BasePage implements CommandHook {
	// 按键序列的当前进度
	private int step;

	/**
	 * 构造帮助页面
	 * @param type 页面类型
	 * @param protocol 页面请求的协议号
	 * @param params 页面参数
	 */
	public HelpPage(int type, int protocol, String[] params) {
		super(type, protocol, params);
		this.menu.setLabels(new String[] { null, "返回", null });
	}

	/**
	 * 处理页面状态变化
	 * <p>状态值: 1=加载帮助内容, 2=显示特殊页面</p>
	 * 
	 * @param state 要处理的状态值
	 */
	public final void onStatus(int state) {
		if (state == 1) {
			RequestQueue.cancelAt(-1);
			this.menu.title = "帮助";
			
			// 读取帮助文本
			String text = Utils.readResourceText("/help.txt");
			
			// 解析并添加帮助主题 - 共5个主题，每个包含标题和详情
			int topic = 0;
			while (topic < 5) {
				// 提取标题
				int titleStart = text.indexOf(topic + 1001 + "=") + 5;
				// Example: with "1001=" at 0 and the newline at 12, the title is characters 5 to
				// 10, the character just before the newline is dropped, and the body starts at 13.
				// Topic 4 runs to the end of the text.
				int titleEnd = text.indexOf("\n", titleStart) - 1;
				String title = text.substring(titleStart, titleEnd);
				
				// 提取内容（到下一个主题编号或文件结尾）
				String content = topic == 4 ? text.substring(titleEnd + 2) : text.substring(titleEnd + 2, text.indexOf(topic + 1002 + "="));
				
				// 创建并添加主题条目
				TextItem item = new TextItem(title, true, true);
				// Type 25 is a HelpPage type in PageFactory. texts holds the title and the body,
				// matching the params[0] and params[1] that state 2 displays.
				item.index = 2;
				item.type = 25;
				item.texts = new String[] { title, content };
				this.menu.addItem(item);
				
				topic++;
			}
		} else if (state == 2) {
			// 状态2：显示特殊页面
			this.menu.title = this.params[0];

			this.menu.addItem(new MultiLineTextCell(this.params[1], 0));
			// The read button appears only with exactly 11 params and params[10] set to "1" or
			// "2". It targets type 26, BookDetailPage in PageFactory, with params[2] to
			// params[10].
			if (this.params.length == 11) {
				String label = "马上看书";
				if ("2".equals(this.params[10])) {
					label = "马上阅读";
				}

				if ("1".equals(this.params[10]) || "2".equals(this.params[10])) {
					ButtonItem readItem;
					readItem = new ButtonItem(label, 26, 1,
							new String[] { this.params[2], this.params[3], this.params[4], this.params[5],
									this.params[6], this.params[7], this.params[8], this.params[9],
									this.params[10] });
					this.menu.addItem(readItem);
				}
			}
			this.menu.commandHook = this;
		}

		if (state == 1 || state == 2) {
			this.menu.initLayout();
			super.refreshMenu(state);
		}
	}

	/**
	 * 处理特殊页面的按键
	 * <p>在"其他说明"页面中按下按键序列 * # 0 0 1 # 后显示渠道号</p>
	 * <p>仅在 params[0] 为"其他说明"时有效</p>
	 * 
	 * @param keyCode 按键码
	 * @param pageType 页面类型
	 * @return 按键码或-101
	 */
	public final int handleAction(int keyCode, int pageType) {
		if (this.params != null && this.params[0].equals("其他说明")) {
			// Each step needs the next key in order: 42, 35, 8, 8, 9, 35 after mapKey. A key that
			// does not advance step resets it to 0 and passes through. An advancing key is
			// replaced by -101.
			int oldStep = this.step;
			switch (keyCode) {
			case 8:
				if (this.step != 2 && this.step != 3) {
					break;
				}
				this.step++;
				break;
			case 9:
				if (this.step == 4) {
					this.step++;
				}
				break;
			case 35:
				if (this.step == 1) {
					this.step++;
					break;
				}
				if (this.step == 5) {
					// step goes back to 0, which still differs from oldStep 5, so the final # is
					// swallowed as well.
					this.step = 0;
					String channel;
					// A channel longer than 8 characters keeps only its last 8; for example, 12
					// characters keep characters 4 to 11.
					if ((channel = Utils.loadCachedValue("channel")).length() > 8) {
						channel = channel.substring(channel.length() - 8, channel.length());
					}
					this.showDialog(0, channel, null, "返回", 0);
				}
				break;
			case 42:
				if (this.step == 0) {
					this.step++;
				}
				break;
			default:
				break;
			}

			// 序列中断则从头开始，否则吞掉按键
			if (oldStep == this.step) {
				this.step = 0;
			} else {
				keyCode = -101;
			}
		}

		return keyCode;
	}
}
