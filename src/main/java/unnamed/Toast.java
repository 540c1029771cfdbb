/*
 * Holds all state for two static overlays: a bottom strip drawn by drawOverlay that shows either a
 * growing progress bar or a short timed message, and a pop-up panel drawn by drawPanel in one of
 * modes 0 to 4 (wrapped text, page-number entry, a month selector stepping pageNumber between 20
 * and 25, self-hiding text, a scrollable item list). showProgress, showMessage, showPanel and
 * showItemList only set fields. The draw methods read those fields on each call and also advance
 * the timers (bar growth, message expiry, cursor blink). handleKey and the pointer handlers change
 * pageInput, pageNumber or the list scroll fields, and hand panel results to the DialogListener
 * given to showPanel. lock guards the progress fields shared between showProgress, resetProgress
 * and the bar text drawing.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import javax.microedition.lcdui.Graphics;

public final class Toast {

    /**
     * Pixel offset of the list, kept equal to firstVisibleLine * (lineHeight + 3) by scrollList
     * and dragging; drawItemList derives thumbY from it.
     */
    private static int scrollOffset;

    /**
     * Number of wrapped lines held in itemLines.
     */
    private static int lineCount;

    /**
     * Index of the list line drawn at the top of the list area.
     */
    private static int firstVisibleLine;

    /**
     * Absolute screen y of the scrollbar thumb.
     */
    private static int thumbY;

    /**
     * Pixels the thumb can move: list height minus thumbHeight.
     */
    private static int thumbTravel;

    /**
     * Pixels by which the list overflows its area. It is only set when the list overflows, and
     * while it is 0, key and drag scrolling are ignored.
     */
    private static int scrollRange;

    /**
     * y of the last accepted press or drag point in list mode; 0 means the press fell outside the
     * list and blocks dragging.
     */
    private static int pressY;

    private static int thumbHeight;

    /**
     * Set when a press lands on the 4 px scrollbar strip; it flips the drag direction and the
     * thumb colour.
     */
    private static boolean thumbPressed;

    /**
     * Panel height in pixels, including the title in list mode.
     */
    private static int panelHeight;

    /**
     * Current bar width in pixels; it only grows until the bar is reset or restarted at 0.
     */
    private static int progressWidth;

    private static int progressMaxWidth;

    private static int progressMinWidth;

    private static boolean blocking;

    private static boolean timeoutProgress;

    /**
     * Start of the 60 s window that drawOverlay spreads growth over and times out against.
     */
    private static long progressStartTime;

    /**
     * Handed back to the listener. In mode 2 it is the month selector position, kept within 20 to
     * 25 by handleKey.
     */
    private static int pageNumber;

    /**
     * 0 restarts the mode 1 cursor blink cycle on the next draw.
     */
    private static long cursorBlinkTime;

    private static int mode;

    /**
     * Upper bound for the typed page, parsed from the part of content after "/".
     */
    private static int pageCount;

    private static boolean panelVisible = false;

    private static boolean messageVisible = false;

    private static boolean progressVisible = false;

    private static String message = "";

    private static String content = "";

    private static String leftLabel = null;

    private static String rightLabel = null;

    /**
     * Top page from PageNavigator when the panel opened; it is marked dirty so the panel area is
     * repainted, and reset sets it to null.
     */
    private static ReaderPanel screen = null;

    private static String[] contentLines = null;

    private static String progressText;

    private static int frameCount;

    private static int frameIndex;

    /**
     * A one-element array so that ContentRequest can write the typed page straight into slot 0.
     */
    private static String[] pageInput = {
        ""
    };

    private static long messageStartTime = 0L;

    /**
     * A zero-length array used only as a monitor.
     */
    private static byte lock[] = new byte[0];

    private static String monthLabel;

    /**
     * Flattened wrapped lines of all items; the first line of each item carries a 6-character
     * prefix that drawItemList strips.
     */
    private static String itemLines[];

    private static TextItem titleItem;

    private static DialogListener dialogListener;

    private static boolean pageChanged;

    /**
     * Milliseconds a message or mode 3 panel stays visible: 1500 for strip messages, 3000 for
     * panels, unless showMessageTimed overrides it.
     */
    private static int messageDuration;

    public static final DialogListener NOOP_LISTENER = new NoOpListener();

    /**
     * No instances; all state is static.
     */
    private Toast() {
    }

    /**
     * Percentages are of the bar's inner width. With screenWidth 240 and cjkCharWidth 12, the margin
     * is 29 and the width is 182, so targetProgress 50 gives 91 px.
     */
    public static void showProgress(String progressText, int targetProgress, int maxProgress, int minProgress, boolean 
    blocking, boolean timeoutProgress) {
        // frameIndex cycles through 0 to frameCount - 1 on each bar draw and restarts at 0
        // whenever the bar jumps forward.
        frameCount = 8;
        synchronized(lock) {
            int maxProgressWidth = UiStyle.screenWidth - ((UiStyle.cjkCharWidth << 1) + 5 << 1);
            progressStartTime = System.currentTimeMillis();
            cursorBlinkTime = 0L;
            Toast.progressText = progressText;
            progressVisible = true;
            // The bar never moves back except to 0. With a width of 182, a target of 30 gives 54,
            // which is ignored when the bar is already at 91, while a target of 0 resets it.
            if(targetProgress == 0 || (targetProgress * maxProgressWidth) / 100 > progressWidth) {
                progressWidth = (targetProgress * maxProgressWidth) / 100;
                frameIndex = 0;
            }
            // These are the soft limits drawOverlay grows toward: freely up to the minimum, then
            // paced over the timeout up to the maximum.
            progressMaxWidth = (maxProgress * maxProgressWidth) / 100;
            progressMinWidth = (minProgress * maxProgressWidth) / 100;
            Toast.timeoutProgress = timeoutProgress;
            Toast.blocking = blocking;
        }
    }

    /**
     * The GameCanvas backArmed flag is cleared only if a progress bar was showing.
     */
    public static void hideProgress() {
        if(progressVisible) {
            GameCanvas.getInstance().backArmed = false;
            // resetProgress clears the text, width and blocking flag under the lock.
            resetProgress(false);
        }
    }

    public static void showMessage(String message) {
        // A message wider than the bar's inner width minus half a CJK character becomes a mode 3
        // panel, which wraps over lines and hides itself. With screenWidth 240 and cjkCharWidth 12
        // the limit is 182 - 6 = 176 px.
        if(UiStyle.normalFont.stringWidth(message) > UiStyle.screenWidth - ((UiStyle.cjkCharWidth << 1) + 5 << 1) - (UiStyle.cjkCharWidth >> 1)) {
            showPanel(3, message, null, null, null, 0);
            return;
        } else {
            // A short message replaces any progress bar in the strip. A start time of 0 makes
            // drawOverlay start the 1500 ms clock at the first draw.
            hideProgress();
            messageVisible = true;
            Toast.message = message;
            messageStartTime = 0L;
            messageDuration = 1500;
            return;
        }
    }

    public static void showMessageTimed(String message, int durationMs) {
        showMessage(message);
        // This runs after showMessage, so it also overrides the 3000 ms that showPanel sets for a
        // long message.
        messageDuration = durationMs;
    }

    public static void showPanel(int mode, String content, DialogListener dialogListener, String leftText,
                                 String rightText, int pageNumber) {
        hideProgress();
        messageDuration = 3000;
        // If a panel was already visible, its page is marked dirty so the old panel area is
        // repainted.
        screen = PageNavigator.getInstance().peekTop();
        if(panelVisible)
            screen.dirty = true;
        cursorBlinkTime = 0L;
        Toast.pageNumber = pageNumber;
        Toast.mode = mode;
        leftLabel = leftText;
        rightLabel = rightText;
        Toast.dialogListener = dialogListener;
        // The default height fits two lines: lineHeight 16 gives 36 + 40 = 76.
        panelHeight = (UiStyle.lineHeight + 2 << 1) + 40;
        // Null content, as list mode passes, keeps the previous content and contentLines.
        if(content != null) {
            Toast.content = content;
            switch(Toast.mode) {
            case 0:
            case 3:
                // Modes 0 and 3 wrap at screenWidth - 10 and grow to one lineHeight + 2 row per
                // line plus 40, e.g. 3 lines at 16 give 94.
                contentLines = Utils.wrapText(Toast.content, UiStyle.normalFont, UiStyle.screenWidth - 10);
                panelHeight = (UiStyle.lineHeight + 2) * contentLines.length + 40;
                messageStartTime = 0L;
                break;

            case 1:
                // For content such as "12/300", pageCount is 300.
                pageCount = Integer.parseInt(Toast.content.substring(Toast.content.indexOf("/") + 1));
                break;

            case 2:
                // pageNumber is offset by 20, so 20 maps to getMonthRange(0); the first element
                // becomes the label.
                monthLabel = Utils.getMonthRange(pageNumber - 20)[0];
                break;
            }
        }
        // Mode 4 leaves panelVisible to showItemList, which sets it once the lines are built.
        if(Toast.mode != 4)
            panelVisible = true;
    }

    public static void showItemList(String title, String items[], int panelHeight, DialogListener dialogListener,
                                    String leftText, String rightText, int pageNumber) {
        // When an earlier panel left a screen, reset drops it and its listener before showPanel
        // installs new ones.
        if(screen != null) {
            reset();
            pageChanged = false;
        }
        showPanel(4, null, dialogListener, leftText, rightText, pageNumber);
        (titleItem = new TextItem(title)).left = 0;
        titleItem.width = UiStyle.screenWidth;
        int itemCount = items.length;
        // The caller's height includes the title and overrides showPanel's default.
        Toast.panelHeight = panelHeight;
        // If not even one line fits below the title, the height becomes 2 * (lineHeight + 7), e.g.
        // 46 for lineHeight 16.
        if(UiStyle.lineHeight + 3 > Toast.panelHeight - titleItem.height - 3)
            Toast.panelHeight = UiStyle.lineHeight + 7 << 1;
        int wrapWidth = UiStyle.screenWidth - 21;
        int count = 0;
        // Two passes: each item is wrapped and the total line count is summed, then the lines are
        // flattened into itemLines, sized exactly to that count.
        String wrappedLines[][] = new String[itemCount][];
        for(int i = 0; i < itemCount; i++) {
            wrappedLines[i] = Utils.wrapText(items[i], UiStyle.normalFont, wrapWidth, 0);
            count += wrappedLines[i].length;
        }

        itemLines = new String[count];
        lineCount = count;
        int i = 0;
        for(int n = 0; n < itemCount; n++) {
            int wl = wrappedLines[n].length;
            for(int m = 0; m < wl && i < count; i++, m++) {
                itemLines[i] = wrappedLines[n][m];
                // the first line of each item is marked so it can be told apart
                if(m == 0)
                    itemLines[i] = (new StringBuffer()).append("icon03").append(wrappedLines[n][m]).toString();
            }

        }

        panelVisible = true;
    }

    public static void drawOverlay(Graphics g) {
        // This margin matches showProgress, so width here equals its maxProgressWidth and a full
        // bar has progressWidth == width.
        int left = (UiStyle.cjkCharWidth << 1) + 5;
        int top = (UiStyle.screenHeight - UiStyle.itemHeight) + 3 + 1;
        int width = UiStyle.screenWidth - (left << 1);
        int height = UiStyle.itemHeight - 2 - 3;
        g.setColor(UiStyle.progressBackColor);
        g.fillRect(left, top, width, height);
        if(progressVisible) {
            // Milliseconds left of the 60 s window. While time is left, the bar grows 1 px per
            // call while (max - gap) paces it: with min 0, max 100 and 30000 ms left, it grows
            // only while its width is below 50.
            int remaining = (int)(60000L - System.currentTimeMillis() + progressStartTime);
            if(remaining < 0) {
                // On the first expired call the bar snaps full. On a later call, if
                // timeoutProgress is set, the requests are cancelled, key 21 goes to the current
                // page, the busy and back flags clear, and a strip message replaces the bar.
                if(timeoutProgress && progressWidth == width) {
                    GameCanvas canvas = GameCanvas.getInstance();
                    RequestQueue.cancelCurrent();
                    RequestQueue.cancelDuplicate(null);
                    canvas.current.handleKey(21);
                    canvas.busy = false;
                    canvas.backArmed = false;
                    showMessage("\u7F51\u7EDC\u5FD9(-4),\u8BF7\u91CD\u8BD5");
                }
                progressWidth = width;
            } else
            // grow freely up to the minimum, then spread the rest over the 60 second timeout
            if(progressWidth < progressMinWidth || progressWidth < progressMaxWidth && (progressMaxWidth - progressWidth) * 60000L > (progressMaxWidth - progressMinWidth) * remaining)
                progressWidth++;
            // Clipping to progressWidth shades only the grown part of the bar.
            g.setClip(left, top, progressWidth, height);
            g.setColor(6908265);
            g.fillRect(left, top, progressWidth, height);
            if(++frameIndex >= frameCount)
                frameIndex = 0;
            g.setClip(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
        }
        g.setColor(0);
        g.drawRect(left, top, width - 1, height - 1);
        // Centres one text line vertically in the bar; anchor 17 is HCENTER | TOP.
        int textY = top + (height - UiStyle.lineHeight >> 1);
        g.setFont(UiStyle.normalFont);
        if(progressVisible)
            synchronized(lock) {
                g.setColor(UiStyle.progressTextColor);
                if(progressText != null)
                    g.drawString(progressText, UiStyle.screenWidth / 2, textY, 17);
            }
        else
        if(messageVisible) {
            // The clock starts at the first draw, so messageDuration counts from when the message
            // is first shown.
            if(messageStartTime == 0L)
                messageStartTime = System.currentTimeMillis();
            g.setColor(UiStyle.messageColor);
            g.drawString(message, UiStyle.screenWidth / 2, textY, 17);
            if(System.currentTimeMillis() - messageStartTime > messageDuration) {
                messageVisible = false;
                messageStartTime = 0L;
            }
        }
    }

    /**
     * Mode 3 sits 2 px above the screen bottom, mode 4 sits itemHeight - 3 above it, and the others
     * sit above the bar. Mode 4 is a plain rectangle; the others are rounded with a border.
     */
    public static void drawPanel(Graphics g) {
        int top = UiStyle.screenHeight - panelHeight;
        g.setColor(UiStyle.panelColor);
        if(mode == 4)
            g.setColor(14477298);
        if(mode == 3)
            top -= 2;
        else
        if(mode == 4)
            top -= UiStyle.itemHeight - 3;
        else
            top -= UiStyle.itemHeight;
        if(mode == 4) {
            g.fillRect(0, top, UiStyle.screenWidth, panelHeight);
        } else {
            g.fillRoundRect(1, top, UiStyle.screenWidth - 2, panelHeight + 2, 15, 15);
            g.setColor(UiStyle.borderColor);
            g.drawRoundRect(1, top, UiStyle.screenWidth - 3, panelHeight + 1, 15, 15);
        }
        g.setFont(UiStyle.normalFont);
        // handlePointerPressed rebuilds this textTop from the same panel top.
        int textTop = top + 20;
        if(mode != 0 && mode != 3) {
            if(mode == 1) {
                // The cursor is blank for the first 400 ms of each 800 ms cycle and shows "|" for
                // the rest.
                String cursor = "";
                // blinking input cursor
                if(cursorBlinkTime == 0L)
                    cursorBlinkTime = System.currentTimeMillis();
                else
                if(System.currentTimeMillis() - cursorBlinkTime > 800L)
                    cursorBlinkTime = System.currentTimeMillis();
                else
                if(System.currentTimeMillis() - cursorBlinkTime > 400L)
                    cursor = "|";
                g.setColor(0);
                String text = content;
                int slash = text.indexOf("/");
                // "12/300" is drawn as "12  /  300". Text with no slash, or with one at index 0,
                // is drawn as it is.
                g.drawString(slash > 0
                        ? new StringBuffer(text.substring(0, slash)).append("  /  ").append(pageCount).toString() : text,
                        UiStyle.screenWidth >> 1, textTop - 6, 17);
                // The box is 3 CJK characters wide and starts at (screenWidth - cjkCharWidth) / 2,
                // one line below textTop. The label is right-aligned to its left and the suffix
                // sits after it.
                int boxX = UiStyle.screenWidth - UiStyle.cjkCharWidth >> 1;
                int boxY = textTop + UiStyle.lineHeight;
                g.drawString("\u8DF3\u8F6C\u5230", boxX - UiStyle.normalFont.stringWidth("\u8DF3\u8F6C\u5230") - 1, boxY, 20);
                g.drawRect(boxX, boxY - 1, UiStyle.cjkCharWidth * 3, UiStyle.lineHeight + 1);
                // clampPageInput runs on every draw, so typed digits are clamped and rightLabel is
                // updated before painting.
                g.drawString((new StringBuffer()).append(clampPageInput()).append(cursor).toString(), boxX + 1, boxY, 20);
                g.drawString("\u9875", boxX + UiStyle.cjkCharWidth * 3 + 2, boxY, 20);
                return;
            }
            if(mode == 2) {
                g.setColor(0);
                g.drawString(content, UiStyle.screenWidth >> 1, textTop - 6, 17);
                int boxY = textTop + UiStyle.lineHeight;
                int boxWidth = UiStyle.cjkCharWidth * 6;
                g.setColor(UiStyle.selectorColor);
                g.drawRect(UiStyle.screenWidth - boxWidth >> 1, boxY - 1, boxWidth, UiStyle.lineHeight + 4);
                g.setColor(0);
                // The label loses characters 6 and 7, gets one character inserted after the first
                // four, and gets another appended.
                g.drawString(new StringBuffer(monthLabel).delete(6, 8).insert(4, "\u5E74").append("\u6708").toString(),
                        UiStyle.screenWidth >> 1, boxY + 1, 17);
                int arrowY = boxY + (UiStyle.lineHeight >> 1) - 3;
                g.setColor(UiStyle.selectorColor);
                // Each arrow is six vertical lines shrinking from 10 px to 0 px into a triangle.
                // The left one is hidden at 25 and the right one at 20, the limits handleKey keeps
                // for keys 3 and 4.
                if(pageNumber != 25) {
                    int arrowX = (UiStyle.screenWidth - boxWidth >> 1) - 2;
                    for(int i = 0; i < 6; i++)
                        g.drawLine(arrowX - i, arrowY + i, arrowX - i, arrowY + 10 - i);
                }
                if(pageNumber != 20) {
                    int arrowX = (UiStyle.screenWidth + boxWidth >> 1) + 2;
                    for(int i = 0; i < 6; i++)
                        g.drawLine(arrowX + i, arrowY + i, arrowX + i, arrowY + 10 - i);
                }
                return;
            }
            if(mode == 4)
                drawItemList(g, top, textTop);
            return;
        }
        int length = contentLines.length;
        // Mode 3 hides itself once messageDuration has passed since its first draw; the lines are
        // still drawn on that last call.
        if(mode == 3) {
            if(messageStartTime == 0L)
                messageStartTime = System.currentTimeMillis();
            else
            if(System.currentTimeMillis() - messageStartTime > messageDuration) {
                panelVisible = false;
                messageStartTime = 0L;
            }
        }
        g.setColor(0);
        for(int i = 0; i < length; i++)
            g.drawString(contentLines[i], UiStyle.screenWidth >> 1, textTop + (UiStyle.lineHeight + 2) * i, 17);
    }

    private static void drawItemList(Graphics g, int top, int listTop) {
        // listTop arrives as panel top + 20; it is taken back to the panel top and then moved
        // below the title.
        listTop -= 20;
        int height = panelHeight;
        if(titleItem != null) {
            titleItem.paint(g, 0, top);
            listTop += titleItem.height;
            height -= titleItem.height;
        }
        int lineHeight = 3 + UiStyle.lineHeight;
        int totalHeight;
        // A scrollbar appears only when the lines overflow. With height 100 and 13 lines of 19 px
        // (total 250), the thumb is 40 px, its travel 60 and the scroll range 150.
        if((totalHeight = (3 + UiStyle.lineHeight) * lineCount + 3) > height) {
            thumbHeight = height * height / totalHeight;
            int screenWidth = UiStyle.screenWidth;
            thumbTravel = height - thumbHeight;
            scrollRange = totalHeight - height;
            thumbY = height * scrollOffset / totalHeight + listTop;
            if(firstVisibleLine == 0)
                thumbY = listTop;
            else
            if(firstVisibleLine == lineCount - (height - 3) / lineHeight)
                thumbY = listTop + (height - thumbHeight);
            g.setColor(UiStyle.hintColor);
            g.fillRect(screenWidth - 4, listTop, 4, height);
            if(thumbPressed)
                g.setColor(UiStyle.linkColor);
            else
                g.setColor(UiStyle.focusBorderColor);
            g.fillRect(screenWidth - 3, thumbY, 3, thumbHeight);
        }
        g.setColor(0);
        g.setFont(UiStyle.normalFont);
        int row = 0;
        for(int line = firstVisibleLine; line < lineCount; line++) {
            // Lines reaching below screen.viewBottom are not drawn.
            if(listTop + lineHeight * (row + 1) <= screen.viewBottom) {
                // Marked first lines are drawn without their 6-character prefix.
                if(itemLines[line].startsWith("icon03"))
                    g.drawString(itemLines[line].substring(6), 7, listTop + 3 + lineHeight * row, 20);
                else
                    g.drawString(itemLines[line], 7, listTop + 3 + lineHeight * row, 20);
                row++;
            }
        }
        // The screen is marked dirty on each paint so the list is drawn again.
        screen.dirty = true;
    }

    public static boolean isPanelShowing() {
        return panelVisible;
    }

    public static void hidePanel(boolean flag) {
        panelVisible = false;
    }

    /**
     * textTop is the text top that drawPanel uses (panel top + 20). A tap in the mode 1 box opens the input
     * screen. Mode 2 taps on either side of the selector act as keys 3 and 4. Always returns -101.
     */
    public static int handlePointerPressed(int x, int y) {
        int textTop = UiStyle.screenHeight - UiStyle.itemHeight - panelHeight + 20;
        if(mode == 1) {
            // This hit test matches drawPanel's input box: from boxX to boxX plus 3 CJK
            // characters, one line below textTop.
            if(x >= UiStyle.screenWidth - UiStyle.cjkCharWidth >> 1 && x <= (UiStyle.screenWidth - UiStyle.cjkCharWidth >> 1) + 
               UiStyle.cjkCharWidth * 3 && y >= textTop + UiStyle.lineHeight && y <= textTop + (UiStyle.lineHeight << 1))
                handleKey(5);
        } else
        if(mode == 2) {
            if(y >= textTop && y <= UiStyle.screenHeight - UiStyle.itemHeight) {
                // With width 240 and cjkCharWidth 12, taps at x 30 to 96 act as key 3 and taps at
                // 144 to 210 as key 4.
                if(x >= UiStyle.screenWidth >> 3 && x <= (UiStyle.screenWidth >> 1) - (UiStyle.cjkCharWidth << 1))
                    handleKey(3);
                else
                if(x >= (UiStyle.screenWidth >> 1) + (UiStyle.cjkCharWidth << 1) && x <= UiStyle.screenWidth - (UiStyle.screenWidth >> 3))
                    handleKey(4);
            }
        } else
        if(mode == 4) {
            // A press on the 4 px scrollbar strip sets thumbPressed. pressY records the press only
            // inside the list area, otherwise 0, which blocks dragging.
            if(x >= UiStyle.screenWidth - 4 && x <= UiStyle.screenWidth)
                thumbPressed = true;
            if(y < screen.viewBottom && y > screen.viewBottom - panelHeight - titleItem.height)
                pressY = y;
            else
                pressY = 0;
        }
        return -101;
    }

    public static void handlePointerDragged(int y) {
        if(mode == 4 && pressY != 0 && scrollRange != 0 && y >= UiStyle.screenHeight - panelHeight && y <= UiStyle.screenHeight) {
            // Scales the finger move by thumb travel over list height: with a 100 px list and a 40
            // px thumb, a 25 px move gives 60 * 25 / 100 = 15.
            int thumbMove = (panelHeight - titleItem.height - thumbHeight) * (y - pressY) / (panelHeight - titleItem.height);
            // A move too short to shift the thumb a pixel is kept for the next one.
            if(thumbMove != 0)
                pressY = y;
            // A finger on the thumb moves it with the finger; dragging the list moves the thumb
            // the other way, so the content follows the finger.
            if(thumbPressed)
                thumbY += thumbMove;
            else
                thumbY -= thumbMove;
            thumbY = Math.max(thumbY, screen.viewBottom - panelHeight);
            thumbY = Math.min(thumbY, screen.viewBottom - thumbHeight);
            int listTop = UiStyle.screenHeight - panelHeight + titleItem.height - UiStyle.itemHeight;
            int lineHeight = UiStyle.lineHeight + 3;
            // Pixels of thumb per line = lineHeight * thumbTravel / scrollRange. With 19, 60 and
            // 150 that is 7.6 px; it is divided out last, so a long list does not make it 0. A
            // remainder over 3 px rounds up to the next line.
            firstVisibleLine = (thumbY - listTop) * scrollRange / (lineHeight * thumbTravel);
            if((thumbY - listTop) * scrollRange % (lineHeight * thumbTravel) > 3 * scrollRange)
                firstVisibleLine++;
            int listHeight = panelHeight - titleItem.height - 3;
            // Clamps to the last full page, e.g. 13 - 97 / 19 = 8.
            if(firstVisibleLine >= lineCount - listHeight / lineHeight)
                firstVisibleLine = lineCount - listHeight / lineHeight;
            else
            if(firstVisibleLine < 0)
                firstVisibleLine = 0;
            // scrollOffset is kept in step so the next paint places the thumb from it.
            scrollOffset = firstVisibleLine * lineHeight;
        }
    }

    public static void releaseThumb(boolean flag) {
        thumbPressed = false;
    }

    public static String clampPageInput() {
        // With no input, the right label is the first string and pageInput[0] becomes "". With
        // input, it is parsed and clamped to 1 to pageCount, e.g. "0" becomes "1" and "999"
        // becomes "300" for 300 pages, and the right label becomes the second string.
        rightLabel = "\u53D6\u6D88";
        if(pageInput[0] != null && pageInput[0].trim().length() > 0) {
            int page = Math.min(Math.max(1, Integer.parseInt(pageInput[0].trim())), pageCount);
            pageInput[0] = String.valueOf(page);
            rightLabel = "\u6E05\u9664";
        } else {
            pageInput[0] = "";
        }
        return pageInput[0];
    }

    public static void handleKey(int key) {
        switch(key) {
        default:
            break;

        case 18: 
        case 6: 
        case 7:
            // Mode 3 panels and panels without a listener ignore these keys.
            if((dialogListener != null && mode != 3)) {
                // Key 6 closes with a result when leftLabel is set, and key 7 cancels when
                // rightLabel is set. Key 18 never closes the panel.
                if(key == 6 || mode != 1 || pageInput[0].length() <= 0) {
                    if(key != 6 || leftLabel == null) {
                        if(key != 7 || rightLabel == null)
                            break;
                    }
                    panelVisible = false;
                    if(key == 6) {
                        contentLines = null;
                        dialogListener.handleDialogResult(pageNumber);
                        pageInput[0] = "";
                    } else {
                        dialogListener.handleDialogCancel(pageNumber);
                    }
                    break;
                }
                // In mode 1 with digits typed, keys 7 and 18 delete the last digit instead of
                // cancelling.
                pageInput[0] = pageInput[0].substring(0, pageInput[0].length() - 1);
            }
            break;

        case 2:
            // In list mode, keys 1 and 2 scroll by one line and keys 3 and 4 by one page. In mode
            // 2, keys 3 and 4 step pageNumber within 20 to 25 and refresh monthLabel.
            if((mode == 4 && scrollRange != 0))
                scrollList(key);
            break;

        case 1:
            if((mode == 4 && scrollRange != 0))
                scrollList(key);
            break;

        case 4:
            if((mode == 4 && scrollRange != 0)) {
                scrollList(key);
                break;
            }
            if((mode != 2 || pageNumber == 20))
                break;
            monthLabel = Utils.getMonthRange(--pageNumber - 20)[0];
            break;

        case 3:
            if((mode == 4 && scrollRange != 0)) {
                scrollList(key);
                break;
            }
            if((mode != 2 || pageNumber == 25))
                break;
            monthLabel = Utils.getMonthRange(++pageNumber - 20)[0];
            break;

        // Key 8 maps to digit 0. Digits are appended without a limit here; the next draw clamps
        // them, so "456" with 300 pages shows "300".
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
            // digit keys 0-9
            if(mode == 1)
                pageInput[0] = (new StringBuffer(pageInput[0])).append(key - 8).toString();
            break;

        // The box edits pageInput[0] with at most 3 characters and constraints 2, which is
        // TextField.NUMERIC. It has no callback, so the typed page lands directly in pageInput.
        case 5:
            if(mode == 1)
                MReadMIDlet.showScreen(new ContentRequest("\u8F93\u5165\u9875\u6570", pageInput, 0, 3, 2, null));
            break;
        }
    }

    private static void scrollList(int direction) {
        int lineHeight = 3 + UiStyle.lineHeight;
        int listHeight = panelHeight - titleItem.height - 3;
        // One page is the number of whole rows that fit, e.g. 97 / 19 = 5.
        int visibleRows = listHeight / lineHeight;
        int scrollAmount = visibleRows;
        switch(direction) {
        default:
            break;

        case 1:
            if(firstVisibleLine > 0) {
                firstVisibleLine--;
                scrollOffset -= lineHeight;
            }
            break;

        case 2:
            if(firstVisibleLine < lineCount - visibleRows) {
                firstVisibleLine++;
                scrollOffset += lineHeight;
            }
            break;

        case 3:
            if(firstVisibleLine > 0) {
                firstVisibleLine -= scrollAmount;
                if(firstVisibleLine < 0) {
                    scrollAmount += firstVisibleLine;
                    firstVisibleLine = 0;
                }
                scrollOffset -= lineHeight * scrollAmount;
            }
            break;

        case 4:
            if(firstVisibleLine < lineCount - visibleRows) {
                firstVisibleLine += scrollAmount;
                if(firstVisibleLine > lineCount - visibleRows) {
                    scrollAmount = lineCount - firstVisibleLine;
                    firstVisibleLine = lineCount - visibleRows;
                }
                scrollOffset += lineHeight * scrollAmount;
            }
            break;
        }
        // Snapping at both ends makes scrollOffset exact there, so drawItemList pins the thumb to
        // the ends.
        if(firstVisibleLine == lineCount - visibleRows)
            scrollOffset = lineHeight * firstVisibleLine;
        else
        if(firstVisibleLine == 0)
            scrollOffset = 0;
    }

    public static int getMode() {
        return mode;
    }

    public static String getLeftLabel() {
        return leftLabel;
    }

    public static String getRightLabel() {
        return rightLabel;
    }

    /**
     * Set by showProgress; cleared by resetProgress.
     */
    public static boolean isProgressLocked() {
        return blocking;
    }

    public static void resetProgressTimer(long startTime) {
        // Restarts the 60 s window only while a bar is showing and has not yet timed out; an
        // expired bar keeps its time.
        if(System.currentTimeMillis() - progressStartTime < 60000L && progressVisible)
            progressStartTime = startTime;
    }

    public static boolean isProgressShowing() {
        return progressVisible;
    }

    public static void resetProgress(boolean flag) {
        // Held so that the bar text block in drawOverlay never sees the fields half cleared.
        synchronized(lock) {
            progressVisible = false;
            progressWidth = 0;
            progressText = null;
            blocking = false;
        }
    }

    public static void hideMessage(boolean flag) {
        messageVisible = false;
    }

    public static boolean isMessageShowing() {
        return messageVisible;
    }

    public static boolean isPageChanged() {
        return pageChanged;
    }

    public static void clearPageChanged(boolean flag) {
        pageChanged = false;
    }

    /**
     * showItemList checks screen to decide whether to call this before opening a new list.
     */
    public static void reset() {
        screen = null;
        dialogListener = null;
    }

}
