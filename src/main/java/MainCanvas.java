/*
 * A full-screen game canvas that keeps the shared game state in static fields and runs its own
 * loop on a thread started at the end of the constructor. Alongside its text tables and state
 * fields, it draws a black band at the bottom edge for screen transitions and a timed hit effect
 * around the player. It also remaps key codes, plays background MIDI music with an on/off flag
 * kept in a record store, and loads sprite bytes and key/value text from resource packs.
 * Transitions and the hit effect advance one step per call, so while they are active the loop must
 * call updateTransition or drawHitEffect once per frame, with graphics already assigned.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;


/**
 * Implements Runnable so it can hand itself to the Thread built in the constructor; since almost
 * all game state is static, a second instance would clear and overwrite what the first one set.
 */
public class MainCanvas extends Canvas implements Runnable
{
    public static final String[] skipHintTexts =
    {
        "\u6309\u52d5",
        "\u9375\u8df3\u904e\u52d5\u756b"
    };
    public static final String[] transformTexts =
    {
        "\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ",
        "\u8b8a\u56de\u5230 ",
        "\u653b\u64ca: ",
        " \u9632\u79a6: "
    };
    /**
     * Not final because the constructor swaps in a five-entry list without the third entry when
     * encounterRate is 3; the dropped entry is the same string as mainMenuItems[1].
     */
    public static String[] menuItems =
    {
        "\u65b0\u7684\u958b\u59cb",
        "\u820a\u7684\u56de\u61b6",
        "\u8072\u97f3\uff1a",
        "\u904a\u6232\u5e6b\u52a9",
        "\u95dc\u65bc\u904a\u6232",
        "\u9000\u51fa\u904a\u6232"
    };
    public static String noRecord = "\u6c92\u6709\u8a18\u9304";
    public static final String[] equipSlotNames =
    {
        "\u9838\u93c8",
        "\u6b66\u5668",
        "\u80f8\u7532",
        "\u624b\u6307",
        "\u88dd\u5099"
    };
    public static final String[] sellOptions =
    {
        "\u8ce3\u51fa",
        "\u53d6\u6d88"
    };
    /**
     * Replaced by a three-entry list when encounterRate is 3, which drops the second and fourth
     * entries.
     */
    public static String[] mainMenuItems =
    {
        "\u8fd4\u56de\u904a\u6232",
        "\u8072\u97f3\uff1a",
        "\u4fdd\u5b58\u904a\u6232",
        "\u96a8\u8eab\u5546\u5e97",
        "\u9000\u51fa\u904a\u6232"
    };

