/*
 * Base for scenes shown on the game canvas: attach installs a scene as Main.gameCanvas.gameScene
 * and unlinks the previous scene's canvas. Subclasses implement render and may override the key
 * handlers, and can call drawFade and collectGarbage from their frame loop.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * Base class for screens shown on the game canvas.
 */
public abstract class Screen {

    public Canvas canvas = null;
    public Main game;
    public static int gcCounter = 0;

    public Screen() {
    }

    public void attach(Main parent, Screen scene) {
        // Does nothing unless both the game canvas and scene exist.
        if (Main.gameCanvas != null && scene != null) {
            if (Main.gameCanvas.gameScene != null) {
                Main.gameCanvas.gameScene.canvas = null;
            }
            Main.gameCanvas.gameScene = scene;
            this.canvas = Main.gameCanvas;
            this.game = parent;
        }
    }

    public abstract void render(Graphics g);

    public void onKey(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void collectGarbage() {
        // The counter is static, shared by all screens; collection runs on every sixth call.
        gcCounter++;
        if (gcCounter > 5) {
            System.gc();
            gcCounter = 0;
        }
    }

    public void drawFade(Graphics g) {
        if (ImageCache.fadeLevel < 0) {
            return;
        }
        // Tiles the 240x320 area with 16x16 alpha tiles. With fadeStep 5, each call lowers
        // fadeLevel by 51: from 255, six fades are drawn until it turns negative.
        g.setClip(0, 0, 240, 320);
        ImageCache.setAlphaLayer(ImageCache.fadeLevel);
        for (int y = 0; y < 320; y += 16) {
            for (int x = 0; x < 240; x += 16) {
                ImageCache.drawAlphaLayer(g, x, y);
            }
        }
        ImageCache.fadeLevel -= 255 / ImageCache.fadeStep;
    }
}
