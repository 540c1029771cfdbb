/*
 * A focusable one-line input box whose value lives in the caller's texts array at textIndex and is
 * edited in place. inputType picks the mode: 0 gives a numeric box clamped between 1 and maxValue,
 * 2 a box whose texts[0] is cut down to digits when the editor opens, and any other value plain
 * text. paint draws the box, keeps a numeric value in range and blinks its cursor. handleAction
 * types digits in numeric mode and, on action 5, calls openTarget, which hands the array to a
 * ContentRequest screen.
 */
package unnamed;

import com.huawei.mread.midlet.MReadMIDlet;

import javax.microedition.lcdui.Graphics;

public final class EditableItem extends UiComponent {
   /**
    * Passed to ContentRequest when the editor opens.
    */
   private int maxLimit = 20;
   public int mode = 0;
   private String title = "";
   /**
    * Upper bound for a numeric value; paint and handleAction both clamp to it.
    */
   private int maxValue = 0;
   /**
    * The slot's text at construction. Outside numeric mode it is drawn as a placeholder whenever
    * the slot is empty or holds this same text.
    */
   public String defaultValue;
   /**
    * Built on the first draw of a text wider than the screen allows and reused afterwards, since
    * nothing here resets it to null.
    */
   public String[] wrappedLines;
   private int visibleLines;
   private long blinkTime;
   /**
    * Zero until the first focused numeric paint and reset whenever the box is painted unfocused,
    * so replaceOnDigit is armed once per focus.
    */
   private int cursorPhase;
   /**
    * While set, the next digit replaces the value instead of being appended.
    */
   private boolean replaceOnDigit;
   private int textIndex;

   public EditableItem(String title, String[] texts, int textIndex, int width, int inputType, int maxLimit, int maxValue) {
      this.title = title;
      this.texts = texts;
      this.textIndex = textIndex;
      this.defaultValue = texts[textIndex];
      this.selectable = true;
      if(inputType == 0) {
         this.mode = 2;
         this.maxValue = maxValue;
      } else if(inputType == 2) {
         this.mode = 3;
      } else {
         this.mode = 0;
      }

      this.width = width;
      this.maxLimit = maxLimit;
      // The box height: one text line plus 3 px above and below it.
      this.height = UiStyle.lineHeight + 6;
   }

