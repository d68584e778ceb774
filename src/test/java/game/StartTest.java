/*
 * Boots the game at the 240 by 320 resizable size, waits through both logo phases and the opening
 * story into the menu, checks that the selection moves and wraps, and exits from the last item.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import main.Main;
import unnamed.MenuScreen;

public class StartTest {

    @Test
    public void logosAndStoryLeadToTheMenuWhichAnswersKeysAndExits() throws Exception {
        Main game = Phone.start();
        assertTrue(Main.gameCanvas.isShown() || Main.gameCanvas.getWidth() == 240);
        assertEquals(240, Main.gameCanvas.getWidth());
        assertEquals(320, Main.gameCanvas.getHeight());
        Phone.waitFor("the first logo", () -> MenuScreen.phase == 0);
        Phone.waitFor("the second logo", () -> MenuScreen.phase == 1);
        Phone.waitFor("the opening story", () -> MenuScreen.phase == 2);
        Phone.pause(500);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> MenuScreen.phase == 3 && MenuScreen.frame >= 40);
        Phone.press(Phone.DOWN);
        assertEquals(1, MenuScreen.selected);
        Phone.press(Phone.UP, 2);
        // From item 1, two UP presses pass item 0 and wrap to item 5, whose FIRE ends the MIDlet.
        assertEquals(5, MenuScreen.selected);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(game) == null);
    }
}
