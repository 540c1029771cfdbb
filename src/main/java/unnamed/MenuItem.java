/*
 * Represents one row of a menu or list: a text label with an optional icon, optional side strings
 * in parts, keyword highlighting, and a horizontal marquee for overlong focused text. The
 * constructors set kind and call measure, which computes textWidth, width and height. paint lays
 * out the icon, parts and text inside that width, and caches an ellipsized copy in clippedText
 * until setText clears it. highlight precomputes pixel offsets that paint overlays when the row is
 * unfocused. setFocused resets the marquee, and openTarget builds a page from type, texts and
 * index through PageFactory.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The Class MenuItem.
 */
public final class MenuItem extends UiComponent {

	/** The text. */
	public String text;

	/** The kind. */
	public int kind = 0;

	/** The parts. */
	public String[] parts;

	/** The reserved width. */
	public int reservedWidth;

	/** The icon on right. */
	public boolean iconOnRight;

	/** The gap. */
	public int gap;

	/** The single line. */
	private boolean singleLine;

	/** The clipped text. */
	private String clippedText;
	
	/** The text width. */
	public int textWidth;
	
	/** The icon width. */
	public int iconWidth;
	/**
	 * Marquee shift in pixels added to the text's x; paint lowers it over time and setFocused
	 * resets it to zero.
	 */
	private int scrollOffset;
	/**
	 * scrollStartTime marks when scrolling began (zero means not started) and drives the
	 * one-second delay; scrollTime is the last 50 ms tick applied.
	 */
	private long scrollStartTime,scrollTime;
	/**
	 * Must be set for paint to animate overlong kind 0 text; otherwise such text is ellipsized.
	 */
	public boolean scrolling;
	public Vector children;
	
	/**
	 * Shared entries built once at class load by the three-argument constructor, so each is kind 2
	 * and not single-line.
	 */
	public static final MenuItem searchItem, shelfItem, homeItem, settingsItem, helpItem, feedbackItem, recommendItem, exitItem;

	static {
		homeItem = new MenuItem("主页", 0, 1);
		searchItem = new MenuItem("搜索", 19, 11);
		shelfItem = new MenuItem("书架", 1, 126);
		new MenuItem("空间", 3, 4);
		new MenuItem("排行", 2, 1);
		settingsItem = new MenuItem("设置", 10, 1);
		helpItem = new MenuItem("帮助", 24, 1);
		feedbackItem = new MenuItem("反馈", 28, 1);
		recommendItem = new MenuItem("推荐", 28, 3);
		exitItem = new MenuItem("退出", 18, 1);
	}

	/**
	 * Plain kind 3 label; measure sets its width to the text width, capped to the screen.
	 */
	public MenuItem(String text) {
		this.text = text;
		kind = 3;
		measure();
	}
	public MenuItem(String text, String[] iconSource, int iconWidth) {
		this(text);
		if (iconSource != null) {
			this.iconSource = iconSource;
			this.iconWidth = iconWidth;
			// 文字太长放不开,需要截断
			if (width + iconWidth > UiStyle.screenWidth - 4 - 6) {
				// With a 240 px screen the limit is 230, so a 220 px label plus a 20 px icon
				// becomes 210 px of ellipsized text, and width ends at 230.
				width = UiStyle.screenWidth - 4 - 6 - iconWidth;
				this.text = Utils.ellipsize(text, width, font,singleLine);
			}
			width += iconWidth;
		}
	}
	public MenuItem(String text, Font font) {
		this.text = text;
		this.font = font;
		// A small-font label becomes kind 4 and any other font kind 3.
		kind = font == UiStyle.smallFont ? 4 : 3;
		measure();
	}

	public MenuItem(int kind) {
		selectable = true;
		this.kind = kind;
		// Kind 0 rows span the usable screen width, and measure never narrows them.
		if (kind == 0) width = UiStyle.screenWidth - 4 - 6;
	}

	public MenuItem(String text, int pageType, int status) {
		this(text, pageType, status, null, 2);
	}

	public MenuItem(String text, int pageType, int status, String[] params, int kind) {
		this(text, pageType, status, params, kind, false);
	}

	/**
	 * singleLine is stored before measure so line breaks are flattened in the first measurement.
	 */
	public MenuItem(String text, int pageType, int status, String[] params, int kind, boolean singleLine) {
		this(kind);
		this.text = text;
		type = pageType;
		index = status;
		texts = params;
		this.singleLine = singleLine;
		measure();
	}

