/*
 * Keeps two selections: selectedLabel is the committed choice shown when closed, and selectedIndex
 * is the highlighted row, which keys and touches move while the list is open. Opening saves the
 * owner panel's scrollOffset and contentHeight and may scroll the owner and shrink visibleCount so
 * the list fits. The close paths in handleAction and the touch handlers put those values back,
 * though the touch paths skip this while Toast.isPanelShowing(). A press goes to handleKey, a move
 * to handleDrag and the lift to handlePointerReleased, where a tap is committed. A commit copies
 * the row's label to selectedLabel and, if it changed, writes its id into texts[listIndex] and
 * calls openTarget.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Drop-down field. Closed, it draws the chosen label beside an arrow button. Expanded, it draws a
 * scrollable list of rows and can show a timed detail box. Each item is {label, id}, and each row
 * is height pixels tall.
 */
public final class ListPopup extends UiComponent implements CommandHook {
    private String[][] items;
    private String[][] detailLines;
    private int itemCount;
    private int detailWidth;
    private int detailHeight;
    /**
     * Slot in the inherited texts array that receives the chosen item's id on commit.
     */
    private int listIndex;
    private int labelWidth;
    private int selectedIndex;
    /**
     * Committed choice; while the list is open selectedIndex may point elsewhere until a commit or
     * syncSelection brings them together.
     */
    private String selectedLabel;
    private int listTop;
    /**
     * Detail box timer: -1 is off, 0 means start timing at the next paintPopup, and any other
     * value is the start time in milliseconds.
     */
    private long pressTime = -1L;
    public boolean expanded;
    public ReaderPanel owner;
    private boolean detailsVisible = false;
    /**
     * Owner's scrollOffset and contentHeight from just before opening, written back on close.
     */
    private int savedScrollY;
    private int savedMaxY;
    private int scrollBarLength;
    private int scrollThumbLength;
    /**
     * Index of the item in the top visible row.
     */
    private int firstVisible;
    private int visibleCount;
    private int dragStartY;
    public boolean pressed;
    /**
     * firstVisible at the moment of the press; each drag step is measured from here, not added to
     * the previous step.
     */
    private int dragStartFirst;
    public boolean dragging;
    /**
     * Set when the press landed on the scroll-bar strip; drags there move the window with the
     * pointer rather than against it.
     */
    private boolean dragFromEnd;
    /**
     * Scroll bar pressed but not yet dragged; a release in this state jumps the window to the
     * release point.
     */
    private boolean dragScrollable;
    public boolean tapped;
    private boolean dragged;
    public boolean fitScreen;

    public ListPopup(String[][] items, String selectedLabel, int listIndex, int charCount) {
        this.selectable = true;
        this.items = items;
        this.listIndex = listIndex;
        this.itemCount = items.length;
        this.visibleCount = this.itemCount;
        // The argument is matched against each item's id, not its label; null or no match leaves
        // index 0, and the field then takes that item's label.
        if(selectedLabel != null) {
            for(int i = 0; i < this.itemCount; ++i) {
                if(selectedLabel.equals(items[i][1])) {
                    this.selectedIndex = i;
                    break;
                }
            }
        } else {
            this.selectedIndex = 0;
        }

        this.selectedLabel = items[this.selectedIndex][0];
        // Example: cjkCharWidth 12 and charCount 4 give labelWidth 60; lineHeight 16 gives height
        // 22, and the arrow button is a height-by-height square, so width is 82.
        this.labelWidth = UiStyle.cjkCharWidth * (charCount + 1);
        this.height = UiStyle.lineHeight + 6;
        this.width = this.labelWidth + this.height;
    }