    public static final String[] shopCategories =
    {
        "\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907", "\u8d2d\u4e70\u6280\u80fd"
    };
    public static final String[] levelUpMessages =
    {
        "\u4e0b\u7b49\u7d1a\u672a\u9054\u5230\uff0c\u4e0d\u53ef\u4ee5\u5347\u7d1a", "\u53ef\u4ee5\u5347\u7d1a"
    };
    public static final String[] skillInfoLabels =
    {
        "\u50b7\u5bb3\uff1a", "\u6d88\u8017\u9b54\u6cd5\uff1a",
        "\u6700\u5927\u7b49\u7d1a\uff1a", "\u9700\u8981\u6280\u80fd\u9ede\uff1a"
    };
    public static final String[] errorMessages =
    {
        "\u6c92\u6709\u8db3\u5920\u7684\u6280\u80fd\u9ede", "\u4e0d\u53ef\u4ee5\u5347\u7d1a\uff01"
    };
    public static final String[] dragonHints =
    {
        "\u9f8d\u7378\u662f\u4e0d\u80fd\u5f97\u5230", "\u7f85\u5091\u7684\u5e6b\u52a9\u7684\uff01"
    };
    public static String[] cmdLabels;
    public static String[] cmdHints;
    public static byte loadStep;
    public static byte screenState;
    private Thread gameThread;
    public static long frameDelay;
    public static ResPack hero;
    public static ResPack coPack;
    public static int screenWidth;
    public static int screenHeight;
    public static Image splashImage;
    /**
     * Sound switch: 0 makes playMusic and stopMusic return at once, any other value allows
     * playback; it is stored as a single byte in the "SND" record store.
     */
    public static byte saveFlag = 1;
    public static byte[] spriteData;
    public static Actor player;
    /**
     * Fixed pools of 200 slots each, shared with effects below; the constructor empties every
     * slot.
     */
    public static Actor[] units = new Actor[200];
    public static Effect[] effects = new Effect[200];
    public int cameraX;
    public int cameraY;
    public int currentKey;
    public Player bgmPlayer;
    public static Graphics graphics;
    public static int encounterRate;
    /**
     * Parallel to keyCodeMap: mapKeyCode finds the absolute key code here and returns the entry at
     * the same index of keyCodeMap.
     */
    public static final byte[] keyCodeSrc = new byte[]
    {
        1, 6, 2, 5, 20, 22, 21
    };
    public static final byte[] keyCodeMap = new byte[]
    {
        -1, -2, -3, -4, -5, -6, -7
    };
    public static byte[] saveData;
    public static byte[] inventory;
    public static byte[] bagSlots;
    public static byte[] buffBytes;
    public static int frameReady = 0;
    public static int currentMode;
    private boolean isActive = true;
    public String[] textLines;
    public int[] textLineOffsets;
    public static int scrollPosition = 0;
    public static int scrollMax = 0;
    /**
     * Three rows of points paired element by element with pathPointsY, so row i of both arrays
     * must have the same length (8, 11 and 10 points).
     */
    public static int[][] pathPointsX =
    {
        {21, 40, 58, 89, 110, 126, 147, 167},
        {13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159},
        {0, 29, 56, 59, 58, 60, 81, 78, 83, 110}
    };
    public static int[][] pathPointsY =
    {
        {97, 107, 113, 104, 117, 108, 97, 113},
        {208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31},
        {140, 144, 142, 130, 94, 77, 54, 21, 7, 4}
    };
    public boolean pathStarted = false;
    public Image[] pathImages;
    public int pathIndex;
    public int pathFrame = 0;
    public int pathX;
    public int pathY;
    public int pathTimer;
    public boolean dialogVisible = false;
    public int dialogLine = 0;
    public Image[] dialogImages;
    public int dialogFrame;
    public int dialogSpeed = 5;
    public int dialogTimer;
    public int dialogHeight = 20;
    public String dialogText;
    public int dialogX;
    public int dialogY;
    public boolean dialogWaiting;
    public int selectIndex;
    public int visibleRows = 5;
    public int pageIndex = 1;
    public boolean menuOpen;
    public int menuIndex;
    public int menuScroll = 0;
    public int menuCount;
    public int menuTop;
    /**
     * Parallel to itemRowY; both hold eight entries.
     */
    public int[] itemPrices = {50, 50, 50, 100, 100, 100, 100, 100};
    public int[] itemRowY = {145, 122, 99, 145, 122, 99, 76, 53};
    public int shopIndex = 0;
    public int shopPage = 0;
    public int shopScroll = 0;
    public static int difficulty = 2;
    public int statusTimer;
    public int statusX;
    public int statusY;
    public int effectCounter = 0;
    public int shakeTimer;
    public boolean shaking;
    public int shakeOffset;
    public boolean flashOn;
    public int flashTimer;
    public boolean blinkOn;
    public int blinkTimer;
    public boolean hintOn;
    public int hintTimer;
    public byte hintType = 0;
    public int[] hintValues = new int[8];
    public int hintIndex = 0;
    /**
     * Parallel to faceImagePaths: index i of one matches index i of the other across all seven
     * entries.
     */
    public static final String[] speakerNames =
    {
        "\u5e15\u7d22", "\u897f\u5854", "\u91ab\u751f", "\u58eb\u5175",
        "\u9f8d\u65cf\u570b\u738b", "\u4eba\u985e\u570b\u738b", "\u5df4\u59c6"
    };
    public static final String[] faceImagePaths =
    {
        "/rFace", "/girlFace", "/doctorFace", "/soliderFace", "/dragonKingFace",
        "/peoKingFace", "/baMuFace"
    };
    public String[] talkLines;
    public boolean talking;
    public boolean talkWaiting;
    public boolean talkEnded;
    public int talkSpeaker;
    public int talkLineIndex;
    public int talkCharIndex;
    public int talkLineCount;
    public int talkFaceIndex = -1;
    public int talkScroll = 0;
    public int talkX;
    public int talkY;
    public boolean messagePending;
    public String messageTitle = "";
    public String messageText = "";
    public String messageExtra = "";
    public long startTime;
    public long elapsedTime;
    public int pendingState = 0;
    public boolean isTransitioning;
    public int fadeOffset;
    public int fadeStep;
    public int fadeTarget;
    public int fadeColor;
    public boolean fadeDone;
    public boolean isFlipped;
    public int effectTimer;
    public int autoMode;
    public static Image[] hitImages;
    public static Image[] hitNumImages;
    public static boolean hitEffectFirst;
    public boolean paused;
    public int pauseTimer;
    public int pauseIndex;
    public int pauseCount;
    public static final String[] chargeTexts =
    {
        "\u5de6\u8edf\u9375\u78ba\u5b9a", "\u53f3\u8edf\u9375\u53d6\u6d88",
        "\u672c\u64cd\u4f5c\u6536\u8cbb\u5169\u5143", "\u8acb\u652f\u6301\u6b63\u7248\u8b1d\u8b1d"
    };
    public static final String[] reviveTexts =
    {
        "\u4e3b\u89d2\u6b7b\u4ea1\uff01", "\u662f\u5426\u9700\u8981\u5fa9\u6d3b?",
        "\u5de6\u8edf\u9375\u78ba\u5b9a", "\u53f3\u8edf\u9375\u53d6\u6d88",
        "\u672c\u64cd\u4f5c\u6536\u8cbb\u5169\u5143", "\u8acb\u652f\u6301\u6b63\u7248\u8b1d\u8b1d\uff01"
    };
    public static final String[] softKeyLabels =
    {
        "\u64cd\u4f5c", "\u53d6\u6d88"
    };
    public Image softKeyImage;
    public byte selectedSlot = -1;
    public byte selectedItem = -1;
    public byte maxItems = 27;
    public boolean itemChanged = false;
    public int itemX;
    public int itemY;
    public int itemTimer;
    public byte itemState = 0;

