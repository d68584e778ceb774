/*
 * Runs the map phase of the game: a tile map drawn through an off-screen buffer, a card hand that
 * sets how far the player may move, characters taking turns, and random encounters that can hand
 * control to a battle screen. A background thread started by startGame or resetLevel ticks every
 * 40 ms. Each tick advances whatever the static mode number selects: card animation, path walking,
 * camera scrolling, message typing, turn hand-over and scripted moves. The thread then asks the
 * canvas to repaint, and render draws from the same shared static state. onKey changes that state
 * from key events. Most fields are static, so they outlive any single MapCanvas and are shared
 * with the Main and GameCanvas code that reads or sets them.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * A Screen that draws the map and runs its own update thread. The static mode field picks the
 * current behaviour in render, onKey and run: 13 main menu, 1 card choice, 8 card slide-out, 2
 * path planning, 3 card resettle, 4 walking, 5 message typing, 6 next turn, 7 battle start, 9
 * camera pan, 10 shake, 11 scripted move, 12 timer, 14 free cursor, 15 hero status.
 */
public class MapCanvas extends Screen implements Runnable {
   public Main main = null;
   public Random random = new Random();
   /**
    * Set during a tick when something changed; run repaints and clears it at the end of that tick.
    */
   public static boolean dirty = false;
   /**
    * Keeps the update thread alive. It is set before a thread is started so that at most one loop
    * runs, and cleared when a battle takes over.
    */
   public static boolean running = false;
   /**
    * Top-left tile of the camera, in map columns and rows. During an animated scroll this is
    * already the new position while lastCameraCol and lastCameraRow hold the old one.
    */
   public static int cameraCol = 0;
   public static int cameraRow = 0;
   /**
    * Camera position the buffer currently shows. It differs from cameraCol and cameraRow by one
    * tile only while drawScrollEdge is animating a step.
    */
   public static int lastCameraCol = 0;
   public static int lastCameraRow = 0;
   /**
    * Pixel shift of the buffered view during a scroll step, stepping by 3 until it reaches a full
    * tile and is reset to 0. Mode 10 also uses scrollX as a plus or minus 4 shake.
    */
   public static int scrollX = 0;
   public static int scrollY = 0;
   public static int tileSize = 24;
   /**
    * Both are whole multiples of tileSize, set in the constructor. With tileSize 24: width 240 and
    * height 320 - 8 - 72 = 240, which is 10 by 10 tiles, leaving 80 pixels below for the panel and
    * cards.
    */
   public static int viewWidth;
   public static int viewHeight;
   public static int mode = 13;
   /**
    * Five hand cards: [0] move count 1..7, [1] middle symbol 0..5, [2] bottom value 1..7, [3]
    * current x on screen, [4] reset to 0. The home x of slot s is 240 - (5 - s) * 28 - 50, which
    * gives 50, 78, 106, 134 and 162.
    */
   public static int[][] cardSlots = new int[5][5];
   public static int movesLeft = 0;
   /**
    * Source offset of the edge strip inside the off-screen buffer. selectCharacter sets both to
    * -1000, which moves that source far off until the next scroll step sets real values.
    */
   public static int bgOffsetX;
   public static int bgOffsetY;
   /**
    * Screen rectangle where drawScene draws the freshly rendered incoming row or column. It moves
    * 3 pixels per scroll call together with scrollX and scrollY.
    */
   public static int edgeX;
   public static int edgeY;
   public static int edgeWidth;
   public static int edgeHeight;
   public static int selectedSlot = 0;
   /**
    * Row in characters of the character whose turn it is. That one is drawn at pixelX and pixelY,
    * not at its grid position.
    */
   public static int currentIndex = 0;
   public static int pendingTicks = 0;
   public static int animFrame = 0;
   public static int slowTick = 0;
   /**
    * Tile the current character is walking toward in mode 4. It moves one tile each time a queued
    * step is taken.
    */
   public static int targetCol = 0;
   public static int targetRow = 0;
   /**
    * Evaluated at class load while every term is 0, so pixelX and pixelY start at 0. Later code
    * keeps them as the current character's on-screen pixel position.
    */
   public static int pixelX = (targetCol - cameraCol) * tileSize;
   public static int pixelY = (targetRow - cameraRow) * tileSize;
   /**
    * Cursor tile used in mode 14 and as the end of the planned path in mode 2.
    */
   public static int tileCol = 0;
   public static int tileRow = 0;
   /**
    * Counts the 240 ms slow ticks from 0 to 11. Values 10 and 11 raise the status icon by 2 pixels
    * in render.
    */
   public int idleTicks = 0;
   /**
    * Directions of the planned path: 1 up, 2 down, 3 left, 4 right. Fourteen entries cover the
    * largest card value of 7 doubled by Main.actionBonus.
    */
   public int[] stepQueue = new int[14];
   /**
    * stepCount is the length of the path in stepQueue; stepIndex is how many of those steps mode 4
    * has already begun.
    */
   public static int stepCount = 0;
   public static int stepIndex = 0;
   public static int frameDelay = 0;
   /**
    * Last character of message shown by the typewriter effect in modes 5 to 7.
    */
   public static int charIndex = 0;
   public static int elapsedTicks = 0;
   public static boolean enemyFound = false;
   public static String message;
   public static int goalCol;
   public static int goalRow;
   /**
    * Tick counter for the mode 10 shake, which runs for 20 ticks.
    */
   public static int waitFrames;
   /**
    * Time the caption screen started. The starting value of -1 makes the 4000 ms test in render
    * false until it is set.
    */
   public static long fadeStartMs = -1L;
   public static String caption;
   public static boolean paused = false;
   public static int offsetX = 0;
   public static int offsetY = 0;
   /**
    * One row per map character: [0] column, [1] row, [2] 1 for player turns, 0 for computer-moved,
    * 2 to skip; [3] movement type, where 4 and 5 also fix the animation frame; [4] 3 to hide and
    * skip; [5] facing 0..3; [6] sprite set; [8] marker frame, or negative for none.
    */
   public static int[][] characters;
   /**
    * Scripted move for mode 11: [0] index in characters, [1] direction (0 down, 1 left, 2 right, 3
    * up), [2] tiles still to go.
    */
   public static int[] moveOrder;
   public static long timerStart;
   public static int timerLimit;
   public static long lastFrameMs;
   public static String musicFile = "4.mid";
   public static boolean pendingMove = false;
   public static boolean repaintNeeded = false;
   /**
    * Screen anchors of the four menu icons in a 2 by 2 grid. menuCursor 0 and 1 are the top row
    * and 2 and 3 the bottom row, so UP and DOWN add or subtract 2 and LEFT and RIGHT add or
    * subtract 1.
    */
   public static int[][] menuPositions = {{70, 250}, {155, 250}, {70, 280}, {155, 280}};
   public static int menuCursor = 0;
   /**
    * Row in main.heroData shown by the mode 15 status panel. Opening the panel sets it to 1.
    */
   public static int pickedIndex = 1;
   public static int subPage = 0;
   /**
    * Sprites drifting across the view: [0] x, [1] y, [2] sprite id, or -1 for a free slot that run
    * may refill.
    */
   public static int[][] enemies;
   /**
    * resetLevel reloads the image set only while this is -1, and then sets it back to -1.
    */
   public static int loadedEffect = -1;
   /**
    * Set when mode 4 starts so that the card row is drawn once more. render clears it after
    * drawing the cards.
    */
   public static boolean waitingTurn = false;

   /**
    * Draws one frame in layers: the caption screen, the map and characters, the drifting sprites,
    * the bottom panel with menu, status or cards, the cursor and messages, then the paused dialog
    * or story, the status icon and the fade overlay. The scene part is drawn only while
    * repaintNeeded is set, so unchanged frames keep what is already on the canvas.
    */
   public void render(Graphics g) {
      ImageCache.applyFont(g);

      try {
         // For 4 seconds after fadeStartMs the frame is only a black screen with the caption
         // followed by "...".
         if(System.currentTimeMillis() - fadeStartMs < 4000L) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 240, 320);
            g.setClip(0, 0, 240, 320);
            g.setColor(255, 255, 255);
            ImageCache.drawOutlinedString(g, "" + caption + "...", 120, 160, 16777215, 2105444, Graphics.HCENTER | Graphics.TOP);
            return;
         }

