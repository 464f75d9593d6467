/**
 * One mover on the 1024 by 1024 map. mapX and mapY are its position, and frame counts
 * quarter-steps through the current cell. faction > 0 marks an enemy hero.
 */
public class Roamer {
    /**
     * Starts false and is set to true only by setCity. The encounter scans in tryMove and
     * stepWander skip roamers that are not deployed, and stepWander spawns a defender for a
     * captured city into the first roamer whose flag is false.
     */
    boolean deployed;
    /**
     * True after construction and after setCity, and cleared only on a roamer that stepWander
     * spawns. Both encounter scans ignore stationed roamers.
     */
    boolean stationed;
    /**
     * Set by stepWander when a step is tried with actionPower below 0. Cleared once actionPower is
     * above 10000, and until then stepWander does not move the roamer.
     */
    boolean resting;
    int mapX;
    int mapY;
    /**
     * Starts at 30000 and is charged per cell. tryMove refuses a step it cannot pay for, while
     * stepWander lets the balance go below 0 and then sets resting.
     */
    int actionPower;
    int carriedGold;
    /**
     * The heading in use: 1 is +4 x and -2 y per quarter-step, 2 is -4 and +2, 3 is -4 and -2, and
     * 4 is +4 and +2. A value of 0 or below means standing still, and the steppers switch on
     * Math.abs(direction).
     */
    int direction;
    int heroIndex;
    /**
     * Runs 0 to 3. A step starts by raising it to 1, and the stepper sets it back to 0 after the
     * fourth quarter, so each cell moves 16 in x and 8 in y.
     */
    int frame;
    /**
     * The requested heading, which tryMove and stepWander copy into direction each idle tick.
     * Values of 0 or below keep the roamer still.
     */
    int moveDirection;
    /**
     * Counts cells finished since the last random event, which raises the event chance. The event
     * code also uses it as scratch for the gain and sets it back to 0 afterwards.
     */
    int stepCount;
    /**
     * Gained in stepEnemy, and spent level by level in growStats.
     */
    int exp;
    /**
     * Five troop counts. The constructor sets them to 1, or to two thirds of the home city
     * garrison for an enemy.
     */
    int[] troops;
    /**
     * Three caps. Each one bounds a stat level, and with statLevels it sets the exp cost in
     * growStats.
     */
    int[] statCaps;
    /**
     * Three levels, each starting at 50. Their capped sum bounds the random gain of an event.
     */
    int[] statLevels;
    /**
     * Each entry packs x * 1000 + y, so 160096 is x 160, y 96. Indexed by city index, so it must be
     * 0 to 11.
     */
    int[] stationPositions = {
        160096,
        48536,
        544080,
        656664,
        720328,
        656888,
        240280,
        384144,
        208840,
        448496,
        880184,
        864800
    };
    /**
     * Columns are treasure ids, so a non-negative treasure id must be below 11.
     */
    int[][] attributeBonuses = {
        {7, 7, 10, 9, 0, 0, 0, 0, 5, 0, 5},
        {0, 0, 0, 0, 10, 7, 5, 5, 5, 0, 10},
        {0, 0, 0, 0, 0, 0, 3, 5, 0, 0, 8}
    };
    /**
     * Filled by tallyTreasureBonus. Slot 3 halves the player's step cost in tryMove.
     */
    int[] treasureBonus = {0, 0, 0, 0};
    /**
     * Three slots holding treasure ids, with -1 for an empty slot.
     */
    byte[] treasures;
    int counter;
    int rank;
    /**
     * Above 0 is an enemy hero, 0 is the player's side, and below 0 is only used for cities. The
     * constructor copies homeCity here, and setCity copies the city's faction.
     */
    int faction;
    /**
     * Four entries, raised one at a time by growStats. setCity lifts them to at least 10 for enemy
     * heroes.
     */
    int[] stratagemLevels;
    int treasureCount;
    /**
     * Shared by every Roamer. The constructor, setCity, update and growStats's callers all depend
     * on it pointing at the live game.
     */
    static GameCanvas game;