    public MainCanvas()
    {
        setFullScreenMode(true);
        // Since 320 matches no case in the switch below, encounterRate keeps its current value (0
        // on a first run) and screenHeight stays 320.
        screenWidth = 240;
        screenHeight = 320;

        // adapt the layout to the known smaller screen heights
        switch (screenHeight)
        {
            case 182:
                encounterRate = 1;
                screenHeight = 204;
                break;
            case 144:
                encounterRate = 0;
                screenHeight = 208;
                break;
            case 220:
                encounterRate = 2;
                screenHeight = 220;
                break;
        }
        // The switch above only ever assigns 0, 1 or 2; rate 3 builds the shorter menus and rate 1
        // replaces the first help text entry.
        if (encounterRate == 3)
        {
            menuItems = new String[]
            {
                "\u65b0\u7684\u958b\u59cb", "\u820a\u7684\u56de\u61b6", "\u904a\u6232\u5e6b\u52a9",
                "\u95dc\u65bc\u904a\u6232", "\u9000\u51fa\u904a\u6232"
            };
            mainMenuItems = new String[]
            {
                "\u8fd4\u56de\u904a\u6232", "\u4fdd\u5b58\u904a\u6232", "\u9000\u51fa\u904a\u6232"
            };
        }
        else if (encounterRate == 1)
        {
            helpText[0] =
                    "\n\n\u6545\u4e8b\u80cc\u666f\uff1a\u4eba\u65cf\u8207\u9f8d\u65cf\u672c\u5df2\u548c\u5e73\u5171\u8655\u5e7e\u500b\u4e16\u7d00\uff0c\u4e00\u6b21\u4eba\u9f8d\u6b61\u6176\u7684\u5bb4\u6703\u4e0a\u9f8d\u738b\u88ab\u5bb3\uff0c\u4eba\u985e\u570b\u738b\u88ab\u8aa3\u9677\u70ba\u5147\u624b\uff0c\u9f8d\u65cf\u5df4\u59c6\u6c7a\u5b9a\u6d88\u6ec5\u4eba\u985e\uff0c\u4e3b\u89d2\u9f8d\u6230\u58eb\u5e15\u7d22\u89ba\u5f97\u4e8b\u51fa\u6709\u56e0\uff0c\u70ba\u4e86\u5f04\u6e05\u4e8b\u60c5\u771f\u76f8\uff0c\u4ed6\u7ad9\u5728\u4e86\u4eba\u985e\u4e00\u908a......\n" +
                    "\u6309\u9375\u5e6b\u52a9\uff1a\n\u65b9\u5411\u9375\u53ca2\u30014\u30016\u30018\u9375: \u56db\u65b9\u5411\u884c\u8d70\n\u5de6\u8edf\u9375\uff1a\u904a\u6232\u83dc\u55ae\u3001\u78ba\u5b9a\n\u53f3\u8edf\u9375\uff1a\u7cfb\u7d71\u529f\u80fd\u8868\u3001\u53d6\u6d88\nOk\u548c5\u9375\uff1a\u780d\u6bba\n0\u9375\uff1a\u8b8a\u8eab\u5e15\u7d22\n1\u9375\uff1a\u8b8a\u8eab\u897f\u5854\n3\u9375\uff1a\u8b8a\u8eab\u7f85\u5091\n*\u9375\u5207\u63db\u9b54\u6cd5\n#\u9375\u4f7f\u7528\u9b54\u6cd5\n\u6c23\u69fd\u6eff\u5f8c\uff0c\u55ae\u64ca7\u9375\uff0c\u5fc5\u6bba\n";
        }
        // Fresh zeroed buffers on every construction: 4 bytes of save data, 36 inventory and 36
        // bag slots, and 12 buff bytes.
        saveData = new byte[4];
        inventory = new byte[36];
        bagSlots = new byte[36];
        buffBytes = new byte[12];
        // Null if the logo cannot be loaded, because loadImage swallows the failure.
        splashImage = loadImage("/logo.png");
        screenState = 1;
        // units and effects are static, so clearing them here drops anything a previous instance
        // left behind.
        for (int i = 0; i < units.length; i++)
        {
            units[i] = null;
        }
        for (int i = 0; i < effects.length; i++)
        {
            effects[i] = null;
        }
        frameDelay = 20L;
        // Started last so every field above is in place before run executes on the new thread.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Mode 0 starts with no band and grows it by 4 pixels per updateTransition call; mode 2 starts
     * at the full 30 pixels and shrinks it by 4. Any other mode keeps the previous offset and
     * step, and currentMode 4 marks the transition as running.
     */
    public void startTransition(int targetMode)
    {
        isTransitioning = true;
        pendingState = targetMode;
        if (targetMode == 0)
        {
            fadeOffset = 0;
            fadeStep = 4;
        }
        else if (targetMode == 2)
        {
            fadeOffset = 30;
            fadeStep = -4;
        }
        currentMode = 4;
    }

    public void updateTransition()
    {
        // Mode 0 goes 0, 4, ..., 28, then 32 exceeds 30, so on the eighth call the offset is
        // clamped to 30, pendingState becomes 1 and currentMode 3. Mode 2 goes 30, 26, ..., 2,
        // then -2 on the eighth call ends the transition. In state 1 nothing changes and the full
        // band keeps being drawn.
        switch (pendingState)
        {
            case 0:
                fadeOffset += fadeStep;
                if (fadeOffset > 30)
                {
                    fadeOffset = 30;
                    pendingState = 1;
                    currentMode = 3;
                }
                break;
            case 2:
                fadeOffset += fadeStep;
                if (fadeOffset < 0)
                {
                    currentMode = 3;
                    isTransitioning = false;
                }
                break;
        }

        // The clip is reset to the whole screen because earlier drawing may have narrowed it; the
        // band covers the bottom fadeOffset rows.
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, screenHeight - fadeOffset, screenWidth, fadeOffset);
    }

