/*
 * Builds a detail page for one content item from an XML reply and sends the requests its buttons
 * and menu items need. onStatus turns a request id into a URL and an action for openPage.
 * parseXmlElement then receives the reply element by element and fills the info table, the
 * sections and blocks vectors and several scalar fields, with currentItem as the item that later
 * elements write into. handleTag closes each list group, and onEnd(1) lays out the page and builds
 * the options menu. refreshMenu updates counters or the update button on the top page and then
 * clears contentId and info, so a case 1 request must come before parsing, which dereferences
 * info.
 */
package unnamed;

import java.io.IOException;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BookDetailScreen extends BasePage {
   /**
    * Text of a "message" element read in state 4; request 4 shows it as a seven-second toast.
    */
   private String message = "";
   /**
    * Items for the chapter, contents and comment groups collected while parsing; buildInfoItems
    * appends them to the menu before blocks.
    */
   private Vector sections;
   /**
    * Series and block items collected while parsing; they are appended to the menu after sections.
    */
   private Vector blocks;
   /**
    * The item that the next parsed elements write into; onEnd and buildInfoItems also reuse it as
    * a scratch variable while building items.
    */
   private MenuItem currentItem;
   /**
    * Parsed from contentType; the values 2, 3 and 5 make onEnd show only a notice.
    */
   private int contentType;
   /**
    * The first contentID element sets it, and any later one starts a series entry instead;
    * refreshMenu clears it so the next reply's first contentID is taken again.
    */
   private String contentId;
   /**
    * Set from the reply and shown in the header; refreshMenu raises it by one after request 2.
    */
   private String favoriteValue;
   /**
    * Only a flowerValue element seen before any item exists sets this; request 3 raises it by one.
    */
   private String flowerValue;
   /**
    * Text values from the reply, keyed by element name; created in onStatus case 1 and set to null
    * by refreshMenu.
    */
   private Hashtable info;
   /**
    * The text "0" selects the second status text in buildInfoItems; any other value selects the
    * first.
    */
   private String isFinished;
   /**
    * Only the text "true" lets onEnd add the update button.
    */
   private String canBookUpdate;
   public UiComponent cover;
   /**
    * Vertical offset for the read button, computed from the star row and the value labels in
    * onEnd.
    */
   private int bottomY;
   private String catalogId;
   /**
    * Last comment content, reused when order or author elements rebuild the comment item's text.
    */
   private String commentText;
   /**
    * "0" or "1" selects which update button onEnd shows; refreshMenu flips it after requests 4 and
    * 5.
    */
   private String updateFlag;
   /**
    * Text of the current element, or a single space when the parser returns null.
    */
   private String lastText;
   /**
    * True from a CommentList start until handleTag closes that group; only then do comment author
    * elements change the current item.
    */
   private boolean inCommentList;
   /**
    * Default used when args are too short or args[2] is null.
    */
   private String pageId = "-99";
   private String blockId = "-1";
   /**
    * Value of freeChapterSize; a non-empty value other than "0" adds a free-part note to the
    * charge line.
    */
   private String freeChapters;

   public BookDetailScreen(int type, int protocol, String[] args) {
      super(type, protocol, args);
      this.sections = new Vector();
      this.blocks = new Vector();
      // Fewer than four args keep both defaults; null entries are reset just below.
      if(args != null && args.length >= 4) {
         this.pageId = args[2];
         this.blockId = args[3];
      }

      if(this.pageId == null) {
         this.pageId = "-99";
      }

      if(this.blockId == null) {
         this.blockId = "-1";
      }

   }

   /**
    * Code 6 makes handleRequest take its own branch instead of passing the response to the base
    * class.
    */
   public final void fetch(String url) {
      HttpRequest request = new HttpRequest(url, this);
      request.requestType = 1;
      request.code = 6;
      request.protocol = this.protocol;
      RequestQueue.enqueue(request);
   }

   /**
    * Every id except -10 starts the URL from serverUrl and params[0]. For example, case 1 with
    * params[0] null rebuilds it as "?contentId=" plus params[1], then
    * "&catalogId=-99&count=3&pageId=-99&blockId=-1" with the default ids.
    */
   public final void onStatus(int requestId) {
      StringBuffer url = null;
      if(requestId != -10) {
         url = new StringBuffer(serverUrl).append("?contentId=").append(this.params[0]);
      }

      String action = null;
      int mode = 4;
      switch(requestId) {
      // No request is sent for -10; only the existing menu item is updated.
      case -10:
         // refresh the item shown under the "latest chapter" header
         for(int index = this.menu.getItems().size() - 1; index >= 0; --index) {
            UiComponent item;
            if((item = (UiComponent)this.menu.getItems().elementAt(index)) instanceof TextItem && "\u6700\u65b0\u7ae0\u8282".equals(((TextItem)item).text)) {
               // The entry right after the header is read as the latest chapter item.
               MenuItem latest = (MenuItem)this.menu.getItems().elementAt(index + 1);
               // Two param layouts are handled: six values with the chapter id at 4 and its name
               // at 5, or more than thirteen with params[13] null, the id at 9 and the name at 10.
               // The item changes only when the id differs.
               if(this.params.length == 6 && !latest.texts[3].equals(this.params[4]) || this.params.length > 13 && this.params[13] == null && !latest.texts[3].equals(this.params[9])) {
                  if(this.params.length == 6) {
                     latest.texts[3] = this.params[4];
                     latest.setText(this.params[5]);
                  } else {
                     latest.texts[3] = this.params[9];
                     latest.setText(this.params[10]);
                  }
               }
               break;
            }
         }
         break;
      case 1:
         action = "getContentInfo";
         url = new StringBuffer(serverUrl).append("?contentId=").append(this.params[1]);
         // A null catalog id becomes "-99" before it is stored and sent.
         if(this.params[0] == null) {
            this.params[0] = "-99";
         }

         this.catalogId = this.params[0];
         url.append("&catalogId=").append(this.params[0]);
         url.append("&count=3").append("&pageId=").append(this.pageId).append("&blockId=").append(this.blockId);
         mode = 2;
         // A fresh table for the coming reply; parseXmlElement and onEnd both read it.
         this.info = new Hashtable();
         break;
      case 2:
         action = "addFavorite";
         break;
      case 3:
         url.append("&vote=1");
         action = "submitVote";
         // A vote waits with mode 2 unless the current page has type 15. Favorite, book and
         // unbook use the default mode 4.
         if(PageNavigator.getInstance().peekTop().type != 15) {
            mode = 2;
         }
         break;
      case 4:
         action = "bookUpdate";
         GameCanvas.getInstance().busy = true;
         break;
      case 5:
         action = "unbookUpdate";
         GameCanvas.getInstance().busy = true;
         break;
      default:
         break;
      }

      // Case -10 and unknown ids leave action null, so no page is opened.
      if(action != null) {
         this.openPage(action, url.toString(), requestId, mode);
      }

   }

   /**
    * For code 6, kind 11 goes to tryCache, and a true result becomes a CancelledException. Kind 1
    * with a body is decoded into the cover image, which is then marked dirty. Other kinds do
    * nothing. Anything thrown, including the IOException from image decoding, leaves through
    * rethrow unchanged.
    */
   public final void handleRequest(ResponseData response) {
      try {
         // Responses with code 6 are handled here, and all others go to the base class.
         if(response.code == 6) {
            if(response.kind == 11) {
               if(this.tryCache(response)) {
                  throw new CancelledException();
               }
            } else if(response.kind == 1 && response.body != null) {
               this.cover.icon = Image.createImage(response.body, 0, response.body.length);
               this.cover.dirty = true;
               return;
            }
         } else {
            super.handleRequest(response);
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Advances the reader to the element's text before reading it. In state 1 a name passes through
    * three chains in turn: content and chapter fields, comment fields, then author and info
    * fields. State 4 reads only message.
    */
   protected final void parseXmlElement(String name, KXmlParser reader, int state) throws XmlPullParserException, IOException {
      reader.next();
      switch(state) {
      case 1:
         String text = reader.getText();
         this.lastText = " ";
         if(text != null) {
            this.lastText = text;
         }

         // The first contentID belongs to the page itself; each later one starts a new series item
         // in blocks.
         if("contentID".equals(name)) {
            if(this.contentId != null) {
               this.currentItem = new MenuItem("", 15, 1, new String[]{"-20", text, "-20", "-1", null}, 0);
               this.blocks.addElement(this.currentItem);
            } else {
               this.contentId = text;
            }
         } else if("contentName".equals(name)) {
            // The first contentName becomes the title; later ones name the current series item.
            if(this.menu.title != null) {
               this.currentItem.setText(new StringBuffer(" ").append(text).toString());
            } else {
               this.menu.title = text;
            }
         } else if("readerNumber".equals(name)) {
            // An empty or missing count becomes "0" and is placed before the item's existing text.
            if(text == null || "".equals(text)) {
               text = "0";
            }

            if(this.currentItem != null) {
               this.currentItem.setText(new StringBuffer(" \u6709").append(text).append("\u4eba\u5df2\u770b\u8fc7").append(this.currentItem.text.trim()).toString());
               this.currentItem.scrolling = true;
            }
         } else if("isLastest".equals(name) && "true".equals(text)) {
            this.currentItem.iconSource = new String[]{"/book_status.png", "0", "4"};
            this.currentItem.iconWidth = 16;
         } else if("chapterID".equals(name)) {
            // Each chapterID starts a chapter item carrying the title, catalog, content, chapter,
            // page and block ids.
            this.currentItem = new MenuItem("", 39, 0, new String[]{this.menu.title, this.catalogId, this.contentId, text, this.pageId, this.blockId, null, "0", null}, 0);
            this.sections.addElement(this.currentItem);
         } else if("chapterName".equals(name)) {
            this.currentItem.setText(new StringBuffer(" ").append(text).toString());
         } else if("type".equals(name) && "0".equals(text)) {
            this.currentItem.iconSource = new String[]{"/book_status.png", "1", "4"};
            this.currentItem.iconWidth = 16;
         } else if("LastestChapter".equals(name)) {
            // Group headers are added when a group starts; handleTag removes a header again if no
            // entry followed it.
            this.sections.addElement(new TextItem("\u6700\u65b0\u7ae0\u8282", true, false));
         } else if("VolumnInfoList".equals(name)) {
            this.sections.addElement(new TextItem("\u76ee\u5f55", true, false));
         } else if("CommentList".equals(name)) {
            // Marks that the reply had a comment list, so buildInfoItems skips its empty-comment
            // block.
            this.info.put("isHaveComment", "true");
            this.sections.addElement(new TextItem("\u8bc4\u8bba", true, false));
         } else if("SerialContentList".equals(name)) {
            this.blocks.addElement(new TextItem("\u540c\u7cfb\u5217", true, false));
         } else if("blockName".equals(name)) {
            this.blocks.addElement(new TextItem(text, true, false));
         } else if("fascicleDesc".equals(name)) {
            this.info.put(name, this.lastText);
         } else if("isFinished".equals(name)) {
            this.isFinished = text;
         } else if("canBookUpdate".equals(name)) {
            this.canBookUpdate = text;
         } else if("flowerValue".equals(name)) {
            // A value seen before any item exists belongs to the page; after that it goes into
            // slot 3 of the current item.
            if(this.currentItem == null) {
               this.flowerValue = text;
            } else {
               this.currentItem.texts[3] = text;
            }
         } else if("favoriteValue".equals(name)) {
            this.favoriteValue = this.lastText;
         } else if("contentType".equals(name)) {
            if(text != null) {
               this.contentType = Integer.parseInt(text);
            }
         } else if("freeChapterSize".equals(name)) {
            this.freeChapters = text;
         }

         String value = reader.getText();
         this.lastText = " ";
         if(value != null) {
            this.lastText = value;
         }

         if("CommentList".equals(name)) {
            this.inCommentList = true;
         } else if("Comment".equals(name)) {
            // Each Comment starts a twelve-slot item: 0 user, 1 time, 2 content, 4 eggValue, 5 id,
            // 7 order, 8 reply flag, 9 author id, 10 content id, 11 comment type.
            this.currentItem = new MenuItem("", 31, 1, new String[12], 0, true);
            this.sections.addElement(this.currentItem);
            this.currentItem.texts[10] = this.contentId;
         } else if("commentID".equals(name)) {
            this.currentItem.texts[5] = value;
         } else if("fromUser".equals(name)) {
            this.currentItem.texts[0] = value;

            try {
               // mask the middle digits of an 11-digit phone number
               if(value != null && value.length() == 11) {
                  Long.parseLong(value);
                  this.currentItem.texts[0] = new StringBuffer(value).delete(3, 7).insert(3, "****").toString();
               }
            } catch (Exception ignored) {
               ;
            }
         } else if("time".equals(name)) {
            // Longer times are cut to their first 16 characters.
            this.currentItem.texts[1] = value.length() > 16 ? value.substring(0, 16) : value;
         } else if("content".equals(name)) {
            this.currentItem.texts[2] = this.lastText;
            this.commentText = this.lastText;
            this.currentItem.setText(new StringBuffer(" ").append(this.commentText).toString());
         } else if("order".equals(name)) {
            // The text is the order number, a suffix and the saved comment text, so content must
            // arrive before order for the text to include it.
            String floorText = (new StringBuffer(" ")).append(this.lastText).append("\u697c ").append(this.commentText).toString();
            this.currentItem.setText(floorText);
            this.currentItem.texts[7] = this.lastText;
         } else if("eggValue".equals(name) && this.currentItem != null) {
            this.currentItem.texts[4] = value;
         } else if("isReplyAllowed".equals(name)) {
            this.currentItem.texts[8] = value;
         } else if("commentType".equals(name)) {
            this.currentItem.texts[11] = value;
         }

         // Author elements change the item only inside a comment list; an author id also sets the
         // text color.
         if("commentAuthorID".equals(name)) {
            if(this.inCommentList) {
               this.currentItem.textColor = 13461540;
               this.currentItem.texts[9] = value;
            }
         } else if("commentAuthorName".equals(name)) {
            if(this.inCommentList) {
               this.currentItem.texts[0] = value;
               // The name goes into the text only when an author id came before it.
               if(this.currentItem.texts[9] != null) {
                  String authorText = (new StringBuffer(" ")).append(this.currentItem.texts[7]).append("\u697c ").append(value).append(this.commentText).toString();
                  this.currentItem.setText(authorText);
               }
            }
         } else {
            // The break leaves the switch, which ends the call just as the return below does.
            if("isUpdate".equals(name)) {
               this.updateFlag = value;
               break;
            }

            // Each listed name is stored when it has text; a null description or longDescription
            // is stored as an empty string.
            if("smallLogo".equals(name) || "mark".equals(name) || "clickValue".equals(name) || "authorName".equals(name) || "authorID".equals(name) || "chargeMode".equals(name) || "count".equals(name) || "description".equals(name) || "longDescription".equals(name) || "volumnName".equals(name) || "recommendedValue".equals(name) || "infomation".equals(name) || "chargeDesc".equals(name) || "isSerial".equals(name) || "totalChapterCount".equals(name) || "readerValue".equals(name) || "isMore".equals(name)) {
               if(value != null) {
                  this.info.put(name, value);
               } else if("description".equals(name) || "longDescription".equals(name)) {
                  this.info.put(name, "");
               }
            }
         }

         return;
      case 4:
         if("message".equals(name)) {
            this.message = reader.getText();
         }
         break;
      default:
         break;
      }
   }

   /**
    * Cancels queued requests for this protocol first. Cases 2 to 5 change the top page only when
    * it has type 15, using its items at the fixed positions 9, 11 and 15. At the end contentId and
    * info are cleared, so a later reply starts fresh.
    */
   public final void refreshMenu(int requestId) {
      RequestQueue.cancelAt(this.protocol);
      switch(requestId) {
      case 1:
         showMenu(this.menu);
         break;
      case 2: {
         if(PageNavigator.getInstance().peekTop().type == 15) {
            MenuItem favoriteLabel = (MenuItem)PageNavigator.getInstance().peekTop().getItems().elementAt(9);
            this.favoriteValue = favoriteLabel.texts[0];
            // The label's own text is the base. For example "41" becomes "42", and a non-numeric
            // text throws NumberFormatException.
            this.favoriteValue = String.valueOf(Long.parseLong(this.favoriteValue) + 1L);
            favoriteLabel.texts[0] = this.favoriteValue;
            favoriteLabel.setText(this.favoriteValue);
         }

         ReaderPanel.stateFlags |= 8;
         Toast.showMessage("\u6536\u85cf\u6210\u529f,\u8bf7\u8fdb\u5165\u4e66\u67b6-\u6536\u85cf\u67e5\u770b");
         break;
      }
      case 3: {
         if(PageNavigator.getInstance().peekTop().type == 15) {
            // Item 11 is the flower value label, just as item 9 is the favorite one in the case
            // above.
            MenuItem flowerLabel = (MenuItem)PageNavigator.getInstance().peekTop().getItems().elementAt(11);
            this.flowerValue = flowerLabel.texts[0];
            this.flowerValue = String.valueOf(Long.parseLong(this.flowerValue) + 1L);
            flowerLabel.texts[0] = this.flowerValue;
            flowerLabel.setText(this.flowerValue);
         }

         Toast.showMessage("\u9001\u82b1\u6210\u529f");
         break;
      }
      case 4: {
         ReaderPanel.stateFlags |= 4;
         Toast.showMessageTimed(this.message, 7000);
         // Waits as long as the toast is shown.
         pause(7000);
         if(PageNavigator.getInstance().peekTop().type == 15) {
            // Item 15 is the update button. After a successful request 4 it switches to action 5,
            // and request 5 switches it back to 4, keeping updateFlag in step.
            ButtonItem button = (ButtonItem)PageNavigator.getInstance().peekTop().getItems().elementAt(15);
            this.updateFlag = "1";
            button.index = 5;
            button.text = "\u53d6\u6d88\u9884\u8ba2";
         }
         break;
      }
      case 5: {
         ReaderPanel.stateFlags |= 4;
         Toast.showMessage("\u53d6\u6d88\u9884\u8ba2\u66f4\u65b0\u6210\u529f");
         pause(1500);
         if(PageNavigator.getInstance().peekTop().type == 15) {
            ButtonItem button = (ButtonItem)PageNavigator.getInstance().peekTop().getItems().elementAt(15);
            this.updateFlag = "0";
            button.index = 4;
            button.setText("\u9884\u8ba2\u66f4\u65b0");
         }
         break;
      }
      default:
         break;
      }

      this.contentId = null;
      this.info = null;
   }

   /**
    * Only state 1 with a name does anything. A group whose last item is still its header got no
    * entries, so the header is removed and nothing is added. Otherwise the contents group gets a
    * more link, the comment group ends comment mode and gets more and write links, and the series
    * group may get a more link.
    */
   protected final void handleTag(String name, int state) {
      if(name != null && state == 1) {
         // Gives the current item the same icon that isLastest "true" sets.
         if("LastestChapter".equals(name)) {
            this.currentItem.iconSource = new String[]{"/book_status.png", "0", "4"};
            this.currentItem.iconWidth = 16;
         } else if("VolumnInfoList".equals(name) || "CommentList".equals(name)) {
            if(this.sections.lastElement() instanceof TextItem) {
               this.sections.removeElementAt(this.sections.size() - 1);
               return;
            }

            if("VolumnInfoList".equals(name)) {
               this.sections.addElement(new MenuItem(" \u66f4\u591a>>", 26, 1, new String[]{"1", "30", this.menu.title, this.catalogId, this.contentId, this.pageId, this.blockId, null, Integer.toString(this.contentType)}, 0));
               return;
            }

            this.inCommentList = false;
            this.sections.addElement(new MenuItem(" \u66f4\u591a>>", 29, 1, new String[]{"1", this.contentId, "20"}, 0));
            this.sections.addElement(new MenuItem(" \u5199\u8bc4\u8bba>>", 28, 2, new String[]{this.contentId, "1"}, 0));
         } else if("SerialContentList".equals(name)) {
            if(this.blocks.lastElement() instanceof TextItem) {
               this.blocks.removeElementAt(this.blocks.size() - 1);
               return;
            }

            // The series more link is added only when isMore is "1" and the type is not 3.
            if(this.info.get("isMore") != null && "1".equals(this.info.get("isMore")) && this.contentType != 3) {
               this.blocks.addElement(new MenuItem(" \u66f4\u591a>>", 17, 4, new String[]{"1", this.contentId, "20"}, 0));
            }
         }
      }

   }

   /**
    * Types 3, 2 and 5 get only a notice and the right label, with no left label or options menu.
    * For other types the order of the addItem calls sets the layout: logo, five stars, four
    * caption and value pairs, read button, update button, author, charge, fascicle, the info
    * cells, then sections and blocks.
    */
   protected final void onEnd(int state) {
      if(state == 1) {
         this.menu.rightLabel = "\u8fd4\u56de";
         if(this.contentType == 3) {
            this.showNotice("\u8be5\u7248\u672c\u5ba2\u6237\u7aef\u4e0d\u652f\u6301\u6742\u5fd7");
            return;
         }

         if(this.contentType == 2) {
            this.showNotice("\u8be5\u7248\u672c\u5ba2\u6237\u7aef\u4e0d\u652f\u6301\u6f2b\u753b");
            return;
         }

         if(this.contentType == 5) {
            this.showNotice("\u8be5\u7248\u672c\u5ba2\u6237\u7aef\u4e0d\u652f\u6301\u542c\u4e66");
            return;
         }

         this.menu.leftLabel = "\u83dc\u5355";
         String chargeDesc = "";
         UiComponent logo = new BannerItem(3, new String[]{null, null, null, null}, 51, 68);
         Object logoUrl;
         if((logoUrl = this.info.get("smallLogo")) != null) {
            logo.iconSource[0] = logoUrl.toString();
         }

         this.menu.addItem(logo);
         logo.top = 9;
         logo.left = 5;

         // rating stars: the mark counts half stars
         int mark = Integer.parseInt(this.info.get("mark").toString());
         UiComponent star = null;
         mark++;
         for(int index = 0; index < 5; ++index) {
            if(index < mark >> 1) {
               star = createIcon("/star_full.png");
            } else if(mark % 2 != 0 && index == mark >> 1) {
               star = createIcon("/star_half.png");
            } else {
               star = createIcon("/star_null.png");
            }

            if(index != 0) {
               star.newRow = false;
            } else {
               star.left = 5;
            }

            this.menu.addItem(star);
            star.height += 7;
         }

         star.newRow = true;
         // First holds the bottom of the star row plus 3.
         this.bottomY = star.height + star.top + 3;
         int captionWidth = UiStyle.normalFont.stringWidth("\u9c9c\u82b1:") + 3;
         String[] captions = {"\u70b9\u51fb:", "\u6536\u85cf:", "\u9c9c\u82b1:", "\u8bfb\u8005:"};
         String[] values = {(String)this.info.get("clickValue"), this.favoriteValue, this.flowerValue, (String)this.info.get("readerValue")};
         MenuItem valueLabel = null;
         // Width left after the 60 and 5 of the logo column, the caption width and 4.
         int valueWidth = UiStyle.screenWidth - 60 - 5 - captionWidth - 4;

         for(int index = 0; index < 4; ++index) {
            UiComponent captionLabel;
            (captionLabel = new MenuItem(captions[index])).newRow = false;
            this.menu.addItem(captionLabel);
            captionLabel.left = 65;
            if(index == 0) {
               captionLabel.top = 6;
            }

            (valueLabel = new MenuItem(values[index])).texts = new String[1];
            valueLabel.texts[0] = values[index];
            valueLabel.newRow = false;
            this.menu.addItem(valueLabel);
            valueLabel.left = captionWidth + 65;
            // Each value label takes the top of the caption added just before it, so the two share
            // a row.
            valueLabel.top = ((UiComponent)this.menu.getItems().elementAt(this.menu.getItems().size() - 2)).top;
            valueLabel.kind = 0;
            valueLabel.width = valueWidth;
         }

         // Becomes the gap from the last value label's bottom down to bottomY, or 0 when the
         // labels reach lower. For example, bottomY 90 with a label at top 60 and height 20 gives
         // 10.
         if(valueLabel.top + valueLabel.height < this.bottomY) {
            this.bottomY -= valueLabel.top + valueLabel.height;
         } else {
            this.bottomY = 0;
         }

         String readText = "\u9a6c\u4e0a\u770b\u4e66";
         ButtonItem readButton = null;
         if(this.contentType != 3) {
            readButton = new ButtonItem(readText, 26, 1, new String[]{"1", "30", this.menu.title, this.catalogId, this.contentId, this.pageId, this.blockId, null, Integer.toString(this.contentType)});
         }

         this.menu.addItemAt(readButton, 0, this.bottomY);
         // The button appears only when updates are allowed and updateFlag is "0" or "1". "0"
         // offers action 4 and "1" offers action 5, matching the cases in onStatus.
         if("true".equals(this.canBookUpdate) && this.updateFlag != null && ("0".equals(this.updateFlag) || "1".equals(this.updateFlag))) {
            UiComponent updateButton;
            if("0".equals(this.updateFlag)) {
               updateButton = new ButtonItem("\u9884\u8ba2\u66f4\u65b0", this.type, 4, new String[]{this.contentId, this.catalogId, this.favoriteValue});
            } else {
               updateButton = new ButtonItem("\u53d6\u6d88\u9884\u8ba2", this.type, 5, new String[]{this.contentId, this.catalogId, this.favoriteValue});
            }
            updateButton.newRow = false;
            int space;
            // The space left beside two buttons of this width decides the offset. For example,
            // with screen 240 and width 80, 240 - 160 - 7 = 73 gives 25. Width 100 gives 33, so
            // the offset is 16. Below 6, left stays unchanged.
            if((space = UiStyle.screenWidth - (updateButton.width << 1) - 3 - 4) > 50) {
               updateButton.left = 25;
            } else if(space >= 6) {
               updateButton.left = space >> 1;
            }

            this.menu.addItem(updateButton);
         }

         if(this.info.get("authorName") != null || this.info.get("serialName") != null) {
            String authorName = "";
            String authorId = "";
            String pageSize = "10";
            String authorCaption = "[\u4f5c\u8005]";
            if(this.contentType != 3) {
               authorName = (String)this.info.get("authorName");
               authorId = (String)this.info.get("authorID");
            }

            this.menu.addItem(new MenuItem(authorCaption));
            this.currentItem = new MenuItem(authorName, 32, 1, new String[]{"1", authorId, pageSize}, 0);
            // The author item is narrowed by the caption width plus 3 so it fits beside the
            // caption, and textWidth is kept at least that width.
            this.currentItem.width = this.currentItem.width - (3 + UiStyle.normalFont.stringWidth(authorCaption));
            this.currentItem.textWidth = Math.max(this.currentItem.width, this.currentItem.textWidth);
            this.currentItem.newRow = false;
            this.menu.addItem(this.currentItem);
         }

         if(this.info.containsKey("chargeDesc")) {
            chargeDesc = (String)this.info.get("chargeDesc");
         }

         StringBuffer chargeText = new StringBuffer("[\u8d44\u8d39] ").append(chargeDesc);
         // The free-chapter note is added only for types 1 and 2; a separator comes first only
         // when chargeDesc has text, and the unit word depends on the type.
         if(this.freeChapters != null && this.freeChapters.length() > 0 && !"0".equals(this.freeChapters) && (1 == this.contentType || 2 == this.contentType)) {
            if(chargeDesc != null && !"".equals(chargeDesc)) {
               chargeText.append("\uff0c");
            }

            chargeText.append("\u524d").append(this.freeChapters);
            if(1 == this.contentType) {
               chargeText.append("\u7ae0");
            } else {
               chargeText.append("\u96c6");
            }

            chargeText.append("\u514d\u8d39");
         }

         MultiLineTextCell chargeItem = new MultiLineTextCell(chargeText.toString());
         this.menu.addItem(chargeItem);
         if(this.info.containsKey("fascicleDesc")) {
            this.currentItem = new MenuItem((String)this.info.get("fascicleDesc"), 20, 7, new String[]{null, null, this.contentId, this.menu.title, this.params[2], this.params[3], null}, 0);
            this.currentItem.scrolling = true;
            this.menu.addItem(this.currentItem);
         }

         this.buildInfoItems();
         // The options menu items go into items, not the page menu; slots 0 and 1 of the refresh
         // item's texts become the catalog and content ids.
         this.currentItem = new MenuItem("\u5237\u65b0", this.type, 1, this.params, 2);
         this.currentItem.texts[0] = this.catalogId;
         this.currentItem.texts[1] = this.contentId;
         this.items.addElement(this.currentItem);
         // The gift item is added only for type 1 with chargeMode "1".
         if(this.contentType == 1 && "1".equals(String.valueOf(this.info.get("chargeMode")))) {
            this.currentItem = new MenuItem("\u8d60\u4e66", 28, 9);
            this.currentItem.texts = new String[]{this.contentId};
            this.items.addElement(this.currentItem);
         }

         this.currentItem = new MenuItem("\u63a8\u8350", 28, 4);
         this.currentItem.texts = new String[]{this.contentId, null, String.valueOf(this.contentType)};
         this.items.addElement(this.currentItem);
         this.currentItem = new MenuItem("\u9001\u82b1", 15, 3);
         this.currentItem.texts = new String[]{this.contentId, this.menu.title, this.flowerValue};
         this.items.addElement(this.currentItem);
         this.currentItem = new MenuItem("\u8bc4\u8bba", 29, 1);
         this.currentItem.texts = new String[]{"1", this.contentId, "20"};
         this.items.addElement(this.currentItem);
         this.currentItem = new MenuItem("\u6536\u85cf", 15, 2);
         this.currentItem.texts = new String[]{this.contentId, this.menu.title, this.favoriteValue};
         this.items.addElement(this.currentItem);
         this.items.addElement(MenuItem.shelfItem);
         this.items.addElement(MenuItem.settingsItem);
         this.items.addElement(MenuItem.helpItem);
         this.items.addElement(MenuItem.recommendItem);
         // Wraps the collected options items in a layout that becomes the page's menu.
         this.itemList = new ListLayout(this.items, 1);
         this.menu.menu = this.itemList;
      }

   }

   /**
    * The cell height is the screen height minus twice (itemHeight + 3); for example, 320 and 20
    * give 274.
    */
   private void showNotice(String text) {
      this.menu.addItem(new MultiLineTextCell(text, true, UiStyle.screenHeight - (UiStyle.itemHeight + 3 << 1)));
   }

   /**
    * Adds the status line only when isSerial is "true", and the count line only for type 1 with
    * both counts present. Then it adds the description link with a short description beside it, an
    * empty-comment block when the reply had no comment list, and finally sections followed by
    * blocks.
    */
   private void buildInfoItems() {
      if(this.info.get("isSerial") != null && "true".equals(this.info.get("isSerial"))) {
         String status = "\u672c\u4e66\u5df2\u5b8c\u7ed3";
         if("0".equals(this.isFinished)) {
            status = "\u672c\u4e66\u8fde\u8f7d\u4e2d";
         }

         this.menu.addItem(new MultiLineTextCell((new StringBuffer("[\u72b6\u6001] ")).append(status).toString()));
      }

      if(1 == this.contentType && this.info.get("count") != null && this.info.get("totalChapterCount") != null) {
         StringBuffer countText;
         (countText = new StringBuffer()).append("[\u5b57\u6570] ");
         countText.append(this.info.get("count"));
         countText.append("\u5b57  \u5171");
         countText.append(this.info.get("totalChapterCount"));
         countText.append("\u7ae0");
         this.menu.addItem(new MultiLineTextCell(countText.toString()));
      }

      String description = " ";
      if(this.info.get("longDescription") != null) {
         description = this.info.get("longDescription").toString().trim();
      }

      this.currentItem = new MenuItem("", 24, 2, new String[]{"\u7b80\u4ecb", description, "1", "30", this.menu.title, this.catalogId, this.contentId, this.pageId, this.blockId, null, Integer.toString(this.contentType)}, 1);
      this.currentItem.setText("[\u67e5\u770b\u7b80\u4ecb]");
      this.menu.addItem(this.currentItem);
      if(this.info.get("description") != null && !"".equals(this.info.get("description").toString().trim())) {
         // Newlines and ideographic spaces become plain spaces so the short description stays on
         // one line of text.
         description = this.info.get("description").toString().replace('\n', ' ').replace('\u3000', ' ').trim();
      } else {
         description = " ";
      }

      // The negative offset lifts the text by the label's height plus 3.
      this.menu.addItemAt(new MultiLineTextCell(description, this.currentItem.width + 3), 0, -this.currentItem.height - 3);
      if(!this.info.containsKey("isHaveComment")) {
         this.sections.addElement(new TextItem("\u8bc4\u8bba", true, false));
         this.sections.addElement(new MultiLineTextCell("\u6682\u65e0\u8bc4\u8bba,\u8d76\u7d27\u6765\u62a2\u4e2a\u6c99\u53d1\u5427!"));
         this.currentItem = new MenuItem(" \u5199\u8bc4\u8bba>>", 28, 2, new String[]{this.contentId, "1"}, 0);
         this.sections.addElement(this.currentItem);
      } else {
         // The flag is removed so that a later build on the same table adds the empty block unless
         // the flag is set again.
         this.info.remove("isHaveComment");
      }

      // Sections are appended before blocks, which fixes their order on the page.
      Vector[] groups = new Vector[]{this.sections, this.blocks};

      for(int group = 0; group < 2; ++group) {
         int size = groups[group].size();

         for(int index = 0; index < size; ++index) {
            UiComponent item = (UiComponent)groups[group].elementAt(index);
            this.menu.addItem(item);
         }
      }

   }

    /**
     * A 7 by 10 banner with only its image path set.
     */
    private static BannerItem createIcon(String iconPath) {
        return new BannerItem(2, new String[]{iconPath, null, null, null}, 7, 10);
    }

    // lets a checked exception pass through a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked at run time, so the original throwable is thrown as it is;
        // the RuntimeException return type lets a caller write throw rethrow(...) so that control
        // flow ends there.
        throw (T) thrown;
    }
}
