/*
 * Builds and runs a settings page for font size, book-update notices, login hint and, when the
 * account lists any, a page choice. The constructor copies the stored account into params, and
 * onStatus(1) adds one label and one popup per row, each popup bound to a params slot. Saving
 * compares params with the account. Font size and login hint are stored locally, while a changed
 * update type or page id is first sent in a modifyUserInfo request. That request's status 7 reply
 * reaches commitSettings through refreshMenu, and leaving with unsaved edits goes through confirm
 * dialog 22.
 */
package unnamed;

import java.io.IOException;

import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BookUpdateSettingsScreen extends BasePage implements
		CommandHook {

	public BookUpdateSettingsScreen(int type, int protocol, String[] args) {
		super(type, protocol, args);
		menu.setLabels(new String[] { "保存", "返回", null });
		menu.title = "设置";
		// account is already loaded here because field initializers run once super returns; an
		// empty option list becomes null so later code only tests for null.
		pageOptions = account.pageOptionList;
		if ((pageOptions != null) && (pageOptions.length == 0)) {
			pageOptions = null;
		}
		// values edited by the option popups: [0], [1], [2], and the page id last
		params = new String[] { account.userId, String.valueOf(account.autoLogin),
				account.updateType, account.pageId };
		// Hints are wrapped 30 pixels narrower than the screen, and the shared head lines are put
		// before the 24-hour and timed texts, giving hintTexts three blocks for the update popup.
		int wrapWidth = UiStyle.screenWidth - 30;
		String[] hintHead = Utils.wrapText("预订的图书更新后立即发送提示给您.", UiStyle.normalFont, wrapWidth);
		String[] hint24h = Utils.wrapText("发送时间:全天24小时.", UiStyle.normalFont, wrapWidth);
		String[] hintTime = Utils.wrapText("发送时间:8:00-20:00.", UiStyle.normalFont, wrapWidth);
		String[] hintFoot = Utils.wrapText("早8:00-9:00,晚20:00-21:00点发送最新的图书更新提示.", UiStyle.normalFont, wrapWidth);
		String[] hint0 = new String[hintHead.length + hint24h.length];
		String[] hint1 = new String[hintHead.length + hintTime.length];
		System.arraycopy(hintHead, 0, hint0, 0, hintHead.length);
		System.arraycopy(hint24h, 0, hint0, hintHead.length, hint24h.length);
		System.arraycopy(hintHead, 0, hint1, 0, hintHead.length);
		System.arraycopy(hintTime, 0, hint1, hintHead.length, hintTime.length);
		hintTexts = new String[][] { hint0, hint1, hintFoot };
		menu.commandHook = this;
	}

	/**
	 * Only status 1 builds the rows; any status first cancels the request at slot -1.
	 */
	public final void onStatus(int status) {
		RequestQueue.cancelAt(-1);
		if (status == 1) {
			UiComponent menuItem;
			// Popup width is the longest page option label in characters, never below 3, so all
			// popups share one width.
			int width = 3;
			if (pageOptions != null) {
				for (int i = pageOptions.length - 1; i >= 0; i--) {
					if (pageOptions[i][0].length() > width) {
						width = pageOptions[i][0].length();
					}
				}
				width = Math.max(width, 3);
			}
			String[] labels = { "字体大小:", "预订更新:", "登录提示:", "版面选择:" };
			// Each popup gets its current value from params and the slot it edits; the update
			// popup lists "3", "2", "1" in that order, which refreshMenu relies on.
			optionItems = new ListPopup[] {
					new ListPopup(new String[][] {{ "小", "0" }, { "大", "1" }} , params[0], 0, width),
					new ListPopup(new String[][] {{ "24小时", "3" }, { "即时", "2" }, { "定时", "1" }} , params[2], 2, width),
					new ListPopup(new String[][] {{ "开", "true" }, { "关", "false" }} , params[1], 1, width), null};
			// Without page options only the first three rows are added and the null last popup is
			// never used.
			int amount = labels.length;

			if (pageOptions != null) {
				optionItems[optionItems.length - 1] = new ListPopup(pageOptions,
						params[params.length - 1], params.length - 1, width);
			} else {
				amount = labels.length - 1;
			}
			// Popups are indented by one CJK character less 3 only when the space left after the
			// label column still fits eight CJK characters.
			int popupX = 3;
			int available;
			if ((available = UiStyle.screenWidth - UiStyle.cjkCharWidth
					- optionItems[0].height
					- UiStyle.normalFont.stringWidth("阅读模式:") - 4) >= 8
					* UiStyle.cjkCharWidth) {
				popupX = UiStyle.cjkCharWidth - 3;
			}
			// labelX centres the label-and-popup block in the leftover width, e.g. available 100,
			// char width 12, width 3 and popupX 9 give ((100 - 51) >> 1) - 3 = 21.
			int labelX;
			// not enough room for labels and popups side by side
			if ((labelX = ((available - (UiStyle.cjkCharWidth * width + popupX + 3 * 2)) >> 1) - 3) < 0) {
				compactLayout = true;
				labelX = 0;
				// In compact layout labels sit at x 0 and each popup is centred on its own row
				// using the update popup's width.
				popupX = ((UiStyle.screenWidth
						- optionItems[1].width - 4) >> 1) - 3;
			}
			// Each row adds a label then a popup, so the menu holds two items per row in this
			// order, which the index arithmetic in refreshMenu depends on.
			for (int i = 0; i < amount; i++) {
				menuItem = new MenuItem(labels[i]);
				menu.addItemAt(menuItem, labelX, 14);
				menuItem = currentItem = optionItems[i];
				currentItem.fitScreen = true;
				currentItem.texts = params;
				// Only the update popup gets the delivery hint texts.
				if (i == 1) {
					currentItem.showDetails(hintTexts);
				}
				currentItem.owner = menu;
				if (!compactLayout) {
					currentItem.newRow = false;
				}
				menu.addItemAt(menuItem, popupX, 0);
			}
			refreshMenu(status);
			// A stored update type of "0" triggers a getUserInfo request with status 8, and save
			// stays hidden until refreshMenu restores it for a status other than 1.
			if ("0".equals(account.updateType)
					&& status == 1) {
				openPage("getUserInfo",
						BasePage.serverUrl,
						8,
						2);
				menu.leftLabel = null;
			}
		}
	}

	/**
	 * Status 1 shows the built menu, 8 reselects popups from values parsed out of the getUserInfo
	 * reply, and 7 commits settings; any status but 1 re-enables save.
	 */
	public final void refreshMenu(int status) {
		RequestQueue.cancelAt(protocol);
		if (status != 1) {
			menu.leftLabel = "保存";
		}
		if (status == 8) {
			Vector menuItems = menu.getItems();
			// With four rows, size - 5 is the update popup and size - 1 the page popup; with three
			// rows the update popup is size - 3. Values map by |value - 3|, e.g. "3" to 0 (24小时),
			// "2" to 1, "1" to 2.
			if (pageOptions != null) {
				((ListPopup) menuItems.elementAt(menuItems.size() - 5))
						.setSelectedIndex(Math.abs(Integer.parseInt(params[2]) - 3));
				// The page popup falls back to the first option when the page id is null or
				// matches none.
				int j = 0;
				if (params[params.length - 1] != null) {
					for (int i = pageOptions.length - 1; i >= 0; i--) {
						if (params[params.length - 1].equals(pageOptions[i][1])) {
							j = i;
							break;
						}
					}
				}
				((ListPopup) menuItems.elementAt(menuItems.size() - 1))
						.setSelectedIndex(j);
			} else {
				((ListPopup) menuItems.elementAt(menuItems.size() - 3))
						.setSelectedIndex(Math.abs(Integer.parseInt(params[2]) - 3));
			}
		} else if (status == 1) {
			menu.initLayout();
			BasePage.showMenu(menu);
		}
		BasePage.hideProgress();
		// Status 7 is the modifyUserInfo reply requested by saveChanges.
		if (status == 7) {
			commitSettings();
		}
	}

	/**
	 * Statuses 7 (save) and 8 (user info) skip the base handling; all others go to BasePage.
	 */
	protected final void afterResponse(int status) {
		if ((status != 7)
				&& (status != 8)) {
			super.afterResponse(status);
		}
	}

	/**
	 * Code 100 leaves the page after a 1.2 second pause with the result arguments; any other code
	 * re-enables save here and on the top page so the user can retry.
	 */
	protected final void onData(int status, int code, byte[] data) {
		if (code == 100) {
			BasePage.pause(1200);
			BasePage.showMessage(buildResultParams());
		} else {
			menu.leftLabel = "保存";
			PageNavigator.getInstance().peekTop().leftLabel = "保存";
		}
	}

	protected final void parseXmlElement(String aTag, KXmlParser aReader, int iLevel) throws XmlPullParserException, IOException {
		// Moves the parser onto the element's text so getText returns its content.
		aReader.next();
		if (iLevel == 8) {
			// At level 8 a name element's text is kept in pendingUpdateType, so during parsing
			// that field holds the last parameter name.
			if ("name".equals(aTag)) {
				pendingUpdateType = aReader.getText();
				return;
			}
			if (("value".equals(aTag))
					&& (("UpdateType".equals(pendingUpdateType)) || ("PageId"
							.equals(pendingUpdateType)))) {
				// An UpdateType value changes account and params only in memory, while a PageId
				// value is also written to the store.
				if ("UpdateType".equals(pendingUpdateType)) {
					account.updateType = aReader.getText();
					params[2] = account.updateType;
				} else {
					account.pageId = aReader.getText();
					params[params.length - 1] = account.pageId;
					RmsStore.getInstance().setUser(account);
				}
			}
		}
	}

	/**
	 * An expanded popup takes every command, except that command 6 reaches the page when save is
	 * hidden. Command 21 re-enables save, 6 saves and 7 backs out; both return -101, other
	 * commands come back unchanged.
	 */
	public final int handleAction(int subType, int pageType) {
		if (((menu.focused instanceof ListPopup)
				&& (((ListPopup) menu.focused).expanded) && ((menu.leftLabel != null) || (subType != 6)))) {
			return ((ListPopup) menu.focused).handleAction(subType, protocol);
		}
		if (subType == 21) {
			menu.leftLabel = "保存";
		}
		switch (subType) {
		case 6: {
			// Save is ignored while its label is hidden or a toast is still showing.
			if ((menu.leftLabel != null) && (!Toast.isMessageShowing())) {
				saveChanges();
			}
			subType = -101;
			break;
		}
		case 7: {
			// With no difference from the account the page leaves at once; otherwise dialog 22
			// asks whether to save.
			if ((params[0].equals(account.userId))
					&& (params[1].equals(String.valueOf(account.autoLogin)))
					&& (params[2].equals(account.updateType))
					&& ((params[params.length - 1] == null) || (params[params.length - 1]
							.equals(account.pageId)))) {
				BasePage.showMessage(buildResultParams());
			} else {
				showDialog(0, "是否保存修改?", "保存", "取消",
						22);
			}
			subType = -101;
			break;
		}
		}
		return subType;
	}

	private void saveChanges() {
		// An update type of "0" is saved as "3", the 24-hour option.
		if ("0".equals(params[2])) {
			params[2] = "3";
		}
		// No difference from the account only shows a toast and sends nothing.
		if ((params[0].equals(account.userId))
				&& (params[1].equals(String.valueOf(account.autoLogin)))
				&& (params[2].equals(account.updateType))
				&& (((params[params.length - 1] == null) && (account.pageId == null)) || (params[params.length - 1]
						.equals(account.pageId)))) {
			Toast.showMessage("您未做任何修改");
			return;
		}

		pendingUpdateType = null;
		pendingPageId = null;

		// Only a changed update type or page id goes to the server, and the new values wait in the
		// pending fields until commitSettings.
		boolean needUpdateType = !params[2].equals(account.updateType);
		boolean needPageId = false;
		if (params[params.length - 1] != null) {
			needPageId = !params[params.length - 1].equals(account.pageId);
		}

		if (!needUpdateType && !needPageId) {
			commitSettings();
			return;
		}

		// totalRecordCount is 2 when both parameters are sent and 1 otherwise, matching the
		// Parameter elements appended below.
		StringBuffer req = new StringBuffer();
		req.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Request><ModifyUserInfoReq><UserInfo><totalRecordCount>");
		if (needUpdateType && needPageId) {
			req.append(2);
		} else {
			req.append(1);
		}
		req.append("</totalRecordCount><ParameterList>");
		if (needUpdateType) {
			pendingUpdateType = params[2];
			req.append("<Parameter><name>UpdateType</name><value>")
					.append(pendingUpdateType).append("</value></Parameter>");
		}
		if (needPageId) {
			pendingPageId = params[params.length - 1];
			req.append("<Parameter><name>PageId</name><value>")
					.append(pendingPageId)
					.append("</value></Parameter>");
		}
		req.append("</ParameterList></UserInfo></ModifyUserInfoReq></Request>");
		// Status 7 brings the reply back through refreshMenu, which then calls commitSettings.
		openRequest(req.toString().getBytes(), "modifyUserInfo",
				BasePage.serverUrl, null,
				7,
				2);
	}

	/**
	 * Copies params into the account, preferring pending server values, saves it, then reads the
	 * stored user back and compares each field to report success or failure.
	 */
	private void commitSettings() {
		account.userId = params[0];
		account.autoLogin = "true".equals(params[1]);
		if ((pendingUpdateType == null) && (pendingPageId == null)) {
			account.updateType = params[2];
			account.pageId = params[params.length - 1];
		}
		if (pendingUpdateType != null) {
			account.updateType = pendingUpdateType;
		}
		if (pendingPageId != null) {
			// Only a page id sent to the server becomes the result handed back when the page
			// closes.
			account.pageId = pendingPageId;
			lastPageId = pendingPageId;
		}
		RmsStore.getInstance().setUser(account);

		UserAccount saved;
		if (((saved = RmsStore.getInstance().getUser()) != null)
				&& (account.userId.equals(saved.userId))
				&& (account.autoLogin == saved.autoLogin)
				&& (account.updateType.equals(saved.updateType))
				&& (((account.pageId == null) && (saved.pageId == null)) || (account.pageId
						.equals(saved.pageId)))) {
			Toast.showMessage("保存成功");
		} else {
			Toast.showMessage("保存失败");
		}
		// When save came from the back dialog the page then leaves: with the result after 1.5
		// seconds if values went to the server, otherwise by opening a page with status and
		// protocol 100.
		if (saveRequested) {
			saveRequested = false;
			if ((pendingUpdateType != null) || (pendingPageId != null)) {
				BasePage.pause(1500);
				BasePage.showMessage(buildResultParams());
			} else {
				openPage("", BasePage.serverUrl,
						100,
						100);
			}
		}
	}

	/**
	 * Any answer other than dialog 22, or a top page with save hidden, leaves without saving;
	 * otherwise saveRequested makes commitSettings leave once saving ends.
	 */
	public final void handleDialogResult(int iOpt) {
		if ((iOpt != 22)
				|| (PageNavigator.getInstance().peekTop().leftLabel == null)) {
			BasePage.showMessage(buildResultParams());
		} else {
			saveRequested = true;
			saveChanges();
		}
	}

	public final void handleDialogCancel(int iOpt) {
		if (iOpt == 22) {
			BasePage.showMessage(buildResultParams());
		}
	}

	/**
	 * Returns an empty array, or the last page id committed to the server as its only element.
	 */
	private String[] buildResultParams() {
		String[] args = new String[0];
		if (lastPageId != null) {
			args = new String[] { lastPageId };
		}
		return args;
	}

	/**
	 * Loaded once per page; saves change this object and write it back to RmsStore.
	 */
	private UserAccount account = RmsStore.getInstance().getUser();
	/**
	 * Rows of [label, id]: column 0 sets popup width, column 1 is matched against the page id.
	 */
	private String[][] pageOptions;
	private ListPopup[] optionItems;
	private String[][] hintTexts;
	private ListPopup currentItem;
	/**
	 * Set when labels and popups do not fit side by side, so each popup takes its own row.
	 */
	private boolean compactLayout;
	private String pendingUpdateType;
	private String pendingPageId;
	/**
	 * Set by the save answer of dialog 22 so commitSettings leaves the page afterwards.
	 */
	private boolean saveRequested;
	private String lastPageId;

}