    /**
     * Sets isFlipped and zeroes effectTimer so drawHitEffect starts from its first phase. Index 0
     * allocates one hit image and index 1 two, and both allocate five digit images, loaded from
     * "/hitN.png" and "/hitNumN.png". Any load failure is swallowed, leaving later entries null.
     */
    public void loadHitEffect(int index)
    {
        isFlipped = true;
        autoMode = index;
        effectTimer = 0;
        if (index == 0)
        {
            hitEffectFirst = true;
            hitImages = new Image[1];
            hitNumImages = new Image[5];
        }
        else if (index == 1)
        {
            hitImages = new Image[2];
            hitNumImages = new Image[5];
        }
        // With any other index the arrays from a previous call are reloaded, or a null array
        // throws and the catch absorbs it.
        try
        {
            for (int i = 0; i < hitImages.length; i++)
            {
                hitImages[i] = Image.createImage("/hit" + i + ".png");
            }
            for (int i = 0; i < hitNumImages.length; i++)
            {
                hitNumImages[i] = Image.createImage("/hitNum" + i + ".png");
            }
        }
        catch (Exception e)
        {
        }
    }

    public void drawHitEffect()
    {
        // Only autoMode 1 draws, and it needs both hit images that loadHitEffect(1) loads;
        // effectTimer still advances in every mode.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch (autoMode)
        {
            case 1:
                int x1 = cameraX + player.offsetX;
                int y1 = cameraY + player.offsetY;
                int width = hitImages[0].getWidth();
                int height = hitImages[0].getHeight();
                int width1 = 6;
                int height1 = 10;
                int diff = 29;
                int diff1 = 19;

                // effectTimer / 2 % 10 repeats every 20 calls. Values 3 to 9 (calls 6 to 19 of
                // each cycle) draw four hit images around the player, with digit images 3, 0, 2
                // and 1 centred in a 6 by 10 window. For a 20 by 14 hit image the digit sits 7
                // pixels right of and 2 pixels below the image's corner.
                if ((effectTimer / 2 % 10) >= 3)
                {
                    int x2 = x1 + player.hitOffsetX;
                    int y2 = y1 + 10;
                    // Each draw sets its own clip first so only that window is painted; 0x14 is
                    // TOP | LEFT anchoring.
                    graphics.setClip(x2, y2, width, height);
                    graphics.drawImage(hitImages[0], x2, y2, 0x14);
                    int x3 = x1 + player.hitOffsetX + (width - width1) / 2;
                    int y3 = y1 + 10 + (height - height1) / 2;
                    graphics.setClip(x3, y3, width1, height1);
                    graphics.drawImage(hitNumImages[3], x3, y3, 0x14);
                    int x4 = x1 - hitImages[0].getWidth() + 5;
                    int y4 = y1 - 10;
                    graphics.setClip(x4, y4, width, height);
                    graphics.drawImage(hitImages[0], x4, y4, 0x14);
                    int x5 = x1 - hitImages[0].getWidth() + (width - width1) / 2 + 5;
                    int y5 = y1 - 10 + (height - height1) / 2;
                    graphics.setClip(x5, y5, width1, height1);
                    graphics.drawImage(hitNumImages[0], x5, y5, 0x14);
                    int x6 = x1 + 15;
                    int y6 = y1 - height + 3;
                    graphics.setClip(x6, y6, width, height);
                    graphics.drawImage(hitImages[0], x6, y6, 0x14);
                    int x7 = x1 + 15 + (width - width1) / 2;
                    int y7 = y1 - height + (height - height1) / 2 + 3;
                    graphics.setClip(x7, y7, width1, height1);
                    graphics.drawImage(hitNumImages[2], x7, y7, 0x14);
                    int x8 = x1 - width + 14;
                    int y8 = y1 + player.bodyHeight / 2;
                    graphics.setClip(x8, y8, width, height);
                    graphics.drawImage(hitImages[0], x8, y8, 0x14);
                    int x9 = x1 - width + (width - width1) / 2 + 14;
                    int y9 = y1 + player.bodyHeight / 2 + (height - height1) / 2;
                    graphics.setClip(x9, y9, width1, height1);
                    graphics.drawImage(hitNumImages[1], x9, y9, 0x14);
                }
                // Calls 10 to 19 of each cycle add a second layer. Each clip window the size of
                // hitImages[0] shows hitImages[1] shifted left by 0, 1, 2 or 3 times diff, so each
                // window shows a different 29-pixel step of that image.
                if ((effectTimer / 2 % 10) >= 5)
                {
                    int x2 = x1 + player.hitOffsetX + hitImages[0].getWidth();
                    int y2 = y1 + 20;
                    graphics.setClip(x2, y2, width, height);
                    graphics.drawImage(hitImages[1], x2 - diff * 3, y2, 0x14);
                    int x3 = x1 - hitImages[0].getWidth() - diff + 7;
                    int y3 = y1 - 25;
                    graphics.setClip(x3, y3, width, height);
                    graphics.drawImage(hitImages[1], x3, y3, 0x14);
                    int x4 = x1 + 30;
                    int y4 = y1 - height - height1 - 5;
                    graphics.setClip(x4, y4, width, height);
                    graphics.drawImage(hitImages[1], x4 - diff, y4, 0x14);
                    int x5 = x1 - width - 2;
                    int y5 = y1 + player.bodyHeight / 2 + height - 2;
                    graphics.setClip(x5, y5, width, height);
                    graphics.drawImage(hitImages[1], x5 - diff * 2, y5, 0x14);
                }
                // Once effectTimer passes 50, about two and a half cycles, the effect stops; the
                // increment below still runs on that call.
                if (effectTimer > 50)
                {
                    stopHitEffect();
                }
                break;
            default:
                break;
        }
        effectTimer++;
    }

