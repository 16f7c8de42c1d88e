/*
 * Turns the most recent key press into changes of the game's screen state, using one switch on
 * gameState: title menu, help text, live play, story pages, pause menu, role sub-screens, trade
 * grids, pop-ups, dialogs and the portable shop. Nearly all state is held in static fields, so bag
 * contents, cursors, scroll offsets and loaded images persist between screens, and every screen
 * reads and writes the same ones. Images for a screen are loaded when it opens and set to null
 * when it closes, which keeps only one screen's artwork alive at a time. processKey needs
 * keyPending and keyCode to be set beforehand and consumes them once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Runs as the game's Canvas. Fields that screens share are static; per-instance fields hold
 * cursors and flags that only this canvas uses.
 */
public class GameCanvas extends Canvas implements Runnable {
  public static final String[] GAME_CONTROL_OPTIONS = {"\u6309\u52d5", "\u9375\u8df3\u904e\u52d5\u756b"};
  public static final String[] DRAGON_TRANSFORM_MESSAGES = {"\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ",
      "\u8b8a\u56de\u5230 ", "\u653b\u64ca: ", " \u9632\u79a6: "};
  public static final String[] CHARACTER_NAMES = {"\u5e15\u7d22", "\u897f\u5854", "\u91ab\u58eb\u7f85\u5091"};
  /**
   * Its length sets where the title cursor wraps, so with six entries the cursor runs 0..5. Index
   * 2 is the entry whose selection calls toggleSound, except on platform type 3.
   */
  public static String[] menuMain = {"\u65b0\u7684\u958b\u59cb", "\u820a\u7684\u56de\u61b6", "\u8072\u97f3\uff1a",
      "\u904a\u6232\u5e6b\u52a9", "\u95dc\u65bc\u904a\u6232", "\u9000\u51fa\u904a\u6232"};
  public static String noRecordText = "\u6c92\u6709\u8a18\u9304";
  public static final String[] BUY_SELL_LABELS = {"\u8cb7\u9032", "\u53d6\u6d88"};
  public static final String[] SELL_LABELS = {"\u8ce3\u51fa", "\u53d6\u6d88"};
  /**
   * The pause menu's width and height are measured from these entries when it opens, and its
   * cursor wraps over their count.
   */
  public static String[] pauseMenuItems = {"\u8fd4\u56de\u904a\u6232", "\u8072\u97f3\uff1a", "\u4fdd\u5b58\u904a\u6232",
      "\u96a8\u8eab\u5546\u5e97", "\u9000\u51fa\u904a\u6232"};
  public static final String[] MAIN_MENU_ITEMS = {"\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907",
      "\u8d2d\u4e70\u6280\u80fd"};
  /**
   * Its length limits how far the shop's item list in state 37 may scroll.
   */
  public static final String[] ITEM_NAMES = {"\u795e\u9f99\u82f9\u679c", "\u73cd\u73e0\u7435\u7436", "\u91d1\u7389\u7c73",
      "\u725b\u6392 ", "\u82b1\u9732\u8349", "\u56db\u53f6\u8349 ", "\u5929\u738b\u8349", "\u7ea2\u83b2\u8349"};
  public static final String[] SKILL_INFO_LABELS = {"\u50b7\u5bb3\uff1a", "\u6d88\u8017\u9b54\u6cd5\uff1a",
      "\u6700\u5927\u7b49\u7d1a\uff1a", "\u9700\u8981\u6280\u80fd\u9ede\uff1a"};
  public static final String[] STAT_LABELS = {"\u8840", "\u5167\u529b"};
  public static String[] infoLines;
  public static String[] tipLines;
  /**
   * Together with savedFrameCounter, these values are written back into toggleFlag and
   * frameCounter when the state 35 dialog is declined or closed.
   */
  public boolean savedToggleFlag;
  public static int savedFrameCounter;
  /**
   * Index into actors of the actor whose scriptPath runs when a type 2 dialog is accepted.
   */
  public int actorIndex;
  /**
   * Maps a shop equipment choice to an equipment id. The id is passed on plus one because bag
   * cells holding a value below 1 count as empty.
   */
  public static final byte[] EQUIP_IDS = {0, 1, 3, 4, 8, 9, 10, 13};
  /**
   * Maps a shop item choice to an item id, which is also stored plus one. For example, chosenItem
   * 2 gives ITEM_IDS[2] = 3, so addItem receives 4.
   */
  public static final byte[] ITEM_IDS = {0, 1, 3, 4, 5};
  /**
   * In the trade grids, 0 is the bag column and 1 is the shop column.
   */
  public static byte tradeColumn;
  /**
   * Holds 25 or 26, the trade state whose confirm decides which pop-up kind opens.
   */
  public static byte tradeMode;
  /**
   * The state that the pop-up states 27/28 and the info states 29 to 34 return to.
   */
  public static byte prevState;
  public static byte gameState;
  /**
   * The four diagonal flags are set in pairs by straight key presses, so a single direction turns
   * on both diagonals that contain it.
   */
  public boolean pressUpOrRight;
  public boolean pressDownOrLeft;
  public boolean pressUpOrLeft;
  public boolean pressDownOrRight;
  public boolean optionFlag;
  /**
   * Font.getFont(0, 1, 0) asks for the system face, bold style and medium size. FONT_HEIGHT is the
   * row pitch used to size the pause menu.
   */
  public static final Font menuFont = Font.getFont(0, 1, 0);
  public static final Font textFont = Font.getFont(0, 1, 0);
  public static final int FONT_HEIGHT = menuFont.getHeight();
  public static long timeStamp;
  public static Scene mainScene;
  public static Scene altScene;
  public static int screenW;
  public static int screenH;
  public static Image storyBackground;
  public static Image storyPortrait;
  public static String[] storyLines;
  /**
   * Index of the first story line on the current page. Pages are two lines each, so it grows by 2.
   */
  public int storyLineIndex;
  public int storyScroll;
  public int storyCharCount;
  /**
   * Set once the current page has been fully drawn. A key press only turns the page when this is
   * true.
   */
  public boolean storyPageDone;
  public static Image[] titleImages;
  public static Image[] titleExtras;
  public static Image[] listImages;
  public static Image[] magicImages;
  public static Image roleImage;
  public static Image roleStateImage;
  public static Image numberImage;
  public static Image boxImage;
  public static Image boxIndexImage;
  public static Image armImage;
  public static Image[] popupImages;
  public static Image equipImage;
  public static Image[] boxFrames;
  public static Image roleEquipImage;
  public static Image[] panelImages;
  public static Actor hero;
  public static Actor[] actors = new Actor[200];
  public static String[] queue = new String[queueSize];
  public int storyIndex;
  /**
   * Shared by the title menu and the pause menu, and reset to 0 when the pause menu opens.
   */
  public int menuCursor = 0;
  public static String[] wrappedLines;
  /**
   * menuWidth and menuHeight are measured fresh each time the pause menu opens.
   */
  public static int menuWidth;
  public static int menuHeight;
  /**
   * keyPending gates processKey and is cleared at its end. keyCode is overwritten there by the
   * mapped and sometimes normalized code.
   */
  public boolean keyPending;
  public int keyCode;
  /**
   * Type 3 uses shorter title and pause menus with no sound entry, so the cursor numbers mean
   * different actions on that platform.
   */
  public static int platformType;
  public Panel rolePanel;
  public Panel skillPanel;
  public Panel statusPanel;
  public Panel equipPanel;
  public Panel itemPanel;
  public Panel tradePanel;
  public Panel taskPanel;
  /**
   * Identity maps from a shop row to its row in itemTable and equipTable.
   */
  public static final byte[] ITEM_ORDER = {0, 1, 2, 3, 4, 5, 6, 7};
  public static final byte[] EQUIP_ORDER = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
  /**
   * wornEquips has four slots and the bags have 36 cells each. Quitting, or declining a type 3
   * dialog, replaces all of them with zeroed arrays before resetGame runs.
   */
  public static byte[] wornEquips;
  public static byte[] equipPage;
  public static byte[] equipBag;
  public static byte[] itemPage;
  public static byte[] itemBag;
  public static byte[] shopPage;
  public static byte[] skillFlags;
  public static int equipTab;
  /**
   * Values 0..3 pick a worn slot and 4 means the bag row chosen by bagCursor. bagScroll is the
   * first bag entry on the three-row page.
   */
  public static int equipCursor;
  public static int bagCursor;
  public static int bagScroll;
  public static int itemScroll;
  public static int itemCursor;
  public static int popupChoice;
  /**
   * The left pair belongs to the bag column and the right pair to the shop column of the trade
   * grid. Each cursor is a list index with two cells per row, and each scroll is the top visible
   * row.
   */
  public static int leftCursor;
  public static int leftScroll;
  public static int rightCursor;
  public static int rightScroll;
  public boolean freshStart = true;
  public int textScroll = 0;
  public boolean hasSave = false;
  public int titleOffsetY;
  public static int frameCounter;
  public static int roleIndex = 0;
  public boolean rageLocked = false;
  public boolean transformLocked = false;
  /**
   * Index 0..7 of the skill that key 35 fires. Key 42 cycles it.
   */
  public int quickSkill = 0;
  public int skillNameX = 0;

