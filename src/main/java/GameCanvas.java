import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.palette.PaletteImage;

/**
 * Main game canvas. It runs on its own thread and takes both soft-key commands through its command
 * listener. The fields marked static are shared by every instance.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
   public static GameMidlet midlet;
   Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
   public static int gamePhase = 0;
   /**
    * Screen size used to centre and clamp the camera.
    */
   public static int screenWidth;
   public static int screenHeight;
   public static int lineHeight;
   public static int charWidth;
   public static volatile boolean loading = false;
   /**
    * Raised around the multi-step state changes in handleCityConfirm and lowered once each one
    * finishes.
    */
   public static volatile boolean busy = false;
   public static Thread gameThread;
   byte difficulty;
   byte highestDifficulty;
   Image frameImage;
   int phaseFrame = 0;
   int splashScene = 0;
   int animStep = 0;
   String[] creditLines = new String[]{"感谢使用白云工作室产品", "敬请关注", "白云工作室", "其他产品"};
   String[][] endingTexts = new String[][]{{"\u5386\u5c3d\u5343\u8f9b\u4e07\u82e6", "\u60a8\u7ec8\u4e8e\u6253\u8d25\u5bf9\u624b",
         "\u6210\u4e3a\u4e00\u65b9\u9738\u4e3b\uff01"},
         {"\u60a8\u7684\u57ce\u6c60\u5df2\u7834", "\u767e\u59d3\u6d41\u79bb\u5931\u6240",
         "\u65b0\u4e00\u8f6e\u4e89\u9738\u5373\u5c06\u5f00\u59cb"}};
   Image screenImage;
   boolean titleMenuReady = false;
   boolean difficultyBoxOpen;
   int slideOffset;
   int titleEntry;
   int difficultyChoice;
   Image titleImage;
   Image titleEntryLabels;
   Image imgPanel;
   Image difficultyImage;
   Image titleAnimation;
   RecordStore recordStore = null;
   byte[] saveBuffer;
   int[] stepCosts = new int[]{15, 50, 50, 30, 15, 15, 50, 15, 15, 15};
   /**
    * Row is the unit type (0..4), column is terrain code % 10 (0..3). A tile whose code ends in
    * 4..9 would index past a row. The cost is scaled by 100 / playerStats[7]: with cost 40 and
    * playerStats[7] = 200 a step uses 20 energy.
    */
   int[][] moveCost = new int[][]{{20, 40, 40, 40}, {20, 30, 30, 20}, {25, 20, 40, 40}, {15, 40, 40, 25}, {20, 30, 15, 30}};
   int[][] terrainBonus = new int[][]{{10, 10, 10, 10}, {20, 15, 15, 30}, {20, 30, 15, 15}, {30, 20, 15, 15}, {20, 15, 30, 15}};
   int[] fireTerrainFactors = new int[]{10, 15, 2, 5};
   int[] waterTerrainFactors = new int[]{8, 8, 20, 6};
   int[] rockTerrainFactors = new int[]{10, 4, 6, 20};
   int[] attackerFacingWeights = new int[]{10, 7, 3};
   int[] defenderFacingWeights = new int[]{10, 7, 3};
   String[] heroNames = new String[]{"\u5415\u5e03", "\u5173\u7fbd", "\u9ec4\u5fe0", "\u8d75\u4e91", "\u9a6c\u8d85", "\u5e9e\u7edf",
         "\u90ed\u5609", "\u8bf8\u845b\u4eae", "\u8d3e\u8be9", "\u53f8\u9a6c\u61ff", "\u5f20\u89d2", "\u9646\u900a",
         "\u5468\u745c", "\u5f90\u5eb6", "\u66f9\u64cd"};
   /**
    * Indices 0..2 name limits, 3..5 stats and 6..9 tactics; the screens above depend on this
    * order.
    */
   String[] attributeNames = new String[]{"\u4f53\u683c", "\u777f\u667a", "\u5c06\u624d", "\u6b66\u529b", "\u667a\u529b", "\u7edf\u5fa1\u529b",
         "\u843d\u77f3", "\u706b\u70e7", "\u6c34\u6df9", "\u6df7\u4e71"};
   /**
    * Three packed stat caps per general, passed to the Roamer constructor in index order.
    */
   int[] heroStatCaps = new int[]{995069, 987085, 976577, 997383, 985565, 619792, 499896, 529999, 599692, 639797, 918589, 899293, 909096,
         868990, 889399};
   String[] treasureNames = new String[]{"\u65b9\u5929\u753b\u621f", "\u9752\u9f99\u5043\u6708\u5200", "\u501a\u5929\u5251",
         "\u9752\u8679\u5251", "\u5b59\u5b50\u5175\u6cd5", "\u5b5f\u5fb7\u65b0\u4e66",
         "\u592a\u5e73\u6e05\u9053\u9886", "\u9041\u7532\u5929\u4e66", "\u592a\u5e73\u8981\u672f",
         "\u8d64\u5154\u9a6c", "\u7389\u73ba"};
   /**
    * Rows are the three stats and columns are treasure ids 0..10.
    */
   int[][] attributeBonuses = new int[][]{{7, 7, 10, 9, 0, 0, 0, 0, 5, 0, 5}, {0, 0, 0, 0, 10, 7, 5, 5, 5, 0, 10},
         {0, 0, 0, 0, 0, 0, 3, 5, 0, 0, 8}};
   /**
    * Gold per unit for the four stock kinds bought in menu 6. Selling returns half, so 3 units at
    * 22 cost 66 and sell for 33.
    */
   int[] goodsPrices = new int[]{20, 16, 22, 18};
   /**
    * Treasure prices indexed by item id (0..10), as held in marketTreasure and in the city treasury.
    * Selling returns half, so a 75000 item sells for 37500.
    */
   int[] prices = new int[]{50000, 50000, 75000, 65000, 75000, 50000, 65000, 75000, 75000, 100000, 500000};
   /**
    * Indexed by subIndex and then by current level. The menu checks keep the level below
    * maxLevels before this is read.
    */
   int[][] buildCost = new int[][]{{0, 10000, 20000}, {0, 5000, 10000}, {2000, 4000}, {2000, 4000}, {2000, 4000}, {2000, 4000},
         {5000, 10000}};
   /**
    * Gold per soldier moved from reserves to garrison in menu 1.
    */
   int[] recruitCosts = new int[]{10, 20, 20, 20, 20};
   /**
    * Indexed [|facing| % 4][pose] as an x, y pair of the flag position on the sprite.
    */
   byte[][][] flagOffsets = new byte[][][]{{{3, 5}, {4, 6}, {4, 6}, {4, 7}}, {{3, 3}, {1, 4}, {1, 3}, {3, 3}},
         {{-20, 7}, {-19, 6}, {-18, 7}, {-20, 7}}, {{-20, 3}, {-19, 4}, {-19, 3}, {-19, 3}}};
   String[][] factionNames = new String[][]{{"\u8700\u56fd", "\u5434\u56fd", "\u9b4f\u56fd", "\u95f2\u7f6e\u7684"},
         {"\u5c71\u8d8a\u65cf", "\u6c10\u65cf", "\u5357\u86ee\u65cf", "\u9c9c\u5351\u65cf", "\u95f2\u7f6e\u7684"},
         {"\u502d\u56fd", "\u9ad8\u4e3d\u56fd", "\u5410\u8543\u56fd", "\u8fbd\u56fd", "\u8499\u53e4\u56fd",
         "\u95f2\u7f6e\u7684"}};
   String[][] cityNames = new String[][]{{"\u5317\u5e73", "\u6210\u90fd", "\u5efa\u4e1a", "\u8bb8\u660c", "\u5f90\u5dde", "\u90ba",
         "\u6d1b\u9633", "\u957f\u5b89", "\u626c\u5dde", "\u5efa\u4e1a", "\u67f4\u6851", "\u8944\u9633"},
         {"\u4e2d\u539f", "\u8944\u5e73", "\u6c10", "\u4e91\u5357", "\u5b81\u590f", "\u65b0\u91ce", "\u6c5f\u9675",
         "\u6c5f\u590f", "\u6c49\u4e2d", "\u664b\u9633", "\u5929\u6c34", "\u957f\u6c99"},
         {"\u9f99", "\u4e1c\u4eac", "\u5e73\u58e4", "\u62c9\u8428", "\u4e0a\u4eac", "\u5927\u90fd", "\u5927\u962a",
         "\u4e5d\u5dde", "\u6c49\u57ce", "\u4e50\u6d6a", "\u5e7f\u5c9b", "\u957f\u5d0e"}};
   String[][] buildingNames = new String[][]{{"\u8bae\u4e8b\u6240", "\u57ce\u9547\u4e2d\u5fc3", "\u8bae\u4e8b\u5927\u5385"},
         {"\u52df\u5175\u5904", "\u519b\u8425", "\u5821\u5792", "\u70ed\u8840\u7814\u7a76\u6240"},
         {"\u51b6\u70bc\u5382", "\u5236\u7532\u5382", "\u6b65\u5175\u7814\u7a76\u6240"},
         {"\u6728\u6750\u5382", "\u5f13\u7bad\u94fa", "\u5f13\u5175\u7814\u7a76\u6240"},
         {"\u755c\u7267\u573a", "\u9a6c\u573a", "\u9a91\u5175\u7814\u7a76\u6240"},
         {"\u7ec7\u5e03\u5382", "\u5236\u8863\u5382", "\u6c34\u5175\u7814\u7a76\u6240"},
         {"\u96c6\u5e02", "\u8d38\u6613\u5e02\u573a"}, {"\u85cf\u5b9d\u5e93", null}, {"\u9152\u9986", null},
         {"\u57ce\u95e8", null}};
   String[][] buildingDescriptions = new String[][]{{"\u6751\u9547\u7684\u8c61\u5f81\uff0c\u6751\u9547\u5efa\u8bbe\u7684\u57fa\u7840\uff0c\u6bcf\u6708\u6536\u83b7500\u9ec4\u91d1",
         "\u57ce\u9547\u7684\u8c61\u5f81\uff0c\u8bae\u4e8b\u6240\u7684\u5347\u7ea7\u5efa\u7b51\uff0c\u6bcf\u6708\u6536\u83b71000\u9ec4\u91d1",
         "\u5e1d\u56fd\u7684\u6807\u5fd7\uff0c\u57ce\u9547\u4e2d\u5fc3\u7684\u5347\u7ea7\u5efa\u7b51\uff0c\u6bcf\u6708\u6536\u83b72000\u9ec4\u91d1"},
         {"\u52df\u5175\u7684\u5730\u70b9\uff0c\u6bcf\u6708\u53ef\u62db\u52df40\u540d\u6218\u58eb",
         "\u52df\u5175\u5904\u7684\u5347\u7ea7\u5efa\u7b51\uff0c\u6bcf\u6708\u62db\u52df80\u540d\u6218\u58eb",
         "\u519b\u8425\u7684\u5347\u7ea7\u5efa\u7b51\uff0c\u6bcf\u6708\u62db\u52df165\u540d\u6218\u58eb"},
         {"\u6bcf\u5b63\u751f\u4ea7100\u4ef6\u94e0\u7532\uff0c\u914d\u5907\u7ed9\u65b0\u5175\u53ef\u5f97\u5230\u6b65\u5175",
         "\u6bcf\u5b63\u751f\u4ea7150\u4ef6\u94e0\u7532\uff0c\u6bcf\u6708\u65b0\u589e\u6b65\u517520\u540d"},
         {"\u6bcf\u5b63\u751f\u4ea7100\u526f\u5f13\u7bad\uff0c\u914d\u5907\u7ed9\u65b0\u5175\u53ef\u5f97\u5230\u5f13\u5175",
         "\u6bcf\u5b63\u751f\u4ea7150\u526f\u5f13\u7bad\uff0c\u6bcf\u6708\u65b0\u589e\u5f13\u517520\u540d"},
         {"\u6bcf\u5b63\u751f\u4ea7100\u5339\u9a6c\uff0c\u914d\u5907\u7ed9\u65b0\u5175\u53ef\u5f97\u5230\u9a91\u5175",
         "\u6bcf\u5b63\u751f\u4ea7150\u5339\u9a6c\uff0c\u6bcf\u6708\u65b0\u589e\u9a91\u517520\u540d"},
         {"\u6bcf\u5b63\u751f\u4ea7100\u526f\u6c34\u9760\uff0c\u914d\u5907\u7ed9\u65b0\u5175\u53ef\u5f97\u5230\u6c34\u5175",
         "\u6bcf\u5b63\u751f\u4ea7150\u526f\u6c34\u9760\uff0c\u6bcf\u6708\u65b0\u589e\u6c34\u517520\u540d"},
         {"\u6bcf\u6708\u7f34\u7a0e500\u91d1\uff0c\u53ef\u4e70\u5356\u8d27\u7269",
         "\u6bcf\u6708\u7f34\u7a0e1000\u91d1\uff0c\u6709\u4e00\u5b9a\u51e0\u7387\u8d2d\u4e70\u5230\u5b9d\u7269"},
         {"\u5b58\u653e\u5b9d\u7269\u7684\u4ed3\u5e93\uff0c\u6700\u591a\u5b58\u653e10\u4ef6", null},
         {"\u5b64\u80c6\u82f1\u96c4\u7684\u51fa\u6ca1\u5730\uff0c\u8fd0\u6c14\u597d\u53ef\u53d1\u73b0\u6770\u51fa\u4eba\u624d",
         null}};
   String[] monthNames = new String[]{"\u4e00\u6708  \u51ac", "\u4e8c\u6708  \u51ac", "\u4e09\u6708  \u6625", "\u56db\u6708  \u6625",
         "\u4e94\u6708  \u6625", "\u516d\u6708  \u590f", "\u4e03\u6708  \u590f", "\u516b\u6708  \u590f",
         "\u4e5d\u6708  \u79cb", "\u5341\u6708  \u79cb", "\u5341\u4e00\u6708 \u79cb", "\u5341\u4e8c\u6708 \u51ac"};
   String[] equipNames = new String[]{"\u94e0\u7532", "\u5f13\u7bad", "\u9a6c\u5339", "\u6c34\u9760", "\u5b9d\u7269"};
   /** 兵种名称 */
   String[] soldierNames = new String[]{"\u65b0\u5175", "\u6b65\u5175", "\u5f13\u5175", "\u9a91\u5175", "\u6c34\u5175"};
   boolean fontMeasured;
   public int frame;
   byte marketTreasure;
   int tavernGeneral;
   boolean marchingOut;
   boolean leavingCity;
   boolean selectingCity;
   boolean stepInProgress;
   int cityCursor;
   int ownCityCount;
   int hiredHeroCount;
   int[] hiredHeroes;
   int returnMenuIndex;
   boolean cityInfoOpen;
   int cityInfoScroll;
   int[] ownCities;
   // date[0] is the year, date[1] the month index, date[2] the tick in the month
   int[] date;
   /**
    * Terrain codes for the battle grid in row-major order, 16 per row: tile (col, row) is
    * battleTerrain[row * 16 + col].
    */
   int[] battleTerrain;
   /**
    * Same indexing as battleTerrain. True means the tile can be entered; a unit clears its own tile's
    * flag and sets it again when it leaves.
    */
   boolean[] freeTiles;
   byte[][] mapGrid;
   public boolean stratagemPlaying;
   public boolean aimingStratagem;
   public boolean strikePlaying;
   public boolean aimingStrike;
   public boolean unitFell;
   /** 动画计时器 */
   int animTimer;
   /** 弓兵箭矢方向: 0 左, 1 上, 2 下, 3 右 */
   int arrowDirection;
   /** 菜单是否打开 */
   boolean menuOpen;
   /** 是否显示单位详情窗口 */
   boolean unitInfoOpen;
   /** 是否显示方向选择对话框 */
   boolean facingDialogOpen;
   /** 选择器列位置 */
   int targetCol;
   /** 选择器行位置 */
   int targetRow;
   /** 地图视图像素偏移X */
   int offsetX;
   /** 地图视图像素偏移Y */
   int offsetY;
   boolean mapMenuOpen;
   boolean freeScroll;
   boolean infoOpen;
   boolean systemMenuOpen;
   int systemMenuIndex;
   // below 15 a general index, from 20 on a city index plus 20
   int inspectTarget;
   boolean allCitiesLost;
   boolean playerDefeated;
   boolean allCitiesTaken;
   boolean enemyDefeated;
   boolean inBattle;
   boolean inCity;
   /** 菜单选项索引 */
   int menuIndex;
   boolean buildingInfoOpen;
   int gold;
   int sliderAmount;
   boolean actionMenuOpen;
   int subIndex;
   boolean optionPageOpen;
   int itemIndex;
   boolean itemDialogOpen;
   int treasurySlot;
   /** 是否显示确认(是/否)对话框 */
   boolean questionOpen;
   /** 方向选择对话框是否选中"向右" */
   boolean confirmYes;
   int[] playerForces;
   int eventAmount;
   /** 玩家和敌方单位数组 */
   Unit[] playerUnits;
   Unit[] enemyUnits;
   Progression[] cities;
   Roamer[] generals;
   /**
    * -1 means no pending event; a negative value means no event is showing. The ranges are
    * decoded in handleMapConfirm().
    */
   int eventIndex = -1;
   /**
    * -1 means no result is shown. See the two-stage dismissal in handleCityConfirm.
    */
   int battleResult = -1;
   /**
    * -1 means nothing to show. The key handlers treat any value above 0 as a reward screen that
    * blocks input.
    */
   int expGained = -1;
   int goldGained = -1;
   boolean surrenderOffered;
   boolean treasureFound;
   Random random;
   /** 当前选中单位索引 */
   int activeUnit;
   int actingEnemy;
   // unit id + target id * 100 (ids above 15 are cities offset by 20)
   int battleId;
   int currentHero;
   int currentCity;
   int lastStratagem;
   int cameraX;
   int cameraY;
   int cursorCol;
   int cursorRow;
   /**
    * Packed x*100+y positions; 3252 is 32,52.
    */
   int[] buildingCameras = new int[]{2400, 0, 52, 3252, 6452, 6416, 6400, 5600, 5600, 90};
   int buildFade;
   int[] buildingSizes = new int[]{90045, 85045, 80065, 80071, 65080, 64052, 52030, 46024, 34019, 37038};
   int[] buildingPositions = new int[]{70071, 3063, 104, 83115, 175118, 176070, 178051, 124059, 136042, 62179};
   int[] buildingPaintOrder = new int[]{6, 1, 0, 5, 2, 3, 4};
   /**
    * Painting order of the 15 generals, re-sorted by map y in tickWorld; later entries are drawn
    * over earlier ones.
    */
   int[] heroOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
   /**
    * Top level per subIndex in menu 0. At this level, subIndex 1..5 switch from building to
    * buying researchLevels.
    */
   int[] maxLevels = new int[]{3, 3, 2, 2, 2, 2, 2, 1, 1};
   /** 是否正在绘制中标志 */
   boolean drawing;
   int[] playerStats;
   int[] enemyStats;
   int battleOutcome;
   int[] playerCasualties;
   int[] enemyCasualties;
   int stratagemReadyTimer;
   /** 计谋菜单选中项 */
   int selectedStratagem;
   int introPanTimer;
   boolean cityOverviewOpen;
   boolean cityDetailOpen;
   int selectedCity;
   int[] researchLevels;
   String message;
   Image background;
   Image[][] buildingImages;
   Image sceneSprites;
   Image activeUnitMarker;
   InputStream inputStream;
   PaletteImage[][] buildingPaletteImages;
   int[][][] buildingPalettes;
   /** 友军助攻的方向 (上下左右) */
   boolean[] joinAttackSides;
   int joinTarget;
   Command okCommand;
   Command backCommand;
   int[][] progress;
   int selectedSlot;
   boolean slotListOpen;

   /**
    * Builds the 14 building sprites, copies their values out, and registers two blank-labelled
    * soft keys. The screen size is read here once, so it is not re-read if the display changes
    * size later.
    */
   public GameCanvas(GameMidlet gameMidlet) {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      lineHeight = 1;
      charWidth = 1;
      midlet = gameMidlet;
      this.progress = new int[3][3];

      // Every slot starts at -1 rather than Java's default of 0.
      for(int i = 0; i < 3; ++i) {
         for(int j = 0; j < 3; ++j) {
            this.progress[i][j] = -1;
         }
      }

      this.buildingPaletteImages = new PaletteImage[7][2];

      // Read each building image /bd<i><j>.png into memory
      try {
         for(int i = 0; i < 7; ++i) {
            for(int j = 0; j < 2; ++j) {
               // The path is built from both indices. For example, i = 3 and j = 1 gives
               // "/bd31.png". All 7 × 2 files are expected to exist under these names.
               this.inputStream = this.getClass().getResourceAsStream("/bd" + i + j + ".png");
               ByteArrayOutputStream stream = new ByteArrayOutputStream();

               int read;
               // Copies one byte at a time until read() returns -1 at end of stream. The stream is
               // opened anew on each pass of the loop.
               while((read = this.inputStream.read()) != -1) {
                  stream.write(read);
               }
               this.inputStream.close();

               this.buildingPaletteImages[i][j] = new PaletteImage(stream.toByteArray());
            }
         }
      } catch (Exception e) {
      }

      this.buildingPalettes = new int[7][2][];

      // Precondition: all 14 frames were loaded above. This loop calls getValueCount() on each one
      // without a null check.
      for(int i = 0; i < 7; ++i) {
         for(int j = 0; j < 2; ++j) {
            // Keeps a plain int copy of each sprite's values, so later reads don't have to go
            // through Sprite.
            this.buildingPalettes[i][j] = new int[this.buildingPaletteImages[i][j].getPaletteSize()];

            for(int k = 0; k < this.buildingPaletteImages[i][j].getPaletteSize(); ++k) {
               this.buildingPalettes[i][j][k] = this.buildingPaletteImages[i][j].getPaletteEntry(k);
            }
         }
      }

      this.loadScreenImage(0);
      // The single space keeps the soft-key labels blank while still giving each key its own
      // Command object.
      this.okCommand = new Command(" ", Command.OK, 0);
      this.backCommand = new Command(" ", Command.SCREEN, 0);
      this.addCommand(this.okCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   /**
    * Soft-key handler. okCommand is matched by identity; every other command, including
    * backCommand, takes the back branch. Input is dropped entirely while loading or busy is set.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (!loading && !busy) {
         if (command == this.okCommand) {
            if (gamePhase == 1) {
               // In the title menu, several entries need two presses. The first press only raises
               // a flag, and the second press acts.
               switch(this.titleEntry) {
               case 0:
                  if (!this.difficultyBoxOpen) {
                     this.difficultyBoxOpen = true;
                     return;
                  }

                  // difficultyChoice is narrowed to a byte, so it must stay within byte range.
                  this.difficulty = (byte)this.difficultyChoice;
                  this.changePhase(3);
                  return;
               case 1:
                  if (!this.slotListOpen) {
                     this.slotListOpen = true;
                     this.selectedSlot = 0;
                     return;
                  } else {
                     // If the chosen slot has no save, the press is swallowed and the slot menu
                     // stays open.
                     if (this.hasSavedSlot(this.selectedSlot)) {
                        this.changePhase(4);
                     }

                     return;
                  }
               case 2:
                  this.showHelp();
                  return;
               case 3:
                  break;
               case 4:
                  this.changePhase(9);
                  return;
               default:
                  return;
               }

               // The about form is built only on the first press. After that, form is non-null and
               // a later press in this state does nothing here.
               if (midlet.form == null) {
                  // The form's commands go to the midlet, not to this canvas.
                  midlet.exitCommand = new Command("返回", Command.BACK, 0);
                  midlet.form = new Form("关于");
                  midlet.form.append("发行商：\n青山互动娱乐\nwww.publisher.example\n制作：\n白云工作室.\nwww.studio.example\n版本号：V1.0.0.0\n");
                  midlet.form.addCommand(midlet.exitCommand);
                  midlet.form.setCommandListener(midlet);
                  GameMidlet.show(midlet.form);
                  return;
               }
            } else {
               // During the game phase, input is ignored while buildFade is positive.
               if (gamePhase != 2 || this.buildFade > 0) {
                  return;
               }

               if (this.inBattle) {
                  // If any overlay is already up, OK is handed to handleBattleConfirm() and the menu is
                  // not opened.
                  if (this.aimingStratagem || this.aimingStrike || this.menuOpen || this.selectedStratagem >= 0) {
                     this.handleBattleConfirm();
                     return;
                  }

                  this.menuOpen = true;
                  this.menuIndex = 0;
                  return;
               }

               if (!this.inCity) {
                  // OK only opens the action prompt when the base map is idle. That means no menu,
                  // event, battle result, pending gain or collection is showing; otherwise
                  // handleMapConfirm() takes the key.
                  if (!this.mapMenuOpen && !this.freeScroll && this.returnMenuIndex < 0 && !this.stepInProgress && !this.infoOpen && !this.questionOpen && this.eventIndex < 0 && this.battleResult < 0 && this.expGained <= 0 && this.goldGained <= 0 && !this.treasureFound && this.battleOutcome <= 0) {
                     this.mapMenuOpen = true;
                     return;
                  }

                  this.handleMapConfirm();
                  return;
               }

               // The same rule applies on the city screen: with any layer or pending result open,
               // handleCityConfirm() handles OK.
               if (this.actionMenuOpen || this.selectingCity || this.systemMenuOpen || this.buildingInfoOpen || this.cityInfoOpen || this.leavingCity || this.marchingOut || this.returnMenuIndex >= 0 || this.eventIndex >= 0 || this.battleResult >= 0 || this.battleOutcome > 0) {
                  this.handleCityConfirm();
                  return;
               }

               this.systemMenuOpen = true;
               return;
            }
         } else if (gamePhase == 1) {
            if (this.slotListOpen) {
               this.slotListOpen = false;
               return;
            }

            if (this.difficultyBoxOpen) {
               this.difficultyBoxOpen = false;
               return;
            }

            // Back on the title screen first closes an open sub-prompt. Only with none open does
            // it jump to state 4, with the slide starting 40 pixels off.
            this.slideOffset = -40;
            this.titleMenuReady = false;
            this.titleEntry = 4;
            return;
         } else {
            if (gamePhase != 2 || this.buildFade > 0) {
               return;
            }

            if (this.inBattle) {
               // Inside the battle menu, back peels one layer per press in this order: unit info,
               // facing dialog, question, then the menu itself.
               if (this.menuOpen) {
                  if (this.unitInfoOpen) {
                     this.unitInfoOpen = false;
                     return;
                  }

                  if (this.facingDialogOpen) {
                     this.facingDialogOpen = false;
                     return;
                  }

                  if (this.questionOpen) {
                     this.questionOpen = false;
                     return;
                  }

                  this.menuOpen = false;
                  this.menuIndex = 0;
                  return;
               }

               if (this.introPanTimer > 0) {
                  // Back does not clear introPanTimer to 0. It sets it to 1 and stops there.
                  this.introPanTimer = 1;
                  return;
               }

               if (this.aimingStratagem) {
                  this.aimingStratagem = false;
                  // Centres on the active unit inside a 24 × 16 = 384 pixel map. Integer division
                  // floors first: for a screen width of 176, 176 / 48 * 24 = 72. A unit at posX
                  // 200 then gives 128, which is under the cap of 384 - 176 = 208. On a screen
                  // wider than 384 the cap goes negative and the outer max pins the camera to 0.
                  this.offsetX = Math.max(0, Math.min(this.playerUnits[this.activeUnit].posX - screenWidth / 48 * 24, 24 * 16 - screenWidth));
                  this.offsetY = Math.max(0, Math.min(this.playerUnits[this.activeUnit].posY - screenHeight / 48 * 24, 24 * 16 - screenHeight));
                  return;
               }

               if (this.selectedStratagem >= 0) {
                  this.selectedStratagem = -1;
                  return;
               }

               if (this.aimingStrike) {
                  this.aimingStrike = false;
                  return;
               }

               // Back with nothing open opens the stratagem list, but only if playerStats[10] is
               // non-negative and playerStats[9] has reached 50000. Otherwise it sets a message and changes
               // nothing else.
               if (this.playerStats[10] < 0) {
                  this.message = "城内无英雄";
                  return;
               }

               if (this.playerStats[9] < 50000) {
                  this.message = "计谋还未回复";
                  return;
               }

               this.selectedStratagem = 0;
            } else if (this.inCity) {
               // The order of these tests sets which layer one back press closes. The first flag
               // that is set wins, so reordering them changes which screen a press dismisses.
               if (this.questionOpen) {
                  this.closeMenusFrom(4);
               } else if (this.systemMenuOpen) {
                  if (this.slotListOpen) {
                     this.slotListOpen = false;
                  } else if (this.cityInfoOpen) {
                     this.cityInfoOpen = false;
                  } else {
                     this.systemMenuIndex = 0;
                     this.systemMenuOpen = false;
                  }
               } else if (this.selectingCity) {
                  this.selectingCity = false;
               } else if (this.buildingInfoOpen) {
                  this.buildingInfoOpen = false;
               } else if (this.itemDialogOpen) {
                  this.closeMenusFrom(3);
               } else if (this.optionPageOpen) {
                  this.closeMenusFrom(2);
               } else if (this.actionMenuOpen) {
                  this.closeMenusFrom(1);
               } else if (this.leavingCity) {
                  this.leavingCity = false;
               } else if (this.marchingOut) {
                  this.marchingOut = false;
               } else if (this.eventIndex < 0 && this.battleResult < 0 && this.battleOutcome <= 0) {
                  this.leavingCity = true;
                  this.questionOpen = true;
                  this.confirmYes = true;
               }
            } else if (this.mapMenuOpen) {
               if (this.questionOpen) {
                  this.closeMenusFrom(4);
               } else if (this.slotListOpen) {
                  this.slotListOpen = false;
               } else if (this.infoOpen) {
                  if (this.optionPageOpen) {
                     this.optionPageOpen = false;
                  } else if (this.actionMenuOpen) {
                     this.actionMenuOpen = false;
                  } else {
                     this.infoOpen = false;
                  }
               } else if (this.cityDetailOpen) {
                  this.cityDetailOpen = false;
               } else {
                  // cityOverviewOpen is cleared on its own press and mapMenuOpen is left set, so it
                  // takes one more back press to leave the prompt.
                  if (this.cityOverviewOpen) {
                     this.cityOverviewOpen = false;
                     return;
                  }

                  this.mapMenuOpen = false;
               }
            } else if (this.returnMenuIndex >= 0) {
               if (this.selectingCity) {
                  this.selectingCity = false;
                  return;
               }

               this.returnMenuIndex = -1;
            } else if (this.infoOpen) {
               this.infoOpen = false;
            } else if (this.freeScroll) {
               this.freeScroll = false;
               // A negative currentHero means there is no entry to return to, so scene 1 is loaded
               // instead.
               if (this.currentHero < 0) {
                  this.loadScene(1);
               } else {
                  // Center the map view on the selected entry
                  this.cameraY = Math.max(0, Math.min(1024 - screenHeight, this.generals[this.currentHero].mapY - screenHeight / 2));
                  this.cameraX = Math.max(0, Math.min(1024 - screenWidth, this.generals[this.currentHero].mapX - screenWidth / 2));
               }
            } else if (this.surrenderOffered) {
               this.surrenderOffered = false;
            } else if (this.questionOpen) {
               this.questionOpen = false;
            } else if (this.treasureFound) {
               this.treasureFound = false;
            } else {
               // The city menu is not opened over a pending event, and it is not reset if it is
               // already open.
               if (this.eventIndex >= 0 || this.returnMenuIndex >= 0) {
                  return;
               }

               this.returnMenuIndex = 0;
            }
         }
      }
   }

    public void keyPressed(int keyCode) {
        // Input is dropped while loading or busy is set; on the game screen it also waits for
        // buildFade to reach zero.
        if (loading || busy) {
            return;
        }
        if (gamePhase == 1) {
            this.handleMenuKey(keyCode);
        } else if (gamePhase == 2 && this.buildFade <= 0) {
            if (this.inBattle) {
                this.handleBattleKey(keyCode);
            } else if (this.inCity) {
                this.handleCityKey(keyCode);
            } else {
                this.handleMapKey(keyCode);
            }
        }
    }

    public void keyRepeated(int keyCode) {
        int action = this.getGameAction(keyCode);
        // Only UP, LEFT, RIGHT and DOWN repeat on the title menu; a held FIRE does not trigger
        // again.
        if (gamePhase == 1 && (action == LEFT || action == RIGHT || action == UP || action == DOWN)) {
            this.keyPressed(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        if (gamePhase == 2 && !this.inBattle && !this.inCity && !this.mapMenuOpen && this.currentHero >= 0) {
            // -abs makes moveDirection zero or negative whatever its sign was, so a second release
            // leaves it unchanged.
            this.generals[this.currentHero].moveDirection = -Math.abs(this.generals[this.currentHero].moveDirection);
            // The message is dropped on release only when no event or city menu is using it.
            if (this.message != null && this.eventIndex < 0 && this.returnMenuIndex < 0) {
                this.message = null;
            }
        }
    }

    public void paint(Graphics graphics) {
        // While loading, image fields may be null and drawing them would throw, so painting is
        // skipped.
        if (loading || busy) {
            return;
        }
        graphics.setFont(this.font);
        // Font metrics need a Graphics, so they are measured once, on the first paint;
        // fontMeasured marks that they are set.
        if (!this.fontMeasured) {
            lineHeight = graphics.getFont().getHeight();
            charWidth = graphics.getFont().stringWidth("\u6309");
            // A font without this glyph reports width 0; 10 is used then so layouts built from
            // charWidth do not collapse.
            charWidth = charWidth == 0 ? charWidth + 10 : charWidth;
            this.fontMeasured = true;
        }
        if (gamePhase == 1) {
            this.drawTitle(graphics);
        } else if (gamePhase == 2) {
            if (this.inBattle) {
                this.paintBattle(graphics);
            } else if (this.inCity) {
                this.paintCityView(graphics);
            } else {
                this.paintMap(graphics);
            }
        } else {
            this.drawScreen(graphics);
        }
    }

    public void run() {
        this.splashScene = 0;
        this.phaseFrame = 0;
        this.animStep = 0;
        this.frame = 0;
        try {
            while (true) {
                if (!(loading || busy)) {
                    if (gamePhase == 0) {
                        this.repaint();
                    }
                    try {
                        // wait() may only be called while holding this object's monitor, so each
                        // frame's update and sleep run inside this block; a wait without it throws
                        // IllegalMonitorStateException, which ends the loop below.
                        synchronized (this) {
                            if (gamePhase == 1) {
                                this.animStep = (this.animStep + 1) % 4;
                                if (!this.titleMenuReady) {
                                    // The slide climbs by 4 per tick up to 40, then one more tick
                                    // opens the menu: from 0 that takes 11 ticks, from -40 after a
                                    // menu move it takes 21.
                                    if (this.slideOffset < 40) {
                                        this.slideOffset += 4;
                                    } else {
                                        this.titleMenuReady = true;
                                    }
                                }
                            } else if (gamePhase == 2) {
                                if (this.inBattle) {
                                    this.tickBattle();
                                } else if (this.inCity) {
                                    if (!(this.systemMenuOpen || this.eventIndex >= 0 || this.battleResult >= 0 || this.battleOutcome > 0)) {
                                        this.tickCity();
                                    }
                                } else if (!(this.mapMenuOpen || this.freeScroll || this.returnMenuIndex >= 0 || this.eventIndex >= 0 || this.battleResult >= 0 || this.expGained > 0 || this.goldGained > 0 || this.treasureFound || this.battleOutcome > 0)) {
                                    this.tickWorld();
                                }
                            } else {
                                if (gamePhase == 3 || gamePhase == 4) {
                                    // Setup runs in 20 steps, phaseFrame 0 to 19, one per tick with a
                                    // repaint between; true selects the phase 3 path, false the
                                    // phase 4 path.
                                    if (this.phaseFrame >= 0 && this.phaseFrame < 20) {
                                        this.runSetupStep(gamePhase == 3, this.phaseFrame);
                                    }
                                    ++this.phaseFrame;
                                } else if (gamePhase != 0) {
                                    ++this.phaseFrame;
                                }
                                // Phase 9 loads logo4.png into screenImage once, when phaseFrame reaches 2.
                                if (gamePhase == 9 && this.phaseFrame == 2) {
                                    this.loadScreenImage(4);
                                }
                                // In phase 0 the pause follows splashScene and phaseFrame; for example
                                // scene 4 pauses 600 ms on frame 12 and 70 ms on every other
                                // frame.
                                if (gamePhase == 0 && this.splashScene == 2) {
                                    this.wait(450L);
                                } else if (gamePhase == 0 && this.splashScene == 3) {
                                    this.wait(200L);
                                } else if (gamePhase == 0 && this.splashScene == 4 && this.phaseFrame == 12) {
                                    this.wait(600L);
                                } else if (gamePhase == 0 && this.splashScene == 4) {
                                    this.wait(70L);
                                } else if (gamePhase == 9 && this.phaseFrame == 16) {
                                    this.wait(400L);
                                } else if (gamePhase == 9 && this.phaseFrame >= 10) {
                                    this.wait(50L);
                                } else {
                                    this.wait(30L);
                                }
                            }
                            // Holds the next repaint request back in 10 ms steps while drawing is
                            // set.
                            while (gamePhase == 2 && this.drawing) {
                                this.wait(10L);
                            }
                            if (gamePhase != 0) {
                                this.repaint();
                                if (!(gamePhase == 3 || gamePhase == 4 || gamePhase == 5 || gamePhase == 6)) {
                                    // Frame delay: city view 60 ms while introPanTimer runs, else 150;
                                    // field view 70; other game screen 30; phases 3 to 6 30; other
                                    // phases 100.
                                    if (gamePhase == 2) {
                                        if (this.inBattle) {
                                            if (this.introPanTimer > 0) {
                                                this.wait(60L);
                                            } else {
                                                this.wait(150L);
                                            }
                                        } else if (this.inCity) {
                                            this.wait(70L);
                                        } else {
                                            this.wait(30L);
                                        }
                                    } else {
                                        this.wait(100L);
                                    }
                                } else {
                                    this.wait(30L);
                                }
                            }
                        }
                    }
                    catch (InterruptedException e) {
                        // an interrupted wait just starts the next frame
                    }
                }
            }
        }
        catch (IllegalMonitorStateException e) {
            // The thread ends here instead of restarting the loop.
            return;
        }
    }

    private void showHelp() {
        // The form is built only when none is set; while midlet.form exists, further help requests
        // do nothing.
        if (midlet.form == null) {
            // Command type 2 is Command.BACK; the midlet handles it as the form's listener.
            midlet.exitCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
            midlet.form = new Form("\u5e2e\u52a9");
            midlet.form.append("\u6c49\u671d\u672b\u5e74\uff0c\u671d\u5ef7\u5ba6\u5b98\u5f53\u9053\uff0c\u671d\u7eb2\u4e0d\u6b63\uff0c\u6c11\u4e0d\u804a\u751f\uff0c\u5404\u5730\u8d77\u4e49\u7eb7\u7eb7\u800c\u8d77\u3002\u6240\u8c13\u4e71\u4e16\u51fa\u82f1\u96c4\uff0c\u5728\u8fd9\u5175\u8352\u9a6c\u4e71\u7684\u65f6\u4ee3\uff0c\u8c01\u80fd\u53f7\u4ee4\u7fa4\u96c4\uff0c\u7edf\u4e00\u5929\u4e0b\uff0c\u662f\u4f60\u5417\uff1f\n");
            midlet.form.append("\u6e38\u620f\u5f00\u59cb\uff0c\u4f60\u62e5\u6709\u4e00\u5ea7\u57ce\u6c60\uff0c\u53ef\u4ee5\u5efa\u9020\u6216\u5347\u7ea7\u5404\u79cd\u57fa\u7840\u8bbe\u65bd\uff1a\u8bae\u4e8b\u6240\u2014\u6bcf\u6708\u53ef\u5f81\u7a0e50\u9ec4\u91d1\uff1b\u52df\u5175\u5904-\u6bcf\u6708\u53ef\u4ee5\u83b7\u5f9720\u65b0\u5175\uff1b\u70bc\u94c1\u5382-\u5236\u9020\u94e0\u7532\uff0c\u4f7f\u65b0\u5175\u6210\u4e3a\u6b65\u5175\uff1b\u6728\u6750\u5382-\u5236\u9020\u5f13\u7bad\uff0c\u5c06\u65b0\u5175\u8bad\u7ec3\u6210\u5f13\u5175\uff1b\u755c\u7267\u573a-\u751f\u4ea7\u9a6c\u5339\uff0c\u8bad\u7ec3\u9a91\u5175\uff1b\u7ec7\u5e03\u5382-\u5236\u9020\u6c34\u670d\uff0c\u8bad\u7ec3\u6c34\u5175\uff1b\u96c6\u5e02\u548c\u8d38\u6613\u5e02\u573a-\u7528\u4e8e\u8d38\u6613\u5e76\u4ea4\u7eb3\u7a0e\u91d1\u3002\n");
            midlet.form.append("\u5982\u679c\u57ce\u6c60\u91cc\u6ca1\u6709\u82f1\u96c4\uff0c\u53ef\u4ee5\u5230\u9152\u9986\u91cc\u62db\u52df\u3002\u6bcf\u4e2a\u82f1\u96c4\u5177\u6709\u667a\u529b\u3001\u6b66\u529b\u3001\u7edf\u5fa1\u529b\u4e09\u9879\u5c5e\u6027\uff0c\u5728\u6218\u6597\u4e2d\u83b7\u5f97\u7ecf\u9a8c\u503c\u7528\u4e8e\u5347\u7ea7\u3002\u6bcf\u5347\u4e00\u7ea7\uff0c\u53ef\u4ee5\u4efb\u610f\u5206\u914d\u52303\u79cd\u5c5e\u6027\u4e2d\u3002\n");
            midlet.form.append("\u6bcf\u79cd\u5c5e\u6027\u7684\u4e0a\u9650\u968f\u82f1\u96c4\u4e0d\u540c\u800c\u6709\u5dee\u5f02\u3002\u5728\u6218\u6597\u4e2d\u83b7\u5f97\u7684\u5b9d\u7269\u53ef\u4ee5\u589e\u52a0\u82f1\u96c4\u7684\u80fd\u529b\uff0c\u968f\u8eab\u53ef\u4ee5\u643a\u5e263\u4ef6\uff0c\u57ce\u5185\u7684\u85cf\u5b9d\u5e93\u6700\u591a\u53ef\u4ee5\u4e3a\u82f1\u96c4\u5b58\u653e10\u4ef6\u5b9d\u7269\u3002\n");
            midlet.form.append("\u65b0\u5175\u88c5\u5907\u9ad8\u7ea7\u519b\u9700\u54c1\uff0c\u5982\u94e0\u7532\u3001\u5f13\u7bad\u3001\u6218\u9a6c\u3001\u6c34\u670d\u540e\uff0c\u53ef\u5347\u7ea7\u4e3a\u76f8\u5e94\u7684\u9ad8\u7ea7\u5175\u79cd\uff0c\u9ad8\u7ea7\u5175\u79cd\u5728\u6218\u4e89\u4e2d\u53ef\u4f7f\u7528\u8ba1\u8c0b\uff08\u9700\u8017\u8d39\u91d1\u94b1\uff09\uff0c\u800c\u4e14\u653b\u51fb\u9632\u5fa1\u529b\u5927\u5e45\u589e\u52a0\u3002\u6218\u961f\u7684\u6b63\u9762\u653b\u51fb\u9632\u5fa1\u529b\u6700\u5f3a\uff0c\u80cc\u9762\u6700\u5f31\uff0c\u4e0d\u540c\u5175\u79cd\u5728\u4e0d\u540c\u5730\u52bf\u4e2d\u4f5c\u6218\u80fd\u529b\u4e5f\u4e0d\u540c\u3002\u5177\u4f53\u4fe1\u606f\u8bf7\u5728\u6218\u6597\u4e2d\u67e5\u9605\u5e2e\u52a9\u3002\n");
            midlet.form.append("\u4e0a\u5bfc\u5411\u952e\u548c\u201c2\u201d\u952e\uff1a\u63a7\u5236\u5149\u6807\u6216\u82f1\u96c4\u4e0a\u79fb\uff0c\u4e0a\u63a7\u5236\u952e\uff1b\n");
            midlet.form.append("\u4e0b\u5bfc\u5411\u952e\u548c\u201c8\u201d\u952e\uff1a\u63a7\u5236\u5149\u6807\u6216\u82f1\u96c4\u4e0b\u79fb\uff0c\u4e0b\u63a7\u5236\u952e\uff1b\n");
            midlet.form.append("\u5de6\u5bfc\u5411\u952e\u548c\u201c4\u201d\u952e\uff1a\u63a7\u5236\u5149\u6807\u6216\u82f1\u96c4\u5de6\u79fb\uff0c\u5de6\u63a7\u5236\u952e\uff1b\n");
            midlet.form.append("\u53f3\u5bfc\u5411\u952e\u548c\u201c6\u201d\u952e\uff1a\u63a7\u5236\u5149\u6807\u6216\u82f1\u96c4\u53f3\u79fb\uff0c\u53f3\u63a7\u5236\u952e\uff1b\n");
            midlet.form.append("\u53f3\u8f6f\u952e\uff1a\u786e\u8ba4\u529f\u80fd\u952e\uff0c\u8c03\u51fa\u4e3b\u83dc\u5355\u529f\u80fd\u952e\uff1b\n");
            midlet.form.append("\u5de6\u8f6f\u952e\uff1a\u8fd4\u56de\u529f\u80fd\u952e\uff1b\n");
            midlet.form.append("\u201c5\u201d\u952e\u548c\u786e\u8ba4\u952e\uff1a\u67e5\u770b\u53ca\u786e\u8ba4\u952e\uff1b\n");
            midlet.form.append("\u201c9\u201d\u952e\uff1a\u67e5\u770b\u5efa\u7b51\u7269\u5c5e\u6027\u6216\u8fdb\u5165\u5730\u56fe\u6d4f\u89c8\u6a21\u5f0f\u952e\u3002");
            midlet.form.append("\u201c7\u201d\u952e\uff1a\u5207\u6362\u57ce\u5e02(\u57ce\u5185)\u6216\u5207\u6362\u5f53\u524d\u63a7\u5236\u82f1\u96c4(\u57ce\u5916)\u952e\u3002");
            midlet.form.append("\n\u5ba2\u670dEmail\uff1a\nservice@publisher.example\n\u5ba2\u6237\u7535\u8bdd\uff1a\n010-55500000\n");
            ((Displayable)midlet.form).addCommand(midlet.exitCommand);
            ((Displayable)midlet.form).setCommandListener(midlet);
            GameMidlet.show(midlet.form);
        }
    }

    private void prepareTitle() {
        this.highestDifficulty = 0;
        this.difficulty = 0;
        for (int i = 0; i < 3; ++i) {
            // Empty slots are skipped; only slots reported as saved are loaded.
            if (!this.hasSavedSlot(i)) continue;
            this.loadSlot(i);
        }
        this.difficultyChoice = 0;
        this.difficultyBoxOpen = false;
        this.loadTitleImages();
        this.titleEntry = 0;
        this.slideOffset = 0;
    }

    private void loadTitleImages() {
        try {
            // While loading is set, key handling and painting are skipped.
            loading = true;
            // References are cleared first so the previous images can be collected before the new
            // ones are allocated.
            this.titleImage = null;
            this.titleAnimation = null;
            this.titleEntryLabels = null;
            this.imgPanel = null;
            this.difficultyImage = null;
            this.titleImage = Image.createImage("/splash.png");
            this.titleAnimation = Image.createImage("/newsplash.png");
            this.titleEntryLabels = Image.createImage("/char.png");
            this.imgPanel = Image.createImage("/pi.png");
            this.difficultyImage = Image.createImage("/newchara.png");
            System.gc();
            loading = false;
        }
        catch (IOException e) {
        }
    }

    private void changePhase(int phase) {
        // Title images are dropped for the next screen; imgPanel is kept.
        this.titleImage = null;
        this.titleAnimation = null;
        this.animStep = 0;
        this.titleEntryLabels = null;
        this.difficultyImage = null;
        this.difficultyBoxOpen = false;
        this.slotListOpen = false;
        gamePhase = phase;
        // Menu state is reset with the phase, so a later return to the title starts on entry 0.
        this.titleEntry = 0;
        this.difficultyChoice = 0;
        System.gc();
    }

    private void handleMenuKey(int keyCode) {
        int action = this.getGameAction(keyCode);
        // keys are ignored while the menu is still sliding in
        if (!this.titleMenuReady) {
            return;
        }
        switch (action) {
            case FIRE: {
                switch (this.titleEntry) {
                    case 0: {
                        // FIRE on entry 0 first opens the difficulty box; a second FIRE starts
                        // phase 3 with the highlighted difficulty.
                        if (!this.difficultyBoxOpen) {
                            this.difficultyBoxOpen = true;
                            break;
                        }
                        this.difficulty = (byte)this.difficultyChoice;
                        this.changePhase(3);
                        break;
                    }
                    case 1: {
                        // FIRE on entry 1 first opens the slot list at slot 0; a second FIRE
                        // starts phase 4 only if the chosen slot holds a save, otherwise the list
                        // stays open.
                        if (!this.slotListOpen) {
                            this.slotListOpen = true;
                            this.selectedSlot = 0;
                            break;
                        }
                        if (!this.hasSavedSlot(this.selectedSlot)) break;
                        this.changePhase(4);
                        break;
                    }
                    case 2: {
                        this.showHelp();
                        break;
                    }
                    case 3: {
                        // Only one form at a time: if one is already set, this entry does nothing.
                        if (midlet.form != null) break;
                        midlet.exitCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
                        midlet.form = new Form("\u5173\u4e8e");
                        midlet.form.append("\u53d1\u884c\u5546\uff1a\n\u793a\u4f8b\u53d1\u884c\u5546\nwww.publisher.example\n\u5236\u4f5c\uff1a\n\u793a\u4f8b\u5236\u4f5c\u7ec4.\nwww.studio.example\n\u7248\u672c\u53f7\uff1aV2.3.0.0\n");
                        ((Displayable)midlet.form).addCommand(midlet.exitCommand);
                        ((Displayable)midlet.form).setCommandListener(midlet);
                        GameMidlet.show(midlet.form);
                        break;
                    }
                    case 4: {
                        this.changePhase(9);
                    }
                }
                break;
            }
            case RIGHT: 
            case DOWN: {
                if (this.difficultyBoxOpen) {
                    ++this.difficultyChoice;
                    // The difficulty choice wraps within 0..highestDifficulty, the highest
                    // difficulty that can be picked.
                    if (this.difficultyChoice <= this.highestDifficulty) break;
                    this.difficultyChoice = 0;
                    break;
                }
                if (this.slotListOpen) {
                    ++this.selectedSlot;
                    // Three save slots, 0 to 2, wrapping at both ends.
                    if (this.selectedSlot <= 2) break;
                    this.selectedSlot = 0;
                    break;
                }
                // Moving to another entry restarts the slide from -40 and closes the menu, so keys
                // are ignored until the animation ends.
                this.slideOffset = -40;
                this.titleMenuReady = false;
                if (this.titleEntry < 4) {
                    ++this.titleEntry;
                    break;
                }
                this.titleEntry = 0;
                break;
            }
            case UP: 
            case LEFT: {
                if (this.difficultyBoxOpen) {
                    --this.difficultyChoice;
                    if (this.difficultyChoice >= 0) break;
                    this.difficultyChoice = this.highestDifficulty;
                    break;
                }
                if (this.slotListOpen) {
                    --this.selectedSlot;
                    if (this.selectedSlot >= 0) break;
                    this.selectedSlot = 2;
                    break;
                }
                this.slideOffset = -40;
                this.titleMenuReady = false;
                if (this.titleEntry > 0) {
                    --this.titleEntry;
                    break;
                }
                this.titleEntry = 4;
                break;
            }
        }
    }

    private void drawTitle(Graphics g) {
        if (this.titleMenuReady || this.slideOffset == 0) {
            g.drawImage(this.titleImage, 0, 0, 0);
        } else if (this.slideOffset < 0) {
            // Negative offsets redraw the splash over the old icon from the bottom up: at -40 the
            // clip is empty at y 157, at -20 it covers y 117 to 157, at 0 the full 80 rows from y
            // 77.
            g.setClip(14, 77 - this.slideOffset * 2, 22, 80 + this.slideOffset * 2);
            g.drawImage(this.titleImage, 0, 0, 0);
        } else {
            // Positive offsets reveal the new icon top-down, two rows per step; the strip holds
            // 22-pixel columns, so titleEntry 2 draws it at x -30 and shows its columns 44 to 65.
            g.setClip(14, 77, 22, this.slideOffset * 2);
            g.drawImage(this.titleEntryLabels, 14 - 22 * this.titleEntry, 77, 0);
        }
        if (this.slideOffset >= 40) {
            g.setClip(14, 77, 22, 80);
            g.drawImage(this.titleEntryLabels, 14 - 22 * this.titleEntry, 77, 0);
        }
        g.setClip(GameCanvas.screenWidth - 35, 0, 35, 93);
        // The title animation strip has four 35-pixel frames; animStep picks the frame by shifting the
        // image left.
        g.drawImage(this.titleAnimation, GameCanvas.screenWidth - 35 - this.animStep % 4 * 35, 0, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.slotListOpen) {
            String[] progressNums = new String[]{"\u4e00", "\u4e8c", "\u4e09", "\u56db"};
            // The dialog is 7 characters wide and 6 rows high; each slot takes two rows, its label
            // and then its date.
            this.drawDialogFrame(g, 16 + charWidth * 7, 16 + (lineHeight + 2) * 6, 0, 0, null, false);
            g.setClip((GameCanvas.screenWidth - charWidth * 7) / 2, (GameCanvas.screenHeight - (lineHeight + 2) * 6) / 2, charWidth * 7, (lineHeight + 2) * 6);
            int i = 0;
            while (i < 3) {
                String line;
                String dateLine;
                if (i == this.selectedSlot) {
                    g.setColor(0, 255, 255);
                } else {
                    g.setColor(200, 200, 200);
                }
                // A negative first value marks an empty slot; difficulty, year and month are
                // stored zero-based and shown plus one.
                if (this.progress[i][0] >= 0) {
                    line = "\u8fdb\u5ea6" + progressNums[i] + "  \u96be\u5ea6" + String.valueOf(this.progress[i][0] + 1);
                    dateLine = "\u4e09\u56fd" + String.valueOf(this.progress[i][1] + 1) + "\u5e74" + String.valueOf(this.progress[i][2] + 1) + "\u6708";
                } else {
                    line = "\u8fdb\u5ea6" + progressNums[i] + "  \u65e0";
                    dateLine = " ";
                }
                g.drawString(line, (GameCanvas.screenWidth - this.measureText(g, line)) / 2, (GameCanvas.screenHeight - (lineHeight + 2) * 6) / 2 + i * (lineHeight + 2) * 2 + 1, 0);
                // The date line is centred on four rows instead of six, which puts it exactly one
                // row below its slot line: (H - 4r)/2 equals (H - 6r)/2 + r.
                g.drawString(dateLine, (GameCanvas.screenWidth - this.measureText(g, dateLine)) / 2, (GameCanvas.screenHeight - (lineHeight + 2) * 4) / 2 + i * (lineHeight + 2) * 2 + 1, 0);
                ++i;
            }
            return;
        }
        if (this.difficultyBoxOpen) {
            g.setColor(250, 230, 12);
            // The difficulty box is three 16-pixel rows in 64 by 48; the red bar marks
            // difficultyChoice.
            g.fillRect((GameCanvas.screenWidth - 64) / 2, (GameCanvas.screenHeight - 48) / 2, 64, 48);
            g.setColor(255, 0, 0);
            g.fillRect((GameCanvas.screenWidth - 64) / 2, (GameCanvas.screenHeight - 48) / 2 + 16 * this.difficultyChoice, 64, 16);
            g.drawImage(this.difficultyImage, (GameCanvas.screenWidth - 70) / 2, (GameCanvas.screenHeight - 54) / 2, 0);
            if (this.highestDifficulty < 2) {
                // Rows after highestDifficulty are covered with panel tiles: with 0 the clip starts
                // at row 1 and is 32 pixels high, hiding rows 1 and 2; with 2 nothing is covered.
                g.setClip((GameCanvas.screenWidth - 70) / 2, (GameCanvas.screenHeight - 54) / 2 + 3 + 16 * (this.highestDifficulty + 1), 70, 16 * (2 - this.highestDifficulty));
                int i = 0;
                while (i < 5) {
                    for (int j = 0; j < 3; ++j) {
                        g.drawImage(this.imgPanel, (GameCanvas.screenWidth - 70) / 2 + i * 16, (GameCanvas.screenHeight - 54) / 2 + 19 + 16 * j, 0);
                    }
                    ++i;
                }
                return;
            }
        }
    }

    private void loadScreenImage(int index) {
        loading = true;
        try {
            this.screenImage = null;
            // Index 0 also loads frameImage; -1 selects the horse picture instead
            // of a numbered logo image.
            if (index == 0) {
                this.frameImage = Image.createImage("/frame.png");
            }
            if (index == -1) {
                this.screenImage = Image.createImage("/horse.png");
            } else {
                this.screenImage = Image.createImage("/logo" + index + ".png");
            }
        }
        catch (IOException e) {
        }
        // loading is cleared whether or not the image loaded; on failure screenImage stays null.
        System.gc();
        loading = false;
    }

  // Draws the splash, loading, ending and exit screens for the current phase.
  public void drawScreen(Graphics g)
  {
    g.setColor(255, 255, 255);
    switch (gamePhase)
    {
    default:
      break;
    case 0:
      int i;
      switch (splashScene)
      {
      case 0:
        g.fillRect(0, 0, screenWidth, screenHeight);

        // The clip shows only the top 72 rows of a 120x92 area centred on screen.
        g.setClip((screenWidth - 120) / 2, (screenHeight - 92) / 2, 120, 72);

        g.drawImage(screenImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        splashScene += 1;

        break;
      case 1:
        // The bottom 20-pixel strip is revealed 10 pixels wider each frame. After the frame drawn
        // at 130 it moves on to scene 2.
        g.setClip((screenWidth - 120) / 2, (screenHeight - 92) / 2 + 72, animStep, 20);

        g.drawImage(screenImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        animStep += 10;

        if (animStep > 130)
        {
          animStep = 0;

          splashScene += 1;

          phaseFrame = 0;
          loadScreenImage(2);
        }

        break;
      case 4:
        if (phaseFrame < 18)
        {
          i = 100;
          int j = 50;

          g.setColor(0, 0, 0);
          g.fillRect(0, 0, screenWidth, screenHeight);

          g.setClip((screenWidth - i) / 2, (screenHeight - j) / 2, i, j);

          // Each frame moves a 100x50 window one 50-pixel row down the image, so 18 frames show
          // rows 0 to 17.
          g.drawImage(screenImage, (screenWidth - i) / 2, (screenHeight - j) / 2 - j * phaseFrame, 0);

          phaseFrame += 1;
        }
        else if (phaseFrame == 18)
        {
          // Reset runs once, at frame 18. The phase changes on the following frame.
          loadScreenImage(-1);
          prepareTitle();

          phaseFrame += 1;
        }
        else if (phaseFrame == 19)
        {
          phaseFrame = 0;
          splashScene = 0;
          animStep = 0;

          gamePhase = 1;
        }

        break;
      case 2:
      case 3:
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.drawImage(screenImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        phaseFrame += 1;

        // Scene n is held for n+1 frames before the next one is loaded. Scene 4 is then handled by
        // the scrolling case.
        if (phaseFrame > splashScene)
        {
          splashScene += 1;
          phaseFrame = 0;
          animStep = 0;

          loadScreenImage(splashScene);
        }

      }

      break;
    case 3:
    case 4:
      if (phaseFrame < 25)
      {
        i = 96;
        int j = 32;

        // The 16x16 sprite steps 4 pixels right per frame and cycles through four frames laid side
        // by side in screenImage.
        int k = (screenWidth - i) / 2 + phaseFrame * 4;
        int m = (screenHeight - j) / 2;

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(k, m, 16, 16);
        g.drawImage(screenImage, k - (3 - phaseFrame % 4) * 16, m, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 0);
        g.drawRect((screenWidth - i) / 2, (screenHeight - j) / 2 + 16, i, 5);
        // The fill reaches 96 pixels at phaseFrame 24, which matches the width of the outline.
        g.fillRect((screenWidth - i) / 2, (screenHeight - j) / 2 + 16, phaseFrame * 4, 5);
      }
      else {
        splashScene = 0;
        phaseFrame = 0;
        animStep = 0;

        gamePhase = 2;
      }break;
    case 5:
    case 6:
      drawTextScreen(g, 
        endingTexts[(gamePhase - 5)]);

      if (phaseFrame == 3)
        prepareTitle();
      else if (phaseFrame > 10)
      {
        splashScene = 0;
        phaseFrame = 0;
        animStep = 0;

        gamePhase = 1;
      }
      break;
    case 9:
      if (phaseFrame < 10)
      {
        drawTextScreen(g, creditLines);
      }
      else if (phaseFrame < 28)
      {
        i = 100;
        int j = 50;

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setClip((screenWidth - i) / 2, (screenHeight - j) / 2, i, j);

        // This scrolls back through the image, from row 22 at phaseFrame 10 to row 5 at phaseFrame 27.
        g.drawImage(screenImage, (screenWidth - i) / 2, (screenHeight - j) / 2 - j * 22 + j * (phaseFrame - 10), 0);
      }
      else
      {
        splashScene = 0;
        midlet.exit();
      }
    }
  }

  public void drawTextScreen(Graphics g, String[] lines)
  {
    g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.setColor(0, 0, 0);

    g.fillRect(0, 0, screenWidth, screenHeight);

    g.setColor(255, 255, 255);

    // The block of lines is centred vertically. For example, 4 lines of height 13 on a 208-pixel
    // screen start at y = 78. Each line is then centred horizontally by its own width.
    int i = (screenHeight - lines.length * g.getFont().getHeight()) / 2;
    int j = g.getFont().getHeight();

    for (int k = 0; k < lines.length; k++)
    {
      int m = (screenWidth - g.getFont().stringWidth(lines[k])) / 2;

      g.drawString(lines[k], m, i + k * j, 
        0);
    }
  }

  private boolean hasSavedSlot(int slot)
  {
    boolean found = false;
    try
    {
      // Opening with create set to true means this check leaves an empty store behind for a slot
      // that had none. Any RMS error reports the slot as empty.
      recordStore = RecordStore.openRecordStore("temp" + slot, true);

      RecordEnumeration records = recordStore.enumerateRecords(null, null, false);

      if (records.hasNextElement())
        found = true;
      else {
        found = false;
      }
      closeStore();
    } catch (RecordStoreException e) {
    }
    return found;
  }

  private void deleteSlot(int slot)
  {
    try
    {
      RecordStore.deleteRecordStore("temp" + slot);
    }
    catch (RecordStoreException e)
    {
      System.err.println(e.getMessage());
    }
  }

  private void closeStore()
  {
    try {
      if (recordStore != null)
        recordStore.closeRecordStore();
    } catch (RecordStoreException e) {
    }
  }

  // Reads only the slot summary (difficulty, date) from the saved record.
  private void loadSlot(int slot)
  {
    try
    {
      recordStore = RecordStore.openRecordStore("temp" + slot, true);
      saveBuffer = new byte[2258];

      RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
      // With no record in the store this throws InvalidRecordIDException, which is a
      // RecordStoreException, so progress for the slot stays unchanged and the catch closes the store.
      int i = records.nextRecordId();
      saveBuffer = recordStore.getRecord(i);

      // phase, the highest difficulty unlocked, is read back too: prepareTitle, at the title, relies on it.
      highestDifficulty = saveBuffer[0];

      progress[slot][0] = 
        saveBuffer[1];

      progress[slot][2] = 
        saveBuffer[6];

      // Each byte is sign-extended before the shift, so the mask is needed. A stored 0x80 shifted
      // by 16 is 0xFF800000 without the mask and 0x00800000 with it. Example: date[0] = 300 is
      // stored as 0,0,1,44 and rebuilt as 256 + 44.
      progress[slot][1] = 
        (saveBuffer[7] << 24 & 0xFF000000) + (
        saveBuffer[8] << 16 & 0xFF0000) + (
        saveBuffer[9] << 8 & 0xFF00) + (
        saveBuffer[10] & 0xFF);

      saveBuffer = null;

      closeStore();
    }
    catch (RecordStoreException e)
    {
      closeStore();
    }
  }

  // Serializes the whole game state into a 2258-byte record; ints are stored big-endian.
  private void saveSlot(int slot)
  {
    // Serialising allocates a 2258-byte buffer, so memory is reclaimed first; the buffer is
    // dropped and collected again once the record is written.
    System.gc();
    saveBuffer = new byte[2258];

    // The slot summary keeps the same order loadSlot reads back: [0] difficulty, [1] date[0],
    // [2] date[1].
    progress[slot][0] = 
      difficulty; progress[slot][1] = 
      date[0]; progress[slot][2] = 
      date[1];
    try
    {
      // Bytes 0-14 are the header. Single-byte fields are cast to byte, so values outside
      // -128..127 wrap; date[0] and gold keep all 32 bits in bytes 7-10 and 11-14.
      saveBuffer[0] = 
        highestDifficulty; saveBuffer[1] = 
        difficulty; saveBuffer[2] = 
        marketTreasure; saveBuffer[3] = (byte)ownCityCount; saveBuffer[4] = 
        (byte)hiredHeroCount; saveBuffer[5] = 
        (byte)date[2]; saveBuffer[6] = 
        (byte)date[1]; saveBuffer[7] = (byte)(date[0] >> 24 & 0xFF); saveBuffer[8] = (byte)(date[0] >> 16 & 0xFF); saveBuffer[9] = (byte)(date[0] >> 8 & 0xFF); saveBuffer[10] = (byte)(date[0] & 0xFF);

      saveBuffer[11] = (byte)(gold >> 24 & 0xFF); saveBuffer[12] = (byte)(gold >> 16 & 0xFF); saveBuffer[13] = (byte)(gold >> 8 & 0xFF); saveBuffer[14] = (byte)(gold & 0xFF);

      // Layout after the header: hiredHeroes 15-29, ownCities[0..5] 30-35, generals 36-815, cities
      // 816-1811, ownCities[6..11] 1812-1817, researchLevels 1818-1837, city researchLevels 1838-2077,
      // general statCaps 2078-2257, which fills all 2258 bytes.
      for (int i = 0; i < 15; i++) {
        saveBuffer[(15 + i)] = (byte)hiredHeroes[i];
      }
      for (int i = 0; i < 6; i++) {
        saveBuffer[(30 + i)] = (byte)ownCities[i];
      }
      // 52 bytes per general
      for (int i = 0; i < 15; i++) {
        // A general partway through a step is advanced before its fields are written, so saving
        // changes live state rather than only reading it.
        if (generals[i].frame % 4 != 0) {
          generals[i].finishMove();
        }
        // General record: mapX 0-3, mapY 4-7, stratagemLevels 8-11, treasures 12-14, exp 15-18,
        // faction 19, troops 20-39, statLevels 40-42, carriedGold 43-46, actionPower 47-50, flags 51.
        saveBuffer[(36 + i * 52)] = (byte)(generals[i].mapX >> 24 & 0xFF); saveBuffer[(36 + i * 52 + 1)] = (byte)(generals[i].mapX >> 16 & 0xFF); saveBuffer[(36 + i * 52 + 2)] = (byte)(generals[i].mapX >> 8 & 0xFF); saveBuffer[(36 + i * 52 + 3)] = (byte)(generals[i].mapX & 0xFF);
        saveBuffer[(36 + i * 52 + 4)] = (byte)(generals[i].mapY >> 24 & 0xFF); saveBuffer[(36 + i * 52 + 5)] = (byte)(generals[i].mapY >> 16 & 0xFF); saveBuffer[(36 + i * 52 + 6)] = (byte)(generals[i].mapY >> 8 & 0xFF); saveBuffer[(36 + i * 52 + 7)] = (byte)(generals[i].mapY & 0xFF);
        for (int j = 0; j < 4; j++) {
          saveBuffer[(36 + i * 52 + 8 + j)] = (byte)generals[i].stratagemLevels[j];
        }
        for (int j = 0; j < 3; j++) {
          saveBuffer[(36 + i * 52 + 12 + j)] = generals[i].treasures[j];
        }

        saveBuffer[(36 + i * 52 + 15)] = (byte)(generals[i].exp >> 24 & 0xFF); saveBuffer[(36 + i * 52 + 16)] = (byte)(generals[i].exp >> 16 & 0xFF); saveBuffer[(36 + i * 52 + 17)] = (byte)(generals[i].exp >> 8 & 0xFF); saveBuffer[(36 + i * 52 + 18)] = (byte)(generals[i].exp & 0xFF);

        saveBuffer[(36 + i * 52 + 19)] = (byte)generals[i].faction;

        for (int j = 0; j < 5; j++) {
          saveBuffer[(36 + i * 52 + 20 + j * 4)] = (byte)(generals[i].troops[j] >> 24 & 0xFF);

          saveBuffer[(36 + i * 52 + 21 + j * 4)] = (byte)(generals[i].troops[j] >> 16 & 0xFF);

          saveBuffer[(36 + i * 52 + 22 + j * 4)] = (byte)(generals[i].troops[j] >> 8 & 0xFF);

          saveBuffer[(36 + i * 52 + 23 + j * 4)] = (byte)(generals[i].troops[j] & 0xFF);
        }

        for (int j = 0; j < 3; j++) {
          saveBuffer[(36 + i * 52 + 40 + j)] = (byte)generals[i].statLevels[j];
        }

        saveBuffer[(36 + i * 52 + 43)] = (byte)(generals[i].carriedGold >> 24 & 0xFF); saveBuffer[(36 + i * 52 + 44)] = (byte)(generals[i].carriedGold >> 16 & 0xFF); saveBuffer[(36 + i * 52 + 45)] = (byte)(generals[i].carriedGold >> 8 & 0xFF); saveBuffer[(36 + i * 52 + 46)] = (byte)(generals[i].carriedGold & 0xFF);

        saveBuffer[(36 + i * 52 + 47)] = 
          (byte)(generals[i].actionPower >> 24 & 0xFF); saveBuffer[(36 + i * 52 + 48)] = 
          (byte)(generals[i].actionPower >> 16 & 0xFF); saveBuffer[(36 + i * 52 + 49)] = 
          (byte)(generals[i].actionPower >> 8 & 0xFF); saveBuffer[(36 + i * 52 + 50)] = 
          (byte)(generals[i].actionPower & 0xFF);

        // bit flags: 1 stationed, 2 deployed, 4 resting
        saveBuffer[(36 + i * 52 + 51)] = 0;

        if (generals[i].stationed)
        {
          // Each flag adds a distinct bit, so the sums equal an OR and the byte stays within 0..7.
          saveBuffer[(36 + i * 52 + 51)] = (byte)(saveBuffer[(36 + i * 52 + 51)] + 1);
        }
        if (generals[i].deployed)
        {
          saveBuffer[(36 + i * 52 + 51)] = (byte)(saveBuffer[(36 + i * 52 + 51)] + 2);
        }
        if (generals[i].resting)
        {
          saveBuffer[(36 + i * 52 + 51)] = (byte)(saveBuffer[(36 + i * 52 + 51)] + 4);
        }
      }
      // 83 bytes per city
      for (int i = 0; i < 12; i++) {
        // City record: faction 0, stationedGeneral 1, garrison and reserves interleaved in 8-byte
        // pairs at 2-41, goods 42-57, funds 58-61, treasury 62-71, treasureCount 72, buildingLevels 73-82.
        saveBuffer[(816 + i * 83)] = (byte)cities[i].faction;

        saveBuffer[(816 + i * 83 + 1)] = (byte)cities[i].stationedGeneral;

        for (int j = 0; j < 5; j++) {
          saveBuffer[(816 + i * 83 + 2 + j * 8)] = (byte)(cities[i].garrison[j] >> 24 & 0xFF);

          saveBuffer[(816 + i * 83 + 3 + j * 8)] = (byte)(cities[i].garrison[j] >> 16 & 0xFF);

          saveBuffer[(816 + i * 83 + 4 + j * 8)] = (byte)(cities[i].garrison[j] >> 8 & 0xFF);

          saveBuffer[(816 + i * 83 + 5 + j * 8)] = (byte)(cities[i].garrison[j] & 0xFF);

          saveBuffer[(816 + i * 83 + 6 + j * 8)] = (byte)(cities[i].reserves[j] >> 24 & 0xFF);

          saveBuffer[(816 + i * 83 + 7 + j * 8)] = (byte)(cities[i].reserves[j] >> 16 & 0xFF);

          saveBuffer[(816 + i * 83 + 8 + j * 8)] = (byte)(cities[i].reserves[j] >> 8 & 0xFF);

          saveBuffer[(816 + i * 83 + 9 + j * 8)] = (byte)(cities[i].reserves[j] & 0xFF);
        }

        for (int j = 0; j < 4; j++) {
          saveBuffer[(816 + i * 83 + 42 + j * 4)] = (byte)(cities[i].goods[j] >> 24 & 0xFF);

          saveBuffer[(816 + i * 83 + 43 + j * 4)] = (byte)(cities[i].goods[j] >> 16 & 0xFF);

          saveBuffer[(816 + i * 83 + 44 + j * 4)] = (byte)(cities[i].goods[j] >> 8 & 0xFF);

          saveBuffer[(816 + i * 83 + 45 + j * 4)] = (byte)(cities[i].goods[j] & 0xFF);
        }

        saveBuffer[(816 + i * 83 + 42 + 16)] = (byte)(cities[i].funds >> 24 & 0xFF); saveBuffer[(816 + i * 83 + 42 + 17)] = (byte)(cities[i].funds >> 16 & 0xFF); saveBuffer[(816 + i * 83 + 42 + 18)] = (byte)(cities[i].funds >> 8 & 0xFF); saveBuffer[(816 + i * 83 + 42 + 19)] = (byte)(cities[i].funds & 0xFF);

        for (int j = 0; j < 10; j++) {
          saveBuffer[(816 + i * 83 + 20 + 42 + j)] = cities[i].treasury[j];
        }
        saveBuffer[(816 + i * 83 + 72)] = (byte)cities[i].treasureCount;

        for (int j = 0; j < 10; j++)
          saveBuffer[(816 + i * 83 + 21 + 52 + j)] = (byte)cities[i].buildingLevels[j];
      }
      // The second half of ownCities is stored apart from the first half, after the city block.
      for (int i = 0; i < 6; i++)
        saveBuffer[(1812 + i)] = (byte)ownCities[(i + 6)];
      for (int i = 0; i < 5; i++) {
        saveBuffer[(1818 + i * 4)] = (byte)(researchLevels[i] >> 24 & 0xFF);
        saveBuffer[(1818 + i * 4 + 1)] = (byte)(researchLevels[i] >> 16 & 0xFF);
        saveBuffer[(1818 + i * 4 + 2)] = (byte)(researchLevels[i] >> 8 & 0xFF);
        saveBuffer[(1818 + i * 4 + 3)] = (byte)(researchLevels[i] & 0xFF);
      }

      for (int i = 0; i < 12; i++) {
        for (int j = 0; j < 5; j++) {
          saveBuffer[(1838 + i * 20 + j * 4)] = (byte)(cities[i].researchLevels[j] >> 24 & 0xFF);

          saveBuffer[(1838 + i * 20 + j * 4 + 1)] = (byte)(cities[i].researchLevels[j] >> 16 & 0xFF);

          saveBuffer[(1838 + i * 20 + j * 4 + 2)] = (byte)(cities[i].researchLevels[j] >> 8 & 0xFF);

          saveBuffer[(1838 + i * 20 + j * 4 + 3)] = (byte)(cities[i].researchLevels[j] & 0xFF);
        }

      }

      for (int i = 0; i < 15; i++) {
        for (int j = 0; j < 3; j++) {
          saveBuffer[(2078 + i * 12 + j * 4)] = (byte)(generals[i].statCaps[j] >> 24 & 0xFF);

          saveBuffer[(2078 + i * 12 + j * 4 + 1)] = (byte)(generals[i].statCaps[j] >> 16 & 0xFF);

          saveBuffer[(2078 + i * 12 + j * 4 + 2)] = (byte)(generals[i].statCaps[j] >> 8 & 0xFF);

          saveBuffer[(2078 + i * 12 + j * 4 + 3)] = (byte)(generals[i].statCaps[j] & 0xFF);
        }

      }

      // An existing store is deleted and recreated so it holds exactly one record, because
      // loadSlot reads only the first record it enumerates.
      if (hasSavedSlot(slot))
      {
        deleteSlot(slot);

        recordStore = RecordStore.openRecordStore("temp" + slot, true);

        recordStore.addRecord(saveBuffer, 0, saveBuffer.length);

        closeStore();
      }
      else
      {
        recordStore = RecordStore.openRecordStore("temp" + slot, true);

        recordStore.addRecord(saveBuffer, 0, saveBuffer.length);

        closeStore();
      }

      saveBuffer = null;

      System.gc();
    }
    catch (NullPointerException e)
    {
    }
    catch (RecordStoreException e)
    {
      // A store that could not be opened or written (storage full) is closed, and the player told.
      closeStore();
      message = "\u4fdd\u5b58\u5931\u8d25";
    }
  }

    // Reads the saved game from record store "temp<slot>"; multi-byte values are big-endian.
    private void loadGame(int slot)
   	{
      System.gc();
   	try
         		{
            		recordStore=RecordStore.openRecordStore("temp"+slot,true);
            		saveBuffer=new byte[2258];
                    // A missing slot is created empty; nextRecordId then throws
                    // InvalidRecordIDException, a RecordStoreException, so the catch leaves the
                    // step-0 state in place and closes the store.
                    int nextRecordId=recordStore.enumerateRecords(null,null,false).nextRecordId();
                    // The record must hold at least 2258 bytes: header up to 35, 15 general blocks
                    // of 52 bytes from 36, 12 city blocks of 83 bytes from 816, the ownCities tail
                    // at 1812, researchLevels at 1818, city researchLevels at 1838 and general statCaps at
                    // 2078 (2078 + 15*12 = 2258).
                    saveBuffer=recordStore.getRecord(nextRecordId);
                    // Single-byte fields stay signed, so a stored -1 reads back as -1.
                    difficulty=saveBuffer[1];
                    marketTreasure=saveBuffer[2];
                    ownCityCount=saveBuffer[3];
                    hiredHeroCount=saveBuffer[4];
                    date[2]=saveBuffer[5];
                    date[1]=saveBuffer[6];
                    // Masking each shifted byte stops sign extension, e.g. bytes 00 00 07 D0 read
                    // back as 2000, not a negative value.
                    date[0]=(saveBuffer[7]<<24&0xff000000)+(saveBuffer[8]<<16&0xff0000)+(saveBuffer[9]<<8&0xff00)+(saveBuffer[10]&0xff);
                    gold=(saveBuffer[11]<<24&0xff000000)+(saveBuffer[12]<<16&0xff0000)+(saveBuffer[13]<<8&0xff00)+(saveBuffer[14]&0xff);
                    for(int i=0;i<15;++i)
                        hiredHeroes[i]=saveBuffer[i+15];
                    for(int i=0;i<6;++i)
                        ownCities[i]=saveBuffer[i+30];
                    for(int i=0;i<15;++i)
                    	{
                    	// General block layout by offset: 0 mapX, 4 mapY, 8 stratagemLevels, 12 treasures,
                    	// 15 exp, 19 faction, 20 five troops, 40 three statLevels, 43 carriedGold,
                    	// 47 actionPower, 51 flags.
                    	generals[i].mapX=
                    		(saveBuffer[i*52+36]<<24&0xff000000)
                    		+(saveBuffer[i*52+36+1]<<16&0xff0000)
                    		+(saveBuffer[i*52+36+2]<<8&0xff00)
                    		+(saveBuffer[i*52+36+3]&0xff);
                       	generals[i].mapY=
                       		(saveBuffer[i*52+36+4]<<24&0xff000000)
                       		+(saveBuffer[i*52+36+5]<<16&0xff0000)
                       		+(saveBuffer[i*52+36+6]<<8&0xff00)
                       		+(saveBuffer[i*52+36+7]&0xff);
                       	for(int j=0;j<4;++j)
                           	generals[i].stratagemLevels[j]=saveBuffer[i*52+36+8+j];
                        for(int j=0;j<3;++j)
                            generals[i].treasures[j]=saveBuffer[i*52+36+12+j];
                        generals[i].exp=
                    		(saveBuffer[i*52+36+15]<<24&0xff000000)
                    		+(saveBuffer[i*52+36+16]<<16&0xff0000)
                    		+(saveBuffer[i*52+36+17]<<8&0xff00)
                    		+(saveBuffer[i*52+36+18]&0xff);
                        
                        generals[i].faction=saveBuffer[i*52+36+19];
                        // Speed is not in the record; it is rolled again for every general with
                        // status above 0.
                        if(generals[i].faction>0)
                           	generals[i].moveDirection=1+random(4);
                        
                        for(int j=0;j<5;++j)
                          	generals[i].troops[j]=(saveBuffer[i*52+36+20+j*4]<<24&0xff000000)+(saveBuffer[i*52+36+21+j*4]<<16&0xff0000)+(saveBuffer[i*52+36+22+j*4]<<8&0xff00)+(saveBuffer[i*52+36+23+j*4]&0xff);
                        // Unlike the other single bytes, statLevels are masked to 0..255.
                        for(int j=0;j<3;++j)
                            generals[i].statLevels[j]=(saveBuffer[i*52+36+40+j]&0xff);
                        generals[i].carriedGold=
                        	(saveBuffer[i*52+36+43]<<24&0xff000000)
                        	+(saveBuffer[i*52+36+44]<<16&0xff0000)
                        	+(saveBuffer[i*52+36+45]<<8&0xff00)
                        	+(saveBuffer[i*52+36+46]&0xff);
                        generals[i].actionPower=
							(saveBuffer[i*52+36+47]<<24&0xff000000)
                            +(saveBuffer[i*52+36+48]<<16&0xff0000)
                           	+(saveBuffer[i*52+36+49]<<8&0xff00)
                        	+(saveBuffer[i*52+36+50]&0xff);
                        // last byte packs three flags: 4 = resting, 2 = deployed, 1 = stationed
                        if(saveBuffer[i*52+36+51]>=4)
                           	{generals[i].resting=true;
                        	// The flag byte is reduced in place so the next test sees only the
                        	// lower bits.
                        	saveBuffer[i*52+36+51]-=4;}
                        else
                        	generals[i].resting=false;
                        if(saveBuffer[i*52+36+51]>=2)
                           	{generals[i].deployed=true;
                        	saveBuffer[i*52+36+51]-=2;}
                        else
                           	generals[i].deployed=false;
                        // A remainder of 1 means stationed; a negative byte clears all three flags.
                        if(saveBuffer[i*52+36+51]>0)
                            generals[i].stationed=true;
                        else
                           	generals[i].stationed=false;
                        }


                    for(int i=0;i<12;++i)
                    	{
                   		// City block layout by offset: 0 faction, 1 stationedGeneral, 2 five
                   		// garrison/reserves pairs of 8 bytes, 42 four goods, 58 funds, 62 ten
                   		// treasury entries, 72 treasureCount, 73 ten buildingLevels.
                   		cities[i].faction=saveBuffer[816+83*i];
                        cities[i].stationedGeneral=saveBuffer[816+83*i+1];
                        for(int j=0;j<5;++j)
                        	{
                            cities[i].garrison[j]=(saveBuffer[j*8+816+83*i+2]<<24&0xff000000)+(saveBuffer[j*8+816+83*i+3]<<16&0xff0000)+(saveBuffer[j*8+816+83*i+4]<<8&0xff00)+(saveBuffer[j*8+816+83*i+5]&0xff);
                            cities[i].reserves[j]=(saveBuffer[j*8+816+83*i+6]<<24&0xff000000)+(saveBuffer[j*8+816+83*i+7]<<16&0xff0000)+(saveBuffer[j*8+816+83*i+8]<<8&0xff00)+(saveBuffer[j*8+816+83*i+9]&0xff);
                        	}
                        for(int k=0;k<4;++k)
                            cities[i].goods[k]=(saveBuffer[k*4+816+83*i+42]<<24&0xff000000)+(saveBuffer[k*4+816+83*i+43]<<16&0xff0000)+(saveBuffer[k*4+816+83*i+44]<<8&0xff00)+(saveBuffer[k*4+816+83*i+45]&0xff);
                        cities[i].funds=(saveBuffer[816+83*i+58]<<24&0xff000000)+(saveBuffer[816+83*i+59]<<16&0xff0000)+(saveBuffer[816+83*i+60]<<8&0xff00)+(saveBuffer[816+83*i+61]&0xff);
                        for(int j=0;j<10;++j)
                            cities[i].treasury[j]=saveBuffer[j+816+83*i+62];
                        cities[i].treasureCount=saveBuffer[72+816+83*i];
                        for(int j=0;j<10;++j)
                            cities[i].buildingLevels[j]=saveBuffer[j+816+83*i+73];
                        }
                    for(int i=0;i<6;++i)
                        ownCities[i+6]=saveBuffer[1812+i];
                    for(int i=0;i<5;++i)
                        researchLevels[i]=(saveBuffer[1818+i*4]<<24&0xff000000)+(saveBuffer[1818+4*i+1]<<16&0xff0000)+(saveBuffer[1818+4*i+2]<<8&0xff00)+(saveBuffer[1818+4*i+3]&0xff);

					for(int i=0;i<12;++i)
						for(int j=0;j<5;++j)
                    		cities[i].researchLevels[j]=(saveBuffer[1838+20*i+4*j]<<24&0xff000000)+(saveBuffer[1838+20*i+4*j+1]<<16&0xff0000)+(saveBuffer[1838+20*i+4*j+2]<<8&0xff00)+(saveBuffer[1838+20*i+4*j+3]&0xff);
					for(int i=0;i<15;++i)
						for(int j=0;j<3;++j)
                        	generals[i].statCaps[j]=(saveBuffer[2078+12*i+4*j]<<24&0xff000000)+(saveBuffer[2078+12*i+4*j+1]<<16&0xff0000)+(saveBuffer[2078+12*i+4*j+2]<<8&0xff00)+(saveBuffer[2078+12*i+4*j+3]&0xff);
                    saveBuffer=null;
					closeStore();
        		} catch(RecordStoreException e) {closeStore();}
		System.gc();
	}

   private void runSetupStep(boolean newGame,int step)
   {
       // Steps run 0 to 19 in order. Steps 2 to 16 load image (step-2)/2, variant (step-2)%2,
       // so step 5 gives (1,1). busy pauses the tick methods until the step ends.
       busy=true;
       if(step==0)
       {
	   random=new Random(System.currentTimeMillis());
	    cityDetailOpen=false;
				cityOverviewOpen=false;
				
				
				message=null;
				researchLevels=new int[5];
				
				joinAttackSides=new boolean[4];
				inCity=true;
				menuIndex=0; 
				questionOpen=false;
				itemDialogOpen=false;
				
                
				optionPageOpen=false;
				actionMenuOpen=false;
				
	           inBattle=false;
	           
	       buildingInfoOpen=false;
	       playerDefeated=false;
	       allCitiesLost=false;
				enemyDefeated=false;
	    allCitiesTaken=false;
				cityInfoOpen=false;
                facingDialogOpen=false;
				unitInfoOpen=false;
	       menuOpen=false;              
	       infoOpen=false; 
				freeScroll=false;
				mapMenuOpen=false;
				systemMenuOpen=false;
	       gold=2000;
	    marketTreasure=-1;
	       tavernGeneral=-1;
	       battleResult=-1;
	       cursorCol=6;      
	       cursorRow=13;
	    frame=0;
	       returnMenuIndex=-1;
	       battleOutcome=0;
				playerCasualties=new int[5];
				enemyCasualties=new int[5];
	       date=new int[]{0,0,0};      
               
				
				// Indexed [col][row]: up to 33 columns and 130 rows.
				mapGrid=new byte[33][130];
				currentHero=-1;     
				returnMenuIndex=-1;
	       eventIndex=-1;
				goldGained=0;
				expGained=0;
	       surrenderOffered=false;
	       ownCityCount=0;
				hiredHeroCount=0;
	       ownCities=new int[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};          
				hiredHeroes=new int[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
				cities=new Progression[12];
				cities[0]=new Progression(this,0,1000);
	       // Cities 1 to difficulty+3 get fixed strengths, e.g. difficulty 0 gives 250, 500 and
	       // 750; difficulty must stay at most 8 to fit 12 cities.
	       for(int i=1;i<(difficulty+4);++i)           
                {cities[i]=new Progression(this,i,i*250);
			}
	       for(int i=difficulty+4;i<12;++i)
				cities[i]=new Progression(this,i,200+random(500));
				
			generals=new Roamer[15];
			for(int i=0;i<15;++i)
                {
               generals[i]=new Roamer(this,i,heroStatCaps[i],0);
				}
			playerUnits=new Unit[5];
			enemyUnits=new Unit[5];
			for(int i=0;i<5;++i)
                {playerUnits[i]=new Unit(this,0,i,false,random(2));
					
					enemyUnits[i]=new Unit(this,0,5+i,false,random(2));}
				background=null;
				buildingImages=null;
				buildingImages=new Image[7][2];
	   }
	   else if(step==1)
       {
	   if(newGame)
		  {
				int ruler=random(15);
				cities[0].stationedGeneral=ruler;
		     	generals[ruler].deployed=true;
				generals[ruler].stationed=true;
				hiredHeroCount=1;
				hiredHeroes[0]=ruler;
				ownCityCount=1;
		    	ownCities[0]=0;
				for(int i=1;i<(difficulty+4);++i)           
                		{
					// ruler starts on a deployed general, so a new one is always drawn; at most
					// difficulty+4 of 15 generals get deployed, which leaves a free one.
					while(generals[ruler].deployed)
						ruler=random(15);
					cities[i].stationedGeneral=ruler; 
					generals[ruler].stationed=false;
					generals[ruler].deployed=true;
					generals[ruler].faction=i;
					for(int j=0;j<5;++j)
						generals[ruler].troops[j]=cities[i].garrison[j]*2/3;
		    		generals[ruler].setCity(i);
					generals[ruler].stationed=false;
				}
			}
		else
			{
			// loadGame writes into the generals and cities built in step 0, so step 0 must run
			// first.
			loadGame(selectedSlot);
				}
        }
        else
            if(step<17)
				loadCityImage((step-2)/2,(step-2)%2);
		else if(step==17)
                {
			loadWorldMap("/Screen.txt");
		}
        else if(step==18)
            {
		for(int i=0;i<15;++i)
                    if(!generals[i].deployed)
        			{
				// tavernGeneral stays -1 if every general is deployed.
				tavernGeneral=i;
                				break;
                                                }
		// Positions are packed as x*100+y: 2400 gives camera 24,0.
		cameraX=buildingCameras[0]/100;
		cameraY=buildingCameras[0]%100;
		currentCity=ownCities[0];
		playerStats=new int[16];
		enemyStats=new int[12];
	    	}
        else if(step==19)
            {for(int i=0;i<15;++i)
               generals[i].tallyTreasureBonus();}
		System.gc();
		busy=false;
	}

    private void releaseResources()
	{
    busy=true;
    background=null;
    buildingImages=null;
    sceneSprites=null;
    activeUnitMarker=null;
	hiredHeroes=null;
	ownCities=null;
	date=null;
	battleTerrain=null;
	freeTiles=null;
	playerStats=null;
	   enemyStats=null;
				playerCasualties=null;
				enemyCasualties=null;
	mapGrid=null;
	researchLevels=null;
	   playerForces=null;
	   joinAttackSides=null;
	for(int i=0;i<5;++i)
	   {
		playerUnits[i]=null;
		enemyUnits[i]=null;
	       }
	   playerUnits=null;
	   enemyUnits=null;
	for(int i=0;i<12;++i)
	   {cities[i].release();
            cities[i]=null;}
	cities=null;
	for(int i=0;i<15;++i)
	   {generals[i].release();
            generals[i]=null;}
	generals=null;
    random=null;
	System.gc();
    busy=false;
	}

        private void tickBattle()
	{
            if(!menuOpen&&!loading&&!busy)
            if(introPanTimer>0)
			{
                    --introPanTimer;
		// Scripted pan: 52 ticks right, 44 down, 52 left at 4 pixels a tick, then recenter on the
		// active unit.
		if(introPanTimer<149&&introPanTimer>=97)
                        offsetX+=4;
		else if(introPanTimer<97&&introPanTimer>=53)
                        offsetY+=4;
		else if(introPanTimer<53&&introPanTimer>0)
                        offsetX-=4;
		else if(introPanTimer<1)
                   {offsetX=playerUnits[activeUnit].posX-screenWidth/48*24>0?((playerUnits[activeUnit].posX-(screenWidth/48*24)<(384-screenWidth)?playerUnits[activeUnit].posX-screenWidth/48*24:384-screenWidth)):0;
			// Same clamp vertically against 384-screenHeight.
			offsetY=playerUnits[activeUnit].posY-screenHeight/48*24>0?(playerUnits[activeUnit].posY-(screenHeight/48*24)<(384-screenHeight)?(playerUnits[activeUnit].posY-screenHeight/48*24):(384-screenHeight)):0;}
			}
		else if(!(stratagemPlaying||strikePlaying))
			{
			if(!aimingStratagem&&!aimingStrike&&selectedStratagem<0)
				{		
				++frame;
				if(stratagemReadyTimer>0)
					--stratagemReadyTimer;
// Every 10 frames allies regenerate and playerStats[9] fills by playerStats[1]*15. Crossing 50000 clears the
// message and starts a 20-tick stratagemReadyTimer.
if(frame%10==2)
				{
	                        for(int i=0;i<5;++i)
                        if(playerUnits[i].inPlay)
		   playerUnits[i].regen(); 
				if(playerStats[9]<50000)
			{
			playerStats[9]+=playerStats[1]*(15);
			if(playerStats[9]>=50000)
				{
				message=null;
				stratagemReadyTimer=20;
					}
				}
                        }
if(frame%20==0)
                    for(int i=0;i<5;++i)
                        enemyUnits[i].attacked=false;
// (frame/4)%5 visits each reserve unit once per 20 frames, matching the attacked reset above.
if(frame%4==1)
				if(enemyUnits[(frame/4)%5].inPlay)
				{
                    enemyUnits[(frame/4)%5].regen();
                    if(!enemyUnits[(frame/4)%5].attacked)
                        enemyUnits[(frame/4)%5].think();
					}
		}
	}
		else if(unitFell?++animTimer>21:++animTimer>15)
				{
               	// Reached on the 16th tick after an attack, or the 22nd when unitFell.
               	for(int i=0;i<4;++i)
						joinAttackSides[i]=false;
			joinTarget=-1;
			unitFell=false;
		    	animTimer=0;
		    	stratagemPlaying=false;
		    	actingEnemy=-1;
			strikePlaying=false;
			// Centre the unit, clamped to 0..384-screenWidth. With width 176 and posX 200: 200-72
			// = 128.
			offsetX=playerUnits[activeUnit].posX-screenWidth/48*24>0?((playerUnits[activeUnit].posX-(screenWidth/48*24)<(384-screenWidth)?playerUnits[activeUnit].posX-screenWidth/48*24:384-screenWidth)):0;
			offsetY=playerUnits[activeUnit].posY-screenHeight/48*24>0?(playerUnits[activeUnit].posY-(screenHeight/48*24)<(384-screenHeight)?(playerUnits[activeUnit].posY-screenHeight/48*24):(384-screenHeight)):0;
			checkBattleEnd();
				}
	}

    private void tickCity()
	{
            if(buildFade>0)
		{
                    --buildFade;
		// buildFade packs a building group in the thousands and a fade step in the low two digits.
		// It counts down one step per tick, e.g. 3005 fades steps 4 down to 0 of group 3.
		if((buildFade/1000)>1)
                        fadeBuildingImage(buildFade%100,buildFade/1000,cities[currentCity].buildingLevels[buildFade/1000]-1);
		else 
			fadeBuildingImage(buildFade%100,buildFade/1000,cities[currentCity].buildingLevels[buildFade/1000]-2);
		// Step 0 ends the sequence, so the index digits are never decremented.
		if((buildFade)%100==0)
                   {buildFade=0;
			System.gc();}
					}                            
		else
			{
               	if(!(loading||busy||mapMenuOpen||systemMenuOpen||questionOpen||eventIndex>=0))
					{
			// Meters stop growing at 30000 but may overshoot by up to statLevels[2]-1.
			for(int i=0;i<15;++i)
				if(generals[i].deployed)
					if(generals[i].actionPower<30000)
				generals[i].actionPower+=generals[i].statLevels[2];
					++frame;
			if(frame%10==9)	
				advanceClock();
			}
			}
	}

    private void tickWorld()
	{
					if(!(loading||busy||mapMenuOpen||freeScroll||infoOpen||questionOpen||eventIndex>=0))
		{
			for(int i=0;i<15;++i)
				if(generals[i].deployed)
					if(generals[i].actionPower<30000)
  				generals[i].actionPower+=generals[i].statLevels[2];
					++frame;
			if(frame%10==9)	
				advanceClock();
			// A stationed own general (faction 0) does not act here.
			for(int i=0;i<15;++i)
				if(generals[i].deployed)
					if(generals[i].faction>0||!generals[i].stationed)
					generals[i].update();
			// keep heroOrder sorted by mapY
			if(frame%4==0)
                   {for(int i=0;i<14;++i)
	      				for(int j=i+1;j<15;++j)
	      					if(generals[heroOrder[i]].mapY>generals[heroOrder[j]].mapY)
                                        {int temp=heroOrder[i];
						heroOrder[i]=heroOrder[j];
						heroOrder[j]=temp;}}
				}                            
	}

       private void advanceClock()
	{
            // 20 clock ticks (200 frames) make a month. Twelve months advance date[0] and
            // reroll marketTreasure.
            ++date[2];
		if(date[2]>=20)
                    {date[2]=0;
			++date[1];
			if(date[1]>11)
				{
				++date[0];
				date[1]=0;
		// Rolls above 80 clear the item. Lower bands give items 10 down to 0, keeping marketTreasure
		// in -1..10.
		int randomRoll=random(800);
		if(randomRoll>80)
					marketTreasure=-1;
		else if(randomRoll>78)
                            marketTreasure=10;
		else if(randomRoll>70)
                            marketTreasure=9;
		else if(randomRoll>65)
                            marketTreasure=8;
		else if(randomRoll>60)
                            marketTreasure=7;
		else if(randomRoll>50)
                            marketTreasure=6;
		else if(randomRoll>40)
                            marketTreasure=5;
		else if(randomRoll>36)
                            marketTreasure=4;
		else if(randomRoll>28)
                            marketTreasure=3;
		else if(randomRoll>20)
                            marketTreasure=2;
		else if(randomRoll>10)
                            marketTreasure=1;
		else
                            marketTreasure=0;
	                            }
	// Cities advance once per month, after any year rollover, so they see month 0 in January.
	for(int i=0;i<12;++i)
		if(cities[i].faction>=0)
                   cities[i].applyTurn(date[1]);
			}
          }

	// Map file: digits set a cell directly, letters 'a'-'h' derive a cell from the one above, newline starts a new row.
	private void loadWorldMap(String path)
	{
            busy=true;
            inputStream=this.getClass().getResourceAsStream(path);                
		int col=0;
		int row=0;
            try
		{
                int b=inputStream.read();
                while(b!=-1)
					{
		    switch(b)
			{
                        case 10:
			   col=0;
			   ++row;
			   break;
			case 97:
			   // Letters read the cell above, so the first map line must be digits only. Example:
			   // above 3, 'c' gives 23.
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+10);
			   ++col;
			   break;
			case 98:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+110);
			   ++col;
			   break;
			case 99:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+20);
			   ++col;
			   break;
			case 100:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+120);
			   ++col;
			   break;
			case 101:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+60);
			   ++col;
			   break;
			case 102:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+30);
			   ++col;
			   break;
			case 103:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+40);
			   ++col;
			   break;
			case 104:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+50);
			   ++col;
			   break;
			// Other bytes, such as a carriage return, neither write nor advance the column, so
			// CRLF files load the same.
			default:
			   if(b>=48&&b<58)
			   {
			   mapGrid[col][row]=(byte)(b-48);
			   ++col;
			   }
			   break;}
		b=inputStream.read();
                    }
		inputStream.close();}
            catch(IOException e){}
            inputStream=null;
            busy=false;
	}

	public void loadCityImage(int building, int variant)
	{
		try
		{
			if(building>=7)
				background=Image.createImage("/bg.png");
			else
				buildingImages[building][variant]=Image.createImage("/bd"+building+variant+".png");			
		}
		catch(IOException e){}
	}

	private void checkBattleEnd()
	{
		enemyDefeated=true;
		playerDefeated=true;
		for(int i=0;i<5;i++)
		{
			// Dead units are taken out of play once, with dead cleared so the next pass skips them,
			// and their tile is freed.
			if(playerUnits[i].dead)
			{
				playerUnits[i].inPlay=false;
				playerUnits[i].dead=false;
				// Units hold pixel coordinates on 24-pixel tiles, 16 tiles per row. posY*2/3
				// equals (posY/24)*16 for whole-tile rows, e.g. (48,72) gives 2+48 = 50.
				freeTiles[playerUnits[i].posX/24+playerUnits[i].posY*2/3]=true;
			}
			if(enemyUnits[i].dead)
			{
				enemyUnits[i].inPlay=false;
				enemyUnits[i].dead=false;
				freeTiles[enemyUnits[i].posX/24+enemyUnits[i].posY*2/3]=true;
			}
			if(playerUnits[i].inPlay)
				playerDefeated=false;
			if(enemyUnits[i].inPlay)
				enemyDefeated=false;
		}
		// Loss is tested before victory, so when both sides are wiped out in the same step the
		// battle counts as lost.
		if(playerDefeated)
			endBattle(false);
		else
		if(enemyDefeated)
			endBattle(true);
		else
		if(!playerUnits[activeUnit].inPlay)
		{
			// move on to the next living unit and center the view on it
			for(int i=0;i<5;i++)
			{
				activeUnit=(activeUnit+1)%5;
				if(playerUnits[activeUnit].inPlay)
				{
					// 384 is the map width in pixels (16 tiles of 24). The view starts half a
					// screen left of the unit, rounded down to whole tiles, and is clamped to the
					// map. Example: width 176, posX 240 gives 240-72 = 168, and the clamp bound
					// is 208.
					offsetX = Math.max(0, Math.min(384 - screenWidth, playerUnits[activeUnit].posX - (screenWidth / 48) * 24));
					offsetY = Math.max(0, Math.min(384 - screenHeight, playerUnits[activeUnit].posY - (screenHeight / 48) * 24));
					return;
				}
			}
			return;
		}
	}

	public void endBattle(boolean playerWin)
	{
		busy=true;inBattle=false;
		// battleId is unitId + targetId*100. A unitId above 15 is a city offset by 20, and a
		// targetId above 1000 is an encounter whose excess scales the experience reward.
		int unitId=battleId%100;
		int targetId=battleId/100;
		for(int i=0;i<5;i++)
		{
			if(playerUnits[i].inPlay)
				playerCasualties[i]-=(playerUnits[i].hp+99)/100;
			if(enemyUnits[i].inPlay)
				enemyCasualties[i]-=(enemyUnits[i].hp+99)/100;
			if(playerCasualties[i]<0)playerCasualties[i]=0;
			if(enemyCasualties[i]<0)enemyCasualties[i]=0;
		}
		if(!playerWin)
		{
			battleOutcome=2;
			if(unitId>15)
			{
				gold=playerStats[8];
				unitId-=20;
				int index=0;
				for(int i=0;i<12;i++)
					if(ownCities[i]==unitId)
					{
						index=i;break;
					}
				// Shifts the remaining entries left to keep the list packed and marks the freed
				// tail slot with -1.
				for(int i=index;i<11;i++)ownCities[i]=ownCities[i+1];
				ownCities[11]=-1;
				ownCityCount--;
				for(int i=0;i<5;i++)
				{
					cities[unitId].garrison[i]=cities[unitId].reserves[i];
					cities[unitId].reserves[i]=0;
					if(cities[unitId].stationedGeneral>=0)
						generals[cities[unitId].stationedGeneral].troops[i]=cities[unitId].garrison[i]*2/3+1;
					if(enemyUnits[i].inPlay)
						generals[targetId].troops[i]=(enemyUnits[i].hp+99)/100;
					else
						generals[targetId].troops[i]=0;
				}
				cities[unitId].faction=generals[targetId].faction;
				if(cities[unitId].stationedGeneral<0)
				{
					index=0;
					while(index<15 && generals[index].deployed)index++;
					if(index<15)
					{
						generals[index].faction=cities[unitId].faction;
						generals[index].setCity(unitId);
						for(int i=0;i<5;i++)
							generals[index].troops[i]=cities[unitId].garrison[i];
						generals[index].stationed=false;
						cities[unitId].stationedGeneral=index;
					}
				}
				else
				{
					generals[cities[unitId].stationedGeneral].faction=generals[targetId].faction;
					generals[cities[unitId].stationedGeneral].setCity(unitId);
					generals[cities[unitId].stationedGeneral].stationed=false;
				}
				allCitiesLost=true;
				// Set only when no city is left at level 0, the level a capture assigns.
				for(int i=0;i<12;i++)
					if(cities[i].faction==0)
					{
						allCitiesLost=false;
						break;
					}
				battleResult=battleId;
			}
			else
			{
				generals[unitId].carriedGold=0;
				if(targetId<1000)
				{
					if(targetId<15)
					{
						for(int i=0;i<5;i++)
							if(enemyUnits[i].inPlay)
								generals[targetId].troops[i]=(enemyUnits[i].hp+99)/100;
							else
								generals[targetId].troops[i]=0;
					}
					else
					{
						targetId-=20;
						for(int i=0;i<5;i++)
							if(cities[targetId].stationedGeneral<0)
							{
								if(enemyUnits[i].inPlay)
									cities[targetId].garrison[i]=(enemyUnits[i].hp+99)/100;
								else
									cities[targetId].garrison[i]=0;
							}
							else
							{
								if(enemyUnits[i].inPlay)
								{
									cities[targetId].garrison[i]=(enemyUnits[i].hp+99)/200+1;
									generals[cities[targetId].stationedGeneral].troops[i]=cities[targetId].garrison[i];
								}
								else
								{
									cities[targetId].garrison[i]=generals[cities[targetId].stationedGeneral].troops[i]=0;
								}
							}
					}
					battleResult=battleId;
				}
				// A beaten general keeps 1 troop of each type and becomes inactive. If it was the
				// current hero, the city screen opens.
				for(int i=0;i<5;i++)generals[unitId].troops[i]=1;
				generals[unitId].deployed=false;
				if(unitId==currentHero)
				{
					inCity=true;currentHero=-1;
				}
			}
		}
		else
		{
			battleOutcome=1;
			if(unitId>15)
			{
				gold=playerStats[8];
				unitId-=20;
				for(int i=0;i<5;i++)
				{
					if(playerUnits[i].inPlay)
					{
						if(cities[unitId].stationedGeneral>=0)
						{
							generals[cities[unitId].stationedGeneral].troops[i]=(playerUnits[i].hp+99)/100;
							cities[unitId].garrison[i]=0;
						}
						else
							cities[unitId].garrison[i]=(playerUnits[i].hp+99)/100;
					}
					else
					{
						if(cities[unitId].stationedGeneral>=0)
							generals[cities[unitId].stationedGeneral].troops[i]=cities[unitId].garrison[i]=0;
						else
							cities[unitId].garrison[i]=0;
					}						
				}
				if(cities[unitId].stationedGeneral>=0)
					generals[cities[unitId].stationedGeneral].exp+=generals[targetId].troops[0]+(generals[targetId].troops[1]+generals[targetId].troops[2]+generals[targetId].troops[3]+generals[targetId].troops[4])*2;
				for(int i=0;i<5;i++)
				{					
					generals[targetId].troops[i]=cities[generals[targetId].faction].garrison[i]/2;
					cities[generals[targetId].faction].garrison[i]=generals[targetId].troops[i];
				}
				generals[targetId].setCity(generals[targetId].faction);
				generals[targetId].stationed=false;
			}
			else
			{
				// Rank stops at 11.
				generals[unitId].rank++;
				if(generals[unitId].rank>11)
					generals[unitId].rank=11;
				generals[unitId].carriedGold=playerStats[8];
				for(int i=0;i<5;i++)
					if(playerUnits[i].inPlay)					
						generals[unitId].troops[i]=(playerUnits[i].hp+99)/100;
					else
						generals[unitId].troops[i]=0;
				if(targetId<=1000)
				{
					if(targetId>15)
					{
						targetId-=20;
						// Re-encodes the result with the city index, e.g. unit 3 taking city 5 at
						// level 2 gives 3 + 2200 + 50000 = 52203.
						if(cities[targetId].faction>=0)
							battleId=unitId+(20+cities[targetId].faction)*100+targetId*10000;
						else
							battleId=unitId+(24+difficulty)*100+targetId*10000;
						// Gold from a captured city is capped at 5000.
						if(cities[targetId].funds<5000)
							gold+=cities[targetId].funds;
						else
							gold+=5000;
						int counters=0;
						for(int i=0;i<5;i++)
						{
							counters+=cities[targetId].garrison[i]*2;
							cities[targetId].garrison[i]=0;
						}
						if(cities[targetId].stationedGeneral>=0)
						{	
							for(int i=0;i<5;i++)
							{
								counters+=generals[cities[targetId].stationedGeneral].troops[i]*2;								
								generals[cities[targetId].stationedGeneral].troops[i]=random(10)+1;
							}
							generals[cities[targetId].stationedGeneral].deployed=false;
							generals[cities[targetId].stationedGeneral].faction=0;
						}
						generals[unitId].exp+=counters;
						cities[targetId].faction=0;cities[targetId].stationedGeneral=-1;
						ownCities[ownCityCount]=targetId;ownCityCount++;
						allCitiesTaken=true;
						// Set only when all 12 cities are at level 0. This drives the phase
						// advance below.
						for(int i=0;i<12;i++)
							if(cities[i].faction!=0)
							{
								allCitiesTaken=false;break;
							}
					}
					else
					{
						int counters=0;
						gold+=random(500);
						for(int i=0;i<5;i++)
							counters+=generals[targetId].troops[i]*2;
						// Every troop type is counted twice except type 0, which is counted once.
						// Troops 4,1,1,1,1 give 16-4 = 12.
						counters-=generals[targetId].troops[0];
						generals[unitId].exp+=counters;
						for(int i=0;i<5;i++)					
							generals[targetId].troops[i]=cities[generals[targetId].faction].garrison[i]*2/3;
						generals[targetId].setCity(generals[targetId].faction);
						generals[targetId].stationed=false;
					}
				}
				else
				{
					expGained=(targetId-1000)*9;
					goldGained=random(700)+800;
					generals[unitId].exp+=expGained;
					gold+=goldGained;
					generals[unitId].carriedGold+=goldGained;					
				}
				// random reward: a medal, a new rank, or nothing
				battleResult=random(1600-difficulty*400);
				if(battleResult<141 && battleResult>80)
				{
					if(battleResult>120)
					{
						// Medal codes are 15000 + unit*10 + medal, e.g. unit 3 earning medal 2
						// gives 15032.
						battleResult=15000+unitId*10+2;
						generals[unitId].statCaps[2]++;
					}
					else
					if(battleResult>100)
					{
						battleResult=15000+unitId*10+1;
						generals[unitId].statCaps[1]++;
					}						
					else
					{
						battleResult=15000+unitId*10;
						generals[unitId].statCaps[0]++;
					}
				}
				else
				if(generals[unitId].treasureCount<3 && battleResult<81)
				{
					if(battleResult>78)
					{
						// Rank codes are 10100 + unit*100 + rank, e.g. unit 3 at rank 7 gives
						// 10407.
						battleResult=10110+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=10;
					}
					else
					if(battleResult>70)
					{
						battleResult=10109+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=9;
					}
					else
					if(battleResult>65)
					{
						battleResult=10108+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=8;
					}
					else
					if(battleResult>60)
					{
						battleResult=10107+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=7;
					}
					else
					if(battleResult>50)
					{
						battleResult=10106+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=6;
					}
					else
					if(battleResult>40)
					{
						battleResult=10105+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=5;
					}			
					else
					if(battleResult>36)
					{
						battleResult=10104+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=4;
					}
					else
					if(battleResult>28)
					{
						battleResult=10103+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=3;
					}			
					else
					if(battleResult>20)
					{
						battleResult=10102+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=2;
					}
					else
					if(battleResult>10)
					{
						battleResult=10101+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=1;						
					}
					else
					{
						battleResult=10100+unitId*100;
						generals[unitId].treasures[generals[unitId].treasureCount]=0;						
					}					
					generals[unitId].treasureCount++;
					generals[unitId].tallyTreasureBonus();
				}
				else
					battleResult=-1;
			}
			
			// Non-encounter results get 20000 added, and "nothing" (-1) is first raised to 0, so
			// it reports as 20000.
			if(targetId<30)
			{
				if(battleResult==-1) battleResult++;
				battleResult+=20000;
			}
		}
		if(allCitiesTaken)
		{
			busy=true;allCitiesTaken=false;
			// loadGame replaces phase, so the new value is assigned after each load and written
			// back to all three slots.
			if(highestDifficulty<2 && difficulty+1>highestDifficulty && difficulty<2)
			{
				byte b=(byte)(difficulty+1);
				for(int i=0;i<3;i++)
				{
					loadGame(i);
					highestDifficulty=b;
					saveSlot(i);
				}
			}
			releaseResources();
			phaseFrame=0;
			gamePhase=5;
			busy=false;
		}
		else			
			if(allCitiesLost)
			{
				busy=true;allCitiesLost=false;
				releaseResources();
				phaseFrame=0;
				gamePhase=6;
				busy=false;
			}
			else
				loadScene(inCity?1:0);
		busy=false;
	}

	private void loadScene(int scene)
	{
		loading=true;
		try
		{
			// wait needs this object's monitor, which a key handler does not hold.
			synchronized(this)
			{
				while(drawing)wait(10L);
			}
		}
		catch(InterruptedException e){}
		menuIndex=0;
		// All image references are dropped before gc so the old scene's memory is free before the
		// next one loads.
		background=null;buildingImages=null;sceneSprites=null;activeUnitMarker=null;
		System.gc();
		frame=0;
		try
		{
			if(scene==1)
			{
				buildingImages=new Image[7][2];
				background=Image.createImage("/bg.png");
				for(int building=0;building<7;building++)
					for(int variant=0;variant<2;variant++)
						buildingImages[building][variant]=Image.createImage("/bd"+building+variant+".png");
			}
			else
			if(scene==0)
			{
				background=Image.createImage("/bg1.png");
				sceneSprites=Image.createImage("/hero.png");
			}
			else
			if(scene==2)
			{
				background=Image.createImage("/battle.png");
				sceneSprites=Image.createImage("/skill.png");
				activeUnitMarker=Image.createImage("/pi1.png");                        

			}
		}catch(IOException e){}
		if(scene==1)
		{
			inCity=true;inBattle=false;
		}
		else
		if(scene==2)				
			inBattle=true;
		else
			inCity=inBattle=false;
				
		System.gc();
		loading=false;
	}

	public void joinAttack(int primaryId,int targetId, boolean isPlayerAttacking)
	{		
		// Values 5..9 mark an enemy unit as the target and 0..4 a player unit.
		joinTarget=targetId+(isPlayerAttacking?5:0);
		aimingStrike=false;animTimer=0;strikePlaying=true;
		
		if(isPlayerAttacking)
		{
			// Records the direction of the blow: the same column sets flag 0 or 1 by vertical
			// order, otherwise flag 2 or 3 by horizontal order.
			if(playerUnits[primaryId].posX-enemyUnits[targetId].posX==0)
			{
				if(playerUnits[primaryId].posY>enemyUnits[targetId].posY)
					joinAttackSides[1]=true;
				else
					joinAttackSides[0]=true;
			}
			else
			{
				if(playerUnits[primaryId].posX>enemyUnits[targetId].posX)
					joinAttackSides[3]=true;
				else
					joinAttackSides[2]=true;
			}
			int score1;
			int facingSign = playerUnits[primaryId].aimDx * playerUnits[primaryId].facing;

			// The sign of aimDx*facing picks the attacker's weight: 10 forward, 7 still, 3 back.
			// The defender's table is read in reverse.
			if(facingSign>0) score1=attackerFacingWeights[0];
				else
			if(facingSign==0) score1=attackerFacingWeights[1];
				else
					score1=attackerFacingWeights[2];

			facingSign = playerUnits[primaryId].aimDx * enemyUnits[targetId].facing;

			int score2;

			if(facingSign>0) score2=defenderFacingWeights[2];
				else
			if(facingSign==0) score2=defenderFacingWeights[1];
				else
					score2=defenderFacingWeights[0];

			// The terrain code's last digit must be 0..3 and the unit type 0..4 to stay inside
			// terrainBonus.
			score1 *= terrainBonus[playerUnits[primaryId].type][battleTerrain[playerUnits[primaryId].posY * 2 / 3 + playerUnits[primaryId].posX / 24] % 10 ] * playerUnits[primaryId].morale;
			score2 *= terrainBonus[enemyUnits[targetId].type][battleTerrain[enemyUnits[targetId].posY * 2 / 3 + enemyUnits[targetId].posX / 24] % 10] * enemyUnits[targetId].morale;
			// Worked example: attacker hp 1000, score1 100, playerStats[0] 1 and playerStats[primaryId+11] 5
			// give 1500*500 = 750000; score2 30, enemyStats[0] 1 and enemyStats[primaryId+7] 5
			// give a divisor of 1720, so damage is 436 and the hit is 437. Only the left factor is
			// widened to long, so the divisor is computed in int. Both stat tables are indexed by
			// primaryId, even for the target.
			long damage = ((long)(playerUnits[primaryId].hp * 3 / 2) * ((score1+400*playerStats[0]) * playerStats[primaryId+11]/5) / ((score2+400*enemyStats[0])*4 * enemyStats[primaryId+7]/5)); 
			// The +1 makes every hit deal at least 1 damage.
			enemyUnits[targetId].hp -=  damage + 1L;
			// A join attack costs 4500 energy and a strike costs 9000.
			playerUnits[primaryId].energy -= 4500;	
		}
		else
		{
			if(enemyUnits[primaryId].posX-playerUnits[targetId].posX==0)
				{
					if(enemyUnits[primaryId].posY>playerUnits[targetId].posY)
						joinAttackSides[1]=true;
					else
						joinAttackSides[0]=true;
				}
				else
				{
					if(enemyUnits[primaryId].posX>playerUnits[targetId].posX)
						joinAttackSides[3]=true;
					else
						joinAttackSides[2]=true;
				}
			int score1;
			int facingSign = enemyUnits[primaryId].aimDx * enemyUnits[primaryId].facing;
			if(facingSign>0)
				score1=attackerFacingWeights[0];
			else
			if(facingSign==0)
				score1=attackerFacingWeights[1];
			else
				score1=attackerFacingWeights[2];

			facingSign = enemyUnits[primaryId].aimDx * playerUnits[targetId].facing;

			int score2;
			if(facingSign>0)
				score2=defenderFacingWeights[2];
			else
			if(facingSign==0)
				score2=defenderFacingWeights[1];
			else
				score2=defenderFacingWeights[0];
			score1 *= terrainBonus[enemyUnits[primaryId].type][battleTerrain[enemyUnits[primaryId].posY * 2 / 3 + enemyUnits[primaryId].posX / 24] % 10 ] * enemyUnits[primaryId].morale;
			score2 *= terrainBonus[playerUnits[targetId].type][battleTerrain[playerUnits[targetId].posY * 2 / 3 + playerUnits[targetId].posX / 24] % 10]  * playerUnits[targetId].morale;
			long damage = ((long)(enemyUnits[primaryId].hp*3/2)  *  ((score1+400*enemyStats[0])*enemyStats[primaryId+7]/5))  /  ((score2+400*playerStats[0])*4*playerStats[primaryId+11]/5);			
			playerUnits[targetId].hp -= damage + 1L;
			enemyUnits[primaryId].energy -= 4500;
			enemyUnits[primaryId].attacked = true;			
		}
	}

	public void strike(int primaryId,int targetId, boolean isPlayerAttacking)
	{
		aimingStrike=false;animTimer=0;strikePlaying=true;
		int score1,score2;
		if(isPlayerAttacking)
		{
			int facingSign = playerUnits[primaryId].aimDx * playerUnits[primaryId].facing;
			if(facingSign>0)
				score1=attackerFacingWeights[0];
			else
			if(facingSign==0)
				score1=attackerFacingWeights[1];
			else
				score1=attackerFacingWeights[2];
			facingSign = playerUnits[primaryId].aimDx * enemyUnits[targetId].facing;
			if(facingSign>0)
				score2=defenderFacingWeights[2];
			else
			if(facingSign==0)
				score2=defenderFacingWeights[1];
			else
				score2=defenderFacingWeights[0];
			score1 *= terrainBonus[playerUnits[primaryId].type][battleTerrain[playerUnits[primaryId].posY * 2 / 3 + playerUnits[primaryId].posX / 24] % 10] * playerUnits[primaryId].morale;
			score2 *= terrainBonus[enemyUnits[targetId].type][battleTerrain[enemyUnits[targetId].posY * 2 / 3 + enemyUnits[targetId].posX / 24] % 10]  * enemyUnits[targetId].morale;
			// A strike uses the full hp where a join attack uses hp*3/2.
			long damage = ((long)playerUnits[primaryId].hp  *  ((score1+400*playerStats[0])*playerStats[primaryId+11]/5))  /  ((score2+400*enemyStats[0])*4*enemyStats[primaryId+7]/5);
			enemyUnits[targetId].hp -= damage + 1L;
			if(primaryId!=2)
			{
				// nearby allies join in
				for(int joiner=0;joiner<5;joiner++)
					if(joiner!=primaryId && joiner!=2 && playerUnits[joiner].inPlay)
					{
						// Allies within one tile (Manhattan distance 24 px) follow up with normal
						// attacks. Unit 2 never joins and never triggers this.
						if(Math.abs(playerUnits[joiner].posX-enemyUnits[targetId].posX)+Math.abs(playerUnits[joiner].posY-enemyUnits[targetId].posY)<=24)
							joinAttack(joiner,targetId, true);
					}
			}
			else					
			{
				if(Math.abs(playerUnits[primaryId].aimDy)<=1 && playerUnits[primaryId].aimDx>0)
					arrowDirection=3;
				else
				if(Math.abs(playerUnits[primaryId].aimDy)<=1 && playerUnits[primaryId].aimDx<0)
					arrowDirection=0;
				else
				if(Math.abs(playerUnits[primaryId].aimDx)<=1 && playerUnits[primaryId].aimDy<0)
					arrowDirection=1;
				else
					arrowDirection=2;
			}
			// counterattack by the surviving target
			if(enemyUnits[targetId].hp>0 && targetId!=2 && primaryId!=2)
			{
				// The counter divides by 6 instead of 4, so it is weaker than the hit it answers.
				damage = ((long)enemyUnits[targetId].hp  *  ((score2+400*enemyStats[0])*enemyStats[primaryId+7]/5))  /  ((score1+400*playerStats[0])*6*playerStats[primaryId+11]/5);
				playerUnits[primaryId].hp -= damage + 1L;
			}
			playerUnits[primaryId].energy -= 9000;
		}
		else
		{
			int facingSign = enemyUnits[primaryId].aimDx * enemyUnits[primaryId].facing;
			if(facingSign>0)
				score1=attackerFacingWeights[0];
			else
			if(facingSign==0)
				score1=attackerFacingWeights[1];
			else
				score1=attackerFacingWeights[2];
			facingSign = enemyUnits[primaryId].aimDx * playerUnits[targetId].facing;
			if(facingSign>0)
				score2=defenderFacingWeights[2];
			else
			if(facingSign==0)
				score2=defenderFacingWeights[1];
			else
				score2=defenderFacingWeights[0];
			score1 *= terrainBonus[enemyUnits[primaryId].type][battleTerrain[enemyUnits[primaryId].posY * 2 / 3 + enemyUnits[primaryId].posX / 24] % 10] * enemyUnits[primaryId].morale;
			score2 *= terrainBonus[playerUnits[targetId].type][battleTerrain[playerUnits[targetId].posY * 2 / 3 + playerUnits[targetId].posX / 24] % 10] * playerUnits[targetId].morale;
			long damage = ((long)enemyUnits[primaryId].hp  *  ((score1+400*enemyStats[0])*enemyStats[primaryId+7]/5))  /  ((score2+400*playerStats[0])*4*playerStats[primaryId+11]/5);
			playerUnits[targetId].hp -= damage + 1L;
			if(primaryId!=2)
			{
				// nearby allies join in
				for(int joiner=0;joiner<5;joiner++)
					if(joiner!=primaryId && joiner!=2 && enemyUnits[joiner].inPlay)
					{
						if(Math.abs(enemyUnits[joiner].posX-playerUnits[targetId].posX)+Math.abs(enemyUnits[joiner].posY-playerUnits[targetId].posY)<=24)
							joinAttack(joiner,targetId, false);
					}
			}
			else
			{
				if(Math.abs(enemyUnits[primaryId].aimDy)<=1 && enemyUnits[primaryId].aimDx>0)
					arrowDirection=3;
				else
				if(Math.abs(enemyUnits[primaryId].aimDy)<=1 && enemyUnits[primaryId].aimDx<0)
					arrowDirection=0;
				else
				if(Math.abs(enemyUnits[primaryId].aimDx)<=1 && enemyUnits[primaryId].aimDy<0)
					arrowDirection=1;
				else
					arrowDirection=2;
			}
			// counterattack by the surviving target
			if(playerUnits[targetId].hp>0 && targetId!=2  && primaryId!=2)
			{				
				damage = ((long)playerUnits[targetId].hp  *  ((score2+400*playerStats[0])*playerStats[primaryId+11]/5))  /  ((score1+400*enemyStats[0])*6*enemyStats[primaryId+7]/5);
				enemyUnits[primaryId].hp -= damage + 1L;
			}
			enemyUnits[primaryId].energy -= 9000;
		}
		// Deaths are checked only after the hit, the follow-ups and the counter are all applied.
		if(enemyUnits[isPlayerAttacking?targetId:primaryId].hp<=0)
		{
			enemyUnits[isPlayerAttacking?targetId:primaryId].dead=true;unitFell=true;
		}
		if(playerUnits[isPlayerAttacking?primaryId:targetId].hp<=0)
		{
			unitFell = true;playerUnits[isPlayerAttacking?primaryId:targetId].dead = true;
		}
	}

   // Dialog with a wrapped title and one slider bar per row; a negative row count draws the title on a single line.
   private void drawSliderDialog(Graphics graphics, int width, int height, int maxValue, int value, String title, String subtitle,
         String valueText, String[] labels, int rows, int[] maxValues, int[] values, int selectedRow) {
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      // The window is 16 px larger than the content area in each direction, so centring both
      // leaves an 8 px frame border around the sliders.
      drawDialogFrame(graphics, width + 16, height + 16, 0, 0, null, false);
      graphics.translate((screenWidth - width) / 2, (screenHeight - height) / 2);
      graphics.setClip(0, 0, width, height);
      graphics.setColor(255, 255, 255);
      // charsPerLine must be positive. The last wrapped line takes the rest, so a 25-character
      // title at 10 per line gives lines of 10, 10 and 5, and a length that divides exactly ends
      // with an empty line.
      int charsPerLine = width / charWidth;
      if (rows >= 0) {
         for (int line = 0; line < title.length() / charsPerLine + 1; line++) {
            if (line == title.length() / charsPerLine) {
               graphics.drawString(title.substring(line * charsPerLine), 0, line * (lineHeight + 1), 0);
            } else {
               graphics.drawString(title.substring(line * charsPerLine, line * charsPerLine + charsPerLine), 0,
                     line * (lineHeight + 1), 0);
            }
         }
      } else {
         graphics.drawString(title, 0, 1, 0);
      }
      if (subtitle != null && rows >= 0) {
         graphics.drawString(subtitle, 0, (title.length() / charsPerLine + 1) * (lineHeight + 1), 0);
      } else if (subtitle != null) {
         graphics.drawString(subtitle, 0, lineHeight + 1, 0);
      }
      int top;
      // Header height is the title lines plus 1, or plus 2 with a subtitle, times (lineHeight +
      // 2), plus 3. With no rows or a negative count, the bars drop to height - 36 when the header
      // fits above that.
      if (((rows < 0 ? 1 : title.length() / charsPerLine) + (subtitle == null ? 1 : 2)) * (lineHeight + 2) + 3 <= height - 36
            && rows <= 0) {
         top = height - 36;
      } else {
         top = ((rows < 0 ? 1 : title.length() / charsPerLine) + (subtitle == null ? 1 : 2)) * (lineHeight + 2) + 3;
      }
      int rowHeight = Math.max(lineHeight + 2, 16);
      for (int row = 0; row < Math.abs(rows); row++) {
         graphics.setColor(255, 255, 0);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if (row < labels.length && labels[row] != null) {
            graphics.drawString(labels[row], 0, top + row * rowHeight + 1, 0);
         }
         graphics.fillRect(48, top + row * rowHeight, 16, rowHeight);
         graphics.fillRect(width - 16, top + row * rowHeight, 16, rowHeight);
         graphics.setColor(0, 0, 0);
         graphics.fillRect(49, top + row * rowHeight + (rowHeight - 14) / 2, 14, 14);
         graphics.fillRect(width - 15, top + row * rowHeight + (rowHeight - 14) / 2, 14, 14);
         graphics.setColor(255, 255, 0);
         graphics.fillRect(51, top + row * rowHeight + (rowHeight - 10) / 2, 10, 10);
         graphics.fillRect(width - 13, top + row * rowHeight + (rowHeight - 10) / 2, 10, 10);
         graphics.setClip(51, top + (rowHeight - 10) / 2 + row * rowHeight, 10, 10);
         // The icons are 10x10 cells of frameImage. The clip shows x 192-201 for the left button
         // and x 202-211 for the right, both from y 22.
         graphics.drawImage(frameImage, -141, top + (rowHeight - 10) / 2 + row * rowHeight - 22, 0);
         graphics.setClip(width - 13, top + (rowHeight - 10) / 2 + row * rowHeight, 10, 10);
         graphics.drawImage(frameImage, width - 13 - 202, top + (rowHeight - 10) / 2 + row * rowHeight - 22, 0);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         graphics.setColor(0, 255, 255);
         if (row == 0) {
            // Row 0 uses value/maxValue and later rows use values[row-1]/maxValues[row-1]. The
            // fill is (v + 1)/(max + 1) of the track, and empty for v = 0 unless max is 0. A 96 px
            // track with max 9 and v 4 fills 48 px, and v 9 fills it all. maxValue must not be -1.
            graphics.fillRect(64, top + 1, (width - 80) * (value == 0 && maxValue != 0 ? 0 : value + 1) / (maxValue + 1),
                  rowHeight - 2);
         } else {
            graphics.fillRect(64, top + 1 + row * rowHeight,
                  (width - 80) * (values[row - 1] == 0 && maxValues[row - 1] != 0 ? 0 : values[row - 1] + 1)
                        / (maxValues[row - 1] + 1),
                  rowHeight - 2);
         }
         graphics.setColor(255, 255, 0);
         graphics.drawRect(64, top + row * rowHeight, width - 80, rowHeight - 1);
         graphics.setColor(255, 255, 255);
         if (row == 0) {
            // The value text is centred in the span from x 48 to the right edge, over the bar.
            graphics.drawString(valueText, 48 + (width - 48 - graphics.getFont().stringWidth(valueText)) / 2, top + 1, 0);
         } else {
            graphics.drawString(formatNumber(values[row - 1]),
                  48 + (width - 48 - graphics.getFont().stringWidth(formatNumber(values[row - 1]))) / 2,
                  top + 1 + row * rowHeight, 0);
         }
      }
      // Only a positive row count marks a selected row, counted from 0.
      if (rows > 0) {
         graphics.setColor(255, 0, 0);
         graphics.drawRect(0, top + selectedRow * rowHeight - 1, width, rowHeight + 2);
      }
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
   }

   // Framed window centred on screen: a yes/no prompt, a list of items, or a titled text page
   // (in text mode "selected" is the number of lines before the wrapped paragraph).
   private void drawDialogFrame(Graphics graphics, int width, int height, int itemCount, int selected, String[] texts, boolean confirm) {
      graphics.setFont(font);
      graphics.setColor(0, 0, 0);
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.translate((screenWidth - width) / 2, (screenHeight - height) / 2);
      graphics.setClip(0, 0, width, height);
      // The <= bounds add one more tile so a size not divisible by 16 is fully covered; the clip
      // trims the excess.
      for (int tileX = 0; tileX <= width / 16; tileX++) {
         for (int tileY = 0; tileY <= height / 16; tileY++) {
            graphics.drawImage(imgPanel, tileX * 16, tileY * 16, 0);
         }
      }
      if (confirm) {
         // Confirm mode paints over the tiles with the black set above.
         graphics.fillRect(0, 0, width, height);
         String question;
         if (texts != null && texts[0] != null) {
            question = texts[0];
         } else {
            question = "\u786e\u5b9a\u6b64\u64cd\u4f5c\uff1f";
         }
         graphics.setColor(255, 255, 255);
         graphics.drawString(question, (width - graphics.getFont().stringWidth(question)) / 2, 10, 0);
         if (confirmYes) {
            graphics.setColor(0, 255, 255);
         } else {
            graphics.setColor(0, 200, 200);
         }
         // Both labels sit in 3-character slots separated by three equal gaps and are centred by
         // half a character. Width 176 and charWidth 12 give a gap of 29, the left label at 43 and
         // the right at 109. The left label is lit while confirmYes.
         graphics.drawString("\u786e\u5b9a", 8 + (width - 16 - 6 * charWidth) / 3 + charWidth / 2, height - 12 - lineHeight, 0);
         if (!confirmYes) {
            graphics.setColor(0, 255, 255);
         } else {
            graphics.setColor(0, 200, 200);
         }
         graphics.drawString("\u53d6\u6d88", width - 8 - (width - 16 - 6 * charWidth) / 3 - charWidth * 5 / 2,
               height - 12 - lineHeight, 0);
      } else if (itemCount != 0) {
         int itemHeight = (height - 16) / itemCount;
         if (itemCount < 9) {
            for (int item = 0; item < itemCount; item++) {
               if (item == selected) {
                  graphics.setColor(0, 255, 255);
               } else {
                  graphics.setColor(0, 200, 200);
               }
               graphics.drawString(texts[item], (width - graphics.getFont().stringWidth(texts[item])) / 2,
                     item * itemHeight + (itemHeight - lineHeight) / 2 + 8, 0);
            }
         } else {
            // two columns
            int rowHeight = (height - 16) / (itemCount / 2 + 1);
            for (int item = 0; item < itemCount; item++) {
               if (item == selected) {
                  graphics.setColor(0, 255, 255);
               } else {
                  graphics.setColor(0, 200, 200);
               }
               // Two-column layout: item 0 sits alone on row 0 of the left column, because (item -
               // 1) is -1 and Java division and remainder truncate towards zero. Items 1 to n/2
               // fill the left column from row 1 and the rest go to the right. With 9 items: 1-4
               // left, 5-8 right, rows 1-4.
               graphics.drawString(texts[item],
                     ((width - 16) / 2 - graphics.getFont().stringWidth(texts[item])) / 2
                     + (item - 1) / (itemCount / 2) * (width - 16) / 2 + 8,
                     ((item - 1) % (itemCount / 2) + 1) * rowHeight + (rowHeight - lineHeight) / 2 + 8, 0);
            }
         }
      } else if (texts != null) {
         // The title is edged in black on both sides and drawn in blue (0x0000FF).
         drawOutlinedText(graphics, 0, 0, 255, texts[0], (width - measureText(graphics, texts[0])) / 2, 8, 0);
         int charsPerLine = (width - 16) / charWidth;
         graphics.setColor(0, 255, 255);
         // texts[1] to texts[selected - 1] are centred lines under the title. texts[selected], if
         // present, is wrapped at (width - 16) / charWidth characters from x 8.
         if (selected > 1) {
            for (int line = 0; line < selected - 1; line++) {
               graphics.drawString(texts[line + 1], (width - measureText(graphics, texts[line + 1])) / 2,
                     (2 + line * 2) * (lineHeight + 2) / 2 + 10, 0);
            }
         }
         if (texts.length > selected && texts[selected] != null) {
            for (int line = 0; line < texts[selected].length() / charsPerLine + 1; line++) {
               if (line == texts[selected].length() / charsPerLine) {
                  graphics.drawString(texts[selected].substring(line * charsPerLine), 8, (line + selected) * lineHeight + 13, 0);
               } else {
                  graphics.drawString(texts[selected].substring(line * charsPerLine, line * charsPerLine + charsPerLine), 8,
                        (line + selected) * lineHeight + 13, 0);
               }
            }
         }
      }
      // The top-left 16x16 of frameImage holds four 8x8 edge pieces: top at (0,0), bottom at
      // (0,8), left at (8,0) and right at (8,8). Each draw offsets the image so the clipped cell
      // shows that piece.
      for (int tile = 1; tile < width / 8; tile++) {
         graphics.setClip(tile * 8, 0, 8, 8);
         graphics.drawImage(frameImage, tile * 8, 0, 0);
         graphics.setClip(tile * 8, height - 8, 8, 8);
         graphics.drawImage(frameImage, tile * 8, height - 8 - 8, 0);
      }
      for (int tile = 1; tile < height / 8; tile++) {
         graphics.setClip(0, tile * 8, 8, 8);
         graphics.drawImage(frameImage, -8, tile * 8, 0);
         graphics.setClip(width - 8, tile * 8, 8, 8);
         graphics.drawImage(frameImage, width - 8 - 8, tile * 8 - 8, 0);
      }
      // Corners are drawn after the edges so they cover the edge ends. Their 16x16 sources are
      // (0,16) top-left, (16,0) bottom-left, (32,0) top-right and (16,16) bottom-right.
      graphics.setClip(0, 0, 16, 16);
      graphics.drawImage(frameImage, 0, -16, 0);
      graphics.setClip(0, height - 16, 16, 16);
      graphics.drawImage(frameImage, -16, height - 16, 0);
      graphics.setClip(width - 16, 0, 16, 16);
      graphics.drawImage(frameImage, width - 16 - 32, 0, 0);
      graphics.setClip(width - 16, height - 16, 16, 16);
      graphics.drawImage(frameImage, width - 16 - 16, height - 16 - 16, 0);
      // This leaves the origin at the screen corner and the clip at the full screen.
      // drawSliderDialog relies on this and translates again after calling here.
      graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   // A negative shadow or highlight colour leaves that edge out.
   private void drawOutlinedText(Graphics graphics, int shadowColor, int highlightColor, int color, String text, int x, int y,
         int anchor) {
      // The shadow goes up-left and the highlight down-right; the main text is drawn last so it
      // stays on top.
      if (shadowColor >= 0) {
         graphics.setColor(shadowColor);
         graphics.drawString(text, x - 1, y, anchor);
         graphics.drawString(text, x, y - 1, anchor);
         graphics.drawString(text, x - 1, y - 1, anchor);
      }
      if (highlightColor >= 0) {
         graphics.setColor(highlightColor);
         graphics.drawString(text, x + 1, y, anchor);
         graphics.drawString(text, x, y + 1, anchor);
         graphics.drawString(text, x + 1, y + 1, anchor);
      }
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   private int measureText(Graphics graphics, String text) {
      return graphics.getFont().stringWidth(text);
   }

   public int random(int bound) {
      // bound must be non-zero, because % by zero throws ArithmeticException.
      return Math.abs(random.nextInt()) % bound;
   }

   // The tavern's price for a free general, from his three statLevels.
   private int hirePrice(Roamer hero) {
      return (hero.statLevels[0] + hero.statLevels[1] + hero.statLevels[2] - 150) * 10 + 200;
   }

   // Amounts of ten thousand and more are shown in units of \u4e07 with two decimals.
   private String formatNumber(int amount) {
      if (amount >= 10000) {
         return amount / 10000 + (amount % 10000 / 100 == 0 ? "\u4e07"
               : "." + amount % 10000 / 100 + "\u4e07");
      }
      return String.valueOf(amount);
   }

   // Closes every menu at the given level and above.
   private void closeMenusFrom(int depth) {
      // Lower depths close more. 4 closes only questions, overlays and the amount, 0 closes everything,
      // and anything above 4 closes nothing.
      if (depth <= 4) {
         questionOpen = false;
         buildingInfoOpen = false;
         selectingCity = false;
         sliderAmount = 0;
         leavingCity = false;
         marchingOut = false;
      }
      if (depth <= 3) {
         treasurySlot = 0;
         itemDialogOpen = false;
      }
      if (depth <= 2) {
         itemIndex = 0;
         optionPageOpen = false;
      }
      if (depth <= 1) {
         actionMenuOpen = false;
         subIndex = 0;
      }
      if (depth == 0) {
         menuIndex = 0;
         mapMenuOpen = false;
      }
   }

   // Rebuilds the image with every palette colour pulled towards grey 200; level 8 gives full grey.
   public void fadeBuildingImage(int level, int group, int index) {
      buildingImages[group][index] = null;
      int distance;
      if (level > 8) {
         distance = level - 8;
      } else {
         distance = 8 - level;
      }
      for (int entry = 0; entry < buildingPaletteImages[group][index].getPaletteSize(); entry++) {
         // Each channel becomes 200 - distance * (200 - c) / 8, and the shift floors. Red 40 at
         // distance 4 gives 200 - 80 = 120. Distance 0 gives 200 and distance 8 the original
         // colour. Only levels 0 to 16 keep a channel inside 0-255 before the mask.
         int color = (200 - (distance * (200 - (buildingPalettes[group][index][entry] >> 16 & 0xff)) >> 3) & 0xff) << 16
               | (200 - (distance * (200 - (buildingPalettes[group][index][entry] >> 8 & 0xff)) >> 3) & 0xff) << 8
               | 200 - (distance * (200 - (buildingPalettes[group][index][entry] & 0xff)) >> 3) & 0xff;
         buildingPaletteImages[group][index].setPaletteEntry(entry, color);
      }
      // The image is built while the tinted colours are set; reset is called only afterwards.
      buildingImages[group][index] = buildingPaletteImages[group][index].getImage();
      buildingPaletteImages[group][index].invalidateImage();
   }

   // Reads the 16-column battle map: one character per tile, a newline starts the next row.
   private void readMap() {
      loading = true;
      int column = 0;
      int row = 0;
      try {
         // Unlisted bytes, a carriage return among them, are skipped without advancing the column.
         // The grid matches the 256-entry battleTerrain at 16 x 16: a longer row spills into the next,
         // and more than 16 rows overflow.
         while (true) {
            int read;
            if ((read = inputStream.read()) == -1) {
               inputStream.close();
               break;
            }
            switch (read) {
               // Cases are ASCII codes: 10 is the newline, 48-57 the digits, and the rest
               // lower-case letters.
               case 10:
                  column = 0;
                  row++;
                  continue;
               case 48:
                  battleTerrain[row * 16 + column] = 0;
                  column++;
                  continue;
               case 49:
                  battleTerrain[row * 16 + column] = 10;
                  column++;
                  continue;
               case 50:
                  battleTerrain[row * 16 + column] = 20;
                  column++;
                  continue;
               case 51:
                  battleTerrain[row * 16 + column] = 33;
                  column++;
                  continue;
               case 52:
                  battleTerrain[row * 16 + column] = 43;
                  column++;
                  continue;
               case 53:
                  battleTerrain[row * 16 + column] = 53;
                  column++;
                  continue;
               case 55:
                  battleTerrain[row * 16 + column] = 11;
                  column++;
                  continue;
               case 56:
                  battleTerrain[row * 16 + column] = 21;
                  column++;
                  continue;
               case 57:
                  battleTerrain[row * 16 + column] = 31;
                  column++;
                  continue;
               case 100:
                  battleTerrain[row * 16 + column] = 22;
                  column++;
                  continue;
               case 109:
                  // takes its terrain from the tile above
                  battleTerrain[row * 16 + column] = 3 + battleTerrain[(row - 1) * 16 + column] / 10 % 3 * 10;
                  column++;
                  continue;
               case 116:
                  battleTerrain[row * 16 + column] = 1;
                  column++;
                  continue;
               case 117:
                  battleTerrain[row * 16 + column] = 2;
                  column++;
                  continue;
               case 119:
                  battleTerrain[row * 16 + column] = 12;
                  column++;
                  continue;
               default:
                  continue;
            }
         }
      } catch (IOException e) {}
      inputStream = null;
   }

   // The last two digits of the code select the player's side, the digits above them the enemy's.
   private void startBattle(int battleCode) {
      // busy stays true while the battle is built and is cleared just before refresh.
      busy = true;
      message = null;
      battleId = -1;
      for (int i = 0; i < 4; i++) {
         joinAttackSides[i] = false;
      }
      joinTarget = -1;
      freeTiles = null;
      freeTiles = new boolean[256];
      for (int i = 0; i < 256; i++) {
         freeTiles[i] = true;
      }
      unitFell = false;
      // battleTerrain must be a fresh 16 x 16 grid before readMap writes into it.
      battleTerrain = null;
      battleTerrain = new int[256];
      // The map is one of /battle0.txt to /battle4.txt. getResourceAsStream returns null for a
      // missing file, and readMap would then throw.
      inputStream = getClass()
            .getResourceAsStream("/battle" + random(5) + ".txt");
      readMap();
      loadScene(2);
      battleId = battleCode;
      // Player side: 20 or more picks cities[n - 20], otherwise generals[n]. Code 2103 gives
      // player generals[3] against enemy cities[1].
      if (battleCode % 100 > 19) {
         playerForces = cities[battleCode % 100 - 20].garrison;
         for (int i = 0; i < 3; i++) {
            if (cities[battleCode % 100 - 20].stationedGeneral >= 0) {
               playerStats[i] = generals[cities[battleCode % 100 - 20].stationedGeneral].statLevels[i]
                     + generals[cities[battleCode % 100 - 20].stationedGeneral].treasureBonus[i];
            } else {
               // Without a general, each base stat is (4 - difficulty) * 20, for example 60 at
               // difficulty 1.
               playerStats[i] = (4 - difficulty) * 20;
            }
         }
         for (int i = 0; i < 4; i++) {
            if (cities[battleCode % 100 - 20].stationedGeneral >= 0) {
               // statBonus[i - i / 2] maps abilities 0-3 onto bonuses 0, 1, 1 and 2.
               playerStats[i + 3] = generals[cities[battleCode % 100 - 20].stationedGeneral].stratagemLevels[i]
                     + generals[cities[battleCode % 100 - 20].stationedGeneral].treasureBonus[i - i / 2];
            } else {
               playerStats[i + 3] = 0;
            }
         }
         if (cities[battleCode % 100 - 20].stationedGeneral >= 0) {
            playerStats[7] = generals[cities[battleCode % 100 - 20].stationedGeneral].treasureBonus[3] + 1;
            playerStats[10] = cities[battleCode % 100 - 20].stationedGeneral;
         } else {
            playerStats[7] = 1;
            playerStats[10] = -1;
         }
         playerStats[9] = 45000;
         playerStats[8] = gold;
      } else {
         playerForces = generals[battleCode % 100].troops;
         for (int i = 0; i < 3; i++) {
            playerStats[i] = generals[battleCode % 100].statLevels[i] + generals[battleCode % 100].treasureBonus[i];
         }
         for (int i = 0; i < 4; i++) {
            playerStats[i + 3] = generals[battleCode % 100].stratagemLevels[i] + generals[battleCode % 100].treasureBonus[i - i / 2];
         }
         playerStats[7] = generals[battleCode % 100].treasureBonus[3] + 1;
         playerStats[8] = generals[battleCode % 100].carriedGold;
         playerStats[9] = 45000;
         playerStats[10] = battleCode % 100;
      }
      // Entries 11 to 15 are 5 plus the troop bonus, so playerStats needs at least 16 slots.
      // enemyStats uses 7 to 11 for the same values.
      for (int i = 0; i < 5; i++) {
         playerStats[11 + i] = 5 + researchLevels[i];
      }
      // Enemy side: above 1000 is a generic force, below 15 a general, otherwise cities[n -
      // 20]. The same code drives the soldier counts below.
      if (battleCode / 100 > 1000) {
         for (int i = 0; i < 3; i++) {
            // Generic enemies get (difficulty + 2) * 20, for example 60 at difficulty 1.
            enemyStats[i] = (difficulty + 2) * 20;
         }
         for (int i = 3; i < 7; i++) {
            enemyStats[i] = 0;
         }
         for (int i = 0; i < 5; i++) {
            enemyStats[i + 7] = 5;
         }
      } else if (battleCode / 100 < 15) {
         for (int i = 0; i < 3; i++) {
            enemyStats[i] = generals[battleCode / 100].statLevels[i];
         }
         for (int i = 0; i < 4; i++) {
            enemyStats[i + 3] = generals[battleCode / 100].stratagemLevels[i];
         }
         for (int i = 0; i < 5; i++) {
            enemyStats[i + 7] = 5 + cities[generals[battleCode / 100].faction].researchLevels[i];
         }
      } else if (cities[battleCode / 100 - 20].stationedGeneral >= 0) {
         for (int i = 0; i < 3; i++) {
            enemyStats[i] = generals[cities[battleCode / 100 - 20].stationedGeneral].statLevels[i];
         }
         for (int i = 0; i < 4; i++) {
            enemyStats[i + 3] = generals[cities[battleCode / 100 - 20].stationedGeneral].stratagemLevels[i];
         }
         for (int i = 0; i < 5; i++) {
            if (cities[battleCode / 100 - 20].faction > 0) {
               enemyStats[i + 7] = 5 + cities[cities[battleCode / 100 - 20].faction].researchLevels[i];
            } else {
               enemyStats[i + 7] = 5;
            }
         }
      } else {
         for (int i = 0; i < 3; i++) {
            enemyStats[i] = (difficulty + 1) * 20;
         }
         for (int i = 3; i < 7; i++) {
            enemyStats[i] = 0;
         }
         for (int i = 0; i < 5; i++) {
            if (cities[battleCode / 100 - 20].faction > 0) {
               enemyStats[i + 7] = 5 + cities[cities[battleCode / 100 - 20].faction].researchLevels[i];
            } else {
               enemyStats[i + 7] = 5;
            }
         }
      }
      for (int i = 0; i < 5; i++) {
         if (battleCode % 100 > 19 && cities[battleCode % 100 - 20].stationedGeneral >= 0) {
            playerForces[i] += generals[cities[battleCode % 100 - 20].stationedGeneral].troops[i];
         }
         if (playerForces[i] != 0) {
            playerUnits[i].inPlay = true;
            playerUnits[i].dead = false;
            playerUnits[i].hp = playerForces[i] * 100;
            playerUnits[i].type = i;
            playerUnits[i].setup();
            // random(2) gives 0 or 1, and 0 becomes -1, so facing is 1 or -1.
            playerUnits[i].facing = random(2);
            if (playerUnits[i].facing == 0) {
               playerUnits[i].facing = -1;
            }
            // activeUnit ends on the highest-index player unit that has troops.
            activeUnit = i;
            targetCol = 0;
            targetRow = 0;
            offsetX = playerUnits[i].posX - screenWidth / 32 * 16 > 0 ? playerUnits[i].posX - screenWidth / 32 * 16 : 0;
            offsetY = playerUnits[i].posY - screenHeight / 32 * 16 > 0 ? playerUnits[i].posY - screenHeight / 32 * 16 : 0;
         } else {
            playerUnits[i].hp = 0;
            playerUnits[i].inPlay = false;
         }
         if (battleCode / 100 > 1000) {
            // Forces are in hundreds. n above 1000 gives (n - 1000 - 4 + 0..9) * 100 per unit, so
            // 1005 yields 100 to 1000 soldiers.
            enemyUnits[i].hp = (battleCode / 100 - 1000 + random(10) - 4) * 100;
         } else if (battleCode / 100 >= 20 && cities[battleCode / 100 - 20].stationedGeneral >= 0) {
            enemyUnits[i].hp = (cities[battleCode / 100 - 20].garrison[i]
                  + generals[cities[battleCode / 100 - 20].stationedGeneral].troops[i]) * 100;
         } else if (battleCode / 100 >= 20) {
            enemyUnits[i].hp = cities[battleCode / 100 - 20].garrison[i] * 100;
         } else {
            enemyUnits[i].hp = generals[battleCode / 100].troops[i] * 100;
         }
         enemyUnits[i].type = i;
         enemyUnits[i].startSlot = i + 5;
         enemyUnits[i].setup();
         enemyUnits[i].facing = random(2);
         if (enemyUnits[i].facing == 0) {
            enemyUnits[i].facing = -1;
         }
         if (enemyUnits[i].hp > 0) {
            enemyUnits[i].inPlay = true;
            enemyUnits[i].dead = false;
         } else {
            enemyUnits[i].inPlay = false;
         }
         playerCasualties[i] = playerUnits[i].hp / 100;
         enemyCasualties[i] = enemyUnits[i].hp / 100;
      }
      stratagemReadyTimer = -1;
      selectedStratagem = -1;
      actingEnemy = -1;
      introPanTimer = 149;
      offsetX = 0;
      offsetY = 10;
      busy = false;
      checkBattleEnd();
   }

    /**
     * Paints the whole frame: ground and objects, cities, generals, bottom bar, status text, then
     * at most one dialog per overlay group. drawing stays true only while this runs.
     */
    private void paintMap(Graphics g) {
        int i, k, b, t, h;
        drawing = true;
        // Six rows beyond the bottom edge are scanned because objects are drawn up to 40 px above
        // their row and would pop in late otherwise. One column to the left and two to the right
        // cover the 16 px row stagger.
        for (h = cameraY / 8; h < (cameraY + screenHeight) / 8 + 6; h++) {
            for (k = cameraX / 32 - 1; k < (cameraX + screenWidth) / 32 + 2; k++) {
                // Bounds follow the mapGrid size of 33 columns by 129 rows; cells off the map are
                // skipped.
                if (k < 33 && h < 129 && k >= 0 && h >= 0) {
                    // Each cell packs a ground tile and an object: the ones digit picks a 32x16
                    // tile in a six-wide sheet, and the tens digit picks the object. For example
                    // 27 gives tile 7, sheet offset (32, 16), and object 2.
                    t = mapGrid[k][h] % 10;
                    // Odd rows sit 16 px right of even rows, so 8 px rows interlock into a diamond
                    // grid. The clip limits the blit to one cell of the sheet.
                    g.setClip(k * 32 - cameraX + 16 * (h % 2 - 1), h * 8 - 8 - cameraY, 32, 16);
                    g.drawImage(background, k * 32 - cameraX + 16 * (h % 2 - 1) - t % 6 * 32, h * 8 - 8 - t / 6 * 16 - cameraY, 0);
                    b = mapGrid[k][h] / 10;
                    if (b > 0 && b < 6) {
                        if (b == 1) {
                            g.setClip(k * 32 - cameraX + 16 * (h % 2 - 1), h * 8 - 24 - cameraY, 32, 32);
                            g.drawImage(background, k * 32 - cameraX + 16 * (h % 2 - 1) - 32, h * 8 - 40 - cameraY, 0);
                        } else if (b == 2) {
                            g.setClip(k * 32 - cameraX + 16 * (h % 2 - 1) - 8, h * 8 - 8 - cameraY - 32, 48, 48);
                            g.drawImage(background, k * 32 - cameraX + 16 * (h % 2 - 1) - 200, h * 8 - 8 - cameraY - 32, 0);
                        } else if (b == 3) {
                            g.setClip(k * 32 - cameraX + 16 * (h % 2 - 1), h * 8 - 8 - cameraY, 32, 16);
                            g.drawImage(background, k * 32 - cameraX + 16 * (h % 2 - 1), h * 8 - 40 - cameraY, 0);
                        } else if (b == 4) {
                            g.setClip(k * 32 - cameraX + 16 * (h % 2 - 1), h * 8 - 24 - cameraY, 32, 32);
                            g.drawImage(background, k * 32 - cameraX + 16 * (h % 2 - 1) - 64, h * 8 - 40 - cameraY, 0);
                        } else if (b == 5) {
                            g.setClip(k * 32 - cameraX + 16 * (h % 2 - 1), h * 8 - 24 - cameraY, 32, 32);
                            g.drawImage(background, k * 32 - cameraX + 16 * (h % 2 - 1) - 96, h * 8 - 40 - cameraY, 0);
                        } else if (b == 6) {
                            g.setClip(k * 32 - cameraX + 16 * (h % 2 - 1), h * 8 - 24 - cameraY, 32, 32);
                            g.drawImage(background, k * 32 - cameraX + 16 * (h % 2 - 1) - 240, h * 8 - 24 - cameraY, 0);
                        }
                    }
                }
            }
        }
        for (i = 0; i < 12; i++) {
            // Every city position is taken from cities[0].cityPositions, packed as x * 1000 + y. For
            // example 1234567 is x 1234, y 567, so y must stay below 1000.
            g.setClip(cities[0].cityPositions[i] / 1000 - cameraX, cities[0].cityPositions[i] % 1000 - cameraY, 64, 32);
            g.drawImage(background, cities[0].cityPositions[i] / 1000 - cameraX - 128, cities[0].cityPositions[i] % 1000 - cameraY - 16, 0);
            // Faction below 0 is an empty city and has no flag. Faction 0 is the player's city and
            // uses the flag at sheet x 240. Any higher faction is an enemy city and uses x 272.
            if (cities[i].faction >= 0) {
                if (cities[i].faction == 0) {
                    k = 240;
                    h = 32;
                } else {
                    k = 272;
                    h = 0;
                }
                g.setClip(cities[0].cityPositions[i] / 1000 - cameraX + 26, cities[0].cityPositions[i] % 1000 - cameraY - 13, 16, 16);
                // frame % 2 alternates between two flag frames 16 px apart in the sheet.
                g.drawImage(background, cities[0].cityPositions[i] / 1000 - cameraX + 26 - k - frame % 2 * 16, cities[0].cityPositions[i] % 1000 - cameraY - 13 - h, 0);
                g.setClip(cities[0].cityPositions[i] / 1000 - cameraX + 56, cities[0].cityPositions[i] % 1000 - cameraY, 16, 16);
                g.drawImage(background, cities[0].cityPositions[i] / 1000 - cameraX + 56 - k - frame % 2 * 16, cities[0].cityPositions[i] % 1000 - cameraY - h, 0);
            }
        }
        // Generals are painted in heroOrder order, so a later entry overlaps an earlier one. Own
        // stationed generals are hidden, while enemy generals show even when stationed.
        for (i = 0; i < 15; i++) {
            if (generals[heroOrder[i]].deployed && (!generals[heroOrder[i]].stationed || generals[heroOrder[i]].faction > 0)) {
                g.setClip(generals[heroOrder[i]].mapX - cameraX, generals[heroOrder[i]].mapY - cameraY - 22, 34, 34);
                // Facing 0 or below is a standing frame from column 0, on row |facing| - 1 with
                // facing 0 clamped to row 0. Positive facing walks through pose % 4 columns on row
                // facing - 1. Frames are 34x34.
                if (generals[heroOrder[i]].direction <= 0) {
                    k = Math.abs(generals[heroOrder[i]].direction) - 1;
                    if (k == -1) {
                        k++;
                    }
                    g.drawImage(sceneSprites, generals[heroOrder[i]].mapX - cameraX, generals[heroOrder[i]].mapY - cameraY - 22 - k * 34, 0);
                } else {
                    g.drawImage(sceneSprites, generals[heroOrder[i]].mapX - cameraX - generals[heroOrder[i]].frame % 4 * 34,
                            generals[heroOrder[i]].mapY - cameraY - 22 - (generals[heroOrder[i]].direction - 1) * 34, 0);
                }
                // flagOffsets is indexed [|facing| % 4][pose][x or y], so pose must stay within
                // 0..3. The 16x16 clip holds the faction flag carried over the sprite.
                g.setClip(generals[heroOrder[i]].mapX - cameraX - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0],
                        generals[heroOrder[i]].mapY - cameraY - 22 - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][1], 16, 16);
                if (Math.abs(generals[heroOrder[i]].direction) == 2 || Math.abs(generals[heroOrder[i]].direction) == 3) {
                    if (generals[heroOrder[i]].faction == 0) {
                        g.drawImage(background, generals[heroOrder[i]].mapX - cameraX - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0] - 240 - frame % 2 * 16,
                                generals[heroOrder[i]].mapY - cameraY - 54 - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][1], 0);
                    } else {
                        g.drawImage(background, generals[heroOrder[i]].mapX - cameraX - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0] - 272 - frame % 2 * 16,
                                generals[heroOrder[i]].mapY - cameraY - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][1] - 22, 0);
                    }
                } else {
                    if (generals[heroOrder[i]].faction == 0) {
                        g.drawImage(background, generals[heroOrder[i]].mapX - cameraX - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0] - 272 - frame % 2 * 16,
                                generals[heroOrder[i]].mapY - cameraY - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][1] - 54, 0);
                    } else {
                        g.drawImage(background, generals[heroOrder[i]].mapX - cameraX - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0] - 272 - frame % 2 * 16,
                                generals[heroOrder[i]].mapY - cameraY - flagOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][1] - 38, 0);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // Only the general being moved gets a cyan name and enemies an orange one; other
                // own generals stay unlabelled. The name is centred over the 34 px sprite.
                if (heroOrder[i] == currentHero) {
                    drawOutlinedText(g, 0, 0, 0xffff, heroNames[heroOrder[i]], (34 - measureText(g, heroNames[heroOrder[i]])) / 2 + generals[heroOrder[i]].mapX - cameraX,
                            generals[heroOrder[i]].mapY - cameraY - 24 - lineHeight, 0);
                } else if (generals[heroOrder[i]].faction > 0) {
                    drawOutlinedText(g, 0, 0, 0xffb400, heroNames[heroOrder[i]], (34 - measureText(g, heroNames[heroOrder[i]])) / 2 + generals[heroOrder[i]].mapX - cameraX,
                            generals[heroOrder[i]].mapY - cameraY - 24 - lineHeight, 0);
                }
            }
        }
        drawStatusBar(g);
        // A non-negative currentHero means a general is being moved, so his carried gold replaces
        // the treasury.
        if (currentHero >= 0) {
            // Action points are kept in hundredths; 350 shows as 3.
            drawOutlinedText(g, 0, 0, 0xffff00, "行动力" + generals[currentHero].actionPower / 100, screenWidth - 2, 2, 24);
            drawOutlinedText(g, 0, 0, 0xffff00, "携带金" + formatNumber(generals[currentHero].carriedGold), 2, 2, 0);
        } else {
            drawOutlinedText(g, 0, 0, 0xffff00, "国库金" + formatNumber(gold), 2, 2, 0);
        }
        // With the menu open, only the first set flag among slotListOpen, infoOpen, cityDetailOpen,
        // cityOverviewOpen and questionOpen is drawn; otherwise the main menu is drawn.
        if (mapMenuOpen) {
            if (slotListOpen) {
                drawSaveSlots(g);
            } else if (infoOpen) {
                if (!optionPageOpen) {
                    if (actionMenuOpen) {
                        if (menuIndex == 0) {
                            String[] infoLines = new String[8];
                            infoLines[0] = "经验值:" + generals[currentHero].exp;
                            for (i = 0; i < 3; i++) {
                                // attributeNames 0..2 name the stat limits, 3..5 the stats and
                                // 6..9 the tactics.
                                infoLines[i + 1] = attributeNames[i + 3] + generals[currentHero].statLevels[i] + "(+" + generals[currentHero].treasureBonus[i] + ") ";
                            }
                            for (i = 0; i < 4; i++) {
                                // Tactic bonuses map 0, 1, 2, 3 onto treasureBonus 0, 1, 1, 2, the
                                // same mapping used on the upgrade screen below.
                                infoLines[i + 4] = attributeNames[i + 6] + generals[currentHero].stratagemLevels[i] + "(+" + generals[currentHero].treasureBonus[i > 1 ? i - 1 : i] + ") ";
                            }
                            // Row 0 holds experience, so the highlighted line is subIndex + 1.
                            drawDialogFrame(g, charWidth * 10 + 16, (lineHeight + 2) * 8, 8, subIndex + 1, infoLines, false);
                        } else {
                            String itemLines[] = new String[3];
                            for (i = 0; i < 3; i++) {
                                // A treasures entry below 0 is an empty place.
                                itemLines[i] = generals[currentHero].treasures[i] >= 0 ? treasureNames[generals[currentHero].treasures[i]] : "无";
                            }
                            drawDialogFrame(g, charWidth * 6 + 16, (lineHeight + 6) * 3, 3, subIndex, itemLines, false);
                        }
                    } else {
                        drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 7 + 16, 0, 0, null, false);
                        drawOutlinedText(g, 0, 0, 255, heroNames[currentHero], (screenWidth - measureText(g, heroNames[currentHero])) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + 1, 0);
                        g.setColor(0xffffff);
                        for (i = 0; i < 5; i++) {
                            g.drawString(soldierNames[i] + "  " + generals[currentHero].troops[i], (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                        }
                        if (menuIndex == 0) {
                            g.setColor(0, 0xff, 0xff);
                        } else {
                            g.setColor(0, 200, 200);
                        }
                        g.drawString("升级", (screenWidth - 7 * charWidth) / 2, (screenHeight + (lineHeight + 2) * 5) / 2 + 1, 0);
                        if (menuIndex == 1) {
                            g.setColor(0, 0xff, 0xff);
                        } else {
                            g.setColor(0, 200, 200);
                        }
                        g.drawString("宝物", (screenWidth - 2 * charWidth) / 2, (screenHeight + (lineHeight + 2) * 5) / 2 + 1, 0);
                        if (menuIndex == 2) {
                            g.setColor(0, 0xff, 0xff);
                        } else {
                            g.setColor(0, 200, 200);
                        }
                        g.drawString("确定", (screenWidth + 3 * charWidth) / 2, (screenHeight + (lineHeight + 2) * 5) / 2 + 1, 0);
                    }
                } else if (menuIndex != 0) {
                    drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 6 + 16, 0, 0, null, false);
                    drawOutlinedText(g, 0, 0, 255, treasureNames[generals[currentHero].treasures[subIndex]], (screenWidth - measureText(g, treasureNames[generals[currentHero].treasures[subIndex]])) / 2, (screenHeight - (lineHeight + 2) * 5) / 2 - 1, 0);
                    g.setColor(0xffffff);
                    for (i = 0; i < 3; i++) {
                        // attributeBonuses is indexed [stat][treasure id]. The three lines are
                        // spaced one line height apart around the centre.
                        g.drawString(attributeNames[i + 3] + "+" + attributeBonuses[i][generals[currentHero].treasures[subIndex]], (screenWidth - charWidth * 4) / 2, (screenHeight - (lineHeight + 2) * (3 - 2 * i)) / 2, 0);
                    }
                    // Treasure 9 gets an extra line about halved action-point cost.
                    if (generals[currentHero].treasures[subIndex] == 9) {
                        g.drawString("行动力耗费减半", (screenWidth - charWidth * 7) / 2, (screenHeight + (lineHeight + 2) * 3) / 2, 0);
                    }
                } else {
                    String[] infoLines = new String[4];
                    infoLines[0] = "经验值:" + generals[currentHero].exp;
                    if (subIndex < 3) {
                        infoLines[1] = attributeNames[subIndex + 3] + ":" + generals[currentHero].statLevels[subIndex] + "(+" + generals[currentHero].treasureBonus[subIndex] + ") ";
                        infoLines[2] = "上限:" + generals[currentHero].statCaps[subIndex] + "(" + attributeNames[subIndex] + ")";
                    } else {
                        // subIndex 3..6 selects tactics 0..3. Each tactic's cap is the stat
                        // whose bonus it shares, so 3..6 map to statLevels 0, 1, 1, 2.
                        infoLines[1] = attributeNames[subIndex + 3] + ":" + generals[currentHero].stratagemLevels[subIndex - 3] + "(+" + generals[currentHero].treasureBonus[subIndex > 4 ? subIndex - 4 : subIndex - 3] + ") ";
                        infoLines[2] = "上限:" + generals[currentHero].statLevels[subIndex > 4 ? subIndex - 4 : subIndex - 3] + "(" + attributeNames[subIndex > 4 ? subIndex - 1 : subIndex] + ")";
                    }
                    infoLines[3] = "升级";
                    // Row 3 is the upgrade entry and is always highlighted here.
                    drawDialogFrame(g, charWidth * 10 + 16, (lineHeight + 2) * 8, 4, 3, infoLines, false);
                }
            } else if (cityDetailOpen) {
                // Only the player's own city (faction 0) shows exact counts, reserves and
                // garrison. Other cities get a coarse description.
                if (cities[selectedCity].faction == 0) {
                    drawDialogFrame(g, 144, 144, 0, 0, null, false);
                    g.setClip((screenWidth - 128) / 2, (screenHeight - 128) / 2, 128, 128);
                    drawOutlinedText(g, 0, 0, 255, cityNames[difficulty][selectedCity] + "城", (screenWidth - measureText(g, cityNames[difficulty][selectedCity] + "城")) / 2, (screenHeight - 128) / 2 - 1, 0);
                    g.setColor(0xffffff);
                    g.drawString("所有金:" + gold, (screenWidth - 120) / 2, (screenHeight - 128) / 2 + lineHeight * 3 / 2, 0);
                    g.drawString("驻守武将:" + (cities[selectedCity].stationedGeneral < 0 ? "无" : heroNames[cities[selectedCity].stationedGeneral]), (screenWidth - 120) / 2, (screenHeight - 128) / 2 + lineHeight * 5 / 2 + 2, 0);
                    g.drawString("预备兵", (screenWidth - 120) / 2 + measureText(g, "新兵:"), (screenHeight - 128) / 2 + lineHeight * 7 / 2 + 4, 0);
                    g.drawString("守城兵", (screenWidth - 120) / 2 + measureText(g, "新兵:预备兵  "), (screenHeight - 128) / 2 + lineHeight * 7 / 2 + 4, 0);
                    for (i = 0; i < 5; i++) {
                        g.drawString(soldierNames[i] + ":  " + formatNumber(cities[selectedCity].reserves[i]), (screenWidth - 120) / 2, (screenHeight - 128) / 2 + lineHeight * 9 / 2 + 6 + (lineHeight + 2) * i, 0);
                        g.drawString(formatNumber(cities[selectedCity].garrison[i]), (screenWidth - 120) / 2 + measureText(g, "新兵:预备兵   "), (screenHeight - 128) / 2 + lineHeight * 9 / 2 + 6 + (lineHeight + 2) * i, 0);
                    }
                } else {
                    drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 7 + 16, 0, 0, null, false);
                    drawOutlinedText(g, 0, 0, 255, cityNames[difficulty][selectedCity] + "城", (screenWidth - measureText(g, cityNames[difficulty][selectedCity] + "城")) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + 1, 0);
                    for (i = 0; i < 5; i++) {
                        String desc;
                        // Thresholds 20, 50, 100 and 300 split counts into five words; 75, for
                        // example, falls in the third.
                        if (cities[selectedCity].garrison[i] < 20) {
                            desc = "很少";
                        } else if (cities[selectedCity].garrison[i] < 50) {
                            desc = "较少";
                        } else if (cities[selectedCity].garrison[i] < 100) {
                            desc = "较多";
                        } else if (cities[selectedCity].garrison[i] < 300) {
                            desc = "很多";
                        } else {
                            desc = "大量";
                        }
                        g.drawString(soldierNames[i] + ":" + desc, (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                    }
                }
            } else if (cityOverviewOpen) {
                // The overview map is 64 px square, and world positions are divided by 16, so it
                // spans 1024 world pixels each way.
                drawDialogFrame(g, charWidth * 10 + 16, lineHeight * 4 + 80, 0, 0, null, false);
                g.setColor(0, 0, 0);
                g.fillRect((screenWidth - 64) / 2, (screenHeight - lineHeight * 4 - 64) / 2, 64, 64);
                for (i = 0; i < 12; i++) {
                    if (cities[i].faction > 0) {
                        g.setColor(255, 0, 0);
                    } else if (cities[i].faction < 0) {
                        g.setColor(220, 220, 220);
                    } else {
                        g.setColor(0, 0, 255);
                    }
                    g.fillRect((screenWidth - 64) / 2 + cities[i].mapX / 16, (screenHeight - lineHeight * 4 - 64) / 2 + cities[i].mapY / 16, 4, 4);
                    // A cyan inset marks a player city that has a garrison general.
                    if (cities[i].faction == 0 && cities[i].stationedGeneral >= 0) {
                        g.setColor(0, 255, 255);
                        g.fillRect((screenWidth - 64) / 2 + cities[i].mapX / 16, (screenHeight - lineHeight * 4 - 64) / 2 + cities[i].mapY / 16 + 2, 2, 2);
                    }
                    if (i == selectedCity) {
                        g.setColor(255, 255, 255);
                        // drawRect covers width + 1 pixels, so a 5-wide rectangle starting 1 px
                        // early frames the 4 px dot.
                        g.drawRect((screenWidth - 64) / 2 + cities[i].mapX / 16 - 1, (screenHeight - lineHeight * 4 - 64) / 2 + cities[i].mapY / 16 - 1, 5, 5);
                    }
                }
                for (i = 0; i < 15; i++) {
                    // Same visibility rule as the map view. Enemies are red, the moving general
                    // yellow and other own generals cyan.
                    if (generals[i].deployed && (generals[i].faction != 0 || !generals[i].stationed)) {
                        if (generals[i].faction > 0) {
                            g.setColor(255, 0, 0);
                        } else if (i == currentHero) {
                            g.setColor(255, 255, 0);
                        } else {
                            g.setColor(0, 255, 255);
                        }
                        g.fillRect((screenWidth - 64) / 2 + generals[i].mapX / 16, (screenHeight - lineHeight * 4 - 64) / 2 + generals[i].mapY / 16, 2, 2);
                    }
                }
                if (cities[selectedCity].faction == 0) {
                    g.setColor(0, 255, 255);
                } else if (cities[selectedCity].faction < 0) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(255, 0, 180);
                }
                g.drawString(cityNames[difficulty][selectedCity] + "城", (screenWidth - measureText(g, cityNames[difficulty][selectedCity] + "城")) / 2, (screenHeight - lineHeight * 4 + 64) / 2, 0);
                // Legend swatches repeat the dot colours used above and must be changed together
                // with them.
                g.setColor(0, 0, 255);
                g.fillRect((screenWidth - charWidth * 10) / 2, (screenHeight - lineHeight + 64) / 2 - 2, 4, 4);
                g.setColor(255, 0, 0);
                g.fillRect((screenWidth - charWidth * 10) / 2, (screenHeight + lineHeight + 64) / 2 - 2, 4, 4);
                g.setColor(220, 220, 220);
                g.fillRect((screenWidth - charWidth * 10) / 2, (screenHeight + lineHeight * 3 + 64) / 2 - 2, 4, 4);
                g.setColor(255, 255, 0);
                g.fillRect((screenWidth + charWidth) / 2, (screenHeight - lineHeight + 64) / 2, 2, 2);
                g.setColor(0, 255, 255);
                g.fillRect((screenWidth + charWidth) / 2, (screenHeight + lineHeight + 64) / 2, 2, 2);
                g.setColor(255, 0, 0);
                g.fillRect((screenWidth + charWidth) / 2, (screenHeight + lineHeight * 3 + 64) / 2, 2, 2);
                g.setColor(255, 255, 255);
                g.drawString("我方城市", (screenWidth - charWidth * 8) / 2, (screenHeight - lineHeight * 2 + 64) / 2, 0);
                g.drawString("敌方城市", (screenWidth - charWidth * 8) / 2, (screenHeight + 64) / 2, 0);
                g.drawString("空城", (screenWidth - charWidth * 6) / 2, (screenHeight + lineHeight * 2 + 64) / 2, 0);
                g.drawString("当前英雄", (screenWidth + charWidth * 2) / 2, (screenHeight - lineHeight * 2 + 64) / 2, 0);
                g.drawString("我方英雄", (screenWidth + charWidth * 2) / 2, (screenHeight + 64) / 2, 0);
                g.drawString("敌方英雄", (screenWidth + charWidth * 2) / 2, (screenHeight + lineHeight * 2 + 64) / 2, 0);
            } else if (questionOpen) {
                drawDialogFrame(g, 112, 86, 1, 0, new String[]{"确定要退出？", null}, true);
            } else {
                drawDialogFrame(g, 116, 136, 6, systemMenuIndex, new String[]{"继续游戏",
                    "保存游戏", "英雄属性",
                    "查看地图", "帮助", "返回主选单"}, false);
            }
        } else if (infoOpen) {
            drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 7 + 16, 0, 0, null, false);
            // inspectTarget below 15 is a general; anything else is a city index plus 20.
            if (inspectTarget < 15) {
                drawOutlinedText(g, 0, 0, 255, heroNames[inspectTarget], (screenWidth - measureText(g, heroNames[inspectTarget])) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + 1, 0);
            } else {
                drawOutlinedText(g, 0, 0, 255, cityNames[difficulty][inspectTarget - 20] + "城", (screenWidth - measureText(g, cityNames[difficulty][inspectTarget - 20] + "城")) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + 1, 0);
            }
            g.setColor(0xffffff);
            for (i = 0; i < 5; i++) {
                if (inspectTarget < 15) {
                    // Exact soldier counts are shown only for own generals; enemies get the same
                    // coarse wording as cities.
                    if (generals[inspectTarget].faction == 0) {
                        g.drawString(soldierNames[i] + "  " + generals[inspectTarget].troops[i], (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                    } else {
                        String desc;
                        if (generals[inspectTarget].troops[i] < 20) {
                            desc = "很少";
                        } else if (generals[inspectTarget].troops[i] < 50) {
                            desc = "较少";
                        } else if (generals[inspectTarget].troops[i] < 100) {
                            desc = "较多";
                        } else if (generals[inspectTarget].troops[i] < 300) {
                            desc = "很多";
                        } else {
                            desc = "大量";
                        }
                        g.drawString(soldierNames[i] + ":" + desc, (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                    }
                } else {
                    if (cities[inspectTarget - 20].faction == 0) {
                        g.drawString(soldierNames[i] + "  " + cities[inspectTarget - 20].garrison[i], (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                    } else {
                        String desc;
                        if (cities[inspectTarget - 20].garrison[i] < 20) {
                            desc = "很少";
                        } else if (cities[inspectTarget - 20].garrison[i] < 50) {
                            desc = "较少";
                        } else if (cities[inspectTarget - 20].garrison[i] < 100) {
                            desc = "较多";
                        } else if (cities[inspectTarget - 20].garrison[i] < 300) {
                            desc = "很多";
                        } else {
                            desc = "大量";
                        }
                        g.drawString(soldierNames[i] + ":" + desc, (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                    }
                }
            }
        } else if (treasureFound) {
            drawDialogFrame(g, 112, 56, 2, 3, new String[]{"发现宝藏！", "获得黄金" + eventAmount}, false);
        } else if (surrenderOffered) {
            // The number of surrendering troops shown is eventAmount * 5.
            drawDialogFrame(g, charWidth * 9 + 16, 116, 1, 0, new String[]{formatNumber(eventAmount * 5) + "贼兵前来投诚", null}, true);
            g.setColor(255, 255, 255);
            g.drawString("是否招安？", (screenWidth - measureText(g, "是否招安？")) / 2, 20 + lineHeight + (screenHeight - 116) / 2, 0);
        } else if (questionOpen) {
            drawDialogFrame(g, 112, 116, 1, 0, new String[]{"遇到" + (eventAmount < 50 ? "少量土匪" : eventAmount < 100 ? "大量山贼" : "不明部队"), null}, true);
            g.setColor(255, 255, 255);
            g.drawString("是否剿灭？", (screenWidth - measureText(g, "是否剿灭？")) / 2, 20 + lineHeight + (screenHeight - 116) / 2, 0);
        } else if (eventIndex >= 50) {
            drawOutlinedText(g, 0xff, 0xff, 0xff0000, message, (screenWidth - g.getFont().stringWidth(message)) / 2, screenHeight / 2 - lineHeight, 0);
        } else if (eventIndex == 20) {
            drawDialogFrame(g, 112, 56, 1, 0, new String[]{"此城已有武将驻守", null}, false);
        } else if (eventIndex >= 0 && eventIndex < 12) {
            // Entering is offered for an own city and attacking for any other.
            drawDialogFrame(g, 112, 86, 1, 0, new String[]{"是否" + (cities[eventIndex].faction == 0 ? "进城？" : "攻城？"), null}, true);
        } else if (returnMenuIndex >= 0) {
            if (selectingCity) {
                drawCityChoice(g);
            } else {
                drawDialogFrame(g, charWidth * 8 + 16, 86, 0, 0, null, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                // returnMenuIndex 0 sends the general to garrison, 1 has the ruler return to the city
                // and 2 cancels.
                if (returnMenuIndex == 0) {
                    g.drawString(heroNames[currentHero] + "回城驻守", (screenWidth - 7 * charWidth) / 2, (screenHeight - 70) / 2 + 5, 0);
                } else if (returnMenuIndex == 1) {
                    g.drawString("君主回城视察", (screenWidth - 6 * charWidth) / 2, (screenHeight - 70) / 2 + 5, 0);
                } else {
                    g.drawString("返回地图", (screenWidth - 4 * charWidth) / 2, (screenHeight - 70) / 2 + 5, 0);
                }
                if (returnMenuIndex == 0) {
                    g.setColor(0, 0xff, 0xff);
                } else {
                    g.setColor(0, 200, 200);
                }
                g.drawString("回防", (screenWidth - charWidth * 7) / 2, (screenHeight + 70) / 2 - lineHeight * 3 / 2, 0);
                if (returnMenuIndex == 1) {
                    g.setColor(0, 0xff, 0xff);
                } else {
                    g.setColor(0, 200, 200);
                }
                g.drawString("回城", (screenWidth - charWidth * 2) / 2, (screenHeight + 70) / 2 - lineHeight * 3 / 2, 0);
                if (returnMenuIndex == 2) {
                    g.setColor(0, 0xff, 0xff);
                } else {
                    g.setColor(0, 200, 200);
                }
                g.drawString("取消", (screenWidth + charWidth * 3) / 2, (screenHeight + 70) / 2 - lineHeight * 3 / 2, 0);
            }
        } else if (freeScroll) {
            // The map cursor uses the same staggered cell placement as the tiles.
            g.setClip(cursorCol * 32 - cameraX + 16 * (cursorRow % 2 - 1), cursorRow * 8 - cameraY, 16, 16);
            g.drawImage(frameImage, cursorCol * 32 - cameraX + 16 * (cursorRow % 2 - 3), cursorRow * 8 - cameraY - 16, 0);
        }

        drawBattleReports(g);

        drawing = false;
    }

    /**
     * The city screen of cities[currentCity]: background and built buildings from the camera
     * that buildingCameras holds for the building under the cursor, the cursor with the building's name, the
     * status line, then the one open overlay in handleCityConfirm's order of priority.
     */
    private void paintCityView(Graphics g) {
        int i;
        drawing = true;
        Progression city = cities[currentCity];
        // handleCityConfirm orders a build as -(group*10 + level + 1); the level rises here and
        // tickCity fades the new sprite in from grey (step 8) to its colours (step 0).
        if (buildFade < 0) {
            i = (-buildFade - 1) / 10;
            ++city.buildingLevels[i];
            buildFade = i * 1000 + 9;
        }
        // buildingCameras packs the camera for each building as x*100+y, so 2400 shows the town hall from 24,0.
        cameraX = buildingCameras[menuIndex] / 100;
        cameraY = buildingCameras[menuIndex] % 100;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(background, -cameraX, -cameraY, 0);
        // buildingPositions packs each building's place as x*1000+y and buildingSizes its size as w*1000+h.
        // Groups 0 and 1 have their first level in the background; the others show sprite level-1.
        for (i = 0; i < buildingPaintOrder.length; i++) {
            int group = buildingPaintOrder[i];
            int index = city.buildingLevels[group] - (group > 1 ? 1 : 2);
            if (index >= 0 && buildingImages[group][index] != null) {
                g.drawImage(buildingImages[group][index], buildingPositions[group] / 1000 - cameraX, buildingPositions[group] % 1000 - cameraY, 0);
            }
        }
        int x = buildingPositions[menuIndex] / 1000 - cameraX;
        int y = buildingPositions[menuIndex] % 1000 - cameraY;
        g.setColor(0xffff00);
        g.drawRect(x, y, buildingSizes[menuIndex] / 1000, buildingSizes[menuIndex] % 1000);
        if (city.buildingLevels[menuIndex] > 0) {
            String name = buildingNames[menuIndex][city.buildingLevels[menuIndex] - 1];
            drawOutlinedText(g, 0, 0, 0xffff, name, x + (buildingSizes[menuIndex] / 1000 - measureText(g, name)) / 2, y - lineHeight - 1, 0);
        }
        drawStatusBar(g);
        drawOutlinedText(g, 0, 0, 0xffff00, "国库金" + formatNumber(gold), 2, 2, 0);
        drawOutlinedText(g, 0, 0, 0xffff00, cityNames[difficulty][currentCity] + "城", screenWidth - 2, 2, 24);
        int sliderHeight = (lineHeight + 2) * 3 + 24;
        String[] lines = new String[11];
        if (systemMenuOpen) {
            if (slotListOpen) {
                drawSaveSlots(g);
            } else if (cityInfoOpen) {
                // Eleven lines of the city's state, six at a time from cityInfoScroll 0..5.
                lines[0] = "所有金:" + formatNumber(gold);
                lines[1] = "驻守武将:" + (city.stationedGeneral < 0 ? "无" : heroNames[city.stationedGeneral]);
                for (i = 0; i < 5; i++) {
                    lines[i + 2] = soldierNames[i] + ":" + formatNumber(city.reserves[i]) + "/" + formatNumber(city.garrison[i]);
                }
                for (i = 0; i < 4; i++) {
                    lines[i + 7] = equipNames[i] + ":" + formatNumber(city.goods[i]);
                }
                drawDialogFrame(g, 144, (lineHeight + 2) * 7 + 16, 0, 0, null, false);
                drawOutlinedText(g, 0, 0, 255, cityNames[difficulty][currentCity] + "城", (screenWidth - measureText(g, cityNames[difficulty][currentCity] + "城")) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + 1, 0);
                g.setColor(0xffffff);
                for (i = 0; i < 6; i++) {
                    g.drawString(lines[cityInfoScroll + i], (screenWidth - 128) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                }
            } else if (questionOpen) {
                drawDialogFrame(g, 112, 86, 1, 0, new String[]{"确定要退出？", null}, true);
            } else {
                drawDialogFrame(g, 116, (lineHeight + 2) * 5 + 16, 5, systemMenuIndex, new String[]{"继续游戏", "保存游戏", "帮助", "城市信息", "返回主选单"}, false);
            }
        } else if (buildingInfoOpen) {
            drawDialogFrame(g, 144, lineHeight * 5 + 32, 0, 1, new String[]{buildingNames[menuIndex][city.buildingLevels[menuIndex] - 1], buildingDescriptions[menuIndex][city.buildingLevels[menuIndex] - 1]}, false);
        } else if (selectingCity) {
            drawCityChoice(g);
        } else if (battleOutcome > 0 || battleResult >= 0) {
            drawBattleReports(g);
        } else if (questionOpen) {
            String question = null;
            if (leavingCity) {
                question = "确定离开城市？";
            } else if (menuIndex == 0) {
                question = "建造" + buildingNames[subIndex][city.buildingLevels[subIndex]] + "？";
            }
            drawDialogFrame(g, 112, 86, 1, 0, new String[]{question, null}, true);
        } else if (marchingOut) {
            // sliderAmount runs from -carried gold to the treasury; the bar shows what the hero carries.
            Roamer hero = generals[city.stationedGeneral];
            drawSliderDialog(g, 144, sliderHeight, gold + hero.carriedGold, sliderAmount + hero.carriedGold, heroNames[city.stationedGeneral] + "出城", "国库金" + formatNumber(gold - sliderAmount),
                  formatNumber(hero.carriedGold + sliderAmount), new String[]{"携带金"}, 1, null, null, 0);
        } else if (itemDialogOpen) {
            if (menuIndex == 9) {
                Roamer hero = generals[city.stationedGeneral];
                drawSliderDialog(g, 144, sliderHeight, city.garrison[itemIndex] + hero.troops[itemIndex], sliderAmount + hero.troops[itemIndex], soldierNames[itemIndex] + "调入英雄",
                      "城内" + formatNumber(city.garrison[itemIndex] - sliderAmount), formatNumber(hero.troops[itemIndex] + sliderAmount), new String[]{heroNames[city.stationedGeneral]}, 1, null, null, 0);
            } else if (itemIndex < 4) {
                // Selling pays half the price.
                drawSliderDialog(g, 144, sliderHeight, subIndex == 0 ? gold / goodsPrices[itemIndex] : city.goods[itemIndex], sliderAmount, equipNames[itemIndex] + (subIndex == 0 ? "买入" : "卖出"),
                      "黄金" + (subIndex == 0 ? "-" : "+") + formatNumber(sliderAmount * goodsPrices[itemIndex] / (subIndex + 1)), formatNumber(sliderAmount), new String[]{"数量"}, 1, null, null, 0);
            } else if (subIndex == 0) {
                drawDialogFrame(g, 144, (lineHeight + 2) * 2 + 16, 2, 0, marketTreasure < 0 ? new String[]{"无宝物可买", " "}
                      : new String[]{treasureNames[marketTreasure], "价格" + formatNumber(prices[marketTreasure])}, false);
            } else {
                drawTreasury(g, city, treasurySlot);
            }
        } else if (optionPageOpen) {
            if (menuIndex == 1) {
                drawSliderDialog(g, 144, sliderHeight, Math.min(city.reserves[subIndex], gold / recruitCosts[subIndex]), sliderAmount, "招募" + soldierNames[subIndex],
                      "费用" + formatNumber(sliderAmount * recruitCosts[subIndex]), formatNumber(sliderAmount), new String[]{"人数"}, 1, null, null, 0);
            } else if (menuIndex == 6) {
                // The treasure entry comes with the trade market (buildingLevels[6] 2).
                String[] goods = new String[3 + city.buildingLevels[6]];
                for (i = 0; i < goods.length; i++) {
                    goods[i] = equipNames[i] + (i < 4 ? " " + formatNumber(city.goods[i]) : "");
                }
                drawDialogFrame(g, 116, (lineHeight + 2) * goods.length + 16, goods.length, itemIndex, goods, false);
            } else if (menuIndex == 7 && subIndex == 0) {
                for (i = 0; i < 3; i++) {
                    lines[i] = generals[city.stationedGeneral].treasures[i] >= 0 ? treasureNames[generals[city.stationedGeneral].treasures[i]] : "无";
                }
                drawDialogFrame(g, 116, (lineHeight + 2) * 3 + 16, 3, itemIndex, lines, false);
            } else if (menuIndex == 7) {
                drawTreasury(g, city, itemIndex);
            } else {
                for (i = 0; i < 5; i++) {
                    lines[i] = soldierNames[i] + " " + formatNumber(city.garrison[i]);
                }
                drawDialogFrame(g, 116, (lineHeight + 2) * 5 + 16, 5, itemIndex, lines, false);
            }
        } else if (actionMenuOpen) {
            if (menuIndex == 0) {
                // The next level of each building and its price; past the top level groups 1..5
                // offer their research, and groups 0 and 6 name what stands.
                for (i = 0; i < 7; i++) {
                    int level = city.buildingLevels[i];
                    if (level < maxLevels[i]) {
                        lines[i] = buildingNames[i][level] + " " + formatNumber(buildCost[i][level]);
                    } else if (i > 0 && i < 6) {
                        lines[i] = buildingNames[i][level] + " " + formatNumber(50000 * (researchLevels[i - 1] + 1));
                    } else {
                        lines[i] = buildingNames[i][level - 1];
                    }
                }
                drawDialogFrame(g, 160, (lineHeight + 2) * 7 + 16, 7, subIndex, lines, false);
            } else if (menuIndex == 1) {
                for (i = 0; i < 5; i++) {
                    lines[i] = soldierNames[i] + " " + formatNumber(city.reserves[i]);
                }
                drawDialogFrame(g, 116, (lineHeight + 2) * 5 + 16, 5, subIndex, lines, false);
            } else if (menuIndex < 6) {
                drawSliderDialog(g, 144, sliderHeight, Math.min(city.garrison[0], city.goods[menuIndex - 2]), sliderAmount, "装备" + soldierNames[menuIndex - 1],
                      equipNames[menuIndex - 2] + formatNumber(city.goods[menuIndex - 2]), formatNumber(sliderAmount), new String[]{"人数"}, 1, null, null, 0);
            } else if (menuIndex == 8) {
                // A free general, his three statLevels and the price the tavern asks.
                Roamer hero = generals[tavernGeneral];
                drawDialogFrame(g, 128, 116, 1, 0, new String[]{heroNames[tavernGeneral], null}, true);
                g.setColor(0xffffff);
                for (i = 0; i < 3; i++) {
                    g.drawString(attributeNames[i + 3] + hero.statLevels[i], (screenWidth - 96) / 2, (screenHeight - 116) / 2 + 10 + (i + 1) * (lineHeight + 1), 0);
                }
                g.drawString("价格" + formatNumber(hirePrice(hero)), (screenWidth - 96) / 2, (screenHeight - 116) / 2 + 10 + 4 * (lineHeight + 1), 0);
            } else {
                String[][] choices = {{"买入", "卖出"}, {"存入", "取出"}, null, {"调兵", "出城"}};
                drawDialogFrame(g, 96, (lineHeight + 2) * 2 + 16, 2, subIndex, choices[menuIndex - 6], false);
            }
        }
        drawing = false;
    }

    // The city's ten treasure places under a heading, two columns; empty places show 无.
    private void drawTreasury(Graphics g, Progression city, int selected) {
        String[] places = new String[11];
        places[0] = " ";
        for (int i = 0; i < 10; i++) {
            places[i + 1] = city.treasury[i] >= 0 ? treasureNames[city.treasury[i]] : "无";
        }
        drawDialogFrame(g, 160, (lineHeight + 2) * 6 + 16, 11, selected + 1, places, false);
        drawOutlinedText(g, 0, 0, 255, "藏宝库", (screenWidth - measureText(g, "藏宝库")) / 2, (screenHeight - (lineHeight + 2) * 6) / 2 + 1, 0);
    }

    // Bottom bar of the map and city screens with the message, or else the date.
    private void drawStatusBar(Graphics g) {
        int i;
        // The 32 px bottom bar has a 48 px left cap, 16 px middle tiles and a 48 px right cap from
        // the logo sheet. The right cap is drawn last so it covers a middle tile that runs past
        // screenWidth - 48.
        g.setClip(0, screenHeight - 32, 48, 32);
        g.drawImage(frameImage, -144, screenHeight - 32, 0);
        for (i = 48; i < screenWidth - 48; i += 16) {
            g.setClip(i, screenHeight - 32, 16, 32);
            g.drawImage(frameImage, i - 80, screenHeight - 32, 0);
        }
        g.setClip(screenWidth - 48, screenHeight - 32, 48, 32);
        g.drawImage(frameImage, screenWidth - 144, screenHeight - 32, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
        if (message != null) {
            drawOutlinedText(g, 0xff, 0xff, 0xff0000, message, (screenWidth - g.getFont().stringWidth(message)) / 2, screenHeight - (32 + lineHeight) / 2, 0);
        } else {
            drawOutlinedText(g, 0, 0, 0xff, "三国" + (date[0] + 1) + "年" + monthNames[date[1]], (screenWidth - g.getFont().stringWidth("三国" + (date[0] + 1) + "年" + monthNames[date[1]])) / 2, screenHeight - (32 + lineHeight) / 2, 0);
        }
    }

    // The three save slots, the chosen one lit.
    private void drawSaveSlots(Graphics g) {
        int i;
        String subLines[] = {"一", "二", "三", "四"};
        drawDialogFrame(g, charWidth * 7 + 16, (lineHeight + 2) * 6 + 16, 0, 0, null, false);
        g.setClip((screenWidth - charWidth * 7) / 2, (screenHeight - (lineHeight + 2) * 6) / 2, charWidth * 7, (lineHeight + 2) * 6);
        for (i = 0; i < 3; i++) {
            if (i == selectedSlot) {
                g.setColor(0, 255, 255);
            } else {
                g.setColor(200, 200, 200);
            }
            String topLine, bottomLine;
            // A negative difficulty marks an empty save slot. Otherwise progress[i] holds
            // difficulty, year and month, all shown plus one.
            if (progress[i][0] >= 0) {
                topLine = "进度" + subLines[i] + "  难度" + (progress[i][0] + 1);
                bottomLine = "三国" + (progress[i][1] + 1) + "年" + (progress[i][2] + 1) + "月";
            } else {
                topLine = "进度" + subLines[i] + "  无";
                bottomLine = " ";
            }
            g.drawString(topLine, (screenWidth - measureText(g, topLine)) / 2, (screenHeight - (lineHeight + 2) * 6) / 2 + i * (lineHeight + 2) * 2 + 1, 0);
            g.drawString(bottomLine, (screenWidth - measureText(g, bottomLine)) / 2, (screenHeight - (lineHeight + 2) * 4) / 2 + i * (lineHeight + 2) * 2 + 1, 0);
        }
    }

    // The player's cities to switch to, under a heading.
    private void drawCityChoice(Graphics g) {
        int i;
        // cityLines[0] is a blank row that leaves room for the heading, so the cursor
        // highlight is cityCursor + 1.
        String[] cityLines = new String[ownCityCount + 1];
        cityLines[0] = " ";
        for (i = 0; i < ownCityCount; i++) {
            cityLines[i + 1] = cityNames[difficulty][ownCities[i]] + "城";
        }
        // Up to seven cities use one column. From eight on, they use two columns of
        // (ownCityCount + 1) / 2 rows, so nine cities take 5 rows.
        drawDialogFrame(g, 116, (ownCityCount < 8 ? ownCityCount * (lineHeight + 1) : (ownCityCount + 1) / 2 * (lineHeight + 1)) + 16 + lineHeight + 2, ownCityCount + 1, cityCursor + 1, cityLines, false);
        drawOutlinedText(g, 0, 0, 255, "选择城市：", (screenWidth - measureText(g, "选择城市：")) / 2, (screenHeight - ((ownCityCount < 8 ? ownCityCount * (lineHeight + 1) : (ownCityCount + 1) / 2 * (lineHeight + 1)) + lineHeight + 2)) / 2 + 1, 0);
    }

    private void drawBattleReports(Graphics g) {
        int i;
        // Battle results and reports are drawn after the other overlays so they stay on top.
        g.setClip(0, 0, screenWidth, screenHeight);
        // battleOutcome 1 is a victory and any other positive value a defeat. playerCasualties fills
        // the own-side column and enemyCasualties the enemy column.
        if (battleOutcome > 0) {
            drawDialogFrame(g, charWidth * 9 + 16, (lineHeight + 2) * 8 + 16, 0, 0, null, false);
            String topLine = battleOutcome == 1 ? "胜利！" : "战败！";
            drawOutlinedText(g, 0xFFFFFF, 0xFFFFFF, 0xFFFF, topLine, (screenWidth - g.getFont().stringWidth(topLine)) / 2, (screenHeight - (lineHeight + 2) * 8) / 2, 0);
            g.setColor(0xFFFFFF);
            g.drawString("本次战争伤亡人数:", (screenWidth - charWidth * 9) / 2, (screenHeight - (lineHeight + 2) * 6) / 2, 0);
            g.drawString("我方", (screenWidth - charWidth * 2) / 2, (screenHeight - (lineHeight + 2) * 4) / 2, 0);
            g.drawString("敌方", (screenWidth + charWidth * 4) / 2, (screenHeight - (lineHeight + 2) * 4) / 2, 0);
            for (i = 0; i < 5; i++) {
                g.drawString(soldierNames[i], (screenWidth - charWidth * 8) / 2, (screenHeight - (lineHeight + 2) * (2 - i * 2)) / 2, 0);
            }
            g.setColor(0x00FFFF);
            for (i = 0; i < 5; i++) {
                g.drawString(String.valueOf(playerCasualties[i]), (screenWidth - charWidth * 2) / 2, (screenHeight - (lineHeight + 2) * (2 - i * 2)) / 2, 0);
            }
            g.setColor(0xFFB400);
            for (i = 0; i < 5; i++) {
                g.drawString(String.valueOf(enemyCasualties[i]), (screenWidth + charWidth * 4) / 2, (screenHeight - (lineHeight + 2) * (2 - i * 2)) / 2, 0);
            }
        } else if (goldGained > 0 || expGained > 0) {
            drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 5 + 16, 0, 0, null, false);
            g.setColor(0xffffff);
            g.drawString("打败敌军！", (screenWidth - measureText(g, "打败敌军！")) / 2, (screenHeight - (lineHeight + 2) * 5) / 2 + lineHeight / 2, 0);
            g.drawString("获得经验" + expGained, (screenWidth - measureText(g, "获得经验" + expGained)) / 2, (screenHeight - (lineHeight + 2) * 5) / 2 + (lineHeight + 2) * 2, 0);
            g.drawString("获得黄金" + goldGained, (screenWidth - measureText(g, "获得黄金" + goldGained)) / 2, (screenHeight - (lineHeight + 2) * 5) / 2 + (lineHeight + 2) * 7 / 2, 0);
        } else if (battleResult >= 0) {
            // Codes from 20000 up take their details from battleId instead: defender is the
            // lowest two digits, attacker the next two, city index the rest. For example 30521
            // gives defender 21, attacker 5, city 3. An id above 15 is a faction or city rather
            // than a general.
            if (battleResult >= 20000) {
                // the details of this report are packed into battleId
                int defenderId = battleId % 100, attackerId = battleId / 100 % 100,
                        cityIdx = battleId / 10000;
                String topLine, bottomLine;
                if (attackerId > 15) {
                    topLine = "大将" + heroNames[defenderId] + "攻破";
                    bottomLine = factionNames[difficulty][attackerId - 21] + cityNames[difficulty][cityIdx] + "城！";
                } else if (defenderId > 15) {
                    // Enemy factions are numbered from 1, and 0 is the player, so factionNames is
                    // indexed with faction - 1.
                    topLine = factionNames[difficulty][generals[attackerId].faction - 1] + heroNames[attackerId] + "攻击";
                    bottomLine = "我国" + cityNames[difficulty][defenderId - 20] + "城失败";
                } else {
                    topLine = heroNames[defenderId] + "战胜";
                    bottomLine = factionNames[difficulty][generals[attackerId].faction - 1] + heroNames[attackerId] + "！";
                }
                drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 7 / 2 + 16, 0, 0, null, false);
                g.setColor(0xffffff);
                g.drawString(topLine, (screenWidth - measureText(g, topLine)) / 2, (screenHeight - (lineHeight + 2) * 7 / 2) / 2 + lineHeight / 2, 0);
                g.drawString(bottomLine, (screenWidth - measureText(g, bottomLine)) / 2, (screenHeight - (lineHeight + 2) * 7 / 2) / 2 + (lineHeight + 2) * 2, 0);
            } else if (battleResult >= 15000) {
                int hero = battleResult - 15000;
                drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 7 / 2 + 16, 0, 0, null, false);
                g.setColor(0xffffff);
                g.drawString("战争中得到感悟", (screenWidth - measureText(g, "战争中得到感悟")) / 2, (screenHeight - (lineHeight + 2) * 7 / 2) / 2 + lineHeight / 2, 0);
                g.drawString(heroNames[hero / 10] + attributeNames[hero % 10] + "+1！", (screenWidth - measureText(g, heroNames[hero / 10] + attributeNames[hero % 10] + "+1！")) / 2, (screenHeight - (lineHeight + 2) * 7 / 2) / 2 + (lineHeight + 2) * 2, 0);
            } else if (battleResult >= 10000) {
                int atackerIdx = battleResult - 10100;
                drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 7 / 2 + 16, 0, 0, null, false);
                g.setColor(0xffffff);
                g.drawString(heroNames[atackerIdx / 100] + "获得宝物", (screenWidth - measureText(g, heroNames[atackerIdx / 100] + "获得宝物")) / 2, (screenHeight - (lineHeight + 2) * 7 / 2) / 2 + lineHeight / 2, 0);
                g.drawString(treasureNames[atackerIdx % 100] + "！", (screenWidth - measureText(g, treasureNames[atackerIdx % 100] + "！")) / 2, (screenHeight - (lineHeight + 2) * 7 / 2) / 2 + (lineHeight + 2) * 2, 0);
            } else {
                int defenderId = battleResult % 100, attackerId = battleResult / 100;
                String topLine, bottomLine;
                if (defenderId > 15) {
                    topLine = factionNames[difficulty][generals[attackerId].faction - 1] + "大将" + heroNames[attackerId];
                    bottomLine = "攻破我国" + cityNames[difficulty][defenderId - 20] + "城！";
                } else if (attackerId > 15) {
                    topLine = "我国" + heroNames[defenderId] + "攻击";
                    // A city's faction above 0 is named by factionNames[faction - 1]; an empty city shows a
                    // blank.
                    bottomLine = (cities[attackerId - 20].faction > 0 ? factionNames[difficulty][cities[attackerId - 20].faction - 1] : " ") + cityNames[difficulty][attackerId - 20] + "失败";
                } else {
                    topLine = heroNames[defenderId] + "与" + factionNames[difficulty][generals[attackerId].faction - 1];
                    bottomLine = heroNames[attackerId] + "作战失利！";
                }
                drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 7 / 2 + 16, 0, 0, null, false);
                g.setColor(0xffffff);
                g.drawString(topLine, (screenWidth - measureText(g, topLine)) / 2, (screenHeight - (lineHeight + 2) * 7 / 2) / 2 + lineHeight / 2, 0);
                g.drawString(bottomLine, (screenWidth - measureText(g, bottomLine)) / 2, (screenHeight - (lineHeight + 2) * 7 / 2) / 2 + (lineHeight + 2) * 2, 0);
            }
        }
    }

    /**
     * Layers are painted in order: map, stratagem range, units, messages, one overlay, then the target
     * marker or stratagem menu. Later layers cover earlier ones, and each layer sets its own clip.
     */
    private void paintBattle(Graphics gx) {
        drawing = true;

        // 绘制地图
        for (int py = offsetY / 24 * 24; py < offsetY + screenHeight + 24; py += 24) {
            for (int px = offsetX / 24 * 24; px < offsetX + screenWidth + 24; px += 24) {
                // Loop coordinates are multiples of 24, so below 361 means at most 360, which
                // limits drawing to tiles 0..15 on each axis.
                if (px < 361 && py < 361) {
                    gx.setClip(px - offsetX, py - offsetY, 24, 24);
                    // Map is 16 tiles wide, stored row-major. The last digit of a tile value picks
                    // the drawing rule and the tens pick the sheet column; for example, 30 draws
                    // sheet column 3 (image shifted left 72 px) on row 0.
                    int tileVal = battleTerrain[py / 24 * 16 + px / 24];
                    if (tileVal % 10 == 0) {
                        gx.drawImage(background, px - offsetX - 24 * (tileVal / 10), py - offsetY, Graphics.LEFT | Graphics.TOP);
                    } else if (tileVal % 10 == 1) {
                        if (tileVal / 10 == 0) {
                            gx.drawImage(background, px - offsetX, py - offsetY - 24, Graphics.LEFT | Graphics.TOP);
                        } else if (tileVal / 10 == 1) {
                            gx.drawImage(background, px - offsetX - 72, py - offsetY, Graphics.LEFT | Graphics.TOP);
                        } else if (tileVal / 10 == 2) {
                            gx.drawImage(background, px - offsetX - 384, py - offsetY - 24, Graphics.LEFT | Graphics.TOP);
                        } else if (tileVal / 10 == 3) {
                            gx.drawImage(background, px - offsetX - 384, py - offsetY, Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (tileVal % 10 == 2) {
                        gx.drawImage(background, px - offsetX - 24 * (tileVal / 10 + 1), py - offsetY - 24, Graphics.LEFT | Graphics.TOP);
                    } else {
                        gx.drawImage(background, px - offsetX - 24 * (tileVal / 10 % 3), py - offsetY, Graphics.LEFT | Graphics.TOP);
                        if (tileVal < 30) {
                            // The overlay clip reaches one tile up and one tile left, into tiles
                            // that are already painted. It only stays on top because the map is
                            // painted row by row, left to right.
                            gx.setClip(px - offsetX - 24, py - offsetY - 24, 48, 48);
                            gx.drawImage(background, px - offsetX - 120, py - offsetY - 24, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }

        // 绘制技能范围高亮
        if (aimingStratagem && (selectedStratagem == 1 || selectedStratagem == 2)) {
            // Resets the clip left by the last tile so the highlight is not cut off.
            gx.setClip(0, 0, screenWidth, screenHeight);
            gx.setColor(0, 255, 0);
            // Highlights the 3 x 3 cells around the cursor (72 px square).
            gx.fillRect(targetCol * 24 - offsetX - 24, targetRow * 24 - offsetY - 24, 72, 72);
        }

        // 绘制所有单位
        for (int i = 0; i < 5; i++) {
            // While unitFell, dead units stay visible up to animTimer 15, then blink in two-count
            // steps: hidden at 16-17, shown at 18-19, and so on.
            if (playerUnits[i].inPlay && (!unitFell || !playerUnits[i].dead || animTimer <= 15 || (animTimer - 16) / 2 % 2 != 0)) {
                gx.setClip(playerUnits[i].posX - offsetX, playerUnits[i].posY - offsetY, 24, 24);
                if (i == activeUnit) {
                    gx.drawImage(activeUnitMarker, playerUnits[i].posX - offsetX, playerUnits[i].posY - offsetY, Graphics.LEFT | Graphics.TOP);
                }
                // The sprite is drawn in two strips: the bottom 11 rows stay still and the top 13
                // rows shift down by frame % 2, which gives an idle bob.
                gx.setClip(playerUnits[i].posX - offsetX, playerUnits[i].posY - offsetY + 13, 24, 11);
                // Player sprite column is 6 + i on the sheet (144 = 6 * 24), and facing moves the
                // source row by 12 px.
                gx.drawImage(background, playerUnits[i].posX - offsetX - 24 * i - 144, playerUnits[i].posY - offsetY - 12 + 12 * playerUnits[i].facing, Graphics.LEFT | Graphics.TOP);
                gx.setClip(playerUnits[i].posX - offsetX, playerUnits[i].posY - offsetY + frame % 2, 24, 13);
                gx.drawImage(background, playerUnits[i].posX - offsetX - 24 * i - 144, playerUnits[i].posY - offsetY - 12 + 12 * playerUnits[i].facing + frame % 2, Graphics.LEFT | Graphics.TOP);
            }
            if (enemyUnits[i].inPlay && (!unitFell || !enemyUnits[i].dead || animTimer <= 15 || (animTimer - 16) / 2 % 2 != 0)) {
                gx.setClip(enemyUnits[i].posX - offsetX, enemyUnits[i].posY - offsetY + 13, 24, 11);
                // Enemy sprites start at sheet column 11 (264 = 11 * 24).
                gx.drawImage(background, enemyUnits[i].posX - offsetX - 24 * i - 264, enemyUnits[i].posY - offsetY - 12 + 12 * enemyUnits[i].facing, Graphics.LEFT | Graphics.TOP);
                gx.setClip(enemyUnits[i].posX - offsetX, enemyUnits[i].posY - offsetY + frame % 2, 24, 13);
                gx.drawImage(background, enemyUnits[i].posX - offsetX - 24 * i - 264, enemyUnits[i].posY - offsetY - 12 + 12 * enemyUnits[i].facing + frame % 2, Graphics.LEFT | Graphics.TOP);
            }
        }

        // 绘制消息文本
        gx.setClip(0, 0, screenWidth, screenHeight);
        if (introPanTimer > 0) {
            drawOutlinedText(gx, 0, 0, 65535, "左软键跳过", (screenWidth - gx.getFont().stringWidth("右软键跳过")) / 2, (screenHeight - lineHeight) / 2, 0);
        } else if (message != null) {
            drawOutlinedText(gx, 255, 255, 16711680, message, (screenWidth - gx.getFont().stringWidth(message)) / 2, (screenHeight - lineHeight) / 2, 0);
        }

        if (stratagemReadyTimer > 0) {
            gx.setColor(0, 255, 255);
            gx.drawString("计谋值已恢复", (screenWidth - gx.getFont().stringWidth("计谋值已恢复")) / 2, lineHeight, Graphics.LEFT | Graphics.TOP);
        }

        // 绘制单位详情窗口
        if (unitInfoOpen) {
            drawDialogFrame(gx, 160, 160, 0, 0, null, false);
            // Clears any translation, then moves the origin inside the centred 160 px dialog past
            // its 8 px border, leaving a 144 x 144 text area.
            gx.translate(-gx.getTranslateX(), -gx.getTranslateY());
            gx.translate((screenWidth - 160) / 2 + 8, (screenHeight - 160) / 2 + 8);
            gx.setClip(0, 0, 144, 144);
            gx.setColor(255, 255, 255);
            gx.drawString("兵种:" + playerUnits[activeUnit].unitNames[playerUnits[activeUnit].type], 2, 1, Graphics.LEFT | Graphics.TOP);
            gx.drawString("有利地形:" + playerUnits[activeUnit].favoredTerrainNames[playerUnits[activeUnit].type], 2, lineHeight + 2, Graphics.LEFT | Graphics.TOP);
            // hp is kept in hundredths and rounded up for display, so hp 101 shows 2 and any hp
            // from 1 to 100 shows 1.
            gx.drawString("兵力:" + formatNumber((playerUnits[activeUnit].hp + 99) / 100), 2, 2 * (lineHeight + 1) + 1, Graphics.LEFT | Graphics.TOP);
            gx.drawString("士气:" + formatNumber(playerUnits[activeUnit].morale), 2, 3 * (lineHeight + 1) + 1, Graphics.LEFT | Graphics.TOP);
            gx.drawString("行动力:" + formatNumber(playerUnits[activeUnit].energy / 100), 2, 4 * (lineHeight + 1) + 1, Graphics.LEFT | Graphics.TOP);
            gx.drawString("计谋值:" + formatNumber(playerStats[9] / 100), 2, 5 * (lineHeight + 1) + 1, Graphics.LEFT | Graphics.TOP);
            // Restores the untranslated origin and full clip for the drawing that follows.
            gx.translate(-gx.getTranslateX(), -gx.getTranslateY());
            gx.setClip(0, 0, screenWidth, screenHeight);
        } else if (facingDialogOpen) {
            String[] dirLabels = {"向左", "向右"};
            drawDialogFrame(gx, 56, 56, 2, confirmYes ? 1 : 0, dirLabels, false);
        } else if (questionOpen) {
            drawDialogFrame(gx, 112, 86, 1, 0, new String[]{"确定要退出？", " "}, true);
        } else if (menuOpen) {
            String[] menuItems = {"继续游戏", "队伍属性", "变换方向", "操作帮助", "计谋说明", "返回主菜单"};
            // Six rows of lineHeight + 2 plus 16 px for the frame border.
            drawDialogFrame(gx, 96, (lineHeight + 2) * 6 + 16, 6, menuIndex, menuItems, false);
        } else if (stratagemPlaying && animTimer < 16) {
            int actorType;
            int actorGridX;
            int actorGridY;

            // actingEnemy -1 uses a zero actor position, so the effect is placed by the cursor
            // cell alone.
            if (actingEnemy == -1) {
                actorType = lastStratagem + 1;
                actorGridX = 0;
                actorGridY = 0;
            } else {
                actorType = enemyUnits[actingEnemy].type;
                actorGridX = enemyUnits[actingEnemy].posX;
                actorGridY = enemyUnits[actingEnemy].posY;
            }

            // Type 2 shows three 72 px frames at animTimer % 4 = 0..2 and skips a frame at 3. The 72
            // x 72 box is centred on the cursor cell.
            if (actorType == 2 && animTimer % 4 < 3) {
                gx.setClip(actorGridX + (targetCol - 1) * 24 - offsetX, actorGridY + (targetRow - 1) * 24 - offsetY, 72, 72);
                gx.drawImage(sceneSprites, actorGridX + (targetCol - 1) * 24 - offsetX - animTimer % 4 % 3 * 72, actorGridY + (targetRow - 1) * 24 - offsetY, Graphics.LEFT | Graphics.TOP);
            } else if (actorType == 3 && animTimer < 14 && animTimer % 7 < 6) {
                gx.setClip(actorGridX + (targetCol - 1) * 24 - offsetX, actorGridY + (targetRow - 1) * 24 - offsetY, 72, 72);
                gx.drawImage(sceneSprites, actorGridX + (targetCol - 1) * 24 - offsetX - animTimer % 7 % 6 * 72 - 216, actorGridY + (targetRow - 1) * 24 - offsetY, Graphics.LEFT | Graphics.TOP);
            } else if (actorType == 1 && animTimer < 14 && animTimer % 7 < 6) {
                // Frames come from a 3-row by 2-column grid at sheet x 648. The sprite slides 2 px
                // per step toward the cell, from 10 px up-left at step 0 to 0 at step 5.
                gx.setClip(actorGridX + targetCol * 24 - offsetX - (5 - animTimer % 7) * 2, actorGridY + targetRow * 24 - 2 * (5 - animTimer % 7) - offsetY, 24, 24);
                gx.drawImage(sceneSprites, actorGridX - offsetX + targetCol * 24 - 2 * (5 - animTimer % 7) - 648 - 24 * (animTimer % 7 / 3), actorGridY - offsetY + targetRow * 24 - 2 * (5 - animTimer % 7) - 24 * (animTimer % 7 % 3), Graphics.LEFT | Graphics.TOP);
            } else if (actorType == 4) {
                gx.setClip(actorGridX + targetCol * 24 - offsetX, actorGridY + targetRow * 24 - offsetY, 24, 24);
                gx.drawImage(sceneSprites, actorGridX - offsetX + targetCol * 24 - 24 * (animTimer % 5) - 696, actorGridY - offsetY + targetRow * 24, Graphics.LEFT | Graphics.TOP);
            }
        } else if (strikePlaying && animTimer < 15) {
            int actorType;
            int actorGridX;
            int actorGridY;
            int actorMoveDx;
            int actorMoveDy;

            if (actingEnemy == -1) {
                actorType = playerUnits[activeUnit].type;
                actorGridX = playerUnits[activeUnit].posX;
                actorGridY = playerUnits[activeUnit].posY;
                actorMoveDx = playerUnits[activeUnit].aimDx;
                actorMoveDy = playerUnits[activeUnit].aimDy;
            } else {
                actorType = enemyUnits[actingEnemy].type;
                actorGridX = enemyUnits[actingEnemy].posX;
                actorGridY = enemyUnits[actingEnemy].posY;
                actorMoveDx = enemyUnits[actingEnemy].aimDx;
                actorMoveDy = enemyUnits[actingEnemy].aimDy;
            }

            if (actorType == 2) {
                if (actorType == 2 && animTimer % 5 < 4) {
                    // The projectile covers one cell in three steps (0, 8, 16, 24 px). At animTimer
                    // % 5 = 4 it shows the impact frame on the target cell instead.
                    gx.setClip(actorGridX + actorMoveDx * 24 * (animTimer % 5) / 3 - offsetX, actorGridY + actorMoveDy * 24 * (animTimer % 5) / 3 - offsetY, 24, 24);
                    gx.drawImage(sceneSprites, actorGridX + actorMoveDx * 24 * (animTimer % 5) / 3 - offsetX - 936 - animTimer % 5 * 24 + arrowDirection / 3 * 96, actorGridY + actorMoveDy * 24 * (animTimer % 5) / 3 - offsetY - arrowDirection % 3 * 24, Graphics.LEFT | Graphics.TOP);
                } else if (actorType == 2) {
                    gx.setClip(actorGridX + actorMoveDx * 24 - offsetX, actorGridY + actorMoveDy * 24 - offsetY, 24, 24);
                    gx.drawImage(sceneSprites, actorGridX + actorMoveDx * 24 - offsetX - 816, actorGridY + actorMoveDy * 24 - offsetY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                drawStrikeEffect(gx, actorGridX, actorGridY, actorMoveDx, actorMoveDy);

                if (joinTarget >= 0) {
                    int defenderGridX;
                    int defenderGridY;

                    // joinTarget 0..4 selects a player unit and 5..9 selects an enemy (index -
                    // 5).
                    if (joinTarget < 5) {
                        defenderGridX = playerUnits[joinTarget].posX;
                        defenderGridY = playerUnits[joinTarget].posY;
                    } else {
                        defenderGridX = enemyUnits[joinTarget - 5].posX;
                        defenderGridY = enemyUnits[joinTarget - 5].posY;
                    }

                    // Flags are ordered up, down, left, right. Each effect is drawn in the
                    // neighbouring cell and points back toward the defender.
                    if (joinAttackSides[0]) {
                        drawStrikeEffect(gx, defenderGridX, defenderGridY - 24, 0, 1);
                    }
                    if (joinAttackSides[1]) {
                        drawStrikeEffect(gx, defenderGridX, defenderGridY + 24, 0, -1);
                    }
                    if (joinAttackSides[2]) {
                        drawStrikeEffect(gx, defenderGridX - 24, defenderGridY, 1, 0);
                    }
                    if (joinAttackSides[3]) {
                        drawStrikeEffect(gx, defenderGridX + 24, defenderGridY, -1, 0);
                    }
                }
            }
        } else {
            // 绘制单位行动力条和兵力数值
            gx.setClip(0, 0, screenWidth, screenHeight);
            for (int idx = 0; idx < 5; idx++) {
                if (playerUnits[idx].inPlay && (!unitFell || !playerUnits[idx].dead || animTimer <= 15 || (animTimer - 16) / 2 % 2 != 0)) {
                    gx.setColor(255, 255, 0);
                    // A full bar is 22 px at 20000 energy, so 10000 energy draws 11 px.
                    gx.fillRect(playerUnits[idx].posX - offsetX + 1, playerUnits[idx].posY - offsetY - 2, 22 * playerUnits[idx].energy / 20000, 2);
                    gx.setColor(0, 0, 255);
                    // The hp > 0 guard shows 0 for negative hp, because integer division truncates
                    // toward zero: -250 would otherwise show -1.
                    gx.drawString(formatNumber(playerUnits[idx].hp > 0 ? (playerUnits[idx].hp + 99) / 100 : 0) + "(" + String.valueOf(playerStats[11 + idx] - 5) + ")", playerUnits[idx].posX - offsetX, playerUnits[idx].posY - offsetY - 2 - lineHeight, Graphics.LEFT | Graphics.TOP);
                }
                if (enemyUnits[idx].inPlay && (!unitFell || !enemyUnits[idx].dead || animTimer <= 15 || (animTimer - 16) / 2 % 2 != 0)) {
                    gx.setColor(255, 255, 0);
                    gx.fillRect(enemyUnits[idx].posX - offsetX + 1, enemyUnits[idx].posY - offsetY - 2, 22 * enemyUnits[idx].energy / 20000, 2);
                    gx.setColor(255, 0, 0);
                    gx.drawString(formatNumber(enemyUnits[idx].hp > 0 ? (enemyUnits[idx].hp + 99) / 100 : 0) + "(" + String.valueOf(enemyStats[7 + idx] - 5) + ")", enemyUnits[idx].posX - offsetX, enemyUnits[idx].posY - offsetY - 2 - lineHeight, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // 绘制目标光标或计谋菜单
        if (aimingStrike || aimingStratagem) {
            int targetX;
            int targetY;
            if (aimingStrike) {
                // Marks the cell one step ahead in the unit's facing. The +12 places the marker
                // half a cell into that cell.
                targetX = playerUnits[activeUnit].posX + playerUnits[activeUnit].aimDx * 24 + 12;
                targetY = playerUnits[activeUnit].posY + playerUnits[activeUnit].aimDy * 24 + 12;
            } else {
                targetX = targetCol * 24 + 12;
                targetY = targetRow * 24 + 12;
            }
            gx.setClip(targetX - offsetX, targetY - offsetY, 24, 22);
            gx.drawImage(frameImage, targetX - offsetX - 192, targetY - offsetY, Graphics.LEFT | Graphics.TOP);
        } else if (selectedStratagem >= 0 && !stratagemPlaying) {
            String[] triggerLabels = {
                "落石(" + playerStats[3] + ")",
                "火烧(" + playerStats[4] + ")",
                "水淹(" + playerStats[5] + ")",
                "混乱(" + playerStats[6] + ")"
            };
            // The frame is sized like the six-entry pause menu even though four entries are
            // listed.
            drawDialogFrame(gx, 96, (lineHeight + 2) * 6 + 16, 4, selectedStratagem, triggerLabels, false);
        }

        drawing = false;
    }

    /**
     * Draws the effect half a cell toward the given direction, cycling five 24 px frames on
     * animTimer % 5. Vertical effects use sheet x 816 and horizontal ones 696. The sign of the
     * direction picks the source row.
     */
    private void drawStrikeEffect(Graphics gx, int actorGridX, int actorGridY, int actorMoveDx, int actorMoveDy) {
        gx.setClip(actorGridX + 12 * actorMoveDx - offsetX, actorGridY + 12 * actorMoveDy - offsetY, 24, 24);
        if (actorMoveDx == 0) {
            if (actorMoveDy > 0) {
                gx.drawImage(sceneSprites, actorGridX + 12 * actorMoveDx - offsetX - 816 - animTimer % 5 * 24, actorGridY + 12 * actorMoveDy - offsetY - 48, Graphics.LEFT | Graphics.TOP);
            } else {
                gx.drawImage(sceneSprites, actorGridX + 12 * actorMoveDx - offsetX - 816 - animTimer % 5 * 24, actorGridY + 12 * actorMoveDy - offsetY - 24, Graphics.LEFT | Graphics.TOP);
            }
        } else if (actorMoveDx > 0) {
            gx.drawImage(sceneSprites, actorGridX + 12 * actorMoveDx - offsetX - 696 - animTimer % 5 * 24, actorGridY + 12 * actorMoveDy - offsetY - 24, Graphics.LEFT | Graphics.TOP);
        } else {
            gx.drawImage(sceneSprites, actorGridX + 12 * actorMoveDx - offsetX - 696 - animTimer % 5 * 24, actorGridY + 12 * actorMoveDy - offsetY - 48, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Any key press clears the current message before it is handled.
     */
    private void handleCityKey(int keyCode) {
        int action = getGameAction(keyCode);
        if (message != null)
            message = null;

        switch (action) {
            case UP:
                if (slotListOpen) {
                    selectedSlot = (selectedSlot - 1 < 0) ? 2 : selectedSlot - 1;
                } else if (cityInfoOpen) {
                    // Unlike the other lists, cityInfoScroll stops at 0 and 5 instead of wrapping.
                    cityInfoScroll = (cityInfoScroll - 1 < 0) ? 0 : cityInfoScroll - 1;
                } else if (systemMenuOpen) {
                    systemMenuIndex = (systemMenuIndex - 1 < 0) ? 4 : systemMenuIndex - 1;
                } else if (selectingCity) {
                    // Wraps over the city list. With ownCityCount 0 this yields -1.
                    cityCursor = (cityCursor - 1 < 0) ? ownCityCount - 1 : cityCursor - 1;
                } else if (!buildingInfoOpen && battleResult < 0 && battleOutcome <= 0) {
                    int i;
                    if (!questionOpen && itemDialogOpen && menuIndex == 6 && subIndex == 1 && itemIndex == 4) {
                        treasurySlot = (treasurySlot - 1 < 0) ? 9 : treasurySlot - 1;
                    } else if (!questionOpen && !itemDialogOpen && optionPageOpen) {
                        if (menuIndex == 6) {
                            // The item list length grows with buildingLevels[6]. For example, buildingLevels[6]
                            // = 2 wraps up from 0 to item 4.
                            itemIndex = (itemIndex - 1 < 0) ? 2 + cities[currentCity].buildingLevels[6] : itemIndex - 1;
                        } else if (menuIndex == 9 && subIndex == 0) {
                            itemIndex = (itemIndex - 1 < 0) ? 4 : itemIndex - 1;
                        } else if (menuIndex == 7) {
                            // The last item is 2 for subIndex 0 and 9 for subIndex 1.
                            itemIndex = (itemIndex - 1 < 0) ? 2 + subIndex * 7 : itemIndex - 1;
                        }
                    } else if (!questionOpen && !optionPageOpen && actionMenuOpen) {
                        if (menuIndex == 8) {
                            // Moves to the nearest earlier general that is not deployed. If there
                            // is none, tavernGeneral is unchanged.
                            for (i = tavernGeneral - 1; i >= 0; i--) {
                                if (!generals[i].deployed) {
                                    tavernGeneral = i;
                                    break;
                                }
                            }
                        } else if (menuIndex == 1) {
                            subIndex = (subIndex - 1 < 0) ? 4 : subIndex - 1;
                        } else if (menuIndex > 5) {
                            // Menus 6, 7 and 9 reach this branch, because 8 is taken earlier.
                            // Each has two entries, so up and down both toggle subIndex.
                            subIndex = (subIndex + 1) % 2;
                        } else if (menuIndex == 0) {
                            subIndex = (subIndex - 1 < 0) ? 6 : subIndex - 1;
                        }
                    } else if (!actionMenuOpen) {
                        // Top-level menu movement. Menus 2..6 are entered only when the matching
                        // buildingLevels entry is above 0, and menu 9 only when the city has a
                        // stationed general (stationedGeneral >= 0).
                        if (menuIndex < 2) {
                            menuIndex = 7;
                        } else if (menuIndex == 7 || menuIndex == 6) {
                            menuIndex = 8;
                        } else if (menuIndex == 5 && cities[currentCity].buildingLevels[6] > 0) {
                            menuIndex = 6;
                        } else if (menuIndex == 5) {
                            menuIndex = 7;
                        } else if (menuIndex < 4) {
                            // Reached only for menus 2 and 3: 2 becomes 1 and 3 becomes 0.
                            menuIndex = 3 - menuIndex;
                        } else if (menuIndex == 4 && cities[currentCity].buildingLevels[5] > 0) {
                            menuIndex = 5;
                        } else if (menuIndex == 4) {
                            menuIndex = 0;
                        } else if (menuIndex == 9 && cities[currentCity].buildingLevels[3] > 0) {
                            menuIndex = 3;
                        } else if (menuIndex == 9) {
                            menuIndex = 0;
                        }
                    }
                }
                break;

            case DOWN:
                if (slotListOpen) {
                    selectedSlot = (selectedSlot + 1 > 2) ? 0 : selectedSlot + 1;
                } else if (cityInfoOpen) {
                    cityInfoScroll = (cityInfoScroll + 1 > 5) ? 5 : cityInfoScroll + 1;
                } else if (systemMenuOpen) {
                    systemMenuIndex = (systemMenuIndex + 1 > 4) ? 0 : systemMenuIndex + 1;
                } else if (selectingCity) {
                    cityCursor = (cityCursor + 1 > ownCityCount - 1) ? 0 : cityCursor + 1;
                } else if (!buildingInfoOpen && battleResult < 0 && battleOutcome <= 0) {
                    int i;
                    if (!questionOpen && !itemDialogOpen && optionPageOpen) {
                        if (menuIndex == 6) {
                            itemIndex = (itemIndex + 1 > 2 + cities[currentCity].buildingLevels[6]) ? 0 : itemIndex + 1;
                        } else if (menuIndex == 9 && subIndex == 0) {
                            itemIndex = (itemIndex + 1 > 4) ? 0 : itemIndex + 1;
                        } else if (menuIndex == 7) {
                            itemIndex = (itemIndex + 1 > 2 + subIndex * 7) ? 0 : itemIndex + 1;
                        }
                    } else if (!questionOpen && !optionPageOpen && actionMenuOpen) {
                        if (menuIndex == 8) {
                            // Searches forward up to index 14, so generals must hold at least 15
                            // entries.
                            for (i = tavernGeneral + 1; i < 15; i++) {
                                if (!generals[i].deployed) {
                                    tavernGeneral = i;
                                    break;
                                }
                            }
                        } else if (menuIndex == 1) {
                            subIndex = (subIndex + 1 > 4) ? 0 : subIndex + 1;
                        } else if (menuIndex > 5) {
                            subIndex = (subIndex + 1) % 2;
                        } else if (menuIndex == 0) {
                            subIndex = (subIndex + 1 > 6) ? 0 : subIndex + 1;
                        }
                    } else if (!actionMenuOpen) {
                        // Moving down tries the available menus in a fixed preference order and
                        // falls back to menu 9 only when the city has a stationed general. If nothing is
                        // available, menuIndex stays put.
                        if (menuIndex == 8) {
                            menuIndex = 7;
                        } else if (menuIndex == 7) {
                            menuIndex = 0;
                        } else if (menuIndex == 6) {
                            if (cities[currentCity].buildingLevels[5] > 0) {
                                menuIndex = 5;
                            } else {
                                menuIndex = 0;
                            }
                        } else if (menuIndex == 0) {
                            if (cities[currentCity].buildingLevels[3] > 0) {
                                menuIndex = 3;
                            } else if (cities[currentCity].buildingLevels[2] > 0) {
                                menuIndex = 2;
                            } else if (cities[currentCity].buildingLevels[4] > 0) {
                                menuIndex = 4;
                            } else if (cities[currentCity].stationedGeneral >= 0) {
                                menuIndex = 9;
                            }
                        } else if (menuIndex == 1) {
                            if (cities[currentCity].buildingLevels[2] > 0) {
                                menuIndex = 2;
                            } else if (cities[currentCity].buildingLevels[3] > 0) {
                                menuIndex = 3;
                            } else if (cities[currentCity].buildingLevels[4] > 0) {
                                menuIndex = 4;
                            } else if (cities[currentCity].stationedGeneral >= 0) {
                                menuIndex = 9;
                            }
                        } else if (menuIndex == 5) {
                            if (cities[currentCity].buildingLevels[4] > 0) {
                                menuIndex = 4;
                            } else if (cities[currentCity].buildingLevels[3] > 0) {
                                menuIndex = 3;
                            } else if (cities[currentCity].buildingLevels[2] > 0) {
                                menuIndex = 2;
                            } else if (cities[currentCity].stationedGeneral >= 0) {
                                menuIndex = 9;
                            }
                        } else if (menuIndex > 1 && menuIndex < 5 && cities[currentCity].stationedGeneral >= 0) {
                            menuIndex = 9;
                        }
                    }
                }
                break;

            case LEFT:
                if (questionOpen) {
                    confirmYes = !confirmYes;
                } else if (marchingOut) {
                    // While marching out, each press moves sliderAmount by (carried gold + gold) / 20
                    // + 1, so the step is at least 1 even for small totals. For example, carried
                    // gold 40 and gold 160 give a step of 11. sliderAmount stays at or above
                    // -carried gold.
                    sliderAmount = (sliderAmount - (generals[cities[currentCity].stationedGeneral].carriedGold + gold) / 20 - 1 < -generals[cities[currentCity].stationedGeneral].carriedGold)
                            ? -generals[cities[currentCity].stationedGeneral].carriedGold
                            : sliderAmount - (generals[cities[currentCity].stationedGeneral].carriedGold + gold) / 20 - 1;
                } else if (itemDialogOpen) {
                    int i;
                    if (menuIndex == 6 && itemIndex == 4 && subIndex == 1) {
                        // Visits up to 10 slots, skipping those whose flag is negative. If every
                        // flag is negative, ten steps bring treasurySlot back to where it started.
                        for (i = 0; i < 10; i++) {
                            treasurySlot = (treasurySlot - 1 < 0) ? 9 : treasurySlot - 1;
                            if (cities[currentCity].treasury[treasurySlot] >= 0)
                                break;
                        }
                    } else if (menuIndex == 6 && itemIndex < 4) {
                        // The range depends on subIndex: gold divided by the price of this item, or
                        // the city's goods stock. itemIndex is below 4 here, which matches the four
                        // prices. For example, gold 200 with item 0 gives amount 10 and a step of
                        // 2. sliderAmount stays within 0 .. amount.
                        int amount = (subIndex == 0) ? gold / goodsPrices[itemIndex] : cities[currentCity].goods[itemIndex];
                        sliderAmount = (sliderAmount - amount / 10 - 1 < 0) ? 0 : sliderAmount - amount / 10 - 1;
                    } else if (menuIndex == 9 && subIndex == 0) {
                        int cost = cities[currentCity].garrison[itemIndex];
                        int bonus = generals[cities[currentCity].stationedGeneral].troops[itemIndex];
                        // The lower bound is -bonus and the right-key upper bound is cost. The
                        // step is (cost + bonus) / 10 + 1.
                        sliderAmount = (sliderAmount - (cost + bonus) / 10 - 1 < -bonus)
                                ? -bonus
                                : sliderAmount - (cost + bonus) / 10 - 1;
                    }
                } else if (optionPageOpen) {
                    int i;
                    if (menuIndex == 1) {
                        // The step matches the right key: reserves / 5 + 1, and sliderAmount is never below
                        // 0.
                        sliderAmount = (sliderAmount - cities[currentCity].reserves[subIndex] / 5 - 1 < 0)
                                ? 0
                                : sliderAmount - cities[currentCity].reserves[subIndex] / 5 - 1;
                    } else if (menuIndex == 7 && subIndex == 0) {
                        // Skips empty treasures places (-1) over three entries. If all three are negative,
                        // itemIndex ends where it began.
                        for (i = 0; i < 3; i++) {
                            itemIndex = (itemIndex - 1 < 0) ? 2 : itemIndex - 1;
                            if (generals[cities[currentCity].stationedGeneral].treasures[itemIndex] >= 0)
                                break;
                        }
                    } else if (menuIndex == 7 && subIndex == 1) {
                        // The same skip over the 10 treasury places.
                        for (i = 0; i < 10; i++) {
                            itemIndex = (itemIndex - 1 < 0) ? 9 : itemIndex - 1;
                            if (cities[currentCity].treasury[itemIndex] >= 0)
                                break;
                        }
                    }
                } else if (actionMenuOpen) {
                    if (menuIndex == 8) {
                        confirmYes = !confirmYes;
                    } else if (menuIndex == 0) {
                        subIndex = (subIndex - 1 < 0) ? 6 : subIndex - 1;
                    } else if (menuIndex > 1 && menuIndex < 6) {
                        // menuIndex 2..5 selects goods entries 0..3. The amount is limited by
                        // garrison[0]. The step is cost / 10 + 1, clamped to 0 .. cost.
                        int cost = Math.min(cities[currentCity].garrison[0], cities[currentCity].goods[menuIndex - 2]);
                        sliderAmount = (sliderAmount - cost / 10 - 1 < 0) ? 0 : sliderAmount - cost / 10 - 1;
                    }
                } else if (!buildingInfoOpen && !selectingCity && !systemMenuOpen && battleResult < 0 && battleOutcome <= 0) {
                    if (menuIndex == 6) {
                        menuIndex = 7;
                    } else if (menuIndex == 5) {
                        menuIndex = 0;
                    } else if (menuIndex == 0) {
                        menuIndex = 1;
                    } else if (menuIndex == 3 && cities[currentCity].buildingLevels[2] > 0) {
                        menuIndex = 2;
                    } else if (menuIndex == 4 && cities[currentCity].buildingLevels[3] > 0) {
                        menuIndex = 3;
                    } else if (menuIndex == 4 && cities[currentCity].buildingLevels[2] > 0) {
                        menuIndex = 2;
                    }
                }
                break;

            case RIGHT:
                if (questionOpen) {
                    confirmYes = !confirmYes;
                } else if (marchingOut) {
                    // The same step upward, capped at gold.
                    sliderAmount = (sliderAmount + (generals[cities[currentCity].stationedGeneral].carriedGold + gold) / 20 + 1 > gold)
                            ? gold
                            : sliderAmount + (generals[cities[currentCity].stationedGeneral].carriedGold + gold) / 20 + 1;
                } else if (itemDialogOpen) {
                    int i;
                    if (menuIndex == 6 && itemIndex == 4 && subIndex == 1) {
                        for (i = 0; i < 10; i++) {
                            treasurySlot = (treasurySlot + 1 > 9) ? 0 : treasurySlot + 1;
                            if (cities[currentCity].treasury[treasurySlot] >= 0)
                                break;
                        }
                    } else if (menuIndex == 6 && itemIndex < 4) {
                        int amount = (subIndex == 0) ? gold / goodsPrices[itemIndex] : cities[currentCity].goods[itemIndex];
                        sliderAmount = (sliderAmount + amount / 10 + 1 > amount) ? amount : sliderAmount + amount / 10 + 1;
                    } else if (menuIndex == 9 && subIndex == 0) {
                        int cost = cities[currentCity].garrison[itemIndex];
                        int bonus = generals[cities[currentCity].stationedGeneral].troops[itemIndex];
                        sliderAmount = (sliderAmount + (cost + bonus) / 10 + 1 > cost)
                                ? cost
                                : sliderAmount + (cost + bonus) / 10 + 1;
                    }
                } else if (optionPageOpen) {
                    int i;
                    if (menuIndex == 1) {
                        // The cap is the smaller of the remaining bonus and what gold can pay for
                        // at this item's cost. For example, gold 100 at cost 20 allows 5. The step
                        // is cap / 5 + 1.
                        int maxUp = Math.min(cities[currentCity].reserves[subIndex], gold / recruitCosts[subIndex]);
                        sliderAmount = (sliderAmount + maxUp / 5 + 1 > maxUp) ? maxUp : sliderAmount + maxUp / 5 + 1;
                    } else if (menuIndex == 7 && subIndex == 0) {
                        for (i = 0; i < 3; i++) {
                            itemIndex = (itemIndex + 1 > 2) ? 0 : itemIndex + 1;
                            if (generals[cities[currentCity].stationedGeneral].treasures[itemIndex] >= 0)
                                break;
                        }
                    } else if (menuIndex == 7 && subIndex == 1) {
                        for (i = 0; i < 10; i++) {
                            itemIndex = (itemIndex + 1 > 9) ? 0 : itemIndex + 1;
                            if (cities[currentCity].treasury[itemIndex] >= 0)
                                break;
                        }
                    }
                } else if (actionMenuOpen) {
                    if (menuIndex == 8) {
                        confirmYes = !confirmYes;
                    } else if (menuIndex == 0) {
                        subIndex = (subIndex + 1 > 6) ? 0 : subIndex + 1;
                    } else if (menuIndex > 1 && menuIndex < 6) {
                        int cost = Math.min(cities[currentCity].garrison[0], cities[currentCity].goods[menuIndex - 2]);
                        sliderAmount = (sliderAmount + cost / 10 + 1 > cost) ? cost : sliderAmount + cost / 10 + 1;
                    }
                } else if (!buildingInfoOpen && !selectingCity && !systemMenuOpen && battleResult < 0 && battleOutcome <= 0) {
                    if (menuIndex == 7 && cities[currentCity].buildingLevels[6] > 0) {
                        menuIndex = 6;
                    } else if (menuIndex == 1) {
                        menuIndex = 0;
                    } else if (menuIndex == 0 && cities[currentCity].buildingLevels[5] > 0) {
                        menuIndex = 5;
                    } else if (menuIndex == 2 && cities[currentCity].buildingLevels[3] > 0) {
                        menuIndex = 3;
                    } else if (menuIndex == 2 && cities[currentCity].buildingLevels[4] > 0) {
                        menuIndex = 4;
                    } else if (menuIndex == 3 && cities[currentCity].buildingLevels[4] > 0) {
                        menuIndex = 4;
                    }
                }
                break;

            case FIRE:
                handleCityConfirm();
                // no break: the number-key checks below run as well

            default:
                if (keyCode == Canvas.KEY_NUM7) {
                    // Number 7 toggles city selection only when no menu, alert, battle, event or
                    // collection is showing. The cursor always restarts at the first city.
                    if (!actionMenuOpen && !buildingInfoOpen && !systemMenuOpen && !leavingCity && !marchingOut && eventIndex < 0 && battleResult < 0 && !treasureFound && battleOutcome <= 0) {
                        cityCursor = 0;
                        selectingCity = !selectingCity;
                    }
                } else if (keyCode == Canvas.KEY_NUM9 && !actionMenuOpen && !selectingCity && !systemMenuOpen && menuIndex != 9 && !leavingCity && !marchingOut && eventIndex < 0 && battleResult < 0 && !treasureFound && battleOutcome <= 0) {
                    // Number 9 toggles the building description under the same conditions, and never
                    // while menu 9 is open.
                    buildingInfoOpen = !buildingInfoOpen;
                }
                break;
        }
    }

    /**
     * Unlike handleCityKey, this handler keeps the message while an event is showing.
     */
    private void handleMapKey(int keyCode) {
        if (message != null && eventIndex < 0) {
            message = null;
        }

        int action = getGameAction(keyCode);
        switch (action) {
            case UP:
                // Up is ignored while any event, battle result, outcome, reward or collection is
                // on screen. The order of these checks does not matter, since every one of them
                // just exits.
                if (infoOpen && !mapMenuOpen) {
                    break;
                } else if (eventIndex >= 0) {
                    break;
                } else if (battleResult >= 0) {
                    break;
                } else if (battleOutcome > 0) {
                    break;
                } else if (expGained > 0) {
                    break;
                } else if (goldGained > 0) {
                    break;
                } else if (treasureFound) {
                    break;
                } else if (mapMenuOpen) {
                    if (slotListOpen) {
                        selectedSlot = (selectedSlot - 1 < 0) ? 2 : selectedSlot - 1;
                    } else if (infoOpen) {
                        if (actionMenuOpen) {
                            if (menuIndex == 1 && !optionPageOpen) {
                                // (subIndex + 2) % 3 steps back by one. Adding modulus - 1 keeps
                                // the value non-negative, because Java's % keeps the sign of the
                                // left operand.
                                subIndex = (subIndex + 2) % 3;
                            } else if (menuIndex == 0 && !optionPageOpen) {
                                // The same backward step over 7 entries. For example, 0 becomes 6.
                                subIndex = (subIndex + 6) % 7;
                            }
                        }
                    } else if (cityOverviewOpen && !cityDetailOpen) {
                        // Steps back one frame over 12 without going negative. For example, 0
                        // becomes 11.
                        selectedCity = (selectedCity + 11) % 12;
                    } else if (!cityOverviewOpen) {
                        // This handler uses six action types (0..5), where handleCityKey uses
                        // five.
                        systemMenuIndex = (systemMenuIndex - 1 < 0) ? 5 : systemMenuIndex - 1;
                    }
                } else if (freeScroll) {
                    // Free-scroll cursor on a staggered grid: rows are 8 px apart and columns 32
                    // px, with even rows drawn 16 px to the left (((row % 2) - 1) * 16 gives -16
                    // for even rows and 0 for odd). A row step changes the column only when
                    // leaving an odd row, so the cursor moves diagonally. Rows are kept from 4 up
                    // to the bottom limit, and columns stay below 31.
                    if (cursorRow > 3 && cursorCol + (cursorRow + 1) % 2 < 31) {
                        cursorCol += cursorRow % 2;
                        cursorRow--;
                        // The camera is centred on the cursor and clamped to a 1024 px map. For
                        // example, row 10 with screenHeight 160 gives 80 - 80 = 0. Row 30 gives
                        // 240 - 80 = 160, well under 1024 - 160.
                        cameraY = Math.max(0, Math.min(1024 - screenHeight, cursorRow * 8 - screenHeight / 2));
                        // For example, col 5 on even row 10 gives x = 160 - 16 = 144. The view's
                        // left edge is that x minus half the screen width, clamped to 0 .. 1024 -
                        // screenWidth.
                        cameraX = Math.max(0, Math.min(1024 - screenWidth, cursorCol * 32 + ((cursorRow % 2) - 1) * 16 - screenWidth / 2));
                    }
                } else if (returnMenuIndex >= 0 && selectingCity) {
                    cityCursor--;
                    if (cityCursor < 0) {
                        cityCursor = ownCityCount - 1;
                    }
                } else if (currentHero >= 0 && eventIndex < 0 && returnMenuIndex < 0) {
                    // Direction keys give the selected general an order: up 1, down 2, left 3,
                    // right 4.
                    generals[currentHero].moveDirection = 1;
                }
                break;

            case LEFT:
                if (battleResult >= 0) {
                    break;
                } else if (battleOutcome > 0) {
                    break;
                } else if (expGained > 0) {
                    break;
                } else if (goldGained > 0) {
                    break;
                } else if (treasureFound) {
                    break;
                }
                if (mapMenuOpen) {
                    if (questionOpen) {
                        confirmYes = !confirmYes;
                    } else if (infoOpen && !actionMenuOpen) {
                        // The alternate menu cycles through three entries: left steps back and
                        // right steps forward.
                        menuIndex = (menuIndex + 2) % 3;
                    } else if (cityOverviewOpen && !cityDetailOpen) {
                        selectedCity = (selectedCity + 11) % 12;
                    }
                } else if (questionOpen) {
                    confirmYes = !confirmYes;
                } else if (eventIndex < 0) {
                    if (freeScroll && !infoOpen) {
                        if (cursorRow > 3 && cursorCol + cursorRow % 2 > 2) {
                            cursorRow--;
                            cursorCol -= cursorRow % 2;
                            cameraY = Math.max(0, Math.min(1024 - screenHeight, cursorRow * 8 - screenHeight / 2));
                            cameraX = Math.max(0, Math.min(1024 - screenWidth, cursorCol * 32 + ((cursorRow % 2) - 1) * 16 - screenWidth / 2));
                        }
                    } else if (returnMenuIndex >= 0) {
                        if (!selectingCity) {
                            returnMenuIndex = (returnMenuIndex + 2) % 3;
                        }
                    } else if (currentHero >= 0 && eventIndex < 0) {
                        generals[currentHero].moveDirection = 3;
                    }
                } else {
                    // While an event is showing, left and right only toggle the yes/no answer.
                    confirmYes = !confirmYes;
                }
                break;

            case RIGHT:
                if (battleResult >= 0) {
                    break;
                } else if (battleOutcome > 0) {
                    break;
                } else if (expGained > 0) {
                    break;
                } else if (goldGained > 0) {
                    break;
                } else if (treasureFound) {
                    break;
                } else if (mapMenuOpen) {
                    if (questionOpen) {
                        confirmYes = !confirmYes;
                    } else if (infoOpen && !actionMenuOpen) {
                        menuIndex = (menuIndex + 1) % 3;
                    } else if (cityOverviewOpen && !cityDetailOpen) {
                        selectedCity = (selectedCity + 1) % 12;
                    }
                } else if (questionOpen) {
                    confirmYes = !confirmYes;
                } else if (eventIndex < 0) {
                    if (freeScroll && !infoOpen) {
                        if (cursorRow < 128 && cursorCol + (cursorRow + 1) % 2 < 31) {
                            cursorCol += cursorRow % 2;
                            cursorRow++;
                            cameraY = Math.max(0, Math.min(1024 - screenHeight, cursorRow * 8 - screenHeight / 2));
                            cameraX = Math.max(0, Math.min(1024 - screenWidth, cursorCol * 32 + ((cursorRow % 2) - 1) * 16 - screenWidth / 2));
                        }
                    } else if (returnMenuIndex >= 0) {
                        if (!selectingCity) {
                            returnMenuIndex = (returnMenuIndex + 1) % 3;
                        }
                    } else if (currentHero >= 0 && eventIndex < 0) {
                        generals[currentHero].moveDirection = 4;
                    }
                } else {
                    confirmYes = !confirmYes;
                }
                break;

            case DOWN:
                if (infoOpen && !mapMenuOpen) {
                    break;
                } else if (eventIndex >= 0) {
                    break;
                } else if (battleResult >= 0) {
                    break;
                } else if (battleOutcome > 0) {
                    break;
                } else if (expGained > 0) {
                    break;
                } else if (goldGained > 0) {
                    break;
                } else if (treasureFound) {
                    break;
                } else if (mapMenuOpen) {
                    if (slotListOpen) {
                        selectedSlot++;
                        if (selectedSlot > 2) {
                            selectedSlot = 0;
                        }
                    } else if (infoOpen) {
                        if (actionMenuOpen) {
                            if (menuIndex == 1 && !optionPageOpen) {
                                subIndex = (subIndex + 1) % 3;
                            } else if (menuIndex == 0 && !optionPageOpen) {
                                subIndex = (subIndex + 1) % 7;
                            }
                        }
                    } else if (cityOverviewOpen && !cityDetailOpen) {
                        selectedCity = (selectedCity + 1) % 12;
                    } else if (!cityOverviewOpen) {
                        systemMenuIndex = (systemMenuIndex + 1 > 5) ? 0 : systemMenuIndex + 1;
                    }
                } else if (freeScroll) {
                    // The row limit for moving down is one less than for moving right, because
                    // down also shifts the column.
                    if (cursorRow < 127 && cursorCol + cursorRow % 2 > 2) {
                        cursorRow++;
                        cursorCol -= cursorRow % 2;
                        cameraY = Math.max(0, Math.min(1024 - screenHeight, cursorRow * 8 - screenHeight / 2));
                        cameraX = Math.max(0, Math.min(1024 - screenWidth, cursorCol * 32 + ((cursorRow % 2) - 1) * 16 - screenWidth / 2));
                    }
                } else if (returnMenuIndex >= 0 && selectingCity) {
                    cityCursor++;
                    if (cityCursor >= ownCityCount) {
                        cityCursor = 0;
                    }
                } else if (currentHero >= 0 && eventIndex < 0 && returnMenuIndex < 0) {
                    generals[currentHero].moveDirection = 2;
                }
                break;

            case FIRE:
                handleMapConfirm();
                break;

            default:
                if (keyCode == Canvas.KEY_NUM7) {
                    if (!mapMenuOpen && !freeScroll && !stepInProgress && !infoOpen && !questionOpen && eventIndex < 0 && returnMenuIndex < 0 && currentHero >= 0 && battleResult < 0 && expGained <= 0 && goldGained <= 0 && !treasureFound && battleOutcome <= 0) {
                        // Cycles to the next general after currentHero that is deployed, not
                        // stationed and own (faction 0). There are exactly 15 steps, so if none qualifies,
                        // currentHero returns to its starting value and the camera is left
                        // unchanged.
                        for (int idx = 0; idx < 15; idx++) {
                            currentHero = (currentHero + 1) % 15;
                            if (generals[currentHero].deployed && !generals[currentHero].stationed && generals[currentHero].faction == 0) {
                                // Centres the camera on the chosen general, clamped to the 1024 px
                                // map like the cursor camera.
                                cameraY = Math.max(0, Math.min(1024 - screenHeight, generals[currentHero].mapY - screenHeight / 2));
                                cameraX = Math.max(0, Math.min(1024 - screenWidth, generals[currentHero].mapX - screenWidth / 2));
                                break;
                            }
                        }
                    }
                } else if (keyCode == Canvas.KEY_NUM9 && !mapMenuOpen && eventIndex < 0 && returnMenuIndex < 0 && !questionOpen && currentHero >= 0) {
                    freeScroll = !freeScroll;
                    if (freeScroll) {
                        // Inverse of the cursor-to-pixel mapping when free scroll opens. For
                        // example, pixelX 100 and pixelY 80 (pixel row 10, even) give col (100 -
                        // 0) / 32 = 3 and row (80 + 8) / 8 = 11. With pixelY 88, the odd pixel row
                        // adds 16 before dividing.
                        cursorCol = (generals[currentHero].mapX - ((generals[currentHero].mapY / 8 + 1) % 2 - 1) * 16) / 32;
                        cursorRow = (generals[currentHero].mapY + 8) / 8;
                    }
                }
                break;
        }
    }

    private void handleBattleKey(int keyCode) {
        if (message != null) {
            message = null;
        }
        // Any key clears the message first, even when the rest of the input is ignored while an
        // animation or the opening pan is running.
        if (stratagemPlaying || strikePlaying || introPanTimer > 0) {
            return;
        }
        switch (getGameAction(keyCode)) {

            case UP:
                if (menuOpen) {
                    if (unitInfoOpen || facingDialogOpen) {

                        if (facingDialogOpen) {
                            confirmYes = confirmYes ? false : true;
                        }
                    } else {
                        // Six entries, wrapping 0 -> 5. DOWN wraps 5 -> 0.
                        menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;
                    }
                } else {
                    if (aimingStrike) {
                        // Type 2 aims with a free offset (aimDx, aimDy). Every other type only
                        // stores a unit direction.
                        if (playerUnits[activeUnit].type != 2) {
                            playerUnits[activeUnit].aimDy = -1;
                            playerUnits[activeUnit].aimDx = 0;
                        } else {
                            if (Math.abs(playerUnits[activeUnit].aimDy - 1) + Math.abs(playerUnits[activeUnit].aimDx) < 4) {
                                playerUnits[activeUnit].aimDy--;
                            }
                            if (playerUnits[activeUnit].posY / 24 + playerUnits[activeUnit].aimDy < 0) {
                                playerUnits[activeUnit].aimDy++;
                            }
                        }
                    } else {
                        if (aimingStratagem) {
                            // Triggers 1 and 2 move a free cursor clamped to 0..15. Any other
                            // trigger snaps the cursor between the entries in enemyUnits that are
                            // in play.
                            if (selectedStratagem == 1 || selectedStratagem == 2) {
                                targetRow = targetRow - 1 < 0 ? 0 : targetRow - 1;
                            } else {
                                int idx;
                                // If no selectable entry sits under the cursor, idx ends at 5 and
                                // the backward search starts from entry 4.
                                for (idx = 0; idx < 5; idx++) {
                                    if (enemyUnits[idx].inPlay && enemyUnits[idx].posX / 24 == targetCol && enemyUnits[idx].posY / 24 == targetRow) {
                                        break;
                                    }
                                }
                                // Steps backward, since (idx + 4) % 5 is idx - 1 modulo 5. The
                                // loop only ends if at least one entry is in play. LEFT and
                                // RIGHT step the same way; DOWN steps forward.
                                for (idx = (idx + 4) % 5; !enemyUnits[idx].inPlay; idx = (idx + 4) % 5) {
                                }
                                targetCol = enemyUnits[idx].posX / 24;
                                targetRow = enemyUnits[idx].posY / 24;
                            }
                            // Centres the view on the cursor and clamps it to 0..(384 - screen
                            // size). With screenWidth 176 and column 10: 240 - 72 = 168, under the
                            // limit 208, so offsetX = 168.
                            offsetX = Math.max(0, Math.min(targetCol * 24 - GameCanvas.screenWidth / 48 * 24, 8 * 48 - GameCanvas.screenWidth));
                            offsetY = Math.max(0, Math.min(targetRow * 24 - GameCanvas.screenHeight / 48 * 24, 8 * 48 - GameCanvas.screenHeight));
                        } else {
                            if (selectedStratagem >= 0) {
                                // A non-negative selectedStratagem is a choice among 0..3 that wraps.
                                // -1 means the arrows move the active unit.
                                selectedStratagem--;
                                if (selectedStratagem < 0) {
                                    selectedStratagem = 3;
                                }
                            } else {
                                if (playerUnits[activeUnit].posY <= 0) {
                                    break;
                                }
                                if (playerUnits[activeUnit].energy < moveCost[playerUnits[activeUnit].type][battleTerrain[(playerUnits[activeUnit].posY / 24 - 1) * 16 + playerUnits[activeUnit].posX / 24] % 10] * 100 / playerStats[7]) {
                                    message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                                    break;
                                }
                                // posY * 2 / 3 equals row * 16 when posY is a multiple of 24 (72
                                // -> 48 = 3 * 16), so this is the tile one row up.
                                if (freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3 - 16]) {
                                    // Free the old tile, move, then occupy the new one. Swapping
                                    // this order would mark the wrong tile.
                                    freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3] = true;
                                    playerUnits[activeUnit].posY -= 24;
                                    freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3] = false;
                                    offsetY = playerUnits[activeUnit].posY - GameCanvas.screenHeight / 48 * 24 > 0 ? playerUnits[activeUnit].posY - GameCanvas.screenHeight / 48 * 24 < 8 * 48 - GameCanvas.screenHeight ? playerUnits[activeUnit].posY - GameCanvas.screenHeight / 48 * 24 : 8 * 48 - GameCanvas.screenHeight : 0;
                                    playerUnits[activeUnit].energy -= moveCost[playerUnits[activeUnit].type][battleTerrain[playerUnits[activeUnit].posY / 24 * 16 + playerUnits[activeUnit].posX / 24] % 10] * 100 / playerStats[7];
                                }
                            }
                        }
                    }
                }
                break;
            case LEFT:
                if (menuOpen) {

                    if (questionOpen) {
                        confirmYes = confirmYes ? false : true;
                    }

                } else {
                    if (aimingStrike) {

                        if (playerUnits[activeUnit].type != 2) {
                            playerUnits[activeUnit].aimDy = 0;
                            playerUnits[activeUnit].aimDx = -1;
                        } else {
                            if (Math.abs(playerUnits[activeUnit].aimDy) + Math.abs(playerUnits[activeUnit].aimDx - 1) < 4) {
                                playerUnits[activeUnit].aimDx--;
                            }
                            if (playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].aimDx < 0) {
                                playerUnits[activeUnit].aimDx++;
                            }
                        }
                    } else if (aimingStratagem) {

                        if (selectedStratagem == 1 || selectedStratagem == 2) {
                            targetCol = targetCol - 1 < 0 ? 0 : targetCol - 1;
                        } else {
                            int idx;
                            for (idx = 0; idx < 5; idx++) {
                                if (enemyUnits[idx].inPlay && enemyUnits[idx].posX / 24 == targetCol && enemyUnits[idx].posY / 24 == targetRow) {
                                    break;
                                }
                            }
                            for (idx = (idx + 4) % 5; !enemyUnits[idx].inPlay; idx = (idx + 4) % 5) {
                            }
                            targetCol = enemyUnits[idx].posX / 24;
                            targetRow = enemyUnits[idx].posY / 24;
                        }
                        offsetX = Math.max(0, Math.min(targetCol * 24 - GameCanvas.screenWidth / 48 * 24, 8 * 48 - GameCanvas.screenWidth));
                        offsetY = Math.max(0, Math.min(targetRow * 24 - GameCanvas.screenHeight / 48 * 24, 8 * 48 - GameCanvas.screenHeight));
                    } else if (selectedStratagem < 0 && playerUnits[activeUnit].posX > 0) {

                        // posY * 2 / 3 - 1 + col is the tile to the left. The posX > 0 test
                        // above keeps this index on the same row.
                        if (playerUnits[activeUnit].energy < moveCost[playerUnits[activeUnit].type][battleTerrain[playerUnits[activeUnit].posY * 2 / 3 + playerUnits[activeUnit].posX / 24 - 1] % 10] * 100 / playerStats[7]) {
                            message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                        } else {
                            if (freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3 - 1]) {
                                freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3] = true;
                                playerUnits[activeUnit].posX -= 24;
                                freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3] = false;
                                offsetX = playerUnits[activeUnit].posX - GameCanvas.screenWidth / 48 * 24 > 0 ? playerUnits[activeUnit].posX - GameCanvas.screenWidth / 48 * 24 < 8 * 48 - GameCanvas.screenWidth ? playerUnits[activeUnit].posX - GameCanvas.screenWidth / 48 * 24 : 8 * 48 - GameCanvas.screenWidth : 0;
                                playerUnits[activeUnit].energy -= moveCost[playerUnits[activeUnit].type][battleTerrain[playerUnits[activeUnit].posY / 24 * 16 + playerUnits[activeUnit].posX / 24] % 10] * 100 / playerStats[7];
                            }
                        }
                    }
                }
                break;
            case RIGHT:
                if (menuOpen) {

                    if (questionOpen) {
                        confirmYes = confirmYes ? false : true;
                    }

                } else {
                    if (aimingStrike) {

                        if (playerUnits[activeUnit].type != 2) {
                            playerUnits[activeUnit].aimDy = 0;
                            playerUnits[activeUnit].aimDx = 1;
                        } else {
                            if (Math.abs(playerUnits[activeUnit].aimDy) + Math.abs(playerUnits[activeUnit].aimDx + 1) < 4) {
                                playerUnits[activeUnit].aimDx++;
                            }
                            if (playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].aimDx > 15) {
                                playerUnits[activeUnit].aimDx--;
                            }
                        }
                    } else if (aimingStratagem) {

                        if (selectedStratagem == 1 || selectedStratagem == 2) {
                            targetCol = targetCol + 1 > 15 ? 15 : targetCol + 1;
                        } else {
                            int idx;
                            for (idx = 0; idx < 5; idx++) {
                                if (enemyUnits[idx].inPlay && enemyUnits[idx].posX / 24 == targetCol && enemyUnits[idx].posY / 24 == targetRow) {
                                    break;
                                }
                            }
                            for (idx = (idx + 4) % 5; !enemyUnits[idx].inPlay; idx = (idx + 4) % 5) {
                            }
                            targetCol = enemyUnits[idx].posX / 24;
                            targetRow = enemyUnits[idx].posY / 24;
                        }
                        offsetX = Math.max(0, Math.min(targetCol * 24 - GameCanvas.screenWidth / 48 * 24, 8 * 48 - GameCanvas.screenWidth));
                        offsetY = Math.max(0, Math.min(targetRow * 24 - GameCanvas.screenHeight / 48 * 24, 8 * 48 - GameCanvas.screenHeight));
                    } else if (selectedStratagem < 0 && playerUnits[activeUnit].posX / 24 < 15) {

                        // Column + 1 stays on the row because the branch requires column < 15.
                        if (playerUnits[activeUnit].energy < moveCost[playerUnits[activeUnit].type][battleTerrain[playerUnits[activeUnit].posY / 24 * 16 + playerUnits[activeUnit].posX / 24 + 1] % 10] * 100 / playerStats[7]) {
                            message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                        } else {
                            if (freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3 + 1]) {
                                freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3] = true;
                                playerUnits[activeUnit].posX += 24;
                                freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3] = false;
                                offsetX = playerUnits[activeUnit].posX - GameCanvas.screenWidth / 48 * 24 > 0 ? playerUnits[activeUnit].posX - GameCanvas.screenWidth / 48 * 24 < 8 * 48 - GameCanvas.screenWidth ? playerUnits[activeUnit].posX - GameCanvas.screenWidth / 48 * 24 : 8 * 48 - GameCanvas.screenWidth : 0;
                                playerUnits[activeUnit].energy -= moveCost[playerUnits[activeUnit].type][battleTerrain[playerUnits[activeUnit].posY / 24 * 16 + playerUnits[activeUnit].posX / 24] % 10] * 100 / playerStats[7];
                            }
                        }
                    }
                }
                break;
            case DOWN:
                if (menuOpen) {
                    if (unitInfoOpen || facingDialogOpen) {

                        if (facingDialogOpen) {
                            confirmYes = confirmYes ? false : true;
                        }

                    } else {
                        menuIndex = menuIndex + 1 > 5 ? 0 : menuIndex + 1;
                    }
                } else {
                    if (aimingStrike) {

                        if (playerUnits[activeUnit].type != 2) {
                            playerUnits[activeUnit].aimDy = 1;
                            playerUnits[activeUnit].aimDx = 0;
                        } else {
                            if (Math.abs(playerUnits[activeUnit].aimDy + 1) + Math.abs(playerUnits[activeUnit].aimDx) < 4) {
                                playerUnits[activeUnit].aimDy++;
                            }
                            if (playerUnits[activeUnit].posY / 24 + playerUnits[activeUnit].aimDy > 15) {
                                playerUnits[activeUnit].aimDy--;
                            }
                        }
                    } else {
                        if (aimingStratagem) {
                            if (selectedStratagem == 1 || selectedStratagem == 2) {
                                targetRow = targetRow + 1 > 15 ? 15 : targetRow + 1;
                            } else {
                                // If the cursor is on no selectable entry, the forward search
                                // starts at entry 1.
                                int current = 0;
                                for (int idx = 0; idx < 5; idx++) {
                                    if (enemyUnits[idx].inPlay && enemyUnits[idx].posX / 24 == targetCol && enemyUnits[idx].posY / 24 == targetRow) {
                                        current = idx;
                                        break;
                                    }
                                }
                                int idx;
                                for (idx = (current + 1) % 5; !enemyUnits[idx].inPlay; idx = (idx + 1) % 5) {
                                }
                                targetCol = enemyUnits[idx].posX / 24;
                                targetRow = enemyUnits[idx].posY / 24;
                            }
                            offsetX = Math.max(0, Math.min(targetCol * 24 - GameCanvas.screenWidth / 48 * 24, 8 * 48 - GameCanvas.screenWidth));
                            offsetY = Math.max(0, Math.min(targetRow * 24 - GameCanvas.screenHeight / 48 * 24, 8 * 48 - GameCanvas.screenHeight));
                        } else {
                            if (selectedStratagem >= 0) {
                                selectedStratagem++;
                                if (selectedStratagem > 3) {
                                    selectedStratagem = 0;
                                }
                            } else {
                                if (playerUnits[activeUnit].posY / 24 >= 15) {
                                    break;
                                }
                                if (playerUnits[activeUnit].energy < moveCost[playerUnits[activeUnit].type][battleTerrain[(playerUnits[activeUnit].posY / 24 + 1) * 16 + playerUnits[activeUnit].posX / 24] % 10] * 100 / playerStats[7]) {
                                    message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                                    break;
                                }
                                if (freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3 + 16]) {
                                    freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3] = true;
                                    playerUnits[activeUnit].posY += 24;
                                    freeTiles[playerUnits[activeUnit].posX / 24 + playerUnits[activeUnit].posY * 2 / 3] = false;
                                    offsetY = playerUnits[activeUnit].posY - GameCanvas.screenHeight / 48 * 24 > 0 ? playerUnits[activeUnit].posY - GameCanvas.screenHeight / 48 * 24 < 8 * 48 - GameCanvas.screenHeight ? playerUnits[activeUnit].posY - GameCanvas.screenHeight / 48 * 24 : 8 * 48 - GameCanvas.screenHeight : 0;
                                    playerUnits[activeUnit].energy -= moveCost[playerUnits[activeUnit].type][battleTerrain[playerUnits[activeUnit].posY / 24 * 16 + playerUnits[activeUnit].posX / 24] % 10] * 100 / playerStats[7];
                                }
                            }
                        }
                    }
                }
                break;
            case FIRE:
                handleBattleConfirm();
                break;

            default:
                if (keyCode == Canvas.KEY_NUM7) {

                    if (!aimingStratagem && !aimingStrike && !menuOpen) {// 7

                        // Tries at most five units. If none is in play, five steps of +1 modulo
                        // 5 leave activeUnit where it started.
                        for (int idx = 0; idx < 5; idx++) {
                            activeUnit = (activeUnit + 1) % 5;
                            if (playerUnits[activeUnit].inPlay) {
                                offsetX = playerUnits[activeUnit].posX - GameCanvas.screenWidth / 48 * 24 > 0 ? playerUnits[activeUnit].posX - GameCanvas.screenWidth / 48 * 24 < 8 * 48 - GameCanvas.screenWidth ? playerUnits[activeUnit].posX - GameCanvas.screenWidth / 48 * 24 : 8 * 48 - GameCanvas.screenWidth : 0;
                                offsetY = playerUnits[activeUnit].posY - GameCanvas.screenHeight / 48 * 24 > 0 ? playerUnits[activeUnit].posY - GameCanvas.screenHeight / 48 * 24 < 8 * 48 - GameCanvas.screenHeight ? playerUnits[activeUnit].posY - GameCanvas.screenHeight / 48 * 24 : 8 * 48 - GameCanvas.screenHeight : 0;
                                break;
                            }
                        }
                    }
                } else if (keyCode == Canvas.KEY_NUM9) {

                    if (!aimingStratagem && !aimingStrike && !menuOpen) {// 9

                        // Clears the stored direction or aim of the active unit.
                        playerUnits[activeUnit].aimDx = 0;
                        playerUnits[activeUnit].aimDy = 0;
                    }
                }
                break;
        }
    }

    /**
     * Confirms the current screen. Only the first matching branch runs: pending action, city menu,
     * battle outcome, collection, gains, battle result, questionOpen, events, infoOpen, free scroll.
     */
    private void handleMapConfirm() {
        if (mapMenuOpen) {
            if (systemMenuIndex == 0) {
                systemMenuIndex = 0;
                mapMenuOpen = false;
            } else if (systemMenuIndex == 1) {

                // The first confirm opens the slot chooser at slot 0. The second saves. busy is
                // true only while saveSlot runs.
                if (slotListOpen) {
                    busy = true;
                    saveSlot(selectedSlot);
                    mapMenuOpen = false;
                    slotListOpen = false;
                    busy = false;
                } else {
                    slotListOpen = true;
                    selectedSlot = 0;
                }
            } else if (systemMenuIndex == 2) {
                if (infoOpen) {
                    if (optionPageOpen && menuIndex == 1) {
                        optionPageOpen = false;
                    } else if (optionPageOpen && menuIndex == 0) {
                        if (subIndex < 3) {
                            // Branch for subIndex 0..2: raises statLevels up to statCaps. The cost
                            // is 6 * (level + 50 - cap) + 12, so level 40 with cap 60 costs 192
                            // exp.
                            if (generals[currentHero].statLevels[subIndex] >= generals[currentHero].statCaps[subIndex]) {
                                message = "\u65e0\u6cd5\u518d\u589e\u52a0\u4e86";
                            } else if (generals[currentHero].exp < 6 * (generals[currentHero].statLevels[subIndex] + 50 - generals[currentHero].statCaps[subIndex]) + 12) {
                                message = "\u7ecf\u9a8c\u8fd8\u4e0d\u591f\u54e6";
                            } else {
                                // exp is taken before the level rises, because the cost depends on
                                // the current level.
                                generals[currentHero].exp -= 6 * (generals[currentHero].statLevels[subIndex] + 50 - generals[currentHero].statCaps[subIndex]) + 12;
                                generals[currentHero].statLevels[subIndex]++;
                            }
                        } else {
                            // subIndex 3 and 4 map to stat 0 and 1, and 5 and 6 map to stat 1 and
                            // 2, while stratagemLevels is indexed by subIndex - 3. An extra level must
                            // stay below its stat level. The cost is 3 * (extra + 100 - cap) + 12,
                            // so extra 5 with cap 60 costs 147.
                            int idx;
                            if (subIndex < 5) {
                                idx = subIndex - 3;
                            } else {
                                idx = subIndex - 4;
                            }
                            if (generals[currentHero].stratagemLevels[subIndex - 3] >= generals[currentHero].statLevels[idx]) {
                                message = "\u8981\u5148\u5347\u7ea7" + attributeNames[idx + 3] + "\u624d\u884c\u54e6";
                            } else if (generals[currentHero].exp < 3 * (generals[currentHero].stratagemLevels[subIndex - 3] + 100 - generals[currentHero].statCaps[idx]) + 12) {
                                message = "\u7ecf\u9a8c\u8fd8\u4e0d\u591f\u54e6";
                            } else {
                                generals[currentHero].exp -= 3 * (generals[currentHero].stratagemLevels[subIndex - 3] + 100 - generals[currentHero].statCaps[idx]) + 12;
                                generals[currentHero].stratagemLevels[subIndex - 3]++;
                            }
                        }
                    } else if (actionMenuOpen) {
                        if (menuIndex == 1 && generals[currentHero].treasures[subIndex] < 0) {
                            message = "\u6ca1\u6709\u5b9d\u7269";
                        } else {
                            optionPageOpen = true;
                            itemIndex = 0;
                        }
                    } else if (menuIndex == 2) {// back
                        infoOpen = false;
                    } else {
                        actionMenuOpen = true;
                        subIndex = 0;
                    }
                } else {
                    if (currentHero >= 0) {
                        infoOpen = true;
                        inspectTarget = currentHero;
                        menuIndex = 0;
                    } else {
                        message = "\u6ca1\u6709\u63a7\u5236\u82f1\u96c4";
                    }
                }
            } else if (systemMenuIndex == 3) {
                // Three confirms cycle cityOverviewOpen -> cityDetailOpen -> cleared. cityOverviewOpen is not reset here.
                if (cityDetailOpen) {

                    cityDetailOpen = false;
                } else {
                    if (cityOverviewOpen) {
                        cityDetailOpen = true;
                    } else {
                        selectedCity = ownCities[0];

                        cityOverviewOpen = true;
                    }
                }
            } else if (systemMenuIndex == 4) {

                // Help opens only when the midlet shows no form.
                if (GameCanvas.midlet.form == null) {
                    showHelp();
                }
            } else if (systemMenuIndex == 5) {
                // First confirm asks with yes preselected. Yes releases resources and goes back to
                // the title with busy held. No backs out.
                if (questionOpen && confirmYes) {
                    busy = true;
                    releaseResources();
                    mapMenuOpen = false;
                    prepareTitle();
                    gamePhase = 1;
                    busy = false;
                } else if (questionOpen && !confirmYes) {
                    mapMenuOpen = false;
                    systemMenuIndex = 0;
                    questionOpen = false;
                } else {// questionOpen = true
                    questionOpen = true;
                    confirmYes = true;
                }
            }
        } else if (returnMenuIndex >= 0) {
            // returnMenuIndex: 2 closes, 1 picks a city to view, 0 moves the general. Options 1 and
            // 0 need a first confirm to start choosing from ownCities.
            if (returnMenuIndex == 2) {

                returnMenuIndex = -1;
            } else if (returnMenuIndex == 1) {
                if (!selectingCity) {
                    selectingCity = true;
                    cityCursor = 0;
                } else {
                    currentCity = ownCities[cityCursor];
                    returnMenuIndex = -1;
                    selectingCity = false;
                    loadScene(1);
                }
            } else {// move

                if (!selectingCity) {
                    selectingCity = true;
                    cityCursor = 0;
                } else {
                    // Moving is refused if the city already has a stationed general (stationedGeneral >= 0
                    // means occupied).
                    if (cities[ownCities[cityCursor]].stationedGeneral >= 0) {
                        message = "\u6b64\u57ce\u5df2\u6709\u6b66\u5c06\u9a7b\u5b88";
                    } else {
                        currentCity = ownCities[cityCursor];
                        generals[currentHero].stationed = true;
                        generals[currentHero].faction = 0;
                        generals[currentHero].moveDirection = -2;
                        generals[currentHero].direction = -2;
                        // stationPositions packs x * 1000 + y. Code 120340 draws at (104, 356).
                        generals[currentHero].mapX = generals[currentHero].stationPositions[currentCity] / 1000 - 16;
                        generals[currentHero].mapY = generals[currentHero].stationPositions[currentCity] % 1000 + 16;
                        cities[currentCity].stationedGeneral = currentHero;
                        // Stationing turns the general's soldiers into gold. currentHero is cleared
                        // only after every use of it.
                        gold += generals[currentHero].carriedGold;
                        generals[currentHero].carriedGold = 0;
                        currentHero = -1;
                        selectingCity = false;
                        loadScene(1);
                        returnMenuIndex = -1;
                    }
                }
            }
        } else if (battleOutcome > 0) {
            battleOutcome = 0;
        } else if (treasureFound) {
            treasureFound = false;
            generals[currentHero].carriedGold += eventAmount;
            eventAmount = 0;
        } else if (goldGained > 0 || expGained > 0) {
            goldGained = 0;
            expGained = 0;
        } else {
            // Result codes with thousands digit >= 2 and last three digits >= 100 are shown twice.
            // 23150 becomes 13150, which the next confirm clears to -1.
            if (battleResult >= 20000 && battleResult % 1000 >= 100) {
                battleResult = battleResult % 10000 + 10000;
            } else if (battleResult >= 0) {

                battleResult = -1;
            } else if (questionOpen) {
                frame = 0;
                if (surrenderOffered && confirmYes) {
                    surrenderOffered = false;
                    questionOpen = false;
                    // Accepting adds eventAmount to all five troop slots and 9 exp per unit, so
                    // eventAmount 10 gives 90 exp.
                    for (int idx = 0; idx < 5; idx++) {
                        generals[currentHero].troops[idx] += eventAmount;
                    }
                    generals[currentHero].exp += eventAmount * 9;
                } else if (!surrenderOffered && !confirmYes) {
                    questionOpen = false;
                } else if (surrenderOffered || random(6000 + difficulty * 1000) >= (generals[currentHero].statLevels[2] + generals[currentHero].treasureBonus[2]) * 40) {
                    questionOpen = false;
                    surrenderOffered = false;
                    // Battle code (eventAmount + 1000) * 100 + currentHero, so eventAmount 5 with general 3
                    // gives 100503.
                    startBattle((eventAmount + 1000) * 100 + currentHero);
                } else {
                    surrenderOffered = true;
                }

            } else if (eventIndex >= 5000) {

                startBattle(eventIndex - 5000);
                eventIndex = -1;
            } else if (eventIndex >= 50) {

                startBattle(eventIndex - 30);
                eventIndex = -1;
            } else if (eventIndex == 20) {

                eventIndex = -1;
            } else if (eventIndex >= 0) {

                if (!confirmYes) {
                    eventIndex = -1;
                } else {

                    // Entering an own city (faction 0) stations the hero and opens it. Any other
                    // faction starts battle
                    // (eventIndex + 20) * 100 + currentHero, e.g. city 3 with general 2 gives 2302.
                    if (cities[eventIndex].faction == 0) {

                        busy = true;
                        generals[currentHero].stationed = true;
                        cities[eventIndex].stationedGeneral = currentHero;
                        currentCity = eventIndex;
                        gold += generals[currentHero].carriedGold;
                        generals[currentHero].carriedGold = 0;
                        eventIndex = -1;
                        currentHero = -1;
                        loadScene(1);
                        busy = false;
                    } else {
                        startBattle((eventIndex + 20) * 100 + currentHero);
                        eventIndex = -1;
                    }
                }
            } else if (infoOpen) {

                infoOpen = false;
            } else if (freeScroll) {

                inspectTarget = -1;
                // Rows are staggered: even rows shift 16 px left and each row is 8 px lower.
                // Column 3, row 4 gives point (80, 24).
                int pointX = cursorCol * 32 + (cursorRow % 2 - 1) * 16;
                int pointY = (cursorRow - 1) * 8;

                // Generals are tested before cities, so a general standing over a city is picked
                // first. Stationed or undeployed generals are skipped.
                for (int idx = 0; idx < 15; idx++) {
                    if (generals[idx].deployed && !generals[idx].stationed && pointX - generals[idx].mapX >= 0 && pointX - generals[idx].mapX < 35 && pointY - generals[idx].mapY >= -22 && pointY - generals[idx].mapY < 16) {
                        inspectTarget = idx;
                        break;
                    }
                }
                if (inspectTarget < 0) {
                    for (int idx = 0; idx < 12; idx++) {
                        if (pointX - cities[idx].mapX >= 0 && pointX - cities[idx].mapX < 64 && pointY - cities[idx].mapY >= -16 && pointY - cities[idx].mapY < 16) {
                            // Cities are reported as 20 + index so they stay apart from general
                            // indices 0..14.
                            inspectTarget = idx + 20;
                            break;
                        }
                    }
                }
                if (inspectTarget < 0) { // 没有可显示的人名、城市名

                    message = "\u6ca1\u6709\u654c\u4eba";
                } else {
                    infoOpen = true;
                }
            }

        }
    }

    // Handles the confirm key for whichever menu or dialog state is currently open.
    private void handleCityConfirm() {
        // Branches are tried in this order, so one press acts only on the first state that is set.
        // Reordering them changes which dialog a press closes.
        if (this.systemMenuOpen) {
            if (this.cityInfoOpen) {
                this.cityInfoOpen = false;
            } else if (this.systemMenuIndex == 3) {
                this.cityInfoScroll = 0;
                this.cityInfoOpen = true;
            } else if (this.systemMenuIndex == 0) {
                this.systemMenuIndex = 0;
                this.systemMenuOpen = false;
            } else if (this.systemMenuIndex == 1) {
                // Saving takes two presses. The first opens the slot choice at slot 0, and the
                // second writes the chosen slot.
                if (!this.slotListOpen) {
                    this.slotListOpen = true;
                    this.selectedSlot = 0;
                } else {
                    busy = true;
                    this.saveSlot(this.selectedSlot);
                    this.systemMenuOpen = false;
                    this.slotListOpen = false;
                    busy = false;
                }
            } else if (this.systemMenuIndex == 2) {
                this.showHelp();
            } else if (this.systemMenuIndex == 4) {
                // The first press asks with yes preselected. The next press either goes back to
                // the title (release, prepareTitle, gamePhase 1), or cancels.
                if (this.questionOpen && this.confirmYes) {
                    busy = true;
                    this.releaseResources();
                    this.systemMenuOpen = false;
                    this.prepareTitle();
                    gamePhase = 1;
                    busy = false;
                } else if (this.questionOpen && !this.confirmYes) {
                    this.systemMenuOpen = false;
                    this.systemMenuIndex = 0;
                    this.questionOpen = false;
                } else {
                    this.questionOpen = true;
                    this.confirmYes = true;
                }
            }
        } else if (this.buildingInfoOpen) {
            this.buildingInfoOpen = false;
        } else if (this.selectingCity) {
            // currentCity receives a ownCities entry and is used as an index into cities from
            // here on.
            this.currentCity = this.ownCities[this.cityCursor];
            this.selectingCity = false;
            this.menuIndex = 0;
        } else if (this.battleOutcome > 0) {
            this.battleOutcome = 0;
        } else if (this.battleResult >= 20000 && this.battleResult % 1000 >= 100) {
            this.battleResult = this.battleResult % 10000 + 10000;
        } else if (this.battleResult >= 0) {
            this.battleResult = -1;
        } else if (this.questionOpen) {
            if (!this.confirmYes) {
                this.closeMenusFrom(4);
            } else {
                if (this.marchingOut) {
                    busy = true;
                    // Moves sliderAmount gold from the treasury to the stationed general's carried
                    // gold, then detaches the general from the city.
                    Roamer general = this.generals[this.cities[this.currentCity].stationedGeneral];
                    general.carriedGold = general.carriedGold + this.sliderAmount;
                    this.gold -= this.sliderAmount;
                    this.generals[this.cities[this.currentCity].stationedGeneral].stationed = false;
                    // Read the slot before it is cleared below, because the camera and
                    // tallyTreasureBonus need this general.
                    this.currentHero = this.cities[this.currentCity].stationedGeneral;
                    this.generals[this.currentHero].tallyTreasureBonus();
                    // Centres the camera on the general and clamps it to the 1024-pixel map. With
                    // screenHeight 320 and mapY 100, 100-160 = -60, which clamps to 0.
                    this.cameraY = Math.max(0, Math.min(1024 - screenHeight, this.generals[this.currentHero].mapY - screenHeight / 2));
                    // Rows are 8 pixels high and columns 32 wide. Rows with an even index (mapY/8)
                    // shift 16 pixels left; odd rows do not.
                    this.cameraX = Math.max(0, Math.min(1024 - screenWidth, this.generals[this.currentHero].mapX + (this.generals[this.currentHero].mapY / 8 % 2 - 1) * 16 - screenWidth / 2));
                    this.cities[this.currentCity].stationedGeneral = -1;
                    this.closeMenusFrom(0);
                    this.loadScene(0);
                    busy = false;
                } else if (this.leavingCity) {
                    busy = true;
                    this.closeMenusFrom(0);
                    this.currentHero = -1;
                    // Picks the first of the 15 generals that is deployed, own (faction 0) and not
                    // stationed. If there is none, the map switches to free scrolling at the
                    // city.
                    for (int i = 0; i < 15; ++i) {
                        if (!this.generals[i].deployed || this.generals[i].stationed || this.generals[i].faction != 0) continue;
                        this.currentHero = i;
                        break;
                    }
                    if (this.currentHero == -1) {
                        this.freeScroll = true;
                        // Converts pixels to tiles: mapX 200 and mapY 100 give column 6 and row
                        // 12.
                        this.cursorCol = this.cities[this.currentCity].mapX / 32;
                        this.cursorRow = this.cities[this.currentCity].mapY / 8;
                        this.cameraY = Math.max(0, Math.min(1024 - screenHeight, this.cursorRow * 8 - screenHeight / 2));
                        this.cameraX = Math.max(0, Math.min(1024 - screenWidth, this.cursorCol * 32 + (this.cursorRow % 2 - 1) * 16 - screenWidth / 2));
                        this.infoOpen = false;
                    } else {
                        this.cameraY = Math.max(0, Math.min(1024 - screenHeight, this.generals[this.currentHero].mapY - screenHeight / 2));
                        this.cameraX = Math.max(0, Math.min(1024 - screenWidth, this.generals[this.currentHero].mapX + (this.generals[this.currentHero].mapY / 8 % 2 - 1) * 16 - screenWidth / 2));
                    }
                    this.loadScene(0);
                    busy = false;
                } else if (this.menuIndex == 0) {
                    // Past maxLevels, subIndex 1..5 buy researchLevels instead. The count is raised
                    // first and then charged, so the first point costs 50000 and the second
                    // 100000, matching the affordability check on the menu path.
                    if (this.subIndex > 0 && this.subIndex < 6 && this.cities[this.currentCity].buildingLevels[this.subIndex] >= this.maxLevels[this.subIndex]) {
                        int[] bonuses = this.researchLevels;
                        int slot = this.subIndex - 1;
                        bonuses[slot] = bonuses[slot] + 1;
                        this.gold -= this.researchLevels[this.subIndex - 1] * 50000;
                    } else {
                        // Charged at the current level, so subIndex 0 at level 1 costs 10000.
                        this.gold -= this.buildCost[this.subIndex][this.cities[this.currentCity].buildingLevels[this.subIndex]];
                        // Encodes the build as the negative of subIndex*10 + level + 1, so
                        // subIndex 1 at level 0 gives -11.
                        this.buildFade = -(this.subIndex * 10 + this.cities[this.currentCity].buildingLevels[this.subIndex] + 1);
                        this.menuIndex = this.subIndex;
                        this.closeMenusFrom(1);
                    }
                } else if (this.menuIndex == 1) {
                    // Moves sliderAmount soldiers of one kind from reserves to garrison at recruitCosts per
                    // unit, so 5 units of kind 1 cost 100.
                    int[] source = this.cities[this.currentCity].reserves;
                    int kind = this.subIndex;
                    source[kind] = source[kind] - this.sliderAmount;
                    int[] target = this.cities[this.currentCity].garrison;
                    int targetKind = this.subIndex;
                    target[targetKind] = target[targetKind] + this.sliderAmount;
                    this.gold -= this.sliderAmount * this.recruitCosts[this.subIndex];
                    this.closeMenusFrom(2);
                } else if (this.menuIndex >= 2 && this.menuIndex <= 5) {
                    // Turns sliderAmount soldiers of garrison kind 0, plus the same number from
                    // goods[menuIndex-2], into garrison kind menuIndex-1. For menuIndex 3 this takes
                    // from goods[1] and garrison[0] and adds to garrison[2]. No gold is spent.
                    int[] source = this.cities[this.currentCity].goods;
                    int kind = this.menuIndex - 2;
                    source[kind] = source[kind] - this.sliderAmount;
                    int[] raw = this.cities[this.currentCity].garrison;
                    int rawKind = 0;
                    raw[rawKind] = raw[rawKind] - this.sliderAmount;
                    int[] target = this.cities[this.currentCity].garrison;
                    int targetKind = this.menuIndex - 1;
                    target[targetKind] = target[targetKind] + this.sliderAmount;
                    this.closeMenusFrom(1);
                } else if (this.menuIndex == 6) {
                    if (this.subIndex == 0) {
                        if (this.itemIndex < 4) {
                            this.gold -= this.sliderAmount * this.goodsPrices[this.itemIndex];
                            int[] stock = this.cities[this.currentCity].goods;
                            int kind = this.itemIndex;
                            stock[kind] = stock[kind] + this.sliderAmount;
                        } else {
                            // Stores the bought treasure at index treasureCount, which the opening
                            // check keeps below 10. marketTreasure becomes -1 so the same item cannot
                            // be bought twice.
                            this.gold -= this.prices[this.marketTreasure];
                            this.cities[this.currentCity].treasury[this.cities[this.currentCity].treasureCount] = this.marketTreasure;
                            this.marketTreasure = -1;
                            Progression city = this.cities[this.currentCity];
                            ++city.treasureCount;
                        }
                    } else if (this.subIndex == 1) {
                        if (this.itemIndex < 4) {
                            this.gold += this.sliderAmount * this.goodsPrices[this.itemIndex] / 2;
                            int[] stock = this.cities[this.currentCity].goods;
                            int kind = this.itemIndex;
                            stock[kind] = stock[kind] - this.sliderAmount;
                        } else {
                            // treasury stays packed from index 0. The sold slot is cleared and later
                            // items shift left, so selling slot 0 of [4,7,2,-1,...] gives
                            // [7,2,-1,...].
                            this.gold += this.prices[this.cities[this.currentCity].treasury[this.treasurySlot]] / 2;
                            this.cities[this.currentCity].treasury[this.treasurySlot] = -1;
                            if (this.treasurySlot < 9 && this.cities[this.currentCity].treasury[this.treasurySlot + 1] >= 0) {
                                for (int j = this.treasurySlot; j < 9; ++j) {
                                    this.cities[this.currentCity].treasury[j] = this.cities[this.currentCity].treasury[j + 1];
                                }
                                this.cities[this.currentCity].treasury[9] = -1;
                            }
                            Progression city = this.cities[this.currentCity];
                            --city.treasureCount;
                        }
                    }
                    this.closeMenusFrom(3);
                } else if (this.menuIndex == 7) {
                    if (this.subIndex == 0) {
                        // Moves the hero's selected item into the first empty treasury place. Setting
                        // treasureCount to i+1 relies on treasury being packed.
                        for (int i = 0; i < 10; ++i) {
                            if (this.cities[this.currentCity].treasury[i] >= 0) continue;
                            this.cities[this.currentCity].treasury[i] = this.generals[this.cities[this.currentCity].stationedGeneral].treasures[this.itemIndex];
                            this.generals[this.cities[this.currentCity].stationedGeneral].treasures[this.itemIndex] = -1;
                            this.cities[this.currentCity].treasureCount = i + 1;
                            if (this.itemIndex < 2) {
                                // Shifts the remaining equipment left so empty slots stay at the
                                // end of the three-slot array.
                                for (int j = this.itemIndex; j < 2; ++j) {
                                    this.generals[this.cities[this.currentCity].stationedGeneral].treasures[j] = this.generals[this.cities[this.currentCity].stationedGeneral].treasures[j + 1];
                                }
                                this.generals[this.cities[this.currentCity].stationedGeneral].treasures[2] = -1;
                            }
                            Roamer general = this.generals[this.cities[this.currentCity].stationedGeneral];
                            --general.treasureCount;
                            break;
                        }
                    } else if (this.subIndex == 1) {
                        // Puts the selected treasure into the hero's first free equipment slot,
                        // then repacks treasury the same way as selling does.
                        for (int i = 0; i < 3; ++i) {
                            if (this.generals[this.cities[this.currentCity].stationedGeneral].treasures[i] >= 0) continue;
                            this.generals[this.cities[this.currentCity].stationedGeneral].treasures[i] = this.cities[this.currentCity].treasury[this.itemIndex];
                            this.generals[this.cities[this.currentCity].stationedGeneral].treasureCount = i + 1;
                            this.cities[this.currentCity].treasury[this.itemIndex] = -1;
                            if (this.itemIndex < 9 && this.cities[this.currentCity].treasury[this.itemIndex + 1] >= 0) {
                                for (int j = this.itemIndex; j < 9; ++j) {
                                    this.cities[this.currentCity].treasury[j] = this.cities[this.currentCity].treasury[j + 1];
                                }
                                this.cities[this.currentCity].treasury[9] = -1;
                            }
                            Progression city = this.cities[this.currentCity];
                            --city.treasureCount;
                            break;
                        }
                    }
                    this.generals[this.cities[this.currentCity].stationedGeneral].tallyTreasureBonus();
                    this.closeMenusFrom(2);
                } else if (this.menuIndex == 8) {
                    // Pays the hire price the tavern shows and checks, stations the general at the
                    // city and records it in hiredHeroes, then moves the cursor to the next
                    // undeployed general. If all 15 are deployed, the cursor ends at -1 and the
                    // recruit menu closes.
                    this.gold -= hirePrice(this.generals[this.tavernGeneral]);
                    this.cities[this.currentCity].stationedGeneral = this.tavernGeneral;
                    this.generals[this.tavernGeneral].setCity(this.currentCity);
                    this.hiredHeroes[this.hiredHeroCount] = this.tavernGeneral;
                    ++this.hiredHeroCount;
                    for (int i = 0; i < 15; ++i) {
                        if (this.generals[i].deployed) {
                            this.tavernGeneral = -1;
                            continue;
                        }
                        this.tavernGeneral = i;
                        break;
                    }
                    if (this.tavernGeneral == -1) {
                        this.closeMenusFrom(1);
                    }
                } else if (this.menuIndex == 9 && this.subIndex == 0) {
                    // Moves sliderAmount soldiers of kind itemIndex from the city garrison to the
                    // stationed general's troops.
                    this.generals[this.cities[this.currentCity].stationedGeneral].troops[this.itemIndex] += this.sliderAmount;
                    this.cities[this.currentCity].garrison[this.itemIndex] -= this.sliderAmount;
                    this.closeMenusFrom(3);
                }
                this.questionOpen = false;
            }
        } else if (this.marchingOut) {
            this.questionOpen = true;
        } else if (this.itemDialogOpen) {
            // Buying, selling goods, selling a treasure from an occupied slot, or the menu 9
            // transfer go on to a confirmation.
            if (this.menuIndex == 6 && this.subIndex == 1 && (this.itemIndex < 4 || this.cities[this.currentCity].treasury[this.treasurySlot] >= 0) || this.menuIndex == 6 && this.subIndex == 0 || this.menuIndex == 9 && this.subIndex == 0) {
                this.questionOpen = true;
            }
        } else if (this.optionPageOpen) {
            if (this.menuIndex == 6 && this.itemIndex == 4) {
                if (this.subIndex == 0) {
                    if (this.marketTreasure < 0) {
                        this.message = "\u65e0\u5b9d\u7269\u53ef\u4e70";
                    } else if (this.cities[this.currentCity].treasureCount >= 10) {
                        this.message = "\u85cf\u5b9d\u5e93\u5df2\u6ee1";
                    } else {
                        this.itemDialogOpen = true;
                        this.treasurySlot = 0;
                    }
                } else if (this.subIndex == 1) {
                    if (this.cities[this.currentCity].treasureCount <= 0) {
                        this.message = "\u65e0\u5b9d\u7269\u53ef\u5356";
                    } else {
                        this.itemDialogOpen = true;
                        this.treasurySlot = 0;
                    }
                }
            } else if (this.menuIndex != 6 && (this.menuIndex != 9 || this.subIndex != 0)) {
                if (this.menuIndex == 1 || this.menuIndex == 7 && (this.subIndex == 0 && this.generals[this.cities[this.currentCity].stationedGeneral].treasures[this.itemIndex] >= 0 || this.subIndex == 1 && this.cities[this.currentCity].treasury[this.itemIndex] >= 0)) {
                    this.questionOpen = true;
                }
            } else {
                this.itemDialogOpen = true;
                this.treasurySlot = 0;
            }
        } else if (this.actionMenuOpen) {
            if (this.menuIndex == 8 && !this.confirmYes) {
                this.actionMenuOpen = false;
            } else if (this.menuIndex == 8) {
                if (this.cities[this.currentCity].stationedGeneral >= 0) {
                    this.message = "\u6b64\u57ce\u5df2\u6709\u6b66\u5c06\u9a7b\u5b88";
                } else if (this.gold < hirePrice(this.generals[this.tavernGeneral])) {
                    this.message = "\u9ec4\u91d1\u4e0d\u8db3\uff01";
                } else {
                    this.questionOpen = true;
                }
            } else if (this.menuIndex == 0) {
                // Past the top level, subIndex 1..5 are limited only by the bonus price, 50000
                // times the next bonus count. subIndex 0 and 6 at the top level get the maxed-out
                // message.
                if (this.subIndex > 0 && this.subIndex < 6 && this.cities[this.currentCity].buildingLevels[this.subIndex] >= this.maxLevels[this.subIndex] && this.gold < 50000 * (this.researchLevels[this.subIndex - 1] + 1)) {
                    this.message = "\u9ec4\u91d1\u4e0d\u8db3";
                } else if (this.subIndex > 0 && this.subIndex < 6 || this.cities[this.currentCity].buildingLevels[this.subIndex] < this.maxLevels[this.subIndex]) {
                    if (this.cities[this.currentCity].buildingLevels[this.subIndex] < this.maxLevels[this.subIndex] && this.gold < this.buildCost[this.subIndex][this.cities[this.currentCity].buildingLevels[this.subIndex]]) {
                        this.message = "\u9ec4\u91d1\u4e0d\u8db3";
                    } else {
                        this.questionOpen = true;
                    }
                } else {
                    this.message = "\u5df2\u7ecf\u5efa\u9020\u5e76\u8fbe\u6700\u9ad8\u7b49\u7ea7";
                }
            } else if (this.menuIndex < 6 && this.menuIndex > 1) {
                this.questionOpen = true;
            } else if (this.menuIndex == 9 && this.subIndex == 1) {
                this.marchingOut = true;
            } else if (this.menuIndex == 1 || this.menuIndex == 6 || this.menuIndex == 9) {
                this.optionPageOpen = true;
                this.itemIndex = 0;
            } else if (this.menuIndex == 7) {
                if (this.subIndex == 0) {
                    if (this.cities[this.currentCity].stationedGeneral < 0) {
                        this.message = "\u672c\u57ce\u65e0\u82f1\u96c4";
                    } else if (this.cities[this.currentCity].treasury[9] >= 0) {
                        this.message = "\u85cf\u5b9d\u5e93\u5df2\u6ee1";
                    } else if (this.generals[this.cities[this.currentCity].stationedGeneral].treasureCount <= 0) {
                        this.message = "\u82f1\u96c4\u65e0\u5b9d\u7269";
                    } else {
                        this.optionPageOpen = true;
                        this.itemIndex = 0;
                    }
                } else if (this.subIndex == 1) {
                    // An empty first place means the packed treasury holds nothing.
                    if (this.cities[this.currentCity].treasury[0] < 0) {
                        this.message = "\u85cf\u5b9d\u5e93\u65e0\u5b9d\u7269";
                    } else if (this.cities[this.currentCity].stationedGeneral < 0) {
                        this.message = "\u672c\u57ce\u65e0\u82f1\u96c4";
                    } else if (this.generals[this.cities[this.currentCity].stationedGeneral].treasures[2] >= 0) {
                        this.message = "\u82f1\u96c4\u6301\u5b9d\u6570\u5df2\u6ee1";
                    } else {
                        this.optionPageOpen = true;
                        this.itemIndex = 0;
                    }
                }
            }
        } else {
            // Opens a top menu. Menu 8 first needs an undeployed general and stays closed if there
            // is none.
            this.closeMenusFrom(1);
            if (this.menuIndex == 8) {
                for (int i = 0; i < 15; ++i) {
                    if (this.generals[i].deployed) {
                        this.tavernGeneral = -1;
                        continue;
                    }
                    this.tavernGeneral = i;
                    break;
                }
                if (this.tavernGeneral == -1) {
                    this.message = "\u6ca1\u6709\u53d1\u73b0\u6770\u51fa\u4eba\u624d";
                    return;
                }
                this.actionMenuOpen = true;
                return;
            }
            this.actionMenuOpen = true;
            // subIndex restarts at 0 only for menus other than 8.
            this.subIndex = 0;
        }
    }

	/**
	 * Runs one confirm step of the battle. The checks go from the most modal state to the least
	 * (unit info, facing dialog, menu, pending stratagem, stratagem choice, direction choice, plain
	 * attack), so reordering them changes which state a keypress acts on.
	 */
	private void handleBattleConfirm() {
		if (this.unitInfoOpen) {
			this.unitInfoOpen = false;
			return;
		}
		if (this.facingDialogOpen) {
			this.menuIndex = 0;
			if (this.confirmYes) {
				this.playerUnits[this.activeUnit].facing = 1;
			} else {
				this.playerUnits[this.activeUnit].facing = -1;
			}
			// Confirming a facing change always costs 8000 energy, even when the facing stays the
			// same.
			this.playerUnits[this.activeUnit].energy -= 8000;
			this.facingDialogOpen = false;
			this.menuOpen = false;
			return;
		}
		if (this.menuOpen) {
			if (this.menuIndex == 0) {
				this.menuOpen = false;
				return;
			}
			if (this.menuIndex == 1) {
				this.unitInfoOpen = true;
				return;
			}
			if (this.menuIndex == 2) {
				this.facingDialogOpen = true;
				// The yes/no choice starts on the unit's current facing, so confirming without
				// toggling keeps it.
				this.confirmYes = (this.playerUnits[this.activeUnit].facing == 1);
				return;
			}
			if (this.menuIndex == 3) {
				// A help form is built only while no other form is held by the midlet; otherwise
				// the press does nothing.
				if (midlet.form == null) {
					midlet.exitCommand = new Command("返回", Command.BACK, 0);
					midlet.form = new Form("帮助");
					midlet.form.append("战斗过程中，每个兵种为一支队伍，每支队伍在不同地形，对不同方向上的敌人的攻击和防御能力不同，同时英雄的武力值也影响部队的进攻防守能力，可以在主选单中选择变换方向和查看当前控制队伍的属性；攻击和移动需要耗费行动力，不同地形耗费行动力不同，行动力的耗费还与士气值有关，行动力的恢复速度受英雄的统御力影响；当英雄的计谋值恢复到500时，可以使用计谋，计谋的威力与英雄的各项能力值和计谋等级有关。\n");
					midlet.form.append("战场上，各部队上方的黄色长条代表该部队的行动力，黄条上方的数字代表该部队的兵力，数字后的括号内的数字代表该部队的攻击防御力等级（通过研究升级得来的等级）");
					midlet.form.append("上导向键和“2”键：控制当前队伍上移，上控制键；\n");
					midlet.form.append("下导向键和“8”键：控制当前队伍下移，下控制键；\n");
					midlet.form.append("左导向键和“4”键：控制当前队伍左移，左控制键；\n");
					midlet.form.append("右导向键和“6”键：控制当前队伍右移，右控制键；\n");
					midlet.form.append("右软键：确认功能键，调出主菜单功能键！\n");
					midlet.form.append("左软键：返回功能键，非菜单操作且非选择敌人界面时，为计谋使用键；\n");
					midlet.form.append("“5”键和确认键：确认键，选定攻击方位后，为普通攻击键；\n");
					midlet.form.append("“7”键：切换当前控制队伍键；\n");
					midlet.form.append("“9”键：取消当前攻击方位键，取消后，再按普通攻击键则需重新选择攻击方位；\n");
					midlet.form.append("\n客服Email：\nhelp@support.example\n客户电话：\n000-00000000\n");

					midlet.form.addCommand(midlet.exitCommand);
					midlet.form.setCommandListener(midlet);
					GameMidlet.show(midlet.form);
				}
				return;
			}
			if (this.menuIndex == 4) {
				if (midlet.form == null) {
					midlet.exitCommand = new Command("返回", Command.BACK, 0);
					midlet.form = new Form("计谋说明");
					midlet.form.append("游戏中按右软键可以使用英雄已经达到10级以上的计谋，计谋值的恢复速度与英雄智力值有关；\n");
					midlet.form.append("落石，范围1×1格，丘陵中威力加强，为攻击力最强的计谋，受英雄武力值影响；\n");
					midlet.form.append("火计，范围3×3格，树林中威力加强，水上威力减弱，受英雄智力值影响；\n");
					midlet.form.append("水计，范围3×3格，水上威力加强，单体杀伤力与火计相当，受英雄智力值影响；\n");
					midlet.form.append("混乱，范围1×1格，可以大幅度降低敌人的士气，从而降低其攻防能力和移动力，受英雄统御力值影响；\n");
					midlet.form.addCommand(midlet.exitCommand);
					midlet.form.setCommandListener(midlet);
					GameMidlet.show(midlet.form);
				}
				return;
			}
			if (this.menuIndex == 5) {
				// This takes two presses. The first arms questionOpen with yes selected. The second
				// either restarts the battle or cancels and clears the pending action.
				if (this.questionOpen && this.confirmYes) {
					busy = true;
					releaseResources();
					this.systemMenuOpen = false;
					prepareTitle();
					gamePhase = 1;
					busy = false;
					return;
				}
				if (this.questionOpen && !this.confirmYes) {
					this.systemMenuOpen = false;
					this.systemMenuIndex = 0;
					this.questionOpen = false;
					return;
				}
				this.questionOpen = true;
				this.confirmYes = true;
				return;
			}
			return;
		}

		if (this.aimingStratagem) {
			this.stratagemReadyTimer = -1;
			this.playerStats[9] = 0;
			this.lastStratagem = this.selectedStratagem;
			this.aimingStratagem = false;
			this.animTimer = 0;
			this.stratagemPlaying = true;
			// Gold cost is the stratagem level times 10, so level 12 costs 120. This is the same
			// amount checked before arming.
			this.playerStats[8] -= this.playerStats[this.selectedStratagem + 3] * 10;
			// stratagem kind: 1 falling rocks, 2 fire, 3 water, 4 confusion
			int stratagem = this.selectedStratagem + 1;
			this.selectedStratagem = -1;
			for (int j = 0; j < 5; j++) {
				// the first enemy unit takes full effect, the others half
				int divisor;
				if (j == 0) {
					divisor = 1;
				} else {
					divisor = 2;
				}
				if (stratagem == 2) {
					// Integer division by 24 keeps the 3×3 area: offsets of up to 47 pixels each
					// way count.
					if (this.enemyUnits[j].inPlay && Math.abs(this.enemyUnits[j].posX - this.targetCol * 24) / 24 < 2 &&
							Math.abs(this.enemyUnits[j].posY - this.targetRow * 24) / 24 < 2) {
						// The tile index is row * 16 + column, with gridX and gridY in 24-pixel
						// units. For example, x 48 and y 72 give 72 * 2 / 3 + 2 = 50. The tile
						// value modulo 10 must stay below 4 to index the factor tables. A zero
						// enemyStats[1] would throw.
						this.enemyUnits[j].hp -= this.playerStats[4] * 1000 * this.playerStats[1] * this.fireTerrainFactors[this.battleTerrain[this.enemyUnits[j].posY * 2 / 3 + this.enemyUnits[j].posX / 24] % 10] / 10 / (divisor * this.enemyStats[1]);
						this.enemyUnits[j].morale -= 10 / divisor;
						// Morale never drops below 1. Hitting that floor also wipes any positive
						// energy.
						if (this.enemyUnits[j].morale < 1) {
							this.enemyUnits[j].morale = 1;
							if (this.enemyUnits[j].energy > 0)
								this.enemyUnits[j].energy = 0;
						}
					    if (this.enemyUnits[j].hp <= 0) {
				    		// This flag is set as soon as any single unit reaches zero hp.
				    		this.unitFell = true;
				    		this.enemyUnits[j].dead = true;
						}
					}
				} else if (stratagem == 1) {
					if (this.enemyUnits[j].inPlay && this.enemyUnits[j].posX == this.targetCol * 24 && this.enemyUnits[j].posY == this.targetRow * 24) {
						this.enemyUnits[j].hp -= this.playerStats[3] * 2500 * this.playerStats[0] * this.rockTerrainFactors[this.battleTerrain[this.enemyUnits[j].posY * 2 / 3 + this.enemyUnits[j].posX / 24] % 10] / 10 / (divisor * this.enemyStats[1]);
						this.enemyUnits[j].morale -= 10 / divisor;
						if (this.enemyUnits[j].morale < 1) {
							this.enemyUnits[j].morale = 1;
							if (this.enemyUnits[j].energy > 0)
								this.enemyUnits[j].energy = 0;
						}
					    if (this.enemyUnits[j].hp <= 0) {
				    		this.unitFell = true;
				    		this.enemyUnits[j].dead = true;
						}
						// Falling rocks and confusion hit only the one unit on the cursor tile.
						break;
					}
				} else if (stratagem == 4) {
					if (this.enemyUnits[j].inPlay && this.enemyUnits[j].posX == this.targetCol * 24 && this.enemyUnits[j].posY == this.targetRow * 24) {
						this.enemyUnits[j].morale -= this.playerStats[6] * 100 / (divisor * this.enemyStats[1]);
						this.enemyUnits[j].energy -= this.playerStats[6] * this.playerStats[2] / divisor;
						if (this.enemyUnits[j].morale < 1) {
							this.enemyUnits[j].morale = 1;
							if (this.enemyUnits[j].energy > 0) {
								this.enemyUnits[j].energy = 0;
								break;
							}
						}
						break;
					}
				} else if (stratagem == 3) {
					if (this.enemyUnits[j].inPlay && Math.abs(this.enemyUnits[j].posX - this.targetCol * 24) / 24 < 2 && Math.abs(this.enemyUnits[j].posY - this.targetRow * 24) / 24 < 2) {
						this.enemyUnits[j].hp -= this.playerStats[5] * 1000 * this.playerStats[1] * this.waterTerrainFactors[this.battleTerrain[this.enemyUnits[j].posY * 2 / 3 + this.enemyUnits[j].posX / 24] % 10] / 10 / (divisor * this.enemyStats[1]);
						this.enemyUnits[j].morale -= 10 / divisor;
						if (this.enemyUnits[j].morale < 1) {
							this.enemyUnits[j].morale = 1;
							if (this.enemyUnits[j].energy > 0)
								this.enemyUnits[j].energy = 0;
						}
					    if (this.enemyUnits[j].hp <= 0) {
				    		this.unitFell = true;
				    		this.enemyUnits[j].dead = true;
						}
					}
				}
			}
			return;
		}

		if (this.selectedStratagem >= 0) {
			if (this.playerStats[this.selectedStratagem + 3] < 10) {
				this.message = "10级以上方可使用";
				return;
			}
			if (this.playerStats[8] >= this.playerStats[this.selectedStratagem + 3] * 10) {
				this.aimingStratagem = true;
				// The scan visits indices 2, 3, 4, 0, 1 and puts the cursor on the first live
				// enemy in that order.
				for (int j = 2; j < 7; j++) {
					if (this.enemyUnits[j % 5].inPlay) {
						this.targetCol = this.enemyUnits[j % 5].posX / 24;
						this.targetRow = this.enemyUnits[j % 5].posY / 24;
						// This centers the cursor on the 384-pixel map, clamped to 0..384 -
						// screenWidth. With a 176-pixel screen and column 10, the result is 240 -
						// 72 = 168. Screens wider than 384 pin the offset at 0.
						this.offsetX = Math.max(0, Math.min(this.targetCol * 24 - screenWidth / 48 * 24, 384 - screenWidth));
						this.offsetY = Math.max(0, Math.min(this.targetRow * 24 - screenHeight / 48 * 24, 384 - screenHeight));
						break;
					}
				}
				return;
			}
			this.message = "携带黄金不足";
			return;
		}
		if (this.aimingStrike) {
			// A zero direction means no attack side has been chosen.
			boolean hasDirection = ((this.playerUnits[this.activeUnit]).aimDx != 0 || (this.playerUnits[this.activeUnit]).aimDy != 0);
			if (!hasDirection) {
				this.message = "不能攻击自己";
				return;
			}
			if (this.playerUnits[this.activeUnit].energy < 0) {
				this.message = "行动力不足";
				return;
			}
			boolean hit = false;
			for (int k = 0; k < 5; k++) {
				// The target tile is the unit's position plus one 24-pixel step in its direction.
				if (this.enemyUnits[k].inPlay && this.enemyUnits[k].posX == this.playerUnits[this.activeUnit].aimDx * 24 + this.playerUnits[this.activeUnit].posX && this.enemyUnits[k].posY == this.playerUnits[this.activeUnit].aimDy * 24 + this.playerUnits[this.activeUnit].posY) {
					hit = true;
					strike(this.activeUnit, k, true);
					break;
				}
			}
			if (!hit) {
				this.message = "此处无敌人";
				return;
			}
			return;
		}
		boolean hasDirection = ((this.playerUnits[this.activeUnit]).aimDx != 0 || (this.playerUnits[this.activeUnit]).aimDy != 0);
		// Energy is checked before direction, so a tired unit never enters direction selection.
		if (this.playerUnits[this.activeUnit].energy < 0) {
			this.message = "行动力不足";
			return;
		}
		if (!hasDirection) {
			this.aimingStrike = true;
			return;
		}
		boolean hit = false;
		for (int j = 0; j < 5; j++) {
			if (this.enemyUnits[j].inPlay && this.enemyUnits[j].posX == this.playerUnits[this.activeUnit].aimDx * 24 + this.playerUnits[this.activeUnit].posX && this.enemyUnits[j].posY == this.playerUnits[this.activeUnit].aimDy * 24 + this.playerUnits[this.activeUnit].posY) {
				hit = true;
				strike(this.activeUnit, j, true);
				break;
			}
		}
		// If no enemy is on the faced tile, this falls back to choosing a direction.
		if (!hit)
			this.aimingStrike = true;
	}
}
