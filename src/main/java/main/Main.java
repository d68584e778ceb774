package main;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleScreen;
import unnamed.GameCanvas;
import unnamed.ImageCache;
import unnamed.MapCanvas;
import unnamed.MenuScreen;
import unnamed.Prefs;
import unnamed.TextScreen;

public class Main extends MIDlet {
		
		/**
		 * Default soft key codes; startApp replaces each with the stored KEY_SOFT1 or KEY_SOFT2
		 * value whenever Prefs.readInt returns something other than -1.
		 */
		public static  int softKey1Code=6,softKey2Code=7;
		
		/**
		 * Dialogue lines, split on apostrophes by setStoryText. drawStory strips the last three
		 * characters of each line as a digit plus a two-digit portrait number, so "...101" shows
		 * the text before it with portrait 01.
		 */
		public String [] storyLines;
		/**
		 * Pixel offset by which the dialogue text is scrolled up inside the box; drawStory
		 * advances it 3 pixels per frame and snaps it to whole font heights.
		 */
		public int scrollOffset;
		/**
		 * When true, drawStory repaints the box and every visible character; when false it draws
		 * only the character at charIndex, so the typewriter effect costs one glyph per frame.
		 */
		public boolean needRedraw=false;
		/**
		 * storyIndex is the current entry of storyLines, and -1 means no dialogue is active:
		 * advanceStory sets it to -1 after the last line.
		 */
		public int storyIndex=-1,pendingIndex=-1;
		/**
		 * Count of characters already revealed on the current line; it reaches the line length
		 * when lineDone is set.
		 */
		public int charIndex=0;
		public boolean lineDone=false;
		/**
		 * When false, drawStory reveals the whole line at once instead of one character per tick.
		 */
		public boolean animated=true;
		/**
		 * Tile grids indexed [row][column], filled by loadMap from three consecutive blocks of a
		 * map file; triggerEventAt reads tileIds as event ids and the c script command overwrites
		 * them.
		 */
		public int [][]tileIds,tileFlags,tileExtras;
		/**
		 * Concatenated two-digit enemyLayout indices for the current stage, copied from
		 * formationPools by startStage; setupFormation picks one at random when called with -1,
		 * and an empty pool means the stage sets no random pool.
		 */
		public String randomPool="";
		/**
		 * One row per battle formation: the enemyData index for each of the three enemy slots
		 * (units 3 to 5), with -1 leaving a slot empty. Rows are chosen by the two-digit codes in
		 * formationPools or by the w command.
		 */
		public byte enemyLayout[][]={
		{0,0,0},
		{-1,2,-1},{-1,1,-1},{-1,3,-1},
		{-1,4,-1},{-1,4,4},
		{-1,6,6},{-1,6,4},{4,7,7},{4,7,4},{0,0,4},
		{4,0,5},{0,8,0},{-1,8,8},{-1,1,-1},{-1,9,9},{8,9,9},{8,8,8},
		{10,10,10},{9,10,10},
		{-1,11,-1}
		};
		/**
		 * Hero table. Columns used here: 0 name, 2 sprite id, 4 level, 5 previous experience
		 * threshold, 6 attack, 7 defense, 8 and 9 HP, 10 and 11 MP, 13 text set by the z command,
		 * 14 "1" when in the party, 15 next experience threshold ("0" is filled in by the
		 * constructor). enemyData uses 0 name, 2 sprite id, 6 HP and 7 MP.
		 */
		public String heroData[][]={
			{"金箍棒","1","403","0","1","0","70","10","400","400","300","300","1","0004","0","0"},
			{"李昆仑","0","406","0","1","0","27","23","120","120","30","30","4","000409180520","1","0"},
			{"灵儿","5","407","0","2","0","28","25","125","125","40","40","2","000713191420","0","0"},
			{"紫仙","4","408","0","3","0","29","27","145","145","50","50","1","00081215161720","0","0"}
		},enemyData[][]={
			{"武士","0","401","0","48","39","250","100","010106","50"},
			{"将军","0","400","0","58","49","1300","100","010101031112","300"},
			{"长股","0","402","0","32","26","1040","100","010109","100"},
			{"嗜血怪","0","410","0","120","86","5200","100","010101031112","1000"},
			{"灵角兽","0","404","0","22","22","160","100","010107","20"},
			{"氐人","0","405","0","48","39","250","100","010107","50"},
			{"山龟","0","412","0","26","24","200","100","010108","30"},
			{"氐人","0","405","0","48","39","250","100","010107","50"},
			{"牛头","0","409","0","61","50","400","100","010110","70"},
			{"长股","0","402","0","70","60","500","100","010107","80"},
			{"塔灵","0","411","0","86","72","900","100","010106","100"},
			{"塔灵","0","411","0","86","72","3120","100","01010609","600"},
			{"嗜血怪","0","410","0","200","100","5200","100","010101031112","1000"}
		};
		public String schools[]={"侠","仙","幻","武","道"};
/**
 * Skill table; setupFormation does not read it, but handlePendingAction mode 7 does: column 2
 * equal to "1" marks a skill that hits a whole side, so no single target is picked. Column 6 names
 * a sound file.
 */
public String skillData[][] = {{"普通攻击","0","0","0","100","0","3.wav"},{"普通攻击","1","0","0","100","0","3.wav"},{"金刚圈(群)","2","1","0","200","35","1.wav"},{"石殇(群)","3","1","0","110","30","1.wav"},{"火龙卷","4","0","0","150","10","1.wav"},{"疗伤术","5","0","1","100","12","4.wav"},{"火柱","6","0","0","130","10","1.wav"},{"利爪","7","0","0","130","10","1.wav"},{"落石","8","0","0","130","10","1.wav"},{"罗汉斩(群)","9","1","0","100","30","1.wav"},{"金钟罩","10","0","0","130","10","1.wav"},{"金钟狂舞(群)","10","1","0","80","10","1.wav"},{"龙卷风","11","0","0","190","50","1.wav"},{"灵光弹(群)","12","1","0","100","40","1.wav"},{"春风沐浴","5","0","1","120","12","4.wav"},{"回转咒","5","0","1","120","24","4.wav"},{"大回转咒","5","0","1","300","35","4.wav"},{"圣水甘霖(群)","5","1","1","200","45","4.wav"},{"气旋斩","13","0","0","200","45","4.wav"},{"霹雳弹","14","0","0","190","40","4.wav"},{"小鬼推磨","14","1","0","5000","0","4.wav"}};
		/**
		 * Four nesting levels: effect, frame, the parts drawn in that frame, and a short number
		 * list per part. Only the first part of each effect's first frame carries a fourth number;
		 * every other part has three.
		 */
		public byte spriteFrames[][][][]={
			{{{0,0,-48,18}},{{1,0,-48}},{{2,0,-48}},{{3,0,-48}},{{4,0,-48}}},{{{5,0,-48,18}},{{6,0,-48}},{{7,0,-48}},{{8,0,-48}},{{9,0,-48}}},
			{{{0,0,-50,51}},{{1,0,-50}},{{2,0,-50}},{{3,0,-50}},{{4,0,-50}},{{5,0,-50}},{{6,0,-50}},{{7,0,-50}},{{8,0,-50}},{{9,0,-50}}},
			{{{0,0,-60,22},{0,0,-96},{0,0,-24}},{{1,0,-60},{1,0,-96},{1,0,-24}},{{2,0,-60},{2,0,-96},{2,0,-24}},{{3,0,-60},{3,0,-96},{3,0,-24}},{{4,0,-60},{4,0,-96},{4,0,-24}},{{5,0,-60},{5,0,-96},{5,0,-24}},{{6,0,-60},{6,0,-96},{6,0,-24}},{{7,0,-60},{7,0,-96},{7,0,-24}},{{8,0,-60},{8,0,-96},{8,0,-24}},{{9,0,-60},{9,0,-96},{9,0,-24}}},
			{{{0,64,-48,10}},{{1,60,-48}},{{2,56,-48}},{{3,52,-48}},{{4,48,-48}},
			{{0,44,-48}},{{1,40,-48}},{{2,36,-48}},{{3,32,-48}},{{4,28,-48}},
			{{0,24,-48}},{{1,20,-48}},{{2,16,-48}},{{3,12,-48}},{{4,8,-48}},
			{{0,4,-48}},{{1,0,-48}},{{2,-4,-48}},{{3,-8,-48}},{{4,-12,-48}},
			{{0,-16,-48}},{{1,-20,-48}},{{2,-24,-48}},{{3,-28,-48}},{{4,-32,-48}}},
			{{{0,0,-48,31}},{{1,0,-48}},{{2,0,-48}},{{3,0,-48}},{{4,0,-48}},{{5,0,-48}},{{0,0,-48}},{{1,0,-48}}},
			{{{0,-1,-48,10}},{{1,1,-48}},{{2,-1,-48}},{{3,1,-48}},{{4,-1,-48}},
			{{0,1,-48}},{{1,-1,-48}},{{2,1,-48}},{{3,-1,-48}},{{4,1,-48}},
			{{0,-1,-48}},{{1,1,-48}},{{2,-1,-48}},{{3,1,-48}},{{4,-1,-48}},
			{{0,1,-48}},{{1,-1,-48}},{{2,1,-48}},{{3,-1,-48}},{{4,1,-48}},
			{{0,-1,-48}},{{1,1,-48}},{{2,-1,-48}},{{3,1,-48}},{{4,-1,-48}}},
			{{{0,0,-48,18},{0,-6,-48},{0,6,-48}},
			{{1,0,-48},{1,-6,-48},{1,6,-48}},
			{{2,0,-48},{2,-6,-48},{2,6,-48}},
			{{3,0,-48},{3,-6,-48},{3,6,-48}},
			{{4,0,-48},{4,-6,-48},{4,6,-48}},
			{{5,0,-48},{5,-6,-48},{5,6,-48}},
			{{6,0,-48},{6,-6,-48},{6,6,-48}},
			{{7,0,-48},{7,-6,-48},{7,6,-48}},
			{{8,0,-48},{8,-6,-48},{8,6,-48}},
			{{9,0,-48},{9,-6,-48},{9,6,-48}}},
			{{{0,0,-92,22}},{{1,0,-84}},{{2,0,-74}},{{3,0,-62}},{{4,0,-48}},{{5,-5,-92}},{{6,-5,-84}},{{7,-5,-74}},{{8,-5,-62}},{{9,-5,-48}}},
			{{{0,0,-48,32}},{{1,0,-48}},{{2,0,-48}},{{3,0,-48}},{{4,0,-48}},{{3,0,-48}},{{2,0,-48}},{{1,0,-48}},{{0,0,-48}}},
			{{{0,0,-48,34}},{{1,0,-48}},{{2,0,-48}},{{3,0,-48}},{{4,0,-48}},{{3,0,-48}},{{2,0,-48}},{{1,0,-48}},{{0,0,-48}}},
			{{{0,0,-48,33}},{{1,0,-48}},{{2,0,-48}},{{3,0,-48}},{{0,0,-48}},{{1,0,-48}},{{2,0,-48}},{{3,0,-48}},{{0,0,-48}},{{1,0,-48}},{{2,0,-48}},{{3,0,-64}}},
			{{{0,0,-48,50}},{{1,0,-48}},{{2,0,-48}},{{3,0,-48}},{{4,0,-48}},{{3,0,-48}},{{2,0,-48}},{{1,0,-48}},{{0,0,-48}}},
			{{{0,48,-64,32},{0,48,-28}},{{1,48,-64},{1,48,-28}},{{2,48,-64},{2,48,-28}},{{3,48,-64},{3,48,-28}},{{4,48,-64},{4,48,-28}},{{0,48,-64},{0,48,-28}},{{1,48,-64},{1,48,-28}},{{2,48,-64},{2,48,-28}},{{3,48,-64},{3,48,-28}},{{4,48,-64},{4,48,-28}},{{0,24,-55},{0,24,-37}},{{1,0,-46},{1,0,-46}},{{2,-24,-37},{2,-24,-55}},{{3,-48,-28},{3,-48,-64}},{{4,-72,-19},{4,-72,-73}}},
			{{{0,0,-30,50}},{{1,0,-30}},{{2,0,-30},},{{3,0,-30},{0,-11,-57}},{{4,0,-30},{1,-11,-57}},{{2,-11,-57}},{{3,-11,-57},{0,11,-57}},{{4,-11,-57},{1,11,-57}},{{2,11,-57}},{{3,11,-57}},{{4,11,-57}}}
		};
		/**
		 * Ten single-part frames whose second number steps from 0 down to -36 by 4 while the third
		 * stays at -48.
		 */
		public byte deathFrames[][][]={{{0,0,-48,11}},{{1,-4,-48}},{{2,-8,-48}},{{3,-12,-48}},{{4,-16,-48}},{{5,-20,-48}},{{6,-24,-48}},{{7,-28,-48}},{{8,-32,-48}},{{9,-36,-48}}};
		/**
		 * Queue of running event chains, each a String[4]: [0] the mapCells group index, [1] the
		 * position code that fires the current step, [2] its condition script, [3] the index of
		 * the current cell within the group. Saved and restored through Prefs by saveMapData and
		 * loadGameData.
		 */
		public Vector activeProcesses=new Vector();
		/**
		 * Condition strings taken from p.map, referenced by mapCells[..][..][1]; the fixed size
		 * means p.map may hold at most 40 non-empty conditions.
		 */
		public String eventConditions[]=new String[40];
		/**
		 * Next free slot in eventConditions; loadMapCells increments it for each condition it
		 * stores.
		 */
		public int conditionCount=0;
		/**
		 * mapCells[group][cell] holds four ints: 0 the position code that fires the cell, 1 an
		 * eventConditions index or -1, 2 a started flag (0 or 1, set for a group's first cell when
		 * its chain is queued), 3 the line offset in p.map read by getEventScript.
		 */
		public int mapCells[][][];
		/**
		 * Each character is a 14-character record read by buildRoleTable: type(2) x(2) y(2), two
		 * single digits, direction(1), event id(3), a visibility digit and a separator.
		 * "000505100-011>" gives type 0 at (5,5), digits 1 and 0, direction 0, event id -1
		 * ("-01"), visible because the digit at offset 12 is "1".
		 */
		public String roleLists[]={
		"000505100-011>","000505100-011>0304032028001>",
		"000505100-011>010905241-011>","000505100-011>050905211-011>",
		"021604203-011>011603203-001>021504203-011>021704203-011>"//5
		,"010509203-001>020407203-011>020507203-011>020607203-011>",
		"010509203-001>070405251-011>010506251-011>010605252-011>",
		"000505100-010>"
		,"000505100-011>0505072118011>031507201-010>","000505100-011>0409042108021>",//10
		"000507103-011>0605040308031>0614050308031>0605100308031>",
		"000505100-011>0813142008041>0714172408051>","0714172408051>070509212-010>",
		"000105100-011>0704022138061>",
		"020402103-011>0704022138061>"//15
		,"020402103-011>","000505100-011>0105042008071>",
		"000505100-011>0303022008081>","000505100-011>0305022008081>0704022138091>"
		,"000607103-011>040707211-011>080606210-011>"//20
		,"000607103-011>0804022108101>","000505100-011>0304022038111>",
		"000505100-011>0406022108121>0405052128131>","000505100-011>031405201-011>",
		"000505100-011>0106052008131>040605213-010>"//25
		,"000504103-011>040706211-011>080604210-011>080604213-010>",
		"000505100-011>021303200-011>021503200-011>","020402103-011>021303200-011>021503200-011>"
		};
		/**
		 * Indexed by stageTable column 2; each string is a run of two-digit enemyLayout indices,
		 * so "0405" lets a random battle use layout 4 or 5.
		 */
		public String formationPools[]={"061011","04","0405","0607","060809","1213","1415","14151617","1819"};
		/**
		 * One row per stage: 0 map file id, 1 roleLists index, 2 formationPools index or -1, 3
		 * doorRules group, 4 battle background id, 5 formationPositions index, 6 number of
		 * wandering enemy markers, 7 marker sprite set (0 picks 1040 to 1042, 1 picks 1044 to
		 * 1045). Leading-zero literals such as 00 and 03 are octal in Java, so digits 8 and 9
		 * cannot be written that way.
		 */
		public int stageTable[][]={
			{00,00,-1,00,-1,00,03,00},{1,1,-1,1,-1,0,0,0},
			{2,8,1,2,1009,1,3,0},{3,0,2,3,1019,0,3,0},{4,0,3,4,1026,0,0,0},
			{5,2,3,5,1026,0,0,0},{6,6,3,5,1026,0,0,0},{7,4,-1,3,-1,0,3,0},
			{8,7,-1,-1,-1,0,6,0},{9,12,-1,-1,-1,0,3,0},
			{10,26,4,6,1049,0,3,1},{11,13,-1,7,1049,0,0,1},{12,15,0,8,1049,0,0,1},
			{13,16,0,9,1049,0,0,1},{14,17,0,10,1049,0,0,1},{15,0,0,11,1049,0,0,1},
			{16,19,-1,-1,-1,0,0,0},{17,0,5,14,1009,0,3,0},{18,0,6,15,1028,0,0,0},
			{19,0,6,16,1028,0,0,0},{20,0,7,17,1028,0,0,0},
			{21,22,7,18,1028,0,0,0},{11,20,-1,12,-1,0,0,1},
			{1,21,-1,13,-1,0,0,1},
			{22,0,8,19,1009,0,3,0},{23,0,8,20,1009,0,3,0},{24,24,8,21,1026,0,0,0}
		};
		/**
		 * Per battle layout, six {x, y} screen positions: slots 0 to 2 for heroes, 3 to 5 for
		 * enemies.
		 */
		public int formationPositions[][][]={{{199,191},{233,209},{212,236},{106,180},{64,215},{115,232}},{{199,191},{233,209},{212,236},{106,180},{64,215},{115,232}},{{146,126},{171,139},{156,159},{78,118},{47,143},{85,156}},{{140,136},{171,146},{150,159},{75,135},{50,148},{65,158}},{{146,106},{171,124},{156,159},{50,100},{72,128},{55,156}},{{146,126},{171,139},{156,159},{78,123},{47,138},{80,156}}};
		/**
		 * Current formationPositions row, set from stageTable column 5 by startStage and read when
		 * battle units are placed.
		 */
		public int formationIndex;
		
/**
 * Per effect, a flat list of (image id, frame argument) pairs loaded by the x command; every row
 * must have an even length because the loop steps through pairs.
 */
public int effectTable[][]={{1005,1,1005,4,1027,-1,510,-1,506,-1,507,-1,503,-1,502,-1,504,-1,505,-1,543,-1,542,-1,541,-1,540,-1,500,-1,501,-1,1017,1,1024,1},{1000,-1,515,-1,523,-1,514,-1,522,-1,521,-1,520,-1,518,-1,519,-1,1005,2,1005,3,1041,-1,1020,-1,1017,1,1006,-1,1040,-1,1042,-1},{1027,-1,522,-1,514,-1,523,-1,515,-1,520,-1,521,-1,519,-1,518,-1},{559,-1,511,-1,513,-1,514,-1,515,-1},{1000,-1,1047,-1,1006,-1,1040,-1,1041,-1,1042,-1},{540,-1,541,-1}};
        /**
         * Row of doorRules that triggerEventAt searches; set from stageTable column 3 and also
         * matched by "d" tokens in checkScriptCondition.
         */
        public int currentDoorGroup;
        /**
         * Door rules per group: {event id, state, script run when the state is "0", script run
         * when it is "1", stopX, stopY}. A stop of -1 matches any position, so
         * {"130","1","","|k5|b14031031|","3","1"} fires only for event 130 at (3,1), while a rule
         * with -1 stops fires wherever that id is met.
         */
        public String doorRules[][][]={
		{{"34","1","","|k5|b01040931|","-1","-1"},{"20","1","","|k5|b02050101|","-1","-1"}},
		{{"-2","1","","|k5|b00050301|","-1","-1"}},
		{{"-2","1","","|k5|b00051131|","-1","-1"},{"-3","1","","|k5|b03090101|","-1","-1"}},
		{{"20","1","","|k5|b02001631|","-1","-1"},{"19","1","","|k5|b04021431|","-1","-1"}},
		{{"-3","1","","|k5|b03160101|","-1","-1"},{"-2","0","|k5|b06051431|","|k5|b05051431|","-1","-1"}},
		{{"78","1","","|k5|b04020101|","-1","-1"}},
		{{"111","1","","|k5|b11040931|","-1","-1"},{"106","0","|s'大胆，龙宫岂是你等进去的地方！103'这里守备森严,还是别进去了！101'|","|k5|b12011431|","-1","-1"}},
		{{"-2","1","","|k5|b10142501|","-1","-1"}},
		{{"113","1","","|k5|b10140201|","-1","-1"},{"-2","1","","|k5|b13051631|","-1","-1"}},
		{{"-2","1","","|k5|b12010101|","-1","-1"},{"130","1","","|k5|b14031031|","3","1"},{"130","1","","|k5|b15031031|","9","1"}},{{"-2","1","","|k5|b13030101|","-1","-1"}},
		{{"-2","1","","|k5|b13090101|","-1","-1"}},{{"-2","1","","|k5|b17160801|","-1","-1"}},
		{{"-2","1","","|k5|b17150701|","-1","-1"}},
		{{"34","1","","|k5|b22040931|","16","8"},{"34","1","","|k5|b23040931|","15","7"},{"155","0","|s'好雄伟的塔。101'|","|k5|b18091431|","-1","-1"},{"20","0","|s'现在还不能离开。101'|","|k5|b24051431|","-1","-1"}},
		{{"-3","1","","|k5|b19091331|","-1","-1"},{"-4","1","","|k5|b19010831|","-1","-1"},{"-5","1","","|k5|b19181131|","-1","-1"},{"-6","1","","|k5|b19140931|","-1","-1"},{"-7","1","","|k5|b19010131|","-1","-1"},{"-2","1","","|k5|b17030431|","-1","-1"},{"133","1","","|z0000|z0300|i'获得灵芝眼'|s'全体等级提高1！101'|c18-1-1000|","-1","-1"}},
		{{"-2","1","","|k5|b18170501|","-1","-1"},{"-3","1","","|k5|b20180931|","-1","-1"},{"-6","1","","|k5|b18040101|","-1","-1"},{"-5","1","","|k5|b20011331|","-1","-1"},{"-4","1","","|k5|b20181331|","-1","-1"},{"-7","1","","|k5|b18060501|","-1","-1"},{"-9","1","","|k5|b20010331|","-1","-1"},{"-10","1","","|k5|b18010101|","-1","-1"},{"-8","1","","|k5|b18190101|","-1","-1"}},
		{{"-3","1","","|k5|b19011301|","-1","-1"},{"-2","1","","|k5|b21050831|","-1","-1"},{"-4","1","","|k5|b19190101|","-1","-1"},{"-5","1","","|k5|b19060701|","-1","-1"},{"-6","1","","|k5|b19090601|","-1","-1"},{"133","1","","|z0000|z0300|i'获得灵芝眼'|s'全体等级提高1！101'|c20-1-1000|","-1","-1"}},
		{{"-2","1","|s'刚才的晃动已经把通道堵住了！101'|","|k5|b20130101|","-1","-1"},{"133","0","|s'一个上锁的箱子，似乎非常重要。101'|","","-1","-1"}},
		{{"-2","1","","|k5|b25051431|","-1","-1"},{"-3","1","","|k5|b17090101|","-1","-1"}},
		{{"-2","1","","|k5|b24050101|","-1","-1"},{"-3","1","","|k5|b26061431|","-1","-1"}},
		{{"-2","1","","|k5|b25040501|","-1","-1"}}};
		/**
		 * Concatenation of 9-character tile edits: map id(2), x(2), y(2), new tile id(3). The c
		 * command appends to it and startStage replays the records that match the loaded map.
		 */
		public String mapChanges="";
		/**
		 * Index into stageTable of the stage on screen; matched by "c" condition tokens and saved
		 * under cardID.
		 */
		public int currentStage;
		/**
		 * Map file id of the current stage; the c command edits tileIds only when its map id
		 * equals this.
		 */
		public int currentMapFile;
		/**
		 * Index in MapCanvas.characters of the character last matched by triggerEventAt; the t
		 * command uses it when given -1.
		 */
		public int lastMatchIndex;
		/**
		 * Set when the mode 2 request fails or is cancelled.
		 */
		public static boolean failedSend=false;
		/**
		 * Save counter persisted in byte 0 of the progress record; a successful mode 0 request
		 * adds 3.
		 */
		public static int remainingSaves=3;
		
