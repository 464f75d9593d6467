import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Serves both the 16x16 battle grid (24 px tiles, 384 px a side) and the staggered overview map.
 * handleGameKey routes the arrow keys by the first mode flag that is set: menuOpen, then
 * attackMode2, then attackPending, then unit movement.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener
{

    public static GameMidlet midlet;
    byte difficulty;
    /**
     * Row is the unit type (0..4), column is terrain code % 10 (0..3). A tile whose code ends in
     * 4..9 would index past a row. The cost is scaled by 100 / stats[7]: with cost 40 and stats[7]
     * = 200 a step uses 20 stamina.
     */
    int[][] moveCost = { {20, 40, 40, 40}, {20, 30, 30, 20}, {25, 20, 40, 40}, {15, 40, 40, 25}, {20, 30, 15, 30} };
    String[] attributeNames = {"\u4f53\u683c", "\u777f\u667a", "\u5c06\u624d", "\u6b66\u529b", "\u667a\u529b", "\u7edf\u5fa1\u529b", "\u843d\u77f3", "\u706b\u70e7", "\u6c34\u6df9", "\u6df7\u4e71"};
    int[] prices = {
        50000, 50000, 75000, 65000, 75000, 50000, 65000, 75000, 75000, 100000, 500000
    };
    String[] soldierNames = {"\u65b0\u5175", "\u6b65\u5175", "\u5f13\u5175", "\u9a91\u5175", "\u6c34\u5175"};
    public static int screenWidth;
    public static int screenHeight;
    public static boolean busy2 = false;
    public static int phase2 = 0;
    public int frame;
    boolean selectingCity;
    int cursorIndex;
    int cityMenuIndex;
    int[] cityList;
    /**
     * Terrain codes for the battle grid in row-major order, 16 per row: tile (col, row) is
     * buffer[row * 16 + col].
     */
    int[] buffer;
    /**
     * Same indexing as buffer. True means the tile can be entered; a unit clears its own tile's
     * flag and sets it again when it leaves.
     */
    boolean[] flags;
    public boolean attackMade;
    public boolean attackPending;
    public boolean attacked;
    public boolean attackMode2;
    int counter;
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
    int actionType;
    int inspectTarget;
    int menuIndex;
    int gold;
    boolean actionMenuOpen;
    int subIndex;
    boolean attackDone;
    int itemIndex;
    boolean charMode;
    boolean confirmYes;
    int accrued;
    Unit[] playerUnits;
    Unit[] enemyUnits;
    Progression[] cities;
    Roamer[] generals;
    /**
     * -1 means no pending event. The ranges are decoded in update().
     */
    int eventIndex = -1;
    /**
     * -1 means no result to show.
     */
    int battleResult = -1;
    int expGained = -1;
    int goldGained = -1;
    boolean engaged;
    boolean needCollect;
    int activeUnit;
    int cityIndex;
    int chosenGeneral;
    int lastActor;

    private void handleGameKey(int keyCode) {
        if (message != null) {
            message = null;
        }
        // Any key clears the message first, even when the rest of the input is ignored while an
        // attack flag or cooldown is active.
        if (attackMade || attacked || cooldown2 > 0) {
            return;
        }
        switch (getGameAction(keyCode)) {

            case UP:
                if (menuOpen) {
                    if (hasItem || confirmMode) {

                        if (confirmMode) {
                            confirmYes = confirmYes ? false : true;
                        }
                    } else {
                        // Six entries, wrapping 0 -> 5. DOWN wraps 5 -> 0.
                        menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;
                    }
                } else {
                    if (attackMode2) {
                        // Type 2 aims with a free offset (moveDx, moveDy). Every other type only
                        // stores a unit direction.
                        if (playerUnits[activeUnit].type != 2) {
                            playerUnits[activeUnit].moveDy = -1;
                            playerUnits[activeUnit].moveDx = 0;
                        } else {
                            if (Math.abs(playerUnits[activeUnit].moveDy - 1) + Math.abs(playerUnits[activeUnit].moveDx) < 4) {
                                playerUnits[activeUnit].moveDy--;
                            }
                            if (playerUnits[activeUnit].gridY / 24 + playerUnits[activeUnit].moveDy < 0) {
                                playerUnits[activeUnit].moveDy++;
                            }
                        }
                    } else {
                        if (attackPending) {
                            // Triggers 1 and 2 move a free cursor clamped to 0..15. Any other
                            // trigger snaps the cursor between the entries in enemyUnits whose
                            // ally flag is set.
                            if (activeTrigger == 1 || activeTrigger == 2) {
                                cursorRow2 = cursorRow2 - 1 < 0 ? 0 : cursorRow2 - 1;
                            } else {
                                int idx;
                                // If no selectable entry sits under the cursor, idx ends at 5 and
                                // the backward search starts from entry 4.
                                for (idx = 0; idx < 5; idx++) {
                                    if (enemyUnits[idx].ally && enemyUnits[idx].gridX / 24 == cursorCol2 && enemyUnits[idx].gridY / 24 == cursorRow2) {
                                        break;
                                    }
                                }
                                // Steps backward, since (idx + 4) % 5 is idx - 1 modulo 5. The
                                // loop only ends if at least one entry has ally set. LEFT and
                                // RIGHT step the same way; DOWN steps forward.
                                for (idx = (idx + 4) % 5; !enemyUnits[idx].ally; idx = (idx + 4) % 5) {
                                }
                                cursorCol2 = enemyUnits[idx].gridX / 24;
                                cursorRow2 = enemyUnits[idx].gridY / 24;
                            }
                            // Centres the view on the cursor and clamps it to 0..(384 - screen
                            // size). With screenWidth 176 and column 10: 240 - 72 = 168, under the
                            // limit 208, so offsetX = 168.
                            offsetX = Math.max(0, Math.min(cursorCol2 * 24 - GameCanvas.screenWidth / 48 * 24, 8 * 48 - GameCanvas.screenWidth));
                            offsetY = Math.max(0, Math.min(cursorRow2 * 24 - GameCanvas.screenHeight / 48 * 24, 8 * 48 - GameCanvas.screenHeight));
                        } else {
                            if (activeTrigger >= 0) {
                                // A non-negative activeTrigger is a choice among 0..3 that wraps.
                                // -1 means the arrows move the active unit.
                                activeTrigger--;
                                if (activeTrigger < 0) {
                                    activeTrigger = 3;
                                }
                            } else {
                                if (playerUnits[activeUnit].gridY <= 0) {
                                    break;
                                }
                                if (playerUnits[activeUnit].energy < moveCost[playerUnits[activeUnit].type][buffer[(playerUnits[activeUnit].gridY / 24 - 1) * 16 + playerUnits[activeUnit].gridX / 24] % 10] * 100 / stats[7]) {
                                    message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                                    break;
                                }
                                // gridY * 2 / 3 equals row * 16 when gridY is a multiple of 24 (72
                                // -> 48 = 3 * 16), so this is the tile one row up.
                                if (flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3 - 16]) {
                                    // Free the old tile, move, then occupy the new one. Swapping
                                    // this order would mark the wrong tile.
                                    flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3] = true;
                                    playerUnits[activeUnit].gridY -= 24;
                                    flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3] = false;
                                    offsetY = playerUnits[activeUnit].gridY - GameCanvas.screenHeight / 48 * 24 > 0 ? playerUnits[activeUnit].gridY - GameCanvas.screenHeight / 48 * 24 < 8 * 48 - GameCanvas.screenHeight ? playerUnits[activeUnit].gridY - GameCanvas.screenHeight / 48 * 24 : 8 * 48 - GameCanvas.screenHeight : 0;
                                    playerUnits[activeUnit].energy -= moveCost[playerUnits[activeUnit].type][buffer[playerUnits[activeUnit].gridY / 24 * 16 + playerUnits[activeUnit].gridX / 24] % 10] * 100 / stats[7];
                                }
                            }
                        }
                    }
                }
                break;
            case LEFT:
                if (menuOpen) {

                    if (charMode) {
                        confirmYes = confirmYes ? false : true;
                    }

                } else {
                    if (attackMode2) {

                        if (playerUnits[activeUnit].type != 2) {
                            playerUnits[activeUnit].moveDy = 0;
                            playerUnits[activeUnit].moveDx = -1;
                        } else {
                            if (Math.abs(playerUnits[activeUnit].moveDy) + Math.abs(playerUnits[activeUnit].moveDx - 1) < 4) {
                                playerUnits[activeUnit].moveDx--;
                            }
                            if (playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].moveDx < 0) {
                                playerUnits[activeUnit].moveDx++;
                            }
                        }
                    } else if (attackPending) {

                        if (activeTrigger == 1 || activeTrigger == 2) {
                            cursorCol2 = cursorCol2 - 1 < 0 ? 0 : cursorCol2 - 1;
                        } else {
                            int idx;
                            for (idx = 0; idx < 5; idx++) {
                                if (enemyUnits[idx].ally && enemyUnits[idx].gridX / 24 == cursorCol2 && enemyUnits[idx].gridY / 24 == cursorRow2) {
                                    break;
                                }
                            }
                            for (idx = (idx + 4) % 5; !enemyUnits[idx].ally; idx = (idx + 4) % 5) {
                            }
                            cursorCol2 = enemyUnits[idx].gridX / 24;
                            cursorRow2 = enemyUnits[idx].gridY / 24;
                        }
                        offsetX = Math.max(0, Math.min(cursorCol2 * 24 - GameCanvas.screenWidth / 48 * 24, 8 * 48 - GameCanvas.screenWidth));
                        offsetY = Math.max(0, Math.min(cursorRow2 * 24 - GameCanvas.screenHeight / 48 * 24, 8 * 48 - GameCanvas.screenHeight));
                    } else if (activeTrigger < 0 && playerUnits[activeUnit].gridX > 0) {

                        // gridY * 2 / 3 - 1 + col is the tile to the left. The gridX > 0 test
                        // above keeps this index on the same row.
                        if (playerUnits[activeUnit].energy < moveCost[playerUnits[activeUnit].type][buffer[playerUnits[activeUnit].gridY * 2 / 3 + playerUnits[activeUnit].gridX / 24 - 1] % 10] * 100 / stats[7]) {
                            message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                        } else {
                            if (flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3 - 1]) {
                                flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3] = true;
                                playerUnits[activeUnit].gridX -= 24;
                                flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3] = false;
                                offsetX = playerUnits[activeUnit].gridX - GameCanvas.screenWidth / 48 * 24 > 0 ? playerUnits[activeUnit].gridX - GameCanvas.screenWidth / 48 * 24 < 8 * 48 - GameCanvas.screenWidth ? playerUnits[activeUnit].gridX - GameCanvas.screenWidth / 48 * 24 : 8 * 48 - GameCanvas.screenWidth : 0;
                                playerUnits[activeUnit].energy -= moveCost[playerUnits[activeUnit].type][buffer[playerUnits[activeUnit].gridY / 24 * 16 + playerUnits[activeUnit].gridX / 24] % 10] * 100 / stats[7];
                            }
                        }
                    }
                }
                break;
            case RIGHT:
                if (menuOpen) {

                    if (charMode) {
                        confirmYes = confirmYes ? false : true;
                    }

                } else {
                    if (attackMode2) {

                        if (playerUnits[activeUnit].type != 2) {
                            playerUnits[activeUnit].moveDy = 0;
                            playerUnits[activeUnit].moveDx = 1;
                        } else {
                            if (Math.abs(playerUnits[activeUnit].moveDy) + Math.abs(playerUnits[activeUnit].moveDx + 1) < 4) {
                                playerUnits[activeUnit].moveDx++;
                            }
                            if (playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].moveDx > 15) {
                                playerUnits[activeUnit].moveDx--;
                            }
                        }
                    } else if (attackPending) {

                        if (activeTrigger == 1 || activeTrigger == 2) {
                            cursorCol2 = cursorCol2 + 1 > 15 ? 15 : cursorCol2 + 1;
                        } else {
                            int idx;
                            for (idx = 0; idx < 5; idx++) {
                                if (enemyUnits[idx].ally && enemyUnits[idx].gridX / 24 == cursorCol2 && enemyUnits[idx].gridY / 24 == cursorRow2) {
                                    break;
                                }
                            }
                            for (idx = (idx + 4) % 5; !enemyUnits[idx].ally; idx = (idx + 4) % 5) {
                            }
                            cursorCol2 = enemyUnits[idx].gridX / 24;
                            cursorRow2 = enemyUnits[idx].gridY / 24;
                        }
                        offsetX = Math.max(0, Math.min(cursorCol2 * 24 - GameCanvas.screenWidth / 48 * 24, 8 * 48 - GameCanvas.screenWidth));
                        offsetY = Math.max(0, Math.min(cursorRow2 * 24 - GameCanvas.screenHeight / 48 * 24, 8 * 48 - GameCanvas.screenHeight));
                    } else if (activeTrigger < 0 && playerUnits[activeUnit].gridX / 24 < 15) {

                        // Column + 1 stays on the row because the branch requires column < 15.
                        if (playerUnits[activeUnit].energy < moveCost[playerUnits[activeUnit].type][buffer[playerUnits[activeUnit].gridY / 24 * 16 + playerUnits[activeUnit].gridX / 24 + 1] % 10] * 100 / stats[7]) {
                            message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                        } else {
                            if (flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3 + 1]) {
                                flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3] = true;
                                playerUnits[activeUnit].gridX += 24;
                                flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3] = false;
                                offsetX = playerUnits[activeUnit].gridX - GameCanvas.screenWidth / 48 * 24 > 0 ? playerUnits[activeUnit].gridX - GameCanvas.screenWidth / 48 * 24 < 8 * 48 - GameCanvas.screenWidth ? playerUnits[activeUnit].gridX - GameCanvas.screenWidth / 48 * 24 : 8 * 48 - GameCanvas.screenWidth : 0;
                                playerUnits[activeUnit].energy -= moveCost[playerUnits[activeUnit].type][buffer[playerUnits[activeUnit].gridY / 24 * 16 + playerUnits[activeUnit].gridX / 24] % 10] * 100 / stats[7];
                            }
                        }
                    }
                }
                break;
            case DOWN:
                if (menuOpen) {
                    if (hasItem || confirmMode) {

                        if (confirmMode) {
                            confirmYes = confirmYes ? false : true;
                        }

                    } else {
                        menuIndex = menuIndex + 1 > 5 ? 0 : menuIndex + 1;
                    }
                } else {
                    if (attackMode2) {

                        if (playerUnits[activeUnit].type != 2) {
                            playerUnits[activeUnit].moveDy = 1;
                            playerUnits[activeUnit].moveDx = 0;
                        } else {
                            if (Math.abs(playerUnits[activeUnit].moveDy + 1) + Math.abs(playerUnits[activeUnit].moveDx) < 4) {
                                playerUnits[activeUnit].moveDy++;
                            }
                            if (playerUnits[activeUnit].gridY / 24 + playerUnits[activeUnit].moveDy > 15) {
                                playerUnits[activeUnit].moveDy--;
                            }
                        }
                    } else {
                        if (attackPending) {
                            if (activeTrigger == 1 || activeTrigger == 2) {
                                cursorRow2 = cursorRow2 + 1 > 15 ? 15 : cursorRow2 + 1;
                            } else {
                                // If the cursor is on no selectable entry, the forward search
                                // starts at entry 1.
                                int current = 0;
                                for (int idx = 0; idx < 5; idx++) {
                                    if (enemyUnits[idx].ally && enemyUnits[idx].gridX / 24 == cursorCol2 && enemyUnits[idx].gridY / 24 == cursorRow2) {
                                        current = idx;
                                        break;
                                    }
                                }
                                int idx;
                                for (idx = (current + 1) % 5; !enemyUnits[idx].ally; idx = (idx + 1) % 5) {
                                }
                                cursorCol2 = enemyUnits[idx].gridX / 24;
                                cursorRow2 = enemyUnits[idx].gridY / 24;
                            }
                            offsetX = Math.max(0, Math.min(cursorCol2 * 24 - GameCanvas.screenWidth / 48 * 24, 8 * 48 - GameCanvas.screenWidth));
                            offsetY = Math.max(0, Math.min(cursorRow2 * 24 - GameCanvas.screenHeight / 48 * 24, 8 * 48 - GameCanvas.screenHeight));
                        } else {
                            if (activeTrigger >= 0) {
                                activeTrigger++;
                                if (activeTrigger > 3) {
                                    activeTrigger = 0;
                                }
                            } else {
                                if (playerUnits[activeUnit].gridY / 24 >= 15) {
                                    break;
                                }
                                if (playerUnits[activeUnit].energy < moveCost[playerUnits[activeUnit].type][buffer[(playerUnits[activeUnit].gridY / 24 + 1) * 16 + playerUnits[activeUnit].gridX / 24] % 10] * 100 / stats[7]) {
                                    message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                                    break;
                                }
                                if (flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3 + 16]) {
                                    flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3] = true;
                                    playerUnits[activeUnit].gridY += 24;
                                    flags[playerUnits[activeUnit].gridX / 24 + playerUnits[activeUnit].gridY * 2 / 3] = false;
                                    offsetY = playerUnits[activeUnit].gridY - GameCanvas.screenHeight / 48 * 24 > 0 ? playerUnits[activeUnit].gridY - GameCanvas.screenHeight / 48 * 24 < 8 * 48 - GameCanvas.screenHeight ? playerUnits[activeUnit].gridY - GameCanvas.screenHeight / 48 * 24 : 8 * 48 - GameCanvas.screenHeight : 0;
                                    playerUnits[activeUnit].energy -= moveCost[playerUnits[activeUnit].type][buffer[playerUnits[activeUnit].gridY / 24 * 16 + playerUnits[activeUnit].gridX / 24] % 10] * 100 / stats[7];
                                }
                            }
                        }
                    }
                }
                break;
            case FIRE:
                updateBattle();
                break;

            default:
                // 55 and 57 are the key codes for the 7 and 9 number keys.
                if (keyCode == 55) {

                    if (!attackPending && !attackMode2 && !menuOpen) {// 7

                        // Tries at most five units. If none has ally set, five steps of +1 modulo
                        // 5 leave activeUnit where it started.
                        for (int idx = 0; idx < 5; idx++) {
                            activeUnit = (activeUnit + 1) % 5;
                            if (playerUnits[activeUnit].ally) {
                                offsetX = playerUnits[activeUnit].gridX - GameCanvas.screenWidth / 48 * 24 > 0 ? playerUnits[activeUnit].gridX - GameCanvas.screenWidth / 48 * 24 < 8 * 48 - GameCanvas.screenWidth ? playerUnits[activeUnit].gridX - GameCanvas.screenWidth / 48 * 24 : 8 * 48 - GameCanvas.screenWidth : 0;
                                offsetY = playerUnits[activeUnit].gridY - GameCanvas.screenHeight / 48 * 24 > 0 ? playerUnits[activeUnit].gridY - GameCanvas.screenHeight / 48 * 24 < 8 * 48 - GameCanvas.screenHeight ? playerUnits[activeUnit].gridY - GameCanvas.screenHeight / 48 * 24 : 8 * 48 - GameCanvas.screenHeight : 0;
                                break;
                            }
                        }
                    }
                } else if (keyCode == 57) {

                    if (!attackPending && !attackMode2 && !menuOpen) {// 9

                        // Clears the stored direction or aim of the active unit.
                        playerUnits[activeUnit].moveDx = 0;
                        playerUnits[activeUnit].moveDy = 0;
                    }
                }
                break;
        }
    }
    int cursorCol;
    int cursorRow;
    int[] stats;
    int battleOutcome;
    int activeTrigger;
    int cooldown2;
    boolean isLoading;
    boolean dirty;
    int selectedCity;
    String message;
    Command backCommand;
    int choice;
    boolean commandMenu;

    /**
     * Confirms the current screen. Only the first matching branch runs: pending action, city menu,
     * battle outcome, collection, gains, battle result, charMode, events, altMenu, free scroll.
     */
    private void update() {
        if (actionPending) {
            if (actionType == 0) {
                actionType = 0;
                actionPending = false;
            } else if (actionType == 1) {

                // The first confirm opens the slot chooser at slot 0. The second saves. busy2 is
                // true only while saveSlot runs.
                if (commandMenu) {
                    busy2 = true;
                    saveSlot(choice);
                    actionPending = false;
                    commandMenu = false;
                    busy2 = false;
                } else {
                    commandMenu = true;
                    choice = 0;
                }
            } else if (actionType == 2) {
                if (altMenu) {
                    if (attackDone && menuIndex == 1) {
                        attackDone = false;
                    } else if (attackDone && menuIndex == 0) {
                        if (subIndex < 3) {
                            // Branch for subIndex 0..2: raises statLevels up to statCaps. The cost
                            // is 6 * (level + 50 - cap) + 12, so level 40 with cap 60 costs 192
                            // exp.
                            if (generals[cityIndex].level[subIndex] >= generals[cityIndex].maxLevel[subIndex]) {
                                message = "\u65e0\u6cd5\u518d\u589e\u52a0\u4e86";
                            } else if (generals[cityIndex].exp < 6 * (generals[cityIndex].level[subIndex] + 50 - generals[cityIndex].maxLevel[subIndex]) + 12) {
                                message = "\u7ecf\u9a8c\u8fd8\u4e0d\u591f\u54e6";
                            } else {
                                // exp is taken before the level rises, because the cost depends on
                                // the current level.
                                generals[cityIndex].exp -= 6 * (generals[cityIndex].level[subIndex] + 50 - generals[cityIndex].maxLevel[subIndex]) + 12;
                                generals[cityIndex].level[subIndex]++;
                            }
                        } else {
                            // subIndex 3 and 4 map to stat 0 and 1, and 5 and 6 map to stat 1 and
                            // 2, while extraLevels is indexed by subIndex - 3. An extra level must
                            // stay below its stat level. The cost is 3 * (extra + 100 - cap) + 12,
                            // so extra 5 with cap 60 costs 147.
                            int idx;
                            if (subIndex < 5) {
                                idx = subIndex - 3;
                            } else {
                                idx = subIndex - 4;
                            }
                            if (generals[cityIndex].id[subIndex - 3] >= generals[cityIndex].level[idx]) {
                                message = new StringBuffer().append("\u8981\u5148\u5347\u7ea7").append(attributeNames[idx + 3]).append("\u624d\u884c\u54e6").toString();
                            } else if (generals[cityIndex].exp < 3 * (generals[cityIndex].id[subIndex - 3] + 100 - generals[cityIndex].maxLevel[idx]) + 12) {
                                message = "\u7ecf\u9a8c\u8fd8\u4e0d\u591f\u54e6";
                            } else {
                                generals[cityIndex].exp -= 3 * (generals[cityIndex].id[subIndex - 3] + 100 - generals[cityIndex].maxLevel[idx]) + 12;
                                generals[cityIndex].id[subIndex - 3]++;
                            }
                        }
                    } else if (actionMenuOpen) {
                        if (menuIndex == 1 && generals[cityIndex].equipment[subIndex] < 0) {
                            message = "\u6ca1\u6709\u5b9d\u7269";
                        } else {
                            attackDone = true;
                            itemIndex = 0;
                        }
                    } else if (menuIndex == 2) {// back
                        altMenu = false;
                    } else {
                        actionMenuOpen = true;
                        subIndex = 0;
                    }
                } else {
                    if (cityIndex >= 0) {
                        altMenu = true;
                        inspectTarget = cityIndex;
                        menuIndex = 0;
                    } else {
                        message = "\u6ca1\u6709\u63a7\u5236\u82f1\u96c4";
                    }
                }
            } else if (actionType == 3) {
                // Three confirms cycle isLoading -> dirty -> cleared. isLoading is not reset here.
                if (dirty) {

                    dirty = false;
                } else {
                    if (isLoading) {
                        dirty = true;
                    } else {
                        selectedCity = cityList[0];

                        isLoading = true;
                    }
                }
            } else if (actionType == 4) {

                // The main menu opens only when the midlet shows no form.
                if (GameCanvas.midlet.form == null) {
                    showHelp();
                }
            } else if (actionType == 5) {
                // First confirm asks with yes preselected. Yes releases resources and starts a new
                // game with busy2 held. No backs out.
                if (charMode && confirmYes) {
                    busy2 = true;
                    releaseResources();
                    actionPending = false;
                    resetGame();
                    phase2 = 1;
                    busy2 = false;
                } else if (charMode && !confirmYes) {
                    actionPending = false;
                    actionType = 0;
                    charMode = false;
                } else {// charMode = true
                    charMode = true;
                    confirmYes = true;
                }
            }
        } else if (cityMenuIndex >= 0) {
            // cityMenuIndex: 2 closes, 1 picks a city to view, 0 moves the general. Options 1 and
            // 0 need a first confirm to start choosing from cityList.
            if (cityMenuIndex == 2) {

                cityMenuIndex = -1;
            } else if (cityMenuIndex == 1) {
                if (!selectingCity) {
                    selectingCity = true;
                    cursorIndex = 0;
                } else {
                    chosenGeneral = cityList[cursorIndex];
                    cityMenuIndex = -1;
                    selectingCity = false;
                    loadScene(1);
                }
            } else {// move

                if (!selectingCity) {
                    selectingCity = true;
                    cursorIndex = 0;
                } else {
                    // Moving is refused if the city already has a general in its slot (slot >= 0
                    // means occupied).
                    if (cities[cityList[cursorIndex]].slot >= 0) {
                        message = "\u6b64\u57ce\u5df2\u6709\u6b66\u5c06\u9a7b\u5b88";
                    } else {
                        chosenGeneral = cityList[cursorIndex];
                        generals[cityIndex].reserve = true;
                        generals[cityIndex].faction = 0;
                        generals[cityIndex].moveDirection = -2;
                        generals[cityIndex].direction = -2;
                        // cityCodes packs x * 1000 + y. Code 120340 draws at (104, 356).
                        generals[cityIndex].dirX = generals[cityIndex].startX[chosenGeneral] / 1000 - 16;
                        generals[cityIndex].dirY = generals[cityIndex].startX[chosenGeneral] % 1000 + 16;
                        cities[chosenGeneral].slot = cityIndex;
                        // Stationing turns the general's soldiers into gold. cityIndex is cleared
                        // only after every use of it.
                        gold += generals[cityIndex].soldiers;
                        generals[cityIndex].soldiers = 0;
                        cityIndex = -1;
                        selectingCity = false;
                        loadScene(1);
                        cityMenuIndex = -1;
                    }
                }
            }
        } else if (battleOutcome > 0) {
            battleOutcome = 0;
        } else if (needCollect) {
            needCollect = false;
            generals[cityIndex].soldiers += accrued;
            accrued = 0;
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
            } else if (charMode) {
                frame = 0;
                if (engaged && confirmYes) {
                    engaged = false;
                    charMode = false;
                    // Accepting adds accrued to all five troop slots and 9 exp per unit, so
                    // accrued 10 gives 90 exp.
                    for (int idx = 0; idx < 5; idx++) {
                        generals[cityIndex].troops[idx] += accrued;
                    }
                    generals[cityIndex].exp += accrued * 9;
                } else if (!engaged && !confirmYes) {
                    charMode = false;
                } else if (engaged || random(6000 + difficulty * 1000) >= (generals[cityIndex].level[2] + generals[cityIndex].powers[2]) * 40) {
                    charMode = false;
                    engaged = false;
                    // Battle code (accrued + 1000) * 100 + cityIndex, so accrued 5 with general 3
                    // gives 100503.
                    startBattle((accrued + 1000) * 100 + cityIndex);
                } else {
                    engaged = true;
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

                    // A level-0 city is taken without a fight. Any other level starts battle
                    // (eventIndex + 20) * 100 + cityIndex, e.g. city 3 with general 2 gives 2302.
                    if (cities[eventIndex].level == 0) {

                        busy2 = true;
                        generals[cityIndex].reserve = true;
                        cities[eventIndex].slot = cityIndex;
                        chosenGeneral = eventIndex;
                        gold += generals[cityIndex].soldiers;
                        generals[cityIndex].soldiers = 0;
                        eventIndex = -1;
                        cityIndex = -1;
                        loadScene(1);
                        busy2 = false;
                    } else {
                        startBattle((eventIndex + 20) * 100 + cityIndex);
                        eventIndex = -1;
                    }
                }
            } else if (altMenu) {

                altMenu = false;
            } else if (freeScroll) {

                inspectTarget = -1;
                // Rows are staggered: even rows shift 16 px left and each row is 8 px lower.
                // Column 3, row 4 gives point (80, 24).
                int pointX = cursorCol * 32 + (cursorRow % 2 - 1) * 16;
                int pointY = (cursorRow - 1) * 8;

                // Generals are tested before cities, so a general standing over a city is picked
                // first. Stationed or undeployed generals are skipped.
                for (int idx = 0; idx < 15; idx++) {
                    if (generals[idx].deployed && !generals[idx].reserve && pointX - generals[idx].dirX >= 0 && pointX - generals[idx].dirX < 35 && pointY - generals[idx].dirY >= -22 && pointY - generals[idx].dirY < 16) {
                        inspectTarget = idx;
                        break;
                    }
                }
                if (inspectTarget < 0) {
                    for (int idx = 0; idx < 12; idx++) {
                        if (pointX - cities[idx].gridX >= 0 && pointX - cities[idx].gridX < 64 && pointY - cities[idx].gridY >= -16 && pointY - cities[idx].gridY < 16) {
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
                    altMenu = true;
                }
            }

        }
    }

    
}