    /**
     * Clears isFlipped and drops the hit image array so its images can be collected; the digit
     * images stay referenced until the next loadHitEffect replaces them.
     */
    public void stopHitEffect()
    {
        isFlipped = false;
        hitImages = null;
        System.gc();
    }

    protected void showNotify()
    {
        // Music resumes only once screenState is 2 or more and never when encounterRate is 3.
        if ((screenState >= 2) && (encounterRate != 3))
        {
            playMusic();
        }
        frameReady = 1;
    }

    protected void hideNotify()
    {
        if ((screenState >= 2) && (encounterRate != 3))
        {
            stopMusic();
        }
        frameReady = 1;
        // Sends a release for currentKey so a key still down when the canvas is hidden does not
        // stay pressed.
        keyReleased(currentKey);
    }

    /**
     * In encounterRate 1 the code is made positive and looked up in keyCodeSrc, so 6 or -6 becomes
     * -2 and 20 becomes -5; an unmatched code comes back as its positive value. Otherwise -11
     * returns -7 and every other code passes through unchanged.
     */
    public static int mapKeyCode(int keyCode)
    {
        if (encounterRate == 1)
        {
            keyCode = Math.abs(keyCode);
            for (int i = 0; i < keyCodeSrc.length; i++)
            {
                if (keyCode == keyCodeSrc[i])
                {
                    return keyCodeMap[i];
                }
            }
        }
        if (keyCode == -11)
        {
            return -7;
        }
        return keyCode;
    }

