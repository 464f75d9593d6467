public class Progression {
    int faction;
    int stationedGeneral;
    int mapX;
    int mapY;
    int[] garrison;
    int[] reserves;
    int[] cityPositions;
    int[][] gateBounds;
    int[] goods;
    int[] researchLevels;
    int funds;
    int transfer;
    byte[] treasury;
    int treasureCount;
    int[] buildingLevels;
    GameCanvas canvas;
    
    public Progression(GameCanvas gc, int index, int startTroops) {
        cityPositions = new int[]{160072, 48512, 544056, 656640, 720304, 656864, 240256, 384120, 208816, 448472, 880160, 864776};
        gateBounds = new int[][]{{-16, 16, 0, 24}, {32, -8, 48, 0}, {32, 16, 48, 24}, {-16, -8, 0, 0}};
        canvas = gc;
        faction = index;
        if(faction > canvas.difficulty + 3) {
            faction = -1;
        }
        // Funds start at 1000 per faction number: 0 for the player's city and for a neutral one
        // (faction -1).
        funds = Math.max(0, 1000 * faction);
        // Layout codes pack x*1000+y: 160072 gives mapX 160 and mapY 72.
        mapX = cityPositions[index] / 1000;
        mapY = cityPositions[index] % 1000;
        stationedGeneral = -1;
        garrison = new int[]{startTroops, startTroops / 2, startTroops / 2, startTroops / 2, startTroops / 2};
        reserves = new int[]{0, 0, 0, 0, 0};
        if(index > 0) {
            buildingLevels = new int[]{1, 1, 1, 1, 1, 1, 0, 1, 1, 1};
        } else {
            buildingLevels = new int[]{1, 1, 0, 0, 0, 0, 0, 1, 1, 1};
        }
        treasury = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        goods = new int[4];
        researchLevels = new int[5];
    }
    
    /**
     * After release, the other methods fail on the nulled fields.
     */
    public void release() {
        treasury = null;
        researchLevels = null;
        garrison = null;
        reserves = null;
        goods = null;
        buildingLevels = null;
        canvas = null;
    }
    
    public void applyTurn(int month) {
        // every third month, built slots add supply
        if(month % 3 == 2) {
            for(int t = 0; t < 4; t++) {
                // Slots 2 to 5 of building feed supply 0 to 3; level 1 adds 100 and level 2 adds
                // 150.
                if(buildingLevels[t + 2] > 0) {
                    goods[t] += 50 + 50 * buildingLevels[t + 2];
                }
            }
        }
        if(faction == 0) {
            // faction 0 pays its income into the canvas gold
            canvas.gold += 500 * buildingLevels[6] + 500 * buildingLevels[0] + 500 * (buildingLevels[0] / 3);
            reserves[0] += 40 * buildingLevels[1] + 45 * (buildingLevels[1] / 3);
            for(int t = 0; t < 4; t++) {
                if(buildingLevels[t + 2] > 1) {
                    reserves[t + 1] += 20;
                }
            }
        } else {
            // other factions accumulate their own funds and garrison
            funds += 300 * (buildingLevels[6] + buildingLevels[0] + buildingLevels[0] / 3) * (canvas.difficulty + 1);
            // The division comes last, so small values truncate: buildingLevels[1]=3 at difficulty 0
            // gives 165*4/100 = 6.
            garrison[0] += (40 * buildingLevels[1] + 45 * (buildingLevels[1] / 3)) * (canvas.difficulty + 1) * 4 / 100;
            for(int t = 0; t < 4; t++) {
                if(buildingLevels[t + 2] > 1) {
                    garrison[t + 1] += 20 * (canvas.difficulty + 1) * 4 / 20;
                }
            }
            // move from garrison[0] into each other entry, limited by supply
            for(int t = 0; t < 4; t++) {
                // Each transfer is capped by both sides, so garrison[0] and supply stay non-negative
                // if they start that way.
                transfer = Math.min(garrison[0], goods[t]);
                garrison[0] -= transfer;
                goods[t] -= transfer;
                garrison[t + 1] += transfer;
            }
            // average the garrison with the general's troops and write it back
            for(int t = 0; t < 5; t++) {
                // stationedGeneral must hold a valid general index by now; the constructor leaves it at -1.
                canvas.generals[stationedGeneral].troops[t] = (garrison[t] + canvas.generals[stationedGeneral].troops[t]) / 2;
                garrison[t] = canvas.generals[stationedGeneral].troops[t];
            }
            // auto-upgrade buildings
            for(int t = 0; t < 7; t++) {
                // The level check keeps the buildCost index in range; each building rises at
                // most one level per turn, lower indices paid first.
                if(buildingLevels[t] < canvas.maxLevels[t] && funds >= canvas.buildCost[t][buildingLevels[t]]) {
                    funds -= canvas.buildCost[t][buildingLevels[t]];
                    buildingLevels[t]++;
                }
            }
            // raise researchLevels for slots built to level 2 or higher
            for(int t = 0; t < 5; t++) {
                // The check and the charge use the same amount: with research level 0 it needs
                // 50000, the level becomes 1, then 50000 is paid.
                if(buildingLevels[t + 1] >= 2 && funds >= 50000 * (canvas.cities[faction].researchLevels[t] + 1)) {
                    canvas.cities[faction].researchLevels[t]++;
                    funds -= 50000 * canvas.cities[faction].researchLevels[t];
                }
            }
        }
    }
}
