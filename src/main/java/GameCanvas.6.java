import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.palette.PaletteImage;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
   /**
    * Monospace, bold, small, from the MIDP constants 32, 1 and 8. The wrapping code divides by
    * charWidth, which suits fixed-width glyphs.
    */
   Font font = Font.getFont(32, 1, 8);
   public static int screenWidth;
   public static int screenHeight;
   public static int lineHeight;
   public static int charWidth;
   public static boolean loading = false;
   public static boolean busy2 = false;
   byte difficulty;
   Image frameImage;
   boolean menuOpen2 = false;
   Image imgPanel;
   boolean flying;
   boolean attackMode;
   boolean selectingCity;
   int cursorIndex;
   int[] buffer;
   boolean[] flags;
   public boolean allDefeated;
   int counter;
   int cursorCol2;
   int cursorRow2;
   int offsetX;
   int offsetY;
   boolean actionPending;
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
   Unit[] playerUnits;
   Unit[] enemyUnits;
   Progression[] cities;
   Roamer[] generals;
   Random random;
   int activeUnit;
   int attackTarget;
   int battleId;
   int lastActor;
   int[] dy = {2400, 0, 52, 3252, 6452, 6416, 6400, 5600, 5600, 90};
   int[] stats;
   int[] enemyStats;
   int[] armyStrength;
   int[] armyMorale;
   int marchTimer;
   int activeTrigger;
   int cooldown2;
   int[] bonusStats;
   String message;
   Image[][] buildingImages;
   InputStream inputStream;
   PaletteImage[][] spriteFrames;
   int[][][] spriteData;
   boolean[] adjacentFlags;
   int attackerIndex;
   Command okCommand;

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
         // the right at 109. The left label is lit while confirmSelected.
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

   // Amounts of ten thousand and more are shown in units of \u4e07 with two decimals.
   private String formatNumber(int amount) {
      if (amount >= 10000) {
         return new StringBuffer().append(String.valueOf(amount / 10000))
               .append(amount % 10000 / 100 == 0 ? "\u4e07"
               : new StringBuffer().append(".").append(String.valueOf(amount % 10000 / 100)).append("\u4e07").toString())
               .toString();
      }
      return String.valueOf(amount);
   }

   // Closes every menu at the given level and above.
   private void resetFlagsUpTo(int level) {
      // Lower levels close more. 4 closes only dialogs, prompts and messages, 0 closes everything,
      // and anything above 4 closes nothing.
      if (level <= 4) {
         charMode = false;
         alert = false;
         selectingCity = false;
         health = 0;
         attackMode = false;
         flying = false;
      }
      if (level <= 3) {
         heroSlot = 0;
         isActive = false;
      }
      if (level <= 2) {
         itemIndex = 0;
         attackDone = false;
      }
      if (level <= 1) {
         actionMenuOpen = false;
         subIndex = 0;
      }
      if (level == 0) {
         menuIndex = 0;
         actionPending = false;
      }
   }

   // Rebuilds the image with every palette colour pulled towards grey 200; level 8 gives full grey.
   public void loadImagePart(int level, int group, int index) {
      buildingImages[group][index] = null;
      int distance;
      if (level > 8) {
         distance = level - 8;
      } else {
         distance = 8 - level;
      }
      for (int entry = 0; entry < spriteFrames[group][index].getPaletteSize(); entry++) {
         // Each channel becomes 200 - distance * (200 - c) / 8, and the shift floors. Red 40 at
         // distance 4 gives 200 - 80 = 120. Distance 0 gives 200 and distance 8 the original
         // colour. Only levels 0 to 16 keep a channel inside 0-255 before the mask.
         int color = (200 - (distance * (200 - (spriteData[group][index][entry] >> 16 & 0xff)) >> 3) & 0xff) << 16
               | (200 - (distance * (200 - (spriteData[group][index][entry] >> 8 & 0xff)) >> 3) & 0xff) << 8
               | 200 - (distance * (200 - (spriteData[group][index][entry] & 0xff)) >> 3) & 0xff;
         spriteFrames[group][index].setPaletteEntry(entry, color);
      }
      // The image is built while the tinted colours are set; reset is called only afterwards.
      buildingImages[group][index] = spriteFrames[group][index].getImage();
      spriteFrames[group][index].invalidateImage();
   }

   // Reads the 16-column battle map: one character per tile, a newline starts the next row.
   private void readMap() {
      loading = true;
      int column = 0;
      int row = 0;
      try {
         // Unlisted bytes, a carriage return among them, are skipped without advancing the column.
         // The grid matches the 256-entry buffer at 16 x 16: a longer row spills into the next,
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
                  buffer[row * 16 + column] = 0;
                  column++;
                  continue;
               case 49:
                  buffer[row * 16 + column] = 10;
                  column++;
                  continue;
               case 50:
                  buffer[row * 16 + column] = 20;
                  column++;
                  continue;
               case 51:
                  buffer[row * 16 + column] = 33;
                  column++;
                  continue;
               case 52:
                  buffer[row * 16 + column] = 43;
                  column++;
                  continue;
               case 53:
                  buffer[row * 16 + column] = 53;
                  column++;
                  continue;
               case 55:
                  buffer[row * 16 + column] = 11;
                  column++;
                  continue;
               case 56:
                  buffer[row * 16 + column] = 21;
                  column++;
                  continue;
               case 57:
                  buffer[row * 16 + column] = 31;
                  column++;
                  continue;
               case 100:
                  buffer[row * 16 + column] = 22;
                  column++;
                  continue;
               case 109:
                  // takes its terrain from the tile above
                  buffer[row * 16 + column] = 3 + buffer[(row - 1) * 16 + column] / 10 % 3 * 10;
                  column++;
                  continue;
               case 116:
                  buffer[row * 16 + column] = 1;
                  column++;
                  continue;
               case 117:
                  buffer[row * 16 + column] = 2;
                  column++;
                  continue;
               case 119:
                  buffer[row * 16 + column] = 12;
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
      // battleLoading stays true while the battle is built and is cleared just before refresh.
      busy2 = true;
      message = null;
      battleId = -1;
      for (int i = 0; i < 4; i++) {
         adjacentFlags[i] = false;
      }
      attackerIndex = -1;
      flags = null;
      flags = new boolean[256];
      for (int i = 0; i < 256; i++) {
         flags[i] = true;
      }
      allDefeated = false;
      // buffer must be a fresh 16 x 16 grid before readMap writes into it.
      buffer = null;
      buffer = new int[256];
      // The map is one of /battle0.txt to /battle4.txt. getResourceAsStream returns null for a
      // missing file, and readMap would then throw.
      inputStream = getClass()
            .getResourceAsStream(new StringBuffer().append("/battle").append(random(5)).append(".txt").toString());
      readMap();
      loadScene(2);
      battleId = battleCode;
      // Player side: 20 or more picks progressions[n - 20], otherwise generals[n]. Code 2103 gives
      // player generals[3] against enemy progressions[1].
      if (battleCode % 100 > 19) {
         playerForces = cities[battleCode % 100 - 20].pool;
         for (int i = 0; i < 3; i++) {
            if (cities[battleCode % 100 - 20].slot >= 0) {
               stats[i] = generals[cities[battleCode % 100 - 20].slot].level[i]
                     + generals[cities[battleCode % 100 - 20].slot].powers[i];
            } else {
               // Without a general, each base stat is (4 - cameraY) * 20, for example 60 at
               // cameraY 1.
               stats[i] = (4 - difficulty) * 20;
            }
         }
         for (int i = 0; i < 4; i++) {
            if (cities[battleCode % 100 - 20].slot >= 0) {
               // statBonus[i - i / 2] maps abilities 0-3 onto bonuses 0, 1, 1 and 2.
               stats[i + 3] = generals[cities[battleCode % 100 - 20].slot].id[i]
                     + generals[cities[battleCode % 100 - 20].slot].powers[i - i / 2];
            } else {
               stats[i + 3] = 0;
            }
         }
         if (cities[battleCode % 100 - 20].slot >= 0) {
            stats[7] = generals[cities[battleCode % 100 - 20].slot].powers[3] + 1;
            stats[10] = cities[battleCode % 100 - 20].slot;
         } else {
            stats[7] = 1;
            stats[10] = -1;
         }
         stats[9] = 45000;
         stats[8] = gold;
      } else {
         playerForces = generals[battleCode % 100].troops;
         for (int i = 0; i < 3; i++) {
            stats[i] = generals[battleCode % 100].level[i] + generals[battleCode % 100].powers[i];
         }
         for (int i = 0; i < 4; i++) {
            stats[i + 3] = generals[battleCode % 100].id[i] + generals[battleCode % 100].powers[i - i / 2];
         }
         stats[7] = generals[battleCode % 100].powers[3] + 1;
         stats[8] = generals[battleCode % 100].soldiers;
         stats[9] = 45000;
         stats[10] = battleCode % 100;
      }
      // Entries 11 to 15 are 5 plus the troop bonus, so playerStats needs at least 16 slots.
      // enemyStats uses 7 to 11 for the same values.
      for (int i = 0; i < 5; i++) {
         stats[11 + i] = 5 + bonusStats[i];
      }
      // Enemy side: above 1000 is a generic force, below 15 a general, otherwise progressions[n -
      // 20]. The same code drives the soldier counts below.
      if (battleCode / 100 > 1000) {
         for (int i = 0; i < 3; i++) {
            // Generic enemies get (cameraY + 2) * 20, for example 60 at cameraY 1.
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
            enemyStats[i] = generals[battleCode / 100].level[i];
         }
         for (int i = 0; i < 4; i++) {
            enemyStats[i + 3] = generals[battleCode / 100].id[i];
         }
         for (int i = 0; i < 5; i++) {
            enemyStats[i + 7] = 5 + cities[generals[battleCode / 100].faction].counters[i];
         }
      } else if (cities[battleCode / 100 - 20].slot >= 0) {
         for (int i = 0; i < 3; i++) {
            enemyStats[i] = generals[cities[battleCode / 100 - 20].slot].level[i];
         }
         for (int i = 0; i < 4; i++) {
            enemyStats[i + 3] = generals[cities[battleCode / 100 - 20].slot].id[i];
         }
         for (int i = 0; i < 5; i++) {
            if (cities[battleCode / 100 - 20].level > 0) {
               enemyStats[i + 7] = 5 + cities[cities[battleCode / 100 - 20].level].counters[i];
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
            if (cities[battleCode / 100 - 20].level > 0) {
               enemyStats[i + 7] = 5 + cities[cities[battleCode / 100 - 20].level].counters[i];
            } else {
               enemyStats[i + 7] = 5;
            }
         }
      }
      for (int i = 0; i < 5; i++) {
         if (battleCode % 100 > 19 && cities[battleCode % 100 - 20].slot >= 0) {
            playerForces[i] += generals[cities[battleCode % 100 - 20].slot].troops[i];
         }
         if (playerForces[i] != 0) {
            playerUnits[i].ally = true;
            playerUnits[i].dead = false;
            playerUnits[i].hp = playerForces[i] * 100;
            playerUnits[i].type = i;
            playerUnits[i].setup();
            // randomInt(2) gives 0 or 1, and 0 becomes -1, so direction is 1 or -1.
            playerUnits[i].team = random(2);
            if (playerUnits[i].team == 0) {
               playerUnits[i].team = -1;
            }
            // selectedUnit ends on the highest-index player unit that has troops.
            activeUnit = i;
            cursorCol2 = 0;
            cursorRow2 = 0;
            offsetX = playerUnits[i].gridX - screenWidth / 32 * 16 > 0 ? playerUnits[i].gridX - screenWidth / 32 * 16 : 0;
            offsetY = playerUnits[i].gridY - screenHeight / 32 * 16 > 0 ? playerUnits[i].gridY - screenHeight / 32 * 16 : 0;
         } else {
            playerUnits[i].hp = 0;
            playerUnits[i].ally = false;
         }
         if (battleCode / 100 > 1000) {
            // Forces are in hundreds. n above 1000 gives (n - 1000 - 4 + 0..9) * 100 per unit, so
            // 1005 yields 100 to 1000 soldiers.
            enemyUnits[i].hp = (battleCode / 100 - 1000 + random(10) - 4) * 100;
         } else if (battleCode / 100 >= 20 && cities[battleCode / 100 - 20].slot >= 0) {
            enemyUnits[i].hp = (cities[battleCode / 100 - 20].pool[i]
                  + generals[cities[battleCode / 100 - 20].slot].troops[i]) * 100;
         } else if (battleCode / 100 >= 20) {
            enemyUnits[i].hp = cities[battleCode / 100 - 20].pool[i] * 100;
         } else {
            enemyUnits[i].hp = generals[battleCode / 100].troops[i] * 100;
         }
         enemyUnits[i].type = i;
         enemyUnits[i].kind = i + 5;
         enemyUnits[i].setup();
         enemyUnits[i].team = random(2);
         if (enemyUnits[i].team == 0) {
            enemyUnits[i].team = -1;
         }
         if (enemyUnits[i].hp > 0) {
            enemyUnits[i].ally = true;
            enemyUnits[i].dead = false;
         } else {
            enemyUnits[i].ally = false;
         }
         armyStrength[i] = playerUnits[i].hp / 100;
         armyMorale[i] = enemyUnits[i].hp / 100;
      }
      marchTimer = -1;
      activeTrigger = -1;
      attackTarget = -1;
      cooldown2 = 149;
      offsetX = 0;
      offsetY = 10;
      busy2 = false;
      updateCamera();
   }
}