    /**
     * homeCity indexes stationPositions, so it must be 0 to 11. It also becomes faction, and a
     * value above 0 seeds the troops from that city's garrison and points the roamer along heading
     * 3.
     */
    public Roamer(GameCanvas owner, int index, int statCapCode, int homeCity) {
        // game is static, so each construction replaces it for all instances. It must be set
        // before the loop reads game.cities.
        game = owner;
        deployed = false;
        stationed = true;
        actionPower = 30000;
        carriedGold = 100;
        moveDirection = -2;
        direction = -2;
        counter = 0;
        statLevels = new int[] { 50, 50, 50 };
        rank = 0;
        heroIndex = index;
        // statCapCode packs three two-digit fields, each plus 1. For example, 120305 gives 12 + 1,
        // 3 + 1 and 5 + 1, which is caps 13, 4 and 6.
        statCaps = new int[] { statCapCode / 10000 + 1, statCapCode / 100 % 100 + 1, statCapCode % 100 + 1 };
        troops = new int[] { 1, 1, 1, 1, 1 };
        faction = homeCity;
        if (homeCity > 0) {
            for (int i = 0; i < 5; i++) {
                // Integer division rounds down, so a garrison of 100 gives 66 troops.
                troops[i] = game.cities[homeCity].garrison[i] * 2 / 3;
            }
        }
        // The packed entry splits into x and y. homeCity 0 starts at 160, 96, whereas setCity
        // later places the same city at 144, 112.
        mapX = stationPositions[homeCity] / 1000;
        mapY = stationPositions[homeCity] % 1000;
        stratagemLevels = new int[] { 0, 0, 0, 0 };
        // -1 marks an empty slot, which tallyTreasureBonus skips.
        treasures = new byte[] { -1, -1, -1 };
        exp = 0;
        if (faction > 0) {
            moveDirection = 3;
            direction = 3;
        }
    }

    /**
     * treasureBonus[0..2] take the highest bonus among carried treasures, 0 when all places are
     * empty. treasureBonus[3] is 1 only if some place holds 9.
     */
    public void tallyTreasureBonus() {
        // Reset before the loop because the loop can only set this slot to 1, never back to 0.
        treasureBonus[3] = 0;
        for (int i = 0; i < 3; i++) {
            treasureBonus[i] = 0;
            for (int j = 0; j < 3; j++) {
                if (treasures[j] >= 0) {
                    // The treasure id picks a column, and only a larger bonus replaces the running
                    // maximum. Treasures 0 and 8 give slot 0 the value 7 and slot 1 the value 5.
                    if (attributeBonuses[i][treasures[j]] > treasureBonus[i])
                        treasureBonus[i] = attributeBonuses[i][treasures[j]];
                    if (treasures[j] == 9)
                        treasureBonus[3] = 1;
                }
            }

        }

    }

    /**
     * Clearing the static game affects every Roamer. After this call, no roamer may run update,
     * setCity or the steppers until a new Roamer is constructed.
     */
    public void release() {
        troops = null;
        statCaps = null;
        statLevels = null;
        treasures = null;
        stratagemLevels = null;
        game = null;
    }

    /**
     * Completes the current cell at once by applying the remaining quarter-steps. It skips the
     * event roll, the cost and the camera. Frame 2 adds two quarters and ends at 0, and frame 0
     * does nothing.
     */
    public void finishMove() {
        while (frame % 4 != 0) {
            switch (Math.abs(direction)) {
                case 1:
                    mapX += 4;
                    mapY -= 2;
                    break;

                case 2:
                    mapX -= 4;
                    mapY += 2;
                    break;

                case 3:
                    mapX -= 4;
                    mapY -= 2;
                    break;

                case 4:
                    mapX += 4;
                    mapY += 2;
                    break;
            }
            frame++;
            if (frame > 3)
                frame = 0;
        }

    }

    /**
     * Only the current hero and roamers with faction > 0 act. A nonzero frame means a cell is in
     * progress.
     */
    public void update() {
        // The current-hero branches come first, so the player's hero takes the player path
        // whatever its faction. Roamers of faction 0 or below that are not current do nothing.
        if (heroIndex == game.currentHero && frame != 0) { // 如果有指令还没执行完成
            stepPlayer();
        } else if (heroIndex == game.currentHero) { // 等待指令，所以是0
            tryMove();
        } else if (faction > 0 && frame != 0) {
            stepEnemy();
        } else if (faction > 0) {
            stepWander();
        }
    }

