/*
 * Plays one long game on a file record store under the build's target folder, wiped first. It
 * pauses and resumes the map, saves and has a second JVM continue that save, spends the remaining
 * saves, and buys more over SMS after an unpaid attempt. It then declines an item in the shop, and
 * loses, revives and wins the story battle with 自动恢复 and forced level-ups. Each step relies on the
 * state the last one left, so the order matters.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import main.Main;
import unnamed.BattleScreen;
import unnamed.GameCanvas;
import unnamed.MapCanvas;
import unnamed.Prefs;

public class PauseTest {

    /** Whether a loop's counter moves during half a second. */
    private static boolean running(Callable<Integer> counter) throws Exception {
        // Samples 10 times, 60 ms apart, and returns true as soon as one sample differs from the
        // first.
        int first = counter.call();
        for (int i = 0; i < 10; i++) {
            Phone.pause(60);
            if (counter.call() != first) {
                return true;
            }
        }
        return false;
    }

    private static String continueInASecondStart() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        File out = new File(System.getProperty("user.home"), "continue.txt");
        // The child gets the same java, classpath and user.home, so it sees the same record store;
        // its output goes to continue.txt.
        Process child = new ProcessBuilder(java, "-Duser.home=" + System.getProperty("user.home"),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "game.ContinueCheck")
                .redirectErrorStream(true).redirectOutput(out).start();
        // A child that has not finished after 90 seconds is killed, and its output is still
        // searched.
        if (!child.waitFor(90, TimeUnit.SECONDS)) {
            child.destroyForcibly();
        }
        for (String line : Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("CONTINUED ")) {
                // Removes the 10-character "CONTINUED " prefix; null means the child printed no
                // such line.
                return line.substring(10);
            }
        }
        return null;
    }

    private static void saveFromThePauseMenu() {
        Phone.press(Phone.FIRE); // 系统
        Phone.press(Phone.DOWN); // 保存游戏
        Phone.press(Phone.FIRE);
    }

    @Test
    public void pauseSaveContinueBuyReviveAndWin() throws Exception {
        File store = new File(System.getProperty("user.home"), ".microemulator");
        // Only a store under the build's target folder is ever deleted.
        assertTrue(store.getPath().contains("target"));
        deleteAll(store);
        Main game = Phone.newGame("--rms", "file");
        Phone.closeDialogue(game);
        Phone.waitFor("the map menu", () -> MapCanvas.mode == 13 && !MapCanvas.paused);
        GameCanvas canvas = Main.gameCanvas;

        // 系统 pauses the map; 继续游戏 resumes it
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(canvas.paused);
        assertFalse(running(() -> Main.mapView.idleTicks));
        Phone.press(Phone.FIRE);
        assertFalse(canvas.paused);
        assertTrue(running(() -> Main.mapView.idleTicks));

        // a safe move, an opened door, then the save
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        Main.moveBonus = 1;
        Phone.walk(Phone.RIGHT, 1);
        Phone.waitFor("the next turn", () -> MapCanvas.mode == 1);
        Phone.press(Phone.SOFT2);
        game.runScript("|o04011|");
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        saveFromThePauseMenu();
        assertTrue(canvas.showMessage);
        // The first save starts from 3 remaining.
        assertEquals("确定保存吗？(剩余3次)", canvas.expr);
        Phone.press(Phone.FIRE);
        assertEquals(2, Main.remainingSaves);
        assertFalse(canvas.paused);
        String saved = ContinueCheck.describe(game);
        assertTrue(saved, saved.startsWith("stage 5 at 6,14"));
        // The second JVM must report exactly the state saved here.
        assertEquals(saved, continueInASecondStart());

        // no saves left: purchase 0, which unpaid saves nothing
        saveFromThePauseMenu();
        // Two more confirmed saves take the count from 2 to 1 and then 0.
        Phone.press(Phone.FIRE);
        saveFromThePauseMenu();
        Phone.press(Phone.FIRE);
        assertEquals(0, Main.remainingSaves);
        // Snapshot used to prove that the unpaid purchase rewrites nothing.
        byte[] party = Prefs.readBytes("roleList");
        saveFromThePauseMenu();
        assertTrue(canvas.purchaseDialog);
        assertEquals(0, canvas.messageIndex);
        Phone.answer(Phone.SOFT1);
        Phone.waitFor("the answer", () -> "发送失败".equals(canvas.messageDuration));
        Phone.waitFor("the dialog to close", () -> !canvas.purchaseDialog);
        assertEquals(0, Main.remainingSaves);
        assertEquals(0, Prefs.readBytes("mythtime2pay")[0]);
        assertArrayEquals(party, Prefs.readBytes("roleList"));
        assertFalse(canvas.showMessage);

        // paid: three more saves, and the question comes back
        Connection.setAccepting(true);
        Phone.press(Phone.FIRE);
        Phone.answer(Phone.SOFT1);
        // After payment the save question reopens, showing 3 saves.
        Phone.waitFor("the question", () -> canvas.showMessage && !canvas.purchaseDialog);
        assertEquals(3, Main.remainingSaves);
        assertEquals("确定保存吗？(剩余3次)", canvas.expr);
        Phone.press(Phone.FIRE);
        assertEquals(2, Main.remainingSaves);
        assertFalse(canvas.paused);
        Connection.setAccepting(false);

        // the item shop: 自动恢复 answered no; then 系统 opens the pause menu on 继续游戏
        Phone.press(Phone.SOFT1);
        Phone.waitFor("the shop", () -> GameCanvas.showCheatMenu);
        // DOWN three times sets menuIndex to 3, so enterScreenMode(6) opens purchase 6, the 自动恢复
        // question.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(6, canvas.messageIndex);
        Phone.answer(Phone.SOFT2);
        Phone.waitFor("the answer", () -> "已取消".equals(canvas.messageDuration));
        Phone.waitFor("the dialog to close", () -> !canvas.purchaseDialog && !canvas.paused);
        assertEquals(0, Main.healBonus);
        // Answering with the shop shown reset menuIndex to 0, which is why this press lands on
        // 继续游戏.
        Phone.press(Phone.FIRE);
        assertTrue(canvas.paused);
        assertEquals(0, canvas.menuIndex);
        Phone.press(Phone.FIRE);
        assertFalse(canvas.paused);
        assertTrue(running(() -> Main.mapView.idleTicks));

        // the story's battle, paused and lost
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        Main.moveBonus = 1;
        Phone.walk(Phone.LEFT, 1);
        Phone.waitFor("the next turn", () -> MapCanvas.mode == 1);
        Phone.walk(Phone.UP, 1);
        Phone.waitFor("紫仙", () -> game.storyIndex >= 0);
        for (int hero = 1; hero < 4; hero++) {
            // Heroes' values 8 and 6 are set to 1 so the story battle is lost.
            game.heroData[hero][8] = "1";
            game.heroData[hero][6] = "1";
        }
        while (Main.battleScene == null) {
            Phone.press(Phone.FIRE);
            Phone.pause(100);
        }
        BattleScreen battle = Main.battleScene;
        Phone.waitFor("the cards", () -> battle.state == 3);
        Phone.press(Phone.SOFT1);
        assertTrue(canvas.paused);
        assertFalse(running(() -> battle.idleAnimFrame));
        Phone.press(Phone.FIRE);
        assertTrue(running(() -> battle.idleAnimFrame));
        // FIRE is pressed in the card, skill and target phases until the revive dialog appears.
        while (!canvas.dialogVisible) {
            if (battle.state == 3 || battle.state == 5 || battle.state == 6) {
                Phone.press(Phone.FIRE);
            }
            Phone.pause(50);
        }
        assertEquals("您还有3次免费复活机会", canvas.dialogText);
        assertEquals(Arrays.asList("复活", "放弃"), Arrays.asList(canvas.confirmLabels));
        Phone.press(Phone.RIGHT);
        assertEquals(1, canvas.dialogButton);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertFalse(canvas.dialogVisible);
        assertFalse(canvas.paused);
        assertEquals(2, Main.playerRank);
        for (int i = 0; i < 3; i++) {
            // Each revived hero's value 12 must equal its value 13.
            if (battle.units[i][10] != -1) {
                assertEquals(battle.units[i][13], battle.units[i][12]);
            }
        }
        Phone.waitFor("the battle again", () -> battle.state == 3);

        // won with the last 自动恢复 and every hero levelling up: all are healed, and every level is told
        Main.healBonus = 1;
        // Each hero is set one short of a level with value 6 at 999, and each enemy's values are
        // set to 1 so the round ends quickly in victory.
        for (int i = 0; i < 3; i++) {
            String[] hero = game.heroData[battle.units[i][3]];
            hero[5] = "" + (Integer.parseInt(hero[15]) - 1);
            hero[6] = "999";
            battle.units[i][14] = 0;
        }
        for (int i = 3; i < 6; i++) {
            game.enemyData[battle.units[i][3]][4] = "1";
            battle.units[i][12] = 1;
        }
        Phone.waitFor("the victory", () -> {
            if (battle.state == 3 || battle.state == 5 || battle.state == 6) {
                Phone.press(Phone.FIRE);
            }
            return battle.state == 16;
        });
        // The victory must produce 22 messages, with 全员恢复！ third.
        assertEquals(22, battle.messageCount);
        assertEquals("全员恢复！", battle.messages[2]);
        assertEquals(0, Main.healBonus);
        for (int i = 0; i < 3; i++) {
            String[] hero = game.heroData[battle.units[i][3]];
            assertEquals(hero[9], hero[8]);
            assertEquals(hero[11], hero[10]);
        }
    }

    private static void deleteAll(File file) {
        // Children are deleted first, because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }
}
