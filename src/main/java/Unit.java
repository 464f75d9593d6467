/**
 * Models one battle unit for either side, with hp, energy, morale, stratagem charge and a pixel
 * position on a grid of 24-pixel cells. setup places the unit on a free tile near its packed start
 * position and marks that tile in the shared game.freeTiles grid. regen refills stats each tick.
 * think drives an enemy: it strikes a player unit in range, or steps toward one through
 * moveOrAttack, then may cast a stratagem. Before acting, strikes and stratagems set actingEnemy
 * and the camera offsets on the shared GameCanvas.
 */
public class Unit
{
	//this class defined a battle unit.
	boolean inPlay;
	boolean dead;
	int hp;
	int type;
	int energy;
	/**
	 * Capped at 200; think only casts a stratagem at a full 200.
	 */
	int stratagemCharge;
	int posX;
	int posY;
	int startSlot;
	int facing;
	/**
	 * Direction in cells from this unit to its current target, set before each strike.
	 */
	int aimDx;
	int aimDy;
	int morale;
	boolean enemy;
	boolean moved;
	GameCanvas game;
	boolean attacked;
	public String[] unitNames={"新兵","步兵","弓兵","骑兵","水兵"};
	public String[] favoredTerrainNames={"无","山地","树林","平原","湖泊"};
	/**
	 * Packed as x*1000+y in pixels, indexed by startSlot, e.g. 120120 is x 120, y 120.
	 */
	private static int[] startPositions={120120,96144,96192,120216,96240,240120,264168,240192,264216,264240};
	public Unit(GameCanvas gameObj,int startHp,int index,boolean inPlay,int facing)
	{
		game=gameObj;
		this.inPlay=inPlay;
		hp=startHp;
		startSlot=index;
		type=index%5;//determine what type of unit the current one will be.
		//kinds 0-4 are allied units,kinds 5-9 are enemy units,
		//but the same ranking type actually have 5 and 0,6 and 1,etc.
		//types 0-4 are: 0 for rookie,1 for infantry,2 for archer,3 for cavalry,4 for marine.
		enemy=index>=5;
		// Starts with full energy and full stratagem charge; setup later resets charge to 100.
		energy=20000;
		stratagemCharge=200;
		aimDx=aimDy=0; 
		morale=100;
		dead=false;
		this.facing=facing;
	}
	public void regen()
	{
		// Energy refills while below full and morale is at least 10; otherwise morale refills.
		// Enemies regenerate with twice their stat. Morale gain rounds down: a player stat of 4
		// gives 8*4/40 = 0.
		if(energy!=20000&&morale>=10)
		{
			energy=energy+15*(enemy?(game.enemyStats[2]*2):game.playerStats[2])>20000?20000:energy+15*(enemy?(game.enemyStats[2]*2):game.playerStats[2]);
		}
		else
		{
			morale=morale+8*(enemy?(game.enemyStats[2]*2):game.playerStats[2])/40>100?100:morale+8*(enemy?(game.enemyStats[2]*2):game.playerStats[2])/40;
		}
		// Charge grows by 6 per call up to 200, so refilling from 100 takes 17 calls (100+17*6 =
		// 202, capped).
		stratagemCharge=stratagemCharge+6>200?200:stratagemCharge+6;
	}
	public void setup()
	{
		posX=startPositions[startSlot]/1000;
		posY=startPositions[startSlot]%1000;
		//cells are 24 pixels square and the map is 16 cells wide
		int i=game.random(4);
		int j=game.random(7)-3;
		if(startSlot<5)
		{
			// A tile index is column plus row*16, and posY*2/3 equals posY/24*16 when posY is a
			// multiple of 24; posY 144 gives 96, row 6. Allied units shift left by i cells and
			// enemies shift right, while j moves up to three rows either way. The loop draws new
			// offsets until it finds a free tile, so it does not end if no candidate is free.
			for(;!game.freeTiles[posX/24-i+(posY)*2/3+j*(16)];i=game.random(4),j=game.random(7)-3){}
		}
		else
		{
			for(;!game.freeTiles[posX/24+i+(posY)*2/3+j*(16)];i=game.random(4),j=game.random(7)-3){}
		}
		if(startSlot<5)
		{
			posX-=i*24;
		}
		else
		{
			posX+=i*24;
		}
		posY+=j*24;
		morale=100;
		energy=20000;
		stratagemCharge=100;
		dead=false;
		moved=false;
		attacked=false;
		// Marks the chosen tile as taken, so a later unit's setup picks a different one.
		game.freeTiles[posX/24+(posY)*2/3]=false;
	}
	public void think()
	{
		// Player unit 2 is checked first. A non-archer strikes at a Manhattan distance below 2
		// cells and an archer below 4.
		int dx=(game.playerUnits[2].posX-posX)/24;
		int dy=(game.playerUnits[2].posY-posY)/24;
		int absX=Math.abs(dx);
		int absY=Math.abs(dy);
		if(energy>=0)
		{
			if(type!=2&&game.playerUnits[2].inPlay&&absX+absY<2)
			{
				aimDx=dx;
				aimDy=dy;
				strike(2);
			}
			else if((type==2&&game.playerUnits[2].inPlay&&absX+absY<4))
			{
				aimDx=dx;
				aimDy=dy;
				strike(2);
			}
			else
			{
				// n%5 over 3..7 checks player units 3, 4, 0, 1, 2 in turn and stops at the first
				// one in range. attacked is cleared only in setup.
				for(int n=3;n<8;n++)
				{
					if(type!=2&&game.playerUnits[n%5].inPlay)
					{
						int tx=(game.playerUnits[n%5].posX-posX)/24;
						int ty=(game.playerUnits[n%5].posY-posY)/24;
						if(Math.abs(tx)+Math.abs(ty)<2)
						{
							aimDx=tx;
							aimDy=ty;
							strike(n%5);
							attacked=true;
							break;
						}
					}
					else if(type==2&&game.playerUnits[n%5].inPlay)
					{
						int tx=(game.playerUnits[n%5].posX-posX)/24;
						int ty=(game.playerUnits[n%5].posY-posY)/24;
						int ax=Math.abs(tx);
						int ay=Math.abs(ty);
						if(game.playerUnits[n%5].inPlay&&ax+ay<4)
						{
							aimDx=tx;
							aimDy=ty;
							strike(n%5);
							attacked=true;
							break;
						}
					}
				}
				if(!attacked)
				{
					// The first in-play unit in the order 2, 3, 4, 0, 1 is chased if it lies
					// inside a window that grows with difficulty: at difficulty 1, each axis must
					// be under 7 cells and the sum under 10.
					for(int n=2;n<7;n++)
					{
						if(!game.playerUnits[n%5].inPlay){}
						else
						{
							int tx=(game.playerUnits[n%5].posX-posX)/24;
							int ty=(game.playerUnits[n%5].posY-posY)/24;
							int ax=Math.abs(tx);
							int ay=Math.abs(ty);
							if((ax<5+game.difficulty*2&&ay<5+game.difficulty*2)&&(ax+ay<6+game.difficulty*4))
							{
								moveOrAttack(ax,ay,tx,ty,n%5);
								break;
							}
						}
					}
					// With nothing in the window, the unit still advances when energy is full, or
					// when energy is at least 10000 and game.random(400) falls below
					// difficulty*100.
					if(!moved&&(energy>=20000||energy>=10000&&game.random(400)<game.difficulty*100))
					{
						for(int n=2;n<7;n++)
						{
							if(!game.playerUnits[n%5].inPlay){}
							else
							{
								int tx=(game.playerUnits[n%5].posX-posX)/24;
								int ty=(game.playerUnits[n%5].posY-posY)/24;
								moveOrAttack(Math.abs(tx),Math.abs(ty),tx,ty,n%5);
								break;
							}
						}
					}
				}
			}
		}
		// A stratagem needs a non-rookie type, a full stratagemCharge of 200 and enemy stats 3 to 6
		// all positive; failing the roll drops stratagemCharge to 100.
		if((type==0)||(stratagemCharge<200))
		{
		}
		else if(game.random(100)<=(2+game.difficulty)*20&&game.enemyStats[3]>0&&game.enemyStats[4]>0&&game.enemyStats[5]>0&&game.enemyStats[6]>0)
		{
			for(int n=1;n<6;n++)if(game.playerUnits[n%5].inPlay)
			{
				castStratagem(n%5);
				break;
			}
		}
		else
		{
			stratagemCharge=100;
		}
	}
	private void moveOrAttack(int absX,int absY,int dx,int dy,int target)
	{
		// dy/absY and dx/absX reduce a distance to a single step of -1 or 1. A vertical step is
		// tried first when the vertical distance is at least the horizontal one, and a row step is
		// 16 in the tile index.
		if(absY>=absX&&game.freeTiles[posX/24+(posY)*2/3+(dy/absY*16)])
		{
			game.freeTiles[posX/24+(posY)*2/3]=true;
			posY=posY+dy/absY*24;
			game.freeTiles[posX/24+(posY)*2/3]=false;
			// Energy cost comes from the destination cell's terrain, 100 per moveCost point.
			energy=energy-game.moveCost[type][game.battleTerrain[(posY)*2/3+posX/24]%10]*100;
		}
		else if(absX!=0&&game.freeTiles[posX/24+(posY)*2/3+dx/absX])
		{
			game.freeTiles[posX/24+(posY)*2/3]=true;
			posX=posX+dx/absX*24;
			game.freeTiles[posX/24+(posY)*2/3]=false;
			energy=energy-game.moveCost[type][game.battleTerrain[(posY)*2/3+posX/24]%10]*100;
		}
		else if(absY==0&&!game.freeTiles[posX/24+(posY)*2/3+dx/absX])
		{
			for(int n=0;n<5;n++)
			{
				if(game.playerUnits[n].posX==posX+dx/absX*24&&game.playerUnits[n].posY==posY)
				{
					aimDx=dx/absX;
					aimDy=0;
					strike(n);
					break;
				}
				if(game.enemyUnits[n].posX==posX+dx/absX*24&&game.enemyUnits[n].posY==posY)
				{
					if(game.freeTiles[posX/24+(posY)*2/3+(posY==0?1:-1)*16])
					{
						game.freeTiles[posX/24+(posY)*2/3]=true;
						posY=posY+(posY==0?1:-1)*24;
						game.freeTiles[posX/24+(posY)*2/3]=false;
						energy=energy-game.moveCost[type][game.battleTerrain[(posY)*2/3+posX/24]%10]*100;
					}
					break;
				}
			}
		}
		else if(absX==0&&!game.freeTiles[posX/24+(posY)*2/3+dy/absY*16])
		{
			for(int n=0;n<5;n++)
			{
				if(game.playerUnits[n].posX==posX&&game.playerUnits[n].posY==posY+dy/absY*24)
				{
					aimDx=0;
					aimDy=dy/absY;
					strike(n);
					break;
				}
				if(game.enemyUnits[n].posX==posX&&game.enemyUnits[n].posY==posY+dy/absY*24)
				{
					if(game.freeTiles[posX/24+(posY)*2/3+(posX==0?1:-1)])
					{
						game.freeTiles[posX/24+(posY)*2/3]=true;
						posX=posX+(posX==0?1:-1)*24;
						game.freeTiles[posX/24+(posY)*2/3]=false;
						energy=energy-game.moveCost[type][game.battleTerrain[(posY)*2/3+posX/24]%10]*100;
					}
					break;
				}
			}
		}
		// moved is set even when no branch changed anything.
		moved=true;
	}
	public void strike(int target)
	{
		game.actingEnemy=type;
		// screenWidth/48*24 is half the screen rounded down to whole cells, and 384 is 16 cells of
		// 24 pixels. The camera centres on the unit and is clamped to 0..384-screenWidth: with a
		// width of 240 and posX 96, 96-120 is clamped to 0.
		game.offsetX=posX-GameCanvas.screenWidth/48*24>0?(posX-GameCanvas.screenWidth/48*24<384-GameCanvas.screenWidth?posX-GameCanvas.screenWidth/48*24:384-GameCanvas.screenWidth):0;
		game.offsetY=posY-GameCanvas.screenHeight/48*24>0?(posY-GameCanvas.screenHeight/48*24<384-GameCanvas.screenHeight?posY-GameCanvas.screenHeight/48*24:384-GameCanvas.screenHeight):0;
		game.strike(type,target,false);
	}
	public void castStratagem(int target)
	{
		// Every enemy unit pays 100 stratagemCharge for this stratagem.
		for(int i=0;i<5;i++)
		game.enemyUnits[i].stratagemCharge=game.enemyUnits[i].stratagemCharge-100;
		game.actingEnemy=type;
		// The target's offset in cells from this unit; the camera then centres on that target
		// cell.
		game.targetCol=(game.playerUnits[target].posX-posX)/24;
		game.targetRow=(game.playerUnits[target].posY-posY)/24;
		game.offsetX=Math.max(0,Math.min(posX+game.targetCol*24-GameCanvas.screenWidth/48*24,384-GameCanvas.screenWidth));
		game.offsetY=Math.max(0,Math.min(posY+game.targetRow*24-GameCanvas.screenHeight/48*24,384-GameCanvas.screenHeight));
		// Player unit 0 takes full effect and every other unit takes half, because each loss is
		// divided by divisor.
		for(int u=0;u<5;u++)
		{
			int divisor;
			if(u==0)
			{
				divisor=1;
			}
			else
			{
				divisor=2;
			}
			if(type==2)
			{
				// Type 2 hits every in-play player unit whose distance from the target cell
				// divides by 24 to under 2 on both axes. Loss is
				// enemyStats[4]*1000*enemyStats[1]*factor/10/(divisor*playerStats[1]): stats 2 and
				// 3, factor 10, divisor 2 and playerStats[1] 5 give 600.
				if(game.playerUnits[u].inPlay&&Math.abs(game.playerUnits[u].posX-(posX+game.targetCol*24))/24<2&&Math.abs(game.playerUnits[u].posY-(posY+game.targetRow*24))/24<2)
				{
					game.playerUnits[u].hp=game.playerUnits[u].hp-game.enemyStats[4]*1000*game.enemyStats[1]*game.fireTerrainFactors[game.battleTerrain[(game.playerUnits[u].posY)*2/3+game.playerUnits[u].posX/24]%10]/10/(divisor*game.playerStats[1]);
					game.playerUnits[u].morale=game.playerUnits[u].morale-10/divisor;
					// Exhaustion floors morale at 1 and empties any positive energy.
					if(game.playerUnits[u].morale<1)
					{
						game.playerUnits[u].morale=1;
						if(game.playerUnits[u].energy>0)
						{
							game.playerUnits[u].energy=0;
						}
					}
					if(game.playerUnits[u].hp<=0)
					{
						game.unitFell=true;
						game.playerUnits[u].dead=true;
					}
				}
			}
			else if(type==1)
			{
				// Type 1 hits only a unit standing exactly on the target cell, and the break stops
				// at the first one found.
				if(game.playerUnits[u].inPlay&&game.playerUnits[u].posX==posX+game.targetCol*24&&game.playerUnits[u].posY==posY+game.targetRow*24)
				{
					game.playerUnits[u].hp=game.playerUnits[u].hp-game.enemyStats[3]*2500*game.enemyStats[0]*game.rockTerrainFactors[game.battleTerrain[(game.playerUnits[u].posY)*2/3+game.playerUnits[u].posX/24]%10]/10/(divisor*game.playerStats[1]);
					game.playerUnits[u].morale=game.playerUnits[u].morale-10/divisor;
					if(game.playerUnits[u].morale<1)
					{
						game.playerUnits[u].morale=1;
						if(game.playerUnits[u].energy>0)
						{
							game.playerUnits[u].energy=0;
						}
					}
					if(game.playerUnits[u].hp<=0)
					{
						game.unitFell=true;
						game.playerUnits[u].dead=true;
					}
					break;
				}
			}
			else if(type==3)
			{
				if(game.playerUnits[u].inPlay&&game.playerUnits[u].posX==posX+game.targetCol*24&&game.playerUnits[u].posY==posY+game.targetRow*24)
				{
					// Cavalry drains morale and energy only, never hp.
					game.playerUnits[u].morale=game.playerUnits[u].morale-game.enemyStats[6]*100/(divisor*game.playerStats[1]);
					game.playerUnits[u].energy=game.playerUnits[u].energy-game.enemyStats[6]*game.enemyStats[2]/divisor;
					if(game.playerUnits[u].morale<1)
					{
						game.playerUnits[u].morale=1;
						if(game.playerUnits[u].energy>0)
						{
							game.playerUnits[u].energy=0;
						}
					}
					break;
				}
			}
			else if(type==4&&game.playerUnits[u].inPlay&&Math.abs(game.playerUnits[u].posX-(posX+game.targetCol*24))/24<2&&Math.abs(game.playerUnits[u].posY-(posY+game.targetRow*24))/24<2)
			{
				game.playerUnits[u].hp=game.playerUnits[u].hp-game.enemyStats[5]*1000*game.enemyStats[1]*game.waterTerrainFactors[game.battleTerrain[(game.playerUnits[u].posY)*2/3+game.playerUnits[u].posX/24]%10]/10/(divisor*game.playerStats[1]);
				game.playerUnits[u].morale=game.playerUnits[u].morale-10/divisor;
				if(game.playerUnits[u].morale<1)
				{
					game.playerUnits[u].morale=1;
					if(game.playerUnits[u].energy>0)
					{
						game.playerUnits[u].energy=0;
					}
				}
				if(game.playerUnits[u].hp<=0)
				{
					game.unitFell=true;
					game.playerUnits[u].dead=true;
				}
			}
		}
		// Restarts the animation clock and flags a stratagem as playing, for the canvas to show.
		game.animTimer=0;
		game.stratagemPlaying=true;
	}
}
