/*
 * Provides one full-screen Canvas singleton that paints the panel held in current. It turns
 * platform key and pointer events into the app's own key codes and hands them to that panel, its
 * menu or the Toast layer. Drawing goes through the static graphics, which is either the screen's
 * Graphics or an off-screen image held in backBuffer and copied to the screen. Input is ignored
 * while busy is set or while current is not the navigator's top page. After each paint, the page
 * that the navigator kept as its current is reset if it differs from the painted panel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single full-screen canvas. It draws the current panel and routes key and pointer input to the
 * panel or to the Toast layer.
 */
public final class GameCanvas extends Canvas {
	/**
	 * Created on the first getInstance call; initGraphics reads its size, so it must exist before
	 * initGraphics runs.
	 */
	private static GameCanvas instance;
	/**
	 * Non-null while drawing goes to an off-screen image; paint copies it to the screen on every
	 * call.
	 */
	private static Image backBuffer;
	/**
	 * The Graphics every panel paints into. It is null until the first paint, which is how paint
	 * and initGraphics detect first use.
	 */
	private static Graphics graphics;

	/**
	 * 当前显示的页面面板
	 */
	public ReaderPanel current;
	/**
	 * 为true时屏蔽用户输入
	 */
	public boolean busy;
	/**
	 * 返回键激活标志
	 */
	public boolean backArmed;
	public long timestamp;

	/**
	 * 是否使用双缓冲绘制
	 */
	private boolean doubleBuffered = this.isDoubleBuffered();
	/**
	 * 向上键长按状态
	 */
	public boolean upHeld;
	/**
	 * 向下键长按状态
	 */
	public boolean downHeld;
	/**
	 * 触摸拖拽状态
	 */
	private boolean dragging;

	/**
	 * 私有构造函数
	 * <p>启用全屏模式并初始化屏幕参数和字体</p>
	 */
	private GameCanvas() {
		// Screen size and font are set here only if no paint has happened yet; paint sets them
		// again on its first call.
		super.setFullScreenMode(true);
		if (graphics == null) {
			UiStyle.screenWidth = this.getWidth();
			UiStyle.screenHeight = this.getHeight();
			UiStyle.createFont();
		}
	}

	/**
	 * 获取GameCanvas单例
	 * @return GameCanvas实例
	 */
	public static GameCanvas getInstance() {
		if (instance == null) {
			instance = new GameCanvas();
		}
		return instance;
	}

