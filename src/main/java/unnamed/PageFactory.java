/*
 * Maps a numeric page type to the class that handles it and passes type, protocol and params
 * unchanged to that class's constructor. Several types share one class, such as 0, 11 and 13 for
 * CatalogPage, so a class can tell them apart by its type. A type with no case returns null, so
 * callers that chain a call on the result, as CommentDetailPage does with type 28, rely on passing
 * a listed type.
 */
package unnamed;

/**
 * 页面工厂类，负责创建各种类型的页面实例
 * <p>采用工厂设计模式，根据页面类型动态创建对应的页面对象</p>
 */
public final class PageFactory {
	/**
	 * 私有构造函数，防止实例化
	 */
	private PageFactory() {
	}

	/**
	 * 根据指定的类型和参数创建并返回相应的页面对象
	 * 
	 * @param type 页面类型标识
	 * @param protocol 页面请求的协议号
	 * @param params 页面初始化参数
	 * @return 页面对象，如果类型不支持则返回null
	 */
	public static BasePage createPage(int type, int protocol, String[] params) {
		BasePage page = null;
		switch (type) {
		case 0:
		case 11:
		case 13:
			page = new CatalogPage(type, protocol, params);
			break;
		case 1:
		case 36:
			page = new BookmarkPage(type, protocol, params);
			break;
		case 2:
		case 14:
			page = new RankPage(type, protocol, params);
			break;
		case 3:
		case 22:
			page = new MessagePage(type, protocol, params);
			break;
		case 10:
			page = new BookUpdateSettingsScreen(type, protocol, params);
			break;
		case 15:
			page = new BookDetailScreen(type, protocol, params);
			break;
		case 17:
		case 23:
			page = new BookPage(type, protocol, params);
			break;
		case 18:
			page = new LoginScreen(type, protocol, params);
			break;
		case 19:
			page = new SearchPage(type, protocol, params);
			break;
		case 20:
			page = new SubscribePage(type, protocol, params);
			break;
		case 21:
			page = new MessageDetailScreen(type, protocol, params);
			break;
		case 24:
			// Types 24 and 25 have separate cases but build the same class.
			page = new HelpPage(type, protocol, params);
			break;
		case 25:
			page = new HelpPage(type, protocol, params);
			break;
		case 26:
			page = new BookDetailPage(type, protocol, params);
			break;
		case 28:
			page = new FeedbackScreen(type, protocol, params);
			break;
		case 29:
			page = new CommentPage(type, protocol, params);
			break;
		case 31:
			page = new CommentDetailPage(type, protocol, params);
			break;
		case 32:
		case 33:
			page = new AuthorPage(type, protocol, params);
			break;
		case 39:
			page = new BookChapterScreen(type, protocol, params);
			break;
		default:
			break;
		}

		return page;
	}
}
