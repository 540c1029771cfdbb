/*
 * Draws a one-line text cell, either a wide rounded bar centred across the screen or a narrow
 * right-aligned button. Selectable items change fill and text colour with focus.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class TextItem extends UiComponent {

	public TextItem(String text, boolean wide, boolean selectable) {
		this.left = 2;
		this.newRow = wide;
		this.selectable = selectable;
		setText(text);
	}

	/**
	 * Builds a selectable narrow item with index 7 that carries params as its texts.
	 */
	public TextItem(String text, int pageType, int group, String[] params) {
		this.type = pageType;
		this.index = 7;
		this.texts = params;
		this.newRow = false;
		this.selectable = true;
		setText(text);
	}

	public TextItem(String text, boolean wide) {
		this(text, wide, false);
	}

	public TextItem(String text) {
		this(text, true, false);
	}
 
	public final void setText(String text) {
		if (text == null) {
			text = "";
		}
		// Wide items span the screen less the margins; narrow ones are two CJK characters plus 10
		// and right-aligned, with left holding the x offset, e.g. width 176 and char 12 give
		// 34 and 131.
		if (this.newRow) {
			this.width = UiStyle.screenWidth - 4 - 4;
		} else {
			this.width = UiStyle.cjkCharWidth << 1;
			this.width += 10;
			this.left = UiStyle.screenWidth
					- this.width
					- 3
					- 4 - 4;
		}
		this.height = UiStyle.lineHeight + 4 * 2;
		this.text = text;
	}

	/**
	 * A highlighted item draws at its own top, ignoring the given y.
	 */
	public final void paint(Graphics g, int x, int y) {
		this.dirty = false;
		if (highlighted) {
			y = this.top;
		}
		if (this.newRow) {
			g.setColor(12507379);
			g.fillRoundRect(x + 1, y, this.width - 1 - 1, this.height, 5, 5);
			g.setColor(12507379);
			g.drawRoundRect(x, y, this.width - 1, this.height - 1, 5, 5);
		}
		g.setColor(0);
		g.setFont(UiStyle.normalFont);
		// Non-selectable items keep black text; a focused narrow item gets a title-coloured box
		// with a subtitle border, a focused wide one only white text.
		if (this.selectable) {
			if (this.focused) {
				if (!this.newRow) {
					g.setColor(UiStyle.titleColor);
					g.fillRect(x + 1, y + 2, this.width - 1 - 1, this.height - 2 * 2);
					g.setColor(UiStyle.subtitleColor);
					g.drawRect(x, y + 2, this.width - 1, this.height - 2 * 2 - 1);
					g.setColor(UiStyle.lightTextColor);
				} else {
					g.setColor(0xffffff);
				}
			} else {
				if (!this.newRow) {
					g.setColor(12507379);
					g.fillRect(x, y + 2, this.width, this.height - 2 * 2);
				}
				g.setColor(UiStyle.accentColor);
			}
		}
		// Anchor 17 is Graphics.TOP | HCENTER, so x is the text's centre: the screen's for wide
		// items, the item's for narrow ones.
		if (this.newRow) {
			g.drawString(this.text,
					(UiStyle.screenWidth - 4) >> 1, y + 4, 17);
		} else {
			g.drawString(this.text, x
					+ (this.width >> 1), y + 4, 17);
		}
	}

	public final void loadImages(int pageType, Hashtable cache) {
	}

	public String text;
	public boolean highlighted;
}
