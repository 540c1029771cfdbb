/*
 * Static helpers for a MIDP client: font-based text wrapping and truncation, image frame cutting
 * and scaling, Base64 and MD5 coded by hand, lazy reading of a key:value config resource, and
 * small string and date formatters. buildSignature chains getConfig, md5 and base64Encode, and
 * getServerUrl and loadCachedValue try RmsStore first and fall back to getConfig. md5 drives
 * md5Update, md5Transform and md5Encode through static working arrays that every call resets and
 * reuses, so calls must not overlap. wrapText with recordLayout set hands its lines to
 * computeLineLayout, which appends to the shared lineOffsets, yOffset and charOffset across calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Utils {
    public static String cookie;
    /**
     * Set by setDateString. getMonthRange reads the year from characters 0 to 3 and the month from
     * characters 5 and 6, so a value that starts "YYYY-MM" is expected. Null or empty means the
     * device clock is used.
     */
    private static String dateString;
    /**
     * wrapText avoids starting a line with any of these: if a break would put one first on the
     * next line, the break moves left.
     */
    private static final char[] closingPunctuation;
    /**
     * wrapText avoids ending a line with any of these: if the character just before a break is one
     * of them, the break moves left.
     */
    private static final char[] openingPunctuation;
    private static String configPath;
    /**
     * Filled once, on the first getConfig call with a non-blank key, from the resource at
     * configPath. Later calls read only this table.
     */
    private static Hashtable configTable;
    /**
     * Entries appended by computeLineLayout, one int[2] per wrapped line: its y position and the
     * index of its first character, counted across every block recorded so far.
     */
    public static Vector lineOffsets;
    /**
     * Y position at which computeLineLayout places the first line of the next block.
     */
    public static int yOffset;
    /**
     * Length of the last line recorded. It is added to the running character index before the next
     * entry is stored.
     */
    public static int charOffset;
    private static final byte[] base64Alphabet;
    /**
     * Indexed by a 7-bit character code. Each character of base64Alphabet maps to its 6-bit
     * position and every other code maps to -1, which base64Decode uses to drop unknown
     * characters.
     */
    private static final byte[] base64DecodeTable;
    /**
     * Padding fed to md5Update after the message. It has 64 bytes, enough for the longest run that
     * md5 requests.
     */
    private static byte[] md5Padding;
    /**
     * Four chaining words. md5 resets them on every call and md5Transform adds each block's result
     * into them. Only their low 32 bits matter, because md5Encode and the step functions read just
     * those bits.
     */
    private static long[] md5State;
    /**
     * Message length in bits, with the low part in element 0 and the carry in element 1.
     */
    private static long[] md5Count;
    /**
     * Holds the bytes of an unfinished 64-byte block between md5Update calls.
     */
    private static byte[] md5Buffer;
    /**
     * md5 returns this very array, so each call overwrites the digest that an earlier caller still
     * holds.
     */
    private static byte[] md5Digest;
    
    /**
     * Returns the bytes from the first start marker through the end marker that follows it, both
     * markers included. It returns null when the data is null or empty, when either marker is
     * missing, or when they appear in the wrong order.
     */
    public static byte[] substringBetween(final byte[] data, final String startMarker, final String endMarker) {
        byte[] result = null;
        if (data != null && data.length > 0) {
            int i = -1;
            int j = -1;
            final char[] startChars = startMarker.toCharArray();
            final char[] endChars = endMarker.toCharArray();
            final int length = startChars.length;
            final int dataLength = data.length;
            int k = 0;
            // Finds the first start marker. If there is none, k runs to dataLength, so the end
            // search below does nothing and i stays -1.
            while (k < dataLength) {
                if (matchesAt(data, k, startChars)) {
                    i = k;
                    k += length;
                    break;
                }
                ++k;
            }
            // The end search begins just past the start marker, so the two markers cannot overlap.
            while (k + endChars.length <= dataLength) {
                if (matchesAt(data, k, endChars)) {
                    j = k;
                    break;
                }
                ++k;
            }
            // For data "a<b>x</b>", start "<b>" and end "</b>": i is 1, k becomes 4, j is 5, and
            // the copy holds 5-1+4 = 8 bytes, which is "<b>x</b>".
            if (i != -1 && j != -1 && j > i) {
                System.arraycopy(data, i, result = new byte[j - i + endChars.length], 0, j - i + endChars.length);
            }
        }
        return result;
    }
    
    /**
     * Overrides the clock as the reference month for getMonthRange. Pass null or "" to go back to
     * the clock.
     */
    public static void setDateString(final String dateString) {
        Utils.dateString = dateString;
    }
    
    /**
     * The result is 24-hour "HH:mm". For example, 9:05 in the evening gives "21:05".
     */
    public static String currentTime() {
        final Calendar instance = Calendar.getInstance(TimeZone.getDefault());
        final StringBuffer sb = new StringBuffer();
        sb.append(padTwoDigits(instance.get(Calendar.HOUR_OF_DAY)));
        sb.append(":");
        sb.append(padTwoDigits(instance.get(Calendar.MINUTE)));
        return sb.toString();
    }
    
    /**
     * Adds one leading zero below 10: 7 gives "07" and 12 gives "12". A negative value also gets
     * the zero prefix.
     */
    private static String padTwoDigits(final int i) {
        if (i < 10) {
            return new StringBuffer("0").append(i).toString();
        }
        return String.valueOf(i);
    }
    
    /**
     * Encodes only spaces and characters at or above 0x80. Any other ASCII character passes
     * through unchanged, including & = ? and %.
     */
    public static String urlEncode(final String s) {
        final StringBuffer sb = new StringBuffer();
        for (int length = s.length(), i = 0; i < length; ++i) {
            final char c;
            // The space test comes before the ASCII branch, because a space is also below 0x80 and
            // would otherwise be copied raw.
            if ((c = s.charAt(i)) == ' ') {
                sb.append("%20");
            }
            else if (c < '\u0080') {
                sb.append(c);
            }
            else {
                // A non-ASCII character becomes its UTF-8 bytes, each written as %XX: é gives
                // "%C3%A9". If getBytes throws, bytes stays empty and the character is dropped.
                final String value = String.valueOf(c);
                byte[] bytes = new byte[0];
                try {
                    bytes = value.getBytes("UTF-8");
                }
                catch (Exception ex) {}
                for (int j = 0; j < bytes.length; ++j) {
                    sb.append('%');
                    // Masking before the shift removes the sign extension of negative bytes. The
                    // byte 0xC3 gives index 12 ('C') and then index 3.
                    sb.append("0123456789ABCDEF".charAt((bytes[j] & 0xF0) >> 4));
                    sb.append("0123456789ABCDEF".charAt(bytes[j] & 0xF));
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Joins version, userId and clientkey with no separators, hashes the result with md5 and
     * Base64-encodes the digest. The 16 digest bytes always encode to 24 characters ending in
     * "==".
     */
    public static String buildSignature() {
        final String version = getConfig("version");
        final String userId = RmsStore.getInstance().getUser().userId;
        final StringBuffer sb = new StringBuffer(version);
        sb.append(userId);
        sb.append(getConfig("clientkey"));
        final byte[] md5 = md5(sb.toString());
        return new String(base64Encode(md5));
    }
    
    /**
     * A value stored in RMS under "ServerUrl" wins. The config file entry is used only when RMS
     * holds none.
     */
    public static String getServerUrl() {
        final byte[] value;
        if ((value = RmsStore.getInstance().get("ServerUrl", true)) == null) {
            return getConfig("ServerUrl");
        }
        return RmsStore.decodeString(value);
    }
    
    /**
     * Builds "version/width*height/base". Version 1.0 on a 240x320 screen gives
     * "1.0/240*320/base".
     */
    public static String getVersionString() {
        final StringBuffer sb = new StringBuffer(getConfig("version"));
        sb.append("/");
        sb.append(UiStyle.screenWidth);
        sb.append("*");
        sb.append(UiStyle.screenHeight);
        sb.append("/base");
        return sb.toString();
    }
    
    /**
     * True only if every pattern character equals the byte at that position. An empty pattern
     * returns false, and so does a pattern that runs past the end of the data. Bytes are signed,
     * so only pattern characters below 0x80 can ever match.
     */
    private static boolean matchesAt(final byte[] data, final int offset, final char[] pattern) {
        boolean matched = false;
        for (int i = 0; i < pattern.length; ++i) {
            if (offset + i >= data.length || data[offset + i] != pattern[i]) {
                matched = false;
                break;
            }
            matched = true;
        }
        return matched;
    }
    
    /**
     * Arguments are pattern, replacement, text. Each pass copies the text before the first match
     * plus the replacement, then drops everything through the match. Replaced text is therefore
     * never scanned again. The pattern must be non-empty, or the loop never advances.
     */
    private static String replaceAll(final String pattern, final String replacement, String text) {
        if (text == null) {
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        int index = 0;
        while ((index = text.indexOf(pattern)) != -1) {
            sb.append(new StringBuffer().append(text.substring(0, index)).append(replacement).toString());
            text = text.substring(index + pattern.length());
        }
        sb.append(text);
        return sb.toString();
    }
    
    public static String escapeHtml(final String s) {
        // The ampersand must be escaped first. Otherwise the ampersand that &lt; or &gt;
        // introduces would itself become &amp;lt;. Null input returns null.
        return replaceAll("\u00ae", "&reg;", replaceAll("\u00a9", "&copy;", replaceAll(">", "&gt;", replaceAll("<", "&lt;", replaceAll("&", "&amp;", s)))));
    }
    
    /**
     * Returns the first and last day, as yyyyMMdd, of the month that lies monthsBack months before
     * the reference month. For month 3 and monthsBack 1 the result is the year followed by "0201",
     * and the year followed by "0228", or "0229" in a leap year.
     */
    public static String[] getMonthRange(final int monthsBack) {
        int year;
        int month;
        final String dateString;
        if ((dateString = Utils.dateString) == null || dateString.equals("")) {
            final Calendar instance;
            year = (instance = Calendar.getInstance()).get(Calendar.YEAR);
            month = instance.get(Calendar.MONTH) + 1;
        }
        else {
            year = Integer.parseInt(dateString.substring(0, 4));
            month = Integer.parseInt(dateString.substring(5, 7));
        }
        // When monthsBack reaches back past January, the month wraps: month 2 with monthsBack 5
        // gives 2-5+12 = 9 of the previous year. Only one year is subtracted, so monthsBack from 0
        // to 12 always yields a month from 1 to 12.
        if (month > monthsBack) {
            month -= monthsBack;
        }
        else if (month <= monthsBack) {
            month = month - monthsBack + 12;
            --year;
        }
        final StringBuffer sb = new StringBuffer();
        final String[] array = new String[2];
        sb.append(year);
        sb.append(padTwoDigits(month));
        sb.append("01");
        array[0] = sb.toString();
        // Removes the "01" day so the yyyyMM prefix can be reused for the end date.
        sb.delete(sb.length() - 2, sb.length());
        int days = month == 4 || month == 6 || month == 9 || month == 11 ? 30 : 31;
        if (month == 2) {
            // Gregorian rule: years divisible by 400, or by 4 but not by 100, are leap years.
            if (year % 400 == 0 || (year % 4 == 0 && year % 100 != 0)) {
                days = 29;
            }
            else {
                days = 28;
            }
        }
        sb.append(days);
        array[1] = sb.toString();
        return array;
    }
    
    /**
     * Cuts frame frameIndex out of a strip of equal frames laid side by side. A 100-pixel-wide
     * strip of 3 frames gives 33-pixel frames, frame 2 starts at x 66, and the last pixel column
     * is never used. A null image gives null, and a frameCount of 0 throws ArithmeticException.
     */
    public static Image getImageFrame(final Image image, final int frameIndex, final int frameCount) {
        Image frame = null;
        if (image != null) {
            final int frameWidth = image.getWidth() / frameCount;
            frame = Image.createImage(image, frameWidth * frameIndex, 0, frameWidth, image.getHeight(), 0);
        }
        return frame;
    }
    
    /**
     * Nearest-neighbour resize that rounds to the closest source pixel, so the first and last
     * target pixels always map to the first and last source pixels. Works both up and down. Alpha
     * is carried over, and a null image gives null.
     */
    public static Image scaleImage(final Image image, final int targetWidth, final int targetHeight) {
        Image rgbImage = null;
        if (image != null) {
            final int width = image.getWidth();
            final int height = image.getHeight();
            final int[] rgbData = new int[targetWidth * targetHeight];
            final int[] srcData = new int[width * height];
            image.getRGB(srcData, 0, width, 0, 0, width, height);
            final int maxX = targetWidth - 1;
            final int maxY = targetHeight - 1;
            final int maxSrcX = width - 1;
            final int maxSrcY = height - 1;
            int y = 0;
            int rowStart = 0;
            while (y <= maxY) {
                int srcRowOffset;
                // A target one row high samples the middle source row, height/2. A one-column
                // target does the same below, so the division by a zero max is avoided.
                if (maxY == 0) {
                    srcRowOffset = (maxSrcY + 1 >> 1) * (maxSrcX + 1);
                }
                else {
                    // With 4 source rows (maxSrcY 3) and 3 target rows (maxY 2), y 1 gives 3/2 = 1
                    // with remainder 1. Since 1<<1 = 2 >= 2, it rounds up to source row 2.
                    int srcY = y * maxSrcY / maxY;
                    // round to the nearest source row
                    if (y * maxSrcY % maxY << 1 >= maxY) {
                        ++srcY;
                    }
                    srcRowOffset = srcY * (maxSrcX + 1);
                }
                for (int x = 0; x <= maxX; ++x) {
                    int srcX;
                    if (maxX == 0) {
                        srcX = maxSrcX + 1 >> 1;
                    }
                    else {
                        srcX = x * maxSrcX / maxX;
                        // round to the nearest source column
                        if (x * maxSrcX % maxX << 1 >= maxX) {
                            ++srcX;
                        }
                    }
                    // rowStart is y*targetWidth and srcRowOffset is srcY*width, so both arrays are
                    // indexed row by row.
                    rgbData[x + rowStart] = srcData[srcX + srcRowOffset];
                }
                ++y;
                rowStart += maxX + 1;
            }
            rgbImage = Image.createRGBImage(rgbData, maxX + 1, maxY + 1, true);
        }
        return rgbImage;
    }
    
    /**
     * Returns the value stored in RMS under key, but only if it parses as an int. Otherwise it
     * returns the config entry, which is also written back to RMS. If neither gives a value, it
     * returns "00000000".
     */
    public static String loadCachedValue(final String key) {
        boolean valid = false;
        String value = null;
        final byte[] stored;
        if ((stored = RmsStore.getInstance().get(key, true)) != null) {
            try {
                valid = true;
                value = new String(stored, "utf-8");
                try {
                    // Only the int check decides validity: "00012345" passes, while letters or a
                    // number beyond int range fail.
                    Integer.parseInt(value);
                }
                catch (NumberFormatException ex) {
                    valid = false;
                    ex.printStackTrace();
                }
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        // Short-circuit means getConfig runs only when the stored value is missing or invalid. The
        // assignment inside the test sets value to null when the config has no entry, so an
        // invalid stored string falls through to the default.
        if ((stored == null || !valid) && (value = getConfig(key)) != null) {
            try {
                RmsStore.getInstance().put(key, value.getBytes("utf-8"), true);
            }
            catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
        }
        if (value == null) {
            value = "00000000";
        }
        return value;
    }
    
    public static String[] wrapText(final String s, final Font font, final int width) {
        return wrapText(s, font, width, 0, false, false);
    }
    
    /**
     * indent narrows only the first line. Later lines get the full width.
     */
    public static String[] wrapText(final String s, final Font font, final int width, final int indent) {
        return wrapText(s, font, width, indent, false, false);
    }
    
    /**
     * Splits s into lines no wider than width as measured by font. The first line is indent
     * narrower. Runs of Latin letters and numbers are kept whole unless a run is wider than a
     * line, and breaks avoid splitting punctuation pairs. \r and \n force breaks. It returns null
     * for null or empty input.
     */
    public static String[] wrapText(final String s, final Font font, final int width, final int indent, final boolean recordLayout, final boolean keepEmptyLines) {
        if (s != null && s.compareTo("") != 0) {
            int wordLength = 0;
            int wordWidth = 0;
            final Vector vector = new Vector<String>();
            final char[] charArray = s.toCharArray();
            final StringBuffer sb = new StringBuffer();
            int lineWidth = 0;
            final int length = charArray.length;
            // estimated number of characters per line, based on a full-width character
            final int fullLineChars = width / font.charWidth('\u74e3');
            // A line with fewer characters than this is never measured, since every character is
            // taken to be no wider than the full-width reference character. This holds for the
            // first line only; after a break fullLineChars is used.
            int minLineChars = (width - indent) / font.charWidth('\u74e3');
            int lineStart = 0;
            int lineLimit = width - indent;
            int i = 0;
            while (i < length) {
                if (charArray[i] != '\r' && charArray[i] != '\n') {
                    if (charArray[i] >= '.' && charArray[i] <= 'z') {
                        // runs of Latin letters are kept together as one word
                        if (isLetter(charArray[i])) {
                            // Characters of a word are not appended yet. i jumps to the last
                            // character of the run, and wordWidth covers the whole run. The else
                            // branch below appends the pending characters once they fit.
                            ++wordLength;
                            if (i + 1 < length && isLetter(charArray[i + 1])) {
                                ++i;
                                continue;
                            }
                            wordWidth = font.charsWidth(charArray, i + 1 - wordLength, wordLength);
                        }
                        // numbers, including decimal points, are kept together as one word
                        if (isDigit(charArray[i]) || (i - 1 >= 0 && isDigit(charArray[i - 1]) && charArray[i] == '.')) {
                            ++wordLength;
                            // A dot joins a number only between digits, so "3.14" is one word of 4
                            // characters, while in "3." the dot ends the number.
                            if (i + 1 < length && (isDigit(charArray[i + 1]) || (isDigit(charArray[i]) && charArray[i + 1] == '.'))) {
                                ++i;
                                continue;
                            }
                            wordWidth = font.charsWidth(charArray, i + 1 - wordLength, wordLength);
                        }
                    }
                    // Measures the text from lineStart through i once the line is long enough for
                    // an overflow to be possible. lineWidth otherwise keeps 0 from the last break.
                    if (minLineChars <= i - lineStart + 1) {
                        lineWidth = font.charsWidth(charArray, lineStart, i - lineStart + 1);
                    }
                    if (lineWidth > lineLimit) {
                        // An overflow is handled in one of three ways: a word that fits on a fresh
                        // line moves there whole; a word wider than any line is split; otherwise
                        // the break point is searched for backwards.
                        if (wordLength != 0 && wordWidth <= lineLimit) {
                            // move the whole word to the next line
                            vector.addElement(sb.toString());
                            sb.delete(0, sb.length());
                            lineWidth = 0;
                            // Rewinds i to the first character of the word: a 5-letter word ending
                            // at i 20 restarts at 16, which becomes the next lineStart.
                            i -= wordLength - 1;
                            wordLength = 0;
                            wordWidth = 0;
                            lineStart = i;
                            lineLimit = width;
                            minLineChars = fullLineChars;
                            continue;
                        }
                        if (wordLength != 0 && wordWidth > lineLimit) {
                            // the word is wider than a line: fill the line with part of it
                            int charsWidth = font.charsWidth(charArray, lineStart, i - lineStart - wordLength + 1);
                            // Each step makes the measured prefix one word character longer and
                            // appends that character. When the prefix reaches the limit, the step
                            // is undone, so the rewind below restarts the next line at the first
                            // character left over.
                            while (wordLength > 1 && charsWidth < lineLimit) {
                                --wordLength;
                                charsWidth = font.charsWidth(charArray, lineStart, i - lineStart - wordLength + 1);
                                if (charsWidth >= lineLimit) {
                                    ++wordLength;
                                    break;
                                }
                                sb.append(charArray[i - wordLength]);
                            }
                            vector.addElement(sb.toString());
                            sb.delete(0, sb.length());
                            lineWidth = 0;
                            i -= wordLength - 1;
                            wordLength = 0;
                            wordWidth = 0;
                            lineStart = i;
                            lineLimit = width;
                            minLineChars = fullLineChars;
                            continue;
                        }
                        // step back so punctuation and words are not split across lines
                        final int breakIndex = i;
                        final String lineText = sb.toString();
                        // The break moves left while the character that would start the next line
                        // is closing punctuation, a letter, or a digit inside a number, or while
                        // the character before it is opening punctuation. Each step removes one
                        // character from the current line.
                        while (containsChar(charArray[i], Utils.closingPunctuation) || containsChar(charArray[i - 1], Utils.openingPunctuation) || isLetter(charArray[i]) || (isDigit(charArray[i]) && (isLetter(charArray[i - 1]) || isDigit(charArray[i - 1]) || isDecimalPoint(charArray, i - 1) || isDecimalPoint(charArray, i)))) {
                            --i;
                            if (sb.length() > 0) {
                                sb.deleteCharAt(sb.length() - 1);
                            }
                            // If backing up empties the line, there is no acceptable break point.
                            // The line as it stood is emitted and the break stays at the original
                            // index.
                            if (sb.length() == 0) {
                                vector.addElement(lineText);
                                i = breakIndex;
                                break;
                            }
                        }
                        // Character i has not been appended, so it becomes the first character of
                        // the next line, at lineStart.
                        if (sb.length() != 0) {
                            vector.addElement(sb.toString());
                        }
                        lineWidth = 0;
                        sb.delete(0, sb.length());
                        lineStart = i;
                        lineLimit = width;
                        minLineChars = fullLineChars;
                    }
                    else {
                        // Flushes the pending word characters before character i. With wordLength
                        // 3 this appends i-2 and i-1, resets the counters, and then appends i
                        // itself.
                        while (wordLength > 1) {
                            --wordLength;
                            sb.append(charArray[i - wordLength]);
                        }
                        if (wordLength == 1) {
                            wordLength = 0;
                            wordWidth = 0;
                        }
                        sb.append(charArray[i]);
                        ++i;
                    }
                }
                else {
                    // A line break closes the current line. Empty lines are kept only with
                    // keepEmptyLines, so with it set "\r\n" yields an extra empty line.
                    if (sb.length() != 0 || keepEmptyLines) {
                        vector.addElement(sb.toString());
                    }
                    lineWidth = 0;
                    sb.delete(0, sb.length());
                    ++i;
                    lineStart = i;
                    lineLimit = width;
                    minLineChars = fullLineChars;
                }
            }
            // Flushes the last line when the text does not end with a break.
            if (sb.length() != 0) {
                vector.addElement(sb.toString());
            }
            final String[] array = new String[vector.size()];
            vector.copyInto(array);
            // Appends to the shared layout state. It does not reset it.
            if (recordLayout) {
                computeLineLayout(array, font);
            }
            return array;
        }
        return null;
    }
    
    private static boolean isLetter(final char c) {
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
            return true;
        }
        return false;
    }
    
    private static boolean isDigit(final char c) {
        if (c >= '0' && c <= '9') {
            return true;
        }
        return false;
    }
    
    /**
     * True only for a dot with a digit on each side. A dot at either end of the array is never a
     * decimal point.
     */
    private static boolean isDecimalPoint(final char[] array, final int n) {
        if (n - 1 < 0 || n + 1 >= array.length) {
            return false;
        }
        if (array[n] == '.' && isDigit(array[n - 1]) && isDigit(array[n + 1])) {
            return true;
        }
        return false;
    }
    
    /**
     * Keeps line breaks: text is cut at a line break found in the scanned range.
     */
    public static String ellipsize(final String s, final int maxWidth, final Font font) {
        return ellipsize(s, maxWidth, font, false);
    }
    
    /**
     * Shortens text to fit maxWidth by cutting it and appending "...". If it already fits, the
     * original string comes back unchanged, even in singleLine mode, so its line breaks remain.
     * Null gives null.
     */
    public static String ellipsize(String text, final int maxWidth, final Font font, final boolean singleLine) {
        final String result = text;
        if (text != null) {
            if (singleLine) {
                text = text.replace('\r', ' ');
                text = text.replace('\n', ' ');
            }
            if (font.stringWidth(text) > maxWidth) {
                final int ellipsisWidth = font.stringWidth("...");
                // Starting guess of characters that surely fit, assuming none is wider than
                // UiStyle.cjkCharWidth. With maxWidth 100, an ellipsis 12 wide and a char width of
                // 12, the scan starts at 88/12 - 1 = 6.
                int end = Math.max((maxWidth - ellipsisWidth) / UiStyle.cjkCharWidth - 1, 0);
                for (int length = text.length(), j = end; j < length; ++j) {
                    // In multi-line mode a line break reached by the scan cuts the text there,
                    // with no ellipsis.
                    if (!singleLine && (text.charAt(j) == '\n' || text.charAt(j) == '\r')) {
                        return text.substring(0, j);
                    }
                    // Stops at j once the prefix through j, plus room for one more character as
                    // wide as j, would leave no space for the ellipsis. The text is cut before j.
                    if (font.substringWidth(text, 0, j + 1) > maxWidth - ellipsisWidth - font.substringWidth(text, j, 1)) {
                        end = j;
                        break;
                    }
                    end = j + 1;
                }
                // If the scan reaches the end without stopping, the original text is returned.
                if (end < text.length()) {
                    return new StringBuffer().append(text.substring(0, end)).append("...").toString();
                }
            }
        }
        return result;
    }
    
    private static boolean containsChar(final char c, final char[] array) {
        for (final char candidate : array) {
            if (c == candidate) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the trimmed value for key from the config resource, or null for a null or blank key
     * or an unknown key. The first qualifying call reads the resource into configTable.
     */
    public static String getConfig(final String key) {
        String value = null;
        if (key != null && key.trim().length() != 0) {
            if (Utils.configTable == null) {
                try {
                    // The leading slash makes the path absolute from the classpath root.
                    final InputStream resourceAsStream = "".getClass().getResourceAsStream(Utils.configPath);
                    final Hashtable table = new Hashtable();
                    final InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream, "UTF-8");
                    int read = 0;
                    final StringBuffer sb = new StringBuffer();
                    // one "key:value" entry per line; blank lines and lines starting with # are skipped
                    while (read != -1) {
                        sb.delete(0, sb.length());
                        // Reads one character at a time up to '\n' or the end of the stream. A
                        // trailing '\r' is removed by trim, and the last line is parsed even
                        // without a final newline.
                        while ((read = inputStreamReader.read()) != -1 && read != '\n') {
                            sb.append((char)read);
                        }
                        final String trim;
                        int index;
                        // Splits at the first colon, so values may contain colons. The key keeps
                        // any spaces before the colon: "a : b:c" stores key "a " with value "
                        // b:c", returned as "b:c".
                        if ((trim = sb.toString().trim()).length() != 0 && !trim.startsWith("#") && (index = trim.indexOf(':')) != -1) {
                            table.put(trim.substring(0, index), trim.substring(index + 1));
                        }
                    }
                    Utils.configTable = table;
                    resourceAsStream.close();
                }
                catch (Exception ex) {}
                final String clientKey = Utils.configTable.get("clientkey").toString();
                Utils.configTable.put("clientkey", clientKey);
            }
            if (Utils.configTable != null && (value = (String)Utils.configTable.get(key)) != null) {
                value = value.trim();
            }
        }
        return value;
    }
    
    /**
     * Returns the whole resource decoded as UTF-8, or null when the path is null or reading fails.
     * A missing resource gives a null stream, whose read throws and is caught.
     */
    public static String readResourceText(final String path) {
        String text = null;
        if (null != path) {
            final InputStream resourceAsStream = "".getClass().getResourceAsStream(path);
            try {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] data = new byte[1024];
                int read;
                while ((read = resourceAsStream.read(data)) != -1) {
                    out.write(data, 0, read);
                }
                // All bytes are collected before decoding, so a multi-byte UTF-8 character split
                // across two 1024-byte chunks still decodes correctly.
                text = new String(out.toByteArray(), "UTF-8");
            }
            catch (Exception ex) {}
            finally {
                if (resourceAsStream != null) {
                    try {
                        resourceAsStream.close();
                    }
                    catch (Exception ex) {}
                }
            }
        }
        return text;
    }
    
    /**
     * Output length is 4*ceil(n/3): 4 bytes give (1+1)<<2 = 8 characters and 6 bytes give 8. An
     * empty input gives an empty array.
     */
    public static byte[] base64Encode(final byte[] data) {
        final byte[] encoded = new byte[(data.length % 3 == 0) ? (data.length << 2) / 3 : (data.length / 3 + 1 << 2)];
        final int fullLength = data.length - data.length % 3;
        int i = 0;
        int out = 0;
        while (i < fullLength) {
            final int b0 = data[i] & 0xFF;
            final int b1 = data[i + 1] & 0xFF;
            final int b2 = data[i + 2] & 0xFF;
            // The three bytes form 24 bits, which are split into four 6-bit alphabet indices. The
            // & 0xFF above keeps negative bytes from adding sign bits.
            encoded[out] = Utils.base64Alphabet[b0 >>> 2 & 0x3F];
            encoded[out + 1] = Utils.base64Alphabet[(b0 << 4 | b1 >>> 4) & 0x3F];
            encoded[out + 2] = Utils.base64Alphabet[(b1 << 2 | b2 >>> 6) & 0x3F];
            encoded[out + 3] = Utils.base64Alphabet[b2 & 0x3F];
            i += 3;
            out += 4;
        }
        // A remainder of 1 byte gives two characters and "=="; a remainder of 2 gives three
        // characters and "=".
        switch (data.length % 3) {
            case 1: {
                final int b0 = data[data.length - 1] & 0xFF;
                final int c0 = b0 >>> 2 & 0x3F;
                // The low two bits of the byte move to the top of the second 6-bit group, and its
                // lower four bits are zero.
                final int c1 = b0 << 4 & 0x3F;
                encoded[encoded.length - 4] = Utils.base64Alphabet[c0];
                encoded[encoded.length - 3] = Utils.base64Alphabet[c1];
                encoded[encoded.length - 2] = '=';
                encoded[encoded.length - 1] = '=';
                break;
            }
            case 2: {
                final int b0 = data[data.length - 2] & 0xFF;
                final int b1 = data[data.length - 1] & 0xFF;
                final int c0 = b0 >>> 2 & 0x3F;
                final int c1 = (b0 << 4 | b1 >>> 4) & 0x3F;
                final int c2 = b1 << 2 & 0x3F;
                encoded[encoded.length - 4] = Utils.base64Alphabet[c0];
                encoded[encoded.length - 3] = Utils.base64Alphabet[c1];
                encoded[encoded.length - 2] = Utils.base64Alphabet[c2];
                encoded[encoded.length - 1] = '=';
                break;
            }
        }
        return encoded;
    }
    
    /**
     * Drops every character that is neither '=' nor in the alphabet, then decodes. The cleaned
     * input must hold at least one full 4-character group: shorter input makes the charAt calls
     * throw.
     */
    public static byte[] base64Decode(final String s) {
        final StringBuffer sb = new StringBuffer();
        for (int length = s.length(), i = 0; i < length; ++i) {
            final byte c;
            boolean valid;
            if ((c = (byte)s.charAt(i)) == '=') {
                valid = true;
            }
            else if (c < 0 || c >= 128) {
                valid = false;
            }
            else if (Utils.base64DecodeTable[c] == -1) {
                valid = false;
            }
            else {
                valid = true;
            }
            if (valid) {
                sb.append(s.charAt(i));
            }
        }
        final String clean = sb.toString();
        byte[] decoded;
        // The size comes from the padding: 8 cleaned characters ending in a single '=' give
        // (8/4-1)*3+2 = 5 bytes.
        if (clean.charAt(clean.length() - 2) == '=') {
            decoded = new byte[(clean.length() / 4 - 1) * 3 + 1];
        }
        else if (clean.charAt(clean.length() - 1) == '=') {
            decoded = new byte[(clean.length() / 4 - 1) * 3 + 2];
        }
        else {
            decoded = new byte[clean.length() / 4 * 3];
        }
        int in = 0;
        int out = 0;
        // Decodes every group but the last. The last group is always handled below, whether padded
        // or not, which is why the test is < and not <=.
        while (in < clean.length() - 4) {
            final byte v0 = Utils.base64DecodeTable[clean.charAt(in)];
            final byte v1 = Utils.base64DecodeTable[clean.charAt(in + 1)];
            final byte v2 = Utils.base64DecodeTable[clean.charAt(in + 2)];
            final byte v3 = Utils.base64DecodeTable[clean.charAt(in + 3)];
            // Joins v0's 6 bits with v1's top 2 bits, and so on. The byte casts drop the bits
            // shifted above 8.
            decoded[out] = (byte)(v0 << 2 | v1 >> 4);
            decoded[out + 1] = (byte)(v1 << 4 | v2 >> 2);
            decoded[out + 2] = (byte)(v2 << 6 | v3);
            in += 4;
            out += 3;
        }
        if (clean.charAt(clean.length() - 2) == '=') {
            final byte v0 = Utils.base64DecodeTable[clean.charAt(clean.length() - 4)];
            final byte v1 = Utils.base64DecodeTable[clean.charAt(clean.length() - 3)];
            decoded[decoded.length - 1] = (byte)(v0 << 2 | v1 >> 4);
        }
        else if (clean.charAt(clean.length() - 1) == '=') {
            final byte v0 = Utils.base64DecodeTable[clean.charAt(clean.length() - 4)];
            final byte v1 = Utils.base64DecodeTable[clean.charAt(clean.length() - 3)];
            final byte v2 = Utils.base64DecodeTable[clean.charAt(clean.length() - 2)];
            decoded[decoded.length - 2] = (byte)(v0 << 2 | v1 >> 4);
            decoded[decoded.length - 1] = (byte)(v1 << 4 | v2 >> 2);
        }
        else {
            final byte v0 = Utils.base64DecodeTable[clean.charAt(clean.length() - 4)];
            final byte v1 = Utils.base64DecodeTable[clean.charAt(clean.length() - 3)];
            final byte v2 = Utils.base64DecodeTable[clean.charAt(clean.length() - 2)];
            final byte v3 = Utils.base64DecodeTable[clean.charAt(clean.length() - 1)];
            decoded[decoded.length - 3] = (byte)(v0 << 2 | v1 >> 4);
            decoded[decoded.length - 2] = (byte)(v1 << 4 | v2 >> 2);
            decoded[decoded.length - 1] = (byte)(v2 << 6 | v3);
        }
        return decoded;
    }
    
    /**
     * Resets the working state, hashes the string's bytes, pads, appends the bit length and
     * returns the 16-byte digest held in md5Digest.
     */
    public static byte[] md5(final String s) {
        Utils.md5Count[0] = 0L;
        Utils.md5Count[1] = 0L;
        Utils.md5State[0] = 1732584193L;
        Utils.md5State[1] = 4023233417L;
        Utils.md5State[2] = 2562383102L;
        Utils.md5State[3] = 271733878L;
        // getBytes() uses the platform default encoding, so non-ASCII input can hash differently
        // on other devices.
        final byte[] input = s.getBytes();
        md5Update(input, input.length);
        final byte[] bits = new byte[8];
        // The length is captured before padding, because the padding itself goes through md5Update
        // and would increase md5Count.
        md5Encode(bits, Utils.md5Count, 8);
        // Bytes already in the current block. The padding brings the total to 56 mod 64: 3 bytes
        // need 53 more, while 60 bytes need 60 and spill into a second block.
        final int index = (int)(Utils.md5Count[0] >>> 3) & 0x3F;
        md5Update(Utils.md5Padding, (index < 56) ? (56 - index) : (120 - index));
        md5Update(bits, 8);
        // Writes the four state words little-endian into the shared digest array.
        md5Encode(Utils.md5Digest, Utils.md5State, 16);
        return Utils.md5Digest;
    }
    
    /**
     * Returns b + rotl32(a + F + x + t, s), where F takes c's bit wherever b has a 1 and d's bit
     * elsewhere. The sum is cast to int so the rotation works on 32 bits. The long result can
     * carry higher bits, which later casts and md5Encode ignore.
     */
    private static long md5StepF(final long a, final long b, final long c, final long d, final long x, final long s, final long t) {
        return b + ((int)(a + ((b & c | ~b & d) + x + t)) << (int)s | (int)(a + ((b & c | ~b & d) + x + t)) >>> (int)(32L - s));
    }
    
    /**
     * Same step shape, with a function that takes b's bit where d has a 1 and c's bit elsewhere.
     */
    private static long md5StepG(final long a, final long b, final long c, final long d, final long x, final long s, final long t) {
        return b + ((int)(a + ((b & d | c & ~d) + x + t)) << (int)s | (int)(a + ((b & d | c & ~d) + x + t)) >>> (int)(32L - s));
    }
    
    /**
     * Same step shape, with the bitwise parity of b, c and d.
     */
    private static long md5StepH(final long a, final long b, final long c, final long d, final long x, final long s, final long t) {
        return b + ((int)(a + (b ^ c ^ d) + x + t) << (int)s | (int)(a + (b ^ c ^ d) + x + t) >>> (int)(32L - s));
    }
    
    /**
     * Same step shape, with c ^ (b | ~d).
     */
    private static long md5StepI(final long a, final long b, final long c, final long d, final long x, final long s, final long t) {
        return b + ((int)(a + (c ^ (b | ~d)) + x + t) << (int)s | (int)(a + (c ^ (b | ~d)) + x + t) >>> (int)(32L - s));
    }
    
    /**
     * Feeds input into the hash, block by block. With 10 bytes buffered and 100 bytes of input, 54
     * bytes complete the buffer, which is transformed; 54+63 is not below 100, so the remaining 46
     * bytes are buffered at index 0.
     */
    private static void md5Update(final byte[] input, final int length) {
        final byte[] block = new byte[64];
        int index = (int)(Utils.md5Count[0] >>> 3) & 0x3F;
        // Adds the length in bits and carries into the high word when the low word wraps.
        if ((Utils.md5Count[0] += length << 3) < length << 3) {
            ++Utils.md5Count[1];
        }
        Utils.md5Count[1] += length >>> 29;
        final int partLength = 64 - index;
        int offset;
        if (length >= partLength) {
            copyBytes(Utils.md5Buffer, input, index, 0, partLength);
            md5Transform(Utils.md5Buffer);
            for (offset = partLength; offset + 63 < length; offset += 64) {
                copyBytes(block, input, 0, offset, 64);
                md5Transform(block);
            }
            index = 0;
        }
        else {
            offset = 0;
        }
        copyBytes(Utils.md5Buffer, input, index, offset, length - offset);
    }
    
    /**
     * Argument order is dest, src, destOffset, srcOffset, count, which differs from
     * System.arraycopy.
     */
    private static void copyBytes(final byte[] dest, final byte[] src, final int destOffset, final int srcOffset, final int count) {
        for (int i = 0; i < count; ++i) {
            dest[destOffset + i] = src[srcOffset + i];
        }
    }
    
    /**
     * Runs four rounds of 16 steps over one 64-byte block. Each step's output takes the place of
     * one of a, b, c, d in the next step. The results are then added into md5State.
     */
    private static void md5Transform(final byte[] block) {
        final long a0 = Utils.md5State[0];
        final long b0 = Utils.md5State[1];
        final long c0 = Utils.md5State[2];
        final long d0 = Utils.md5State[3];
        final long[] x = new long[16];
        int w = 0;
        for (int i = 0; i < 64; i += 4, ++w) {
            // Builds each word little-endian. unsignedByte stops negative bytes from filling the
            // upper bits with ones.
            x[w] = (unsignedByte(block[i]) | unsignedByte(block[i + 1]) << 8 | unsignedByte(block[i + 2]) << 16 | unsignedByte(block[i + 3]) << 24);
        }
        final long a1 = md5StepF(a0, b0, c0, d0, x[0], 7L, 3614090360L);
        final long d1 = md5StepF(d0, a1, b0, c0, x[1], 12L, 3905402710L);
        final long c1 = md5StepF(c0, d1, a1, b0, x[2], 17L, 606105819L);
        final long b1 = md5StepF(b0, c1, d1, a1, x[3], 22L, 3250441966L);
        final long a2 = md5StepF(a1, b1, c1, d1, x[4], 7L, 4118548399L);
        final long d2 = md5StepF(d1, a2, b1, c1, x[5], 12L, 1200080426L);
        final long c2 = md5StepF(c1, d2, a2, b1, x[6], 17L, 2821735955L);
        final long b2 = md5StepF(b1, c2, d2, a2, x[7], 22L, 4249261313L);
        final long a3 = md5StepF(a2, b2, c2, d2, x[8], 7L, 1770035416L);
        final long d3 = md5StepF(d2, a3, b2, c2, x[9], 12L, 2336552879L);
        final long c3 = md5StepF(c2, d3, a3, b2, x[10], 17L, 4294925233L);
        final long b3 = md5StepF(b2, c3, d3, a3, x[11], 22L, 2304563134L);
        final long a4 = md5StepF(a3, b3, c3, d3, x[12], 7L, 1804603682L);
        final long d4 = md5StepF(d3, a4, b3, c3, x[13], 12L, 4254626195L);
        final long c4 = md5StepF(c3, d4, a4, b3, x[14], 17L, 2792965006L);
        final long b4 = md5StepF(b3, c4, d4, a4, x[15], 22L, 1236535329L);
        final long a5 = md5StepG(a4, b4, c4, d4, x[1], 5L, 4129170786L);
        final long d5 = md5StepG(d4, a5, b4, c4, x[6], 9L, 3225465664L);
        final long c5 = md5StepG(c4, d5, a5, b4, x[11], 14L, 643717713L);
        final long b5 = md5StepG(b4, c5, d5, a5, x[0], 20L, 3921069994L);
        final long a6 = md5StepG(a5, b5, c5, d5, x[5], 5L, 3593408605L);
        final long d6 = md5StepG(d5, a6, b5, c5, x[10], 9L, 38016083L);
        final long c6 = md5StepG(c5, d6, a6, b5, x[15], 14L, 3634488961L);
        final long b6 = md5StepG(b5, c6, d6, a6, x[4], 20L, 3889429448L);
        final long a7 = md5StepG(a6, b6, c6, d6, x[9], 5L, 568446438L);
        final long d7 = md5StepG(d6, a7, b6, c6, x[14], 9L, 3275163606L);
        final long c7 = md5StepG(c6, d7, a7, b6, x[3], 14L, 4107603335L);
        final long b7 = md5StepG(b6, c7, d7, a7, x[8], 20L, 1163531501L);
        final long a8 = md5StepG(a7, b7, c7, d7, x[13], 5L, 2850285829L);
        final long d8 = md5StepG(d7, a8, b7, c7, x[2], 9L, 4243563512L);
        final long c8 = md5StepG(c7, d8, a8, b7, x[7], 14L, 1735328473L);
        final long b8 = md5StepG(b7, c8, d8, a8, x[12], 20L, 2368359562L);
        final long a9 = md5StepH(a8, b8, c8, d8, x[5], 4L, 4294588738L);
        final long d9 = md5StepH(d8, a9, b8, c8, x[8], 11L, 2272392833L);
        final long c9 = md5StepH(c8, d9, a9, b8, x[11], 16L, 1839030562L);
        final long b9 = md5StepH(b8, c9, d9, a9, x[14], 23L, 4259657740L);
        final long a10 = md5StepH(a9, b9, c9, d9, x[1], 4L, 2763975236L);
        final long d10 = md5StepH(d9, a10, b9, c9, x[4], 11L, 1272893353L);
        final long c10 = md5StepH(c9, d10, a10, b9, x[7], 16L, 4139469664L);
        final long b10 = md5StepH(b9, c10, d10, a10, x[10], 23L, 3200236656L);
        final long a11 = md5StepH(a10, b10, c10, d10, x[13], 4L, 681279174L);
        final long d11 = md5StepH(d10, a11, b10, c10, x[0], 11L, 3936430074L);
        final long c11 = md5StepH(c10, d11, a11, b10, x[3], 16L, 3572445317L);
        final long b11 = md5StepH(b10, c11, d11, a11, x[6], 23L, 76029189L);
        final long a12 = md5StepH(a11, b11, c11, d11, x[9], 4L, 3654602809L);
        final long d12 = md5StepH(d11, a12, b11, c11, x[12], 11L, 3873151461L);
        final long c12 = md5StepH(c11, d12, a12, b11, x[15], 16L, 530742520L);
        final long b12 = md5StepH(b11, c12, d12, a12, x[2], 23L, 3299628645L);
        final long a13 = md5StepI(a12, b12, c12, d12, x[0], 6L, 4096336452L);
        final long d13 = md5StepI(d12, a13, b12, c12, x[7], 10L, 1126891415L);
        final long c13 = md5StepI(c12, d13, a13, b12, x[14], 15L, 2878612391L);
        final long b13 = md5StepI(b12, c13, d13, a13, x[5], 21L, 4237533241L);
        final long a14 = md5StepI(a13, b13, c13, d13, x[12], 6L, 1700485571L);
        final long d14 = md5StepI(d13, a14, b13, c13, x[3], 10L, 2399980690L);
        final long c14 = md5StepI(c13, d14, a14, b13, x[10], 15L, 4293915773L);
        final long b14 = md5StepI(b13, c14, d14, a14, x[1], 21L, 2240044497L);
        final long a15 = md5StepI(a14, b14, c14, d14, x[8], 6L, 1873313359L);
        final long d15 = md5StepI(d14, a15, b14, c14, x[15], 10L, 4264355552L);
        final long c15 = md5StepI(c14, d15, a15, b14, x[6], 15L, 2734768916L);
        final long b15 = md5StepI(b14, c15, d15, a15, x[13], 21L, 1309151649L);
        final long a16 = md5StepI(a15, b15, c15, d15, x[4], 6L, 4149444226L);
        final long d16 = md5StepI(d15, a16, b15, c15, x[11], 10L, 3174756917L);
        final long c16 = md5StepI(c15, d16, a16, b15, x[2], 15L, 718787259L);
        final long b16 = md5StepI(b15, c16, d16, a16, x[9], 21L, 3951481745L);
        Utils.md5State[0] += a16;
        Utils.md5State[1] += b16;
        Utils.md5State[2] += c16;
        Utils.md5State[3] += d16;
    }
    
    /**
     * Writes the low 32 bits of each input word, little-endian, four bytes at a time. length must
     * be a multiple of 4: 8 bytes of md5Count give the 64-bit bit length with the low word first.
     */
    private static void md5Encode(final byte[] output, final long[] input, final int length) {
        int j = 0;
        int i = 0;
        while (i < length) {
            output[i] = (byte)(input[j] & 0xFFL);
            output[i + 1] = (byte)(input[j] >>> 8 & 0xFFL);
            output[i + 2] = (byte)(input[j] >>> 16 & 0xFFL);
            output[i + 3] = (byte)(input[j] >>> 24 & 0xFFL);
            ++j;
            i += 4;
        }
    }
    
    /**
     * Maps a signed byte to 0..255: -1 gives 255.
     */
    private static long unsignedByte(final byte b) {
        if (b < 0) {
            return 255L & b;
        }
        return b;
    }
    
    /**
     * Records, for each line, its y position and the index of its first character. For yOffset 0,
     * height 16, charOffset 0 and lines "ab" and "cde", it adds {0,0} and {19,2} and leaves
     * yOffset 42 and charOffset 3.
     */
    private static void computeLineLayout(final String[] lines, final Font font) {
        final int length = lines.length;
        int y = 0;
        int charIndex = 0;
        if (Utils.lineOffsets == null) {
            Utils.lineOffsets = new Vector<int[]>();
        }
        else {
            // Continues from the last entry, so the character index runs on across blocks: the
            // next block's first index is 2+3 = 5.
            charIndex = ((int[])Utils.lineOffsets.elementAt(Utils.lineOffsets.size() - 1))[1];
        }
        int height = font.getHeight();
        // The normal font uses UiStyle.lineHeight in place of its own height.
        if (font == UiStyle.normalFont) {
            height = UiStyle.lineHeight;
        }
        for (int j = 0; j < length; ++j) {
            y = Utils.yOffset + (height + 3) * j;
            charIndex += Utils.charOffset;
            Utils.charOffset = lines[j].length();
            final int[] entry;
            (entry = new int[2])[0] = y;
            entry[1] = charIndex;
            Utils.lineOffsets.addElement(entry);
        }
        // The next block starts one line height and 3 pixels after its last line, plus 4 more
        // pixels of gap.
        Utils.yOffset = y + height + 3 + 4;
    }
    
    static {
        closingPunctuation = new char[] { ',', '\uff0c', '.', '\u3002', '!', '\uff01', '?', '\uff1f', '\u3001', '\u2026', '\u201d', '\"', '\u300b', ':', '\uff1a', ')', '\uff09', '\'', '\u2019', '\u2018', ';', '\uff1b' };
        openingPunctuation = new char[] { '\u201c', '\u300a', '\"', '\uff08', '(' };
        Utils.configPath = "/system.txt";
        // Sixty-four entries. An entry's position is the 6-bit value it encodes.
        base64Alphabet = new byte[] { 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 43, 47 };
        base64DecodeTable = new byte[128];
        // Codes outside the alphabet keep -1, which base64Decode uses to drop them.
        for (int i = 0; i < 128; ++i) {
            Utils.base64DecodeTable[i] = -1;
        }
        for (int j = 65; j <= 90; ++j) {
            Utils.base64DecodeTable[j] = (byte)(j - 65);
        }
        for (int k = 97; k <= 122; ++k) {
            Utils.base64DecodeTable[k] = (byte)(k - 97 + 26);
        }
        for (int l = 48; l <= 57; ++l) {
            Utils.base64DecodeTable[l] = (byte)(l - 48 + 52);
        }
        Utils.base64DecodeTable[43] = 62;
        Utils.base64DecodeTable[47] = 63;
        // The first byte has only its high bit set, and all 63 that follow are zero.
        Utils.md5Padding = new byte[] { -128,
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0 };
        Utils.md5State = new long[4];
        Utils.md5Count = new long[2];
        Utils.md5Buffer = new byte[64];
        Utils.md5Digest = new byte[16];
    }
}
