import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  public static boolean busy2 = false;
  public static int phase2 = 0;
  public static int screenWidth;
  public static int screenHeight;
  public static GameMidlet midlet;

  RecordStore recordStore = null;
  byte[] saveBuffer;

  byte difficulty; byte phase;
  Image frameImage;
  Random random;
  int frame2 = 0; int pageIndex = 0;
  int cursor = 0;

  String[] creditLines = {"\u611f\u8c22\u4f7f\u7528\u4e91\u5e06\u4ea7\u54c1", "\u656c\u8bf7\u5173\u6ce8",
      "\u4e91\u5e06\u516c\u53f8", "\u5176\u4ed6\u4ea7\u54c1"};
  Image bg;
  int[] soldierCounts = {10, 15, 2, 5};
  int[] prices = {50000, 50000, 75000, 65000, 75000, 50000, 65000, 75000, 75000, 100000, 500000};
  int[] upgradeCosts = {10, 20, 20, 20, 20};
  String[] soldierNames = {"\u65b0\u5175", "\u6b65\u5175", "\u5f13\u5175", "\u9a91\u5175", "\u6c34\u5175"};
  byte carriedItem;
  int cursorIndex;
  int cityCount;
  int assignedCount;
  int[] assignedList;
  boolean subMenuOpen;
  int[] cityList;
  int[] counters;
  boolean[] flags;
  int counter;
  int animFrame;
  int gold;
  Progression[] cities;
  Roamer[] generals;
  int activeUnit;
  int[] dy = {2400, 0, 52, 3252, 6452, 6416, 6400, 5600, 5600, 90};
  int[] buildOrder = {6, 1, 0, 5, 2, 3, 4};
  int battleOutcome;
  boolean isLoading;
  int selectedCity;
  int[] bonusStats;
  Command backCommand;
  int[][] progress;
  int choice;

  // Draws the splash, loading, ending and exit screens for the current phase.
  public void drawScreen(Graphics paramGraphics)
  {
    paramGraphics.setColor(255, 255, 255);
    switch (phase2)
    {
    default:
      break;
    case 0:
      int i;
      switch (cursor)
      {
      case 0:
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);

        // The clip shows only the top 72 rows of a 120x92 area centred on screen. Anchor 3 is
        // HCENTER|VCENTER.
        paramGraphics.setClip((screenWidth - 120) / 2, (screenHeight - 92) / 2, 120, 72);

        paramGraphics.drawImage(bg, screenWidth / 2, screenHeight / 2, 3);

        cursor += 1;

        break;
      case 1:
        // The bottom 20-pixel strip is revealed 10 pixels wider each frame. After the frame drawn
        // at 130 it moves on to scene 2.
        paramGraphics.setClip((screenWidth - 120) / 2, (screenHeight - 92) / 2 + 72, pageIndex, 20);

        paramGraphics.drawImage(bg, screenWidth / 2, screenHeight / 2, 3);

        pageIndex += 10;

        if (pageIndex > 130)
        {
          pageIndex = 0;

          cursor += 1;

          frame2 = 0;
          loadBackground(2);
        }

        break;
      case 4:
        if (frame2 < 18)
        {
          i = 100;
          int j = 50;

          paramGraphics.setColor(0, 0, 0);
          paramGraphics.fillRect(0, 0, screenWidth, screenHeight);

          paramGraphics.setClip((screenWidth - i) / 2, (screenHeight - j) / 2, i, j);

          // Each frame moves a 100x50 window one 50-pixel row down the image, so 18 frames show
          // rows 0 to 17.
          paramGraphics.drawImage(bg, (screenWidth - i) / 2, (screenHeight - j) / 2 - j * frame2, 0);

          frame2 += 1;
        }
        else if (frame2 == 18)
        {
          // Reset runs once, at frame 18. The phase changes on the following frame.
          loadBackground(-1);
          resetGame();

          frame2 += 1;
        }
        else if (frame2 == 19)
        {
          frame2 = 0;
          cursor = 0;
          pageIndex = 0;

          phase2 = 1;
        }

        break;
      case 2:
      case 3:
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);

        paramGraphics.drawImage(bg, screenWidth / 2, screenHeight / 2, 3);

        frame2 += 1;

        // Scene n is held for n+1 frames before the next one is loaded. Scene 4 is then handled by
        // the scrolling case.
        if (frame2 > cursor)
        {
          cursor += 1;
          frame2 = 0;
          pageIndex = 0;

          loadBackground(cursor);
        }

      }

      break;
    case 3:
    case 4:
      if (frame2 < 25)
      {
        i = 96;
        int j = 32;

        // The 16x16 sprite steps 4 pixels right per frame and cycles through four frames laid side
        // by side in bg.
        int k = (screenWidth - i) / 2 + frame2 * 4;
        int m = (screenHeight - j) / 2;

        paramGraphics.setColor(0, 0, 0);
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);
        paramGraphics.setClip(k, m, 16, 16);
        paramGraphics.drawImage(bg, k - (3 - frame2 % 4) * 16, m, 0);
        paramGraphics.setClip(0, 0, screenWidth, screenHeight);
        paramGraphics.setColor(255, 255, 0);
        paramGraphics.drawRect((screenWidth - i) / 2, (screenHeight - j) / 2 + 16, i, 5);
        // The fill reaches 96 pixels at counter 24, which matches the width of the outline.
        paramGraphics.fillRect((screenWidth - i) / 2, (screenHeight - j) / 2 + 16, frame2 * 4, 5);
      }
      else {
        cursor = 0;
        frame2 = 0;
        pageIndex = 0;

        phase2 = 2;
      }break;
    case 5:
    case 6:
      drawTextScreen(paramGraphics, 
        endingTexts[(phase2 - 5)]);

      if (frame2 == 3)
        resetGame();
      else if (frame2 > 10)
      {
        cursor = 0;
        frame2 = 0;
        pageIndex = 0;

        phase2 = 1;
      }
      break;
    case 9:
      if (frame2 < 10)
      {
        drawTextScreen(paramGraphics, creditLines);
      }
      else if (frame2 < 28)
      {
        i = 100;
        int j = 50;

        paramGraphics.setColor(0, 0, 0);
        paramGraphics.fillRect(0, 0, screenWidth, screenHeight);

        paramGraphics.setClip((screenWidth - i) / 2, (screenHeight - j) / 2, i, j);

        // This scrolls back through the image, from row 22 at counter 10 to row 5 at counter 27.
        paramGraphics.drawImage(bg, (screenWidth - i) / 2, (screenHeight - j) / 2 - j * 22 + j * (frame2 - 10), 0);
      }
      else
      {
        cursor = 0;
        midlet.exit();
      }
    }
  }

  public void drawTextScreen(Graphics paramGraphics, String[] paramArrayOfString)
  {
    // The arguments are monospace face, bold style and small size, in MIDP constants.
    paramGraphics.setFont(Font.getFont(32, 1, 8));
    paramGraphics.setColor(0, 0, 0);

    paramGraphics.fillRect(0, 0, screenWidth, screenHeight);

    paramGraphics.setColor(255, 255, 255);

    // The block of lines is centred vertically. For example, 4 lines of height 13 on a 208-pixel
    // screen start at y = 78. Each line is then centred horizontally by its own width.
    int i = (screenHeight - paramArrayOfString.length * paramGraphics.getFont().getHeight()) / 2;
    int j = paramGraphics.getFont().getHeight();

    for (int k = 0; k < paramArrayOfString.length; k++)
    {
      int m = (screenWidth - paramGraphics.getFont().stringWidth(paramArrayOfString[k])) / 2;

      paramGraphics.drawString(paramArrayOfString[k], m, i + k * j, 
        0);
    }
  }

  private boolean hasSavedSlot(int paramInt)
  {
    boolean bool = false;
    try
    {
      // Opening with create set to true means this check leaves an empty store behind for a slot
      // that had none. Any RMS error reports the slot as empty.
      recordStore = RecordStore.openRecordStore("temp" + String.valueOf(paramInt), true);

      RecordEnumeration localRecordEnumeration = recordStore.enumerateRecords(null, null, false);

      if (localRecordEnumeration.hasNextElement())
        bool = true;
      else {
        bool = false;
      }
      closeStore();
    } catch (RecordStoreException localRecordStoreException) {
    }
    return bool;
  }

  private void deleteSlot(int paramInt)
  {
    try
    {
      RecordStore.deleteRecordStore("temp" + String.valueOf(paramInt));
    }
    catch (RecordStoreException localRecordStoreException)
    {
      System.err.println(localRecordStoreException.getMessage());
    }
  }

  private void closeStore()
  {
    try {
      if (recordStore != null)
        recordStore.closeRecordStore();
    } catch (RecordStoreException localRecordStoreException) {
    }
  }

  // Reads only the slot summary (difficulty, counters) from the saved record.
  private void loadSlot(int paramInt)
  {
    try
    {
      recordStore = RecordStore.openRecordStore("temp" + String.valueOf(paramInt), true);
      saveBuffer = new byte[2258];

      RecordEnumeration localRecordEnumeration = recordStore.enumerateRecords(null, null, false);
      // With no record in the store this throws InvalidRecordIDException, which is a
      // RecordStoreException, so m_jsgs for the slot stays unchanged.
      int i = localRecordEnumeration.nextRecordId();
      saveBuffer = recordStore.getRecord(i);

      // This read also overwrites the live phase field, not only the summary.
      phase = saveBuffer[0];

      progress[paramInt][0] = 
        saveBuffer[1];

      progress[paramInt][2] = 
        saveBuffer[6];

      // Each byte is sign-extended before the shift, so the mask is needed. A stored 0x80 shifted
      // by 16 is 0xFF800000 without the mask and 0x00800000 with it. Example: counters[0] = 300 is
      // stored as 0,0,1,44 and rebuilt as 256 + 44.
      progress[paramInt][1] = 
        (saveBuffer[7] << 24 & 0xFF000000) + (
        saveBuffer[8] << 16 & 0xFF0000) + (
        saveBuffer[9] << 8 & 0xFF00) + (
        saveBuffer[10] & 0xFF);

      saveBuffer = null;

      closeStore();
    }
    catch (RecordStoreException localRecordStoreException)
    {
    }
  }

  // Serializes the whole game state into a 2258-byte record; ints are stored big-endian.
  private void saveSlot(int paramInt)
  {
    // Serialising allocates a 2258-byte buffer, so memory is reclaimed first; the buffer is
    // dropped and collected again once the record is written.
    System.gc();
    saveBuffer = new byte[2258];

    // The slot summary keeps the same order loadSlot reads back: [0] difficulty, [1] counters[0],
    // [2] counters[1].
    progress[paramInt][0] = 
      difficulty; progress[paramInt][1] = 
      counters[0]; progress[paramInt][2] = 
      counters[1];
    try
    {
      // Bytes 0-14 are the header. Single-byte fields are cast to byte, so values outside
      // -128..127 wrap; counters[0] and gold keep all 32 bits in bytes 7-10 and 11-14.
      saveBuffer[0] = 
        phase; saveBuffer[1] = 
        difficulty; saveBuffer[2] = 
        carriedItem; saveBuffer[3] = (byte)cityCount; saveBuffer[4] = 
        (byte)assignedCount; saveBuffer[5] = 
        (byte)counters[2]; saveBuffer[6] = 
        (byte)counters[1]; saveBuffer[7] = (byte)(counters[0] >> 24 & 0xFF); saveBuffer[8] = (byte)(counters[0] >> 16 & 0xFF); saveBuffer[9] = (byte)(counters[0] >> 8 & 0xFF); saveBuffer[10] = (byte)(counters[0] & 0xFF);

      saveBuffer[11] = (byte)(gold >> 24 & 0xFF); saveBuffer[12] = (byte)(gold >> 16 & 0xFF); saveBuffer[13] = (byte)(gold >> 8 & 0xFF); saveBuffer[14] = (byte)(gold & 0xFF);

      // Layout after the header: assignedList 15-29, cityList[0..5] 30-35, generals 36-815, cities
      // 816-1811, cityList[6..11] 1812-1817, bonusStats 1818-1837, city counters 1838-2077,
      // general levels 2078-2257, which fills all 2258 bytes.
      for (int i = 0; i < 15; i++) {
        saveBuffer[(15 + i)] = (byte)assignedList[i];
      }
      for (int i = 0; i < 6; i++) {
        saveBuffer[(30 + i)] = (byte)cityList[i];
      }
      // 52 bytes per general
      for (int i = 0; i < 15; i++) {
        // A general partway through a step is advanced before its fields are written, so saving
        // changes live state rather than only reading it.
        if (generals[i].frame % 4 != 0) {
          generals[i].finishMove();
        }
        // General record: posX 0-3, posY 4-7, stats 8-11, equipment 12-14, xp 15-18, veteran 19,
        // skills 20-39, kinds 40-42, food 43-46, troops 47-50, flags 51.
        saveBuffer[(36 + i * 52)] = (byte)(generals[i].dirX >> 24 & 0xFF); saveBuffer[(36 + i * 52 + 1)] = (byte)(generals[i].dirX >> 16 & 0xFF); saveBuffer[(36 + i * 52 + 2)] = (byte)(generals[i].dirX >> 8 & 0xFF); saveBuffer[(36 + i * 52 + 3)] = (byte)(generals[i].dirX & 0xFF);
        saveBuffer[(36 + i * 52 + 4)] = (byte)(generals[i].dirY >> 24 & 0xFF); saveBuffer[(36 + i * 52 + 5)] = (byte)(generals[i].dirY >> 16 & 0xFF); saveBuffer[(36 + i * 52 + 6)] = (byte)(generals[i].dirY >> 8 & 0xFF); saveBuffer[(36 + i * 52 + 7)] = (byte)(generals[i].dirY & 0xFF);
        for (int j = 0; j < 4; j++) {
          saveBuffer[(36 + i * 52 + 8 + j)] = (byte)generals[i].id[j];
        }
        for (int j = 0; j < 3; j++) {
          saveBuffer[(36 + i * 52 + 12 + j)] = generals[i].equipment[j];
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
          saveBuffer[(36 + i * 52 + 40 + j)] = (byte)generals[i].level[j];
        }

        saveBuffer[(36 + i * 52 + 43)] = (byte)(generals[i].soldiers >> 24 & 0xFF); saveBuffer[(36 + i * 52 + 44)] = (byte)(generals[i].soldiers >> 16 & 0xFF); saveBuffer[(36 + i * 52 + 45)] = (byte)(generals[i].soldiers >> 8 & 0xFF); saveBuffer[(36 + i * 52 + 46)] = (byte)(generals[i].soldiers & 0xFF);

        saveBuffer[(36 + i * 52 + 47)] = 
          (byte)(generals[i].actionPower >> 24 & 0xFF); saveBuffer[(36 + i * 52 + 48)] = 
          (byte)(generals[i].actionPower >> 16 & 0xFF); saveBuffer[(36 + i * 52 + 49)] = 
          (byte)(generals[i].actionPower >> 8 & 0xFF); saveBuffer[(36 + i * 52 + 50)] = 
          (byte)(generals[i].actionPower & 0xFF);

        // bit flags: 1 injured, 2 retreated, 4 ambushed
        saveBuffer[(36 + i * 52 + 51)] = 0;

        if (generals[i].reserve)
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
        // City record: level 0, slot 1, pool and bonus interleaved in 8-byte pairs at 2-41, accum
        // 42-57, bonusPoints 58-61, flags 62-71, slotCount 72, actions 73-82.
        saveBuffer[(816 + i * 83)] = (byte)cities[i].level;

        saveBuffer[(816 + i * 83 + 1)] = (byte)cities[i].slot;

        for (int j = 0; j < 5; j++) {
          saveBuffer[(816 + i * 83 + 2 + j * 8)] = (byte)(cities[i].pool[j] >> 24 & 0xFF);

          saveBuffer[(816 + i * 83 + 3 + j * 8)] = (byte)(cities[i].pool[j] >> 16 & 0xFF);

          saveBuffer[(816 + i * 83 + 4 + j * 8)] = (byte)(cities[i].pool[j] >> 8 & 0xFF);

          saveBuffer[(816 + i * 83 + 5 + j * 8)] = (byte)(cities[i].pool[j] & 0xFF);

          saveBuffer[(816 + i * 83 + 6 + j * 8)] = (byte)(cities[i].bonus[j] >> 24 & 0xFF);

          saveBuffer[(816 + i * 83 + 7 + j * 8)] = (byte)(cities[i].bonus[j] >> 16 & 0xFF);

          saveBuffer[(816 + i * 83 + 8 + j * 8)] = (byte)(cities[i].bonus[j] >> 8 & 0xFF);

          saveBuffer[(816 + i * 83 + 9 + j * 8)] = (byte)(cities[i].bonus[j] & 0xFF);
        }

        for (int j = 0; j < 4; j++) {
          saveBuffer[(816 + i * 83 + 42 + j * 4)] = (byte)(cities[i].accum[j] >> 24 & 0xFF);

          saveBuffer[(816 + i * 83 + 43 + j * 4)] = (byte)(cities[i].accum[j] >> 16 & 0xFF);

          saveBuffer[(816 + i * 83 + 44 + j * 4)] = (byte)(cities[i].accum[j] >> 8 & 0xFF);

          saveBuffer[(816 + i * 83 + 45 + j * 4)] = (byte)(cities[i].accum[j] & 0xFF);
        }

        saveBuffer[(816 + i * 83 + 42 + 16)] = (byte)(cities[i].funds >> 24 & 0xFF); saveBuffer[(816 + i * 83 + 42 + 17)] = (byte)(cities[i].funds >> 16 & 0xFF); saveBuffer[(816 + i * 83 + 42 + 18)] = (byte)(cities[i].funds >> 8 & 0xFF); saveBuffer[(816 + i * 83 + 42 + 19)] = (byte)(cities[i].funds & 0xFF);

        for (int j = 0; j < 10; j++) {
          saveBuffer[(816 + i * 83 + 20 + 42 + j)] = cities[i].flags[j];
        }
        saveBuffer[(816 + i * 83 + 72)] = (byte)cities[i].slotCount;

        for (int j = 0; j < 10; j++)
          saveBuffer[(816 + i * 83 + 21 + 52 + j)] = (byte)cities[i].actions[j];
      }
      // The second half of cityList is stored apart from the first half, after the city block.
      for (int i = 0; i < 6; i++)
        saveBuffer[(1812 + i)] = (byte)cityList[(i + 6)];
      for (int i = 0; i < 5; i++) {
        saveBuffer[(1818 + i * 4)] = (byte)(bonusStats[i] >> 24 & 0xFF);
        saveBuffer[(1818 + i * 4 + 1)] = (byte)(bonusStats[i] >> 16 & 0xFF);
        saveBuffer[(1818 + i * 4 + 2)] = (byte)(bonusStats[i] >> 8 & 0xFF);
        saveBuffer[(1818 + i * 4 + 3)] = (byte)(bonusStats[i] & 0xFF);
      }

      for (int i = 0; i < 12; i++) {
        for (int j = 0; j < 5; j++) {
          saveBuffer[(1838 + i * 20 + j * 4)] = (byte)(cities[i].counters[j] >> 24 & 0xFF);

          saveBuffer[(1838 + i * 20 + j * 4 + 1)] = (byte)(cities[i].counters[j] >> 16 & 0xFF);

          saveBuffer[(1838 + i * 20 + j * 4 + 2)] = (byte)(cities[i].counters[j] >> 8 & 0xFF);

          saveBuffer[(1838 + i * 20 + j * 4 + 3)] = (byte)(cities[i].counters[j] & 0xFF);
        }

      }

      for (int i = 0; i < 15; i++) {
        for (int j = 0; j < 3; j++) {
          saveBuffer[(2078 + i * 12 + j * 4)] = (byte)(generals[i].maxLevel[j] >> 24 & 0xFF);

          saveBuffer[(2078 + i * 12 + j * 4 + 1)] = (byte)(generals[i].maxLevel[j] >> 16 & 0xFF);

          saveBuffer[(2078 + i * 12 + j * 4 + 2)] = (byte)(generals[i].maxLevel[j] >> 8 & 0xFF);

          saveBuffer[(2078 + i * 12 + j * 4 + 3)] = (byte)(generals[i].maxLevel[j] & 0xFF);
        }

      }

      // An existing store is deleted and recreated so it holds exactly one record, because
      // loadSlot reads only the first record it enumerates.
      if (hasSavedSlot(paramInt))
      {
        deleteSlot(paramInt);

        recordStore = RecordStore.openRecordStore("temp" + String.valueOf(paramInt), true);

        recordStore.addRecord(saveBuffer, 0, saveBuffer.length);

        closeStore();
      }
      else
      {
        recordStore = RecordStore.openRecordStore("temp" + String.valueOf(paramInt), true);

        recordStore.addRecord(saveBuffer, 0, saveBuffer.length);

        closeStore();
      }

      saveBuffer = null;

      System.gc();
    }
    catch (NullPointerException localNullPointerException)
    {
    }
    catch (RecordStoreException localRecordStoreException)
    {
    }
  }
}
