/*
 * Declares the fields of a MIDP canvas that can also run as a Thread target: constant tables of
 * localized strings and integer rows, image and font handles, input flags, map, camera, menu and
 * battle counters, and fixed-size object pools. Static fields are shared by every instance and
 * keep their values for as long as the class stays loaded. Instance fields start again from their
 * initializers whenever a canvas is constructed. Static initializers run in declaration order, so
 * a derived value such as a font height must be declared below the font it reads.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Extending Canvas makes an instance a drawable MIDP screen, and implementing Runnable lets the
 * same instance be passed to a Thread.
 */
public class GameCanvas extends Canvas implements Runnable {

    public static final String[] controlOptions = {"\u6309\u52d5", "\u9375\u8df3\u904e\u52d5\u756b"};

    /**
     * Every entry carries a leading or trailing space, or both, and these spaces appear verbatim
     * in any text built from the entries.
     */
    public static final String[] transformMessages = {"\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ", "\u8b8a\u56de\u5230 ",
            "\u653b\u64ca: ", " \u9632\u79a6: "};

    public static final String[] buyOptions = {"\u8cb7\u9032", "\u53d6\u6d88"};

    /**
     * Holds three entries, so the only valid indices are 0 to 2.
     */
    public static final String[] shopCategories = {"\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907",
            "\u8d2d\u4e70\u6280\u80fd"};

    public static final String[] statLabels2 = {"\u8840", "\u5167\u529b"};

