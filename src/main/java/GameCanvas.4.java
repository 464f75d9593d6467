import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas
  implements Runnable, CommandListener
{
  public static int screenWidth;
  public static int screenHeight;
  public static boolean loading=false;
   public static boolean busy2=false;
   byte difficulty;
   Image frameImage;
   RecordStore recordStore=null;
   byte[] saveBuffer;
   /**
    * One value per general, passed to the General constructor in index order.
    */
   int[]heroValues={995069,987085,976577,997383,985565,
   619792,499896,529999,599692,639797,
   918589,899293,909096,868990,889399};
   int[]prices={50000,50000,75000,65000,75000,
   50000,65000,75000,75000,100000,500000};
   public int frame;
   byte carriedItem;
   int enemyCursor;
   int cursorIndex;
   int cityCount;
   int assignedCount;
   int[]assignedList;
   int cityMenuIndex;
   boolean subMenuOpen;
   int[]cityList;
   int[]counters;

   int[]buffer;
   
   boolean[]flags;
   byte[][]mapGrid;

   public boolean attackMade;
   public boolean attackPending;
   public boolean attacked;
   public boolean attackMode2;
   public boolean allDefeated;
   int counter;
   boolean menuOpen;
   boolean hasItem;
   boolean confirmMode;
   int offsetX;
   int offsetY;
   boolean actionPending;
   boolean freeScroll;
   boolean altMenu;
   boolean actionActive;
   boolean hasSound;
   boolean hasSave;
   boolean isHit;
   boolean enemyDefeated;
   boolean cityView;
   boolean fieldView;
   int menuIndex;
   boolean alert;
   int gold;
   boolean actionMenuOpen;
   boolean attackDone;
   boolean isActive;
   boolean charMode;
   int[]playerForces;
   Unit[]playerUnits;
   Unit[]enemyUnits;
   Progression[]cities;
   Roamer[]generals;
   int eventIndex=-1;
   int battleResult=-1;
   int expGained=-1;
   int goldGained=-1;
   boolean engaged;
   Random random;
   int activeUnit;
   int attackTarget;
   int cityIndex;
   int chosenGeneral;
   int cameraX;
   int cameraY;
   int cursorCol;
   int cursorRow;
   /**
    * Packed x*100+y positions; 3252 is 32,52.
    */
   int[] dy={2400,0,52,3252,6452,6416,6400,5600,5600,90};
   int cooldown;
   /**
    * Holds the general indices 0..14, re-sorted by turnKey in tickWorld.
    */
   int[]heroOrder={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14};
   int[]stats;
   int[]enemyStats;
   int battleOutcome;
   int[]armyStrength;
   int[]armyMorale;
   int marchTimer;
   int activeTrigger;
   int cooldown2;
   boolean isLoading;
   boolean dirty;
   int selectedCity;
   int[]bonusStats;
   String message;
   Image background;
   Image[][]buildingImages;
   Image heroImage;
   Image cursorImage;
   InputStream inputStream;
   boolean[]adjacentFlags;
   int attackerIndex;
   Command backCommand;
   int choice;
   
   
    // Reads the saved game from record store "temp<slot>"; multi-byte values are big-endian.
    private void loadGame(int slot)
   	{
      System.gc();
   	try
         		{
            		recordStore=RecordStore.openRecordStore("temp"+String.valueOf(slot),true);
            		saveBuffer=new byte[2258];
                    // A missing slot is created empty; nextRecordId then throws
                    // InvalidRecordIDException, a RecordStoreException, so the catch leaves the
                    // phase-0 state in place.
                    int nextRecordId=recordStore.enumerateRecords(null,null,false).nextRecordId();
                    // The record must hold at least 2258 bytes: header up to 35, 15 general blocks
                    // of 52 bytes from 36, 12 city blocks of 83 bytes from 816, the cityList tail
                    // at 1812, bonusStats at 1818, city counters at 1838 and general cooldowns at
                    // 2078 (2078 + 15*12 = 2258).
                    saveBuffer=recordStore.getRecord(nextRecordId);
                    // Single-byte fields stay signed, so a stored -1 reads back as -1.
                    carriedItem=saveBuffer[2];
                    cityCount=saveBuffer[3];
                    assignedCount=saveBuffer[4];
                    counters[2]=saveBuffer[5];
                    counters[1]=saveBuffer[6];
                    // Masking each shifted byte stops sign extension, e.g. bytes 00 00 07 D0 read
                    // back as 2000, not a negative value.
                    counters[0]=(saveBuffer[7]<<24&0xff000000)+(saveBuffer[8]<<16&0xff0000)+(saveBuffer[9]<<8&0xff00)+(saveBuffer[10]&0xff);
                    gold=(saveBuffer[11]<<24&0xff000000)+(saveBuffer[12]<<16&0xff0000)+(saveBuffer[13]<<8&0xff00)+(saveBuffer[14]&0xff);
                    for(int i=0;i<5;++i)
                        assignedList[i]=saveBuffer[i+15];
                    for(int i=0;i<6;++i)
                        cityList[i]=saveBuffer[i+30];
                    for(int i=0;i<15;++i)
                    	{
                    	// General block layout by offset: 0 dy, 4 turnKey, 8 equipment, 12 traits,
                    	// 15 troops, 19 status, 20 five skillLevels, 40 three stats, 43 supplies,
                    	// 47 actionMeter, 51 flags.
                    	generals[i].dirX=
                    		(saveBuffer[i*52+36]<<24&0xff000000)
                    		+(saveBuffer[i*52+36+1]<<16&0xff0000)
                    		+(saveBuffer[i*52+36+2]<<8&0xff00)
                    		+(saveBuffer[i*52+36+3]&0xff);
                       	generals[i].dirY=
                       		(saveBuffer[i*52+36+4]<<24&0xff000000)
                       		+(saveBuffer[i*52+36+5]<<16&0xff0000)
                       		+(saveBuffer[i*52+36+6]<<8&0xff00)
                       		+(saveBuffer[i*52+36+7]&0xff);
                       	for(int j=0;j<4;++j)
                           	generals[i].id[j]=saveBuffer[i*52+36+8+j];
                        for(int j=0;j<3;++j)
                            generals[i].equipment[j]=saveBuffer[i*52+36+12+j];
                        generals[i].exp=
                    		(saveBuffer[i*52+36+15]<<24&0xff000000)
                    		+(saveBuffer[i*52+36+16]<<16&0xff0000)
                    		+(saveBuffer[i*52+36+17]<<8&0xff00)
                    		+(saveBuffer[i*52+36+18]&0xff);
                        
                        generals[i].faction=saveBuffer[i*52+36+19];
                        // Speed is not in the record; it is rolled again for every general with
                        // status above 0.
                        if(generals[i].faction>0)
                           	generals[i].moveDirection=1+random(4);
                        
                        for(int j=0;j<5;++j)
                          	generals[i].troops[j]=(saveBuffer[i*52+36+20+j*4]<<24&0xff000000)+(saveBuffer[i*52+36+21+j*4]<<16&0xff0000)+(saveBuffer[i*52+36+22+j*4]<<8&0xff00)+(saveBuffer[i*52+36+23+j*4]&0xff);
                        // Unlike the other single bytes, stats are masked to 0..255.
                        for(int j=0;j<3;++j)
                            generals[i].level[j]=(saveBuffer[i*52+36+40+j]&0xff);
                        generals[i].soldiers=
                        	(saveBuffer[i*52+36+43]<<24&0xff000000)
                        	+(saveBuffer[i*52+36+44]<<16&0xff0000)
                        	+(saveBuffer[i*52+36+45]<<8&0xff00)
                        	+(saveBuffer[i*52+36+46]&0xff);
                        generals[i].actionPower=
							(saveBuffer[i*52+36+47]<<24&0xff000000)
                            +(saveBuffer[i*52+36+48]<<16&0xff0000)
                           	+(saveBuffer[i*52+36+49]<<8&0xff00)
                        	+(saveBuffer[i*52+36+50]&0xff);
                        // last byte packs three flags: 4 = ranked, 2 = deployed, 1 = reserve
                        if(saveBuffer[i*52+36+51]>=4)
                           	{generals[i].resting=true;
                        	// The flag byte is reduced in place so the next test sees only the
                        	// lower bits.
                        	saveBuffer[i*52+36+51]-=4;}
                        else
                        	generals[i].resting=false;
                        if(saveBuffer[i*52+36+51]>=2)
                           	{generals[i].deployed=true;
                        	saveBuffer[i*52+36+51]-=2;}
                        else
                           	generals[i].deployed=false;
                        // A remainder of 1 means reserve; a negative byte clears all three flags.
                        if(saveBuffer[i*52+36+51]>0)
                            generals[i].reserve=true;
                        else
                           	generals[i].reserve=false;
                        }


                    for(int i=0;i<12;++i)
                    	{
                   		// City block layout by offset: 0 level, 1 slot, 2 five pool/bonus pairs of
                   		// 8 bytes, 42 four accum, 58 bonusPoints, 62 ten flags, 72 transfer, 73
                   		// ten actions.
                   		cities[i].level=saveBuffer[816+83*i];
                        cities[i].slot=saveBuffer[816+83*i+1];
                        for(int j=0;j<5;++j)
                        	{
                            cities[i].pool[j]=(saveBuffer[j*8+816+83*i+2]<<24&0xff000000)+(saveBuffer[j*8+816+83*i+3]<<16&0xff0000)+(saveBuffer[j*8+816+83*i+4]<<8&0xff00)+(saveBuffer[j*8+816+83*i+5]&0xff);
                            cities[i].bonus[j]=(saveBuffer[j*8+816+83*i+6]<<24&0xff000000)+(saveBuffer[j*8+816+83*i+7]<<16&0xff0000)+(saveBuffer[j*8+816+83*i+8]<<8&0xff00)+(saveBuffer[j*8+816+83*i+9]&0xff);
                        	}
                        for(int k=0;k<4;++k)
                            cities[i].accum[k]=(saveBuffer[k*4+816+83*i+42]<<24&0xff000000)+(saveBuffer[k*4+816+83*i+43]<<16&0xff0000)+(saveBuffer[k*4+816+83*i+44]<<8&0xff00)+(saveBuffer[k*4+816+83*i+45]&0xff);
                        cities[i].funds=(saveBuffer[816+83*i+58]<<24&0xff000000)+(saveBuffer[816+83*i+59]<<16&0xff0000)+(saveBuffer[816+83*i+60]<<8&0xff00)+(saveBuffer[816+83*i+61]&0xff);
                        for(int j=0;j<10;++j)
                            cities[i].flags[j]=saveBuffer[j+816+83*i+62];
                        cities[i].slotCount=saveBuffer[72+816+83*i];
                        for(int j=0;j<10;++j)
                            cities[i].actions[j]=saveBuffer[j+816+83*i+73];
                        }
                    for(int i=0;i<6;++i)
                        cityList[i+6]=saveBuffer[1812+i];
                    for(int i=0;i<5;++i)
                        bonusStats[i]=(saveBuffer[1818+i*4]<<24&0xff000000)+(saveBuffer[1818+4*i+1]<<16&0xff0000)+(saveBuffer[1818+4*i+2]<<8&0xff00)+(saveBuffer[1818+4*i+3]&0xff);

					for(int i=0;i<12;++i)
						for(int j=0;j<5;++j)
                    		cities[i].counters[j]=(saveBuffer[1838+20*i+4*j]<<24&0xff000000)+(saveBuffer[1838+20*i+4*j+1]<<16&0xff0000)+(saveBuffer[1838+20*i+4*j+2]<<8&0xff00)+(saveBuffer[1838+20*i+4*j+3]&0xff);
					for(int i=0;i<15;++i)
						for(int j=0;j<3;++j)
                        	generals[i].maxLevel[j]=(saveBuffer[2078+12*i+4*j]<<24&0xff000000)+(saveBuffer[2078+12*i+4*j+1]<<16&0xff0000)+(saveBuffer[2078+12*i+4*j+2]<<8&0xff00)+(saveBuffer[2078+12*i+4*j+3]&0xff);
                    saveBuffer=null;
					closeStore();
        		} catch(RecordStoreException e) {}
		System.gc();
	}
	
   private void initPhase(boolean b,int phase)
   {
       // Phases run 0 to 19 in order. Phases 2 to 16 load image (phase-2)/2, variant (phase-2)%2,
       // so phase 5 gives (1,1). busy2 pauses the tick methods until the phase ends.
       busy2=true;
       if(phase==0)
       {
	   random=new Random(System.currentTimeMillis());
	    dirty=false;
				isLoading=false;
				
				
				message=null;
				bonusStats=new int[5];
				
				adjacentFlags=new boolean[4];
				fieldView=true;
				menuIndex=0; 
				charMode=false;
				isActive=false;
				
                
				attackDone=false;
				actionMenuOpen=false;
				
	           cityView=false;
	           
	       alert=false;
	       hasSave=false;
	       hasSound=false;
				enemyDefeated=false;
	    isHit=false;
				subMenuOpen=false;
                confirmMode=false;
				hasItem=false;
	       menuOpen=false;              
	       altMenu=false; 
				freeScroll=false;
				actionPending=false;
				actionActive=false;
	       gold=2000;
	    carriedItem=-1;
	       enemyCursor=-1;
	       battleResult=-1;
	       cursorCol=6;      
	       cursorRow=13;
	    frame=0;
	       cityMenuIndex=-1;
	       battleOutcome=0;
				armyStrength=new int[5];
				armyMorale=new int[5];
	       counters=new int[]{0,0,0};      
               
				
				// Indexed [col][row]: up to 33 columns and 130 rows.
				mapGrid=new byte[33][130];
				cityIndex=-1;     
				cityMenuIndex=-1;
	       eventIndex=-1;
				goldGained=0;
				expGained=0;
	       engaged=false;
	       cityCount=0;
				assignedCount=0;
	       cityList=new int[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};          
				assignedList=new int[]{-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
				cities=new Progression[12];
				cities[0]=new Progression(this,0,1000);
	       // Cities 1 to difficulty+3 get fixed strengths, e.g. difficulty 0 gives 250, 500 and
	       // 750; difficulty must stay at most 8 to fit 12 cities.
	       for(int i=1;i<(difficulty+4);++i)           
                {cities[i]=new Progression(this,i,i*250);
			}
	       for(int i=difficulty+4;i<12;++i)
				cities[i]=new Progression(this,i,200+random(500));
				
			generals=new Roamer[15];
			for(int i=0;i<15;++i)
                {
               generals[i]=new Roamer(this,i,heroValues[i],0);
				}
			playerUnits=new Unit[5];
			enemyUnits=new Unit[5];
			for(int i=0;i<5;++i)
                {playerUnits[i]=new Unit(this,0,i,false,random(2));
					
					enemyUnits[i]=new Unit(this,0,5+i,false,random(2));}
				background=null;
				buildingImages=null;
				buildingImages=new Image[7][2];
	   }
	   else if(phase==1)
       {
	   if(b)
		  {
				int c0=random(15);
				cities[0].slot=c0;
		     	generals[c0].deployed=true;
				generals[c0].reserve=true;
				assignedCount=1;
				assignedList[0]=c0;
				cityCount=1;
		    	cityList[0]=0;
				for(int i=1;i<(difficulty+4);++i)           
                		{
					// c0 starts on a deployed general, so a new one is always drawn; at most
					// difficulty+4 of 15 generals get deployed, which leaves a free one.
					while(generals[c0].deployed)
						c0=random(15);
					cities[i].slot=c0; 
					generals[c0].reserve=false;
					generals[c0].deployed=true;
					generals[c0].faction=i;
					for(int j=0;j<5;++j)
						generals[c0].troops[j]=cities[i].pool[j]*2/3;
		    		generals[c0].setCity(i);
					generals[c0].reserve=false;
				}
			}
		else
			{
			// loadGame writes into the generals and cities built in phase 0, so phase 0 must run
			// first.
			loadGame(choice);
				}
        }
        else
            if(phase<17)
				loadImage((phase-2)/2,(phase-2)%2);
		else if(phase==17)
                {
			loadMap("/Screen.txt");
		}
        else if(phase==18)
            {
		for(int i=0;i<15;++i)
                    if(!generals[i].deployed)
        			{
				// enemyCursor stays -1 if every general is deployed.
				enemyCursor=i;
                				break;
                                                }
		// Positions are packed as x*100+y: 2400 gives camera 24,0.
		cameraX=dy[0]/100;
		cameraY=dy[0]%100;
		chosenGeneral=cityList[0];
		stats=new int[16];
		enemyStats=new int[12];
	    	}
        else if(phase==19)
            {for(int i=0;i<15;++i)
               generals[i].tallyPowers();}
		System.gc();
		busy2=false;
	}
    private void releaseResources()
	{
    busy2=true;
    background=null;
    buildingImages=null;
    heroImage=null;
    cursorImage=null;
	assignedList=null;
	cityList=null;
	counters=null;
	buffer=null;
	flags=null;
	stats=null;
	   enemyStats=null;
				armyStrength=null;
				armyMorale=null;
	mapGrid=null;
	bonusStats=null;
	   playerForces=null;
	   adjacentFlags=null;
	for(int i=0;i<5;++i)
	   {
		playerUnits[i]=null;
		enemyUnits[i]=null;
	       }
	   playerUnits=null;
	   enemyUnits=null;
	for(int i=0;i<12;++i)
	   {cities[i].release();
            cities[i]=null;}
	cities=null;
	for(int i=0;i<15;++i)
	   {generals[i].release();
            generals[i]=null;}
	generals=null;
    random=null;
	System.gc();
    busy2=false;
	}
        private void updatePlayer()
	{
            if(!menuOpen&&!loading&&!busy2)
            if(cooldown2>0)
			{
                    --cooldown2;
		// Scripted pan: 52 ticks right, 44 down, 52 left at 4 pixels a tick, then recenter on the
		// active unit.
		if(cooldown2<149&&cooldown2>=97)
                        offsetX+=4;
		else if(cooldown2<97&&cooldown2>=53)
                        offsetY+=4;
		else if(cooldown2<53&&cooldown2>0)
                        offsetX-=4;
		else if(cooldown2<1)
                   {offsetX=playerUnits[activeUnit].gridX-screenWidth/48*24>0?((playerUnits[activeUnit].gridX-(screenWidth/48*24)<(384-screenWidth)?playerUnits[activeUnit].gridX-screenWidth/48*24:384-screenWidth)):0;
			// Same clamp vertically against 384-screenHeight.
			offsetY=playerUnits[activeUnit].gridY-screenHeight/48*24>0?(playerUnits[activeUnit].gridY-(screenHeight/48*24)<(384-screenHeight)?(playerUnits[activeUnit].gridY-screenHeight/48*24):(384-screenHeight)):0;}
			}
		else if(!(attackMade||attacked))
			{
			if(!attackPending&&!attackMode2&&activeTrigger<0)
				{		
				++frame;
				if(marchTimer>0)
					--marchTimer;
// Every 10 frames allies regenerate and stats[9] fills by stats[1]*15. Crossing 50000 clears the
// message and starts a 20-tick marchTimer.
if(frame%10==2)
				{
	                        for(int i=0;i<5;++i)
                        if(playerUnits[i].ally)
		   playerUnits[i].regen(); 
				if(stats[9]<50000)
			{
			stats[9]+=stats[1]*(15);
			if(stats[9]>=50000)
				{
				message=null;
				marchTimer=20;
					}
				}
                        }
if(frame%20==0)
                    for(int i=0;i<5;++i)
                        enemyUnits[i].attacked=false;
// (frame/4)%5 visits each reserve unit once per 20 frames, matching the attacked reset above.
if(frame%4==1)
				if(enemyUnits[(frame/4)%5].ally)
				{
                    enemyUnits[(frame/4)%5].regen();
                    if(!enemyUnits[(frame/4)%5].attacked)
                        enemyUnits[(frame/4)%5].think();
					}
		}
	}
		else if(allDefeated?++counter>21:++counter>15)
				{
               	// Reached on the 16th tick after an attack, or the 22nd when allDefeated.
               	for(int i=0;i<4;++i)
						adjacentFlags[i]=false;
			attackerIndex=-1;
			allDefeated=false;
		    	counter=0;
		    	attackMade=false;
		    	attackTarget=-1;
			attacked=false;
			// Centre the unit, clamped to 0..384-screenWidth. With width 176 and gridX 200: 200-72
			// = 128.
			offsetX=playerUnits[activeUnit].gridX-screenWidth/48*24>0?((playerUnits[activeUnit].gridX-(screenWidth/48*24)<(384-screenWidth)?playerUnits[activeUnit].gridX-screenWidth/48*24:384-screenWidth)):0;
			offsetY=playerUnits[activeUnit].gridY-screenHeight/48*24>0?(playerUnits[activeUnit].gridY-(screenHeight/48*24)<(384-screenHeight)?(playerUnits[activeUnit].gridY-screenHeight/48*24):(384-screenHeight)):0;
			updateCamera();
				}
	}
    private void tickCountdown()
	{
            if(cooldown>0)
		{
                    --cooldown;
		// cooldown packs an action index in the thousands and a part number in the low two digits.
		// It counts down one part per tick, e.g. 3005 loads parts 4 down to 0 of action 3.
		if((cooldown/1000)>1)
                        loadImagePart(cooldown%100,cooldown/1000,cities[chosenGeneral].actions[cooldown/1000]-1);
		else 
			loadImagePart(cooldown%100,cooldown/1000,cities[chosenGeneral].actions[cooldown/1000]-2);
		// Part 0 ends the sequence, so the index digits are never decremented.
		if((cooldown)%100==0)
                   {cooldown=0;
			System.gc();}
					}                            
		else
			{
               	if(!(loading||busy2||actionPending||actionActive||charMode||eventIndex>=0))
					{
			// Meters stop growing at 30000 but may overshoot by up to stats[2]-1.
			for(int i=0;i<15;++i)
				if(generals[i].deployed)
					if(generals[i].actionPower<30000)
				generals[i].actionPower+=generals[i].level[2];
					++frame;
			if(frame%10==9)	
				advanceClock();
			}
			}
	}
    private void tickWorld()
	{
					if(!(loading||busy2||actionPending||freeScroll||altMenu||charMode||eventIndex>=0))
		{
			for(int i=0;i<15;++i)
				if(generals[i].deployed)
					if(generals[i].actionPower<30000)
  				generals[i].actionPower+=generals[i].level[2];
					++frame;
			if(frame%10==9)	
				advanceClock();
			// A reserve general with status 0 does not act here.
			for(int i=0;i<15;++i)
				if(generals[i].deployed)
					if(generals[i].faction>0||!generals[i].reserve)
					generals[i].update();
			// keep heroOrder sorted by turnKey
			if(frame%4==0)
                   {for(int i=0;i<14;++i)
	      				for(int j=i+1;j<15;++j)
	      					if(generals[heroOrder[i]].dirY>generals[heroOrder[j]].dirY)
                                        {int temp=heroOrder[i];
						heroOrder[i]=heroOrder[j];
						heroOrder[j]=temp;}}
				}                            
	}
       private void advanceClock()
	{
            // 20 clock ticks (200 frames) make a month. Twelve months advance counters[0] and
            // reroll carriedItem.
            ++counters[2];
		if(counters[2]>=20)
                    {counters[2]=0;
			++counters[1];
			if(counters[1]>11)
				{
				++counters[0];
				counters[1]=0;
		// Rolls above 80 clear the item. Lower bands give items 10 down to 0, keeping carriedItem
		// in -1..10.
		int randomRoll=random(800);
		if(randomRoll>80)
					carriedItem=-1;
		else if(randomRoll>78)
                            carriedItem=10;
		else if(randomRoll>70)
                            carriedItem=9;
		else if(randomRoll>65)
                            carriedItem=8;
		else if(randomRoll>60)
                            carriedItem=7;
		else if(randomRoll>50)
                            carriedItem=6;
		else if(randomRoll>40)
                            carriedItem=5;
		else if(randomRoll>36)
                            carriedItem=4;
		else if(randomRoll>28)
                            carriedItem=3;
		else if(randomRoll>20)
                            carriedItem=2;
		else if(randomRoll>10)
                            carriedItem=1;
		else
                            carriedItem=0;
	                            }
	// Cities advance once per month, after any year rollover, so they see month 0 in January.
	for(int i=0;i<12;++i)
		if(cities[i].level>=0)
                   cities[i].applyTurn(counters[1]);
			}
          }
	// Map file: digits set a cell directly, letters 'a'-'h' derive a cell from the one above, newline starts a new row.
	private void loadMap(String i)
	{
            busy2=true;
            inputStream=this.getClass().getResourceAsStream(i);                
		int col=0;
		int row=0;
            try
		{
                int b=inputStream.read();
                while(b!=-1)
					{
		    switch(b)
			{
                        case 10:
			   col=0;
			   ++row;
			   break;
			case 97:
			   // Letters read the cell above, so the first map line must be digits only. Example:
			   // above 3, 'c' gives 23.
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+10);
			   ++col;
			   break;
			case 98:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+110);
			   ++col;
			   break;
			case 99:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+20);
			   ++col;
			   break;
			case 100:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+120);
			   ++col;
			   break;
			case 101:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+60);
			   ++col;
			   break;
			case 102:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+30);
			   ++col;
			   break;
			case 103:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+40);
			   ++col;
			   break;
			case 104:
			   mapGrid[col][row]=(byte)((mapGrid[col][row-1]%10)+50);
			   ++col;
			   break;
			// Other bytes, such as a carriage return, neither write nor advance the column, so
			// CRLF files load the same.
			default:
			   if(b>=48&&b<58)
			   {
			   mapGrid[col][row]=(byte)(b-48);
			   ++col;
			   }
			   break;}
		b=inputStream.read();
                    }
		inputStream.close();}
            catch(IOException e){}
            inputStream=null;
            busy2=false;
	}
	
}