		/**
		 * Unlock flags for stages 10 and 17; while false, the b command diverts entry to those
		 * stages into the mode 1 request.
		 */
		public static boolean firstBossDone=false,secondBossDone=false;
		
		public static int tempValue=0;
        
        /**
         * Arguments for Prefs.sendCommand; readAppProperties replaces them with the SendNo and
         * smsCMD application properties when those are present and non-empty.
         */
        public static String sendNumber=String.valueOf(10086),smsCommand="";
	/**
	 * Destination of a b command held back until the mode 1 request succeeds. Mode 7 reuses
	 * pendingStage as a skill index (or -1) and pendingRow as a side.
	 */
	public static int pendingStage,pendingRow,pendingSlot,pendingLevel,pendingFlag;
	public static int playerRank=3;
	public static boolean busy=false;
	/**
	 * Bonus counters raised by modes 4, 5 and 6 and stored in bytes 4 to 6 of the progress record.
	 */
	public static int actionBonus=0,moveBonus=0,healBonus=0;
	/**
	 * Persisted in byte 7; checkPlayTime sets it to 1 and every successful request sets it to 0.
	 */
	public static int saveState=1;
	/**
	 * registerTime stays -1 until a stored registration time is read.
	 */
	public static long registerTime=-1L,lastPlayTime=-1L;
	public static Display display;
	public static MenuScreen storyScreen;
	public static boolean muted=false;
	public static MapCanvas mapView;
	public static GameCanvas gameCanvas;
	public static TextScreen helpScreen;
	public static BattleScreen battleScene;
	