   public final void paint(Graphics graphics, int x, int y) {
      // Cleared on each paint. Focused numeric mode sets it again so that the blinking cursor
      // keeps being repainted.
      this.dirty = false;
      graphics.setFont(UiStyle.normalFont);
      if(this.focused) {
         graphics.setColor(13033721);
         graphics.fillRect(x, y, this.width, this.height);
         graphics.setColor(10724259);
      } else {
         this.cursorPhase = 0;
         this.replaceOnDigit = false;
         graphics.setColor(16777215);
         graphics.fillRect(x, y, this.width, this.height);
         graphics.setColor(10724259);
      }

      // The border starts 1 px left of x and is 1 px wider than the fill, and the clip below trims
      // text 1 px short of the right edge. The clip is reset to the full screen at the end.
      graphics.drawRect(x - 1, y, this.width + 1, this.height - 1);
      graphics.setColor(6579300);
      graphics.setClip(x, y, this.width - 1, this.height);
      String cursor = "";
      if(this.mode == 2) {
         if(this.focused) {
            if(this.cursorPhase == 0) {
               this.replaceOnDigit = true;
               this.cursorPhase = 1;
            }

            this.dirty = true;
            // the cursor blinks with a period of 800 ms
            if(this.blinkTime == 0L) {
               cursor = "|";
               this.blinkTime = System.currentTimeMillis();
            } else if(System.currentTimeMillis() - this.blinkTime > 800L) {
               this.blinkTime = System.currentTimeMillis();
            } else if(System.currentTimeMillis() - this.blinkTime > 400L) {
               cursor = "|";
            }
         }

         // An empty or blank value becomes "1", a value above maxValue becomes maxValue, and one
         // below 1 becomes "1". With maxValue 50, "75" is stored as "50". The corrected value is
         // written back into the shared array.
         boolean hasValue = this.texts[this.textIndex] != null && this.texts[this.textIndex].trim().length() > 0;
         if(hasValue) {
            if(Integer.parseInt(this.texts[this.textIndex]) > this.maxValue) {
               this.texts[this.textIndex] = Integer.toString(this.maxValue);
            } else if(Integer.parseInt(this.texts[this.textIndex]) < 1) {
               this.texts[this.textIndex] = Integer.toString(1);
            }
         } else {
            this.texts[this.textIndex] = Integer.toString(1);
         }

         // Anchor 17 is HCENTER|TOP and 20 is LEFT|TOP, so the cursor goes 1 px right of the
         // centred value. A width of 100 and a value width of 20 put it at x + 61.
         graphics.drawString(this.texts[this.textIndex], x + (this.width >> 1), y + 3, 17);
         graphics.drawString(cursor, 1 + (this.width + UiStyle.normalFont.stringWidth(this.texts[this.textIndex]) >> 1) + x, y + 3, 20);
      } else if(null != this.texts[this.textIndex] && this.texts[this.textIndex].replace('\u3000', ' ').trim().length() > 0) {
         // Entered text is drawn in black, while the default text keeps the colour set above.
         if(!this.texts[this.textIndex].equals(this.defaultValue)) {
            graphics.setColor(0);
         }

         this.drawText(graphics, x, y + 3, this.texts[this.textIndex]);
         // A value equal to the default is cleared after drawing, so the placeholder is shown but
         // never kept as the value.
         if(this.texts[this.textIndex].equals(this.defaultValue)) {
            this.texts[this.textIndex] = "";
         }
      } else {
         this.texts[this.textIndex] = "";
         this.drawText(graphics, x, y + 3, this.defaultValue);
      }

      graphics.setClip(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
   }

   private void drawText(Graphics graphics, int x, int y, String text) {
      // Text wider than the screen less 12 px is wrapped. visibleLines is (height - 6) /
      // lineHeight but at least 1, which gives 1 for the height set in the constructor. When lines
      // are left over, the last visible line is joined with the next one and ellipsized.
      if(UiStyle.normalFont.stringWidth(text) > UiStyle.screenWidth - 12) {
         if(null == this.wrappedLines) {
            this.wrappedLines = Utils.wrapText(text, UiStyle.normalFont, UiStyle.screenWidth - 12);
            this.visibleLines = Math.max((this.height - 6) / UiStyle.lineHeight, 1);
            int totalLines = this.wrappedLines.length;
            if(this.visibleLines < totalLines) {
               this.wrappedLines[this.visibleLines - 1] = Utils.ellipsize(new StringBuffer().append(this.wrappedLines[this.visibleLines - 1]).append(this.wrappedLines[this.visibleLines]).toString(), UiStyle.screenWidth - 12, UiStyle.normalFont);
            } else {
               this.visibleLines = totalLines;
            }
         }

         for(int line = 0; line < this.visibleLines; ++line) {
            graphics.drawString(this.wrappedLines[line], 1 + x, y + line * UiStyle.lineHeight, 20);
         }

      } else {
         graphics.drawString(text, 1 + x, y, 20);
      }
   }

   public final int openTarget(int pageType) {
      if(this.mode == 3) {
         // Mode 3 clears the text "请输入好友号码" and strips every non-digit from any other value, so
         // "12-34 5" becomes "12345". This always works on texts[0], not on textIndex.
         if("请输入好友号码".equals(this.texts[0])) {
            this.texts[0] = "";
         } else if(!"".equals(this.texts[0])) {
            StringBuffer digits = new StringBuffer();
            char[] chars = this.texts[0].toCharArray();

            for(int k = 0; k < chars.length; ++k) {
               // 48 to 57 are the characters '0' to '9'.
               if(chars[k] >= 48 && chars[k] <= 57) {
                  digits.append(chars[k]);
               }
            }

            this.texts[0] = digits.toString();
         }
      }

      if(this.mode == 2) {
         this.replaceOnDigit = true;
      }

      // After the editor screen is shown, pending requests for this page type are cancelled,
      // progress is reset and backArmed is cleared, and -101 is returned.
      MReadMIDlet.showScreen(new ContentRequest(this.title, this.texts, this.textIndex, this.maxLimit, this.mode, this));
      RequestQueue.cancelAt(pageType);
      Toast.resetProgress(false);
      GameCanvas.getInstance().backArmed = false;
      return -101;
   }

   public final int handleAction(int action, int pageType) {
      int digit = -1;
      // Actions 8 to 17 stand for the digits 0 to 9, and 5 opens the editor. Any other action
      // leaves digit at -1.
      switch(action) {
      case 8:
         digit = 0;
         break;
      case 9:
         digit = 1;
         break;
      case 10:
         digit = 2;
         break;
      case 11:
         digit = 3;
         break;
      case 12:
         digit = 4;
         break;
      case 13:
         digit = 5;
         break;
      case 14:
         digit = 6;
         break;
      case 15:
         digit = 7;
         break;
      case 16:
         digit = 8;
         break;
      case 17:
         digit = 9;
         break;
      case 5:
         return this.openTarget(pageType);
      }

      if(this.mode == 2 && digit != -1) {
         String value = this.texts[this.textIndex];
         // the first digit after focusing replaces the value instead of being appended
         if(this.replaceOnDigit || value.length() == 0 || "0".equals(value)) {
            value = String.valueOf(digit);
            if(action == 8) {
               value = "1";
            }

            if(this.replaceOnDigit) {
               this.replaceOnDigit = false;
            }
         } else {
            // Otherwise the digit is appended: "4" followed by 1 gives "41", which with maxValue
            // 30 is stored as "30".
            value = new StringBuffer().append(value).append(digit).toString();
         }

         int number = Integer.parseInt(value);
         if(number > this.maxValue) {
            value = String.valueOf(this.maxValue);
         }

         this.texts[this.textIndex] = value;
         // -102 marks a handled digit. Digits outside numeric mode and all other actions are
         // returned unchanged.
         return -102;
      } else {
         return action;
      }
   }

   public final String getTitle() {
      return this.title;
   }
}
