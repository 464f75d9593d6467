/**
 * Runs one map's economy and army, one tick per update call. The constructor sets level, starting
 * funds, troop pools and tech levels. update builds up per-type damage every third tick. It then
 * pays the player directly when level is 0. For any other level it earns funds and troops, moves
 * troops[0] into the four other pools, averages them with game.cities[slot].stats, and buys tech
 * levels and faction points. release nulls most references.
 */
public class Battle
{
	int level;
	int slot;
	int row;
	int column;
	int[] troops;
	int[] gains;
	int[] levelData;
	int[][] offsets;
	int[] damage;
	int[] bonus;
	int funds;
	int transfer;
	byte[] slots;
	int spare;
	int[] levels;
	Game game;
	public Battle(Game gamemain,int mapid,int total)
	{
		levelData=new int[]{160072,48512,544056,656640,720304,656864,240256,384120,208816,448472,880160,864776};
		offsets=new int[][]{{-16,16,0,24},{32,-8,48,0},{32,16,48,24},{-16,-8,0,0}};
		game=gamemain;
		level=mapid;
		// A map more than three above game.difficulty gets level -1, which Math.max turns into 0
		// starting funds.
		if(level>game.difficulty+3)
		{
			level=-1;
		}
		funds=Math.max(0,1000*level);
		// Each levelData entry packs two values as row*1000+column, so 123456 would give row 123
		// and column 456.
		row=levelData[mapid]/1000;
		column=levelData[mapid]%1000;
		// slot must hold a valid city index before update runs with a nonzero level, because
		// update reads game.cities[slot].
		slot=-1;
		troops=new int[]{total,total/2,total/2,total/2,total/2};
		gains=new int[]{0,0,0,0,0};
		if(mapid>0)
		{
			levels=new int[]{1,1,1,1,1,1,0,1,1,1};
		}
		else
		{
			levels=new int[]{1,1,0,0,0,0,0,1,1,1};
		}
		slots=new byte[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
		damage=new int[4];
		bonus=new int[5];
	}
	public void release()
	{
		slots=null;
		bonus=null;
		troops=null;
		gains=null;
		damage=null;
		levels=null;
		game=null;
	}
	public void update(int total)
	{
		if(total%3==2)
		{
			for(int index=0;index<4;index++)
			{
				if(levels[index+2]>0)
				{
					damage[index]+=50+50*levels[index+2];
				}
			}
		}
		if(level==0)
		{
			game.money+=levels[6]*500+levels[0]*500+levels[0]/3*500;
			gains[0]+=40*levels[1]+levels[1]/3*45;
			for(int index=0;index<4;index++)
			{
				if(levels[index+2]>1)
				{
					gains[index+1]+=20;
				}
			}
			return;
		}
		funds+=(levels[6]+levels[0]+levels[0]/3)*300*(game.difficulty+1);
		troops[0]+=(40*levels[1]+levels[1]/3*45)*(game.difficulty+1)*4/100;
		for(int index=0;index<4;index++)
		{
			if(levels[index+2]>1)
			{
				troops[index+1]+=20*(game.difficulty+1)*4/20;
			}
		}
		for(int index=0;index<4;index++)
		{
			// Each pool takes min(troops[0], damage[index]) out of troops[0]: with troops[0] 100
			// and damages 30 and 90, the first pool gets 30 and the second gets 70.
			transfer=(troops[0]>damage[index])?damage[index]:troops[0];
			troops[0]-=transfer;
			damage[index]-=transfer;
			troops[index+1]+=transfer;
		}
		for(int index=0;index<5;index++)
		{
			game.cities[slot].stats[index]=(troops[index]+game.cities[slot].stats[index])/2;
			troops[index]=game.cities[slot].stats[index];
		}
		for(int index=0;index<7;index++)
		{
			// Each of the first seven tech levels rises at most once per call, in index order,
			// while funds cover the next cost.
			if(levels[index]<game.maxTechLevels[index]&&funds>=game.techCosts[index][levels[index]])
			{
				funds-=game.techCosts[index][levels[index]];
				levels[index]++;
			}
		}
		for(int index=0;index<5;index++)
		{
			// The check and the charge use the same amount: with points 2 the cost is 150000,
			// points become 3, and 50000*3 is paid.
			if(levels[index+1]>=2&&funds>=50000*(game.factions[level].points[index]+1))
			{
				game.factions[level].points[index]=game.factions[level].points[index]+1;
				funds-=50000*game.factions[level].points[index];
			}
		}
	}
}
