/*
 * A focusable button that sizes itself to its label and opens a page when activated. Its type,
 * index and texts hold the page type, the action code and a copy of the params. openTarget copies
 * those params again, creates the page through PageFactory and starts it with onStatus. An
 * optional linkedItem, together with pageSize, can change the new page's params first or keep it
 * from starting.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class ButtonItem extends UiComponent
{
  public String text;
  private int textWidth;
  /**
   * When set, openTarget checks its texts and mode before starting a page.
   */
  public EditableItem linkedItem;
  /**
   * Records per page, used to turn the linked item's page number into a start index.
   */
  public int pageSize;

  public ButtonItem(String label)
  {
    this(label, 0, 0, null);
  }

  public ButtonItem(String label, int pageType, int actionCode, String[] params) {
    this.selectable = true;

    this.type = pageType;
    this.index = actionCode;
    this.texts = copyArray(params);

    setText(label);
  }

  /**
   * Returns a new array holding the same string references, or null for null.
   */
  private static String[] copyArray(String[] src)
  {
    String[] dst = null;
    if (src != null) {
      dst = new String[src.length];

      System.arraycopy(src, 0, dst, 0, src.length);
    }
    return dst;
  }

  public final void paint(Graphics g, int x, int y)
  {
    this.dirty = false;
    g.setFont(UiStyle.normalFont);
    if (this.focused) {
      g.setColor(6792401);
      g.fillRect(x, y, this.width, this.height);
      g.setColor(6922451);
    }
    else {
      g.setColor(14803168);
      g.fillRect(x, y, this.width, this.height);
      g.setColor(12105912);
    }
    // The border is drawn one pixel inside the width and height so it stays within the button.
    g.drawRect(x, y, this.width - 1, this.height - 1);

    if (this.text != null) {
      // Centers the text: width 60 and text 50 wide move x by 5. Anchor 20 is TOP|LEFT.
      x += (this.width - this.textWidth >> 1);
      if (this.focused) g.setColor(16777215); else
        g.setColor(0);
      g.drawString(this.text, x, y + 3, 20);
    }
  }

  public final void setText(String text)
  {
    // Null is ignored and the old text and size are kept. Width is the text width plus 10, and
    // height is a line plus 6.
    if ((text != null)) {
      this.text = text;
      this.textWidth = UiStyle.normalFont.stringWidth(text);
      this.width = (this.textWidth + 10);
      this.height = (UiStyle.lineHeight + 6);
    }
  }

  public final void releaseImage() {
    this.icon = null;
  }
  public final void loadImages(int pageType, Hashtable cache) {
  }

  /**
   * Always returns -101. With a linked item, the page starts only if the first text differs from
   * the linked one or the linked mode is not 2; otherwise the new page is created but never given
   * onStatus.
   */
  public final int openTarget(int pageType) {
    String[] newParams = copyArray(this.texts);
    BasePage page;
    if ((page = PageFactory.createPage(this.type, pageType, newParams)) != null) {
      if (this.linkedItem != null) {
        if ((!this.texts[0].equals(this.linkedItem.texts[0])) || (this.linkedItem.mode != 2))
        {
          if (this.linkedItem.mode != 2)
            page.params[4] = this.linkedItem.texts[4];
          else {
            // Start index of the linked item's page
            page.params[0] = String.valueOf((Integer.parseInt(this.linkedItem.texts[0]) - 1) * this.pageSize + 1);
          }
          page.onStatus(this.index);
        }
      }
      else page.onStatus(this.index);
    }

    return -101;
  }
}
