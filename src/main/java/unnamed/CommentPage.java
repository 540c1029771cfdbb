/*
 * Requests one page of comments for a content item, parses the XML reply element by element, and
 * shows each comment as a block of menu items. onStatus builds the request from params, with
 * params[0] as the start offset and params[1] as the content id. parseXmlElement keeps each
 * element's text in fields. handleTag turns those fields into items when a "Comment" element ends.
 * onEnd adds the pager and labels, refreshMenu shows the menu with this page as its command hook,
 * and handleAction turns two events into new pages for the same content id.
 */
package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class CommentPage extends BasePage implements CommandHook
{
    /**
     * Fixes the page size at 15, which is also the count sent with every request built in
     * onStatus.
     */
    public CommentPage(int iType, int iProtocol, String[] iParams)
    {
        super(iType, iProtocol, iParams);
        menu.title = "评论";
        pageSize = 15;
    }
    
    public final void onStatus(int iState)
    {
    	// With null params no request is made and the page stays empty.
    	if (params != null)
    	{
    		contentId = params[1];
            // The progress action is 2 by default, and 4 when the page is opened with state 2.
            int iProgress = 2;
            if (iState == 2)
            {
            	iProgress = 4;
            }
    		// Example: start "16" gives "<serverUrl>?contentId=<id>&start=16&count=15".
    		openPage("getComment", new StringBuffer(serverUrl).append("?contentId=").append(contentId).append("&start=").append(params[0]).append("&count=").append(pageSize).toString(), iState, iProgress);
    	}
    }
    
    protected final void parseXmlElement(String iName, KXmlParser iReader, int iState) throws XmlPullParserException, IOException
    {
    	// Advances the parser once so that getText returns the text that follows the start tag;
    	// every branch below reads that text.
    	iReader.next();
        if ("totalRecordCount".equals(iName))
        {
            // A total that is not a number makes parseInt throw NumberFormatException, which this
            // method does not catch.
            totalCount = Integer.parseInt(iReader.getText());
            if (totalCount != 0)
            {
                menu.addItem(new MenuItem("评论总数:" + totalCount + "条"));
                menu.addSeparator();
            }
            else
            {
                lastItem = new MenuItem("暂无评论!");
				menu.addItem(lastItem);
                // Centres the placeholder horizontally. With a screen 240 wide and an item 80
                // wide, left is 80.
                lastItem.left = (UiStyle.screenWidth - lastItem.width) >> 1;
                lastItem.top = (UiStyle.screenHeight - UiStyle.rowHeight - UiStyle.itemHeight - lastItem.height) >> 1;
            }
        }
        else if ("commentID".equals(iName))
        {
            commentId = iReader.getText();
        }
        else if ("fromUser".equals(iName))
        {
        	// Both "fromUser" and "authorName" write userName, so whichever of them comes later in
        	// a comment decides the name shown.
        	userName = iReader.getText();
            try
            {
                // mask the middle digits of an 11-digit phone number
                if (userName != null && userName.length() == 11)
                {
                    // Works only as a digit check: non-digits throw, the empty catch keeps the
                    // name unmasked, and "12345678901" becomes "123****8901".
                    Long.parseLong(userName);
                    userName = userName.substring(0, 3) + "****" + userName.substring(7);
                }
            }
            catch (Exception localException){}
        }
        else if ("time".equals(iName))
        {
            commentTime = iReader.getText();
            if (commentTime != null && commentTime.length() > 16)
            {
            	// Keeps the first 16 characters; a shorter value is kept whole.
            	commentTime = commentTime.substring(0, 16);
            }
        }
        else if ("content".equals(iName))
        {
            content = iReader.getText();
        }
        else if ("flowerValue".equals(iName))
        {
        	flowerValue = iReader.getText();
        }
        else if ("eggValue".equals(iName))
        {
        	eggValue = iReader.getText();
        }
        else if ("order".equals(iName))
        {
            order = iReader.getText();
        }
        else if ("isTop".equals(iName))
        {
        	isTop = iReader.getText();
        }
        else if ("isCream".equals(iName))
        {
        	isCream = iReader.getText();
        }
        else if ("isReplyAllowed".equals(iName))
        {
            isReplyAllowed = iReader.getText();
        }
        else if ("commentType".equals(iName))
        {
        	commentType = iReader.getText();
        }
        else if ("authorID".equals(iName))
        {
            authorId = iReader.getText();
        }
        else if ("authorName".equals(iName))
        {
            userName = iReader.getText();
        }
    }
    
    private String contentId;
    private String commentId;
    private String userName;
    private String commentTime;
    private String content;
    private String flowerValue;
    private String eggValue;
    private String order;
    private String isTop;
    private String isCream;
    private String isReplyAllowed;
    private String commentType;
    private String authorId;
    private MenuItem lastItem;
    
    /**
     * Runs at the end of an element and acts only on "Comment", turning the fields gathered by
     * parseXmlElement into one block of menu items.
     */
    protected final void handleTag(String iName, int iState)
    {
        if ("Comment".equals(iName))
        {
        	// A comment can carry both labels; the top label then stays on the cream label's row.
        	if ("1".equals(isCream))
            {
                menu.addItem(new MenuItem("【精】"));
            }
        	if ("1".equals(isTop))
            {
        		lastItem = new MenuItem("【顶】");
        		if ("1".equals(isCream))
                {
        			lastItem.newRow = false;
                }
        		menu.addItem(lastItem);
            }
            // The floor label opens a new row only when neither label came before it.
            UiComponent tempItem = new MenuItem(new StringBuffer(order).append("楼").toString());
            if ("1".equals(isCream) || "1".equals(isTop))
            {
            	tempItem.newRow = false;
            }
            menu.addItem(tempItem);

            // The array passes the comment's data to the text cell; slot 6 is never filled.
            String[] tempParams = new String[12];
            tempParams[0] = userName;
            tempParams[1] = commentTime;
            // A missing content is sent as "" in the params, while the cell itself still receives
            // the raw content.
            if (content != null)
            {
            	tempParams[2] = content;
            }
            else
            {
            	tempParams[2] = "";
            }
            tempParams[3] = flowerValue;
            tempParams[4] = eggValue;
            tempParams[5] = commentId;
            tempParams[7] = order;
            tempParams[8] = isReplyAllowed;
            tempParams[9] = authorId;
            tempParams[10] = contentId;
            tempParams[11] = commentType;
            // A known author gets a name item with extra arguments and the highlight colour, and
            // the text cell below gets the same colour.
            if (authorId == null)
            {
            	lastItem = new MenuItem("");
            }
            else
            {
            	lastItem = new MenuItem("", 32, 1, new String[]{"1", authorId, "10"}, 2);
            	lastItem.textColor = 0x00CD6824;
            }
            lastItem.setText(userName);
            lastItem.newRow = false;
            menu.addItem(lastItem);
            tempItem = new MultiLineTextCell(content, 31, 1, tempParams, 2);
            if (authorId != null)
            {
            	tempItem.textColor = 0x00CD6824;
            }
            menu.addItem(tempItem);
            // Counts are concatenated as strings, so a missing value shows as "null".
            lastItem = new MenuItem("顶(" + tempParams[3] + ")" + " ");
            menu.addItem(lastItem);
            lastItem = new MenuItem("驳(" + tempParams[4] + ")" + " ");
            lastItem.newRow = false;
            menu.addItem(lastItem);
            menu.addSeparator();
            // Only these two fields are cleared, so a later comment without author data does not
            // inherit them; the other fields keep the previous comment's values until they are
            // overwritten.
            authorId = null;
            userName = null;
        }
    }
    
    public final void refreshMenu(int iState)
    {
    	// Cancels the pending request for this protocol before showing the parsed menu and
    	// removing the progress display.
    	RequestQueue.cancelAt(protocol);
    	menu.commandHook = this;
    	showMenu(menu);
    	hideProgress();
    }
    
    protected final void onEnd(int iState)
    {
    	buildPager(iState);
        // The third label shows the position, for example "2/5" on page 2 of 5.
        menu.setLabels(new String[]{"评论", "返回", currentPage + "/" + pageCount});
    }
    
	public final int handleAction(int iEvent, int iPageType)
	{
		// Event 6 opens a type 28 page with status 2 and returns 6 unchanged. Event 42 opens a
		// type 29 page with status 1 and returns -101. Any other event is returned as it came.
		switch (iEvent)
		{
		case 6:
		    PageFactory.createPage(28, iPageType, new String[]{contentId, "1"}).onStatus(2);
		    break;
		case 42:
		    PageFactory.createPage(29, iPageType, new String[]{"1", contentId}).onStatus(1);
            iEvent = -101;
            break;
		}
		return iEvent;
	}
}
