/*
 * Runs the ordering flow for one content item: it fetches the price information, sends orders,
 * lists fascicles and passes ordered content to a type 39 page. onStatus maps a status to a
 * request name and URL, mostly built by buildParams from the positional params array.
 * parseXmlElement fills shared state: fieldMap holds product fields keyed by a section prefix
 * ("Pro", "Cata", "Fasc"), groups holds per-batch or per-fascicle maps, and description holds one
 * text. onEnd then reads that state to build fee texts and buttons. refreshMenu, onResponse and
 * onData handle completed orders, and a cache entry written in onData for status 9 is read back in
 * refreshMenu for status 16.
 */
package unnamed;

import java.io.IOException;

import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SubscribePage extends BasePage
{
    public SubscribePage(int iType, int iProtocol, String[] iParams)
    {
        super(iType, iProtocol, iParams);
    }
    
    public final void onStatus(int iState)
    {
        // Statuses other than -1 and 7 are dropped while a progress toast is showing, which keeps
        // a second order from starting during a running request.
        if (iState == -1 || iState == 7 || !Toast.isProgressShowing())
        {
            String tempPage = null;
            StringBuffer tempUrl = null;
            int tempProgressStyle = 4;
            switch (iState)
            {
            // Statuses 3, 8 and 9 set "subscribeContent2" and then fall through; the check below
            // keeps that name and gives 2, 5 and 6 "subscribeContent". All six set the canvas busy
            // flag.
            case 3:
            case 8:
            case 9:
            	tempPage = "subscribeContent2";
            case 2:
            case 5:
            case 6:
                if (iState != 3 && iState != 8 && iState != 9)
                {
                	tempPage = "subscribeContent";
                }        
                tempUrl = buildParams(iState);
                GameCanvas.getInstance().busy = true;
                break;
            case 7:
                tempPage = "getFascicleList";
                // Status 7 asks for the fascicle list by content id alone, with progress style 2
                // instead of 4.
                tempUrl = new StringBuffer(serverUrl).append("?contentId=").append(params[2]);
                tempProgressStyle = 2;
                break;
            case -1:
            	// Status -1 builds a second path from content and chapter and sends it through
            	// openPageNamed. tempPage stays null, so openPage below is not called again.
            	StringBuffer tempPath = new StringBuffer(serverUrl).append("?contentId=").append(params[2]).append("&chapterId=").append(params[3]);
                if (params[9] != null)
                {
                	tempPath.append("&pageOrder=" + params[9]);
                }
            	openPageNamed("subscribeContent2", buildParams(iState).toString(), iState, 3, tempPath.toString());
            	break;
            case 16:
            case 18:    
                // 16 and 18 go straight to refreshMenu without a request.
                refreshMenu(iState);
                break;
            case 10:
                // 10 only asks for confirmation: params[11] "6" gives a fixed promotion question,
                // and any other value shows config entry 25.
                if ("6".equals(params[11]))
                {
                	showDialog(0, "确认订购该促销包?", "确定", "取消", iState);
                }
            	else
                {
                	showDialog(0, Utils.getConfig(String.valueOf(25)), "确定", "取消", iState);
                }
                break;
            default:
            }
            // Every branch that sets tempPage also sets tempUrl, so the toString here has a value.
            if (tempPage != null)
            {
                openPage(tempPage, tempUrl.toString(), iState, tempProgressStyle);
            }
        }  
    }
 
    /**
     * Builds the query for a subscribe request. Statuses ending in 2 (2, 12) ask for chapter -1.
     * Otherwise the fascicle wins over the chapter. Example for status 3 with product P, content
     * C, no fascicle, chapter 5 and [9] "0":
     * "<serverUrl>?productId=P&contentId=C&chapterId=5&pageOrder=0".
     */
    private StringBuffer buildParams(int iStatus)
    {
        StringBuffer tempParams = new StringBuffer(serverUrl).append("?productId=").append(params[7]).append("&contentId=").append(params[2]);
        if (iStatus % 10 == 2)
        {
        	tempParams.append("&chapterId=-1");
        }
        else if (params[8] != null)
        {
        	tempParams.append("&fascicleId=" + params[8]);
        }
        else if (params[3] != null)
        {
        	tempParams.append("&chapterId=" + params[3]);
        }
        // Statuses 13 and 15 never get the extra value. Others send params[9] as pageOrder for -1,
        // 3, 8 and 9 and as count otherwise; for example, status 5 with params[9] "1" appends
        // "&count=1".
        if (iStatus != 13 && iStatus != 15 && params[9] != null) 
        {
            if (iStatus == -1 || iStatus == 3 || iStatus == 8 || iStatus == 9)
            {
            	tempParams.append("&pageOrder=");
            }
            else
            {
            	tempParams.append("&count=");
            }
            tempParams.append(params[9]);
        }
        return tempParams;
    }
    
	/**
	 * Holds one Hashtable per batch product at levels 1 and 11, or per fascicle at level 7.
	 */
	private Vector groups;
    /**
     * Holds product reply fields at levels 1 and 11. At level 7 the same field points to the
     * latest fascicle's map.
     */
    private Hashtable fieldMap;
    private Hashtable currentGroup;
    /**
     * Names the section being parsed. "Batch" stays set after a batch list until another section
     * tag replaces it.
     */
    private String typePrefix;
    private String description;
    
    protected final void parseXmlElement(String iName, KXmlParser iReader, int iLevel) throws XmlPullParserException, IOException
    {
        iReader.next();
        String tempValue = iReader.getText();
        // Elements whose name or text is null are skipped.
        if (iName != null && tempValue != null)
        {
            switch (iLevel)
            {
            case 1:
            case 11:
                if ("GetContentProductInfoRsp".equals(iName))
                {
                    typePrefix = "Pro";
                    fieldMap = new Hashtable();
                }
                else if ("CatalogInfo".equals(iName))
                {
                	typePrefix = "Cata";
                }
                else if ("FascicleInfo".equals(iName))
                {
                	typePrefix = "Fasc";
                }
                else
                {
                    // Listed fields get the section prefix: chargeDesc inside FascicleInfo is
                    // stored as "FascchargeDesc". Inside a batch list they skip this branch and go
                    // to the batch branch instead. fieldMap exists only after a
                    // GetContentProductInfoRsp element.
                    if (("isOrdered".equals(iName) || "chargeMode".equals(iName) || "couponInfo".equals(iName) || "productID".equals(iName) || 
                        "fascicleID".equals(iName) || "catalogID".equals(iName) || "catalogType".equals(iName) || 
                        "catalogName".equals(iName) || "chargeDesc".equals(iName) || "feeDescription".equals(iName))
                        && !"Batch".equals(typePrefix))
                    {
                        fieldMap.put(new StringBuffer(typePrefix).append(iName).toString(), tempValue);
                    }
                    else 
                    {
                        if ("chargeText".equals(iName) || "isMixed".equals(iName))
                        {
                        	// These two keys are stored without a prefix, and the last value seen
                        	// wins.
                        	fieldMap.put(iName, tempValue);
                        }
                        else if ("BatchProductInfoList".equals(iName))
                        {
                        	typePrefix = "Batch";
                            groups = new Vector();
                        }
                        else if ("BatchProductInfo".equals(iName))
                        {
                        	currentGroup = new Hashtable();
                            groups.addElement(currentGroup);
                        }
                        else if (("serialCount".equals(iName) || "feeDescription".equals(iName) || "chargeDesc".equals(iName)) && "Batch".equals(typePrefix))
                        {
                        	// Batch fields go to the most recent BatchProductInfo map, so a field
                        	// seen before any entry would have no map to go to.
                        	currentGroup.put(iName, tempValue);
                        }
                    }
                }
                break;
            case 7:
                if ("totalRecordCount".equals(iName))
                {
                    totalCount = Integer.parseInt(tempValue);
                }
                else if ("FascicleInfoList".equals(iName))
                {
                    groups = new Vector();
                }
                else if ("FascicleInfo".equals(iName))
                {
                	// Each fascicle gets a new map that is appended to the list; the fields that
                	// follow fill it.
                	fieldMap = new Hashtable();
                	groups.addElement(fieldMap);
                }
                else if ("fascicleID".equals(iName) || "productID".equals(iName) || "feeDescription".equals(iName) || "isOrdered".equals(iName))
                {
                	fieldMap.put(iName, tempValue);
                }
                break;
            case 17:
            case 19:
                if ("description".equals(iName))
                {
                	description = tempValue;
                }
                break;
            }
        }
    }

    protected final void onEnd(int iLevel)
    {
        menu.setLabels(new String[]{null, "返回"});
        menu.title = "资费";
        switch (iLevel)
        {
        case 1:
        case 11:
            menu.addItem(new MenuItem("用户您好:"));
            String tempTips = null;
            // Mixed content sets the shared reader flag and adds a notice about pictures.
            if ("1".equals(fieldMap.get("isMixed")))
            {
            	ReaderPanel.setSharedFlag(true);
            	tempTips = "温馨提示:您的手机无法正常显示本书中的插图,但不影响文字阅读.";
            	menu.addItem(new MultiLineTextCell(tempTips));
            }
            if ((tempTips = (String)fieldMap.get("ProcouponInfo")) != null)
            {
                // A text that follows only the greeting is added plainly; otherwise it goes in
                // through addItemAt with an offset.
                if (menu.getItems().size() == 1)
                {
                    menu.addItem(new MultiLineTextCell(tempTips));
                }
                else
                {
                	menu.addItemAt(new MultiLineTextCell(tempTips), 0, 10);
                }
            }
            if (fieldMap.containsKey("ProfeeDescription"))
            {
                if (menu.getItems().size() == 1)
                {
                	menu.addItem(new MultiLineTextCell((String)fieldMap.get("ProfeeDescription")));
                }
                else
                {
                	menu.addItemAt(new MultiLineTextCell((String)fieldMap.get("ProfeeDescription")), 0, 10);
                }
                // params[7] moves to slot 9 and the parsed product id takes slot 7. Charge mode 1
                // sets slot 9 to "1" and uses sub type level+1 (2 for level 1, 12 for level 11).
                // Modes 2 and 3 use level+2. Any other mode gets no button.
                String[] tempParams = new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6], (String)fieldMap.get("ProproductID"), null, params[7]};
                String tempMode = (String)fieldMap.get("ProchargeMode");
                String tempDesc = (String)fieldMap.get("ProchargeDesc");
                if ("1".equals(tempMode))
                {
                    tempParams[9] = "1";
                    showButton(tempDesc, iLevel + 1, tempParams);
                }
                else if ("2".equals(tempMode) || "3".equals(tempMode))
                {
                    showButton(tempDesc, iLevel + 2, tempParams);
                }
            }
            if (groups != null)
            {
                Vector tempGroups = groups;
                int tempSize = tempGroups.size();
                Hashtable tempItem = null;
                // Each batch entry adds its fee text and a sub type 5 button, with the entry's
                // serialCount in slot 9.
                for (int i = 0; i < tempSize; i++)
                {
                    tempItem = (Hashtable)tempGroups.elementAt(i);
                    menu.addItemAt(new MultiLineTextCell((String)tempItem.get("feeDescription")), 0, 20);
                    showButton((String)tempItem.get("chargeDesc"), 5, new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6], (String)fieldMap.get("ProproductID"), null, (String)tempItem.get("serialCount")});
                }
            }
            if (fieldMap.containsKey("FascfeeDescription"))
            {
            	menu.addItemAt(new MultiLineTextCell((String)fieldMap.get("FascfeeDescription")), 0, 20);
                String tempFascDesc = (String)fieldMap.get("FascchargeDesc");
                if (tempFascDesc == null)
                {
                	tempFascDesc = "确认订购";
                }
                // The label is cut to its first wrapped line at half the screen width so that two
                // buttons fit on one row.
                tempFascDesc = Utils.wrapText(tempFascDesc, UiStyle.normalFont, (UiStyle.screenWidth - 10) >> 1, 0)[0];
                // subscribe button and "more fascicles" button share one row
                UiComponent tempFascButton = new ButtonItem(tempFascDesc, type, 6, new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6], (String)fieldMap.get("FascproductID"), (String)fieldMap.get("FascfascicleID"), "1"});
                // Splits the free width into three equal gaps: a screen 240 wide with 70-wide
                // buttons gives (240-4-140)/3 = 32.
                int tempLeft = (UiStyle.screenWidth - 4 - (tempFascButton.width << 1)) / 3;
                menu.addItemAt(tempFascButton, tempLeft, 6);
                // The params are shifted here: params[0] goes into slot 3, and slots 0, 1 and 3 of
                // the other order buttons are not used.
                ButtonItem tempMoreButton = new ButtonItem("更多分册", type, 7, new String[]{null, null, params[2], params[0], params[4], params[5], params[6]});
                tempMoreButton.newRow = false;
                menu.addItemAt(tempMoreButton, tempLeft, 0);
            }
            if (fieldMap.containsKey("CatafeeDescription"))
            {
                menu.addItemAt(new MultiLineTextCell((String)fieldMap.get("CatafeeDescription")), 0, 20);
                // The sub type is level+9, so 10 or 20. Slot 1 carries the catalog id, and slots
                // 10 and 11 carry the catalog name and type.
                showButton((String)fieldMap.get("CatachargeDesc"), iLevel + 9, new String[]{params[0], (String)fieldMap.get("CatacatalogID"), params[2], params[3], params[4], params[5], params[6], null, null, "1", (String)fieldMap.get("CatacatalogName"), (String)fieldMap.get("CatacatalogType")});
            }
            if ((tempTips = (String)fieldMap.get("chargeText")) != null)
            {
            	// Charge text is split by showTextBlock into one cell per line.
            	showTextBlock(tempTips);
            }
            break;
        case 7:
            menu.title = "更多分册";
            if (groups != null)
            {
                Vector tempGroups = groups;
                int tempSize = tempGroups.size();
                for (int i = 0; i < tempSize; i++)
                {
                    Hashtable tempGroup = (Hashtable)tempGroups.elementAt(i);
                    // The first fascicle is added with addItem and later ones with addItemAt and a
                    // gap.
                    if (i == 0)
                    {
                    	menu.addItem(new MultiLineTextCell((String)tempGroup.get("feeDescription")));
                    }
                    else
                    {
                        menu.addItemAt(new MultiLineTextCell((String)tempGroup.get("feeDescription")), 0, 20);
                    }
                    // At level 7, an ordered fascicle gets a read button with sub type 8, and any
                    // other gets an order button with sub type 9 and the default label.
                    String[] tempParams = new String[]{params[3], null, params[2], null, params[4], params[5], params[6], (String)tempGroup.get("productID"), (String)tempGroup.get("fascicleID"), "0"};
                    if ("true".equals(tempGroup.get("isOrdered")))
                    {
                        showButton("开始阅读", iLevel + 1, tempParams);
                    }
                    else
                    {
                        showButton(null, iLevel + 2, tempParams);
                    }
                }
            }
            break;
        case 17:
        case 19:
            menu.addItem(new MultiLineTextCell(description));
            // Description levels 17 and 19 give a read button of sub type 16 or 18, with the
            // params unchanged.
            showButton("开始阅读", iLevel - 1, params);
            break;
        }
    }
    
    private void showTextBlock(String iText)
    {
    	int tempIndex;
        // Splits on the two-character sequence backslash and n, not on a newline, and recurses on
        // the rest. "a\nb" gives cells "a" and "b", and empty pieces add nothing.
        if ((tempIndex = iText.indexOf("\\n")) >= 0)
        {
            if (iText.substring(0, tempIndex).length() > 0)
            {
            	menu.addItemAt(new MultiLineTextCell(iText.substring(0, tempIndex)), 0, 15);
            }
            showTextBlock(iText.substring(tempIndex + 2));
            return;
        }
        if (iText.length() > 0)
        {
        	menu.addItemAt(new MultiLineTextCell(iText), 0, 15);
        }
    }
    
    private void showButton(String iText, int iSubType, String[] iParams)
    {
        if (iText == null)
        {
        	iText = "确认订购";
        }
        // Keeps only the first wrapped line, then centres the button: with a screen 240 wide and a
        // button 100 wide, left is 68.
        iText = Utils.wrapText(iText, UiStyle.normalFont, UiStyle.screenWidth - 10, 0)[0];
        ButtonItem tempButton = new ButtonItem(iText, type, iSubType, iParams);
        menu.addItemAt(tempButton, (UiStyle.screenWidth - 4 - tempButton.width) >> 1, 6);
    }
    
    public final void refreshMenu(int iState)
    {
        switch (iState)
        {
        case 1:
        case 7:
        case 11:
        case 17:
        case 19:
            // Shows the menu only if parsing added items; otherwise it just removes the progress
            // display.
            if (menu.getItems().size() > 0)
            {
            	super.refreshMenu(iState);
            }
            else
            {
            	hideProgress();
            }
            break;
        case 2:
        case 5:
        case 6:
        case 10:
        case 12:
        case 18:
        case 20:
            // State 18 skips the toast. A state not divisible by 10, or a promotion ("6"), shows a
            // short success toast. States 10 and 20 show config entry 24 with the catalog name
            // from params[10] and wait longer.
            if (iState != 18)
            {
            	ReaderPanel.setSharedLevel(1);
                if (iState % 10 != 0 || "6".equals(params[11]))
                {
                	ReaderPanel.stateFlags |= 0x42;
                	Toast.showMessage("订购成功");
                    BasePage.pause(1500);
                }
                else
                {
                	ReaderPanel.stateFlags |= 0x42;
                	Toast.showMessage(new StringBuffer(Utils.getConfig(String.valueOf(24))).append("[").append(params[10]).append("]").append("书包,当日生效").toString());
                    BasePage.pause(3000);
                }
            }
            GameCanvas.getInstance().busy = false;
            BasePage tempScreen = PageFactory.createPage(39, protocol, new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6], "0", null});
            // States 12 and 20 create the type 39 page but do not start it here.
            if (iState == 2 || iState == 5 || iState == 6 || iState == 10 || iState == 18)
            {
            	tempScreen.onStatus(0);
            	return;
            }
        	break;
        case 16:
            // Reuses the reply cached by onData for status 9 if one is stored; otherwise it
            // requests it again with the status 9 query.
            byte[] tempCache = RmsStore.getInstance().get("FascDuplicateSubscribe", false);
            if (tempCache != null && tempCache.length > 0)
            {
            	PageFactory.createPage(39, protocol, new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[9], null}).onResponse(tempCache, 0);
            }
            else
            {
            	openPage("subscribeContent2", buildParams(9).toString(), iState, 2);
            }
            break;
        }
    }
    
    public final void handleDialogResult(int iState)
    {
        // Only states divisible by 10, such as 10 and 20, order the catalog given by params[1].
        if (iState % 10 == 0)
        {
            GameCanvas.getInstance().busy = true;
            openPage("subscribeCatalog", new StringBuffer(serverUrl).append("?catalogId=").append(params[1]).toString(), iState, 4);
        }
    }
    
    public final void onResponse(byte[] iData, int iState)
    {
        // States 3 and 9 pass the reply to a type 39 page with shared count 1; state -1 ignores
        // it; all others go to the base handler.
        switch (iState)
        {
        case 3:
        case 9:
            ReaderPanel.setSharedLevel(1);
            ReaderPanel.stateFlags |= 0x42;
            ReaderPanel.setSharedCount(1);
            PageFactory.createPage(39, protocol, new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[9], null}).onResponse(iData, 0);
            break;
        case -1:
            break;
        default:
            super.onResponse(iData, iState);
        }
    }
    
    protected final void onData(int iCmd, int iState, byte[] iData)
    {
    	// Removes the cache entry whose key is the request name followed by the chapter URL for
    	// pageOrder 0.
    	if (iState == -1)
        {
    		StringBuffer tempUrl = new StringBuffer("getReloadChapterInfo" + serverUrl + "?contentId=" + params[2] + "&chapterId=" + params[3] + "&pageOrder=0").append("&pageId=" + params[4] + "&blockId=" + params[5]);
    		RmsStore.getInstance().remove(tempUrl.toString(), false);
        }
    	else if (iCmd == 2017 && iData != null)
        {
            // Command 2017 with state 3 sets shared count 2 and passes the reply with status 0.
            // States 13 and 15 pass it with status 10, and 13 first pauses and shows progress.
            if (iState == 3 || iState == 13 || iState == 15)
            {
                BasePage tempScreen = PageFactory.createPage(39, protocol, new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[9], null});
                if (iState != 13 && iState != 15)
                {
                	ReaderPanel.setSharedCount(2);
                	tempScreen.onResponse(iData, 0);
                }
                else
                {
                	if (iState == 13)
                    {
                        BasePage.pause(1500);
                        Toast.hideMessage(false);
                    	showProgress(10, 0);
                    }
                	tempScreen.onResponse(iData, 10);
                }
            }
        }
        else if (iCmd == 2022 && iData != null)
        {
            // Command 2022: state 6 passes the reply through onResponse as 19, and state 9 as 17.
            // State 9 also caches the reply that refreshMenu reads for state 16.
            if (iState == 6)
            {
            	onResponse(iData, 19);
            }
            else if (iState == 8 || iState == 16)
            {
            	PageFactory.createPage(39, protocol, new String[]{params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[9], null}).onResponse(iData, 0);
            }
            else if (iState == 9)
            {
            	onResponse(iData, 17);
            	RmsStore.getInstance().put("FascDuplicateSubscribe", iData, false);
            }
        }
    }
}
