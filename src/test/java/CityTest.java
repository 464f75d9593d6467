import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The city screen: one test per job, played with the player's keys on a
 * new game (difficulty 0). Each test starts its own new game, going back to the title through the
 * system (or map) menu when a game is running. Play.paint() runs paintCityView at every overlay a test
 * reaches, so a painter that throws fails the job that reached it.
 *
 * Where play would take minutes (a battle) or more gold than a new game has, a test sets the one
 * field that stands in the way, on the event thread, and says so at that line.
 */
public class CityTest {
    private static final int UP = Play.UP, DOWN = Play.DOWN, LEFT = Play.LEFT, RIGHT = Play.RIGHT, FIRE = Play.FIRE;
    private GameCanvas g;

    @Before
    public void newGameInTheFirstCity() {
        g = Play.start();
        if (GameCanvas.gamePhase == 2) {
            backToTitle();
        }
        Play.newGame(0);
        assertEquals("the cursor starts on the town hall", 0, g.menuIndex);
        assertEquals(2000, g.gold);
    }

    /** Town hall, choose a building, FIRE, yes; past the top level, research (researchLevels). */
    @Test
    public void buildPaysTheCostAndRaisesTheLevelWithItsFade() {
        Progression city = city();
        Play.paint();
        Play.key(FIRE);
        assertTrue("build list", g.actionMenuOpen);
        assertEquals(0, g.subIndex);
        Play.paint();
        // The town hall's next level costs 10000, a new game has 2000.
        Play.key(FIRE);
        assertEquals("黄金不足", g.message);
        assertFalse(g.questionOpen);
        Play.paint();
        Play.key(UP);
        assertEquals("UP wraps to the market", 6, g.subIndex);
        Play.keys(DOWN, DOWN, DOWN);
        assertEquals(2, g.subIndex);
        Play.key(FIRE);
        assertTrue("asks", g.questionOpen);
        answerYes();
        Play.paint();
        order(2);
        assertEquals("the cursor moves to the new building", 2, g.menuIndex);
        assertFalse(g.actionMenuOpen);
        Play.paint();

        // The research past the top level costs 50000 and the smelter's second level 4000: gold set
        // to that, where play earns 500 a month.
        Play.onEventThread(() -> g.gold = 54000);
        Play.keys(UP, RIGHT);
        assertEquals("back on the town hall", 0, g.menuIndex);
        Play.keys(FIRE, DOWN, DOWN, FIRE);
        answerYes();
        order(2);
        assertEquals(2, city.buildingLevels[2]);

        Play.keys(UP, RIGHT, FIRE, DOWN, DOWN);
        assertEquals(2, g.subIndex);
        Play.paint();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        Play.paint();
        assertEquals("research pays 50000", -50000, fireGoldChange());
        assertEquals("research bought", 1, g.researchLevels[1]);
        assertEquals("no level past the top", 2, city.buildingLevels[2]);
        assertEquals(0, g.buildFade);
        assertTrue(g.actionMenuOpen && !g.questionOpen);
        Play.paint();
        // The next point costs 100000.
        Play.key(FIRE);
        assertEquals("黄金不足", g.message);
        assertFalse(g.questionOpen);
        assertEquals(1, g.researchLevels[1]);
        Play.paint();
    }

