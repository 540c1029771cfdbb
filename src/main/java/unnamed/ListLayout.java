package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Popup list over pages of MenuItems. It shows at most 5 rows with digit shortcuts, and the page
 * is picked by the activating component's menuPage.
 */
public final class ListLayout extends UiComponent {
  private int pageIndex;
  private MenuItem[][] pages;
  private Vector items;
  private int scrollTop;
  private int cursor;
  private int itemCount;
  private int visibleCount;
  private int listTop;
  private int rowHeight;
  public boolean visible;
  private static String[] indexLabels = { "1.", "2.", "3.", "4.", "5.", "6.", "7.", "8.", "9.", "0." };
  private int bottomMargin;
 
  public ListLayout(Vector items, int pageCount) {
    bottomMargin = UiStyle.itemHeight;
    rowHeight = UiStyle.lineHeight + 4;
    width = UiStyle.cjkCharWidth * 3 + UiStyle.digitWidth;// reserved for the
                  // digit index
    pages = new MenuItem[pageCount][];
    // Only a single page is filled here. With more pages, each must be filled by setItems before
    // it is shown.
    if (pageCount == 1) {
      itemCount = items.size();
      pages[0] = new MenuItem[itemCount];
      for (int i = 0; i < itemCount; i++) {
        pages[0][i] = (MenuItem) items.elementAt(i);
      }
    }
    this.items = items;
  }
  
  /**
   * positions are indexes in the items vector given to the constructor.
   */
  public final void setItems(int page, int[] positions) {
    int len = positions.length;
    pages[page] = new MenuItem[len];
    for (int j = 0; j < len; j++) {
      pages[page][j] = (MenuItem) items.elementAt(positions[j]);//update the content of list
    }
  }
  
  public final void activate(UiComponent ui) {
    updateLayout(ui);
    scrollTop = 0;
    cursor = 0;
    visible = true;
  }
  
  private void updateLayout(UiComponent ui) {
    // A null component or a menuPage past the last page falls back to page 0.
    if (ui != null && ui.menuPage < pages.length) {
      pageIndex = ui.menuPage;
    } else {
      pageIndex = 0;
    }
    itemCount = pages[pageIndex].length;// items in the current page
    visibleCount = Math.min(itemCount, 5);
    // The list sits bottomMargin above the screen bottom, with 20 px for the arrows. E.g. height
    // 320, margin 30, 5 rows of 20: 320-30-100-20+3 = 173.
    listTop = UiStyle.screenHeight - bottomMargin - rowHeight * visibleCount - 20 + 3;
  }
  
  // up, down, fire, digit keys
  public final int handleAction(int key, int pageType) {
    int action = -101;
    if (key >= 9 && key <= 17 && itemCount > key - 9) {// 1-9
      pages[pageIndex][key - 9].handleAction(5, pageType);
    } else if (key == 8 && itemCount == 10) {// 0
      pages[pageIndex][9].handleAction(5, pageType);
    } else {
      switch (key) {
        case 1:// ^
          if (cursor > 0) {
            cursor--;
            if (cursor < scrollTop) {
              scrollTop--;
            }
          } else {
            // Wrapping up to the last row scrolls so that the final visibleCount rows show.
            cursor = itemCount - 1;
            scrollTop = itemCount - visibleCount;
          }
          return action;
          
        case 2:// v
          if (cursor < itemCount - 1) {
            cursor++;
            if (cursor >= scrollTop + visibleCount) {
              scrollTop++;
            }
          } else {
            cursor = 0;
            scrollTop = 0;
          }
          return action;
          
        case 5:// fire
        case 6:
          MenuItem item = pages[pageIndex][cursor];
          item.handleAction(5, pageType);//enter the item
          break;
        case 7:
          break;
        default:
          return action;
      }
    }
    visible = false;
    action = -102;
    return action;
  }
  
