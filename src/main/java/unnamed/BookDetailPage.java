/*
 * Shows one book's chapter list, page by page, and builds its rows from the server's XML reply.
 * The constructor fixes the catalog, page and block ids. onStatus reads the book name, content id,
 * start and type from params. With status -10 it may patch the "最近阅读:" and "最新章节:" rows and sends
 * no request; for any other status it requests "getChapterList". Each start tag goes to
 * parseXmlElement, which keeps chapterId, chapterName and volumeName across tags until an
 * updateTime, type or position tag turns them into a row through fillHeaderItem; handleTag closes
 * the latest section. onEnd builds the options menu, and handleAction gathers the latest chapter's
 * data for action 7.
 */
package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BookDetailPage extends BasePage implements CommandHook {
   /**
    * Set from a LastestChapter start tag until handleTag sees its end tag. While it is set, volume
    * names are held in volumeName rather than added as rows.
    */
   private boolean inLatestSection;
   /**
    * Once set, it is never cleared here, so handleAction searches for the latest label only after
    * a latest section has been parsed.
    */
   private boolean hasLatestSection;
   /**
    * Scratch reference to the row being built. parseXmlElement, onStatus and onEnd each reassign
    * it, and fillHeaderItem writes into whatever it points to at the time of the call.
    */
   private MenuItem headerItem;
   private String contentId;
   private String chapterId;
   private String bookName;
   private String contentType;
   /**
    * chapterName, chapterId and volumeName carry over from earlier tags until a row-building tag
    * reads them, so a reply that omits one repeats the previous value.
    */
   private String chapterName;
   /**
    * Only assigned, never cleared, so after one latest section every later updateTime row is
    * prefixed with this volume name.
    */
   private String volumeName;
   private String pageStart;
   private String pageId;
   private String blockId;
   private String catalogId;

   public BookDetailPage(int type, int protocol, String[] args) {
      super(type, protocol, args);
      this.menu.commandHook = this;
      // Page size 30 matches the "30" count given to the refresh item in onEnd.
      this.pageSize = 30;
      // Indices 3, 5 and 6 are read, so args longer than two must hold at least seven entries.
      // Null ids fall back to "-99", and a null block id falls back to "-1".
      if(args.length > 2) {
         this.catalogId = args[3];
         this.pageId = args[5];
         this.blockId = args[6];
         if(this.catalogId == null) {
            this.catalogId = "-99";
         }

         if(this.pageId == null) {
            this.pageId = "-99";
         }

         if(this.blockId == null) {
            this.blockId = "-1";
         }
      }

   }

   /**
    * The params layout used here is 0 page start, 2 book name, 4 content id and 8 content type.
    * Entries 3, 5, 6, 7 and 9 to 13 are read only when params is longer than 13.
    */
   public final void onStatus(int status) {
      // A shorter params, such as the settings page hands back, leaves the list as it is.
      if(this.params != null && this.params.length > 8) {
         this.pageStart = this.params[0];
         this.contentId = this.params[4];
         this.bookName = this.params[2];
         this.contentType = this.params[8];
         if(this.pageStart == null) {
            // The default start is also written back into params, so the array and pageStart
            // agree.
            this.params[0] = "1";
            this.pageStart = "1";
         }

         // With status -10 the page only patches its bookmark rows, and no chapter list request is
         // sent below for that status.
         if(this.params.length > 13 && status == -10) {
            this.pageStart = this.params[7];
            MenuItem firstItem = (MenuItem)this.menu.getItems().firstElement();
            // Ordered to match fillHeaderItem's slots: book, catalog, content, chapter, page id,
            // block id and page start, then params 11 and 12 in slots 7 and 8.
            String[] bookmarkTexts = new String[]{this.params[2], this.params[3], this.params[4], this.params[9], this.params[5], this.params[6], this.params[7], this.params[11], this.params[12]};
            if("1".equals(this.pageStart)) {
               // A null params[13] also refreshes the latest chapter. The label's texts get
               // params[10], and the row after it takes chapter id params[9] and text params[10]
               // only when its stored id differs.
               if(this.params[13] == null) {
                  for(int k = this.menu.getItems().size() - 1; k >= 0; --k) {
                     UiComponent item;
                     // This relies on the "最新章节:" label being followed directly by its chapter
                     // item, as parseXmlElement adds them.
                     if((item = (UiComponent)this.menu.getItems().elementAt(k)) instanceof MenuItem && "最新章节:".equals(((MenuItem)item).text)) {
                        item.texts = new String[]{this.params[10]};
                        MenuItem next;
                        if(!(next = (MenuItem)this.menu.getItems().elementAt(k + 1)).texts[3].equals(this.params[9])) {
                           next.texts[3] = this.params[9];
                           next.setText(this.params[10]);
                        }
                        break;
                     }
                  }
               }

               // Same rule as fillHeaderItem: index 0 for content type "1", else 10.
               int itemIndex = 0;
               if(!"1".equals(this.contentType)) {
                  itemIndex = 10;
               }

               // An existing bookmark label at index 0 means its row sits at index 1 and is
               // updated in place. Otherwise a label and a row are inserted at the top.
               if("最近阅读:".equals(firstItem.getText())) {
                  ((MenuItem)this.menu.getItems().elementAt(1)).setText(this.params[10]);
                  ((MenuItem)this.menu.getItems().elementAt(1)).texts = bookmarkTexts;
               } else {
                  this.menu.insertItem(new MenuItem("最近阅读:"), 0);
                  this.headerItem = new MenuItem(this.params[10], 39, itemIndex, bookmarkTexts, 0);
                  // The row starts 6 px right of the label's text so that it shares the label's
                  // line, as newRow is false. For a 240 px screen and a 60 px label, the width is
                  // 240 - 4 - 60 - 9 = 167.
                  this.headerItem.left = 6 + UiStyle.normalFont.stringWidth("最近阅读:");
                  this.headerItem.width = UiStyle.screenWidth - 4 - UiStyle.normalFont.stringWidth("最近阅读:") - 9;
                  this.headerItem.newRow = false;
                  this.headerItem.scrolling = true;
                  this.menu.insertItem(this.headerItem, 1);
                  // The offset is the row height plus 3 px, negated, because the row sits beside
                  // the label and takes no line of its own.
                  this.menu.shiftItems(1, -this.headerItem.height - 3);
                  // Two items were inserted ahead of the selection, so moving it by 2 keeps the
                  // same item selected.
                  this.menu.selectIndex(this.menu.selectedIndex + 2, true);
               }
            }
         }

         // When the top page is of type 39 and the status is 2, action -102 goes to that page's
         // command hook before the list is requested.
         if(PageNavigator.getInstance().peekTop().type == 39 && status == 2) {
            PageNavigator.getInstance().peekTop().commandHook.handleAction(-102, PageNavigator.getInstance().peekTop().type);
         }

         this.menu.title = this.bookName;
         // For content id 42 on the first page, this appends "?contentId=42&start=1&count=30" to
         // the server URL.
         StringBuffer url;
         (url = new StringBuffer(BasePage.serverUrl)).append("?contentId=").append(this.contentId).append("&start=").append(this.pageStart).append("&count=").append(this.pageSize);
         // Status 11 opens with mode 4, and every other status except -10 opens with mode 2. The
         // flag is true for every start other than "1".
         if(status == 11) {
            this.openPageFlagged("getChapterList", url.toString(), status, 4, !"1".equals(this.pageStart));
         } else if(status != -10) {
            this.openPageFlagged("getChapterList", url.toString(), status, 2, !"1".equals(this.pageStart));
         }
      }

   }

   /**
    * reader.next() moves onto the element's text, so getText returns it. For an empty element it
    * lands on the end tag, where getText is null.
    */
   protected final void parseXmlElement(String tag, KXmlParser reader, int requestId) throws XmlPullParserException, IOException {
      reader.next();
      if("LastestChapter".equals(tag)) {
         this.inLatestSection = true;
         this.hasLatestSection = true;
         this.menu.addItem(new MenuItem("最新章节:"));
      } else if("volumnName".equals(tag) && null != reader.getText()) {
         if(this.inLatestSection) {
            this.volumeName = reader.getText();
         } else {
            this.menu.addItem(new MenuItem(reader.getText()));
         }
      } else if(!"chapterId".equals(tag) && !"chapterID".equals(tag)) {
         if("chapterName".equals(tag)) {
            // Held until an updateTime, type or position tag builds the row that uses it.
            this.chapterName = reader.getText();
         } else if("updateTime".equals(tag)) {
            // chapterName and chapterId must arrive before updateTime, since they are copied in
            // here. The label added at the section start also gets the chapter name in texts[0],
            // which handleAction reads back.
            String[] slots = new String[11];
            if(this.volumeName != null) {
               this.headerItem = new MenuItem(new StringBuffer().append(this.volumeName).append(" ").append(this.chapterName).toString(), 0, 0, slots, 0);
            } else {
               this.headerItem = new MenuItem(this.chapterName, 0, 0, slots, 0);
            }

            ((UiComponent)this.menu.getItems().lastElement()).texts = new String[]{this.chapterName};
            this.fillHeaderItem(null);
            this.headerItem.newRow = false;
            // For chapter name "C" and update text "T", the row reads "C(T更)", with the volume
            // name and a space in front when one is set.
            this.headerItem.setText((new StringBuffer(this.headerItem.getText())).append("(").append(reader.getText()).append("更)").toString());
            // The width leaves room for the "最新章节:" label on the same line, since newRow is false.
            this.headerItem.width = UiStyle.screenWidth - 9 - 4 - UiStyle.normalFont.stringWidth("最新章节:");
            this.headerItem.scrolling = true;
            this.menu.addItem(this.headerItem);
            // Latest chapter rows get the icon source {"/book_status.png", "0", "4"}. Ordinary
            // rows get the same image with "1" in place of "0", and only when their type text is
            // "0".
            this.headerItem.iconSource = new String[]{"/book_status.png", "0", "4"};
            this.headerItem.iconWidth = 16;
         } else if("totalRecordCount".equals(tag)) {
            // parseInt throws NumberFormatException on a non-numeric or null count, and the
            // exception propagates out of the parse.
            this.totalCount = Integer.parseInt(reader.getText());
         } else if("type".equals(tag)) {
            String[] slots = new String[11];
            // Ordinary chapter rows are indented by four spaces and, unlike the latest and
            // bookmark rows, still start a new line.
            this.headerItem = new MenuItem((new StringBuffer()).append("    ").append(this.chapterName).toString(), 0, 0, slots, 0);
            this.fillHeaderItem(null);
            this.headerItem.scrolling = true;
            this.menu.addItem(this.headerItem);
            if("0".equals(reader.getText())) {
               this.headerItem.iconSource = new String[]{"/book_status.png", "1", "4"};
               this.headerItem.iconWidth = 16;
            }
         } else if("VolumnInfoList".equals(tag)) {
            this.menu.addItem(new MenuItem("[目录]"));
         } else if("Bookmark".equals(tag)) {
            this.menu.addItem(new MenuItem("最近阅读:"));
         } else if("position".equals(tag)) {
            // The bookmark row sits beside the "最近阅读:" label added for the Bookmark tag. Its
            // position text goes into slot 8, and slot 7 stays null.
            String[] slots = new String[11];
            this.headerItem = new MenuItem(this.chapterName, 0, 0, slots, 0);
            this.headerItem.newRow = false;
            this.fillHeaderItem(reader.getText());
            this.headerItem.width = UiStyle.screenWidth - UiStyle.normalFont.stringWidth("最近阅读:") - 9 - 4;
            this.headerItem.scrolling = true;
            this.menu.addItem(this.headerItem);
         }
      } else {
         this.chapterId = reader.getText();
      }

   }

   /**
    * Called for end tags. Only the end of LastestChapter matters here, and after it volume names
    * are added as rows again.
    */
   protected final void handleTag(String tag, int requestId) {
      if("LastestChapter".equals(tag)) {
         this.inLatestSection = false;
      }

   }

   protected final void onEnd(int status) {
      // The refresh args follow the constructor's layout (3 catalog, 5 page id, 6 block id, 8 type)
      // and restart at page "1" with count "30". headerItem is only a scratch reference while
      // building these items.
      this.headerItem = new MenuItem("刷新", this.type, 1, new String[]{"1", "30", this.bookName, this.catalogId, this.contentId, this.pageId, this.blockId, null, this.contentType}, 0);
      this.items.addElement(this.headerItem);
      // These rows read params directly, so onEnd needs params with at least five entries. Index 4
      // is the content id, and index 1 is passed on to 送花 and 收藏.
      this.headerItem = new MenuItem("推荐", 28, 4);
      this.headerItem.texts = new String[]{this.params[4], null, this.contentType};
      this.items.addElement(this.headerItem);
      this.headerItem = new MenuItem("送花", 15, 3);
      this.headerItem.texts = new String[]{this.params[4], "1", this.params[1]};
      this.items.addElement(this.headerItem);
      this.headerItem = new MenuItem("评论", 29, 1);
      this.headerItem.texts = new String[]{"1", this.params[4], "20"};
      this.items.addElement(this.headerItem);
      this.headerItem = new MenuItem("收藏", 15, 2);
      this.headerItem.texts = new String[]{this.params[4], this.params[1], null};
      this.items.addElement(this.headerItem);
      this.headerItem = new MenuItem("摘要", 15, 1);
      this.headerItem.texts = new String[]{"-99", this.params[4], this.pageId, this.blockId, null};
      this.items.addElement(this.headerItem);
      this.items.addElement(MenuItem.settingsItem);
      this.items.addElement(MenuItem.helpItem);
      this.items.addElement(MenuItem.recommendItem);
      // The finished list becomes the menu's option list, and its labels are set before
      // buildPager(1) runs.
      this.itemList = new ListLayout(this.items, 1);
      this.menu.menu = this.itemList;
      this.menu.setLabels(new String[]{"菜单", "返回", null});
      this.buildPager(1);
   }

   /**
    * Slot layout: 0 book, 1 catalog, 2 content, 3 chapter, 4 page id, 5 block id, 6 page start, 7
    * "0" when there is no position, 8 the position. texts needs at least nine slots, and index is
    * 0 when contentType is "1", else 10.
    */
   private void fillHeaderItem(String position) {
      // A null position marks slot 7 with "0" and leaves slot 8 null. A given position fills slot
      // 8 and leaves slot 7 null. Slots 9 and 10 stay null in both cases.
      if(position != null) {
         this.headerItem.texts[8] = position;
      } else {
         this.headerItem.texts[7] = "0";
      }

      this.headerItem.texts[0] = this.bookName;
      this.headerItem.texts[1] = this.catalogId;
      this.headerItem.texts[2] = this.contentId;
      this.headerItem.texts[3] = this.chapterId;
      this.headerItem.texts[4] = this.pageId;
      this.headerItem.texts[5] = this.blockId;
      this.headerItem.texts[6] = this.pageStart;
      this.headerItem.type = 39;
      if("1".equals(this.contentType)) {
         this.headerItem.index = 0;
      } else {
         this.headerItem.index = 10;
      }

   }

   public final int handleAction(int action, int pageType) {
      int result = action;
      switch(action) {
      case 7:
         // Collects catalog, content, page id, block id and chapter id from the item after the
         // "最新章节:" label, plus the label's chapter name. It stays null without a latest section,
         // and every other action is returned unchanged.
         String[] latest = null;
         if(this.hasLatestSection) {
            for(int k = this.menu.getItems().size() - 1; k >= 0; --k) {
               UiComponent item;
               if((item = (UiComponent)this.menu.getItems().elementAt(k)) instanceof MenuItem && "最新章节:".equals(((MenuItem)item).text)) {
                  UiComponent next;
                  latest = new String[]{(next = (MenuItem)this.menu.getItems().elementAt(k + 1)).texts[1], next.texts[2], next.texts[4], next.texts[5], next.texts[3], item.texts[0]};
                  break;
               }
            }
         }

         BasePage.showMessage(latest);
         // Action 7 always returns -101, even when latest is null.
         result = -101;
      }

      return result;
   }
}
