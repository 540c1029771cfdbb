/*
 * Runs the login step: status 0 adds a banner, shows the menu and posts an Authenticate4 XML
 * request built from the stored user record. A response is cut down to its client, user and
 * page-list sections for the base class, and the welcome section is kept for the next page. The
 * element and end-tag hooks fill `info` and the stored user's page list. `refreshMenu(2)` then
 * offers an update dialog or moves on through `startDownload`. The dialog callbacks quit, open the
 * update URL or continue, and `onData` turns error codes into dialogs, retrying authentication
 * once a 4003 supplies a new server URL.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class LoginScreen extends BasePage {
	/**
	 * Holds values from the authenticate response: update version, URL and flag, the update
	 * message (kept in nickname) and the user id (kept in token); `startDownload` refuses to
	 * continue while token is null.
	 */
	private UserAccount info;
	/**
	 * Bytes between the WelcomeInfo tags of a status-2 response, handed unparsed to the next
	 * page's `parseBody` with state 11.
	 */
	private byte[] welcomeInfo;
	/**
	 * When set and non-empty, replaces the configured text shown for error code 7070 in `onData`.
	 */
	public static String serverErrorMessage;
	/**
	 * Entry being filled while a PageList is parsed; while it is null, a pageID element sets the
	 * global page id instead of an entry's id.
	 */
	private TextTriple currentPageOption;
	private Vector pageList;
	public static String pageId;

	public LoginScreen(int aType, int aProtocol, String[] aParams) {
		super(aType, aProtocol, aParams);
		info = new UserAccount();
	}

	/**
	 * Status 0 starts login: `onEnd(0)` adds the banner before the menu is laid out and shown,
	 * then the server URL is reloaded so the request goes to the current address. Status 1 asks
	 * for exit confirmation under dialog tag 1, which `handleDialogResult` treats as quit.
	 */
	public final void onStatus(int aStatus) {
		switch (aStatus) {
		case 0:
			onEnd(aStatus);
			this.menu.initLayout();
			refreshMenu(aStatus);
			serverUrl = Utils.getServerUrl();
			requestAuthenticate(2);
			break;
		case 1:
			showDialog(0, "确定退出手机阅读?\nwap.reader.example", "确定",
					"取消", aStatus);
		}
	}

	private void requestAuthenticate(int aExtra) {
		UserAccount user = RmsStore.getInstance().getUser();
		String currentVersion = Utils.getConfig("version");
		String savedVersion = null;

		if (RmsStore.getInstance().get("version", true) != null)
			try {
				savedVersion = new String(RmsStore.getInstance()
						.get("version", true), "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		// With no saved version, or a saved one different from the configured one, the new version
		// is stored and autoLogin and session are cleared, so the catalog timestamp below falls
		// back to the fixed default.
		if ((savedVersion == null) || (!currentVersion.equals(savedVersion))) {
			RmsStore.getInstance().putPermanent("version",
					currentVersion.getBytes(), true);
			user.autoLogin = false;
			user.session = null;
		}
		// The client hash is the Base64 of the MD5 of version, token and clientkey joined in that
		// order; a null token is appended by StringBuffer as the text "null".
		byte[] digest = Utils.md5(new StringBuffer(Utils.getConfig("version")).append(
				user.token).append(Utils.getConfig("clientkey")).toString());

		String clientHash = new String(Utils.base64Encode(digest));
		String channel;
		// Only the last 8 characters of the channel are sent, e.g. "ABCDEFGHIJ" becomes
		// "CDEFGHIJ".
		if ((channel = Utils.loadCachedValue("channel")).length() > 8)
			channel = channel.substring(channel.length() - 8, channel.length());
		StringBuffer request = new StringBuffer(
				"<Request><Authenticate4Req><channel>").append(channel)
				.append("</channel><clientHash>").append(clientHash).append(
						"</clientHash><systembookmark>").append("false").append(
						"</systembookmark>");

		request.append("<cataloglist>").append("false").append(
				"</cataloglist>");

		request.append("<catalogTimestamp>");
		request.append(user.session != null ? user.session
				: "20090721090813");
		request.append("</catalogTimestamp>");

		request.append("</Authenticate4Req></Request>");
		// TimeStamp is the only header name passed; `onEnd` with status 2 hands `headerValues[0]`
		// to `Utils.setDateString`.
		openRequest(toUtf8(request), "authenticate4",
				serverUrl, new String[] { "TimeStamp" }, 2, 4);
	}

	/**
	 * Status 0 or -1 only shows the menu. Status 2 acts on the parsed response. A forced update
	 * gets dialog tag 3, where a result quits and a cancel opens `updateUrl`. An optional update
	 * gets tag 4, where a result opens `updateUrl` and a cancel continues. With neither, it goes
	 * straight on.
	 */
	public final void refreshMenu(int aStatus) {
		if ((aStatus == 0) || (aStatus == -1)) {
			showMenu(this.menu);
		} else if (aStatus == 2) {
			if (this.info.mustUpdate) {
				if ((this.info.nickname == null)
						|| (this.info.nickname.length() < 1))
					this.info.nickname = "检测到新版本,如不升级将不能登录,请升级!";
				showDialog(0, this.info.nickname, "退出", "确定升级", 3);
			} else if (this.info.updateVersion != null) {
				if ((this.info.nickname == null)
						|| (this.info.nickname.length() < 1))
					this.info.nickname = "检测到新版本,是否升级?";
				showDialog(0, this.info.nickname, "确定", "取消", 4);
			} else {
				startDownload();
			}
		}
	}

	/**
	 * Copies the received user id into the stored user's token and sets updateType to "0". It then
	 * builds page type 0 from the welcome bytes and shows it. Without a user id it shows dialog
	 * tag 5, which quits.
	 */
	private void startDownload() {
		if(null == this.info.token){
			showDialog(0, "连接网络失败", "确定", null, 5);
			return;
		}
		BasePage nextPage;
		UserAccount user = RmsStore.getInstance().getUser();
		user.token = this.info.token;
		user.updateType = "0";

		(nextPage = PageFactory.createPage(0, this.protocol, null))
				.parseBody(this.welcomeInfo, 11);

		nextPage.onStatus(1);
	}

	protected final void parseXmlElement(String aXmlName, KXmlParser aXml, int aStatus) throws XmlPullParserException, IOException {
		// For status 2 or 20, `next()` moves the parser onto the element's text before it is read.
		// mustUpdate is set only for a 4-character text, so "true" sets it and "false" does not.
		if ((aStatus == 2) || (20 == aStatus)) {
			aXml.next();
			if ("updateVersion".equals(aXmlName)) {
				this.info.updateVersion = aXml.getText();
			} else if ("updateURL".equals(aXmlName)) {
				this.info.updateUrl = aXml.getText();
			} else if ("mustUpdate".equals(aXmlName)) {
				if ((aXml.getText() != null) && (aXml.getText().length() == 4))
					this.info.mustUpdate = true;
			} else if ("updateMessage".equals(aXmlName)) {
				this.info.nickname = aXml.getText();
			} else if ("userId".equals(aXmlName)) {
				this.info.token = aXml.getText();
			} else if ("pageID".equals(aXmlName)) {
				if (this.currentPageOption == null) {
					RmsStore.getInstance().getUser().pageId = aXml.getText();
					LoginScreen.pageId = aXml.getText();
				} else {
					this.currentPageOption.first = aXml.getText();
				}
			} else if ("Page".equals(aXmlName)) {
				this.currentPageOption = new TextTriple();
				this.pageList.addElement(this.currentPageOption);
			} else if (aXmlName.equals("pageName")) {
				this.currentPageOption.second = aXml.getText();
			} else if ("PageList".equals(aXmlName)) {
				this.pageList = new Vector();
			}
		}
	}

	protected final void handleTag(String aXmlName, int aStatus) {
		// At the end of a non-empty PageList in status 2, the entries become the stored user's
		// `pageOptionList` as [name, id] rows; three pages give a 3×2 array. Resetting
		// `currentPageOption` sends any later pageID back to the global id.
		if ((2 == aStatus) && ("PageList".equals(aXmlName))
				&& (this.pageList != null) && (this.pageList.size() > 0)) {
			int i = 0;
			int j = this.pageList.size();
			RmsStore.getInstance().getUser().pageOptionList = new String[j][2];
			for (i = 0; i < j; i++) {
				TextTriple page = (TextTriple) this.pageList
						.elementAt(i);

				RmsStore.getInstance().getUser().pageOptionList[i][0] = page.second;

				RmsStore.getInstance().getUser().pageOptionList[i][1] = page.first;
			}

			this.currentPageOption = null;
		}
	}

	/**
	 * For tag 4 the exceptions are ignored, so `notifyDestroyed` runs even when `destroyApp` or
	 * `platformRequest` fails.
	 */
	public final void handleDialogResult(int aTag) {
		if ((aTag == 1) || (aTag == 5) || (aTag == 3))
			MReadMIDlet.quit();
		else if (aTag == 4) {
			try {
				try {

					MReadMIDlet.getInstance().destroyApp(false);
				} catch (MIDletStateChangeException e) {
				}

				MReadMIDlet.getInstance()
						.platformRequest(this.info.updateUrl);
			} catch (ConnectionNotFoundException e) {
			}

			MReadMIDlet.getInstance().notifyDestroyed();
		}
	}

	public final void handleDialogCancel(int aTag) {
		// Tag 10 marks every error dialog from `onData`, so cancelling one quits.
		if (aTag == 10) {
			MReadMIDlet.quit();
			return;
		}
		if (aTag == 3) {
			try {
				try {

					MReadMIDlet.getInstance().destroyApp(false);
				} catch (MIDletStateChangeException e) {
				}
				MReadMIDlet.getInstance()
						.platformRequest(this.info.updateUrl);
			} catch (ConnectionNotFoundException e) {
			}
			MReadMIDlet.getInstance().notifyDestroyed();
			return;
		}
		if (aTag == 4) {
			startDownload();
		}
	}

	/**
	 * Status 0 adds the banner image to the menu, and a failed image load only skips it. Status 2
	 * passes the first response header value on as the date.
	 */
	protected final void onEnd(int aStatus) {
		if (aStatus == 0)
			try {
				BannerItem iconItem;
				iconItem = new BannerItem(4, new Image[] { null, null,
						null, Image
								.createImage("/login_main.png") });

				iconItem.dirty = true;
				this.menu.addItem(iconItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		else if ((aStatus == 2) && (this.request != null)
				&& (this.request.headerValues != null))
			Utils.setDateString(this.request.headerValues[0]);
	}

	public final void onResponse(byte[] aPayload, int aStatus) {
		// Null payloads and status 4 are ignored. The busy flag is raised for the duration. The
		// body is ClientInfo + UserInfo + PageList contents in that order, using whichever are
		// present; with only a PageList, the body is just those bytes, and with none of them the
		// base class is not called.
		if ((aPayload != null) && (aStatus != 4)) {
			GameCanvas.getInstance().busy = true;

			// Only the client, user and page list sections are handed to the parser.
			byte[] clientInfo = Utils.substringBetween(aPayload,
					"<ClientInfo>", "</ClientInfo>");
			byte[] userInfo = Utils.substringBetween(aPayload,
					"<UserInfo>", "</UserInfo>");
			byte[] body = null;

			if ((clientInfo != null) && (userInfo != null)) {
				body = new byte[clientInfo.length
						+ userInfo.length];
				System.arraycopy(clientInfo, 0, body, 0,
						clientInfo.length);

				System.arraycopy(userInfo, 0, body,
						clientInfo.length, userInfo.length);
			} else if ((clientInfo == null) && (userInfo != null)) {
				body = userInfo;
			} else if ((clientInfo != null) && (userInfo == null)) {
				body = clientInfo;
			}
			byte[] pageListData;
			if ((pageListData = Utils.substringBetween(aPayload, "<PageList>",
					"</PageList>")) != null) {
				byte[] head = body == null ? new byte[0] : body;
				body = new byte[head.length + pageListData.length];

				System.arraycopy(head, 0, body, 0,
						head.length);

				System.arraycopy(pageListData, 0, body,
						head.length, pageListData.length);
			}

			// Only status 2 replaces the welcome bytes; a response without that section leaves
			// them null.
			if (aStatus == 2)
				this.welcomeInfo = Utils.substringBetween(aPayload,
						"<WelcomeInfo>", "</WelcomeInfo>");

			if (body != null)
				super.onResponse(body, aStatus);

			GameCanvas.getInstance().busy = false;
		}
	}

	public final void parseBody(byte[] aBody, int aState) {
		super.parseBody(aBody, aState);
	}

	protected final void onData(int aCode, int aExtra, byte[] aData) {
		// Acts only while the top page is type 18. For 4003 with a known request URL, that URL is
		// saved as the server URL and authentication is retried without a dialog. Otherwise the
		// message comes from config by code. A 7070 uses `serverErrorMessage`, `decodeFailed`
		// overrides everything, -1 has its own text, and a code without text is shown inline, e.g.
		// 500 gives "网络异常(500)请稍后再试".
		if (PageNavigator.getInstance().peekTop().type == 18)
			switch (aCode) {
			case -3:
				if (RequestQueue.getInstance().uploading)
					showDialog(0, Utils.getConfig(String.valueOf(22)), null,
							"退出", 10);
				else
					showDialog(0, "网络忙(-4),请重试", null, "退出",
							10);
				break;
			case -4:
				showDialog(0, "网络未知错误", null, "退出", 10);
				break;
			default:
				if ((aCode == 4003) && (this.request.requestUrl != null)) {
					RmsStore.getInstance().putPermanent("ServerUrl",
							RmsStore.encodeString(this.request.requestUrl), true);
					serverUrl = Utils.getServerUrl();

					requestAuthenticate(2);
					return;
				}

				String str = Utils.getConfig(String.valueOf(aCode));
				if ((aCode == 7070)
						&& (serverErrorMessage != null) && (!"".equals(serverErrorMessage)))
					str = serverErrorMessage;
				if (RequestQueue.getInstance().decodeFailed)
					str = "网络忙(-1),请重试";
				else if (aCode == -1)
					str = "网络异常,请稍后重试";
				if (str == null)
					str = new StringBuffer("网络异常(").append(aCode)
							.append(")请稍后再试").toString();
				showDialog(0, str, null, "退出", 10);
			}
	}

	protected final void showProgress(int aAction, int aStage) {
		// Protocol 18 suppresses the base progress display.
		if (this.protocol != 18)
			super.showProgress(aAction, aStage);
	}
}