  public final void paint(Graphics g, int i, int j) {
    g.setColor(UiStyle.pressedColor);//the paint color of list background
    g.fillRect(0, listTop,width,  visibleCount * rowHeight + 20);//draw the list background
    if (itemCount > visibleCount) {// draw arrows as scrolling indicator
      g.setColor(UiStyle.accentColor);//the color of line of list background
      int arrowX = (width >> 1) - 3;
      int upArrowY = listTop + 3;//3 is arrow height
      int downArrowY = UiStyle.screenHeight - bottomMargin - 3 - 1;//3 is arrow height
      for (int k = 0; k < 4; k++) {
        // ^
        g.drawLine(arrowX + 4 - k, upArrowY + k, arrowX + 4 + k, upArrowY + k);
        // v
        g.drawLine(arrowX + k, downArrowY + k, arrowX + 6 - k, downArrowY + k);
      }
    }
    g.setFont(UiStyle.normalFont);//font type of the content of list
    j = 0;
    for (i = 0; i < visibleCount; i++) {
      j = listTop + rowHeight * i + 10;
      if (cursor == scrollTop + i) { // current item
        g.setColor(UiStyle.titleColor);//the highlight background of the selected item
        g.fillRect(0, j,width,  rowHeight);//draw the highlight background of the selected item
        g.setColor(UiStyle.defaultTextColor);//the highlight color of the selected item
      } else { // normal item
        g.setColor(UiStyle.defaultAccentColor);
      }
      int textOffset = 2;//the offset of content of list
      // Labels run 1. to 9. then 0., matching the digit keys above.
      g.drawString(indexLabels[i + scrollTop], UiStyle.cjkCharWidth >> 1, j + textOffset, 0x14);//draw the item index, e.g. 3
      g.drawString(pages[pageIndex][i + scrollTop].getText(), (UiStyle.cjkCharWidth >> 1) + UiStyle.digitWidth, j + textOffset, 0x14);
    }
    g.setColor(UiStyle.borderColor);
    g.drawRect(0, listTop, width, visibleCount * rowHeight + 19);
  }
  
  /**
   * Code 18 fires the first item whose text is the first literal. Code 42 rebuilds a paged page
   * from the first item whose text is the second literal.
   */
  public final void handleAction(int command, int pageType, UiComponent ui) {
    updateLayout(ui);
    for (int k = 0; k < itemCount; k++) {
      MenuItem item = pages[pageIndex][k];
      if ("\u5220\u9664".equals(item.getText()) && command == 18) {
        item.handleAction(5, pageType);//fire command
        return;
      }
      if ("\u5237\u65b0".equals(item.getText()) && command == 42) {
        BasePage page = PageFactory.createPage(item.type, pageType, item.texts);//create the adapter according to id
        if (page != null) {
          page.paged = true;
          page.onStatus(item.index);
        }
        return;
      }
    }
  }
  
  /**
   * The 10 px bands above and below the rows act as arrows and return -2. A row hit only moves the
   * cursor and returns 0. Rows share edge pixels, so a boundary goes to the upper row. Outside
   * returns -1.
   */
  public final int handlePointer(int x, int y) {
    int rowsTop = listTop + 10;
    if (x >= 0 && x <= width) {
      if (y >= listTop && y <= rowsTop) {//up arrow is hit
        if (itemCount > visibleCount) {
          handleAction(1, 0);
        }
        return -2;
      }
      if (y > rowsTop + rowHeight * visibleCount && y <= rowsTop + rowHeight * visibleCount + 10) {//below is hit, fire the below event
        if (itemCount > visibleCount) {
          handleAction(2, 0);
        }
        return -2;
      }      
      for (int i = 0; i < visibleCount; i++) {
        if (y >= rowsTop + rowHeight * i && y <= rowsTop + rowHeight * (i + 1)) {
          cursor = i + scrollTop;//this  item is hit
          return 0;
        }
      }
    }
    return -1;
  }
  
  public final void releaseImage() {
    visible = false;
  }
  
}