	public final void paint(Graphics g, int xStart, int yStart) {
		g.setFont(font);
		boolean wasDirty = dirty;
		dirty = false;
		
		if (focused) {
			g.setColor(UiStyle.titleColor);
			g.fillRect(xStart, yStart, width, height);
			
			g.setColor(UiStyle.subtitleColor);
			g.drawRect(xStart - 1, yStart , width + 1, height - 1);
		} else if (wasDirty && selectable) {
			if (backColor != -1&&PageNavigator.getInstance().peekTop().type!=39) g.setColor(backColor);
			else g.setColor(UiStyle.bgColor);
			// The clear reaches one pixel past each side to erase the focus border drawn at xStart
			// - 1.
			g.fillRect(xStart-1, yStart, width + 2, height);
		}
		int location = xStart;
		int rightMargin = width - gap;
		if (icon != null) {
			// With iconOnRight the icon is drawn at the left edge and the text starts after it;
			// otherwise the icon is right-anchored just past the text, capped at the row width.
			if (iconOnRight) {
				g.drawImage(icon, xStart + 1, yStart + (height >> 1),Graphics.VCENTER | Graphics.LEFT);
				location = location + iconWidth;
			} else {
				int minWidth = Math.min(width, textWidth + iconWidth + gap);
				g.drawImage(icon, xStart + minWidth, yStart + (height >> 1),Graphics.RIGHT | Graphics.VCENTER);
			}
			rightMargin = rightMargin - iconWidth;
		}
		int yTitle = yStart + ((height - UiStyle.lineHeight) >> 1);
		if (!selectable) {
			if (textColor != -1) g.setColor(textColor);
            else g.setColor(0x0);
		} else {
			g.setColor(UiStyle.accentColor);
			if (textColor != -1) g.setColor(textColor);
			if (focused) g.setColor(UiStyle.lightTextColor);
			if (parts != null) {
				if (kind == 1) {
					g.setColor(0x0);
					if (focused) g.setColor(0xffffff);
				}
				g.drawString(parts[0], location, yTitle, Graphics.TOP | Graphics.LEFT);
				rightMargin = rightMargin - UiStyle.normalFont.stringWidth(parts[0]);
				
				// Moves past the icon space, the gap and parts[0], because width minus rightMargin
				// equals their combined width.
				location = location + width - rightMargin;
				if (parts[1] != null) {
					g.drawString(parts[1], location + rightMargin - UiStyle.normalFont.stringWidth(parts[1]), yTitle, Graphics.TOP | Graphics.LEFT);
					// parts[1] is right-aligned, but a third of the screen width is reserved for
					// it rather than its measured width.
					rightMargin = rightMargin - UiStyle.screenWidth / 3;
				}
				if (kind == 1) {
					if (!focused) g.setColor(0x4293);
					location++;
				}
			}
			if (kind == 1) {
				// Centres kind 1 text; subtraction binds tighter than the shift, so this adds half
				// the free width.
				location = location + (width - textWidth >> 1);
			}
		}
		// 内容
		if (rightMargin < textWidth && kind == 0) {
			// Only kind 0 rows whose text exceeds the remaining room scroll or ellipsize here;
			// other kinds were already cut by measure.
			if (focused) {
				if (scrolling) {
					// text scrolls horizontally while focused
					this.dirty = true;
					if (scrollStartTime == 0L) scrollStartTime = System.currentTimeMillis();
					
					// After a one-second pause the offset drops one pixel per whole 50 ms, and
					// scrollTime keeps the remainder: 130 ms since the last tick moves two pixels
					// and sets scrollTime 30 ms before now.
					if ((System.currentTimeMillis() - scrollStartTime) > 1000L) {
							if (scrollTime == 0) scrollTime = System.currentTimeMillis();
							scrollOffset -= (int) (System.currentTimeMillis() - scrollTime) / 50;
							scrollTime = System.currentTimeMillis() - (System.currentTimeMillis() - scrollTime) % 50L;
					}

					g.setClip(location, yTitle - ((height - UiStyle.lineHeight) >> 1),
							rightMargin, height);

					if (scrollOffset + textWidth <= rightMargin - 10	) {
						// Once the text's tail is 10 px inside the clip, a second copy trails 20
						// px behind it; when the first copy has fully left, resetting the offset
						// to 20 puts it where the trailing copy was, so the loop looks seamless.
						if ((scrollOffset + textWidth) > 0) {
							if (text != null) g.drawString(text, location
									+ scrollOffset + textWidth + 20
									+ gap, yTitle, Graphics.TOP
									| Graphics.LEFT);

						} else
							// 慢慢移入
							scrollOffset = 20;
					}
					if (text != null) g.drawString(text, location + scrollOffset + gap, yTitle,Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
					
				} else {
					// Computed with the first paint's rightMargin and reused until setText clears
					// it.
					if (clippedText == null) {
						clippedText = Utils.ellipsize(text, rightMargin, font,singleLine);
					}
					g.drawString(clippedText, location + gap, yTitle, Graphics.TOP| Graphics.LEFT);
				}
			} else {
				if (clippedText == null) {
					clippedText = Utils.ellipsize(text, rightMargin, font,singleLine);
				}
				g.drawString(clippedText, location + gap, yTitle, Graphics.TOP| Graphics.LEFT);
			}
		} else {
			g.drawString(text, location + gap, yTitle, Graphics.TOP| Graphics.LEFT);
		}

		// 关键词高亮
		if (highlightOffsets != null) {
			// Only unfocused rows highlight: each match gets a filled box with the keyword redrawn
			// on it.
			if (!focused) {
				for (int i = 0; i < highlightOffsets.length; ++i) {
					g.setColor(15987699);
					g.fillRect(location + highlightOffsets[i], yTitle, highlightWidth, UiStyle.lineHeight + 2);
					g.setColor(14628935);
					g.drawString(highlightText, location + highlightOffsets[i],
							yTitle, Graphics.TOP | Graphics.LEFT);
				}
			}
		} 
	}

	// 標題高亮
	private String highlightText;

	private int highlightWidth;

	private int[] highlightOffsets;

	/**
	 * Overlapping matches count too, because each search resumes one character after the previous
	 * hit.
	 */
	public final void highlight(String keyword) {
		int keyWordWidth = UiStyle.normalFont.stringWidth(keyword);
		Vector offsets = new Vector();
		String t = text;

		// When text plus icon exceed the row, matches are found in the ellipsized text that paint
		// shows, which also fills the clippedText cache.
		if (width < textWidth + iconWidth) {
			clippedText = Utils.ellipsize(text, width - iconWidth, font,singleLine);
			t = clippedText;
		}

		int p = t.indexOf(keyword);
		while (p != -1) {
			offsets.addElement(new Integer(p));
			p = t.indexOf(keyword, p + 1);
		}

		int count = offsets.size();
		if (count > 0) {
			highlightText = keyword;
			highlightWidth = keyWordWidth;
			highlightOffsets = new int[count];
			for (int i = 0; i < count; ++i) {
				// Turns character indexes into pixel offsets by measuring the prefix; for "abcab"
				// and "ab", hits 0 and 3 become 0 and the width of "abc".
				highlightOffsets[i] = UiStyle.normalFont.stringWidth(t.substring(0,((Integer) offsets.elementAt(i)).intValue()));
			}
		} else {
			// No match turns highlighting off in paint.
			highlightOffsets = null;
		}

	}

	/**
	 * Sets the text.
	 * 
	 * @param text
	 *            the new text
	 */
	public final void setText(String text) {
		// Dropping the cache makes the next paint ellipsize the new text.
		clippedText = null;
		this.text = text;
		measure();
	}

	/**
	 * Measure.
	 */
	private void measure() {
		if (text == null) text = "";
		if (singleLine) text = text.replace('\r', ' ');
		if (singleLine) text = text.replace('\n', ' ');
		textWidth = font.stringWidth(text);
		if (kind != 0) {
			// Non-zero kinds size to their text, capped at the screen width minus ten and
			// reservedWidth with the text ellipsized; textWidth keeps the uncut width.
			width = textWidth;
			if (width + reservedWidth > UiStyle.screenWidth - 4 - 6) {
				width = UiStyle.screenWidth - 4 - 6 - reservedWidth;
				text = Utils.ellipsize(text, width, font, singleLine);
			}
		}
		if (parts != null) {
			if (kind == 1) {
				// Needs at least two characters or substring throws; textWidth then follows the
				// widened width.
				text = text.substring(1, text.length() - 1);
				width = width + 2;
				textWidth = width;
			}
		}
		// line height plus vertical padding
		height = UiStyle.lineHeight + 6;
	}

	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public final String getText() {
		return text;
	}

	public final void loadImages(int pageType, Hashtable cache) {
		if (iconSource != null) {
			icon = loadCachedImage(iconSource, cache);
		}
	}

	public final void setFocused(boolean focus) {
		focused = focus;
		dirty = true;
		// Losing focus after scrolling began makes the next focus wait a second again and start
		// from offset zero.
		if (!focus && scrollStartTime != 0) {
			scrollStartTime = 0L;
			scrollTime = 0L;
			scrollOffset = 0;
		}
	}
	
	/**
	 * Gets the kind.
	 * 
	 * @return the kind
	 */
	public final int getKind() {
		return kind;
	}
	
	public final int openTarget(int pageType) {
		// index serves both as the status given to onStatus and, with autoIndex, as the key for
		// the page's params.
		BasePage page = PageFactory.createPage(type, pageType, texts);
		
		if (page != null) {
			page.paged = ("刷新".equals(text));
			if (autoIndex) {
				page.params = page.getParams(index);
			}

			page.onStatus(index);
		}
		// The same code is returned whether or not a page was created.
		return -101;
	}
}
