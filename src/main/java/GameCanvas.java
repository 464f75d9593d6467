import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.palette.PaletteImage;

/**
 * Main game canvas. It runs on its own thread and takes both soft-key commands through its command
 * listener. The fields marked static are shared by every instance.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
   public static GameMidlet midlet;
   /**
    * The constants are monospace face (32), bold style (1) and small size (8).
    */
   Font font = Font.getFont(32, 1, 8);
   public static int phase2 = 0;
   public static int screenWidth;
   public static int screenHeight;
   public static int lineHeight;
   public static int charWidth;
   public static boolean loading = false;
   public static boolean busy2 = false;
   public static Thread gameThread;
   byte difficulty;
   byte phase;
   Image frameImage;
   int frame2 = 0;
   int cursor = 0;
   int pageIndex = 0;
   String[] creditLines = new String[]{"感谢使用白云工作室产品", "敬请关注", "白云工作室", "其他产品"};
   String[][] endingTexts = new String[][]{{"\u5386\u5c3d\u5343\u8f9b\u4e07\u82e6", "\u60a8\u7ec8\u4e8e\u6253\u8d25\u5bf9\u624b",
         "\u6210\u4e3a\u4e00\u65b9\u9738\u4e3b\uff01"},
         {"\u60a8\u7684\u57ce\u6c60\u5df2\u7834", "\u767e\u59d3\u6d41\u79bb\u5931\u6240",
         "\u65b0\u4e00\u8f6e\u4e89\u9738\u5373\u5c06\u5f00\u59cb"}};
   Image bg;
   boolean menuOpen2 = false;
   boolean startPending;
   int slideOffset;
   int menuState;
   int selectionPos;
   Image imgMap;
   Image imgTerrain;
   Image imgPanel;
   Image imgIcon;
   Image imgCursor;
   RecordStore recordStore = null;
   byte[] saveBuffer;
   int[] costs = new int[]{15, 50, 50, 30, 15, 15, 50, 15, 15, 15};
   int[][] moveCost = new int[][]{{20, 40, 40, 40}, {20, 30, 30, 20}, {25, 20, 40, 40}, {15, 40, 40, 25}, {20, 30, 15, 30}};
   int[][] terrainBonus = new int[][]{{10, 10, 10, 10}, {20, 15, 15, 30}, {20, 30, 15, 15}, {30, 20, 15, 15}, {20, 15, 30, 15}};
   int[] soldierCounts = new int[]{10, 15, 2, 5};
   int[] terrainFactorsB = new int[]{8, 8, 20, 6};
   int[] terrainFactorsC = new int[]{10, 4, 6, 20};
   int[] forwardWeights = new int[]{10, 7, 3};
   int[] backWeights = new int[]{10, 7, 3};
   String[] heroNames = new String[]{"\u5415\u5e03", "\u5173\u7fbd", "\u9ec4\u5fe0", "\u8d75\u4e91", "\u9a6c\u8d85", "\u5e9e\u7edf",
         "\u90ed\u5609", "\u8bf8\u845b\u4eae", "\u8d3e\u8be9", "\u53f8\u9a6c\u61ff", "\u5f20\u89d2", "\u9646\u900a",
         "\u5468\u745c", "\u5f90\u5eb6", "\u66f9\u64cd"};
   String[] attributeNames = new String[]{"\u4f53\u683c", "\u777f\u667a", "\u5c06\u624d", "\u6b66\u529b", "\u667a\u529b", "\u7edf\u5fa1\u529b",
         "\u843d\u77f3", "\u706b\u70e7", "\u6c34\u6df9", "\u6df7\u4e71"};
   int[] heroValues = new int[]{995069, 987085, 976577, 997383, 985565, 619792, 499896, 529999, 599692, 639797, 918589, 899293, 909096,
         868990, 889399};
   String[] treasureNames = new String[]{"\u65b9\u5929\u753b\u621f", "\u9752\u9f99\u5043\u6708\u5200", "\u501a\u5929\u5251",
         "\u9752\u8679\u5251", "\u5b59\u5b50\u5175\u6cd5", "\u5b5f\u5fb7\u65b0\u4e66",
         "\u592a\u5e73\u6e05\u9053\u9886", "\u9041\u7532\u5929\u4e66", "\u592a\u5e73\u8981\u672f",
         "\u8d64\u5154\u9a6c", "\u7389\u73ba"};
   int[][] attributeBonuses = new int[][]{{7, 7, 10, 9, 0, 0, 0, 0, 5, 0, 5}, {0, 0, 0, 0, 10, 7, 5, 5, 5, 0, 10},
         {0, 0, 0, 0, 0, 0, 3, 5, 0, 0, 8}};
   int[] attackDivisors = new int[]{20, 16, 22, 18};
   int[] prices = new int[]{50000, 50000, 75000, 65000, 75000, 50000, 65000, 75000, 75000, 100000, 500000};
   int[][] buildCost = new int[][]{{0, 10000, 20000}, {0, 5000, 10000}, {2000, 4000}, {2000, 4000}, {2000, 4000}, {2000, 4000},
         {5000, 10000}};
   int[] upgradeCosts = new int[]{10, 20, 20, 20, 20};
   byte[][][] spriteOffsets = new byte[][][]{{{3, 5}, {4, 6}, {4, 6}, {4, 7}}, {{3, 3}, {1, 4}, {1, 3}, {3, 3}},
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
   String[] soldierNames = new String[]{"\u65b0\u5175", "\u6b65\u5175", "\u5f13\u5175", "\u9a91\u5175", "\u6c34\u5175"};
   boolean repaintNeeded;
   public int frame;
   byte carriedItem;
   int enemyCursor;
   boolean flying;
   boolean attackMode;
   boolean selectingCity;
   boolean moveMade;
   int cursorIndex;
   int cityCount;
   int assignedCount;
   int[] assignedList;
   int cityMenuIndex;
   boolean subMenuOpen;
   int dialogIndex;
   int[] cityList;
   int[] counters;
   int[] buffer;
   boolean[] flags;
   byte[][] mapGrid;
   public boolean attackMade;
   public boolean attackPending;
   public boolean attacked;
   public boolean attackMode2;
   public boolean allDefeated;
   int counter;
   int animFrame;
   boolean menuOpen;
   boolean hasItem;
   boolean confirmMode;
   int cursorCol2;
   int cursorRow2;
   int offsetX;
   int offsetY;
   boolean actionPending;
   boolean freeScroll;
   boolean altMenu;
   boolean actionActive;
   int actionType;
   int inspectTarget;
   boolean hasSound;
   boolean hasSave;
   boolean isHit;
   boolean enemyDefeated;
   boolean cityView;
   boolean fieldView;
   int menuIndex;
   boolean alert;
   int gold;
   int health;
   boolean actionMenuOpen;
   int subIndex;
   boolean attackDone;
   int itemIndex;
   boolean isActive;
   int heroSlot;
   boolean charMode;
   boolean confirmYes;
   int[] playerForces;
   int accrued;
   Unit[] playerUnits;
   Unit[] enemyUnits;
   Progression[] cities;
   Roamer[] generals;
   int eventIndex = -1;
   int battleResult = -1;
   int expGained = -1;
   int goldGained = -1;
   boolean engaged;
   boolean needCollect;
   Random random;
   int activeUnit;
   int attackTarget;
   int battleId;
   int cityIndex;
   int chosenGeneral;
   int lastActor;
   int cameraX;
   int cameraY;
   int cursorCol;
   int cursorRow;
   int[] dy = new int[]{2400, 0, 52, 3252, 6452, 6416, 6400, 5600, 5600, 90};
   int cooldown;
   int[] cityCoords = new int[]{90045, 85045, 80065, 80071, 65080, 64052, 52030, 46024, 34019, 37038};
   int[] fortCoords = new int[]{70071, 3063, 104, 83115, 175118, 176070, 178051, 124059, 136042, 62179};
   int[] buildOrder = new int[]{6, 1, 0, 5, 2, 3, 4};
   int[] heroOrder = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
   int[] maxLevels = new int[]{3, 3, 2, 2, 2, 2, 2, 1, 1};
   boolean drawing;
   int[] stats;
   int[] enemyStats;
   int battleOutcome;
   int[] armyStrength;
   int[] armyMorale;
   int marchTimer;
   int activeTrigger;
   int cooldown2;
   boolean isLoading;
   boolean dirty;
   int selectedCity;
   int[] bonusStats;
   String message;
   Image background;
   Image[][] buildingImages;
   Image heroImage;
   Image cursorImage;
   InputStream inputStream;
   PaletteImage[][] spriteFrames;
   int[][][] spriteData;
   boolean[] adjacentFlags;
   int attackerIndex;
   Command okCommand;
   Command backCommand;
   int[][] progress;
   int choice;
   boolean commandMenu;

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

      this.spriteFrames = new PaletteImage[7][2];

      // Read each building image /bd<i><j>.png into memory
      try {
         for(int i = 0; i < 7; ++i) {
            for(int j = 0; j < 2; ++j) {
               this.inputStream = null;
               ByteArrayOutputStream stream = null;
               // The path is built from both indices. For example, i = 3 and j = 1 gives
               // "/bd31.png". All 7 × 2 files are expected to exist under these names.
               this.inputStream = this.getClass().getResourceAsStream(new StringBuffer().append("/bd").append(String.valueOf(i)).append(String.valueOf(j)).append(".png").toString());
               stream = new ByteArrayOutputStream();
               int length = 0;

               int read;
               // Copies one byte at a time until read() returns -1 at end of stream. The stream is
               // opened anew on each pass of the loop.
               while((read = this.inputStream.read()) != -1) {
                  stream.write(read);
               }

               byte[] data = stream.toByteArray();
               this.spriteFrames[i][j] = new PaletteImage(data);
            }
         }
      } catch (Exception e) {
         ;
      }

      this.spriteData = new int[7][2][];

      // Precondition: all 14 frames were loaded above. This loop calls getValueCount() on each one
      // without a null check.
      for(int i = 0; i < 7; ++i) {
         for(int j = 0; j < 2; ++j) {
            // Keeps a plain int copy of each sprite's values, so later reads don't have to go
            // through Sprite.
            this.spriteData[i][j] = new int[this.spriteFrames[i][j].getPaletteSize()];

            for(int k = 0; k < this.spriteFrames[i][j].getPaletteSize(); ++k) {
               this.spriteData[i][j][k] = this.spriteFrames[i][j].getPaletteEntry(k);
            }
         }
      }

      this.loadBackground(0);
      // Command type 4 is OK and 1 is SCREEN. The single space keeps the soft-key labels blank
      // while still giving each key its own Command object.
      this.okCommand = new Command(" ", 4, 0);
      this.backCommand = new Command(" ", 1, 0);
      this.addCommand(this.okCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   /**
    * Soft-key handler. okCommand is matched by identity; every other command, including
    * backCommand, takes the back branch. Input is dropped entirely while loading or busy2 is set.
    */
   public void commandAction(Command command, Displayable displayable) {
      if (!loading && !busy2) {
         if (command == this.okCommand) {
            if (phase2 == 1) {
               // In the title menu, several entries need two presses. The first press only raises
               // a flag, and the second press acts.
               switch(this.menuState) {
               case 0:
                  if (!this.startPending) {
                     this.startPending = true;
                     return;
                  }

                  // selectionPos is narrowed to a byte, so it must stay within byte range.
                  this.difficulty = (byte)this.selectionPos;
                  this.changePhase(3);
                  return;
               case 1:
                  if (!this.commandMenu) {
                     this.commandMenu = true;
                     this.choice = 0;
                     return;
                  } else {
                     // If the chosen slot has no save, the press is swallowed and the slot menu
                     // stays open.
                     if (this.hasSavedSlot(this.choice)) {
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
               if (this.midlet.form == null) {
                  // Type 2 is BACK. The form's commands go to the midlet, not to this canvas.
                  this.midlet.exitCommand = new Command("返回", 2, 0);
                  this.midlet.form = new Form("关于");
                  this.midlet.form.append("发行商：\n青山互动娱乐\nwww.publisher.example\n制作：\n白云工作室.\nwww.studio.example\n版本号：V1.0.0.0\n");
                  this.midlet.form.addCommand(this.midlet.exitCommand);
                  this.midlet.form.setCommandListener(this.midlet);
                  GameMidlet.show(this.midlet.form);
                  return;
               }
            } else {
               // During the game phase, input is ignored while cooldown is positive.
               if (phase2 != 2 || this.cooldown > 0) {
                  return;
               }

               if (this.cityView) {
                  // If any overlay is already up, OK is handed to updateBattle() and the menu is
                  // not opened.
                  if (this.attackPending || this.attackMode2 || this.menuOpen || this.activeTrigger >= 0) {
                     this.updateBattle();
                     return;
                  }

                  this.menuOpen = true;
                  this.menuIndex = 0;
                  return;
               }

               if (!this.fieldView) {
                  // OK only opens the action prompt when the base map is idle. That means no menu,
                  // event, battle result, pending gain or collection is showing; otherwise
                  // update() takes the key.
                  if (!this.actionPending && !this.freeScroll && this.cityMenuIndex < 0 && !this.moveMade && !this.altMenu && !this.charMode && this.eventIndex < 0 && this.battleResult < 0 && this.expGained <= 0 && this.goldGained <= 0 && !this.needCollect && this.battleOutcome <= 0) {
                     this.actionPending = true;
                     return;
                  }

                  this.update();
                  return;
               }

               // The same rule applies in field view: with any layer or pending result open,
               // processAction() handles OK.
               if (this.actionMenuOpen || this.selectingCity || this.actionActive || this.alert || this.subMenuOpen || this.attackMode || this.flying || this.cityMenuIndex >= 0 || this.eventIndex >= 0 || this.battleResult >= 0 || this.battleOutcome > 0) {
                  this.processAction();
                  return;
               }

               this.actionActive = true;
               return;
            }
         } else if (phase2 == 1) {
            if (this.commandMenu) {
               this.commandMenu = false;
               return;
            }

            if (this.startPending) {
               this.startPending = false;
               return;
            }

            // Back on the title screen first closes an open sub-prompt. Only with none open does
            // it jump to state 4, with the slide starting 40 pixels off.
            this.slideOffset = -40;
            this.menuOpen2 = false;
            this.menuState = 4;
            return;
         } else {
            if (phase2 != 2 || this.cooldown > 0) {
               return;
            }

            if (this.cityView) {
               // Inside the city menu, back peels one layer per press in this order: item,
               // confirm, character, then the menu itself.
               if (this.menuOpen) {
                  if (this.hasItem) {
                     this.hasItem = false;
                     return;
                  }

                  if (this.confirmMode) {
                     this.confirmMode = false;
                     return;
                  }

                  if (this.charMode) {
                     this.charMode = false;
                     return;
                  }

                  this.menuOpen = false;
                  this.menuIndex = 0;
                  return;
               }

               if (this.cooldown2 > 0) {
                  // Back does not clear cooldown2 to 0. It sets it to 1 and stops there.
                  this.cooldown2 = 1;
                  return;
               }

               if (this.attackPending) {
                  this.attackPending = false;
                  // Centres on the active unit inside a 24 × 16 = 384 pixel map. Integer division
                  // floors first: for a screen width of 176, 176 / 48 * 24 = 72. A unit at gridX
                  // 200 then gives 128, which is under the cap of 384 - 176 = 208. On a screen
                  // wider than 384 the cap goes negative and the outer max pins the camera to 0.
                  this.offsetX = Math.max(0, Math.min(this.playerUnits[this.activeUnit].gridX - screenWidth / 48 * 24, 24 * 16 - screenWidth));
                  this.offsetY = Math.max(0, Math.min(this.playerUnits[this.activeUnit].gridY - screenHeight / 48 * 24, 24 * 16 - screenHeight));
                  return;
               }

               if (this.activeTrigger >= 0) {
                  this.activeTrigger = -1;
                  return;
               }

               if (this.attackMode2) {
                  this.attackMode2 = false;
                  return;
               }

               // Back with nothing open starts a trigger, but only if counters[10] is non-negative
               // and counters[9] has reached 50000. Otherwise it sets a message and changes
               // nothing else.
               if (this.stats[10] < 0) {
                  this.message = "城内无英雄";
                  return;
               }

               if (this.stats[9] < 50000) {
                  this.message = "计谋还未回复";
                  return;
               }

               this.activeTrigger = 0;
            } else if (this.fieldView) {
               // The order of these tests sets which layer one back press closes. The first flag
               // that is set wins, so reordering them changes which screen a press dismisses.
               if (this.charMode) {
                  this.resetFlagsUpTo(4);
               } else if (this.actionActive) {
                  if (this.commandMenu) {
                     this.commandMenu = false;
                  } else if (this.subMenuOpen) {
                     this.subMenuOpen = false;
                  } else {
                     this.actionType = 0;
                     this.actionActive = false;
                  }
               } else if (this.selectingCity) {
                  this.selectingCity = false;
               } else if (this.alert) {
                  this.alert = false;
               } else if (this.isActive) {
                  this.resetFlagsUpTo(3);
               } else if (this.attackDone) {
                  this.resetFlagsUpTo(2);
               } else if (this.actionMenuOpen) {
                  this.resetFlagsUpTo(1);
               } else if (this.attackMode) {
                  this.attackMode = false;
               } else if (this.flying) {
                  this.flying = false;
               } else if (this.eventIndex < 0 && this.battleResult < 0 && this.battleOutcome <= 0) {
                  this.attackMode = true;
                  this.charMode = true;
                  this.confirmYes = true;
               }
            } else if (this.actionPending) {
               if (this.charMode) {
                  this.resetFlagsUpTo(4);
               } else if (this.commandMenu) {
                  this.commandMenu = false;
               } else if (this.altMenu) {
                  if (this.attackDone) {
                     this.attackDone = false;
                  } else if (this.actionMenuOpen) {
                     this.actionMenuOpen = false;
                  } else {
                     this.altMenu = false;
                  }
               } else if (this.dirty) {
                  this.dirty = false;
               } else {
                  // isLoading is cleared on its own press and actionPending is left set, so it
                  // takes one more back press to leave the prompt.
                  if (this.isLoading) {
                     this.isLoading = false;
                     return;
                  }

                  this.actionPending = false;
               }
            } else if (this.cityMenuIndex >= 0) {
               if (this.selectingCity) {
                  this.selectingCity = false;
                  return;
               }

               this.cityMenuIndex = -1;
            } else if (this.altMenu) {
               this.altMenu = false;
            } else if (this.freeScroll) {
               this.freeScroll = false;
               // A negative cityIndex means there is no entry to return to, so scene 1 is loaded
               // instead.
               if (this.cityIndex < 0) {
                  this.loadScene(1);
               } else {
                  // Center the map view on the selected entry
                  this.cameraY = Math.max(0, Math.min(1024 - screenHeight, this.generals[this.cityIndex].dirY - screenHeight / 2));
                  this.cameraX = Math.max(0, Math.min(1024 - screenWidth, this.generals[this.cityIndex].dirX - screenWidth / 2));
               }
            } else if (this.engaged) {
               this.engaged = false;
            } else if (this.charMode) {
               this.charMode = false;
            } else if (this.needCollect) {
               this.needCollect = false;
            } else {
               // The city menu is not opened over a pending event, and it is not reset if it is
               // already open.
               if (this.eventIndex >= 0 || this.cityMenuIndex >= 0) {
                  return;
               }

               this.cityMenuIndex = 0;
            }
         }
      }
   }
}
