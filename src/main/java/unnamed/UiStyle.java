/*
 * Holds the app's shared look as statics: colour values, the screen size set through two setters,
 * fonts picked by pixel height and line metrics derived from normalFont. Static initializers run
 * in textual order, so the config read runs first, normalFont is created at its declaration, and
 * the second static block then measures it. screenWidth and screenHeight stay 0 until their
 * setters are called.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class UiStyle {
   public static int bgColor = 15987699;
   public static int dividerColor = 11382189;

   static {
      // Runs after bgColor and dividerColor are set but before the fields below. Its result is not
      // kept.
      Utils.getConfig("version");
   }

   public static int textColorNormal = 0;
   public static int textColorAlt = 0;
   public static int whiteColor = 16777215;
   public static int blackColor = 0;
   public static int lightTextColor = 16777215;
   public static int accentColor = 17043;
   public static int panelColor = 16777215;
   public static int borderColor = 11382189;
   public static int linkColor = 6463434;
   public static int hintColor = 13684944;
   public static int disabledColor = 0;
   public static int shadowColor = 3947580;
   public static int focusBorderColor = 11250603;
   public static int selectedBgColor = 14474460;
   public static int pressedColor = 13821423;
   /**
    * Copies the value when the class loads, so later changes to lightTextColor do not carry over.
    */
   public static int defaultTextColor = lightTextColor;
   public static int defaultAccentColor = accentColor;
   public static int titleColor = 7647204;
   public static int subtitleColor = 6594244;
   public static int progressBackColor = 0xFFFFFF, progressTextColor = 0x000000,
                     messageColor = 0x000000, selectorColor = 0x3C3C3C;
   public static int debugFlag = 0;
   public static int screenWidth;
   public static int screenHeight;
   public static final Font normalFont = createFont();
   public static final Font largeFont = Font.getFont(0, 0, 16);
   public static final Font smallFont;
   public static final int digitWidth;
   public static final int cjkCharWidth;
   public static final String[] presetTexts;
   public static final int lineHeight;
   public static final int itemHeight;
   public static final int rowHeight;

   private UiStyle() {
   }

   /**
    * Same rule as the bold font below, for plain style: small, then medium, with large as the
    * fallback.
    */
   public static Font createFont() {
      Font font;
      if((font = Font.getFont(0, 0, 8)).getHeight() < 14 && (font = Font.getFont(0, 0, 0)).getHeight() < 14) {
         font = Font.getFont(0, 0, 16);
      }

      return font;
   }

   public static void setScreenWidth(int width) {
      screenWidth = width;
   }

   public static void setScreenHeight(int height) {
      screenHeight = height;
   }

   static {
      // the first bold font, by growing size, that is at least 14 pixels high; else the large one
      Font font;
      if((font = Font.getFont(0, 1, 8)).getHeight() < 14 && (font = Font.getFont(0, 1, 0)).getHeight() < 14) {
         font = Font.getFont(0, 1, 16);
      }

      smallFont = font;
      // Width of a list number such as "9. ".
      digitWidth = normalFont.stringWidth("9. ");
      normalFont.stringWidth("[]");
      cjkCharWidth = normalFont.charWidth('\u74e3');
      presetTexts = new String[]{"1", "20", null, "6", "输入关键字"};
      lineHeight = normalFont.getHeight();
      // For a 16 px line, itemHeight is 27 and rowHeight is 25.
      itemHeight = lineHeight + 6 + 3 + 2;
      rowHeight = lineHeight + 6 + 3;
   }
}
