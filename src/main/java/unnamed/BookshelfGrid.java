/*
 * Renders and drives a horizontal row of selectable text cells, used as a tab strip or a menu row,
 * showing a window of columnCount items that starts at topIndex. The constructor and relayout size
 * the cells from UiStyle metrics for layoutMode 0, 1 or 2. handleAction and handleKey move
 * selectedIndex and scroll topIndex, then openTarget acts on the chosen MenuItem. paint reads only
 * savedIndex, savedTopIndex and savedFocus, so a new selection is drawn only after saveState
 * copies the live fields. getShelf lazily builds one shared instance in shelf mode.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BookshelfGrid extends UiComponent
{

    /**
     * MenuItem elements; every read casts them to MenuItem.
     */
    private Vector items;
    /**
     * Live selection changed by navigation; paint does not read it directly.
     */
    public int selectedIndex;
    /**
     * Snapshot of selectedIndex taken by saveState; paint highlights the cell at this index.
     */
    public int savedIndex;
    /**
     * Index of the first visible item; the visible window is [topIndex, topIndex + columnCount).
     */
    public int topIndex;
    public int savedTopIndex;
    public boolean savedFocus;
    /**
     * Pixels before the first cell; in handleKey it is also the width of each scroll tap zone.
     */
    private int leftMargin;
    public ReaderPanel host;
    /**
     * Number of visible cells, capped at itemCount once all items fit.
     */
    private int columnCount;
    public int itemCount;
    private int cellWidth;
    public int layoutMode;
    /**
     * Set by a margin tap in mode 1 so the next step may wrap past either end instead of returning
     * a hand-off code.
     */
    private boolean marginTapped;
    /**
     * When set, the next forward step jumps to item 0; a mode 1 cell tap clears it.
     */
    public boolean wrapPending;
    /**
     * Set only by getShelf; switches paint to the shelf colours and makes actions 1 and 10 return
     * -101.
     */
    private boolean isShelfMode;
    private static BookshelfGrid instance;

    public final void loadImages(int pageType, Hashtable cache)
    {
    }

    public final void releaseImage()
    {
    }

    /**
     * Row height and cell width derive from the font metrics; columnCount is how many cells fit in
     * the screen minus a 20 px margin.
     */
    public BookshelfGrid(Vector vector, int selected, int mode)
    {
        layoutMode = mode;
        left = 0;
        selectable = true;
        menuPage = 1;
        items = vector;
        itemCount = vector.size();
        height = UiStyle.lineHeight + 10;
        cellWidth = (UiStyle.cjkCharWidth << 1) + 16;
        columnCount = (UiStyle.screenWidth - 20) / cellWidth;
        if (mode == 2)
        {
            // Mode 2 leaves one cjkCharWidth gap after each cell, so fewer columns fit.
            height = UiStyle.lineHeight + 8;
            columnCount = (UiStyle.screenWidth - 4) / (cellWidth + UiStyle.cjkCharWidth);
        }
        // Centres the row: half of the width left over. Shift binds looser than minus, so this is
        // (screenWidth - cellWidth*columnCount) >> 1.
        leftMargin = UiStyle.screenWidth - cellWidth * columnCount >> 1;
        if (columnCount >= itemCount)
        {
            columnCount = itemCount;
            // When every item fits, the margin is capped at half a cell. Example: screen 176,
            // cjkCharWidth 12 gives cell 40, 3 columns and margin 28; with 3 items the margin
            // becomes 20.
            if (leftMargin >= cellWidth >> 1)
            {
                leftMargin = cellWidth >> 1;
            }
        }
        // relayout overwrites width and, for modes 1 and 2, leftMargin and columnCount.
        relayout(mode, UiStyle.screenWidth);
        // Sets selectedIndex and topIndex only; the saved fields paint reads stay at their
        // defaults until saveState runs.
        ensureVisible(selected);
    }

    /**
     * Mode 0 only takes the new width, keeping the columns and margin from the constructor. Modes
     * 1 and 2 recompute geometry. In mode 1 this call can also shrink cellWidth for good.
     */
    public final void relayout(int mode, int newWidth)
    {
        if (mode == 2)
        {
            left = 3;
            leftMargin = 0;
            // Exact width of the cells plus the gaps between them; left offset 3 with no margin
            // when every item fits.
            width = columnCount * cellWidth + (columnCount - 1) * UiStyle.cjkCharWidth;
            if (columnCount < itemCount)
            {
                // Overflowing rows span the screen minus 4 and centre the cells. Example: 4 cells
                // of 40 with gap 12 on a 240 px screen give width 236 and margin (236-160-36)>>1 =
                // 20.
                width = UiStyle.screenWidth - 4;
                leftMargin = width - columnCount * cellWidth - (columnCount - 1) * UiStyle.cjkCharWidth >> 1;
                return;
            }
        }
        else
        {
            width = newWidth;
            if (mode == 1)
            {
                columnCount = (width - 20) / cellWidth;
                if (columnCount < 4)
                {
                    int cellSize;
                    // If fewer than 4 cells fit, cells shrink to a quarter of (width - 20),
                    // provided that is at least 2*(cjkCharWidth+1). Example: width 176, cjk 12
                    // gives 3 columns; 156>>2 = 39 ≥ 26, so 4 cells of 39.
                    if ((cellSize = width - 20 >> 2) >= (UiStyle.cjkCharWidth + 1 << 1))
                    {
                        columnCount = 4;
                        cellWidth = cellSize;
                    }
                }
                leftMargin = width - cellWidth * columnCount >> 1;
                if (columnCount >= itemCount)
                {
                    columnCount = itemCount;
                    // All items fit, so the row starts flush at x 0.
                    leftMargin = 0;
                }
            }
        }
    }

    public final void ensureVisible(int index)
    {
        selectedIndex = index;
        // Keeps index inside the visible window [topIndex, topIndex + columnCount), scrolling by
        // the minimum needed.
        if (topIndex + columnCount <= index)
        {
            // Scroll forward just enough to show index at the right edge. Example: columnCount 4,
            // topIndex 0, index 6 gives topIndex 3, showing items 3 to 6.
            topIndex = index - columnCount + 1;
            return;
        }
        if (index < topIndex)
        {
            topIndex = index;
        }
    }

    /**
     * Builds the shared instance on first call with five fixed MenuItems, item 0 selected and
     * layout mode 0. Later calls return the same object and ignore any changes.
     */
    public static BookshelfGrid getShelf()
    {
        if (instance == null)
        {
            Vector vector;
            (vector = new Vector()).addElement(new MenuItem("\u4E66\u67B6", 1, 26));
            vector.addElement(new MenuItem("\u56FE\u4E66", 0, 1));
            vector.addElement(new MenuItem("\u4E13\u533A", 0, 4));
            vector.addElement(new MenuItem("\u6392\u884C", 2, 1));
            vector.addElement(new MenuItem("\u7A7A\u95F4", 3, 4));
            instance = new BookshelfGrid(vector, 0, 0);
            // Set after construction, so the constructor and relayout ran with plain mode 0
            // geometry.
            instance.isShelfMode = true;
        }
        return instance;
    }

    /**
     * Maps action codes to moves. 3 and 12, plus 9 for a plain mode 0 row, step back. 4 and 14,
     * plus 11 for such a row, step forward. Unhandled codes come back unchanged. A step returns
     * openTarget's result, or -101 or 17 at an end or on a list of one item or fewer.
     */
    public final int handleAction(int action, int pageType)
    {
        int result = action;
        // Marked for repaint on every call, even for codes that are passed back.
        dirty = true;
        movePrevious:
        {
            switch (action)
            {
            case 1:
            case 10:
                if (isShelfMode)
                {
                    // A shelf consumes these codes and answers -101; other rows return the code
                    // unchanged.
                    return -101;
                }
                return result;

            case 2:
            case 16:
                if (!isShelfMode && layoutMode != 2 && layoutMode != 1)
                {
                    // A plain mode 0 row drops both live and saved focus, so the next paint draws
                    // no focus highlight.
                    focused = false;
                    savedFocus = false;
                }
                return result;

            case 3:
            case 12:
                break movePrevious;

            case 4:
            case 14:
                break;

            case 5:
                if (layoutMode == 1)
                {
                    ((MenuItem)items.elementAt(selectedIndex)).handleAction(5, pageType);
                }
                return result;

            case 9:
                if (!isShelfMode && layoutMode != 2 && layoutMode != 1)
                {
                    break movePrevious;
                }
                return result;

            case 11:
                if (!isShelfMode && layoutMode != 2 && layoutMode != 1)
                {
                    break;
                }
                return result;

            default:
                return result;
            }
            // move to the next item
            if (items.size() > 1)
            {
                if (selectedIndex < itemCount - 1)
                {
                    // Forward step scrolls by a whole page, clamped so the last page stays full.
                    // Example: 7 items, 5 columns, topIndex 0: moving from 4 to 5 sets topIndex to
                    // min(5, 2) = 2.
                    selectedIndex++;
                    if (selectedIndex > (topIndex + columnCount) - 1)
                    {
                        topIndex = Math.min(topIndex + columnCount, itemCount - columnCount);
                    }
                    if (wrapPending)
                    {
                        // A pending wrap overrides the step and selects the first item.
                        selectedIndex = 0;
                        wrapPending = false;
                    }
                    if (marginTapped)
                    {
                        marginTapped = false;
                    }
                }
                else
                {
                    // At the last item, mode 1 returns 17 to hand focus onward unless marginTapped is
                    // set by a margin tap. Mode 2 stops at the end. Other modes wrap to the first
                    // item.
                    if (layoutMode == 1 && !marginTapped)
                    {
                        return 17;
                    }
                    // From here a margin tap has been used up, or the mode is not 1.
                    marginTapped = false;
                    if (layoutMode == 2)
                    {
                        return -101;
                    }
                    // Modes 0 and others wrap to the first item and scroll back to the start.
                    topIndex = 0;
                    selectedIndex = 0;
                }
                return openTarget(pageType);
            }
            // Zero or one item: mode 1 with exactly one item hands off with 17; everything else
            // returns -101.
            if (layoutMode == 1 && items.size() == 1)
            {
                return 17;
            }
            return -101;
        }
        // move to the previous item
        if (items.size() > 1)
        {
            if (selectedIndex > 0)
            {
                if (marginTapped)
                {
                    marginTapped = false;
                }
                selectedIndex--;
                // Backward step scrolls by a page so the new item lands at the right edge.
                // Example: 5 columns, topIndex 2, moving to 1 gives topIndex max(1-5+1, 0) = 0.
                if (selectedIndex < topIndex)
                {
                    topIndex = Math.max(selectedIndex - columnCount + 1, 0);
                }
            }
            else
            {
                // At the first item, mode 1 returns -101 unless a margin tap allows a wrap. Mode 2
                // always stops here.
                if (layoutMode == 1 && !marginTapped)
                {
                    return -101;
                }
                marginTapped = false;
                if (layoutMode == 2)
                {
                    return -101;
                }
                selectedIndex = itemCount - 1;
                // Wraps to the last item and shows the last full page. Example: 7 items, 5 columns
                // gives topIndex 2.
                topIndex = itemCount - columnCount;
            }
            result = openTarget(pageType);
        }
        else
        {
            result = -101;
        }
        return result;
    }

    public final Vector getItems()
    {
        return items;
    }

    /**
     * x is measured within the component; y is not read. Returns 0 after a mode 1 cell tap and -2
     * in every other case, including taps that opened an item.
     */
    public final int handleKey(int x, int y, int pageType)
    {
        // Taps in the left or right margin scroll only when not every item
        // fits. In mode 1 marginTapped lets the tap wrap past either end instead of leaving the row.
        if (itemCount > columnCount)
        {
            if (x >= 0 && x < leftMargin)
            {
                marginTapped = layoutMode == 1;
                handleAction(3, pageType);
            } else
            if (x > width - leftMargin && x <= width)
            {
                marginTapped = layoutMode == 1;
                handleAction(4, pageType);
            }
        }
        if (layoutMode != 2)
        {
            // Hit test over cells of cellWidth starting at leftMargin. A tapped cell opens in mode
            // 0 only if it is not already selected. A tapped cell in mode 1 is only selected and
            // saved for paint.
            for (int col = columnCount - 1; col >= 0; col--)
            {
                if (x < col * cellWidth + leftMargin || x > (col + 1) * cellWidth + leftMargin)
                {
                    continue;
                }
                if (selectedIndex != col + topIndex && layoutMode == 0)
                {
                    selectedIndex = col + topIndex;
                    openTarget(pageType);
                } else
                if (layoutMode == 1)
                {
                    wrapPending = false;
                    selectedIndex = col + topIndex;
                    saveState();
                    dirty = true;
                    return 0;
                }
            }

        } else
        {
            // Mode 2 cells sit at left + leftMargin + col*(cellWidth + cjkCharWidth), so the gaps
            // between cells do not hit.
            for (int col = columnCount - 1; col >= 0; col--)
            {
                if (x < left + col * (cellWidth + UiStyle.cjkCharWidth) + leftMargin || x > left + col * (cellWidth + UiStyle.cjkCharWidth) + leftMargin + cellWidth)
                {
                    continue;
                }
                if (selectedIndex != col + topIndex)
                {
                    selectedIndex = col + topIndex;
                    openTarget(pageType);
                }
            }

        }
        return -2;
    }

    public final int openTarget(int pageType)
    {
        // Every mode except 1 cancels the pending request at pageType and fires the item's action 5
        // immediately. Mode 1 only records the selection and returns -102.
        if (layoutMode != 1)
        {
            RequestQueue.cancelAt(pageType);
            ((MenuItem)items.elementAt(selectedIndex)).handleAction(5, pageType);
            // Mode 2 saves the selection for paint here; this branch does not call saveState in
            // mode 0.
            if (layoutMode == 2)
            {
                saveState();
            }
            return -101;
        } else
        {
            saveState();
            return -102;
        }
    }

    /**
     * Copies the live selection, scroll position and focus into the fields paint draws from.
     */
    public final void saveState()
    {
        savedIndex = selectedIndex;
        savedTopIndex = topIndex;
        savedFocus = focused;
    }

    /**
     * Draws in order: background by mode, scroll arrows if items overflow, then each visible cell
     * from savedTopIndex, with the saved cell highlighted. Every call clears dirty.
     */
    public final void paint(Graphics g, int x, int y)
    {
        // Mode 2 fills its background only when dirty. Mode 1 draws a light rule and moves content
        // down 2 px.
        if (layoutMode == 2 && dirty)
        {
            g.setColor(0xf3f3f3);
            g.fillRect(0, y, UiStyle.screenWidth, height);
        } else
        if (layoutMode == 1)
        {
            y++;
            g.setColor(0xefefef);
            g.drawLine(0, y, width - 1, y);
            g.drawLine(width - 2, y, width, y);
            y++;
        }
        dirty = false;
        if (layoutMode != 2)
        {
            if (isShelfMode)
            {
                // Shelf mode fills from the graphics origin (0, 0), not from the y argument.
                g.setColor(0x146e8f);
                g.fillRect(0, 0, width, height - 1);
                g.setColor(0xe5f1f6);
                g.drawLine(0, height - 1, width - 1, height - 1);
                g.drawLine(width - 2, height - 1, width, height - 1);
            } else
            if (layoutMode == 0)
            {
                g.setColor(0xb6d5f4);
                g.fillRect(0, y, width, height - 1);
                g.setColor(0xa5c5d7);
                g.drawLine(0, y + height - 1, width - 1, y + height - 1);
                g.drawLine(width - 2, y + height - 1, width, y + height - 1);
            } else
            {
                g.setColor(0xdcdcdc);
                g.fillRect(0, y, width, height - 2);
            }
        }
        // scroll arrows when not all items fit
        if (columnCount < itemCount)
        {
            int arrowInset;
            // Arrows sit a quarter of the margin in from each edge, with 1 px as the floor.
            // Example: margin 20 gives 5; margin 8 gives 2, which becomes 1.
            if ((arrowInset = leftMargin >> 2) <= 2)
            {
                arrowInset = 1;
            }
            int arrowOffset = 0;
            if (isShelfMode || layoutMode == 1)
            {
                g.setColor(0xffffff);
            } else
            if (layoutMode == 2)
            {
                g.setColor(0x8ac7dd);
            } else
            {
                g.setColor(0xffffff);
            }
            int rightX = width - arrowInset;
            // The arrow sits at mid-row. It is lifted by layoutMode pixels, except in mode 2 where
            // the offset is added back. height is the row height throughout.
            int arrowY = y + (height >> 1) - layoutMode;
            if (layoutMode == 2)
            {
                arrowY += layoutMode;
            }
            // Five vertical lines, 1 to 9 px tall, form each triangle, tip pointing outward. Mode
            // 2 hides the left arrow on the first item and the right arrow on the last.
            for (int step = 0; step < 5; step++)
            {
                if (layoutMode != 2 || selectedIndex != 0)
                {
                    // In anchor 17, as in the MIDP Graphics constants, 17 is TOP|HCENTER, so
                    // labels are centred on labelX.
                    g.drawLine(arrowInset + step, arrowY - step, arrowInset + step, arrowY + step);
                }
                if (layoutMode != 2 || selectedIndex != itemCount - 1)
                {
                    g.drawLine(rightX - step, arrowY - step, rightX - step, arrowY + step);
                }
            }

        }
        for (int col = 0; col < columnCount; col++)
        {
            g.setColor(0x464646);
            if (isShelfMode)
            {
                g.setColor(0xdbdbdb);
            }
            g.setFont(UiStyle.normalFont);
            int labelX = x + leftMargin + col * cellWidth + (cellWidth >> 1);
            // Cells other than the saved selection get a plain label. Mode 2 shifts each label by
            // col gaps and raises it 1 px.
            if (savedIndex != col + savedTopIndex)
            {
                int labelY = y + 5;
                if (layoutMode == 2)
                {
                    g.setColor(0x4293);
                    labelX += col * UiStyle.cjkCharWidth;
                    labelY = y + 4;
                }
                g.drawString(((MenuItem)items.elementAt(col + savedTopIndex)).text, labelX, labelY, 17);
            }
            // Mode 2 draws a vertical divider midway through each gap, except after the last cell.
            if (layoutMode == 2 && col != columnCount - 1)
            {
                int dividerX = x + leftMargin + (col + 1) * (cellWidth + UiStyle.cjkCharWidth) - (UiStyle.cjkCharWidth >> 1);
                g.setColor(0);
                g.drawLine(dividerX, y + 6, dividerX, (y + height) - 6);
            }
            // The saved cell gets a fill that depends on focus and mode. A plain mode 0 row
            // without focus still gets a white fill.
            if (savedIndex == col + savedTopIndex)
            {
                int cellLeft = x + leftMargin + col * cellWidth;
                if (layoutMode == 2)
                {
                    cellLeft += col * UiStyle.cjkCharWidth;
                }
                int cellCenter = cellLeft + (cellWidth >> 1);
                if (savedFocus)
                {
                    if (layoutMode != 2)
                    {
                        if (layoutMode == 1)
                        {
                            g.setColor(0x649ec4);
                            g.fillRect(cellLeft + 1, y + 2, cellWidth - 2, height - 6);
                            g.drawRect(cellLeft, y + 1, cellWidth - 1, height - 5);
                        } else
                        {
                            g.setColor(0x67a4d1);
                            int inset = 0;
                            if (isShelfMode)
                            {
                                inset = 1;
                                g.setColor(0x67a4d1);
                            }
                            g.fillRect(cellLeft + 1, y, cellWidth - 2, height - inset);
                        }
                    } else
                    {
                        g.setColor(0x74afe4);
                        g.fillRect(cellLeft, y, cellWidth, height);
                    }
                } else
                if (!isShelfMode && layoutMode == 0)
                {
                    g.setColor(0xffffff);
                    g.fillRect(cellLeft + 1, y, cellWidth - 2, height);
                }
                // Pointer under the shelf tab: five rows upward from the bottom edge, widths 9, 7,
                // 5, 3, 1, each with a narrower inner line in another colour.
                if (isShelfMode)
                {
                    // small pointer under the selected shelf tab
                    int lineY = y + height - 1;
                    for (int half = 4; half >= 0; half--)
                    {
                        g.setColor(0xe5f1f6);
                        g.drawLine(cellCenter - half, lineY, cellCenter + half, lineY);
                        if (half >= 1)
                        {
                            g.setColor(0xb6d5f4);
                            g.drawLine((cellCenter - half) + 1, lineY, (cellCenter + half) - 1, lineY);
                        }
                        lineY--;
                    }

                }
                if (savedFocus)
                {
                    g.setColor(0xffffff);
                    if (isShelfMode)
                    {
                        g.setColor(0xffffff);
                    } else
                    if (layoutMode == 2)
                    {
                        g.setColor(0xffffff);
                    }
                } else
                {
                    g.setColor(0x464646);
                    if (isShelfMode)
                    {
                        g.setColor(0xffffff);
                    } else
                    if (layoutMode == 2)
                    {
                        g.setColor(0x4293);
                    }
                }
                g.setFont(UiStyle.normalFont);
                // Mode 2 marks the selection with a 2*cjkCharWidth underline instead of a fill.
                // Both branches draw the same item, since here savedIndex == col + savedTopIndex.
                if (layoutMode != 2)
                {
                    g.drawString(((MenuItem)items.elementAt(savedIndex)).text, cellCenter, y + 5, 17);
                } else
                {
                    g.drawLine(cellCenter - UiStyle.cjkCharWidth, (y + height) - 2, cellCenter + UiStyle.cjkCharWidth, (y + height) - 2);
                    g.drawString(((MenuItem)items.elementAt(col + savedTopIndex)).text, cellCenter, y + 4, 17);
                }
            }
        }

    }

    /**
     * Mode 0 only sets the live flag, so paint still uses savedFocus. Modes 1 and 2 save it at
     * once and mark for repaint; mode 1 also reselects item 0 and scrolls back to the start.
     */
    public final void setFocused(boolean flag)
    {
        focused = flag;
        if (layoutMode != 0)
        {
            if (layoutMode == 1)
            {
                ensureVisible(0);
            }
            saveState();
            dirty = true;
        }
    }
}
