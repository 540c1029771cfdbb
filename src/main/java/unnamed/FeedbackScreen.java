/*
 * Runs the feedback, comment, recommendation and book-gift forms, moving through numeric action
 * ids. onStatus with 1 or 2 builds a feedback or comment form; 3 and 4 build phone-and-message
 * forms through setupInput; 9 fetches gift information. The send command in handleAction calls
 * onStatus(pendingAction + 4), mapping 1→5, 2→6, 3→7, 4→8 and 9→13. Those ids validate the input
 * and call submit, which builds an XML body and sends it with that id. parseXmlElement and onData
 * read the server's description, and onEnd shows the gift form or gift result. The static busy and
 * savedMessage are shared by all instances.
 */
package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 意见反馈、评论、推荐及赠书界面
 *
 */
public final class FeedbackScreen extends BasePage implements CommandHook {
    private String title;

    /// 返回接口定义的文本
    private String description;

    /// 赠送/推荐的两个参数值
    private String contentId, chapterId;
    /// 提示文本
    private MultiLineTextCell promptLabel;

    /// 输入的文本
    private String userInput;
    /// 输入的电话号码
    private String phoneNumber;

    /// 保存输入的信息
    private static String savedMessage;

    private EditableItem inputField, phoneField;

    private boolean ready;
    // 为true将不能越级返回
    private boolean allowBack;
    // 标识是否可以取消
    private boolean canCancel;
    // 指示已经发送了数据
    private boolean sent;

    /// The pending action.
    private int pendingAction;

    private static boolean busy;

    public FeedbackScreen(int pageType, int protocol, String[] params) {
        super(pageType, protocol, params);
        menu.setLabels(new String[]{"发送", "取消", null});
        if (params != null) {
            contentId = params[0];
            if (params.length > 1) {
                chapterId = params[1];
            }
        }
        canCancel = true;
        allowBack = true;
        ready = true;
    }

