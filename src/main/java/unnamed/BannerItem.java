/*
 * Paints one banner row in one of four modes, chosen by the constructor. Mode 1 draws a line or
 * colour block; mode 2 draws a cached icon centred in its row; mode 3 draws a 51×68 book cover or
 * a text placeholder. Mode 4 draws a full-screen splash with an alternating slogan and a six-dot
 * progress indicator. Every paint call increments tick, which drives the mode 4 animation.
 * loadImages fills icon for modes 2 and 3, and releaseImage drops both image references.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 条目项，可显示线条、图片、图书封面和启动画面
 *
 */
public final class BannerItem extends UiComponent {

    /**
     * 显示类型
     */
    private int mode = 0;

    /**
     * Counts paint calls; mode 4 derives the slogan from tick % 14 and the highlighted dot from
     * tick % 6.
     */
    private int tick;

    /**
     * Only element 3 is drawn, so the array must hold at least four images when mode 4 paints.
     */
    private Image[] images;

    /**
     * Mode 1 uses width and height as given; mode 2 uses height as the row height for
     * centring. Modes 2 and 3 take their image source from iconSource.
     */
    public BannerItem(int mode, String[] iconSource, int width, int height) {
        this.mode = mode;
        this.iconSource = iconSource;
        this.height = height;
        this.width = width;
    }

    /**
     * The top argument is not stored; only the images are kept and the mode is fixed at 4.
     */
    public BannerItem(int top, Image[] images) {
        mode = 4;
        this.images = images;
    }

