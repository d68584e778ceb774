/*
 * Runs a turn-based card battle between the hero rows (column 7 is 0) and the enemy rows (column 7
 * is 1) of the units table. startBattle loads images and starts a worker thread. Its run loop
 * advances a numbered state machine every 40 ms, onKey walks the player through card, skill and
 * target choice, and render paints whatever the current state shows. Each round, heroes and then
 * enemies get plans written into turnQueue and unitRecords, and the queue is sorted by card value.
 * State 8 then plays it back one row at a time through the animation, shake, damage and death
 * states. The thread, the key handler and the painter all share the units, turnQueue, state and
 * timer fields and the static MapCanvas.cardSlots hand.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * This object is both the screen and the body of its animation thread. The static running flag,
 * not the instance, decides whether startBattle starts a new thread.
 */
public class BattleScreen extends Screen implements Runnable {
    /**
     * Gives access to the hero, enemy and skill tables, image loading and the sprite frame sets.
     * The constructor keeps null if it is passed null.
     */
    public Main mainApp = null;
    /**
     * This flag is static, so it is shared by every instance. Clearing it ends the loop in run,
     * and startBattle only starts a thread while it is false.
     */
    public static boolean running;
    /**
     * When set, startBattle skips loading the card and panel images and state 1 goes straight to
     * playback in state 8. State 8 steps through the queue, then clears this flag and returns to
     * the map.
     */
    public boolean finalStage=false;
    /*
单位信息
0 图片序号
1 X坐标
2 Y坐标
3 hero下标
4 Y偏移
5 Y偏移间隔
6 Y偏移控制
7 左右阵营
8 宽
9 高
10 状态
11 战斗扣血
12 剩余血
13 总血量
14 剩余法力
15 总法力
*/
    public int[][] units ={
        {400, 146, 88+18, 0, 1, -2, 9, 0, 24, 59, 0,0, 100, 100, 30, 30},
        {401, 171, 106+18, 1, 0, 1, 2, 0, 23, 55, 0,0, 90, 90,50,50},
        {402, 156, 141+18, 2, 1, -1, 5, 0, 20, 60, 0,0, 80, 80,60,60},
        {403, 88, 70+18, 0, 1, -2, 8, 1, 55, 32, 0,0, 100, 100,100,100},
        {404, 52, 110+18, 1, 0, 1, 13, 1, 68, 45, 0,0,100, 100,100,100},
        {403, 95, 138+18,0, 1, -1, 1, 1, 55, 32, 0,0, 100, 100,100,100}
    };
    /**
     * Image id of the backdrop. It is static, so a value set on the class applies to the next
     * battle. Defeat tints it together with image 1008.
     */
    public static int backgroundId=1019;
    /**
     * The animation being played, as a list of frames, each a list of parts. drawFrames reads each
     * part as frame number, x offset and y offset, and takes the image id from the fourth entry of
     * the first part of frame 0.
     */
    public byte[][][] currentFrames;
    /**
     * Index into currentFrames. States 10 and 14 advance it and reset it to 0 when it runs past
     * the end.
     */
    public int frameIndex=0;
    public int x=1;
    public int spareCount=1;
    /**
     * Battle phase code read by run, onKey and render. 1: units slide in. 2: the command panel
     * rises. 13: cards slide into place. 3: pick a card. 4: the card moves aside. 5: pick a skill.
     * 6: pick a target. 7: the panel slides away. 8: play the next queued action. 10: action
     * animation. 11: target shake. 12: apply damage. 14: death animation. 15: defeat. 16: victory
     * messages. run does no work while it is -1.
     */
    public int state;
    /**
     * offsetY starts at 92 and pushes units sideways during the opening. panelOffset starts at 100
     * and pushes the bottom panel down and the top panel up. Both shrink to 0 as things arrive.
     * slideSpeed is the per-tick step of whichever slide is running.
     */
    public int offsetY,panelOffset,slideSpeed=15;
    /**
     * Index (0 to 4) of the MapCanvas.cardSlots card that is highlighted or in play.
     */
    public int selectedSlot=0;
    /**
     * activeUnit is the units row being planned or acting. targetUnit is the row aimed at, or -1
     * for a whole side. skillIndex is a position in the hero's skill list while planning, but a
     * skill id during playback, with -1 meaning a plain attack. stepCounter is the next turnQueue
     * row for state 8. phaseTimer counts ticks spent in the current timed state.
     */
    public int activeUnit=0,targetUnit=0,skillIndex,stepCounter=0,phaseTimer=0;
    /**
     * Victory lines built in state 8 and shown two at a time in state 16. messageCount says how
     * many of them are filled.
     */
    public String[] messages;
    public int messageCount;
    /**
     * One row per planned action. Columns: hand slot (a random type for enemies), the card's
     * column 0 value, its column 2 value, acting unit, target unit or -1, and skill id or -1.
     * Planning writes the row at the unit's own index. The sort then reorders whole rows, so
     * during playback a row's position says nothing about its unit and column 3 names the actor.
     */
    public int[][] turnQueue={
        {-1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1},
        {-1, -1, -1, -1, -1, -1}
    };
    /**
     * One row per unit, kept in unit order so it survives the queue sort. Columns: card type, card
     * column 0 value and card column 2 value of that unit's last plan. Damage reads the attacker's
     * column 1 and the target's column 2. Heals read the healer's column 2.
     */
    public int[][] unitRecords={
        {-1, -1, -1},
        {-1, -1, -1},
        {-1, -1, -1},
        {-1, -1, -1},
        {-1, -1, -1},
        {-1, -1, -1}
    };
    /**
     * These are shared by the skill list (first visible row, row count, rows on screen) and by the
     * victory pager, where scrollOffset is the first message line shown.
     */
    public int scrollOffset,itemCount,visibleRows=2;
    /**
     * True from the panel rise in state 2 until the panel leaves in state 7. It gates the pause
     * key, the active-unit marker and the command panels.
     */
    public boolean inBattle=false;
    /**
     * Position of the acting unit before it steps forward in state 8. State 12 puts the unit back
     * there.
     */
    public int savedX,savedY;
    /**
     * Defeat fade amount. It rises by 9 on each of nine ticks, reaching 81, and render uses it to
     * darken the HP bar colours.
     */
    public int fadeLevel=0;
    /**
     * Asks render for one unclipped frame, and render clears it after use. Without it render only
     * repaints the band from y 120 to 236.
     */
    public boolean needsRedraw=false;
    /**
     * Makes render draw the top panel with the active hero's stats. It is set whenever activeUnit
     * changes and by the idle counter.
     */
    public boolean needsRefresh=false;

    /**
     * Ticks of delay before states 10 and 14 begin stepping frames. Render also shows the effect
     * and death frames only from this tick on.
     */
    public int ticksPerFrame=2;
    /**
     * Paint order of the units rows, alternating enemy and hero rows. Where sprites overlap, a
     * later row covers an earlier one.
     */
    public int[] drawOrder={3,0,4,1,5,2};
    /**
     * Time of the last refused skill for lack of mana. Render shows the warning while less than
     * 3000 ms have passed, and the initial -1 puts that window long in the past.
     */
    public long lastMessageTime=-1L;
    /**
     * Nothing is loaded here; startBattle does all setup.
     */
    public BattleScreen(Main mainApp){
        if(mainApp!=null) this.mainApp=mainApp;
    }