    public static Random random = new Random();

/**
 * Records the first-run time under zhuceTime and the last play time under lastPlay, and resets
 * saveState to 1 when more than a day (86,400,000 ms) has passed since the last play or less than
 * an hour (3,600,000 ms) since registration. On the very first run both keys are absent, so
 * neither check runs. The progress record is always rewritten at the end.
 */
public void checkPlayTime() {
        long curTime = System.currentTimeMillis();
        if (Prefs.readBytes("zhuceTime") == null) {
            Prefs.writeBytes(Long.toString(curTime).getBytes(), "zhuceTime");
            System.err.println(new StringBuffer().append("curtime=").append(curTime).toString());
        } else {
            // Only reached when a registration time is stored; otherwise registerTime keeps -1 and
            // the one-hour test cannot be true.
            registerTime = Long.parseLong(new String((byte[]) Prefs.readBytes("zhuceTime")));
            System.err.println(new StringBuffer().append("zhuceTime=").append(registerTime).toString());
        }
        if (Prefs.readBytes("lastPlay") == null) {
            Prefs.writeBytes(Long.toString(curTime).getBytes(), "lastPlay");
        } else {
            long lastPlay = Long.parseLong(new String((byte[]) Prefs.readBytes("lastPlay")));
            // Example: a last play 90,000,000 ms ago exceeds one day, so saveState becomes 1 even
            // if the registration check fails.
            if (curTime - lastPlay > 86400000L || curTime - registerTime < 3600000L) {
                saveState = 1;
            }
            Prefs.writeBytes(Long.toString(curTime).getBytes(), "lastPlay");
        }
        saveProgress();
    }

    /**
     * Packs the progress fields into an 8-byte record in a fixed order that loadProgress reads
     * back by position. Each value is cast to byte, so it must stay within -128 to 127 to survive
     * the round trip.
     */
    public void saveProgress() {
        byte data[] = new byte[8];
        data[0] = (byte) remainingSaves;
        data[1] = firstBossDone ? (byte) 1 : 0;
        data[2] = secondBossDone ? (byte) 1 : 0;
        data[3] = (byte) playerRank;
        data[4] = (byte) actionBonus;
        data[5] = (byte) moveBonus;
        data[6] = (byte) healBonus;
        data[7] = (byte) saveState;
        Prefs.writeBytes(data, "mythtime2pay");
    }

    /**
     * Restores the fields written by saveProgress; if no record exists, the static defaults stay
     * in place.
     */
    public void loadProgress() {
        byte data[] = (byte[]) Prefs.readBytes("mythtime2pay");
        if (data != null) {
			remainingSaves = data[0] ;
			firstBossDone = data[1] == 1;
			secondBossDone = data[2] == 1;
			playerRank = data[3] ;
			actionBonus = data[4] ;
			moveBonus = data[5] ;
			healBonus = data[6] ;
            saveState = data[7] ;
        }
     }
/**
 * Opens the purchase dialog on the GameCanvas; mode is kept in messageIndex and later selects the
 * branch of handlePendingAction. serviceRepaints forces the paint to finish before returning, so
 * the dialog is visible at once.
 */
public void enterScreenMode(int mode) {
        gameCanvas.showLobby = 0;
        gameCanvas.paused = true;
        gameCanvas.purchaseDialog = true;
        gameCanvas.messageIndex = mode;
        gameCanvas.checkActivation();
        ((Canvas) gameCanvas).repaint();
        ((Canvas) gameCanvas).serviceRepaints();
}
    /**
     * Resolves the dialog opened by enterScreenMode: ok means confirmed. Each of the eight modes
     * (0 to 7) shows a wait message, then runs on its own thread so the blocking sendCommand and
     * sleeps do not stall the caller. A result of 0 counts as success and applies the reward;
     * otherwise a failure or cancel message is shown for two seconds. The shared tail clears
     * purchaseDialog, messageIndex and messageWaiting, but any exception in the thread skips that
     * tail.
     */
    public void handlePendingAction(boolean ok) {
        GameCanvas.showCheatMenu = false;
        // Mode 0 adds three saves and then reopens the save confirmation with the new count. It
        // sets needsRedraw instead of clearing paused, because the save prompt stays up.
        if (gameCanvas.messageIndex == 0) {
            gameCanvas.messageWaiting = true;
            gameCanvas.messageDuration = "-=请稍候=-";
            new Thread() {
                public void run() {
                    try {
                        if (ok) {
                            int res = Prefs.sendCommand(sendNumber, smsCommand);
                            if (res == 0) {
                                gameCanvas.messageDuration = "存储点增加成功";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(1000);
                                // saveState must be cleared before saveProgress so that the stored
                                // byte 7 reflects the completed request.
                                remainingSaves += 3;
                                saveState = 0;
                                saveProgress();
                                // The save prompt text is rebuilt here because remainingSaves has
                                // just changed.
                                gameCanvas.expr = new StringBuffer().append("确定保存吗？(剩余").append(remainingSaves).append("次)").toString();
                                gameCanvas.showMessage = true;
                                gameCanvas.selectedOption = 0;
                                gameCanvas.showLobby = 0;
                            } else {
                                gameCanvas.messageDuration = "发送失败";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(2000);
                            }
                        } else {
                            gameCanvas.messageDuration = "已取消";
                            ((Canvas) gameCanvas).repaint();
                            ((Canvas) gameCanvas).serviceRepaints();
                            Thread.sleep(2000);
                        }
                        gameCanvas.needsRedraw = true;
                        gameCanvas.purchaseDialog = false;
                        gameCanvas.messageIndex = -1;
                        gameCanvas.messageWaiting = false;
                        ((Canvas) gameCanvas).repaint();
                        ((Canvas) gameCanvas).serviceRepaints();
                    } catch (Exception e) { }
                }
            }
            .start();
        } else if (gameCanvas.messageIndex == 1) {
            gameCanvas.messageWaiting = true;
            gameCanvas.messageDuration = "-=请稍候=-";
            new Thread() {
                public void run() {
                    try {
                        if (ok) {
                            int res = Prefs.sendCommand(sendNumber, smsCommand);
                            if (res == 0) {
                                gameCanvas.messageDuration = "区域已开通";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(1000);
                                // Only stages 10 and 17 are gated, so only their flags change.
                                if (pendingStage == 10) {
                                    firstBossDone = true;
                                } else if (pendingStage == 17) {
                                    secondBossDone = true;
                                }
                                saveState = 0;
                                saveProgress();
                                startStage(pendingStage, pendingRow, pendingSlot, pendingLevel, pendingFlag == 1);
                            } else {
                                gameCanvas.messageDuration = "发送失败";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(2000);
                            }
                        } else {
                            gameCanvas.messageDuration = "已取消";
                            ((Canvas) gameCanvas).repaint();
                            ((Canvas) gameCanvas).serviceRepaints();
                            Thread.sleep(2000);
                        }
                        gameCanvas.paused = false;
                        gameCanvas.purchaseDialog = false;
                        gameCanvas.messageIndex = -1;
                        gameCanvas.messageWaiting = false;
                        ((Canvas) gameCanvas).repaint();
                        ((Canvas) gameCanvas).serviceRepaints();
                    } catch (Exception e) { }
                }
            }
            .start();
        } else if (gameCanvas.messageIndex == 2) {
            gameCanvas.messageWaiting = true;
            gameCanvas.messageDuration = "-=请稍候=-";
            new Thread() {
                public void run() {
                    try {
                        if (ok) {
                            int res = Prefs.sendCommand(sendNumber, smsCommand);
                            if (res == 0) {
                                gameCanvas.messageDuration = "复活成功";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(1000);
                                playerRank = 2;
                                saveState = 0;
                                battleScene.retryBattle();
                                gameCanvas.paused = false;
                                gameCanvas.needsRedraw = true;
                                gameCanvas.showMessage = false;
                            } else {
                                gameCanvas.messageDuration = "发送失败";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(2000);
                                failedSend = true;
                            }
                        } else {
                            gameCanvas.messageDuration = "已取消";
                            ((Canvas) gameCanvas).repaint();
                            ((Canvas) gameCanvas).serviceRepaints();
                            Thread.sleep(2000);
                            failedSend = true;
                        }
                        gameCanvas.paused = false;
                        gameCanvas.purchaseDialog = false;
                        gameCanvas.messageIndex = -1;
                        gameCanvas.messageWaiting = false;
                        ((Canvas) gameCanvas).repaint();
                        ((Canvas) gameCanvas).serviceRepaints();
                    } catch (Exception e) { }
                }
            }
            .start();
        } else if (gameCanvas.messageIndex == 3) {
            gameCanvas.messageWaiting = true;
            gameCanvas.messageDuration = "-=请稍候=-";
            new Thread() {
                public void run() {
                    try {
                        if (ok) {
                            int res = Prefs.sendCommand(sendNumber, smsCommand);
                            if (res == 0) {
                                gameCanvas.messageDuration = "获得最强牌";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(1000);
                                for (int i = 0; i < 5; i++) {
                                    MapCanvas.cardSlots[i][3] = 240;
                                    MapCanvas.cardSlots[i][0] = 7;
                                    MapCanvas.cardSlots[i][1] = 5;
                                    MapCanvas.cardSlots[i][2] = 7;
                                    MapCanvas.cardSlots[i][4] = 0;
                                }
                                // mapView is null during battles because the w and m commands
                                // clear it, so this test tells the map case from the battle case.
                                if (mapView != null) {
                                    MapCanvas.mode = 3;
                                    busy = true;
                                } else if (battleScene != null) {
                                    battleScene.state = 13;
                                }
                                saveState = 0;
                                saveProgress();
                            } else {
                                gameCanvas.messageDuration = "发送失败";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(2000);
                            }
                        } else {
                            gameCanvas.messageDuration = "已取消";
                            if (battleScene != null) {
                                battleScene.needsRedraw = true;
                            }
                            ((Canvas) gameCanvas).repaint();
                            ((Canvas) gameCanvas).serviceRepaints();
                            Thread.sleep(2000);
                        }
                        gameCanvas.paused = false;
                        gameCanvas.purchaseDialog = false;
                        gameCanvas.messageIndex = -1;
                        gameCanvas.messageWaiting = false;
                        if (battleScene != null) {
                            battleScene.needsRedraw = true;
                        }
                        ((Canvas) gameCanvas).repaint();
                        ((Canvas) gameCanvas).serviceRepaints();
                    } catch (Exception e) { }
                }
            }
            .start();
        } else if (gameCanvas.messageIndex == 4) {
            gameCanvas.messageWaiting = true;
            gameCanvas.messageDuration = "-=请稍候=-";
            new Thread() {
                public void run() {
                    try {
                        if (ok) {
                            int res = Prefs.sendCommand(sendNumber, smsCommand);
                            if (res == 0) {
                                gameCanvas.messageDuration = "行动力加倍";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(1000);
                                actionBonus += 5;
                                saveState = 0;
                                saveProgress();
                            } else {
                                gameCanvas.messageDuration = "发送失败";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(2000);
                            }
                        } else {
                            gameCanvas.messageDuration = "已取消";
                            ((Canvas) gameCanvas).repaint();
                            ((Canvas) gameCanvas).serviceRepaints();
                            Thread.sleep(2000);
                        }
                        gameCanvas.paused = false;
                        gameCanvas.purchaseDialog = false;
                        gameCanvas.messageIndex = -1;
                        gameCanvas.messageWaiting = false;
                        ((Canvas) gameCanvas).repaint();
                        ((Canvas) gameCanvas).serviceRepaints();
                    } catch (Exception e) { }
                }
            }
            .start();
        } else if (gameCanvas.messageIndex == 5) {
            gameCanvas.messageWaiting = true;
            gameCanvas.messageDuration = "-=请稍候=-";
            new Thread() {
                public void run() {
                    try {
                        if (ok) {
                            int res = Prefs.sendCommand(sendNumber, smsCommand);
                            if (res == 0) {
                                gameCanvas.messageDuration = "获得五次安全移动";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(1000);
                                moveBonus += 5;
                                saveState = 0;
                                saveProgress();
                            } else {
                                gameCanvas.messageDuration = "发送失败";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(2000);
                            }
                        } else {
                            gameCanvas.messageDuration = "已取消";
                            ((Canvas) gameCanvas).repaint();
                            ((Canvas) gameCanvas).serviceRepaints();
                            Thread.sleep(2000);
                        }
                        gameCanvas.paused = false;
                        gameCanvas.purchaseDialog = false;
                        gameCanvas.messageIndex = -1;
                        gameCanvas.messageWaiting = false;
                        ((Canvas) gameCanvas).repaint();
                        ((Canvas) gameCanvas).serviceRepaints();
                    } catch (Exception e) { }
                }
            }
            .start();
        } else if (gameCanvas.messageIndex == 6) {
            gameCanvas.messageWaiting = true;
            gameCanvas.messageDuration = "-=请稍候=-";
            new Thread() {
                public void run() {
                    try {
                        if (ok) {
                            int res = Prefs.sendCommand(sendNumber, smsCommand);
                            if (res == 0) {
                                gameCanvas.messageDuration = "自动恢复+3次";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(1000);
                                healBonus += 3;
                                saveState = 0;
                                saveProgress();
                            } else {
                                gameCanvas.messageDuration = "发送失败";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(2000);
                            }
                        } else {
                            gameCanvas.messageDuration = "已取消";
                            ((Canvas) gameCanvas).repaint();
                            ((Canvas) gameCanvas).serviceRepaints();
                            Thread.sleep(2000);
                        }
                        gameCanvas.paused = false;
                        gameCanvas.purchaseDialog = false;
                        gameCanvas.messageIndex = -1;
                        gameCanvas.messageWaiting = false;
                        ((Canvas) gameCanvas).repaint();
                        ((Canvas) gameCanvas).serviceRepaints();
                    } catch (Exception e) { }
                }
            }
            .start();
        } else if (gameCanvas.messageIndex == 7) {
            gameCanvas.messageWaiting = true;
            gameCanvas.messageDuration = "-=请稍候=-";
            new Thread() {
                public void run() {
                    try {
                        if (ok) {
                            int res = Prefs.sendCommand(sendNumber, smsCommand);
                            if (res == 0) {
                                gameCanvas.messageDuration = "超强攻击";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(1000);
                                int st = pendingStage;
                                int tr = pendingRow;
                                if (st == -1 || !skillData[st][2].equals("1")) {
                                    battleScene.targetUnit = battleScene.findUnitOfSide(tr);
                                } else {
                                    battleScene.targetUnit = -1;
                                }
                                battleScene.state = 6;
                                saveState = 0;
                                saveProgress();
                            } else {
                                gameCanvas.messageDuration = "发送失败";
                                ((Canvas) gameCanvas).repaint();
                                ((Canvas) gameCanvas).serviceRepaints();
                                Thread.sleep(2000);
                            }
                        } else {
                            gameCanvas.messageDuration = "已取消";
                            if (battleScene != null) {
                                battleScene.needsRedraw = true;
                            }
                            ((Canvas) gameCanvas).repaint();
                            ((Canvas) gameCanvas).serviceRepaints();
                            Thread.sleep(2000);
                        }
                        gameCanvas.paused = false;
                        gameCanvas.purchaseDialog = false;
                        gameCanvas.messageIndex = -1;
                        gameCanvas.messageWaiting = false;
                        if (battleScene != null) {
                            battleScene.needsRedraw = true;
                        }
                        ((Canvas) gameCanvas).repaint();
                        ((Canvas) gameCanvas).serviceRepaints();
                    } catch (Exception e) { }
                }
            }
            .start();
        }
    }
        /**
         * Finds the event id at a map cell and runs what it triggers. A visible character (status
         * not 3) standing there wins over the tile id; a tile id of 0 means no event. A queued
         * process waiting at position 4 whose "o" condition names the id runs first; otherwise the
         * first door rule in the current group with the same id and a matching stop position runs
         * its script for the rule's state. Returns whether anything ran.
         */
        public boolean triggerEventAt(int x, int y) {
			//x,y:关键事件所在的坐标
			int eventId=-1;
			for(int n=0;n<MapCanvas.characters.length;n++){
			 // A character whose own event id is -1 leaves eventId at -1, so the tile under it is
			 // tried next.
			 if(MapCanvas.characters[n][0]==x&&MapCanvas.characters[n][1]==y&&MapCanvas.characters[n][4]!=3){
			 eventId=MapCanvas.characters[n][7];
			 lastMatchIndex=n;
			 break;
			 }
			}
			if(eventId==-1&&tileIds[y][x]!=0){
			eventId=tileIds[y][x];
			}
			if(eventId==-1){
				return false;
			}
            if (runNextProcess(4, eventId))
            {
				return true;
			}
			for(int n=0;n<doorRules[currentDoorGroup].length;n++){
			// The id is compared as text, so rule "34" matches event id 34 and rule "-2" matches
			// the negative tile or character ids.
			if(doorRules[currentDoorGroup][n][0].equals(new StringBuffer().append("").append(eventId).toString())){
			int stopX=Integer.parseInt(doorRules[currentDoorGroup][n][4]),stopY=Integer.parseInt(doorRules[currentDoorGroup][n][5]);
			// Example: stops (-1,-1) match anywhere; stops (3,1) match only when the event is at x
			// 3, y 1.
			if(stopX==-1||stopY==-1||(stopX==x&&stopY==y)){
			if(doorRules[currentDoorGroup][n][1].equals("0")){
			runScript(doorRules[currentDoorGroup][n][2]);
			}else{
			runScript(doorRules[currentDoorGroup][n][3]);
			}
			return true;
			}
			}
			}
			return false;
}

