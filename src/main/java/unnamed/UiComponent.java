package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI component base class, drawn on a Graphics surface.
 */
public class UiComponent
{
    public boolean dirty;
    public boolean autoIndex;
    public int index;
    public boolean newRow;
    public boolean selectable;
    public boolean focused;
    public int top;
    public int height;
    public int menuPage;
    public int type;
    public int width;
    public int left;
    public String[] texts;
    public String[] iconSource;
    public Image icon;
    
	public Font font;
	public int backColor;
	public int textColor;

    public UiComponent()
    {
        textColor = -1;
        font = UiStyle.normalFont;
        backColor = 0xf3f3f3;
        newRow = true;
        left = 3;
    }

    /**
     * Paint this component at the given position.
     *
     * @param g graphics context (screen)
     * @param x x position
     * @param y y position
     */
    public void paint(Graphics g, int x, int y)
    {
    }

    public void loadImages(int pageType, Hashtable cache)
    {
    }

    public void releaseImage()
    {
        icon = null;
    }

    public int handleKey(int x, int y, int pageType)
    {
        return 0;
    }

    protected final Image loadCachedImage(String[] source, Hashtable cache)
    {
        Image image = null;
        if(source != null && source[0] != null)
        {
            // A whole image is cached under source[0], and a frame under source[0] followed by
            // source[1]. A null source[1] appends "null" to the key.
            if((image = (Image)cache.get((new StringBuffer(String.valueOf(source[0]))).append(source[1]).toString())) != null)
                return image;
            image = (Image)cache.get(source[0]);
            if(image == null)
            {
                try {
                    cache.put(source[0], image = Image.createImage(source[0]));
                } catch (IOException e) {
                    return null;
                }
            }
            // source[1] and source[2] must then be numeric. The frame is cut from the cached whole
            // image.
            if(source[1] != null)
                image = Utils.getImageFrame((Image)cache.get(source[0]), Integer.parseInt(source[1]), Integer.parseInt(source[2]));
            cache.put((new StringBuffer(String.valueOf(source[0]))).append(source[1]).toString(), image);
        }
        return image;
    }

    public void setFocused(boolean flag)
    {
        focused = flag;
        dirty = true;
    }

    public int openTarget(int pageType)
    {
        BasePage page = PageFactory.createPage(type, pageType, texts);
        if(page != null)
        {
            // With autoIndex, the page's params are replaced before onStatus runs.
            if(autoIndex)
                page.params = page.getParams(index);
            page.onStatus(index);
        }
        // -101 is returned whether or not a page was created.
        return -101;
    }

    public int handleAction(int action, int pageType)
    {
        switch(action)
        {
        // Only action 5 opens the target. Any other value is passed back unchanged.
        case 5:
            return openTarget(pageType);
        }
        return action;
    }
}
