package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for server-backed pages. It sends a request through RequestQueue and parses the XML reply
 * through overridable hooks. It can also cache the reply in RmsStore and append pager items to the
 * menu. It passes itself to Toast as the dialog listener.
 */
public class BasePage implements DialogListener{
  public int type;
  protected int protocol;
  public String[] params;
  public ReaderPanel menu;
  protected Vector items;
  protected Vector pending;
  public BookshelfGrid header;
  protected ListLayout itemList;
  /**
   * Shared by every page. It is set once, from Utils.getServerUrl(), by the first page whose type
   * is not 18, and is never reset here.
   */
  protected static String serverUrl;
  protected boolean connecting;//the request is connecting
  public boolean paged;
  private boolean cacheOnly;
  protected int currentPage, pageCount, totalCount;
  public ResponseData request;
	protected int pageSize=10;	
  
  public BasePage(int type, int protocol, String[] params) {
    this.menu = new ReaderPanel(type);
    items = new Vector();
    pending = new Vector();
    this.params = params;
    this.protocol = protocol;
    this.type = type;
    if (serverUrl == null && type != 18) {
      serverUrl = Utils.getServerUrl();
    }
  }
  
	protected final void setup(int idx) {
    menu.setSecondBar(header);
    menu.firstBar = BookshelfGrid.getShelf();
    menu.firstBar.ensureVisible(idx);
		menu.initLayout();
    // This cancel runs before protocol is overwritten below, so it uses the value the page was
    // built with.
    RequestQueue.cancelAt(protocol);
    showMenu(menu);
    if (protocol != 18) {
      protocol = type;
      menu.setItems(new Vector());//clear the menu items
    }
  }
	

  public void onStatus(int status) {
  }
	
  /**
   * code and count become the request's code and count. The count also selects the progress
   * action.
   */
  protected final void openPage(String action, String url, int code, int count) {
    openRequest(null, action, url, null, code, count);
  }
	
  protected final void openPageFlagged(String action, String url, int code, int count, boolean cacheOnly) {
   openRequestFlagged(null, action, url, null, code, count, cacheOnly);
  }
  protected final void openPageNamed(String action, String url, int code, int count, String path) {
    openRequestNamed(null, action, url, null, code, count, path);
  }
	protected final void openRequest(byte[] body, String action, String url, String[] headers, int code, int count) {
    openRequestFlagged(body, action, url, headers, code, count, false);
	}

  protected final void openRequestFlagged(byte[] body, String action, String url, String[] headers, int code, int count, boolean cacheOnly) {
    // cacheOnly is a field read when a response arrives, so the flag applies to this page's next
    // response, not to one request.
    this.cacheOnly = cacheOnly;
    openRequestNamed(body, action, url, headers, code, count, null);
  }
  private void openRequestNamed(byte[] body, String action, String url, String[] headers, int code, int count, String path) {
    String[] actionHeader = {"Action", action};
    HttpRequest connection = null;
    if (body == null) {
      connection = new HttpRequest(url, actionHeader, this);
    }else{
      connection = new HttpRequest(url, body, actionHeader, this);
    }
    if (count == 5){
      GameCanvas.getInstance().timestamp = System.currentTimeMillis();
    }
    // count doubles as the progress action. showProgress only reacts to 2, 4, 5 or 6, so only such
    // a request sets connecting again.
    connecting = false;
    showProgress(count, 0);
    connection.code = code;
    connection.requestType = count;
    // A non-null path forces cacheOnly. Otherwise the cache key is the action token followed by
    // the request url, skipping either part when it is null.
    if (path != null) {
      cacheOnly = true;
      connection.cacheKey = path;
    }
    else {
      StringBuffer text = new StringBuffer();
      if (actionHeader[1] != null) {
        text.append(actionHeader[1]);
      }
      if (connection.url != null) {
        text.append(connection.url);
      }
      connection.cacheKey = text.toString();
    }
    // paged and protocol are copied into the request now, so later changes to the fields do not
    // reach this request.
    connection.paged = paged;
    connection.protocol = protocol;
    if (headers != null) {
      connection.responseHeaders = headers;
    }
    RequestQueue.enqueue(connection);
  }
  
