/*
 * Shows one message from its params array and reports it as read. Status 1 builds the view and,
 * for an unread message, lowers the unread count and swaps the icon in the navigator's top page.
 * It then sends readMessage when params[5] holds "changeToTrue", while status 2 sends unbookUpdate
 * for the content id.
 */
package unnamed;

public final class MessageDetailScreen extends  BasePage {

	public MessageDetailScreen(int type, int protocol, String[] params) {
		super(type, protocol, params);
	}

	public final void onStatus(int status) {
		switch (status) {
		case 1:
			menu.title = "消息详情";
			params[0] = "/mess_icons2.png";
			menu.setLabels(new String[] { null, "返回" });
			buildView(status);
			menu.initLayout();
			// The top page's last text item holds unread and total counts, e.g. 5/12 becomes 4/12,
			// and the selected entry is flagged "changeToTrue".
			if ("false".equals(params[5])) {
				TextItem summaryItem = (TextItem) PageNavigator.getInstance()
						.peekTop().getItems().lastElement();
				summaryItem.texts[0] = Integer
						.toString(Integer.parseInt(summaryItem.texts[0]) - 1);
				summaryItem.setText("最新消息："
						+ summaryItem.texts[0] + "/" + summaryItem.texts[1] + "条");
				UiComponent item = (MenuItem) PageNavigator
						.getInstance().peekTop().getItems()
						.elementAt(PageNavigator.getInstance().peekTop().selectedIndex);
				item.texts[5] = "changeToTrue";
				item.iconSource[0] = "/mess_icons2.png";
			}
			super.refreshMenu(status);
			// params[5] becomes "true" before the request so the read report goes out once.
			if ("changeToTrue".equals(params[5])) {
				params[5] = "true";
				openPage("readMessage", new StringBuffer(BasePage.serverUrl)
						.append("?messageID=").append(params[3])
						.toString(), 10,
						3);
			}
			break;
		case 2:
			openPage("unbookUpdate", 
					new StringBuffer(BasePage.serverUrl)
							.append("?contentId=").append(params[9])
							.toString(), status,
					4);
			break;
		}
	}

	protected final void buildView(int status) {
		if (status == 1) {
			UiComponent item = new BannerItem(2, new String[] {
					"/mess_icons2.png", null, null }, 17,
					UiStyle.lineHeight + 4);
			menu.addItem(item);
			String text = params[8];
			int messageType = Integer.parseInt(params[4]);
			// Types 2, 3, 4 and 9 show the text before 『 as a heading, an optional link from
			// params[12] whose action codes depend on the type, and the text after 』 only when at
			// least two characters follow it.
			if ((((messageType >= 2) && (messageType <= 4)) || (messageType == 9))) {
				UiComponent textItem = new MultiLineTextCell(text.substring(0, text
						.indexOf("『")), 17);
				menu.addItem(textItem);
				textItem.top = item.top;
				if (params[12] != null) {
					String[] actionArgs = { null, params[9], null, "-1" };
					if (messageType == 3) {
						actionArgs[0] = "-16";
						actionArgs[2] = "-16";
					} else if (messageType == 2) {
						actionArgs[0] = "-99";
						actionArgs[2] = "-99";
					} else {
						actionArgs[0] = "-17";
						actionArgs[2] = "-17";
					}
					MenuItem link = new MenuItem(params[12], 15, 1, actionArgs, 0);
					link.scrolling = false;
					// The link is as wide as its label but never wider than the screen less 10.
					if (UiStyle.screenWidth - 10 < UiStyle.normalFont
							.stringWidth(params[12])) {
						link.width = UiStyle.screenWidth - 10;
					} else {
						link.width = UiStyle.normalFont
								.stringWidth(params[12]);
					}
					menu.addItem(link);
				}
				int index;
				if ((index = text.indexOf("』") + 1) < text.length() - 1) {
					menu.addItem(new MultiLineTextCell(text.substring(index)));
				}
				// Type 2 gets params[6] and a cancel-booking button sending status 2; other types
				// get a 留言 label and the note in params[7].
				if (messageType == 2) {
					menu.addItemAt(
							new MultiLineTextCell(params[6]), 0, 15);
					menu.addItemAt(
							new ButtonItem("取消预订", this.type, 2, params), 0, 15);
				} else {
					menu.addItemAt(new MenuItem("留言："), 0, 20);
					if (params[7] != null) {
						menu.addItem(new MultiLineTextCell(params[7]));
					}
				}
			} else {
				UiComponent textItem = new MultiLineTextCell(text, 17, true);
				menu.addItem(textItem);
				textItem.top = item.top;
			}
			if (messageType != 2) {
				menu.addItem(new MultiLineTextCell(new StringBuffer()
						.append(" \n").append(params[6]).toString()));
			}
		}
	}

	/**
	 * Only the unbook reply shows a toast.
	 */
	public final void onResponse(byte[] data, int status) {
		if (status == 2) {
			Toast.showMessage("取消预订更新成功");
		}
	}

}