    // 玩家
    private void stepPlayer() {
        // Advances the started cell by one quarter in the locked heading. No cost is charged here,
        // because tryMove paid for the whole cell when it began.
        switch (Math.abs(direction)) {
            case 1:
                mapX += 4;
                mapY -= 2;
                break;
            case 2:
                mapX -= 4;
                mapY += 2;
                break;
            case 3:
                mapX -= 4;
                mapY -= 2;
                break;

            case 4:
                mapX += 4;
                mapY += 2;
                break;
        }
        frame++;

        if (frame > 3) {
            frame = 0;
            // Cleared only when the cell finishes, because tryMove sets it when a step starts.
            game.stepInProgress = false;
            // Checked once per finished cell. The threshold grows by 6 for each step counted in
            // stepCount.
            if (!game.allCitiesTaken && game.random(150) < stepCount * 6) {
                // stepCount is reused here: its count of cells has been spent on the roll above,
                // and it now holds the sum of the three stat levels.
                stepCount = 0;
                for (int i = 0; i < 3; i++) {
                    stepCount += statLevels[i];
                }
                // With the starting levels of 50 each, the sum is 150. So eventAmount comes out
                // between 20 and 169.
                stepCount = Math.min(200, stepCount);
                // Java evaluates left to right, so game.random(stepCount) reads the capped level
                // sum before the inner (stepCount = 0) clears it. The subtraction itself is of
                // zero.
                game.eventAmount = game.random(stepCount) + 20 - (stepCount = 0);
                game.questionOpen = true;
                for (int i = 0; i < 5; i++) {
                    stepCount += troops[i] * 2;
                }
                stepCount -= troops[0];
                // About a 35 percent chance (700 in 2000) to turn the event into a treasure find.
                // That closes the question and adds 200 to the amount.
                if (game.random(2000) < 700) {
                    game.treasureFound = true;
                    game.questionOpen = false;
                    game.eventAmount += 200;
                }
                stepCount = 0;
                // Making the request negative means the next tryMove copies a negative heading and
                // does not move, so the player must issue a new direction after each event.
                if (moveDirection >= 0) {
                    moveDirection *= -1;
                }
            }
        }

        // Centres the camera and clamps it to [0, 1024 - view]. For example, mapY 100 with
        // screenHeight 320 gives 0.
        game.cameraY = Math.max(0, Math.min(1024 - GameCanvas.screenHeight, mapY - GameCanvas.screenHeight / 2));
        // Same clamp as the y axis. For example, mapX 1000 with screenWidth 240 gives 784.
        game.cameraX = Math.max(0, Math.min(1024 - GameCanvas.screenWidth, mapX - GameCanvas.screenWidth / 2));

    }