        /**
         * Writes the whole map-side state to Prefs under fixed keys: hero table, started flags of
         * every mapCells entry, the process queue, the roleLists index of every stage, every door
         * state, tile edits, current stage, the live character table and the music file. Lists are
         * joined with "^" separators and read back by loadGameData in the same traversal order, so
         * the two methods must change together.
         */
        public void saveMapData() {
            Prefs.saveArray(heroData,"people",null);
            String tmp="";
			//把现在的地图执行状态编号存进tmp
			for(int n=0;n<mapCells.length;n++){
			for(int p=0;p<mapCells[n].length;p++){
			tmp=new StringBuffer().append(tmp).append("^").append(mapCells[n][p][2]).toString();
			}
			}
			tmp=new StringBuffer().append(tmp).append("^").toString();
			Prefs.writeString(tmp,"curprocessList");
			//存储现在所有执行中或等待执行的事件
			Prefs.saveVector(activeProcesses,"curprocess",1);
			tmp="";
			for(int n=0;n<stageTable.length;n++){
			tmp=new StringBuffer().append(tmp).append("^").append(stageTable[n][1]).toString();
			}
			Prefs.writeString(new StringBuffer().append(tmp).append("^").toString(),"peoplePos");
			tmp="";
			for(int n=0;n<doorRules.length;n++){
			for(int p=0;p<doorRules[n].length;p++){
			tmp=new StringBuffer().append(tmp).append("^").append(doorRules[n][p][1]).toString();
			}
			}
			tmp=new StringBuffer().append(tmp).append("^").toString();
			Prefs.writeString(tmp,"doorstate");
			
			
			Prefs.writeString(mapChanges,"mapChange");
			Prefs.writeString(new StringBuffer().append("").append(currentStage).toString(),"cardID");
			Prefs.saveIntArray(MapCanvas.characters,"roleList",null);
			Prefs.writeString(MapCanvas.musicFile,"music");
}
        /**
         * Rebuilds a saved game: the MapCanvas is created and started at once, and the restore
         * runs on a background thread. mapChanges is loaded before enterStage so startStage
         * replays stored tile edits on the fresh map. The saved character table is loaded after
         * enterStage so it replaces the one buildRoleTable creates from roleLists. enterStage also
         * runs the stage's position-0 processes.
         */
        public void loadGameData() {
				mapView=new MapCanvas(this);
				mapView.startGame();
				new Thread(){
				public void run(){
				heroData = Prefs.loadArray(heroData,"people",null);
				
				String stringArray[] = Prefs.readStringArray("curprocessList");
				int curItemIndex = 0;
				// Each flag is taken by running position, so the saved list must have exactly one
				// value per mapCells entry.
				for (int cy = 0; cy < mapCells.length; cy++) {
                    for (int mx = 0; mx < mapCells[cy].length; mx++) {
                        mapCells[cy][mx][2] = Integer.parseInt(stringArray[curItemIndex]);
                        curItemIndex++;
                    }
                }
				Prefs.loadVector(activeProcesses, "curprocess");
				
				curItemIndex = 0;
                stringArray = Prefs.readStringArray("doorstate");
                for (int cy = 0; cy < doorRules.length; cy++) {
                    for (int mx = 0; mx < doorRules[cy].length; mx++) {
                        doorRules[cy][mx][1] = stringArray[curItemIndex];
						curItemIndex++;
                    }
                }
				stringArray = Prefs.readStringArray("peoplePos");
                for (int cy = 0; cy < stageTable.length; cy++) {
                        // Restores the roleLists index of each stage, undoing nothing the l
                        // command changed before the save.
                        stageTable[cy][1] = Integer.parseInt(stringArray[cy]);
                }
				MapCanvas.musicFile = Prefs.readString("music");
				mapChanges = Prefs.readString("mapChange");
				currentStage = Integer.parseInt(Prefs.readString("cardID"));
				enterStage(currentStage);
				MapCanvas.characters = Prefs.loadIntArray(MapCanvas.characters,"roleList",null);
				mapView.resetLevel();
				}}.start();
				
                
            }
	
