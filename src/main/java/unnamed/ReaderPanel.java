/*
 * Holds one scrollable page of UiComponent items, with either a title strip or up to two
 * BookshelfGrid bars above the viewport, and an optional menu, bottom panel and soft-key bar.
 * Items are built into pendingItems through addItem, insertItem, removeItem and shiftItems, which
 * keep each item's top in content coordinates and keep contentHeight current. refreshItems loads
 * images and then publishes pendingItems as items, the list that paint, handleKey and handleTouch
 * read. initLayout sets the viewport (viewTop..viewBottom) through measure, picks the first
 * selectable item and scrolls to the top. scrollOffset is added to every item's top when drawing;
 * it runs from viewTop (content top at the viewport top) down to viewBottom - contentHeight. Key
 * commands pass through bottomPanel, menu, commandHook and the focused item in that order, and a
 * value of -101 or lower means an earlier stage consumed it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ReaderPanel {
    /**
     * Bit 1 is set while a Toast message or progress shows with no soft-key labels. The next paint
     * after that overlay is gone clears it and forces a full repaint.
     */
    private static int paintFlags;
    public int type;
    /**
     * The published list that paint and input handling read. It is replaced by pendingItems in
     * refreshItems, or by a new empty Vector in clearItems.
     */
    private Vector items;
    /**
     * The list being built. After the constructor it is the same Vector as items, so additions
     * show at once; after clearItems they are separate until refreshItems runs.
     */
    private Vector pendingItems;
    /**
     * Index into items of the selected component. It is -1 while focus is on one of the bars.
     */
    public int selectedIndex;
    public UiComponent focused;
    /**
     * Pixel amount one up or down key scrolls when no selectable item can take the selection.
     * refreshItems sets it to lineHeight + 7, or lineHeight + 2 on page type 39; the page keys
     * subtract it from the view height.
     */
    private static int sideStep;
    /**
     * Screen y of the viewport's lower edge. measure sets it to the screen height, less the
     * soft-key bar when rightLabel is set.
     */
    public int viewBottom;
    /**
     * Screen y where content starts: below the title or bars plus a 3 px gap, or 0 when neither is
     * present.
     */
    public int viewTop;
    /**
     * Selection before the current key or focus change. Navigation compares against it to detect
     * that nothing moved.
     */
    private int lastIndex;
    public boolean dirty;
    public String leftLabel;
    public String rightLabel;
    public String title;
    /**
     * Added to an item's content top to get its screen y. At viewTop the first item sits at the
     * viewport top; more negative values scroll further down the content.
     */
    public int scrollOffset;
    /**
     * Scroll offset at the last full repaint. paint compares it to scrollOffset to decide whether
     * the background must be cleared.
     */
    private int lastScrollOffset;
    public int contentHeight;
    public ListLayout menu;
    public CommandHook commandHook;
    public BookshelfGrid firstBar;
    /**
     * Lower of the two bars. It is drawn under firstBar and is preferred over firstBar when focus
     * leaves the item list.
     */
    private BookshelfGrid secondBar;
    /**
     * Horizontal shift of the scrolling title in pixels. It decreases over time and wraps back to
     * 20.
     */
    private int titleScrollPos;
    private long lastTickTime;
    private long scrollStartTime;
    /**
     * Two corner icons loaded only for page type 39 in refreshItems and dropped in reset.
     */
    private Image[] arrowIcons;
    protected int lastTouchY;
    public int lastTouchX;
    protected boolean dragging;
    /**
     * Static, so it is shared by every panel. onDrag sets it during an in-viewport drag and
     * onRelease clears it.
     */
    public static boolean gestureActive;
    /**
     * Counts taps on the same item for the second-tap rule in handleTouch.
     */
    private int repeatCount;
    private int titleWidth;
    private String[] hints;
    /**
     * Two components told about paging past the ends: index 0 by page-up and index 1 by page-down,
     * through notifySlot.
     */
    public UiComponent[] keyItems;
    public int[] keyMap;
    public static int stateFlags;
    public int lastCommand;
    public int focusState;
    public int pressScrollOffset;
    /**
     * Plain static values with accessors at the end of the class; this class does not read them
     * itself.
     */
    private static int sharedLevel;
    private static boolean sharedFlag;
    private static int sharedCount;
    /**
     * Counts consecutive taps inside the viewport of the page type 25 page with the fixed title;
     * any other touch resets it.
     */
    private int channelHits;
    public GridMenu bottomPanel;
    public String tag;

    /**
     * Starts with an empty list that is both items and pendingItems, so items added before
     * refreshItems are painted at once.
     */
    public ReaderPanel(int pageId) {
        this.type = pageId;
        this.focusState = -1;
        this.pressScrollOffset = 1;
        this.keyItems = new UiComponent[2];
        this.items = new Vector();
        this.pendingItems = this.items;
    }

    /**
     * Loads images for every pending item, both bars, the menu and the bottom panel. One Hashtable
     * is passed to each loadImages call and cleared when the pass ends.
     */
    public final void refreshItems() {
        Hashtable cache = new Hashtable();
        try {
            // Reset on every refresh because page type 39 overrides it below, and the field is
            // static and shared by all panels.
            sideStep = UiStyle.lineHeight + 7;
            if (this.pendingItems != null) {
                int idx = 0;
                int i = this.pendingItems.size();
                while (idx < i) {
                    ((UiComponent) this.pendingItems.elementAt(idx)).loadImages(this.type, cache);
                    idx++;
                }
            }
            if (this.firstBar != null) {
                this.firstBar.loadImages(this.type, cache);
                if (this.secondBar != null) {
                    this.secondBar.loadImages(this.type, cache);
                }
            }
            if (this.menu != null) {
                this.menu.loadImages(this.type, cache);
            }
            if (this.bottomPanel != null) {
                this.bottomPanel.loadImages(this.type, cache);
            }
            // Page type 39 uses a smaller scroll step and loads the two corner icons that paint
            // draws at the bottom.
            if (this.type == 39) {
                sideStep = UiStyle.lineHeight + 2;
                this.arrowIcons = new Image[]{Image.createImage("/realNew/arrow.png"), Image.createImage("/realNew/return.png")};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Publishing after loading lets paint switch to the new list only once its images have
        // been requested.
        this.items = this.pendingItems;
        cache.clear();
    }

    /**
     * Releases images of all pending items and of the menu and bottom panel. Bars are released
     * only when this panel is their current host, since paint hands a bar to whichever panel draws
     * it.
     */
    public final void reset() {
        int idx = this.pendingItems.size() - 1;
        while (idx >= 0) {
            ((UiComponent) this.pendingItems.elementAt(idx)).releaseImage();
            idx--;
        }
        if (this.firstBar != null && this.firstBar.host == this) {
            this.firstBar.releaseImage();
        }
        if (this.secondBar != null && this.secondBar.host == this) {
            this.secondBar.releaseImage();
        }
        if (this.menu != null) {
            this.menu.releaseImage();
        }
        if (this.bottomPanel != null) {
            this.bottomPanel.releaseImage();
        }
        // Pages 15 and 26 scroll long titles, so their marquee timers restart and the title waits
        // another second before moving.
        if (this.type == 15 || this.type == 26) {
            this.scrollStartTime = 0L;
            this.lastTickTime = 0L;
            this.titleScrollPos = 0;
        }
        this.arrowIcons = null;
    }

    /**
     * Moves the selection to index. When forceScroll is set, it also scrolls so the item lies
     * fully inside the viewport.
     */
    public final void selectIndex(int index, boolean forceScroll) {
        scrollToItem(index, this.selectedIndex, forceScroll);
    }

    /**
     * Does nothing for an out-of-range index. Focus changes only when index differs from previous.
     * With adjustScroll, an item above the view is aligned to viewTop, otherwise one below is
     * aligned to viewBottom. Example: viewTop 30, viewBottom 300, item top 400, height 40,
     * scrollOffset 30 gives a bottom at 470 > 300, so scrollOffset = 300 - 400 - 40 = -140 and the
     * item spans 260..300 on screen.
     */
    private void scrollToItem(int index, int previous, boolean adjustScroll) {
        if (index > -1 && index < this.items.size()) {
            if (index != previous) {
                setFocus(index, (UiComponent) this.items.elementAt(index));
            }
            if (this.focused.top + this.scrollOffset < this.viewTop && adjustScroll) {
                this.scrollOffset = this.viewTop - this.focused.top;
                return;
            }
            if (this.focused.top + this.focused.height + this.scrollOffset > this.viewBottom && adjustScroll) {
                this.scrollOffset = (this.viewBottom - this.focused.top) - this.focused.height;
            }
        }
    }

    /**
     * Unfocuses the previous component first so only one shows focus, then records the old
     * selection in lastIndex.
     */
    private void setFocus(int index, UiComponent component) {
        if (this.focused != null) {
            this.focused.setFocused(false);
        }
        component.setFocused(true);
        this.focused = component;
        this.lastIndex = this.selectedIndex;
        this.selectedIndex = index;
    }

    public final void paint(Graphics g) {
        // items is read once, so the loop uses one list even if another method replaces the field
        // meanwhile.
        Vector snapshot = this.items;
        // A full repaint happens when the panel is dirty or the scroll offset changed since the
        // last full repaint. Otherwise only items whose own dirty flag is set are redrawn over the
        // old frame.
        boolean needRepaint = (!this.dirty && this.lastScrollOffset == this.scrollOffset) ? false : true;
        this.dirty = false;
        if ((!Toast.isMessageShowing() && !Toast.isProgressShowing()) || this.rightLabel != null || this.leftLabel != null) {
            if ((paintFlags & 1) == 1) {
                // Clears bit 1 and keeps only bit value 2, so the forced repaint happens once.
                paintFlags &= 2;
                needRepaint = true;
            }
        } else {
            paintFlags |= 1;
        }
        if (needRepaint) {
            g.setColor(UiStyle.bgColor);
            g.fillRect(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
            this.lastScrollOffset = this.scrollOffset;
        }
        if (snapshot != null && snapshot.size() > 0) {
            UiComponent prev = null;
            int idx = 0;
            int size = snapshot.size();
            while (idx < size) {
                prev = (UiComponent) snapshot.elementAt(idx);
                // Passing the bottom edge and a negative height makes isInView test overlap rather
                // than containment: bottom >= viewTop and top <= viewBottom. Example: viewTop 30,
                // an item at screen y 10 with height 40 has bottom 50, so it is drawn although
                // partly hidden.
                if ((needRepaint || prev.dirty) && isInView(prev.top + this.scrollOffset + prev.height, -prev.height)) {
                    prev.paint(g, prev.left, this.scrollOffset + prev.top);
                }
                idx++;
            }
            // prev is now the last item. If it is a highlighted TextItem lying outside the
            // viewport, it is drawn at its content top with no scroll offset, so it stays on
            // screen.
            if ((prev instanceof TextItem) && ((TextItem) prev).highlighted && !isInView(prev.top + this.scrollOffset + prev.height, -prev.height)) {
                prev.paint(g, prev.left, prev.top);
            }
            // The popup part of an open ListPopup is drawn after all items so it lies over them.
            if (this.focused instanceof ListPopup) {
                ((ListPopup) this.focused).paintPopup(g);
            }
            // The scrollbar is a 4 px track on the right edge, drawn only when the content is
            // taller than the track.
            int scrollX = UiStyle.screenWidth - 4;
            int offset = 0;
            int height = this.contentHeight;
            int slide = this.viewBottom - this.viewTop;
            // Page type 39 shrinks both the track and the content by rowHeight + 3 at each end,
            // which keeps its header and footer rows out of the bar.
            if (this.type == 39) {
                offset = UiStyle.rowHeight + 3;
                height -= offset << 1;
                slide -= offset << 1;
            }
            if (slide < height) {
                // Knob length is slide²/height, at least 1. Example: track 270, content 810 gives
                // 270·270/810 = 90.
                int minH = slide * slide / height;
                if (minH < 1) {
                    minH = 1;
                }
                // Maps scrollOffset linearly onto the track. At scrollOffset == viewTop the knob
                // is at the top; at the bottom limit it reaches the track end. Example: viewTop
                // 30, slide 270, height 810, knob 90, scrollOffset -240 gives -270·180/540 = -90,
                // so knobY = 120.
                int knobY = ((this.viewTop + offset) - ((this.scrollOffset - this.viewTop) * (slide - minH) / (height - slide)));
                // The track uses hintColor; the knob turns linkColor while the scrollbar is being
                // dragged.
                g.setColor(UiStyle.hintColor);
                g.fillRect(scrollX, this.viewTop + offset, 4, slide);
                if (this.dragging) {
                    g.setColor(UiStyle.linkColor);
                } else {
                    g.setColor(UiStyle.focusBorderColor);
                }
                g.fillRect(scrollX + 1, knobY, 3, minH);
            }
        } else if (this.secondBar != null && needRepaint) {
            this.hints = new String[]{"*键刷新页面", "左右键翻屏", "0键快速返回", "#键切换阅读文字大小"};
            int lineSpacing = UiStyle.lineHeight + 10;
            int displayLines = 3;
            // Three lines need lineSpacing·3 - 4 px of viewport; below that only two lines fit.
            if (this.viewBottom - this.viewTop < (lineSpacing * 3) + 6 - 10) {
                displayLines = 2;
            }
            // Centers a block of displayLines rows with no gap after the last one. Anchor 17 is
            // HCENTER|TOP.
            int baseY = ((this.viewBottom + this.viewTop) >> 1) - (((lineSpacing * displayLines) - 10) >> 1);
            g.setColor(0x000000);
            g.setFont(UiStyle.normalFont);
            if (displayLines == 3) {
                g.drawString("中国移动手机阅读", UiStyle.screenWidth >> 1, baseY, 17);
                g.drawString("免流量畅读海量图书", UiStyle.screenWidth >> 1, baseY + lineSpacing, 17);
                // the third line rotates with the second bar's selection
                g.drawString(this.hints[this.secondBar.selectedIndex % this.hints.length], UiStyle.screenWidth >> 1, baseY + (lineSpacing << 1), 17);
            } else {
                g.drawString("*键刷新页面", UiStyle.screenWidth >> 1, baseY, 17);
                g.drawString("左右键翻屏", UiStyle.screenWidth >> 1, baseY + lineSpacing, 17);
            }
        }
        if (this.title != null) {
            // Vertical position that centers one text line inside the rowHeight-high title strip.
            int textY = (UiStyle.rowHeight - UiStyle.lineHeight) >> 1;
            g.setColor(0x146e8f);
            g.fillRect(0, 0, UiStyle.screenWidth, UiStyle.rowHeight);
            g.setColor(0xdbdbdb);
            g.setFont(UiStyle.normalFont);
            int maxWidth = UiStyle.screenWidth - 20;
            // Only pages 15 and 26 keep titles wider than screenWidth - 20; measure ellipsizes
            // long titles on every other page.
            if (this.titleWidth > maxWidth && (this.type == 15 || this.type == 26)) {
                // long titles scroll as a marquee after one second
                String titleText = this.title;
                int textWidth = this.titleWidth;
                int clipWidth = UiStyle.screenWidth - 20;
                int drawX = 23;
                if (this.scrollStartTime == 0L) {
                    this.scrollStartTime = System.currentTimeMillis();
                }
                // After the one second delay the title moves 1 px left per 50 ms. lastTickTime is
                // moved back by the leftover milliseconds so partial steps carry over. Example:
                // 130 ms elapsed gives a shift of 2 and lastTickTime = now - 30.
                if (System.currentTimeMillis() - this.scrollStartTime > 1000L) {
                    if (this.lastTickTime == 0L) {
                        this.lastTickTime = System.currentTimeMillis();
                    }
                    this.titleScrollPos -= (int) (System.currentTimeMillis() - this.lastTickTime) / 50;
                    this.lastTickTime = System.currentTimeMillis() - ((System.currentTimeMillis() - this.lastTickTime) % 50);
                }
                // Clips to the title area starting at x 23, so the moving text stays inside the
                // strip.
                g.setClip(drawX, textY - ((UiStyle.rowHeight - UiStyle.lineHeight) >> 1), clipWidth, UiStyle.rowHeight);
                int endX = this.titleScrollPos + textWidth;
                // Once the text's right end passes clipWidth - 10, a second copy is drawn 20 px
                // after it so the title loops. When the first copy's end reaches 0, the position
                // restarts at 20.
                if (endX <= clipWidth - 10) {
                    if (endX > 0) {
                        g.drawString(titleText, (drawX + this.titleScrollPos + textWidth) + 20, textY, 20);
                    } else {
                        this.titleScrollPos = 20;
                    }
                }
                g.drawString(titleText, drawX + this.titleScrollPos, textY, 20);
                // Restores a full-screen clip for the rest of the frame.
                g.setClip(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
            } else if (this.titleWidth > 0) {
                g.drawString(this.title, 20, textY, 20);
            }
        } else if (this.firstBar != null) {
            // A bar last drawn by another panel is taken over here, and saveState is called once
            // for the new host.
            if (this.firstBar.host != this) {
                this.firstBar.host = this;
                this.firstBar.saveState();
            }
            this.firstBar.paint(g, 0, 0);
            if (this.secondBar != null) {
                if (this.secondBar.host != this) {
                    this.secondBar.host = this;
                    this.secondBar.saveState();
                }
                this.secondBar.paint(g, 0, this.firstBar.height);
            }
        }
        // Clears the 3 px gap that measure adds above viewTop, where items scrolled upward would
        // otherwise show.
        if (this.viewTop > 2) {
            g.setColor(UiStyle.bgColor);
            g.fillRect(0, this.viewTop - 3, UiStyle.screenWidth, 3);
        }
        if (this.type == 39) {
            if (this.arrowIcons != null && this.type == 39) {
                // Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM, placing the icons 5 px in
                // from the bottom corners.
                g.drawImage(this.arrowIcons[0], 5, UiStyle.screenHeight - 5, 36);
                g.drawImage(this.arrowIcons[1], UiStyle.screenWidth - 5, UiStyle.screenHeight - 5, 40);
            }
            // On page type 39 the left label follows the menu: the fixed menu text while it is
            // open, and none once it is closed and no Toast panel shows.
            if (this.menu.visible) {
                this.leftLabel = "菜单";
            } else if (!Toast.isPanelShowing()) {
                this.leftLabel = null;
            }
        }
        if (this.rightLabel != null || this.leftLabel != null) {
            paintSoftKeys(g);
        }
        // Overlays are drawn last, in order: menu, bottom panel, Toast overlay, Toast panel. Each
        // one that shows sets dirty so the next frame repaints fully beneath it.
        if (this.menu != null && this.menu.visible) {
            this.menu.paint(g, 0, 0);
        }
        if (this.bottomPanel != null) {
            this.dirty = true;
            this.bottomPanel.paint(g, 0, this.bottomPanel.top);
        }
        // On page type 18 the progress overlay is not drawn; a message overlay still is.
        if (Toast.isMessageShowing() || (Toast.isProgressShowing() && this.type != 18)) {
            Toast.drawOverlay(g);
            this.dirty = true;
        }
        if (Toast.isPanelShowing()) {
            // A Toast panel in mode 3 is drawn without the soft-key bar.
            if (Toast.getMode() != 3) {
                this.paintSoftKeys(g);
            }
            Toast.drawPanel(g);
            this.dirty = true;
        }
    }

    /**
     * contentHeight becomes the bottom of the last pending item. addItem always places new items
     * at or below the previous one, so that item is the lowest. An empty list keeps the old
     * height; the scroll offset is then clamped.
     */
    public final void updateContentHeight() {
        if (this.pendingItems != null && this.pendingItems.size() > 0) {
            UiComponent last = (UiComponent) this.pendingItems.lastElement();
            this.contentHeight = last.top + last.height;
        }
        clampScroll();
    }

    /**
     * If the content is taller than the view but its bottom has risen above viewBottom, the bottom
     * is pinned to viewBottom; content that fits is pinned to viewTop. Example: viewTop 30,
     * viewBottom 300, content 500, offset -300 gives a bottom at 200, so offset becomes -200.
     */
    private void clampScroll() {
        if (this.contentHeight > this.viewBottom - this.viewTop && this.contentHeight + this.scrollOffset < this.viewBottom) {
            this.scrollOffset = this.viewBottom - this.contentHeight;
        } else if (this.contentHeight <= this.viewBottom - this.viewTop) {
            this.scrollOffset = this.viewTop;
        }
    }

    private void paintSoftKeys(Graphics g) {
        // The soft key bar is drawn 3 px below its reserved top. That strip is cleared first,
        // except on page 39 when no Toast panel shows.
        int textY = (UiStyle.screenHeight - UiStyle.itemHeight) + 3;
        if (Toast.isPanelShowing() || this.type != 39) {
            g.setColor(UiStyle.bgColor);
            g.fillRect(0, UiStyle.screenHeight - UiStyle.itemHeight, UiStyle.screenWidth, 3);
        }
        // A dark bar itemHeight - 2 px tall holds left and right labels and a centered clock.
        g.setColor(0x414141);
        g.fillRect(0, textY, UiStyle.screenWidth, UiStyle.itemHeight - 2);
        g.setColor(0xffffff);
        g.setFont(UiStyle.normalFont);
        textY += 4;
        // While a Toast panel shows, its labels replace the page's own labels entirely.
        if (Toast.isPanelShowing()) {
            if (Toast.getLeftLabel() != null) {
                g.drawString(Toast.getLeftLabel(), 2, textY, 20);
            }
            if (Toast.getRightLabel() != null) {
                g.drawString(Toast.getRightLabel(), UiStyle.screenWidth - 2, textY, 24);
            }
        } else {
            // The right key shows the fixed cancel text when the progress lock has lasted over 500
            // ms since the canvas timestamp, when the menu is open, or when a ListPopup is
            // expanded. Otherwise it shows rightLabel.
            if ((Toast.isProgressLocked() && System.currentTimeMillis() - GameCanvas.getInstance().timestamp > 500) || ((this.menu != null && this.menu.visible) || ((this.focused instanceof ListPopup) && ((ListPopup) this.focused).expanded))) {
                g.drawString("取消", UiStyle.screenWidth - 2, textY, 24);
            } else if (this.rightLabel != null) {
                g.drawString(this.rightLabel, UiStyle.screenWidth - 2, textY, 24);
            }
            if (this.leftLabel != null) {
                // With the menu open, the left key shows the fixed select text instead of
                // leftLabel, but only when leftLabel is set.
                if (this.menu == null || !this.menu.visible) {
                    g.drawString(this.leftLabel, 2, textY, 20);
                } else {
                    g.drawString("选择", 2, textY, 20);
                }
            }
        }
        g.drawString(Utils.currentTime(), UiStyle.screenWidth >> 1, textY, 17);
    }

    /**
     * True when y >= viewTop and y + height <= viewBottom. Calling it with (top, height) tests
     * full containment; calling it with (bottom, -height) tests overlap.
     */
    private boolean isInView(int y, int height) {
        boolean inView = false;
        if (y >= this.viewTop && y + height <= this.viewBottom) {
            inView = true;
        }
        return inView;
    }

    /**
     * Sends action 5 to keyItems[0] for command 15 or keyItems[1] for command 17; a missing slot
     * is skipped.
     */
    private void notifySlot(int command) {
        if (command == 15 && this.keyItems[0] != null) {
            this.keyItems[0].handleAction(5, this.type);
        } else if (command == 17 && this.keyItems[1] != null) {
            this.keyItems[1].handleAction(5, this.type);
        }
    }

    /**
     * lastIndex is saved before any stage runs, so the final scrollToItem and the no-movement
     * checks compare against the selection at key entry.
     */
    public final void handleKey(int command) {
        this.lastIndex = this.selectedIndex;
        if (this.bottomPanel != null) {
            command = this.bottomPanel.handleAction(command, this.type);
        }
        if (this.menu != null && this.menu.visible && command > -101) {
            command = this.menu.handleAction(command, this.type);
        }
        if (this.commandHook != null && command > -101) {
            command = this.commandHook.handleAction(command, this.type);
        }
        if (this.focused != null && this.focused.focused && command > -101) {
            // The focused item gets the key only while some part of it is on screen, except that a
            // BookshelfGrid gets it even when off screen.
            if (isInView(this.focused.top + this.scrollOffset + this.focused.height, -this.focused.height) || (this.focused instanceof BookshelfGrid)) {
                command = this.focused.handleAction(command, this.type);
            }
        }
        if (command > -101) {
            switch (command) {
                case 1:
                case 10:
                    // Up with the second bar focused and no item selected moves focus to the first
                    // bar and updates both saved-focus flags.
                    if (this.secondBar != null && this.firstBar != null && this.secondBar.focused && this.selectedIndex == -1 && this.focused == this.secondBar) {
                        this.firstBar.setFocused(true);
                        this.secondBar.setFocused(false);
                        this.firstBar.savedFocus = true;
                        this.secondBar.savedFocus = false;
                        this.focused = this.firstBar;
                        break;
                    } else {
                        // Looks only at the nearest selectable item above. It is selected without
                        // scrolling if its top is in view. If it lies within one step of viewTop
                        // on another row, it is selected and the step grows so its top reaches
                        // viewTop.
                        int step = sideStep;
                        boolean foundAbove = true;
                        UiComponent above = null;
                        int i = this.selectedIndex - 1;
                        while (true) {
                            if (i < 0) {
                                break;
                            } else {
                                above = (UiComponent) this.items.elementAt(i);
                                if (!above.selectable) {
                                    i--;
                                    continue;
                                }
                                if (above.top + this.scrollOffset >= this.viewTop) {
                                    this.selectedIndex = i;
                                    foundAbove = false;
                                } else if (above.top + above.height + this.scrollOffset + step >= this.viewTop && ((UiComponent) this.items.elementAt(this.selectedIndex)).top != above.top) {
                                    this.selectedIndex = i;
                                    // Example: viewTop 30, scrollOffset -50, step 25, item top 60
                                    // height 20. Its top is at 10 and its bottom plus step is 55
                                    // >= 30, so it is selected; step = max(25, 50 + 30 - 60) = 25.
                                    step = Math.max(step, (-this.scrollOffset + this.viewTop) - above.top);
                                }
                                break;
                            }
                        }
                        // Nothing moved and the content is already at the top, so focus climbs
                        // into the bars, preferring the second bar.
                        if (this.lastIndex == this.selectedIndex && this.scrollOffset >= this.viewTop) {
                            if (this.secondBar != null) {
                                this.setFocus(-1, this.secondBar);
                                this.secondBar.savedFocus = true;
                            } else if (this.firstBar != null) {
                                this.setFocus(-1, this.firstBar);
                                this.firstBar.savedFocus = true;
                            }
                        }
                        if (foundAbove) {
                            // Scrolls up by step without passing viewTop, and snaps to viewTop
                            // when within 3 px of it.
                            this.scrollOffset = Math.min(this.scrollOffset + step, this.viewTop);
                            if (this.viewTop - this.scrollOffset <= 3) {
                                this.scrollOffset = this.viewTop;
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                case 16:
                    // Down with the first bar focused and no item selected moves focus to the
                    // second bar.
                    if (this.firstBar != null && this.secondBar != null && this.firstBar.focused && this.selectedIndex == -1 && this.focused == this.firstBar) {
                        this.firstBar.setFocused(false);
                        this.secondBar.setFocused(true);
                        this.firstBar.savedFocus = false;
                        this.secondBar.savedFocus = true;
                        this.focused = this.secondBar;
                        break;
                    } else {
                        // Mirrors the up case: the nearest selectable item below is taken if fully
                        // in view, or if within one step of viewBottom on another row, with step
                        // grown to bring its bottom to viewBottom.
                        int step = sideStep;
                        boolean foundBelow = true;
                        UiComponent below = null;
                        int size = this.items.size();
                        int i = this.selectedIndex + 1;
                        while (true) {
                            if (i >= size) {
                                break;
                            } else {
                                below = (UiComponent) this.items.elementAt(i);
                                if (!below.selectable) {
                                    i++;
                                    continue;
                                }
                                if (below.top + below.height + this.scrollOffset <= this.viewBottom) {
                                    this.selectedIndex = i;
                                    foundBelow = false;
                                } else if (below.top + this.scrollOffset - step <= this.viewBottom && (this.selectedIndex < 0 || this.focused.top != below.top)) {
                                    this.selectedIndex = i;
                                    step = Math.max(step, (below.top + below.height) - this.viewBottom + this.scrollOffset);
                                }
                                break;
                            }
                        }
                        if (foundBelow) {
                            // Nothing below can be selected. Content that fits stays at the top,
                            // and a panel with no selection returns focus to a bar. Otherwise it
                            // scrolls down one step, stopping at the bottom limit and snapping to
                            // it within 3 px.
                            if (this.contentHeight <= this.viewBottom - this.viewTop) {
                                this.scrollOffset = this.viewTop;
                                if (this.selectedIndex == -1) {
                                    if (this.secondBar != null) {
                                        this.setFocus(-1, this.secondBar);
                                        this.secondBar.savedFocus = true;
                                    } else if (this.firstBar != null) {
                                        this.setFocus(-1, this.firstBar);
                                        this.firstBar.savedFocus = true;
                                    }
                                }
                            } else {
                                this.scrollOffset = Math.max(this.scrollOffset - step, this.viewBottom - this.contentHeight);
                                if ((this.scrollOffset + this.contentHeight) - this.viewBottom <= 3) {
                                    this.scrollOffset = this.viewBottom - this.contentHeight;
                                }
                            }
                        }
                    }
                    break;
                case 3:
                case 12:
                    // One page is the height from viewTop to the top of the soft-key area, less
                    // one side step, so consecutive pages overlap slightly.
                    int pageStep = (((UiStyle.screenHeight - UiStyle.itemHeight) - this.viewTop) - sideStep);
                    UiComponent candidate = null;
                    // Unless already within 3 px of the top, scrolls up a page and selects the
                    // nearest selectable item at or above the current one that is fully in view.
                    if (this.scrollOffset < this.viewTop - 3) {
                        this.scrollOffset = Math.min(this.scrollOffset + pageStep, this.viewTop);
                        for (int i = this.selectedIndex; i > -1; i--) {
                            candidate = (UiComponent) this.items.elementAt(i);
                            if (candidate.selectable && this.isInView(candidate.top + this.scrollOffset, candidate.height)) {
                                this.selectedIndex = i;
                                break;
                            }
                        }
                        // If the selection did not move, it scans from the first item. An
                        // EditableItem with the fixed keyword title is taken if visible and no
                        // other selectable item came before it; otherwise the first other
                        // selectable item whose bottom is at or below viewBottom is taken.
                        if (this.lastIndex == this.selectedIndex) {
                            boolean allMatch = true;
                            for (int i = 0; i < this.selectedIndex; i++) {
                                candidate = (UiComponent) this.items.elementAt(i);
                                if (candidate.selectable) {
                                    if ((candidate instanceof EditableItem) && "输入关键字".equals(((EditableItem) candidate).getTitle())) {
                                        if (this.isInView(candidate.top + this.scrollOffset + candidate.height, -candidate.height) && allMatch) {
                                            this.selectedIndex = i;
                                            break;
                                        }
                                    } else {
                                        allMatch = false;
                                        if (candidate.top + this.scrollOffset + candidate.height >= this.viewBottom) {
                                            this.selectedIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Already near the top: pins to viewTop and selects the first selectable
                        // item before the current one.
                        this.scrollOffset = this.viewTop;
                        int i = 0;
                        while (true) {
                            if (i >= this.selectedIndex) {
                                break;
                            } else {
                                candidate = (UiComponent) this.items.elementAt(i);
                                if (candidate.selectable) {
                                    this.selectedIndex = i;
                                    break;
                                }
                                i++;
                            }
                        }
                    }
                    // lastScrollOffset is the offset from the last full repaint, so an unchanged
                    // selection and offset means the page could not move and keyItems[0] is told.
                    if (this.lastIndex == this.selectedIndex && this.lastScrollOffset == this.scrollOffset) {
                        this.notifySlot(15);
                        break;
                    }
                    break;
                case 4:
                case 14:
                    int pageStep2 = (((UiStyle.screenHeight - UiStyle.itemHeight) - this.viewTop) - sideStep);
                    UiComponent candidate2 = null;
                    int size = this.items.size();
                    // Unless the content bottom is already within 3 px of viewBottom, scrolls down
                    // a page, clamped to the bottom limit.
                    if (this.scrollOffset + this.contentHeight > this.viewBottom + 3) {
                        this.scrollOffset = Math.max(this.scrollOffset - pageStep2, this.viewBottom - this.contentHeight);
                        // Takes the first selectable item from the selection onward that is fully
                        // in view, skipping an EditableItem with the fixed keyword title.
                        for (int i = Math.max(0, this.selectedIndex); i < size; i++) {
                            candidate2 = (UiComponent) this.items.elementAt(i);
                            if (candidate2.selectable && this.isInView(candidate2.top + this.scrollOffset, candidate2.height) && (!(candidate2 instanceof EditableItem) || !"输入关键字".equals(((EditableItem) candidate2).getTitle()))) {
                                this.selectedIndex = i;
                                break;
                            }
                        }
                        // If still unchanged, scans backward from the last item for a selectable
                        // item after the selection whose top is at or above viewTop.
                        if (this.lastIndex == this.selectedIndex) {
                            for (int i = size - 1; i > this.selectedIndex; i--) {
                                candidate2 = (UiComponent) this.items.elementAt(i);
                                if (candidate2.selectable && candidate2.top + this.scrollOffset <= this.viewTop) {
                                    this.selectedIndex = i;
                                    break;
                                }
                            }
                        }
                    } else {
                        // At the end: pins the content bottom to viewBottom when the content is
                        // taller than the view, then selects the last selectable item after the
                        // current one.
                        if (this.contentHeight > this.viewBottom - this.viewTop) {
                            this.scrollOffset = this.viewBottom - this.contentHeight;
                        }
                        for (int i = size - 1; i > this.selectedIndex; i--) {
                            candidate2 = (UiComponent) this.items.elementAt(i);
                            if (candidate2.selectable) {
                                this.selectedIndex = i;
                                break;
                            }
                        }
                    }
                    if (this.lastIndex == this.selectedIndex && this.lastScrollOffset == this.scrollOffset) {
                        this.notifySlot(17);
                        break;
                    }
                    break;
                case 6:
                    if (this.menu != null) {
                        this.menu.activate(this.focused);
                        break;
                    }
                    break;
                case 7:
                case 21:
                    // Command 21 acts only within 500 ms of the canvas timestamp; command 7 always
                    // acts.
                    if (command != 21 || System.currentTimeMillis() - GameCanvas.getInstance().timestamp <= 500) {
                        // When the right label is the fixed switch text, focus moves to the first
                        // bar and it gets action 4.
                        if ("切换".equals(this.rightLabel)) {
                            if (this.firstBar != null) {
                                if (this.secondBar != null) {
                                    this.secondBar.setFocused(false);
                                }
                                this.firstBar.setFocused(true);
                                this.firstBar.handleAction(4, this.type);
                            }
                        } else if (this.type == 18) {
                            PageFactory.createPage(18, this.type, null).onStatus(1);
                        } else {
                            // Leaving the page: cancels this page type's requests, hides the Toast
                            // message and progress, disarms backArmed, and closes the page.
                            RequestQueue.cancelAt(this.type);
                            Toast.hideMessage(false);
                            Toast.resetProgress(false);
                            GameCanvas.getInstance().backArmed = false;
                            PageNavigator.getInstance().closePage(null);
                        }
                    }
                    break;
                case 8:
                    // With a second bar, this key scrolls to the top and focuses that bar.
                    // Otherwise it opens page 0 with status 1 and cancels every queued request,
                    // unless progress shows without backArmed or this is page type 18.
                    if (this.secondBar != null) {
                        if (this.focused instanceof BookshelfGrid) {
                            ((BookshelfGrid) this.focused).savedFocus = false;
                        }
                        this.scrollOffset = this.viewTop;
                        this.setFocus(-1, this.secondBar);
                        this.secondBar.savedFocus = true;
                        break;
                    } else if ((!Toast.isProgressShowing() || GameCanvas.getInstance().backArmed) && this.type != 18) {
                        RequestQueue.cancelAt(-1);
                        PageFactory.createPage(0, this.type, null).onStatus(1);
                        break;
                    }
                    break;
                case 9:
                case 11:
                    // Sent to the second bar only when its itemCount is not exactly 1; focus moves
                    // to the bar first.
                    if (this.secondBar != null && this.secondBar.itemCount != 1) {
                        this.setFocus(-1, this.secondBar);
                        this.secondBar.handleAction(command, this.type);
                        break;
                    }
                    break;
                case 13:
                    // Opens page 1 with status 126, except during unarmed progress, on page type
                    // 18, or on page type 1 when the second bar is at index 0.
                    if ((!Toast.isProgressShowing() || GameCanvas.getInstance().backArmed) && this.type != 18 && (this.type != 1 || this.secondBar.selectedIndex != 0)) {
                        PageFactory.createPage(1, this.type, null).onStatus(126);
                        break;
                    }
                    break;
                case 15:
                case 17:
                    this.notifySlot(command);
                    break;
                case 18:
                case 42:
                    if (this.menu != null) {
                        this.menu.handleAction(command, this.type, this.focused);
                        break;
                    }
                    break;
            }
        } else if (command == -102) {
            this.dirty = true;
        }
        // Without adjustScroll this only moves focus to the new selectedIndex; the cases above
        // have already set the scroll.
        scrollToItem(this.selectedIndex, this.lastIndex, false);
    }

    /**
     * Returns the focused item's or bar's touch result, -1 when nothing is hit, or -102 when a
     * first tap is held back.
     */
    protected final int handleTouch(int x, int y) {
        int result = -1;
        // three taps on the info page show the channel id
        if (this.type == 25 && "其他说明".equals(this.title) && y > this.viewTop && y < this.viewBottom) {
            this.channelHits++;
            if (this.channelHits == 3) {
                String chan = Utils.loadCachedValue("channel");
                if (chan.length() > 8) {
                    chan = chan.substring(chan.length() - 8, chan.length());
                }
                Toast.showPanel(0, chan, Toast.NOOP_LISTENER, null, "返回", 0);
                this.channelHits = 0;
            }
        } else {
            this.channelHits = 0;
        }
        // A bottom panel takes every touch above viewBottom, and its result is returned directly.
        if (this.bottomPanel != null && y < this.viewBottom) {
            return this.bottomPanel.handleKey(x, y, this.type);
        }
        // An expanded ListPopup receives every touch while open.
        if ((this.focused instanceof ListPopup) && ((ListPopup) this.focused).expanded) {
            return this.focused.handleKey(x, y, this.type);
        }
        boolean handled = false;
        if (y >= this.viewTop && y <= this.viewBottom) {
            int footer = 0;
            int totalHeight = this.contentHeight;
            int viewHeight = this.viewBottom - this.viewTop;
            // On page type 39 the header and footer rows are removed from both heights, matching
            // the scrollbar paint draws.
            if (this.type == 39) {
                footer = UiStyle.rowHeight;
                totalHeight = (this.contentHeight - UiStyle.rowHeight) - UiStyle.itemHeight;
                viewHeight -= UiStyle.itemHeight + UiStyle.rowHeight;
            }
            // The rightmost 10 px act as the scrollbar, but only when the content is taller than
            // the view. Touching it closes an expanded popup.
            if (viewHeight < totalHeight && y <= this.viewBottom - footer && x >= UiStyle.screenWidth - 10) {
                if (this.focused instanceof ListPopup) {
                    ListPopup lp = (ListPopup) this.focused;
                    if (lp.expanded) {
                        lp.expanded = false;
                    }
                }
                int indH = viewHeight * viewHeight / totalHeight;
                // Same knob geometry as paint, shifted by footer. A touch outside the knob jumps
                // the view proportionally. Example: viewTop 30, footer 0, view 270, content 810,
                // touch y 165 gives (30 - 165 + 30)·810/270 = -315, within [-510, 30].
                int indY = this.viewTop + footer - (((this.scrollOffset - this.viewTop) + footer) * (viewHeight - indH) / (totalHeight - viewHeight));
                if (y < indY || y > indY + indH) {
                    int prevOffset = this.scrollOffset;
                    this.scrollOffset = (((this.viewTop + footer) - y) + this.viewTop) * totalHeight / viewHeight;
                    this.scrollOffset = Math.min(this.scrollOffset, this.viewTop);
                    this.scrollOffset = Math.max(this.scrollOffset, ((viewHeight - totalHeight) + this.viewTop) + footer);
                    // If the jump moved the view and the focused item is no longer fully visible,
                    // focus moves to the first visible selectable item.
                    if (prevOffset != this.scrollOffset && !this.isFocusVisible()) {
                        this.resetFocus();
                    }
                }
                // Makes onDrag scale movement by content/view height and paint use the drag color
                // for the knob.
                this.dragging = true;
            } else if (x >= 0 && x <= UiStyle.screenWidth - 4) {
                handled = true;
            }
        }
        if (handled) {
            UiComponent hit = null;
            int foundIndex = -1;
            int size = this.items.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                } else {
                    hit = (UiComponent) this.items.elementAt(i);
                    // This outer loop only checks that some item starts above the touch point in
                    // content coordinates, then runs the real hit test once.
                    if (hit.top < y - this.scrollOffset) {
                        int contentY = y - this.scrollOffset;
                        UiComponent hit2 = null;
                        int found = -1;
                        // The search runs from last to first, so where items overlap the later one
                        // wins. x must lie within left..left + width.
                        int j = this.items.size() - 1;
                        while (true) {
                            if (j < 0) {
                                break;
                            } else {
                                hit2 = (UiComponent) this.items.elementAt(j);
                                if (hit2.top <= contentY && hit2.top + hit2.height >= contentY && x >= hit2.left && x <= hit2.left + hit2.width && hit2.selectable) {
                                    found = j;
                                    break;
                                }
                                j--;
                            }
                        }
                        foundIndex = found;
                        // On a hit both bars lose focus. A new selection resets the tap count; on
                        // page type 1 a tap on the same item increments it.
                        if (foundIndex >= 0) {
                            boolean resetLast = false;
                            if (this.firstBar != null) {
                                this.firstBar.focused = false;
                                this.firstBar.savedFocus = false;
                            }
                            if (this.secondBar != null) {
                                this.secondBar.focused = false;
                                this.secondBar.savedFocus = false;
                            }
                            if (this.selectedIndex != foundIndex) {
                                this.repeatCount = 0;
                                resetLast = true;
                            } else if (this.type == 1) {
                                this.repeatCount++;
                            }
                            // forceScroll brings the tapped item fully into view before it
                            // receives the touch.
                            this.selectIndex(foundIndex, true);
                            if (resetLast && (this.focused instanceof BookshelfGrid)) {
                                BookshelfGrid bg = (BookshelfGrid) this.focused;
                                // A BookshelfGrid in layout mode 1 that has just been selected
                                // gets wrapPending set.
                                if (bg.layoutMode == 1) {
                                    bg.wrapPending = true;
                                }
                            }
                            // The item receives content-relative y, and its result becomes the
                            // return value.
                            foundIndex = this.focused.handleKey(x, y - this.scrollOffset, this.type);
                        }
                        break;
                    } else {
                        i++;
                    }
                }
            }
            // some pages need a second tap on the same item to open it
            if (this.type == 1 && foundIndex >= 0) {
                if (this.secondBar.selectedIndex == 0 || this.secondBar.selectedIndex == 3 || this.secondBar.selectedIndex == 1) {
                    this.repeatCount++;
                    if (this.repeatCount > 1) {
                        this.repeatCount = 0;
                    } else {
                        foundIndex = -102;
                    }
                }
            } else if (this.type == 36 && foundIndex >= 0) {
                this.repeatCount++;
                if (this.repeatCount > 1) {
                    this.repeatCount = 0;
                } else {
                    foundIndex = -102;
                }
            }
            return foundIndex;
        }
        // Outside the viewport, and not during a scrollbar drag, a touch in a bar's band focuses
        // that bar and passes it the touch.
        if (!this.dragging) {
            if (this.firstBar != null && y <= this.firstBar.height && y > 0) {
                this.setFocus(-1, this.firstBar);
                result = this.firstBar.handleKey(x, y, this.type);
                // If the touch left the bar's selection on its savedIndex, the bar keeps saved
                // focus and the content returns to the top.
                if (this.firstBar.selectedIndex == this.firstBar.savedIndex) {
                    this.firstBar.savedFocus = true;
                    if (this.secondBar != null) {
                        this.secondBar.savedFocus = false;
                    }
                    this.scrollOffset = this.viewTop;
                }
            } else if (this.secondBar != null && y > this.firstBar.height && y <= this.firstBar.height + this.secondBar.height) {
                this.setFocus(-1, this.secondBar);
                result = this.secondBar.handleKey(x, y, this.type);
                if (this.secondBar.selectedIndex == this.secondBar.savedIndex) {
                    this.secondBar.savedFocus = true;
                    this.firstBar.savedFocus = false;
                    this.scrollOffset = this.viewTop;
                }
            }
        }
        return result;
    }

    /**
     * Returns the pending list, which may differ from the painted one after clearItems.
     */
    public final Vector getItems() {
        return this.pendingItems;
    }

    /**
     * Only the pending list changes; paint and input use it after refreshItems.
     */
    public final void setItems(Vector newItems) {
        this.pendingItems = newItems;
    }

    /**
     * Scrolls the content by pointer movement, or by the scrollbar when dragging is set, after the
     * bottom panel and an expanded popup have seen the move.
     */
    protected final void onDrag(int x, int y) {
        if (this.bottomPanel != null && this.bottomPanel.touchActive) {
            this.bottomPanel.pointerDragged(y);
        }
        if ((this.focused instanceof ListPopup) && ((ListPopup) this.focused).expanded) {
            // An expanded popup ignores moves under 4 px vertically and follows the drag only
            // while it is both pressed and dragging.
            if (Math.abs(this.lastTouchY - y) < 4) {
                return;
            }
            if (((ListPopup) this.focused).pressed && ((ListPopup) this.focused).dragging) {
                ((ListPopup) this.focused).handleDrag(x, y);
            }
        } else if (Math.abs(this.lastTouchY - y) < 8 && Math.abs(this.lastTouchX - x) < 8) {
            return;
        } else {
            if (y > this.viewTop && y < this.viewBottom) {
                gestureActive = true;
                int viewH = this.viewBottom - this.viewTop;
                if (viewH < this.contentHeight) {
                    int delta = y - this.lastTouchY;
                    this.lastTouchY = y;
                    if (this.dragging) {
                        // A scrollbar drag moves the content by delta·content/view in the opposite
                        // direction. Example: 10 px with content 810 and view 270 moves the
                        // content up 30 px.
                        delta = (delta * this.contentHeight) / viewH;
                        this.scrollOffset -= delta;
                    } else if (!Toast.isPanelShowing() && (this.menu == null || !this.menu.visible)) {
                        this.scrollOffset += delta;
                    }
                    // Clamps to [viewH - contentHeight + viewTop, viewTop], the same range as
                    // keyboard scrolling.
                    this.scrollOffset = Math.min(this.scrollOffset, this.viewTop);
                    this.scrollOffset = Math.max(this.scrollOffset, viewH - this.contentHeight + this.viewTop);
                }
            } else {
                // Outside the viewport only the reference y is updated, so re-entering it does not
                // jump.
                this.lastTouchY = y;
            }
        }
    }

    /**
     * Ends any drag and marks the panel dirty so the next paint redraws fully with the knob back
     * in its normal color.
     */
    protected final void onRelease(int x, int y) {
        if (this.bottomPanel != null && y < UiStyle.screenHeight) {
            this.bottomPanel.pointerReleased(x, y);
        }
        if ((this.focused instanceof ListPopup) && ((ListPopup) this.focused).expanded && (((ListPopup) this.focused).pressed || ((ListPopup) this.focused).tapped)) {
            ((ListPopup) this.focused).handlePointerReleased(x, y);
        }
        this.dragging = false;
        gestureActive = false;
        this.dirty = true;
    }

    /**
     * True only when a component is focused, lies fully inside the viewport, and an item rather
     * than a bar is selected.
     */
    protected final boolean isFocusVisible() {
        if (this.focused == null) {
            return false;
        }
        if (this.focused.top + this.scrollOffset < this.viewTop || this.focused.top + this.scrollOffset + this.focused.height > this.viewBottom) {
            return false;
        }
        if (this.selectedIndex == -1) {
            return false;
        }
        return true;
    }

    /**
     * Selects the first selectable item whose top is at or below viewTop, without scrolling. Both
     * bars lose focus even when no item qualifies.
     */
    protected final void resetFocus() {
        UiComponent item = null;
        int size = this.items.size();
        int i = 0;
        while (true) {
            if (i >= size) {
                break;
            } else {
                item = (UiComponent) this.items.elementAt(i);
                if (item.selectable && item.top + this.scrollOffset >= this.viewTop) {
                    selectIndex(i, false);
                    break;
                }
                i++;
            }
        }
        if (this.secondBar != null) {
            this.secondBar.focused = false;
            this.secondBar.savedFocus = false;
        }
        if (this.firstBar != null) {
            this.firstBar.focused = false;
            this.firstBar.savedFocus = false;
        }
    }

    public final void setSecondBar(BookshelfGrid grid) {
        this.secondBar = grid;
    }

    public final BookshelfGrid getSecondBar() {
        return this.secondBar;
    }

    /**
     * Call after the items, title, bars and labels are set. measure fixes the viewport before the
     * scroll is set to the top; focus defaults to the first selectable pending item unless measure
     * or earlier code already chose one.
     */
    public final void initLayout() {
        this.selectedIndex = -1;
        measure();
        this.scrollOffset = this.viewTop;
        if (this.focused == null && this.pendingItems != null) {
            UiComponent candidate = null;
            int count = this.pendingItems.size();
            int i = 0;
            while (true) {
                if (i >= count) {
                    break;
                } else {
                    candidate = (UiComponent) this.pendingItems.elementAt(i);
                    if (candidate.selectable) {
                        this.selectedIndex = i;
                        // The flag is set directly, without calling setFocused.
                        candidate.focused = true;
                        this.focused = candidate;
                        break;
                    }
                    i++;
                }
            }
        }
        updateContentHeight();
        // When everything fits, no scrollbar is drawn, so newRow TextItems get the 4 px it would
        // have used.
        if (this.viewBottom - this.viewTop >= this.contentHeight) {
            UiComponent c = null;
            int count = this.pendingItems.size();
            for (int i = 0; i < count; i++) {
                c = (UiComponent) this.pendingItems.elementAt(i);
                if ((c instanceof TextItem) && c.newRow) {
                    c.width += 4;
                }
            }
        }
    }

    /**
     * Computes the viewport. With a title, content starts rowHeight down; otherwise it starts
     * below both bars. If both bars are marked focused, the first bar keeps focus and the second
     * is cleared.
     */
    private void measure() {
        this.viewTop = 0;
        this.viewBottom = UiStyle.screenHeight;
        if (this.title != null) {
            this.viewTop = UiStyle.rowHeight;
            this.titleWidth = UiStyle.normalFont.stringWidth(this.title);
            int maxW = UiStyle.screenWidth - 20;
            // Pages 15 and 26 keep the full title for the marquee in paint; other pages get it
            // ellipsized to fit.
            if (this.titleWidth > maxW && this.type != 15 && this.type != 26) {
                this.title = Utils.ellipsize(this.title, maxW, UiStyle.normalFont);
            }
        } else {
            if (this.firstBar != null) {
                this.viewTop += this.firstBar.height;
                if (this.firstBar.focused) {
                    this.focused = this.firstBar;
                    if (this.secondBar != null && this.secondBar.focused) {
                        this.secondBar.focused = false;
                    }
                }
            }
            if (this.secondBar != null) {
                this.viewTop += this.secondBar.height;
                if (this.secondBar.focused) {
                    this.focused = this.secondBar;
                    if (this.firstBar != null && this.firstBar.focused) {
                        this.firstBar.focused = false;
                    }
                }
            }
        }
        if (this.viewTop > 0) {
            this.viewTop += 3;
        }
        // Only rightLabel reserves the soft-key area; a left label alone draws over the viewport.
        if (this.rightLabel != null) {
            this.viewBottom -= UiStyle.itemHeight;
        }
    }

    public final void addItem(UiComponent item) {
        if (this.pendingItems.size() > 0) {
            // The first item keeps the top and left it was given; later items are placed relative
            // to the last one.
            UiComponent last = (UiComponent) this.pendingItems.lastElement();
            item.top = last.top;
            // Items flow left to right. An item stays on the last item's row only if it is not a
            // newRow item and fits within the screen width minus 7 px. Otherwise it starts a new row 3
            // px below the last item.
            if (item.newRow || (last.left + last.width) + item.left + item.width > (UiStyle.screenWidth - 4) - 3) {
                // Example: screen width 240 gives a limit of 233. After an item at left 0 with
                // width 100, an item with left 5 and width 100 reaches 205 and stays on the row at
                // left 105; with width 130 it would reach 235 and move down.
                item.top += last.height + 3;
            } else {
                // On a shared row, left becomes an offset from the previous item's right
                // edge.
                item.left += last.left + last.width;
            }
        }
        this.pendingItems.addElement(item);
    }

    /**
     * Adds a BookshelfGrid as the last content item, in layout mode 1 with 2 px extra height.
     * measure runs first so the view height is current.
     */
    public final void appendBar(BookshelfGrid grid) {
        if (grid != null) {
            measure();
            grid.layoutMode = 1;
            grid.height += 2;
            grid.focused = false;
            grid.ensureVisible(0);
            addItem(grid);
            // If the grid ends inside one view height, it is moved down so its bottom meets the
            // view bottom and gets the full width, since no scrollbar will show. Otherwise it
            // leaves 4 px for the track. Example: view 270, grid top 100, height 80 is shifted by
            // 90.
            if (grid.top + grid.height <= this.viewBottom - this.viewTop) {
                shiftItems(this.pendingItems.size() - 1, (this.viewBottom - this.viewTop) - (grid.top + grid.height));
                grid.relayout(1, UiStyle.screenWidth);
            } else {
                grid.relayout(1, UiStyle.screenWidth - 4);
            }
        }
    }

    /**
     * The offsets are applied after the row flow has placed the item, so they do not affect where
     * the next item flows.
     */
    public final void addItemAt(UiComponent item, int offsetX, int offsetY) {
        addItem(item);
        item.left += offsetX;
        item.top += offsetY;
    }

    /**
     * A 1 px line as wide as the screen; its width always exceeds the row limit, so it starts a
     * new row unless it is the first item.
     */
    public final void addSeparator() {
        UiComponent line = new BannerItem(1, null, UiStyle.screenWidth, 1);
        line.left = 0;
        line.backColor = 0xb8b8b8;
        addItem(line);
    }

    /**
     * The new item takes the top of the item now at index, and that item and all after it move
     * down by the new item's height + 3. At index == size the item keeps its own top. Its left is
     * not adjusted.
     */
    public final void insertItem(UiComponent item, int index) {
        if (index >= 0 && index < this.pendingItems.size()) {
            item.top = ((UiComponent) this.pendingItems.elementAt(index)).top;
        }
        this.pendingItems.insertElementAt(item, index);
        shiftItems(index + 1, item.height + 3);
    }

    public final void clearItems() {
        // Both lists become separate new Vectors, so items added afterwards are not painted until
        // refreshItems runs.
        this.items = new Vector();
        this.pendingItems = new Vector();
        // With a second bar, focus goes to that bar since no items remain to select.
        if (this.secondBar != null) {
            this.selectedIndex = -1;
            this.secondBar.focused = true;
            this.secondBar.savedFocus = true;
            this.focused = this.secondBar;
        }
        this.contentHeight = 0;
        this.keyItems[0] = null;
        this.keyItems[1] = null;
    }

    /**
     * Moves every item from startIndex to the end by offsetY, then recomputes contentHeight and
     * clamps the scroll. Walking backward lets an out-of-range startIndex do nothing.
     */
    public final void shiftItems(int startIndex, int offsetY) {
        int i = this.pendingItems.size() - 1;
        while (i >= startIndex) {
            ((UiComponent) this.pendingItems.elementAt(i)).top += offsetY;
            i--;
        }
        updateContentHeight();
    }

    /**
     * Pulls later items up by the removed item's height + 3, the row gap addItem uses.
     */
    public final void removeItem(int index) {
        int offset = ((UiComponent) this.pendingItems.elementAt(index)).height + 3;
        this.pendingItems.removeElementAt(index);
        shiftItems(index, -offset);
    }

    /**
     * labels needs at least two entries. A null entry leaves that label as it was, so this cannot
     * clear a label.
     */
    public final void setLabels(String[] labels) {
        if (labels[0] != null) {
            this.leftLabel = labels[0];
        }
        if (labels[1] != null) {
            this.rightLabel = labels[1];
        }
    }

    /**
     * Applies clampScroll's two corrections to the new offset.
     */
    public final void setScrollOffset(int offset) {
        this.scrollOffset = offset;
        clampScroll();
    }

    public static int getSharedLevel() {
        return sharedLevel;
    }

    public static void setSharedLevel(int level) {
        sharedLevel = level;
    }

    public static boolean getSharedFlag() {
        return sharedFlag;
    }

    public static void setSharedFlag(boolean flag) {
        sharedFlag = flag;
    }

    public static int getSharedCount() {
        return sharedCount;
    }

    public static void setSharedCount(int count) {
        sharedCount = count;
    }
}
