/*
 * Boots the game once in the headless emulator, brings it to the main menu and runs every test
 * against that one running game. Prefs.split is checked on fixed strings, and saved progress makes
 * a round trip through the record store; the last three tests drive the menu by keys, each
 * starting from the item the previous test left selected.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Main;
import unnamed.MenuScreen;
import unnamed.Prefs;
import unnamed.TextScreen;

/**
 * Name order is required: c leaves item 3 selected, d moves down to help at 4 and returns, and e
 * moves up two to the setup at 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrefsTest {
    private static Main game;

    @BeforeClass
    public static void start() throws Exception {
        game = Phone.start();
        Phone.toMenu();
    }

    @Test
    public void a_splitKeepsEmptyPiecesBetweenDelimitersOnly() {
        // A leading or trailing delimiter gives no piece, while two delimiters in a row give an
        // empty one, as the ",," here does.
        assertArrayEquals(new String[] { "0", "", "|s'a101'|" }, Prefs.split(",0,,|s'a101'|", ","));
        assertArrayEquals(new String[] { "line101", "line103" }, Prefs.split("'line101'line103'", "'"));
        assertArrayEquals(new String[] { "k5", "b01040931" }, Prefs.split("|k5|b01040931|", "|"));
        assertArrayEquals(new String[] { "3", "0", "1" }, Prefs.split("^3^0^1^", "^"));
        assertArrayEquals(new String[] { "6", "12", "1" }, Prefs.split("6,12,1", ","));
        assertNull(Prefs.split(null, "|"));
    }

    @Test
    public void b_progressAndPlayTimeComeBackFromTheRecordStore() {
        long registered = Long.parseLong(new String(Prefs.readBytes("zhuceTime")));
        // Non-default values are saved and then overwritten, and registerTime is set to -1, so
        // only loadProgress and checkPlayTime can restore them; the record read above must come
        // back unchanged.
        Main.remainingSaves = 1;
        Main.firstBossDone = true;
        Main.actionBonus = 4;
        game.saveProgress();
        Main.remainingSaves = 3;
        Main.firstBossDone = false;
        Main.actionBonus = 0;
        Main.registerTime = -1;
        game.loadProgress();
        game.checkPlayTime();
        assertEquals(1, Main.remainingSaves);
        assertTrue(Main.firstBossDone);
        assertEquals(4, Main.actionBonus);
        assertEquals(registered, Main.registerTime);
        assertEquals(registered, Long.parseLong(new String(Prefs.readBytes("zhuceTime"))));
    }

    @Test
    public void c_musicSwitchIsKept() throws Exception {
        assertTrue(Prefs.isSoundOn());
        // Sound starts on; three DOWN presses from the first item reach item 3, and FIRE flips the
        // switch.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertFalse(Prefs.isSoundOn());
        // The menu must set the icon back to 703 by itself, which shows it has read the off switch
        // before the second FIRE.
        MenuScreen.menuIconIds[3] = 702;
        Phone.waitFor("the menu to read the switch", () -> MenuScreen.menuIconIds[3] == 703);
        Phone.press(Phone.FIRE);
        assertTrue(Prefs.isSoundOn());
    }

    @Test
    public void d_helpPagesForwardAndBackThroughALongText() throws Exception {
        Phone.press(Phone.DOWN);
        assertEquals(4, MenuScreen.selected);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the help", () -> Main.gameCanvas.gameScene == Main.helpScreen);
        StringBuilder text = new StringBuilder();
        for (int line = 0; line < 500; line++) {
            text.append("一二三四五六七八九十/n");
        }
        Main.helpScreen.setText(text.toString());
        Phone.pause(300);
        // Each DOWN turns one page from page 0; an UP then a DOWN must land on the same page and
        // character offset.
        Phone.press(Phone.DOWN, 25);
        assertEquals(25, TextScreen.pageIndex);
        int offset = TextScreen.offset;
        Phone.press(Phone.UP);
        Phone.press(Phone.DOWN);
        assertEquals(25, TextScreen.pageIndex);
        assertEquals(offset, TextScreen.offset);
        // The condition presses DOWN on every poll until paging past the last page sets helpScreen
        // to null.
        Phone.waitFor("the help's end", () -> {
            Phone.press(Phone.DOWN);
            return Main.helpScreen == null;
        });
        Phone.waitFor("the menu", () -> MenuScreen.active && Main.gameCanvas.transitionType < 0);
    }

    @Test
    public void e_softKeysSetOnTheSetupAreReadAtTheNextStart() throws Exception {
        Phone.press(Phone.UP, 2);
        assertEquals(2, MenuScreen.selected);
        Phone.press(Phone.FIRE);
        // No soft key is set yet; each raw code pressed advances the step, and -21 is kept as 21.
        assertEquals(0, TextScreen.softKeyStep);
        Phone.press(-21);
        Phone.press(-22);
        assertEquals(2, TextScreen.softKeyStep);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> Main.gameCanvas.gameScene == Main.storyScreen);
        assertEquals(21, Main.softKey1Code);
        assertEquals(22, Main.softKey2Code);
        Main.softKey1Code = 6;
        Main.softKey2Code = 7;
        game.startApp();
        assertEquals(21, Main.softKey1Code);
        assertEquals(22, Main.softKey2Code);
    }
}
