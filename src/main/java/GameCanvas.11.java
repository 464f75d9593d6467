import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Game screen that is also a Runnable and a CommandListener. Most UI state lives in the flags
 * below, and processAction checks them in a fixed priority order.
 */
public class GameCanvas
extends Canvas
implements Runnable,
CommandListener {
    public static int phase2 = 0;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Raised around the multi-step state changes in processAction and lowered once each one
     * finishes.
     */
    public static boolean busy2 = false;
    /**
     * Gold per unit for the four stock kinds bought in menu 6. Selling returns half, so 3 units at
     * 22 cost 66 and sell for 33.
     */
    int[] attackDivisors = new int[]{20, 16, 22, 18};
    /**
     * Treasure prices indexed by item id (0..10), as held in carriedItem and in the city flags.
     * Selling returns half, so a 75000 item sells for 37500.
     */
    int[] prices = new int[]{50000, 50000, 75000, 65000, 75000, 50000, 65000, 75000, 75000, 100000, 500000};
    /**
     * Indexed by subIndex and then by current level. The menu checks keep the level below
     * maxLevels before this is read.
     */
    int[][] buildCost = new int[][]{{0, 10000, 20000}, {0, 5000, 10000}, {2000, 4000}, {2000, 4000}, {2000, 4000}, {2000, 4000}, {5000, 10000}};
    /**
     * Gold per unit moved from available to pool in menu 1.
     */
    int[] upgradeCosts = new int[]{10, 20, 20, 20, 20};
    String[] soldierNames = new String[]{"\u65b0\u5175", "\u6b65\u5175", "\u5f13\u5175", "\u9a91\u5175", "\u6c34\u5175"};
    byte carriedItem;
    int enemyCursor;
    boolean flying;
    boolean attackMode;
    boolean selectingCity;
    int cursorIndex;
    int assignedCount;
    int[] assignedList;
    boolean subMenuOpen;
    int dialogIndex;
    int[] cityList;
    int counter;
    boolean freeScroll;
    boolean altMenu;
    boolean actionActive;
    int actionType;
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
    Progression[] cities;
    Roamer[] generals;
    /**
     * -1 means no result is shown. See the two-stage dismissal in processAction.
     */
    int battleResult = -1;
    int cityIndex;
    int chosenGeneral;
    int cameraX;
    int cameraY;
    int cursorCol;
    int cursorRow;
    int cooldown;
    /**
     * Top level per subIndex in menu 0. At this level, subIndex 1..5 switch from building to
     * buying bonusStats.
     */
    int[] maxLevels = new int[]{3, 3, 2, 2, 2, 2, 2, 1, 1};
    int battleOutcome;
    int[] bonusStats;
    String message;
    Command backCommand;
    int choice;
    boolean commandMenu;

    // Handles the confirm key for whichever menu or dialog state is currently open.
    private void processAction() {
        // Branches are tried in this order, so one press acts only on the first state that is set.
        // Reordering them changes which dialog a press closes.
        if (this.actionActive) {
            if (this.subMenuOpen) {
                this.subMenuOpen = false;
            } else if (this.actionType == 3) {
                this.dialogIndex = 0;
                this.subMenuOpen = true;
            } else if (this.actionType == 0) {
                this.actionType = 0;
                this.actionActive = false;
            } else if (this.actionType == 1) {
                // Saving takes two presses. The first opens the slot choice at slot 0, and the
                // second writes the chosen slot.
                if (!this.commandMenu) {
                    this.commandMenu = true;
                    this.choice = 0;
                } else {
                    busy2 = true;
                    this.saveSlot(this.choice);
                    this.actionActive = false;
                    this.commandMenu = false;
                    busy2 = false;
                }
            } else if (this.actionType == 2) {
                this.showHelp();
            } else if (this.actionType == 4) {
                // The first press asks with yes preselected. The next press either finishes the
                // recruit and sets phase2 to 1, or cancels.
                if (this.charMode && this.confirmYes) {
                    busy2 = true;
                    this.releaseResources();
                    this.actionActive = false;
                    this.resetGame();
                    phase2 = 1;
                    busy2 = false;
                } else if (this.charMode && !this.confirmYes) {
                    this.actionActive = false;
                    this.actionType = 0;
                    this.charMode = false;
                } else {
                    this.charMode = true;
                    this.confirmYes = true;
                }
            }
        } else if (this.alert) {
            this.alert = false;
        } else if (this.selectingCity) {
            // chosenGeneral receives a cityList entry and is used as an index into cities from
            // here on.
            this.chosenGeneral = this.cityList[this.cursorIndex];
            this.selectingCity = false;
            this.menuIndex = 0;
        } else if (this.battleOutcome > 0) {
            this.battleOutcome = 0;
        } else if (this.battleResult >= 20000 && this.battleResult % 1000 >= 100) {
            this.battleResult = this.battleResult % 10000 + 10000;
        } else if (this.battleResult >= 0) {
            this.battleResult = -1;
        } else if (this.charMode) {
            if (!this.confirmYes) {
                this.resetFlagsUpTo(4);
            } else {
                if (this.flying) {
                    busy2 = true;
                    // Adds health soldiers to the city's stationed general at one gold each, then
                    // detaches the general from the city.
                    Roamer general = this.generals[this.cities[this.chosenGeneral].slot];
                    general.soldiers = general.soldiers + this.health;
                    this.gold -= this.health;
                    this.generals[this.cities[this.chosenGeneral].slot].reserve = false;
                    // Read the slot before it is cleared below, because the camera and
                    // sortEquipment need this general.
                    this.cityIndex = this.cities[this.chosenGeneral].slot;
                    this.generals[this.cityIndex].tallyPowers();
                    // Centres the camera on the general and clamps it to the 1024-pixel map. With
                    // screenHeight 320 and mapY 100, 100-160 = -60, which clamps to 0.
                    this.cameraY = Math.max(0, Math.min(1024 - screenHeight, this.generals[this.cityIndex].dirY - screenHeight / 2));
                    // Rows are 8 pixels high and columns 32 wide. Rows with an even index (mapY/8)
                    // shift 16 pixels left; odd rows do not.
                    this.cameraX = Math.max(0, Math.min(1024 - screenWidth, this.generals[this.cityIndex].dirX + (this.generals[this.cityIndex].dirY / 8 % 2 - 1) * 16 - screenWidth / 2));
                    this.cities[this.chosenGeneral].slot = -1;
                    this.resetFlagsUpTo(0);
                    this.loadScene(0);
                    busy2 = false;
                } else if (this.attackMode) {
                    busy2 = true;
                    this.resetFlagsUpTo(0);
                    this.cityIndex = -1;
                    // Picks the first of the 15 generals that is deployed, has not moved and is
                    // not resting. If there is none, the map switches to free scrolling at the
                    // city.
                    for (int i = 0; i < 15; ++i) {
                        if (!this.generals[i].deployed || this.generals[i].reserve || this.generals[i].faction != 0) continue;
                        this.cityIndex = i;
                        break;
                    }
                    if (this.cityIndex == -1) {
                        this.freeScroll = true;
                        // Converts pixels to tiles: mapX 200 and mapY 100 give column 6 and row
                        // 12.
                        this.cursorCol = this.cities[this.chosenGeneral].gridX / 32;
                        this.cursorRow = this.cities[this.chosenGeneral].gridY / 8;
                        this.cameraY = Math.max(0, Math.min(1024 - screenHeight, this.cursorRow * 8 - screenHeight / 2));
                        this.cameraX = Math.max(0, Math.min(1024 - screenWidth, this.cursorCol * 32 + (this.cursorRow % 2 - 1) * 16 - screenWidth / 2));
                        this.altMenu = false;
                    } else {
                        this.cameraY = Math.max(0, Math.min(1024 - screenHeight, this.generals[this.cityIndex].dirY - screenHeight / 2));
                        this.cameraX = Math.max(0, Math.min(1024 - screenWidth, this.generals[this.cityIndex].dirX + (this.generals[this.cityIndex].dirY / 8 % 2 - 1) * 16 - screenWidth / 2));
                    }
                    this.loadScene(0);
                    busy2 = false;
                } else if (this.menuIndex == 0) {
                    // Past maxLevels, subIndex 1..5 buy bonus points instead. The count is raised
                    // first and then charged, so the first point costs 50000 and the second
                    // 100000, matching the affordability check on the menu path.
                    if (this.subIndex > 0 && this.subIndex < 6 && this.cities[this.chosenGeneral].actions[this.subIndex] >= this.maxLevels[this.subIndex]) {
                        int[] bonuses = this.bonusStats;
                        int slot = this.subIndex - 1;
                        bonuses[slot] = bonuses[slot] + 1;
                        this.gold -= this.bonusStats[this.subIndex - 1] * 50000;
                    } else {
                        // Charged at the current level, so subIndex 0 at level 1 costs 10000.
                        this.gold -= this.buildCost[this.subIndex][this.cities[this.chosenGeneral].actions[this.subIndex]];
                        // Encodes the build as the negative of subIndex*10 + level + 1, so
                        // subIndex 1 at level 0 gives -11.
                        this.cooldown = -(this.subIndex * 10 + this.cities[this.chosenGeneral].actions[this.subIndex] + 1);
                        this.menuIndex = this.subIndex;
                        this.resetFlagsUpTo(1);
                    }
                } else if (this.menuIndex == 1) {
                    // Moves health units of one kind from available to pool at upgradeCosts per
                    // unit, so 5 units of kind 1 cost 100.
                    int[] source = this.cities[this.chosenGeneral].bonus;
                    int kind = this.subIndex;
                    source[kind] = source[kind] - this.health;
                    int[] target = this.cities[this.chosenGeneral].pool;
                    int targetKind = this.subIndex;
                    target[targetKind] = target[targetKind] + this.health;
                    this.gold -= this.health * this.upgradeCosts[this.subIndex];
                    this.resetFlagsUpTo(2);
                } else if (this.menuIndex >= 2 && this.menuIndex <= 5) {
                    // Turns health units of pool kind 0, plus the same number from
                    // accum[menuIndex-2], into pool kind menuIndex-1. For menuIndex 3 this takes
                    // from accum[1] and pool[0] and adds to pool[2]. No gold is spent.
                    int[] source = this.cities[this.chosenGeneral].accum;
                    int kind = this.menuIndex - 2;
                    source[kind] = source[kind] - this.health;
                    int[] raw = this.cities[this.chosenGeneral].pool;
                    int rawKind = 0;
                    raw[rawKind] = raw[rawKind] - this.health;
                    int[] target = this.cities[this.chosenGeneral].pool;
                    int targetKind = this.menuIndex - 1;
                    target[targetKind] = target[targetKind] + this.health;
                    this.resetFlagsUpTo(1);
                } else if (this.menuIndex == 6) {
                    if (this.subIndex == 0) {
                        if (this.itemIndex < 4) {
                            this.gold -= this.health * this.attackDivisors[this.itemIndex];
                            int[] stock = this.cities[this.chosenGeneral].accum;
                            int kind = this.itemIndex;
                            stock[kind] = stock[kind] + this.health;
                        } else {
                            // Stores the bought treasure at index slotCount, which the opening
                            // check keeps below 10. carriedItem becomes -1 so the same item cannot
                            // be bought twice.
                            this.gold -= this.prices[this.carriedItem];
                            this.cities[this.chosenGeneral].flags[this.cities[this.chosenGeneral].slotCount] = this.carriedItem;
                            this.carriedItem = -1;
                            Progression city = this.cities[this.chosenGeneral];
                            ++city.slotCount;
                        }
                    } else if (this.subIndex == 1) {
                        if (this.itemIndex < 4) {
                            this.gold += this.health * this.attackDivisors[this.itemIndex] / 2;
                            int[] stock = this.cities[this.chosenGeneral].accum;
                            int kind = this.itemIndex;
                            stock[kind] = stock[kind] - this.health;
                        } else {
                            // flags stays packed from index 0. The sold slot is cleared and later
                            // items shift left, so selling slot 0 of [4,7,2,-1,...] gives
                            // [7,2,-1,...].
                            this.gold += this.prices[this.cities[this.chosenGeneral].flags[this.heroSlot]] / 2;
                            this.cities[this.chosenGeneral].flags[this.heroSlot] = -1;
                            if (this.heroSlot < 9 && this.cities[this.chosenGeneral].flags[this.heroSlot + 1] >= 0) {
                                for (int j = this.heroSlot; j < 9; ++j) {
                                    this.cities[this.chosenGeneral].flags[j] = this.cities[this.chosenGeneral].flags[j + 1];
                                }
                                this.cities[this.chosenGeneral].flags[9] = -1;
                            }
                            Progression city = this.cities[this.chosenGeneral];
                            --city.slotCount;
                        }
                    }
                    this.resetFlagsUpTo(3);
                } else if (this.menuIndex == 7) {
                    if (this.subIndex == 0) {
                        // Moves the hero's selected item into the first empty flags slot. Setting
                        // slotCount to i+1 relies on flags being packed.
                        for (int i = 0; i < 10; ++i) {
                            if (this.cities[this.chosenGeneral].flags[i] >= 0) continue;
                            this.cities[this.chosenGeneral].flags[i] = this.generals[this.cities[this.chosenGeneral].slot].equipment[this.itemIndex];
                            this.generals[this.cities[this.chosenGeneral].slot].equipment[this.itemIndex] = -1;
                            this.cities[this.chosenGeneral].slotCount = i + 1;
                            if (this.itemIndex < 2) {
                                // Shifts the remaining equipment left so empty slots stay at the
                                // end of the three-slot array.
                                for (int j = this.itemIndex; j < 2; ++j) {
                                    this.generals[this.cities[this.chosenGeneral].slot].equipment[j] = this.generals[this.cities[this.chosenGeneral].slot].equipment[j + 1];
                                }
                                this.generals[this.cities[this.chosenGeneral].slot].equipment[2] = -1;
                                Roamer general = this.generals[this.cities[this.chosenGeneral].slot];
                                --general.recruits;
                            }
                            break;
                        }
                    } else if (this.subIndex == 1) {
                        // Puts the selected treasure into the hero's first free equipment slot,
                        // then repacks flags the same way as selling does.
                        for (int i = 0; i < 3; ++i) {
                            if (this.generals[this.cities[this.chosenGeneral].slot].equipment[i] >= 0) continue;
                            this.generals[this.cities[this.chosenGeneral].slot].equipment[i] = this.cities[this.chosenGeneral].flags[this.itemIndex];
                            this.generals[this.cities[this.chosenGeneral].slot].recruits = i + 1;
                            this.cities[this.chosenGeneral].flags[this.itemIndex] = -1;
                            if (this.itemIndex < 9 && this.cities[this.chosenGeneral].flags[this.itemIndex + 1] >= 0) {
                                for (int j = this.itemIndex; j < 9; ++j) {
                                    this.cities[this.chosenGeneral].flags[j] = this.cities[this.chosenGeneral].flags[j + 1];
                                }
                                this.cities[this.chosenGeneral].flags[9] = -1;
                            }
                            Progression city = this.cities[this.chosenGeneral];
                            --city.slotCount;
                            break;
                        }
                    }
                    this.generals[this.cities[this.chosenGeneral].slot].tallyPowers();
                    this.resetFlagsUpTo(2);
                } else if (this.menuIndex == 8) {
                    // Stations the general at the city and records it in assignedList, then moves
                    // the cursor to the next undeployed general. If all 15 are deployed, the
                    // cursor ends at -1 and the recruit menu closes.
                    this.cities[this.chosenGeneral].slot = this.enemyCursor;
                    this.generals[this.enemyCursor].setCity(this.chosenGeneral);
                    this.assignedList[this.assignedCount] = this.enemyCursor;
                    ++this.assignedCount;
                    for (int i = 0; i < 15; ++i) {
                        if (this.generals[i].deployed) {
                            this.enemyCursor = -1;
                            continue;
                        }
                        this.enemyCursor = i;
                        break;
                    }
                    if (this.enemyCursor == -1) {
                        this.resetFlagsUpTo(1);
                    }
                } else if (this.menuIndex == 9 && this.subIndex == 0) {
                    // Moves health units of kind itemIndex from the city pool to the stationed
                    // general's reserve.
                    this.generals[this.cities[this.chosenGeneral].slot].troops[this.itemIndex] += this.health;
                    this.cities[this.chosenGeneral].pool[this.itemIndex] -= this.health;
                    this.resetFlagsUpTo(3);
                }
                this.charMode = false;
            }
        } else if (this.flying) {
            this.charMode = true;
        } else if (this.isActive) {
            // Only buying, selling an occupied slot, or the menu 9 transfer go on to a
            // confirmation.
            if (this.menuIndex == 6 && this.subIndex == 1 && this.cities[this.chosenGeneral].flags[this.heroSlot] >= 0 || this.menuIndex == 6 && this.subIndex == 0 || this.menuIndex == 9 && this.subIndex == 0) {
                this.charMode = true;
            }
        } else if (this.attackDone) {
            if (this.menuIndex == 6 && this.itemIndex == 4) {
                if (this.subIndex == 0) {
                    if (this.carriedItem < 0) {
                        this.message = "\u65e0\u5b9d\u7269\u53ef\u4e70";
                    } else if (this.cities[this.chosenGeneral].slotCount >= 10) {
                        this.message = "\u85cf\u5b9d\u5e93\u5df2\u6ee1";
                    } else {
                        this.isActive = true;
                        this.heroSlot = 0;
                    }
                } else if (this.subIndex == 1) {
                    if (this.cities[this.chosenGeneral].slotCount <= 0) {
                        this.message = "\u65e0\u5b9d\u7269\u53ef\u5356";
                    } else {
                        this.isActive = true;
                        this.heroSlot = 0;
                    }
                }
            } else if (this.menuIndex != 6 && (this.menuIndex != 9 || this.subIndex != 0)) {
                if (this.menuIndex == 1 || this.menuIndex == 7 && (this.subIndex == 0 && this.generals[this.cities[this.chosenGeneral].slot].equipment[this.itemIndex] >= 0 || this.subIndex == 1 && this.cities[this.chosenGeneral].flags[this.itemIndex] >= 0)) {
                    this.charMode = true;
                }
            } else {
                this.isActive = true;
                this.heroSlot = 0;
            }
        } else if (this.actionMenuOpen) {
            if (this.menuIndex == 8 && !this.confirmYes) {
                this.actionMenuOpen = false;
            } else if (this.menuIndex == 8) {
                if (this.cities[this.chosenGeneral].slot >= 0) {
                    this.message = "\u6b64\u57ce\u5df2\u6709\u6b66\u5c06\u9a7b\u5b88";
                } else if (this.gold < (this.generals[this.enemyCursor].level[0] + this.generals[this.enemyCursor].level[1] + this.generals[this.enemyCursor].level[2] - 150) * 10 + 200) {
                    this.message = "\u9ec4\u91d1\u4e0d\u8db3\uff01";
                } else {
                    this.charMode = true;
                }
            } else if (this.menuIndex == 0) {
                // Past the top level, subIndex 1..5 are limited only by the bonus price, 50000
                // times the next bonus count. subIndex 0 and 6 at the top level get the maxed-out
                // message.
                if (this.subIndex > 0 && this.subIndex < 6 && this.cities[this.chosenGeneral].actions[this.subIndex] >= this.maxLevels[this.subIndex] && this.gold < 50000 * (this.bonusStats[this.subIndex - 1] + 1)) {
                    this.message = "\u9ec4\u91d1\u4e0d\u8db3";
                } else if (this.subIndex > 0 && this.subIndex < 6 || this.cities[this.chosenGeneral].actions[this.subIndex] < this.maxLevels[this.subIndex]) {
                    if (this.cities[this.chosenGeneral].actions[this.subIndex] < this.maxLevels[this.subIndex] && this.gold < this.buildCost[this.subIndex][this.cities[this.chosenGeneral].actions[this.subIndex]]) {
                        this.message = "\u9ec4\u91d1\u4e0d\u8db3";
                    } else {
                        this.charMode = true;
                    }
                } else {
                    this.message = "\u5df2\u7ecf\u5efa\u9020\u5e76\u8fbe\u6700\u9ad8\u7b49\u7ea7";
                }
            } else if (this.menuIndex < 6 && this.menuIndex > 1) {
                this.charMode = true;
            } else if (this.menuIndex == 9 && this.subIndex == 1) {
                this.flying = true;
            } else if (this.menuIndex == 1 || this.menuIndex == 6 || this.menuIndex == 9) {
                this.attackDone = true;
                this.itemIndex = 0;
            } else if (this.menuIndex == 7) {
                if (this.subIndex == 0) {
                    if (this.cities[this.chosenGeneral].slot < 0) {
                        this.message = "\u672c\u57ce\u65e0\u82f1\u96c4";
                    } else if (this.cities[this.chosenGeneral].flags[9] >= 0) {
                        this.message = "\u85cf\u5b9d\u5e93\u5df2\u6ee1";
                    } else if (this.generals[this.cities[this.chosenGeneral].slot].recruits <= 0) {
                        this.message = "\u82f1\u96c4\u65e0\u5b9d\u7269";
                    } else {
                        this.attackDone = true;
                        this.itemIndex = 0;
                    }
                } else if (this.subIndex == 1) {
                    // An empty first slot means the packed flags hold nothing.
                    if (this.cities[this.chosenGeneral].flags[0] < 0) {
                        this.message = "\u85cf\u5b9d\u5e93\u65e0\u5b9d\u7269";
                    } else if (this.cities[this.chosenGeneral].slot < 0) {
                        this.message = "\u672c\u57ce\u65e0\u82f1\u96c4";
                    } else if (this.generals[this.cities[this.chosenGeneral].slot].equipment[2] >= 0) {
                        this.message = "\u82f1\u96c4\u6301\u5b9d\u6570\u5df2\u6ee1";
                    } else {
                        this.attackDone = true;
                        this.itemIndex = 0;
                    }
                }
            }
        } else {
            // Opens a top menu. Menu 8 first needs an undeployed general and stays closed if there
            // is none.
            this.resetFlagsUpTo(1);
            if (this.menuIndex == 8) {
                for (int i = 0; i < 15; ++i) {
                    if (this.generals[i].deployed) {
                        this.enemyCursor = -1;
                        continue;
                    }
                    this.enemyCursor = i;
                    break;
                }
                if (this.enemyCursor == -1) {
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
}
