/*
 * Holds the game's shared state in static fields: actors and effects tables, inventory and shop
 * arrays, cursors and the current screen. It draws the popup text boxes for each screen, works out
 * melee hits between actors, and hands out drops, experience and level-ups. Skill and death
 * effects go into a shared effect table. A hit runs attackNearby, which lowers hp and, on a kill,
 * may call getRandomItem, addDeathEffect or openMessage_END. A skill cast runs useSkill, which
 * checks level and MP, pays the cost and queues an Effect through addEffect. The static Graphics g
 * must be set before drawTextBox is called.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable
{ 
	public static final String[] skipTexts = {"\u6309\u52d5", "\u9375\u8df3\u904e\u52d5\u756b"};
	public static final String[] transformTexts = {"\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ", "\u8b8a\u56de\u5230 ",
			"\u653b\u64ca: ", " \u9632\u79a6: "};
	public static String noRecordText = "\u6c92\u6709\u8a18\u9304";
	public static final String[] buyOptions = {"\u8cb7\u9032", "\u53d6\u6d88"};
	public static final String[] sellOptions = {"\u8ce3\u51fa", "\u53d6\u6d88"};
	public static final String[] shopLabels = {"\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907",
			"\u8d2d\u4e70\u6280\u80fd"};
	public static final String[] skillInfoLabels = {"\u50b7\u5bb3\uff1a", "\u6d88\u8017\u9b54\u6cd5\uff1a",
			"\u6700\u5927\u7b49\u7d1a\uff1a", "\u9700\u8981\u6280\u80fd\u9ede\uff1a"};
	public static String[] textLines;
	public boolean enabled;
	/**
	 * Indexes into equipInfo that a random equipment drop picks from; the bag stores each one plus
	 * one.
	 */
	public static final byte[] equipNums = {0, 1, 3, 4, 8, 9, 10, 13};
	/**
	 * Indexes into armorInfo that a random item drop picks from, stored plus one like equipNums.
	 */
	public static final byte[] item_info = {0, 1, 3, 4, 5};
	//每個技能: {基礎傷害, 消耗魔法, ...}
	public static final int[][] skillStats = {{0, 30, 6, 2}, {30, 20, 4, 6}, {35, 25, 6, 8}, {40, 30, 5, 10}, {50, 35, 4, 13},
			{60, 40, 5, 15}, {70, 45, 5, 20}, {80, 30, 6, 30}};
	public static byte shopMode;
	public static byte currentScreen;
	public boolean ready;
	/**
	 * Face 0, style 1 and size 0 are the MIDP system face, bold and medium size; fh is the line
	 * height for every text layout here.
	 */
	public static final Font font = Font.getFont(0, 1, 0);
	public static final int fh = font.getHeight();
	public static Scene currentScene;
	public static int SCR_H;
	public static Random rand = new Random();
	public static Image deadeffect;
	public static Image[] battleImages;
	public static Image[] smallSkillImages;
	public static Image[] effectsImages;
	public static Image armorImages;
	public static Image[] popupImages;
	public static Image equipImages;
	public static Actor player;
	public static int numActor;
	public static int numEffects;
	/**
	 * Fixed-capacity tables; only the first numActor and numEffects entries are scanned.
	 */
	public static Actor[] actors = new Actor[200];
	public static Effect[] effects = new Effect[200];
	public static Image[] images = new Image[imageCount];
	public static int animPhrase;
	public static String[] dialogLines;
	/**
	 * Room for five text lines below a 26-pixel header; the scrolling clip in drawTextBox starts
	 * 26 pixels down.
	 */
	public static final int menuHeight = fh * 5 + 26;
	public Player musicPlayer;
	public static Graphics g;
	public GameMidlet midlet;
	public static byte[] equipedState;
	public static byte[] bagState;
	public static byte[] armorIDstate;
	public static byte[] shopStock;
	public static int cursorL;
	public static int cursorR;
	public static int bagOffset;
	public static int armorPage;
	public static int armorCursor;
	public static int byState;
	public static int shopCursor;
	public static int shopPage;
	public static int stockCursor;
	public static int stockPage;
	public int listPosition = 0;
	/**
	 * Amount added to listPosition on every even animPhrase, so dialog text moves up 4 pixels per
	 * step.
	 */
	public int scroll = -4;
	public int phrase;
	public boolean messageShown;
	public int messageTimer;
	public byte messageId = 0;
	public int[] skillLevels = new int[8];
	public int learnState = 0;
	public int atkaniId = -1;
	public boolean messageDisplayed;
	public int lastActor;
	public int SHUAdA;

	/**
	 * Draws a framed box whose text and icon layout depend on currentScreen. The current colour is
	 * saved and put back at the end, but the clip is left as the last case set it.
	 */
	public void drawTextBox(String[] box,int x,int y,int w,int h)
	{
		drawFrame(battleImages,x,y,w,h);
		int color = g.getColor();
		g.setColor(0xD8D8D8);
		switch(currentScreen)
		{
			case 3:
			{
				g.setClip(x,y+5,w,h-10);
				// Pages the list up 2 pixels per frame while its height overflows, and undoes the
				// step once it would fit. With fh 12, 20 lines and SCR_H 208, listPosition goes 0,
				// -2 … -40; at -42 the test 250 <= 250 passes and undoes it, so the list stays at
				// -40.
				if(10+fh*box.length>SCR_H-listPosition)
				{
					listPosition-=2;
					if(10+fh*box.length<=SCR_H-listPosition)//確認第一端內容時視窗不會塞住部分選項
						listPosition+=2;
				}
				for(int i=0;i<box.length;i++)
					g.drawString(box[i],x+4,y+listPosition+5+i*fh,g.LEFT|g.TOP);
			}
			break;
			default:
				g.setClip(x+2,y+26,w-4,menuHeight-26);
				if(animPhrase%2==0)
				{
					// Text is drawn from y+menuHeight+listPosition, so it starts at the bottom of
					// the box and rises. A step that passes the limit is undone, and the text
					// holds there.
					listPosition+=scroll;
					if(dialogLines.length*fh<=menuHeight-26)//如果待顯示的資料量<懸浮視窗高度,就滾動到某一端即可重複播放
					{
						if(listPosition<-(menuHeight-26))
							listPosition-=scroll;
					}
					else
					{
						// For long text the limit -len*fh puts the last line on the bottom row of
						// the box; for short text the limit -(menuHeight-26) puts the first line
						// at the top of the clip.
						if(listPosition<-dialogLines.length*fh)
							listPosition-=scroll;	
					}
				}
				for(int i=0;i<box.length;i++)
					g.drawString(box[i],x+5,y+menuHeight+listPosition+(i)*fh,g.LEFT|g.TOP);
		}
			int index=0;
			//繪製圖示
			g.setClip(x+8,y+4,24,24);
		switch(currentScreen)
		{
			case 18:
			{
				// Icon sheets are grids of 24-pixel cells. Shifting the image left by index%col
				// cells and up by index/col cells puts one cell in the 24x24 clip. With width 96,
				// col is 4 and index 6 shifts 48 left and 24 up.
				int col = equipImages.getWidth()/24;
				// Cursor values below 4 point at equipped slots; others point into the bag page at
				// cursorR-bagOffset. The state arrays hold id plus one, hence the -1.
				if(cursorL<4)
					index = equipedState[cursorL]-1;
				else
					index = bagState[cursorR-bagOffset]-1;
				g.drawImage(equipImages,x+8-index%col*24,y+4-index/col*24,g.TOP|g.LEFT);	
				g.setClip(x,y,w,h);
				g.setColor(0xFFFF00);
				g.drawString(equipInfo[index][1],x+8+24+10,y+4,g.TOP|g.LEFT);
					
				int offset=0,buttonY=0,buttonX=0;
				if(cursorL<4)
					offset = 1;
				for(int i=0;i<2;i++)
				{
					int deltaX = 0;
					if(byState==i)
						deltaX=(animPhrase/2)%2;//震動動畫			
					// i*(w-buttonWidth-16) puts button 0 at the left margin and button 1 flush
					// with the right margin.
					buttonX = x+8+i*(w-popupImages[0].getWidth()-16)+deltaX;
					buttonY = y+h-popupImages[0].getHeight()-8;
					g.setClip(buttonX,buttonY,popupImages[0].getWidth(),popupImages[0].getHeight());
					g.drawImage(popupImages[0],buttonX,buttonY,g.TOP|g.LEFT);
					// popupImages[1] is a strip of four labels, each a quarter of its height. The
					// clip shows one quarter, and offset picks which: row 1 for an equipped item
					// or row 0 for a bag item on the left, row 2 on the right.
					g.setClip(buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY,popupImages[1].getWidth(),popupImages[1].getHeight()/4);
					if(i==1)
						offset = 2;
					g.drawImage(popupImages[1],buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY-offset*popupImages[1].getHeight()/4,g.TOP|g.LEFT);
				}
			}
			break;
			case 19:
			{
				g.setClip(x+6,y+6,24,24);
				g.setColor(0x52482F);
				g.fillRect(x+7,y+7,18,18);
				g.setClip(x+8,y+8,16,16);
				// Skill icons sit in a 16-pixel vertical strip in reverse order: phrase 7 is the
				// top row, and phrase 5 shifts up 32 pixels to row 2.
				g.drawImage(smallSkillImages[0],x+8,y+8-(7-phrase)*16,g.TOP|g.LEFT);
					
				g.setClip(x,y,120,menuHeight);		
				g.setColor(0xFFFF00);
				g.drawString(skillInfo[phrase][0],x+8+24+10,y+8,g.TOP|g.LEFT);
				int buttonX=0,buttonY=0,direction=3;
					
				for(int i=0;i<2;i++)
				{
					// With learnState 0 only the right button is drawn. The left one would use
					// label row 3, because direction starts at 3.
					if(i==0 && learnState==0)//不繪製學習按鈕
						continue;
					buttonX = 0;
					if(byState==i)
						buttonX=(animPhrase/2)%2;//震動動畫			
					buttonX += x+8+i*(w-popupImages[0].getWidth()-16);
					buttonY = y+h-popupImages[0].getHeight()-8;
					g.setClip(buttonX,buttonY,popupImages[0].getWidth(),popupImages[0].getHeight());
					g.drawImage(popupImages[0],buttonX,buttonY,g.TOP|g.LEFT);
					g.setClip(buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY,popupImages[1].getWidth(),popupImages[1].getHeight()/4);
					if(i==1)
						direction = 2;
					buttonY-=direction*popupImages[1].getHeight()/4;
					g.drawImage(popupImages[1],buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY,g.TOP|g.LEFT);
				}
			}
			break;
			case 21:
			{
				int col = armorImages.getWidth()/24;
				// Armor list pages hold three entries, so the cursor minus armorPage*3 is the slot
				// on the page.
				index = armorIDstate[armorCursor-armorPage*3]-1;
				g.drawImage(armorImages,x+8-index%col*24,y+4-index/col*24,g.TOP|g.LEFT);		
				g.setClip(x,y,w,h);		
				g.setColor(0xFFFF00);
				g.drawString(armorInfo[index][0],x+8+24+10,y+4,g.TOP|g.LEFT);

				for(int i=0;i<2;i++)
				{
					int buttonX = 0;
					if(byState==i)
						buttonX=(animPhrase/2)%2;//震動動畫			
					buttonX += x+8+i*(w-popupImages[0].getWidth()-16);
					int buttonY = y+h-popupImages[0].getHeight()-8;
					g.setClip(buttonX,buttonY,popupImages[0].getWidth(),popupImages[0].getHeight());
					g.drawImage(popupImages[0],buttonX,buttonY,g.TOP|g.LEFT);
					g.setClip(buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY,popupImages[1].getWidth(),popupImages[1].getHeight()/4);
					int direction = 0;
					if(i==1)
						direction = 2;
					g.drawImage(popupImages[1],buttonX+(popupImages[0].getWidth()-popupImages[1].getWidth())/2,buttonY-direction*popupImages[1].getHeight()/4,g.TOP|g.LEFT);

				}
					
			}
			break;
			case 27://賣出
			case 28://買進
			{
				int col = armorImages.getWidth()/24;
				// Screen 27 sells from armorIDstate when shopMode is 25, or from bagState when it
				// is 26. Screen 28 buys from shopStock. Both use two-entry pages.
				if(currentScreen==27)
				{
					if(shopMode==25)
					{
						index = armorIDstate[shopCursor-shopPage*2]-1;
					}
					else if(shopMode==26)
					{
						index = bagState[shopCursor-shopPage*2]-1;
					}
				}
				else if(currentScreen==28)
				{
					index = shopStock[stockCursor-stockPage*2]-1;
				}
				g.drawImage(armorImages,x+2-index%col*24,y+2-index/col*24,g.TOP|g.LEFT);		
				g.setClip(x,y,w,h);		
				g.setColor(0x00FF00);
				String str = "";
				if(shopMode==25)
					str = armorInfo[index][0];
				else if(shopMode==26)
					str = equipInfo[index][1];
				g.drawString(str,x+2+24+10,y+2,g.TOP|g.LEFT);

				String[] text = sellOptions;
				if(currentScreen==28)
					text = buyOptions;
				for(int i=0;i<text.length;i++)
				{
					g.setColor(0xFFFF00);
					int buttonX = 0;
					if(byState==i)
					{
						g.setColor(0xFF0000);
						buttonX=(animPhrase/2)%2;//震動動畫		
					}
					// Button 0 is left-aligned at x+5; button 1 ends 0 pixels from the right edge
					// because its own width is subtracted. The selected label is red and shakes.
					g.drawString(text[i],x+5+i*(w-font.stringWidth(text[i])-5)+buttonX,y+h-fh-4,g.TOP|g.LEFT);
				}
			}
			break;
			default:
			break;
		}
		g.setColor(color);
	}

	/**
	 * Lets a ground actor with id 0 to 10 in state 1 hit at most one target per call. The method
	 * returns right after the first hit.
	 */
	public void attackNearby(Actor src)
	{		
		if(src.id>10||src.dead)
			return;
		
		if(src.state!=1)
			return;
		
		int sy = src.y+src.height/2;
		int sx = src.x+src.width/2;
		// Only targets whose centre is within 30 pixels on both axes, alive, on screen and not the
		// attacker itself are tested.
		for(int i=0;i<numActor;i++)
		{
			//玩家方只攻擊id 5~10的角色,id 5以上的攻擊者可攻擊任何角色
			if(src.team==0 && actors[i].id>=5 && actors[i].id<=10 || src.id>=5)
			{
				int ty = actors[i].y+actors[i].height/2;
				int tx = actors[i].x+actors[i].width/2;
				if(!actors[i].dead && actors[i]!=src && Math.abs(sy-ty)<=30 && Math.abs(sx-tx)<=30 && isOnScreen(actors[i]))
				{
					boolean collided = false;					
					switch(src.attackType)
					{
						case 5:
						case 7:
							// Attack types 5 and 7 probe nine points on the attacker's left half:
							// x, x+w/4 and x+w/2 at the top, the middle and two-thirds down. Types
							// 6 and 8 probe the right side instead.
							if(actors[i].contains(src.x,src.y)||actors[i].contains(src.x+src.width/4,src.y)||actors[i].contains(src.x+src.width/2,src.y)
								||actors[i].contains(src.x,src.y+src.height/2)||actors[i].contains(src.x+src.width/4,src.y+src.height/2)||actors[i].contains(src.x+src.width/2,src.y+src.height/2)
								||actors[i].contains(src.x,src.y+src.height*2/3)||actors[i].contains(src.x+src.width/4,src.y+src.height*2/3)||actors[i].contains(src.x+src.width/2,src.y+src.height*2/3))
							{
								// Damage is attack minus the target's defined. If that is zero or
								// less, >>>1 makes the random number non-negative and %5+3 gives a
								// chip of 3 to 7. For example, attack 20 against defined 25 still
								// deals 3 to 7.
								int attack = src.attack-actors[i].defined;
								if(attack<=0)
									attack = (rand.nextInt()>>>1)%5+3;
								actors[i].hppoint-=attack;
								collided = true;
							}
						break;
						case 6:
						case 8:
							if(actors[i].contains(src.x+src.width/2,src.y)||actors[i].contains(src.x+src.width*3/4,src.y)||actors[i].contains(src.x+src.width,src.y)
								||actors[i].contains(src.x,src.y+src.height/2)||actors[i].contains(src.x+src.width*3/4,src.y+src.height/2)||actors[i].contains(src.x+src.width,src.y+src.height/2)
								||actors[i].contains(src.x,src.y+src.height*2/3)||actors[i].contains(src.x+src.width*3/4,src.y+src.height*2/3)||actors[i].contains(src.x+src.width,src.y+src.height*2/3))
							{
								int attack = src.attack-actors[i].defined;
								if(attack<=0)
									attack = (rand.nextInt()>>>1)%5+3;
								actors[i].hppoint-=attack;
								collided = true;
							}
						break;
						default:
						break;
					}			

					if(collided)
					{
						// Only hp strictly below zero counts as a kill. Team 0 actors are clamped
						// to 0 but not marked dead; the player's loss opens message 0, and actor
						// id 10 starts the ending script.
						if(actors[i].hppoint<0)
						{
							actors[i].hppoint = 0;
							if(actors[i].team!=0)
								actors[i].dead = true;
							if(src==player && (src.id==0||src.id==2))
								getRandomItem(actors[i]);
							if(actors[i]==player)
								openMessage(0);
							else if(actors[i].id==9)
							{}
							addDeathEffect(actors[i]);
							if(actors[i].id==10)
								openMessage_END();
						}
						else
						{
							// A surviving target records the hit strength, and its attackAni is
							// restarted only when it is at 20 or more.
							actors[i].hitpower = src.attack;
							if(actors[i].attackAni>=20)
								actors[i].attackAni = 0;
						}
						if(src==player && (player.id==0 || player.id==2))
						{
							// Experience is the target's attack / 5, so attack 24 gives 4, capped
							// at maxExp. Reaching the cap sets the level-up flags: SHUAdA is 1, or
							// 3 when the player is id 2.
							player.exp+=actors[i].attack/5;
							if(player.exp>=player.maxExp)
							{
								player.exp=player.maxExp;
								int SHUAtimes = 1;//默認為1
								if(player.id==2)
									SHUAtimes = 3;
								
								messageDisplayed = true;
								lastActor = player.id;
								SHUAdA = SHUAtimes;
							}
						}
						return;
					}
				}
				// A non-player attacker stops after the first actor that passes the side filter,
				// whether it hit or not.
				if(src!=player)
					return;
			}
		}
	}

	/**
	 * Runs after the player kills a; a roll of 0 to 49 decides the reward. Rolls of 3 or more call
	 * addNit2, 0 gives attack/10 coins, 1 a bag item and 2 a piece of equipment.
	 */
	public void getRandomItem(Actor a)
	{
		// Integer division: a defined below 50 adds nothing.
		player.debuff+=a.defined/50;
		int rnd = Math.abs(rand.nextInt())%50;
		boolean rise = false;
		if(rnd>=3)
			addNit2(a.attack);
		if(rnd==0)
		{
			player.coin+=a.attack/10;
			player.status = "得到金幣 "+a.attack/10;
		}				
		else if(rnd==1)
		{
			int get = Math.abs(rand.nextInt())%item_info.length;
			if(addBAGState((byte)(item_info[get]+1)))
				player.status = "得到"+armorInfo[item_info[get]][0];	
			else
				player.status = "箱子已滿！";
		}
		else if(rnd==2)
		{
			int get = Math.abs(rand.nextInt())%equipNums.length;
			addEquipState((byte)(equipNums[get]+1));
			player.status = "得到"+equipInfo[equipNums[get]][1];
		}
		
		// A level-up message replaces any drop message set above.
		if(levelicon(player.level))
		{
			rise = true;
			player.status = "升級到"+player.level+"級";
		}

		// nit2 is reset when it has reached 20, but only on a roll of 0 to 2 or a level-up.
		if(rnd>2 && rise==false)
		{}
		else if(player.nit2>=20)
			player.nit2=0;//狂暴重置
	}

	/**
	 * Reuses the first null slot below numEffects, so freed slots fill before the table grows;
	 * otherwise appends and raises the count.
	 */
	public void addEffect(Effect e)
	{
		int vi = -1;
		for(int i=0;i<numEffects;i++)
		{
			if(effects[i]==null)
			{
				vi=i;
				effects[vi] = e;
				break;
			}
		}
		if(vi==-1)
		{
			effects[numEffects] = e;
			numEffects++;
		}
	}

	/**
	 * Casts skill phrase (0 to 7). Level 0 or less shows message 0 and not enough MP shows message
	 * 1; both restart messageTimer and cost nothing.
	 */
	public void useSkill(int phrase)
	{
		if(phrase<0 || phrase>=8)
			return;
		if(skillLevels[phrase]<=0)
		{
			messageShown = true;
			messageTimer = 0;
			messageId = 0;
			return;
		}
		if(player.main<skillStats[phrase][1])
		{
			messageShown = true;
			messageTimer = 0;
			messageId = 1;
			return;
		}
			
		int time = 0;
		if(phrase==0)
			atkaniId=phrase;
		addMP(-skillStats[phrase][1]);
		// Damage is base damage + 3 per level: skill 2 at level 3 deals 35+9=44 and costs 25 MP.
		int damage = skillStats[phrase][0]+3*skillLevels[phrase];
		switch(phrase)
		{
			case 0:
				// effectsImages is rebuilt with a single image on each cast, and only skill 0
				// passes time 2 and sets atkaniId.
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg0.png");
				time = 2;
				break;
			case 1:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg1.png");
			break;
			case 2:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg2.png");
			break;
			case 3:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg3.png");
			break;
			case 4:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg4.png");
			break;
			case 5:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg5.png");
			break;
			case 6:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg6.png");
			break;
			case 7:
				effectsImages = new Image[1];
				effectsImages[0] = loadImage("/mg6.png");
			break;
			default:
			break;
		}
		addEffect(new Effect(effectsImages[0],player.x,player.y,damage,phrase,0,(byte)time));
	}

	public void addDeathEffect(Actor a)
	{
		// A death marker at the actor's position, with 0 in the argument that useSkill fills with
		// damage, type -1, the dead actor's team and time 1.
		addEffect(new Effect(deadeffect,a.x,a.y,0,-1,a.team,(byte)1));	
	}

	public void openMessage_END()
	{
		// Runs from attackNearby when actor id 10 dies, loading this script into the current
		// scene.
		String script = "/end.s";
		loadScript(currentScene,script);		
	}

	public void openMessage_Dragon()
	{
		effectsImages = new Image[1];
		effectsImages[0] = loadImage("/dragon0.png");
		// Queues an effect at the player with type -3, passing the player's attack where useSkill
		// passes damage.
		addEffect(new Effect(effectsImages[0],player.x,player.y,player.attack,-3,player.team,(byte)0));
		
	}

}