         if(repaintNeeded) {
            this.drawScene(g);

            // Other characters are placed from their grid cell relative to lastCameraCol and
            // lastCameraRow, plus scrollX and scrollY. They therefore slide with the map during a
            // scroll step, while the current character is drawn separately at pixelX and pixelY.
            for(int index = 0; index < characters.length; ++index) {
               if(currentIndex != index) {
                  // Height above the tile for the marker sprite. It stays 4 when the body is
                  // hidden ([4] == 3) and becomes 14 when a body is drawn, so the marker clears
                  // the head.
                  int labelOffset = 4;
                  if(characters[index][4] != 3) {
                     labelOffset = 14;
                     g.clipRect(0, 0, viewWidth, viewHeight);
                     // The frame id is 500 + set * 8 + facing * 2 + step. The step is 0 when [3]
                     // is 4, 1 when [3] is 5, and otherwise animFrame. Example: set 1, facing 2,
                     // animFrame 1 gives 500 + 8 + 4 + 1 = 513. With BOTTOM anchoring at tile top
                     // + 22, the sprite stands 2 pixels above the tile's bottom edge.
                     ImageCache.drawSpriteAt(g, 500 + characters[index][6] * 8 + characters[index][5] * 2 + (characters[index][3] == 4?0:(characters[index][3] == 5?1:animFrame)), -2, (characters[index][0] - lastCameraCol) * tileSize + scrollX + 2 + offsetX, (characters[index][1] - lastCameraRow) * tileSize + scrollY + 22 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
                  }

                  if(characters[index][8] >= 0) {
                     ImageCache.drawSpriteAt(g, 1024, characters[index][8] + 1, (characters[index][0] - lastCameraCol) * tileSize + scrollX + 2 + 6 + offsetX, (characters[index][1] - lastCameraRow) * tileSize + scrollY - 11 - labelOffset + offsetY, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }

            // The current character is drawn after the others, so it is on top of them.
            if(currentIndex >= 0) {
               int labelOffset = 4;
               if(characters[currentIndex][4] != 3) {
                  labelOffset = 14;
                  g.clipRect(0, 0, viewWidth, viewHeight);
                  ImageCache.drawSpriteAt(g, characters[currentIndex][6] * 8 + characters[currentIndex][5] * 2 + (characters[currentIndex][3] == 4?0:(characters[currentIndex][3] == 5?1:animFrame)) + 500, -2, pixelX + 2 + offsetX, pixelY + 22 + offsetY, Graphics.BOTTOM | Graphics.LEFT);
               }

               if(characters[currentIndex][8] >= 0) {
                  ImageCache.drawSpriteAt(g, 1024, characters[currentIndex][8] + 1, pixelX + 2 + 6 + offsetX, pixelY - 13 - labelOffset + offsetY, Graphics.TOP | Graphics.LEFT);
               }
            }

            if(enemies != null) {
               for(int index = 0; index < enemies.length; ++index) {
                  // A sprite that has gone past x = -53 or sits too low in the view frees its
                  // slot, and run may respawn it later.
                  if(enemies[index][0] < -53 || enemies[index][1] >= viewHeight - 30) {
                     enemies[index][2] = -1;
                  }

                  if(enemies[index][2] != -1) {
                     ImageCache.drawSpriteAt(g, enemies[index][2], -1, enemies[index][0], enemies[index][1], Graphics.TOP | Graphics.LEFT);
                  }
               }
            }

            // The color layer covers the view in 16 by 16 pixel cells.
            if(ImageCache.colorLayerOn) {
               for(int y = 0; y < viewHeight; y += 16) {
                  for(int x = 0; x < viewWidth; x += 16) {
                     ImageCache.drawColorLayer(g, x, y);
                  }
               }
            }
         }

         // The bottom panel is redrawn outside mode 4 when story text needs a redraw, or when a
         // scene redraw is due with no story, with the color layer on or with a fade running.
         if(mode != 4 && (main.storyIndex >= 0 && main.needRedraw || main.storyIndex < 0 && repaintNeeded || ImageCache.colorLayerOn && repaintNeeded || ImageCache.fadeLevel >= 0 && repaintNeeded)) {
            Main.drawPanel(g, 0, viewHeight, 240, 320 - viewHeight);
         }

         if(repaintNeeded) {
            // Hero status panel. The rows of main.heroData are strings, parsed where numbers are
            // needed: [0] name, [1] portrait frame, [12] index into main.schools, [8]/[9] and
            // [10]/[11] current/maximum pairs, [13] skill codes.
            if(mode == 15) {
               int top = 240;
               Main.drawPanel(g, 0, viewHeight, 240, 320 - viewHeight);
               ImageCache.drawSpriteAt(g, 1005, Integer.parseInt(main.heroData[pickedIndex][1]) + 1, 1, top - 10, Graphics.TOP | Graphics.LEFT);
               ImageCache.drawOutlinedString(g, main.heroData[pickedIndex][0], 24, top + 45, 16777215, 2105444, Graphics.HCENTER | Graphics.TOP);
               if(subPage == 0) {
                  ImageCache.drawSpriteAt(g, 605, -2, 60, top + 8, Graphics.TOP | Graphics.LEFT);
                  ImageCache.drawSpriteAt(g, 604, -2, 124, top + 8, Graphics.TOP | Graphics.LEFT);
                  ImageCache.drawSpriteAt(g, 600, -2, 60, top + 26, Graphics.TOP | Graphics.LEFT);
                  ImageCache.drawSpriteAt(g, 601, -2, 60, top + 44, Graphics.TOP | Graphics.LEFT);
                  ImageCache.drawSpriteAt(g, 602, -2, 124, top + 26, Graphics.TOP | Graphics.LEFT);
                  ImageCache.drawSpriteAt(g, 603, -2, 124, top + 44, Graphics.TOP | Graphics.LEFT);
                  ImageCache.drawSpriteAt(g, 606, -2, 60, top + 62, Graphics.TOP | Graphics.LEFT);
                  g.setColor(255, 255, 255);
                  ImageCache.drawOutlinedString(g, main.heroData[pickedIndex][4], 90, top + 5, 16777215, 2105444, Graphics.LEFT | Graphics.TOP);
                  ImageCache.drawOutlinedString(g, main.schools[Integer.parseInt(main.heroData[pickedIndex][12])], 154, top + 5, 16777215, 2105444, Graphics.LEFT | Graphics.TOP);
                  ImageCache.drawOutlinedString(g, main.heroData[pickedIndex][6], 80, top + 23, 16777215, 2105444, Graphics.LEFT | Graphics.TOP);
                  ImageCache.drawOutlinedString(g, main.heroData[pickedIndex][7], 80, top + 41, 16777215, 2105444, Graphics.LEFT | Graphics.TOP);
                  ImageCache.drawOutlinedString(g, main.heroData[pickedIndex][8] + "/" + main.heroData[pickedIndex][9], 144, top + 23, 16777215, 2105444, Graphics.LEFT | Graphics.TOP);
                  ImageCache.drawOutlinedString(g, main.heroData[pickedIndex][10] + "/" + main.heroData[pickedIndex][11], 144, top + 41, 16777215, 2105444, Graphics.LEFT | Graphics.TOP);
                  // Shows heroData column 15 minus column 5 as one number.
                  ImageCache.drawOutlinedString(g, "" + (Integer.parseInt(main.heroData[pickedIndex][15]) - Integer.parseInt(main.heroData[pickedIndex][5])), 130, top + 59, 16777215, 2105444, Graphics.LEFT | Graphics.TOP);
                  ImageCache.drawSpriteAt(g, 209, 1, 240 - 9, 320 - 47, Graphics.TOP | Graphics.LEFT);
               } else if(subPage == 1) {
                  g.setColor(255, 255, 255);
                  ImageCache.drawSpriteAt(g, 607, -2, 60, top + 8, Graphics.TOP | Graphics.LEFT);

                  for(int row = 0; row < 3; ++row) {
                     for(int column = 0; column < 2; ++column) {
                        String skillName = "";
                        int skillSlot = row * 2 + column + 1;
                        if(main.heroData[pickedIndex][13].length() / 2 > skillSlot) {
                           int skillId = Integer.parseInt(main.heroData[pickedIndex][13].substring(skillSlot * 2, skillSlot * 2 + 2));
                           skillName = main.skillData[skillId][0];
                        }

                        ImageCache.drawOutlinedString(g, skillName, 60 + column * 80, top + 23 + row * 18, 16777215, 2105444, Graphics.LEFT | Graphics.TOP);
                     }
                  }

                  ImageCache.drawSpriteAt(g, 209, 2, 42, 320 - 47, Graphics.TOP | Graphics.LEFT);
               }

               // The up and down arrows use frames 2 and 1 when another active hero exists in that
               // direction, and frames 4 and 3 when none does.
               if(findNextActive(-1, pickedIndex) != -1) {
                  ImageCache.drawSpriteAt(g, 1017, 2, 240 - 21, 320 - 78, Graphics.TOP | Graphics.LEFT);
               } else {
                  ImageCache.drawSpriteAt(g, 1017, 4, 240 - 21, 320 - 78, Graphics.TOP | Graphics.LEFT);
               }

               if(findNextActive(1, pickedIndex) != -1) {
                  ImageCache.drawSpriteAt(g, 1017, 1, 240 - 21, 320 - 9, Graphics.TOP | Graphics.LEFT);
               } else {
                  ImageCache.drawSpriteAt(g, 1017, 3, 240 - 21, 320 - 9, Graphics.TOP | Graphics.LEFT);
               }
            }

            // Main menu: four icons, and the cursor blinks during the second half of each second.
            if(mode == 13 && !paused && main.storyIndex < 0) {
               ImageCache.drawSpriteAt(g, 1005, 1, 1, viewHeight - 10, Graphics.TOP | Graphics.LEFT);
               if(!Main.gameCanvas.paused) {
                  ImageCache.drawSpriteAt(g, 707, -2, menuPositions[0][0], menuPositions[0][1], Graphics.TOP | Graphics.LEFT);
                  ImageCache.drawSpriteAt(g, 708, -2, menuPositions[1][0], menuPositions[1][1], Graphics.TOP | Graphics.LEFT);
                  ImageCache.drawSpriteAt(g, 709, -2, menuPositions[2][0], menuPositions[2][1], Graphics.TOP | Graphics.LEFT);
                  ImageCache.drawSpriteAt(g, 710, -2, menuPositions[3][0], menuPositions[3][1], Graphics.TOP | Graphics.LEFT);
                  if(System.currentTimeMillis() % 1000L > 500L || Main.gameCanvas.paused) {
                     ImageCache.drawSpriteAt(g, 1015, -1, menuPositions[menuCursor][0] - 18, menuPositions[menuCursor][1], Graphics.TOP | Graphics.LEFT);
                  }
               }
            } else if((mode == 1 || mode == 3 || mode == 4 && waitingTurn || mode == 2 || mode == 8) && characters[currentIndex][2] == 1 && !paused && main.storyIndex < 0) {
               waitingTurn = false;
               repaintNeeded = false;
               Main.drawPanel(g, 0, viewHeight, 240, 320 - viewHeight);
               ImageCache.drawSpriteAt(g, 1005, 1, 1, viewHeight - 10, Graphics.TOP | Graphics.LEFT);

               // Drawn from slot 4 down to 0, so where cards overlap, the lower slot is on top.
               for(int slot = 4; slot >= 0; --slot) {
                  int cardY = viewHeight + 5;
                  int cardX = cardSlots[slot][3];
                  // In modes 1, 3 and 4 all five cards are drawn, with the selected one outlined
                  // in red in mode 1. In modes 8 and 2 only the selected card is drawn, 5 pixels
                  // lower, as it slides out or waits at x 30.
                  if(mode != 8 && mode != 2) {
                     if(selectedSlot == slot && mode != 3 && mode != 4) {
                        g.setColor(255, 0, 0);
                        g.drawRect(cardX, cardY, 25, 39);
                        g.drawRect(cardX - 1, cardY - 1, 27, 41);
                        // The selected card's fill changes with ImageCache.tinting: white when it
                        // is on, pink when it is off.
                        g.setColor(255, ImageCache.tinting?255:200, ImageCache.tinting?255:200);
                        g.fillRect(cardX + 1, cardY + 1, 24, 38);
                     } else {
                        g.setColor(123, 83, 0);
                        g.drawRect(cardX, cardY, 25, 39);
                        g.setColor(255, 245, 215);
                        g.fillRect(cardX + 1, cardY + 1, 24, 38);
                     }

                     // Card face: value [0] at the top with sprite 1001, symbol [1] + 1 in the
                     // middle with sprite 1002, and value [2] at the bottom with sprite 1001.
                     ImageCache.drawSpriteAt(g, 1001, cardSlots[slot][0], cardX + 2, cardY + 2, Graphics.TOP | Graphics.LEFT);
                     ImageCache.drawSpriteAt(g, 1002, cardSlots[slot][1] + 1, cardX + 7, cardY + 14, Graphics.TOP | Graphics.LEFT);
                     ImageCache.drawSpriteAt(g, 1001, cardSlots[slot][2], cardX + 14, cardY + 28, Graphics.TOP | Graphics.LEFT);
                  } else if(selectedSlot == slot) {
                     g.setColor(123, 83, 0);
                     g.drawRect(cardX, cardY + 5, 25, 39);
                     g.setColor(255, 245, 215);
                     g.fillRect(cardX + 1, cardY + 1 + 5, 24, 38);
                     ImageCache.drawSpriteAt(g, 1001, cardSlots[slot][0], cardX + 2, cardY + 2 + 5, Graphics.TOP | Graphics.LEFT);
                     ImageCache.drawSpriteAt(g, 1002, cardSlots[slot][1] + 1, cardX + 7, cardY + 14 + 5, Graphics.TOP | Graphics.LEFT);
                     ImageCache.drawSpriteAt(g, 1001, cardSlots[slot][2], cardX + 14, cardY + 28 + 5, Graphics.TOP | Graphics.LEFT);
                  }
               }

               ImageCache.drawSpriteAt(g, 1017, -1, 240 - 16, 320 - 9, Graphics.TOP | Graphics.LEFT);
            }
         }

         // Redraws the small icon at the view's bottom-left during a player's turn, clipped to the
         // map view.
         if((mode == 1 || mode == 3 || mode == 4 || mode == 2 || mode == 8 || mode == 13) && characters[currentIndex][2] == 1 && !paused && main.storyIndex < 0) {
            g.clipRect(0, 0, viewWidth, viewHeight);
            ImageCache.drawSpriteAt(g, 1005, 1, 1, viewHeight - 10, Graphics.TOP | Graphics.LEFT);
         }

         if(mode == 14) {
            g.setColor(255, 255, 255);
            // Modes 14 and 2 outline the cursor tile. The screen position is the cursor tile minus
            // the camera, plus the centring offset of small maps.
            g.drawRect((tileCol - cameraCol) * tileSize + offsetX, (tileRow - cameraRow) * tileSize + offsetY, tileSize, tileSize);
            ImageCache.drawSpriteAt(g, 1005, 1, 1, viewHeight - 10, Graphics.TOP | Graphics.LEFT);
         } else if(mode == 2) {
            g.setColor(255, 255, 255);
            g.drawRect((tileCol - cameraCol) * tileSize + offsetX, (tileRow - cameraRow) * tileSize + offsetY, tileSize, tileSize);
            // Shows the remaining moves at the bottom-right of the view, with "(x2)" while
            // Main.actionBonus is positive.
            ImageCache.drawOutlinedString(g, "" + movesLeft + (Main.actionBonus > 0?"(x2)":""), viewWidth - 13, viewHeight, 16711680, 0, Graphics.BOTTOM | Graphics.RIGHT);
            ImageCache.drawSpriteAt(g, 1030, -1, 240 - 2, 320 - 2, Graphics.BOTTOM | Graphics.RIGHT);
         } else if((mode == 5 || mode == 6 || mode == 7) && !paused && main.storyIndex < 0 && !message.equals("")) {
            int textY = 262;
            int textX = 50;
            ImageCache.drawSpriteAt(g, 1005, 1, 1, viewHeight - 10, Graphics.TOP | Graphics.LEFT);
            Main.drawDialogBox(g, 40, 242);
            g.setColor(128, 64, 64);
            Font font = g.getFont();

            // typewriter effect: only the characters revealed so far are drawn
            for(int pos = 0; pos <= charIndex; ++pos) {
               // Each character is drawn on its own, and textX moves on by that character's width
               // in the current font, so the reveal can stop at any position.
               char ch = message.charAt(pos);
               ImageCache.drawOutlinedString(g, "" + ch, textX, textY, 14779688, 15132390, Graphics.LEFT | Graphics.TOP);
               textX += font.charWidth(ch);
            }
         }
      } catch (Exception e) {
      }

      // Any exception above ends the scene drawing early, but the paused dialog or story, the
      // status icon and the fade below are still drawn.
      if(paused) {
         Main.drawDialogBox(g, 21, 160 - 25);
         ImageCache.drawOutlinedString(g, caption, 120, 160 - 14, ImageCache.tinting?14803425:14779688, 15132390, Graphics.HCENTER | Graphics.TOP);
         // The continue arrow under the paused dialog blinks during the second half of each
         // second.
         if(System.currentTimeMillis() % 1000L > 500L) {
            ImageCache.drawSpriteAt(g, 1017, 1, 112, 182, Graphics.TOP | Graphics.LEFT);
         }
      } else if(main.storyIndex >= 0) {
         main.drawStory(g);
      }

      g.setClip(0, 0, 240, 320);
      if((mode == 1 || mode == 2 || mode == 13) && main.storyIndex < 0 && Main.gameCanvas.transitionType < 0) {
         // The status icon sits 2 pixels higher while idleTicks is 10 or 11. That is 2 of every 12
         // slow ticks, about 480 ms of each 2880 ms cycle.
         if(idleTicks != 10 && idleTicks != 11) {
            ImageCache.drawSpriteAt(g, 1048, -1, 1, 320 - 13, Graphics.TOP | Graphics.LEFT);
         } else {
            ImageCache.drawSpriteAt(g, 1048, -1, 1, 320 - 15, Graphics.TOP | Graphics.LEFT);
         }
      }

      // Fade overlay: each frame it is drawn at fadeLevel and then lowered by 255 / fadeStep, and
      // repaintNeeded keeps frames coming until it drops below 0. With fadeStep 5 it runs 255,
      // 204, 153, 102, 51, 0, so six frames.
      if(ImageCache.fadeLevel >= 0) {
         g.setClip(0, 0, 240, 320);
         ImageCache.setAlphaLayer(ImageCache.fadeLevel);
         int x = 0;
         int y = 0;

         while(y < 320) {
            for(; x < 240; x += 16) {
               ImageCache.drawAlphaLayer(g, x, y);
            }

            y += 16;
            x = 0;
         }

         ImageCache.fadeLevel -= 255 / ImageCache.fadeStep;
         repaintNeeded = true;
      }

   }

   /**
    * Makes characters[index] the current character and centres the camera on it, clamped to the
    * map. It resets the pixel position and cursor to that tile and moves the edge strip source
    * away, so no half-done scroll remains. Call drawVisibleTiles afterwards to rebuild the buffer.
    */
   public void selectCharacter(int index) {
      currentIndex = index;
      targetCol = characters[index][0];
      targetRow = characters[index][1];
      // The shift applies after the division, giving half the visible tiles: 240 / 24 = 10, and 10
      // >> 1 = 5.
      int halfCols = viewWidth / tileSize >> 1;
      int halfRows = viewHeight / tileSize >> 1;
      cameraCol = targetCol - halfCols;
      cameraRow = targetRow - halfRows;
      // Clamping at the far edges comes before the check for below zero, so a map narrower than
      // the view still ends with camera 0. Example with 30 columns: target 27 gives 27 + 5 >= 30,
      // so cameraCol = 30 - 10 = 20; target 3 gives -2, clamped to 0.
      if(targetCol + halfCols >= main.tileIds[0].length) {
         cameraCol = main.tileIds[0].length - viewWidth / tileSize;
      }

      if(targetRow + halfRows >= main.tileIds.length) {
         cameraRow = main.tileIds.length - viewHeight / tileSize;
      }

      if(cameraCol < 0) {
         cameraCol = 0;
      }

      if(cameraRow < 0) {
         cameraRow = 0;
      }

      lastCameraCol = cameraCol;
      lastCameraRow = cameraRow;
      pixelX = (targetCol - cameraCol) * tileSize;
      pixelY = (targetRow - cameraRow) * tileSize;
      tileCol = targetCol;
      tileRow = targetRow;
      bgOffsetX = -1000;
      bgOffsetY = -1000;
   }

   /**
    * Sets the view size from tileSize. The static card hand is dealt only while slot 0's top value
    * is still 0. Dealt values are at least 1, so later instances keep the existing hand.
    */
   public MapCanvas(Main main) {
      if(main != null) {
         this.main = main;
      }

      viewWidth = 240 - 240 % tileSize;
      viewHeight = 320 - 320 % tileSize - 3 * tileSize;
      if(cardSlots[0][0] == 0) {
         for(int slot = 0; slot < cardSlots.length; ++slot) {
            // Card values: top 1..7, middle 0..5, bottom 1..7.
            cardSlots[slot][0] = Math.abs(this.random.nextInt()) % 7 + 1;
            cardSlots[slot][1] = Math.abs(this.random.nextInt()) % 6;
            cardSlots[slot][2] = Math.abs(this.random.nextInt()) % 7 + 1;
            cardSlots[slot][3] = 240 - (5 - slot) * 28 - 50;
            cardSlots[slot][4] = 0;
         }
      }

   }

   /**
    * Shows the loading indicator, starts the update thread if none is running, and registers this
    * screen with ImageCache.
    */
   public void startGame() {
      Main.gameCanvas.loadingFrame = 0;
      Main.gameCanvas.showLoading = true;
      if(!running) {
         running = true;
         new Thread(this).start();
      }

      ImageCache.setScreen(this.main, this);
   }

   /**
    * Prepares the map for play. It may reload images, picks music from musicFile, recentres on
    * character 0 in modes 13 and 1, and returns cards to their home x. It then creates the
    * off-screen buffer one tile larger than the view in each direction and renders it, starts the
    * thread if needed and hides the loading indicator.
    */
   public void resetLevel() {
      repaintNeeded = true;
      // The full reload clears the image cache and asks for garbage collection before loading, so
      // the new images do not sit alongside the old ones.
      if(loadedEffect == -1) {
         ImageCache.clearImages();
         System.gc();
         this.main.loadImage("500");
         this.main.loadImage("501");
         this.main.loadImage("502");
         this.main.loadImage("503");
         this.main.loadImage("504");
         this.main.loadImage("505");
         this.main.loadImage("506");
         this.main.loadImage("507");
         this.main.loadImage("1030");
         this.main.loadImage("1007");
         ImageCache.loadImageDefault("1017");
      }

      // Only "4.mid" and "5.mid" select a music number for the game canvas. Any file name is still
      // passed on to playInBackground.
      if(musicFile.equals("4.mid")) {
         Main.gameCanvas.playMusic(2);
      } else if(musicFile.equals("5.mid")) {
         Main.gameCanvas.playMusic(3);
      }

      Main.gameCanvas.playInBackground(musicFile, "audio/midi");
      loadedEffect = -1;
      this.main.loadImage("1006");
      this.main.loadImage("1020");
      if(mode == 13 || mode == 1) {
         this.selectCharacter(0);
      }

      for(int slot = 0; slot < cardSlots.length; ++slot) {
         cardSlots[slot][3] = 240 - (5 - slot) * 28 - 50;
         cardSlots[slot][4] = 0;
      }

      this.requestRepaint();
      this.flushRepaints();
      // The buffer must exist before drawVisibleTiles, which draws nothing when there is no
      // buffer. The extra tile on each side holds the incoming row or column during a scroll.
      ImageCache.createOffscreen(viewWidth + tileSize, viewHeight + tileSize);
      this.drawVisibleTiles();
      if(!running) {
         running = true;
         new Thread(this).start();
      }

      ImageCache.setScreen(this.main, this);
      Main.gameCanvas.showLoading = false;
   }

   public void onKeyReleased(int key) {
   }

   /**
    * Handles a key press. A paused dialog is dismissed first, then story text consumes FIRE, then
    * soft keys open the game menu or back out of a mode, and finally the game action moves the
    * cursor or confirms in the current mode. Every path ends with a repaint that finishes before
    * returning.
    */
   public void onKey(int key) {
      if(paused) {
         paused = false;
         caption = "";
      } else if(main.storyIndex >= 0) {
         switch(canvas.getGameAction(key)) {
         case Canvas.FIRE:
            // When advanceStory returns true, the method returns at once without the final
            // repaint.
            if(main.advanceStory()) {
               return;
            }

            repaintNeeded = true;
            break;
         default:
            break;
         }
      } else if((mode == 1 || mode == 2 || mode == 13) && Math.abs(key) == Main.softKey1Code) {
         GameCanvas.cheatMenuOpen = true;
         Main.gameCanvas.paused = true;
         Main.gameCanvas.menuIndex = 0;
      } else if(mode == 14 && Math.abs(key) == Main.softKey2Code) {
         mode = 13;
         this.selectCharacter(0);
         this.drawVisibleTiles();
      } else if(mode == 15 && Math.abs(key) == Main.softKey2Code) {
         repaintNeeded = true;
         mode = 13;
      } else if(mode == 1 && Math.abs(key) == Main.softKey2Code) {
         repaintNeeded = true;
         mode = 13;
      } else if(mode == 2 && Math.abs(key) == Main.softKey2Code) {
         repaintNeeded = true;
         if(pendingMove) {
            // undo the planned path and give the moves back
            tileCol = characters[currentIndex][0];
            tileRow = characters[currentIndex][1];
            movesLeft += stepCount;
            stepCount = 0;
            pendingMove = false;
         } else {
            // Cancelling a chosen card moves it from x 30 back to its home slot.
            cardSlots[selectedSlot][3] = 240 - (5 - selectedSlot) * 28 - 50;
            mode = 1;
         }
      } else {
         int next;
         switch(canvas.getGameAction(key)) {
         case Canvas.UP:
            if(mode == 2) {
               // A path step is allowed only while moves remain, the next tile is inside the map
               // and its base layer value in tileExtras is positive. Each step is queued, costs
               // one move and moves the cursor one tile.
               if(movesLeft > 0 && tileRow > 0 && main.tileExtras[tileRow - 1][tileCol] > 0) {
                  pendingMove = true;
                  repaintNeeded = true;
                  stepQueue[stepCount] = 1;
                  ++stepCount;
                  --movesLeft;
                  --tileRow;
                  // When the cursor leaves the view, the camera and its shown position move
                  // together, so no scroll animation runs and the buffer is redrawn at once.
                  // pixelY grows by one tile so the current character stays on its map tile.
                  if(tileRow < cameraRow) {
                     --cameraRow;
                     --lastCameraRow;
                     pixelY += tileSize;
                     this.drawVisibleTiles();
                  }
               }
            } else if(mode == 13) {
               if(menuCursor == 2) {
                  menuCursor = 0;
               }

               if(menuCursor == 3) {
                  menuCursor = 1;
               }
            } else if(mode == 14) {
               if(tileRow > 0) {
                  --tileRow;
                  if(tileRow < cameraRow) {
                     --cameraRow;
                     --lastCameraRow;
                     pixelY += tileSize;
                     this.drawVisibleTiles();
                  }
               }
            } else if(mode == 15) {
               next = this.findNextActive(-1, pickedIndex);
               if(next != -1) {
                  pickedIndex = next;
               }
            }
            break;
         case Canvas.LEFT:
            if(mode == 1) {
               repaintNeeded = true;
               // Card choice wraps around, so 0 - 1 gives 4 and 4 + 1 gives 0.
               --selectedSlot;
               if(selectedSlot < 0) {
                  selectedSlot = 4;
               }
            } else if(mode == 2) {
               repaintNeeded = true;
               if(movesLeft > 0 && tileCol > 0 && main.tileExtras[tileRow][tileCol - 1] > 0) {
                  pendingMove = true;
                  stepQueue[stepCount] = 3;
                  ++stepCount;
                  --movesLeft;
                  --tileCol;
                  if(tileCol < cameraCol) {
                     pixelX += tileSize;
                     --cameraCol;
                     --lastCameraCol;
                     this.drawVisibleTiles();
                  }
               }
            } else if(mode == 13) {
               if(menuCursor == 1) {
                  menuCursor = 0;
               }

               if(menuCursor == 3) {
                  menuCursor = 2;
               }
            } else if(mode == 14) {
               if(tileCol > 0) {
                  --tileCol;
                  if(tileCol < cameraCol) {
                     pixelX += tileSize;
                     --cameraCol;
                     --lastCameraCol;
                     this.drawVisibleTiles();
                  }
               }
            } else if(mode == 15 && subPage == 1) {
               subPage = 0;
            }
            break;
         case Canvas.RIGHT:
            if(mode == 1) {
               repaintNeeded = true;
               ++selectedSlot;
               if(selectedSlot > 4) {
                  selectedSlot = 0;
               }
            } else if(mode == 2) {
               repaintNeeded = true;
               // Right and down also check the map's far edge. The scroll test compares with the
               // camera's last visible column, cameraCol + 10 - 1 with a 10-tile view.
               if(movesLeft > 0 && tileCol < main.tileIds[0].length - 1 && main.tileExtras[tileRow][tileCol + 1] > 0) {
                  pendingMove = true;
                  stepQueue[stepCount] = 4;
                  ++stepCount;
                  --movesLeft;
                  ++tileCol;
                  if(tileCol > viewWidth / tileSize + cameraCol - 1) {
                     pixelX -= tileSize;
                     ++cameraCol;
                     ++lastCameraCol;
                     this.drawVisibleTiles();
                  }
               }
            } else if(mode == 13) {
               if(menuCursor == 0) {
                  menuCursor = 1;
               }

               if(menuCursor == 2) {
                  menuCursor = 3;
               }
            } else if(mode == 14) {
               if(tileCol < main.tileIds[0].length - 1) {
                  ++tileCol;
                  if(tileCol > viewWidth / tileSize + cameraCol - 1) {
                     pixelX -= tileSize;
                     ++cameraCol;
                     ++lastCameraCol;
                     this.drawVisibleTiles();
                  }
               }
            } else if(mode == 15 && subPage == 0) {
               subPage = 1;
            }
            break;
         case Canvas.DOWN:
            if(mode == 2) {
               repaintNeeded = true;
               if(movesLeft > 0 && tileRow < main.tileIds.length - 1 && main.tileExtras[tileRow + 1][tileCol] > 0) {
                  pendingMove = true;
                  stepQueue[stepCount] = 2;
                  ++stepCount;
                  --movesLeft;
                  ++tileRow;
                  if(tileRow > cameraRow + viewHeight / tileSize - 1) {
                     pixelY -= tileSize;
                     ++cameraRow;
                     ++lastCameraRow;
                     this.drawVisibleTiles();
                  }
               }
            } else if(mode == 13) {
               if(menuCursor == 0) {
                  menuCursor = 2;
               } else if(menuCursor == 1) {
                  menuCursor = 3;
               }
            } else if(mode == 14) {
               if(tileRow < main.tileIds.length - 1) {
                  ++tileRow;
                  if(tileRow > cameraRow + viewHeight / tileSize - 1) {
                     pixelY -= tileSize;
                     ++cameraRow;
                     ++lastCameraRow;
                     this.drawVisibleTiles();
                  }
               }
            } else if(mode == 15) {
               next = this.findNextActive(1, pickedIndex);
               if(next != -1) {
                  pickedIndex = next;
               }
            }
            break;
         case Canvas.FIRE:
            // FIRE on a card starts mode 8, where run slides that card out and then opens path
            // planning with the card's move count.
            if(mode == 1) {
               repaintNeeded = true;
               mode = 8;
               pendingMove = false;
            } else if(mode == 2) {
               // Confirming a path uses up one Main.actionBonus charge and saves progress, whether
               // or not the move count was doubled.
               if(Main.actionBonus > 0) {
                  --Main.actionBonus;
                  this.main.saveProgress();
               }

               repaintNeeded = true;
               // The walk in mode 4 replays stepQueue from index 0. movesLeft is zeroed because
               // the path is now fixed.
               stepIndex = 0;
               movesLeft = 0;
               mode = 3;

               // the used card is removed and a new random one is dealt at the end
               for(int slot = selectedSlot; slot < 4; ++slot) {
                  cardSlots[slot][0] = cardSlots[slot + 1][0];
                  cardSlots[slot][1] = cardSlots[slot + 1][1];
                  cardSlots[slot][2] = cardSlots[slot + 1][2];
                  cardSlots[slot][3] = 240 - (5 - slot) * 28 - 50;
               }

               cardSlots[4][0] = Math.abs(this.random.nextInt()) % 7 + 1;
               cardSlots[4][1] = Math.abs(this.random.nextInt()) % 6;
               cardSlots[4][2] = Math.abs(this.random.nextInt()) % 7 + 1;
               cardSlots[4][3] = viewWidth;
               cardSlots[4][4] = 0;
            } else if(mode == 13) {
               // The menu cursor picks: 0 card choice, 1 hero status starting at row 1, 2 free
               // cursor, 3 the game canvas pause.
               if(menuCursor == 0) {
                  mode = 1;
               } else if(menuCursor == 2) {
                  mode = 14;
               } else if(menuCursor == 1) {
                  pickedIndex = 1;
                  mode = 15;
               } else if(menuCursor == 3) {
                  Main.gameCanvas.paused = true;
               }
            } else if(mode == 14) {
               mode = 13;
               this.selectCharacter(0);
               this.drawVisibleTiles();
            } else if(mode == 15) {
               repaintNeeded = true;
               mode = 13;
            }
            break;
         default:
            break;
         }
      }

      this.requestRepaint();
      this.flushRepaints();
   }

   /**
    * Returns the nearest row of main.heroData before (direction -1) or after (direction 1) the
    * from row whose column 14 is "1". It returns -1 when there is none or for any other direction.
    */
   public int findNextActive(int direction, int from) {
      if(direction == -1) {
         for(int index = from - 1; index >= 0; --index) {
            if(main.heroData[index][14].equals("1")) {
               return index;
            }
         }

         return -1;
      } else if(direction == 1) {
         for(int index = from + 1; index <= main.heroData.length - 1; ++index) {
            if(main.heroData[index][14].equals("1")) {
               return index;
            }
         }

         return -1;
      }

      return -1;
   }

   /**
    * Rebuilds the whole visible map in the off-screen buffer from the camera position. It draws
    * three layers per tile in order: tileExtras, tileFlags, then tileIds. A value above 0 draws
    * that sprite, and -1 in the first two layers fills the tile black. It does nothing when there
    * is no buffer.
    */
   public void drawVisibleTiles() {
      Graphics buffer = ImageCache.getOffscreenGraphics();
      if(buffer != null) {
         offsetX = 0;
         offsetY = 0;
         // center maps smaller than the view
         if(main.tileIds.length < viewHeight / tileSize) {
            // A map with fewer rows than the view is centred vertically: the shift binds after the
            // subtraction. With 6 rows, (240 - 6 * 24) / 2 = 48.
            offsetY = viewHeight - main.tileIds.length * tileSize >> 1;
         }

         if(main.tileIds[0].length < viewWidth / tileSize) {
            offsetX = viewWidth - main.tileIds[0].length * tileSize >> 1;
         }

         // The fill colour set here is also the black used for -1 tiles below.
         buffer.setColor(0, 0, 0);
         if(offsetX != 0 || offsetY != 0) {
            buffer.fillRect(0, 0, viewWidth, offsetY);
            buffer.fillRect(viewWidth - offsetX, offsetY, offsetX, viewHeight - offsetY << 1);
            buffer.fillRect(0, viewHeight - offsetY, viewWidth, offsetY);
            buffer.fillRect(0, offsetY, offsetX, viewHeight - offsetY << 1);
         }

         int x = offsetX;
         int y = offsetY;

         // Both bounds stop at the map edge and the view edge, so maps smaller than the view draw
         // just their own tiles.
         for(int row = cameraRow; row < main.tileIds.length && row < cameraRow + viewHeight / tileSize; ++row) {
            for(int col = cameraCol; col < main.tileIds[row].length && col < cameraCol + viewWidth / tileSize; ++col) {
               if(main.tileExtras[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileExtras[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileExtras[row][col] == -1) {
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileFlags[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileFlags[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileFlags[row][col] == -1) {
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileIds[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileIds[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               }

               x += tileSize;
            }

            y += tileSize;
            x = offsetX;
         }
      }

   }

   /**
    * Copies the buffered view to the screen with the current scroll shift, then draws the incoming
    * edge strip. The strip is cut so that only the part already moved into view shows. Example
    * when scrolling right: edgeX goes 240 to 237, edgeRight 261, so width = 24 - 21 = 3 pixels.
    */
   public void drawScene(Graphics g) {
      ImageCache.drawOffscreen(g, scrollX, scrollY, 0, 0, viewWidth, viewHeight);
      int edgeRight = edgeX + edgeWidth;
      int edgeBottom = edgeY + edgeHeight;
      int width = edgeRight > viewWidth?tileSize - (edgeRight - viewWidth):edgeWidth;
      int height = edgeBottom > viewHeight?tileSize - (edgeBottom - viewHeight):edgeHeight;
      ImageCache.drawOffscreen(g, scrollX + bgOffsetX, scrollY + bgOffsetY, edgeX, edgeY, width, height);
      // During the shake the buffer is shifted by scrollX. The strip it uncovers is painted black,
      // on the left when scrollX is positive and on the right otherwise.
      if(mode == 10) {
         if(scrollX > 0) {
            g.setClip(0, 0, scrollX, 320);
         } else {
            g.setClip(240 + scrollX, 0, -1 * scrollX, 320);
         }

         g.setColor(0, 0, 0);
         g.fillRect(0, 0, 240, 320);
         g.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Advances a one-tile camera step by 3 pixels. Call it only while cameraCol or cameraRow is
    * exactly one tile from the shown position. The first call renders the incoming row or column
    * into the spare buffer area. After 8 calls (24 / 3) the buffer contents are shifted one tile,
    * the strip is copied into place and the shown camera catches up. Rows are checked before
    * columns, so only one axis moves per step.
    */
   public void drawScrollEdge() {
      Graphics buffer = ImageCache.getOffscreenGraphics();
      if(scrollX == 0 && scrollY == 0) {
         // a scroll step starts: render the incoming row or column below/right of the view
         if(cameraRow < lastCameraRow) {
            int row = cameraRow;
            int y = viewHeight + offsetY;

            for(int col = cameraCol; col < main.tileIds[0].length && col < cameraCol + viewWidth / tileSize; ++col) {
               int x = (col - cameraCol) * tileSize + offsetX;
               if(main.tileExtras[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileExtras[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileExtras[row][col] == -1) {
                  buffer.setColor(0, 0, 0);
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileFlags[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileFlags[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileFlags[row][col] == -1) {
                  buffer.setColor(0, 0, 0);
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileIds[row][col] != 0) {
                  ImageCache.drawSprite(buffer, main.tileIds[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               }
            }

            bgOffsetX = 0;
            bgOffsetY = -1 * viewHeight - tileSize;
            edgeX = 0;
            edgeY = -1 * tileSize;
            edgeWidth = viewWidth;
            edgeHeight = tileSize;
         } else if(cameraRow > lastCameraRow) {
            int row = cameraRow + viewHeight / tileSize - 1;
            int y = viewHeight + offsetY;

            for(int col = cameraCol; col < main.tileIds[0].length && col < cameraCol + viewWidth / tileSize; ++col) {
               int x = (col - cameraCol) * tileSize + offsetX;
               if(main.tileExtras[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileExtras[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileExtras[row][col] == -1) {
                  buffer.setColor(0, 0, 0);
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileFlags[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileFlags[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileFlags[row][col] == -1) {
                  buffer.setColor(0, 0, 0);
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileIds[row][col] != 0) {
                  ImageCache.drawSprite(buffer, main.tileIds[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               }
            }

            bgOffsetX = 0;
            bgOffsetY = 0;
            edgeX = 0;
            edgeY = viewHeight;
            edgeWidth = viewWidth;
            edgeHeight = tileSize;
         } else if(cameraCol > lastCameraCol) {
            int col = cameraCol + viewWidth / tileSize - 1;
            int x = viewWidth + offsetX;

            for(int row = cameraRow; row < main.tileIds.length && row < cameraRow + viewHeight / tileSize; ++row) {
               int y = (row - cameraRow) * tileSize + offsetY;
               if(main.tileExtras[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileExtras[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileExtras[row][col] == -1) {
                  buffer.setColor(0, 0, 0);
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileFlags[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileFlags[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileFlags[row][col] == -1) {
                  buffer.setColor(0, 0, 0);
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileIds[row][col] != 0) {
                  ImageCache.drawSprite(buffer, main.tileIds[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               }
            }

            bgOffsetX = 0;
            bgOffsetY = 0;
            edgeX = viewWidth;
            edgeY = 0;
            edgeWidth = tileSize;
            edgeHeight = viewHeight;
         } else if(cameraCol < lastCameraCol) {
            int col = cameraCol;
            int x = viewWidth + offsetX;

            for(int row = cameraRow; row < main.tileIds.length && row < cameraRow + viewHeight / tileSize; ++row) {
               int y = (row - cameraRow) * tileSize + offsetY;
               if(main.tileExtras[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileExtras[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileExtras[row][col] == -1) {
                  buffer.setColor(0, 0, 0);
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileFlags[row][col] > 0) {
                  ImageCache.drawSprite(buffer, main.tileFlags[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               } else if(main.tileFlags[row][col] == -1) {
                  buffer.setColor(0, 0, 0);
                  buffer.fillRect(x, y, tileSize, tileSize);
               }

               if(main.tileIds[row][col] != 0) {
                  ImageCache.drawSprite(buffer, main.tileIds[row][col], -2, x, y, Graphics.TOP | Graphics.LEFT, false);
               }
            }

            bgOffsetX = -1 * viewWidth - tileSize;
            bgOffsetY = 0;
            edgeX = -1 * tileSize;
            edgeY = 0;
            edgeWidth = tileSize;
            edgeHeight = viewHeight;
         }
      }

      // Every call moves the map, the edge strip and the live drifting sprites 3 pixels the same
      // way, so the sprites stay fixed against the map.
      if(cameraRow < lastCameraRow) {
         scrollY += 3;
         edgeY += 3;
         if(enemies != null) {
            for(int index = 0; index < enemies.length; ++index) {
               if(enemies[index][2] != -1) {
                  enemies[index][1] += 3;
               }
            }
         }
      } else if(cameraRow > lastCameraRow) {
         scrollY -= 3;
         edgeY -= 3;
         if(enemies != null) {
            for(int index = 0; index < enemies.length; ++index) {
               if(enemies[index][2] != -1) {
                  enemies[index][1] -= 3;
               }
            }
         }
      } else if(cameraCol > lastCameraCol) {
         scrollX -= 3;
         edgeX -= 3;
         if(enemies != null) {
            for(int index = 0; index < enemies.length; ++index) {
               if(enemies[index][2] != -1) {
                  enemies[index][0] -= 3;
               }
            }
         }
      } else if(cameraCol < lastCameraCol) {
         scrollX += 3;
         edgeX += 3;
         if(enemies != null) {
            for(int index = 0; index < enemies.length; ++index) {
               if(enemies[index][2] != -1) {
                  enemies[index][0] += 3;
               }
            }
         }
      }

      // a whole tile has scrolled: shift the buffer and finish the step
      if(scrollX % tileSize == 0 && scrollY % tileSize == 0) {
         if(cameraRow < lastCameraRow) {
            buffer.copyArea(0, 0, viewWidth, viewHeight - tileSize, 0, tileSize, Graphics.TOP | Graphics.LEFT);
            buffer.copyArea(0, viewHeight, viewWidth, tileSize, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else if(cameraRow > lastCameraRow) {
            buffer.copyArea(0, tileSize, viewWidth, viewHeight, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else if(cameraCol > lastCameraCol) {
            buffer.copyArea(tileSize, 0, viewWidth, viewHeight, 0, 0, Graphics.TOP | Graphics.LEFT);
         } else if(cameraCol < lastCameraCol) {
            buffer.copyArea(0, 0, viewWidth - tileSize, viewHeight, tileSize, 0, Graphics.TOP | Graphics.LEFT);
            buffer.copyArea(viewWidth, 0, tileSize, viewHeight, 0, 0, Graphics.TOP | Graphics.LEFT);
         }

         lastCameraCol = cameraCol;
         lastCameraRow = cameraRow;
         scrollX = 0;
         scrollY = 0;
      }

   }

   /**
    * The update loop. It waits until the canvas exists and then, whenever 40 ms have passed and
    * the game canvas is not paused, runs one tick. Each tick updates the drifting sprites and
    * animation counters, then the current mode's step, then repaints if anything changed. Between
    * ticks it collects garbage and yields. Any exception ends the loop.
    */
   public void run() {
      try {
         while(canvas == null) {
            Thread.yield();
         }

         long lastTick = System.currentTimeMillis();

         while(running) {
            if(System.currentTimeMillis() - lastTick >= 40L && !Main.gameCanvas.paused) {
               // During a screen transition or loading, lastTick is not updated, so the loop
               // repaints on every pass until that ends.
               if(Main.gameCanvas.transitionType < 0 && !Main.gameCanvas.showLoading) {
                  if(ImageCache.fadeLevel >= 0) {
                     repaintNeeded = true;
                     dirty = true;
                  }

                  lastTick = System.currentTimeMillis();
                  if(mode == -1) {
                     Thread.yield();
                  }

                  // Every sixth tick (about 240 ms) is a slow tick. It advances idleTicks through
                  // a 12-step cycle, toggles animFrame between 0 and 1, and may refill free sprite
                  // slots.
                  ++slowTick;
                  if(slowTick > 5) {
                     ++this.idleTicks;
                     if(this.idleTicks == 10) {
                        repaintNeeded = true;
                     }

                     if(this.idleTicks == 12) {
                        repaintNeeded = true;
                        this.idleTicks = 0;
                     }

                     if(enemies != null) {
                        for(int index = 0; index < enemies.length; ++index) {
                           if(enemies[index][2] == -1 || enemies[index][0] < -53) {
                              // A free or off-screen slot is refilled with a chance of 1 in 4 per
                              // slow tick. It starts at the right edge at a random height, with a
                              // sprite chosen by column 7 of the current stage's row in
                              // stageTable: 1040..1042 for 0 and 1044..1045 for 1. Any other value
                              // leaves the slot unchanged.
                              if(Math.abs(this.random.nextInt() % 4) == 1) {
                                 enemies[index][0] = viewWidth;
                                 enemies[index][1] = Math.abs(this.random.nextInt() % (viewHeight - 30));
                                 if(main.stageTable[main.currentStage][7] == 0) {
                                    enemies[index][2] = Math.abs(this.random.nextInt() % 3) + 1040;
                                 } else if(main.stageTable[main.currentStage][7] == 1) {
                                    enemies[index][2] = Math.abs(this.random.nextInt() % 2) + 1044;
                                 }
                              } else {
                                 enemies[index][2] = -1;
                              }
                           }
                        }
                     }

                     slowTick = 0;
                     ++animFrame;
                     if(animFrame > 1) {
                        animFrame = 0;
                     }

                     repaintNeeded = true;
                     dirty = true;
                  }

                  // Live sprites drift left 1 pixel per tick, about 25 pixels a second.
                  if(enemies != null) {
                     for(int index = 0; index < enemies.length; ++index) {
                        if(enemies[index][2] != -1) {
                           --enemies[index][0];
                           repaintNeeded = true;
                           dirty = true;
                        }
                     }
                  }

                  if(main.storyIndex < 0 && !paused) {
                     switch(mode) {
                     // Mode 3: slides the first card that is right of its home left by 15 pixels
                     // per tick, clamped at home. Only one card moves per tick. Example: a new
                     // card at 240 reaches home 162 after 6 ticks (240, 225, ... 165, then
                     // clamped).
                     case 3: {
                        repaintNeeded = true;
                        boolean settled = true;

                        // slide the cards back to their home positions one at a time
                        for(int slot = 0; slot < 5; ++slot) {
                           if(cardSlots[slot][3] > 240 - (5 - slot) * 28 - 50) {
                              settled = false;
                              cardSlots[slot][3] -= 15;
                              if(cardSlots[slot][3] < 240 - (5 - slot) * 28 - 50) {
                                 cardSlots[slot][3] = 240 - (5 - slot) * 28 - 50;
                              }

                              dirty = true;
                              break;
                           }
                        }

                        // When the cards are settled, walking starts, unless Main.busy is set,
                        // which returns to card choice instead and clears the flag.
                        if(settled) {
                           mode = 4;
                           waitingTurn = true;
                           if(Main.busy) {
                              mode = 1;
                              Main.busy = false;
                           }
                        }

                        dirty = true;
                        break;
                     }
                     case 4: {
                        // The destination is measured from the shown camera. While a scroll step
                        // is running, the character therefore keeps its screen spot, and the map
                        // moves under it.
                        int destX = (targetCol - lastCameraCol) * tileSize;
                        int destY = (targetRow - lastCameraRow) * tileSize;
                        if(pixelX == destX && pixelY == destY) {
                           // Takes the next queued step: it sets the facing (3 up, 0 down, 1 left,
                           // 2 right), moves the target one tile, and shifts the camera when the
                           // character would pass the middle of the view without the view passing
                           // the map edge. Example with 30 columns and camera 0: moving right to
                           // column 5 gives 10 + 0 - 5 <= 5, so the camera moves to 1.
                           if(stepIndex < stepCount) {
                              int halfRows = viewHeight / tileSize / 2;
                              int halfCols = viewWidth / tileSize / 2;
                              if(stepQueue[stepIndex] == 1) {
                                 characters[currentIndex][5] = 3;
                                 --targetRow;
                                 if(targetRow - halfRows >= 0 && targetRow - cameraRow < halfRows) {
                                    lastCameraRow = cameraRow;
                                    --cameraRow;
                                 }
                              } else if(stepQueue[stepIndex] == 2) {
                                 characters[currentIndex][5] = 0;
                                 ++targetRow;
                                 if(targetRow + halfRows <= main.tileIds.length && viewHeight / tileSize + cameraRow - targetRow < halfRows) {
                                    lastCameraRow = cameraRow;
                                    ++cameraRow;
                                 }
                              } else if(stepQueue[stepIndex] == 3) {
                                 characters[currentIndex][5] = 1;
                                 --targetCol;
                                 if(targetCol - halfCols >= 0 && targetCol - cameraCol < halfCols) {
                                    lastCameraCol = cameraCol;
                                    --cameraCol;
                                 }
                              } else if(stepQueue[stepIndex] == 4) {
                                 characters[currentIndex][5] = 2;
                                 ++targetCol;
                                 if(targetCol + halfCols < main.tileIds[0].length && viewWidth / tileSize + cameraCol - targetCol <= halfCols) {
                                    lastCameraCol = cameraCol;
                                    ++cameraCol;
                                 }
                              }

                              ++stepIndex;
                           } else if(currentIndex == 0 && main.triggerEventAt(targetCol, targetRow)) {
                              characters[currentIndex][0] = targetCol;
                              characters[currentIndex][1] = targetRow;
                              pixelX = (targetCol - cameraCol) * tileSize;
                              pixelY = (targetRow - cameraRow) * tileSize;
                              tileCol = targetCol;
                              tileRow = targetRow;
                              message = "";
                              if(mode != 12 && mode != 11) {
                                 mode = 6;
                              }
                           } else {
                              characters[currentIndex][0] = targetCol;
                              characters[currentIndex][1] = targetRow;
                              // A player-controlled character that lands on a tile gets an
                              // encounter check. A stored Main.moveBonus charge guarantees no
                              // enemy. Otherwise, when main.randomPool is not empty, the chance of
                              // an enemy is 5 in 10. Computer-moved characters just pass the turn.
                              if(characters[currentIndex][2] == 1) {
                                 if(Main.moveBonus > 0) {
                                    --Main.moveBonus;
                                    this.main.saveProgress();
                                    enemyFound = false;
                                    message = "周围异常安静！";
                                    charIndex = 0;
                                 } else if(!main.randomPool.equals("") && Math.abs(this.random.nextInt()) % 10 < 5) {
                                    enemyFound = true;
                                    message = "发现敌人！";
                                    charIndex = 0;
                                 } else {
                                    enemyFound = false;
                                    message = "没有异常！";
                                    charIndex = 0;
                                 }

                                 elapsedTicks = 0;

                                 // every active hero recovers a fifth of both maximum values
                                 for(int hero = 0; hero < main.heroData.length; ++hero) {
                                    if(main.heroData[hero][14].equals("1")) {
                                       int hp = Integer.parseInt(main.heroData[hero][8]);
                                       int maxHp = Integer.parseInt(main.heroData[hero][9]);
                                       // Recovery is 20 percent of the maximum, using integer
                                       // division and capped at the maximum. Example: 30 of 100
                                       // becomes 50, and 95 of 100 becomes 100 rather than 115.
                                       int healedHp = hp + maxHp * 2 / 10;
                                       int newHp = healedHp > maxHp?maxHp:healedHp;
                                       int mp = Integer.parseInt(main.heroData[hero][10]);
                                       int maxMp = Integer.parseInt(main.heroData[hero][11]);
                                       int healedMp = mp + maxMp * 2 / 10;
                                       int newMp = healedMp > maxMp?maxMp:healedMp;
                                       main.heroData[hero][8] = "" + newHp;
                                       main.heroData[hero][10] = "" + newMp;
                                    }
                                 }

                                 repaintNeeded = true;
                                 mode = 5;
                              } else {
                                 message = "";
                                 mode = 6;
                              }
                           }
                        } else if(lastCameraCol == cameraCol && lastCameraRow == cameraRow) {
                           if(pixelX > destX) {
                              pixelX -= 3;
                           } else if(pixelX < destX) {
                              pixelX += 3;
                           } else if(pixelY > destY) {
                              pixelY -= 3;
                           } else if(pixelY < destY) {
                              pixelY += 3;
                           }
                        } else {
                           this.drawScrollEdge();
                        }

                        dirty = true;
                        break;
                     }
                     // Mode 5 reveals one more message character per tick. After the last one it
                     // goes to the battle start if an enemy was found, otherwise to the next turn.
                     case 5:
                        ++elapsedTicks;
                        ++charIndex;
                        if(charIndex >= message.length()) {
                           charIndex = message.length() - 1;
                           if(enemyFound) {
                              repaintNeeded = true;
                              mode = 7;
                           } else {
                              repaintNeeded = true;
                              mode = 6;
                           }
                        }

                        dirty = true;
                        break;
                     // Mode 6 waits 10 ticks and then hands the turn to the next character in
                     // cyclic order, skipping those with [2] == 2 or [4] == 3. A computer-moved
                     // character with a non-zero movement type gets a random path of 1..7 steps
                     // and starts walking. Type 0 keeps mode 6, so the turn passes again after
                     // another 10 ticks. A player character returns to card choice.
                     case 6:
                        ++frameDelay;
                        if(frameDelay >= 10) {
                           frameDelay = 0;
                           int next = currentIndex + 1;
                           if(next >= characters.length) {
                              next = 0;
                           }

                           while(characters[next][2] == 2 || characters[next][4] == 3) {
                              ++next;
                              if(next >= characters.length) {
                                 next = 0;
                              }
                           }

                           this.selectCharacter(next);
                           this.drawVisibleTiles();
                           if(characters[next][2] == 0) {
                              if(characters[next][3] != 0) {
                                 stepCount = Math.abs(this.random.nextInt()) % 7 + 1;
                                 stepIndex = 0;
                                 int col = targetCol;
                                 int row = targetRow;

                                 // The path is planned tile by tile from the character's own
                                 // position, so each step is checked against the tile reached by
                                 // the steps before it.
                                 for(int step = 0; step < stepCount; ++step) {
                                    boolean blocked = true;

                                    // pick random directions until one leads onto walkable ground
                                    while(blocked) {
                                       // A new random choice is drawn until the chosen direction
                                       // leads to an in-map tile with a positive base layer value.
                                       int[] choices = this.buildStepList(characters[next][3], col, row, characters[0][0], characters[0][1]);
                                       stepQueue[step] = choices[Math.abs(this.random.nextInt()) % 20];
                                       if(stepQueue[step] == 1) {
                                          if(row - 1 >= 0 && main.tileExtras[row - 1][col] > 0) {
                                             blocked = false;
                                             --row;
                                          }
                                          continue;
                                       }

                                       if(stepQueue[step] == 2) {
                                          if(row + 1 < main.tileIds.length && main.tileExtras[row + 1][col] > 0) {
                                             blocked = false;
                                             ++row;
                                          }
                                          continue;
                                       }

                                       if(stepQueue[step] == 3) {
                                          if(col - 1 >= 0 && main.tileExtras[row][col - 1] > 0) {
                                             blocked = false;
                                             --col;
                                          }
                                          continue;
                                       }

                                       if(stepQueue[step] == 4 && col + 1 < main.tileIds[0].length && main.tileExtras[row][col + 1] > 0) {
                                          blocked = false;
                                          ++col;
                                       }
                                    }

                                    // Movement type 1 ends its path on the step that reaches
                                    // character 0's tile.
                                    if(characters[next][3] == 1 && col == characters[0][0] && row == characters[0][1]) {
                                       stepCount = step + 1;
                                       break;
                                    }
                                 }

                                 repaintNeeded = true;
                                 mode = 4;
                              }
                           } else {
                              repaintNeeded = true;
                              mode = 1;
                           }
                        }
                        break;
                     // Mode 7: after 2 ticks the map stops its loop, clears Main.mapView and
                     // starts a new battle screen with a fresh formation.
                     case 7:
                        ++frameDelay;
                        if(frameDelay >= 2) {
                           running = false;
                           Main.mapView = null;
                           frameDelay = 0;
                           Main.battleScene = new BattleScreen(this.main);
                           this.main.setupFormation(-1);
                           Main.battleScene.startBattle();
                        }
                        break;
                     // Mode 8 slides the selected card left by (slot + 1) * 12 pixels per tick
                     // until it reaches x 30. It then opens path planning with the card's top
                     // value as moves, doubled while Main.actionBonus is positive. Example for
                     // slot 0: 50, 38, 26, clamped to 30.
                     case 8:
                        if(cardSlots[selectedSlot][3] > 20) {
                           repaintNeeded = true;
                           cardSlots[selectedSlot][3] -= (selectedSlot + 1) * 60 / 5;
                           if(cardSlots[selectedSlot][3] <= 30) {
                              cardSlots[selectedSlot][3] = 30;
                              mode = 2;
                              stepCount = 0;
                              movesLeft = cardSlots[selectedSlot][0];
                              if(Main.actionBonus > 0) {
                                 movesLeft *= 2;
                              }
                           }

                           dirty = true;
                        }
                        break;
                     // Mode 9 pans the camera one tile at a time toward goalCol and goalRow.
                     // Panning ends when the goal is reached or the next tile would put the view
                     // outside the map, and main is then told to continue with process 1.
                     case 9: {
                        int nextCol = goalCol > lastCameraCol?lastCameraCol + 1:(goalCol < lastCameraCol?lastCameraCol - 1:lastCameraCol);
                        int nextRow = goalRow > lastCameraRow?lastCameraRow + 1:(goalRow < lastCameraRow?lastCameraRow - 1:lastCameraRow);
                        if(lastCameraCol == goalCol && lastCameraRow == goalRow || nextCol < 0 || nextRow < 0 || nextCol > main.tileIds[0].length - viewWidth / tileSize || nextRow > main.tileIds.length - viewHeight / tileSize) {
                           mode = 1;
                           this.main.runNextProcess(1, -1);
                           break;
                        }

                        dirty = true;
                        // A new tile of movement starts only when the previous step has finished,
                        // so camera and shown camera are never more than one tile apart, as
                        // drawScrollEdge needs.
                        if(lastCameraCol == cameraCol && goalCol != cameraCol) {
                           if(goalCol - cameraCol > 0) {
                              ++cameraCol;
                           } else {
                              --cameraCol;
                           }
                        }

                        if(lastCameraRow == cameraRow && goalRow != cameraRow) {
                           if(goalRow - cameraRow > 0) {
                              ++cameraRow;
                           } else {
                              --cameraRow;
                           }
                        }

                        // Synchronized on this, the same monitor requestRepaint uses, so a repaint
                        // request does not interleave with this buffer update.
                        synchronized(this) {
                           this.drawScrollEdge();
                        }
                        break;
                     }
                     // During the shake, scrollX flips between 4 and -4 each tick for 20 ticks,
                     // with live sprites moved along. It then resets and tells main to continue
                     // with process 2.
                     case 10:
                        // screen shake
                        ++waitFrames;
                        if(waitFrames < 20) {
                           if(scrollX > 0) {
                              scrollX = -4;
                              if(enemies != null) {
                                 for(int index = 0; index < enemies.length; ++index) {
                                    if(enemies[index][2] != -1) {
                                       enemies[index][0] -= 4;
                                    }
                                 }
                              }
                           } else {
                              scrollX = 4;
                              if(enemies != null) {
                                 for(int index = 0; index < enemies.length; ++index) {
                                    if(enemies[index][2] != -1) {
                                       enemies[index][0] += 4;
                                    }
                                 }
                              }
                           }
                        } else {
                           scrollX = 0;
                           waitFrames = 0;
                           mode = 1;
                           this.main.runNextProcess(2, -1);
                        }

                        dirty = true;
                        break;
                     // Mode 11 moves the current character's pixel position 3 pixels per tick in
                     // the ordered direction. Each time it lands on a multiple of tileSize, it
                     // updates the moved character's grid cell and counts down one tile. The sign
                     // of the divisor does not change the result of Java's remainder, so %
                     // -tileSize tests the same thing as % tileSize.
                     case 11:
                        if(moveOrder[2] > 0) {
                           dirty = true;
                           if(moveOrder[1] == 0) {
                              pixelY += 3;
                              if(pixelY % tileSize == 0) {
                                 --moveOrder[2];
                                 ++characters[moveOrder[0]][1];
                              }
                           } else if(moveOrder[1] == 1) {
                              pixelX -= 3;
                              if(pixelX % -tileSize == 0) {
                                 --moveOrder[2];
                                 --characters[moveOrder[0]][0];
                              }
                           } else if(moveOrder[1] == 2) {
                              pixelX += 3;
                              if(pixelX % tileSize == 0) {
                                 --moveOrder[2];
                                 ++characters[moveOrder[0]][0];
                              }
                           } else if(moveOrder[1] == 3) {
                              pixelY -= 3;
                              if(pixelY % -tileSize == 0) {
                                 --moveOrder[2];
                                 --characters[moveOrder[0]][1];
                              }
                           }
                        } else {
                           mode = 1;
                           if(currentIndex != 0) {
                              currentIndex = 0;
                              pixelX = (characters[0][0] - cameraCol) * tileSize;
                              pixelY = (characters[0][1] - cameraRow) * tileSize;
                           }

                           tileCol = characters[0][0];
                           targetCol = tileCol;
                           tileRow = characters[0][1];
                           targetRow = tileRow;
                           this.main.runNextProcess(7, -1);
                        }
                        break;
                     // Mode 12 waits until timerLimit milliseconds have passed since timerStart,
                     // then sets mode -1 and tells main to continue with process 8.
                     case 12:
                        if(System.currentTimeMillis() - timerStart > timerLimit) {
                           mode = -1;
                           this.main.runNextProcess(8, -1);
                        }

                        dirty = true;
                        break;
                     default:
                        break;
                     }
                  } else {
                     // While story text or a paused dialog is shown, ImageCache.charTick is raised
                     // at most every 50 ms and a repaint is requested every tick.
                     if(lastTick - lastFrameMs > 50L) {
                        ImageCache.charTick = true;
                        lastFrameMs = lastTick;
                     }

                     dirty = true;
                  }

                  if(dirty) {
                     this.requestRepaint();
                     this.flushRepaints();
                     dirty = false;
                  }
                  continue;
               }

               this.requestRepaint();
               this.flushRepaints();
               continue;
            }

            this.collectGarbage();
            Thread.yield();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Builds a table of 20 direction codes (1 up, 2 down, 3 left, 4 right) from which mode 6 picks
    * one at random with index % 20. For movement type 3 each direction appears 5 times, so all
    * four are equally likely.
    */
   public int[] buildStepList(int moveType, int col, int row, int playerCol, int playerRow) {
      int[] choices = new int[20];
      if(moveType == 3) {
         // all four directions, equally likely
         for(int direction = 0; direction < 4; ++direction) {
            for(int repeat = 0; repeat < 5; ++repeat) {
               choices[direction * 5 + repeat] = direction + 1;
            }
         }

         return choices;
      }

      return choices;
   }

   /**
    * Asks the canvas for a repaint, holding this object's monitor while doing so. It does nothing
    * before the canvas is set.
    */
   public void requestRepaint() {
      if(this.canvas != null) {
         synchronized(this) {
            this.canvas.repaint();
         }
      }

   }

   /**
    * Blocks until pending repaints have been painted. Calling it after requestRepaint makes a
    * frame finish before the caller goes on.
    */
   public void flushRepaints() {
      if(this.canvas != null) {
         this.canvas.serviceRepaints();
      }

   }
}