    public final void paint(Graphics g, int x, int y) {
        this.dirty = false;
        g.setFont(UiStyle.normalFont);
        g.setColor(16777215);
        if(this.focused) {
            g.setColor(13033721);
        }

        g.fillRect(x, y, this.labelWidth, this.height);
        g.setColor(9023962);
        g.fillRect(x + this.labelWidth, y, this.height, this.height);
        g.setColor(16777215);

        // draw the drop-down arrow as a downward-pointing triangle
        int startY = y + (this.height - 7 >> 1);
        // Seven rows, each shorter than the last: offset 6 spans 13 pixels and offset 0 one pixel;
        // subtracting 7 and halving centres the 7-pixel-tall triangle in the button.
        for(int offset = 6; offset >= 0; --offset) {
            g.drawLine(x + this.labelWidth + (this.height >> 1) - offset, startY, x + this.labelWidth + (this.height >> 1) + offset, startY++);
        }

        g.setColor(10724259);
        if(this.focused) {
            g.setColor(10724259);
        }

        g.drawRect(x - 1, y, this.labelWidth, this.height - 1);
        g.drawRect(x - 1, y, this.width + 1, this.height - 1);
        g.setColor(0);
        if(this.selectedLabel == null) {
            this.selectedLabel = this.items[this.selectedIndex][0];
        }

        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the label is centred in the label area.
        g.drawString(this.selectedLabel, x + (this.labelWidth >> 1), y + 3, 17);
    }

    public final void paintPopup(Graphics g) {
        if(this.expanded) {
            g.setFont(UiStyle.normalFont);
            g.setColor(13033721);
            int listLeft = this.left - 1;
            g.fillRect(listLeft, this.listTop, this.labelWidth, this.visibleCount * this.height);

            // Only visibleCount rows from firstVisible are drawn, so firstVisible must stay
            // between 0 and itemCount minus visibleCount.
            for(int idx = this.firstVisible; idx < this.visibleCount + this.firstVisible; ++idx) {
                if(this.selectedIndex == idx) {
                    g.setColor(UiStyle.titleColor);
                    g.fillRect(listLeft + 1, this.listTop + (idx - this.firstVisible) * this.height, this.labelWidth - 1, this.height);
                    g.setColor(UiStyle.lightTextColor);
                } else {
                    g.setColor(0);
                }

                g.drawString(this.items[idx][0], listLeft + (this.labelWidth >> 1), this.listTop + this.height * (idx - this.firstVisible) + 3, 17);
            }

            g.setColor(10724259);
            if(this.visibleCount < this.itemCount) {
                g.drawRect(listLeft, this.listTop, this.labelWidth, this.visibleCount * this.height);
                g.setColor(UiStyle.hintColor);
                g.fillRect(listLeft + this.labelWidth - 4, this.listTop + 1, 4, this.scrollBarLength - 1);
                if(!this.dragged && !this.dragScrollable) {
                    g.setColor(UiStyle.focusBorderColor);
                } else {
                    g.setColor(UiStyle.linkColor);
                }

                // The thumb offset scales firstVisible by scrollBarLength / itemCount: with 10
                // items, 3 visible and height 20 the bar is 60 and the thumb 18, and firstVisible
                // 7 puts it at 42, ending at the bar's bottom.
                g.fillRect(listLeft + this.labelWidth - 4, this.listTop + 1 + this.firstVisible * this.scrollBarLength / this.itemCount, 4, this.scrollThumbLength);
            } else {
                g.drawRect(listLeft, this.listTop, this.labelWidth, this.visibleCount * this.height);
            }
        }

        if(this.detailsVisible) {
            // Marking the owner dirty on each paint keeps repaints coming, so the box vanishes
            // once its time has passed.
            this.owner.dirty = true;
            if(this.pressTime == 0L) {
                this.pressTime = System.currentTimeMillis();
            }

            // details stay visible for three seconds
            if(this.pressTime != -1L && System.currentTimeMillis() - this.pressTime <= 3000L) {
                g.setColor(14474460);
                // detailLines needs an entry for selectedIndex; the box sits just above the bottom
                // band of itemHeight pixels.
                g.fillRect(5, UiStyle.screenHeight - this.detailHeight - UiStyle.itemHeight, this.detailWidth - 1, this.detailHeight - 1);
                g.setColor(11049859);
                g.drawRect(5, UiStyle.screenHeight - this.detailHeight - UiStyle.itemHeight, this.detailWidth - 1, this.detailHeight - 1);
                int lineY = UiStyle.screenHeight - this.detailHeight - UiStyle.itemHeight + 3;
                int x = 10;
                g.setColor(0);

                for(int line = 0; line < this.detailLines[this.selectedIndex].length; ++line) {
                    g.drawString(this.detailLines[this.selectedIndex][line], x, lineY, 0);
                    lineY += UiStyle.lineHeight + 3;
                }

                return;
            }
        } else {
            this.pressTime = -1L;
        }

    }

