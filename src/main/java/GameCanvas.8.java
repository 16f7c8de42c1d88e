/*
 * Draws the game's overlay UI on a J2ME Canvas and turns direction presses into map movement. The
 * overlay covers a top message bar that slides down, scrolls its text and slides back up, the HP,
 * mana and energy gauges, a minimap dot, a sliding skill selector, the main menu, and short red
 * warnings timed by frame counters. Every draw method paints through the shared static graphics,
 * sized by w and h, so graphics must be set before any of them runs. Each one keeps its animation
 * state in fields and advances it once per call, so it expects one call per frame. moveToTile
 * either scrolls the view or launches a script, depending on the tile under the player's collision
 * box.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
   
	public boolean running = true;
	   
    public static final String[] controlOptions = {
		    "按動",
		    "鍵跳過動畫"
		};
	
	public final static String[] transformMessages = {
		    "變成威猛的獨角龍! ",
		    "變回到 ",
		    "攻擊: ",
		    " 防禦: "
		};   
	   
	public final static String[] buyOptions = {"買進", "取消"};
	
	// 主選單
	public static String[] mainMenuItems = {"返回遊戲", "聲音：", "保存遊戲", "隨身商店", "退出遊戲" };
		
	public final static String[] shopCategories = {"购买物品", "购买装备", "购买技能"};
    public final static String[] toggleLabels = {"關", "開"};
    public final static String[] levelUpMessages = {"下等級未達到，不可以升級", "可以升級"};
    public final static String[] magicErrors = {"不能使用此法術！", "法力不夠！"};
    public final static String[] dragonHints = {
    "龍獸是不能得到",
    "羅傑的幫助的！"
    };
    public final static String[] statLabels = {"生命", "力量", "防禦", "內力提升", "需要等級"};
    public final static String[] statLabels2 = {"血", "內力"};
    public static byte phase;
    public static byte screenId;
    public Font smallFont = Font.getFont(0, 1, 16);
	public static final Font baseFont = Font.getFont(0, 1, 0);
	/**
	 * Reads a static field through a null-cast reference. Java resolves static access by type, so
	 * this throws no NullPointerException. The value is the message bar height minus 6 and the
	 * menu row spacing.
	 */
	public static final int fontHeight = ((GameCanvas)null).baseFont.getHeight();
    
    public static Hero hero;
    public static int w;
    public static int h;
    public static Image[] backgroundImages;
    public boolean needsRedraw;
    public static Image daoImage;
    public static Image[] armorImages;
    public static Image coinIcon;
    public static Image[] enemyImages;
    public static Image[] battleImages;
    public static Image[] skillImages;
    public static Image attackIcon;
    public static Image cursorImage2;
    public static Image numberImage;
    public static Image arrowImage;
    public static Image boxIndexImage;
    public static Image armImage;
    public static Image buttonImage;
    public static Image equipImage;
    public static Image[] boxFrames;
    public static Image shadowImage;
    public static Image[] portraitImages;
    public static Image[] iconImages;
    public static byte currentLevel = 1;
    public static int attack_anim_counter = 400;
    
    public static Actor player;
    public static Actor[] units = new Actor[200];
    /**
     * Number of tile columns in the map. moveToTile uses it as the row stride of tile numbers, and
     * drawCoinIndicator multiplies it by tileWidth to get the map's pixel width.
     */
    public int attack;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int loopIndex;
    public int lastTileIndex;
	public static int animFrame;
    public int menuCursor2 = 0;
	
    public static int dialogWidth;
    public static int dialogHeight;
    public static Graphics graphics;
    public static int encounterRate;

	public GameState hudPanel;
    public GameState menuPanel;
    public GameState roleInfoPanel;
    public GameState battleWindow;
    public GameState armPanel;
    public GameState battlePanel;
    public GameState bagPanel;
    
    public static int battleState;
    public static int currentMode;
    public String itemNames2[];
    public int itemCounts[];
    public String messageText;
    public int messageWidth;//消息的宽度,详情请参看drawMessage()
    /**
     * Set by showMessage to the pixel width of the 消息： label. drawMessage uses it as the left edge
     * of the clip in which the message text scrolls.
     */
    public int expPoints; //显示消息的第一个字符的位置
    
    public boolean idle;
	public int perImageOffsetY;
	public int frameAdvancePerStep = 5;   
	public int moveStep = 1;
	public boolean isMoving;

	/**
	 * In drawMessage, attackPower is the x position of the scrolling text and defense counts
	 * finished scroll passes. hitTimer is nonzero while the bar is fully open and scrolling.
	 */
	public int attackPower;
	public int defense = 0;
	public int hitTimer;
  
    public int selectedIndex = 0; //选中的技能序号
    public int skillBarX = 0; //技能条的X坐标
    public int saveSlot = 0;  //技能条停留计时
    public static int skillBarState = 2;  //技能条状态，0滑入，1停留，2滑出
    public int skillBarWidth;
    public int compoundskill = 0;
    public boolean isFighting;
    public int noticeTimer;
    public boolean isSpawning;
    public int keyB;
    public boolean boss;
    public int keyC;
    public boolean dragonWarningA;
    public int dragonWarningA2;
    public byte keyA = 0;
    public int[] skillLevels = new int[8];
    public int currentUnit;
    
    public String currentMapFile = "";
    public String chatText = "";

    // 释放已关闭的面板及其使用的图片
    public void releaseUnusedImages() {
        // Only screens 6 and 15 release anything. Each panel whose finished flag is set is dropped
        // together with the images it used, so the garbage collector can reclaim them.
        // numberImage, arrowImage, boxIndexImage, armImage, portraitImages and boxFrames are
        // nulled by more than one branch.
        switch (screenId) {
            case 6: 
                if (hudPanel != null && hudPanel.finished) {
                    hudPanel = null;
                    portraitImages = null;
                    enemyImages = null;
                    daoImage = null;
                }

                if (battlePanel != null && battlePanel.finished) {
                    battlePanel = null;
                    // Closing the battle panel also resets the static phase to 0.
                    phase = 0;
                    armImage = null;
                    buttonImage = null;
                    numberImage = null;
                    portraitImages = null;
                    arrowImage = null;
                    boxIndexImage = null;
                }
            break;
            case 15: 
                if (roleInfoPanel != null && roleInfoPanel.finished) {
                    roleInfoPanel = null;
                    attackIcon = null;
                    cursorImage2 = null;
                    numberImage = null;
                }

                if (battleWindow != null && battleWindow.finished) {
                    shadowImage = null;
                    battleWindow = null;
                    equipImage = null;
                    arrowImage = null;
                    boxIndexImage = null;
                    boxFrames = null;
                }

                if (armPanel != null && armPanel.finished) {
                    armPanel = null;
                    armImage = null;
                    arrowImage = null;
                    boxFrames = null;
                }

                if (menuPanel != null && menuPanel.finished) {
                    menuPanel = null;
                }

                if (bagPanel != null && bagPanel.finished) {
                    bagPanel = null;
                }
            break;
            default: 
            	break;
            }
        }

    // 在顶部消息栏显示一条滚动消息
    public void showMessage(String s) {
    	// 初始化控制各动画动作的变量
    	perImageOffsetY = -(fontHeight + 6);
    	frameAdvancePerStep = 5;
		hitTimer = 0;
		this.messageText = s;
		messageWidth = baseFont.stringWidth(this.messageText);

		expPoints = baseFont.stringWidth("消息：");       
		moveStep = 1;
		idle = true;
		
    }

		
    public void drawMessage() {
    	if(idle)
    	{
            drawFrame(GameCanvas.backgroundImages, 0, 0, w, fontHeight + 6);
    		// Once the slide-in reaches or passes 0, the offset is clamped there and scrolling
    		// starts with the text entering at the right edge. The offset moves in steps of 5, so
    		// it can overshoot. With fontHeight 16 it goes -22, -17, -12, -7, -2, 3, is drawn once
    		// at 3, and is clamped on the next call.
    		if (moveStep > 0 && hitTimer == 0 && perImageOffsetY >= 0) {
    			perImageOffsetY = 0;
    			this.isMoving = true;
    			attackPower = w;
    			defense = 0;
    			hitTimer = 1;
    		}
    		//消息栏滑入或收起
    		if ((moveStep > 0 && perImageOffsetY < 0) || (moveStep < 0 && perImageOffsetY > -(fontHeight + 6))) {
    			perImageOffsetY += moveStep * frameAdvancePerStep;
    		}
    		
    		graphics.setClip(0, 0, w, fontHeight + 6);
    		graphics.setColor(0xFFFF00);        	
    		graphics.drawString(new StringBuffer().append("消息：").toString(), 4, perImageOffsetY + 3, Graphics.TOP
    				| Graphics.LEFT);  
    		
    		//消息栏展开后横向滚动消息
    		 if (hitTimer >= 1) {
    			attackPower -= 3; //移动步长
    		 	graphics.setClip(expPoints, 3, w - expPoints - 4, fontHeight + 6);
    		 	graphics.setColor(0xFFFFFF);
    			graphics.drawString(new StringBuffer().append(messageText).toString(), attackPower, perImageOffsetY + 3,
    					Graphics.TOP | Graphics.LEFT);
        		
    			// A pass ends once the text has moved past the left edge by its own width plus one
    			// clip width. Example: w 240, label 40 and message 100 give a threshold of -100 -
    			// 196 = -296. Starting at 240 and moving 3 per call, the text needs 179 calls.
    			// After the first pass the bar starts closing.
    			if (attackPower < -messageWidth - (w - expPoints - 4)) {
    				defense++; //已滚动完的次数
    				attackPower = w; //从屏幕右侧重新开始
    				if (defense >= 1) {
    					hitTimer = 0; //重置
    					moveStep = -1;//消息收起
    				}
    			}
    		}
    		 
    		//消息栏完全收起后隐藏
    		if ((moveStep < 0 && perImageOffsetY <= -(fontHeight + 6))) {
    			hideMessage();
    		}
    		
    		
    	}
		
	}
    
    
    
    /**
     * Clears idle so drawMessage stops drawing the bar, then requests garbage collection.
     */
    public void hideMessage() {
    	
    	idle = false;
		System.gc(); // 垃圾回收
	}
    

    
    
    /**
     * Draws the bottom status bar. It has an HP gauge in the middle, the two halves of
     * armorImages[0] as end caps, and two vertical gauges cut from armorImages[1], with mana on
     * the left and energy on the right.
     */
    public void drawPlayerBars()
    {
        int ox = 0, oy;
        int ax, ay;	
        int width;
        width = w - armorImages[0].getWidth()/2; 
        oy = h - armorImages[0].getHeight(); 
        
        	graphics.setClip(0, oy, w, armorImages[0].getHeight());

    			//绘制HP条
            	graphics.setColor(0x382010);
        		graphics.fillRect(ox + 41, oy + 13, 94, 14);
        		
            	// The HP fill is 79 two-pixel strips that fade from yellow toward red across 158
            	// pixels. The clip width 158 * hp / maxHp reveals only the filled share, so 50 of
            	// 200 HP shows 39 pixels. maxHp must not be zero.
            	graphics.setClip(ox + 41, oy + 13, 158 * player.hp / player.maxHp, 15);
            	for (int i = 0; i < 79; i++) {
            		graphics.setColor(0xff, 0xff * (86 - i) / 86, 0);
            		graphics.fillRect(ox + 41 + i * 2, oy + 13, 2, 15);
            	}
            	
        		graphics.setClip(0, 0, w, h);
        		
        		//绘制HP条边框
            	graphics.setColor(0xd89038);
        		graphics.drawRect(ox + 39, oy + 11, 162, 18);
            	graphics.setColor(0xf8e060);
        		graphics.drawRect(ox+40, oy+12, 160, 16);
            	graphics.setColor(0x702000);
        		graphics.drawRect(ox+41, oy+13, 158, 14);
        		
        		//绘制状态栏左右两端的框图
            	graphics.setClip(ox, oy, armorImages[0].getWidth()/2, armorImages[0].getHeight());
            	graphics.drawImage(armorImages[0], ox, oy, Graphics.TOP | Graphics.LEFT);
            	graphics.setClip(width, oy, armorImages[0].getWidth()/2, armorImages[0].getHeight());
            	graphics.drawImage(armorImages[0], width - armorImages[0].getWidth()/2, oy, Graphics.TOP | Graphics.LEFT);	
    	
    		//绘制左右两侧的竖条
    		int zw = armorImages[1].getWidth()/2;
    		int zh = armorImages[1].getHeight();	
    		ax = ox + 4;
    		ay = oy + 11;
    		// The clip keeps only the bottom share of the image, so the gauge fills upward. With
    		// zh 40 and mana 25 of 100, the clip is 10 pixels tall and starts 30 pixels below the
    		// gauge top. The energy gauge below works the same way.
    		graphics.setClip(ox + 4, oy + 11 + (zh - player.mana * zh / player.maxMana), zw, player.mana * zh / player.maxMana);
    		graphics.drawImage(armorImages[1], ax, ay, Graphics.TOP | Graphics.LEFT);
    		ax = ox + 220;
    		ay = oy + 11;
    		graphics.setClip(ax, oy + 11 + (zh - player.energy * zh / player.maxEnergy), zw, player.energy * zh / player.maxEnergy);
    		graphics.drawImage(armorImages[1], ax - zw, ay, Graphics.TOP | Graphics.LEFT);
    }
    
    
    public void drawCoinIndicator() {
    	graphics.setClip(w - coinIcon.getWidth(), 4, coinIcon.getWidth(), coinIcon.getHeight());
    	graphics.drawImage(coinIcon, w - coinIcon.getWidth(), 4, Graphics.TOP | Graphics.LEFT);
    	graphics.setColor(0x00ff00);
    	// 按比例把玩家在地图上的位置换算到小地图上
    	int x1 = 20 * player.x / (attack * tileWidth); //x1投影的x位置
    	int y1 = 20 * player.y / (mapRows * tileHeight); 
    	
    	// 光点闪烁
    	if (((animFrame / 2) % 2) == 0) {
    		graphics.fillRect(w - coinIcon.getWidth() + 7 + x1, 10 + y1, 1, 1);
    	}
    }
    
    public void drawNotice() {
		// keyA selects the message and must be 0 or 1. noticeTimer counts the frames drawn, and
		// the flag clears once the count passes 20. The three warnings below work the same way
		// with their own flag and counter, and the strength warning clears after 10.
		if (isFighting) {
			noticeTimer++;
			graphics.setClip(0, 0, w, h);
			graphics.setColor(0xff0000);
			graphics.drawString(magicErrors[keyA], (w - baseFont.stringWidth(magicErrors[keyA])) / 2,
					(h - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
			
			if (noticeTimer > 20) {
                isFighting = false;
			}
		}
	}
  
    public void drawStrengthWarning() {
		if (boss) {
			keyC++;
			graphics.setClip(0, 0, w, h);
			graphics.setColor(0xff0000);
			graphics.drawString("體力值不夠！", (w - baseFont.stringWidth("體力值不夠！")) / 2,
					(h - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
			
			if (keyC > 10) {
                boss = false;
			}
		}
    }
    
    public void drawDragonWarning() {
  		if (dragonWarningA) {
  			dragonWarningA2++;
  			graphics.setClip(0, 0, w, h);
  			graphics.setColor(0xff0000);
  			graphics.drawString(dragonHints[0], (w - baseFont.stringWidth(dragonHints[0])) / 2,
  					(h - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
  			graphics.drawString(dragonHints[1], (w - baseFont.stringWidth(dragonHints[1])) / 2,
  					(h - fontHeight) / 2 + fontHeight, Graphics.TOP | Graphics.LEFT);
  			
  			if (dragonWarningA2 > 20) {
  				dragonWarningA = false;
  			}
  		}
  	}
  
    public void drawMenuWarning() {
  		if (isSpawning) {
  			keyB++;
  			graphics.setClip(0, 0, w, h);
  			graphics.setColor(0xff0000);
  			graphics.drawString("不能使用功能表選項！",
  					(w - baseFont.stringWidth("不能使用功能表選項！")) / 2,
  					(h - fontHeight) / 2, Graphics.TOP | Graphics.LEFT);
  			
  			if (keyB > 20) {
  				isSpawning = false;
  			}
  		}
  	}

	// 移動技能表的選項
	public void drawSkillPanel()
	{
		// The icon column is fixed at x 0, y 40 and holds eight 16-pixel slots. skbolYII is the
		// top of the selected slot, counted from the bottom: index 0 gives 40 + 7 * 16 + 1 = 153,
		// and index 7 gives 41. The name label slides out from behind the column, whose right edge
		// is skbolXII.
		int skbolXI = 0; //默认绘制位置
		int skbolYI = 40;
		int skbolw = 16;
		int skbolh = 16;
		int skbolXII = skbolXI + skbolw;
		int skbolYII = skbolYI + (7 - selectedIndex) * skbolh + 1;
		// Slide-in moves 8 pixels per call until it passes skbolXII, then clamps there. The pause
		// counts saveSlot past 20 and then starts the slide-out. Slide-out stops with the label 5
		// pixels clear of the column edge. saveSlot is not reset in this method.
		switch (skillBarState) {
		case 0: //滑入
			skillBarX += 8;
			if (skillBarX > skbolXII) {
				skillBarX = skbolXII;
				skillBarState = 1;
			}
			break;
		case 1: //停留
			saveSlot++;
			if (saveSlot > 20) {
				skillBarState = 2;
			}
			break;
		case 2: //滑出
			skillBarX -= 8;
			if (skillBarX < skbolXII - skillBarWidth - 5 ) {
				skillBarX = skbolXII - skillBarWidth - 5;
			}
			
			break;
		default:
			break;
		}    	 
		 
		graphics.setClip(0,0, w , h);   
		//绘制技能名称和等级
	    graphics.setColor(0xffff00);
	    graphics.fillRoundRect(skillBarX, skbolYII, skillBarWidth, fontHeight, 2, 4);
      
		graphics.setColor(0x000000);
		graphics.drawString(new StringBuffer().append(skillTable[selectedIndex][0]).append(skillLevels[selectedIndex]).append("級").toString(), skillBarX + 5, skbolYII, Graphics.TOP
				| Graphics.LEFT);
		
		graphics.setColor(0xc39e6a);
		graphics.fillRect(skbolXI, skbolYI,skbolw + 3, skbolh * 8 + 3);
		graphics.setColor(0x52482f);
		graphics.fillRect(skbolXI + 1, skbolYI + 1, skbolw + 1, skbolh * 8 + 1);
		
		graphics.drawImage(skillImages[0], skbolXI + 1, skbolYI + 1, Graphics.TOP | Graphics.LEFT);
		//绘制0-7的图标
		for (int i = 7; i >= 0; i--) {
			// Only the first 8 - compoundskill rows get the skillImages[1] icon. With
			// compoundskill 3, rows 0 to 4 are drawn.
			if (i < (8 - compoundskill)) {//该图标可见
				graphics.drawImage(skillImages[1], skbolXI + 1, skbolYI + i * skbolh + 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		drawGlow(skbolXI + 1, skbolYII, skbolw, skbolh);
	}
	

    public void drawStatusBars()
    {
    	// Only forms 0 to 3 have this HUD: forms 0 and 1 use iconImages[0], and forms 2 and 3 use
    	// iconImages[1]. The gauges are clipped to charge / maxCharge and attack_anim_counter /
    	// 400. So 30 of 60 charge shows half a bar, and the initial counter of 400 shows a full
    	// second bar.
    	if (3 >= player.form) {
    		int xx = iconImages[0].getWidth();
    		int yy = 8;

    		graphics.drawImage(iconImages[player.form <= 1 ? 0 : 1], 0, yy, Graphics.TOP | Graphics.LEFT);

    		//绘制两条计量条的底图
    		graphics.drawImage(iconImages[2], xx, yy + iconImages[0].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
    		graphics.drawImage(iconImages[2], xx - 4, yy + iconImages[0].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
    		
    		graphics.setClip(xx, yy + iconImages[0].getHeight() - 10, iconImages[2].getWidth() * player.charge / player.maxCharge, iconImages[2].getHeight());
    		graphics.drawImage(iconImages[3], xx, yy + iconImages[0].getHeight() - 10, Graphics.TOP | Graphics.LEFT);
    		graphics.setClip(xx - 4, yy + iconImages[0].getHeight() - 4, iconImages[4].getWidth() * attack_anim_counter / 400, iconImages[4].getHeight());
    		graphics.drawImage(iconImages[4], xx - 4, yy + iconImages[0].getHeight() - 4, Graphics.TOP | Graphics.LEFT);
    	}

    }
    
  
    /**
     * 主選單
     * @param x 選單左上角X坐標
     * @param y 選單左上角Y坐標
     */
    public void drawMenuPanel(int x, int y) {
		//绘制选单底框
		drawFrame(battleImages, x, y, dialogWidth, dialogHeight);
		graphics.setClip(x, y, dialogWidth, dialogHeight);
		String option = "";
		for (int i = 0; i < mainMenuItems.length; i++) {
    		graphics.setColor(0xffff00);
    		String name = "";
			option = mainMenuItems[i];
			// Row 1 gets the on/off label appended, indexed by currentLevel, so currentLevel must
			// be 0 or 1 here. When encounterRate is 3, the bare label is shown.
			if (encounterRate != 3 && i == 1) {
				option = new StringBuffer().append(mainMenuItems[i]).append(toggleLabels[currentLevel]).toString();
			}
			
			// The row at menuCursor2 is drawn with drawOutlinedText in red and yellow instead of
			// plain yellow.
			if (i == menuCursor2) {
				drawOutlinedText(option, x + 9, y + 10 + i * fontHeight, 0xff0000, 0xffff00);
			} else {
				graphics.drawString(option, x + 9, y + 10 + i * fontHeight, Graphics.TOP | Graphics.LEFT);

			}
		}
	}
	
	/**
	 * itemCounts holds trigger tile numbers, and itemNames2 holds the script names at the same
	 * indexes. Returns the first index whose tile matches and whose name is set, or -1. itemNames2
	 * must be at least as long as itemCounts.
	 */
	public int findScriptIndex(int tile) {
		for (int i = 0; i < itemCounts.length; i++) {
			if (tile == itemCounts[i] && itemNames2[i] != null) {
				return i;
			}
		}
		return -1;
	}
	
	public void moveToTile(int dir) {
		// While the player is in state 1, a press neither moves the player nor fires a trigger.
		if (player.state == 1)
		{
			return;
		}
		player.setDirection(dir);
		loopIndex = -1;
		// 玩家碰撞框中心所在的格子编号
		int tile = (player.y + player.boxY + player.boxHeight / 2) / tileHeight * attack + (player.x + player.boxX + player.boxWidth / 2)
				/ tileWidth;
		// Tiles are numbered row * attack + column. Example: a box center at (100, 50) with
		// 16-pixel tiles and 40 columns gives row 3, column 6, tile 126.
		int index = findScriptIndex(tile);
		
		// A script runs only in mode 5, on a trigger tile that differs from lastTileIndex;
		// otherwise the player walks. tile is taken before moving, and lastTileIndex is updated
		// only on the walking branch. So a trigger fires on the next press after stepping onto its
		// tile, and again on each later press while the player stays there.
		if (index == -1 || lastTileIndex == tile || currentMode != 5) {
			lastTileIndex = tile;
			// 保存当前方向
			byte tmpD = player.direction;
			
			// 処理人物连动逻辑
			for (int i = 0; i < player.stepDirections.length; i++) {
				// Each entry of stepDirections is tried separately, so one blocked component does
				// not stop the others from scrolling. The facing saved before the loop is restored
				// afterwards.
				player.setStepDirection(player.stepDirections[i]);
				
				if (canMove(player)) {
					scrollView(player.stepDirections[i]);
				}
			}
			
			player.setDirection((int) tmpD);
		} else {
			String spriteId = itemNames2[index];
				// 获取脚本名称
				chatText = new StringBuffer().append("/").append(spriteId).toString();
				
				// compareTo returning 0 means the strings are equal. These three map and script
				// pairs skip loadScript. Instead they start a scripted move of currentUnit 0 in
				// direction u_l or u_r and push state 1.
				if (currentMapFile.compareTo("/1.pak") == 0 && chatText.compareTo("/next.s") == 0) {
					currentUnit = 0;
					startMove(parseDirection("u_l"), 1);
					pushState(1);
				}
				else if (currentMapFile.compareTo("/3.pak") == 0 && chatText.compareTo("/next.s") == 0) {
					currentUnit = 0;
					startMove(parseDirection("u_l"), 1);
					pushState(1);
				}
				else if (currentMapFile.compareTo("/5.pak") == 0 && chatText.compareTo("/51.s") == 0) {
					currentUnit = 0;
					startMove(parseDirection("u_r"), 1);
					pushState(1);
				}
				else {
					// Any other trigger loads the script at the path "/" + name for hero.
					loadScript(hero, chatText);
				}
		}
	}
	
}