    /**
     * Sixteen rows of four strings each. Column 0 is the decimal form of the row's own position,
     * "0" through "15". Column 2 runs in blocks: rows 4–7, rows 8–12 and rows 13–15 each share an
     * identical value. Rows 0–2 share one value apart from trailing spaces, and row 3 differs from
     * rows 4–7 only by a trailing space, so an exact string comparison treats these as different.
     */
    public static final String[][] itemTable = {{"0", "\u7d05\u7da2\u982d\u5dfe ", "\u982d\u98fe\u7269",
            "\u4f69\u5e36\u98fe\u54c1\uff0c\u6548\u679c\u56e0\u4eba\u800c\u7570\uff0c\u540c\u6642\u4e5f\u662f\u8eab\u4efd\u7684\u8c61\u5fb5\u3002"},
            {"1", "\u91d1\u982d\u5708", "\u982d\u98fe\u7269",
            "\u7531\u96e3\u5f97\u4e00\u898b\u7684\u7d05\u5bf6\u77f3\u4e32\u806f\u505a\u6210\uff0c\u6975\u5176\u73cd\u8cb4\uff0c\u4e00\u822c\u70ba\u738b\u516c\u8cb4\u65cf\u6240\u6709\uff0c\u64da\u8aaa\u4f69\u5e36\u5f8c\u6709\u795e\u79d8\u6548\u679c\uff0c\u80fd\u63d0\u9ad8\u81ea\u8eab\u7684\u80fd\u529b\u3002"},
            {"2", "\u9280\u982d\u5708 ", "\u982d\u98fe\u7269",
            "\u7da0\u677e\u77f3\u70ba\u7a00\u4e16\u73cd\u5bf6\uff0c\u767e\u5e74\u96e3\u5c0b\uff0c\u4e32\u806f\u6210\u4e32\u7684\u66f4\u662f\u96e3\u5f97\u4e00\u898b\uff0c\u6709\u93ae\u9b42\u8f9f\u90aa\u7684\u4f5c\u7528\uff0c\u53ef\u4ee5\u6fc0\u767c\u81ea\u5df1\u8eab\u9ad4\u5167\u7684\u6f5b\u5728\u80fd\u91cf\u3002"},
            {"3", "\u77ed\u5200", "\u6b66\u5668 ",
            "\u6c5f\u6e56\u4fe0\u5ba2\u901a\u5e38\u6240\u4f69\u5e36\u7684\u5bf6\u528d\uff0c\u524a\u9435\u5982\u6ce5\uff0c\u7522\u81ea\u9f8d\u6cc9\uff0c\u7531\u6b64\u800c\u5f97\u540d\u3002"},
            {"4", "\u9444\u9435\u5bf6\u528d ", "\u6b66\u5668",
            "\u7528\u7a00\u6709\u7684\u70cf\u91d1\u6240\u9444\u9020\u7684\u528d\uff0c\u528d\u8eab\u6f06\u9ed1\u5149\u4eae\uff0c\u92d2\u5229\u7570\u5e38\uff0c\u96e3\u5f97\u4e00\u898b\uff0c\u662f\u5bf6\u528d\u4e2d\u7684\u4e0a\u54c1\u3002"},
            {"5", "\u7384\u9435\u5bf6\u528d ", "\u6b66\u5668",
            "\u7384\u9435\u4e43\u662f\u5929\u5916\u98db\u77f3\uff0c\u589c\u843d\u5165\u5730\u5f8c\u70ba\u4eba\u6240\u5c0b\u7372\uff0c\u767e\u5e74\u96e3\u5c0b\u3002\u9444\u6210\u5bf6\u528d\u5a01\u529b\u9a5a\u4eba\uff0c\u4e14\u5805\u56fa\u7570\u5e38\uff0c\u4f46\u81ea\u8eab\u91cd\u91cf\u6975\u5927\uff0c\u9808\u6b66\u529f\u9ad8\u5f37\u7684\u4eba\u624d\u80fd\u904b\u7528\u81ea\u5982\u3002"},
            {"6", "\u516b\u5366\u528d", "\u6b66\u5668",
            "\u6230\u570b\u50b3\u8aaa\u4e2d\u7684\u4e94\u628a\u540d\u528d\u4e4b\u4e00\uff0c\u70ba\u834a\u8efb\u523a\u6bba\u79e6\u738b\u800c\u5c08\u9580\u88fd\u4f5c\uff0c\u528d\u8eab\u77ed\u5c0f\uff0c\u4f46\u5a01\u529b\u9a5a\u4eba\u3002\u6301\u6b64\u528d\u8005\u6709\u842c\u592b\u4e0d\u7576\u4e4b\u52c7\u3002"},
            {"7", "\u4e03\u661f\u528d ", "\u6b66\u5668",
            "\u4e09\u570b\u540d\u76f8\u8af8\u845b\u4eae\u6240\u4f7f\u7528\u7684\u5bf6\u528d\uff0c\u528d\u8eab\u9444\u6709\u5317\u6597\u4e03\u661f\uff0c\u6bcf\u6b21\u523a\u51fa\u98a8\u96f7\u9663\u9663\uff0c\u5a01\u529b\u4e0d\u540c\u51e1\u97ff\uff0c\u53ef\u6bba\u7fa4\u6575\u65bc\u9808\u81fe\u4e4b\u9593\u3002"},
            {"8", "\u9e7f\u8cea\u76ae\u8956", "\u80f8\u7532",
            "\u4e00\u822c\u7684\u9632\u5177\u5546\u5e97\u51fa\u552e\u7684\u6700\u666e\u901a\u7684\u9632\u5177\uff0c\u9632\u79a6\u529b\u666e\u901a\u3002"},
            {"9", "\u52c7\u8005\u76ae\u8956", "\u80f8\u7532",
            "\u7531\u9435\u5320\u70ba\u4eba\u5c08\u9580\u5b9a\u5236\u7684\u76d4\u7532\uff0c\u80fd\u627f\u53d7\u8f03\u9ad8\u7684\u653b\u64ca\uff0c\u4f46\u7a7f\u8457\u7b28\u91cd\uff0c\u5f71\u97ff\u9748\u6d3b\u6027\uff0c\u4e26\u4e0d\u70ba\u5927\u773e\u6240\u559c\u6b61\u3002"},
            {"10", "\u9ec3\u91d1\u51f1\u7532", "\u80f8\u7532",
            "\u7531\u5bae\u5ef7\u5320\u4eba\u5c08\u9580\u7814\u7a76\u7684\u6230\u9b25\u7528\u76d4\u7532\uff0c\u9632\u79a6\u529b\u9ad8\uff0c\u7a7f\u8457\u9748\u6d3b\uff0c\u662f\u5c08\u9580\u4f9b\u8ecd\u968a\u7684\u5c07\u9818\u4f7f\u7528\u7684\u76d4\u7532\u3002"},
            {"11", "\u8056\u8863\u76d4\u7532", "\u80f8\u7532",
            "\u9632\u79a6\u529b\u6975\u9ad8\uff0c\u64da\u50b3\u8aaa\u9084\u6709\u63d0\u5347\u4f7f\u7528\u4eba\u6230\u9b25\u529b\u7684\u6548\u679c\uff0c\u662f\u74e6\u5d17\u8ecd\u982d\u9818\u7fdf\u8b93\u66fe\u7d93\u4f7f\u7528\u904e\u7684\u76d4\u7532\uff0c\u5f8c\u70ba\u4eba\u6240\u76dc\uff0c\u4e0d\u660e\u53bb\u5411\u3002"},
            {"12", "\u6230\u795e\u76d4\u7532", "\u80f8\u7532",
            "\u5916\u8868\u666e\u901a\uff0c\u50b3\u8aaa\u70ba\u5973\u5aa7\u7528\u88dc\u5929\u77f3\u70ba\u4f0f\u7fb2\u88fd\u4f5c\u7684\u76d4\u7532\uff0c\u7a7f\u6234\u5f8c\u6709\u8a31\u591a\u795e\u79d8\u7684\u6548\u679c\uff0c\u6b77\u4ee3\u5e1d\u738b\u90fd\u5728\u5c0b\u627e\uff0c\u4f46\u59cb\u7d42\u6c92\u6709\u4efb\u4f55\u7dda\u7d22\u3002"},
            {"13", "\u91d1\u8272\u6212\u6307 ", "\u624b\u6307",
            "\u7528\u4e0a\u7b49\u7fe1\u7fe0\u6240\u52a0\u5de5\u6210\u7684\u6212\u6307\uff0c\u4f69\u5e36\u5f8c\u53ef\u4ee5\u589e\u52a0\u7cbe\u529b\u3002"},
            {"14", "\u85cd\u5bf6\u77f3\u6212\u6307 ", "\u624b\u6307",
            "\u65b0\u7586\u548c\u7530\u6240\u7522\u4e0a\u7b49\u767d\u7389\u52a0\u5de5\u800c\u6210\uff0c\u5341\u5206\u540d\u8cb4\uff0c\u80fd\u63d0\u9ad8\u4f7f\u7528\u8005\u7684\u6c23\u8840\u503c\uff0c\u4f7f\u5176\u7cbe\u529b\u65fa\u76db\u3002"},
            {"15", "\u7fe1\u7fe0\u6212\u6307 ", "\u624b\u6307",
            "\u73cd\u8cb4\u7684\u746a\u7459\u88fd\u4f5c\u6212\u6307\uff0c\u64da\u8aaa\u6709\u5f88\u591a\u6548\u679c\uff0c\u80fd\u4f7f\u4eba\u7cbe\u795e\u632f\u596e\uff0c\u63d0\u9ad8\u653b\u64ca\u529b\u3002"}};