    /**
     * Drops cached images, then reloads the backdrop and every present unit (status not -1).
     * Outside the final stage it also loads the card, panel and list images plus one portrait
     * frame per present hero, and it starts the music. State goes to 1 with the offsets at their
     * start values and activeUnit at the first living hero. A thread is started only if none is
     * marked running, so a second call, as from retryBattle, reuses the live loop.
     */
    public void startBattle() {
        ImageCache.clearImages();
        ImageCache.releaseOffscreen();

        mainApp.loadImage(""+backgroundId);
        for(int i=0;i<6;i++) if(units[i][10]!=-1) mainApp.loadImage(""+units[i][0]);
        Main.gameCanvas.playMusic(1);

        Main.gameCanvas.playInBackground("6.mid","audio/midi");
        if(!finalStage){
            mainApp.loadImage("1006");

            mainApp.loadImage("1013");
            mainApp.loadImage("1001");
            mainApp.loadImage("1002");
            mainApp.loadImage("1037");
            mainApp.loadImage("1038");
            mainApp.loadImage("1014");
            mainApp.loadImage("1015");
            // Portrait frames of image 1005 are chosen by the hero's heroData column 1 plus one,
            // the same frame the top panel draws.
            for(int i=0;i<3;i++)
                if(units[i][10]!=-1)ImageCache.loadImageFrame("1005",Integer.parseInt(mainApp.heroData[units[i][3]][1])+1);
            ImageCache.loadImageDefault("1017");
            mainApp.loadImage("1030");
        }
        // An offsetY of 92 with slideSpeed 15 lets state 1 bring the units in over ten ticks.
        state=1;
        offsetY=92;
        panelOffset=100;
        selectedSlot=0;
        needsRedraw=true;
        activeUnit=findUnitOfSide(0);
        needsRefresh=true;
        // Guarded by the static flag; a second thread would run the state machine twice per tick.
        if (!running) {
            running = true;
            new Thread(this).start();
        }
        ImageCache.openScreen(mainApp,this,1);
        repaintView();
        flushRepaint();
    }
    /**
     * Tick counter and phase for the idle nudge of the bottom sprite.
     */
    public int idleTicks=0;
    public int idleAnimFrame=0;
    /**
     * Source for hand refills, enemy plans and the random term of heals.
     */
    public Random random = new Random();
    /**
     * Worker loop. It waits for the canvas, then runs one tick whenever at least 40 ms have passed
     * while the game is not paused and state is not -1. A tick bobs the units, steps the idle
     * counter, runs one step of the state machine, then paints and waits for the paint. Between
     * ticks it yields. The loop ends when running is cleared, and any exception is printed and
     * ends the thread.
     */
    public void run() {
        try {
            // Nothing can be painted until canvas is set, so the thread spins here first.
            while (canvas == null)
                Thread.yield();
            long lastTick = System.currentTimeMillis();
            while (running) {
                // lastTick is set to the time of the tick just run, so a late tick does not
                // shorten the next interval to catch up.
                if (System.currentTimeMillis() - lastTick >= 40 && !Main.gameCanvas.paused && state != -1) {
                    // While a screen transition runs, the loop only repaints. lastTick is not
                    // updated, so this branch repeats on every pass until the transition ends.
                    if(Main.gameCanvas.transitionType>=0){
                        repaintView();
                        flushRepaint();
                        continue;
                    }
                    // Every sixth tick advances idleAnimFrame through 0 to 11. Frames 10 and 11
                    // lift the bottom sprite by 2 px, so one cycle is 72 ticks, about 2.9 s.
                    idleTicks++;
                    if(idleTicks>5){
                        idleAnimFrame++;
                        if(idleAnimFrame==10)needsRefresh=true;

                        if(idleAnimFrame==12){
                            needsRefresh=true;
                            idleAnimFrame=0;
                        }

                        idleTicks=0;
                    }
                    lastTick = System.currentTimeMillis();
                    // Hero rows, the first half of the table, bob. The counter is tested before it
                    // is decremented and reset to 10, so a row moves every 11 ticks. Every integer
                    // is either <= 0 or >= 1, so the step flips sign on each move and the offset
                    // alternates between two values. Row 0 starts at 1 with step -2, goes to -1,
                    // then back to 1.
                    for(int i=0;i<units.length>>1;i++){
                        if(units[i][6]--<=0){
                            units[i][4]+=units[i][5];
                            units[i][6]=10;
                            if(units[i][4]<=0 || units[i][4]>=1)units[i][5]*=-1;
                        }
                    }

                    // Enemy rows reset their counter to 15, so they move every 16 ticks. The
                    // Math.abs test also holds for every integer, so their step flips on each move
                    // too.
                    for(int i=units.length>>1;i<units.length;i++){
                        if(units[i][6]--<=0){
                            units[i][4]+=units[i][5];
                            units[i][6]=15;
                            if(Math.abs(units[i][4])==0 || Math.abs(units[i][4])>=1)units[i][5]*=-1;
                        }
                    }
                    switch(state){
                        // Eased opening slide: the speed loses 15 percent per tick, rounded down.
                        // From 92 at speed 15 the offset goes 77, 64, 52, 41, 31, 22, 14, 7, 1,
                        // then -5, which is clamped. Once the speed is below 7 the loss rounds to
                        // 0, so the speed stays at 6 and the slide always finishes.
                        case 1:
                            offsetY-=slideSpeed;
                            slideSpeed-=(slideSpeed*15/100);
                            if(offsetY<=0){
                                // Speed 10 is the step of the panel rise that follows. In the
                                // final stage planning is skipped and playback starts at once.
                                slideSpeed=10;
                                offsetY=0;
                                if(finalStage)
                                    state=8;
                                else
                                    state=2;
                            }
                            break;
                        // The panel rises 10 px per tick from 100, taking ten ticks, then the hand
                        // slides in (state 13).
                        case 2:
                            inBattle=true;
                            panelOffset-=slideSpeed;
                            if(panelOffset<=0){
                                slideSpeed=15;
                                panelOffset=0;
                                state=13;

                            }
                            break;
                        // Moves the chosen card left by 12 px times (slot + 1) per tick and stops
                        // it at x 30. Slot 2 starts at x 106 and moves 36 per tick: 70, 34, then
                        // -2, which is clamped to 30 and ends the move.
                        case 4:
                            if(MapCanvas.cardSlots[selectedSlot][3]>20){
                                MapCanvas.cardSlots[selectedSlot][3]-=(selectedSlot+1)*60/5;
                                if(MapCanvas.cardSlots[selectedSlot][3]<=30){
                                    MapCanvas.cardSlots[selectedSlot][3]=30;
                                    // A card whose type (column 1) matches the hero's heroData
                                    // column 12, or whose type is 5, opens the skill list (state
                                    // 5). Any other card allows only the plain attack and jumps to
                                    // target choice (state 6), aimed at the first living enemy.
                                    if(MapCanvas.cardSlots[selectedSlot][1]!=Integer.parseInt(mainApp.heroData[units[activeUnit][3]][12])&&MapCanvas.cardSlots[selectedSlot][1]!=5){
                                        skillIndex=-1;
                                        scrollOffset=0;
                                        itemCount=1;
                                        visibleRows=2;
                                    }
                                    else{
                                        skillIndex=0;
                                        scrollOffset=0;
                                        // heroData column 13 holds two-character skill ids, so
                                        // "0312" gives an itemCount of 2.
                                        itemCount=mainApp.heroData[units[activeUnit][3]][13].length()/2;
                                        visibleRows=2;
                                    }
                                    if(skillIndex==-1){
                                        targetUnit=findUnitOfSide(1);
                                        state=6;
                                    }
                                    else state=5;
                                }
                            }
                            break;
                        // The panel slides back down to 100 at the speed set when planning ended,
                        // then playback starts from queue row 0.
                        case 7:
                            panelOffset+=slideSpeed;
                            if(panelOffset>=100){
                                panelOffset=100;
                                stepCounter=0;
                                state=8;
                                inBattle=false;
                            }
                            break;
                        case 8:
                            // Every queue row has been visited, so the round is over. Column 3 is
                            // cleared so the rows count as empty for the next round and for the
                            // undo check.
                            if(stepCounter>=units.length){
                                for(int i=0;i<6;i++)turnQueue[i][3]=-1;
                                // Final stage: the battle is torn down and control returns to the
                                // rebuilt map with a transition.
                                if(finalStage){
                                    finalStage=false;
                                    running = false;
                                    Main.battleScene =null;
                                    ImageCache.clearImages();
                                    Main.mapView=new MapCanvas(mainApp);
                                    MapCanvas.mode=-1;
                                    Main.mapView.resetLevel();
                                    Main.gameCanvas.transitionType = 1;
                                    Main.gameCanvas.frameCounter = 0;
                                    Main.gameCanvas.transitionProgress = 0;
                                    mainApp.runNextProcess(3,-1);
                                }
                                else if(findUnitOfSide(0)==-1){
                                    phaseTimer = 0;
                                    fadeLevel = 0;
                                    state = 15;
                                }
                                else if(findUnitOfSide(1)==-1){
                                    int exp=0;
                                    // Experience is the sum of enemyData column 9 over fallen
                                    // enemies (status -2). Rows with status -1 give nothing.
                                    for(int i=0;i<6;i++)if(units[i][10]==-2&&units[i][7]==1){
                                        exp+=Integer.parseInt(mainApp.enemyData[units[i][3]][9]);
                                    }
                                    messageCount=2;
                                    // 22 lines cover the largest case with three hero rows: two
                                    // base lines, two for the heal bonus and six per hero that
                                    // levels up, 4 + 3 × 6.
                                    messages=new String[22] ;
                                    messages[0]="战斗胜利！";
                                    // A positive Main.healBonus is spent here, one per victory,
                                    // and saved at once.
                                    boolean healAll=Main.healBonus>0;
                                    if(healAll){
                                        messageCount=4;
                                        Main.healBonus--;
                                        mainApp.saveProgress();
                                        messages[2]="全员恢复！";
                                        messages[3]="";
                                    }
                                    messages[1]="获得经验+"+exp;
                                    // Each living hero gets the whole sum, not a share, and rises
                                    // at most one level per victory. The shown gains are a tenth
                                    // of attack, defence and max HP and a fifth of max mana. The
                                    // stats themselves are multiplied by 1.1, and mana by 1.2. The
                                    // next threshold becomes the old one plus 100 × new level +
                                    // 50, so 200 at reaching level 3 becomes 550.
                                    for(int i=0;i<6;i++)if(units[i][10]>=0&&units[i][7]==0){
                                        int heroPos=units[i][3];
                                        int newExp=Integer.parseInt(mainApp.heroData[heroPos][5])+exp;
                                        int nextLevelExp=Integer.parseInt(mainApp.heroData[heroPos][15]);
                                        mainApp.heroData[heroPos][5]=newExp+"";
                                        if(newExp>=nextLevelExp){
                                            int deltaAtk=Integer.parseInt(mainApp.heroData[heroPos][6])/10;
                                            int deltaDef=Integer.parseInt(mainApp.heroData[heroPos][7])/10;
                                            int deltaHp=Integer.parseInt(mainApp.heroData[heroPos][9])/10;
                                            // Max mana 50 shows +10 and becomes 60 below.
                                            int deltaMana=Integer.parseInt(mainApp.heroData[heroPos][11])*2/10;
                                            mainApp.heroData[heroPos][4]=(Integer.parseInt(mainApp.heroData[heroPos][4])+1)+"";
                                            mainApp.heroData[heroPos][15]=((nextLevelExp+(Integer.parseInt(mainApp.heroData[heroPos][4])*100))+50)+"";

                                            mainApp.heroData[heroPos][6]=(Integer.parseInt(mainApp.heroData[heroPos][6])*11/10)+"";
                                            mainApp.heroData[heroPos][7]=(Integer.parseInt(mainApp.heroData[heroPos][7])*11/10)+"";
                                            mainApp.heroData[heroPos][8]=(Integer.parseInt(mainApp.heroData[heroPos][9])*11/10)+"";
                                            mainApp.heroData[heroPos][9]=(Integer.parseInt(mainApp.heroData[heroPos][9])*11/10)+"";
                                            mainApp.heroData[heroPos][10]=(Integer.parseInt(mainApp.heroData[heroPos][11])*12/10)+"";
                                            mainApp.heroData[heroPos][11]=(Integer.parseInt(mainApp.heroData[heroPos][11])*12/10)+"";

                                            // Level-up lines start at messageCount, so they follow
                                            // the heal lines when those are present.
                                            messages[messageCount]=mainApp.heroData[heroPos][0]+"升到"+mainApp.heroData[heroPos][4]+"级";
                                            messages[messageCount+1]="";
                                            messages[messageCount+2]="攻击力+"+deltaAtk;
                                            messages[messageCount+3]="防御力+"+deltaDef;
                                            messages[messageCount+4]="HP+"+deltaHp;
                                            messages[messageCount+5]="MP+"+deltaMana;
                                            messageCount+=6;
                                        }
                                    }
                                    // Writes the battle outcome back to heroData for every present
                                    // hero, fallen ones included. Stored HP is the HP left plus 30
                                    // percent of max HP (the raised max after a level-up), capped
                                    // at max. Stored mana is the mana left plus 3, capped. These
                                    // replace the current values set by a level-up above; for
                                    // example, 40 left of 100 stores 70. The heal bonus instead
                                    // restores both to max.
                                    for(int i=0;i<units.length;i++)if(units[i][10]!=-1&&units[i][7]==0){
                                        int heroPos=units[i][3];
                                        int hpr=units[i][12];
                                        int mhp=Integer.parseInt(mainApp.heroData[heroPos][9]);
                                        hpr+=mhp*3/10;
                                        hpr=hpr>mhp?mhp:hpr;
                                        int pwr=units[i][14];
                                        int mpw=Integer.parseInt(mainApp.heroData[heroPos][11]);
                                        pwr+=3;
                                        pwr=pwr>mpw?mpw:pwr;
                                        mainApp.heroData[heroPos][8]=hpr+"";
                                        mainApp.heroData[heroPos][10]=pwr+"";
                                        if(healAll){
                                            mainApp.heroData[heroPos][8]=mainApp.heroData[heroPos][9];
                                            mainApp.heroData[heroPos][10]=mainApp.heroData[heroPos][11];
                                        }
                                    }
                                    // The screen stays up to show the messages, and scrollOffset
                                    // now pages them.
                                    state=16;
                                    scrollOffset=0;
                                    // Compacts the unused cards (column 4 not 1) to the front of
                                    // the hand at their rest x of 50 + 28 × slot. It then fills
                                    // the freed slots with random cards at x 240, past the right
                                    // edge, for state 13 to slide in. Columns 0 and 2 get 1 to 7,
                                    // and the type gets 0 to 5.
                                    int slot=0;
                                    for(int i=0;i<5;i++)if(MapCanvas.cardSlots[i][4]!=1){
                                        MapCanvas.cardSlots[slot][0]=MapCanvas.cardSlots[i][0];
                                        MapCanvas.cardSlots[slot][1]=MapCanvas.cardSlots[i][1];
                                        MapCanvas.cardSlots[slot][2]=MapCanvas.cardSlots[i][2];
                                        MapCanvas.cardSlots[slot][3]=240-(5-slot)*28-50;
                                        MapCanvas.cardSlots[slot][4]=MapCanvas.cardSlots[i][3];
                                        slot++;
                                    }
                                    for(int i=slot;i<5;i++){
                                        MapCanvas.cardSlots[i][0]=Math.abs(random.nextInt()) % 7+1;
                                        int type= Math.abs(random.nextInt()) % 6;
                                        MapCanvas.cardSlots[i][1]=type;
                                        MapCanvas.cardSlots[i][2]=Math.abs(random.nextInt()) % 7+1;
                                        MapCanvas.cardSlots[i][3]=240;
                                        MapCanvas.cardSlots[i][4]=0;
                                    }
                                }
                                else {
                                    // Neither side is wiped out, so the next round begins. Living
                                    // units return to status 0 and the hand is refilled as on
                                    // victory. Every unit regains an eighth of its max mana,
                                    // capped, so a max of 100 gives 12. Planning restarts with the
                                    // first living hero and the panel rise.
                                    for(int i=0;i<units.length;i++)if(units[i][10]>=0)units[i][10]=0;
                                    int slot=0;
                                    for(int i=0;i<5;i++)if(MapCanvas.cardSlots[i][4]!=1){
                                        MapCanvas.cardSlots[slot][0]=MapCanvas.cardSlots[i][0];
                                        MapCanvas.cardSlots[slot][1]=MapCanvas.cardSlots[i][1];
                                        MapCanvas.cardSlots[slot][2]=MapCanvas.cardSlots[i][2];
                                        MapCanvas.cardSlots[slot][3]=240-(5-slot)*28-50;
                                        MapCanvas.cardSlots[slot][4]=MapCanvas.cardSlots[i][3];
                                        slot++;
                                    }
                                    for(int i=slot;i<5;i++){
                                        MapCanvas.cardSlots[i][0]=Math.abs(random.nextInt()) % 7+1;
                                        int type= Math.abs(random.nextInt()) % 6;
                                        MapCanvas.cardSlots[i][1]=type;
                                        MapCanvas.cardSlots[i][2]=Math.abs(random.nextInt()) % 7+1;
                                        MapCanvas.cardSlots[i][3]=240;
                                        MapCanvas.cardSlots[i][4]=0;
                                    }
                                    for(int i=0;i<units.length;i++){
                                        units[i][14]+=units[i][15]/8;
                                        if(units[i][14]>units[i][15])units[i][14]=units[i][15];
                                    }
                                    activeUnit=findUnitOfSide(0);
                                    needsRefresh=true;
                                    selectedSlot=0;
                                    state=2;

                                }
                            }
                            else {
                                // Plays the queue row at stepCounter. side is the side that must
                                // still hold a living unit for a whole-side action: the actor's
                                // own side, or the opposite side for an attack skill (skill column
                                // 3 is "0").
                                int side = 0;
                                if(turnQueue[stepCounter][3]>=0) {
                                    side=units[turnQueue[stepCounter][3]][7];
                                    if(turnQueue[stepCounter][5]!=-1&&mainApp.skillData[turnQueue[stepCounter][5]][3].equals("0")) side=side == 0 ? 1 : 0;
                                }
                                //检测状态
                                if(turnQueue[stepCounter][3]>=0&&(turnQueue[stepCounter][4] != -1 && units[turnQueue[stepCounter][4]][10]>=0||turnQueue[stepCounter][4] == -1&&findUnitOfSide(side)!=-1)&&units[turnQueue[stepCounter][3]][10]>=0) {

                                    // This runs only when the row is filled, its actor is alive,
                                    // and either its single target is still alive or the side of a
                                    // whole-side action holds a living unit. Otherwise the row is
                                    // skipped and the next tick tries the next row.
                                    skillIndex = turnQueue[stepCounter][5];
                                    targetUnit = turnQueue[stepCounter][4];
                                    activeUnit = turnQueue[stepCounter][3];
                                    savedX = units[activeUnit][1];
                                    savedY = units[activeUnit][2];
                                    // The actor leaves its place. A hero with a plain attack or
                                    // skill id 0 stands just right of its target, at target x +
                                    // its own width + 10 and at the target's y; other skills step
                                    // 20 px left. Enemies mirror this with skill id 1, at target x
                                    // minus the target's width minus 10, or a 20 px step right.
                                    if(units[activeUnit][7]==0){
                                        if(skillIndex!=-1&&skillIndex!=0)
                                            units[activeUnit][1]-=20;
                                        else{
                                            units[activeUnit][1]=units[targetUnit][1]+units[activeUnit][8]+10;
                                            units[activeUnit][2]=units[targetUnit][2];
                                        }
                                        needsRedraw=true;
                                    }
                                    else{
                                        if(skillIndex!=-1&&skillIndex!=1)
                                            units[activeUnit][1]+=20;
                                        else{
                                            units[activeUnit][1]=units[targetUnit][1]-units[targetUnit][8]-10;
                                            units[activeUnit][2]=units[targetUnit][2];
                                        }
                                        needsRedraw=true;
                                    }
                                    // Skills animate with the frame set named by skill column 1.
                                    // Plain attacks use set 0 for heroes and set 1 for enemies.
                                    if(skillIndex>-1)currentFrames = mainApp.spriteFrames[Integer.parseInt(mainApp.skillData[skillIndex][1])];
                                    else
                                    if(units[activeUnit][7]==0)
                                    currentFrames = mainApp.spriteFrames[0];
                                    else currentFrames = mainApp.spriteFrames[1];
                                    //系统攻击
                                    if(skillIndex==-1){
                                        // Damage is collected in column 11 and applied to HP in
                                        // state 12. Formula: (attacker card value − target card
                                        // value + 18) × attack² / (18 × defence), using heroData
                                        // columns 6 and 7 or enemyData columns 4 and 5. Attack 20,
                                        // defence 10, cards 5 and 3: 20 × 400 / 180 = 44.
                                        if(targetUnit==-1){
                                            int attack=units[activeUnit][7]==0 ?Integer.parseInt(mainApp.heroData[units[activeUnit][3]][6]):
                                                    Integer.parseInt(mainApp.enemyData[units[activeUnit][3]][4]);
                                            // A whole-side plain attack hits every living unit of
                                            // the other side, each with its own defence and card
                                            // value.
                                            for(int i=0;i<units.length;i++) {
                                                if(units[i][10] >=0&&units[i][7]!=units[activeUnit][7]){
                                                    int def = units[i][7] == 0 ? Integer.parseInt(mainApp.heroData[units[i][3]][7]) :
                                                            Integer.parseInt(mainApp.enemyData[units[i][3]][5]);
                                                    // unitRecords rows are indexed by unit, so the
                                                    // values planned before the sort still belong to the
                                                    // right units.
                                                    units[i][11]-=(unitRecords[activeUnit][1]-unitRecords[i][2]+18)*attack*attack/(18*def);
                                                }
                                            }
                                        }
                                        else{
                                            int attack=units[activeUnit][7]==0 ?Integer.parseInt(mainApp.heroData[units[activeUnit][3]][6]):
                                                    Integer.parseInt(mainApp.enemyData[units[activeUnit][3]][4]);
                                            int def=units[targetUnit][7]==0 ?Integer.parseInt(mainApp.heroData[units[targetUnit][3]][7]):
                                                    Integer.parseInt(mainApp.enemyData[units[targetUnit][3]][5]);
                                            units[targetUnit][11]-=(unitRecords[activeUnit][1]-unitRecords[targetUnit][2]+18)*attack*attack/(18*def);
                                        }
                                    }
                                    else {
                                        // Attack skills cost skill column 5 in mana and scale the
                                        // plain formula by skill column 4 percent. With 150, the
                                        // example above becomes 8000 × 150 / 18000 = 66.
                                        if(mainApp.skillData[skillIndex][3].equals("0")) {//攻击技能
                                            units[activeUnit][14]-=Integer.parseInt(mainApp.skillData[skillIndex][5]);
                                            if(targetUnit==-1){
                                                int attack=units[activeUnit][7]==0 ?Integer.parseInt(mainApp.heroData[units[activeUnit][3]][6]):
                                                        Integer.parseInt(mainApp.enemyData[units[activeUnit][3]][4]);
                                                for(int i=0;i<units.length;i++) {
                                                    if(units[i][10] >=0&&units[i][7]!=units[activeUnit][7]){
                                                        int def = units[i][7] == 0 ? Integer.parseInt(mainApp.heroData[units[i][3]][7]) :
                                                                Integer.parseInt(mainApp.enemyData[units[i][3]][5]);
                                                        units[i][11]-=(unitRecords[activeUnit][1]-unitRecords[i][2]+18)*attack*attack*Integer.parseInt(mainApp.skillData[skillIndex][4])/(18*100*def);
                                                    }
                                                }
                                            }
                                            else {
                                                int attack=units[activeUnit][7]==0 ?Integer.parseInt(mainApp.heroData[units[activeUnit][3]][6]):
                                                        Integer.parseInt(mainApp.enemyData[units[activeUnit][3]][4]);
                                                int def=units[targetUnit][7]==0 ?Integer.parseInt(mainApp.heroData[units[targetUnit][3]][7]):
                                                        Integer.parseInt(mainApp.enemyData[units[targetUnit][3]][5]);
                                                units[targetUnit][11]-=(unitRecords[activeUnit][1]-unitRecords[targetUnit][2]+18)*attack*attack*Integer.parseInt(mainApp.skillData[skillIndex][4])/(18*100*def);
                                            }
                                        }
                                        else{//治疗技能
                                            // Heals add skill column 4 plus twice (healer's card
                                            // column 2 value − 14 + a random −2..2). A base of 30
                                            // with card 5 and random 1 gives 30 + (5 − 14 + 1) × 2
                                            // = 14. A whole-side heal gives this to every living
                                            // unit on the healer's side, each with its own random
                                            // term.
                                            units[activeUnit][14]-=Integer.parseInt(mainApp.skillData[skillIndex][5]);
                                            if(targetUnit==-1){
                                                for(int i=0;i<units.length;i++) {
                                                    if(units[i][10]>=0&&units[i][7]==units[activeUnit][7])
                                                        units[i][11]+=Integer.parseInt(mainApp.skillData[skillIndex][4])+(unitRecords[activeUnit][2]-14+random.nextInt()%3)*2;
                                                }
                                            }
                                            else {
                                                units[targetUnit][11]+=Integer.parseInt(mainApp.skillData[skillIndex][4])+(unitRecords[activeUnit][2]-14+random.nextInt()%3)*2;
                                            }
                                        }
                                    }
                                    // stepCounter is still advanced below, so once this action's
                                    // states finish, state 8 resumes at the next row.
                                    state=10;
                                    phaseTimer=0;
                                }
                            }
                            stepCounter++;
                            break;
                        // phaseTimer is not reset until the animation ends, so once it reaches
                        // ticksPerFrame, frameIndex rises by one on every tick.
                        case 10:
                            phaseTimer++;
                            if(phaseTimer>=ticksPerFrame){
                                frameIndex++;
                                if(frameIndex>=currentFrames.length){
                                    frameIndex=0;
                                    state=11;
                                    phaseTimer=0;
                                }
                            }
                            break;
                        // Shakes the target, or for a whole-side action every unit on the side
                        // opposite the actor. Units move 4 px left on odd ticks and back on even
                        // ones, so after 16 ticks the moves cancel out.
                        case 11:
                            phaseTimer++;

                            if(targetUnit==-1){
                                for(int i=0;i<units.length;i++) {
                                    if(units[activeUnit][7]!=units[i][7]){
                                        if(phaseTimer%2==1)
                                            units[i][1]-=4;
                                        else if(phaseTimer%2==0)units[i][1]+=4;
                                    }
                                    needsRedraw=true;
                                }
                            }
                            else{
                                if(phaseTimer%2==1)
                                units[targetUnit][1]-=4;
                                else if(phaseTimer%2==0)units[targetUnit][1]+=4;
                                needsRedraw=true;
                            }
                            if(phaseTimer >=16){
                                phaseTimer=0;
                                state=12;
                            }
                            break;
                        // Each of the ten ticks releases the effect images and requests garbage
                        // collection, while render floats the pending numbers up by phaseTimer
                        // pixels.
                        case 12:
                            mainApp.releaseImage("1010");
                            mainApp.releaseImage("1011");
                            mainApp.releaseImage("1018");
                            mainApp.releaseImage("1022");
                            mainApp.releaseImage("1031");
                            mainApp.releaseImage("1032");
                            mainApp.releaseImage("1033");
                            mainApp.releaseImage("1034");
                            mainApp.releaseImage("1050");
                            mainApp.releaseImage("1051");
                            System.gc();
                            phaseTimer++;
                            // After ten ticks, pending changes in column 11 are applied to the HP
                            // of living units. HP is capped at max, and a unit at 0 or below
                            // becomes -3 (dying). Any death plays the death animation before
                            // playback goes on.
                            if(phaseTimer>=10){
                                boolean dead=false;
                                for(int i=0;i<units.length;i++) {
                                    if(units[i][10]>=0&&units[i][11]!=0){
                                        units[i][12]+=units[i][11];
                                        if(units[i][12]<=0){
                                        units[i][10]=-3;
                                            needsRedraw=true;
                                        dead=true;
                                           }
                                        else if(units[i][12]>units[i][13])units[i][12]=units[i][13];
                                        units[i][11]=0;
                                    }
                                }
                                if(dead){
                                    currentFrames = mainApp.deathFrames;
                                    phaseTimer=0;
                                    state=14;
                                }
                                else state=8;
                                // The actor is put back before any death animation plays.
                                units[activeUnit][1]=savedX;
                                units[activeUnit][2]=savedY;
                                needsRedraw=true;
                            }
                            break;
                        // Slides the hand in one card at a time, lowest slot first, 16 px per tick
                        // toward the rest x 50 + 28 × slot. A fresh card at 240 in slot 4 needs
                        // five ticks to reach 162. Planning opens once a tick moves no card.
                        case 13:
                            boolean settled=true;
                            for(int i=0;i<5;i++){
                                if(MapCanvas.cardSlots[i][3]>240-(5-i)*28-50){
                                    settled=false;
                                    MapCanvas.cardSlots[i][3]-=16;
                                    if(MapCanvas.cardSlots[i][3]<240-(5-i)*28-50)MapCanvas.cardSlots[i][3]=240-(5-i)*28-50;
                                    break;
                                }
                            }
                            if(settled){
                                state=3;
                            }
                            break;
                        // Same frame stepping as state 10, using the death frames. At the end,
                        // dying units become fallen (-2), which findUnitOfSide and state 8 treat
                        // as gone.
                        case 14:
                            needsRedraw=true;
                            phaseTimer++;
                            if(phaseTimer>=ticksPerFrame){
                                frameIndex++;
                                if(frameIndex>=currentFrames.length){
                                    for(int i=0;i<units.length;i++) {
                                        if(units[i][10]==-3)units[i][10]=-2;
                                    }
                                    frameIndex=0;
                                    state=8;
                                    phaseTimer=0;
                                }
                            }
                            break;
                        // Defeat: ticks 7 to 15 tint the backdrop and image 1008 and raise
                        // fadeLevel. From tick 50 the game exits if Main.failedSend is set.
                        // Otherwise the revive dialog opens, or screen mode 2 is entered. The
                        // dialog pauses the game, which stops run from reaching this code again.
                        case 15:
                            phaseTimer++;
                            if(phaseTimer>6&&phaseTimer<16){
                                ImageCache.tintImages(9,new String[]{"1008",""+backgroundId});
                                fadeLevel+=9;
                            }
                            if(phaseTimer>=50){
                                if(Main.failedSend)mainApp.exitGame();
                                // Main.playerRank serves as the count of free revives left, and
                                // retryBattle spends one.
                                if(Main.playerRank>0) {
                                    Main.gameCanvas.confirmLabels=new String[]{"复活","放弃"} ;
                                    Main.gameCanvas.dialogVisible = true;
                                    Main.gameCanvas.dialogButton = 0;
                                    Main.gameCanvas.confirmAction = 2;
                                    Main.gameCanvas.dialogText = "您还有" + Main.playerRank + "次免费复活机会";
                                    Main.gameCanvas.paused = true;
                                    Main.gameCanvas.needsRedraw = true;
                                }
                                else{
                                    mainApp.enterScreenMode(2);
                                }
                            }
                            break;
                    }
                    // One paint per tick, waited for, so the painter sees every step.
                    repaintView();
                    flushRepaint();
                } else {
                    collectGarbage();

                    Thread.yield();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Paints one frame for the current state. Unless needsRedraw, state 7 or state 15 calls for a
     * full frame, drawing is clipped to the unit band from y 120 to 236, leaving the panels as
     * last painted. Order: backdrop, units in drawOrder with HP bars and effects, command panels
     * while a hero plans, state overlays and the mana warning. The clip is then widened to 240 ×
     * 320 for the bottom sprite and the fade tiles.
     */
    public void render(Graphics g) {
        ImageCache.applyFont(g);
        if(state!=7&&state!=15&&!needsRedraw)g.setClip(0, 120,240,116);
        else needsRedraw=false;
        // At fadeLevel 0 the bar is red (255,0,0) and the lost part white. At the full defeat fade
        // of 81 they become (174,81,81) and (174,174,174).
        int r2=255-fadeLevel;
        int g2=fadeLevel;
        int b2=fadeLevel;
        ImageCache.drawSpriteAt(g, backgroundId,-1, 0 ,0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i <units.length; i++) {
            int t = drawOrder[i];
            int offY=offsetY;
            // The opening shifts heroes right and enemies left by the same amount, so both sides
            // close in as offsetY falls to 0.
            if (units[t][7] == 1) offY *= -1;
            // A unit is drawn while alive; a dying one is drawn only until its death frames start.
            if(units[t][10]>=0||(state==14&&units[t][10] == -3&&phaseTimer<ticksPerFrame)){
                ImageCache.drawSpriteAt(g, units[t][0], -2, units[t][1]+offY, units[t][2]+units[t][4], Graphics.BOTTOM | Graphics.RIGHT);
                if(units[t][10]>=0){
                    // The bar is half the sprite width and starts three quarters of the width left
                    // of the right-anchored x. The lost part, (max − HP) × bar width / max, ends
                    // at the bar's right end. Width 24 gives a 12 px bar, and 40 of 100 HP gives
                    // 60 × 12 / 100 = 7 px.
                    int half = units[t][8]>>2;
                    g.setColor(r2,g2,b2);
                    g.fillRect(units[t][1] +offY -half*3,units[t][2] +units[t][4]-units[t][9]-8,half<<1,3);
                    int hr=(units[t][13] -units[t][12])*(half<<1)/units[t][13] ;
                    g.setColor(r2,r2,255-fadeLevel);
                    g.fillRect(units[t][1] +offY+1 -half-hr-1,units[t][2] +units[t][4]+1-units[t][9]-8,hr-1,1);
                    // The effect uses the same ticksPerFrame delay as the frame stepping in state
                    // 10.
                    if(state==10&&phaseTimer>=ticksPerFrame)
                    drawTargetEffect(g,t );
                }
            }
            // drawDeadUnit only draws dying units, so it can be called for every row.
            if (state==14&&phaseTimer>=ticksPerFrame) {
                drawDeadUnit(g, t);
            }
            // Marker over the unit whose turn is being planned or played.
            if(inBattle&&activeUnit==t)ImageCache.drawSpriteAt(g, 1013,-1, units[t][1] - (units[t][8]>>1) + 6, units[t][2] - units[t][9] + units[t][4], Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Command panels show only while the active unit is a hero. The bottom panel rises and the
        // top panel drops as panelOffset falls.
        if (inBattle&&units[activeUnit][7] == 0) {
            Main.drawPanel(g,0, 240+panelOffset, 240, 320-240-panelOffset);
            // In states 5 and 6 the back icon is drawn. In state 3 the undo icon is drawn when a
            // row below activeUnit already holds a plan, the same rows the second soft key can
            // undo.
            if (state==3||state==5||state==6) {
                boolean canUndo=false;
                if (state == 3) {
                    for (int i = activeUnit - 1; i >= 0; i--)
                        if (turnQueue[i][3] != -1) {
                            canUndo = true;
                        }
                }
                if(state!=3)ImageCache.drawSpriteAt(g, 1030, -1, 240 - 2, 320 - 2, Graphics.BOTTOM | Graphics.RIGHT);
                if (state == 3 && canUndo) {
                    ImageCache.drawSpriteAt(g, 1038, -1, 240 - 2, 320 - 2, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
            // Top panel with the portrait, name, school name from heroData column 12, attack,
            // defence, and the live HP and mana of the active unit.
            if(needsRefresh){
                Main.drawPanel(g,0, -20-panelOffset, 240, 80);
                ImageCache.drawSpriteAt(g, 1005,Integer.parseInt(mainApp.heroData[units[activeUnit][3]][1])+1, 1, 230+panelOffset, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawSpriteAt(g, 604,-2, 6, 30-panelOffset, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawSpriteAt(g, 600,-2, 84, 6-panelOffset, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawSpriteAt(g, 601,-2, 84, 30-panelOffset, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawSpriteAt(g, 602,-2, 128, 6-panelOffset, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawSpriteAt(g, 603,-2, 128, 30-panelOffset, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawOutlinedString(g, mainApp.heroData[units[activeUnit][3]][0], 6, 3-panelOffset, 16777215, 2105444, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawOutlinedString(g, mainApp.schools[Integer.parseInt(mainApp.heroData[units[activeUnit][3]][12])], 38, 27-panelOffset, 16777215, 2105444, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawOutlinedString(g, mainApp.heroData[units[activeUnit][3]][6], 102, 3-panelOffset, 16777215, 2105444, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawOutlinedString(g, mainApp.heroData[units[activeUnit][3]][7], 102, 27-panelOffset, 16777215, 2105444, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawOutlinedString(g, units[activeUnit][12]+"/"+units[activeUnit][13], 146, 3-panelOffset, 16777215, 2105444, Graphics.TOP | Graphics.LEFT);
                ImageCache.drawOutlinedString(g, units[activeUnit][14]+"/"+units[activeUnit][15], 146, 27-panelOffset, 16777215, 2105444, Graphics.TOP | Graphics.LEFT);
            }
            // Cards are drawn from slot 4 down, so lower slots cover higher ones. While choosing
            // or sliding, every unused card is shown, the selected one with a red double frame.
            // Once a card is taken (states 4 to 6) only that card is drawn, 5 px lower. A card
            // shows its column 0 value, its type icon and its column 2 value.
            for (int i = 5 - 1; i >= 0; i--) {
                int y = 246+panelOffset;
                int x=MapCanvas.cardSlots[i][3];
                if (state==2||state==3||state==13) {
                    if(MapCanvas.cardSlots[i][4]!=1) {
                        if(selectedSlot!=i){
                            g.setColor(123,83,0);
                            g.drawRect(x, y, 25, 39);
                            g.setColor(255,245,215);
                            g.fillRect(x+1, y+1, 24, 38);
                        }
                        else {
                            g.setColor(255,0,0);
                            g.drawRect(x, y, 25, 39);
                            g.drawRect(x-1, y-1, 27, 41);
                            g.setColor(255,200,200);
                            g.fillRect(x+1, y+1, 25, 38);
                        }
                        ImageCache.drawSpriteAt(g, 1001, MapCanvas.cardSlots[i][0],x+2, y+2, Graphics.TOP | Graphics.LEFT);
                        ImageCache.drawSpriteAt(g, 1002, MapCanvas.cardSlots[i][1]+1, x+7, y+14, Graphics.TOP | Graphics.LEFT);
                        ImageCache.drawSpriteAt(g, 1001, MapCanvas.cardSlots[i][2], x+14, y+28, Graphics.TOP | Graphics.LEFT);
                    }
                    else continue;
                }
                //繁忙状态
                else if(state==4||state==5||state==6){
                    if(selectedSlot==i){
                        g.setColor(123,83,0);
                        g.drawRect(x, 246+5+panelOffset, 25, 39);
                        g.setColor(255,245,215);
                        g.fillRect(x+1, 246+6+panelOffset, 24, 38);
                        ImageCache.drawSpriteAt(g, 1001, MapCanvas.cardSlots[i][0],x+2, 246+7+panelOffset, Graphics.TOP | Graphics.LEFT);
                        ImageCache.drawSpriteAt(g, 1002, MapCanvas.cardSlots[i][1]+1, x+7, 246+19+panelOffset, Graphics.TOP | Graphics.LEFT);
                        ImageCache.drawSpriteAt(g, 1001, MapCanvas.cardSlots[i][2], x+14, 246+33+panelOffset, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // The arrow frames of image 1017 change with whether rows exist above or below the
            // visible window. Rows are 24 px apart, counted from scrollOffset.
            if (state == 5||state==6) {
                if(scrollOffset>0)ImageCache.drawSpriteAt(g, 1017,2, 110,242+panelOffset, Graphics.TOP | Graphics.LEFT);
                    else ImageCache.drawSpriteAt(g, 1017,4, 110,242+panelOffset, Graphics.TOP | Graphics.LEFT);
                if(scrollOffset+visibleRows>=itemCount)ImageCache.drawSpriteAt(g, 1017,3, 110,242+59+panelOffset, Graphics.TOP | Graphics.LEFT);
                else ImageCache.drawSpriteAt(g, 1017,1, 110,242+59+panelOffset, Graphics.TOP | Graphics.LEFT);
                // A plain attack shows a single row. In state 6 the highlight turns grey while a
                // target is picked.
                if(skillIndex==-1){
                    if(state==6) g.setColor(128,128,128);
                    else  g.setColor(255,0,0);
                    g.drawRect(78,242+(0-scrollOffset)*24 + 9+panelOffset, 110, 21);
                    if(state==6) g.setColor(200,200,200);
                    else  g.setColor(255,128,64);
                    g.fillRect(79,243+(0-scrollOffset)*24 + 9+panelOffset, 109, 20);
                    g.setColor(255,255,128);
                    ImageCache.drawOutlinedString(g, "普通攻击",90, 252+(0-scrollOffset)*24+panelOffset, 16777215, 6579300, Graphics.TOP | Graphics.LEFT);
    }
                else {
                    // Each skill id is the two-digit piece of heroData column 13 at 2 × row, so
                    // "0312" gives skills 3 and 12. The number after a name is skill column 5, the
                    // value charged as mana, left out when it is 0.
                    for (int i = scrollOffset; i < itemCount && i < scrollOffset + visibleRows; i++) {
                        int level=Integer.parseInt(mainApp.skillData[Integer.parseInt(mainApp.heroData[units[activeUnit][3]][13].substring(i<<1,(i<<1)+2))][5]);
                        if(skillIndex==i){
                            if(state==6) g.setColor(128,128,128);
                            else  g.setColor(255,0,0);
                            g.drawRect(78, 242+(i-scrollOffset)*24 + 9+panelOffset, 110, 21);
                            if(state==6) g.setColor(200,200,200);
                            else  g.setColor(255,128,64);
                            g.fillRect(79, 243+(i-scrollOffset)*24 + 9+panelOffset, 109, 20);
                        }
                        ImageCache.drawOutlinedString(g, mainApp.skillData[Integer.parseInt(mainApp.heroData[units[activeUnit][3]][13].substring(i<<1,(i<<1)+2))][0]+(level==0?"":(" "+level)), 90, 252+(i-scrollOffset)*24+panelOffset, 16777215, 6579300, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // Target markers blink: a whole-side choice marks every living unit of that side for
            // 60 percent of each second, a single target for 70 percent.
            if(state==6){
                // side here is the side to mark: enemies (1) for plain attacks and attack skills,
                // heroes (0) for heals (skill column 3 is "1").
                int skillId=skillIndex==-1?-1:Integer.parseInt(mainApp.heroData[units[activeUnit][3]][13].substring(skillIndex*2,(skillIndex*2)+2));
                int side=skillId==-1?1:mainApp.skillData[skillId][3].equals("1")?0:1;
                if(targetUnit==-1){
                    for(int i=0;i< units.length;i++)if(units[i][7]==side&&units[i][10]>=0&&System.currentTimeMillis()%1000>400)
                        ImageCache.drawSpriteAt(g, 1015, -1,units[i][1] - (units[i][8]>>1) + 6, units[i][2]-units[i][9] + units[i][4], Graphics.BOTTOM | Graphics.RIGHT);
                }
                else if(System.currentTimeMillis()%1000>300)ImageCache.drawSpriteAt(g, 1015, -1,units[targetUnit][1] - (units[targetUnit][8]>>1) + 6, units[targetUnit][2]-units[targetUnit][9] + units[targetUnit][4], Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
        // Pending changes float above each unit, rising one pixel per tick of state 12, and heals
        // get a plus sign.
        if(state==12){
            for(int i=0;i<units.length;i++){
                if(units[i][11]!=0){
                    ImageCache.drawOutlinedString(g, (units[i][11]>0?"+":"")+units[i][11],units[i][1] - (units[i][8]>>1) - 8, units[i][2]-phaseTimer-units[i][9] - 15, 16777215, 2105444,Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else if(state==15){
            // The defeat banner drops from above. Before tick 19 it is above the screen; from 19
            // to 23 it moves 40 px per tick from −15 to 145, then stays at 145.
            int y=phaseTimer<24?(320*(phaseTimer-19)>>3)-15:(320>>1)-15;
            ImageCache.drawSpriteAt(g, 1023,-1,240>>1,y,Graphics.TOP|Graphics.HCENTER);
        }
        else if(state==16){
            // The victory box shows messages[scrollOffset] and the line after it, and FIRE pages
            // two lines at a time.
            Main.drawDialogBox(g,(240-198)>>1,(320>>1)-31);
            ImageCache.drawOutlinedString(g,messages[scrollOffset], 240>>1,(320>>1)-25, 14779688, 15132390,Graphics.TOP | Graphics.HCENTER);
            ImageCache.drawOutlinedString(g,messages[scrollOffset+1],  240>>1,(320>>1)-5, 14779688, 15132390,Graphics.TOP | Graphics.HCENTER);
            if(System.currentTimeMillis()%1000>500)
            ImageCache.drawSpriteAt(g, 1017,1,(240>>1)-8,(320>>1)+21,Graphics.TOP | Graphics.LEFT);
        }
        // Mana warning, shown for three seconds after a skill is refused.
        if (System.currentTimeMillis()-lastMessageTime<3000) {
            g.setColor(255, 51, 0);
            ImageCache.drawOutlinedString(g, "法力不足！", 240>>1, 90, 16724736, 6579300,Graphics.TOP|Graphics.HCENTER);
        }
        g.setClip(0, 0,240,320);
        // Bottom sprite, lifted 2 px during idle frames 10 and 11 and skipped while a transition
        // runs. It moves down with panelOffset.
        if(Main.gameCanvas.transitionType<0){
        if(idleAnimFrame==10||idleAnimFrame==11)
            ImageCache.drawSpriteAt(g, 1048,-1,1,320-15+panelOffset,Graphics.TOP | Graphics.LEFT);
        else
            ImageCache.drawSpriteAt(g, 1048,-1,1,320-13+panelOffset,Graphics.TOP | Graphics.LEFT);
    }
        // Fade-in overlay: the alpha tile is stamped over the whole 240 × 320 screen in 16 px
        // steps. ImageCache.fadeLevel drops by 255 / fadeStep per frame (51 with a step of 5),
        // forcing full redraws until it is negative.
        if(ImageCache.fadeLevel>=0){
            g.setClip(0, 0,240,320);
            ImageCache.setAlphaLayer(ImageCache.fadeLevel);
            for(int i = 0; i < 320; i += 16) {
                for(int j = 0; j < 240; j += 16) {
                    ImageCache.drawAlphaLayer(g, j, i);
                }
            }
            ImageCache.fadeLevel -= 255 / ImageCache.fadeStep;
            needsRedraw=true;
        }
    }

    /**
     * Handles a key press by state. Soft key 1 pauses during battle. Soft key 2 steps back: from
     * target to skill, from skill to card, and from card to the previous hero's plan. Game actions
     * move or confirm the selection. Every press ends with a repaint that is waited for.
     */
    public void onKey(int keyCode) {
        // Outside battle, this key is not matched here or by the soft key 2 branch, so it reaches
        // the game-action switch.
        if(inBattle&&Math.abs(keyCode)==Main.softKey1Code) {
            Main.gameCanvas.paused = true;
        }

        else if(Math.abs(keyCode)==Main.softKey2Code&&(state==3||state==5||state==6||state==1)){
            // Back from target choice returns to the skill list. A plain attack has no list, so it
            // drops to card choice and the card goes back to its rest x.
            if(state==6&&skillIndex!=-1){
                state=5;
            }
            else if(state==5||(state==6&&skillIndex==-1)){
                MapCanvas.cardSlots[selectedSlot][3]=240-(5-selectedSlot)*28-50;
                state=3;
            }
            else if(state==3){
                // Undo: the nearest row below activeUnit holding a plan becomes active again. Its
                // queue row is cleared, its card returns to the hand, and its target and skill are
                // restored so state 6 reopens with them. The skill id is looked up in the hero's
                // list to find its row. The window is placed so that row shows with two visible
                // rows; row 3 of 4 gives scrollOffset 2.
                for(int i=activeUnit-1;i>=0;i--)if(turnQueue[i][3]!=-1){
                    activeUnit=i;
                    needsRefresh=true;
                    turnQueue[i][3]=-1;
                    selectedSlot=turnQueue[i][0];
                    MapCanvas.cardSlots[selectedSlot][4]=0;
                    targetUnit=turnQueue[i][4];
                    itemCount=mainApp.heroData[units[activeUnit][3]][13].length()/2;
                    int skillId=turnQueue[i][5];
                    skillIndex=-1;
                    for(int indx=0;indx<itemCount;indx++) if(skillId==Integer.parseInt(mainApp.heroData[units[activeUnit][3]][13].substring(indx*2,(indx*2)+2)))
                    {
                        skillIndex=indx;
                        break;
                    }
                    scrollOffset=skillIndex==-1?0:skillIndex;
                    if(scrollOffset>itemCount-2)scrollOffset=Math.max(0,itemCount-2);
                    state=6;
                    break;
                }
            }
        }
        else{
            switch(canvas.getGameAction(keyCode)){
                case Canvas.UP:
                    // Skill cursor up; the window follows when the cursor goes above it.
                    if(state==5&&skillIndex!=-1){
                        if(skillIndex>0){
                            skillIndex--;
                            if(skillIndex<scrollOffset)scrollOffset=skillIndex;
                        }
                    }

                    else if(state==6){
                        // side here is the side that may not be picked: heroes for plain attacks
                        // and attack skills, enemies for heals. The cursor wraps through the rows,
                        // skipping that side and any unit not alive. A whole-side target (-1) does
                        // not move.
                        int skillId=skillIndex==-1?-1:Integer.parseInt(mainApp.heroData[units[activeUnit][3]][13].substring(skillIndex*2,(skillIndex*2)+2));
                        int side=skillId==-1?0:mainApp.skillData[skillId][3].equals("1")?1:0;
                        if(targetUnit!=-1){
                            targetUnit--;
                            if(targetUnit<0)targetUnit=units.length-1;
                            while(units[targetUnit][10]<0||units[targetUnit][7]==side){
                                targetUnit--;
                                if(targetUnit<0)targetUnit=units.length-1;
                            }
                        }
                    }
                    break;
                case Canvas.DOWN:
                    // The cursor stops at the last skill. The window scrolls one row once the
                    // cursor passes its bottom.
                    if(state==5&&skillIndex!=-1){
                        if(skillIndex<itemCount-1){
                            skillIndex++;
                        }
                        if(skillIndex>=scrollOffset+visibleRows)scrollOffset++;
                    }
                    else if(state==6){
                        int skillId=skillIndex==-1?-1:Integer.parseInt(mainApp.heroData[units[activeUnit][3]][13].substring(skillIndex*2,(skillIndex*2)+2));
                        int side=skillId==-1?0:mainApp.skillData[skillId][3].equals("1")?1:0;

                        if(targetUnit!=-1){
                            targetUnit++;
                            if(targetUnit>=units.length)targetUnit=0;
                            while(units[targetUnit][10]<0||units[targetUnit][7]==side){
                                targetUnit++;
                                if(targetUnit>=units.length)targetUnit=0;
                            }
                        }
                    }
                    break;
                case Canvas.LEFT:
                    // Moves to the previous card not yet used (column 4 not 1), wrapping from slot
                    // 0 to the highest free slot.
                    if(state==3) {
                        while(--selectedSlot >= 0){
                            if(MapCanvas.cardSlots[selectedSlot][4]!=1) break;
                        }
                        if(selectedSlot<0){
                            selectedSlot=5-1;
                            while(selectedSlot>=0){
                                if(MapCanvas.cardSlots[selectedSlot][4]!=1)
                                    break;
                                selectedSlot--;
                            }
                        }
                    }
                    break;
                case Canvas.RIGHT:
                    // Moves to the next unused card, wrapping from slot 4 to the lowest free slot.
                    if(state==3) {
                        while(++selectedSlot <= 4){
                            if(MapCanvas.cardSlots[selectedSlot][4]!=1) break;
                        }
                        if(selectedSlot>4){
                            selectedSlot=0;
                            while(selectedSlot<=4){
                                if(MapCanvas.cardSlots[selectedSlot][4]!=1)
                                    break;
                                selectedSlot++;
                            }
                        }
                    }
                    break;
                case Canvas.FIRE:
                    // Victory pager. When the shown pair includes the last message, the screen
                    // closes and the map is rebuilt in mode 6. Otherwise it moves on two lines,
                    // playing a sound when leaving offsets 0, 6, 12 and so on. With 8 messages,
                    // presses move to offsets 2, 4 and 6, and the fourth press leaves.
                    if (state == 16) {
                        if(scrollOffset+2>=messageCount){
                            running = false;
                            Main.battleScene =null;
                            ImageCache.clearImages();
                            Main.mapView=new MapCanvas(mainApp);
                            MapCanvas.message="";
                            MapCanvas.frameDelay = 14;
                            MapCanvas.mode = 6;
                            mainApp.runNextProcess(6,-1);
                            Main.mapView.resetLevel();
                            Main.gameCanvas.transitionType = 1;
                            Main.gameCanvas.frameCounter = 0;
                            Main.gameCanvas.transitionProgress = 0;
                        }
                        else {
                            if (scrollOffset % 6 == 0) Main.gameCanvas.playInBackground("3.mid","audio/midi");
                            scrollOffset += 2;
                        }
                        break;
                    }
                    else if(state==3){
                        state=4;
                        break;
                    }
                    else if(state==5 ){
                        // A plain attack is always allowed, and a skill only if its cost (column
                        // 5) fits the unit's mana; otherwise the warning is timed. Skills whose
                        // column 2 is "1" aim at a whole side (target -1). Others start on the
                        // first living unit of the side to hit.
                        int skillId=skillIndex==-1?-1:Integer.parseInt(mainApp.heroData[units[activeUnit][3]][13].substring(skillIndex*2,(skillIndex*2)+2));
                        int side=skillId==-1?1:mainApp.skillData[skillId][3].equals("1")?0:1;
                        if(skillId==-1||(Integer.parseInt(mainApp.skillData[skillId][5])<=units[activeUnit][14])){
                            if(skillId==20){

                                // Skill id 20 leaves through screen mode 7, storing the id and
                                // side in Main instead of moving to state 6.
                                mainApp.enterScreenMode(7);
                                Main.pendingStage=skillId;
                                Main.pendingRow=side;
                                break;
                            }
                            if(skillId==-1||!mainApp.skillData[skillId][2].equals("1"))
                                targetUnit=findUnitOfSide(side);
                            else targetUnit=-1;
                            state=6;
                        }
                        if(skillId!=-1&&(Integer.parseInt(mainApp.skillData[skillId][5])>units[activeUnit][14])){
                            lastMessageTime=System.currentTimeMillis();
                        }
                    }
                    else if(state==6){
                        // Commits the active hero's plan. Its card values go to unitRecords, and
                        // the queue row at its own index gets the slot, values, actor, target and
                        // skill id. The hero's status becomes 1 and the card is marked used.
                        unitRecords[activeUnit][0]=MapCanvas.cardSlots[selectedSlot][1];
                        unitRecords[activeUnit][1]=MapCanvas.cardSlots[selectedSlot][0];
                        unitRecords[activeUnit][2]=MapCanvas.cardSlots[selectedSlot][2];
                        turnQueue[activeUnit][0]=selectedSlot;
                        turnQueue[activeUnit][1]=MapCanvas.cardSlots[selectedSlot][0];
                        turnQueue[activeUnit][2]=MapCanvas.cardSlots[selectedSlot][2];
                        turnQueue[activeUnit][3]=activeUnit;
                        turnQueue[activeUnit][4]=targetUnit;
                        // This stores the skill id, not the list position, because playback
                        // indexes skillData with it.
                        turnQueue[activeUnit][5]= skillIndex == -1 ? -1 : Integer.parseInt(mainApp.heroData[units[activeUnit][3]][13].substring(skillIndex * 2, (skillIndex * 2) + 2));
                        units[activeUnit][10]=1;
                        MapCanvas.cardSlots[selectedSlot][4]=1;
                        // Planning goes on with the first hero still at status 0. When none is
                        // left, enemies are planned and the queue is sorted.
                        boolean allPlanned=true;
                        int next=-1;
                        for(int i=0;i< units.length;i++){
                            if (units[i][10] == 0&&units[i][7]==0) {
                                allPlanned=false;
                                next=i;
                                break;
                            }
                        }
                        // Each living enemy gets random card values from 1 to 7 and a random skill
                        // from the two-digit list in enemyData column 8; an entry that parses to
                        // -1 is a plain attack. Single-target actions draw random rows until a
                        // living hero comes up.
                        if(allPlanned){
                            for(int i=0;i< units.length;i++){
                                if(units[i][10]==0&&units[i][7]==1){
                                    // For enemies, column 0 holds a random index into
                                    // mainApp.schools instead of a hand slot, and no card is
                                    // marked used.
                                    turnQueue[i][0]=Math.abs(random.nextInt()) % mainApp.schools.length;
                                    turnQueue[i][1]=Math.abs(random.nextInt()) % 7+1;
                                    turnQueue[i][2]=Math.abs(random.nextInt()) % 7+1;
                                    unitRecords[i][0]=turnQueue[i][0];
                                    unitRecords[i][1]=turnQueue[i][1];
                                    unitRecords[i][2]=turnQueue[i][2];
                                    turnQueue[i][3]=i;
                                    int skillSlot=Math.abs(random.nextInt()) % ((mainApp.enemyData[units[i][3]][8]).length()/2);
                                    turnQueue[i][5]=Integer.parseInt(mainApp.enemyData[units[i][3]][8].substring(skillSlot*2,skillSlot*2+2));
                                    if(turnQueue[i][5]==-1||!mainApp.skillData[turnQueue[i][5]][2].equals("1")){
                                    int targetEnemy=Math.abs(random.nextInt()) % units.length;
                                        while(units[targetEnemy][10]<0||units[targetEnemy][7]!=0){
                                        targetEnemy=Math.abs(random.nextInt()) % units.length;
                                        }
                                        turnQueue[i][4]=targetEnemy;
                                    }
                                    else turnQueue[i][4]=-1;
                                }
                            }
                            //sort
                            for(int i=0;i<6;i++){
                                // Bubble sort over the six rows: rows with a higher column 1 value
                                // move ahead, and rows with no actor move back. Card values 7, 5
                                // and 2 therefore act in that order.
                                for(int j=5;j>0;j--){
                                    if(turnQueue[j-1][3]==-1||turnQueue[j][1]>turnQueue[j-1][1]){
                                        int temp[]=turnQueue[j-1];
                                        turnQueue[j-1]=turnQueue[j];
                                        turnQueue[j]=temp;
                                    }
                                }
                            }
                            // Speed 10 drives the panel down in state 7.
                            slideSpeed=10;
                            state=7;
                        }
                        else{
                            // The next hero plans, and selectedSlot moves on, wrapping, to the
                            // next unused card.
                            activeUnit=next;
                            needsRefresh=true;
                            while(MapCanvas.cardSlots[selectedSlot][4]==1){
                                selectedSlot++;
                                if(selectedSlot>4)selectedSlot=0;
                            }
                            state=3;
                        }
                    }
                    break;
            }
        }
        repaintView();
        flushRepaint();
    }

    public void onKeyReleased(int keyCode) {
    }

    /**
     * Draws the action's effect on the unit if that unit is affected. That is the single target,
     * or, for a whole-side action, any unit on the actor's side, switched to the other side for
     * attack skills. render calls it per unit during state 10.
     */
    public void drawTargetEffect(Graphics g,int unit) {
        if (targetUnit == -1) {
            int side = units[activeUnit][7];
            // During playback skillIndex holds the skill id, so it indexes skillData directly.
            if (mainApp.skillData[skillIndex][3].equals("0")) side = side == 0 ? 1 : 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i][7] == side&&i==unit)
                     drawFrames(g,units[i][1] - (units[i][8] >> 1), units[i][2]);
            }
        } else {
            if (targetUnit == unit)
                 drawFrames(g,units[targetUnit][1] - (units[targetUnit][8] >> 1), units[targetUnit][2]);
        }
    }
    /**
     * Draws frame frameIndex of currentFrames, each part offset from x (the unit's horizontal
     * centre) and y (its base line). Every part uses image 1000 plus the fourth entry of the first
     * part of frame 0.
     */
    public void drawFrames(Graphics g ,int x,int y) {
            for (int j = 0; j < currentFrames[frameIndex].length; j++) {
                ImageCache.drawSpriteAt(g, currentFrames[0][0][3] + 1000, currentFrames[frameIndex][j][0] + 1, currentFrames[frameIndex][j][1] + x, currentFrames[frameIndex][j][2] + y, Graphics.TOP | Graphics.HCENTER);
            }
    }

    /**
     * Death frames over a dying unit, placed like the action effect.
     */
    public void drawDeadUnit(Graphics g,int t) {
        if (units[t][10] == -3) {
            drawFrames(g,units[t][1] - (units[t][8] >> 1), units[t][2]);
        }

    }

    /**
     * Revive after defeat. The hand is refilled, with kept cards parked at 103 + 26 × slot.
     * Present heroes, fallen ones included, get status 0 and full HP and mana, and the fade is
     * cleared. One revive is spent and saved. startBattle then sets state back to 1 and replays
     * the opening.
     */
    public void retryBattle() {
        int slot=0;
        for(int i=0;i<5;i++)if(MapCanvas.cardSlots[i][4]!=1){
            MapCanvas.cardSlots[slot][0]=MapCanvas.cardSlots[i][0];
            MapCanvas.cardSlots[slot][1]=MapCanvas.cardSlots[i][1];
            MapCanvas.cardSlots[slot][2]=MapCanvas.cardSlots[i][2];
            MapCanvas.cardSlots[slot][3]=240-(5-slot)*26-7;
            MapCanvas.cardSlots[slot][4]=MapCanvas.cardSlots[i][3];
            slot++;
        }
        for(int i=slot;i<5;i++){
            MapCanvas.cardSlots[i][0]=Math.abs(random.nextInt()) % 7+1;
            int type= Math.abs(random.nextInt()) % 6;
            MapCanvas.cardSlots[i][1]=type;
            MapCanvas.cardSlots[i][2]=Math.abs(random.nextInt()) % 7+1;
            MapCanvas.cardSlots[i][3]=240;
            MapCanvas.cardSlots[i][4]=0;
        }
        for(int i=0;i<units.length;i++)if(units[i][10]!=-1&&units[i][7]==0){
            units[i][10]=0;
            units[i][12]=units[i][13];
            units[i][14]=units[i][15];
        }
        fadeLevel=0;
        phaseTimer=0;
        ImageCache.clearImages();
        state=2;
        // State 15 offers the revive dialog only while this count is above zero.
        Main.playerRank--;
        mainApp.saveProgress();
        startBattle();
        needsRedraw=true;
    }

    /**
     * Returns the first living unit (status 0 or above) of the side, scanning from row 0, or -1
     * when the side has none. Defeat and victory are both decided by that -1.
     */
    public int findUnitOfSide(int side) {
        for (int i = 0; i < units.length; i++)
            if (units[i][10]>=0&&units[i][7] == side) return i;
        return -1;
    }
    /**
     * A null canvas makes this a no-op.
     */
    public void repaintView() {
        if (canvas != null) {
            canvas.repaint();
        }
    }
    /**
     * serviceRepaints blocks until pending paints are done, so the caller continues only after
     * render has run.
     */
    public void flushRepaint(){
        if (canvas != null) {
            canvas.serviceRepaints();
        }
    }
}