  /** Handles the key stored by the last key event for the current state. */
  public void processKey() {
    if (!keyPending) {
      return;
    }
    // From this line on, every state sees the mapped code. Some states also run it through
    // normalizeKey, while play (state 6) compares it directly, so digit codes there stay distinct.
    keyCode = mapKey(keyCode);
    switch (gameState) {
      case 2:
        // the title menu only reacts once the title has scrolled in
        if (titleOffsetY > -titleImages[9].getHeight()) {
          break;
        }
        switch (normalizeKey(keyCode)) {
          case -5:
            // Platform type 3 has no sound entry, so cursor 2 and 3 show help texts 0 and 1 and
            // cursor 4 exits. Elsewhere those actions sit one entry lower.
            if (platformType == 3) {
              switch (menuCursor) {
                case 0:
                  // Title artwork is released and collection requested before starting, so the
                  // game scene can load into the freed memory.
                  titleExtras = null;
                  titleImages = null;
                  System.gc();
                  freshStart = true;
                  startGame(false);
                  break;
                case 1:
                  // Continue does nothing when no save exists, and the title stays open.
                  if (hasSave) {
                    titleExtras = null;
                    titleImages = null;
                    loadSaved = true;
                    startGame(true);
                  }
                  break;
                case 2:
                case 3:
                  try {
                    // Loads /list0.png through /list7.png. An exception stops the loop and is
                    // swallowed, leaving later entries null, yet the help screen still opens.
                    listImages = new Image[8];
                    for (int i = 0; i < 8; i++) {
                      listImages[i] = Image.createImage(new StringBuffer().append("/list").append(i)
                          .append(".png").toString());
                    }
                  } catch (Exception ignored) {}
                  // Text is wrapped to the screen width less a 20 pixel margin. On this path
                  // cursor 2 selects helpTexts[0].
                  wrappedLines = wrapText(helpTexts[menuCursor - 2], screenW - 20);
                  textScroll = 0;
                  gameState = 3;
                  break;
                case 4:
                  iApp.exitApp();
                  break;
                default:
                  break;
              }
              break;
            }
            switch (menuCursor) {
              case 0:
                titleExtras = null;
                titleImages = null;
                System.gc();
                freshStart = true;
                startGame(false);
                break;
              case 1:
                if (hasSave) {
                  titleExtras = null;
                  titleImages = null;
                  loadSaved = true;
                  startGame(true);
                }
                break;
              case 2:
                toggleSound();
                break;
              case 3:
              case 4:
                try {
                  listImages = new Image[8];
                  for (int i = 0; i < 8; i++) {
                    listImages[i] = Image.createImage(new StringBuffer().append("/list").append(i)
                        .append(".png").toString());
                  }
                } catch (Exception ignored) {}
                wrappedLines = wrapText(helpTexts[menuCursor - 3], screenW - 20);
                textScroll = 0;
                gameState = 3;
                break;
              case 5:
                iApp.exitApp();
                break;
              default:
                break;
            }
            break;
          case -4:
            // The cursor wraps, so stepping past the last entry returns to 0 and stepping before 0
            // goes to the last.
            if (++menuCursor > menuMain.length - 1) {
              menuCursor = 0;
            }
            break;
          case -3:
            if (--menuCursor < 0) {
              menuCursor = menuMain.length - 1;
            }
            break;
          default:
            break;
        }
        break;
      case 3:
        // The help screen leaves only on -7 or a normalized -5. It drops the wrapped text and list
        // images, then returns to the title.
        if (keyCode != -7 && normalizeKey(keyCode) != -5) {
          break;
        }
        wrappedLines = null;
        listImages = null;
        gameState = 2;
        break;
      case 6:
        switch (keyCode) {
          case -7:
            // open the pause menu
            resetInput();
            try {
              listImages = new Image[8];
              for (int i = 0; i < 8; i++) {
                listImages[i] = Image.createImage(new StringBuffer().append("/list").append(i).append(".png")
                    .toString());
              }
            } catch (Exception ignored) {}
            // The width is the widest entry plus 18 pixels. The height is one FONT_HEIGHT row per
            // entry plus 20, so five entries at height 16 give 100.
            menuWidth = menuFont.stringWidth(pauseMenuItems[0]);
            for (int i = 0; i < pauseMenuItems.length; i++) {
              if (menuFont.stringWidth(pauseMenuItems[i]) > menuWidth) {
                menuWidth = menuFont.stringWidth(pauseMenuItems[i]);
              }
            }
            menuWidth += 18;
            menuHeight = FONT_HEIGHT * pauseMenuItems.length + 20;
            menuCursor = 0;
            gameState = 11;
            break;
          case -6:
            // Forms 0 and 2 open the role menu. Forms 1 and 3 start the dragon exit timer from 0.
            // Any other form ignores the key.
            if (hero.form != 0 && hero.form != 2) {
              if (hero.form != 1 && hero.form != 3) {
                break;
              }
              dragonExit = true;
              dragonExitTimer = 0;
              break;
            }
            resetInput();
            openRoleMenu();
            break;
          case -5:
          case 53:
            // Attacks need the script variable gs to be at least 4 and a form of 3 or lower. Forms
            // 0 and 2 play action 1, and forms 1 and 3 use dragonAttack.
            if (getVar("gs") >= 4 && hero.form <= 3) {
              if (hero.form != 0 && hero.form != 2) {
                dragonAttack();
              } else {
                hero.setAction((byte) 1);
              }
            }
            break;
          case -4:
          case 54:
            // For example, -4 or key 54 sets pressUpOrRight and pressDownOrRight, which are the
            // two diagonals that share that side.
            pressUpOrRight = true;
            pressDownOrRight = true;
            break;
          case -3:
          case 52:
            pressDownOrLeft = true;
            pressUpOrLeft = true;
            break;
          case -2:
          case 56:
            pressDownOrLeft = true;
            pressDownOrRight = true;
            break;
          case -1:
          case 50:
            pressUpOrRight = true;
            pressUpOrLeft = true;
            break;
          // Key 35 (the pound key in MIDP) casts the skill currently chosen as the quick skill.
          case 35:
            useSkill(quickSkill);
            break;
          case 42:
            // Key 42 (star) cycles the quick skill through 0..7 and restarts its name ticker.
            if (++quickSkill > 7) {
              quickSkill = 0;
            }
            skillScroll = 0;
            // The name starts so that its right end sits at x = 5. A 40 pixel name gives -35.
            skillNameX = 5 - menuFont.stringWidth(skillNames[quickSkill][0]);
            skillTicker = 0;
            // The box is as wide as the skill name, its level and a suffix, plus 10 pixels.
            skillBoxWidth = menuFont.stringWidth(new StringBuffer().append(skillNames[quickSkill][0])
                .append(skillLevel[quickSkill]).append("\u7d1a").toString()) + 10;
            break;
          case 48:
            // Keys 48 and 49 switch to form 0 and form 2. Each does nothing if the hero already
            // has that form.
            if (hero.form == 0) {
              break;
            }
            switchForm(roleIndex, 0);
            break;
          case 49:
            if (hero.form == 2) {
              break;
            }
            switchForm(roleIndex, 2);
            break;
          case 51:
            // In forms 0 and 2, transforming to form 4 needs at least 40 mp; otherwise a type 1
            // warning shows. In other forms the key turns the dragon skill on, but only if it is
            // off.
            if (!transformLocked) {
              if (hero.form != 0 && hero.form != 2) {
                if (!dragonSkillOn) {
                  dragonSkillOn = true;
                  dragonSkillTimer = 0;
                }
              } else if (hero.mp >= 40) {
                switchForm(roleIndex, 4);
                startTransform();
              } else {
                lowWarning = true;
                warningTimer = 0;
                warningType = 1;
              }
            }
            break;
          case 55:
            if (!rageLocked) {
              // With full anger, rage is released and anger and its timer go back to 0. Otherwise
              // a rage warning shows, unless a rage or low warning is already showing.
              if (hero.anger >= hero.maxAnger) {
                releaseRage();
                hero.anger = 0;
                rageTimer = 0;
              } else if (!rageWarning && !lowWarning) {
                rageWarning = true;
                rageTimer = 0;
              }
            }
            break;
          default:
            break;
        }
        break;
      case 8:
        if (storyPageDone) {
          // The story ends when the page's first line plus the scroll reaches the last line. With
          // 5 lines, pages start at 0, 2 and 4, and at 4 the test 4 >= 4 ends it.
          if (storyLineIndex + storyScroll >= storyLines.length - 1) {
            // Before play resumes, the story artwork is released and scene 3 is prepared.
            storyIndex = -1;
            storyBackground = null;
            storyPortrait = null;
            System.gc();
            prepareScene((byte) 3);
            gameState = 6;
            break;
          }
          storyPageDone = false;
          storyLineIndex += 2;
          storyScroll = 0;
          storyCharCount = 0;
        }
        break;
      case 11:
        switch (normalizeKey(keyCode)) {
          // -7 always resumes play, whatever the cursor shows.
          case -7:
            menuCursor = 0;
            listImages = null;
            gameState = 6;
            break;
          case -5:
            // On platform type 3 the pause menu has three actions: 0 resumes, 1 saves to slot 4,
            // and 2 quits.
            if (platformType == 3) {
              switch (menuCursor) {
                case 0:
                  menuCursor = 0;
                  listImages = null;
                  gameState = 6;
                  break;
                case 1:
                  saveGame(4);
                  break;
                case 2:
                  // Quitting zeroes the bags, equipment and skill flags before resetGame(true) and
                  // returnToTitle. The same sequence appears again for a declined type 3 dialog.
                  wornEquips = new byte[4];
                  equipBag = new byte[36];
                  itemBag = new byte[36];
                  skillFlags = new byte[12];
                  resetGame(true);
                  returnToTitle();
                  break;
                default:
                  break;
              }
              break;
            }
            switch (menuCursor) {
              case 0:
                listImages = null;
                menuCursor = 0;
                gameState = 6;
                break;
              case 1:
                toggleSound();
                break;
              case 2:
                // Saving is refused with a message only when the pack is "/1.pak" and the script
                // is "/dialog.s". compareTo returns 0 only for equal strings.
                if (packFile.compareTo("/1.pak") == 0 && scriptFile.compareTo("/dialog.s") == 0) {
                  showMessage("\u6b64\u5904\u4e0d\u53ef\u5b58\u6863\uff01", true);
                  break;
                }
                saveGame(4);
                break;
              case 3:
                // Opens the portable shop chooser handled in state 36.
                gameState = 36;
                break;
              case 4:
                wornEquips = new byte[4];
                equipBag = new byte[36];
                itemBag = new byte[36];
                skillFlags = new byte[12];
                resetGame(true);
                returnToTitle();
                break;
              default:
                break;
            }
            break;
          case -2:
            if (++menuCursor > pauseMenuItems.length - 1) {
              menuCursor = 0;
            }
            break;
          case -1:
            if (--menuCursor < 0) {
              menuCursor = pauseMenuItems.length - 1;
            }
            break;
          default:
            break;
        }
        break;
      case 12:
        // Any key leaves state 12 by preparing scene 3 and resuming play.
        prepareScene((byte) 3);
        gameState = 6;
        break;
      case 15:
        // The role panel receives every key first. A normalized -7 also sends it -6, the code each
        // sub-screen below sends just before it switches state.
        rolePanel.handleKey(keyCode);
        switch (normalizeKey(keyCode)) {
          case -7:
            rolePanel.handleKey(-6);
            break;
          case -5:
            switch (rolePanel.cursor) {
              // Each choice loads its screen's images and builds its panel at y = -screenH. It
              // also stores the new state as rolePanel.nextState, so the panel knows where control
              // is going.
              case 0:
                roleImage = loadImage(hero.portraitPath);
                roleStateImage = loadImage("/roleState.png");
                numberImage = loadImage("/number.png");
                statusPanel = new Panel(panelImages, null, 0, -screenH, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                gameState = 16;
                rolePanel.nextState = 16;
                break;
              case 1:
                equipTab = 0;
                equipCursor = 0;
                // The equip screen always opens on worn slot 0 with the bag page starting at entry
                // 0.
                loadEquipPage(0);
                equipImage = loadImage("/equipImg.png");
                roleEquipImage = loadImage("/roleEquip.png");
                boxImage = loadImage("/box.png");
                boxIndexImage = loadImage("/boxIndex.png");
                boxFrames = new Image[3];
                boxFrames[0] = loadImage("/bx0.png");
                boxFrames[1] = loadImage("/bx1.png");
                boxFrames[2] = loadImage("/bx2.png");
                equipPanel = new Panel(panelImages, null, 0, -screenH, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                gameState = 17;
                rolePanel.nextState = 17;
                break;
              case 2:
                itemScroll = 0;
                itemCursor = 0;
                // Nine cells are three rows of the three-column item grid.
                itemPage = new byte[9];
                loadItemPage(0);
                armImage = loadImage("/arm.png");
                boxImage = loadImage("/box.png");
                boxIndexImage = loadImage("/boxIndex.png");
                boxFrames = new Image[3];
                boxFrames[0] = loadImage("/px0.png");
                boxFrames[1] = loadImage("/px1.png");
                boxFrames[2] = loadImage("/px2.png");
                itemPanel = new Panel(panelImages, null, 0, -screenH, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                gameState = 20;
                rolePanel.nextState = 20;
                break;
              case 3:
                skillPanel = new Panel(panelImages, null, 0, -screenH, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                skillCursor = 0;
                skillBoxWidth = menuFont.stringWidth(skillNames[skillCursor][0]) + 10;
                gameState = 23;
                rolePanel.nextState = 23;
                break;
              case 4:
                // Task text is wrapped to 100 pixels for the narrow task panel.
                wrappedLines = wrapText(taskTexts[taskIndex], 100);
                taskPanel = new Panel(panelImages, null, 0, -screenH, 0, 0, 0, 8, 20, (byte) 2);
                rolePanel.handleKey(-6);
                gameState = 24;
                rolePanel.nextState = 24;
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
      case 16:
        // The status screen reacts only to -7. It reopens the role menu and points the status
        // panel back at state 15.
        if (keyCode == -7) {
          openRoleMenu();
          statusPanel.handleKey(-6);
          statusPanel.nextState = 15;
        }
        break;
      case 17:
        keyCode = normalizeKey(keyCode);
        if (keyCode == -7) {
          openRoleMenu();
          equipPanel.handleKey(-6);
          equipPanel.nextState = 15;
          // The role menu cursor goes back to the entry that opened this screen. Items, skills and
          // tasks do the same with 2, 3 and 4.
          rolePanel.cursor = 1;
          break;
        }
        // cursor values 0..3 are the worn slots, 4 is the bag list
        if (keyCode == -1) {
          // Moving up from the bag returns to worn slot 3. Within the worn slots the cursor stops
          // at 0.
          if (equipCursor < 4) {
            if (--equipCursor < 0) {
              equipCursor = 0;
            }
            break;
          }
          equipCursor = 3;
          break;
        }
        if (keyCode == -2) {
          // Moving down from slot 3 gives 4, which enters the bag. Once in the bag, this key has
          // no effect.
          if (equipCursor < 4) {
            equipCursor++;
          }
          break;
        }
        if (keyCode == -3) {
          if (equipCursor < 4) {
            if (--equipCursor < 0) {
              equipCursor = 0;
            }
            break;
          }
          // bagCursor runs 0..35 over equipBag, and the page shows three rows. Scrolling keeps
          // bagCursor - bagScroll within 0..2, so bagScroll tops out at 33.
          if (--bagCursor < 0) {
            bagCursor = 0;
          }
          if (bagCursor < bagScroll) {
            bagScroll--;
            if (bagScroll < 0) {
              bagScroll = 0;
            }
            loadEquipPage(bagScroll);
          }
          break;
        }
        if (keyCode == -4) {
          if (equipCursor < 4) {
            if (equipCursor < 4) {
              equipCursor++;
            }
            break;
          }
          if (++bagCursor > 35) {
            bagCursor = 35;
          }
          // For example, bagCursor 3 with bagScroll 0 gives a distance of 3, so the scroll becomes
          // 1 and the page reloads from entry 1.
          if (bagCursor - bagScroll > 2) {
            bagScroll++;
            if (bagScroll > 33) {
              bagScroll = 33;
            }
            loadEquipPage(bagScroll);
          }
          break;
        }
        if (keyCode == -5) {
          // The pop-up opens only on a cell holding a value of 1 or more. A bag cell is read from
          // equipPage at bagCursor - bagScroll.
          int hasEquip = 0;
          if (equipCursor < 4) {
            if (wornEquips[equipCursor] >= 1) {
              hasEquip = 1;
            }
          } else if (equipPage[bagCursor - bagScroll] >= 1) {
            hasEquip = 1;
          }
          if (hasEquip != 0) {
            openPopup(0);
            gameState = 18;
          }
        }
        break;
      case 18:
        // The item pop-up (state 21) and trade pop-ups (27/28) follow the same scheme: -7 cancels,
        // -3 and -4 pick choice 0 or 1, and fire or key 53 confirms.
        if (keyCode == -7) {
          popupImages = null;
          gameState = 17;
          break;
        }
        if (keyCode == -3) {
          popupChoice = 0;
          break;
        }
        if (keyCode == -4) {
          popupChoice = 1;
          break;
        }
        if (keyCode != -5 && keyCode != 53) {
          break;
        }
        confirmPopup();
        break;
      case 19:
        if (keyCode == -7) {
          listImages = null;
          popupImages = null;
          gameState = 23;
          break;
        }
        if (keyCode == -3) {
          // The skill pop-up only moves between its two choices when popupKind is 1. Other kinds
          // have a single action.
          if (popupKind == 1) {
            popupChoice = 0;
          }
          break;
        }
        if (keyCode == -4) {
          if (popupKind == 1) {
            popupChoice = 1;
          }
          break;
        }
        if (keyCode != -5 && keyCode != 53) {
          break;
        }
        confirmPopup();
        break;
      case 20:
        // item grid of three columns
        keyCode = normalizeKey(keyCode);
        if (keyCode == -7) {
          openRoleMenu();
          itemPanel.handleKey(-6);
          itemPanel.nextState = 15;
          rolePanel.cursor = 2;
          break;
        }
        if (keyCode == -1) {
          // itemCursor indexes itemBag, and its row is itemCursor / 3. A move above row 0 is
          // undone; for example, cursor 4 becomes 1, and if itemScroll was 1, row 0 is now above
          // the page, so the page reloads from 0.
          itemCursor -= 3;
          if (itemCursor < 0) {
            itemCursor += 3;
          }
          if (itemCursor / 3 < itemScroll) {
            itemScroll--;
            if (itemScroll < 0) {
              itemScroll = 0;
            }
            loadItemPage(itemScroll * 3);
          }
          break;
        }
        if (keyCode == -2) {
          itemCursor += 3;
          if (itemCursor > itemBag.length - 1) {
            itemCursor -= 3;
          }
          if (itemCursor / 3 - itemScroll > 2) {
            itemScroll++;
            // With 36 cells, the top row is capped at (36 - 1) / 3 = 11.
            if (itemScroll > (itemBag.length - 1) / 3) {
              itemScroll = (itemBag.length - 1) / 3;
            }
            loadItemPage(itemScroll * 3);
          }
          break;
        }
        if (keyCode == -3) {
          // itemCursor / 3 * 3 is the first cell of the row, so left and right stay inside the
          // row. Cursor 7 can move left only as far as 6, and right only as far as 8.
          if (itemCursor > itemCursor / 3 * 3) {
            itemCursor--;
          }
          break;
        }
        if (keyCode == -4) {
          if (itemCursor < itemCursor / 3 * 3 + 2) {
            itemCursor++;
          }
          break;
        }
        // itemCursor - itemScroll * 3 is the cursor's position inside the nine-cell page.
        if (keyCode == -5 && itemPage[itemCursor - itemScroll * 3] >= 1) {
          openPopup(1);
          gameState = 21;
        }
        break;
      case 21:
        if (keyCode == -7) {
          popupImages = null;
          gameState = 20;
          break;
        }
        if (keyCode == -3) {
          popupChoice = 0;
          break;
        }
        if (keyCode == -4) {
          popupChoice = 1;
          break;
        }
        if (keyCode != -5 && keyCode != 53) {
          break;
        }
        confirmPopup();
        break;
      case 23:
        keyCode = normalizeKey(keyCode);
        if (keyCode == -5) {
          openPopup(-1);
          gameState = 19;
          break;
        }
        if (keyCode == -7) {
          openRoleMenu();
          skillPanel.handleKey(-6);
          skillPanel.nextState = 15;
          rolePanel.cursor = 3;
          break;
        }
        // The skill cursor is clamped to 0..7. Left and right jump by 3 between cells 0..2 and
        // 3..5, and cells 6 and 7 only move up or down.
        if (keyCode == -1) {
          if (++skillCursor > 7) {
            skillCursor = 7;
          }
          break;
        }
        if (keyCode == -2) {
          if (--skillCursor < 0) {
            skillCursor = 0;
          }
          break;
        }
        if (keyCode == -3) {
          if (skillCursor >= 3 && skillCursor <= 5) {
            skillCursor -= 3;
          }
          break;
        }
        if (keyCode == -4 && skillCursor <= 2) {
          skillCursor += 3;
        }
        break;
      case 24:
        if (keyCode == -7) {
          openRoleMenu();
          taskPanel.handleKey(-6);
          taskPanel.nextState = 15;
          rolePanel.cursor = 4;
        }
        break;
      case 25:
      case 26:
        {
          // two columns of two cells each: column 0 is the bag, column 1 the shop
          keyCode = normalizeKey(keyCode);
          // The keys act on copies of the active column's cursor and scroll, which are then
          // written back to that column's fields. startCursor / 2 * 2 is the first cell of the
          // current row.
          int cursor;
          int scroll;
          if (tradeColumn == 0) {
            cursor = leftCursor;
            scroll = leftScroll;
          } else {
            cursor = rightCursor;
            scroll = rightScroll;
          }
          int startCursor = cursor;
          switch (keyCode) {
            case -7:
              tradePanel.handleKey(-6);
              break;
            case -5:
              // Only a non-empty cell opens a pop-up. In the bag column that is kind 2 for items
              // or 4 for equipment; in the shop column it is kind 3 or 5. The cell is read at
              // cursor - scroll * 2.
              if (tradeColumn == 0) {
                if (tradeMode == 25) {
                  if (itemPage[cursor - scroll * 2] >= 1) {
                    openPopup(2);
                  }
                  break;
                }
                if (tradeMode == 26 && equipPage[cursor - scroll * 2] >= 1) {
                  openPopup(4);
                }
                break;
              }
              if (tradeColumn == 1 && shopPage[cursor - scroll * 2] >= 1) {
                if (tradeMode == 25) {
                  openPopup(3);
                } else if (tradeMode == 26) {
                  openPopup(5);
                }
              }
              break;
            case -4:
              // Stepping right past the bag row's second cell moves to the first shop cell on the
              // same visible row. For example, leftCursor 5 with leftScroll 1 is visible row 1, so
              // with rightScroll 0 the shop cursor becomes 2.
              if (cursor < startCursor / 2 * 2 + 2) {
                cursor++;
              }
              if (tradeColumn == 0) {
                if (cursor >= startCursor / 2 * 2 + 2) {
                  leftCursor = startCursor / 2 * 2 + 1;
                  leftScroll = scroll;
                  rightCursor = rightScroll * 2 + (leftCursor / 2 - leftScroll) * 2;
                  tradeColumn = 1;
                  break;
                }
                leftCursor = cursor;
                leftScroll = scroll;
                break;
              }
              // In the shop column the cursor cannot go beyond the row's second cell.
              if (cursor >= startCursor / 2 * 2 + 2) {
                cursor = startCursor / 2 * 2 + 1;
              }
              rightCursor = cursor;
              rightScroll = scroll;
              break;
            case -3:
              // Stepping left past the shop row's first cell moves to the second bag cell on the
              // same visible row. For example, rightCursor 4 with rightScroll 1 and leftScroll 0
              // gives leftCursor 3.
              if (cursor >= startCursor / 2 * 2) {
                cursor--;
              }
              if (tradeColumn == 1) {
                if (cursor < startCursor / 2 * 2) {
                  rightCursor = startCursor / 2 * 2;
                  rightScroll = scroll;
                  leftCursor = leftScroll * 2 + (rightCursor / 2 - rightScroll) * 2 + 1;
                  tradeColumn = 0;
                  break;
                }
                rightCursor = cursor;
                rightScroll = scroll;
                break;
              }
              if (cursor < startCursor / 2 * 2) {
                cursor = startCursor / 2 * 2;
              }
              leftCursor = cursor;
              leftScroll = scroll;
              break;
            case -2:
              // A move down that passes the end of itemBag is undone. With 36 cells the top row
              // caps at 35 / 2 - 2 = 15, keeping a three-row window.
              cursor += 2;
              if (cursor > itemBag.length - 1) {
                cursor -= 2;
              }
              if (cursor / 2 - scroll > 2) {
                scroll++;
                if (scroll > (itemBag.length - 1) / 2 - 2) {
                  scroll = (itemBag.length - 1) / 2 - 2;
                }
                // Which page reloads depends on the column and on whether the state is 26. The bag
                // column uses the equipment or item bag, the shop column uses the shop's equipment
                // or item list, and the page offset is scroll * 2.
                if (tradeColumn == 0) {
                  if (gameState == 26) {
                    loadEquipPage(scroll * 2);
                  } else {
                    loadItemPage(scroll * 2);
                  }
                } else if (gameState == 26) {
                  loadShopEquipPage(scroll * 2);
                } else {
                  loadShopItemPage(scroll * 2);
                }
              }
              if (tradeColumn == 0) {
                leftCursor = cursor;
                leftScroll = scroll;
                break;
              }
              rightCursor = cursor;
              rightScroll = scroll;
              break;
            case -1:
              cursor -= 2;
              if (cursor < 0) {
                cursor += 2;
              }
              if (cursor / 2 < scroll) {
                if (--scroll < 0) {
                  scroll = 0;
                }
                if (tradeColumn == 0) {
                  if (gameState == 26) {
                    loadEquipPage(scroll * 2);
                  } else {
                    loadItemPage(scroll * 2);
                  }
                } else if (gameState == 26) {
                  loadShopEquipPage(scroll * 2);
                } else {
                  loadShopItemPage(scroll * 2);
                }
              }
              if (tradeColumn == 0) {
                leftCursor = cursor;
                leftScroll = scroll;
                break;
              }
              rightCursor = cursor;
              rightScroll = scroll;
              break;
            default:
              break;
          }
          break;
        }
      case 27:
      case 28:
        // -7 returns to the trade state saved in prevState. The other keys work as in the other
        // pop-ups.
        if (keyCode == -7) {
          gameState = prevState;
          break;
        }
        if (keyCode == -3) {
          popupChoice = 0;
          break;
        }
        if (keyCode == -4) {
          popupChoice = 1;
          break;
        }
        if (keyCode != -5 && keyCode != 53) {
          break;
        }
        confirmPopup();
        break;
      case 29:
      case 30:
      case 31:
      case 34:
        // Info states close only on fire, releasing the list images and returning to prevState.
        if (keyCode == -5) {
          listImages = null;
          gameState = prevState;
        }
        break;
      case 35:
        if (keyCode == -6) {
          // The outcome is taken from dialogAccepted and dialogType.
          new Thread(new DialogTask(this)).start();
          if (dialogAccepted) {
            switch (dialogType) {
              case 0:
                // Type 0 starts play from pack "/1.pak" and script "/1.s". It sets gs to 4, which
                // meets the gs >= 4 check that allows attacks in state 6.
                storyFlag = false;
                eventFlag = false;
                resetInput();
                loadPack("/1.pak");
                setVar("s", 0);
                setVar("gs", 4);
                scriptFile = "/1.s";
                runScript(mainScene, scriptFile);
                break;
              case 1:
                runScript(mainScene, scriptFile);
                break;
              case 2:
                runScript(mainScene, actors[actorIndex].scriptPath);
                break;
              case 3:
                // revive with full stats
                hero.hp = hero.maxHp;
                hero.mp = hero.maxMp;
                hero.anger = hero.maxAnger;
                magicFrame = 0;
                // Only one frame is loaded, and it plays as an effect at the hero's position.
                magicImages = new Image[1];
                magicImages[0] = loadImage("/mg0.png");
                addEffect(new Effect(magicImages[0], hero.posX, hero.posY, 0, 0, 0, (byte) 2));
                gameState = 6;
                break;
              case 4:
                {
                  byte item = chosenItem;
                  // The item is stored as its id plus one. The tip shows only when addItem returns
                  // true, while bought equipment always sets a tip.
                  if (addItem((byte) (ITEM_IDS[item] + 1))) {
                    hero.tipText = new StringBuffer().append("\u5f97\u5230").append(itemTable[ITEM_ORDER[item]][0])
                        .toString();
                  }
                  gameState = 6;
                  listCursor = 0;
                  break;
                }
              case 5:
                {
                  byte equip = chosenEquip;
                  addEquip((byte) (EQUIP_IDS[equip] + 1));
                  hero.tipText = new StringBuffer().append("\u5f97\u5230").append(equipTable[EQUIP_ORDER[equip]][0])
                      .toString();
                  gameState = 6;
                  listCursor = 0;
                  listScroll = 0;
                  listPick = 0;
                  break;
                }
              default:
                break;
            }
            break;
          }
          // Declining a type 3 dialog resets the game and returns to the title. Any other type
          // restores the saved toggle flag, state and frame counter.
          if (dialogType == 3) {
            wornEquips = new byte[4];
            equipBag = new byte[36];
            itemBag = new byte[36];
            skillFlags = new byte[12];
            resetGame(true);
            returnToTitle();
            break;
          }
          toggleFlag = savedToggleFlag;
          gameState = prevState;
          frameCounter = savedFrameCounter;
          break;
        }
        if (keyCode == -7) {
          if (dialogType == 3) {
            wornEquips = new byte[4];
            equipBag = new byte[36];
            itemBag = new byte[36];
            skillFlags = new byte[12];
            resetGame(true);
            returnToTitle();
            break;
          }
          toggleFlag = savedToggleFlag;
          gameState = prevState;
          frameCounter = savedFrameCounter;
        }
        break;
      case 36:
        switch (keyCode) {
          case -7:
            gameState = 11;
            listCursor = 0;
            break;
          case -5:
          case 53:
            // The chooser has two rows spaced rowHeight apart. Row 0 opens the item list (state
            // 37) and row rowHeight opens the equipment list (state 38), and the cursor wraps
            // between them.
            if (listCursor == 0) {
              gameState = 37;
              listCursor = 0;
              break;
            }
            if (listCursor == rowHeight) {
              gameState = 38;
              listCursor = 0;
            }
            break;
          case -2:
          case 56:
            listCursor += rowHeight;
            if (listCursor > rowHeight) {
              listCursor = 0;
            }
            break;
          case -1:
          case 50:
            listCursor -= rowHeight;
            if (listCursor < 0) {
              listCursor = rowHeight;
            }
            break;
          default:
            break;
        }
        break;
      case 37:
        switch (keyCode) {
          case -7:
            gameState = 36;
            listCursor = 0;
            listScroll = 0;
            break;
          case -5:
            // Here only listCursor is matched. The labels go up in steps of 27, so 0, 27, ... 189
            // select items 0 to 7.
            switch (listCursor) {
              case 0:
                chosenItem = 0;
                openConfirm(4);
                break;
              case 27:
                chosenItem = 1;
                openConfirm(4);
                break;
              case 54:
                chosenItem = 2;
                openConfirm(4);
                break;
              case 81:
                chosenItem = 3;
                openConfirm(4);
                break;
              case 108:
                chosenItem = 4;
                openConfirm(4);
                break;
              case 135:
                chosenItem = 5;
                openConfirm(4);
                break;
              case 162:
                chosenItem = 6;
                openConfirm(4);
                break;
              case 189:
                chosenItem = 7;
                openConfirm(4);
                break;
              default:
                break;
            }
            break;
          case -2:
          case 56:
            // The cursor stops at the eighth visible row. After that, presses scroll the list down
            // by one row while more items remain.
            if (listCursor < rowHeight * 7) {
              listCursor += rowHeight;
              break;
            }
            listCursor = rowHeight * 7;
            if (listScroll / rowHeight + listCursor / rowHeight + 1 < ITEM_NAMES.length - 1) {
              listScroll += rowHeight;
            }
            break;
          case -1:
          case 50:
            if (listCursor > 0) {
              listCursor -= rowHeight;
              break;
            }
            listCursor = 0;
            if (listScroll > 0) {
              listScroll -= rowHeight;
            }
            break;
          default:
            break;
        }
        break;
      case 38:
        switch (keyCode) {
          case -7:
            gameState = 36;
            listCursor = 0;
            listScroll = 0;
            break;
          case -5:
            // The scroll is added to the cursor, so labels 0 to 405 in steps of 27 select
            // equipment 0 to 15 in the full list.
            listPick = listCursor + listScroll;
            switch (listPick) {
              case 0:
                chosenEquip = 0;
                openConfirm(5);
                break;
              case 27:
                chosenEquip = 1;
                openConfirm(5);
                break;
              case 54:
                chosenEquip = 2;
                openConfirm(5);
                break;
              case 81:
                chosenEquip = 3;
                openConfirm(5);
                break;
              case 108:
                chosenEquip = 4;
                openConfirm(5);
                break;
              case 135:
                chosenEquip = 5;
                openConfirm(5);
                break;
              case 162:
                chosenEquip = 6;
                openConfirm(5);
                break;
              case 189:
                chosenEquip = 7;
                openConfirm(5);
                break;
              case 216:
                chosenEquip = 8;
                openConfirm(5);
                break;
              case 243:
                chosenEquip = 9;
                openConfirm(5);
                break;
              case 270:
                chosenEquip = 10;
                openConfirm(5);
                break;
              case 297:
                chosenEquip = 11;
                openConfirm(5);
                break;
              case 324:
                chosenEquip = 12;
                openConfirm(5);
                break;
              case 351:
                chosenEquip = 13;
                openConfirm(5);
                break;
              case 378:
                chosenEquip = 14;
                openConfirm(5);
                break;
              case 405:
                chosenEquip = 15;
                openConfirm(5);
                break;
              default:
                break;
            }
            break;
          case -2:
          case 56:
            if (listCursor < rowHeight * 7) {
              listCursor += rowHeight;
              break;
            }
            listCursor = rowHeight * 7;
            // Scrolling stops once the top row index plus the eight visible rows equals
            // shopEquips.length.
            if (listScroll / rowHeight + 8 != shopEquips.length) {
              listScroll += rowHeight;
            }
            break;
          case -1:
          case 50:
            if (listCursor > 0) {
              listCursor -= rowHeight;
              break;
            }
            listCursor = 0;
            if (listScroll > 0) {
              listScroll -= rowHeight;
            }
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    // Every branch, including early breaks, reaches this line, so each stored key is handled
    // exactly once.
    keyPending = false;
  }
}