    public final void onStatus(int id) {
        RequestQueue.cancelAt(-1);
        StringBuffer warning;
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4: {
                // Ids 3 and 4 go through setupInput; only 1 and 2 build their single text field
                // here.
                if (id != 1 && id != 2) {
                    setupInput(id);
                } else {
                    if (id == 1) {
                        title = "用户反馈";
                        promptLabel = new MultiLineTextCell(Utils.getConfig(String.valueOf(21)));
                        menu.addItem(promptLabel);

                        inputField = new EditableItem("输入建议",
                                new String[]{"点ok键进入输入您的建议"},
                                0, UiStyle.screenWidth - 6, 1, 255, 0);
                        // If the prompt takes more than half of the space left below the title and
                        // command rows, the input field gets the prompt's height and a narrower
                        // width. Otherwise it fills the rest: with a 320 px screen, rows of 30 and
                        // a 60 px prompt, the field is 320 − 30 − 30 − 9 − 60 = 191 px.
                        if (promptLabel.height > (UiStyle.screenHeight - UiStyle.rowHeight - UiStyle.itemHeight) >> 1) {
                            inputField.height = promptLabel.height;
                            inputField.width = UiStyle.screenWidth - 6 - 4;
                        } else {
                            inputField.height = (UiStyle.screenHeight - UiStyle.itemHeight - UiStyle.rowHeight - 3 * 3) - promptLabel.height;
                        }
                    } else {
                        title = "评论";
                        promptLabel = new MultiLineTextCell("发表评论(255字符以内)");
                        menu.addItem(promptLabel);
                        inputField = new EditableItem("输入评论内容", new String[]{"按ok键编辑评论内容"}, 0,
                                UiStyle.screenWidth - 6, 1, 255, 0);
                        if (promptLabel.height > (UiStyle.screenHeight - UiStyle.rowHeight - UiStyle.itemHeight) >> 1) {
                            inputField.height = promptLabel.height;
                            inputField.width = UiStyle.screenWidth - 6 - 4;
                        } else {
                            inputField.height = (UiStyle.screenHeight - UiStyle.itemHeight - UiStyle.rowHeight - 3 * 3) - promptLabel.height;
                        }
                    }
                    menu.addItem(inputField);
                    menu.title = title;
                }
                menu.initLayout();
                menu.commandHook = this;
                showMenu(menu);
                pendingAction = id;
                break;
            }
            case 5:
            case 6: {
                //获取输入的内容
                if (inputField != null
                        && !inputField.defaultValue.equals(inputField.texts[0])) {
                    userInput = inputField.texts[0];
                }
                if (userInput == null || userInput.trim().length() == 0) {
                    if (id == 5) {
                        warning = new StringBuffer("请先输入反馈内容");
                    } else {
                        warning = new StringBuffer("请先输入评论内容");
                    }
                    // Blank input resets busy and ready so the send command can be pressed again
                    // after the warning.
                    busy = false;
                    ready = true;
                    Toast.showMessage(warning.toString());
                } else {
                    submit(id);
                }
                pendingAction = id;
                break;
            }
            case 9: {
                //重新访问书籍信息
                pendingAction = id;
                // The reply is parsed under action 9 and then handled by onEnd(9), which builds
                // the gift form.
                openPage("getPresentBookInfo",
                        new StringBuffer(serverUrl).append("?contentId=").append(contentId).toString(),
                        id, 2);
                break;
            }
            case 7:
            case 8:
            case 13: {
                if (inputField != null) {
                    // For phone-based requests, an untouched message field becomes an empty
                    // string, so the message element is sent empty rather than as null.
                    userInput = inputField.defaultValue.equals(inputField.texts[0]) ? "" : inputField.texts[0];
                }
                if (phoneField != null
                        && !phoneField.defaultValue.equals(phoneField.texts[0])) {
                    phoneNumber = phoneField.texts[0];
                }
                boolean ok = phoneNumber != null && phoneNumber.trim().length() != 0;
                // Rejects a phone number that is blank or contains a line break or '#'. Focus
                // moves to the phone field at index 1, the toast tells a missing number apart from
                // a malformed one, and the flags are reset so sending can be retried.
                if (!ok || phoneNumber.indexOf("\n") != -1 || phoneNumber.indexOf("#") != -1) {
                    menu.selectIndex(1, true);
                    if (ok) {
                        Toast.showMessage("请输入正确的手机号码");
                    } else {
                        Toast.showMessage("请先输入手机号码");
                    }
                    busy = false;
                    ready = true;
                    sent = false;
                } else {
                    submit(id);
                }
                pendingAction = id;
                break;
            }

            default:

        }
    }

    /**
     * Refreshes the menu to display the response of the current action.
     *
     * @param action Response action.
     */
    public final void refreshMenu(int action) {
        // The gift actions 9 and 13 skip the toast and the pause, and only reset the flags. Action
        // 13 also moves focus to index 1.
        if (action != 9 &&
                action != 13) {
            menu.rightLabel = "取消";
            switch (action) {
                case 7:
                case 8:
                case 6: {
                    String message;
                    if (action != 6) {
                        message = "发送成功";
                    } else {
                        message = "感谢您的评论,根据安全规定,您的评论将在审核后才能发布.";
                    }
                    Toast.showMessage(message);
                    break;
                }
                case 5: {
                    Toast.showMessage(
                            "欢迎您写下阅读感受与建议和大家一起分享,从而让手机阅读成长.");
                    break;
                }
            }

            // Marks the canvas busy for the 1500 ms pause so the toast stays up before the screen
            // may be left through showMessage(null).
            GameCanvas.getInstance().busy = true;
            pause(1500);
            if (PageNavigator.getInstance().peekTop().type == 28) {
                if (pendingAction != 9) {
                    showMessage(null);
                }
            }
            GameCanvas.getInstance().busy = false;
        }
        if (action == 13) {
            menu.selectIndex(1, true);
        }
        busy = false;
        ready = true;
    }

    protected final void onData(int status, int action, byte[] data) {
        menu.rightLabel = "取消";
        //赠书的确认
        if (action == 9
                || action == 13) {
            // Both gift actions end on a back label instead of cancel.
            menu.rightLabel = "返回";
        }
        // The body is parsed only for status 7034; the flags are reset whatever the status.
        if (status == 7034) {
            parseBody(data, action);
            if (description != null) {
                Toast.showMessage(description);
            }
        }
        busy = false;
        ready = true;
    }

    protected final void onEnd(int action) {
        //新建页面并编辑
        if (action == 9
                || action == 13) {
            // Action 9 reuses setupInput with the fetched description as the prompt. Action 13
            // replaces the form with the result text and a button that reopens the gift form. The
            // button carries the content id and the message just sent.
            if (action == 9) {
                setupInput(action);
            } else {
                // Clearing canCancel makes the send command do nothing on the result screen; sent
                // stops the cancel command from asking for confirmation.
                canCancel = false;
                menu.clearItems();
                title = "赠送";
                menu.setLabels(new String[]{"", "返回", null});
                //显示返回的内容
                menu.addItem(new MultiLineTextCell(description, 2));
                UiComponent button = new ButtonItem(
                        "继续赠送", 28, 9,
                        new String[]{contentId, userInput});
                // Subtraction binds tighter than the shift, so this centres the button: on a 240
                // px screen an 80 px button gets left = (240 − 80) >> 1 = 80.
                button.left = UiStyle.screenWidth - button.width >> 1;
                menu.addItem(button);
                sent = true;
            }
            menu.commandHook = this;
            showMenu(menu);
        }
    }

    /**
     * Parses an HTTP response.
     *
     * @param name   Node name.
     * @param parser Parser.
     * @param state  Current state.
     */
    protected final void parseXmlElement(String name, KXmlParser parser,
                                      int state) throws XmlPullParserException, IOException {
        // Moves to the element's text before reading it; any other element or state is skipped.
        parser.next();
        //只处理赠书相关的描述
        if ((state == 9
                || state == 13)
                && "description".equals(name)) {
            description = parser.getText();
        }
    }

    /**
     * Returns the command id, possibly replaced. Ids 1 to 5 become −101 while a send is in
     * progress, and the cancel command always returns −102.
     */
    public final int handleAction(int id, int pageType) {
        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // 不能取消返回和退出
                if (busy && allowBack) {
                    id = -101;
                }
                break;
            case 6: {
                // 标记正在发送，赠书时保存留言
                if (pendingAction != 9) {
                    busy = true;
                    allowBack = true;
                } else {
                    // Before a gift is sent, the typed message is kept in savedMessage, or cleared
                    // when the field is empty.
                    if (!"".equals(inputField.texts[0])) {
                        savedMessage = inputField.texts[0];
                    } else {
                        savedMessage = null;
                    }
                }
                if (canCancel) {
                    // ready blocks a second submit until a reply or a validation failure sets it
                    // back. onStatus sets pendingAction to the submit id, and the subtraction
                    // restores the form id: 2 → 6 → 2.
                    if (ready) {
                        ready = false;
                        /// 执行提交动作
                        onStatus(pendingAction + 4);
                        pendingAction -= 4;
                    }
                    if (inputField != null
                            && !inputField.defaultValue.equals(inputField.texts[0])) {
                        userInput = inputField.texts[0];
                    }
                    if (phoneField != null
                            && !phoneField.defaultValue.equals(phoneField.texts[0])) {
                        phoneNumber = phoneField.texts[0];
                    }
                }
                break;
            }
            case 7: {
                //根据用户输入的文字决定是否弹出提示
                String message = null;
                String phoneNumber = null;
                if (inputField != null
                        && !inputField.defaultValue.equals(inputField.texts[0])) {
                    message = inputField.texts[0];
                }

                if (phoneField != null) {
                    phoneNumber = phoneField.texts[0];
                }

                // 不是忙并且输入了文字，则弹出提示
                if (!busy && (message != null && message.trim().length() != 0
                        || (phoneNumber != null && phoneNumber.trim().length() != 0)) && !sent) {
                    String msg = "确定取消?";
                    if (pendingAction == 2) {
                        msg = "评论未提交,确定取消?";
                    } else if (pendingAction == 9) {
                        msg = "确认取消赠送?";
                    }
                    showDialog(0, msg, "确定", "取消", pageType);
                } else {
                    savedMessage = null;
                    showMessage(null);
                }
                id = -102;
                break;
            }
            // Clears both flags, and restores the cancel label except on the gift screens.
            case 21: {
                busy = false;
                ready = true;
                if (pendingAction != 9
                        && pendingAction != 13) {
                    menu.rightLabel = "取消";
                }
                break;
            }
        }
        return id;
    }

    // 构建手机号码和留言输入界面
    private void setupInput(int id) {
        int height = 0, top = 0;
        if (id == 3) {
            menu.title = "推荐客户端";
            promptLabel = new MultiLineTextCell("我要将客户端推荐给:");
            top = promptLabel.height;
            menu.addItem(promptLabel);
        } else if (id == 4) {
            menu.title = "推荐图书";
            promptLabel = new MultiLineTextCell("我要将本书推荐给:");
            top = promptLabel.height;
            menu.addItem(promptLabel);
        } else if (id == 9) {
            menu.title = "赠书";
            menu.setLabels(new String[]{"赠送", "返回", null});
            promptLabel = new MultiLineTextCell(description);
            top = promptLabel.height;
            menu.addItem(promptLabel);
        }
        phoneField = new EditableItem("输入手机号码",
                new String[]{"输入手机号码"},
                0, UiStyle.screenWidth - 6, 2, 20, 0);
        height = phoneField.height;
        menu.addItem(phoneField);
        promptLabel = new MultiLineTextCell("留言(255字符以内)");
        menu.addItem(promptLabel);

        // 此操作为提供的缓存机制
        String str = null;
        // A saved message survives only while the page on top of the navigator has type 28, and is
        // reused only for the gift form.
        if (PageNavigator.getInstance().peekTop().type != 28 && savedMessage != null) {
            savedMessage = null;
        }
        if (savedMessage != null && !savedMessage.equals("") &&
                id == 9) {
            str = savedMessage;
        } else {
            str = "请输入您的留言";
        }
        inputField = new EditableItem("输入留言",
                new String[]{str},
                0, UiStyle.screenWidth - 6, 1, 255, 0);
        inputField.defaultValue = "请输入您的留言";
        // 如果两个编辑行不够显示，那么
        if (top + promptLabel.height + ((height) << 1) + 15 > UiStyle.screenHeight - UiStyle.rowHeight - UiStyle.itemHeight) {
            inputField.height = height;
            inputField.width = UiStyle.screenWidth - 6 - 4;
            phoneField.width = UiStyle.screenWidth - 6 - 4;
        } else {
            inputField.height = (UiStyle.screenHeight - UiStyle.itemHeight - UiStyle.rowHeight - 15) - top - promptLabel.height - height;
        }

        menu.addItem(inputField);

    }

    /**
     * 构造赠送/推荐的post请求
     *
     * @param contentId   推荐图书的id
     * @param chapterId   包含的vip章节id
     * @param mobile	  手机号码
     * @param msg	      留言内容
     * @param packID      请求的识别id
     * @return 构造好的post的Xml数据包
     */
    private byte[] buildRequest(String contentId, String chapterId, String mobile,
                                String msg, int packID) {
        // Id 8 wraps content and optional chapter ids in RecommendedContentReq, and 13 wraps the
        // content id in PresentBookReqReq. Any other id sends RecommendedServiceReq with only
        // number and message. Phone and message pass through Utils.escapeHtml, and the result is
        // UTF-8 bytes.
        StringBuffer buf = new StringBuffer("<Request>");
        if (packID == 8
                || packID == 13) {
            if (packID == 8) {
                buf.append("<RecommendedContentReq><contentID>").append(contentId).append("</contentID>");
                if (chapterId != null) {
                    buf.append("<chapterID>").append(chapterId).append("</chapterID>");
                }
            } else {
                buf.append("<PresentBookReqReq>")
                        .append("<contentId>").append(contentId).append("</contentId>");
            }
        } else {
            buf.append("<RecommendedServiceReq>");
        }
        buf.append("<msisdn>").append(Utils.escapeHtml(mobile)).append("</msisdn>");
        buf.append("<message>").append(Utils.escapeHtml(msg)).
                append("</message>");
        if (packID == 8) {
            buf.append("</RecommendedContentReq></Request>");
        } else if (packID == 13) {
            buf.append("</PresentBookReqReq></Request>");
        } else {
            buf.append("</RecommendedServiceReq></Request>");
        }
        return BasePage.toUtf8(buf);
    }

    /**
     * 根据请求产品的识别id发送不同的网络请求
     *
     * @param condition 请求的识别id
     */
    private void submit(int condition) {
        int number = 0;
        String uri = null;
        StringBuffer buf;
        byte[] data = null;
        // Ids without a case leave uri null, so nothing is sent.
        switch (condition) {
            // 提交反馈内容
            case 5: {
                number = 1;
                data = BasePage.toUtf8(buf = new StringBuffer("<Request><FeedbackReq>").append("<content>").append(Utils.escapeHtml(userInput)).append("</content><type>").append(number).append("</type></FeedbackReq></Request>"));
                uri = "feedback";
                break;
            }
            // 提交评论内容，注意如果回复评论需要设置额外的参数
            case 6: {
                number = 20;
                buf = new StringBuffer("<Request><SubmitCommentReq>").
                        append("<contentID>").
                        append(contentId).
                        append("</contentID>").
                        append("<count>").append(number).
                        append("</count><comment>").
                        append(Utils.escapeHtml(userInput)).
                        append("</comment>");
                // A two-element params array with "1" second adds comment type 1. A three-element
                // array with "2" third adds comment type 2, with params[1] as the source comment
                // id.
                if (params.length == 2 && "1".equals(params[1])) {
                    buf.append("<commentType>1</commentType>");
                } else if (params.length == 3 && "2".equals(params[2])) {
                    buf.append("<commentType>2</commentType><srcCommentID>");
                    buf.append(params[1]).append("</srcCommentID>");
                }
                buf.append("</SubmitCommentReq></Request>");
                data = BasePage.toUtf8(buf);
                uri = "submitComment";
                break;
            }
            case 7:
                uri = "recommendedService";
                data = buildRequest(contentId, chapterId, phoneNumber, userInput, condition);
                break;
            case 8:
                uri = "recommendedContent";
                data = buildRequest(contentId, chapterId, phoneNumber, userInput, condition);
                break;
            // 赠送电子书
            case 13:
                uri = "presentBook";
                data = buildRequest(contentId, chapterId, phoneNumber, userInput,
                        condition);
                break;
        }
        if (uri != null) {
            // 恢复屏幕
            menu = PageNavigator.getInstance().peekTop();
            menu.rightLabel = "返回";
            if (condition == 13) {
                GameCanvas.getInstance().busy = true;
            }
            openRequest(data, uri, BasePage.serverUrl, null,
                    condition, 4);
        }
    }

    /**
     * 确认取消对话框后的处理
     *
     * @param result result
     */
    public final void handleDialogResult(int result) {
        // Every dialog result leads to the same steps: the saved gift message is dropped and the
        // screen is left.
        if (menu != null) {
            menu.leftLabel = "确定";
        }
        savedMessage = null;
        showMessage(null);
    }


}