    // 玩家控制
    private void tryMove() {
        // Runs only when no cell is in progress. A positive heading goes through three gates in
        // order: city gates, encounters, then a paid terrain step.
        direction = moveDirection;
        if (direction > 0) {
            // The gate box depends on the heading, so approaching a city from another side may not
            // trigger it.
            for (int i = 0; i < 12; i++) {
                // cities[i].mapX and cities[i].mapY are city i's x and y origin.
                // gateBounds[direction - 1] holds {minX, minY, maxX, maxY} offsets for this heading.
                // Only the first containing city sets eventIndex.
                if (mapX < game.cities[i].mapX + game.cities[i].gateBounds[direction - 1][0]
                        || mapX > game.cities[i].mapX + game.cities[i].gateBounds[direction - 1][2]
                        || mapY < game.cities[i].mapY + game.cities[i].gateBounds[direction - 1][1]
                        || mapY > game.cities[i].mapY + game.cities[i].gateBounds[direction - 1][3])
                    continue;
                // An own city (faction 0) with a stationed general maps to the fixed id 20 rather
                // than its index.
                if (game.cities[i].faction == 0 && game.cities[i].stationedGeneral >= 0) {
                    game.eventIndex = 20;
                } else {
                    game.eventIndex = i;
                }
                break;
            }

            // Encounters are looked for only when no city gate matched and no battle result is
            // pending. Only deployed, unstationed enemy roamers (faction above 0) are considered.
            if (game.eventIndex < 0 && game.battleResult < 0) {
                for (int i = 0; i < 15; i++) {
                    if (!game.generals[i].deployed || game.generals[i].stationed || game.generals[i].faction <= 0)
                        continue;
                    if (direction == 1) {
                        // For heading 1 the enemy must be 0 to 32 to the right and 0 to 16 above,
                        // which is the area the hero is moving into.
                        if (mapX - game.generals[i].mapX >= -32 && mapX - game.generals[i].mapX <= 0
                                && mapY - game.generals[i].mapY >= 0 && mapY - game.generals[i].mapY <= 16) {
                            // The id is 5000 + the met roamer's index * 100 + this hero's index;
                            // hero 2 meeting roamer 7 gives 5702. stepWander builds the same
                            // layout with the roles swapped.
                            game.eventIndex = heroIndex + i * 100 + 5000;
                            game.message = game.heroNames[heroIndex] + "\u4e0e" + game.heroNames[i] + "\u906d\u9047\uff01\u8fdb\u5165\u6218\u573a";
                            break;
                        }
                        // A miss for this heading skips the other heading tests for this roamer
                        // and moves on to the next one.
                        continue;
                    }
                    if (direction == 2) {
                        // For heading 2 the box is mirrored: the enemy must be 0 to 32 to the left
                        // and 0 to 16 below.
                        if (mapX - game.generals[i].mapX >= 0 && mapX - game.generals[i].mapX <= 32
                                && mapY - game.generals[i].mapY >= -16 && mapY - game.generals[i].mapY <= 0) {
                            game.eventIndex = heroIndex + i * 100 + 5000;
                            game.message = game.heroNames[heroIndex] + "\u4e0e" + game.heroNames[i] + "\u906d\u9047\uff01\u8fdb\u5165\u6218\u573a";
                            break;
                        }
                        continue;
                    }
                    if (direction == 3) {
                        // For heading 3 the enemy must be 0 to 32 to the left and 0 to 16 above.
                        if (mapX - game.generals[i].mapX >= 0 && mapX - game.generals[i].mapX <= 32
                                && mapY - game.generals[i].mapY >= 0 && mapY - game.generals[i].mapY <= 16) {
                            game.eventIndex = heroIndex + i * 100 + 5000;
                            game.message = game.heroNames[heroIndex] + "\u4e0e" + game.heroNames[i] + "\u906d\u9047\uff01\u8fdb\u5165\u6218\u573a";
                            break;
                        }
                        continue;
                    }
                    // For heading 4 the enemy must be 0 to 32 to the right and 0 to 16 below. The
                    // first matching roamer in index order wins.
                    if (direction == 4
                            && mapX - game.generals[i].mapX <= 0 && mapX - game.generals[i].mapX >= -32
                            && mapY - game.generals[i].mapY <= 0 && mapY - game.generals[i].mapY >= -16) {
                        game.eventIndex = heroIndex + i * 100 + 5000;
                        game.message = game.heroNames[heroIndex] + "\u4e0e" + game.heroNames[i] + "\u906d\u9047\uff01\u8fdb\u5165\u6218\u573a";
                        break;
                    }
                }

            }
            // A step is taken only if neither a gate nor an encounter set an event, and with no
            // battle result pending.
            if (game.eventIndex < 0 && game.battleResult < 0) {
                switch (direction) {
                    case 1:
                        // The column (mapX / 32) must stay at most 30 and the row (mapY / 8) at
                        // least 4.
                        if (mapX / 32 <= 30 && mapY / 8 >= 4) {
                            // Row is (mapY + 8) / 8. When mapY / 8 is odd, the column is read at
                            // mapX + 16, a half-cell shift. Example: mapX 100 and mapY 8 give
                            // column 3, row 2. The cell's tens digit indexes stepCosts. The cost
                            // is that entry * 100 / 2, halved again when treasureBonus[3] is 1, so an
                            // entry of 3 costs 150 or 75.
                            if (actionPower < game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                    * 100 / (2 * (treasureBonus[3] + 1))) {
                                // The hero does not move and frame stays 0. moveDirection keeps
                                // its value, so the next update runs the same test again.
                                game.message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                                break;
                            }
                            mapX += 4;
                            mapY -= 2;
                            actionPower -= game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                    * 100 / (2 * (treasureBonus[3] + 1));
                            // Frame 1 hands the rest of the cell to stepPlayer through update.
                            // stepCount adds one cell to the event chance.
                            frame++;
                            stepCount++;
                            game.stepInProgress = true;
                            break;
                        }
                        // At the map edge the heading is made negative, so the hero stops and
                        // stepPlayer is not entered. moveDirection is left unchanged.
                        direction = -Math.abs(direction);
                        break;
                    case 2:
                        // Heading 2 moves left and down, so it needs column 1 or more and row 127
                        // or less.
                        if (mapX / 32 >= 1 && mapY / 8 <= 127) {
                            if (actionPower < game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                    * 100 / (2 * (treasureBonus[3] + 1))) {
                                game.message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                                break;
                            }
                            mapX -= 4;
                            mapY += 2;
                            actionPower -= game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                    * 100 / (2 * (treasureBonus[3] + 1));
                            frame++;
                            stepCount++;
                            game.stepInProgress = true;
                            break;
                        }
                        direction = -Math.abs(direction);
                        break;
                    case 3:
                        // Heading 3 moves left and up, so it needs column 1 or more and row 4 or
                        // more.
                        if (mapX / 32 >= 1 && mapY / 8 >= 4) {
                            if (actionPower < game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                    * 100 / (2 * (treasureBonus[3] + 1))) {
                                game.message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                                break;
                            }
                            mapX -= 4;
                            mapY -= 2;
                            actionPower -= game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                    * 100 / (2 * (treasureBonus[3] + 1));
                            frame++;
                            stepCount++;
                            game.stepInProgress = true;
                            break;
                        }
                        direction = -Math.abs(direction);
                        break;
                    case 4:
                        // Heading 4 moves right and down, so it needs column 30 or less and row
                        // 127 or less.
                        if (mapX / 32 <= 30 && mapY / 8 <= 127) {
                            if (actionPower < game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                    * 100 / (2 * (treasureBonus[3] + 1))) {
                                game.message = "\u884c\u52a8\u529b\u4e0d\u8db3";
                                break;
                            }
                            mapX += 4;
                            mapY += 2;
                            actionPower -= game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                    * 100 / (2 * (treasureBonus[3] + 1));
                            frame++;
                            stepCount++;
                            game.stepInProgress = true;
                            break;
                        }
                        direction = -Math.abs(direction);
                        break;
                }

                // This runs even when no step was taken, which keeps the camera on the hero after
                // a refused move.
                game.cameraY = Math.max(0, Math.min(1024 - GameCanvas.screenHeight, mapY - GameCanvas.screenHeight / 2));
                game.cameraX = Math.max(0, Math.min(1024 - GameCanvas.screenWidth, mapX - GameCanvas.screenWidth / 2));
            }

        }
    }

