/*
 * Keeps the stack of open pages, plus a separate current reference to the page being left, which
 * GameCanvas resets after the next paint. openPage either pushes a page or replaces a matching one
 * and drops the pages above it. closePage pops the top page and lets the page below reload.
 * GameCanvas.isLocked uses peekTop, so only the top of the stack accepts input.
 */
package unnamed;

import java.util.Stack;

/**
 * 页面导航器，管理应用页面间的导航和切换
 * <p>负责维护页面历史栈，支持页面打开、关闭和当前页面的切换</p>
 * <p>采用单例模式，全局唯一实例</p>
 */
public final class PageNavigator {
	/**
	 * 页面历史栈，存储导航历史
	 */
	private Stack history = new Stack();

	/**
	 * 单例实例
	 */
	private static PageNavigator instance = new PageNavigator();

	/**
	 * 当前显示的页面
	 */
	private ReaderPanel current;

	private PageNavigator() {
	}

	/**
	 * 获取单例实例
	 * @return 页面导航器实例
	 */
	public static PageNavigator getInstance() {
		return instance;
	}

	/**
	 * 打开新页面
	 * <p>将页面添加到历史栈并切换到该页面</p>
	 * <p>部分页面类型会去重，避免重复打开相同页面</p>
	 * 
	 * @param page 要打开的页面
	 */
	public final void openPage(ReaderPanel page) {
		page.refreshItems();

		ReaderPanel top;
		// A chapter screen (type 39) on top is sent action -102 when a page of another type opens
		// over it.
		if ((top = this.peekTop()) != null && top.commandHook != null && top.type == 39 && page.type != 39) {
			top.commandHook.handleAction(-102, page.type);
		}

		int pageType = page.type;
		int index;
		// Types 10 and up reuse the nearest page of the same type, searching down from the top and
		// stopping at a type-55 page. Example: with stack [A(0), B(15), C(29)], a new type-15 page
		// D gives index 1; D replaces B and C is popped, leaving [A, D].
		if (pageType >= 10) {
			int found = -1;

			for (int pos = this.history.size() - 1; pos >= 0; --pos) {
				ReaderPanel item;
				if ((item = (ReaderPanel) this.history.elementAt(pos)).type == pageType) {
					found = pos;
					break;
				}

				if (item.type == 55) {
					break;
				}
			}

			index = found;
		} else {
			// 类型小于10的页面替换栈底并清除其上的页面; an empty stack gets it pushed.
			index = this.history.isEmpty() ? -1 : 0;
		}

		if (index == -1) {
			// 新页面，添加到历史栈
			this.history.push(page);
			if (this.history.size() > 1) {
				// Usually the old top stays on the stack as current, so it is reset after the next
				// paint. If it is type 20, or the new page is type 55, it is removed from the
				// stack instead.
				if (top.type != 20 && page.type != 55 && (top.type != 39 || page.type != 55)) {
					this.current = top;
				} else {
					this.history.removeElementAt(this.history.size() - 2);
				}
			}
		} else if (index >= 0 && index < this.history.size()) {
			// 去重页面，替换并清理中间页面
			this.history.setElementAt(page, index);

			for (int count = this.history.size() - index - 1; count > 0; --count) {
				ReaderPanel popped = (ReaderPanel) this.history.pop();
				// The first popped page becomes current when none is set; any other popped page
				// that is not current is reset right away.
				if (this.current == null) {
					this.current = popped;
				} else if (this.current != popped) {
					popped.reset();
				}
			}
		}

		// The Toast panel is hidden for every type except 18.
		if (page.type != 18) {
			Toast.hidePanel(false);
		}

		page.dirty = true;
	}

	/**
	 * 关闭当前页面，返回上一页
	 * <p>如果历史栈中只有一页，则不执行任何操作</p>
	 * 
	 * @param result 返回页面时的参数（通常为null）
	 */
	public final void closePage(Object result) {
		if (this.history.size() > 1) {
			// The closing page becomes current, so GameCanvas resets it after the next paint.
			this.current = (ReaderPanel) this.history.peek();
			ReaderPanel previous;
			// 上一页类型为39时交由其页面处理，忽略返回参数
			if ((previous = (ReaderPanel) this.history.elementAt(this.history.size() - 2)) != null && previous.type == 39) {
				((BookChapterScreen) previous.commandHook).onStatus(-10);
				result = null;
			}

			// A String[] result rebuilds the page below from those params into its existing panel
			// and runs state -10. If that sets connecting, the method returns with the stack
			// unchanged.
			if (result != null && result instanceof String[]) {
				BasePage reloaded;
				(reloaded = PageFactory.createPage(previous.type, previous.type, (String[]) result)).menu = previous;
				reloaded.onStatus(-10);
				if (reloaded.connecting) {
					return;
				}
			}

			previous.refreshItems();
			this.history.pop();
			
			// When the lower page's lastCommand shares a bit with stateFlags, its items are
			// cleared (except on type 36) and key 42 is sent to it.
			if (this.current != null && (previous.lastCommand & ReaderPanel.stateFlags) != 0) {
				if (previous.type != 36) {
					previous.clearItems();
				}

				previous.handleKey(42);
			}

			// 验证用户昵称
			if (previous.tag != null && RmsStore.getInstance().getUser().nickname != null
					&& !"".equals(RmsStore.getInstance().getUser().nickname)
					&& !previous.tag.equals(RmsStore.getInstance().getUser().nickname)) {
				// A lower page whose tag differs from the stored user's non-empty nickname is also
				// cleared and sent key 42.
				previous.clearItems();
				previous.handleKey(42);
			}

			previous.dirty = true;
		}
	}

	/**
	 * 获取当前显示的页面
	 * @return 当前页面
	 */
	public final ReaderPanel getCurrent() {
		return this.current;
	}

	/**
	 * 设置当前显示的页面
	 * @param page 要设置为当前的页面
	 */
	public final void setCurrent(ReaderPanel page) {
		this.current = page;
	}

	/**
	 * 查看历史栈顶部的页面（不移除）
	 * @return 栈顶页面，如果栈空返回null
	 */
	public final ReaderPanel peekTop() {
		if (this.history.isEmpty()) {
			return null;
		} else {
			return (ReaderPanel) this.history.peek();
		}
	}
}
