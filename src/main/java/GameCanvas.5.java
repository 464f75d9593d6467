import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable,CommandListener
{
	public static int phase2=0;
	public static int screenWidth, screenHeight;
	public static boolean loading=false;
	public static boolean busy2=false;
	byte difficulty;
	byte phase;
	int frame2=0;
	int[][] terrainBonus = {{10,10,10,10},{20,15,15,30},{20,30,15,15},{30,20,15,15},{20,15,30,15}};
	int[] forwardWeights={10,7,3};
	int[] backWeights={10,7,3};
	int[] prices={50000,50000,75000,65000,75000,50000,65000,75000,75000,100000,500000};
	int[] upgradeCosts={10,20,20,20,20};
	public int frame;
	int enemyCursor;
	int cityCount;
	boolean subMenuOpen;
	int[] cityList;
	// terrain map, indexed by tile row * 16 + tile column
	int buffer[];
	boolean []flags;
	public boolean attacked;
	public boolean attackMode2;
	public boolean allDefeated;
	int counter;
	int animFrame;
	int offsetX;
	int offsetY;
	boolean hasSound;
	boolean hasSave;
	boolean isHit;
	boolean enemyDefeated;
	boolean cityView;
	boolean fieldView;
	int menuIndex;
	int gold;
	boolean charMode;
	Unit[] playerUnits, enemyUnits;
	Progression[] cities;
	Roamer[] generals;
	int battleResult=-1;
	int expGained=-1;
	int goldGained=-1;
	int activeUnit;
	// unit id + target id * 100 (targets above 15 are cities offset by 20)
	int battleId;
	int cityIndex;
	int chosenGeneral;
	int lastActor;
	int[] dy={2400,0,52,3252,6452,6416,6400,5600,5600,90};
	boolean drawing;
	int[] stats;
	int[] enemyStats;
	int battleOutcome;
	int[] armyStrength,armyMorale;
	boolean dirty;
	int selectedCity;
	Image background;
	Image [][]buildingImages;
	Image heroImage;
	Image cursorImage;
	boolean []adjacentFlags;
	int attackerIndex;
	Command backCommand;
	int choice;

	public void loadImage(int i, int j)
	{
		try
		{
			if(i>=7)
				background=Image.createImage("/bg.png");
			else
				buildingImages[i][j]=Image.createImage("/bd"+String.valueOf(i)+String.valueOf(j)+".png");			
		}
		catch(IOException e){}
	}
	private void updateCamera()
	{
		enemyDefeated=true;
		hasSave=true;
		for(int i=0;i<5;i++)
		{
			// Dead units are marked non-ally once, with dead cleared so the next pass skips them,
			// and their tile is flagged.
			if(playerUnits[i].dead)
			{
				playerUnits[i].ally=false;
				playerUnits[i].dead=false;
				// Units hold pixel coordinates on 24-pixel tiles, 16 tiles per row. gridY*2/3
				// equals (gridY/24)*16 for whole-tile rows, e.g. (48,72) gives 2+48 = 50.
				flags[playerUnits[i].gridX/24+playerUnits[i].gridY*2/3]=true;
			}
			if(enemyUnits[i].dead)
			{
				enemyUnits[i].ally=false;
				enemyUnits[i].dead=false;
				flags[enemyUnits[i].gridX/24+enemyUnits[i].gridY*2/3]=true;
			}
			if(playerUnits[i].ally)
				hasSave=false;
			if(enemyUnits[i].ally)
				enemyDefeated=false;
		}
		// Loss is tested before victory, so when both sides are wiped out in the same step the
		// battle counts as lost.
		if(hasSave)
			resolveTurn(false);
		else
		if(enemyDefeated)
			resolveTurn(true);
		else
		if(!playerUnits[activeUnit].ally)
		{
			// move on to the next living unit and center the view on it
			for(int i=0;i<5;i++)
			{
				activeUnit=(activeUnit+1)%5;
				if(playerUnits[activeUnit].ally)
				{
					// 384 is the map width in pixels (16 tiles of 24). The view starts half a
					// screen left of the unit, rounded down to whole tiles, and is clamped to the
					// map. Example: width 176, gridX 240 gives 240-72 = 168, and the clamp bound
					// is 208.
					offsetX = Math.max(0, Math.min(384 - screenWidth, playerUnits[activeUnit].gridX - (screenWidth / 48) * 24));
					offsetY = Math.max(0, Math.min(384 - screenHeight, playerUnits[activeUnit].gridY - (screenHeight / 48) * 24));
					return;
				}
			}
			return;
		}
	}
	public void resolveTurn(boolean playerWin)
	{
		busy2=true;cityView=false;
		// battleCode is unitId + targetId*100. A unitId above 15 is a city offset by 20, and a
		// targetId above 1000 is an encounter whose excess scales the experience reward.
		int unitId=battleId%100;
		int targetId=battleId/100;
		for(int i=0;i<5;i++)
		{
			if(playerUnits[i].ally)
				armyStrength[i]-=(playerUnits[i].hp+99)/100;
			if(enemyUnits[i].ally)
				armyMorale[i]-=(enemyUnits[i].hp+99)/100;
			if(armyStrength[i]<0)armyStrength[i]=0;
			if(armyMorale[i]<0)armyMorale[i]=0;
		}
		if(!playerWin)
		{
			battleOutcome=2;
			if(unitId>15)
			{
				gold=stats[8];
				unitId-=20;
				int index=0;
				for(int i=0;i<12;i++)
					if(cityList[i]==unitId)
					{
						index=i;break;
					}
				// Shifts the remaining entries left to keep the list packed and marks the freed
				// tail slot with -1.
				for(int i=index;i<11;i++)cityList[i]=cityList[i+1];
				cityList[11]=-1;
				cityCount--;
				for(int i=0;i<5;i++)
				{
					cities[unitId].pool[i]=cities[unitId].bonus[i];
					cities[unitId].bonus[i]=0;
					if(cities[unitId].slot>=0)
						generals[cities[unitId].slot].troops[i]=cities[unitId].pool[i]*2/3+1;
					if(enemyUnits[i].ally)
						generals[targetId].troops[i]=(enemyUnits[i].hp+99)/100;
					else
						generals[targetId].troops[i]=0;
				}
				cities[unitId].level=generals[targetId].faction;
				if(cities[unitId].slot<0)
				{
					while(index<15 && generals[index].deployed)index++;
					if(index<15)
					{
						generals[index].faction=cities[unitId].level;
						generals[index].setCity(unitId);
						for(int i=0;i<5;i++)
							generals[index].troops[i]=cities[unitId].pool[i];
						generals[index].reserve=false;
						cities[unitId].slot=index;
					}
				}
				else
				{
					generals[cities[unitId].slot].faction=generals[targetId].faction;
					generals[cities[unitId].slot].setCity(unitId);
					generals[cities[unitId].slot].reserve=false;
				}
				hasSound=true;
				// Set only when no city is left at level 0, the level a capture assigns.
				for(int i=0;i<12;i++)
					if(cities[i].level==0)
					{
						hasSound=false;
						break;
					}
				battleResult=battleId;
			}
			else
			{
				generals[unitId].soldiers=0;
				if(targetId<1000)
				{
					if(targetId<15)
					{
						for(int i=0;i<5;i++)
							if(enemyUnits[i].ally)
								generals[targetId].troops[i]=(enemyUnits[i].hp+99)/100;
							else
								generals[targetId].troops[i]=0;
					}
					else
					{
						targetId-=20;
						for(int i=0;i<5;i++)
							if(cities[targetId].slot<0)
							{
								if(enemyUnits[i].ally)
									cities[targetId].pool[i]=(enemyUnits[i].hp+99)/100;
								else
									cities[targetId].pool[i]=0;
							}
							else
							{
								if(enemyUnits[i].ally)
								{
									cities[targetId].pool[i]=(enemyUnits[i].hp+99)/200+1;
									generals[cities[targetId].slot].troops[i]=cities[targetId].pool[i];
								}
								else
								{
									cities[targetId].pool[i]=generals[cities[targetId].slot].troops[i]=0;
								}
							}
					}
					battleResult=battleId;
				}
				// A beaten general keeps 1 troop of each type and becomes inactive. If it was the
				// one being viewed, the view returns to the field.
				for(int i=0;i<5;i++)generals[unitId].troops[i]=1;
				generals[unitId].deployed=false;
				if(unitId==cityIndex)
				{
					fieldView=true;cityIndex=-1;
				}
			}
		}
		else
		{
			battleOutcome=1;
			if(unitId>15)
			{
				gold=stats[8];
				unitId-=20;
				for(int i=0;i<5;i++)
				{
					if(playerUnits[i].ally)
					{
						if(cities[unitId].slot>=0)
						{
							generals[cities[unitId].slot].troops[i]=(playerUnits[i].hp+99)/100;
							cities[unitId].pool[i]=0;
						}
						else
							cities[unitId].pool[i]=(playerUnits[i].hp+99)/100;
					}
					else
					{
						if(cities[unitId].slot>=0)
							generals[cities[unitId].slot].troops[i]=cities[unitId].pool[i]=0;
						else
							cities[unitId].pool[i]=0;
					}						
				}
				if(cities[unitId].slot>=0)
					generals[cities[unitId].slot].exp+=generals[targetId].troops[0]+(generals[targetId].troops[1]+generals[targetId].troops[2]+generals[targetId].troops[3]+generals[targetId].troops[4])*2;
				for(int i=0;i<5;i++)
				{					
					generals[targetId].troops[i]=cities[generals[targetId].faction].pool[i]/2;
					cities[generals[targetId].faction].pool[i]=generals[targetId].troops[i];
				}
				generals[targetId].setCity(generals[targetId].faction);
				generals[targetId].reserve=false;
			}
			else
			{
				// Rank stops at 11.
				generals[unitId].rank++;
				if(generals[unitId].rank>11)
					generals[unitId].rank=11;
				generals[unitId].soldiers=stats[8];
				for(int i=0;i<5;i++)
					if(playerUnits[i].ally)					
						generals[unitId].troops[i]=(playerUnits[i].hp+99)/100;
					else
						generals[unitId].troops[i]=0;
				if(targetId<=1000)
				{
					if(targetId>15)
					{
						targetId-=20;
						// Re-encodes the result with the city index, e.g. unit 3 taking city 5 at
						// level 2 gives 3 + 2200 + 50000 = 52203.
						if(cities[targetId].level>=0)
							battleId=unitId+(20+cities[targetId].level)*100+targetId*10000;
						else
							battleId=unitId+(24+difficulty)*100+targetId*10000;
						// Gold from a captured city is capped at 5000.
						if(cities[targetId].funds<5000)
							gold+=cities[targetId].funds;
						else
							gold+=5000;
						int counters=0;
						for(int i=0;i<5;i++)
						{
							counters+=cities[targetId].pool[i]*2;
							cities[targetId].pool[i]=0;
						}
						if(cities[targetId].slot>=0)
						{	
							for(int i=0;i<5;i++)
							{
								counters+=generals[cities[targetId].slot].troops[i]*2;								
								generals[cities[targetId].slot].troops[i]=random(10)+1;
							}
							generals[cities[targetId].slot].deployed=false;
							generals[cities[targetId].slot].faction=0;
						}
						generals[unitId].exp+=counters;
						cities[targetId].level=0;cities[targetId].slot=-1;
						cityList[cityCount]=targetId;cityCount++;
						isHit=true;
						// Set only when all 12 cities are at level 0. This drives the phase
						// advance below.
						for(int i=0;i<12;i++)
							if(cities[i].level!=0)
							{
								isHit=false;break;
							}
					}
					else
					{
						int counters=0;
						gold+=random(500);
						for(int i=0;i<5;i++)
							counters+=generals[targetId].troops[i]*2;
						// Every troop type is counted twice except type 0, which is counted once.
						// Troops 4,1,1,1,1 give 16-4 = 12.
						counters-=generals[targetId].troops[0];
						generals[unitId].exp+=counters;
						for(int i=0;i<5;i++)					
							generals[targetId].troops[i]=cities[generals[targetId].faction].pool[i]*2/3;
						generals[targetId].setCity(generals[targetId].faction);
						generals[targetId].reserve=false;
					}
				}
				else
				{
					expGained=(targetId-1000)*9;
					goldGained=random(700)+800;
					generals[unitId].exp+=expGained;
					gold+=goldGained;
					generals[unitId].soldiers+=goldGained;					
				}
				// random reward: a medal, a new rank, or nothing
				battleResult=random(1600-difficulty*400);
				if(battleResult<141 && battleResult>80)
				{
					if(battleResult>120)
					{
						// Medal codes are 15000 + unit*10 + medal, e.g. unit 3 earning medal 2
						// gives 15032.
						battleResult=15000+unitId*10+2;
						generals[unitId].maxLevel[2]++;
					}
					else
					if(battleResult>100)
					{
						battleResult=15000+unitId*10+1;
						generals[unitId].maxLevel[1]++;
					}						
					else
					{
						battleResult=15000+unitId*10;
						generals[unitId].maxLevel[0]++;
					}
				}
				else
				if(generals[unitId].recruits<3 && battleResult<81)
				{
					if(battleResult>78)
					{
						// Rank codes are 10100 + unit*100 + rank, e.g. unit 3 at rank 7 gives
						// 10407.
						battleResult=10110+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=10;
					}
					else
					if(battleResult>70)
					{
						battleResult=10109+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=9;
					}
					else
					if(battleResult>65)
					{
						battleResult=10108+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=8;
					}
					else
					if(battleResult>60)
					{
						battleResult=10107+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=7;
					}
					else
					if(battleResult>50)
					{
						battleResult=10106+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=6;
					}
					else
					if(battleResult>40)
					{
						battleResult=10105+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=5;
					}			
					else
					if(battleResult>36)
					{
						battleResult=10104+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=4;
					}
					else
					if(battleResult>28)
					{
						battleResult=10103+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=3;
					}			
					else
					if(battleResult>20)
					{
						battleResult=10102+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=2;
					}
					else
					if(battleResult>10)
					{
						battleResult=10101+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=1;						
					}
					else
					{
						battleResult=10100+unitId*100;
						generals[unitId].equipment[generals[unitId].recruits]=0;						
					}					
					generals[unitId].recruits++;
					generals[unitId].tallyPowers();
				}
				else
					battleResult=-1;
			}
			
			// Non-encounter results get 20000 added, and "nothing" (-1) is first raised to 0, so
			// it reports as 20000.
			if(targetId<30)
			{
				if(battleResult==-1) battleResult++;
				battleResult+=20000;
			}
		}
		if(isHit)
		{
			busy2=true;isHit=false;
			// loadGame replaces phase, so the new value is assigned after each load and written
			// back to all three slots.
			if(phase<2 && difficulty+1>phase && difficulty<2)
			{
				byte b=(byte)(difficulty+1);
				for(int i=0;i<3;i++)
				{
					loadGame(i);
					phase=b;
					saveSlot(i);
				}
			}
			releaseResources();
			frame2=0;
			phase2=5;
			busy2=false;
		}
		else			
			if(hasSound)
			{
				busy2=true;hasSound=false;
				releaseResources();
				frame2=0;
				phase2=6;
				busy2=false;
			}
			else
				loadScene(fieldView?1:0);
		busy2=false;
	}
	private void loadScene(int i)
	{
		loading=true;
		try
		{
			while(drawing)wait(10L);
		}
		catch(InterruptedException e){}
		menuIndex=0;
		// All image references are dropped before gc so the old scene's memory is free before the
		// next one loads.
		background=null;buildingImages=null;heroImage=null;cursorImage=null;
		System.gc();
		frame=0;
		try
		{
			if(i==1)
			{
				buildingImages=new Image[7][2];
				background=Image.createImage("/bg.png");
				for(int i1=0;i1<7;i1++)
					for(int i2=0;i2<2;i2++)
						buildingImages[i1][i2]=Image.createImage("/bd"+String.valueOf(i1)+String.valueOf(i2)+".png");
			}
			else
			if(i==0)
			{
				background=Image.createImage("/bg1.png");
				heroImage=Image.createImage("/hero.png");
			}
			else
			if(i==2)
			{
				background=Image.createImage("/battle.png");
				heroImage=Image.createImage("/skill.png");
				cursorImage=Image.createImage("/pi1.png");                        

			}
		}catch(IOException e){}
		if(i==1)
		{
			fieldView=true;cityView=false;
		}
		else
		if(i==2)				
			cityView=true;
		else
			fieldView=cityView=false;
				
		System.gc();
		loading=false;
	}
	public void attack(int primaryId,int targetId, boolean isPlayerAttacking)
	{		
		// Values 5..9 mark an enemy unit as the target and 0..4 a player unit.
		attackerIndex=targetId+(isPlayerAttacking?5:0);
		attackMode2=false;counter=0;attacked=true;
		
		if(isPlayerAttacking)
		{
			// Records the direction of the blow: the same column sets flag 0 or 1 by vertical
			// order, otherwise flag 2 or 3 by horizontal order.
			if(playerUnits[primaryId].gridX-enemyUnits[targetId].gridX==0)
			{
				if(playerUnits[primaryId].gridY>enemyUnits[targetId].gridY)
					adjacentFlags[1]=true;
				else
					adjacentFlags[0]=true;
			}
			else
			{
				if(playerUnits[primaryId].gridX>enemyUnits[targetId].gridX)
					adjacentFlags[3]=true;
				else
					adjacentFlags[2]=true;
			}
			int score1;
			int i3 = playerUnits[primaryId].moveDx * playerUnits[primaryId].team;

			// The sign of moveDx*team picks the attacker's weight: 10 forward, 7 still, 3 back.
			// The defender's table is read in reverse.
			if(i3>0) score1=forwardWeights[0];
				else
			if(i3==0) score1=forwardWeights[1];
				else
					score1=forwardWeights[2];

			i3 = playerUnits[primaryId].moveDx * enemyUnits[targetId].team;

			int score2;

			if(i3>0) score2=backWeights[2];
				else
			if(i3==0) score2=backWeights[1];
				else
					score2=backWeights[0];

			// The terrain code's last digit must be 0..3 and the unit type 0..4 to stay inside
			// terrainBonus.
			score1 *= terrainBonus[playerUnits[primaryId].type][buffer[playerUnits[primaryId].gridY * 2 / 3 + playerUnits[primaryId].gridX / 24] % 10 ] * playerUnits[primaryId].stamina;
			score2 *= terrainBonus[enemyUnits[targetId].type][buffer[enemyUnits[targetId].gridY * 2 / 3 + enemyUnits[targetId].gridX / 24] % 10] * enemyUnits[targetId].stamina;
			// Worked example: attacker hp 1000, score1 100, stats[0] 1 and stats[primaryId+11] 5
			// give 1500*500 = 750000; score2 30, enemyStats[0] 1 and enemyStats[primaryId+7] 5
			// give a divisor of 1720, so damage is 436 and the hit is 437. Only the left factor is
			// widened to long, so the divisor is computed in int. Both stat tables are indexed by
			// primaryId, even for the target.
			long damage = ((long)(playerUnits[primaryId].hp * 3 / 2) * ((score1+400*stats[0]) * stats[primaryId+11]/5) / ((score2+400*enemyStats[0])*4 * enemyStats[primaryId+7]/5)); 
			// The +1 makes every hit deal at least 1 damage.
			enemyUnits[targetId].hp -=  damage + 1L;
			// A normal attack costs 4500 stamina and a skill attack costs 9000.
			playerUnits[primaryId].energy -= 4500;	
		}
		else
		{
			if(enemyUnits[primaryId].gridX-playerUnits[targetId].gridX==0)
				{
					if(enemyUnits[primaryId].gridY>playerUnits[targetId].gridY)
						adjacentFlags[1]=true;
					else
						adjacentFlags[0]=true;
				}
				else
				{
					if(enemyUnits[primaryId].gridX>playerUnits[targetId].gridX)
						adjacentFlags[3]=true;
					else
						adjacentFlags[2]=true;
				}
			int score1;
			int i3 = enemyUnits[primaryId].moveDx * enemyUnits[primaryId].team;
			if(i3>0)
				score1=forwardWeights[0];
			else
			if(i3==0)
				score1=forwardWeights[1];
			else
				score1=forwardWeights[2];

			i3 = enemyUnits[primaryId].moveDx * playerUnits[targetId].team;

			int score2;
			if(i3>0)
				score2=backWeights[2];
			else
			if(i3==0)
				score2=backWeights[1];
			else
				score2=backWeights[0];
			score1 *= terrainBonus[enemyUnits[primaryId].type][buffer[enemyUnits[primaryId].gridY * 2 / 3 + enemyUnits[primaryId].gridX / 24] % 10 ] * enemyUnits[primaryId].stamina;
			score2 *= terrainBonus[playerUnits[targetId].type][buffer[playerUnits[targetId].gridY * 2 / 3 + playerUnits[targetId].gridX / 24] % 10]  * playerUnits[targetId].stamina;
			long damage = ((long)(enemyUnits[primaryId].hp*3/2)  *  ((score1+400*enemyStats[0])*enemyStats[primaryId+7]/5))  /  ((score2+400*stats[0])*4*stats[primaryId+11]/5);			
			playerUnits[targetId].hp -= damage + 1L;
			enemyUnits[primaryId].energy -= 4500;
			enemyUnits[primaryId].attacked = true;			
		}
	}
	public void skillAttack(int primaryId,int targetId, boolean isPlayerAttacking)
	{
		attackMode2=false;counter=0;attacked=true;
		int score1,score2;
		if(isPlayerAttacking)
		{
			int i3 = playerUnits[primaryId].moveDx * playerUnits[primaryId].team;
			if(i3>0)
				score1=forwardWeights[0];
			else
			if(i3==0)
				score1=forwardWeights[1];
			else
				score1=forwardWeights[2];
			i3 = playerUnits[primaryId].moveDx * enemyUnits[targetId].team;
			if(i3>0)
				score2=backWeights[2];
			else
			if(i3==0)
				score2=backWeights[1];
			else
				score2=backWeights[0];
			score1 *= terrainBonus[playerUnits[primaryId].type][buffer[playerUnits[primaryId].gridY * 2 / 3 + playerUnits[primaryId].gridX / 24] % 10] * playerUnits[primaryId].stamina;
			score2 *= terrainBonus[enemyUnits[targetId].type][buffer[enemyUnits[targetId].gridY * 2 / 3 + enemyUnits[targetId].gridX / 24] % 10]  * enemyUnits[targetId].stamina;
			// A skill hit uses the full hp instead of hp*3/2.
			long damage = ((long)playerUnits[primaryId].hp  *  ((score1+400*stats[0])*stats[primaryId+11]/5))  /  ((score2+400*enemyStats[0])*4*enemyStats[primaryId+7]/5);
			enemyUnits[targetId].hp -= damage + 1L;
			if(primaryId!=2)
			{
				// nearby allies join in
				for(int i4=0;i4<5;i4++)
					if(i4!=primaryId && i4!=2 && playerUnits[i4].ally)
					{
						// Allies within one tile (Manhattan distance 24 px) follow up with normal
						// attacks. Unit 2 never joins and never triggers this.
						if(Math.abs(playerUnits[i4].gridX-enemyUnits[targetId].gridX)+Math.abs(playerUnits[i4].gridY-enemyUnits[targetId].gridY)<=24)
							attack(i4,targetId, true);
					}
			}
			else					
			{
				if(Math.abs(playerUnits[primaryId].moveDy)<=1 && playerUnits[primaryId].moveDx>0)
					animFrame=3;
				else
				if(Math.abs(playerUnits[primaryId].moveDy)<=1 && playerUnits[primaryId].moveDx<0)
					animFrame=0;
				else
				if(Math.abs(playerUnits[primaryId].moveDx)<=1 && playerUnits[primaryId].moveDy<0)
					animFrame=1;
				else
					animFrame=2;
			}
			// counterattack by the surviving target
			if(enemyUnits[targetId].hp>0 && targetId!=2 && primaryId!=2)
			{
				// The counter divides by 6 instead of 4, so it is weaker than the hit it answers.
				damage = ((long)enemyUnits[targetId].hp  *  ((score2+400*enemyStats[0])*enemyStats[primaryId+7]/5))  /  ((score1+400*stats[0])*6*stats[primaryId+11]/5);
				playerUnits[primaryId].hp -= damage + 1L;
			}
			playerUnits[primaryId].energy -= 9000;
		}
		else
		{
			int i3 = enemyUnits[primaryId].moveDx * enemyUnits[primaryId].team;
			if(i3>0)
				score1=forwardWeights[0];
			else
			if(i3==0)
				score1=forwardWeights[1];
			else
				score1=forwardWeights[2];
			i3 = enemyUnits[primaryId].moveDx * playerUnits[targetId].team;
			if(i3>0)
				score2=backWeights[2];
			else
			if(i3==0)
				score2=backWeights[1];
			else
				score2=backWeights[0];
			score1 *= terrainBonus[enemyUnits[primaryId].type][buffer[enemyUnits[primaryId].gridY * 2 / 3 + enemyUnits[primaryId].gridX / 24] % 10] * enemyUnits[primaryId].stamina;
			score2 *= terrainBonus[playerUnits[targetId].type][buffer[playerUnits[targetId].gridY * 2 / 3 + playerUnits[targetId].gridX / 24] % 10] * playerUnits[targetId].stamina;
			long damage = ((long)enemyUnits[primaryId].hp  *  ((score1+400*enemyStats[0])*enemyStats[primaryId+7]/5))  /  ((score2+400*stats[0])*4*stats[primaryId+11]/5);
			playerUnits[targetId].hp -= damage + 1L;
			if(primaryId!=2)
			{
				// nearby allies join in
				for(int i4=0;i4<5;i4++)
					if(i4!=primaryId && i4!=2 && enemyUnits[i4].ally)
					{
						if(Math.abs(enemyUnits[i4].gridX-playerUnits[targetId].gridX)+Math.abs(enemyUnits[i4].gridY-playerUnits[targetId].gridY)<=24)
							attack(i4,targetId, false);
					}
			}
			else
			{
				if(Math.abs(enemyUnits[primaryId].moveDy)<=1 && enemyUnits[primaryId].moveDx>0)
					animFrame=3;
				else
				if(Math.abs(enemyUnits[primaryId].moveDy)<=1 && enemyUnits[primaryId].moveDx<0)
					animFrame=0;
				else
				if(Math.abs(enemyUnits[primaryId].moveDx)<=1 && enemyUnits[primaryId].moveDy<0)
					animFrame=1;
				else
					animFrame=2;
			}
			// counterattack by the surviving target
			if(playerUnits[targetId].hp>0 && targetId!=2  && primaryId!=2)
			{				
				damage = ((long)playerUnits[targetId].hp  *  ((score2+400*stats[0])*stats[primaryId+11]/5))  /  ((score1+400*enemyStats[0])*6*enemyStats[primaryId+7]/5);
				enemyUnits[primaryId].hp -= damage + 1L;
			}
			enemyUnits[primaryId].energy -= 9000;
		}
		// Deaths are checked only after the hit, the follow-ups and the counter are all applied.
		if(enemyUnits[isPlayerAttacking?targetId:primaryId].hp<=0)
		{
			enemyUnits[isPlayerAttacking?targetId:primaryId].dead=true;allDefeated=true;
		}
		if(playerUnits[isPlayerAttacking?primaryId:targetId].hp<=0)
		{
			allDefeated = true;playerUnits[isPlayerAttacking?primaryId:targetId].dead = true;
		}
	}
}
