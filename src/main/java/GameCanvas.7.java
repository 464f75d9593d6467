import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static int screenWidth;
    public static int screenHeight;
    public static int lineHeight;
    public static int charWidth;
    byte difficulty;
    Image frameImage;
    boolean menuOpen2 = false;
    /**
     * Indices 0..2 name limits, 3..5 stats and 6..9 tactics; the screens above depend on this
     * order.
     */
    String[] attributeNames = {"体格", "睿智", "将才", "武力", "智力", "统御力", "落石", "火烧", "水淹", "混乱"};
    /**
     * Rows are the three stats and columns are treasure ids 0..10.
     */
    int[][] attributeBonuses = {{7, 7, 10, 9, 0, 0, 0, 0, 5, 0, 5}, {0, 0, 0, 0, 10, 7, 5, 5, 5, 0, 10},
            {0, 0, 0, 0, 0, 0, 3, 5, 0, 0, 8}};
    /**
     * Indexed [|facing| % 4][pose] as an x, y pair of the flag position on the sprite.
     */
    byte[][][] spriteOffsets = {{{3, 5}, {4, 6}, {4, 6}, {4, 7}}, {{3, 3}, {1, 4}, {1, 3}, {3, 3}},
            {{-20, 7}, {-19, 6}, {-18, 7}, {-20, 7}}, {{-20, 3}, {-19, 4}, {-19, 3}, {-19, 3}}};
    String[] soldierNames = {"新兵", "步兵", "弓兵", "骑兵", "水兵"};
    public int frame;
    boolean selectingCity;
    int cursorIndex;
    int cityCount;
    int cityMenuIndex;
    int[] cityList;
    // date[0] is the year, date[1] the month index
    int[] counters;
    byte[][] mapGrid;
    int counter;
    boolean actionPending;
    boolean freeScroll;
    boolean altMenu;
    int actionType;
    // below 15 a general index, from 20 on a city index plus 20
    int inspectTarget;
    int menuIndex;
    int gold;
    boolean actionMenuOpen;
    int subIndex;
    boolean attackDone;
    boolean charMode;
    int accrued;
    Progression[] cities;
    Roamer[] generals;
    int eventIndex = -1;
    int battleResult = -1;
    int expGained = -1;
    int goldGained = -1;
    boolean engaged;
    boolean needCollect;
    int battleId;
    int cityIndex;
    int cameraX;
    int cameraY;
    int cursorCol;
    int cursorRow;
    int[] dy = {2400, 0, 52, 3252, 6452, 6416, 6400, 5600, 5600, 90};
    /**
     * Painting order of the 15 generals; later entries are drawn over earlier ones.
     */
    int[] heroOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    boolean drawing;
    int battleOutcome;
    int[] armyStrength;
    int[] armyMorale;
    boolean isLoading;
    boolean dirty;
    int selectedCity;
    String message;
    Image background;
    Image heroImage;
    int[][] progress;
    int choice;
    boolean commandMenu;

    /**
     * Paints the whole frame: ground and objects, cities, generals, bottom bar, status text, then
     * at most one dialog per overlay group. drawing stays true only while this runs.
     */
    private void drawScene(Graphics g) {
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
            // Every city position is taken from cities[0].layouts, packed as x * 1000 + y. For
            // example 1234567 is x 1234, y 567, so y must stay below 1000.
            g.setClip(cities[0].layouts[i] / 1000 - cameraX, cities[0].layouts[i] % 1000 - cameraY, 64, 32);
            g.drawImage(background, cities[0].layouts[i] / 1000 - cameraX - 128, cities[0].layouts[i] % 1000 - cameraY - 16, 0);
            // Level below 0 is an empty city and has no flags. Level 0 is the player's city and
            // uses the flag at sheet x 240. Any higher level is an enemy city and uses x 272.
            if (cities[i].level >= 0) {
                if (cities[i].level == 0) {
                    k = 240;
                    h = 32;
                } else {
                    k = 272;
                    h = 0;
                }
                g.setClip(cities[0].layouts[i] / 1000 - cameraX + 26, cities[0].layouts[i] % 1000 - cameraY - 13, 16, 16);
                // frame % 2 alternates between two flag frames 16 px apart in the sheet.
                g.drawImage(background, cities[0].layouts[i] / 1000 - cameraX + 26 - k - frame % 2 * 16, cities[0].layouts[i] % 1000 - cameraY - 13 - h, 0);
                g.setClip(cities[0].layouts[i] / 1000 - cameraX + 56, cities[0].layouts[i] % 1000 - cameraY, 16, 16);
                g.drawImage(background, cities[0].layouts[i] / 1000 - cameraX + 56 - k - frame % 2 * 16, cities[0].layouts[i] % 1000 - cameraY - h, 0);
            }
        }
        // Generals are painted in heroOrder order, so a later entry overlaps an earlier one. Own
        // captive generals are hidden, while enemy generals show even when captive.
        for (i = 0; i < 15; i++) {
            if (generals[heroOrder[i]].deployed && (!generals[heroOrder[i]].reserve || generals[heroOrder[i]].faction > 0)) {
                g.setClip(generals[heroOrder[i]].dirX - cameraX, generals[heroOrder[i]].dirY - cameraY - 22, 34, 34);
                // Facing 0 or below is a standing frame from column 0, on row |facing| - 1 with
                // facing 0 clamped to row 0. Positive facing walks through pose % 4 columns on row
                // facing - 1. Frames are 34x34.
                if (generals[heroOrder[i]].direction <= 0) {
                    k = Math.abs(generals[heroOrder[i]].direction) - 1;
                    if (k == -1) {
                        k++;
                    }
                    g.drawImage(heroImage, generals[heroOrder[i]].dirX - cameraX, generals[heroOrder[i]].dirY - cameraY - 22 - k * 34, 0);
                } else {
                    g.drawImage(heroImage, generals[heroOrder[i]].dirX - cameraX - generals[heroOrder[i]].frame % 4 * 34,
                            generals[heroOrder[i]].dirY - cameraY - 22 - (generals[heroOrder[i]].direction - 1) * 34, 0);
                }
                // spriteOffsets is indexed [|facing| % 4][pose][x or y], so pose must stay within
                // 0..3. The 16x16 clip holds the faction flag carried over the sprite.
                g.setClip(generals[heroOrder[i]].dirX - cameraX - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0],
                        generals[heroOrder[i]].dirY - cameraY - 22 - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][1], 16, 16);
                if (Math.abs(generals[heroOrder[i]].direction) == 2 || Math.abs(generals[heroOrder[i]].direction) == 3) {
                    if (generals[heroOrder[i]].faction == 0) {
                        g.drawImage(background, generals[heroOrder[i]].dirX - cameraX - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0] - 240 - frame % 2 * 16,
                                generals[heroOrder[i]].dirY - cameraY - 54 - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][1], 0);
                    } else {
                        g.drawImage(background, generals[heroOrder[i]].dirX - cameraX - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0] - 272 - frame % 2 * 16,
                                generals[heroOrder[i]].dirY - cameraY - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][1] - 22, 0);
                    }
                } else {
                    if (generals[heroOrder[i]].faction == 0) {
                        g.drawImage(background, generals[heroOrder[i]].dirX - cameraX - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0] - 272 - frame % 2 * 16,
                                generals[heroOrder[i]].dirY - cameraY - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][1] - 54, 0);
                    } else {
                        g.drawImage(background, generals[heroOrder[i]].dirX - cameraX - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0] - 272 - frame % 2 * 16,
                                generals[heroOrder[i]].dirY - cameraY - spriteOffsets[Math.abs(generals[heroOrder[i]].direction) % 4][generals[heroOrder[i]].frame][0] - 38, 0);
                    }
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                // Only the general being moved gets a cyan name and enemies an orange one; other
                // own generals stay unlabelled. The name is centred over the 34 px sprite.
                if (heroOrder[i] == cityIndex) {
                    drawOutlinedText(g, 0, 0, 0xffff, heroNames[heroOrder[i]], (34 - measureText(g, heroNames[heroOrder[i]])) / 2 + generals[heroOrder[i]].dirX - cameraX,
                            generals[heroOrder[i]].dirY - cameraY - 24 - lineHeight, 0);
                } else if (generals[heroOrder[i]].faction > 0) {
                    drawOutlinedText(g, 0, 0, 0xffb400, heroNames[heroOrder[i]], (34 - measureText(g, heroNames[heroOrder[i]])) / 2 + generals[heroOrder[i]].dirX - cameraX,
                            generals[heroOrder[i]].dirY - cameraY - 24 - lineHeight, 0);
                }
            }
        }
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
            drawOutlinedText(g, 0, 0, 0xff, "三国" + (counters[0] + 1) + "年" + monthNames[counters[1]], (screenWidth - g.getFont().stringWidth("三国" + (counters[0] + 1) + "年" + monthNames[counters[1]])) / 2, screenHeight - (32 + lineHeight) / 2, 0);
        }
        // A non-negative actionSlot means a general is being moved, so his carried gold replaces
        // the treasury.
        if (cityIndex >= 0) {
            // Action points are kept in hundredths; 350 shows as 3.
            drawOutlinedText(g, 0, 0, 0xffff00, "行动力" + generals[cityIndex].actionPower / 100, screenWidth - 2, 2, 24);
            drawOutlinedText(g, 0, 0, 0xffff00, "携带金" + formatNumber(generals[cityIndex].soldiers), 2, 2, 0);
        } else {
            drawOutlinedText(g, 0, 0, 0xffff00, "国库金" + formatNumber(gold), 2, 2, 0);
        }
        // With the menu open, only the first set flag among commandMenu, infoOpen, farm, isLoading
        // and confirming is drawn; otherwise the main menu is drawn.
        if (actionPending) {
            if (commandMenu) {
                String subLines[] = {"一", "二", "三", "四"};
                drawDialogFrame(g, charWidth * 7 + 16, (lineHeight + 2) * 6 + 16, 0, 0, null, false);
                g.setClip((screenWidth - charWidth * 7) / 2, (screenHeight - (lineHeight + 2) * 6) / 2, charWidth * 7, (lineHeight + 2) * 6);
                for (i = 0; i < 3; i++) {
                    if (i == choice) {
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
            } else if (altMenu) {
                if (!attackDone) {
                    if (actionMenuOpen) {
                        if (menuIndex == 0) {
                            String[] infoLines = new String[8];
                            infoLines[0] = "经验值:" + generals[cityIndex].exp;
                            for (i = 0; i < 3; i++) {
                                // attributeNames 0..2 name the stat limits, 3..5 the stats and
                                // 6..9 the tactics.
                                infoLines[i + 1] = attributeNames[i + 3] + generals[cityIndex].level[i] + "(+" + generals[cityIndex].powers[i] + ") ";
                            }
                            for (i = 0; i < 4; i++) {
                                // Tactic bonuses map 0, 1, 2, 3 onto statBonuses 0, 1, 1, 2, the
                                // same mapping used on the upgrade screen below.
                                infoLines[i + 4] = attributeNames[i + 6] + generals[cityIndex].id[i] + "(+" + generals[cityIndex].powers[i > 1 ? i - 1 : i] + ") ";
                            }
                            // Row 0 holds experience, so the highlighted line is subMenuIndex + 1.
                            drawDialogFrame(g, charWidth * 10 + 16, (lineHeight + 2) * 8, 8, subIndex + 1, infoLines, false);
                        } else {
                            String itemLines[] = new String[3];
                            for (i = 0; i < 3; i++) {
                                // An equipment entry below 0 is an empty slot.
                                itemLines[i] = generals[cityIndex].equipment[i] >= 0 ? treasureNames[generals[cityIndex].equipment[i]] : "无";
                            }
                            drawDialogFrame(g, charWidth * 6 + 16, (lineHeight + 6) * 3, 3, subIndex, itemLines, false);
                        }
                    } else {
                        drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 7 + 16, 0, 0, null, false);
                        drawOutlinedText(g, 0, 0, 255, heroNames[cityIndex], (screenWidth - measureText(g, heroNames[cityIndex])) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + 1, 0);
                        g.setColor(0xffffff);
                        for (i = 0; i < 5; i++) {
                            g.drawString(soldierNames[i] + "  " + generals[cityIndex].troops[i], (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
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
                    drawOutlinedText(g, 0, 0, 255, treasureNames[generals[cityIndex].equipment[subIndex]], (screenWidth - measureText(g, treasureNames[generals[cityIndex].equipment[subIndex]])) / 2, (screenHeight - (lineHeight + 2) * 5) / 2 - 1, 0);
                    g.setColor(0xffffff);
                    for (i = 0; i < 3; i++) {
                        // attributeBonuses is indexed [stat][treasure id]. The three lines are
                        // spaced one line height apart around the centre.
                        g.drawString(attributeNames[i + 3] + "+" + attributeBonuses[i][generals[cityIndex].equipment[subIndex]], (screenWidth - charWidth * 4) / 2, (screenHeight - (lineHeight + 2) * (3 - 2 * i)) / 2, 0);
                    }
                    // Treasure 9 gets an extra line about halved action-point cost.
                    if (generals[cityIndex].equipment[subIndex] == 9) {
                        g.drawString("行动力耗费减半", (screenWidth - charWidth * 7) / 2, (screenHeight + (lineHeight + 2) * 3) / 2, 0);
                    }
                } else {
                    String[] infoLines = new String[4];
                    infoLines[0] = "经验值:" + generals[cityIndex].exp;
                    if (subIndex < 3) {
                        infoLines[1] = attributeNames[subIndex + 3] + ":" + generals[cityIndex].level[subIndex] + "(+" + generals[cityIndex].powers[subIndex] + ") ";
                        infoLines[2] = "上限:" + generals[cityIndex].maxLevel[subIndex] + "(" + attributeNames[subIndex] + ")";
                    } else {
                        // subMenuIndex 3..6 selects tactics 0..3. Each tactic's cap is the stat
                        // whose bonus it shares, so 3..6 map to stats 0, 1, 1, 2.
                        infoLines[1] = attributeNames[subIndex + 3] + ":" + generals[cityIndex].id[subIndex - 3] + "(+" + generals[cityIndex].powers[subIndex > 4 ? subIndex - 4 : subIndex - 3] + ") ";
                        infoLines[2] = "上限:" + generals[cityIndex].level[subIndex > 4 ? subIndex - 4 : subIndex - 3] + "(" + attributeNames[subIndex > 4 ? subIndex - 1 : subIndex] + ")";
                    }
                    infoLines[3] = "升级";
                    // Row 3 is the upgrade entry and is always highlighted here.
                    drawDialogFrame(g, charWidth * 10 + 16, (lineHeight + 2) * 8, 4, 3, infoLines, false);
                }
            } else if (dirty) {
                // Only the player's own city (level 0) shows exact counts, bonus for reserves and
                // pool for the garrison. Other cities get a coarse description.
                if (cities[selectedCity].level == 0) {
                    drawDialogFrame(g, 144, 144, 0, 0, null, false);
                    g.setClip((screenWidth - 128) / 2, (screenHeight - 128) / 2, 128, 128);
                    drawOutlinedText(g, 0, 0, 255, cityNames[difficulty][selectedCity] + "城", (screenWidth - measureText(g, cityNames[difficulty][selectedCity] + "城")) / 2, (screenHeight - 128) / 2 - 1, 0);
                    g.setColor(0xffffff);
                    g.drawString("所有金:" + gold, (screenWidth - 120) / 2, (screenHeight - 128) / 2 + lineHeight * 3 / 2, 0);
                    g.drawString("驻守武将:" + (cities[selectedCity].slot < 0 ? "无" : heroNames[cities[selectedCity].slot]), (screenWidth - 120) / 2, (screenHeight - 128) / 2 + lineHeight * 5 / 2 + 2, 0);
                    g.drawString("预备兵", (screenWidth - 120) / 2 + measureText(g, "新兵:"), (screenHeight - 128) / 2 + lineHeight * 7 / 2 + 4, 0);
                    g.drawString("守城兵", (screenWidth - 120) / 2 + measureText(g, "新兵:预备兵  "), (screenHeight - 128) / 2 + lineHeight * 7 / 2 + 4, 0);
                    for (i = 0; i < 5; i++) {
                        g.drawString(soldierNames[i] + ":  " + formatNumber(cities[selectedCity].bonus[i]), (screenWidth - 120) / 2, (screenHeight - 128) / 2 + lineHeight * 9 / 2 + 6 + (lineHeight + 2) * i, 0);
                        g.drawString(formatNumber(cities[selectedCity].pool[i]), (screenWidth - 120) / 2 + measureText(g, "新兵:预备兵   "), (screenHeight - 128) / 2 + lineHeight * 9 / 2 + 6 + (lineHeight + 2) * i, 0);
                    }
                } else {
                    drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 7 + 16, 0, 0, null, false);
                    drawOutlinedText(g, 0, 0, 255, cityNames[difficulty][selectedCity] + "城", (screenWidth - measureText(g, cityNames[difficulty][selectedCity] + "城")) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + 1, 0);
                    for (i = 0; i < 5; i++) {
                        String desc;
                        // Thresholds 20, 50, 100 and 300 split counts into five words; 75, for
                        // example, falls in the third.
                        if (cities[selectedCity].pool[i] < 20) {
                            desc = "很少";
                        } else if (cities[selectedCity].pool[i] < 50) {
                            desc = "较少";
                        } else if (cities[selectedCity].pool[i] < 100) {
                            desc = "较多";
                        } else if (cities[selectedCity].pool[i] < 300) {
                            desc = "很多";
                        } else {
                            desc = "大量";
                        }
                        g.drawString(soldierNames[i] + ":" + desc, (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                    }
                }
            } else if (isLoading) {
                // The overview map is 64 px square, and world positions are divided by 16, so it
                // spans 1024 world pixels each way.
                drawDialogFrame(g, charWidth * 10 + 16, lineHeight * 4 + 80, 0, 0, null, false);
                g.setColor(0, 0, 0);
                g.fillRect((screenWidth - 64) / 2, (screenHeight - lineHeight * 4 - 64) / 2, 64, 64);
                for (i = 0; i < 12; i++) {
                    if (cities[i].level > 0) {
                        g.setColor(255, 0, 0);
                    } else if (cities[i].level < 0) {
                        g.setColor(220, 220, 220);
                    } else {
                        g.setColor(0, 0, 255);
                    }
                    g.fillRect((screenWidth - 64) / 2 + cities[i].gridX / 16, (screenHeight - lineHeight * 4 - 64) / 2 + cities[i].gridY / 16, 4, 4);
                    // A cyan inset marks a player city that has a garrison general.
                    if (cities[i].level == 0 && cities[i].slot >= 0) {
                        g.setColor(0, 255, 255);
                        g.fillRect((screenWidth - 64) / 2 + cities[i].gridX / 16, (screenHeight - lineHeight * 4 - 64) / 2 + cities[i].gridY / 16 + 2, 2, 2);
                    }
                    if (i == selectedCity) {
                        g.setColor(255, 255, 255);
                        // drawRect covers width + 1 pixels, so a 5-wide rectangle starting 1 px
                        // early frames the 4 px dot.
                        g.drawRect((screenWidth - 64) / 2 + cities[i].gridX / 16 - 1, (screenHeight - lineHeight * 4 - 64) / 2 + cities[i].gridY / 16 - 1, 5, 5);
                    }
                }
                for (i = 0; i < 15; i++) {
                    // Same visibility rule as the map view. Enemies are red, the moving general
                    // yellow and other own generals cyan.
                    if (generals[i].deployed && (generals[i].faction != 0 || !generals[i].reserve)) {
                        if (generals[i].faction > 0) {
                            g.setColor(255, 0, 0);
                        } else if (i == cityIndex) {
                            g.setColor(255, 255, 0);
                        } else {
                            g.setColor(0, 255, 255);
                        }
                        g.fillRect((screenWidth - 64) / 2 + generals[i].dirX / 16, (screenHeight - lineHeight * 4 - 64) / 2 + generals[i].dirY / 16, 2, 2);
                    }
                }
                if (cities[selectedCity].level == 0) {
                    g.setColor(0, 255, 255);
                } else if (cities[selectedCity].level < 0) {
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
            } else if (charMode) {
                drawDialogFrame(g, 112, 86, 1, 0, new String[]{"确定要退出？", null}, true);
            } else {
                drawDialogFrame(g, 116, 136, 6, actionType, new String[]{"继续游戏",
                    "保存游戏", "英雄属性",
                    "查看地图", "帮助", "返回主选单"}, false);
            }
        } else if (altMenu) {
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
                    if (cities[inspectTarget - 20].level == 0) {
                        g.drawString(soldierNames[i] + "  " + cities[inspectTarget - 20].pool[i], (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                    } else {
                        String desc;
                        if (cities[inspectTarget - 20].pool[i] < 20) {
                            desc = "很少";
                        } else if (cities[inspectTarget - 20].pool[i] < 50) {
                            desc = "较少";
                        } else if (cities[inspectTarget - 20].pool[i] < 100) {
                            desc = "较多";
                        } else if (cities[inspectTarget - 20].pool[i] < 300) {
                            desc = "很多";
                        } else {
                            desc = "大量";
                        }
                        g.drawString(soldierNames[i] + ":" + desc, (screenWidth - charWidth * 5) / 2, (screenHeight - (lineHeight + 2) * 7) / 2 + (i + 1) * (lineHeight + 2), 0);
                    }
                }
            }
        } else if (needCollect) {
            drawDialogFrame(g, 112, 56, 2, 3, new String[]{"发现宝藏！", "获得黄金" + String.valueOf(accrued)}, false);
        } else if (engaged) {
            // The number of surrendering troops shown is eventAmount * 5.
            drawDialogFrame(g, charWidth * 9 + 16, 116, 1, 0, new String[]{formatNumber(accrued * 5) + "贼兵前来投诚", null}, true);
            g.setColor(255, 255, 255);
            g.drawString("是否招安？", (screenWidth - measureText(g, "是否招安？")) / 2, 20 + lineHeight + (screenHeight - 116) / 2, 0);
        } else if (charMode) {
            drawDialogFrame(g, 112, 116, 1, 0, new String[]{"遇到" + (accrued < 50 ? "少量土匪" : accrued < 100 ? "大量山贼" : "不明部队"), null}, true);
            g.setColor(255, 255, 255);
            g.drawString("是否剿灭？", (screenWidth - measureText(g, "是否剿灭？")) / 2, 20 + lineHeight + (screenHeight - 116) / 2, 0);
        } else if (eventIndex >= 50) {
            drawOutlinedText(g, 0xff, 0xff, 0xff0000, message, (screenWidth - g.getFont().stringWidth(message)) / 2, screenHeight / 2 - lineHeight, 0);
        } else if (eventIndex == 20) {
            drawDialogFrame(g, 112, 56, 1, 0, new String[]{"此城已有武将驻守", null}, false);
        } else if (eventIndex >= 0 && eventIndex < 12) {
            // Entering is offered for an own city and attacking for any other.
            drawDialogFrame(g, 112, 86, 1, 0, new String[]{"是否" + (cities[eventIndex].level == 0 ? "进城？" : "攻城？"), null}, true);
        } else if (cityMenuIndex >= 0) {
            if (selectingCity) {
                // cityLines[0] is a blank row that leaves room for the heading, so the cursor
                // highlight is cityCursor + 1.
                String[] cityLines = new String[cityCount + 1];
                cityLines[0] = " ";
                for (i = 0; i < cityCount; i++) {
                    cityLines[i + 1] = cityNames[difficulty][cityList[i]] + "城";
                }
                // Up to seven cities use one column. From eight on, they use two columns of
                // (rounds + 1) / 2 rows, so nine cities take 5 rows.
                drawDialogFrame(g, 116, (cityCount < 8 ? cityCount * (lineHeight + 1) : (cityCount + 1) / 2 * (lineHeight + 1)) + 16 + lineHeight + 2, cityCount + 1, cursorIndex + 1, cityLines, false);
                drawOutlinedText(g, 0, 0, 255, "选择城市：", (screenWidth - measureText(g, "选择城市：")) / 2, (screenHeight - ((cityCount < 8 ? cityCount * (lineHeight + 1) : (cityCount + 1) / 2 * (lineHeight + 1)) + lineHeight + 2)) / 2 + 1, 0);
            } else {
                drawDialogFrame(g, charWidth * 8 + 16, 86, 0, 0, null, false);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffffff);
                // returnChoice 0 sends the general to garrison, 1 has the ruler return to the city
                // and 2 cancels.
                if (cityMenuIndex == 0) {
                    g.drawString(heroNames[cityIndex] + "回城驻守", (screenWidth - 7 * charWidth) / 2, (screenHeight - 70) / 2 + 5, 0);
                } else if (cityMenuIndex == 1) {
                    g.drawString("君主回城视察", (screenWidth - 6 * charWidth) / 2, (screenHeight - 70) / 2 + 5, 0);
                } else {
                    g.drawString("返回地图", (screenWidth - 4 * charWidth) / 2, (screenHeight - 70) / 2 + 5, 0);
                }
                if (cityMenuIndex == 0) {
                    g.setColor(0, 0xff, 0xff);
                } else {
                    g.setColor(0, 200, 200);
                }
                g.drawString("回防", (screenWidth - charWidth * 7) / 2, (screenHeight + 70) / 2 - lineHeight * 3 / 2, 0);
                if (cityMenuIndex == 1) {
                    g.setColor(0, 0xff, 0xff);
                } else {
                    g.setColor(0, 200, 200);
                }
                g.drawString("回城", (screenWidth - charWidth * 2) / 2, (screenHeight + 70) / 2 - lineHeight * 3 / 2, 0);
                if (cityMenuIndex == 2) {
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

        // Battle results and reports are drawn after the other overlays so they stay on top.
        g.setClip(0, 0, screenWidth, screenHeight);
        // battleRanks 1 is a victory and any other positive value a defeat. battleStrength fills
        // the own-side column and battleMorale the enemy column.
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
                g.drawString(String.valueOf(armyStrength[i]), (screenWidth - charWidth * 2) / 2, (screenHeight - (lineHeight + 2) * (2 - i * 2)) / 2, 0);
            }
            g.setColor(0xFFB400);
            for (i = 0; i < 5; i++) {
                g.drawString(String.valueOf(armyMorale[i]), (screenWidth + charWidth * 4) / 2, (screenHeight - (lineHeight + 2) * (2 - i * 2)) / 2, 0);
            }
        } else if (goldGained > 0 || expGained > 0) {
            drawDialogFrame(g, charWidth * 8 + 16, (lineHeight + 2) * 5 + 16, 0, 0, null, false);
            g.setColor(0xffffff);
            g.drawString("打败敌军！", (screenWidth - measureText(g, "打败敌军！")) / 2, (screenHeight - (lineHeight + 2) * 5) / 2 + lineHeight / 2, 0);
            g.drawString("获得经验" + String.valueOf(expGained), (screenWidth - measureText(g, "获得经验" + String.valueOf(expGained))) / 2, (screenHeight - (lineHeight + 2) * 5) / 2 + (lineHeight + 2) * 2, 0);
            g.drawString("获得黄金" + String.valueOf(goldGained), (screenWidth - measureText(g, "获得黄金" + String.valueOf(goldGained))) / 2, (screenHeight - (lineHeight + 2) * 5) / 2 + (lineHeight + 2) * 7 / 2, 0);
        } else if (battleResult >= 0) {
            // Codes from 20000 up take their details from reportCode instead: defender is the
            // lowest two digits, attacker the next two, city index the rest. For example 30521
            // gives defender 21, attacker 5, city 3. An id above 15 is a faction or city rather
            // than a general.
            if (battleResult >= 20000) {
                // the details of this report are packed into reportCode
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
                    // A city's level above 0 names its faction as level - 1; an empty city shows a
                    // blank.
                    bottomLine = (cities[attackerId - 20].level > 0 ? factionNames[difficulty][cities[attackerId - 20].level - 1] : " ") + cityNames[difficulty][attackerId - 20] + "失败";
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

        drawing = false;
    }

}