    /**
     * Eight rows of three strings each. Column 1 holds the same value in every row.
     */
    public static final String[][] potionTable = {{"\u795e\u9f8d\u860b\u679c", "\u4f7f\u7528\u7269\u54c1",
            "\u4e16\u4e0a\u7f55\u898b\u4e00\u7a2e\u767e\u5e74\u6c34\u679c\uff0c\u80fd\u8fc5\u901f\u6062\u5fa9\u8840\u6c23\u3002"},
            {"\u73cd\u73e0\u7435\u7436", "\u4f7f\u7528\u7269\u54c1",
            "\u6b64\u7a2e\u679c\u5b50,\u767e\u5e74\u624d\u7d50\u4e00\u6b21\uff0c\u6062\u5fa9\u4eba\u9ad4\u8840\u6c23\uff0c\u6548\u679c\u975e\u5e38\u986f\u8457,\u6bd4\u5927\u860b\u679c\u66f4\u4f73\u3002"},
            {"\u91d1\u7389\u7c73", "\u4f7f\u7528\u7269\u54c1",
            "\u5927\u88dc\u4e4b\u7269,\u529f\u6548\u662f\u666e\u901a\u7389\u7c73\u7684\u5343\u500d\uff0c\u6709\u88dc\u8db3\u4eba\u9ad4\u8840\u6c23\u4e4b\u529f\u6548\u3002"},
            {"\u725b\u6392", "\u4f7f\u7528\u7269\u54c1",
            "\u63a1\u7528\u9ad8\u8d85\u7684\u6280\u8853,\u505a\u51fa\u7684\u5f37\u8eab\u5065\u9ad4\u4e4b\u7269\u54c1"},
            {"\u82b1\u9732\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u56de\u5fa9\u9ad4\u529b\uff0c\u4f7f\u4eba\u7cbe\u795e\u723d\uff0c\u767c\u63ee\u66f4\u5927\u7684\u5a01\u529b\u3002"},
            {"\u56db\u8449\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u53ef\u4ee5\u8fc5\u901f\u6062\u5fa9\u9ad4\u6c23\uff0c\u6548\u679c\u66f4\u597d\u3002"},
            {"\u5929\u738b\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u85e5\u4e2d\u738b\u540e\uff0c\u662f\u767e\u5e74\u4e00\u5f97\u7684\u5bf6\u85e5\u3002"},
            {"\u7d05\u84ee\u8349", "\u4f7f\u7528\u7269\u54c1",
            "\u975e\u5e38\u73cd\u8cb4\u7684\u85e5\u8349,\u662f\u8349\u85e5\u4e2d\u7684\u6975\u54c1,\u53ef\u4ee5\u8fc5\u901f\u6062\u5fa9\u9b54\u529b\u3002"}};

