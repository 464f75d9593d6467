public class Progression {
    int level;
    int slot;
    int gridX;
    int gridY;
    int[] pool;
    int[] bonus;
    int[] layouts;
    int[][] offsets;
    int[] accum;
    int[] counters;
    int funds;
    int transfer;
    byte[] flags;
    int slotCount;
    int[] actions;
    GameCanvas canvas;
    
    public Progression(GameCanvas gc, int levelIndex, int gold) {
        layouts = new int[]{160072, 48512, 544056, 656640, 720304, 656864, 240256, 384120, 208816, 448472, 880160, 864776};
        offsets = new int[][]{{-16, 16, 0, 24}, {32, -8, 48, 0}, {32, 16, 48, 24}, {-16, -8, 0, 0}};
        canvas = gc;
        level = levelIndex;
        if(level > canvas.difficulty + 3) {
            level = -1;
        }
        // Funds start at 1000 per level: 0 for the player's city and for a neutral one (level -1).
        funds = Math.max(0, 1000 * level);
        // Layout codes pack x*1000+y: 160072 gives gridX 160 and gridY 72.
        gridX = layouts[levelIndex] / 1000;
        gridY = layouts[levelIndex] % 1000;
        slot = -1;
        pool = new int[]{gold, gold / 2, gold / 2, gold / 2, gold / 2};
        bonus = new int[]{0, 0, 0, 0, 0};
        if(levelIndex > 0) {
            actions = new int[]{1, 1, 1, 1, 1, 1, 0, 1, 1, 1};
        } else {
            actions = new int[]{1, 1, 0, 0, 0, 0, 0, 1, 1, 1};
        }
        flags = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        accum = new int[4];
        counters = new int[5];
    }
    
    /**
     * After release, the other methods fail on the nulled fields.
     */
    public void release() {
        flags = null;
        counters = null;
        pool = null;
        bonus = null;
        accum = null;
        actions = null;
        canvas = null;
    }
    
    public void applyTurn(int turn) {
        // every third turn, built slots add supply
        if(turn % 3 == 2) {
            for(int t = 0; t < 4; t++) {
                // Slots 2 to 5 of building feed supply 0 to 3; level 1 adds 100 and level 2 adds
                // 150.
                if(actions[t + 2] > 0) {
                    accum[t] += 50 + 50 * actions[t + 2];
                }
            }
        }
        if(level == 0) {
            // level 0 pays its income into the canvas gold
            canvas.gold += 500 * actions[6] + 500 * actions[0] + 500 * (actions[0] / 3);
            bonus[0] += 40 * actions[1] + 45 * (actions[1] / 3);
            for(int t = 0; t < 4; t++) {
                if(actions[t + 2] > 1) {
                    bonus[t + 1] += 20;
                }
            }
        } else {
            // other levels accumulate their own funds and pool
            funds += 300 * (actions[6] + actions[0] + actions[0] / 3) * (canvas.difficulty + 1);
            // The division comes last, so small values truncate: building[1]=3 at difficulty 0
            // gives 165*4/100 = 6.
            pool[0] += (40 * actions[1] + 45 * (actions[1] / 3)) * (canvas.difficulty + 1) * 4 / 100;
            for(int t = 0; t < 4; t++) {
                if(actions[t + 2] > 1) {
                    pool[t + 1] += 20 * (canvas.difficulty + 1) * 4 / 20;
                }
            }
            // move from pool[0] into each other entry, limited by supply
            for(int t = 0; t < 4; t++) {
                // Each transfer is capped by both sides, so pool[0] and supply stay non-negative
                // if they start that way.
                transfer = Math.min(pool[0], accum[t]);
                pool[0] -= transfer;
                accum[t] -= transfer;
                pool[t + 1] += transfer;
            }
            // average the pool with the general's troops and write it back
            for(int t = 0; t < 5; t++) {
                // slot must hold a valid gen index by now; the constructor leaves it at -1.
                canvas.generals[slot].troops[t] = (pool[t] + canvas.generals[slot].troops[t]) / 2;
                pool[t] = canvas.generals[slot].troops[t];
            }
            // auto-upgrade buildings
            for(int t = 0; t < 7; t++) {
                // The level check keeps the upgradeCosts index in range; each building rises at
                // most one level per turn, lower indices paid first.
                if(actions[t] < canvas.maxLevels[t] && funds >= canvas.buildCost[t][actions[t]]) {
                    funds -= canvas.buildCost[t][actions[t]];
                    actions[t]++;
                }
            }
            // raise upgrade levels for slots built to level 2 or higher
            for(int t = 0; t < 5; t++) {
                // The check and the charge use the same amount: with upgrades 0 it needs 50000,
                // upgrades becomes 1, then 50000 is paid.
                if(actions[t + 1] >= 2 && funds >= 50000 * (canvas.cities[level].counters[t] + 1)) {
                    canvas.cities[level].counters[t]++;
                    funds -= 50000 * canvas.cities[level].counters[t];
                }
            }
        }
    }
}
