/*
 * Walks the new game's leader right and left until a random encounter starts, failing after 30
 * moves, then fights the battle with key presses. Along the way it takes a card back, has a skill
 * refused for lack of MP, and tries the 小鬼推磨 purchase first unpaid and then paid through the
 * emulator's SMS switch. It also undoes the previous hero's choice, casts a heal, and plays to
 * victory, level-up messages and the return to the map. As used here, battle states 3, 5, 6, 7 or
 * 8, and 16 are the card, skill, target, round and victory phases.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import main.Main;
import unnamed.BattleScreen;
import unnamed.MapCanvas;

public class BattleTest {

    @Test
    public void aRandomEncounterIsFoughtWithCardsSkillsAndTargetsAndWon() throws Exception {
        Main game = Phone.newGame();
        Phone.closeDialogue(game);
        Phone.waitFor("the map menu", () -> MapCanvas.mode == 13 && !MapCanvas.paused);
        for (int turn = 0; Main.battleScene == null; turn++) {
            assertTrue("no encounter in 30 moves", turn < 30);
            Phone.walk(turn % 2 == 0 ? Phone.RIGHT : Phone.LEFT, 1);
            Phone.waitFor("the next turn or a battle", () -> MapCanvas.mode == 1 || Main.battleScene != null);
        }
        BattleScreen battle = Main.battleScene;
        Phone.waitFor("the cards", () -> battle.state == 3 && Main.gameCanvas.transitionType < 0);
        for (int i = 0; i < 5; i++) {
            MapCanvas.cardSlots[i][1] = 5; // every card 必: each hero may use skills
        }
        // Puts hero 1's value 5 one below his value 15, ahead of the level 2 asserted at the end.
        game.heroData[1][5] = "" + (Integer.parseInt(game.heroData[1][15]) - 1);
        assertEquals(1, battle.activeUnit);

        // a card chosen and taken back
        int home = MapCanvas.cardSlots[battle.selectedSlot][3];
        // The slot's value 3 is recorded so the test can check that taking the card back restores
        // it.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the skills", () -> battle.state == 5);
        Phone.press(Phone.SOFT2);
        assertEquals(3, battle.state);
        assertEquals(home, MapCanvas.cardSlots[battle.selectedSlot][3]);

        // 气旋斩 needs 45 MP of 李昆仑's 30
        Phone.press(Phone.FIRE);
        Phone.waitFor("the skills", () -> battle.state == 5);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(5, battle.state);
        // A refusal message must have been posted within the last 3 seconds.
        assertTrue(System.currentTimeMillis() - battle.lastMessageTime < 3000);

        // 小鬼推磨 is a purchase: unpaid it changes nothing
        Phone.press(Phone.DOWN, 2);
        // Units' values 12 and 14 are snapshot so the test can prove the unpaid purchase changed
        // nothing.
        int[][] before = copy(battle.units);
        Phone.press(Phone.FIRE);
        assertTrue(Main.gameCanvas.purchaseDialog);
        assertEquals(7, Main.gameCanvas.messageIndex);
        Phone.answer(Phone.SOFT1);
        Phone.waitFor("the answer", () -> "发送失败".equals(Main.gameCanvas.messageDuration));
        Phone.waitFor("the dialog to close", () -> !Main.gameCanvas.purchaseDialog);
        assertEquals(5, battle.state);
        for (int i = 0; i < 6; i++) {
            assertEquals(before[i][12], battle.units[i][12]);
            assertEquals(before[i][14], battle.units[i][14]);
        }
        // With the emulator accepting SMS, the same purchase succeeds and moves on to choosing
        // targets.
        org.microemu.cldc.sms.Connection.setAccepting(true);
        Phone.press(Phone.FIRE);
        Phone.answer(Phone.SOFT1);
        Phone.waitFor("the targets", () -> battle.state == 6 && !Main.gameCanvas.purchaseDialog);
        assertEquals(-1, battle.targetUnit);
        Phone.press(Phone.FIRE);
        assertEquals(2, battle.activeUnit);
        assertEquals(3, battle.state);

        // the right soft key takes back the previous hero's choice, also of a hero who knows only that skill
        game.heroData[1][13] = "20";
        // The right soft key returns to hero 1's target step, with the skill list reset to its
        // top.
        Phone.press(Phone.SOFT2);
        assertEquals(1, battle.activeUnit);
        assertEquals(6, battle.state);
        assertEquals(0, battle.skillIndex);
        assertEquals(0, battle.scrollOffset);
        Phone.press(Phone.FIRE);
        assertEquals(2, battle.activeUnit);

        // 灵儿 heals a hero with 春风沐浴
        Phone.press(Phone.FIRE);
        Phone.waitFor("the skills", () -> battle.state == 5);
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(6, battle.state);
        assertEquals(0, battle.units[battle.targetUnit][7]);
        int healed = battle.targetUnit;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the round", () -> battle.state == 7 || battle.state == 8);
        // The turn queue must be sorted by card value, highest first, up to the first entry whose
        // value 3 is -1.
        for (int i = 0; i + 1 < 6 && battle.turnQueue[i + 1][3] != -1; i++) {
            assertTrue("in the order of the cards", battle.turnQueue[i][1] >= battle.turnQueue[i + 1][1]);
        }
        boolean heal = false;
        while (battle.state != 16) {
            // Polled every 5 ms, because the heal may show only briefly during the round.
            heal |= battle.units[healed][11] > 0;
            Phone.pause(5);
        }
        assertTrue("the heal landed", heal);
        for (int i = 3; i < 6; i++) {
            // A beaten enemy has value 10 equal to -2 or -1.
            assertTrue("enemy " + i + " beaten", battle.units[i][10] == -2 || battle.units[i][10] == -1);
        }
        assertEquals("战斗胜利！", battle.messages[0]);
        assertTrue(battle.messages[1].startsWith("获得经验+"));
        assertTrue(Arrays.asList(battle.messages).contains("李昆仑升到2级"));
        assertEquals("2", game.heroData[1][4]);
        while (Main.battleScene != null) {
            // FIRE is pressed until the battle scene is gone.
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the map", () -> Main.mapView != null && Main.gameCanvas.gameScene == Main.mapView);
    }

    private static int[][] copy(int[][] table) {
        // Copies each row, so later changes to the units do not reach the snapshot.
        int[][] result = new int[table.length][];
        for (int i = 0; i < table.length; i++) {
            result[i] = table[i].clone();
        }
        return result;
    }
}
