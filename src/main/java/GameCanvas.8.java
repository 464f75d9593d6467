import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

    public static int screenWidth;
    public static int screenHeight;
    public static boolean busy2 = false;
    public static int lineHeight;
    Image frameImage;
    int[] soldierCounts = {10, 15, 2, 5};
    /** 兵种名称 */
    String[] soldierNames = {"新兵", "步兵", "弓兵", "骑兵", "水兵"};
    public int frame;
    int cursorIndex;
    boolean subMenuOpen;
    /** 地图数据 */
    int[] buffer;
    public boolean attackMade;
    public boolean attackPending;
    public boolean attacked;
    public boolean attackMode2;
    public boolean allDefeated;
    /** 动画计时器 */
    int counter;
    /** 动画步进计数器 */
    int animFrame;
    /** 菜单是否打开 */
    boolean menuOpen;
    /** 是否显示单位详情窗口 */
    boolean hasItem;
    /** 是否显示方向选择对话框 */
    boolean confirmMode;
    /** 选择器列位置 */
    int cursorCol2;
    /** 选择器行位置 */
    int cursorRow2;
    /** 地图视图像素偏移X */
    int offsetX;
    /** 地图视图像素偏移Y */
    int offsetY;
    /** 菜单选项索引 */
    int menuIndex;
    /** 是否显示退出确认对话框 */
    boolean charMode;
    /** 方向选择对话框是否选中"向右" */
    boolean confirmYes;
    int[] dy = {2400, 0, 52, 3252, 6452, 6416, 6400, 5600, 5600, 90};
    /** 玩家和敌方单位数组 */
    Unit[] playerUnits;
    Unit[] enemyUnits;
    /** 当前选中单位索引 */
    int activeUnit;
    int attackTarget;
    int lastActor;
    int cameraX;
    int cameraY;
    /** 是否正在绘制中标志 */
    boolean drawing;
    int[] stats;
    int[] enemyStats;
    int marchTimer;
    /** 计谋菜单选中项 */
    int activeTrigger;
    int cooldown2;
    boolean dirty;
    int selectedCity;
    String message;
    Image background;
    Image heroImage;
    Image cursorImage;
    /** 攻击方向标志 */
    boolean[] adjacentFlags;
    int attackerIndex;
    Command backCommand;
    int choice;

    /**
     * Layers are painted in order: map, skill range, units, messages, one overlay, then the target
     * marker or trigger menu. Later layers cover earlier ones, and each layer sets its own clip.
     */
    private void paintBattle(Graphics gx) {
        drawing = true;

        // 绘制地图
        for (int py = offsetY / 24 * 24; py < offsetY + screenHeight + 24; py += 24) {
            for (int px = offsetX / 24 * 24; px < offsetX + screenWidth + 24; px += 24) {
                // Loop coordinates are multiples of 24, so below 361 means at most 360, which
                // limits drawing to tiles 0..15 on each axis.
                if (px < 361 && py < 361) {
                    gx.setClip(px - offsetX, py - offsetY, 24, 24);
                    // Map is 16 tiles wide, stored row-major. The last digit of a tile value picks
                    // the drawing rule and the tens pick the sheet column; for example, 30 draws
                    // sheet column 3 (image shifted left 72 px) on row 0.
                    int tileVal = buffer[py / 24 * 16 + px / 24];
                    if (tileVal % 10 == 0) {
                        gx.drawImage(background, px - offsetX - 24 * (tileVal / 10), py - offsetY, Graphics.LEFT | Graphics.TOP);
                    } else if (tileVal % 10 == 1) {
                        if (tileVal / 10 == 0) {
                            gx.drawImage(background, px - offsetX, py - offsetY - 24, Graphics.LEFT | Graphics.TOP);
                        } else if (tileVal / 10 == 1) {
                            gx.drawImage(background, px - offsetX - 72, py - offsetY, Graphics.LEFT | Graphics.TOP);
                        } else if (tileVal / 10 == 2) {
                            gx.drawImage(background, px - offsetX - 384, py - offsetY - 24, Graphics.LEFT | Graphics.TOP);
                        } else if (tileVal / 10 == 3) {
                            gx.drawImage(background, px - offsetX - 384, py - offsetY, Graphics.LEFT | Graphics.TOP);
                        }
                    } else if (tileVal % 10 == 2) {
                        gx.drawImage(background, px - offsetX - 24 * (tileVal / 10 + 1), py - offsetY - 24, Graphics.LEFT | Graphics.TOP);
                    } else {
                        gx.drawImage(background, px - offsetX - 24 * (tileVal / 10 % 3), py - offsetY, Graphics.LEFT | Graphics.TOP);
                        if (tileVal < 30) {
                            // The overlay clip reaches one tile up and one tile left, into tiles
                            // that are already painted. It only stays on top because the map is
                            // painted row by row, left to right.
                            gx.setClip(px - offsetX - 24, py - offsetY - 24, 48, 48);
                            gx.drawImage(background, px - offsetX - 120, py - offsetY - 24, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }

        // 绘制技能范围高亮
        if (attackPending && (activeTrigger == 1 || activeTrigger == 2)) {
            // Resets the clip left by the last tile so the highlight is not cut off.
            gx.setClip(0, 0, screenWidth, screenHeight);
            gx.setColor(0, 255, 0);
            // Highlights the 3 x 3 cells around the cursor (72 px square).
            gx.fillRect(cursorCol2 * 24 - offsetX - 24, cursorRow2 * 24 - offsetY - 24, 72, 72);
        }

        // 绘制所有单位
        for (int i = 0; i < 5; i++) {
            // While allDefeated, dead units stay visible up to counter 15, then blink in two-count
            // steps: hidden at 16-17, shown at 18-19, and so on.
            if (playerUnits[i].ally && (!allDefeated || !playerUnits[i].dead || counter <= 15 || (counter - 16) / 2 % 2 != 0)) {
                gx.setClip(playerUnits[i].gridX - offsetX, playerUnits[i].gridY - offsetY, 24, 24);
                if (i == activeUnit) {
                    gx.drawImage(cursorImage, playerUnits[i].gridX - offsetX, playerUnits[i].gridY - offsetY, Graphics.LEFT | Graphics.TOP);
                }
                // The sprite is drawn in two strips: the bottom 11 rows stay still and the top 13
                // rows shift down by frame % 2, which gives an idle bob.
                gx.setClip(playerUnits[i].gridX - offsetX, playerUnits[i].gridY - offsetY + 13, 24, 11);
                // Player sprite column is 6 + i on the sheet (144 = 6 * 24), and team moves the
                // source row by 12 px.
                gx.drawImage(background, playerUnits[i].gridX - offsetX - 24 * i - 144, playerUnits[i].gridY - offsetY - 12 + 12 * playerUnits[i].team, Graphics.LEFT | Graphics.TOP);
                gx.setClip(playerUnits[i].gridX - offsetX, playerUnits[i].gridY - offsetY + frame % 2, 24, 13);
                gx.drawImage(background, playerUnits[i].gridX - offsetX - 24 * i - 144, playerUnits[i].gridY - offsetY - 12 + 12 * playerUnits[i].team + frame % 2, Graphics.LEFT | Graphics.TOP);
            }
            if (enemyUnits[i].ally && (!allDefeated || !enemyUnits[i].dead || counter <= 15 || (counter - 16) / 2 % 2 != 0)) {
                gx.setClip(enemyUnits[i].gridX - offsetX, enemyUnits[i].gridY - offsetY + 13, 24, 11);
                // Enemy sprites start at sheet column 11 (264 = 11 * 24).
                gx.drawImage(background, enemyUnits[i].gridX - offsetX - 24 * i - 264, enemyUnits[i].gridY - offsetY - 12 + 12 * enemyUnits[i].team, Graphics.LEFT | Graphics.TOP);
                gx.setClip(enemyUnits[i].gridX - offsetX, enemyUnits[i].gridY - offsetY + frame % 2, 24, 13);
                gx.drawImage(background, enemyUnits[i].gridX - offsetX - 24 * i - 264, enemyUnits[i].gridY - offsetY - 12 + 12 * enemyUnits[i].team + frame % 2, Graphics.LEFT | Graphics.TOP);
            }
        }

        // 绘制消息文本
        gx.setClip(0, 0, screenWidth, screenHeight);
        if (cooldown2 > 0) {
            drawOutlinedText(gx, 0, 0, 65535, "左软键跳过", (screenWidth - gx.getFont().stringWidth("右软键跳过")) / 2, (screenHeight - lineHeight) / 2, 0);
        } else if (message != null) {
            drawOutlinedText(gx, 255, 255, 16711680, message, (screenWidth - gx.getFont().stringWidth(message)) / 2, (screenHeight - lineHeight) / 2, 0);
        }

        if (marchTimer > 0) {
            gx.setColor(0, 255, 255);
            gx.drawString("计谋值已恢复", (screenWidth - gx.getFont().stringWidth("计谋值已恢复")) / 2, lineHeight, Graphics.LEFT | Graphics.TOP);
        }

        // 绘制单位详情窗口
        if (hasItem) {
            drawDialogFrame(gx, 160, 160, 0, 0, null, false);
            // Clears any translation, then moves the origin inside the centred 160 px dialog past
            // its 8 px border, leaving a 144 x 144 text area.
            gx.translate(-gx.getTranslateX(), -gx.getTranslateY());
            gx.translate((screenWidth - 160) / 2 + 8, (screenHeight - 160) / 2 + 8);
            gx.setClip(0, 0, 144, 144);
            gx.setColor(255, 255, 255);
            gx.drawString("兵种:" + playerUnits[activeUnit].unitNames[playerUnits[activeUnit].type], 2, 1, Graphics.LEFT | Graphics.TOP);
            gx.drawString("有利地形:" + playerUnits[activeUnit].terrainNames[playerUnits[activeUnit].type], 2, lineHeight + 2, Graphics.LEFT | Graphics.TOP);
            // hp is kept in hundredths and rounded up for display, so hp 101 shows 2 and any hp
            // from 1 to 100 shows 1.
            gx.drawString("兵力:" + formatNumber((playerUnits[activeUnit].hp + 99) / 100), 2, 2 * (lineHeight + 1) + 1, Graphics.LEFT | Graphics.TOP);
            gx.drawString("士气:" + formatNumber(playerUnits[activeUnit].stamina), 2, 3 * (lineHeight + 1) + 1, Graphics.LEFT | Graphics.TOP);
            gx.drawString("行动力:" + formatNumber(playerUnits[activeUnit].energy / 100), 2, 4 * (lineHeight + 1) + 1, Graphics.LEFT | Graphics.TOP);
            gx.drawString("计谋值:" + formatNumber(stats[9] / 100), 2, 5 * (lineHeight + 1) + 1, Graphics.LEFT | Graphics.TOP);
            // Restores the untranslated origin and full clip for the drawing that follows.
            gx.translate(-gx.getTranslateX(), -gx.getTranslateY());
            gx.setClip(0, 0, screenWidth, screenHeight);
        } else if (confirmMode) {
            String[] dirLabels = {"向左", "向右"};
            drawDialogFrame(gx, 56, 56, 2, confirmYes ? 1 : 0, dirLabels, false);
        } else if (charMode) {
            drawDialogFrame(gx, 112, 86, 1, 0, new String[]{"确定要退出？", " "}, true);
        } else if (menuOpen) {
            String[] menuItems = {"继续游戏", "队伍属性", "变换方向", "操作帮助", "计谋说明", "返回主菜单"};
            // Six rows of lineHeight + 2 plus 16 px for the frame border.
            drawDialogFrame(gx, 96, (lineHeight + 2) * 6 + 16, 6, menuIndex, menuItems, false);
        } else if (attackMade && counter < 16) {
            int actorType;
            int actorGridX;
            int actorGridY;

            // attackTarget -1 uses a zero actor position, so the effect is placed by the cursor
            // cell alone.
            if (attackTarget == -1) {
                actorType = lastActor + 1;
                actorGridX = 0;
                actorGridY = 0;
            } else {
                actorType = enemyUnits[attackTarget].type;
                actorGridX = enemyUnits[attackTarget].gridX;
                actorGridY = enemyUnits[attackTarget].gridY;
            }

            // Type 2 shows three 72 px frames at counter % 4 = 0..2 and skips a frame at 3. The 72
            // x 72 box is centred on the cursor cell.
            if (actorType == 2 && counter % 4 < 3) {
                gx.setClip(actorGridX + (cursorCol2 - 1) * 24 - offsetX, actorGridY + (cursorRow2 - 1) * 24 - offsetY, 72, 72);
                gx.drawImage(heroImage, actorGridX + (cursorCol2 - 1) * 24 - offsetX - counter % 4 % 3 * 72, actorGridY + (cursorRow2 - 1) * 24 - offsetY, Graphics.LEFT | Graphics.TOP);
            } else if (actorType == 3 && counter < 14 && counter % 7 < 6) {
                gx.setClip(actorGridX + (cursorCol2 - 1) * 24 - offsetX, actorGridY + (cursorRow2 - 1) * 24 - offsetY, 72, 72);
                gx.drawImage(heroImage, actorGridX + (cursorCol2 - 1) * 24 - offsetX - counter % 7 % 6 * 72 - 216, actorGridY + (cursorRow2 - 1) * 24 - offsetY, Graphics.LEFT | Graphics.TOP);
            } else if (actorType == 1 && counter < 14 && counter % 7 < 6) {
                // Frames come from a 3-row by 2-column grid at sheet x 648. The sprite slides 2 px
                // per step toward the cell, from 10 px up-left at step 0 to 0 at step 5.
                gx.setClip(actorGridX + cursorCol2 * 24 - offsetX - (5 - counter % 7) * 2, actorGridY + cursorRow2 * 24 - 2 * (5 - counter % 7) - offsetY, 24, 24);
                gx.drawImage(heroImage, actorGridX - offsetX + cursorCol2 * 24 - 2 * (5 - counter % 7) - 648 - 24 * (counter % 7 / 3), actorGridY - offsetY + cursorRow2 * 24 - 2 * (5 - counter % 7) - 24 * (counter % 7 % 3), Graphics.LEFT | Graphics.TOP);
            } else if (actorType == 4) {
                gx.setClip(actorGridX + cursorCol2 * 24 - offsetX, actorGridY + cursorRow2 * 24 - offsetY, 24, 24);
                gx.drawImage(heroImage, actorGridX - offsetX + cursorCol2 * 24 - 24 * (counter % 5) - 696, actorGridY - offsetY + cursorRow2 * 24, Graphics.LEFT | Graphics.TOP);
            }
        } else if (attacked && counter < 15) {
            int actorType;
            int actorGridX;
            int actorGridY;
            int actorMoveDx;
            int actorMoveDy;

            if (attackTarget == -1) {
                actorType = playerUnits[activeUnit].type;
                actorGridX = playerUnits[activeUnit].gridX;
                actorGridY = playerUnits[activeUnit].gridY;
                actorMoveDx = playerUnits[activeUnit].moveDx;
                actorMoveDy = playerUnits[activeUnit].moveDy;
            } else {
                actorType = enemyUnits[attackTarget].type;
                actorGridX = enemyUnits[attackTarget].gridX;
                actorGridY = enemyUnits[attackTarget].gridY;
                actorMoveDx = enemyUnits[attackTarget].moveDx;
                actorMoveDy = enemyUnits[attackTarget].moveDy;
            }

            if (actorType == 2) {
                if (actorType == 2 && counter % 5 < 4) {
                    // The projectile covers one cell in three steps (0, 8, 16, 24 px). At counter
                    // % 5 = 4 it shows the impact frame on the target cell instead.
                    gx.setClip(actorGridX + actorMoveDx * 24 * (counter % 5) / 3 - offsetX, actorGridY + actorMoveDy * 24 * (counter % 5) / 3 - offsetY, 24, 24);
                    gx.drawImage(heroImage, actorGridX + actorMoveDx * 24 * (counter % 5) / 3 - offsetX - 936 - counter % 5 * 24 + animFrame / 3 * 96, actorGridY + actorMoveDy * 24 * (counter % 5) / 3 - offsetY - animFrame % 3 * 24, Graphics.LEFT | Graphics.TOP);
                } else if (actorType == 2) {
                    gx.setClip(actorGridX + actorMoveDx * 24 - offsetX, actorGridY + actorMoveDy * 24 - offsetY, 24, 24);
                    gx.drawImage(heroImage, actorGridX + actorMoveDx * 24 - offsetX - 816, actorGridY + actorMoveDy * 24 - offsetY, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                drawSkillEffect(gx, actorGridX, actorGridY, actorMoveDx, actorMoveDy);

                if (attackerIndex >= 0) {
                    int defenderGridX;
                    int defenderGridY;

                    // attackerIndex 0..4 selects a player unit and 5..9 selects an enemy (index -
                    // 5).
                    if (attackerIndex < 5) {
                        defenderGridX = playerUnits[attackerIndex].gridX;
                        defenderGridY = playerUnits[attackerIndex].gridY;
                    } else {
                        defenderGridX = enemyUnits[attackerIndex - 5].gridX;
                        defenderGridY = enemyUnits[attackerIndex - 5].gridY;
                    }

                    // Flags are ordered up, down, left, right. Each effect is drawn in the
                    // neighbouring cell and points back toward the defender.
                    if (adjacentFlags[0]) {
                        drawSkillEffect(gx, defenderGridX, defenderGridY - 24, 0, 1);
                    }
                    if (adjacentFlags[1]) {
                        drawSkillEffect(gx, defenderGridX, defenderGridY + 24, 0, -1);
                    }
                    if (adjacentFlags[2]) {
                        drawSkillEffect(gx, defenderGridX - 24, defenderGridY, 1, 0);
                    }
                    if (adjacentFlags[3]) {
                        drawSkillEffect(gx, defenderGridX + 24, defenderGridY, -1, 0);
                    }
                }
            }
        } else {
            // 绘制单位行动力条和兵力数值
            gx.setClip(0, 0, screenWidth, screenHeight);
            for (int idx = 0; idx < 5; idx++) {
                if (playerUnits[idx].ally && (!allDefeated || !playerUnits[idx].dead || counter <= 15 || (counter - 16) / 2 % 2 != 0)) {
                    gx.setColor(255, 255, 0);
                    // A full bar is 22 px at 20000 stamina, so 10000 stamina draws 11 px.
                    gx.fillRect(playerUnits[idx].gridX - offsetX + 1, playerUnits[idx].gridY - offsetY - 2, 22 * playerUnits[idx].energy / 20000, 2);
                    gx.setColor(0, 0, 255);
                    // The hp > 0 guard shows 0 for negative hp, because integer division truncates
                    // toward zero: -250 would otherwise show -1.
                    gx.drawString(formatNumber(playerUnits[idx].hp > 0 ? (playerUnits[idx].hp + 99) / 100 : 0) + "(" + String.valueOf(stats[11 + idx] - 5) + ")", playerUnits[idx].gridX - offsetX, playerUnits[idx].gridY - offsetY - 2 - lineHeight, Graphics.LEFT | Graphics.TOP);
                }
                if (enemyUnits[idx].ally && (!allDefeated || !enemyUnits[idx].dead || counter <= 15 || (counter - 16) / 2 % 2 != 0)) {
                    gx.setColor(255, 255, 0);
                    gx.fillRect(enemyUnits[idx].gridX - offsetX + 1, enemyUnits[idx].gridY - offsetY - 2, 22 * enemyUnits[idx].energy / 20000, 2);
                    gx.setColor(255, 0, 0);
                    gx.drawString(formatNumber(enemyUnits[idx].hp > 0 ? (enemyUnits[idx].hp + 99) / 100 : 0) + "(" + String.valueOf(enemyStats[7 + idx] - 5) + ")", enemyUnits[idx].gridX - offsetX, enemyUnits[idx].gridY - offsetY - 2 - lineHeight, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // 绘制目标光标或计谋菜单
        if (attackMode2 || attackPending) {
            int targetX;
            int targetY;
            if (attackMode2) {
                // Marks the cell one step ahead in the unit's facing. The +12 places the marker
                // half a cell into that cell.
                targetX = playerUnits[activeUnit].gridX + playerUnits[activeUnit].moveDx * 24 + 12;
                targetY = playerUnits[activeUnit].gridY + playerUnits[activeUnit].moveDy * 24 + 12;
            } else {
                targetX = cursorCol2 * 24 + 12;
                targetY = cursorRow2 * 24 + 12;
            }
            gx.setClip(targetX - offsetX, targetY - offsetY, 24, 22);
            gx.drawImage(frameImage, targetX - offsetX - 192, targetY - offsetY, Graphics.LEFT | Graphics.TOP);
        } else if (activeTrigger >= 0 && !attackMade) {
            String[] triggerLabels = {
                "落石(" + String.valueOf(stats[3]) + ")",
                "火烧(" + String.valueOf(stats[4]) + ")",
                "水淹(" + String.valueOf(stats[5]) + ")",
                "混乱(" + String.valueOf(stats[6]) + ")"
            };
            // The frame is sized like the six-entry pause menu even though four entries are
            // listed.
            drawDialogFrame(gx, 96, (lineHeight + 2) * 6 + 16, 4, activeTrigger, triggerLabels, false);
        }

        drawing = false;
    }

    /**
     * Draws the effect half a cell toward the given direction, cycling five 24 px frames on
     * counter % 5. Vertical effects use sheet x 816 and horizontal ones 696. The sign of the
     * direction picks the source row.
     */
    private void drawSkillEffect(Graphics gx, int actorGridX, int actorGridY, int actorMoveDx, int actorMoveDy) {
        gx.setClip(actorGridX + 12 * actorMoveDx - offsetX, actorGridY + 12 * actorMoveDy - offsetY, 24, 24);
        if (actorMoveDx == 0) {
            if (actorMoveDy > 0) {
                gx.drawImage(heroImage, actorGridX + 12 * actorMoveDx - offsetX - 816 - counter % 5 * 24, actorGridY + 12 * actorMoveDy - offsetY - 48, Graphics.LEFT | Graphics.TOP);
            } else {
                gx.drawImage(heroImage, actorGridX + 12 * actorMoveDx - offsetX - 816 - counter % 5 * 24, actorGridY + 12 * actorMoveDy - offsetY - 24, Graphics.LEFT | Graphics.TOP);
            }
        } else if (actorMoveDx > 0) {
            gx.drawImage(heroImage, actorGridX + 12 * actorMoveDx - offsetX - 696 - counter % 5 * 24, actorGridY + 12 * actorMoveDy - offsetY - 24, Graphics.LEFT | Graphics.TOP);
        } else {
            gx.drawImage(heroImage, actorGridX + 12 * actorMoveDx - offsetX - 696 - counter % 5 * 24, actorGridY + 12 * actorMoveDy - offsetY - 48, Graphics.LEFT | Graphics.TOP);
        }
    }

}