    public boolean dirty;

    public static int frameCounter;

    public int hitIndex;

    /**
     * All eight values fall within 0–15, the row range of itemTable and itemIndexMap.
     */
    public static final byte[] equipSlots2 = {0, 1, 3, 4, 8, 9, 10, 13};

    /**
     * All five values fall within 0–5, which is inside the row ranges of both itemTable and
     * potionTable.
     */
    public static final byte[] commonItemIds = {0, 1, 3, 4, 5};

    /**
     * Sixteen rows of seven ints each, sorted by column 0. That column is 0 for rows 0–2, 1 for
     * rows 3–7, 2 for rows 8–12 and 3 for rows 13–15. Within each block the last column starts at
     * 0 and never decreases. For example, block 2 gives 0, 4, 6, 12, 30.
     */
    public static final int[][] monsterStats = {{0, 3, 0, 20, 5, 10, 0}, {0, 10, 0, 20, 10, 30, 2}, {0, 20, 0, 20, 20, 80, 10},
            {1, 0, 10, 0, 0, 15, 0}, {1, 0, 20, 0, 0, 30, 1}, {1, 0, 40, 0, 0, 50, 5}, {1, 0, 60, 0, 0, 80, 10},
            {1, 0, 100, 0, 0, 120, 16}, {2, 5, 0, 20, 5, 10, 0}, {2, 15, 0, 35, 8, 20, 4}, {2, 30, 0, 40, 10, 40, 6},
            {2, 60, 0, 60, 20, 80, 12}, {2, 100, 0, 80, 40, 130, 30}, {3, 8, 0, 20, 0, 20, 0}, {3, 15, 0, 20, 10, 0, 7},
            {3, 30, 0, 20, 25, 0, 13}};

    /**
     * Eight rows of six ints each. Rows 0–3 have 0 in column 0 and are nonzero only in columns 1
     * and 5. Rows 4–7 have 1 in column 0 and are nonzero only in columns 4 and 5. Column 5 rises
     * within each block: 10, 20, 30, 40, then 15, 20, 30, 35.
     */
    public static final int[][] shopPrices = {{0, 20, 0, 0, 0, 10}, {0, 30, 0, 0, 0, 20}, {0, 60, 0, 0, 0, 30},
            {0, 100, 0, 0, 0, 40}, {1, 0, 0, 0, 20, 15}, {1, 0, 0, 0, 30, 20}, {1, 0, 0, 0, 60, 30},
            {1, 0, 0, 0, 80, 35}};

    /**
     * Eight rows of four ints each. Column 0 strictly increases down the rows: 0, 30, 35, 40, 50,
     * 60, 70, 80.
     */
    public static final int[][] levelTable = {{0, 30, 6, 2}, {30, 20, 4, 6}, {35, 25, 6, 8}, {40, 30, 5, 10}, {50, 35, 4, 13},
            {60, 40, 5, 15}, {70, 45, 5, 20}, {80, 30, 6, 30}};

    /**
     * These static byte fields hold only -128..127 and start at 0 until assigned, and that value
     * is shared by every canvas instance.
     */
    public static byte panelSide;