    // 走完一格，并按概率获得经验
    private void stepEnemy() {
        // An enemy roamer finishes its cell here. Its cost was paid when stepWander started the
        // cell.
        switch (Math.abs(direction)) {
            case 1:
                mapX += 4;
                mapY -= 2;
                break;

            case 2:
                mapX -= 4;
                mapY += 2;
                break;

            case 3:
                mapX -= 4;
                mapY -= 2;
                break;

            case 4:
                mapX += 4;
                mapY += 2;
                break;
        }
        frame++;

        if (frame > 3) {
            frame = 0;
            // The chance grows with each cell walked and with difficulty. At difficulty 1 after 10
            // cells, it is 40 in 150.
            if (game.random(150) < stepCount * 2 * (game.difficulty + 1)) {
                // Each event also sends the roamer off on a fresh random heading from 1 to 4.
                moveDirection = 1 + game.random(4);
                stepCount = 0;
                for (int i = 0; i < 3; i++) {
                    stepCount += statLevels[i];
                }
                stepCount = Math.min(200, stepCount);
                // The gain is random below the capped level sum, plus 20. A gain of 100 adds 900
                // exp.
                stepCount = game.random(stepCount) + 20;
                exp += stepCount * 9;
                int roll = game.random(10000);
                // The bands are exclusive. At difficulty 0 with statLevels[2] at 50, a roll under 100
                // raises a level, and 100 to 1999 adds the gain to all stats.
                if (roll < 100 * (1 + game.difficulty * 3)) {
                    int pick;
                    statLevels[pick = game.random(3)]++;
                    // Raising both keeps the level cost in growStats unchanged for that stat.
                    statCaps[pick]++;
                } else if (roll < (game.difficulty + 2) * 20 * statLevels[2]) {
                    // Each of the five troop counts grows by the same gain.
                    for (int i = 0; i < 5; i++)
                        troops[i] += stepCount;

                }
                stepCount = 0;
            }

            // Runs after every finished cell, whether or not the event fired, so exp is spent as
            // soon as it covers a cost.
            growStats();
        }
    }

