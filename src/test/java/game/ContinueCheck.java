/*
 * Run in a second JVM by PauseTest: starts the phone on a file record store, picks the second
 * title-menu entry, waits for the map to finish loading and prints one CONTINUED line built by
 * describe.
 */
package game;

import main.Main;
import unnamed.MapCanvas;

/** A second start of the phone, with the record store on disk: continues the saved game and prints it. */
public class ContinueCheck {

    public static String describe(Main game) {
        // Stage, the leader's position, each hero's values 0, 14 and 4, and value 1 of every door
        // rule, all on one line so two runs compare as strings.
        StringBuilder state = new StringBuilder("stage " + game.currentStage + " at " + MapCanvas.characters[0][0] + ","
                + MapCanvas.characters[0][1] + " heroes");
        for (String[] hero : game.heroData) {
            state.append(' ').append(hero[0]).append(hero[14]).append('/').append(hero[4]);
        }
        state.append(" doors");
        for (String[][] group : game.doorRules) {
            for (String[] door : group) {
                state.append(door[1]);
            }
        }
        return state.toString();
    }

    public static void main(String[] args) {
        try {
            Main game = Phone.start("--rms", "file");
            Phone.toMenu();
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitFor("the saved game", () -> Main.gameCanvas.gameScene instanceof MapCanvas
                    && !Main.gameCanvas.showLoading && Main.gameCanvas.transitionType < 0);
            System.out.println("CONTINUED " + describe(game));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The JVM exits here even if game threads are still running, so the parent's wait ends.
        System.exit(0);
    }
}
