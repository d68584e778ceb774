package game;

import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import main.Main;

/** Starts the game as the phone does (MicroEmulator's Headless runner) and presses its keys. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private Phone() {
    }

    public static Main start() throws Exception {
        Thread phone = new Thread(() -> Headless.main(new String[] {
                "--appclassloader", "system", "--resizableDevice", "240", "320", "main.Main" }));
        phone.setDaemon(true);
        phone.start();
        waitFor("the game canvas", () -> Main.gameCanvas != null && Main.gameCanvas.gameScene != null);
        return (Main) MIDletBridge.getCurrentMIDlet();
    }

    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        pause(60);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
