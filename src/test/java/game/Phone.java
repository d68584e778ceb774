package game;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import main.Main;
import unnamed.MapCanvas;
import unnamed.MenuScreen;

/** Starts the game as the phone does (MicroEmulator's Headless runner) and presses its keys. */
public final class Phone {
    /**
     * Negative key codes, passed unchanged to the emulator's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private Phone() {
    }

    /**
     * Caller options come first, then the fixed arguments: a 240x320 resizable device running
     * main.Main. StartTest checks that size.
     */
    public static Main start(String... options) throws Exception {
        // Six is the length of the fixed argument array below; change both sixes together.
        String[] args = new String[options.length + 6];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "main.Main" }, 0,
                args, options.length, 6);
        Thread phone = new Thread(() -> Headless.main(args));
        // Daemon, so the running emulator does not keep the test JVM alive.
        phone.setDaemon(true);
        phone.start();
        waitFor("the game canvas", () -> Main.gameCanvas != null && Main.gameCanvas.gameScene != null);
        // Returns the MIDlet instance the emulator created, not a new Main.
        return (Main) MIDletBridge.getCurrentMIDlet();
    }

    /** From the start to the main menu, answering keys. */
    public static void toMenu() throws Exception {
        waitFor("the opening story", () -> MenuScreen.phase == 2);
        pause(300);
        press(FIRE);
        waitFor("the main menu", () -> MenuScreen.phase == 3 && MenuScreen.frame >= 40);
    }

    /** A new game from the main menu: its story, then stage 5 with the opening dialogue. */
    public static Main newGame(String... options) throws Exception {
        Main game = start(options);
        toMenu();
        press(FIRE);
        waitFor("the new game's story", () -> MenuScreen.sceneKind == 1 && MenuScreen.frame > 0);
        pause(300);
        press(FIRE);
        waitFor("the opening dialogue", () -> Main.mapView != null && game.storyIndex >= 0
                && !Main.gameCanvas.showLoading && Main.gameCanvas.transitionType < 0);
        return game;
    }

    /** Reads the dialogue to its end and closes the caption that follows it; returns the caption. */
    public static String closeDialogue(Main game) throws Exception {
        // Has no time limit, unlike waitFor.
        while (game.storyIndex >= 0) {
            press(FIRE);
            pause(150);
        }
        waitFor("the caption", () -> MapCanvas.paused);
        String caption = MapCanvas.caption;
        press(FIRE);
        return caption;
    }

    /** One turn on the map: a card, the planned steps, fire; waits for the party to arrive. */
    public static void walk(int direction, int steps) throws Exception {
        // Mode 13 is the map menu, which WorldTest waits for; FIRE leaves it before the cards.
        if (MapCanvas.mode == 13) {
            press(FIRE);
        }
        waitFor("the cards", () -> MapCanvas.mode == 1);
        press(FIRE);
        waitFor("the planned move", () -> MapCanvas.mode == 2);
        press(direction, steps);
        press(FIRE);
        // Modes 3 and 4 still count as the walk in progress.
        waitFor("the walk", () -> MapCanvas.mode != 2 && MapCanvas.mode != 3 && MapCanvas.mode != 4);
    }

    /** Presses and releases a key, and waits until the phone's event thread has handled both. */
    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // callSerially runs after the key events already queued, so the latch falls only once both
        // are handled.
        CountDownLatch handled = new CountDownLatch(1);
        Main.display.callSerially(handled::countDown);
        try {
            // The await result is ignored, so a slow event thread only delays the test and does
            // not fail it.
            handled.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        pause(40);
    }

    /** Answers the purchase dialog once its question is drawn (it takes no answer before). */
    public static void answer(int key) throws Exception {
        // The counter must reach at least 8: 8 * 20 = 160 > 140, while 7 gives only 140.
        waitFor("the question", () -> Main.gameCanvas.purchaseDialog && Main.gameCanvas.showLobby * 20 > 140);
        press(key);
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Thirty seconds in all, polled every 20 ms; an exception from the condition propagates.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    public static void pause(long ms) {
        try {
            // Interruption becomes a RuntimeException, so callers need not declare it.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
