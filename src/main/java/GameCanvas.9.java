/*
 * Draws the game's menu overlays on a MIDP Canvas: a character status panel, a seven-slot
 * equipment layout with a slider, a 3x3 item grid with a scroll bar, an eight-node skill tree, a
 * block of text lines, and a two-grid shop with the gold total. drawScreen picks one layout from
 * screenState and draws it through the shared static Graphics g, using images and byte tables that
 * must be loaded before the first call. Icons are cut from sprite sheets by clipping to a 24x24
 * window and shifting the sheet so that icon number n (n >= 1) lands in it, while 0 leaves a cell
 * empty. Cursor positions come from static fields, and menuIndex and dropRate animate the cursor
 * and the glow between frames.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Icon numbers for the first four equipment slots, where 0 is empty and n picks cell n-1 of
	 * equipImage.
	 */
	public static byte[] costTableA;
	/**
	 * Read for equipment slots 4-6 and for all six left shop cells in phase 26, so it needs at
	 * least six entries.
	 */
	public static byte[] costTableB;
	/**
	 * Read for nine cells by the 3x3 grid and for six left shop cells in phase 25.
	 */
	public static byte[] armorTable;
	/**
	 * Icon numbers for the six cells of the right shop grid.
	 */
	public static byte[] accessoryTable;

	/**
	 * Skill node index 0-7, used for barXs/barYs, skillLevels and the skillTable row.
	 */
	public int selectedSkill;
	/**
	 * In the skill screen this holds the pixel width of the label bubble, computed on each draw.
	 */
	public int enemyCount;
	public static final String transformMessages[] = {
	        "變成威猛的獨角龍! ", "變回到 ", "攻擊: ", " 防禦: "
	    };

	/**
	 * Indexed by player.roleId / 2, so role ids 0-5 map to the three names.
	 */
	public static final String characterNames[] = {"帕索", "西塔", "醫士羅傑"};
	/**
	 * An itemTabIndex past the last entry is clamped to the final name when drawn.
	 */
	public static final String equipSlotNames[] = {"頸鏈", "武器", "胸甲", "手指", "裝備"};
	public static final String shopNames[] = {"物品店鋪", "裝備店鋪"};
	public static final String shopCategories[] = {"购买物品", "购买装备", "购买技能"};

	public static Player player;

	/**
	 * In the shop layout only 25 and 26 are told apart; they pick the title and the left table.
	 */
	public static byte phase;
	/**
	 * Chooses the drawScreen layout, and also whether a cursor is shown (17 but not 18/30, 20 but
	 * not 21, 25/26 only in the shop).
	 */
	public static byte screenState;
	// 0: left (shop) grid is active, 1: right grid is active
	public static byte panelSide;

	public static final Font letters = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static final int fontHeight = letters.getHeight();

	/**
	 * Must be assigned before drawScreen or drawGlow is called, since every draw goes through it.
	 */
	public static Graphics g;
	public static int VIEW_WIDTH;
	public static int VIEW_HEIGHT;
	/**
	 * Index 0 is a vertical strip of 16-pixel skill icons and index 1 is the lock overlay.
	 */
	public static Image [] fightNumber;
	public static Image attackIcon;
	public static Image cursorImage2;
	public static Image numberImage;
	public static Image arrowImage;
	public static Image boxIndexImage;
	public static Image panelImage;
	public static Image buttonImage;
	public static Image equipImage;
	/**
	 * Index 0 and 1 are end caps of a bar and index 2 is the slider drawn inside it.
	 */
	public static Image[] boxFrames;
	public static Image shadowImage;
	// animation tick, makes the selection cursor wobble
	public static int menuIndex;
	/**
	 * Absolute item index in the 3x3 grid; skillCS is the first visible row, so the highlighted
	 * cell is skillCursor - skillCS * 3.
	 */
	public static int skillCursor;

	/**
	 * The slider moves 2 pixels per step of equipPos, and slots 4-6 highlight cell equipPos -
	 * equipBase.
	 */
	public static int equipPos;
	public static int equipBase;

	/**
	 * Seven slot positions relative to (x, y); the first four read costTableA and the last three
	 * read costTableB.
	 */
	public int[] hudX={68,21,67,114,45,74,103};
	public int[] hudY2={18,48,83,46,145,145,145};
	public int textOffsetX = 72;
	public int textOffsetY = 55;

	public static int itemTabIndex;
	public static int skillCS;

	/**
	 * Shop cursors are absolute indices; the base fields count scrolled rows of two cells, so the
	 * visible cell is cursor - base * 2.
	 */
	public static int armorCursor;
	public static int armorBase;
	public static int accCursor;
	public static int accBase;

	/**
	 * Eight skill nodes: 0-2 form a column at x 50 and 3-7 a column at x 100, with y decreasing
	 * upward.
	 */
	public int[] barXs={50,50,50,100,100,100,100,100};
	public int[] barYs={145,122,99,145,122,99,76,53};
	/**
	 * Nodes with index at or above this get the lock overlay.
	 */
	public int maxUnlockedSkill=0;
	
	public int points;
	// phase of the animated highlight frame
	public int dropRate;
	public static String[] menuLines;

	public int[] skillLevels=new int[8];

	public void drawScreen(int x, int y, int gangViewWidth, int gangViewHeight) {
		int j5;
		int k4;
		int l4;
		int i5;
		
		int j4;
		j5 = 0;
		j4 = 0;
		switch (screenState) {
		// Status panel, with the portrait centred on screen and the text block anchored 10 pixels
		// left of and below the centred cursorImage2.
		case 16:
			k4 = (VIEW_WIDTH - attackIcon.getWidth()) / 2;
			l4 = (VIEW_HEIGHT - attackIcon.getHeight()) / 2;
			// One glyph of the digit strip is one eleventh of its width; j5 is one fifth of the
			// panel height and sets the row step.
			i5 = numberImage.getWidth() / 11;
			j5 = cursorImage2.getHeight() / 5;
		
			g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			g.drawImage(attackIcon, x + k4, y + l4, Graphics.LEFT | Graphics.TOP);
		
			k4 = (VIEW_WIDTH - cursorImage2.getWidth()) / 2;
			l4 = (VIEW_HEIGHT - cursorImage2.getHeight()) / 2;
			j4 = x + k4 - 10;
			k4 = y + l4 + 10;
		
			g.drawImage(cursorImage2, j4, k4, Graphics.LEFT | Graphics.TOP);
			g.setColor(16776960);
		
			g.drawString(characterNames[player.roleId / 2], j4 + 35, k4, Graphics.LEFT | Graphics.TOP);
			g.drawString(player.level + " 級",
					j4 + cursorImage2.getWidth(), k4, Graphics.LEFT | Graphics.TOP);
		
			// The k4 += inside each call moves down one row before drawing, so HP, MP, EXP and
			// attack stack. Defense then reuses the attack row at the panel's right edge.
			drawDigitString(player.hp + "/" + player.maxHp, numberImage, j4 + 35, k4 +=j5 + 3, i5);
		
			drawDigitString(player.mp + "/" + player.maxMp, numberImage, j4 + 35, k4 += j5 + 3, i5);
		
			drawDigitString(player.exp + "/" + player.maxExp, numberImage, j4 + 35, k4 += j5 + 3, i5);
		
			drawDigitString(player.attack + "", numberImage, j4 + 35, k4 += j5 + 3, i5);
		
			drawDigitString(player.defense + "", numberImage, j4 + cursorImage2.getWidth(), k4, i5);
			break;
		case 17:
		case 18:
		case 30:
			g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			// The bar is 70 pixels plus the slider width, so the slider at equipPos * 2 stays
			// inside for equipPos 0-35.
			k4 = 70 + boxFrames[2].getWidth();
			l4 = boxFrames[2].getHeight();
			i5 = (VIEW_WIDTH - k4) / 2;
			// The bar sits below hudY2[4], the slot row at 145, plus one cell height.
			j5 = y + hudY2[hudY2.length - 3] + arrowImage.getHeight();
			g.setColor(12 << 16);
			// A filled bar with a second fill inset one pixel top and bottom leaves a border line
			// in the first colour.
			g.fillRect(i5, j5 + 5, k4, l4);
			g.setColor(0);
			g.fillRect(i5, (j5 + 5) + 1, k4, l4 - 2);
			g.drawImage(boxFrames[0], i5 - boxFrames[0].getWidth(), j5 + 5 - 2, Graphics.LEFT | Graphics.TOP);
			g.drawImage(boxFrames[1], i5 + k4, j5 + 5 - 2, Graphics.LEFT | Graphics.TOP);
			g.drawImage(boxFrames[2], i5 + equipPos * 2, j5 + 5, Graphics.LEFT | Graphics.TOP);
			g.drawImage(shadowImage, x + (VIEW_WIDTH - shadowImage.getWidth()) / 2, y + 20, Graphics.LEFT | Graphics.TOP);
			// Columns in the 24-pixel equipImage sheet. With 8 columns, icon 10 is at column 1,
			// row 1, so the sheet is shifted 24 left and 24 up.
			i5 = equipImage.getWidth() / 24;
			j4 = 0;
			k4 = 0;

			for (l4 = 0; l4 < hudX.length; l4++) {
				int i2=x+hudX[l4], j3=y+hudY2[l4];
				int k3 = 0;
				if (l4 >= 4)
					j4 = 1;
				g.setClip(i2, j3, arrowImage.getWidth(), arrowImage.getWidth());
				g.drawImage(arrowImage, i2, j3, Graphics.LEFT | Graphics.TOP);
				if ((l4 < 4 && costTableA[l4] >= 1) ||
						(l4 >= 4 && costTableB[l4 - 4] >= 1)
						) {
					k3 = l4 >= 4 ? costTableB[l4 - 4]:costTableA[l4];
					int i1 = (arrowImage.getWidth() - 24) / 2;
					int j1 = (arrowImage.getHeight() - 24) / 2;
					g.setClip(i2 + i1, j3 + j1, 24, 24);
					g.drawImage(equipImage, i2 + i1 - 24 * ((k3 - 1) % i5),
							j3 + j1 - 24 * ((k3 - 1) / i5), Graphics.LEFT | Graphics.TOP);
				}
			}

			// Cursors are drawn in a second pass so they overlap cells already painted instead of
			// being covered by later ones.
			for (l4 = 0; l4 < hudX.length; l4++) {
				i5 = x + hudX[l4];
				j5 = y + hudY2[l4];
				j4 = 0;
				if (l4 >= 4)
					j4 = 1;
				if (screenState == 17) {
					// The cursor is offset half a cell, plus a pixel that toggles every two
					// menuIndex ticks to make it wobble.
					g.setClip(i5 + arrowImage.getWidth() / 2 + (menuIndex / 2) % 2,
							j5 + arrowImage.getHeight() / 2 + (menuIndex / 2) % 2, arrowImage.getWidth(),
							arrowImage.getHeight());
					if (itemTabIndex < 4 && l4 == itemTabIndex) {
						g.drawImage(boxIndexImage, i5 + arrowImage.getWidth() / 2 + (menuIndex / 2) % 2,
								j5 + arrowImage.getHeight() / 2 + (menuIndex / 2) % 2,
								Graphics.LEFT | Graphics.TOP);
					} else if (itemTabIndex >= 4 && l4 == 4 + (equipPos - equipBase)) {
						g.drawImage(boxIndexImage, i5 + arrowImage.getWidth() / 2 + (menuIndex / 2) % 2,
								j5 + arrowImage.getHeight() / 2 + (menuIndex / 2) % 2,
								Graphics.LEFT | Graphics.TOP);
					}
				}
			}

			g.setClip(x + textOffsetX, y + textOffsetY, 50, 30);
			drawOutlinedText(equipSlotNames[itemTabIndex
					> equipSlotNames.length - 1
					? equipSlotNames.length - 1
					: itemTabIndex], x + textOffsetX, y + textOffsetY, 16711680, 16777215);
			break;
		case 20:
		case 21:
			// Columns in the 24-pixel panelImage sheet, used to find each icon's cell.
			i5 = panelImage.getWidth() / 24;
			g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			int i3 = 3;
			l4 = (VIEW_WIDTH - arrowImage.getWidth() * i3) / 2;
			// scroll bar beside the 3x3 grid
			int listHeight = 55 + boxFrames[2].getHeight();
			j5 = boxFrames[2].getWidth();
			k4 = x + l4 + arrowImage.getWidth() * 3 + 5;
			// Centres the scroll bar vertically against the three grid rows that start at y + 60.
			j4 = y + 60 + (arrowImage.getHeight() * i3 - listHeight) / 2;
			g.setColor(12 << 16);
			g.fillRect(k4, j4, j5, listHeight);
			g.setColor(0);
			g.fillRect(k4 + 1, j4, j5 - 2, listHeight);
			g.drawImage(boxFrames[0], k4 - 2, j4 - boxFrames[0].getHeight(), Graphics.LEFT | Graphics.TOP);
			g.drawImage(boxFrames[1], k4 - 2, j4 + listHeight, Graphics.LEFT | Graphics.TOP);
			// The slider moves 5 pixels per grid row. For example, skillCursor 7 is row 2, an
			// offset of 10.
			g.drawImage(boxFrames[2], k4, j4 + skillCursor / 3 * 5, Graphics.LEFT | Graphics.TOP);

			for (k4 = 0; k4 < 9; k4++) {
				int cellX = x + l4 + arrowImage.getWidth() * (k4 % i3);
				int cellY = y + 60 + arrowImage.getHeight() * (k4 / i3);
				g.setClip(cellX, cellY, arrowImage.getWidth(), arrowImage.getHeight());
				g.drawImage(arrowImage, cellX, cellY, Graphics.LEFT | Graphics.TOP);
				// The grid always shows armorTable[0..8]; only the cursor cell depends on skillCS.
				if (armorTable[k4] >= 1) {
					int i2 = (arrowImage.getWidth() - 24) / 2;
					int j1 = (arrowImage.getHeight() - 24) / 2;
					g.setClip(cellX + i2, cellY + j1, 24, 24);
					g.drawImage(panelImage, cellX + i2 - 24 * ((armorTable[k4] - 1) % i5),
							cellY + j1 - 24 * ((armorTable[k4] - 1) / i5), Graphics.LEFT | Graphics.TOP);
				}
			}

			for (k4 = 0; k4 < 9; k4++) {
				i5 = x + l4 + arrowImage.getWidth() * (k4 % i3);
				j5 = y + 60 + arrowImage.getHeight() * (k4 / i3);
				// For example, skillCursor 10 with skillCS 2 highlights cell 4, the centre.
				if (screenState == 20 &&
						skillCursor - skillCS * 3 == k4)
				{  
					g.setClip(i5 + arrowImage.getWidth() / 2 + (menuIndex / 2) % 2,
							j5 + arrowImage.getHeight() / 2 + (menuIndex / 2) % 2, arrowImage.getWidth(),
							arrowImage.getHeight());
					g.drawImage(boxIndexImage, i5 + arrowImage.getWidth() / 2 + (menuIndex / 2) % 2,
							j5 + arrowImage.getHeight() / 2 + (menuIndex / 2) % 2,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			break;
		case 23:
			// Skill nodes are 16x16 pixels.
			i3 = 16;
			i5 = 16;
			g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			g.setColor(16776960);
			g.drawString("剩餘技能點：" + points, x
					+ (VIEW_WIDTH - letters.stringWidth("剩餘技能點：" + points)) / 2,
					y + barYs[0] + 25,
					Graphics.LEFT | Graphics.TOP);
			g.setColor(16777215);
			// Connector lines join nodes 0-2 vertically, nodes 3-7 vertically, and nodes 2 and 5
			// horizontally at y 99.
			g.drawLine(x + barXs[0] + i3 / 2, y + barYs[0],
					x + barXs[2] + i3 / 2, y + barYs[2]);
			g.drawLine(x + barXs[3] + i3 / 2, y + barYs[3],
					x + barXs[7] + i3 / 2, y + barYs[7]);
			g.drawLine(x + barXs[2], y + barYs[2] + i5 / 2,
					x + barXs[5], y + barYs[5] + i5 / 2);

			for (int k2 = 0; k2 < barXs.length; k2++) {
				g.setColor(12820074);
				g.drawRect(x + barXs[k2] - 2, y + barYs[k2] - 2, i3 + 2, i5 + 2);
				g.setColor(5392431);
				g.fillRect(x + barXs[k2] - 1, y + barYs[k2] - 1, i3 + 1, i5 + 1);
			}

			for (int l2 = 0; l2 < barXs.length; l2++) {
				g.setClip(x + barXs[l2], y + barYs[l2], i3, i5);
				// Node l2 shows band (7 - l2) of the icon strip. For node 0 the strip is shifted
				// up 7 * 16 = 112 pixels.
				g.drawImage(fightNumber[0], x + barXs[l2], y + barYs[l2] - i5 * ((barXs.length - 1) - l2), Graphics.LEFT | Graphics.TOP);
				// skills not yet unlocked get the lock overlay
				if (l2 >= maxUnlockedSkill)
					g.drawImage(fightNumber[1], x + barXs[l2], y + barYs[l2], Graphics.LEFT | Graphics.TOP);
			}

			drawGlow(x + barXs[selectedSkill] - 2, y + barYs[selectedSkill] - 2, i3 + 2, i5 + 2);
			g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			// The bubble is the label width plus 10 pixels of padding, centred over the node and
			// placed fontHeight + 8 above it.
			enemyCount = letters.stringWidth(skillTable[selectedSkill][0] + skillLevels[selectedSkill] + "級") + 10;
			j4 = x + barXs[selectedSkill] + (i3 - enemyCount) / 2;
			k4 = y + barYs[selectedSkill] - fontHeight - 8;
			g.setColor(16776960);
			g.fillRoundRect(j4, k4, enemyCount, fontHeight + 4, 2, 4);
			g.setColor(0);
			g.drawString(skillTable[selectedSkill][0] + skillLevels[selectedSkill] + "級", j4 + 5, k4 + 2, Graphics.LEFT | Graphics.TOP);
			break;
		case 24:
			g.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
			g.setColor(14211288);
			// Centres the text block assuming 100 pixels of width, with rows spaced fontHeight +
			// 5.
			int k9 = VIEW_WIDTH - 100;
			int j10 = VIEW_HEIGHT - (fontHeight + 5) * menuLines.length;
			for (int l10 = 0; l10 < menuLines.length; l10++) {
				g.drawString(menuLines[l10], x + k9 / 2,
						y + j10 / 2 + (fontHeight + 5) * l10,
						Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 31:
			i5 = panelImage.getWidth() / 24;
			k4 = 0;
			j5 = 0;
			l4 = 0;
			// The header clip covers the top 60 pixels, where the grids begin.
			g.setClip(x, y, VIEW_WIDTH, 60);
			if (phase == 25)
				k4 = 0;
			else if (phase == 26)
				k4 = 1;
			drawOutlinedText(shopNames[k4],
					x + (VIEW_WIDTH - letters.stringWidth(
							shopNames[k4]))
							/ 2, y + 10, 16711680, 16776960);

			g.drawImage(buttonImage, x + 15, y + 40,
					Graphics.LEFT | Graphics.TOP);
			// Gold digits use a fixed glyph step of 7 instead of the width derived from
			// numberImage.
			drawDigitString(player.gold + "", numberImage, x + 15 + buttonImage.getWidth() + 5, y + 42, 7);

			for (int j9 = 0; j9 < 6; j9++) {
				int cellWidth = arrowImage.getWidth();
				int cellHeight = arrowImage.getHeight();
				// Left grid is two columns by three rows at x + 10, and the right grid starts at x
				// + 100.
				int l7 = x + 10 + j9 % 2 * cellWidth;
				int l8 = y + 60 + j9 / 2 * cellHeight;
				g.setClip(l7, l8, cellWidth, cellHeight);
				g.drawImage(arrowImage, l7, l8,
						Graphics.LEFT | Graphics.TOP);
				if (phase == 25)
					k4 = armorTable[j9];
				else if (phase == 26)
					k4 = costTableB[j9];
				// For phases other than 25 and 26, k4 keeps its value from the header or the
				// previous cell.
				if (k4 >= 1) {
					int l9 = l7 + (cellWidth - 24) / 2;
					int k10 = l8 + (cellHeight - 24) / 2;
					g.setClip(l9, k10, 24, 24);
					g.drawImage(panelImage, l9 - 24
							* ((k4 - 1) % i5),
							k10 - 24
									* ((k4 - 1) / i5),
							Graphics.LEFT | Graphics.TOP);
				}
			}
			for (int i10 = 0; i10 < 6; i10++) {
				int i6 = arrowImage.getWidth();
				int l10 = arrowImage.getHeight();
				int i8 = x + 10 + i10 % 2 * i6;
				int k7 = y + 60 + i10 / 2 * l10;
				// Only one grid shows a cursor at a time, chosen by panelSide.
				if ((screenState == 25 || screenState == 26) && panelSide == 0
						&& armorCursor
								- armorBase * 2 == i10)

				{
					g.setClip(i8 + arrowImage.getWidth() / 2
							+ (menuIndex / 2) % 2, k7 + arrowImage.getHeight()
							/ 2 + (menuIndex / 2) % 2, arrowImage.getWidth(),
							arrowImage.getHeight());
					g.drawImage(boxIndexImage, i8 + arrowImage.getWidth() / 2
							+ (menuIndex / 2) % 2, k7
							+ arrowImage.getHeight() / 2 + (menuIndex / 2) % 2,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			for (int j8 = 0; j8 < 6; j8++) {
				int j9 = arrowImage.getWidth();
				int l8 = arrowImage.getHeight();
				int l9 = x + 100 + j8 % 2 * j9;
				int i7 = y + 60 + j8 / 2 * l8;
				g.setClip(l9, i7, j9, l8);
				g.drawImage(arrowImage, l9, i7, Graphics.LEFT | Graphics.TOP);
				if (accessoryTable[j8] >= 1) {
					int k6 = (j9 - 24) / 2;
					int k8 = (l8 - 24) / 2;
					// The += moves l9 and i7 to the icon origin, so the sheet offset below is
					// measured from the inset cell.
					g.setClip(l9 += k6, i7 += k8, 24, 24);
					g.drawImage(panelImage, l9 - 24
							* ((accessoryTable[j8] - 1) % i5),
							i7 - 24
									* ((accessoryTable[j8] - 1) / i5),
							Graphics.LEFT | Graphics.TOP);
				}
			}

			for (int i9 = 0; i9 < 6; i9++) {
				int l9 = arrowImage.getWidth();
				int j8 = arrowImage.getHeight();
				int l7 = x + 100 + i9 % 2 * l9;
				int j7 = y + 60 + i9 / 2 * j8;
				if ((screenState == 25 || screenState == 26) && panelSide == 1
						&& accCursor
								- accBase * 2 == i9)

				{
					g.setClip(l7 + arrowImage.getWidth() / 2
							+ (menuIndex / 2) % 2, j7 + arrowImage.getHeight()
							/ 2 + (menuIndex / 2) % 2, arrowImage.getWidth(),
							arrowImage.getHeight());
					g.drawImage(boxIndexImage, l7 + arrowImage.getWidth() / 2
							+ (menuIndex / 2) % 2, j7
							+ arrowImage.getHeight() / 2 + (menuIndex / 2) % 2,
							Graphics.LEFT | Graphics.TOP);
				}
			}
			break;
		default:
			break;
		}
	}

	// Draws a running colour gradient around the given rectangle (green on the skill screen, orange elsewhere)
	public void drawGlow(int x1, int y1, int w1, int h1) {
		// The clip reaches 8 pixels past the rectangle so strokes on the right and bottom edges,
		// drawn at x1 + w1 - 1 and y1 + h1, are not cut off. Both w1 and h1 must be positive
		// because they are used as modulus and divisor.
		g.setClip(x1, y1, w1 + 8, h1 + 8);
		if (screenState != 23) {
			for (int k1 = 0; k1 < w1; k1++) {
				// Each pixel's ramp value is 255 * ((len - i + dropRate) % len) / len. With w1 =
				// 18 and dropRate 0, pixel 0 gets 0 and pixel 1 gets 240, and each call shifts the
				// ramp one pixel. The bottom edge runs mirrored so the colour flows around the
				// loop.
				g.setColor(255, 255 * (((w1 - k1) + dropRate) % w1) / w1, 0);
				g.fillRect(x1 + k1, y1, 1, 2);
				g.fillRect((x1 + w1) - 1 - k1, y1 + h1, 1, 2);
			}
			for (int i2 = 0; i2 < h1; i2++) {
				g.setColor(255, 255 * (((h1 - i2) + dropRate) % h1) / h1, 0);
				g.fillRect(x1 + w1 - 1, y1 + i2, 2, 1);
				g.fillRect(x1, (y1 + h1 - 1) - i2, 2, 1);
			}
		} else {
			for (int i2 = 0; i2 < w1; i2++) {
				g.setColor(0, 255 * (((w1 - i2) + dropRate) % w1) / w1, 0);
				g.fillRect(x1 + i2, y1, 1, 2);
				g.fillRect((x1 + w1) - 1 - i2, y1 + h1, 1, 2);
			}
			for (int j2 = 0; j2 < h1; j2++) {
				g.setColor(0, 255 * (((h1 - j2) + dropRate) % h1) / h1, 0);
				g.fillRect(x1 + w1 - 1, y1 + j2, 2, 1);
				g.fillRect(x1, (y1 + h1 - 1) - j2, 2, 1);
			}

		}
		// Advancing the offset on every call is what animates the glow across repeated frames.
		dropRate++;
	}

	// Big-endian conversion of the first four bytes
	public static int  bytesToInt(byte[] bytes) {
		// Only the first byte is left unmasked, so its sign becomes the result's sign, while the
		// others are masked to stop sign extension. For example, {0, 0, 1, 2} gives 258, and fewer
		// than four bytes throws ArrayIndexOutOfBoundsException.
		return (bytes[0] << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
	}
	
}
