/*
 * Starts the game through the Phone helper and gathers every image id the code can ask for: the
 * ImageCache tables, stage, hero, enemy, effect and sprite data, shape ids and a fixed list of
 * literal ids. Each id must load through ImageCache.loadImageFrame. The test also checks that
 * every positive tile in each stage's three map layers has a frameInfo entry, decodes the raw
 * image 9999 down to one pixel, and checks that music resources 1.mid to 6.mid exist.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import main.Main;
import unnamed.ImageCache;

public class ArtTest {

    /**
     * A strip in frameData without a namedIds entry is loaded frame by frame as id_1 through id_N,
     * where N = strip[0]. Otherwise the whole image is loaded with frame -1, and any strip must
     * fit in it: at least strip[0] * strip[1] wide and strip[2] tall. Each id is removed first, so
     * the load is requested afresh.
     */
    private static void assertLoads(String id) {
        byte[] strip = (byte[]) ImageCache.frameData.get(id);
        if (strip != null && ImageCache.namedIds.get(id) == null) {
            for (int frame = 1; frame <= strip[0]; frame++) {
                ImageCache.removeImage(id + "_" + frame);
                assertTrue(id + " frame " + frame, ImageCache.loadImageFrame(id, frame));
            }
            return;
        }
        ImageCache.removeImage(id);
        assertTrue(id, ImageCache.loadImageFrame(id, -1));
        if (strip != null) {
            Image image = (Image) ImageCache.images.get(id);
            assertTrue(id + " holds its frames", image.getWidth() >= strip[0] * strip[1] && image.getHeight() >= strip[2]);
        }
    }

    @Test
    public void everyImageTheCodeDrawsLoads() throws Exception {
        Main game = Phone.start();
        // A TreeSet drops duplicate ids and checks them in a stable sorted order.
        TreeSet<String> ids = new TreeSet<>();
        for (Enumeration<?> e = ImageCache.frameInfo.keys(); e.hasMoreElements();) {
            ids.add((String) e.nextElement());
        }
        for (Enumeration<?> e = ImageCache.frameData.keys(); e.hasMoreElements();) {
            ids.add((String) e.nextElement());
        }
        for (Enumeration<?> e = ImageCache.namedIds.keys(); e.hasMoreElements();) {
            ids.add((String) e.nextElement());
        }
        for (int[] stage : game.stageTable) {
            if (stage[4] != -1) {
                ids.add("" + stage[4]);
            }
        }
        for (String[] hero : game.heroData) {
            ids.add(hero[2]);
        }
        for (String[] enemy : game.enemyData) {
            ids.add(enemy[2]);
        }
        for (int[] effects : game.effectTable) {
            for (int i = 0; i < effects.length; i += 2) {
                ids.add("" + effects[i]);
            }
        }
        for (byte[][][] frames : game.spriteFrames) {
            // Sprite image ids are 1000 plus the value at frames[0][0][3].
            ids.add("" + (1000 + frames[0][0][3]));
        }
        ids.add("" + (1000 + game.deathFrames[0][0][3]));
        for (int shape = 1040; shape <= 1045; shape++) {
            ids.add("" + shape);
        }
        for (String literal : new String[] { "900", "901", "903", "1028", "1035", "1026", "1019", "1006", "1008", "1013",
                "1014", "1015", "1023", "1030", "1038", "1048", "1037", "204" }) {
            ids.add(literal);
        }
        for (int[] stage : game.stageTable) {
            // Each stage's map is loaded in turn and all three tile layers are checked against
            // frameInfo.
            game.loadMap(stage[0]);
            for (int[][] layer : new int[][][] { game.tileIds, game.tileFlags, game.tileExtras }) {
                for (int[] row : layer) {
                    for (int tile : row) {
                        if (tile > 0) {
                            assertNotNull("map " + stage[0] + " tile " + tile, ImageCache.frameInfo.get("" + tile));
                        }
                    }
                }
            }
        }
        for (String id : ids) {
            assertLoads(id);
        }
        // an image of raw data alone: size, alpha, then RGB565 colours
        assertTrue(ImageCache.loadImageFrame("9999", -1));
        int[] pixel = new int[1];
        ((Image) ImageCache.images.get("9999")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Pixel (0,0) of the raw test image must come out as opaque red.
        assertEquals(0xFFFF0000, pixel[0]);
        for (int music = 1; music <= 6; music++) {
            assertNotNull(Main.class.getResourceAsStream("/" + music + ".mid"));
        }
    }
}