    public final String getSelectedValue() {
        return this.items[this.selectedIndex][0];
    }

    /**
     * Returns the id of the committed choice: while the highlighted row differs from
     * selectedLabel, it searches from the end for that label, so with duplicate labels the last
     * one wins.
     */
    public final String getSelectedId() {
        String id = this.items[this.selectedIndex][1];
        if(!this.selectedLabel.equals(this.getSelectedValue())) {
            for(int i = this.items.length - 1; i >= 0; --i) {
                if(this.selectedLabel.equals(this.items[i][0])) {
                    id = this.items[i][1];
                    break;
                }
            }
        }

        return id;
    }

    /**
     * index is not range-checked and must be within items; both selections are set, so nothing is
     * left to commit.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
        this.selectedLabel = this.items[this.selectedIndex][0];
        if(this.owner != null) {
            this.owner.dirty = true;
        }

    }

    /**
     * When not focused, or when closed and given anything but 5, the action comes back unchanged.
     * Otherwise -101 is returned for moves, for any other key while open and for action 5 on a
     * closed field, and -102 when the list closes.
     */
    public final int handleAction(int action, int pageType) {
        int result = action;
        if(this.focused) {
            if(this.expanded) {
                switch(action) {
                    case 1:
                    case 10:
                        // Each move restarts the detail box timer.
                        this.pressTime = 0L;
                        if(this.selectedIndex > 0) {
                            --this.selectedIndex;
                            if(this.selectedIndex < this.firstVisible && this.firstVisible > 0) {
                                --this.firstVisible;
                            }
                        } else {
                            // Up from the first item wraps to the last, with the window at the end
                            // of the list.
                            this.firstVisible = this.itemCount - this.visibleCount;
                            this.selectedIndex = this.itemCount - 1;
                        }

                        result = -101;
                        break;
                    case 2:
                    case 16:
                        this.pressTime = 0L;
                        if(this.selectedIndex < this.itemCount - 1) {
                            ++this.selectedIndex;
                            // The window moves down only while rows remain below it.
                            if(this.selectedIndex >= this.firstVisible + this.visibleCount && this.firstVisible + this.visibleCount <= this.itemCount - 1) {
                                ++this.firstVisible;
                            }
                        } else {
                            // Down from the last item wraps to the first, with the window at the
                            // top.
                            this.firstVisible = 0;
                            this.selectedIndex = 0;
                        }

                        result = -101;
                        break;
                    case 5:
                        this.pressTime = -1L;
                        this.owner.contentHeight = this.savedMaxY;
                        this.owner.scrollOffset = this.savedScrollY;
                        this.expanded = false;
                        this.dragging = false;
                        // Commit: only a changed choice updates texts and calls openTarget;
                        // picking the committed row just closes the list.
                        if(!this.selectedLabel.equals(this.items[this.selectedIndex][0])) {
                            this.selectedLabel = this.items[this.selectedIndex][0];
                            if(this.texts != null) {
                                this.texts[this.listIndex] = this.items[this.selectedIndex][1];
                            }

                            super.openTarget(pageType);
                        }

                        result = -102;
                        break;
                    case 6:
                    case 7:
                        this.owner.contentHeight = this.savedMaxY;
                        this.owner.scrollOffset = this.savedScrollY;
                        this.expanded = false;
                        this.dragging = false;
                        // Cancel: syncSelection puts the highlight back on the committed row.
                        this.syncSelection(false);
                        result = -102;
                        break;
                    default:
                        result = -101;
                }
            } else if(action == 5) {
                this.syncSelection(false);

                this.listTop = this.owner.scrollOffset + this.top + this.height + 1;
                // Opens only if part of the field lies between the owner's viewTop and viewBottom;
                // otherwise nothing changes and -101 is still returned.
                if(this.top + this.owner.scrollOffset + this.height >= this.owner.viewTop && this.top + this.owner.scrollOffset <= this.owner.viewBottom) {
                    this.savedScrollY = this.owner.scrollOffset;
                    this.savedMaxY = this.owner.contentHeight;
                    // With the detail box on, the owner is scrolled so the field, the box and a
                    // 3-pixel gap end at viewBottom, and contentHeight grows to fit the list.
                    if(this.detailHeight + 5 > this.top - UiStyle.rowHeight && this.detailsVisible && this.detailHeight + this.owner.scrollOffset + this.top + this.height + 3 > this.owner.viewBottom) {
                        this.owner.scrollOffset = this.owner.viewBottom - this.top - this.height - this.detailHeight - 3;
                        this.owner.contentHeight = Math.max(this.savedMaxY, this.top + (this.itemCount + 1) * this.height);
                    }

                    // the list does not fit below the field: limit the visible rows
                    if(this.owner.scrollOffset + this.top + (this.itemCount + 1) * this.height + 3 >= this.owner.viewBottom - 2) {
                        // Example: screenHeight 320, scrollOffset 0, top 200, height 20 and
                        // itemHeight 30 give min(160, 65) = 65 pixels, so visibleCount is 3.
                        if(this.itemCount >= 4 && !this.fitScreen) {
                            int availableHeight = Math.min(UiStyle.screenHeight >> 1, UiStyle.screenHeight - 5 - this.owner.scrollOffset - this.top - this.height - UiStyle.itemHeight);
                            this.visibleCount = availableHeight / this.height;
                        } else {
                            // With fewer than four items, or with fitScreen set, the rows are
                            // capped to what fits in the view less 10 pixels, and the owner is
                            // scrolled so the list ends just above viewBottom.
                            if((this.itemCount + 1) * this.height > this.owner.viewBottom - this.owner.viewTop - 10) {
                                this.visibleCount = (this.owner.viewBottom - this.owner.viewTop - 10) / this.height - 1;
                            }

                            this.owner.scrollOffset = this.owner.viewBottom - this.top - 3 - (this.visibleCount + 1) * this.height - 2;
                        }

                        if(this.visibleCount < this.itemCount) {
                            this.scrollBarLength = this.visibleCount * this.height;
                            this.scrollThumbLength = this.scrollBarLength * this.visibleCount / this.itemCount;
                        }

                        this.owner.contentHeight = Math.max(this.savedMaxY, this.top + (this.visibleCount + 1) * this.height);
                        // Places the window so the highlighted row shows: 10 items, 3 visible and
                        // selectedIndex 5 give firstVisible 3 with the row at the bottom;
                        // selectedIndex 8 gives the last window, starting at 7.
                        if(this.selectedIndex >= this.itemCount - this.visibleCount) {
                            this.firstVisible = this.itemCount - this.visibleCount;
                        } else if(this.selectedIndex < this.visibleCount) {
                            this.firstVisible = 0;
                        } else {
                            this.firstVisible = this.selectedIndex - this.visibleCount + 1;
                        }
                    }

                    this.expanded = true;
                    this.dirty = true;
                    this.pressTime = 0L;
                    // Computed again because the owner's scrollOffset may have changed above.
                    this.listTop = this.owner.scrollOffset + this.top + this.height + 1;
                }

                result = -101;
            }
        }

        return result;
    }