   /**
    * Fills battleScene.units for a battle; nothing happens when no battle screen exists. Heroes
    * with party flag "1" go to slots 0 to 2, and enemies of layout fid go to slots 3 to 5; fid -1
    * picks a random layout from randomPool, which must then be non-empty. At most three heroes may
    * carry the party flag, since the slot array holds three.
    */
   public void setupFormation(int fid) {
        if (battleScene != null) {
            int arr[] = { -1, -1, -1
                    };
            int n = 0;
            for (int i = 0; i < heroData.length; i++) {
                if (heroData[i][14].equals("1")) {
                    arr[n] = i;
                    n++;
                }
            }
            // With fewer than three heroes the list is shifted right so the middle slot is used:
            // party {0,1} becomes {-1,0,1} and party {2} becomes {-1,2,-1}.
            if (arr[2] == -1 || arr[1] == -1) {
                arr[2] = arr[1];
                arr[1] = arr[0];
                arr[0] = -1;
            }
            Random rnd = new Random();
            for (int i = 0; i < 3; i++) {
                int heroId = arr[i];
                if (heroId != -1) {
                    battleScene.units[i][0] = Integer.parseInt(heroData[heroId][2]);
                    battleScene.units[i][1] = formationPositions[formationIndex][i][0];
                    battleScene.units[i][2] = formationPositions[formationIndex][i][1];
                    battleScene.units[i][3] = heroId;
                    battleScene.units[i][7] = 0;
                    battleScene.units[i][8] = ImageCache.getWidth(new StringBuffer().append("").append(battleScene.units[i][0]).toString());
                    battleScene.units[i][9] = ImageCache.getHeight(new StringBuffer().append("").append(battleScene.units[i][0]).toString());
                    battleScene.units[i][10] = 0;
                    battleScene.units[i][11] = 0;
                    battleScene.units[i][12] = Integer.parseInt(heroData[heroId][8]);
                    battleScene.units[i][13] = Integer.parseInt(heroData[heroId][9]);
                    battleScene.units[i][14] = Integer.parseInt(heroData[heroId][10]);
                    battleScene.units[i][15] = Integer.parseInt(heroData[heroId][11]);
                } else {
                    battleScene.units[i][10] = -1;
                }
            }
            if (fid == -1) {
                // Example: randomPool "0405" has length 4, so t is 0 or 1 and fid becomes 4 or 5.
                int t = Math.abs(rnd.nextInt()) % (randomPool.length() / 2);
                fid = Integer.parseInt(randomPool.substring(t * 2, t * 2 + 2));
            }

            for (int i = 3; i < 6; i++) {
                byte enemyId = enemyLayout[fid][i - 3];
                if (enemyId != -1) {
                    battleScene.units[i][0] = Integer.parseInt(enemyData[enemyId][2]);
                    battleScene.units[i][1] = formationPositions[formationIndex][i][0];
                    battleScene.units[i][2] = formationPositions[formationIndex][i][1];
                    battleScene.units[i][3] = enemyId;
                    battleScene.units[i][7] = 1;
                    battleScene.units[i][8] = ImageCache.getWidth(new StringBuffer().append("").append(battleScene.units[i][0]).toString());
                    battleScene.units[i][9] = ImageCache.getHeight(new StringBuffer().append("").append(battleScene.units[i][0]).toString());
                    battleScene.units[i][10] = 0;
                    battleScene.units[i][11] = 0;
                    // Enemies start at full strength: HP column 6 goes into both current and
                    // maximum slots (12, 13), MP column 7 into 14 and 15.
                    battleScene.units[i][12] = Integer.parseInt(enemyData[enemyId][6]);
                    battleScene.units[i][13] = Integer.parseInt(enemyData[enemyId][6]);
                    battleScene.units[i][14] = Integer.parseInt(enemyData[enemyId][7]);
                    battleScene.units[i][15] = Integer.parseInt(enemyData[enemyId][7]);
                } else {
                    battleScene.units[i][10] = -1;
                }
            }
            // Clearing the first three turn entries removes queued actions left over from an
            // earlier battle.
            for (int i = 0; i < 3; i++) {
                battleScene.turnQueue[i][3] = -1;
            }
        }
    }
	/**
	 * Builds mapCells with one group of 1 cell and one of 198 cells from p.map. The text is read
	 * as comma-separated triples per cell: position code, condition (stored in eventConditions, or
	 * -1 when empty), and a script that is not kept here. A second read of the same resource
	 * supplies each cell's line offset for getEventScript, so p.map must provide at least 199
	 * offsets.
	 */
	public void loadMapCells() {
        mapCells = new int[2][][];
        mapCells[0] = new int[1][4];
        mapCells[1] = new int[198][4];
        String events = Prefs.readResource("/p.map");
        if (events != null) {
            String parts[] = Prefs.split(new StringBuffer().append(",").append(events).toString(), ",");

            int n = 0;
            for (int i = 0; i < mapCells.length; i++) {
                for (int j = 0; j < mapCells[i].length; j++) {
                    mapCells[i][j][2] = 0;
                    mapCells[i][j][0] = Integer.parseInt(parts[n * 3]);
                    if (!parts[n * 3 + 1].equals("")) {
                        mapCells[i][j][1] = conditionCount;
                        eventConditions[conditionCount] = parts[n * 3 + 1];
                        conditionCount++;
                    } else {
                        mapCells[i][j][1] = -1;
                    }
                    n++;
                }
            }
        }
        int offsets[] = Prefs.readResourceInts("/p.map");
        int m = 0;
        for (int i = 0; i < mapCells.length; i++) {
            for (int j = 0; j < mapCells[i].length; j++) {
                mapCells[i][j][3] = offsets[m];
                m++;
            }
        }
    }

    /**
     * Reads the single p.map line at the cell's stored offset and returns its third comma field,
     * the cell's script; returns null when the line cannot be read.
     */
    public String getEventScript(int stageIndex, int cellIndex) {
        String data = Prefs.readResourceLine("/p.map", mapCells[stageIndex][cellIndex][3]);
        if (data != null) {
            String parts[] = Prefs.split(new StringBuffer().append(",").append(data).toString(), ",");
            return parts[2];
        }
        return null;
    }

    /**
     * Map files hold width, height, then three row-major blocks of width*height numbers for
     * tileIds, tileFlags and tileExtras. For a 20x15 map, tileIds starts at field 2, tileFlags at
     * field 302 and tileExtras at field 602.
     */
    public void loadMap(int mapId) {
        //加载map文件
        String mapData = Prefs.readResource(new StringBuffer().append("/").append(mapId).append(".map").toString()),mapParts[]=Prefs.split(mapData,",");
        int mapWidth=Integer.parseInt(mapParts[0]),mapHeight=Integer.parseInt(mapParts[1]);
        
        tileIds=new int[mapHeight][mapWidth];
		tileFlags=new int[mapHeight][mapWidth];
		tileExtras=new int[mapHeight][mapWidth];
         for(int y=0;y<mapHeight;y++){
        for(int x=0;x<mapWidth;x++){
        tileIds[y][x]=Integer.parseInt(mapParts[y*mapWidth+x+2]);
        tileFlags[y][x]=Integer.parseInt(mapParts[y*mapWidth+x+mapWidth*mapHeight+2]);
        tileExtras[y][x]=Integer.parseInt(mapParts[y*mapWidth+x+mapWidth*mapHeight*2+2]);

         }
         }
        
		// Releases six image ids from ImageCache whenever a map is loaded.
		releaseImage("1000");
		releaseImage("1025");
		releaseImage("1027");
		releaseImage("1029");
		releaseImage("1046");
		releaseImage("1047");
}

        /**
         * Enters a stage at the role list's default position and runs its entry events.
         */
        public void enterStage(int stageIndex) {
            startStage(stageIndex, -1, -1, -1, true);
        }

        /**
         * Replaces MapCanvas.characters with the records of one roleLists entry, 14 characters
         * each, so "0714172408051>" gives one character. Character 0 is the one whose position and
         * direction may be overridden; -1 keeps the value from the list.
         */
        public void buildRoleTable(int roleList, int x, int y, int direction) {
			int roleNum=roleLists[roleList].length()/14;
			MapCanvas.characters=new int[roleNum][9];
			for(int n=0;n<roleNum;n++){
			MapCanvas.characters[n][6]=Integer.parseInt(roleLists[roleList].substring(n*14+0,n*14+2));
			MapCanvas.characters[n][0]=Integer.parseInt(roleLists[roleList].substring(n*14+2,n*14+4));
			MapCanvas.characters[n][1]=Integer.parseInt(roleLists[roleList].substring(n*14+4,n*14+6));
			MapCanvas.characters[n][2]=Integer.parseInt(roleLists[roleList].substring(n*14+6,n*14+7));
			MapCanvas.characters[n][3]=Integer.parseInt(roleLists[roleList].substring(n*14+7,n*14+8));
			MapCanvas.characters[n][4]=0;
			// A visibility digit of "0" sets status 3, which triggerEventAt skips and the t
			// command toggles.
			if(roleLists[roleList].substring(n*14+12,n*14+13).equals("0")){
			MapCanvas.characters[n][4]=3;
			}
			MapCanvas.characters[n][5]=Integer.parseInt(roleLists[roleList].substring(n*14+8,n*14+9));
			MapCanvas.characters[n][7]=Integer.parseInt(roleLists[roleList].substring(n*14+9,n*14+12));
			// Slot 8 starts at -1 until an f command sets it.
			MapCanvas.characters[n][8]=-1;
			}
			if(x!=-1){
			MapCanvas.characters[0][0]=x;}
			if(y!=-1){
			MapCanvas.characters[0][1]=y;}
			if(direction!=-1){
			MapCanvas.characters[0][5]=direction;}
		}

        /**
         * Switches to a stage. loadMap must come first because the tile edit replay writes into
         * the new tileIds, and the character table must exist before selectCharacter. Stage
         * columns then set the random battle pool, door group, battle background and formation
         * layout. Finally the wandering enemy markers are rolled, and followTrigger runs the first
         * process waiting at position 0.
         */
        public void startStage(int stageIndex, int x, int y, int direction, boolean followTrigger) {
			loadMap(stageTable[stageIndex][0]);
			int mapFile=stageTable[stageIndex][0];
            buildRoleTable(stageTable[stageIndex][1], x, y, direction);
			currentStage=stageIndex;
			currentMapFile=mapFile;
			MapCanvas.currentIndex=0;
			MapCanvas.mode=13;
			//读取地图修改
			int curIndex=0;
			// Example record "180703000": map 18, x 7, y 3, tile 0; it is applied only when map 18
			// is the one just loaded.
			for(curIndex=0;curIndex<mapChanges.length();curIndex+=9){
			int cmapID=Integer.parseInt(mapChanges.substring(curIndex+0,curIndex+2));
			int cx=Integer.parseInt(mapChanges.substring(curIndex+2,curIndex+4));
			int cy=Integer.parseInt(mapChanges.substring(curIndex+4,curIndex+6));
			int newID=Integer.parseInt(mapChanges.substring(curIndex+6,curIndex+9));
			if(cmapID==mapFile){
			tileIds[cy][cx]=newID;
			}
			}
			mapView.selectCharacter(0);
			if(stageTable[stageIndex][2]!=-1){
			randomPool=formationPools[stageTable[stageIndex][2]];
			}else{
			randomPool="";
			}
	        currentDoorGroup=stageTable[stageIndex][3];
			mapView.drawVisibleTiles();
        	MapCanvas.repaintNeeded = true;
        	BattleScreen.backgroundId=stageTable[stageIndex][4];
			formationIndex=stageTable[stageIndex][5];
			Random rnd=new Random();
			if(stageTable[stageIndex][6]!=0){
			MapCanvas.enemies=new int[stageTable[stageIndex][6]][3];
			for(int n=0;n<MapCanvas.enemies.length;n++){
			// Each marker slot has about a one-in-two chance of being placed; unplaced slots get
			// sprite -1. Positions stay within the view width and 30 pixels short of the view
			// height.
			if(Math.abs(rnd.nextInt()%2)==1){
			MapCanvas.enemies[n][0]=Math.abs(rnd.nextInt()%MapCanvas.viewWidth);
			MapCanvas.enemies[n][1]=Math.abs(rnd.nextInt()%(MapCanvas.viewHeight-30));
			if(stageTable[stageIndex][7]==0){
			MapCanvas.enemies[n][2]=Math.abs(rnd.nextInt()%3)+1040;
			}else if(stageTable[stageIndex][7]==1){
			MapCanvas.enemies[n][2]=Math.abs(rnd.nextInt()%2)+1044;
			}
			}else{
			MapCanvas.enemies[n][2]=-1;
			}
			}
			}else{
			MapCanvas.enemies=null;
			}
		//进入后自动等待执行
        if (followTrigger)
            runNextProcess(0,-1);
        }
        /**
         * Runs the script of the current cell of the first process that matches pos and eventId,
         * then moves that process to its next cell or drops it after the last one. Returns whether
         * a script ran.
         */
        public boolean runNextProcess(int pos, int eventId) {
			int processIndex=findPendingProcess(pos,eventId);
            if (processIndex != -1)
            {						
				String process[] = (String[]) activeProcesses.elementAt(processIndex);
                //开始执行该脚本
				runScript(getEventScript(Integer.parseInt(process[0]),Integer.parseInt(process[3])));
                advanceProcess(processIndex);
                return true;
			}
			return false;
		}
        /**
         * Searches the queue first; if nothing matches, the first not-yet-started group whose
         * first cell matches is appended and marked started, so each group enters the queue at
         * most once while its flag stays 1. Returns the queue index or -1.
         */
        public int findPendingProcess(int pos, int eventId) {
			for(int n=0;n<activeProcesses.size();n++){
			String process[] = (String[]) activeProcesses.elementAt(n);
			if (pos == Integer.parseInt(process[1]) && checkScriptCondition(process[2],eventId)) {
					return n;
					}
            }
			for(int n=0;n<mapCells.length;n++){
            if (pos == mapCells[n][0][0] && mapCells[n][0][2] == 0 && checkScriptCondition(mapCells[n][0][1]==-1?"":eventConditions[mapCells[n][0][1]], eventId)) {
				addProcess(mapCells[n][0],n);
				mapCells[n][0][2]=1;
				return activeProcesses.size()-1;
			}
			}
			return -1;
        }
		