    public static byte phase;

    public static byte difficulty;

    public static byte screenState;

    /**
     * The held-key flags are per instance and start false.
     */
    public boolean upHeld;

    public boolean downHeld;

    public boolean leftHeld;

    public boolean rightHeld;

    public boolean hasSaved;

    public boolean actionHeld;

    public boolean okHeld;

    public boolean cancelHeld;

    /**
     * Uses the MIDP constants FACE_SYSTEM, STYLE_BOLD and SIZE_LARGE. Unlike the fonts below, it
     * is an instance field and is not final.
     */
    public Font smallFont = Font.getFont(0, 1, 16);

    public static final Font baseFont = Font.getFont(0, 1, 0);

    /**
     * Requested with exactly the same face, style and size as baseFont, so fontHeight and
     * mediumFontHeight come from identically specified fonts.
     */
    public static final Font altFont = Font.getFont(0, 1, 0);

    /**
     * This is not a compile-time constant; it is computed during class initialization. It works
     * only because baseFont is declared above it; declared earlier, it would read a null font.
     */
    public static final int fontHeight = baseFont.getHeight();

    public static final int mediumFontHeight = altFont.getHeight();

    /**
     * The initializer runs once, when the class loads, not per instance. A value set by one canvas
     * stays visible to any later canvas.
     */
    public static boolean stopped = false;

    private Thread gameThread;

    public static long frameDelay;

    /**
     * currentScene and hero share the Hero type but are separate references, so assigning one does
     * not change the other.
     */
    public static Hero currentScene;

    public static Hero hero;

    public static int screenWidth;

    public static int screenHeight;

    /**
     * A single generator shared by all code reading this static field, so every draw advances the
     * same sequence.
     */
    public static Random random = new Random();

    public static Image bgImage;

    public static Image[] backgroundImages;

    public static Image arrowImage2;

    public static Image bgImage2;

    public static Image deadImage;

    public static String[] menuText;

    public int cursorX;

    public int lineOffset;

    public int charIndex;

    public int menuMode;

    public boolean needsRedraw;

    public static Image attackImage;

    public static Image cursorImage;

    public static Image splashImage;

    public static Image[] frames;

    public static Image[] buttonImages;

    public static Image[] armorImages;

    public static Image coinIcon;

    public static Image loadIcon;

    public static Image[] menuImages;

    public static Image[] battleImages;
    public static Image[] skillImages;
    public static Image[] mapImages;

    public static Image attackIcon;
    public static Image cursorImage2;
    public static Image numberImage;
    public static Image arrowImage;
    public static Image boxIndexImage;
    public static Image armImage;
    public static Image buttonImage;
    public static Image[] actionIcons;
    public static Image equipImage;
    public static Image[] boxFrames;
    public static Image shadowImage;
    public static Image[] portraitImages;
    public static Image[] iconImages;
    public static byte currentLevel = 1;
    /**
     * currentLevel and countdown are static, so their starting values 1 and 400 apply only at
     * class load and are not restored when a new canvas is created.
     */
    public static int countdown = 400;

    public byte dayPhase = 0;

    public byte[][] mapTiles;

    public byte[][] collisionMap;

    /**
     * Null until assigned; it has no initializer.
     */
    public static byte[] saveData;

    public static byte statCap = 28;

    public Image backBuffer;

    /**
     * units and effects each hold 200 slots, so valid indices are 0–199. unitCount and unitCursor
     * are plain ints with no declared link to that bound.
     */
    public static Actor player;
    public static int unitCount;

    public static int unitCursor;

    public static Actor[] units = new Actor[200];

    public static Effect[] effects = new Effect[200];
    public byte speed2 = 2;

    public int cameraX;
    public int cameraY;

    public int mapWidth;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int drawCols;
    public int drawRows;

    public static byte fadeLevel;

    /**
     * The two arrays are allocated once, from cacheSize, at class initialization. Because
     * cacheSize is not final, changing it later does not resize them. cacheKeys[i] and
     * cacheImages[i] pair by index and stay null until filled.
     */
    public static byte cacheSize = 20;
    public static String[] cacheKeys = new String[cacheSize];
    public static Image[] cacheImages = new Image[cacheSize];

    public int loopIndex;
    public int collisionIndex;
    public boolean blocked;
    public boolean collided;
    public int readPos;
    public int lastTileIndex;
    public String dialogText;
    public int textY;