    /**
     * Handles a pointer press at touchX, touchY. While open, a press above viewBottom first moves
     * the highlight back to the committed row, keeping the window in place when dragging is
     * already set.
     */
    public final int handleKey(int touchX, int touchY, int pageType) {
        if(this.expanded) {
            if(touchY < this.owner.viewBottom) {
                this.syncSelection(this.dragging);
            }

            // A press on a scrollable list starts drag tracking; a press on the 4-pixel scroll-bar
            // strip at its right edge returns here without picking a row.
            if(touchY >= this.listTop && touchY <= this.listTop + this.visibleCount * this.height && touchX >= this.left && touchX <= this.left + this.labelWidth + 2 && this.visibleCount < this.itemCount) {
                this.pressed = true;
                this.dragStartY = touchY;
                this.dragStartFirst = this.firstVisible;
                this.dragging = true;
                this.dragFromEnd = false;
                if(touchX >= this.left + this.labelWidth - 1 - 4) {
                    this.dragFromEnd = true;
                    this.dragScrollable = true;
                    this.tapped = false;
                    return -102;
                }
            }

            if(touchY > this.listTop && touchY < this.listTop + this.height * this.visibleCount && touchX >= this.left && touchX <= this.left + this.labelWidth) {
                // Only highlights the row and sets tapped; the choice is committed in
                // handlePointerReleased.
                for(int row = this.firstVisible; row < this.firstVisible + this.visibleCount; ++row) {
                    if(touchY >= this.listTop + this.height * (row - this.firstVisible) && touchY < this.listTop + this.height * (row - this.firstVisible + 1)) {
                        this.selectedIndex = row;
                        this.tapped = true;
                        return -102;
                    }
                }

                return -102;
            }

            // A touch outside the list but above viewBottom closes it. The owner's scroll is
            // restored only when Toast.isPanelShowing() is false.
            if(touchY < this.owner.viewBottom) {
                if(!Toast.isPanelShowing()) {
                    this.owner.contentHeight = this.savedMaxY;
                    this.owner.scrollOffset = this.savedScrollY;
                }

                this.dismiss();
                this.dragging = false;
                return -102;
            }

            // Presses at or below viewBottom are swallowed and leave the list open.
            return -102;
        } else if(touchX >= this.left && touchX <= this.left + this.width) {
            // handleAction opens the list only if the field is focused.
            this.handleAction(5, pageType);
        }

        return -101;
    }

