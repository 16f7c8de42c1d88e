/*
 * Runs the game's frame loop on its own thread and interprets a line-based script that loads maps,
 * shows dialogs, places and moves actors and keeps integer variables. Each pass of run() advances
 * the script by one line, counts down any frame wait, processes input, then updates either the
 * loading sequence or the in-game movement and actor pass, depending on subState. It then repaints
 * and spins until readyForNextFrame becomes nonzero before sleeping out the rest of paintInterval.
 * loadScript splits a script into the static scriptArgs array, and executeCommand dispatches each
 * line on its first character, with comma-separated arguments resolved against the
 * case-insensitive gameVars table. scriptState links the two sides: 3 runs lines, 4 pauses for
 * movement or waiting, and 5 means the script has ended.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

	/**
	 * Cleared to stop run(), which then calls notifyDestroyed.
	 */
	public boolean running = true;
	public static final String[] selectChoices = { "\u6309\u52d5",
			"\u9375\u8df3\u904e\u52d5\u756b" };
	public static final String[] statusAdjust = { "\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ",
			"\u8b8a\u56de\u5230 ", "\u653b\u64ca: ", " \u9632\u79a6: " };
	public static String blankChar = "\u6c92\u6709\u8a18\u9304";
	public static final String[] statNames2 = { "\u7269\u54c1\u5e97\u92ea",
			"\u88dd\u5099\u5e97\u92ea" };
	public static final String[] confirmOptions = { "\u8cb7\u9032",
			"\u53d6\u6d88" };
	public static String[] menuItems = { "\u8fd4\u56de\u904a\u6232", "\u8072\u97f3\uff1a",
			"\u4fdd\u5b58\u904a\u6232", "\u96a8\u8eab\u5546\u5e97", "\u9000\u51fa\u904a\u6232" };
	public static final String[] shopActions = { "\u8d2d\u4e70\u7269\u54c1",
			"\u8d2d\u4e70\u88c5\u5907", "\u8d2d\u4e70\u6280\u80fd" };
	public static final String[] onOffOptions = { "\u95dc", "\u958b" };
	public static final String[] upgradeMessages = {
			"\u4e0b\u7b49\u7d1a\u672a\u9054\u5230\uff0c\u4e0d\u53ef\u4ee5\u5347\u7d1a",
			"\u53ef\u4ee5\u5347\u7d1a" };
	public static final String[] equipStatNames = { "\u5c6c\u6027", "\u8aaa\u660e" };
	public static final String[] lowerStatNames = { "\u8840", "\u5167\u529b" };
	public boolean dirty;
	public static final byte[] equipSlotIndices = { 0, 1, 3, 4, 8, 9,
			10, 13 };
	public static final int[][] skillSlots2 = {
			{ 0, 30, 6, 2 }, { 30, 20, 4, 6 }, { 35, 25, 6, 8 },
			{ 40, 30, 5, 10 }, { 50, 35, 4, 13 }, { 60, 40, 5, 15 },
			{ 70, 45, 5, 20 }, { 80, 30, 6, 30 } };
	/**
	 * run() handles 1 as the timed loading sequence and 6 as gameplay; loadStatusImages sets 2.
	 */
	public static byte phase;
	public static byte difficulty;
	public static byte subState;
	public boolean hasImages;
	public static final Font blankFont = Font
			.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
	private Thread thread;
	public static long paintInterval;
	public static ResourcePack pack1;
	public static ResourcePack pack2;
	public static int viewportHeight;
	public static Random rnd = new Random();
	public static Image logoImg;
	public static Image[] statusImages;
	public static Image[] menuImages;
	public static Image numBox;
	public static Image imgGreen;
	public static Actor hero;
	public static int actorCount;
	public static int effectCount;
	/**
	 * Fixed pools of 200; actorCount and effectCount give how many leading slots the frame loop
	 * visits.
	 */
	public static Actor[] actors = new Actor[200];
	public static Effect[] effects = new Effect[200];
	public int curMapWidth;
	public static int animTick;
	public int musicVolume = 0;
	public int loadPhase;
	public int maxChar;
	public long lastTime;
	public static int musicPlaying;
	public static int battleState;
	/**
	 * Handshake with painting: run() sets it to 0 after each repaint and spins until it becomes
	 * nonzero.
	 */
	public static int readyForNextFrame = 0;
	public boolean animating = true;
	public boolean hasRecord = false;
	public int menuCursor;
	public int menuOffsetY;
	public int eventFlag;
	/**
	 * 3 executes lines, 4 is set by startMove and by a later 'J' wait, and 5 marks the end of the
	 * script.
	 */
	public static int scriptState;
	/**
	 * At most 100 script lines, filled by loadScript; scriptLen counts the used slots and
	 * curScriptLine is the next line to run.
	 */
	private static String[] scriptArgs = new String[100];
	private static int scriptLen;
	private static int curScriptLine;
	/**
	 * At most 50 variables; callStackTop is the next free slot for addVariable and stays equal to
	 * gameVarCount.
	 */
	private static Item[] gameVars = new Item[50];
	private static int callStackTop;
	private static int gameVarCount;
	public boolean documentActive = false;
	public boolean tipsDisabled;
	public int speedLevel = 5;
	public int tipTick;
	public int[] skillLevels = new int[8];
	public boolean hasUnsaved;
	public boolean hasObjects;
	public int moveDir;
	public int moveTick;
	public int bonusTiles;
	public int actionIndex;
	public int activeFx = -1;
	public int pauseFrames = 0;
	public String scriptName = "";
	public long startTicks;
	public long currentFrameTime;
	public int statusRegen;
	public int stenMp;
	public boolean allow;
	/**
	 * A script 'L' command sets this to false.
	 */
	public static boolean scriptFlag;
	public Image fallbackMenuImage;

	/**
	 * Loads eleven images /m0.png to /m10.png and both menu images from /ma.pak, then starts
	 * music, refreshes hasRecord and resets the menu state. The pack1 reference is dropped once
	 * its images are read.
	 */
	public void loadStatusImages() {
		animTick = 0;
		logoImg = null;
		pack1 = new ResourcePack("/ma.pak");
		statusImages = new Image[11];
		for (int i = 0; i < statusImages.length; i++)
			statusImages[i] = pack1.loadImage("/m" + i + ".png");
		if (fallbackMenuImage == null) {
			try {
				// Read straight from the application's resources rather than from the pack; a
				// failure leaves it null.
				fallbackMenuImage = Image.createImage("/m0.png");
			} catch (Exception e) {
			}
		}
		{
			menuImages = new Image[2];
			menuImages[0] = pack1.loadImage("/menu0.png");
			menuImages[1] = pack1.loadImage("/menu1.png");
		}
		playMusic();
		checkRecord();
		menuCursor = 0;
		menuOffsetY = viewportHeight;
		eventFlag = -10;
		musicVolume = 0;
		pack1 = null;
		subState = 2;
	}

	/**
	 * The "ROLE" store is created if absent; any exception leaves hasRecord as it was.
	 */
	public void checkRecord() {
		try {
			RecordStore store = RecordStore.openRecordStore("ROLE", true);
			if (store.getNumRecords() > 0) {
				hasRecord = true;
				System.out.println("haveRecord");
			} else {
				hasRecord = false;
				System.out.println("NORecord");
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Linear search that returns the first match, so a name declared twice always resolves to its
	 * earlier slot.
	 */
	public final int findVariableIndex(String name) {
		for (int i = 0; i < gameVarCount; i++)
			if (gameVars[i].name.toLowerCase().toString().compareTo(
					name.toLowerCase()) == 0)// equalsIgnoreCase
				return i;
		return -1;
	}

	/**
	 * Operators are tried in the fixed order < = > ! ] [, and the first one present splits the
	 * string, with ] meaning >= and [ meaning <=. For "hp]10", none of the first four occur, so op
	 * is 4 and the result is hp >= 10. The left side is only ever read as a variable, so a missing
	 * one counts as -1. A right side whose lookup gives -1 is parsed as a number.
	 */
	public final boolean evalComparison(String str) {
		String s1, s2;
		int v1, v2;

		// find out which operator used
		String ops[] = { "<", "=", ">", "!", "]", "[" };
		int op = 0;
		int pos = -1;
		for (int i = 0; i < ops.length; i++) {
			pos = str.indexOf(ops[i]);
			if (pos >= 0) {
				op = i;
				break;
			}
		}
		// A condition with no operator is false.
		if (pos == -1)
			return false;

		// get left-hand side value
		s1 = str.substring(0, pos);
		v1 = getVariableValue(s1);

		// get right-hand side value
		s2 = str.substring(pos + 1, str.length());
		v2 = getVariableValue(s2);
		if (getVariableValue(s2) == -1)
			v2 = parseInt(s2);

		// evaluate
		switch (op) {
		case 0:
			return v1 < v2;
		case 1:
			return v1 == v2;
		case 2:
			return v1 > v2;
		case 3:
			return v1 != v2;
		case 4:
			return v1 >= v2;
		case 5:
			return v1 <= v2;
		}
		return true;
	}

	/**
	 * Only one connective is handled, and && is looked for before ||. The character just before
	 * the operator is cut off, so conditions are written with a space there: "a=1 && b=2" yields
	 * "a=1" and "b=2".
	 */
	public final boolean evalCondition(String str) {
		String ops[] = { "&&", "||" };
		String s1, s2;
		int pos = -1;
		int op = -1;
		for (int i = 0; i < ops.length; i++) {
			pos = str.indexOf(ops[i]);
			if (pos >= 0) {
				op = i;
				break;
			}
		}
		if (op >= 0) {
			s1 = str.substring(0, pos - 1).trim();
			s2 = str.substring(pos + 2, str.length()).trim();
			if (op == 0)
				return evalComparison(s1) && evalComparison(s2);
			else
				return evalComparison(s1) || evalComparison(s2);
		} else
			return evalComparison(str);
	}

	/**
	 * Only the four diagonal names map to 5 to 8; any other text gives 7, the same as "d_l".
	 */
	public int parseDirection(String str) {
		int ret = 7;
		if (str.compareTo("u_l") == 0)
			ret = 5;
		else if (str.compareTo("u_r") == 0)
			ret = 6;
		else if (str.compareTo("d_l") == 0)
			ret = 7;
		else if (str.compareTo("d_r") == 0)
			ret = 8;
		return ret;
	}

	/**
	 * A missing name and a variable holding -1 both return -1, and callers treat both as "not a
	 * variable".
	 */
	public final int getVariableValue(String name) {
		for (int i = 0; i < gameVarCount; i++)
			if (gameVars[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0)// equalsIgnoreCase
				return gameVars[i].value;
		return -1;
	}

	/**
	 * Throws NumberFormatException on non-numeric text, which runScript catches to skip the line.
	 */
	public static int parseInt(String str) {
		return Integer.valueOf(str);
	}

	/**
	 * Drops the command character, trims, and appends a comma so the last argument also ends with
	 * a separator. For "E hero,u_l,3", argument 2 is "u_l". Returns null when nothing follows the
	 * command character.
	 */
	public final String getArg(String command, int num) {
		command = new String(command.substring(1, command.length()).trim());
		if (command.length() <= 0)
			return null;
		else
			return getToken(command + ",", num, ",");
	}

	/**
	 * Case-insensitive "true" gives true, and any other text gives false.
	 */
	public final boolean getBoolArg(String cmd, int n) {
		if (getArg(cmd, n).toLowerCase().compareTo("true") == 0)
			return true;
		else
			return false;
	}

	/**
	 * A name found in the variable table gives that variable's value; otherwise the argument text
	 * is parsed as a number.
	 */
	public final int getIntArg(String cmd, int n) {
		String name = getArg(cmd, n).trim();
		int pos = findVariableIndex(name);
		if (pos >= 0)
			return getVariableValue(name);
		else
			return parseInt(getArg(cmd, n));

	}

	/**
	 * n is 1-based. With getToken("a,b,c,", 2, ","), the start is 2 and the end is 3, giving "b".
	 * Asking past the last separator makes the start -1, and substring throws.
	 */
	public static String getToken(String str, int n, String sep) {
		int start = findTokenStart(str, n, sep);
		int end = findTokenEnd(str, n, sep);
		return new String(str.substring(start, end));
	}

	// Start of the n-th (1-based) token, or -1 if there are fewer separators.
	public static int findTokenStart(String str, int n, String sep) {
		if (n == 1) {
			return 0;
		}
		int from = 0;
		int count = 1;
		do {
			int k = str.indexOf(sep, from);
			if (k == -1) {
				return -1;
			}
			count++;
			from = k + sep.length();
		} while (count != n);
		return from;
	}

	/**
	 * Index of the n-th separator, or the string length when there are fewer.
	 */
	public static int findTokenEnd(String str, int n, String sep) {
		int count = 0;
		int from = 0;
		while (true) {
			int k = str.indexOf(sep, from);
			if (k == -1) {
				return str.length();
			}
			count++;
			if (count == n) {
				return k;
			}
			from = k + sep.length();
		}
	}

	/**
	 * Runs at most one line per call. A '1' line loads a new script, and clearScript inside it
	 * resets curScriptLine to 0, so the index is not advanced afterward.
	 */
	public final void runScript() {
		try {
			if (scriptState == 3) {
				if (curScriptLine < scriptLen) {
					if (scriptArgs[curScriptLine].charAt(0) == '1')
						executeCommand(scriptArgs[curScriptLine]);
					else {
						executeCommand(scriptArgs[curScriptLine]);
						curScriptLine++;
					}

				} else {
					clearScript();
					scriptState = 5;
				}

			}
		} catch (Exception e) {
			// skip the faulty line and go on
			curScriptLine++;
			runScript();
		}
	}

	// Runs one script line; the first character selects the command.
	public final void executeCommand(String cmd) {
		// Label lines such as "start:" do nothing; they are only targets for jumpToLabel.
		if (cmd.charAt(cmd.length() - 1) == ':')
			return;
		System.out.println("CID:" + (int) cmd.charAt(0) + "[" + cmd + "]");
		switch (cmd.charAt(0)) {
		case '0':
			loadMap(getArg(cmd, 1));
			break;
		case '1':
			scriptName = getArg(cmd, 1);
			loadScript(pack1, scriptName);
			break;
		case '2':
			showDialog(getArg(cmd, 1));
			break;
		case '3':
			changeMap(getArg(cmd, 1), getArg(cmd, 2));
			break;
		case '4':
			addUnit(getIntArg(cmd, 1), parseDirection(getArg(cmd, 2).toLowerCase()),
					getIntArg(cmd, 3), getIntArg(cmd, 4), getArg(cmd, 5), getArg(cmd, 6));
			break;
		case '5':
			hero.turn(parseDirection(getArg(cmd, 1).toLowerCase()));
			break;
		case '6':
			findUnitById(getIntArg(cmd, 1)).facing = (byte) parseDirection(getArg(cmd, 2).toLowerCase());
			break;
		case '7':
			finishLoading();
			break;
		case '8':
			resetView(getIntArg(cmd, 1), getIntArg(cmd, 2));
			break;
		case '9':
			loadScene(getArg(cmd, 1), getArg(cmd, 2), getIntArg(cmd, 3));
			break;
		// Form is ":name=expr". The first of + - * / % found anywhere splits the right side, so
		// ":gold=gold+10" reads gold, adds 10 and stores the sum. Division or remainder by zero
		// prints an error and stores 0. The target must already be declared with '?'.
		case ':': // assignment / arithmetic
		{
			String ops[] = { "+", "-", "*", "/", "%" };
			cmd = cmd.substring(1, cmd.length());
			String var_name = getToken(cmd, 1, "=").trim();
			int pos = findVariableIndex(var_name);
			int eq_pos = cmd.indexOf('=');
			int op_pos = 0;
			int op_indx = -1;
			for (int i = 0; i < ops.length; i++) {
				op_pos = cmd.indexOf(ops[i]);
				if (op_pos >= 0) {
					op_indx = i;
					break;
				}
			}
			if (op_indx >= 0) {
				String leftVar = cmd.substring(eq_pos + 1, op_pos).trim();
				String rightVar = cmd.substring(op_pos + 1, cmd.length()).trim();

				int x = getVariableValue(leftVar);
				if (x == -1)
					x = parseInt(leftVar);
				int y = getVariableValue(rightVar);
				if (y == -1)
					y = parseInt(rightVar);

				int ret = 0;
				switch (op_indx) {
				case 0:
					ret = x + y;
					break;
				case 1:
					ret = x - y;
					break;
				case 2:
					ret = x * y;
					break;
				case 3: {
					if (y != 0)
						ret = x / y;
					else
						System.out.println("cmd error!");
				}
					break;
				case 4: {
					if (y != 0)
						ret = x % y;
					else
						System.out.println("cmd error!");
				}
					break;
				}
				gameVars[pos].value = ret;

			} else {
				String varVal = cmd.substring(eq_pos + 1, cmd.length()).trim();
				if (findVariableIndex(varVal) >= 0)
					gameVars[pos].value = getVariableValue(varVal);
				else
					gameVars[pos].value = parseInt(varVal);
			}
		}
			break;
		// When the condition is false, curScriptLine stops on the next line that is exactly "<",
		// and runScript's increment then moves past it. When it is true, the lines that follow run
		// normally and the "<" line is a no-op.
		case ';': // condition: when false, skip ahead to the next "<" line
			String var = getArg(cmd, 1);
			if (!evalCondition(var)) {
				for (int i = curScriptLine; i < scriptLen && scriptArgs[i].compareTo("<") != 0; i++) {
					curScriptLine++;
					loadPhase++;
				}
			}
			break;
		case '<':
			break;
		// curScriptLine lands on the label line itself, and runScript's increment resumes
		// execution just after it.
		case '=': // jump to label
			this.jumpToLabel(getArg(cmd, 1));
			break;
		case '>': // end of script
			scriptState = 5;
			clearScript();
			break;
		// No duplicate check: redeclaring a name appends a new slot, but lookups keep finding the
		// first one.
		case '?': // declare variable
			addVariable(getArg(cmd, 1), getIntArg(cmd, 2));
			break;
		case '@':
			addUnitSimple(getIntArg(cmd, 1), parseDirection(getArg(cmd, 2).toLowerCase()),
					getIntArg(cmd, 3), getIntArg(cmd, 4), getArg(cmd, 5).toLowerCase());
			break;
		// A second argument of "true" clears removed; anything else sets it.
		case 'A': // remove or restore an actor
		{
			Actor obj = this.findUnitByName(getArg(cmd, 1).toLowerCase());
			obj.removed = !getBoolArg(cmd, 2);
		}
			break;
		case 'B':
		{
			Actor obj = this.findUnitByName(getArg(cmd, 1).toLowerCase());
			obj.visible = getIntArg(cmd, 2);
		}
			break;
		case 'C':
			this.loadText(getArg(cmd, 1), getBoolArg(cmd, 2));
			break;
		case 'D':
			hasUnsaved = getBoolArg(cmd, 1);
			break;
		// startMove switches to state 4, so the script halts until run() finishes the steps and
		// sets state 3 again.
		case 'E': // move an actor
		{
			Actor obj = this.findUnitByName(getArg(cmd, 1).toLowerCase());
			this.actionIndex = obj.index;
			int dir = parseDirection(getArg(cmd, 2).toLowerCase());
			int tiles = getIntArg(cmd, 3);
			this.startMove(dir, tiles);

		}
			break;
		case 'F':
			pauseFrames = getIntArg(cmd, 1);
			break;
		case 'G': // restart
		{
			this.clearGame(true);
			this.loadStatusImages();
		}
			break;
		case 'H':
		{
			this.initEvade(0);
			this.startEvade(0);
		}
			break;
		case 'I':
			this.initEvade(2);
			break;
		// run() increments statusRegen once per frame, starting in this same frame, and restores
		// state 3 once it exceeds stenMp; an argument of 2 resumes after the third count.
		case 'J': // wait a number of frames
			allow = true;
			statusRegen = 0;
			stenMp = getIntArg(cmd, 1);
			scriptState = 4;
			break;
		case 'K':
			this.startEvade(1);
			break;
		case 'L':
			scriptFlag = false;
			break;
		default:
			System.out.println("run command");
			break;
		}
		// Counts executed lines, leaving out jumps, map loads and script loads. When the following
		// line is a '7' command, the count is set to maxChar - 1, one below the script's line
		// count.
		if (cmd.charAt(0) != '=' && cmd.charAt(0) != '0' && cmd.charAt(0) != '1')
			loadPhase++;
		if (curScriptLine + 1 <= scriptLen - 1)
			if (scriptArgs[curScriptLine + 1].charAt(0) == '7')
				loadPhase = maxChar - 1;

	}

	/**
	 * bonusTiles is the last moveTick that still moves. With curMapWidth 16, frameCount 4 and 2
	 * tiles, it is 2*4-1 = 7, so ticks 0 to 7 give 8 steps. The hero (index 0) keeps its facing
	 * here.
	 */
	public void startMove(int moveDir, int tiles) {
		this.moveDir = moveDir;
		moveTick = 0;
		int frames = this.findUnitById(this.actionIndex).frameCount;
		if (this.actionIndex != 0)
			this.findUnitById(this.actionIndex).facing = (byte) moveDir;
		this.bonusTiles = (tiles * (curMapWidth / frames)) - 1;
		this.hasObjects = true;
		this.setState((byte) 4);

	}

	public void setState(byte state) {
		scriptState = state;
	}

	/**
	 * No capacity check against the 50 slots.
	 */
	public void addVariable(String name, int value) {
		Item curr = new Item();
		curr.name = name;
		curr.value = value;

		gameVars[callStackTop++] = curr;
		gameVarCount++;
	}

	/**
	 * Case-sensitive, unlike getVariableValue and findVariableIndex; setVariable matches the same
	 * way.
	 */
	public int lookupVariable(String variable) {
		for (int i = 0; i < gameVarCount; i++)
			if (variable.compareTo(gameVars[i].name) == 0)
				return gameVars[i].value;
		return -1;
	}

	public void setVariable(String variable, int value) {
		for (int i = 0; i < gameVarCount; i++) {
			if (variable.compareTo(gameVars[i].name) == 0) {
				gameVars[i].value = value;
				break;
			}
		}
	}

	public void clearVariables() {
		for (int i = 0; i < gameVarCount; i++)
			gameVars[i] = null;
		gameVarCount = 0;
		callStackTop = 0;
		gameVars = new Item[50];
	}

	public void clearScript() {
		for (int i = 0; i < scriptLen; i++)
			scriptArgs[i] = null;
		curScriptLine = 0;
		scriptLen = 0;
	}

	/**
	 * Looks in the given pack first and falls back to pack2; returns false if the script is in
	 * neither pack or the name is blank.
	 */
	private boolean loadScript(ResourcePack pack, String name) {
		if (name != null && name.trim().length() > 0) {
			if (pack.findScript(name) < 0)
				if (pack2 != null)
					pack = pack2;
				else
					return false;
			// The extra '\r' ends the last line. Each split piece starts with the previous '\r',
			// which trim removes along with any '\n', and blank lines are dropped.
			String code = pack.readScript(name) + '\r';
			int q = 0, p = 0;

			// parse & copy commands
			this.clearScript();
			for (q = 0; q < code.length(); q++)
				if (code.charAt(q) == '\r') {
					String cmd = new String(code.substring(p, q).trim());
					p = q;
					if (cmd.trim().length() > 0)
						scriptArgs[scriptLen++] = cmd;
				}
			maxChar = scriptLen;

			this.setState((byte) 3);

			return true;
		} else
			return false;
	}

	/**
	 * Matching ignores case and expects the label plus ':'; an unknown label leaves the position
	 * unchanged.
	 */
	public final void jumpToLabel(String label) {
		for (int i = 0; i < scriptLen; i++)
			if (scriptArgs[i].toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
				curScriptLine = i;
				loadPhase = i;
				break;
			}
	}

	public final void run() {
		while (this.running) {
			// While animating is false, the loop spins without sleeping or yielding.
			if (!animating)
				continue;

			startTicks = System.currentTimeMillis();
			animTick++;
			runScript();
			if (allow) {
				statusRegen++;
				if (statusRegen > stenMp) {
					allow = false;
					scriptState = 3;
				}
			}
			processInput();

			switch (subState) {
			// Steps are keyed to animTick: sound at tick 4 unless musicPlaying is 3, the logo at
			// 20, and after 40 loadStatusImages, which moves subState to 2 so this runs only once.
			case 1: // loading data
				if (animTick == 4) {
					if (musicPlaying != 3) {
						loadSound();
						loadSoundSetting();
					}
				} else if (animTick == 5) {

				} else if (animTick == 20)
					logoImg = loadImage("/sp.png");
				else if (animTick > 40) {
					paintInterval = 60;
					loadStatusImages();
					if (musicPlaying != 3)
						playMusic();
				}
				break;
			case 6:
				if (documentActive)
					break;
				// The unsigned shift makes the random value non-negative before the modulo.
				// tipTick only advances on frames where no tip is shown.
				if (!tipsDisabled && tipTick % 600 == 30)
					showMessage(gameTips[(rnd.nextInt() >>> 1) % gameTips.length]);
				else
					tipTick++;
				// The hero moves through moveToTile. Other actors face each path direction in
				// turn, step where canMove allows, and finally turn back to moveDir. When the
				// ticks run out, the script resumes in state 3.
				if (hasObjects) {
					if (moveTick++ <= bonusTiles) {
						if (actionIndex == 0)
							moveToTile(moveDir);
						else {
							Actor obj = this.findUnitById(actionIndex);

							obj.setDirection(moveDir);
							for (int i = 0; i < obj.path.length; i++) {
								obj.setDirection(obj.path[i]);
								if (this.canMove(obj))
									this.advanceUnit(obj);
							}
							obj.turn(moveDir);

						}
					} else {
						this.hasObjects = false;
						this.setState((byte) 3);
						this.actionIndex = -1;
					}
				} else
					this.handleDiagonal();

				// Removed or off-screen actors are skipped. Collision is checked every second
				// frame for states 5 to 10, and non-hero actors attack only while activeFx is
				// nonzero.
				for (int i = 0; i < actorCount; i++) {
					if (actors[i].removed || !this.isOnScreen(actors[i]))
						continue;
					if (actors[i].state > 0) {
						for (int j = 0; j < effectCount; j++)
							if (effects[j] != null)
								effects[j].apply(actors[i]);
					}
					if (actors[i].state >= 5 && actors[i].state <= 10) {
						if (animTick % 2 == 0)
							this.checkCollision(actors[i]);
					}

					if (actors[i] == hero)
						attackNearby(actors[i]);
					else if (activeFx != 0)
						attackNearby(actors[i]);
				}

				break;
			}

			this.releaseUnusedImages();

			this.repaint();

			// wait until the frame has been painted
			while (readyForNextFrame == 0) {
				Thread.yield();
			}
			readyForNextFrame = 0;
			currentFrameTime = System.currentTimeMillis() - startTicks;

			// A frame that already took paintInterval or longer gets no sleep.
			try {
				if (currentFrameTime < paintInterval)
					Thread.sleep(paintInterval - currentFrameTime);
			} catch (Exception e) {
			}
		}
		iApp.midlet.notifyDestroyed();
	}

}