    public int lineSpacing = 6;
    public boolean ready = true;
    public static int menuIndex;
    public int menuCursor2 = 0;

    public static String[] menuLines;
    /**
     * Initialized after fontHeight in textual order. For example, with a fontHeight of 16 the
     * result is 16 × 5 + 26 = 106.
     */
    public static final int menuHeight = fontHeight * 5 + 26;

    public static int dialogWidth;

    public static int dialogHeight;

    public int loadStep;
    public int hudY;

    public boolean facingLeft;
    public boolean facingUp;
    public int currentKey;
    public int animTick;

    public long lastUpdate;
    public long elapsedTime;
    /**
     * A javax.microedition.media.Player, which stays null until one is assigned.
     */
    public Player bgmPlayer;

    public Image backgroundImage;

    /**
     * Both Graphics references are static, so every instance reads whichever context was assigned
     * most recently.
     */
    public static Graphics bufferGraphics;

    public static Graphics graphics;

    public int battleRound;

    public int damageDealt;

    public int damageTaken;

    public int enemyIndex;

    public int bufferWidth;

    public int bufferHeight;

    public boolean battleWon;

    public static int encounterRate;

    /**
     * Parallel to keyCodeMap, with seven entries each, so entry i here pairs with entry i there.
     * keyCodeMap holds -1 through -7 in order.
     */
    public static final byte[] keyCodeSrc = {1, 6, 2, 5, 20, 22, 21};

    public static final byte[] keyCodeMap = {-1, -2, -3, -4, -5, -6, -7};

    /**
     * The panels are null until assigned, and each canvas instance has its own set.
     */
    public Panel hudPanel;
    public Panel menuPanel;
    public Panel roleInfoPanel;
    public Panel battleWindow;
    public Panel armPanel;
    public Panel battlePanel;
    public Panel bagPanel;

    /**
     * hudX and hudY2 are parallel seven-entry arrays. As instance initializers they are rebuilt
     * for each canvas, so changes made in one instance never reach another.
     */
    public int[] hudX = {68, 21, 67, 114, 45, 74, 103};
    public int[] hudY2 = {18, 48, 83, 46, 145, 145, 145};

    public int textOffsetX = 72;
    public int textOffsetY = 55;
    /**
     * A jagged table: row 0 has 9 entries and row 1 has 11. Both rows are in ascending order, and
     * their values span 0–16.
     */
    public static final byte[][] equipSlots = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};

    /**
     * An identity map, where entry i equals i for i in 0–7, so a lookup through it returns its own
     * index.
     */
    public static final byte[] lightLevels = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Another identity map, with 16 entries, the same count as the rows of itemTable.
     */
    public static final byte[] itemIndexMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * These static byte arrays are null until assigned, so they must be created before any element
     * is read.
     */
    public static byte[] statBytes;

    public static byte[] bagItems;

    public static byte[] inventory;
    public static byte[] itemBytes;

    public static byte[] bagSlots;
    public static byte[] bagFlags;
    public static byte[] buffBytes;
    /**
     * These static cursor and base indices start at 0 and are shared across instances.
     */
    public static int armIndex;
    public static int selectedSlot;
    public static int equipPos;
    public static int equipBase;
    public static int skillStep;

    public static int skillCursor;

    public static int confirmState;

    public static int armorCursor;

    public static int armorBase;

    public static int accCursor;

    public static int accBase;

    public boolean firstFrame = true;

    public int scrollOffset = 0;

    /**
     * Starts negative at -4, unlike the zero-initialized offsets around it.
     */
    public int animOffset = -4;

    public static int menuDepth = 0;

    public boolean animating = true;

    public boolean confirmReady = false;

    public int maxObjects;

    public int menuCursor;

    public int menuOffsetY;

    public int waitTicks;

    public static int currentMode;

    /**
     * One hundred slots, all null until written. The field is private, so only this class can
     * reach it.
     */
    private static String[] debugLog = new String[100];
    private static int traceLevel;
    private static int frameSkip;

    /**
     * Fifty Item slots, null until filled; tickCount and savedRoleCount below start at 0.
     */
    private static Item[] pendingItems = new Item[50];
    private static int tickCount;
    private static int savedRoleCount;
}
