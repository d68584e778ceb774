/*
 * Starts a new game and checks its opening: stage 5, the leader at 5,14, the first story line and
 * 灵儿 joining. It then drives the map menu by keys: the status page (mode 15) paging through both
 * party heroes, the map view (mode 14) moving a cursor that goes back to the leader on exit, and a
 * card move (modes 1 and 2) that is planned, undone, planned again and walked one tile right.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import main.Main;
import unnamed.MapCanvas;

public class MapTest {

    @Test
    public void newGameOpeningStatusPageMapViewAndACardMove() throws Exception {
        Main game = Phone.newGame();
        assertEquals(5, game.currentStage);
        assertEquals(5, MapCanvas.characters[0][0]);
        assertEquals(14, MapCanvas.characters[0][1]);
        assertTrue(game.storyLines[0].startsWith("李昆仑：这里就是不周山脚下吗？"));
        assertEquals("灵儿加入队伍！", Phone.closeDialogue(game));
        assertEquals("1", game.heroData[2][14]);
        Phone.waitFor("the map menu", () -> MapCanvas.mode == 13 && !MapCanvas.paused);

        // status page: each hero in the party, stats and skills
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(15, MapCanvas.mode);
        assertEquals(1, MapCanvas.pickedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(2, MapCanvas.pickedIndex);
        Phone.press(Phone.DOWN);
        // DOWN on the last hero stays on that hero instead of wrapping.
        assertEquals(2, MapCanvas.pickedIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(1, MapCanvas.subPage);
        Phone.press(Phone.UP);
        assertEquals(1, MapCanvas.pickedIndex);
        Phone.press(Phone.LEFT);
        assertEquals(0, MapCanvas.subPage);
        Phone.press(Phone.SOFT2);
        assertEquals(13, MapCanvas.mode);

        // map view: a cursor over the map, and back to the party
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(14, MapCanvas.mode);
        Phone.press(Phone.UP, 3);
        Phone.press(Phone.RIGHT);
        assertEquals(11, MapCanvas.tileRow);
        assertEquals(6, MapCanvas.tileCol);
        Phone.press(Phone.SOFT2);
        assertEquals(13, MapCanvas.mode);
        assertEquals(14, MapCanvas.tileRow);
        Phone.press(Phone.UP);
        assertEquals(0, MapCanvas.menuCursor);

        // a move planned with a card, taken back, planned again and walked
        Phone.press(Phone.FIRE);
        Phone.waitFor("the cards", () -> MapCanvas.mode == 1);
        // movesLeft starts at the card's value; each step spends one and the right soft key gives
        // it back.
        int card = MapCanvas.cardSlots[MapCanvas.selectedSlot][0];
        Phone.press(Phone.FIRE);
        Phone.waitFor("the planned move", () -> MapCanvas.mode == 2);
        assertEquals(card, MapCanvas.movesLeft);
        Phone.press(Phone.RIGHT);
        assertEquals(6, MapCanvas.tileCol);
        assertEquals(card - 1, MapCanvas.movesLeft);
        Phone.press(Phone.SOFT2);
        assertEquals(5, MapCanvas.tileCol);
        assertEquals(card, MapCanvas.movesLeft);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // The turn ends either with the quiet-turn message or with a battle.
        Phone.waitFor("the end of the turn", () -> "没有异常！".equals(MapCanvas.message) || Main.battleScene != null);
        assertEquals(6, MapCanvas.characters[0][0]);
        assertEquals(14, MapCanvas.characters[0][1]);
    }
}