    /**
     * Clears only the flag; unlike dismiss, it neither marks the owner dirty nor restores its
     * scroll.
     */
    public final void releaseImage() {
        this.expanded = false;
    }

    /**
     * details holds the lines for each item, indexed like items. Box height comes from the first
     * entry's line count: two lines with lineHeight 16 give 2 * 19 + 3 = 41 pixels.
     */
    public final void showDetails(String[][] details) {
        this.detailsVisible = true;
        this.detailLines = details;
        this.detailWidth = UiStyle.screenWidth - 10;
        this.detailHeight = details[0].length * (UiStyle.lineHeight + 3) + 3;
    }

    /**
     * Each call sets firstVisible from the press position, not from the last call. On the list
     * body the sign is flipped so the content follows the finger; on the scroll bar the window
     * follows the pointer. It sets dragged and clears tapped, so a press that moves never commits
     * a row.
     */
    public final void handleDrag(int x, int y) {
        if(x >= this.left && x <= this.left + this.labelWidth + 4 + 2) {
            int delta = y - this.dragStartY;
            if(!this.dragFromEnd) {
                delta = -delta;
            }

            this.firstVisible = this.dragStartFirst;
            this.dragging = true;
            this.dragged = true;
            this.dragScrollable = false;
            this.tapped = false;
            if(delta < 0) {
                // Example: 10 items and a 60-pixel bar, with a bar drag of 12 pixels, give 12 * 10
                // / 60 = 2 plus one, so the window moves three rows down.
                this.firstVisible += delta * this.itemCount / this.scrollBarLength - 1;
            } else {
                this.firstVisible += delta * this.itemCount / this.scrollBarLength + 1;
            }

            // Clamped to 0 through itemCount minus visibleCount, the range paintPopup needs.
            if(this.firstVisible < 0) {
                this.firstVisible = 0;
            } else if(this.firstVisible >= this.itemCount - this.visibleCount) {
                this.firstVisible = this.itemCount - this.visibleCount;
            }
        }

    }

