/*
 * Drives a three-tab page for messages, book gifts and spending history. onStatus turns a status
 * code into a server request, parseXmlElement fills the record vectors and totals from the reply,
 * and onEnd rebuilds the tab bar, list items, pager and option menu from them. Codes 1, 2 and 3
 * select a tab; 7 to 9 come from tab items, 101 to 103 are refreshes, and negated codes page
 * within a list; 16 and 17 open the full received or given book lists. The records, currentRecord
 * and totals are shared between the parse and build steps, so a reply must be parsed before onEnd
 * reads them. For a delete, getParams(13) builds the start, count, message id and mode;
 * handleDialogResult(13) sends the first three and refreshMenu(13) reads the mode.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 消息页面：消息、赠送、消费
 */
public final class MessagePage
		extends BasePage {
	
	/**
	 * Records of the latest reply: messages, spending records, or the given-away books of a gift
	 * reply; each list tag replaces it with a new vector.
	 */
	private Vector records;
	/**
	 * Record created last during parsing; field tags and parseContentXml always write into
	 * whichever record tag came last.
	 */
	private Hashtable currentRecord;
	/**
	 * Books received as gifts, filled from AcceptBookInfo tags, while records keeps the given
	 * ones.
	 */
	private Vector acceptRecords;

	private Hashtable couponInfoMap; //消费-书券
	private String[] timeRange; //消费-当前月, {begintime, endtime}
	private int unreadCount; //消息-最新消息未读数
	private boolean presentMode; //赠送：是否当前赠送书列表
	private int presentTotal; //赠送：赠送书总数
	private int acceptTotal; //赠送：我获赠的书总数

	
	private TextItem summaryItem;
	/**
	 * Static, so it persists across page instances; onEnd compares it with the new totalCount to
	 * decide whether to set paged.
	 */
	private static int lastTotalCount;
	
	
	public MessagePage(int type, int protocol, String[] params) {
		super(type, protocol, params);
	}

	/**
	 * Maps a status code to an action: message, gift and spending requests, tab switches,
	 * confirmation dialogs and the summary page. Codes that build a URL set action and share the
	 * openPage call at the end; gift lists, tab switches and dialogs issue their own calls.
	 */
	public final void onStatus(int code) {
		StringBuffer reqData = new StringBuffer(serverUrl);
		String action = null;
		int progressStyle = 2;
		
		switch (code) {
		case -17:
		case 17:
		case 117:
			// -17 becomes 17 and 117 is kept, so parsing and onEnd see a positive code.
			code = Math.abs(code);
			// Given books only, from params[0] with 10 per page; a received count of 0 leaves that
			// section out of the request.
			requestPresentBooks(code, params[0], 10, "1", 0, 2);
			break;
		case -16:
		case 16:
		case 116:
			code = Math.abs(code);
			// Mirror of the case above: received books from params[0], and the given books are
			// left out.
			requestPresentBooks(code, "1", 0, params[0], 10, 2);
			break;
		case -3:
		case 3:
		case 9:
		case 103:
			// Tab switches (7 to 9) open with progress style 5, and other requests use 2.
			if (code == 9) {
				progressStyle = 5;
			}
			params[1] = "10";
			// A refresh takes the month offset from params[3], where onEnd copies it after each
			// spending list.
			if (code == 103) {
				params[2] = params[3];
			}
			code = resolveTab(code);
			// timeRange = begintime, endtime
			timeRange = Utils.getMonthRange(Integer.parseInt(params[2]));
			action = "getConsumeHistoryList";
			reqData.append("?begintime=")
				.append(timeRange[0])
				.append("&endtime=")
				.append(timeRange[1])
				.append("&start=")
				.append(params[0])
				.append("&count=")
				.append(params[1]);
			break;
		case -1:
		case 1:
		case 7:
		case 101:
			if (code == 7) {
				progressStyle = 5;
			}
			// Messages are fetched 20 per page, and onEnd stores this count in slot 11 of each
			// row.
			params[1] = "20";
			code = resolveTab(code);
			action = "getMessage";
			reqData.append("?isDelete=false&isRead=false&start=")
				.append(params[0])
				.append("&count=").append(params[1]);
			break;
		case 2:
		case 8:
		case 102:
			if (code == 8) {
				progressStyle = 5;
			}
			code = resolveTab(code);
			// The gift tab shows a preview: three given and three received books, each from record
			// 1.
			requestPresentBooks(code, "1", 3, "1", 3, progressStyle);
			break;
		case 4:
		case 5:
		// Tab switch: drops the queued request for this protocol, rebuilds the tab bar focusing
		// tab code - 4, and re-enters with that tab's code 7 to 9 and its default params.
		case 6: {
			RequestQueue.cancelAt(protocol);
			addTabs();
			header = new BookshelfGrid(pending, code - 4, 0);
			UiComponent tab = (UiComponent) pending.elementAt(code - 4);
			params = tab.texts;
			onStatus(tab.index);
			break;
		}
		case 13:
			showDialog(0, "确定删除？", "确定", "取消", code);
			break;
		case 14:
			showDialog(0, "确定全部删除？", "确定", "取消", code);
			break;
		case 15:
			// Opens page type 15 with this page's params and starts it with code 1.
			PageFactory.createPage(15, protocol, params).onStatus(1);
			break;
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			// Codes 20 to 25 come from the 查询 item, whose code is the month offset plus 20;
			// handleDialogResult handles the same keys.
			showDialog(2, "查看过去:", "查看", "取消", code);
			break;
		default:
			break;
		}
		
		// Only the message and spending cases set action; the other cases have already sent their
		// request or opened a dialog.
		if (action != null) {
			openPage(action, reqData.toString(), code, progressStyle);
		}
	}

	
	/**
	 * Appends one tab item per label to pending, with codes 7, 8 and 9 and params laid out as
	 * onStatus reads them: start 1, count 10, month offset 0 and saved offset 0.
	 */
	private void addTabs() {
		String[] labels;
		labels = new String[]{"消息", "赠送", "消费"};
		for (int i = 0, len = labels.length; i < len; i++) {
			pending.addElement(
				new MenuItem(labels[i], type, i + 7, new String[]{"1", "10", "0", "0"}, 2));
		}
	}
	
	/**
	 * Sends getPresentBookList as UTF-8 XML; a section is included only when its count is
	 * non-zero, so codes 16 and 17 fetch one list and code 2 fetches both. The reply is parsed
	 * under the given code.
	 */
	private void requestPresentBooks(int code, String presentStart, int presentCount, String acceptStart, int acceptCount, int progressStyle) {
		StringBuffer buff = new StringBuffer();
		buff.append("<Request><GetPresentBookListReq>");
		if (presentCount != 0) {
			buff.append("<PresentBooks><start>").append(presentStart).append("</start><count>").append(presentCount)
					.append("</count></PresentBooks>");
		}
		if (acceptCount != 0) {
			buff.append("<AcceptBooks><start>").append(acceptStart).append("</start><count>").append(acceptCount)
					.append("</count></AcceptBooks>");
		}
		buff.append("</GetPresentBookListReq></Request>");
		openRequest(BasePage.toUtf8(buff), "getPresentBookList",
				serverUrl, null, code, progressStyle);
	}
	
	/**
	 * Turns a tab code into a tab index: 7 to 9 become 1 to 3 and set paged, except for the gift
	 * tab, whose preview is built without a pager. Negative codes only lose their sign. Indexes 0
	 * to 3 also build the tab bar if it is missing, then set the labels and the option menu; codes
	 * 101 and up pass through untouched.
	 */
	private int resolveTab(int tabKey) {
		int idx = tabKey;
		if (tabKey >= 7 && tabKey <= 9) {
			idx = tabKey - 6;
			if (idx != 2) {
				paged = true;
			}
		}
		if (idx < 0) {
			idx = Math.abs(idx);
		} else if (idx < 4) {
			if (header == null) {
				addTabs();
				// The focused tab is idx - 1, so tabs 1 to 3 focus entries 0 to 2.
				header = new BookshelfGrid(pending, idx - 1, 0);
				if (PageNavigator.getInstance().peekTop() != null
						&& PageNavigator.getInstance().peekTop().getSecondBar() != null) {
					// Copies the tab bar scroll from the page on top so it keeps the same
					// position.
					header.topIndex = PageNavigator.getInstance().peekTop().getSecondBar().topIndex;
					header.savedTopIndex = PageNavigator.getInstance().peekTop().getSecondBar().savedTopIndex;
				}
			}
			header.focused = true;
			menu.setLabels(new String[]{"菜单", "切换", null});
			buildMenu(idx);
			setup(4);
		}
		return idx;
	}
	
	/**
	 * Handles one tag: it advances to the next token and takes its text, so container tags such as
	 * MessageList also act only when that token has text. The code selects the reply format:
	 * message, gift or spending list.
	 */
	protected final void parseXmlElement(String tag, KXmlParser parser, int code) throws XmlPullParserException, IOException {
		parser.next();
		String value = parser.getText();
		
		if (tag == null || value == null) {
			return;
		}
		
		switch (code) {
		case 1:
		case 13:
		case 101:
			// getMessage
			if ("totalRecordCount".equals(tag)) {
				// totalCount feeds the pager and the summary line.
				totalCount = Integer.parseInt(value);
			} else if ("unreadRecordCount".equals(tag)) {
				unreadCount = Integer.parseInt(value);
			} else if ("MessageList".equals(tag)) {
				records = new Vector();
			} else if ("Message".equals(tag)) {
				currentRecord = new Hashtable();
				records.addElement(currentRecord);
			} else if ("messageID".equals(tag) || "messageType".equals(tag)
					|| "isRead".equals(tag) || "fromUser".equals(tag)
					|| "fromUserName".equals(tag) || "time".equals(tag)) {
				currentRecord.put(tag, value);
			} else if ("content".equals(tag)) {
				// content holds an XML fragment as text, which is parsed separately into the
				// current message.
				parseContentXml(value);
			}
			break;
			
		case 2:
		case 16:
		case 17:
		case 102:
		case 116:
		case 117:
			// getPresentBookList
			if ("GetPresentBooksRsp".equals(tag)) {
				// Both reply sections use totalRecordCount, so this flag routes it to presentTotal
				// or acceptTotal.
				presentMode = true;
			} else if ("GetAcceptBooksRsp".equals(tag)) {
				presentMode = false;
			} else if ("totalRecordCount".equals(tag)) {
				if (presentMode) {
					presentTotal = Integer.parseInt(value);
				} else {
					acceptTotal = Integer.parseInt(value);
				}
			} else if ("PresentBookList".equals(tag)) {
				records = new Vector(); //赠送
			} else if ("PresentBookInfo".equals(tag)) {
				currentRecord = new Hashtable();
				records.addElement(currentRecord);
			} else if ("AcceptBookList".equals(tag)) {
				acceptRecords = new Vector(); //获赠
			} else if ("AcceptBookInfo".equals(tag)) {
				currentRecord = new Hashtable();
				acceptRecords.addElement(currentRecord);
			} else if ("contentId".equals(tag) || "contentName".equals(tag)
					|| "phone".equals(tag) || "time".equals(tag)) {
				currentRecord.put(tag, value);
			}
			break;
			
		case 3:
		case 103:
			// getConsumeHistoryList
			if ("GetConsumeHistoryListRsp".equals(tag)) {
				// Created at the reply root; coupon and total tags that arrive later write into
				// it.
				couponInfoMap = new Hashtable();
			} else if ("couponInfo".equals(tag)) {
				couponInfoMap.put("couponInfo", value);
			} else if ("totalFee".equals(tag)) {
				// Zero amounts are not stored, so the display falls back to 0.00 and leaves out
				// the coupon lines.
				if(Integer.parseInt(value) > 0) {
					couponInfoMap.put("totalFee", formatFee(value));
				}
			} else if ("totalCouponFee".equals(tag)) {
				if(Integer.parseInt(value) > 0) {
					couponInfoMap.put("totalCouponFee", formatFee(value));
				}
			} else if ("totalRecordCount".equals(tag)) {
				totalCount = Integer.parseInt(value);
			} else if ("ConsumeRecordList".equals(tag)) {
				records = new Vector();
			} else if ("ConsumeRecord".equals(tag)) {
				currentRecord = new Hashtable();
				records.addElement(currentRecord);
			} else if ("chargeMode".equals(tag) || "contentName".equals(tag)
					|| "time".equals(tag)) {
				currentRecord.put(tag, value);
			} else if ("fee".equals(tag) || "couponFee".equals(tag)) {
				if(Integer.parseInt(value) > 0) {
					currentRecord.put(tag, formatFee(value));
				}
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Turns a message body fragment into display text. Text nodes are copied, each content element
	 * becomes its name wrapped in 『』 with contentId and contentName stored, and leaveWord is
	 * stored apart. The extra next() in each branch consumes the element's text, so the text
	 * branch does not append it a second time. A parse error ends the loop, but the text gathered
	 * so far is still stored as strContent. Example: 送你<content contentid="a">书名</content> gives
	 * 送你『书名』.
	 */
	private void parseContentXml(String xml) {
		StringBuffer buff = new StringBuffer();
		try {
			KXmlParser contentParser = new KXmlParser();
			contentParser.setInput(new InputStreamReader(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8"));
			
			int xmlEventType;
			String nodeName;
			
			// 1: end of document, 2: start tag, 4: text
			while ((xmlEventType = contentParser.next()) != 1) {
				nodeName = contentParser.getName();
				if (xmlEventType == 2) {
					if ("content".equals(nodeName)) {
						String contentId = contentParser.getAttributeValue(null, "contentid");
						currentRecord.put("contentId", contentId);
						contentParser.next();
						buff.append("『");
						String contentName = contentParser.getText();
						// An empty element gives an empty 『』 pair and stores no contentName.
						if (contentName != null) {
							buff.append(contentName);
							currentRecord.put("contentName", contentName);
						} else {
							buff.append("");
						}
						buff.append("』");
					} else if ("leaveWord".equals(nodeName)) {
						contentParser.next();
						String leaveWord = contentParser.getText();
						if (leaveWord != null) {
							currentRecord.put("leaveWord", leaveWord);
						}
					}
				} else if (xmlEventType == 4) {
					buff.append(contentParser.getText());
				}
			}
		} catch (Exception e) {
		}
		currentRecord.put("strContent", buff.toString());
	}
	
	/**
	 * Turns an integer amount in hundredths into a decimal string: it pads on the left to three
	 * digits and inserts a point before the last two, so 5 gives 0.05, 42 gives 0.42 and 1234
	 * gives 12.34. Callers pass only values already checked to be above zero.
	 */
	private static String formatFee(String fee) {
		StringBuffer buff = new StringBuffer(fee);
		if (fee.length() == 1) {
			buff.insert(0, "00");
		} else if (fee.length() == 2) {
			buff.insert(0, "0");
		}
		buff.insert(buff.length() - 2, ".");
		return buff.toString();
	}
	
	/**
	 * Builds the page after a reply: the labels and tab bar, then the list for the code, then the
	 * pager and the option menu. Codes 16 and 17 are full lists opened from 更多 and get a back
	 * label instead of the shelf and tab bars. The gift preview and the 清空 reply (14) return
	 * before the pager is built.
	 */
	protected final void onEnd(int code) {
		menu = new ReaderPanel(type);
		
		if (code == 16 || code == 17 || code == 116 || code == 117) {
			//赠送-更多
			menu.setLabels(new String[]{"菜单", "返回", null});
		} else if (code > 100 && code < 104) {
			//消息，赠送，消费
			addTabs();
			// Refresh codes 101 to 103 focus tab 0 to 2 and keep the tab bar scroll of the page on
			// top.
			header = new BookshelfGrid(pending, code - 101, 0);
			header.focused = true;
			if (PageNavigator.getInstance().peekTop() != null
					&& PageNavigator.getInstance().peekTop().getSecondBar() != null) {
				header.topIndex = PageNavigator.getInstance().peekTop().getSecondBar().topIndex;
				header.savedTopIndex = PageNavigator.getInstance().peekTop().getSecondBar().savedTopIndex;
			}
		} else if (header == null) {
			// Otherwise the tab bar of the page on top is reused.
			header = PageNavigator.getInstance().peekTop().getSecondBar();
		}
		if (code != 16 && code != 17
				&& code != 116 && code != 117) {
			menu.firstBar = BookshelfGrid.getShelf();
			menu.firstBar.ensureVisible(4);
			menu.setSecondBar(header);
			menu.setLabels(new String[]{"菜单", "切换", null});
		}
		
		switch (code) {
		case 1:
		case 13:
		case 14:
		case 101: {
			// A change in total since the last message list sets paged.
			if (lastTotalCount != totalCount) {
				lastTotalCount = totalCount;
				paged = true;
			}
			
			// Shows unread and total counts, for example 3 unread of 45 gives 最新消息：3/45条;
			// afterResponse places it above the list.
			summaryItem = new TextItem("最新消息：" + unreadCount
					+ "/" + totalCount + "条");
			summaryItem.highlighted = true;
			summaryItem.width = UiStyle.screenWidth - 4;
			summaryItem.texts = new String[]{String.valueOf(unreadCount),
					String.valueOf(totalCount)};
			
			MenuItem item;
			Hashtable record;
			UiComponent menuItem;
			if (records != null && records.size() > 0) {
				for (int i = 0, len = records.size(); i < len; i++) {
					record = (Hashtable) records.elementAt(i);
					String text = (String) record.get("strContent");
					// The book-name brackets from parseContentXml become 《》 for display, while
					// strContent in slot 8 keeps the original ones.
					text = text.replace('『', '《');
					text = text.replace('』', '》');
					item = new MenuItem(text, 21, 1, null, 0);
					// time must have at least 16 characters, because slot 6 keeps the first 16.
					String time = (String) record.get("time");
					// Slot 3 (messageID) is read by selectedMessageId as the id to delete. Slot 11 is
					// the page size.
					item.iconSource = new String[]{"/mess_icons1.png", null, null,
							(String) record.get("messageID"),
							(String) record.get("messageType"),
							(String) record.get("isRead"),
							time.substring(0, 16),
							(String) record.get("leaveWord"),
							(String) record.get("strContent"),
							(String) record.get("contentId"),
							String.valueOf(totalCount),
							params[1], //pageSize
							(String) record.get("contentName")};
					if ("true".equals(record.get("isRead"))) {
						item.iconSource[0] = "/mess_icons2.png";
					}
					// texts and iconSource are the same array, which getParams(15) and
					// selectedMessageId read from the selected row.
					item.texts = item.iconSource;
					item.iconOnRight = true;
					item.iconWidth = 17;
					item.menuPage = 0;
					menu.addItem(item);
				}
			} else {
				header.focused = true;
				String text = "暂无最新消息";
				// The placeholder fills the height left below the shelf bar, tab bar and summary
				// line, less a 6 pixel margin.
				int viewHeight = UiStyle.screenHeight - UiStyle.itemHeight
						- PageNavigator.getInstance().peekTop().firstBar.height
						- PageNavigator.getInstance().peekTop().getSecondBar().height
						- summaryItem.height - 6;
				menuItem = new MultiLineTextCell(text, true, viewHeight);
				menu.addItem(menuItem);
			}
			// After 清空 the list is rebuilt with the message tab menu and no pager.
			if (code == 14) {
				pageSize = Integer.parseInt(params[1]);
				header.focused = true;
				buildMenu(1);
				return;
			}
			// Refresh and delete codes fall back to 1, so the pager and menu use the message tab
			// code.
			code = 1;
			break;
		}

		case 2:
		case 102: {
			int itemHeight = UiStyle.itemHeight;
			int itemsHeight = UiStyle.screenHeight - itemHeight;
			int viewHeight = itemsHeight - PageNavigator.getInstance().peekTop().viewTop;
			// Each empty-list placeholder gets a third of the view, less one text line and 5
			// pixels.
			int maxItemHeight = (viewHeight / 3) - UiStyle.lineHeight - 2 - 3;
			menu.addItem(new TextItem("我获赠的书"));
			if (acceptRecords != null && acceptRecords.size() > 0) {
				// Codes 6 and 7 choose the giver or receiver label and make the 更多 items codes 16
				// and 17.
				addListWithMore(acceptRecords, 6);
			} else {
				menu.addItem(new MultiLineTextCell("暂无获赠图书", true, maxItemHeight));
			}
			menu.addItem(new TextItem("我赠出的书"));
			if (records != null && records.size() > 0) {
				addListWithMore(records, 7);
			} else {
				menu.addItem(new MultiLineTextCell("暂无赠出图书", true, maxItemHeight));
			}
			buildMenu(2);
			return;
		}

		case 3:
		case 103:
			addConsumeItems();
			// Saves the month offset of this list, which refresh code 103 and the 查询 item read
			// from params[3].
			params[3] = params[2];
			code = 3;
			break;

		case 16:
		case 116:
			//我获赠的书
			totalCount = acceptTotal;
			code = 16;
			menu.title = "我获赠的书";
			addBookItems(16, acceptRecords);
			break;
		case 17:
		case 117:
			//我赠出的书
			totalCount = presentTotal;
			code = 17;
			menu.title = "我赠出的书";
			addBookItems(17, records);
			break;

		default:
			break;
		}
		
		// pageSize is the count the request used: 20 for messages and 10 for the others. The pager
		// gets the negated code; onStatus handles -1, -3, -16 and -17 without rebuilding the tab
		// bar.
		pageSize = Integer.parseInt(params[1]);
		buildPager(-code);
		buildMenu(code);
	}
	
	/**
	 * Fills the spending list. The coupon balance and the disclaimer appear only on the first
	 * screen (start 1), followed by the month heading and a shaded total banner. Each record then
	 * gets a block with its type, amount, coupon share and time. Records without contentName are
	 * skipped.
	 */
	private void addConsumeItems() {
		if (couponInfoMap.get("couponInfo") != null &&
				"1".equals(params[0])) { //第一屏
			menu.addItem(new TextItem("我的书券"));
			menu.addItem(new MultiLineTextCell((String) couponInfoMap.get("couponInfo")));
		}
		// Removes characters 6 and 7 of begintime, puts 年 after the first four and appends 月, so a
		// yyyyMMdd value reads yyyy年MM月.
		menu.addItem(new TextItem(new StringBuffer(timeRange[0]).delete(6, 8)
				.insert(4, "年").append("月").toString()));
		if ("1".equals(params[0])) {
			menu.addItem(new MultiLineTextCell("本消费记录仅供参考,如有疑问请以营业厅话单为准!"));
		}
		
		MultiLineTextCell cell;
		if (records != null && records.size() > 0) {
			final UiComponent banner = new BannerItem(1, null, UiStyle.screenWidth, 0);
			banner.backColor = 0xc5d6ed;
			banner.left = 0;
			menu.addItem(banner);
			String fee = "0.00";
			if (couponInfoMap.get("totalFee") != null) {
				fee = (String) couponInfoMap.get("totalFee");
			}
			UiComponent itemFee;
			itemFee = new MenuItem(new StringBuffer("总计：").append(fee).append("元 ")
					.toString(), UiStyle.normalFont);
			menu.addItem(itemFee);
			// The banner is the height of the total line plus 3 pixels, and grows by another line
			// if the coupon note wrapped to a new row.
			banner.height = itemFee.height + 3;
			if (couponInfoMap.get("totalCouponFee") != null) {
				UiComponent itemCouponFee;
				itemCouponFee = new MenuItem(new StringBuffer("(含书券")
						.append(couponInfoMap.get("totalCouponFee"))
						.append("元)").toString(), UiStyle.normalFont);
				itemCouponFee.newRow = false;
				menu.addItem(itemCouponFee);
				if (itemCouponFee.top > itemFee.top) {
					banner.height += itemCouponFee.height + 3;
				}
			}
			Hashtable record;
			for (int i = 0, len = records.size(); i < len; i++) {
				record = (Hashtable) records.elementAt(i);
				if (record.get("contentName") != null) {
					cell = new MultiLineTextCell((String) record.get("contentName"), UiStyle.normalFont);
					cell.truncateLines(1, UiStyle.screenWidth - 10);
					menu.addItem(cell);
					
					// chargeMode 15 is shown as a gift and 3 as monthly; any other value,
					// including none, is shown as pay-per-item.
					if ("15".equals(record.get("chargeMode"))) {
						menu.addItem(new MenuItem("类型：赠送"));
					} else if("3".equals(record.get("chargeMode"))) {
						menu.addItem(new MenuItem("类型：包月"));
					} else {
						menu.addItem(new MenuItem("类型：点播"));
					}
					
					fee = "0.00";
					if (record.get("fee") != null) {
						fee = (String) record.get("fee");
					}
					menu.addItem(new MenuItem("金额：" + fee + "元"));
					if (record.get("couponFee") != null) {
						menu.addItem(new MenuItem("(其中书券" + record.get("couponFee") + "元)"));
					}
					// Only the first five characters of time are shown, so the string must have at
					// least five.
					menu.addItem(new MenuItem("消费时间：" + ((String) record.get("time")).substring(0, 5)));
					menu.addSeparator();
				}
			}
		} else {
			menu.addSeparator();
			UiComponent lastSep = (UiComponent) menu.getItems().lastElement();
			String text = "暂无消费记录";
			// The placeholder takes the height left below the last separator, less a 6 pixel
			// margin.
			int viewHeight = UiStyle.screenHeight - UiStyle.itemHeight
					- PageNavigator.getInstance().peekTop().viewTop
					- lastSep.top - lastSep.height - 6;
			MultiLineTextCell menuItem;
			menuItem = new MultiLineTextCell(text, true, viewHeight);
			menu.addItem(menuItem);
		}
  }
	
	/**
	 * Adds a preview list followed by a 更多>> item whose code is the list code plus 10, so 6 opens
	 * 16 and 7 opens 17, starting at record 1 with 10 per page.
	 */
	private void addListWithMore(Vector vector, int code) {
		addBookItems(code, vector);
		MenuItem item;
		item = new MenuItem("更多>>",
				22, code + 10, new String[]{"1", "10"}, 0);
		item.menuPage = 1;
		menu.addItem(item);
	}
	
	/**
	 * Adds three rows per book: a scrolling name item of type 15 that carries the contentId, then
	 * indented phone and time lines. Codes 6 and 16 are received books, so the phone is labelled
	 * as the giver. Separators go between books only in the full lists 16 and 17, and a null
	 * vector adds nothing.
	 */
	private void addBookItems(int code, Vector vector) {
		Hashtable record;
		MenuItem itemContentName;
		UiComponent itemPhone;
		UiComponent itemTime;
		if (vector != null) {
			for (int i = 0, len = vector.size(); i < len; i++) {
				record = (Hashtable) vector.elementAt(i);
				itemContentName = new MenuItem(
						(String) record.get("contentName"), 15, 1,
						new String[]{"-99",
								(String) record.get("contentId"), "-99", "-1"},
						0);
				itemContentName.menuPage = 0;
				itemContentName.scrolling = true;
				menu.addItem(itemContentName);
				String keyPhone = "获赠者:";
				if (code == 6 || code == 16) {
					keyPhone = "赠送者:";
				}
				itemPhone = new MenuItem(keyPhone
						+ record.get("phone"));
				menu.addItemAt(itemPhone, UiStyle.cjkCharWidth, 0);
				itemTime = new MenuItem("时间:" + record.get("time"));
				menu.addItemAt(itemTime, UiStyle.cjkCharWidth, 0);
				if (code == 16 || code == 17) {
					menu.addSeparator();
				}
			}
		}
	}
	
	/**
	 * For message codes the summary line is added after the shared handling and placed at the
	 * current view top. The list then starts 3 pixels below it, and the scroll offset moves to the
	 * new top.
	 */
	protected final void afterResponse(int code) {
		super.afterResponse(code);
		if (code == 1 || code == 13
				|| code == 14 || code == 101) {
			menu.getItems().addElement(summaryItem);
			summaryItem.top = menu.viewTop;
			menu.viewTop += summaryItem.height + 3;
			menu.scrollOffset = menu.viewTop;
		}
	}
	
	/**
	 * After a delete (13) the list is reloaded, and the selection and scroll are restored
	 * according to the mode in params[3]; other codes only reload.
	 */
	public final void refreshMenu(int code) {
		if (code == 13) {
			int lastSelectionIdx = PageNavigator.getInstance().peekTop().selectedIndex;
			int lastScrollOffset = PageNavigator.getInstance().peekTop().scrollOffset;
			int oldCount = PageNavigator.getInstance().peekTop().getItems().size();
			int keepScroll = 0;
			// Mode 0 is a single page: a selection on the index before the last moves up one.
			if ("0".equals(params[3])) {
				if (lastSelectionIdx == oldCount - 2) {
					lastSelectionIdx--;
				}
			} else if ("1".equals(params[3])) {
				keepScroll = 1;
				lastSelectionIdx = Integer.parseInt(params[1]) - 1;
			} else if ("2".equals(params[3]) && lastSelectionIdx == oldCount - 8) {
				lastSelectionIdx--;
			}
			Toast.showMessage("删除成功");
			// Waits 1500 ms after the toast before reloading.
			BasePage.pause(1500);
			super.refreshMenu(code);
			// The old offset is raised to at least h, the screen height less the option bar and
			// content height, and capped at viewTop.
			if (lastScrollOffset < PageNavigator.getInstance().peekTop().viewTop) {
				final int h = UiStyle.screenHeight - UiStyle.itemHeight - PageNavigator.getInstance().peekTop().contentHeight;
				lastScrollOffset = Math.max(lastScrollOffset, h);
			}
			lastScrollOffset = Math.min(lastScrollOffset, PageNavigator.getInstance().peekTop().viewTop);
			if (keepScroll == 0) {
				PageNavigator.getInstance().peekTop().setScrollOffset(lastScrollOffset);
			}
			// A restored selection takes the focus away from the tab bar.
			if (lastSelectionIdx >= 0) {
				PageNavigator.getInstance().peekTop().selectIndex(lastSelectionIdx, true);
				PageNavigator.getInstance().peekTop().getSecondBar().focused = false;
			}
		} else {
			super.refreshMenu(code);
		}
  }

	/**
	 * Rebuilds the option items and the ListLayout lists that choose among them for the given tab
	 * code.
	 */
	private void buildMenu(int code) {
    if (items.size() > 0) {
			items = new Vector();
		}
		MenuItem item;
    // 刷新 re-sends code plus 100, so 1 becomes 101, which onStatus and onEnd treat as a refresh.
    item = new MenuItem("刷新", type, code + 100, params, 0);
		if (params != null && params.length > 0) {
			params[0] = "1";
		}
		items.addElement(item);
		// 删除 carries the current page, page count and page size, which getParams(13) reads back in
		// that order.
		item = new MenuItem("删除", type, 13, new String[]{
        String.valueOf(currentPage),
        String.valueOf(pageCount),
        String.valueOf(pageSize)
    }, 0);
		item.autoIndex = true;
		items.addElement(item);
		item = new MenuItem("清空", type, 14, new String[]{"1", "20"}, 0);
		items.addElement(item);
		if (code == 3) { //消费-查询
			// 查询 gets code offset plus 20, matching cases 20 to 25 in onStatus, and the saved
			// offset as its only param.
			int monthOffset = Integer.parseInt(params[2]);
      MenuItem queryItem = new MenuItem("查询", type, monthOffset + 20,
          new String[]{params[3]}, 0);
			items.addElement(queryItem);
		}
    item = new MenuItem("摘要", type, 15);
		item.autoIndex = true;
		items.addElement(item);
		
		items.addElement(MenuItem.shelfItem);
    items.addElement(MenuItem.homeItem);
		items.addElement(MenuItem.settingsItem);
		items.addElement(MenuItem.helpItem);
		items.addElement(MenuItem.recommendItem);

    switch (code) {
    // 消息-最新消息
		case 1:
			// With records, list 0 also offers 删除 and 清空, and list 1 leaves out 删除. Without
			// records only 刷新 and the navigation entries remain.
			if (records != null && records.size() > 0) {
				itemList = new ListLayout(items, 2);
				// Index lists assume 查询 is absent: 3 is 摘要 and 4 to 8 are the nav entries. For code
				// 3 the 查询 entry shifts those one slot later, which the case 3 list (up to 9)
				// accounts for.
				itemList.setItems(0, new int[]{0, 1, 2, 4, 5, 6, 7, 8});
				itemList.setItems(1, new int[]{0, 2, 4, 5, 6, 7, 8});
			} else {
				itemList = new ListLayout(items, 1);
				itemList.setItems(0, new int[]{0, 4, 5, 6, 7, 8});
			}
			menu.menu = itemList;
			return;
			
    // 消息-赠送
		case 2:
		case 16:
		case 17:
			itemList = new ListLayout(items, 2);
			// Gift lists leave out 删除, 清空 and the home entry, and list 1 also leaves out 摘要.
			itemList.setItems(0, new int[]{0, 3, 4, 6, 7, 8});
			itemList.setItems(1, new int[]{0, 4, 6, 7, 8});
			menu.menu = itemList;
			return;

    // 消息-消费
		case 3:
			itemList = new ListLayout(items, 1);
			// Index 3 is 查询 here and 5 to 9 are the navigation entries; 删除, 清空 and 摘要 are left
			// out.
			itemList.setItems(0, new int[]{0, 3, 5, 6, 7, 8, 9});
			menu.menu = itemList;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Builds request params for the summary code (15) or the delete code (13); any other code gets
	 * null.
	 */
	public final String[] getParams(int code) {
		String[] params = null;
		if (code == 15) { //摘要
			MenuItem item = (MenuItem) PageNavigator.getInstance().peekTop().getItems()
					.elementAt(PageNavigator.getInstance().peekTop().selectedIndex);
			params = item.texts;
		} else if (code == 13) { //删除
			// The result is the start, count, message id and a mode from 0 to 4, which refreshMenu
			// reads from slot 3.
			int inPage = Integer.parseInt(this.params[0]);
			int inPageCount = Integer.parseInt(this.params[1]);
			int inPageSize = Integer.parseInt(this.params[2]);
			if(inPageCount == 1) { //单页
				params = new String[]{"1", String.valueOf(inPageSize),
						selectedMessageId(), "0"};
			} else if(inPage == inPageCount) { //末页
				// On a last page holding 8 items the reload starts one page earlier, so page 3 of
				// size 20 starts at 21; otherwise it starts at 41.
				if(PageNavigator.getInstance().peekTop().getItems().size() == 8) {
					params = new String[]{String.valueOf((inPage - 2) * inPageSize + 1),
							String.valueOf(inPageSize),
							selectedMessageId(), "1"};
				} else {
					params = new String[]{String.valueOf((inPage - 1) * inPageSize + 1),
							String.valueOf(inPageSize),
							selectedMessageId(), "2"};
				}
			} else { //首尾页以外
				// A first page that is not also the last reloads from record 1 with mode 3.
				if(inPage == 1) { //首页
					params = new String[]{"1", String.valueOf(inPageSize),
							selectedMessageId(), "3"};
				} else { //其它情况
					params = new String[]{String.valueOf((inPage - 1) * inPageSize + 1),
							String.valueOf(inPageSize),
							selectedMessageId(), "4"};
				}
			}
		}
		return params;
	}
	
	/**
	 * Reads the selected row of the page on top, not of this page.
	 */
	private String selectedMessageId() {
    MenuItem item = (MenuItem) PageNavigator.getInstance().peekTop().getItems()
        .elementAt(PageNavigator.getInstance().peekTop().selectedIndex);
		return item.texts[3];
	}
	
	/**
	 * Acts on a confirmed dialog: it deletes one message, deletes all of them, or reloads spending
	 * for the chosen month.
	 */
	public final void handleDialogResult(int key) {
		StringBuffer reqData;
		int progressStyle = 4;
		switch (key) {
		case 13:
			reqData = new StringBuffer();
			// params[2] is the message id, and params[0] and params[1] are the start and count of
			// the page to reload, the layout getParams(13) produces.
			reqData.append("<Request><DeleteMessageReq><MessageIDList>")
					.append("<messageID>").append(params[2]).append("</messageID>")
					.append("</MessageIDList></DeleteMessageReq></Request>");
			// Marks the canvas as busy before a delete request is sent.
			GameCanvas.getInstance().busy = true;
			openRequest(BasePage.toUtf8(reqData),
					"deleteMessage", new StringBuffer(serverUrl).append("?start=")
					.append(params[0]).append("&count=").append(params[1]).toString(),
					null, key, progressStyle);
			break;
			
		case 14:
			GameCanvas.getInstance().busy = true;
			// Deletes everything with the same busy flag and progress style 4 as the single
			// delete.
			openPageFlagged("deleteAllMessage", new StringBuffer(serverUrl)
							.append("?type=0").toString(), key, progressStyle, true);
			break;
			
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			// Keys 20 to 25 are month offsets 0 to 5, and the previous params[0] moves to slot 3,
			// which refresh code 103 reads. For example, key 22 asks for the range of offset 2
			// from record 1, with 10 per page.
			params = new String[]{"1",
					"10", String.valueOf(key - 20), params[0]};
			onStatus(3);
			break;

		default:
			break;
		}
	}
}
