import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	public static GameMidlet midlet;

	public static int phase2 = 0;

	public static int screenWidth;

	public static int screenHeight;

	public static boolean busy2 = false;

	Command backCommand;

	int choice;

	int[] soldierCounts = new int[]{10, 15, 2, 5};

	int[] terrainFactorsB = new int[]{8, 8, 20, 6};

	int[] terrainFactorsC = new int[]{10, 4, 6, 20};

	int[] prices = new int[]{50000, 50000, 75000, 65000, 75000, 50000, 65000, 75000, 75000, 100000, 500000};

	int cursorIndex;

	boolean subMenuOpen;

	int[] buffer;

	public boolean attackMade;

	public boolean attackPending;

	public boolean attackMode2;

	public boolean allDefeated;

	int counter;

	boolean menuOpen;

	boolean hasItem;

	boolean confirmMode;

	int cursorCol2;

	int cursorRow2;

	int offsetX;

	int offsetY;

	boolean actionActive;

	int actionType;

	int menuIndex;

	boolean charMode;

	boolean confirmYes;

	Unit[] playerUnits;

	Unit[] enemyUnits;

	int activeUnit;

	int lastActor;

	int cameraX;

	int cameraY;

	int[] dy = new int[]{2400, 0, 52, 3252, 6452, 6416, 6400, 5600, 5600, 90};

	int[] stats;

	int[] enemyStats;

	int marchTimer;

	int activeTrigger;

	boolean dirty;

	int selectedCity;

	String message;

	/**
	 * Runs one confirm step of the battle. The checks go from the most modal state to the least
	 * (item, facing confirm, menu, pending stratagem, stratagem choice, direction choice, plain
	 * attack), so reordering them changes which state a keypress acts on.
	 */
	private void updateBattle() {
		if (this.hasItem) {
			this.hasItem = false;
			return;
		}
		if (this.confirmMode) {
			this.menuIndex = 0;
			if (this.confirmYes) {
				this.playerUnits[this.activeUnit].team = 1;
			} else {
				this.playerUnits[this.activeUnit].team = -1;
			}
			// Confirming a facing change always costs 8000 stamina, even when the facing stays the
			// same.
			this.playerUnits[this.activeUnit].energy -= 8000;
			this.confirmMode = false;
			this.menuOpen = false;
			return;
		}
		if (this.menuOpen) {
			if (this.menuIndex == 0) {
				this.menuOpen = false;
				return;
			}
			if (this.menuIndex == 1) {
				this.hasItem = true;
				return;
			}
			if (this.menuIndex == 2) {
				this.confirmMode = true;
				// The yes/no choice starts on the unit's current team value, so confirming without
				// toggling keeps it.
				this.confirmYes = (this.playerUnits[this.activeUnit].team == 1);
				return;
			}
			if (this.menuIndex == 3) {
				// A help form is built only while no other form is held by the midlet; otherwise
				// the press does nothing.
				if (midlet.form == null) {
					midlet.exitCommand = new Command("返回", 2, 0);
					midlet.form = new Form("帮助");
					midlet.form.append("战斗过程中，每个兵种为一支队伍，每支队伍在不同地形，对不同方向上的敌人的攻击和防御能力不同，同时英雄的武力值也影响部队的进攻防守能力，可以在主选单中选择变换方向和查看当前控制队伍的属性；攻击和移动需要耗费行动力，不同地形耗费行动力不同，行动力的耗费还与士气值有关，行动力的恢复速度受英雄的统御力影响；当英雄的计谋值恢复到500时，可以使用计谋，计谋的威力与英雄的各项能力值和计谋等级有关。\n");
					midlet.form.append("战场上，各部队上方的黄色长条代表该部队的行动力，黄条上方的数字代表该部队的兵力，数字后的括号内的数字代表该部队的攻击防御力等级（通过研究升级得来的等级）");
					midlet.form.append("上导向键和“2”键：控制当前队伍上移，上控制键；\n");
					midlet.form.append("下导向键和“8”键：控制当前队伍下移，下控制键；\n");
					midlet.form.append("左导向键和“4”键：控制当前队伍左移，左控制键；\n");
					midlet.form.append("右导向键和“6”键：控制当前队伍右移，右控制键；\n");
					midlet.form.append("右软键：确认功能键，调出主菜单功能键！\n");
					midlet.form.append("左软键：返回功能键，非菜单操作且非选择敌人界面时，为计谋使用键；\n");
					midlet.form.append("“5”键和确认键：确认键，选定攻击方位后，为普通攻击键；\n");
					midlet.form.append("“7”键：切换当前控制队伍键；\n");
					midlet.form.append("“9”键：取消当前攻击方位键，取消后，再按普通攻击键则需重新选择攻击方位；\n");
					midlet.form.append("\n客服Email：\nhelp@support.example\n客户电话：\n000-00000000\n");

					midlet.form.addCommand(midlet.exitCommand);
					midlet.form.setCommandListener(midlet);
					GameMidlet.show(midlet.form);
				}
				return;
			}
			if (this.menuIndex == 4) {
				if (midlet.form == null) {
					midlet.exitCommand = new Command("返回", 2, 0);
					midlet.form = new Form("计谋说明");
					midlet.form.append("游戏中按右软键可以使用英雄已经达到10级以上的计谋，计谋值的恢复速度与英雄智力值有关；\n");
					midlet.form.append("落石，范围1×1格，丘陵中威力加强，为攻击力最强的计谋，受英雄武力值影响；\n");
					midlet.form.append("火计，范围3×3格，树林中威力加强，水上威力减弱，受英雄智力值影响；\n");
					midlet.form.append("水计，范围3×3格，水上威力加强，单体杀伤力与火计相当，受英雄智力值影响；\n");
					midlet.form.append("混乱，范围1×1格，可以大幅度降低敌人的士气，从而降低其攻防能力和移动力，受英雄统御力值影响；\n");
					midlet.form.addCommand(midlet.exitCommand);
					midlet.form.setCommandListener(midlet);
					GameMidlet.show(midlet.form);
				}
				return;
			}
			if (this.menuIndex == 5) {
				// This takes two presses. The first arms charMode with yes selected. The second
				// either restarts the battle or cancels and clears the pending action.
				if (this.charMode && this.confirmYes) {
					busy2 = true;
					releaseResources();
					this.actionActive = false;
					resetGame();
					phase2 = 1;
					busy2 = false;
					return;
				}
				if (this.charMode && !this.confirmYes) {
					this.actionActive = false;
					this.actionType = 0;
					this.charMode = false;
					return;
				}
				this.charMode = true;
				this.confirmYes = true;
				return;
			}
			return;
		}

		if (this.attackPending) {
			this.marchTimer = -1;
			this.stats[9] = 0;
			this.lastActor = this.activeTrigger;
			this.attackPending = false;
			this.counter = 0;
			this.attackMade = true;
			// Gold cost is the stratagem level times 10, so level 12 costs 120. This is the same
			// amount checked before arming.
			this.stats[8] -= this.stats[this.activeTrigger + 3] * 10;
			// stratagem kind: 1 falling rocks, 2 fire, 3 water, 4 confusion
			int stratagem = this.activeTrigger + 1;
			this.activeTrigger = -1;
			for (int j = 0; j < 5; j++) {
				// the first enemy unit takes full effect, the others half
				int italics;
				if (j == 0) {
					italics = 1;
				} else {
					italics = 2;
				}
				if (stratagem == 2) {
					// Integer division by 24 keeps the 3×3 area: offsets of up to 47 pixels each
					// way count.
					if (this.enemyUnits[j].ally && Math.abs(this.enemyUnits[j].gridX - this.cursorCol2 * 24) / 24 < 2 &&
							Math.abs(this.enemyUnits[j].gridY - this.cursorRow2 * 24) / 24 < 2) {
						// The tile index is row * 16 + column, with gridX and gridY in 24-pixel
						// units. For example, x 48 and y 72 give 72 * 2 / 3 + 2 = 50. The tile
						// value modulo 10 must stay below 4 to index the factor tables. A zero
						// enemyStats[1] would throw.
						this.enemyUnits[j].hp -= this.stats[4] * 1000 * this.stats[1] * this.soldierCounts[this.buffer[this.enemyUnits[j].gridY * 2 / 3 + this.enemyUnits[j].gridX / 24] % 10] / 10 / (italics * this.enemyStats[1]);
						this.enemyUnits[j].stamina -= 10 / italics;
						// Cooldown never drops below 1. Hitting that floor also wipes any positive
						// stamina.
						if (this.enemyUnits[j].stamina < 1) {
							this.enemyUnits[j].stamina = 1;
							if (this.enemyUnits[j].energy > 0)
								this.enemyUnits[j].energy = 0;
						}
					    if (this.enemyUnits[j].hp <= 0) {
				    		// This flag is set as soon as any single unit reaches zero hp.
				    		this.allDefeated = true;
				    		this.enemyUnits[j].dead = true;
						}
					}
				} else if (stratagem == 1) {
					if (this.enemyUnits[j].ally && this.enemyUnits[j].gridX == this.cursorCol2 * 24 && this.enemyUnits[j].gridY == this.cursorRow2 * 24) {
						this.enemyUnits[j].hp -= this.stats[3] * 2500 * this.stats[0] * this.terrainFactorsC[this.buffer[this.enemyUnits[j].gridY * 2 / 3 + this.enemyUnits[j].gridX / 24] % 10] / 10 / (italics * this.enemyStats[1]);
						this.enemyUnits[j].stamina -= 10 / italics;
						if (this.enemyUnits[j].stamina < 1) {
							this.enemyUnits[j].stamina = 1;
							if (this.enemyUnits[j].energy > 0)
								this.enemyUnits[j].energy = 0;
						}
					    if (this.enemyUnits[j].hp <= 0) {
				    		this.allDefeated = true;
				    		this.enemyUnits[j].dead = true;
						}
						// Falling rocks and confusion hit only the one unit on the cursor tile.
						break;
					}
				} else if (stratagem == 4) {
					if (this.enemyUnits[j].ally && this.enemyUnits[j].gridX == this.cursorCol2 * 24 && this.enemyUnits[j].gridY == this.cursorRow2 * 24) {
						this.enemyUnits[j].stamina -= this.stats[6] * 100 / (italics * this.enemyStats[1]);
						this.enemyUnits[j].energy -= this.stats[6] * this.stats[2] / italics;
						if (this.enemyUnits[j].stamina < 1) {
							this.enemyUnits[j].stamina = 1;
							if (this.enemyUnits[j].energy > 0) {
								this.enemyUnits[j].energy = 0;
								break;
							}
						}
						break;
					}
				} else if (stratagem == 3) {
					if (this.enemyUnits[j].ally && Math.abs(this.enemyUnits[j].gridX - this.cursorCol2 * 24) / 24 < 2 && Math.abs(this.enemyUnits[j].gridY - this.cursorRow2 * 24) / 24 < 2) {
						this.enemyUnits[j].hp -= this.stats[5] * 1000 * this.stats[1] * this.terrainFactorsB[this.buffer[this.enemyUnits[j].gridY * 2 / 3 + this.enemyUnits[j].gridX / 24] % 10] / 10 / (italics * this.enemyStats[1]);
						this.enemyUnits[j].stamina -= 10 / italics;
						if (this.enemyUnits[j].stamina < 1) {
							this.enemyUnits[j].stamina = 1;
							if (this.enemyUnits[j].energy > 0)
								this.enemyUnits[j].energy = 0;
						}
					    if (this.enemyUnits[j].hp <= 0) {
				    		this.allDefeated = true;
				    		this.enemyUnits[j].dead = true;
						}
					}
				}
			}
			return;
		}

		if (this.activeTrigger >= 0) {
			if (this.stats[this.activeTrigger + 3] < 10) {
				this.message = "10级以上方可使用";
				return;
			}
			if (this.stats[8] >= this.stats[this.activeTrigger + 3] * 10) {
				this.attackPending = true;
				// The scan visits indices 2, 3, 4, 0, 1 and puts the cursor on the first live
				// enemy in that order.
				for (int j = 2; j < 7; j++) {
					if (this.enemyUnits[j % 5].ally) {
						this.cursorCol2 = this.enemyUnits[j % 5].gridX / 24;
						this.cursorRow2 = this.enemyUnits[j % 5].gridY / 24;
						// This centers the cursor on the 384-pixel map, clamped to 0..384 -
						// screenWidth. With a 176-pixel screen and column 10, the result is 240 -
						// 72 = 168. Screens wider than 384 pin the offset at 0.
						this.offsetX = Math.max(0, Math.min(this.cursorCol2 * 24 - screenWidth / 48 * 24, 384 - screenWidth));
						this.offsetY = Math.max(0, Math.min(this.cursorRow2 * 24 - screenHeight / 48 * 24, 384 - screenHeight));
						break;
					}
				}
				return;
			}
			this.message = "携带黄金不足";
			return;
		}
		if (this.attackMode2) {
			// A zero direction means no attack side has been chosen.
			boolean bool = ((this.playerUnits[this.activeUnit]).moveDx != 0 || (this.playerUnits[this.activeUnit]).moveDy != 0);
			if (!bool) {
				this.message = "不能攻击自己";
				return;
			}
			if (this.playerUnits[this.activeUnit].energy < 0) {
				this.message = "行动力不足";
				return;
			}
			boolean bool2 = false;
			for (int k = 0; k < 5; k++) {
				// The target tile is the unit's position plus one 24-pixel step in its direction.
				if (this.enemyUnits[k].ally && this.enemyUnits[k].gridX == this.playerUnits[this.activeUnit].moveDx * 24 + this.playerUnits[this.activeUnit].gridX && this.enemyUnits[k].gridY == this.playerUnits[this.activeUnit].moveDy * 24 + this.playerUnits[this.activeUnit].gridY) {
					bool2 = true;
					skillAttack(this.activeUnit, k, true);
					break;
				}
			}
			if (!bool2) {
				this.message = "此处无敌人";
				return;
			}
			return;
		}
		boolean bool1 = ((this.playerUnits[this.activeUnit]).moveDx != 0 || (this.playerUnits[this.activeUnit]).moveDy != 0);
		// Stamina is checked before direction, so a tired unit never enters direction selection.
		if (this.playerUnits[this.activeUnit].energy < 0) {
			this.message = "行动力不足";
			return;
		}
		if (!bool1) {
			this.attackMode2 = true;
			return;
		}
		boolean bool3 = false;
		for (int j = 0; j < 5; j++) {
			if (this.enemyUnits[j].ally && this.enemyUnits[j].gridX == this.playerUnits[this.activeUnit].moveDx * 24 + this.playerUnits[this.activeUnit].gridX && this.enemyUnits[j].gridY == this.playerUnits[this.activeUnit].moveDy * 24 + this.playerUnits[this.activeUnit].gridY) {
				bool3 = true;
				skillAttack(this.activeUnit, j, true);
				break;
			}
		}
		// If no enemy is on the faced tile, this falls back to choosing a direction.
		if (!bool3)
			this.attackMode2 = true;
	}
}