    /**
     * Ends a press. If the press began on a scrollable list, the window is fixed and the row under
     * y is highlighted. While dragging or a scroll-bar press is under way the list stays open;
     * otherwise it closes, restoring the owner's scroll unless a Toast panel is showing. In either
     * case a tap without a drag then closes and commits as action 5 does, using the owner's type.
     */
    public final void handlePointerReleased(int x, int y) {
        if(this.pressed) {
            if(y >= this.listTop && y <= this.listTop + this.visibleCount * this.height && x >= this.left && x <= this.left + this.labelWidth + 4 + 2 && this.dragScrollable) {
                // A scroll-bar tap without a drag jumps by position: 30 pixels down a 60-pixel bar
                // with 10 items gives firstVisible 5.
                this.firstVisible = (y - this.listTop) * this.itemCount / this.scrollBarLength;
            }

            // Without a drag, releasing above the list shows the first window and releasing below
            // it shows the last.
            if(this.firstVisible < 0 || !this.dragged && y < this.listTop) {
                this.firstVisible = 0;
            } else if(this.firstVisible < this.itemCount - this.visibleCount && (this.dragged || !(y > this.listTop + this.visibleCount * this.height))) {
                ;
            } else {
                this.firstVisible = this.itemCount - this.visibleCount;
            }

            // The highlight goes to the row under the release point, or to the first or last
            // visible row when released above or below the list.
            if(y <= this.listTop) {
                this.selectedIndex = this.firstVisible;
            } else if(y < this.listTop + this.height * this.visibleCount) {
                for(int row = this.firstVisible; row < this.firstVisible + this.visibleCount; ++row) {
                    if(y >= this.listTop + this.height * (row - this.firstVisible) && y < this.listTop + this.height * (row - this.firstVisible + 1)) {
                        this.selectedIndex = row;
                        break;
                    }
                }
            } else {
                this.selectedIndex = this.firstVisible + this.visibleCount - 1;
            }
        }

        if(this.dragging || this.dragScrollable) {
            this.expanded = true;
        } else {
            if(!Toast.isPanelShowing()) {
                this.owner.contentHeight = this.savedMaxY;
                this.owner.scrollOffset = this.savedScrollY;
            }

            this.dismiss();
            this.dragging = false;
        }

        if(this.tapped && !this.dragged) {
            if(!Toast.isPanelShowing()) {
                this.owner.contentHeight = this.savedMaxY;
                this.owner.scrollOffset = this.savedScrollY;
            }

            this.dismiss();
            if(!this.selectedLabel.equals(this.items[this.selectedIndex][0])) {
                this.selectedLabel = this.items[this.selectedIndex][0];
                if(this.texts != null) {
                    this.texts[this.listIndex] = this.items[this.selectedIndex][1];
                }

                super.openTarget(this.owner.type);
            }

            this.dragging = false;
        }

        // Resets the press state for the next press and restarts the detail box timer.
        this.pressTime = 0L;
        this.dragged = false;
        this.tapped = false;
        this.dragScrollable = false;
        this.pressed = false;
    }

    /**
     * Only widens, and only below screenWidth minus 6; the extra goes to the label area, so the
     * arrow button stays square.
     */
    public final void setWidth(int width) {
        if(width > this.width && width < UiStyle.screenWidth - 6) {
            this.width = width;
            this.labelWidth = this.width - this.height;
        }

    }

    /**
     * Moves selectedIndex back to the item whose label equals selectedLabel; the loop does not
     * stop at a match, so with duplicates the last wins. syncOnly true, or a list showing all
     * items, leaves firstVisible unchanged; otherwise the window is placed as on opening.
     */
    private void syncSelection(boolean syncOnly) {
        if(!this.selectedLabel.equals(this.items[this.selectedIndex][0])) {
            for(int i = 0; i < this.itemCount; ++i) {
                if(this.selectedLabel.equals(this.items[i][0])) {
                    this.selectedIndex = i;
                    if(this.visibleCount < this.itemCount && !syncOnly) {
                        if(this.selectedIndex >= this.itemCount - this.visibleCount) {
                            this.firstVisible = this.itemCount - this.visibleCount;
                        } else if(this.selectedIndex < this.visibleCount) {
                            this.firstVisible = 0;
                        } else {
                            this.firstVisible = this.selectedIndex - this.visibleCount + 1;
                        }
                    }
                }
            }
        }

    }

    /**
     * Closes and marks the owner dirty so the area under the list is repainted; it does not
     * restore the owner's scroll, which the callers here do beforehand.
     */
    public final void dismiss() {
        this.expanded = false;
        this.owner.dirty = true;
    }
}