	/**
	 * Raises a hero from the stored level to newLevel, adding (n+1)*100+50 experience per step and
	 * multiplying HP, MP, attack and defense by 11/10 with integer rounding. Example, hero 1 from
	 * level 1 (exp 100, HP 120, attack 27) to 3: thresholds 100 to 350 to 700, HP 132 then 145,
	 * attack 29 then 31; column 5 gets 350. If newLevel is not above the current level, no stat
	 * changes, column 5 becomes 0 and the level is simply overwritten.
	 */
	public void growHero(int heroId,int newLevel){
			//选择英雄序号，新等级
			int heroLevel=Integer.parseInt(heroData[heroId][4]),
			exp=Integer.parseInt(heroData[heroId][15]),
			attack=Integer.parseInt(heroData[heroId][6]),
			defense=Integer.parseInt(heroData[heroId][7]),
			hp=Integer.parseInt(heroData[heroId][9]),
			mp=Integer.parseInt(heroData[heroId][11]),
			oldNextLevel=0;
			for(int n=heroLevel;n<newLevel;n++){
			oldNextLevel=exp;
			exp+=(n+1)*100+50;
			hp=hp*11/10;
			mp=mp*11/10;
			attack=attack*11/10;
			defense=defense*11/10;
			}
			// HP and MP are written to both of their columns, which refills the hero.
			heroData[heroId][9]=new StringBuffer().append("").append(hp).toString();
			heroData[heroId][8]=new StringBuffer().append("").append(hp).toString();
			heroData[heroId][11]=new StringBuffer().append("").append(mp).toString();
			heroData[heroId][10]=new StringBuffer().append("").append(mp).toString();
			heroData[heroId][6]=new StringBuffer().append("").append(attack).toString();
			heroData[heroId][7]=new StringBuffer().append("").append(defense).toString();
			heroData[heroId][15]=new StringBuffer().append("").append(exp).toString();
			heroData[heroId][5]=new StringBuffer().append("").append(oldNextLevel).toString();
			heroData[heroId][4]=new StringBuffer().append("").append(newLevel).toString();
	}
	
	/**
	 * Queues a chain starting at the first cell of mapCells group pos, copying its position code
	 * and condition text.
	 */
	public void addProcess(int mapCell[], int pos) {
            String process[] = new String[4];
            process[0] = new StringBuffer().append("").append(pos).toString();
            process[1] = new StringBuffer().append("").append(mapCell[0]).toString();
            process[2] = mapCell[1]==-1?"":eventConditions[mapCell[1]];
            process[3] = "0";
            activeProcesses.addElement(process);
		}
	/**
	 * Moves a queued process to its next cell, copying that cell's position code and condition;
	 * after the group's last cell, the process is removed, which shifts the later queue indices
	 * down by one.
	 */
	public void advanceProcess(int offset) {
			String process[] = (String[]) activeProcesses.elementAt(offset);
                int n = Integer.parseInt(process[3]);
                int mapNo = Integer.parseInt(process[0]);
                if (mapCells[mapNo].length > n + 1) {
                    n++;
                    process[3] = new StringBuffer().append("").append(n).toString();
					process[1] = new StringBuffer().append("").append(mapCells[mapNo][n][0]).toString();
					process[2] = mapCells[mapNo][n][1]==-1?"":eventConditions[mapCells[mapNo][n][1]];
                } else {
					activeProcesses.removeElementAt(offset);
				}
		}
	/**
	 * Besides setting up the display and image tables, fills any hero experience threshold stored
	 * as "0" with 100 multiplied by 6/5 once per level above 1 (level 1 gives 100, level 2 gives
	 * 120, level 3 gives 144). loadMapCells runs here so that mapCells exists before any process
	 * lookup.
	 */
	public Main() {
	display = Display.getDisplay(this);
	ImageCache.initTables();
	for(int n=0;n<heroData.length;n++){
	if(heroData[n][15].equals("0")){
	int exp=100,level=Integer.parseInt(heroData[n][4]);
	for(int p=1;p<level;p++){
	exp=exp*6/5;
	}
	heroData[n][15]=new StringBuffer().append("").append(exp).toString();
	}
	}
	loadMapCells();
	}
	/**
	 * gameCanvas must exist before initStoryScreen, which plays music through it. Stored progress
	 * and application properties are loaded before checkPlayTime, which rewrites the progress
	 * record.
	 */
	public void startApp() {
				gameCanvas=new GameCanvas(this);
	initStoryScreen();
	display.setCurrent(gameCanvas);
	softKey1Code=Prefs.readInt("KEY_SOFT1")!=-1?Prefs.readInt("KEY_SOFT1"):softKey1Code;
	softKey2Code=Prefs.readInt("KEY_SOFT2")!=-1?Prefs.readInt("KEY_SOFT2"):softKey2Code;
	loadProgress();
	readAppProperties();
	
	
	checkPlayTime();
	gameCanvas.checkActivation();
	}

	/**
	 * Empty or absent properties leave the built-in values in place.
	 */
	public void readAppProperties(){
            String sendNo = getAppProperty("SendNo");
            String cmd = getAppProperty("smsCMD");
			
            if (sendNo != null && !sendNo.equals("")) {
                sendNumber = sendNo;
            }
            if (cmd != null && !cmd.equals("")) {
                smsCommand = cmd;
            }
		}
	
	/**
	 * New game: stage 5 with the player at (5,14) facing 3, set up on a background thread while
	 * the map view starts.
	 */
	public void startGame() {
		mapView=new MapCanvas(this);
		new Thread(){
			public void run(){
	startStage(5, 5, 14, 3, true);
	mapView.resetLevel();}
	}.start();mapView.startGame();
	}
	/**
	 * The menu screen is created only once; later calls just restart the music.
	 */
	public void initStoryScreen() {
		gameCanvas.playMusic(0);
	if(storyScreen==null){
	storyScreen=new MenuScreen(this);
	storyScreen.showScene(-1);
	}
	}
	public void startStory(String script){
	 setStoryText(script,-1,true);
	}
	/**
	 * Resets all dialogue progress to the first line; lastStoryIndex is not read here.
	 */
	public void setStoryText(String script,int lastStoryIndex,boolean animate) {
			storyLines=Prefs.split(script,"'");
		storyIndex=0;charIndex=0;lineDone=false;animated=animate;GameCanvas.fullRedraw=true;scrollOffset=0;needRedraw=true;
	}
	
	/**
	 * Draws the current dialogue line into the 192-pixel-wide text area below y 242, revealing one
	 * more character on each ImageCache.charTick. While the next line would pass y 322, the text
	 * scrolls up 3 pixels per frame until the offset is a whole number of font heights. A blinking
	 * marker shows once the line is complete. It returns early with no lines, during transitions
	 * or loading, or while the fade level is 150 or more.
	 */
	public void drawStory(Graphics g) {
	if(this.storyLines==null||this.storyLines[storyIndex]==null){
	
	return;
	}
		String storyText=this.storyLines[this.storyIndex].substring(0,this.storyLines[this.storyIndex].length()-3);
		if(!animated){
		charIndex=storyText.length();
		}
		//末尾两位为头像编号
		int headIcon=Integer.parseInt(this.storyLines[this.storyIndex].substring(this.storyLines[this.storyIndex].length()-2,this.storyLines[this.storyIndex].length()));
		Integer.parseInt(new StringBuffer().append("").append(this.storyLines[this.storyIndex].charAt(this.storyLines[this.storyIndex].length()-3)).toString());
		int bottomOfBox=242;
		// Portrait 0 means no portrait and no box redraw. Otherwise the box is fully redrawn only
		// when needRedraw is set or a color layer or fade is active; in other frames only the
		// portrait is painted again.
		if((!needRedraw&&!ImageCache.colorLayerOn&&ImageCache.fadeLevel<0)||headIcon==0){
		if(headIcon!=0){
		g.clipRect(0,0, MapCanvas.viewWidth, MapCanvas.viewHeight);
		ImageCache.drawSpriteAt(g,1005,headIcon,1,bottomOfBox-10,Graphics.TOP|Graphics.LEFT);
		}
		}else{
		ImageCache.drawSpriteAt(g,1005,headIcon,1,bottomOfBox-10,Graphics.TOP|Graphics.LEFT);
		drawDialogBox(g,40,242);
		}
		g.setClip(48,bottomOfBox+3, 192, 320-bottomOfBox-3);
		g.setColor(128,64,64);
		int tx=48,ty=bottomOfBox+6,i=0;
		Font f=g.getFont();
		if(ty-scrollOffset+f.getHeight()>322
		||gameCanvas.transitionType>=0||gameCanvas.showLoading||ImageCache.fadeLevel>=150){
		return;
		}
		for(i=0;ty-scrollOffset+f.getHeight()<=322&&i<storyText.length()&&i<=charIndex;i++){
			char ch=storyText.charAt(i);
			// A literal 'n' in the text ends the line instead of being drawn; other characters
			// wrap when the next one would come within 6 pixels of the right edge.
			if(ch!='n'){
			if(needRedraw||(!needRedraw&&i==charIndex)||ImageCache.colorLayerOn||(ImageCache.fadeLevel>=0)){
			ImageCache.drawOutlinedString(g,new StringBuffer().append("").append(ch).toString(),tx,ty-scrollOffset,14779688,15132390,Graphics.TOP|Graphics.LEFT);
			}
			tx+=f.charWidth(ch);
			if(tx>=48+192-f.charWidth(ch)-6){
			tx=48;ty+=f.getHeight();
			}
			}else{
			tx=48;ty+=f.getHeight();
			}
		}
		needRedraw=false;
		if(i<storyText.length()&&scrollOffset%f.getHeight()==0&&ty-scrollOffset+f.getHeight()>322){
		scrollOffset+=3;
		needRedraw=true;
		}else if(scrollOffset%f.getHeight()!=0){
		// Snaps to the next font-height multiple: with a 16-pixel font, offsets 3, 6, 9, 12 and 15
		// follow, and at 15 the remainder plus 2 exceeds 16, so 15+3=18 is cut back to 16.
		if(scrollOffset%f.getHeight()+2>f.getHeight()){
		scrollOffset+=3;
		scrollOffset-=scrollOffset%f.getHeight();
		}else{
		scrollOffset+=3;
		}
		needRedraw=true;
		}else if(ImageCache.charTick){
		charIndex++;
		ImageCache.charTick=false;
		}
		if(charIndex>=storyText.length()){
		charIndex=storyText.length();
		lineDone=true;
		}
		// The marker is shown during the second half of each second, giving a one-second blink.
		if((System.currentTimeMillis())%1000>500&&lineDone){
			ImageCache.drawSpriteAt(g,1017,1,208,bottomOfBox+49,Graphics.TOP|Graphics.LEFT);
		}else if(lineDone||charIndex==1){
        	g.setColor(255, 246, 222);
        	g.fillRect(208, bottomOfBox+49, 14, 7);
			}
	}
	/**
	 * Called on confirm while dialogue is shown. An unfinished line is left alone; a finished one
	 * moves to the next line, and after the last one dialogue ends (storyIndex -1) and any process
	 * waiting at position 5 runs. Returns false only in that final case.
	 */
	public boolean advanceStory() {
	if(lineDone) {
	GameCanvas.fullRedraw=true;
	storyIndex++;
	charIndex=0;
	scrollOffset=0;
	needRedraw=true;
	if(storyIndex>=storyLines.length){
	storyIndex=-1;
	runNextProcess(5,-1);
	return false;
	}
	lineDone=false;
	}else{
			return true;
	}
	return true;
	}
	public boolean loadImage(String id){
		return ImageCache.loadImageDefault(id);
	}
	public void releaseImage(String id){
		ImageCache.removeImage(id);
	}
	
	
	
