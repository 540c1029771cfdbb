/*
 * Wraps a string into lines that fit a fixed-width list cell and draws them. The text can be
 * centred, and a selectable cell gets a background that changes with focus. Every constructor but
 * the Font-and-flag one ends in setText, which calls layout: it wraps to the screen width less 10
 * pixels through Utils.wrapText, stores the lines and their count, and derives the height that
 * paint relies on. setHighlight needs laid-out lines; it turns each hit of a substring into pixel
 * ranges that paint draws over the text in a fixed colour. truncateLines shortens an existing
 * layout, and loadImages fetches a selection image shared through a cache table.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MultiLineTextCell extends UiComponent
{
    /**
     * Delegates with centring turned on and a line spacing of 4, with minimumSize as the starting
     * height.
     */
    public MultiLineTextCell(String text, boolean flag, int minimumSize)
    {
        this(text, true, minimumSize, 4);
    }

    public MultiLineTextCell(String text, boolean center, int minimumSize, int lineSpacing)
    {
        lineCount = -1;
        // 20 is Graphics.TOP | LEFT; 17 below is TOP | HCENTER, which works with paint moving x to
        // the screen centre.
        anchor = 20;
        lineHeight = UiStyle.lineHeight;
        this.lineSpacing = 4;
        if(center)
            anchor = 17;
        centerVertically = center;
        // Set before setText so that layout treats it as a floor for centred cells and only grows
        // it.
        height = minimumSize;
        this.lineSpacing = lineSpacing;
        setText(text);
    }

    public MultiLineTextCell(String text, Font font)
    {
        lineCount = -1;
        anchor = 20;
        lineHeight = UiStyle.lineHeight;
        lineSpacing = 4;
        this.font = font;
        // Line height follows the given font's metrics instead of the shared style value.
        lineHeight = font.getHeight();
        setText(text);
    }

    public MultiLineTextCell(String text, int mode, int minimumSize, String texts[], int flags)
    {
        lineCount = -1;
        anchor = 20;
        lineHeight = UiStyle.lineHeight;
        lineSpacing = 4;
        selectable = true;
        type = 31;
        index = 1;
        this.texts = texts;
        setText(text);
        // Caps the cell at two lines and ellipsizes the second; width was set by layout inside
        // setText.
        truncateLines(2, width);
    }

    public MultiLineTextCell(String text)
    {
        this(text, 0, false);
    }

    public MultiLineTextCell(String text, int indent)
    {
        this(text, indent, false);
    }

    public MultiLineTextCell(String text, int indent, boolean fitWidth)
    {
        lineCount = -1;
        anchor = 20;
        lineHeight = UiStyle.lineHeight;
        lineSpacing = 4;
        // The indent shifts only the first line in paint and is also passed to Utils.wrapText.
        this.indent = indent;
        this.fitWidth = fitWidth;
        setText(text);
    }

    public MultiLineTextCell(Font font, boolean flag)
    {
        lineCount = -1;
        anchor = 20;
        lineHeight = UiStyle.lineHeight;
        lineSpacing = 4;
        this.font = font;
        // The indent is twice this font's width of one character. No text is set here, so lines
        // stays null and paint draws no text until setText runs.
        indent = font.charWidth('\u74E3') << 1;
        if(font != UiStyle.normalFont)
            lineHeight = font.getHeight();
    }

    public final void paint(Graphics g, int x, int y)
    {
        // The repaint flag is cleared on every call, even when there are no lines to draw.
        dirty = false;
        g.setFont(font);
        if(lines != null && lines.length > 0)
        {
            // -1 means draw every line, so lineCount is filled in on first paint if layout never
            // set it.
            if(lineCount == -1)
                lineCount = lines.length;
            g.setColor(0);
            if(type == 39)
                g.setColor(0);
            // Colour precedence: black first, then textColor unless it is -1; the selection states
            // below can override it.
            if(textColor != -1)
                g.setColor(textColor);
            if(selectable)
                if(focused)
                {
                    // The focused fill is clipped to the cell, then the clip is reset to the full
                    // screen so that later drawing is not cut off.
                    g.setClip(x - 1, y, width + 1, height);
                    g.setColor(UiStyle.titleColor);
                    g.fillRect(x - 1, y, width + 1, height);
                    g.setClip(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
                    g.setColor(UiStyle.subtitleColor);
                    g.drawRect(x - 1, y, width + 1, height - 1);
                    g.setColor(UiStyle.lightTextColor);
                } else
                {
                    g.setColor(backColor);
                    g.fillRect(x - 1, y, width + 2, height);
                    g.setColor(UiStyle.accentColor);
                    if(textColor != -1)
                        g.setColor(textColor);
                }
            // 3 pixels of top padding, half of the 6 that layout adds to height.
            y += 3;
            if(centerVertically)
            {
                // Centres the text block in the cell height. With height 60, lineHeight 12,
                // lineSpacing 4 and two lines: (60 - 32 - 4) >> 1 = 12 pixels down.
                y += (height - (lineHeight + lineSpacing) * lineCount - lineSpacing) >> 1;
                // x becomes the screen centre, which matches the HCENTER anchor set by the
                // centring constructor.
                x = UiStyle.screenWidth >> 1;
            }
            if(font == UiStyle.smallFont)
                y++;
            // Unselectable cells skip lines that would fall off the top or bottom of the screen;
            // selectable ones always draw.
            if(selectable || y > 0 && y < UiStyle.screenHeight - lineHeight)
                g.drawString(lines[0], x + indent, y, anchor);
            for(int i = 1; i < lineCount; i++)
            {
                y += lineHeight + lineSpacing;
                if(selectable || y > 0 && y < UiStyle.screenHeight - lineHeight)
                    g.drawString(lines[i], x, y, anchor);
            }
        }
        if(highlightRanges != null)
        {
            // After the loop y sits on the last drawn row, so stepping back lineCount - 1 rows
            // recovers the first row.
            int drawY = y - (lineHeight + lineSpacing) * (lineCount - 1);
            int drawX = x;
            int rangesLength = highlightRanges.length;
            if(!newRow)
                drawX -= indent;
            // Entries are either (x, lineY, -1) for a whole match or (x, lineY, width, offset, length) for a part
            for(int i = 0; i < rangesLength; i++)
            {
                int hx = highlightRanges[i] + drawX;
                // A line offset of 0 marks an entry on the first line, which gets the indent back.
                if(highlightRanges[i + 1] == 0)
                    hx += indent;
                // -1 in the third slot marks a match that lies inside one line: highlightWidth
                // covers it and three ints are consumed.
                if(highlightRanges[i + 2] == -1)
                {
                    g.setColor(UiStyle.bgColor);
                    g.fillRect(hx, drawY + highlightRanges[i + 1], highlightWidth, lineHeight);
                    g.setColor(0xdf3847);
                    g.drawString(highlightText, hx, drawY + highlightRanges[i + 1], 20);
                    i += 2;
                    continue;
                }
                // One piece of a match split across lines: its stored width is filled and only its
                // substring of highlightText is redrawn, consuming five ints.
                g.setColor(UiStyle.bgColor);
                g.fillRect(hx, drawY + highlightRanges[i + 1], highlightRanges[i + 2], lineHeight);
                g.setColor(0xdf3847);
                g.drawSubstring(highlightText, highlightRanges[i + 3], highlightRanges[i + 4], hx, drawY + highlightRanges[i + 1], 20);
                i += 4;
            }
        }
    }

    public final void truncateLines(int maxLines, int maxWidth)
    {
        // Only shrinks. Example: with 5 lines and maxLines 2, lines[0] is kept, the second line
        // becomes the ellipsized join of lines[1] and lines[2], and later lines are dropped.
        if(maxLines < lineCount)
        {
            String newLines[] = new String[maxLines];
            for(int i = 0; i < maxLines - 1; i++)
                newLines[i] = lines[i];
            newLines[maxLines - 1] = Utils.ellipsize((new StringBuffer()).append(lines[maxLines - 1]).append(lines[maxLines]).toString(), maxWidth, font);
            lineCount = maxLines;
            lines = newLines;
            // Uses a fixed 3-pixel gap, not lineSpacing: two lines of height 12 give 24 + 3 + 6 =
            // 33.
            height = Math.max(lineCount * lineHeight + (lineCount - 1) * 3 + 6, 0);
        }
    }

    public final void setText(String text)
    {
        layout(text, false, -1, -1, true);
    }

    public final String layout(String text, boolean flag, int position, int minimumSize, boolean flag1)
    {
        if(text == null)
            text = "";
        text.length();
        width = UiStyle.screenWidth - 4 - 6;
        lines = Utils.wrapText(text, font, width, indent, flag, fitWidth);
        // If wrapping returns null, the previous lineCount is kept.
        if(lines != null)
            lineCount = lines.length;
        // The cell's pixel height. With 3 lines, lineHeight 12 and
        // lineSpacing 4: 36 + 8 + 6 = 50.
        if(!centerVertically)
            height = Math.max(lineCount * lineHeight + (lineCount - 1) * lineSpacing + 6, 0);
        // A centred cell keeps its preset height as a floor and only grows to fit lineCount full
        // rows.
        if(centerVertically && height < lineCount * (lineHeight + lineSpacing))
            height = lineCount * (lineHeight + lineSpacing);
        return null;
    }

    public final void setHighlight(String highlightText)
    {
        this.highlightText = highlightText;
        highlightWidth = font.stringWidth(highlightText);
        int highlightLength = highlightText.length();
        // currentLine and totalLength advance together; totalLength is the end index of
        // lines[currentLine] within fullText. Needs at least one laid-out line.
        int currentLine = 0;
        int totalLength = lines[0].length();
        StringBuffer buffer = new StringBuffer();
        for(int li = 0; li < lineCount; li++)
            buffer.append(lines[li]);
        String fullText = buffer.toString();
        Vector highlightData = new Vector();
        // The search runs over the joined lines, so a hit can cross a wrap point.
        int searchIdx = fullText.indexOf(highlightText);
        while(searchIdx != -1)
        {
            if(searchIdx + highlightLength > totalLength)
            {
                // The hit starts on this line and is split. Example: with lines "abcde" and
                // "fghij" and the text "def", searchIdx is 3 and totalLength is 5, so the first
                // piece is "de", placed after the width of "abc", with offset 0 and length 2.
                if(searchIdx <= totalLength)
                {
                    highlightData.addElement(new Integer(font.stringWidth(lines[currentLine].substring(0, lines[currentLine].length() - totalLength + searchIdx))));
                    highlightData.addElement(new Integer(currentLine * (lineHeight + 3)));
                    highlightData.addElement(new Integer(font.stringWidth(highlightText.substring(0, totalLength - searchIdx))));
                    highlightData.addElement(new Integer(0));
                    highlightData.addElement(new Integer(totalLength - searchIdx));
                    currentLine++;
                    // Lines fully inside the hit get x 0 and their whole width; the last line gets
                    // the rest. In the example totalLength becomes 10, which is not below 6, so
                    // the tail is "f" at offset 10 - 5 - 3 = 2 with length 6 - 10 + 5 = 1.
                    while(currentLine < lineCount)
                    {
                        if((totalLength += lines[currentLine].length()) < searchIdx + highlightLength)
                        {
                            highlightData.addElement(new Integer(0));
                            highlightData.addElement(new Integer(currentLine * (lineHeight + 3)));
                            highlightData.addElement(new Integer(font.stringWidth(lines[currentLine])));
                            highlightData.addElement(new Integer(totalLength - lines[currentLine].length() - searchIdx));
                            highlightData.addElement(new Integer(lines[currentLine].length()));
                            currentLine++;
                            continue;
                        }
                        highlightData.addElement(new Integer(0));
                        highlightData.addElement(new Integer(currentLine * (lineHeight + 3)));
                        highlightData.addElement(new Integer(font.stringWidth(highlightText.substring(totalLength - lines[currentLine].length() - searchIdx))));
                        highlightData.addElement(new Integer(totalLength - lines[currentLine].length() - searchIdx));
                        highlightData.addElement(new Integer((searchIdx + highlightLength) - totalLength + lines[currentLine].length()));
                        break;
                    }
                    // The next search starts one character on, so overlapping hits are found too.
                    searchIdx = fullText.indexOf(highlightText, searchIdx + 1);
                    continue;
                }
                // The hit starts on a later line: advance one line and test the same searchIdx
                // again without searching.
                currentLine++;
                totalLength += lines[currentLine].length();
                continue;
            }
            // The hit lies inside the current line: x is the width of the text before it. Example:
            // lines "ab" and "cd" with "b" give x equal to the width of "a" and y offset 0.
            highlightData.addElement(new Integer(font.stringWidth(lines[currentLine].substring(0, (searchIdx - totalLength) + lines[currentLine].length()))));
            highlightData.addElement(new Integer(currentLine * (lineHeight + 3)));
            highlightData.addElement(new Integer(-1));
            searchIdx = fullText.indexOf(highlightText, searchIdx + 1);
        }

        int size = highlightData.size();
        if(size > 0)
        {
            highlightRanges = new int[size];
            for(int i = 0; i < size; i++)
                highlightRanges[i] = ((Integer)highlightData.elementAt(i)).intValue();
            return;
        }
        // When nothing matches, highlightText and the ranges are reset to null.
        this.highlightText = null;
        highlightRanges = null;
    }

    public final void loadImages(int pageType, Hashtable cache)
    {
        if(selectable)
        {
            // One scaled image is shared by every selectable cell that uses this cache, under a
            // single key.
            icon = (Image)cache.get("MultiLineCell");
            if(icon == null)
            {
                try {
                    // The image is six line heights plus 5 pixels tall. If loading fails, icon
                    // stays null and nothing is cached, so a later call tries again.
                    icon = Utils.scaleImage(Image.createImage("/select_bar.png"), UiStyle.screenWidth, 6 * lineHeight + 3 + 2);
                    cache.put("MultiLineCell", icon);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Number of lines paint draws; it is -1 until the text is wrapped, and paint falls back to
     * lines.length.
     */
    private int lineCount;
    private String lines[];
    private boolean centerVertically;
    private int indent;
    private int anchor;
    private String highlightText;
    private int highlightWidth;
    /**
     * A flat list of 3-int and 5-int entries built by setHighlight; it is null when nothing
     * matched.
     */
    private int highlightRanges[];
    private int lineHeight;
    private boolean fitWidth;
    /**
     * Extra pixels between rows, used by paint and layout; height is recomputed only when layout
     * runs.
     */
    public int lineSpacing;
}
