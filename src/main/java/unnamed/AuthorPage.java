/*
 * Builds an author screen from an XML response in one of two layouts, chosen by the page type
 * passed to the constructor. parseXmlElement runs while the pull parser walks the response and
 * fills the shared fields authorInfo, works and totalCount. onEnd then turns those fields into
 * menu rows. In the profile layout that means name, introduction, works and a "more" link; in the
 * book-list layout it means the works plus a pager. onStatus builds the request URL from params
 * when asked for id 1, so parsing must finish before onEnd reads the fields.
 */
package unnamed;

import java.io.IOException;

import java.util.Hashtable;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AuthorPage extends BasePage {

    /**
     * 作者信息
     */
    private Hashtable authorInfo;
    /**
     * Holds one ItemData per ContentInfo element; title carries the contentID and subtitle the
     * contentName, as filled in by parseXmlElement.
     */
    private Vector works;
    /**
     * Points at the entry being filled during parsing, and is reused as the loop variable when
     * onEnd builds rows.
     */
    private ItemData currentItem;

    public AuthorPage(int type, int protocol, String[] params) {
        super(type, protocol, params);
        if (type == TYPE_AUTHOR_PAGE) {
            menu.title = "作者介绍";
        } else if (type == TYPE_AUTHOR_BOOK_PAGE) {
            // For the book-list type, params is the array built by the profile page's "more" link,
            // so index 3 is the author name.
            menu.title = params[3];
        }
        menu.rightLabel = "返回";
        //每页个数
        pageSize = 20;
    }

    /**
     * 生成项目
     *
     * @param id 父id
     */
    protected final void onEnd(int id) {
        UiComponent item = null;
        String[] args = null;
        switch (type) {
            case TYPE_AUTHOR_PAGE: {
                if (authorInfo != null) {
                    //姓名
                    if (authorInfo.get("authorName") != null) {
                        item = new MultiLineTextCell("[姓名]" + authorInfo.get("authorName"));
                        menu.addItem(item);
                    }
                    //简介
                    if (authorInfo.get("propertyValue") != null) {
                        item = new MultiLineTextCell("[简介]" + authorInfo.get("propertyValue"));
                        menu.addItem(item);
                    }
                }
                // Only the first page of works is listed here; anything beyond is reached through
                // the "more" row below.
                if (works != null && works.size() != 0) {
                    //作品
                    item = new MenuItem("[作品]");
                    menu.addItem(item);

                    //获取数据
                    int count = works.size();
                    for (int i = 0; i < count; i++) {
                        currentItem = (ItemData) works.elementAt(i);
                        //title字段此处为contentID
                        args = new String[]{"-18", currentItem.title, "-18", "-1", null};
                        item = new MenuItem(currentItem.subtitle, 15, id, args, 0);
                        item.selectable = true;
                        ((MenuItem) item).scrolling = true;

                        menu.addItem(item);
                    }
                    //更多数据 开启新页面
                    if (totalCount > 10) {
//						参数：第一位,页码start
//						第二位,authorID
//						第三位,即count为20
//						第四位,作者名
                        args = new String[]{"1", (String) authorInfo.get("authorID"), "20", (String) authorInfo.get("authorName")};
                        item = new MenuItem("更多>>", TYPE_AUTHOR_BOOK_PAGE, id, args, 0);
                        item.selectable = true;
                        menu.addItem(item);
                    }
                }
                break;
            }
            case TYPE_AUTHOR_BOOK_PAGE: {
                if (works != null && works.size() != 0) {
                    //获取数据
                    int count = works.size();
                    for (int i = 0; i < count; i++) {
                        currentItem = (ItemData) works.elementAt(i);
                        //title字段此处为contentID
                        args = new String[]{"-18", currentItem.title, "-18", "-1"};
                        item = new MenuItem(currentItem.subtitle, 15, id, args, 0);
                        item.selectable = true;
                        //文字滚动
                        ((MenuItem) item).scrolling = true;
                        menu.addItem(item);
                    }
                    //分页组件
                    buildPager(id);
                }
                break;
            }
        }
    }

    /**
     * parser.next() first moves from the start tag to its text, so getText() in each branch reads
     * that element's content. authorID must come before authorName, because it is what creates the
     * hashtable. Likewise ContentInfoList must come before any ContentInfo, which appends to
     * works.
     */
    protected final void parseXmlElement(String name, KXmlParser parser, int state) throws XmlPullParserException, IOException {
        parser.next();
        if ("authorID".equals(name)) {
            authorInfo = new Hashtable();
            authorInfo.put(name, parser.getText());
        } else if ("authorName".equals(name)) {
            authorInfo.put(name, parser.getText());
        } else if ("propertyName".equals(name) && "简介".equals(parser.getText())) {
            // When the property is the introduction, the parser is advanced until it reaches the
            // propertyValue tag. One more next() then lands on its text; properties with any other
            // name are ignored.
            do {
                parser.next();
            }
            while (!"propertyValue".equals(parser.getName()));
            parser.next();
            String desc = parser.getText();
            if (desc != null) {
                //只显示姓名和简介字段
                authorInfo.put("propertyValue", desc);
            }
        } else if ("totalRecordCount".equals(name)) {
            // Integer.parseInt throws NumberFormatException if the text is not a plain decimal
            // number.
            totalCount = Integer.parseInt(parser.getText());
        } else if ("ContentInfoList".equals(name)) {
            works = new Vector();
        } else if ("ContentInfo".equals(name)) {
            currentItem = new ItemData();
            works.addElement(currentItem);
        } else if ("contentID".equals(name)) {
            currentItem.title = parser.getText();
        } else if ("contentName".equals(name)) {
            currentItem.subtitle = parser.getText();
        }
    }


    public final void onStatus(int id) {
        StringBuffer url;
        // Builds the request only for id 1 and only with params. params[1] becomes authorId,
        // params[0] start and params[2] count, matching the array built by the "more" link.
        if (id == 1 && params != null) {
            url = new StringBuffer(serverUrl);
            //参数：第一位,authorId
//			第二位,页码start
//			第三位,count
            url.append("?authorId=").append(params[1]).append("&start=").append(params[0]).append("&count=").append(params[2]);
            openPageFlagged("getAuthorInfo", url.toString(), id, 2, true);
        }
    }

    /**
     * 普通作者
     */
    private static final int TYPE_AUTHOR_PAGE = 32;

    /**
     * 作者图书列表
     */
    private static final int TYPE_AUTHOR_BOOK_PAGE = 33;
}