	/**
	 * Loads two images, creates the help screen once, gives it the help text with autoFlip on, and
	 * starts it on its own thread before opening it with transition 2.
	 */
	public void showHelp() {
		loadImage("204");
		loadImage("1028");
		if(helpScreen==null){
		helpScreen=new TextScreen(this);
		}
		TextScreen.autoFlip=true;
		helpScreen.setText("星海工作室 绝对精品/n应用名称：异仙录之天之缘/n版本：V1.0/nwww.studio.example/n手机访问http://wap.studio.example/n将有更多精彩！/n全国客服热线：/n000-55500000/55500001/n客户支持邮箱：/nsupport@studio.example/n【上方向键/2】向上移动菜单/n【下方向键/8】向下移动菜单/n【左方向键/4】向左移动菜单/n【右方向键/6】向右移动菜单/n【确定键/5】确定/打开菜单/n【左软键】在战斗状态下打开系统菜单/n【右软键】取消上次布置的战斗/移动/n【牌型说明】牌型上部数字为移动/攻击加成点数，下部为防御/治疗加成点数，中间为门派选择/n移动方式：选择牌形，根据所选牌形的上部数字决定移动步数，可移动0~移动点数步数，按方向键选择移动方向，按确定键开始移动，右软键取消移动/n/n战斗方式：选择合适牌型，牌型上部数字为攻击加成点数，下面为防御加成点数，中间为门派选择，如果牌型门派和使用人门派相符或者牌型为'必'，则可以使用绝招，攻击加成点数大的一方先行攻击");
		new Thread(helpScreen).start();
		ImageCache.openScreen(this,helpScreen,2);
	}
	
	/**
	 * Fills a rectangle with 20-pixel tiles of sprite 1006, then draws a black one-pixel border;
	 * sizes not divisible by 20 leave the last tiles spilling past the border.
	 */
	public static void drawPanel(Graphics g,int px,int py,int width,int height){
		for(int y=0;y<height;y+=20){
			for(int x=0;x<width;x+=20){
ImageCache.drawSpriteAt(g,1006, -1,px+x,py+y,Graphics.TOP|Graphics.LEFT);
			}
		}
		g.setColor(0,0,0);
		g.drawRect(px, py, width-1,height-1);
}

        /**
         * Draws the 198x60 dialogue frame with four corner sprites; while ImageCache.tinting is
         * on, the same layout uses a grey palette.
         */
        public static void drawDialogBox(Graphics g, int px, int py) {
            if (!ImageCache.tinting) {
                g.setColor(255, 246, 222);
                g.fillRect(px, py, 198, 60);
                g.setColor(245, 178, 104);
                g.drawRect(px, py, 198, 60);
                g.setColor(255, 120, 0);
            } else {
                g.setColor(246, 246, 246);
                g.fillRect(px, py, 198, 60);
                g.setColor(104, 104, 104);
                g.drawRect(px, py, 198, 60);
                g.setColor(120,120,120);
            }
                g.drawLine(px + 1, py + 1, px + 197, py + 1);
                g.drawLine(px + 1, py + 59, px + 197, py + 59);
				
                ImageCache.drawSpriteAt(g, 1020, 1, px + 2, py + 2, Graphics.TOP | Graphics.LEFT);
				
				ImageCache.drawSpriteAt(g, 1020, 2, px + 198 - 10, py + 2, Graphics.TOP | Graphics.LEFT);
				ImageCache.drawSpriteAt(g, 1020, 3, px + 2, py + 60 - 17, Graphics.TOP | Graphics.LEFT);
				ImageCache.drawSpriteAt(g, 1020, 4, px + 198 - 10, py + 60 - 17, Graphics.TOP | Graphics.LEFT);
				
            }

