/*
 * Shows a catalog, series, hot-word or news screen, and its subscription flow, choosing the
 * request and the parsing by a result code. onStatus builds a request URL from params and the code
 * and passes it to openPage or openPageFlagged. parseXmlElement then gets each element under that
 * same code and turns it into menu items, and onEnd adds the options menu and, for most codes, the
 * pager. titleItem and secondItem are shared between successive parseXmlElement calls, so child
 * elements must come after the element that creates the item they fill. Codes 23, 24 and 26 raise
 * a confirmation dialog, and accepting it sends a subscribeCatalog request; for codes above 5,
 * refreshMenu shows a success message, drops a cached catalog entry and notifies a type 13 page.
 */
package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BookPage extends BasePage
{
  /**
   * Item being filled by parseXmlElement, created at a ContentInfo or newsID element and changed
   * by the elements that follow it; onEnd reuses the field for the refresh entry.
   */
  private MenuItem titleItem;
  /**
   * Label placed before a previous or next news link, or the news headline itself.
   */
  private MenuItem secondItem;
  private MultiLineTextCell contentBlock;
  /**
   * Which news block the parser is inside: -1 after lastNewsInfo, 1 after nextNewsInfo, 0 after
   * newsInfo.
   */
  private int newsNavDirection;
  /**
   * Catalog id from params[1], saved by codes 1 and 3 and stored as texts[0] of each ContentInfo
   * row.
   */
  private String currentCatalogId;

  public BookPage(int type, int protocol, String[] params)
  {
    super(type, protocol, params);
  }

  /**
   * Starts loading for the given code, and the params positions depend on it. For codes 1 and 3:
   * [0] start, [1] catalog id, [2] count, [3] refer block (code 1 only), [4] title. For code 2:
   * [0] news id, [1] catalog id. With null params, codes 1 and 3 return at once and code 4 only
   * sets the title. Codes without a case do nothing.
   */
  public final void onStatus(int code)
  {
    switch (code) {
    case 2:
      this.menu.title = "书讯";
      this.menu.rightLabel = "返回";
      openPage("getNewsInfo", new StringBuffer(this.serverUrl).append("?catalogId=").append(this.params[1]).append("&newsId=").append(this.params[0]).toString(), code, 2);
      break;
    case 1:
    case 3:
      if (this.params == null) return;
      this.currentCatalogId = this.params[1];
      // Example: params {"1","42","10","7","Name"} with code 1 give
      // serverUrl?catalogId=42&referBlock=7&start=1&count=10; code 3 leaves out the referBlock
      // part.
      StringBuffer url = new StringBuffer(this.serverUrl).append("?catalogId=").append(this.currentCatalogId);
      if (code == 1) url.append("&referBlock=").append(this.params[3]);
      // The title is shortened to fit a width 40 pixels less than the screen.
      this.menu.title = Utils.ellipsize(this.params[4], UiStyle.screenWidth - 40, UiStyle.smallFont);
      url.append("&start=").append(this.params[0]).append("&count=").append(this.params[2]);

      // The page size is the count parameter, so params[2] must be numeric or parseInt throws
      // NumberFormatException.
      this.pageSize = Integer.parseInt(this.params[2]);
      openPageFlagged("getCatalogContent", url.toString(), code, 2, true);
      break;
    case 4:
      this.menu.title = "同系列";
      this.menu.rightLabel = "返回";
      if (this.params != null) {
        this.pageSize = Integer.parseInt(this.params[2]);
        // Series listing keyed by content id params[1], paged by start params[0] and count
        // params[2].
        openPage("getSerialContentInfo", new StringBuffer(this.serverUrl).append("?contentId=").append(this.params[1]).append("&start=").append(this.params[0]).append("&count=").append(this.params[2]).toString(), code, 2);
      }
      break;
    case 5:
      // Hot-word lists always ask for 20 records, and onEnd sets pageSize to match.
      openPageFlagged("getHotwordsInfo", new StringBuffer(this.serverUrl).append("?hotwordsId=").append(this.params[1]).append("&blockId=").append(this.params[3]).append("&start=").append(this.params[0]).append("&count=20").toString(), code, 2, true);
      break;
    case 23:
    case 24:
      // No request is sent here; the subscribeCatalog request is built in handleDialogResult.
      showDialog(0, "本书包订购当日生效,当月扣费(不支持书券支付),确定办理?", "确定", "取消", code);
      break;
    case 26:
      showDialog(0, "确认订购该促销包?", "确定", "取消", code);
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 25:
    default:
      break;
    }
  }

  /**
   * Turns one parsed element into menu content, using the same code that onStatus started with.
   * Codes 1, 3 and 4 build catalog or series rows, code 5 builds hot-word rows, and code 2 lays
   * out a news article with its previous and next links.
   */
  protected final void parseXmlElement(String element, KXmlParser reader, int code) throws XmlPullParserException, IOException
  {
    // Moves the reader onto the element's text so that getText returns it.
    reader.next();
    switch (code) {
    case 1:
    case 3:
    case 4:
      if ("totalRecordCount".equals(element))
      {
        this.totalCount = Integer.parseInt(reader.getText());
      } else if (("description".equals(element)) && (code != 5))
      {
        this.menu.addItem(new MultiLineTextCell(reader.getText(), 0));
      } else if ("ContentInfo".equals(element))
      {
        // The row is added to the menu at once, so the later contentID, contentName, image and
        // recommend elements change an item that is already in the menu. Its texts[1] holds
        // params[1] until a contentID element replaces it.
        this.titleItem = new MenuItem("", 15, 1, new String[] { this.currentCatalogId, null, null, null }, 0);

        this.titleItem.texts[1] = this.params[1];
        this.titleItem.scrolling = true;
        this.menu.addItem(this.titleItem);
      } else if ("contentID".equals(element))
      {
        this.titleItem.texts[1] = reader.getText();
      } else if ("contentName".equals(element))
      {
        this.titleItem.setText(reader.getText());
      } else if (("image".equals(element)) || (("isLastest".equals(element)) && ("true".equals(reader.getText()))))
      {
        // Either element gives the row an icon from the book status image; a text of "1" or "true"
        // sets iconSource[1] to "0" instead of "2".
        this.titleItem.iconSource = new String[] { "/book_status.png", "2", "4" };

        this.titleItem.iconWidth = 16;
        if (("1".equals(reader.getText())) || ("true".equals(reader.getText())))
          this.titleItem.iconSource[1] = "0";
      }
      else if ("recommend".equals(element)) {
        // Appends the text in brackets: name "Book" and recommend "5" give "Book(5)".
        this.titleItem.setText(new StringBuffer(this.titleItem.getText()).append("(").append(reader.getText()).append(")").toString());
      }

      break;
    case 5:
      if ("totalRecordCount".equals(element)) {
        this.totalCount = Integer.parseInt(reader.getText()); } else {
        if ("hotwords".equals(element)) {
          this.menu.title = reader.getText(); } else {
          // The description is shown only when the start param is "1", that is, on the first page.
          if ((("description".equals(element)) && ("1".equals(this.params[0])))) {
            this.menu.addItem(new MultiLineTextCell(reader.getText(), 0)); } else {
            if ("ContentInfo".equals(element)) {
              // Unlike codes 1, 3 and 4, the hot-word row is not added here. texts[2] and texts[3]
              // copy params[2] and params[3], and texts[0] copies params[4] when it is present.
              this.titleItem = new MenuItem("", 15, 1, new String[4], 0);
              this.titleItem.scrolling = true;

              this.titleItem.texts[2] = this.params[2];

              this.titleItem.texts[3] = this.params[3];

              if (this.params[4] != null)
                this.titleItem.texts[0] = this.params[4];
            } else if (("contentID".equals(element)) && (reader.getText() != null)) {
              this.titleItem.texts[1] = reader.getText();
            } else if (("contentName".equals(element)) && (reader.getText() != null))
            {
              this.titleItem.setText(reader.getText());
              // A row is added only when contentName follows a non-empty contentID, so entries
              // without an id are dropped.
              if ((this.titleItem.texts[1] != null) && (!"".equals(this.titleItem.texts[1])))
                this.menu.addItem(this.titleItem);
            }
          }
        }
      }
      break;
    case 2:
      String value;
      // Elements with null text are skipped entirely, the block markers included.
      if ((value = reader.getText()) != null) if ("lastNewsInfo".equals(element)) {
          this.newsNavDirection = -1; } else if ("nextNewsInfo".equals(element)) {
          this.newsNavDirection = 1;

        }
        else if ("newsInfo".equals(element)) {
          this.newsNavDirection = 0;
        }
        else if (("newsID".equals(element)) && (this.newsNavDirection != 0)) {
          // Inside a previous or next block, a label and a link go on one row. The link has page
          // type 23, code 2 and texts {news id, catalog id}.
          if (this.newsNavDirection < 0)
            this.secondItem = new MenuItem("上一条:");
          else {
            this.secondItem = new MenuItem("下一条:");
          }

          this.titleItem = new MenuItem("", 23, 2, new String[] { value, this.params[1] }, 0);

          this.titleItem.newRow = false;
          this.titleItem.scrolling = true;
          // The link fills the rest of the row after the label: a 240 pixel screen and a 48 pixel
          // label give 240 - 4 - 9 - 48 = 179.
          this.titleItem.width = (UiStyle.screenWidth - 4 - 9 - UiStyle.normalFont.stringWidth("下一条:"));
          this.menu.addItem(this.secondItem);
          this.menu.addItem(this.titleItem);
        } else if ("newsName".equals(element)) {
          // A name inside a previous or next block becomes the link text; otherwise it is the
          // article headline.
          if (this.newsNavDirection != 0) {
            this.titleItem.setText(value);
          } else {
            this.secondItem = new MenuItem(value);

            // If the links were parsed first, the headline goes to the top with a divider under
            // it; otherwise it is appended with a separator.
            if (this.menu.getItems().size() > 1) {
              this.menu.insertItem(this.secondItem, 0);
              insertDivider(1);
            } else {
              this.menu.addItem(this.secondItem);
              this.menu.addSeparator();
            }

            // Center the headline when it fits on one line
            if (this.secondItem.textWidth < UiStyle.screenWidth - 4)
            {
              // Example: a 240 pixel screen and a text 100 wide give left = (240 - 100 - 4) >> 1 =
              // 68.
              this.secondItem.left = (UiStyle.screenWidth - UiStyle.normalFont.stringWidth(value) - 4 >> 1);
            }
          }

        }
        else if ("content".equals(element)) {
          this.contentBlock = new MultiLineTextCell(value, 0);

          // With the headline and divider already at 0 and 1, the body goes to position 2 with
          // another divider after it, keeping the links below the body.
          if (this.menu.getItems().size() > 2) {
            this.menu.insertItem(this.contentBlock, 2);
            insertDivider(3);
          } else {
            this.menu.addItem(this.contentBlock);
          } } break;
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    case 12:
    case 13:
    case 14:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 21:
    case 22:
    case 23:
    case 24:
    case 25:
    default:
      break;
    }
  }

  // Inserts a thin divider line at the given position of the menu
  private void insertDivider(int index)
  {
    // One pixel high and as wide as the screen, drawn from the left edge in a fixed color.
    BannerItem line = new BannerItem(1, null, UiStyle.screenWidth, 1);

    line.backColor = 12105912;
    line.left = 0;
    this.menu.insertItem(line, index);
  }

  /**
   * Runs after parsing. Codes 1, 3 and 5 get an options list (refresh, search, settings, help,
   * recommend) with menu and back labels. Code 4 with no records gets a notice. Every code except
   * 2, 23, 24 and 26 then gets buildPager.
   */
  protected final void onEnd(int code)
  {
    if ((code == 1) || (code == 3) || (code == 5)) {
      String[] params;
      (params = copyStrings(this.params))[0] = "1";
      this.titleItem = new MenuItem("刷新", this.type, code, params, 0);
      this.items.addElement(this.titleItem);
      // Code 3, or params[5] equal to "1", shows a search entry instead of searchItem.
      if ((code != 3) && ((this.params == null) || (this.params.length <= 5) || (!"1".equals(this.params[5]))))
      {
        this.items.addElement(MenuItem.searchItem);
      }
      else this.items.addElement(new MenuItem("搜索", 19, 31));

      this.items.addElement(MenuItem.settingsItem);
      this.items.addElement(MenuItem.helpItem);
      this.items.addElement(MenuItem.recommendItem);
      this.itemList = new ListLayout(this.items, 1);

      this.menu.menu = this.itemList;
      this.menu.setLabels(new String[] { "菜单", "返回", null });
      if (code == 5) this.pageSize = 20;
    }
    if ((code == 4) && (this.totalCount == 0)) this.menu.addItem(new MenuItem("此书没有同系列作品！"));
    // Dialog codes and news (2) skip buildPager here.
    if ((code != 23) && (code != 24) && (code != 26) && (code != 2))
    {
      buildPager(code);
    }
  }

  public final void handleDialogResult(int code) {
    // Subscribes to the catalog in params[1] and passes the dialog's code along with the request.
    openPage("subscribeCatalog", new StringBuffer(this.serverUrl).append("?catalogId=").append(this.params[1]).toString(), code, 4);
  }
  /**
   * Cancelling leaves the page as it was.
   */
  public final void handleDialogCancel(int code) {
  }

  /**
   * Codes up to 5 refresh through the base class. Higher codes show a success message: code 26
   * shows a short text and pauses 1500 ms, and the others name params[0] and pause 3000 ms.
   */
  public final void refreshMenu(int code) {
    String message;
    int pause;
    if (code <= 5)
      super.refreshMenu(code);
    else {
      pause = 3000;
      if (code == 26) {
        message = "订购成功";

        Toast.showMessage(message);
        pause = 1500;
      }
      else
      {
        Toast.showMessage(message = new StringBuffer("尊敬的用户,您已经成功订购").append("[").append(this.params[0]).append("]").append("书包,当日生效").toString());
      }

      pause(pause);
      // The key joins getCatalogInfo with the same serverUrl and catalogId query that the requests
      // use.
      RmsStore.getInstance().remove(new StringBuffer("getCatalogInfo").append(this.serverUrl).append("?catalogId=").append(this.params[1]).toString(), false);

      // If the top page has type 13, a new page of type 13 with the same params also receives
      // the result code.
      if ((PageNavigator.getInstance().peekTop().type == 13))
        PageFactory.createPage(13, 13, this.params).onStatus(code);
    }
  }
}
