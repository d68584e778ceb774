/*
 * Starts a new game, closes its opening dialogue and waits for the map menu, then runs map tests
 * on that game in name order. The door test plays real turns by keys through a guarded door and a
 * paid one, using the SMS stub to make the purchase fail and then succeed. The stage test then
 * loads every stage directly and checks that door markers and door targets land on cells with
 * positive extras.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import main.Main;
import unnamed.MapCanvas;

/**
 * Name order runs the key-driven door test before b, which reloads every stage and leaves the last
 * one loaded.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    private static Main game;

    @BeforeClass
    public static void newGame() throws Exception {
        game = Phone.newGame();
        Phone.closeDialogue(game);
        Phone.waitFor("the map menu", () -> MapCanvas.mode == 13 && !MapCanvas.paused);
    }

    /** Where a door script "|k5|bSSXXYYF1|" leads: {stage, x, y}, or null for another script. */
    private static int[] target(String script) {
        // For "|k5|b01040931|", "|b" is at index 3, so the pairs at 5, 7 and 9 give stage 1, x 4
        // and y 9; the last two digits are not read.
        int b = script.indexOf("|b");
        return b < 0 ? null : new int[] { Integer.parseInt(script.substring(b + 2, b + 4)),
                Integer.parseInt(script.substring(b + 4, b + 6)), Integer.parseInt(script.substring(b + 6, b + 8)) };
    }

    @Test
    public void b_everyStageLoadsAndEveryDoorMarkerLeadsToWalkableGround() throws Exception {
        for (int stage = 0; stage < game.stageTable.length; stage++) {
            game.startStage(stage, -1, -1, -1, false);
            // Column 3 of a stage's row picks its door group; a negative group skips the door
            // loop.
            int group = game.stageTable[stage][3];
            for (int d = 0; group >= 0 && d < game.doorRules[group].length; d++) {
                String[] door = game.doorRules[group][d];
                int marker = Integer.parseInt(door[0]);
                // Field 0 of a door is its marker tile id, and fields 4 and 5 give a fixed cell,
                // or -1 to accept any cell holding the marker.
                int atX = Integer.parseInt(door[4]), atY = Integer.parseInt(door[5]);
                boolean found = false;
                for (int y = 0; y < game.tileIds.length; y++) {
                    for (int x = 0; x < game.tileIds[y].length; x++) {
                        if (game.tileIds[y][x] == marker && (atX == -1 || atX == x && atY == y)) {
                            found = true;
                            assertTrue("stage " + stage + " marker " + marker, game.tileExtras[y][x] > 0);
                        }
                    }
                }
                // Every door needs at least one matching cell in the loaded stage.
                assertTrue("stage " + stage + " has no marker " + marker, found);
            }
        }
        for (int group = 0; group < game.doorRules.length; group++) {
            for (int d = 0; d < game.doorRules[group].length; d++) {
                for (int s = 2; s <= 3; s++) {
                    // Fields 2 and 3 are scripts; each one with a "|b" target loads that stage,
                    // and the target cell, indexed [y][x], must have positive extras.
                    int[] to = target(game.doorRules[group][d][s]);
                    if (to != null) {
                        game.startStage(to[0], -1, -1, -1, false);
                        assertTrue("door group " + group + " door " + d, game.tileExtras[to[2]][to[1]] > 0);
                    }
                }
            }
        }
    }

    @Test
    public void a_closedDoorTalksAndTheWayToStage10IsAPurchase() throws Exception {
        // stage 10's door 106 is closed: its other script, a dialogue
        game.startStage(10, 14, 2, 3, false);
        Phone.walk(Phone.UP, 1);
        Phone.waitFor("the guard", () -> game.storyIndex >= 0);
        assertTrue(game.storyLines[0].startsWith("大胆，龙宫岂是你等进去的地方！"));
        assertEquals(10, game.currentStage);
        while (game.storyIndex >= 0) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the next turn", () -> MapCanvas.mode == 1);

        // from stage 11 the door leads back into stage 10, whose area is bought
        game.startStage(11, 4, 9, 3, false);
        Phone.walk(Phone.UP, 1);
        Phone.waitFor("the purchase", () -> Main.gameCanvas.purchaseDialog && Main.gameCanvas.messageIndex == 1);
        // This answer fails because the SMS stub refuses every send while not accepting, so the
        // stage stays 11 and firstBossDone stays false.
        Phone.answer(Phone.SOFT1);
        Phone.waitFor("the answer", () -> "发送失败".equals(Main.gameCanvas.messageDuration));
        Phone.waitFor("the dialog to close", () -> !Main.gameCanvas.purchaseDialog && !Main.gameCanvas.paused);
        assertEquals(11, game.currentStage);
        assertFalse(Main.firstBossDone);

        // the door's transition ends and the map's own loop goes on
        Phone.waitFor("the next turn", () -> Main.gameCanvas.transitionType < 0 && MapCanvas.mode == 1);
        // The flag is static and stays on for the rest of the run; a step down and back up
        // re-enters the door for a second purchase that now succeeds.
        org.microemu.cldc.sms.Connection.setAccepting(true);
        Phone.walk(Phone.DOWN, 1);
        Phone.walk(Phone.UP, 1);
        Phone.waitFor("the purchase", () -> Main.gameCanvas.purchaseDialog && !Main.gameCanvas.messageWaiting);
        Phone.answer(Phone.SOFT1);
        Phone.waitFor("stage 10", () -> game.currentStage == 10 && !Main.gameCanvas.purchaseDialog);
        assertTrue(Main.firstBossDone);
        assertEquals(14, MapCanvas.characters[0][0]);
        assertEquals(25, MapCanvas.characters[0][1]);
    }
}
