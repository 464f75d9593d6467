import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

/**
 * Canvas that turns key presses into changes of the game's menu, cursor and camera state. The two
 * key handlers cover different screens and share these fields.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {
    boolean attackMode;
    boolean selectingCity;
    boolean moveMade;
    boolean subMenuOpen;
    boolean freeScroll;
    boolean altMenu;
    boolean actionPending;
    boolean flying;
    boolean attackDone;
    boolean charMode;

    /**
     * Gold cost per unit, indexed by subIndex 0..4 in the upgrade menu.
     */
    int[] upgradeCosts = {10, 20, 20, 20, 20};
    /**
     * Gold divisors, indexed by itemIndex 0..3.
     */
    int[] attackDivisors = {20, 16, 22, 18};

    /**
     * Screen size used to centre and clamp the camera.
     */
    public static int screenWidth, screenHeight;

    /**
     * A negative eventIndex means no event is showing. Most checks test for < 0.
     */
    int cursorIndex, dialogIndex, menuIndex, eventIndex = -1;
    int chosenGeneral, cameraX, cameraY;
    int cursorCol, cursorRow;
    int gold, health, cityCount, counter;
    int actionType, heroSlot, choice, battleOutcome;
    /**
     * -1 means nothing to show. The key handlers treat any value above 0 as a reward screen that
     * blocks input.
     */
    int expGained = -1, goldGained = -1, battleResult = -1, enemyCursor;

    int cityIndex, cityMenuIndex, subIndex, itemIndex;

    boolean alert;
    boolean actionMenuOpen;
    boolean actionActive;
    boolean isActive;
    boolean needCollect;
    boolean confirmYes;
    boolean commandMenu;
    boolean isLoading;
    boolean dirty;

    int selectedCity;
    String message;

    Progression[] cities;
    Roamer[] generals;

    /**
     * Any key press clears the current message before it is handled.
     */
    private void handleGameKey2(int keyCode) {
        int action = getGameAction(keyCode);
        if (message != null)
            message = null;

        switch (action) {
            case UP:
                if (commandMenu) {
                    choice = (choice - 1 < 0) ? 2 : choice - 1;
                } else if (subMenuOpen) {
                    // Unlike the other lists, dialogIndex stops at 0 and 5 instead of wrapping.
                    dialogIndex = (dialogIndex - 1 < 0) ? 0 : dialogIndex - 1;
                } else if (actionActive) {
                    actionType = (actionType - 1 < 0) ? 4 : actionType - 1;
                } else if (selectingCity) {
                    // Wraps over the city list. With cityCount 0 this yields -1.
                    cursorIndex = (cursorIndex - 1 < 0) ? cityCount - 1 : cursorIndex - 1;
                } else if (!alert && battleResult < 0 && battleOutcome <= 0) {
                    int i;
                    if (!charMode && isActive && menuIndex == 6 && subIndex == 1 && itemIndex == 4) {
                        heroSlot = (heroSlot - 1 < 0) ? 9 : heroSlot - 1;
                    } else if (!charMode && !isActive && attackDone) {
                        if (menuIndex == 6) {
                            // The item list length grows with actions[6]. For example, actions[6]
                            // = 2 wraps up from 0 to item 4.
                            itemIndex = (itemIndex - 1 < 0) ? 2 + cities[chosenGeneral].actions[6] : itemIndex - 1;
                        } else if (menuIndex == 9 && subIndex == 0) {
                            itemIndex = (itemIndex - 1 < 0) ? 4 : itemIndex - 1;
                        } else if (menuIndex == 7) {
                            // The last item is 2 for subIndex 0 and 9 for subIndex 1.
                            itemIndex = (itemIndex - 1 < 0) ? 2 + subIndex * 7 : itemIndex - 1;
                        }
                    } else if (!charMode && !attackDone && actionMenuOpen) {
                        if (menuIndex == 8) {
                            // Moves to the nearest earlier general that is not deployed. If there
                            // is none, enemyCursor is unchanged.
                            for (i = enemyCursor - 1; i >= 0; i--) {
                                if (!generals[i].deployed) {
                                    enemyCursor = i;
                                    break;
                                }
                            }
                        } else if (menuIndex == 1) {
                            subIndex = (subIndex - 1 < 0) ? 4 : subIndex - 1;
                        } else if (menuIndex > 5) {
                            // Only menus 6 and 7 reach this branch, because 8 and 9 are taken
                            // earlier. Up and down both just toggle subIndex between 0 and 1.
                            subIndex = (subIndex + 1) % 2;
                        } else if (menuIndex == 0) {
                            subIndex = (subIndex - 1 < 0) ? 6 : subIndex - 1;
                        }
                    } else if (!actionMenuOpen) {
                        // Top-level menu movement. Menus 2..6 are entered only when the matching
                        // actions count is above 0, and menu 9 only when the city has a general
                        // slot (slot >= 0).
                        if (menuIndex < 2) {
                            menuIndex = 7;
                        } else if (menuIndex == 7 || menuIndex == 6) {
                            menuIndex = 8;
                        } else if (menuIndex == 5 && cities[chosenGeneral].actions[6] > 0) {
                            menuIndex = 6;
                        } else if (menuIndex == 5) {
                            menuIndex = 7;
                        } else if (menuIndex < 4) {
                            // Reached only for menus 2 and 3: 2 becomes 1 and 3 becomes 0.
                            menuIndex = 3 - menuIndex;
                        } else if (menuIndex == 4 && cities[chosenGeneral].actions[5] > 0) {
                            menuIndex = 5;
                        } else if (menuIndex == 4) {
                            menuIndex = 0;
                        } else if (menuIndex == 9 && cities[chosenGeneral].actions[3] > 0) {
                            menuIndex = 3;
                        } else if (menuIndex == 9) {
                            menuIndex = 0;
                        }
                    }
                }
                break;

            case DOWN:
                if (commandMenu) {
                    choice = (choice + 1 > 2) ? 0 : choice + 1;
                } else if (subMenuOpen) {
                    dialogIndex = (dialogIndex + 1 > 5) ? 5 : dialogIndex + 1;
                } else if (actionActive) {
                    actionType = (actionType + 1 > 4) ? 0 : actionType + 1;
                } else if (selectingCity) {
                    cursorIndex = (cursorIndex + 1 > cityCount - 1) ? 0 : cursorIndex + 1;
                } else if (!alert && battleResult < 0 && battleOutcome <= 0) {
                    int i;
                    if (!charMode && !isActive && attackDone) {
                        if (menuIndex == 6) {
                            itemIndex = (itemIndex + 1 > 2 + cities[chosenGeneral].actions[6]) ? 0 : itemIndex + 1;
                        } else if (menuIndex == 9 && subIndex == 0) {
                            itemIndex = (itemIndex + 1 > 4) ? 0 : itemIndex + 1;
                        } else if (menuIndex == 7) {
                            itemIndex = (itemIndex + 1 > 2 + subIndex * 7) ? 0 : itemIndex + 1;
                        }
                    } else if (!charMode && !attackDone && actionMenuOpen) {
                        if (menuIndex == 8) {
                            // Searches forward up to index 14, so generals must hold at least 15
                            // entries.
                            for (i = enemyCursor + 1; i < 15; i++) {
                                if (!generals[i].deployed) {
                                    enemyCursor = i;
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
                        // falls back to menu 9 only when the city has a slot. If nothing is
                        // available, menuIndex stays put.
                        if (menuIndex == 8) {
                            menuIndex = 7;
                        } else if (menuIndex == 7) {
                            menuIndex = 0;
                        } else if (menuIndex == 6) {
                            if (cities[chosenGeneral].actions[5] > 0) {
                                menuIndex = 5;
                            } else {
                                menuIndex = 0;
                            }
                        } else if (menuIndex == 0) {
                            if (cities[chosenGeneral].actions[3] > 0) {
                                menuIndex = 3;
                            } else if (cities[chosenGeneral].actions[2] > 0) {
                                menuIndex = 2;
                            } else if (cities[chosenGeneral].actions[4] > 0) {
                                menuIndex = 4;
                            } else if (cities[chosenGeneral].slot >= 0) {
                                menuIndex = 9;
                            }
                        } else if (menuIndex == 1) {
                            if (cities[chosenGeneral].actions[2] > 0) {
                                menuIndex = 2;
                            } else if (cities[chosenGeneral].actions[3] > 0) {
                                menuIndex = 3;
                            } else if (cities[chosenGeneral].actions[4] > 0) {
                                menuIndex = 4;
                            } else if (cities[chosenGeneral].slot >= 0) {
                                menuIndex = 9;
                            }
                        } else if (menuIndex == 5) {
                            if (cities[chosenGeneral].actions[4] > 0) {
                                menuIndex = 4;
                            } else if (cities[chosenGeneral].actions[3] > 0) {
                                menuIndex = 3;
                            } else if (cities[chosenGeneral].actions[2] > 0) {
                                menuIndex = 2;
                            } else if (cities[chosenGeneral].slot >= 0) {
                                menuIndex = 9;
                            }
                        } else if (menuIndex > 1 && menuIndex < 5 && cities[chosenGeneral].slot >= 0) {
                            menuIndex = 9;
                        }
                    }
                }
                break;

            case LEFT:
                if (charMode) {
                    confirmYes = !confirmYes;
                } else if (flying) {
                    // While flying, each press moves health by (strength + gold) / 20 + 1, so the
                    // step is at least 1 even for small totals. For example, strength 40 and gold
                    // 160 give a step of 11. Health is kept at or above -strength.
                    health = (health - (generals[cities[chosenGeneral].slot].soldiers + gold) / 20 - 1 < -generals[cities[chosenGeneral].slot].soldiers)
                            ? -generals[cities[chosenGeneral].slot].soldiers
                            : health - (generals[cities[chosenGeneral].slot].soldiers + gold) / 20 - 1;
                } else if (isActive) {
                    int i;
                    if (menuIndex == 6 && itemIndex == 4 && subIndex == 1) {
                        // Visits up to 10 slots, skipping those whose flag is negative. If every
                        // flag is negative, ten steps bring heroSlot back to where it started.
                        for (i = 0; i < 10; i++) {
                            heroSlot = (heroSlot - 1 < 0) ? 9 : heroSlot - 1;
                            if (cities[chosenGeneral].flags[heroSlot] >= 0)
                                break;
                        }
                    } else if (menuIndex == 6 && itemIndex < 4) {
                        // The range depends on subIndex: gold divided by the divisor for this
                        // item, or the city's accumulated value. itemIndex is below 4 here, which
                        // matches the four divisors. For example, gold 200 with item 0 gives
                        // amount 10 and a step of 2. Health stays within 0 .. amount.
                        int amount = (subIndex == 0) ? gold / attackDivisors[itemIndex] : cities[chosenGeneral].accum[itemIndex];
                        health = (health - amount / 10 - 1 < 0) ? 0 : health - amount / 10 - 1;
                    } else if (menuIndex == 9 && subIndex == 0) {
                        int cost = cities[chosenGeneral].pool[itemIndex];
                        int bonus = generals[cities[chosenGeneral].slot].troops[itemIndex];
                        // The lower bound is -bonus and the right-key upper bound is cost. The
                        // step is (cost + bonus) / 10 + 1.
                        health = (health - (cost + bonus) / 10 - 1 < -bonus)
                                ? -bonus
                                : health - (cost + bonus) / 10 - 1;
                    }
                } else if (attackDone) {
                    int i;
                    if (menuIndex == 1) {
                        // The step matches the right key: bonus / 5 + 1, and health is never below
                        // 0.
                        health = (health - cities[chosenGeneral].bonus[subIndex] / 5 - 1 < 0)
                                ? 0
                                : health - cities[chosenGeneral].bonus[subIndex] / 5 - 1;
                    } else if (menuIndex == 7 && subIndex == 0) {
                        // Skips levels below 0 over three entries. If all three are negative,
                        // itemIndex ends where it began.
                        for (i = 0; i < 3; i++) {
                            itemIndex = (itemIndex - 1 < 0) ? 2 : itemIndex - 1;
                            if (generals[cities[chosenGeneral].slot].equipment[itemIndex] >= 0)
                                break;
                        }
                    } else if (menuIndex == 7 && subIndex == 1) {
                        // The same skip over the 10 city flags.
                        for (i = 0; i < 10; i++) {
                            itemIndex = (itemIndex - 1 < 0) ? 9 : itemIndex - 1;
                            if (cities[chosenGeneral].flags[itemIndex] >= 0)
                                break;
                        }
                    }
                } else if (actionMenuOpen) {
                    if (menuIndex == 8) {
                        confirmYes = !confirmYes;
                    } else if (menuIndex == 0) {
                        subIndex = (subIndex - 1 < 0) ? 6 : subIndex - 1;
                    } else if (menuIndex > 1 && menuIndex < 6) {
                        // menuIndex 2..5 selects accum entries 0..3. The amount is limited by
                        // pool[0]. The step is cost / 10 + 1, clamped to 0 .. cost.
                        int cost = Math.min(cities[chosenGeneral].pool[0], cities[chosenGeneral].accum[menuIndex - 2]);
                        health = (health - cost / 10 - 1 < 0) ? 0 : health - cost / 10 - 1;
                    }
                } else if (!alert && !selectingCity && !actionActive && battleResult < 0 && battleOutcome <= 0) {
                    if (menuIndex == 6) {
                        menuIndex = 7;
                    } else if (menuIndex == 5) {
                        menuIndex = 0;
                    } else if (menuIndex == 0) {
                        menuIndex = 1;
                    } else if (menuIndex == 3 && cities[chosenGeneral].actions[2] > 0) {
                        menuIndex = 2;
                    } else if (menuIndex == 4 && cities[chosenGeneral].actions[3] > 0) {
                        menuIndex = 3;
                    } else if (menuIndex == 4 && cities[chosenGeneral].actions[2] > 0) {
                        menuIndex = 2;
                    }
                }
                break;

            case RIGHT:
                if (charMode) {
                    confirmYes = !confirmYes;
                } else if (flying) {
                    // The same step upward, capped at gold.
                    health = (health + (generals[cities[chosenGeneral].slot].soldiers + gold) / 20 + 1 > gold)
                            ? gold
                            : health + (generals[cities[chosenGeneral].slot].soldiers + gold) / 20 + 1;
                } else if (isActive) {
                    int i;
                    if (menuIndex == 6 && itemIndex == 4 && subIndex == 1) {
                        for (i = 0; i < 10; i++) {
                            heroSlot = (heroSlot + 1 > 9) ? 0 : heroSlot + 1;
                            if (cities[chosenGeneral].flags[heroSlot] >= 0)
                                break;
                        }
                    } else if (menuIndex == 6 && itemIndex < 4) {
                        int amount = (subIndex == 0) ? gold / attackDivisors[itemIndex] : cities[chosenGeneral].accum[itemIndex];
                        health = (health + amount / 10 + 1 > amount) ? amount : health + amount / 10 + 1;
                    } else if (menuIndex == 9 && subIndex == 0) {
                        int cost = cities[chosenGeneral].pool[itemIndex];
                        int bonus = generals[cities[chosenGeneral].slot].troops[itemIndex];
                        health = (health + (cost + bonus) / 10 + 1 > cost)
                                ? cost
                                : health + (cost + bonus) / 10 + 1;
                    }
                } else if (attackDone) {
                    int i;
                    if (menuIndex == 1) {
                        // The cap is the smaller of the remaining bonus and what gold can pay for
                        // at this item's cost. For example, gold 100 at cost 20 allows 5. The step
                        // is cap / 5 + 1.
                        int maxUp = Math.min(cities[chosenGeneral].bonus[subIndex], gold / upgradeCosts[subIndex]);
                        health = (health + maxUp / 5 + 1 > maxUp) ? maxUp : health + maxUp / 5 + 1;
                    } else if (menuIndex == 7 && subIndex == 0) {
                        for (i = 0; i < 3; i++) {
                            itemIndex = (itemIndex + 1 > 2) ? 0 : itemIndex + 1;
                            if (generals[cities[chosenGeneral].slot].equipment[itemIndex] >= 0)
                                break;
                        }
                    } else if (menuIndex == 7 && subIndex == 1) {
                        for (i = 0; i < 10; i++) {
                            itemIndex = (itemIndex + 1 > 9) ? 0 : itemIndex + 1;
                            if (cities[chosenGeneral].flags[itemIndex] >= 0)
                                break;
                        }
                    }
                } else if (actionMenuOpen) {
                    if (menuIndex == 8) {
                        confirmYes = !confirmYes;
                    } else if (menuIndex == 0) {
                        subIndex = (subIndex + 1 > 6) ? 0 : subIndex + 1;
                    } else if (menuIndex > 1 && menuIndex < 6) {
                        int cost = Math.min(cities[chosenGeneral].pool[0], cities[chosenGeneral].accum[menuIndex - 2]);
                        health = (health + cost / 10 + 1 > cost) ? cost : health + cost / 10 + 1;
                    }
                } else if (!alert && !selectingCity && !actionActive && battleResult < 0 && battleOutcome <= 0) {
                    if (menuIndex == 7 && cities[chosenGeneral].actions[6] > 0) {
                        menuIndex = 6;
                    } else if (menuIndex == 1) {
                        menuIndex = 0;
                    } else if (menuIndex == 0 && cities[chosenGeneral].actions[5] > 0) {
                        menuIndex = 5;
                    } else if (menuIndex == 2 && cities[chosenGeneral].actions[3] > 0) {
                        menuIndex = 3;
                    } else if (menuIndex == 2 && cities[chosenGeneral].actions[4] > 0) {
                        menuIndex = 4;
                    } else if (menuIndex == 3 && cities[chosenGeneral].actions[4] > 0) {
                        menuIndex = 4;
                    }
                }
                break;

            case FIRE:
                processAction();
                // no break: the number-key checks below run as well

            default:
                if (keyCode == Canvas.KEY_NUM7) {
                    // Number 7 toggles city selection only when no menu, alert, battle, event or
                    // collection is showing. The cursor always restarts at the first city.
                    if (!actionMenuOpen && !alert && !actionActive && !attackMode && !flying && eventIndex < 0 && battleResult < 0 && !needCollect && battleOutcome <= 0) {
                        cursorIndex = 0;
                        selectingCity = !selectingCity;
                    }
                } else if (keyCode == Canvas.KEY_NUM9 && !actionMenuOpen && !selectingCity && !actionActive && menuIndex != 9 && !attackMode && !flying && eventIndex < 0 && battleResult < 0 && !needCollect && battleOutcome <= 0) {
                    // Number 9 toggles the alert overlay under the same conditions, and never
                    // while menu 9 is open.
                    alert = !alert;
                }
                break;
        }
    }

    /**
     * Unlike handleGameKey2, this handler keeps the message while an event is showing.
     */
    private void handleEditorKey(int keyCode) {
        if (message != null && eventIndex < 0) {
            message = null;
        }

        int action = getGameAction(keyCode);
        switch (action) {
            case UP:
                // Up is ignored while any event, battle result, outcome, reward or collection is
                // on screen. The order of these checks does not matter, since every one of them
                // just exits.
                if (altMenu && !actionPending) {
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
                } else if (needCollect) {
                    break;
                } else if (actionPending) {
                    if (commandMenu) {
                        choice = (choice - 1 < 0) ? 2 : choice - 1;
                    } else if (altMenu) {
                        if (actionMenuOpen) {
                            if (menuIndex == 1 && !attackDone) {
                                // (subIndex + 2) % 3 steps back by one. Adding modulus - 1 keeps
                                // the value non-negative, because Java's % keeps the sign of the
                                // left operand.
                                subIndex = (subIndex + 2) % 3;
                            } else if (menuIndex == 0 && !attackDone) {
                                // The same backward step over 7 entries. For example, 0 becomes 6.
                                subIndex = (subIndex + 6) % 7;
                            }
                        }
                    } else if (isLoading && !dirty) {
                        // Steps back one frame over 12 without going negative. For example, 0
                        // becomes 11.
                        selectedCity = (selectedCity + 11) % 12;
                    } else if (!isLoading) {
                        // This handler uses six action types (0..5), where handleGameKey2 uses
                        // five.
                        actionType = (actionType - 1 < 0) ? 5 : actionType - 1;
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
                } else if (cityMenuIndex >= 0 && selectingCity) {
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = cityCount - 1;
                    }
                } else if (cityIndex >= 0 && eventIndex < 0 && cityMenuIndex < 0) {
                    // Direction keys give the selected general an order: up 1, down 2, left 3,
                    // right 4.
                    generals[cityIndex].moveDirection = 1;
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
                } else if (needCollect) {
                    break;
                }
                if (actionPending) {
                    if (charMode) {
                        confirmYes = !confirmYes;
                    } else if (altMenu && !actionMenuOpen) {
                        // The alternate menu cycles through three entries: left steps back and
                        // right steps forward.
                        menuIndex = (menuIndex + 2) % 3;
                    } else if (isLoading && !dirty) {
                        selectedCity = (selectedCity + 11) % 12;
                    }
                } else if (charMode) {
                    confirmYes = !confirmYes;
                } else if (eventIndex < 0) {
                    if (freeScroll && !altMenu) {
                        if (cursorRow > 3 && cursorCol + cursorRow % 2 > 2) {
                            cursorRow--;
                            cursorCol -= cursorRow % 2;
                            cameraY = Math.max(0, Math.min(1024 - screenHeight, cursorRow * 8 - screenHeight / 2));
                            cameraX = Math.max(0, Math.min(1024 - screenWidth, cursorCol * 32 + ((cursorRow % 2) - 1) * 16 - screenWidth / 2));
                        }
                    } else if (cityMenuIndex >= 0) {
                        if (!selectingCity) {
                            cityMenuIndex = (cityMenuIndex + 2) % 3;
                        }
                    } else if (cityIndex >= 0 && eventIndex < 0) {
                        generals[cityIndex].moveDirection = 3;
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
                } else if (needCollect) {
                    break;
                } else if (actionPending) {
                    if (charMode) {
                        confirmYes = !confirmYes;
                    } else if (altMenu && !actionMenuOpen) {
                        menuIndex = (menuIndex + 1) % 3;
                    } else if (isLoading && !dirty) {
                        selectedCity = (selectedCity + 1) % 12;
                    }
                } else if (charMode) {
                    confirmYes = !confirmYes;
                } else if (eventIndex < 0) {
                    if (freeScroll && !altMenu) {
                        if (cursorRow < 128 && cursorCol + (cursorRow + 1) % 2 < 31) {
                            cursorCol += cursorRow % 2;
                            cursorRow++;
                            cameraY = Math.max(0, Math.min(1024 - screenHeight, cursorRow * 8 - screenHeight / 2));
                            cameraX = Math.max(0, Math.min(1024 - screenWidth, cursorCol * 32 + ((cursorRow % 2) - 1) * 16 - screenWidth / 2));
                        }
                    } else if (cityMenuIndex >= 0) {
                        if (!selectingCity) {
                            cityMenuIndex = (cityMenuIndex + 1) % 3;
                        }
                    } else if (cityIndex >= 0 && eventIndex < 0) {
                        generals[cityIndex].moveDirection = 4;
                    }
                } else {
                    confirmYes = !confirmYes;
                }
                break;

            case DOWN:
                if (altMenu && !actionPending) {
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
                } else if (needCollect) {
                    break;
                } else if (actionPending) {
                    if (commandMenu) {
                        choice++;
                        if (choice > 2) {
                            choice = 0;
                        }
                    } else if (altMenu) {
                        if (actionMenuOpen) {
                            if (menuIndex == 1 && !attackDone) {
                                subIndex = (subIndex + 1) % 3;
                            } else if (menuIndex == 0 && !attackDone) {
                                subIndex = (subIndex + 1) % 7;
                            }
                        }
                    } else if (isLoading && !dirty) {
                        selectedCity = (selectedCity + 1) % 12;
                    } else if (!isLoading) {
                        actionType = (actionType + 1 > 5) ? 0 : actionType + 1;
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
                } else if (cityMenuIndex >= 0 && selectingCity) {
                    cursorIndex++;
                    if (cursorIndex >= cityCount) {
                        cursorIndex = 0;
                    }
                } else if (cityIndex >= 0 && eventIndex < 0 && cityMenuIndex < 0) {
                    generals[cityIndex].moveDirection = 2;
                }
                break;

            case FIRE:
                update();
                break;

            default:
                if (keyCode == Canvas.KEY_NUM7) {
                    if (!actionPending && !freeScroll && !moveMade && !altMenu && !charMode && eventIndex < 0 && cityMenuIndex < 0 && cityIndex >= 0 && battleResult < 0 && expGained <= 0 && goldGained <= 0 && !needCollect && battleOutcome <= 0) {
                        // Cycles to the next general after cityIndex that is deployed, not hidden
                        // and has zero delay. There are exactly 15 steps, so if none qualifies,
                        // cityIndex returns to its starting value and the camera is left
                        // unchanged.
                        for (int idx = 0; idx < 15; idx++) {
                            cityIndex = (cityIndex + 1) % 15;
                            if (generals[cityIndex].deployed && !generals[cityIndex].reserve && generals[cityIndex].faction == 0) {
                                // Centres the camera on the chosen general, clamped to the 1024 px
                                // map like the cursor camera.
                                cameraY = Math.max(0, Math.min(1024 - screenHeight, generals[cityIndex].dirY - screenHeight / 2));
                                cameraX = Math.max(0, Math.min(1024 - screenWidth, generals[cityIndex].dirX - screenWidth / 2));
                                break;
                            }
                        }
                    }
                } else if (keyCode == Canvas.KEY_NUM9 && !actionPending && eventIndex < 0 && cityMenuIndex < 0 && !charMode && cityIndex >= 0) {
                    freeScroll = !freeScroll;
                    if (freeScroll) {
                        // Inverse of the cursor-to-pixel mapping when free scroll opens. For
                        // example, pixelX 100 and pixelY 80 (pixel row 10, even) give col (100 -
                        // 0) / 32 = 3 and row (80 + 8) / 8 = 11. With pixelY 88, the odd pixel row
                        // adds 16 before dividing.
                        cursorCol = (generals[cityIndex].dirX - ((generals[cityIndex].dirY / 8 + 1) % 2 - 1) * 16) / 32;
                        cursorRow = (generals[cityIndex].dirY + 8) / 8;
                    }
                }
                break;
        }
    }

}