    /** Recruit office, type, amount, yes: new soldiers into the city's troops, 10 gold each. */
    @Test
    public void recruitPaysPerSoldier() {
        Progression city = city();
        Play.key(LEFT);
        assertEquals("recruit office", 1, g.menuIndex);
        Play.key(FIRE);
        assertTrue("soldier types", g.actionMenuOpen);
        Play.paint();
        Play.key(FIRE);
        assertTrue("amount", g.optionPageOpen);
        Play.key(RIGHT);
        assertEquals("a new city has nobody to recruit yet", 0, g.sliderAmount);
        Play.paint();
        Play.back();
        Play.back();
        assertFalse(g.optionPageOpen || g.actionMenuOpen);
        // The recruit office finds 40 new soldiers a month (about 15 s of play).
        Play.waitFor("a month", 60, () -> g.date[1] >= 1);
        assertEquals(40, city.reserves[0]);
        int soldiers = city.garrison[0];
        Play.keys(FIRE, FIRE);
        Play.keys(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals("up to all there are", 40, g.sliderAmount);
        Play.key(LEFT);
        assertEquals(31, g.sliderAmount);
        Play.paint();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        Play.paint();
        assertEquals("10 gold a soldier", -31 * 10, fireGoldChange());
        assertEquals(9, city.reserves[0]);
        assertEquals(soldiers + 31, city.garrison[0]);
        assertFalse(g.questionOpen || g.optionPageOpen);
        assertTrue("back at the soldier types", g.actionMenuOpen);
        Play.paint();
    }

    /** Workshop, amount, yes: new soldiers and armour become infantry. */
    @Test
    public void equipTurnsSoldiersAndGoodsIntoInfantry() {
        Progression city = city();
        // A new city has no workshop: the smelter is built with the town hall's keys, for all 2000 gold.
        Play.keys(FIRE, DOWN, DOWN, FIRE);
        answerYes();
        order(2);
        assertEquals("the cursor is on the smelter", 2, g.menuIndex);
        Play.key(FIRE);
        assertTrue("equip slider", g.actionMenuOpen);
        Play.key(RIGHT);
        assertEquals("no armour yet", 0, g.sliderAmount);
        Play.paint();
        Play.back();
        // The smelter delivers 100 armour in the third month (about 30 s of play).
        Play.waitFor("month 3", 90, () -> g.date[1] >= 2);
        assertEquals(100, city.goods[0]);
        int recruits = city.garrison[0];
        int infantry = city.garrison[1];
        Play.key(FIRE);
        for (int i = 0; i < 10; i++) {
            Play.key(RIGHT);
        }
        assertEquals("as many as there is armour", 100, g.sliderAmount);
        Play.key(LEFT);
        assertEquals(89, g.sliderAmount);
        Play.paint();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        Play.paint();
        assertEquals("equipping is free", 0, fireGoldChange());
        assertEquals(11, city.goods[0]);
        assertEquals(recruits - 89, city.garrison[0]);
        assertEquals(infantry + 89, city.garrison[1]);
        assertFalse(g.questionOpen || g.actionMenuOpen);
        Play.paint();
    }

    /** Market: buy and sell goods and a treasure. */
    @Test
    public void marketTradesGoodsAndTreasure() {
        Progression city = city();
        // A new city has no market: the trade market (level 2, which trades treasure) is set, and
        // so are the treasure on offer (rolled once a year) and gold to pay for it (a new game has
        // 2000 and earns 500 a month).
        Play.onEventThread(() -> {
            city.buildingLevels[6] = 2;
            g.marketTreasure = 3;
            g.gold = 100000;
        });
        Play.paint();
        Play.keys(UP, RIGHT);
        assertEquals("market", 6, g.menuIndex);
        Play.key(FIRE);
        assertTrue("buy / sell", g.actionMenuOpen);
        assertEquals(0, g.subIndex);
        Play.paint();
        Play.key(FIRE);
        assertTrue("goods", g.optionPageOpen);
        Play.paint();
        // Buy armour at 20 a piece.
        Play.key(FIRE);
        assertTrue("amount", g.itemDialogOpen);
        int affordable = g.gold / 20;
        Play.key(RIGHT);
        int bought = g.sliderAmount;
        assertEquals(affordable / 10 + 1, bought);
        Play.paint();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        Play.paint();
        assertEquals("20 gold a piece", -bought * 20, fireGoldChange());
        assertEquals(bought, city.goods[0]);
        assertFalse(g.itemDialogOpen || g.questionOpen);
        assertTrue("back at the goods", g.optionPageOpen);
        // Sell the armour while the treasury is empty: half the price back.
        Play.back();
        assertFalse(g.optionPageOpen);
        Play.key(DOWN);
        assertEquals(1, g.subIndex);
        Play.paint();
        Play.key(FIRE);
        Play.paint();
        assertEquals(0, city.treasureCount);
        Play.key(FIRE);
        assertTrue(g.itemDialogOpen);
        for (int i = 0; i < 12; i++) {
            Play.key(RIGHT);
        }
        assertEquals("all the armour", bought, g.sliderAmount);
        Play.paint();
        Play.key(FIRE);
        assertTrue("goods sell without a treasure in store", g.questionOpen);
        answerYes();
        assertEquals("half back", bought * 20 / 2, fireGoldChange());
        assertEquals(0, city.goods[0]);
        // Buy the treasure on offer.
        Play.back();
        Play.key(UP);
        assertEquals(0, g.subIndex);
        Play.key(FIRE);
        Play.keys(DOWN, DOWN, DOWN, DOWN);
        assertEquals(4, g.itemIndex);
        Play.key(FIRE);
        assertTrue("treasure and its price", g.itemDialogOpen);
        Play.paint();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        assertEquals(-g.prices[3], fireGoldChange());
        assertEquals(3, city.treasury[0]);
        assertEquals(1, city.treasureCount);
        assertEquals("sold out", -1, g.marketTreasure);
        Play.key(FIRE);
        assertEquals("无宝物可买", g.message);
        assertFalse(g.itemDialogOpen);
        Play.paint();
        // Sell the treasure: half the price back.
        Play.back();
        Play.key(DOWN);
        Play.key(FIRE);
        Play.keys(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertTrue("the treasury to sell from", g.itemDialogOpen);
        assertEquals(0, g.treasurySlot);
        Play.paint();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        assertEquals("half back", g.prices[3] / 2, fireGoldChange());
        assertEquals(-1, city.treasury[0]);
        assertEquals(0, city.treasureCount);
        Play.key(FIRE);
        assertEquals("无宝物可卖", g.message);
        Play.paint();
    }

    /** Treasury: deposit the hero's treasure and take it back; his bonuses follow. */
    @Test
    public void treasuryMovesATreasureBetweenHeroAndStore() {
        Progression city = city();
        Roamer hero = g.generals[city.stationedGeneral];
        Play.key(UP);
        assertEquals("treasury", 7, g.menuIndex);
        Play.key(FIRE);
        assertTrue("deposit / take", g.actionMenuOpen);
        Play.paint();
        Play.key(FIRE);
        assertEquals("英雄无宝物", g.message);
        Play.key(DOWN);
        Play.key(FIRE);
        assertEquals("藏宝库无宝物", g.message);
        Play.key(DOWN);
        assertEquals(0, g.subIndex);
        // The hero carries three treasures, the third 孙子兵法 (intelligence +10), as won battles
        // leave them.
        Play.onEventThread(() -> {
            hero.treasures[0] = 0;
            hero.treasures[1] = 1;
            hero.treasures[2] = 4;
            hero.treasureCount = 3;
        });
        Play.key(FIRE);
        assertTrue("the hero's treasures", g.optionPageOpen);
        Play.paint();
        Play.key(UP);
        assertEquals("the third", 2, g.itemIndex);
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        Play.paint();
        Play.key(FIRE);
        assertEquals(4, city.treasury[0]);
        assertEquals(1, city.treasureCount);
        assertEquals(-1, hero.treasures[2]);
        assertEquals("the count falls from the third place too", 2, hero.treasureCount);
        assertEquals("bonus gone with the treasure", 0, hero.treasureBonus[1]);
        assertFalse(g.optionPageOpen);
        Play.key(DOWN);
        assertEquals(1, g.subIndex);
        Play.key(FIRE);
        assertTrue("the store", g.optionPageOpen);
        assertEquals(0, g.itemIndex);
        Play.paint();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        Play.key(FIRE);
        assertEquals(4, hero.treasures[2]);
        assertEquals(3, hero.treasureCount);
        assertEquals(-1, city.treasury[0]);
        assertEquals(0, city.treasureCount);
        assertEquals("bonus back", 10, hero.treasureBonus[1]);
        Play.paint();
    }

    /** Tavern: choose a free general, yes: he is stationed in a city without one. */
    @Test
    public void tavernStationsAFreeGeneral() {
        Progression city = city();
        Play.keys(UP, UP);
        assertEquals("tavern", 8, g.menuIndex);
        Play.key(FIRE);
        assertTrue(g.actionMenuOpen);
        assertFalse(g.generals[g.tavernGeneral].deployed);
        Play.paint();
        answerYes();
        Play.key(FIRE);
        assertEquals("the ruler is stationed here", "此城已有武将驻守", g.message);
        Play.back();
        assertFalse(g.actionMenuOpen);
        // Empty the city: the ruler marches out through the gate, and the map's city menu shows the city again.
        int ruler = city.stationedGeneral;
        marchOut(0);
        Play.back();
        assertEquals(0, g.returnMenuIndex);
        Play.key(RIGHT);
        assertEquals("view a city", 1, g.returnMenuIndex);
        Play.keys(FIRE, FIRE);
        assertTrue("back in the city", g.inCity);
        assertEquals(-1, city.stationedGeneral);
        Play.keys(UP, UP, FIRE);
        int first = g.tavernGeneral;
        assertFalse(g.generals[first].deployed);
        Play.key(DOWN);
        int hired = g.tavernGeneral;
        assertTrue("the next free general", hired > first && !g.generals[hired].deployed);
        Play.paint();
        answerYes();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        Play.paint();
        int[] stats = g.generals[hired].statLevels;
        assertEquals("the price the tavern shows", -((stats[0] + stats[1] + stats[2] - 150) * 10 + 200), fireGoldChange());
        assertEquals(hired, city.stationedGeneral);
        assertTrue(g.generals[hired].deployed && g.generals[hired].stationed);
        assertEquals(0, g.generals[hired].faction);
        assertEquals(2, g.hiredHeroCount);
        assertEquals(hired, g.hiredHeroes[1]);
        assertFalse(g.questionOpen);
        assertTrue("the tavern shows the next free general", g.actionMenuOpen && !g.generals[g.tavernGeneral].deployed);
        assertNotEquals(ruler, hired);
        Play.paint();
    }

    /** Gate: transfer troops to the hero, or march him out onto the map with gold. */
    @Test
    public void gateTransfersTroopsAndMarchesOut() {
        Progression city = city();
        Roamer hero = g.generals[city.stationedGeneral];
        Play.key(DOWN);
        assertEquals("gate", 9, g.menuIndex);
        Play.key(FIRE);
        assertTrue("transfer / march out", g.actionMenuOpen);
        Play.paint();
        Play.key(FIRE);
        assertTrue("soldier types", g.optionPageOpen);
        Play.paint();
        Play.key(DOWN);
        assertEquals("infantry", 1, g.itemIndex);
        Play.key(FIRE);
        assertTrue("amount", g.itemDialogOpen);
        Play.key(RIGHT);
        int moved = g.sliderAmount;
        assertEquals((500 + 1) / 10 + 1, moved);
        Play.paint();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        Play.paint();
        Play.key(FIRE);
        assertEquals(1 + moved, hero.troops[1]);
        assertEquals(500 - moved, city.garrison[1]);
        assertFalse(g.itemDialogOpen || g.questionOpen);
        Play.back();
        marchOut(1);
    }

    /** `7` lists the cities to switch to; `9` shows the building's description. */
    @Test
    public void cityListAndBuildingInfo() {
        Play.key(Play.NUM9);
        assertTrue("town hall info", g.buildingInfoOpen);
        Play.paint();
        Play.key(Play.NUM9);
        assertFalse(g.buildingInfoOpen);
        Play.keys(UP, UP, Play.NUM9);
        assertTrue("tavern info", g.buildingInfoOpen);
        Play.paint();
        Play.key(FIRE);
        assertFalse(g.buildingInfoOpen);
        Play.key(DOWN);
        assertEquals(7, g.menuIndex);

        // A second city, as a won battle adds it (taking one is a battle of minutes).
        Play.onEventThread(() -> {
            g.cities[4].faction = 0;
            g.ownCities[1] = 4;
            g.ownCityCount = 2;
        });
        Play.key(Play.NUM7);
        assertTrue("city list", g.selectingCity);
        assertEquals(0, g.cityCursor);
        Play.paint();
        Play.key(DOWN);
        assertEquals(1, g.cityCursor);
        Play.paint();
        Play.key(FIRE);
        assertFalse(g.selectingCity);
        assertEquals(4, g.currentCity);
        assertEquals(0, g.menuIndex);
        Play.paint();
        Play.key(DOWN);
        assertEquals("this city has workshops", 3, g.menuIndex);
        Play.key(Play.NUM9);
        assertTrue("workshop info", g.buildingInfoOpen);
        Play.paint();
        Play.back();
        assertFalse(g.buildingInfoOpen);
        Play.keys(Play.NUM7, FIRE);
        assertEquals(0, g.currentCity);
        Play.paint();
    }

    /** OK opens the system menu: close, save, help, city info, back to the title. */
    @Test
    public void systemMenu() {
        Play.ok();
        assertTrue(g.systemMenuOpen);
        // The menu opens on the entry chosen last (it is not reset by a new game).
        Play.paint();
        for (int i = 0; i < 5 && g.systemMenuIndex != 0; i++) {
            Play.key(DOWN);
        }
        assertEquals("continue", 0, g.systemMenuIndex);
        Play.paint();
        Play.key(FIRE);
        assertFalse("continue closes it", g.systemMenuOpen);

        Play.ok();
        Play.key(DOWN);
        assertEquals("save", 1, g.systemMenuIndex);
        Play.paint();
        Play.key(FIRE);
        assertTrue("slot chooser", g.slotListOpen);
        Play.paint();
        Play.key(DOWN);
        assertEquals(1, g.selectedSlot);
        Play.paint();
        Play.key(FIRE);
        assertFalse(g.slotListOpen || g.systemMenuOpen);
        assertEquals("slot 2 holds difficulty 0", 0, g.progress[1][0]);
        assertEquals(0, g.progress[1][2]);

        Play.ok();
        Play.key(DOWN);
        assertEquals("help", 2, g.systemMenuIndex);
        Play.key(FIRE);
        Play.waitFor("help", 10, () -> GameMidlet.display.getCurrent() == g.midlet.form && g.midlet.form != null);
        Play.onEventThread(() -> g.midlet.commandAction(g.midlet.exitCommand, g.midlet.form));
        Play.waitFor("game screen", 10, () -> GameMidlet.display.getCurrent() == g);
        assertNull(g.midlet.form);
        Play.paint();

        Play.key(DOWN);
        assertEquals("city info", 3, g.systemMenuIndex);
        Play.key(FIRE);
        assertTrue(g.cityInfoOpen);
        for (int i = 0; i < 6; i++) {
            assertEquals(i, g.cityInfoScroll);
            Play.paint();
            Play.key(DOWN);
        }
        assertEquals("stops at the last page", 5, g.cityInfoScroll);
        Play.key(UP);
        assertEquals(4, g.cityInfoScroll);
        Play.key(FIRE);
        assertFalse(g.cityInfoOpen);
        assertTrue(g.systemMenuOpen);
        Play.back();
        assertFalse(g.systemMenuOpen);
        assertEquals(0, g.systemMenuIndex);

        Play.ok();
        Play.key(UP);
        assertEquals("back to the title", 4, g.systemMenuIndex);
        Play.key(FIRE);
        assertTrue(g.questionOpen && g.confirmYes);
        Play.paint();
        Play.key(LEFT);
        assertFalse(g.confirmYes);
        Play.paint();
        Play.key(FIRE);
        assertFalse("no keeps the game", g.systemMenuOpen || g.questionOpen);
        assertEquals(2, GameCanvas.gamePhase);
        Play.ok();
        Play.keys(UP, FIRE);
        answerYes();
        Play.key(FIRE);
        Play.waitFor("title", () -> GameCanvas.gamePhase == 1 && g.titleMenuReady);
        Play.paint();
    }

    /** Back on the bare city screen, yes: the map with a free own general, else free scroll. */
    @Test
    public void leaveTheCity() {
        Progression city = city();
        int ruler = city.stationedGeneral;
        Play.back();
        assertTrue(g.leavingCity && g.questionOpen && g.confirmYes);
        Play.paint();
        Play.key(LEFT);
        Play.key(FIRE);
        assertFalse("no stays", g.leavingCity || g.questionOpen);
        assertTrue(g.inCity);
        Play.back();
        Play.key(FIRE);
        assertFalse("the map", g.inCity);
        assertTrue("no free general: free scroll", g.freeScroll);
        assertEquals(-1, g.currentHero);
        // Back in free scroll without a general comes back into the city.
        Play.back();
        assertTrue(g.inCity);
        // With the ruler marched out, leaving the city selects him.
        marchOut(0);
        Play.back();
        Play.keys(RIGHT, FIRE, FIRE);
        assertTrue(g.inCity);
        Play.back();
        Play.paint();
        Play.key(FIRE);
        assertFalse(g.inCity || g.freeScroll);
        assertEquals("the free own general", ruler, g.currentHero);
    }

    // ---- helpers ----

    private Progression city() {
        return g.cities[g.currentCity];
    }

    /** FIRE, and the change in gold it made, read on the event thread right after the key. */
    private int fireGoldChange() {
        int[] change = new int[1];
        Play.onEventThread(() -> {
            int before = g.gold;
            g.keyPressed(FIRE);
            g.keyReleased(FIRE);
            change[0] = g.gold - before;
        });
        return change[0];
    }

    /** A yes/no box keeps its last answer: LEFT lights 确定 when 取消 is lit, as the player does. */
    private void answerYes() {
        assertTrue("a yes/no box is open", g.questionOpen || g.actionMenuOpen && g.menuIndex == 8);
        if (!g.confirmYes) {
            Play.key(LEFT);
        }
        assertTrue(g.confirmYes);
    }

    /**
     * FIRE on the open build confirmation: gold falls by buildCost and buildFade holds the order;
     * the next painted frame raises the level and starts the fade, which counts down to 0.
     */
    private void order(int group) {
        Progression city = city();
        int level = city.buildingLevels[group];
        int gold = g.gold;
        int[] seen = new int[5];
        Play.onEventThread(() -> {
            g.keyPressed(FIRE);
            g.keyReleased(FIRE);
            seen[0] = g.buildFade;
            seen[1] = city.buildingLevels[group];
            seen[2] = g.gold;
            g.paint(Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics());
            seen[3] = g.buildFade;
            seen[4] = city.buildingLevels[group];
        });
        assertEquals("order", -(group * 10 + level + 1), seen[0]);
        assertEquals("not built before the next frame", level, seen[1]);
        assertEquals("paid", gold - g.buildCost[group][level], seen[2]);
        assertEquals("built on the next frame", level + 1, seen[4]);
        // The fade starts at group*1000+9; the game thread may have counted one step already.
        assertTrue("fade " + seen[3], seen[3] > group * 1000 && seen[3] <= group * 1000 + 9);
        Play.waitFor("fade", 10, () -> g.buildFade == 0);
        assertEquals("raised once", level + 1, city.buildingLevels[group]);
        assertFalse(g.questionOpen || g.actionMenuOpen);
    }

    /** Gate, 出城: the ruler marches out onto the map, carrying the gold that `rights` RIGHT presses add. */
    private void marchOut(int rights) {
        Progression city = city();
        int ruler = city.stationedGeneral;
        Roamer hero = g.generals[ruler];
        if (!g.actionMenuOpen) {
            for (int i = 0; i < 4 && g.menuIndex != 9; i++) {
                Play.key(DOWN);
            }
            assertEquals("gate", 9, g.menuIndex);
            Play.key(FIRE);
        }
        Play.key(DOWN);
        assertEquals("march out", 1, g.subIndex);
        Play.paint();
        Play.key(FIRE);
        assertTrue("gold to carry", g.marchingOut);
        for (int i = 0; i < rights; i++) {
            Play.key(RIGHT);
        }
        int carried = g.sliderAmount;
        assertEquals(rights * ((100 + g.gold) / 20 + 1), carried);
        Play.paint();
        Play.key(FIRE);
        assertTrue(g.questionOpen);
        answerYes();
        Play.paint();
        assertEquals(-carried, fireGoldChange());
        assertFalse("the map", g.inCity);
        assertEquals(ruler, g.currentHero);
        assertEquals(-1, city.stationedGeneral);
        assertFalse(hero.stationed);
        assertEquals(100 + carried, hero.carriedGold);
    }

    /** System menu, back to the title, yes; on the map, the map menu's entry 5. */
    private void backToTitle() {
        for (int i = 0; i < 8 && g.inCity && (g.systemMenuOpen || g.questionOpen || g.buildingInfoOpen || g.selectingCity
                || g.actionMenuOpen || g.optionPageOpen || g.itemDialogOpen || g.marchingOut || g.leavingCity); i++) {
            Play.back();
        }
        if (!g.inCity && (g.freeScroll || g.returnMenuIndex >= 0)) {
            Play.back();
        }
        if (g.inCity) {
            Play.ok();
            for (int i = 0; i < 5 && g.systemMenuIndex != 4; i++) {
                Play.key(UP);
            }
        } else {
            Play.ok();
            assertTrue("map menu", g.mapMenuOpen);
            for (int i = 0; i < 6 && g.systemMenuIndex != 5; i++) {
                Play.key(DOWN);
            }
        }
        Play.key(FIRE);
        answerYes();
        Play.key(FIRE);
        Play.waitFor("title", () -> GameCanvas.gamePhase == 1 && g.titleMenuReady);
    }
}
