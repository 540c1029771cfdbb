/*
 * A titled grid of buttons for picking one value from {label, value} rows, with a wrapped hint
 * below the last row and a scrollbar when the rows do not fit. The constructor computes the whole
 * layout once: column count, spacing, row stride, cell positions and thumb length. Key actions and
 * pointer press, drag and release move selectedIndex and keep two scroll values in step:
 * scrollPos, the content offset (zero or negative), and scrollOffset, the thumb's place in the
 * track. Each selection change writes the chosen value into texts[2], the caller's state array,
 * and activation calls openTarget.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class GridMenu extends UiComponent
{
  /**
   * True while a pointer press or drag is in progress; cleared on release.
   */
  public boolean touchActive;

  /**
   * Copy of the constructor's rows; column 1 of each row is the value reported for that cell.
   */
  private String[][] rows;
  private int selectedIndex;
  private int itemCount;
  private ButtonItem[] cells;
  private TextItem titleBar;
  /**
   * Thumb offset from the top of the track, in pixels.
   */
  private int scrollOffset;
  /**
   * Thumb length; 0 means everything fits and every scrolling branch is skipped.
   */
  private int scrollThumbLength;
  /**
   * Offset added to every cell's top when painting and hit-testing: 0 at the top, negative when
   * scrolled down.
   */
  private int scrollPos;
  /**
   * Vertical distance from one row to the next; includes rowGap when nothing scrolls.
   */
  private int rowHeight;
  private int rowCount;
  private boolean pressing;
  private boolean scrollbarPressed;
  private boolean draggingScrollbar;
  private boolean itemPressed;
  private boolean wasDragged;
  private int pressY;
  /**
   * Index in texts that receives the selected value; set to 2.
   */
  private int stateIndex;
  private String[] hintLines;
  private int hintHeight;
  private int columnCount;
  private int rowGap;
  /**
   * Page whose type is passed to openTarget when a cell is tapped.
   */
  public ReaderPanel host;

  /**
   * Builds the layout for the given total height. cellChars sets a cell's width in wide
   * characters. currentValue picks the first selection by matching the rows' value column, and the
   * selection stays at 0 when nothing matches. stateData is kept by reference, so selections are
   * written into the caller's array.
   */
  public GridMenu(String title, String[][] itemsData, String[] stateData, String currentValue, int reserved, int cellChars, int height)
  {
    if ((itemsData != null))
    {
      int row = itemsData.length;
      this.rows = new String[row][];

      int i = 0;
      while (i < row)
      {
        int rowLength = itemsData[i].length;
        this.rows[i] = new String[rowLength];
        int j = 0;
        while (j < rowLength)
        {
          this.rows[i][j] = itemsData[i][j];
          j++;
        }
        i++;
      }
    }
    this.itemCount = itemsData.length;
    this.scrollPos = 0;
    this.scrollOffset = 0;
    this.scrollThumbLength = 0;

    this.texts = stateData;
    this.stateIndex = 2;

    int selected = 0;
    while (selected < this.itemCount)
    {
      if (currentValue.equals(itemsData[selected][1])) {
        this.selectedIndex = selected;
        break;
      }
      selected++;
    }

    this.titleBar = new TextItem(title);
    this.titleBar.width = UiStyle.screenWidth;

    // A cell is one wide character's width times cellChars, plus 6.
    int cellWidth = UiStyle.normalFont.stringWidth("\u6591") * cellChars + 6;
    this.width = UiStyle.screenWidth;

    // Use three columns in landscape if they fit, else two, else one
    int spacing = 0;
    int horizontalPadding = 0;
    boolean useLandscape = UiStyle.screenWidth > UiStyle.screenHeight;
    if (useLandscape) {
      // Example: width 320 and cells 90 wide leave 320 - 4 - 270 = 46, which gives three columns
      // with spacing 11 between and around them.
      horizontalPadding = this.width - 4 - cellWidth * 3;
      if (horizontalPadding >= 12) {
        this.columnCount = 3;
      }
      spacing = horizontalPadding / 4;
      }

    if ((!useLandscape) || (spacing < 3)) {
      // Example: width 240 and cells 90 wide leave 240 - 4 - 180 = 56, which gives two columns
      // with spacing 18.
      horizontalPadding = this.width - 4 - (cellWidth << 1);
      if (horizontalPadding >= 9) {
        this.columnCount = 2;
      }
      spacing = horizontalPadding / 3;
      }

    if (spacing < 3) {
      // A single column is centered: spacing is half the space left beside the cell.
      spacing = this.width - cellWidth - 4 >> 1;
      this.columnCount = 1;
      }

    // The row count rounds up: 5 items in 2 columns make 3 rows.
    this.rowCount = (this.itemCount / this.columnCount);
    if (this.itemCount % this.columnCount != 0) this.rowCount += 1;

    // This component's height. Minus titleBar.height, it gives the
    // visible grid area used throughout.
    this.height = height;

    this.rowHeight = (UiStyle.lineHeight + 14);

    String hint = "请选择您喜欢的首页类型,如需更换可进入设置修改.";
    int arrowWidth = UiStyle.normalFont.stringWidth(">");
    this.hintLines = Utils.wrapText(hint, UiStyle.normalFont, UiStyle.screenWidth - arrowWidth - 9 - 4);
    // Each hint line takes a row height minus 10.
    this.hintHeight = (this.hintLines.length * (this.rowHeight - 10));
    // Content taller than the visible area: size the scrollbar thumb
    if (this.rowCount * this.rowHeight > this.height - this.titleBar.height - this.hintHeight)
    {
      int visibleGridHeight = this.height - this.titleBar.height;
      // Thumb length is the visible height squared over the full content height: 200 visible and
      // 400 content give 100. It is kept at least 1, so a nonzero value always means scrollable.
      this.scrollThumbLength = (visibleGridHeight * visibleGridHeight / (this.rowHeight * this.rowCount + this.hintHeight));

      if (this.scrollThumbLength == 0) {
        this.scrollThumbLength = 1;
        }
      }

    // Everything fits: spread the spare height between the rows
    if (this.scrollThumbLength == 0) {
      // Spare height, less 10, is split into rowCount + 1 gaps: 60 spare pixels over 2 rows give
      // (60 - 10) / 3 = 16, added to each row stride.
      this.rowGap = ((this.height - this.titleBar.height - this.hintHeight - this.rowHeight * this.rowCount - 10) / (this.rowCount + 1));
      if (this.rowGap < 0) this.rowGap = 0;
      this.rowHeight += this.rowGap;
      }

    this.cells = new ButtonItem[this.itemCount];
    for (int i = 0; i < this.itemCount; i++) {
      this.cells[i] = new ButtonItem(itemsData[i][0]);
      this.cells[i].width = cellWidth;
      // The first cell of each row sits one stride below the row before it; the first row starts
      // at 5, plus rowGap when nothing scrolls. Later cells in a row share its top and move right
      // by cellWidth plus spacing, so column 1 with width 90 and spacing 18 is at 126.
      if (i % this.columnCount == 0) {
        this.cells[i].left = spacing;
        this.cells[i].top = 5;
        if (this.scrollThumbLength == 0)
          this.cells[i].top += this.rowGap;
        if (i > 0) {
          this.cells[i].top = (this.cells[(i - 1)].top + this.rowHeight);
          }
        this.cells[i].newRow = true;
      } else {
        this.cells[i].left = ((cellWidth + spacing) * (i % this.columnCount) + spacing);
        this.cells[i].top = this.cells[(i - 1)].top;
        this.cells[i].newRow = false;
        }
      }
    }

  public final void releaseImage()
  {
    if (this.titleBar != null) this.titleBar.releaseImage();
    for (int i = 0; i < this.itemCount; i++)
      this.cells[i].releaseImage();
    this.icon = null;
  }

  /**
   * Paints the title and border, then clips to the area below the title while it draws the
   * scrollbar, the cells shifted by scrollPos, and the hint. The clip is reset to the full screen
   * at the end so later painting is not cut.
   */
  public final void paint(Graphics g, int x, int y)
  {
    g.setFont(UiStyle.normalFont);
    g.setColor(this.backColor);
    g.fillRect(0, y, this.width, this.height);
    if (this.titleBar != null) this.titleBar.paint(g, 0, y);
    g.setColor(6069191);
    g.drawRect(0, y - 1, this.width - 1, this.height + 1);

    g.setClip(0, y + this.titleBar.height, this.width, this.height - this.titleBar.height);

    y += this.titleBar.height;
    if (this.scrollThumbLength != 0)
    {
      g.setColor(UiStyle.hintColor);
      // The track is 4 pixels wide at the right edge, and the 3 pixel thumb is drawn inside it at
      // scrollOffset; the thumb color changes while a press is active.
      g.fillRect(UiStyle.screenWidth - 4 - 1, y, 4, this.height);

      if (this.pressing)
        g.setColor(UiStyle.linkColor);
      else {
        g.setColor(UiStyle.focusBorderColor);
      }

      g.fillRect(UiStyle.screenWidth - 4, y + this.scrollOffset, 3, this.scrollThumbLength);
    }

    g.setColor(0);

    y += this.scrollPos;
    for (int i = 0; i < this.itemCount; i++) {
      // Focus is recomputed from selectedIndex on every paint, since select clears it on all
      // cells.
      this.cells[i].focused = false;
      if (this.selectedIndex == i) this.cells[i].focused = true;
      this.cells[i].paint(g, this.cells[i].left, y + this.cells[i].top);
    }
    // Hint lines start just below the last row, and y already includes scrollPos, so the hint
    // scrolls with the cells.
    y += this.cells[(this.itemCount - 1)].top + this.rowHeight - 3;

    for (int i = 0; i < this.hintLines.length; i++) {
      if (i == 0) {
        g.setColor(0);
        g.drawString(">", 3, y, 20);
        }
      g.setColor(0);
      g.drawString(this.hintLines[i], 6 + UiStyle.cjkCharWidth, y, 20);
      y += UiStyle.lineHeight + 4;
      }

    g.setClip(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
  }

  /**
   * Handles a key action: 1 moves the selection back one cell, 2 forward one, and 5 stores the
   * selected value and calls openTarget. Returns -102 when the key was used, passes 6 and 7
   * through, and returns -101 for anything else, including 2 on the last cell when nothing
   * scrolls.
   */
  public final int handleAction(int key, int pageType)
  {
    int result = key;
    switch (key) {
    case 1:
      if (this.selectedIndex > 0) {
        this.dirty = true;
        this.selectedIndex -= 1;
      }
      result = -102;
      break;
    case 2:
      if (this.selectedIndex < this.itemCount - 1) {
        this.dirty = true;
        this.selectedIndex += 1;
        result = -102;
      }
      break;
    case 5:
      if (this.texts != null) this.texts[this.stateIndex] = selectedValue();
      openTarget(pageType);
    }

    if (this.scrollThumbLength != 0)
      if (key == 1) {
        // Only when the selected cell's top has moved above the view.
        if (this.cells[this.selectedIndex].top + this.scrollPos < 0) {
          // Scrolls up one row if that stays within the top; otherwise it snaps to the top.
          if (this.scrollPos + this.rowHeight < 0) {
            this.scrollPos += this.rowHeight;

            // If the hint plus one row is taller than the view and the selection has just reached
            // the second-last cell while the last cell is still above the view, the view moves by
            // hintHeight minus the visible height and the last cell is selected.
            if ((this.hintHeight + this.rowHeight > this.height - this.titleBar.height) && (this.selectedIndex == this.itemCount - 2) && (this.cells[(this.itemCount - 1)].top + this.scrollPos - this.rowHeight < 0))
            {
              this.scrollPos += this.hintHeight - this.height + this.titleBar.height;

              this.selectedIndex = (this.itemCount - 1);
            }

            // The thumb offset is proportional, -scrollPos times visible height over content
            // height: scrollPos -100, visible 200 and content 400 give 50.
            this.scrollOffset = (-this.scrollPos * (this.height - this.titleBar.height) / (this.hintHeight + this.rowHeight * this.rowCount));
          }
          else
          {
            this.scrollPos = 0;
            this.scrollOffset = 0;
          }
        }
      }
      else if (key == 2)
      {
        // A result still equal to 2 means the selection could not move, so the view jumps to the
        // bottom to show the hint.
        if (result == 2) {
          result = -102;

          // The lowest allowed scrollPos is the visible height minus rows and hint, and at that
          // point the thumb touches the end of the track.
          this.scrollPos = (this.height - this.titleBar.height - this.rowCount * this.rowHeight - this.hintHeight);

          this.scrollOffset = (this.height - this.titleBar.height - this.scrollThumbLength);
        }
        else if ((this.cells[this.selectedIndex].top - 5 + this.scrollPos + this.rowHeight > this.height - this.titleBar.height) && ((this.rowCount == this.itemCount) || (this.selectedIndex % this.columnCount == 0)))
        {
          // Reached when a cell that starts a row passes the bottom edge, so moving across a row
          // never scrolls. It scrolls one row, or snaps to the bottom when less than a row of
          // content is left below.
          if (this.rowHeight > this.rowCount * this.rowHeight + this.hintHeight + this.scrollPos - this.height + this.titleBar.height) {
            this.scrollPos = (this.height - this.titleBar.height - this.rowCount * this.rowHeight - this.hintHeight);

            this.scrollOffset = (this.height - this.titleBar.height - this.scrollThumbLength);
          } else {
            this.scrollPos -= this.rowHeight;
            this.scrollOffset = (-this.scrollPos * (this.height - this.titleBar.height) / (this.rowHeight * this.rowCount + this.hintHeight));
          }
        }
      }
    if (this.texts != null) {
      this.texts[this.stateIndex] = selectedValue();
      }
    if ((result == -102) || (result == 6) || (result == 7))
    {
      result = result;
    }
    else result = -101;

    return result;
  }
  /**
   * Handles a pointer press at x, y; presses on the title are ignored. When scrollable, a press in
   * the grid starts press tracking, and a press in the 4 pixel strip at the right edge becomes a
   * scrollbar press that returns -102 without selecting. Otherwise a press inside a cell, shifted
   * by scrollPos, selects that cell and marks it pressed. A return of -1 means nothing was hit.
   */
  public final int handleKey(int x, int y, int pageType) {
    if (y >= this.top + this.titleBar.height) {
      if ((this.scrollThumbLength != 0) && (y >= this.top + this.titleBar.height) && (y <= this.top + this.height))
      {
        this.pressing = true;
        this.touchActive = true;
        this.scrollbarPressed = false;

        this.pressY = y;

        if (x >= UiStyle.screenWidth - 4) {
          this.scrollbarPressed = true;

          this.draggingScrollbar = true;
          this.itemPressed = false;
          return -102;
        }

      }

      for (int i = 0; i < this.itemCount; i++) {
        if ((x >= this.cells[i].left) && (x <= this.cells[i].left + this.cells[i].width) && (y > this.top + this.cells[i].top + this.titleBar.height + this.scrollPos) && (y < this.top + this.cells[i].top + this.titleBar.height + this.scrollPos + this.cells[i].height))
        {
          this.dirty = true;
          this.itemPressed = true;

          select(i);
          return -102;
        }
      }

    }

    return -1;
  }

  /**
   * Uses the movement since the last pointer position and updates pressY on each call. On the
   * scrollbar, the content moves opposite to the pointer so the thumb follows it; elsewhere the
   * content follows the pointer, so dragging down 10 pixels raises scrollPos by 10. Both offsets
   * are then clamped, and clearing itemPressed and draggingScrollbar keeps the release from
   * opening a cell or jumping the thumb.
   */
  public final void pointerDragged(int y)
  {
    if (this.scrollThumbLength != 0) {
      // Distance from the last pointer position; on the content (not the scrollbar) the direction
      // is reversed
      y -= this.pressY;
      this.pressY += y;
      if (!this.scrollbarPressed) y = -y;

      this.scrollPos -= y;
      this.scrollOffset = (-this.scrollPos * (this.height - this.titleBar.height) / (this.rowHeight * this.rowCount + this.hintHeight));

      if ((this.scrollPos > 0) || (this.scrollOffset < 0))
      {
        this.scrollPos = 0;
        this.scrollOffset = 0;
      } else if ((this.scrollPos < this.height - this.titleBar.height - this.rowCount * this.rowHeight - this.hintHeight) || (this.scrollOffset > this.height - this.titleBar.height - this.scrollThumbLength))
      {
        this.scrollPos = (this.height - this.titleBar.height - this.rowCount * this.rowHeight - this.hintHeight);

        this.scrollOffset = (this.height - this.titleBar.height - this.scrollThumbLength);
      }

      this.touchActive = true;
      this.wasDragged = true;

      this.draggingScrollbar = false;
      this.itemPressed = false;
    }
  }
  /**
   * Finishes a press. After a drag or a scrollbar tap it clamps the scroll values and, if the
   * selected cell has left the view, moves the selection. A tap that started and ended on the
   * selected cell without a drag calls openTarget with the host's type. All press flags are
   * cleared at the end.
   */
  public final void pointerReleased(int x, int y) {
    if ((this.scrollThumbLength != 0) && (this.pressing) && ((this.wasDragged) || (this.draggingScrollbar)))
    {
      if ((this.draggingScrollbar) && (y >= this.top + this.titleBar.height) && (y <= this.top + this.height) && (x >= UiStyle.screenWidth - 4))
      {
        // A scrollbar tap without a drag puts the thumb's top at the tap: 50 pixels below the
        // title, with visible 200 and content 400, gives scrollOffset 50 and scrollPos -100.
        this.scrollPos = ((this.top + this.titleBar.height - y) * (this.rowHeight * this.rowCount + this.hintHeight) / (this.height - this.titleBar.height));

        this.scrollOffset = (y - this.top - this.titleBar.height);
      }

      if ((this.scrollPos > 0) || (this.scrollOffset < 0))
      {
        this.scrollPos = 0;
        this.scrollOffset = 0;
      } else if ((this.scrollPos < this.height - this.titleBar.height - this.rowCount * this.rowHeight - this.hintHeight) || (this.scrollOffset > this.height - this.titleBar.height - this.scrollThumbLength))
      {
        this.scrollPos = (this.height - this.titleBar.height - this.rowCount * this.rowHeight - this.hintHeight);

        this.scrollOffset = (this.height - this.titleBar.height - this.scrollThumbLength);
      }

      // Selection scrolled out of view: pick a visible cell instead
      if ((this.cells[this.selectedIndex].top + this.scrollPos < 0) || (this.cells[this.selectedIndex].top + this.scrollPos + this.rowHeight - this.cells[0].top > this.height - this.titleBar.height))
      {
        // The first choice is the fully visible cell under the pointer; i is left equal to
        // itemCount when none matches.
        int i = 0;
        for (i = 0; i < this.itemCount; i++) {
          if ((x >= this.cells[i].left) && (x <= this.cells[i].left + this.cells[i].width) && (y > this.top + this.cells[i].top + this.titleBar.height + this.scrollPos) && (y < this.top + this.cells[i].top + this.titleBar.height + this.scrollPos + this.cells[i].height) && (y > this.top + this.titleBar.height) && (this.cells[i].top + this.scrollPos - this.cells[0].top >= 0) && (this.cells[i].top + this.scrollPos + this.rowHeight - this.cells[0].top <= this.height - this.titleBar.height))
          {
            select(i);
            break;
          }
        }

        if (i == this.itemCount) {
          // The next choice is the first cell whose top is at or below the top of the view.
          for (i = 0; i < this.itemCount; i++) {
            if (this.cells[i].top + this.scrollPos - this.cells[0].top >= 0)
            {
              select(i);
              break;
            }
          }
        }

        // The last choice, if the selection is still wholly outside the view, is the first cell
        // that is at least partly visible.
        if ((i == this.itemCount) && ((this.cells[this.selectedIndex].top + this.scrollPos >= this.height - this.titleBar.height) || (this.cells[this.selectedIndex].top + this.scrollPos + this.rowHeight - this.cells[0].top <= 0)))
        {
          for (i = 0; i < this.itemCount; i++) {
            if ((this.cells[i].top + this.scrollPos + this.rowHeight - this.cells[0].top > 0) && (this.cells[i].top + this.scrollPos < this.height - this.titleBar.height))
            {
              select(i);
              break;
            }
          }

        }

      }

    }

    // Opens only on a tap: the pressed cell must still be the selected one under the pointer,
    // inside the grid area, with no drag in between.
    if ((this.itemPressed) && (!this.wasDragged) && (x >= this.cells[this.selectedIndex].left) && (x <= this.cells[this.selectedIndex].left + this.cells[this.selectedIndex].width) && (y > this.top + this.cells[this.selectedIndex].top + this.titleBar.height + this.scrollPos) && (y < this.top + this.cells[this.selectedIndex].top + this.titleBar.height + this.scrollPos + this.cells[this.selectedIndex].height) && (y > this.top + this.titleBar.height) && (y < this.top + this.height))
    {
      openTarget(this.host.type);
    }

    this.touchActive = false;
    this.wasDragged = false;
    this.itemPressed = false;
    this.draggingScrollbar = false;
    this.pressing = false;
  }

  public final void loadImages(int pageType, Hashtable cache) {
    for (int i = 0; i < this.itemCount; i++)
      this.cells[i].loadImages(pageType, cache);
    if (this.titleBar != null) this.titleBar.loadImages(pageType, cache);
  }

  /**
   * Value column of the selected row.
   */
  private String selectedValue() {
    return this.rows[this.selectedIndex][1];
  }
  /**
   * Changes the selection and its stored value; focus is cleared on every cell, and paint sets it
   * again for the selected one.
   */
  private void select(int i) {
    this.selectedIndex = i;
    if (this.texts != null) this.texts[this.stateIndex] = selectedValue();
    for (int j = 0; j < this.itemCount; j++)
      this.cells[j].setFocused(false);
  }
}