	/**
	 * 绘制回调方法
	 * <p>处理屏幕重绘：初始化绘图上下文、绘制当前页面、处理双缓冲、管理页面转换</p>
	 * 
	 * @param g 画笔对象
	 */
	protected final void paint(Graphics g) {
		if (null == graphics) {
			// 初始化屏幕尺寸和字体
			UiStyle.setScreenWidth(this.getWidth());
			UiStyle.setScreenHeight(this.getHeight());
			
			// 填充背景
			g.setColor(UiStyle.bgColor);
			g.fillRect(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
			
			// 初始化双缓冲或直接绘图
			if (!this.doubleBuffered) {
				// Without platform double buffering, panels draw into a screen-sized off-screen
				// image that is copied to the screen in one drawImage call.
				Image image = Image.createImage(UiStyle.screenWidth, UiStyle.screenHeight);
				backBuffer = image;
				initGraphics(image.getGraphics());
			} else {
				graphics = g;
			}
			
			// createFont is called again here, and its result becomes the drawing font.
			graphics.setFont(UiStyle.createFont());
		}

		// 绘制当前页面内容
		if (current != null) {
			this.current.paint(graphics);
		}

		// 处理双缓冲
		if (null != backBuffer) {
			// 将后备缓冲绘制到屏幕
			g.drawImage(backBuffer, 0, 0, 20);
			// After the copy (anchor 20 is Graphics.TOP | Graphics.LEFT), a buffer that showNotify
			// made on a double-buffered screen is dropped and drawing returns to g. dirty makes
			// the panel repaint fully.
			if (this.doubleBuffered) {
				// 释放双缓冲资源
				graphics = g;
				backBuffer = null;

				if (this.current != null) {
					this.current.dirty = true;
				}
			}
		}

		// 页面转换处理
		ReaderPanel previous;
		// openPage and closePage leave the page being left in the navigator's current. Once a
		// different panel has been painted, that page is reset and the reference cleared, so the
		// reset happens only once.
		if ((previous = PageNavigator.getInstance().getCurrent()) != null && previous != this.current) {
			previous.reset();
			PageNavigator.getInstance().setCurrent(null);
		}

		// A Toast page change resets the Toast layer and forces a full panel repaint.
		if (Toast.isPageChanged()) {
			Toast.reset();
			Toast.clearPageChanged(false);
			this.current.dirty = true;
		}

	}

	/**
	 * 按键重复回调
	 * <p>处理按键长按事件，识别方向键并更新键盘状态</p>
	 * 
	 * @param keyCode 按键码
	 */
	protected final void keyRepeated(int keyCode) {
		if (this.current != null && !this.isLocked()) {
			int key;
			// 转换按键码
			if ((key = mapKey(keyCode)) != 2 && key != 1 && key != 10 && key != 16) {
				return;
			}

			// With a Toast panel open, both held flags are cleared. With the menu open, they are
			// left as they are. In either case no flag is set.
			if (Toast.isPanelShowing()
					|| this.current.menu != null && this.current.menu.visible) {
				// 弹窗显示时清除按键状态
				if (Toast.isPanelShowing()) {
					this.upHeld = false;
					this.downHeld = false;
				}

				return;
			}

			if (key == 2 || key == 16) {
				this.downHeld = true;
			}

			if (key == 1 || key == 10) {
				this.upHeld = true;
			}
		}

	}

	/**
	 * 按键释放回调
	 * <p>转换按键码并清除按键状态</p>
	 * 
	 * @param keyCode 原始按键码
	 */
	protected final void keyReleased(int keyCode) {
		int key;
		// Releasing a key clears the matching held flag even while input is locked, so the held
		// state cannot outlive the key.
		if ((key = mapKey(keyCode)) == 2 || key == 16) {
			this.downHeld = false;
		}

		if (key == 1 || key == 10) {
			this.upHeld = false;
		}

	}

	/**
	 * 按键按下回调
	 * <p>处理返回键和页面按键事件</p>
	 * 
	 * @param keyCode 原始按键码
	 */
	protected final void keyPressed(int keyCode) {
		int key = mapKey(keyCode);
		if (this.current != null && !this.isLocked()) {
			// Keys are ignored while a ReaderPanel gesture is in progress.
			if (ReaderPanel.gestureActive) {
				return;
			}

			// 处理返回键：检查菜单是否打开
			if (this.backArmed && key == 7 && !Toast.isPanelShowing()
					&& (this.current.menu == null || !this.current.menu.visible)
					&& (!(this.current.focused instanceof ListPopup) || !((ListPopup) this.current.focused).expanded)) {
				// Mapped key 7 acts as back only when backArmed is set and no Toast panel, visible
				// menu or expanded ListPopup would take it. The panel then receives 21 and
				// backArmed is cleared, so one arming allows one back.
				RequestQueue.cancelDuplicate(null);
				Toast.resetProgress(false);
				this.current.handleKey(21);
				this.backArmed = false;
			} else if (Toast.isPanelShowing()) {
				// 处理弹窗中的按键
				Toast.handleKey(key);
			} else {
				// 处理页面内容的按键
				this.current.handleKey(key);
			}

			this.repaintNow();
		}

	}

	/**
	 * 触摸拖拽回调
	 * <p>处理触摸屏的拖拽事件，实现页面滚动</p>
	 * 
	 * @param x 拖拽X坐标
	 * @param y 拖拽Y坐标
	 */
	protected final void pointerDragged(int x, int y) {
		// A Toast panel in mode 4 gets the drag alone; in any other case the panel handles the
		// drag as well.
		if (this.current != null && !this.isLocked()
				&& (!Toast.isPanelShowing() || Toast.getMode() != 4)) {
			// 处理拖拽开始
			if (this.dragging) {
				// The flag set when the pointer left the content area makes the next drag restart
				// from this y, so scrolling resumes without a jump from the old position.
				this.current.lastTouchY = y;
				this.dragging = false;
			}

			// 拖出内容区域时结束拖拽
			if (!this.dragging && (y <= this.current.viewTop || y >= this.current.viewBottom || x >= UiStyle.screenWidth - 1)) {
				// Leaving the band between viewTop and viewBottom, or reaching the last pixel
				// column, ends the panel's drag and rechecks focus through autoScroll.
				this.current.dragging = false;
				this.dragging = true;
				this.autoScroll();
				return;
			}

			this.current.onDrag(x, y);
		}

		// 处理弹窗内拖拽
		if (Toast.isPanelShowing()) {
			Toast.handlePointerDragged(y);
		}

	}

	/**
	 * 触摸按下回调
	 * <p>处理触摸屏的按下事件，识别点击位置并分发到相应的处理方法</p>
	 * 
	 * @param x 按下X坐标
	 * @param y 按下Y坐标
	 */
	protected final void pointerPressed(int x, int y) {
		// A new press first ends any gesture still running.
		if (ReaderPanel.gestureActive) {
			ReaderPanel.gestureActive = false;
			this.current.dragging = false;
			this.autoScroll();
		}

		if (this.current != null && !this.isLocked()) {
			// 记录触摸位置
			this.current.lastTouchX = x;
			this.current.lastTouchY = y;
			
			// 处理弹窗事件
			if (Toast.isPanelShowing()) {
				Toast.handlePointerPressed(x, y);
			} else {
				// 处理主界面事件
				if (this.current.menu != null && this.current.menu.visible) {
					// focusState is -1 when the press hit nothing; any other value triggers an
					// immediate repaint.
					this.current.focusState = this.current.menu.handlePointer(x, y);
				} else {
					this.current.focusState = this.current.handleTouch(x, y);
				}

				// 请求重绘
				if (this.current.focusState + 1 != 0) {
					this.repaintNow();
				}

				// Stores the scroll offset at press time; autoScroll compares it with the current
				// offset to see whether the view moved.
				this.current.pressScrollOffset = this.current.scrollOffset;
			}
		}

	}

	/**
	 * 触摸释放回调
	 * <p>处理触摸屏的释放事件，判断是否点击了按钮区域或工具栏</p>
	 * 
	 * @param x 释放X坐标
	 * @param y 释放Y坐标
	 */
	protected final void pointerReleased(int x, int y) {
		// 清除按键状态
		this.downHeld = false;
		this.upHeld = false;
		// 保存焦点状态
		int pressedFocus = -1;
		// focusState is read and reset before any dispatch, so the simulated key presses below see
		// -1.
		if (this.current != null) {
			pressedFocus = this.current.focusState;
			this.current.focusState = -1;
		}
		
		if (!this.isLocked() && this.current != null) {
			// A release at or above viewBottom + 3 is a tap in the content. On types 39 and 18,
			// the last itemHeight of that range counts as the bottom bar instead. Releases below
			// are bottom-bar taps.
			if (!ReaderPanel.gestureActive) {
				// 判断点击区域
				if (y <= this.current.viewBottom + 3 && (y <= this.current.viewBottom - UiStyle.itemHeight + 3
						|| this.current.type != 39 && this.current.type != 18)) {
					// 处理工具栏关闭
					if (this.current.menu != null && this.current.menu.visible && pressedFocus == -1) {
						// A tap on empty content closes the open menu.
						this.current.menu.visible = false;
						this.current.dirty = true;
					}
				} else {
					// 判断是否点击了左右按钮区域
					int leftWidth = UiStyle.cjkCharWidth << 1;
					if (Toast.isPanelShowing() && Toast.getLeftLabel() != null) {
						leftWidth = UiStyle.normalFont.stringWidth(Toast.getLeftLabel());
					}

					// Raw -6 and -7 go through keyPressed, which maps them to 6 and 7 and applies
					// the usual lock checks.
					if (x >= 1 && x <= leftWidth + 4) {
						// 左键按下
						this.keyPressed(-6);
					} else if (x >= UiStyle.screenWidth - (UiStyle.cjkCharWidth << 1) - 4 && x <= UiStyle.screenWidth - 1
							|| this.current.menu != null && this.current.menu.visible) {
						// 右键按下
						this.keyPressed(-7);
					}
				}

				// 处理菜单项点击
				if (pressedFocus >= 0) {
					// A release after a press that hit an item sends raw -5, which keyPressed maps
					// to 5.
					this.keyPressed(-5);
				}
			} else if (ReaderPanel.gestureActive && !this.dragging) {
				// After a gesture that stayed inside the content area, focus is rechecked on
				// release.
				this.autoScroll();
			}

			this.current.onRelease(x, y);
			this.repaintNow();
		}

		if (Toast.isPanelShowing() && Toast.getMode() == 4) {
			// Runs even while input is locked, so the Toast thumb in mode 4 is always released.
			Toast.releaseThumb(false);
		}

	}

	/**
	 * 拖拽结束后处理焦点
	 * <p>滚动位置变化且焦点不可见时重置焦点</p>
	 */
	private void autoScroll() {
		// Focus is rechecked only if the scroll offset changed since the press, the press offset
		// plus lineHeight + 4 is not viewTop, and the press offset is not 1. A focused item that
		// has scrolled out of view is then reset.
		if (this.current.pressScrollOffset != this.current.scrollOffset
				&& this.current.pressScrollOffset
						+ UiStyle.lineHeight + 6 - 2 != this.current.viewTop
				&& this.current.pressScrollOffset != 1) {
			// 检查焦点是否在屏幕中可见
			if (!this.current.isFocusVisible()) {
				this.current.resetFocus();
			}
		}

	}

	/**
	 * 按键码转换
	 * <p>将底层按键码转换为应用内部的标准键码</p>
	 * 
	 * @param keyCode 底层按键码
	 * @return 应用内部的标准键码
	 */
	private static int mapKey(int keyCode) {
		// Unmapped keys give -101. Every digit key shares its result with one other raw code; for
		// example, KEY_NUM5 and 103 both give 13. The left soft command has four raw codes: -6,
		// -21, -202 and 21 all give 6.
		byte code = -101;
		switch (keyCode) {
		case -203:
		case -22:
		case -7:
		case 22:
			code = 7;
			break;
		case -202:
		case -21:
		case -6:
		case 21:
			code = 6;
			break;
		case -16:
		case -8:
			code = 18;
			break;
		case -11:
			code = 19;
			break;
		case -10:
			code = 20;
			break;
		case -5:
			code = 5;
			break;
		case -4:
			code = 4;
			break;
		case -3:
			code = 3;
			break;
		case -2:
			code = 2;
			break;
		case -1:
			code = 1;
			break;
		// KEY_POUND and KEY_STAR keep their character values, 35 and 42.
		case KEY_POUND:
			code = 35;
			break;
		case KEY_STAR:
			code = 42;
			break;
		case KEY_NUM0:
		case 109:
			code = 8;
			break;
		case KEY_NUM1:
		case 114:
			code = 9;
			break;
		case KEY_NUM2:
		case 116:
			code = 10;
			break;
		case KEY_NUM3:
		case 121:
			code = 11;
			break;
		case KEY_NUM4:
		case 102:
			code = 12;
			break;
		case KEY_NUM5:
		case 103:
			code = 13;
			break;
		case KEY_NUM6:
		case 104:
			code = 14;
			break;
		case KEY_NUM7:
		case 118:
			code = 15;
			break;
		case KEY_NUM8:
		case 98:
			code = 16;
			break;
		case KEY_NUM9:
		case 110:
			code = 17;
			break;
		default:
			break;
		}

		return code;
	}

	protected final void showNotify() {
		// When a platform-double-buffered canvas comes back into view, the next frame is drawn
		// into a fresh off-screen image, which paint copies out and then drops. dirty forces a
		// full repaint.
		if (this.current != null) {
			if (this.doubleBuffered) {
				Image image = Image.createImage(UiStyle.screenWidth, UiStyle.screenHeight);
				backBuffer = image;
				initGraphics(image.getGraphics());
				graphics.setFont(UiStyle.createFont());
			}

			this.current.dirty = true;
		}

	}

	public final void repaintNow() {
		// repaint only queues a paint; for the listed page types, serviceRepaints then blocks
		// until it is done. current must be non-null.
		super.repaint();
		int pageType = this.current.type;
		byte immediate = 0;
		switch (pageType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 13:
		case 14:
		case 15:
		case 17:
		case 22:
		case 23:
		case 26:
		case 28:
			immediate = 1;
			break;
		default:
			break;
		}

		if (immediate != 0) {
			super.serviceRepaints();
		}

	}

	private static void initGraphics(Graphics g) {
		// First use also sets screen size and font from the singleton, so getInstance must already
		// have run.
		if (graphics == null) {
			UiStyle.setScreenWidth(instance.getWidth());
			UiStyle.setScreenHeight(instance.getHeight());
			UiStyle.createFont();
		}

		graphics = g;
	}

	private boolean isLocked() {
		// Input is accepted only when busy is false and the canvas shows the navigator's
		// top page.
		if (!this.busy && this.current == PageNavigator.getInstance().peekTop()) {
			return false;
		} else {
			return true;
		}
	}
}