    public void loadMusic()
    {
        try
        {
            // "0".getClass() is String, so the MIDI file is read from the root of the
            // application's resources. A loop count of -1 repeats it without end, and realize then
            // prefetch prepare it so start can play quickly. If any step fails, bgmPlayer may be
            // null or not prefetched, with no error shown.
            bgmPlayer = Manager.createPlayer("0".getClass().getResourceAsStream("/bg.mid"), "audio/midi");
            bgmPlayer.realize();
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.prefetch();
        }
        catch (Exception e)
        {
        }
    }

    public void playMusic()
    {
        // Returns while sound is off; any exception from start, including a null player, is
        // swallowed.
        if (saveFlag == 0)
        {
            return;
        }
        try
        {
            bgmPlayer.start();
        }
        catch (Exception e)
        {
        }
    }

    public void stopMusic()
    {
        if (saveFlag == 0)
        {
            return;
        }
        try
        {
            // Stopping leaves the player loaded, so playMusic can start it again without reloading
            // the file.
            bgmPlayer.stop();
            bgmPlayer.realize();
        }
        catch (Exception e)
        {
        }
    }

    public void releaseMusic()
    {
        if (bgmPlayer != null)
        {
            try
            {
                // 400 is Player.STARTED, so stop runs only on a playing player before its
                // resources are released and it is closed.
                if (bgmPlayer.getState() == 400)
                {
                    bgmPlayer.stop();
                }
            }
            catch (Exception e)
            {
            }
            bgmPlayer.deallocate();
            bgmPlayer.close();
            // After this, playMusic and stopMusic fail inside their try blocks and do nothing
            // until loadMusic runs again.
            bgmPlayer = null;
        }
    }