    // 野外移动
    private void stepWander() {
        // Copies the request each idle tick. The bounce code below rewrites both fields, so a new
        // heading persists.
        direction = moveDirection;
        // Recovery needs more than 10000 power, not just a positive value. This gives a gap
        // between stopping and resuming.
        if (resting && actionPower > 10000) {
            resting = false;
        }
        // A resting roamer, or one with a heading of 0 or below, does nothing this tick.
        if (direction > 0 && !resting) {
            for (int i = 0; i < 12; i++) {
                // The box widens by 20 for neutral cities (faction < 0) and by 40 for own cities (faction 0).
                int margin = 0;
                if (game.cities[i].faction < 0) {
                    margin = 20;
                } else if (game.cities[i].faction == 0) {
                    margin = 40;
                }
                // The same per-heading gate box as in tryMove, widened by the margin on all four
                // sides.
                if (mapX < (game.cities[i].mapX + game.cities[i].gateBounds[direction - 1][0]) - margin
                        || mapX > (game.cities[i].mapX + game.cities[i].gateBounds[direction - 1][2]) + margin
                        || mapY < (game.cities[i].mapY + game.cities[i].gateBounds[direction - 1][1]) - margin
                        || mapY > (game.cities[i].mapY + game.cities[i].gateBounds[direction - 1][3]) + margin)
                    continue;
                // An own city (faction 0) is attacked only when the troops sum above 400. The id is
                // 50 + city + heroIndex * 100, so hero 3 at city 5 gives 355.
                if (game.cities[i].faction == 0
                        && (troops[0] + troops[1] + troops[2] + troops[3]
                                + troops[4] > 400)) {
                    game.eventIndex = 50 + i + heroIndex * 100;
                    game.message = game.heroNames[heroIndex] + "\u8fdb\u653b" + game.cityNames[game.difficulty][i] + "\uff01\u8fdb\u5165\u6218\u573a";
                    break;
                }
                // A neutral city is taken over without a battle. The city becomes this roamer's
                // faction and gets a defender.
                if (game.cities[i].faction < 0) {
                    // This must precede setCity, which copies cities[i].faction into faction. With
                    // no free roamer, the city is still claimed.
                    game.cities[i].faction = faction;
                    // The first undeployed roamer in index order becomes the defender, and later
                    // ones are untouched.
                    for (int j = 0; j < 15; j++) {
                        if (!game.generals[j].deployed) {
                            game.generals[j].faction = game.cities[i].faction;
                            game.generals[j].setCity(i);

                            // The defender gets the city's full garrison, unlike the constructor's
                            // two thirds.
                            for (int k = 0; k < 5; k++)
                                game.generals[j].troops[k] = game.cities[i].garrison[k];

                            // Set after setCity, which leaves the roamer stationed. stationedGeneral
                            // records the spawned roamer's index.
                            game.generals[j].stationed = false;
                            game.cities[i].stationedGeneral = j;
                            break;
                        }
                    }

                } else {
                    // Reached for enemy cities, and for own cities with 400 troops or fewer. The
                    // loop redraws until the heading differs, so the roamer turns away.
                    while (moveDirection == direction) {
                        moveDirection = 1 + game.random(4);
                    }
                    direction = moveDirection;
                }
                // Only the first city whose box contains the roamer is handled.
                break;
            }
            // Encounters are checked only if no city set an event. The offset boxes per heading
            // match those in tryMove.
            if (game.eventIndex < 0) {
                for (int i = 0; i < 15; i++) {
                    // This pass matches only faction 0 roamers.
                    if (!game.generals[i].deployed || game.generals[i].stationed || game.generals[i].faction != 0) continue;
                    if (direction == 1) {
                        if (mapX - game.generals[i].mapX >= -32 && mapX - game.generals[i].mapX <= 0
                                && mapY - game.generals[i].mapY >= 0 && mapY - game.generals[i].mapY <= 16) {
                            // Here the roamer that moves is the enemy, so its index fills the
                            // hundreds and the met own roamer's index the units. Enemy 3 meeting
                            // own roamer 7 gives 5307.
                            game.eventIndex = heroIndex * 100 + i + 5000;
                            game.message = game.heroNames[heroIndex] + "\u4e0e" + game.heroNames[i] + "\u906d\u9047\uff01\u8fdb\u5165\u6218\u573a";
                            break;
                        }
                        continue;
                    }
                    if (direction == 2) {
                        if (mapX - game.generals[i].mapX >= 0 && mapX - game.generals[i].mapX <= 32
                                && mapY - game.generals[i].mapY >= -16 && mapY - game.generals[i].mapY <= 0) {
                            game.eventIndex = heroIndex * 100 + i + 5000;
                            game.message = game.heroNames[heroIndex] + "\u4e0e" + game.heroNames[i] + "\u906d\u9047\uff01\u8fdb\u5165\u6218\u573a";
                            break;
                        }
                        continue;
                    }
                    if (direction == 3) {
                        if (mapX - game.generals[i].mapX >= 0 && mapX - game.generals[i].mapX <= 32 && mapY - game.generals[i].mapY >= 0 && mapY - game.generals[i].mapY <= 16) {
                            game.eventIndex = heroIndex * 100 + i + 5000;
                            game.message = game.heroNames[heroIndex] + "\u4e0e" + game.heroNames[i] + "\u906d\u9047\uff01\u8fdb\u5165\u6218\u573a";
                            break;
                        }
                        continue;
                    }
                    if (direction == 4
                            && mapX - game.generals[i].mapX <= 0 && mapX - game.generals[i].mapX >= -32
                            && mapY - game.generals[i].mapY <= 0 && mapY - game.generals[i].mapY >= -16) {
                        game.eventIndex = heroIndex * 100 + i + 5000;
                        game.message = game.heroNames[heroIndex] + "\u4e0e" + game.heroNames[i] + "\u906d\u9047\uff01\u8fdb\u5165\u6218\u573a";
                        break;
                    }
                }
            }
            // Moves only if no event was set by a city or an encounter.
            if (game.eventIndex < 0) {
                switch (direction) {
                    case 1:
                        // Near the edge the roamer turns to a different random heading instead of
                        // stepping. The limits are kept inside the 1024 map.
                        if (mapX > 984 || mapY < 24) {
                            while (moveDirection == 1) {
                                moveDirection = 1 + game.random(4);
                            }
                            direction = moveDirection;
                            break;
                        }
                        // Tested before paying, so any non-negative balance allows one more step.
                        // For example, 30 power with a cost of 100 ends at -70, and the next
                        // attempt sets resting.
                        if (actionPower < 0) {
                            resting = true;
                            break;
                        }
                        // The step starts here, and later ticks finish it through stepEnemy
                        // because frame is now 1.
                        mapX += 4;
                        mapY -= 2;
                        // The cost is the stepCosts entry * 50, with no treasureBonus[3] halving.
                        actionPower -= game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                * 50;
                        frame++;
                        stepCount++;
                        break;
                    case 2:
                        // Heading 2 turns away near the left or bottom edge.
                        if (mapX < 16 || mapY > 1000) {
                            while (moveDirection == 2) {
                                moveDirection = 1 + game.random(4);
                            }
                            direction = moveDirection;
                            break;
                        }
                        if (actionPower < 0) {
                            resting = true;
                            break;
                        }
                        mapX -= 4;
                        mapY += 2;
                        actionPower -= game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                * 50;
                        frame++;
                        stepCount++;
                        break;

                    case 3:
                        // Heading 3 turns away near the left or top edge.
                        if (mapX < 16 || mapY < 24) {
                            while (moveDirection == 3) {
                                moveDirection = 1 + game.random(4);
                            }
                            direction = moveDirection;
                            break;
                        }
                        if (actionPower < 0) {
                            resting = true;
                            break;
                        }
                        mapX -= 4;
                        mapY -= 2;
                        actionPower -= game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                * 50;
                        frame++;
                        stepCount++;
                        break;

                    case 4:
                        // Heading 4 turns away near the right or bottom edge.
                        if (mapX > 984 || mapY > 1000) {
                            while (moveDirection == 4) {
                                moveDirection = 1 + game.random(4);
                            }
                            direction = moveDirection;
                            break;
                        }
                        if (actionPower < 0) {
                            resting = true;
                            break;
                        }
                        mapX += 4;
                        mapY += 2;
                        actionPower -= game.stepCosts[game.mapGrid[(mapX - ((mapY / 8 + 1) % 2 - 1) * 16) / 32][(mapY + 8) / 8] / 10 % 10]
                                * 50;
                        frame++;
                        stepCount++;
                        break;
                }
            }
        }
    }

