/*
 * Entry point of the MIDlet: the constructor puts the shared GameCanvas on the display. The first
 * startApp starts a background loop, records the static instance and creates the first page
 * through PageFactory. Each cycle, the loop takes the top page from PageNavigator, passes it a key
 * while the canvas reports an up or down key held, and repaints. The static helpers switch the
 * display or end the app through the stored instance, so they need startApp to have run first.
 */
package com.huawei.mread.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.PageFactory;
import unnamed.PageNavigator;
import unnamed.RmsStore;

public class MReadMIDlet extends MIDlet implements Runnable {
    private Display display;
    private GameCanvas screen;
    private static MReadMIDlet instance;

    public MReadMIDlet() {
        this.display = Display.getDisplay(this);
        this.screen = GameCanvas.getInstance();
        this.display.setCurrent(this.screen);
    }

    public static MReadMIDlet getInstance() {
        return instance;
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        RmsStore.getInstance().flush();
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        // Only the first startApp does the setup; a resume after pauseApp finds instance already
        // set and does nothing.
        if(instance == null) {
            new Thread(this).start();
            instance = this;
            PageFactory.createPage(18, 18, null).onStatus(0);
        }
    }

    public void run() {
        try {
            while(true) {
                // Re-read every cycle, so a page pushed or popped elsewhere is served on the next
                // pass.
                this.screen.current = PageNavigator.getInstance().peekTop();
                if(this.screen.current != null) {
                    // With no up or down key held, or while busy, it only repaints every 100
                    // ms. Otherwise a held down key sends key 2 and a held up key sends key
                    // 1, about every 70 ms.
                    if(!this.screen.downHeld && !this.screen.upHeld || this.screen.busy) {
                        this.screen.repaintNow();
                        Thread.sleep(100L);
                        continue;
                    }

                    int key = 1;
                    // When both keys are held, down wins and key 2 is sent.
                    if(this.screen.downHeld) {
                        key = 2;
                    }

                    this.screen.current.handleKey(key);
                    this.screen.repaintNow();
                    Thread.sleep(70L);
                    continue;
                }

                Thread.sleep(100L);
            }
        } catch (Exception e) {
            // restart the loop on a fresh thread
            new Thread(this).start();
        }
    }

    public static void showScreen(Displayable d) {
        instance.display.setCurrent(d);
    }

    public static void showHome() {
        instance.display.setCurrent(GameCanvas.getInstance());
    }

    /**
     * destroyApp is called here because the platform does not call it when the MIDlet ends itself
     * through notifyDestroyed.
     */
    public static void quit() {
        try {
            instance.destroyApp(false);
            instance.notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }

    }
}