    public void toggleSound()
    {
        // Order matters: the flag becomes 1 before playMusic, and stopMusic runs before the flag
        // becomes 0, because both return at once while the flag is 0. The new value is only
        // persisted when saveSoundSetting is called.
        if (saveFlag == 0)
        {
            saveFlag = 1;
            playMusic();
        }
        else
        {
            stopMusic();
            saveFlag = 0;
        }
    }

    public void loadSoundSetting()
    {
        // Defaults to on, which stays if the store cannot be opened or read; the setting is the
        // first byte of record 1, and any nonzero byte counts as on.
        saveFlag = 1;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("SND", true);
            if (recordstore.getNumRecords() > 0)
            {
                saveFlag = recordstore.getRecord(1)[0];
            }
            recordstore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public void saveSoundSetting()
    {
        byte[] buffer = new byte[1];
        buffer[0] = saveFlag;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("SND", true);
            // The store keeps a single record: it is overwritten in place when present, and
            // otherwise added, which gives it id 1 in a newly created store.
            if (recordstore.getNumRecords() > 0)
            {
                recordstore.setRecord(1, buffer, 0, buffer.length);
            }
            else
            {
                recordstore.addRecord(buffer, 0, buffer.length);
            }
            recordstore.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    public void loadSprites()
    {
        // hero must be non-null here, unlike in loadPairs, which checks it.
        spriteData = hero.readBytes("/spr.spr");
        // The first two bytes form a big-endian count, e.g. 0x01 0x2C gives 256 + 44 = 300. Only
        // the second byte is masked, so a first byte of 0x80 or above makes the count negative and
        // the array allocation throws.
        int count = (spriteData[0] << 8) | spriteData[1] & 0xff;
        cmdLabels = new String[count];
        cmdHints = new String[count];
        // cmdLabels[i] and cmdHints[i] come from the same pair in "/spr.sps".
        loadPairs("/spr.sps", count, cmdLabels, cmdHints);
    }

    // splits "key|value|key|value|..." text into the two arrays
    private void loadPairs(String path, int count, String[] keys, String[] values)
    {
        // The hero pack is tried first, and coPack is used when hero is null or returns null for
        // the path; text must end up non-null or the loop below throws.
        String text = null;
        if (hero != null)
        {
            text = hero.readText(path);
        }
        if (text == null)
        {
            text = coPack.readText(path);
        }
        int pairIndex = 0;
        char separator = '|';
        int start = 0;
        // Every '|' ends a field: even field numbers go to keys and odd ones to values, both at
        // index field / 2. For "a|b|c|d|" this gives keys a, c and values b, d. Text after the
        // last '|' is dropped, empty fields become empty strings, and more than count pairs
        // overruns the arrays.
        for (int pos = 0; pos < text.length(); pos++)
        {
            if (text.charAt(pos) != separator)
            {
                continue;
            }
            if (pairIndex % 2 == 0)
            {
                keys[pairIndex / 2] = new String(text.substring(start, pos));
            }
            else
            {
                values[pairIndex / 2] = new String(text.substring(start, pos));
            }
            pairIndex++;
            start = pos + 1;
        }
    }

    /**
     * Returns null instead of throwing when the image is missing or unreadable, so callers must
     * check the result.
     */
    public Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception exception)
        {
            System.out.println("Not find Image " + path);
            return null;
        }
    }
}
