/*
 * Game canvas state and loading for a mobile game. Most state is static and shared: UI text
 * tables, loaded images, the unit and effect arrays, and a filename-keyed image cache. startGame
 * loads shared art and either restores progress from the "ROLE" record store or runs the opening
 * scripts. loadStage opens a stage pack as currentScene, and loadMap later reads a binary map from
 * it and sizes a ground buffer to the screen. changeType rebuilds the player actor with a new type
 * while keeping its stats, and saveRole and loadRole write and read the player fields in one fixed
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
	public static final String[] transformTexts = { "\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ",
			"\u8b8a\u56de\u5230 ", "\u653b\u64ca: ", " \u9632\u79a6: " };
	public static String[] menuItems = { "\u65b0\u7684\u958b\u59cb", "\u820a\u7684\u56de\u61b6",
			"\u8072\u97f3\uff1a", "\u904a\u6232\u5e6b\u52a9", "\u95dc\u65bc\u904a\u6232", "\u9000\u51fa\u904a\u6232" };
	public static String noRecord = "\u6c92\u6709\u8a18\u9304";
	public static final String[] shopCategories = { "\u8d2d\u4e70\u7269\u54c1",
			"\u8d2d\u4e70\u88c5\u5907", "\u8d2d\u4e70\u6280\u80fd" };
	public static final String[] toggleLabels = { "\u95dc", "\u958b" };
	public static final String[] skillErrorMessages = {
			"\u6c92\u6709\u8db3\u5920\u7684\u6280\u80fd\u9ede",
			"\u4e0d\u53ef\u4ee5\u5347\u7d1a\uff01" };
	public static final String[] statLabels2 = { "\u8840", "\u5167\u529b" };
	public boolean dirty;
	public static int frameCounter;
	public static byte phase;
	public static byte difficulty;
	public static byte screenState;
	public boolean hasSaved;
	public static final Font font = Font.getFont(0, 1, 0);

	public static long frameDelay;
	public static Hero currentScene;
	public static Hero coPack;

	public static int screenWidth;
	public static int screenHeight;

	public static Image[] backgroundImages;
	public static Image bgImage2;
	public static Image deadImage;
	public static Image attackImage;
	public static Image[] buttonImages;

	public static Image[] armorImages;
	public static Image coinIcon;
	public static Image loadIcon;
	public static Image[] skillImages;
	public static Image[] mapImages;
	public static Image numberImage;
	public static Image armImage;
	public static Image[] iconImages;
	public static int countdown = 400;
	public byte[][] mapTiles;
	public byte[][] collisionMap;
	public Image backBuffer;

	public static Actor player;
	public static int unitCount;
	public static int effectCount;
	public static Actor[] units = new Actor[200];
	public static Effect[] effects = new Effect[200];
	public int cameraX;
	public int cameraY;
	public int mapWidth;
	public int mapRows;
	public int tileWidth;
	public int tileHeight;
	public int drawCols;
	public int drawRows;
	public static byte cacheCount;
	public static byte cacheSize = 20;
	public static String[] cacheKeys = new String[cacheSize];
	public static Image[] cacheImages = new Image[cacheSize];
	public int readPos;
	public String dialogText;
	public int textY;

	public static String[] dialogLines;
	public int loadStep;
	public int hudY;
	public boolean facingLeft;
	public boolean keyDown;
	public int currentKey;
	public int previousKey;
	public long previousKeyTime;
	public long lastKeyTime;
	public Image groundImage;
	public static Graphics bufferGraphics;
	public static Graphics graphics;
	public int bufferWidth;
	public int bufferHeight;
	public boolean needsRedraw;

	public static byte[] costTableA;
	public static byte[] bagItems;
	public static byte[] inventory;
	public static byte[] armorTable;
	public static byte[] bagSlots;
	public static byte[] accessoryTable;

	public static byte[] buffBytes;

	public boolean firstFrame = true;

	public int maxObjects;

	public static int currentMode;
	private static int lastSlot;
	private static Item[] pendingItems = new Item[50];
	private static int savedRoleCount;
	public String[] itemNames2;
	public int[] itemCounts;
	public static int frameCount = 0;
	public static int mapIndex = 0;
	public boolean skillBarActive = false;
	public int actionIndex;
	public int selectedIndex = 0;
	public int skillBarX = 0;
	public static int levelLimit = 2;
	public int skillLabelWidth;
	public int points;
	public int comboCount2 = 0;
	public int[] skillLevels = new int[8];
	public int roleStr = 0;
	public int pendingColumns;
	public int armorLevel;
	public String currentMapFile = "";
	public String chatText = "";
	public boolean isFlipped;
	public boolean docActive;
	public int bgIndex;

	/**
	 * Draws the text four times in outlineColor, offset one pixel left, right, up and down, then
	 * once in fillColor on top, which gives a one-pixel outline. It draws through the static
	 * graphics field, so that must be set before calling. Anchor 20 is TOP|LEFT.
	 */
	public static void drawOutlinedText(String text, int x, int y,	int outlineColor, int fillColor) {
		
		Graphics g = graphics;
		
		g.setColor(outlineColor);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x, y + 1, 20);
		g.setColor(fillColor);
		g.drawString(text, x, y, 20);
		
	}

	/**
	 * A '\n' is appended so the last line is always flushed; an empty string gives one empty line.
	 * Character widths accumulate until the total reaches maxWidth or a newline appears. The line
	 * emitted is start..i, excluding character i. The next line then starts at i, so the
	 * overflowing character is carried over, or at i+1 to drop the newline. The carried
	 * character's width is not counted again. Example: maxWidth 20 with 6-pixel characters turns
	 * "abcd" into "abc" and "d".
	 */
	public static String[] wrapText(String str, int maxWidth) {
		int start = 0;
		int i = 0;
		int width = 0;
		int lineCount = 0;

		Vector lines = new Vector();
		String text = new StringBuffer().append(str).append('\n').toString();

		for (i = 0; i < text.length(); i++) {
			width += font.charWidth(text.charAt(i));
			if ((width >= maxWidth) || (text.charAt(i) == '\n')) {

				lines.addElement(new String(text.substring(start, i)));
				start = i;

				if (text.charAt(i) == '\n') {
					start++;
				}

				lineCount++;
				width = 0;
			}
		}

		String[] pieces = new String[lines.size()];

		for (i = 0; i < lines.size(); i++) {
			pieces[i] = ((String) lines.elementAt(i));
		}
		return pieces;
	}

	/**
	 * Reads record 1 of the "ROLE" store, if it exists, in exactly the order saveRole writes it.
	 * The variable list is cleared and rebuilt first, then the scalar fields, the player stats and
	 * four length-prefixed arrays are read. Any exception is swallowed with a console message, so
	 * fields read before the failure keep their new values.
	 */
	public void loadRole() {
		try {
			RecordStore rs = RecordStore.openRecordStore("ROLE", true);
			// 从rms中取出存档内容
			if (rs.getNumRecords() > 0) {
				ByteArrayInputStream bais = new ByteArrayInputStream(
						rs.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				clearVariables();

				int varCount = dis.readInt();
				for (int i = 0; i < varCount; i++) {
					addVariable(dis.readUTF(), dis.readInt());
				}
				currentMapFile = dis.readUTF();
				chatText = dis.readUTF();
				roleStr = dis.readInt();
				points = dis.readInt();
				comboCount2 = dis.readInt();
				frameCount = dis.readInt();
				mapIndex = dis.readInt();
				countdown = dis.readInt();
				pendingColumns = dis.readInt();
				armorLevel = dis.readInt();
				// The player is built from the mapIndex just read, so its type comes from the
				// save.
				if (player == null) {
					player = new Actor(mapIndex, 0);
					player.playerControlled = 1;
					System.out.println(new StringBuffer().append("null current_type=").append(mapIndex).toString());
					
				}

				System.out.println(new StringBuffer().append("current_type=").append(mapIndex).toString());

				player.gold = dis.readInt();
				player.potionCount = dis.readInt();
				player.maxHp = (dis.readInt());
				player.mp = (dis.readInt());
				player.maxAttack = dis.readInt();
				player.maxStamina = dis.readInt();
				player.maxMp = dis.readInt();
				player.speed = dis.readInt();
				player.strength = dis.readInt();
				player.agility = dis.readInt();

				// Each array is stored with its length first. The destination arrays must already
				// exist and be at least that long, which startGame ensures on its first run.
				int skillCount = dis.readInt();

				for (int i = 0; i < skillCount; i++) {
					skillLevels[i] = dis.readInt();
				}
				int costLength = dis.readInt();

				for (int i = 0; i < costLength; i++) {
					costTableA[i] = (byte) dis.readByte();
				}
				int inventoryLength = dis.readInt();

				for (int i = 0; i < inventoryLength; i++) {
					inventory[i] = (byte) dis.readByte();
				}

				int slotLength = dis.readInt();

				for (int i = 0; i < slotLength; i++) {
					bagSlots[i] = (byte) dis.readByte();
				}
				dis.close();
				bais.close();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't load Role RMS");
		}
	}

	/**
	 * Serialises progress into one record of the "ROLE" store: variables from pendingItems, then
	 * the scalars, player stats, skills and three byte tables. The player's position is stored as
	 * tile coordinates. That needs a non-null player and a loaded map with non-zero tile sizes;
	 * otherwise the exception is swallowed and nothing is written.
	 */
	public void saveRole() {
		try {

			RecordStore rs = RecordStore.openRecordStore("ROLE", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			byte[] data;
			dos.writeInt(savedRoleCount);
			for (int i = 0; i < savedRoleCount; i++) {
				dos.writeUTF(pendingItems[i].name);
				dos.writeInt(pendingItems[i].value);

			}
			dos.writeUTF(currentMapFile);
			dos.writeUTF(chatText);
			dos.writeInt(roleStr);
			dos.writeInt(points);
			dos.writeInt(comboCount2);
			dos.writeInt(frameCount);
			dos.writeInt(mapIndex);
			dos.writeInt(countdown);
			// 主角所在的格子坐标
			dos.writeInt(player.posX / tileWidth);
			dos.writeInt(player.posY / tileHeight);
			dos.writeInt(player.gold);
			dos.writeInt(player.potionCount);
			dos.writeInt(player.maxHp);
			dos.writeInt(player.mp);
			dos.writeInt(player.maxAttack);
			dos.writeInt(player.maxStamina);
			dos.writeInt(player.maxMp);
			dos.writeInt(player.speed);
			dos.writeInt(player.strength);
			dos.writeInt(player.agility);
			// The literal 8 matches the length of skillLevels, so the reader loads all eight
			// levels.
			dos.writeInt(8);
			for (int i = 0; i < 8; i++) {
				dos.writeInt(skillLevels[i]);
			}
			dos.writeInt(costTableA.length);
			for (int i = 0; i < costTableA.length; i++) {
				dos.writeByte(costTableA[i]);
			}
			dos.writeInt(inventory.length);
			for (int i = 0; i < inventory.length; i++) {
				dos.writeByte(inventory[i]);
			}
			dos.writeInt(bagSlots.length);
			for (int i = 0; i < bagSlots.length; i++) {
				dos.writeByte(bagSlots[i]);
			}
			// 保存数据
			data = baos.toByteArray();
			// Only record 1 is ever used, so a new save overwrites the previous one.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}

			baos.close();
			rs.closeRecordStore();

		} catch (Exception e) {
			System.out.println("Can't save Role RMS");

		}
	}

	/**
	 * Resets level counters, loads shared images, then keeps "/co.pak" open as coPack for scripts.
	 * When isNewGame is true it restores the saved role, map and script. Otherwise it clears
	 * variables, runs "/var.s" lastSlot times and then loads "/start.s". hasSaved is cleared at
	 * the end, so key input is accepted again.
	 */
	public void startGame(boolean isNewGame) {
		startLevel("");
		this.hudY = 10;
		frameCount = 0;
		mapIndex = 0;
		countdown = 0;
		levelLimit = 2;

		// The skill bar label starts left of x=0 by its own width plus 10 pixels.
		this.skillBarX = -font.stringWidth(skillTable[this.selectedIndex][0]) - 10;
		try {
			// If any of these images fails, the rest of this block is skipped silently and the
			// remaining fields stay as they were.
			attackImage = Image.createImage("/attack.png");
			bgImage2 = Image.createImage("/bgj.png");
			deadImage = Image.createImage("/dead.png");

			backgroundImages = new Image[8];

			for (int i = 0; i < 8; i++) {
				backgroundImages[i] = Image.createImage(new StringBuffer().append("/diaRect").append(i).append(".png").toString());
			}
		} catch (Exception e) {
		}

		this.facingLeft = false;
		dialogLines = null;

		// 加載圖片
		currentScene = new Hero("/m.pak");

		armorImages = new Image[2];
		armorImages[0] = currentScene.loadImage("/hp0.png");
		armorImages[1] = currentScene.loadImage("/hp1.png");

		coinIcon = currentScene.loadImage("/map.png");
		iconImages = new Image[5];
		iconImages[0] = loadImage("/icon.png");
		iconImages[1] = loadImage("/icon1.png");
		iconImages[2] = loadImage("/babyBack.png");
		iconImages[3] = loadImage("/babyHp.png");
		iconImages[4] = loadImage("/babyTime.png");

		// 加載技能圖片
		skillImages = new Image[2];
		skillImages[0] = currentScene.loadImage("/skill0.png");
		skillImages[1] = currentScene.loadImage("/skill1.png");

		loadSprites();
		// The "/m.pak" scene is closed here, so every image it supplies must be loaded before this
		// line.
		currentScene.close();
		coPack = new Hero("/co.pak");

		cameraY = 0;
		cameraX = 0;
		this.loadStep = 0;
		// firstFrame is cleared after the first run, so the tables are allocated once per canvas
		// and later starts keep their contents.
		if (firstFrame) {
			for (int i = 0; i < skillLevels.length; i++) {
				skillLevels[i] = 0;
			}
			comboCount2 = 0;
			points = 0;

			costTableA = new byte[4];

			inventory = new byte[36];

			bagSlots = new byte[36];

			buffBytes = new byte[12];

			bagItems = new byte[3];
			armorTable = new byte[9];

			accessoryTable = new byte[6];

			firstFrame = false;
		}

		if (!isNewGame) {
			clearVariables();
			loadScript(coPack, "/var.s");
			for (int i = 0; i < lastSlot; i++) {
				runScript();
			}
			loadScript(coPack, "/start.s");
		} else {
			loadRole();
			loadStage(currentMapFile);
			loadScript(currentScene, chatText);
		}
		this.hasSaved = false;
	}

	/**
	 * Drops every unit, including the player in slot 0, and replaces the cache arrays with new
	 * ones of cacheSize. System.gc runs between releasing the old arrays and allocating the new
	 * ones, so the old images can be reclaimed first.
	 */
	public static void clearCache() {
		for (int j = 0; j < unitCount; j++) {
			units[j] = null;
		}
		unitCount = 0;

		cacheKeys = null;
		cacheImages = null;
		System.gc();
		cacheKeys = new String[cacheSize];
		cacheImages = new Image[cacheSize];
		cacheCount = 0;
	}

	/**
	 * Searches the keys linearly. On a miss, the file goes into the last slot emptied by
	 * evictImage, or else is appended at cacheCount. The image comes from hero when that pack
	 * contains the file, and otherwise from the canvas. Example: with cacheCount 3 and slot 1
	 * evicted, the file lands in slot 1 and the count stays 3; with no empty slot it lands in slot
	 * 3 and the count becomes 4.
	 */
	public static Image loadCachedImage(Hero hero, String filename) {
		int found = -1;
		int i;
		for (i = 0; i < cacheCount; i++) {
			if (filename.compareTo(cacheKeys[i]) != 0)
				continue;
			found = i;
			break;
		}

		if (found == -1) {
			// 优先复用已被清空的槽位
			found = -1;
			for (int k = 0; k < cacheCount; k++) {
				if (cacheKeys[k] == "") {
					found = k;
				}
			}

			i = cacheCount;
			if (found != -1) {
				i = found;
			}
			cacheKeys[i] = filename;

			if ((hero != null)
					&& (hero.indexOf(filename) >= 0)) {
				cacheImages[i] = hero.loadImage(filename);
			} else {
				cacheImages[i] = iApp.canvas.loadImage(filename);
			}
			if (found == -1) {
				++cacheCount;
				return cacheImages[(cacheCount - 1)];
			}
			return cacheImages[i];
		}

		return cacheImages[found];
	}

	/**
	 * Clears every slot whose key equals filename, or equals filename minus its last four
	 * characters with "f.png" appended. Example: "/hero.png" also evicts "/herof.png". filename
	 * must be at least four characters long. cacheCount is not lowered; emptied slots are refilled
	 * by loadCachedImage.
	 */
	public void evictImage(String filename) {
		for (int i = 0; i < cacheCount; ++i) {
			if ((filename.compareTo(cacheKeys[i]) == 0)
					|| (new StringBuffer().append(filename.substring(0, filename
							.length() - 4)).append("f.png").toString()
							.compareTo(cacheKeys[i]) == 0)) {
				cacheKeys[i] = "";
				cacheImages[i] = null;
			}
		}
	}

	/**
	 * Records the stage file so saveRole can store it. It then empties the cache, effects and
	 * tileset, and loads the load and number images only once. Setting screenState to 9 and
	 * loadStep to 0 starts the loading sequence from its first step.
	 */
	public void loadStage(String stageId) {
		this.currentMapFile = stageId;
		clearCache();
		clearTiles();
		if (loadIcon == null) {
			loadIcon = loadImage("/load.png");
		}

		if (numberImage == null) {
			numberImage = loadImage("/number.png");
		}

		currentScene = new Hero(stageId);

		screenState = 9;
		this.loadStep = 0;
	}

	/**
	 * Resets camera and skill-bar selection, empties units, effects, cache and map, and collects
	 * garbage before loading. The player is reset and re-added, then the tileset is loaded and the
	 * map bytes are parsed. Cells are stored row by row, each cell being a tile byte then a
	 * collision byte, while the arrays are indexed [column][row]. Example: a header of 3, 2, 16,
	 * 16 is followed by 6 cells, which is 12 bytes.
	 */
	public boolean loadMap(String filename, String tileset) {
		int i, j;
		byte entityCount;

		cameraY = 0;
		cameraX = 0;
		needsRedraw = true;
		docActive = false;
		skillBarActive = false;
		this.selectedIndex = 0;
		this.actionIndex = 0;
		// Width of the label text, the level and "級", plus 10 pixels of padding.
		this.skillLabelWidth = font.stringWidth(
				new StringBuffer().append(skillTable[selectedIndex][0]).append(
						skillLevels[selectedIndex]).append("級").toString())
				+ 10;
		for (i = 0; i < unitCount; i++) {
			units[i] = null;
		}

		for (i = 0; i < effectCount; i++) {
			effects[i] = null;
		}
		unitCount = effectCount = 0;

		mapImages = null;
		collisionMap = (byte[][]) null;
		this.mapTiles = (byte[][]) null;
		clearCache();
		clearTiles();
		System.gc();

		textY = 0;
		if (player == null) {
			player = new Actor(mapIndex, 0);
			player.playerControlled = 1;
		}
		player.reset();
		// The player is always added first, so it sits at units[0]; changeType replaces that slot.
		units[unitCount++] = player;

		readPos = 0;
		loadTileset(tileset);
		byte[] data = currentScene.loadBytes(filename);

		// 地图头：列数、行数、格子宽高
		mapWidth = data[(this.readPos++)];
		mapRows = data[(this.readPos++)];
		tileWidth = data[(this.readPos++)];
		tileHeight = data[(this.readPos++)];
		this.mapTiles = new byte[mapWidth][mapRows];
		collisionMap = new byte[mapWidth][mapRows];
		for (i = 0; i < mapRows; i++) {
			for (j = 0; j < mapWidth; j++) {
				this.mapTiles[j][i] = data[(this.readPos++)];
				collisionMap[j][i] = data[(this.readPos++)];
			}
		}

		// 每项：两字节数值、一字节长度、名称字节
		entityCount = data[(this.readPos++)];
		this.itemNames2 = new String[entityCount];
		this.itemCounts = new int[entityCount];
		for (i = 0; i < entityCount; i++) {
			// Reads a big-endian signed 16-bit value: the high byte keeps its sign and the low
			// byte is masked. Example: 0x01, 0x2C gives 300 and 0xFF, 0xFF gives -1.
			int count = data[(this.readPos++)] << 8 | data[(this.readPos++)] & 0xFF;

			byte len = data[(this.readPos++)];
			this.itemCounts[i] = count;
			this.itemNames2[i] = new String(data, this.readPos, len);
			this.readPos += len;
		}

		data = null;

		this.dialogText = tileset;

		// One extra column covers a partly scrolled view. A second one is needed when the screen
		// is not a whole number of tiles. Example: with 16-pixel tiles, a width of 176 gives
		// 11+1=12 columns, and 170 gives 10+2=12.
		if (screenWidth % tileWidth == 0) {
			drawCols = screenWidth / tileWidth + 1;
		} else {
			drawCols = screenWidth / tileWidth + 2;
		}

		if (screenHeight % tileHeight == 0) {
			drawRows = screenHeight / tileHeight + 1;
		} else {
			drawRows = screenHeight / tileHeight + 2;
		}

		// The ground buffer covers drawCols by drawRows tiles, and its Graphics goes into the
		// static bufferGraphics.
		groundImage = Image.createImage(drawCols * tileWidth, drawRows
				* tileHeight);
		bufferWidth = groundImage.getWidth();
		bufferHeight = groundImage.getHeight();

		bufferGraphics = groundImage.getGraphics();
		// For "/4.png" the limit is fixed at 50. Otherwise it is the number of whole tiles in the
		// tileset image, which needs backBuffer from loadTileset above. Example: a 64x32 tileset
		// with 16x16 tiles gives 4*2=8.
		if (tileset.compareTo("/4.png") == 0) {
			maxObjects = 50;
		} else {
			maxObjects = ((this.backBuffer.getWidth() / tileWidth) *
					(this.backBuffer.getHeight() / tileHeight));
		}

		return true;
	}

	/**
	 * Drops all effects and the tileset image, then requests garbage collection so their memory
	 * can be reused before the next load.
	 */
	public void clearTiles() {
		for (int i = 0; i < effectCount; i++) {
			effects[i] = null;
		}
		effectCount = 0;

		this.backBuffer = null;
		System.gc();
	}

	public void loadTileset(String tilesetFile) {
		this.backBuffer = currentScene.loadImage(tilesetFile);

		System.gc();
	}

	// 将数字键归并到对应的方向键、软键码
	public static int mapKeyCode(int key) {
		// -6 folds into -5 together with key code 53, and -7 passes through unchanged.
		int result = -1;
		switch (key) {
		case -7:
			result = -7;
			break;
		case -6:
		case -5:
		case 53:
			result = -5;
			break;
		case -4:
		case 54:
			result = -4;
			break;
		case -3:
		case 52:
			result = -3;
			break;
		case -2:
		case 56:
			result = -2;
			break;
		case -1:
		case 50:
			result = -1;
			break;
		// Unlisted codes also return -1, so they cannot be told apart from code -1 or 50.
		default:
			result = -1;
			break;
		}
		return result;
	}

	/**
	 * Does nothing while the player's transformState is non-zero. Otherwise it copies position,
	 * target, attackHeld and stats into locals, evicts the old sprite images, and builds a new
	 * Actor of the new type in slot 0. Only the copied fields carry over; anything else,
	 * playerControlled included, comes from the new Actor. countdown is set back to 400.
	 */
	public void changeType(int var, int type) {
		if (player.transformState != 0) {
			return;
		}

		frameCount = var;
		mapIndex = type;

		int savedPosX = player.posX;
		int savedPosY = player.posY;
		int savedTargetX = player.targetX;
		int savedTargetY = player.targetY;
		int savedGold = player.gold;
		int savedPotionCount = player.potionCount;
		int savedMaxHp = player.maxHp;
		int savedMp = player.mp;
		int savedMaxAttack = player.maxAttack;
		int savedMaxStamina = player.maxStamina;
		int savedHp = player.hp;
		int savedStamina = player.stamina;
		int savedMaxMp = player.maxMp;
		int savedSpeed = player.speed;
		int savedStrength = player.strength;
		int savedAgility = player.agility;
		byte savedAttackHeld = player.attackHeld;

		evictImage(new StringBuffer().append(player.spriteName).append(".png")
				.toString());
		player = null;
		units[0] = null;
		System.gc();

		player = new Actor(mapIndex, 0);
		player.posX = savedPosX;
		player.posY = savedPosY;
		player.targetX = savedTargetX;
		player.targetY = savedTargetY;
		player.attackHeld = savedAttackHeld;
		player.gold = savedGold;
		player.potionCount = savedPotionCount;
		player.maxHp = savedMaxHp;
		player.mp = savedMp;
		player.maxAttack = savedMaxAttack;
		player.maxStamina = savedMaxStamina;
		player.hp = savedHp;
		player.stamina = savedStamina;
		player.maxMp = savedMaxMp;
		player.speed = savedSpeed;
		player.strength = savedStrength;
		player.agility = savedAgility;
		units[0] = player;
		countdown = 400;

	}

	/**
	 * Keeps the current mode in frameCounter and the current screenState in difficulty, then
	 * switches to mode 4 and screen 35. isFlipped is moved into dirty and cleared.
	 */
	public void pushState(int resIndex) {
		this.bgIndex = resIndex;
		this.dirty = this.isFlipped;
		this.isFlipped = false;
		frameCounter = currentMode;
		currentMode = 4;
		difficulty = screenState;
		screenState = 35;
	}

	/**
	 * Input is ignored while hasSaved is true. Only the last two key codes and their press times
	 * are kept, for comparisons such as double presses.
	 */
	public final void keyPressed(int keyCode) {
		if (hasSaved) {
			return;
		}
		// 记录本次与上次按键及其时间
		keyDown = true;
		previousKey = this.currentKey;
		this.currentKey = keyCode;
		previousKeyTime = lastKeyTime;
		lastKeyTime = System.currentTimeMillis();
	}

}