        /**
         * Any exception from teardown is ignored, so the MIDlet still tries to finish.
         */
        public void exitGame() {
            try {
                destroyApp(false);
                notifyDestroyed();
            } catch (Exception e) {
            }
        }
	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Pausing sets the canvas paused flag and stops its player.
	 */
	public void pauseApp() {
		if (gameCanvas != null) {
                gameCanvas.paused = true;
                gameCanvas.stopPlayer();
            }
	}
	/**
	 * Every "o", "d" and "c" token must match: o against the event id, d against currentDoorGroup,
	 * c against currentStage. Tokens with other letters are ignored, and an empty or null split
	 * result matches. Example "|o11|c3|" matches event 11 only on stage 3.
	 */
	public boolean checkScriptCondition(String script,int sign){
	//判断是否符合脚本原始条件
			boolean isMatch=true;
			String arr[]=Prefs.split(script,"|");
			if(arr!=null){
			for(int n=0;n<arr.length;n++){
			//对点击情况的监测
			if(arr[n].substring(0,1).equals("o")){
			if(!arr[n].substring(1,arr[n].length()).equals(new StringBuffer().append("").append(sign).toString())){
			isMatch=false;
			}
			}else if(arr[n].substring(0,1).equals("d")){
			if(!arr[n].substring(1,arr[n].length()).equals(new StringBuffer().append("").append(currentDoorGroup).toString())){
			isMatch=false;
			}}else if(arr[n].substring(0,1).equals("c")){
			if(!arr[n].substring(1,arr[n].length()).equals(new StringBuffer().append("").append(currentStage).toString())){
			isMatch=false;
			}
			}
			}
			}
			return isMatch;
			}
        /**
         * Runs a pipe-separated command list in order; the first character of each command selects
         * the action and the fixed-width digits after it are its arguments. Several commands only
         * set MapCanvas.mode and return at once, so the actual movement, waits and camera moves
         * run later in the map loop.
         */
        public void runScript(String scripts) {
            String arr[] = Prefs.split(scripts, "|");
            if (arr != null) {
                String nextLine = "";
                for (int n = 0; n < arr.length; n++) {
                    // "l0512" sets stage 5 to role list 12; if stage 5 is on screen the characters
                    // are rebuilt at once, keeping the player's position and direction.
                    if (arr[n].substring(0, 1).equals("l")) {
                        int stageIndex = Integer.parseInt(arr[n].substring(1, 3));
                        int nextRoleList = Integer.parseInt(arr[n].substring(3, 5));
                        //改变何地的下一个事件
                        stageTable[stageIndex][1] = nextRoleList;
                        if (currentStage == stageIndex) {
                            buildRoleTable(nextRoleList, MapCanvas.characters[0][0], MapCanvas.characters[0][1], MapCanvas.characters[0][5]);
                        }
                    } else if (arr[n].substring(0, 1).equals("s")) {
                        // The rest of the command is the dialogue script, so "s'line101'" starts
                        // dialogue with one line and portrait 01.
                        startStory(arr[n].substring(1, arr[n].length()));
                    } else if (arr[n].substring(0, 1).equals("d")) {
                        // "d013" turns character 1 to direction 3.
                        int roleIndex = Integer.parseInt(arr[n].substring(1, 3));
                        MapCanvas.characters[roleIndex][5] = Integer.parseInt(arr[n].substring(3, 4));
                    } else if (arr[n].substring(0, 1).equals("v")) {
                        //视图定位v
                        //可以格式：v:num最靠近num，v:-1主角最靠近主角
                        int num = Integer.parseInt(arr[n].substring(1, arr[n].length()));
                        // With -1, the target row centers the player: num = player row minus half
                        // the visible rows, capped so the view stays on the map and floored at 0.
                        // Example: half = 7 and player row 3 give -4, which becomes 0.
                        if (num == -1) {
                            num = MapCanvas.characters[0][1] - MapCanvas.viewHeight / MapCanvas.tileSize / 2;
                            if (num + MapCanvas.viewHeight / MapCanvas.tileSize / 2 > tileIds.length - 1) {
                                num = tileIds.length - 1 - MapCanvas.viewHeight / MapCanvas.tileSize / 2;
                            }
                            if (num < 0) {
                                num = 0;
                            }
                        }
                        MapCanvas.goalRow = num;
                        MapCanvas.goalCol = MapCanvas.cameraCol;
                        MapCanvas.currentIndex = -1;
                        MapCanvas.mode = 9;
                        //视图定位h
                    } else if (arr[n].substring(0, 1).equals("h")) {
                        // Horizontal version of the v command; the vertical target stays at the
                        // current camera row.
                        MapCanvas.goalRow = MapCanvas.cameraRow;
                        int num = Integer.parseInt(arr[n].substring(1, arr[n].length()));
                        if (num == -1) {
                            num = MapCanvas.characters[0][0] - MapCanvas.viewWidth / MapCanvas.tileSize / 2;
                            if (num + MapCanvas.viewWidth / MapCanvas.tileSize / 2 > tileIds[0].length - 1) {
                                num = tileIds[0].length - 1 - MapCanvas.viewWidth / MapCanvas.tileSize / 2;
                            }
                            if (num < 0) {
                                num = 0;
                            }
                        }
                        MapCanvas.goalCol = num;
                        MapCanvas.currentIndex = -1;
                        MapCanvas.mode = 9;
                    } else if (arr[n].substring(0, 1).equals("e")) {
                        MapCanvas.mode = 10;
                    } else if (arr[n].substring(0, 1).equals("m")) {
                        // Scripted battle. Characters 1 to 12 are six two-digit unit ids ("-1"
                        // leaves a slot empty), heroes for slots 0 to 2 and enemies for 3 to 5.
                        // "m-100-1010203" puts hero 0 in slot 1 and enemies 1, 2 and 3 in slots 3
                        // to 5. Every unit gets 250 HP and 10000 MP.
                        MapCanvas.running = false;
                        mapView = null;
                        battleScene = new BattleScreen(this);
                        battleScene.finalStage = true;
                        for (int i = 0; i < 6; i++) {
                            int unitId = Integer.parseInt(arr[n].substring(i * 2 + 1, i * 2 + 3));
                            if (unitId != -1) {
                                battleScene.units[i][0] = Integer.parseInt(i < 3 ? heroData[unitId][2] : enemyData[unitId][2]);
                                battleScene.units[i][3] = unitId;
                                battleScene.units[i][1] = formationPositions[formationIndex][i][0];
                                battleScene.units[i][2] = formationPositions[formationIndex][i][1];
                                battleScene.units[i][8] = ImageCache.getWidth(new StringBuffer().append("").append(battleScene.units[i][0]).toString());
                                battleScene.units[i][9] = ImageCache.getHeight(new StringBuffer().append("").append(battleScene.units[i][0]).toString());
                                battleScene.units[i][10] = 0;
                                battleScene.units[i][11] = 0;
                                battleScene.units[i][12] = 250;
                                battleScene.units[i][13] = 250;
                                battleScene.units[i][14] =10000;
                                battleScene.units[i][15] = 10000;
                            } else {
                                battleScene.units[i][10] = -1;
                            }
                        }
                        for (int i = 0; i < battleScene.turnQueue.length; i++) {
                            battleScene.turnQueue[i][3] = -1;
                        }
                        // After the unit ids, each 6-character group fills one turn entry with
                        // three two-digit numbers, in script order.
                        for (int n2 = 0, i = 13; i < arr[n].length(); i += 6, n2++) {
                            battleScene.turnQueue[n2][0] = 0;
                            battleScene.turnQueue[n2][1] = 5;
                            battleScene.turnQueue[n2][2] = 5;
                            battleScene.turnQueue[n2][3] = Integer.parseInt(arr[n].substring(i, i + 2));
                            battleScene.turnQueue[n2][4] = Integer.parseInt(arr[n].substring(i + 2, i + 4));
                            battleScene.turnQueue[n2][5] = Integer.parseInt(arr[n].substring(i + 4, i + 6));
                        }

                        battleScene.startBattle();
                        battleScene.stepCounter = 0;
                        battleScene.state = 1;
                    } else if (arr[n].substring(0, 1).equals("a")) {
                        // Drops the letter, the opening quote and the closing character, so
                        // "a'text'" sets caption "text".
                        MapCanvas.caption = arr[n].substring(2, arr[n].length() - 1);
                        MapCanvas.fadeStartMs = System.currentTimeMillis();
                    } else if (arr[n].substring(0, 1).equals("b")) {
                        //进入其它地图
                        int stageIndex = Integer.parseInt(arr[n].substring(1, 3));
                        int roleX = -1;
                        int roleY = -1;
                        int roleMapFace = -1;
                        if (arr[n].length() > 3) {
                            roleX = Integer.parseInt(arr[n].substring(3, 5));
                            roleY = Integer.parseInt(arr[n].substring(5, 7));
                        }
                        if (arr[n].length() > 4) {
                            roleMapFace = Integer.parseInt(arr[n].substring(7, 8));
                        }
                        boolean mismatch = false;
                        if (arr[n].length() > 8 && Integer.parseInt(arr[n].substring(8, 9)) == 1) {
                            mismatch = true;
                        }
                        if ((!firstBossDone && stageIndex == 10) || (!secondBossDone && stageIndex == 17)) {
                            pendingStage = stageIndex;
                            pendingRow = roleX;
                            pendingSlot = roleY;
                            pendingLevel = roleMapFace;
                            pendingFlag = mismatch ? 1 : 0;
                            enterScreenMode(1);
                        } else {
                            startStage(stageIndex, roleX, roleY, roleMapFace, mismatch);
                        }
                    } else if (arr[n].substring(0, 1).equals("t")) {
                        // "t-10" uses the character found by the last triggerEventAt; the final
                        // digit 0 hides it (status 3), 1 shows it.
                        int charIdx = Integer.parseInt(arr[n].substring(1, 3));
                        if (charIdx == -1) {
                            charIdx = lastMatchIndex;
                        }
                        int ftype = Integer.parseInt(arr[n].substring(3, 4));
                        if (ftype == 0) {
                            MapCanvas.characters[charIdx][4] = 3;
                        } else if (ftype == 1) {
                            MapCanvas.characters[charIdx][4] = 0;
                        }
                    } else if (arr[n].substring(0, 1).equals("f")) {
                        int charIdx = Integer.parseInt(arr[n].substring(1, 3));
                        int speedIdx = Integer.parseInt(arr[n].substring(3, 5));
                        MapCanvas.characters[charIdx][8] = speedIdx;
                    } else if (arr[n].substring(0, 1).equals("c")) {
                        // Tile edit "c18-1-1000": the coordinates -1 are replaced by the map's
                        // target cell, zero-padded to two digits, so the record stays 9 characters
                        // long. The live tile changes only on the matching map, but the record is
                        // always appended for replay.
                        String cmapString = arr[n].substring(1, 3);
                        String cx = arr[n].substring(3, 5);
                        String cy = arr[n].substring(5, 7);
                        if (cx.equals("-1")) {
                            cx = MapCanvas.targetCol >= 10 ? new StringBuffer().append("").append(MapCanvas.targetCol).toString() : new StringBuffer().append("0").append(MapCanvas.targetCol).toString();
                            cy = MapCanvas.targetRow >= 10 ? new StringBuffer().append("").append(MapCanvas.targetRow).toString() : new StringBuffer().append("0").append(MapCanvas.targetRow).toString();
                        }
                        String id = arr[n].substring(7, 10);
                        if (Integer.parseInt(cmapString) == currentMapFile) {
                            tileIds[Integer.parseInt(cy)][Integer.parseInt(cx)] = Integer.parseInt(id);
                            mapView.drawVisibleTiles();
                        }
                        mapChanges = new StringBuffer().append(mapChanges).append(cmapString).append(cx).append(cy).append(id).toString();
                    } else if (arr[n].substring(0, 1).equals("j")) {
                        // Sets the hero's party flag and pauses the map with a join caption.
                        int heroAddId = Integer.parseInt(arr[n].substring(1, 3));
                        heroData[heroAddId][14] = "1";
                        MapCanvas.caption = new StringBuffer().append(heroData[heroAddId][0]).append("加入队伍！").toString();
                        MapCanvas.paused = true;
                    } else if (arr[n].substring(0, 1).equals("i")) {
                        MapCanvas.caption = arr[n].substring(2, arr[n].length() - 1);
                        MapCanvas.paused = true;
                    } else if (arr[n].substring(0, 1).equals("g")) {
                        int heroRemoveIndex = Integer.parseInt(arr[n].substring(1, 3));
                        heroData[heroRemoveIndex][14] = "0";
                    } else if (arr[n].substring(0, 1).equals("n")) {
                        // Digit 0 or 1 turns on one of two color layers; other digits only redraw.
                        int value = Integer.parseInt((arr[n].substring(1, 2)));
                        if (value == 0) {
                            ImageCache.setColorLayer(100, 255);
                            ImageCache.colorLayerOn = true;
                        } else if (value == 1) {
                            ImageCache.setColorLayer(170, 51);
                            ImageCache.colorLayerOn = true;
                        }
                        mapView.drawVisibleTiles();
                    } else if (arr[n].substring(0, 1).equals("u")) {
                        ImageCache.clearImages();
                        ImageCache.scale = 1;
                        ImageCache.tinting = true;
                    } else if (arr[n].substring(0, 1).equals("k")) {
                        int transition = Integer.parseInt(arr[n].substring(1, arr[n].length()));
                        ImageCache.openScreen(this, mapView, transition);
                    } else if (arr[n].substring(0, 1).equals("y")) {
                        ImageCache.clearImages();
                        ImageCache.scale = 1;
                        ImageCache.tinting = false;
                        ImageCache.colorLayerOn = false;
                        needRedraw = true;
                        GameCanvas.fullRedraw = true;
                        mapView.drawVisibleTiles();
                    } else if (arr[n].substring(0, 1).equals("w")) {
                        // The local variable shadows the field: the parsed value is passed to
                        // setupFormation as the enemy layout (fid), and "w-1" picks one from
                        // randomPool. The map view is dropped before the battle screen is built.
                        int formationIndex = Integer.parseInt(arr[n].substring(1, arr[n].length()));
                        MapCanvas.mode = -1;
                        MapCanvas.running = false;
                        mapView = null;
                        battleScene = new BattleScreen(this);
                        setupFormation(formationIndex);
                        battleScene.startBattle();
                    } else if (arr[n].substring(0, 1).equals("o")) {
                        int doorIndex1 = Integer.parseInt(arr[n].substring(1, 3));
                        int doorIndex2 = Integer.parseInt(arr[n].substring(3, 5));
                        String condition = arr[n].substring(5, 6);
                        // "o-1011" sets rule 1 of the current door group to state "1", which
                        // switches which of its two scripts triggerEventAt runs.
                        if (doorIndex1 == -1) {
                            doorRules[currentDoorGroup][doorIndex2][1] = condition;
                        } else {
                            doorRules[doorIndex1][doorIndex2][1] = condition;
                        }
                    } else if (arr[n].substring(0, 1).equals("r")) {
                        // "r01205" orders character 1 to move in direction 2 with argument 05; its
                        // pixel position is computed relative to the camera before mode 11 takes
                        // over.
                        int oid = Integer.parseInt(arr[n].substring(1, 3));
                        int dir = Integer.parseInt(arr[n].substring(3, 4));
                        int des = Integer.parseInt(arr[n].substring(4, 6));
                        MapCanvas.moveOrder = new int[3];
                        MapCanvas.moveOrder[0] = oid;
                        MapCanvas.moveOrder[1] = dir;
                        MapCanvas.moveOrder[2] = des;
                        MapCanvas.currentIndex = oid;
                        MapCanvas.pixelX = (MapCanvas.characters[oid][0] - MapCanvas.cameraCol) * MapCanvas.tileSize;
                        MapCanvas.pixelY = (MapCanvas.characters[oid][1] - MapCanvas.cameraRow) * MapCanvas.tileSize;
                        MapCanvas.characters[oid][5] = dir;
                        MapCanvas.mode = 11;
                    } else if (arr[n].substring(0, 1).equals("p")) {
                        //停顿
                        int timeLength = Integer.parseInt(arr[n].substring(1, arr[n].length()));
                        // The wait is measured from the current millisecond clock; mode 12 holds
                        // the map until timerLimit has passed.
                        MapCanvas.timerStart = System.currentTimeMillis();
                        MapCanvas.timerLimit = timeLength;
                        MapCanvas.mode = 12;
                    } else if (arr[n].substring(0, 1).equals("0")) {
                        MapCanvas.mode = 13;
                        MapCanvas.currentIndex = 0;
                    } else if (arr[n].substring(0, 1).equals("z")) {
                        // "z0000" raises hero 0 by one level; a level of -1 skips growth, and any
                        // text after the first five characters replaces column 13.
                        int heroId = Integer.parseInt(arr[n].substring(1, 3));
                        int newLevel = Integer.parseInt(arr[n].substring(3, 5));
                        String name = arr[n].substring(5, arr[n].length());
                        if (newLevel != -1) {
                            if (newLevel == 0) {
                                growHero(heroId,Integer.parseInt(heroData[heroId][4])+1);
                            } else {
                                growHero(heroId,newLevel);
                            }
                        }
                        if(!name.equals("")){
						heroData[heroId][13]=name;
						}
                    } else if (arr[n].substring(0, 1).equals("1")) {
                        // Starts the ending sequence: fixed menu-screen text, scroll settings and
                        // scene image, then music and initStoryScreen.
                        MenuScreen.storyLines=new String[]{
						"第二天,当人们从睡梦中醒来。","惊喜地发现,天空恢复了平时的模样。","人们传说是女娲娘娘重返人间,挽救了人类。"
						,"江湖上出现了一对青年男女，他们除恶扬善，济世行侠。"
						,"偶尔，人们会看到一个俊美的年轻人坐在山峰上",
						"仰望着那颗最亮的星星……",
						"一只美丽的狐狸坐在他身边，静静的守候着……",
						"(游戏完)"
						};MenuScreen.scrollX=0;MenuScreen.scrollY=0;
						MenuScreen.scrollDx=0;MenuScreen.scrollDy=-1;
						MenuScreen.sceneId=1019;MenuScreen.sceneKind=2;MenuScreen.frame=0;
						MenuScreen.storyIndex=0;
						MenuScreen.phase=2;MenuScreen.textStep=20;
						MenuScreen.textB=0;MenuScreen.textG=0;MenuScreen.textR=0;MenuScreen.sceneTimer=45;
						
						
						
						gameCanvas.playMusic(2);
		gameCanvas.playInBackground("4.mid","audio/midi");
		loadImage(new StringBuffer().append("").append(MenuScreen.sceneId).toString());
		initStoryScreen();
						
						
                    } else if (arr[n].substring(0, 1).equals("x")) {
                        //特效
                        int efxIndex = Integer.parseInt(arr[n].substring(1, arr[n].length()));
						// Loads every (image id, frame) pair listed for the effect in effectTable.
						MapCanvas.loadedEffect=efxIndex;
						for(int i=0;i<effectTable[efxIndex].length>>1;i++){
						ImageCache.loadImageFrame(new StringBuffer().append("").append(effectTable[efxIndex][i<<1]).toString(),effectTable[efxIndex][(i<<1)+1]);
						}
                    } else if (arr[n].substring(0, 1).equals("@")) {
                        // Music files "4.mid" and "5.mid" first switch the canvas music setting;
                        // every file is then played in the background as MIDI.
                        MapCanvas.musicFile = arr[n].substring(1, arr[n].length());
						if (MapCanvas.musicFile.equals("4.mid")) {
                            gameCanvas.playMusic(2);
                        } else if (MapCanvas.musicFile.equals("5.mid")) {
                            gameCanvas.playMusic(3);
                        }
                        gameCanvas.playInBackground(MapCanvas.musicFile, "audio/midi");
                    }
                }
                if (!nextLine.equals("")) {
                    startStory(nextLine);
                }
            }
        }
}