    /**
     * At most one increment per stat per call. statLevels[i] spends exp before stratagemLevels[i]. Example: level 50
     * with cap 13 costs 534.
     */
    public void growStats() {
        // Stats 0 to 2 each get one chance at a level and then one at a stratagem level, in that
        // order. Exp left over carries into the next stat.
        for (int i = 0; i < 3; i++) {
            // The cost rises by 6 per level and falls as the cap rises, so a higher cap makes each
            // level cheaper.
            if (statLevels[i] < statCaps[i] && exp >= 6 * (statLevels[i] + 50 - statCaps[i]) + 12) {
                exp -= 6 * (statLevels[i] + 50 - statCaps[i]) + 12;
                statLevels[i]++;
            }
            // statCaps[i - i / 2] maps stat 0 to cap 0, and both 1 and 2 to cap 1. For example,
            // stratagem 0 with cap 13 costs 3 * 87 + 12, which is 273.
            if (stratagemLevels[i] < statCaps[i]
                    && exp >= 3 * (stratagemLevels[i] + 100 - statCaps[i - i / 2]) + 12) {
                exp -= 3 * (stratagemLevels[i] + 100 - statCaps[i - i / 2]) + 12;
                stratagemLevels[i]++;
            }
        }

        // The fourth stratagem has no matching stat, so it is checked once after the loop and uses
        // cap 2.
        if (stratagemLevels[3] < statCaps[2] && exp >= 3 * (stratagemLevels[3] + 100 - statCaps[2]) + 12) {
            exp -= 3 * (stratagemLevels[3] + 100 - statCaps[2]) + 12;
            stratagemLevels[3]++;
        }
    }

    /**
     * Places the roamer at a city and marks it deployed and stationed. city must be 0 to 11,
     * because it indexes both game.cities and stationPositions.
     */
    public void setCity(int city) {
        stationed = true;
        deployed = true;
        // Read before the faction test below, so the city's owner decides between the enemy and
        // own branches.
        faction = game.cities[city].faction;
        counter = 0;
        moveDirection = -2;
        direction = -2;
        // Starts 16 left of and 16 below the city's point, so city 0 gives 144, 112. The roamer
        // stays stationed.
        mapX = stationPositions[city] / 1000 - 16;
        mapY = stationPositions[city] % 1000 + 16;
        if (faction > 0) {
            // Enemy heroes get every stratagem level raised to at least 10. Own heroes reset troops to 1.
            for (int i = 0; i < 4; i++)
                if (stratagemLevels[i] < 10) {
                    stratagemLevels[i] = 10;
                }
            // Enemy heroes leave the city along heading 4, and update drives them once stationed
            // is cleared.
            moveDirection = 4;
            direction = 4;
        } else {
            for (int i = 0; i < 5; i++)
                troops[i] = 1;

        }
        // Recomputed here, so treasureBonus matches the treasures held when the roamer is placed.
        tallyTreasureBonus();
    }
}