    public final void paint(Graphics g, int x, int y) {
        tick++;
        // Only the default branch draws with this colour; every other branch that draws sets its
        // own colour first.
        g.setColor(0xb38a49);
        switch (mode) {
            case 1: {
                dirty = false;
                g.setColor(backColor);
                //单线或色块
                if (height == 1) {
                    g.drawLine(x, y, x + width - 1, y);
                    g.drawLine(x + width - 2, y, x + width, y);
                } else {
                    g.fillRect(x, y, width, height);
                }
                // For this background colour only, border lines are added at y and at y + height
                // in a darker shade.
                if (backColor == 0xc5d6ed) {
                    g.setColor(0x6fa2c2);
                    g.drawLine(x, y, x + width - 1, y);
                    g.drawLine(x + width - 2, y, x + width, y);
                    g.drawLine(x, y + height, x + width - 1, y + height);
                    g.drawLine(x + width - 2, y + height, x + width, y + height);
                }
                break;
            }
            case 2: {
                if (icon != null) {
                    dirty = false;
                    // Centres the image vertically in a row of height pixels.
                    g.drawImage(icon, x, y + (height >> 1),
                            Graphics.VCENTER | Graphics.LEFT);
                }
                break;
            }
            case 3: {
                if (icon != null) {
                    // While dirty, the 51×68 cover box is first filled with light grey, so a cover
                    // smaller than the box sits on that grey.
                    if (dirty) {
                        g.setColor(0xf3f3f3);
                        g.fillRect(x, y, 51, 68);
                    }
                    dirty = false;
                    g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Without a cover, the two characters are stacked around the box centre. The
                    // first is bottom-anchored at y + 33 and the second top-anchored at y + 35,
                    // both centred at x + 25.
                    dirty = false;
                    g.setColor(0xb3dfd2);
                    g.fillRect(x, y, 51, 68);
                    g.setColor(0x000000);
                    g.setFont(UiStyle.normalFont);
                    g.drawString("阅", x + (51 >> 1), y + 33, Graphics.BOTTOM
                            | Graphics.HCENTER);
                    g.drawString("读", x + (51 >> 1), y + 35, Graphics.TOP
                            | Graphics.HCENTER);
                }
                break;
            }
            case 4:
                g.setColor(UiStyle.bgColor);
                g.fillRect(0, 0, UiStyle.screenWidth, UiStyle.screenHeight);
                //图片
                left = UiStyle.screenWidth >> 1;
                int margin = UiStyle.screenHeight < 200 ? 10 : 15;
                // Centres the block of image, margin, text line and 20 spare pixels vertically.
                // For example, with a 320 px screen, a 100 px image, a 15 px margin and a 20 px
                // line: (320 − 100 − 15 − 20 − 20) >> 1 = 82.
                int top = (UiStyle.screenHeight - images[3].getHeight() - margin - UiStyle.lineHeight - 20) >> 1;
                g.drawImage(images[3],
                        left, top, Graphics.TOP | Graphics.HCENTER);
                //文字位置
                top += images[3].getHeight();
                // The slogan is drawn 5 px below the image; the dots sit a line height plus margin
                // below that.
                this.top = top + 5;

                //文字
                String txt = null;
                // Frames 0–6 show the first slogan and frames 7–13 the second. frame is always
                // below 14, so txt is never null.
                int frame = tick % 14;
                if (frame < 7) {
                    txt = "享受随身阅读的乐趣";
                } else if (frame < 14) {
                    txt = "免流量畅读海量图书";
                }
                g.setFont(UiStyle.smallFont);
                g.setColor(0x000000);
                g.drawString(txt, left, this.top, Graphics.TOP | Graphics.HCENTER);

                //计算游标
                int activeDot = tick % 6;
                //点的坐标
                width = images[3].getWidth() + 6;
                // For an image 100 wide, width = 106 and dotSpacing = ((21<<1)/3)+5 = 19. The six dots
                // start (19*5)>>1 = 47 px left of centre.
                int dotSpacing = ((width / 5) << 1) / 3 + 5;
                int i = 0;
                while (i < 6) {
                    //画小球
                    if (i == activeDot && i != 5) {
                        g.setColor(0x719e19);
                        g.fillArc(left + i * dotSpacing - ((dotSpacing * 5) >> 1), this.top + UiStyle.lineHeight + margin - 1, 7, 7, 0, 360);
                    } else if (i == activeDot + 1
                            || i == 0 && activeDot == 5) {
                        //背景大1号
                        g.setColor(0x91bc3c);
                        g.fillArc(left + i * dotSpacing - ((dotSpacing * 5) >> 1), this.top + UiStyle.lineHeight + margin - 2, 9, 9, 0, 360);
                    } else {
                        //画黑点
                        g.setColor(0x000000);
                        g.fillArc(left + i * dotSpacing - ((dotSpacing * 5) >> 1), this.top + UiStyle.lineHeight + margin, 5, 5, 0, 360);
                    }
                    i++;
                }
                //退出文本
                g.setColor(0x000000);
                g.setFont(UiStyle.normalFont);
                g.drawString("退出", UiStyle.screenWidth - 2, UiStyle.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
                try {
                    // Each splash frame sleeps 150 ms inside paint, so each slogan stays up for
                    // seven frames, at least 1050 ms.
                    Thread.sleep(150);
                } catch (Exception e) {
                }
                break;
            default: {
                g.setFont(UiStyle.normalFont);
                g.drawString("无效的类型", x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Dropping both references lets the images be collected; a later mode 2 or 3 paint then shows
     * no icon until loadImages runs again.
     */
    public final void releaseImage() {
        icon = null;
        images = null;
    }

    /**
     * 加载要显示的图片
     */
    public final void loadImages(int pageType, Hashtable cache) {
        // Mode 3 loads a cover only when iconSource[0] starts with "http"; the detail screen reports
        // back to this item as its cover.
        if (mode == 3) {
            BookDetailScreen screen;
            if (iconSource[0] == null || !iconSource[0].startsWith("http")) {
                return;
            }
            screen = new BookDetailScreen(type, pageType, null);
            screen.cover = this;
            screen.fetch(iconSource[0]);
        } else if (mode == 2) {
            // Mode 2 takes its icon from loadCachedImage with the caller's cache; modes 1 and 4
            // load nothing here.
            icon = loadCachedImage(iconSource, cache);
        }
    }
}