	/**
	 * busy stays raised while the hooks run. They always run in the order parse, onEnd,
	 * afterResponse, refreshMenu, so later hooks see what parsing built.
	 */
	public void onResponse(byte[] data, int code) {
    GameCanvas.getInstance().busy = true;
    // A parent in state 3 marks a cancelled request, and no processing stage is shown for it.
    if (request != null && request.parent != null && request.parent.state != 3) {
      showProgress(request.requestType, 3);
    }
    parseBody(data, code);
    onEnd(code);
    afterResponse(code);
    refreshMenu(code);
    GameCanvas.getInstance().busy = false;
  }
  
  protected void afterResponse(int code) {
    menu.initLayout();
  }
  
  /**
   * Decodes data as UTF-8 XML and dispatches events until event 1. Any exception is printed and
   * ends parsing, but the hooks after it still run. Null data skips parsing entirely.
   */
  public void parseBody(byte[] data, int code) {
    if (null != data) {
      InputStreamReader reader = null;
      try {
        reader = new InputStreamReader(new ByteArrayInputStream(data), "UTF-8");
        KXmlParser parser = new KXmlParser();
        parser.setInput(reader);//create a xml reader to decompose the xml
        int event;
        String name;
        while ((event = parser.next()) != 1) {
          name = parser.getName();
          if (event == 2) {
            parseXmlElement(name, parser, code);
          }
          else if (event == 3) {
            handleTag(name, code);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (reader != null) {
            reader.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
	}
  
  protected void parseXmlElement(String name, KXmlParser parser, int code) throws IOException, XmlPullParserException {
  }

	protected void handleTag(String name, int code) {
  }
	
  //当响应结束时，调用  
  protected void onEnd(int code) {    
  }

  //刷新列表
  public void refreshMenu(int code) {
		RequestQueue.cancelAt(protocol);
		showMenu(menu);
	}
  
	protected static void showMenu(ReaderPanel menu) {
    Toast.hideMessage(false);
    PageNavigator.getInstance().openPage(menu);
		Toast.resetProgress(false);
    GameCanvas.getInstance().backArmed = false;
	}
  
  protected static void showMessage(Object message) {
    Toast.hideMessage(false);
    Toast.resetProgress(false);
    GameCanvas.getInstance().backArmed = false;
    PageNavigator.getInstance().closePage(message);
  }
	
  /**
   * Dispatches on request.kind. The request is kept in the field first because showError and
   * onResponse read it.
   */
  public void handleRequest(ResponseData request) {
    this.request = request;
		// A cancelled request aborts by throwing CancelledException unchecked, unless its kind is
		// 2 or 3. Callers must expect this even though no throws clause shows it.
		if (this.request.parent.state == 3 && request.kind != 2 && request.kind != 3) {
			throw rethrow(new CancelledException());//the request is cancelled
		}
		// -2 is the status given to onData when no branch sets another.
		int code = -2;
    switch (request.kind) {
        case 1:
        // the server successfully return data
        if (request.resultCode != null) {
          // resultCode carries the numeric status. A non-numeric value throws NumberFormatException
          // out of this method.
          code = Integer.parseInt(request.resultCode);
          if (code == 0) {
            onResponse(request.body, request.code);
            if (cacheOnly) {
              //cache the data
              if (paged) {
                // For a paged list with a known total, every cached page of the list is removed
                // before this reply is stored. E.g. totalCount 23 and pageSize 10 give 3 pages,
                // keyed by the prefix of cacheKey before "start" plus "start=", with "&count=10".
                if (totalCount != 0 && request.cacheKey.indexOf("start") != -1) {//clear the cached pages
                  // This local shadows the pageCount field.
                  int pageCount =  totalCount / pageSize;
                  if ((totalCount % pageSize) != 0) {
                    pageCount = pageCount + 1;
                  }
                  StringBuffer stringbuffer = new StringBuffer(request.cacheKey.substring(0, request.cacheKey.indexOf("start")));
                  RmsStore.getInstance().removeRange(new StringBuffer(stringbuffer.toString() ).append("start=").toString(), (new StringBuffer("&count=")).append(pageSize).toString(), 0, pageCount, pageSize);
                } else {
                  RmsStore.getInstance().remove(request.cacheKey, false);
                }
              }
              // The reply is stored under request.cacheKey whether or not the paged cleanup ran.
              RmsStore.getInstance().put(request.cacheKey, request.body, false);
            } else if (type == 26 && paged) {
              RmsStore.getInstance().removeRange(request.cacheKey.substring(0, request.cacheKey.indexOf("start")), null, -1, -1, -1);
            }
          } else {
            showError(code, true);
            onData(code, request.code, request.body);
            GameCanvas.getInstance().busy = false;
          }
        } else {
          Toast.showMessage("服务器无返回码");
          onData(-1, request.code, request.body);
          GameCanvas.getInstance().busy = false;
        }
        break;
      case 2:
        // Request type 100 suppresses the message. Protocol 18 reports -4, all others -2.
        if (request.requestType != 100) {
          showError(request.responseCode, false);
          if (protocol == 18) {
            code = -4;
          }
        }
        onData(code, request.code, request.body);
        GameCanvas.getInstance().busy = false;
        break;
        
      case 8:// progress
        showProgress(request.requestType, 1);
        break;
      case 9:// progress
        showProgress(request.requestType, 2);
        break;
      // When cached data exists it is replayed and the request is aborted by throwing. Otherwise
      // processing continues.
      case 11:// try cache if the request failed
        if (tryCache(request)) {
          throw rethrow(new CancelledException());
        }
        break;
      case 13:
        // The same rule as showError: only while connecting, and not for request type 3.
        if (connecting && request.requestType != 3) {    
          if (null == request.resultCode) {
            Toast.showMessage("网络忙(-4),请重试");
          } else {
            Toast.showMessage("网络忙(" + request.resultCode + ")" + ",请重试");
          }
        }
        // Protocol 18 gets a numeric status: -3 by default, or the parsed resultCode when present
        // and not "0".
        if (protocol == 18) {
          code = -3;
          if (request.resultCode != null && !"0".equals(request.resultCode)) {
            code = Integer.parseInt(request.resultCode);
          }
        }
        onData(code, request.code, request.body);
        GameCanvas.getInstance().busy = false;
        break;
    }
    // Drops the byte arrays after dispatch. This is not reached when a branch above throws.
    request.body = null;
		request.buffer = null;
	}
	
	protected void onData(int status, int code, byte[] data) {
  }
  
  //根据不同情况， 提示信息到屏幕
  private void showError(int code, boolean app) {
    // Stays silent unless a connection is in progress and the request type is not 3.
    if(!connecting || request.requestType == 3){
      return;
    }
    String errorMessage = null;
    boolean canContinue = false;
    if(app){
      if (code == -1) {
				errorMessage = "网络异常,请稍后重试";
        if (RequestQueue.getInstance().decodeFailed) {
          errorMessage = "网络忙(-1),请重试";
        }
      } else {
        // The message comes from config by code. Null gives the unknown-error text, and empty
        // gives a generic text with the code.
        errorMessage = Utils.getConfig(String.valueOf(code));
        if(errorMessage == null){
					errorMessage = "服务器返回未知错误";
        }else if(errorMessage.length() == 0){
          errorMessage = "网络异常(" + code + "),请稍后重试";
        }
      }
      // These codes only suppress the message. The codes below hide the progress bar and show
      // nothing.
      canContinue = (code == 2016 || code == 2022 || code == 6101 || code == 7034 || (code == 2017 && "subscribeContent2".equals(request.parent.params[1])));// these errors should be ignored
      if(code == 3109 || code == 3114 || code == 3122 || code == 6103){
        Toast.hideProgress();//hide the progress bar
        return;
      }
      if(!canContinue){
        Toast.showMessage(errorMessage);
      }
      return;
    }
    if (code != 0) {
			errorMessage = "网络错误("+ code + ")";
    } else {
			errorMessage = "网络未知错误";
    }
    Toast.showPanel(0, errorMessage, Toast.NOOP_LISTENER, "确认", null, 0);
  }

  /**
   * Only actions 2, 4, 5 and 6 show progress. Stage 0 sets connecting, which showError and kind 13
   * depend on. Stage 0 arms back only for actions 2 and 5.
   */
  protected void showProgress(int action, int stage) {
    if(action == 2 || action == 4 || action == 5 || action == 6){// request
      String message = null;
      int value = 0;
      int max = 0;
      int min = 0;
      switch (stage) {
        case 0:// start connect to server
          message = "正在连接";
          connecting = true;
          max = 50;
          min = 30;
					if(action == 2 || action == 5){
            GameCanvas.getInstance().backArmed = true;//listen the back key
					}
          break;
        case 1:// connected successfully, start to upload data
          message = "正在连接";
          value = -1;
          max = 50;
          min = 30;
          break;
        case 2:// start to download data 
          message = "正在接收";
          value = -1;
          max = 100;
          min = 70;
          break;
        case 3:// finished downloading
          message = "正在处理";
          // Shows 96, not 100, while the reply is processed.
          value = 100 - 4;
          max = 100;
          min = 100;
        break;
      }
      // Shown for actions 2, 5 and 6 only while back is armed. Action 4 shows at stage 0 or when a
      // progress popup is already up. Stage 3 is never cancellable.
      if(connecting && ((GameCanvas.getInstance().backArmed && (action == 2 || action == 5 || action == 6)) || (action == 4 && (stage == 0 || Toast.isProgressShowing())))){
        Toast.showProgress(message, value, max, min, GameCanvas.getInstance().backArmed && stage != 3, stage != 3);
      }
    }
  }
  
  protected static void hideProgress() {
    GameCanvas.getInstance().backArmed = false;
    Toast.resetProgress(false);
  }
  
  /**
   * direction is 0 next, 1 prev, 2 first, 3 last, 4 jump. params[0] is the 1-based start offset:
   * "11" with pageSize 10 gives prev "1" and next "21". With pageCount 3, last is "21".
   */
  private UiComponent buildPageItem(int direction, int index) {
    MenuItem item = new MenuItem(2);
    item.texts = copyStrings(params);
    item.type = type;
    item.index = index;
    item.menuPage = 1;
    switch (direction) {
      case 2:
        item.setText("首页");
        item.texts[0] = "1";
        break;

      case 1:
        item.setText("上页");
        item.texts[0] = String.valueOf(Integer.parseInt(params[0]) - pageSize);
        // Prev and next become key items 0 and 1 of the menu.
        menu.keyItems[0] = item;
        break;
      case 0:
        item.setText("下页");
        item.texts[0] = String.valueOf(Integer.parseInt(params[0]) + pageSize);
        menu.keyItems[1] = item;
        break;

      case 3:
        item.setText("末页");
        item.texts[0] = String.valueOf((pageCount - 1) * pageSize + 1);
        break;
      case 4:
        // Overwrites the shared params[0] with a page number, not an offset. buildPager requests
        // this item last, after the others have read the offset.
        params[0] = Integer.toString(currentPage);
        ButtonItem jumpItem = new ButtonItem("跳转", type, index, params);
        jumpItem.menuPage = 1;
        jumpItem.pageSize = pageSize;
        jumpItem.newRow = false;
        return jumpItem;
    }
    return item;
  }
  
  // adds the page navigation items
  public final void buildPager(int index) {
    // Rounds the offset up to a page number: offset 11 with size 10 gives (11+9)/10 = 2. pageCount
    // rounds up the same way, so 23 items give 3.
    currentPage = (Integer.parseInt(params[0]) + pageSize - 1) / pageSize;// start with page 1

    pageCount = (totalCount + pageSize- 1) / pageSize;
    // No pager for a single page or an offset beyond the last page.
    if (pageCount < currentPage || pageCount <= 1) {// nothing to page
      return;
    }
    UiComponent item;
    // Items after the first are disabled and aligned at quarter steps of the screen width, plus 3.
    if (currentPage == 1) {// start page: no prev
      item = buildPageItem(0, index);
      menu.addItem(item);
      item = buildPageItem(3, index);
      item.newRow = false;// default this item to the same row
      menu.addItem(item);
      item.left = (UiStyle.screenWidth >> 2) + 3;// 1/4: start align
    } else if (currentPage == pageCount) {// last page: no next
      item = buildPageItem(1, index);
      menu.addItem(item);
      item = buildPageItem(2, index);
      item.newRow = false;
      menu.addItem(item);
      item.left = (UiStyle.screenWidth >> 2) + 3;// 1/4: start align
    } else {// middle page: both prev and next
      item = buildPageItem(0, index);
      menu.addItem(item);
      item = buildPageItem(1, index);
      item.newRow = false;
      menu.addItem(item);
      item.left = (UiStyle.screenWidth >> 2) + 3;
      item = buildPageItem(2, index);
      item.newRow = false;
      menu.addItem(item);
      item.left = (UiStyle.screenWidth >> 1) + 3;// 2/4: start align
      item = buildPageItem(3, index);
      item.newRow = false;
      menu.addItem(item);
      item.left = ((UiStyle.screenWidth >> 2) * 3) + 3;// 3/4: start
            // align
    }
    UiComponent ui = new MenuItem("至");
    menu.addItem(ui);
    // The field starts at the current page and is as wide as " 0000 ".
    EditableItem pageField = new EditableItem("请输入页码", new String[] { Integer.toString(currentPage) }, 0, UiStyle.normalFont.stringWidth(" 0000 "), 0, 4, pageCount);
    pageField.newRow = false;
    pageField.menuPage = 1;
    menu.addItem(pageField);
    ui = new MenuItem("/ " + pageCount + "页");
    ui.newRow = false;
    menu.addItem(ui);
    item = buildPageItem(4, index);
    ((ButtonItem) item).linkedItem = pageField;
    menu.addItem(item);
  }

  public String[] getParams(int index) {
    return params;
  }
  
  protected final void showDialog(int mode, String message, String leftText, String rightText, int id) {
    Toast.showPanel(mode, message, this, leftText, rightText, id);
  }
  
  public void handleDialogResult(int id) {
  }
  
  public void handleDialogCancel(int id) {
  }
  
  /**
   * Returns true when data is cached under request.cacheKey. Only kind 11 replays it into onResponse.
   */
  protected final boolean tryCache(ResponseData request) {
    boolean flag = false;
    byte[] data = RmsStore.getInstance().get(request.cacheKey, false);// try to load the cached data
    if (data != null) {
      if (request.kind == 11) {
        onResponse(data, request.code);
      }
      flag = true;
    }
    return flag;
  }
  
  /**
   * The argument is added to 100 and slept as milliseconds, so 5 sleeps 105 ms.
   */
  protected static void pause(int millis) {
    try {
      Thread.sleep(millis + 100);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Shallow copy. Null in gives null out.
   */
  protected static String[] copyStrings(String[] src) {
    String[] des = null;
    if (src != null) {
      des = new String[src.length];
      System.arraycopy(src, 0, des, 0, src.length);
    }
    return des;
  }
  
  /**
   * Returns null if UTF-8 is unsupported.
   */
  protected static byte[] toUtf8(StringBuffer buffer) {
    byte[] bytes = null;
    try {
      bytes = buffer.toString().getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return bytes;
  }

  // throws the given exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked, so a checked exception escapes without a throws clause. The return
    // type lets callers write throw rethrow(...) to end a branch.
    throw (T) thrown;
  }
}
