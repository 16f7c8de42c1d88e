/*
 * Holds the game's shared state and runs its menu, dialog, inventory, shop, skill and level-up
 * rules, plus two timed screen effects. Dialogs and notices wrap their text, set `state` and then
 * call setMode(4). The bag arrays store 1-based ids, with 0 marking an empty slot. The page arrays
 * are windows copied out of the bags by the refresh methods, and confirmAction reads the cursor
 * fields against those windows to commit an action and pick the next state. Lightning and the
 * doctor heal each start with one call, advance once per frame through a draw call, and end with a
 * call that frees their images and applies damage or healing.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
   public static final String[] SKIP_HINT = {"\u6309\u52d5", "\u9375\u8df3\u904e\u52d5\u756b"};
   public static final String[] TRANSFORM_TEXTS = {"\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ", "\u8b8a\u56de\u5230 ",
         "\u653b\u64ca: ", " \u9632\u79a6: "};
   public static final String[] HERO_NAMES = {"\u5e15\u7d22", "\u897f\u5854", "\u91ab\u58eb\u7f85\u5091"};
   public static String noRecordText = "\u6c92\u6709\u8a18\u9304";
   public static final String[] SELL_OPTIONS = {"\u8ce3\u51fa", "\u53d6\u6d88"};
   public static final String[] SHOP_MENU = {"\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907",
         "\u8d2d\u4e70\u6280\u80fd"};
   public static final String[] ITEM_NAMES = {"\u795e\u9f99\u82f9\u679c", "\u73cd\u73e0\u7435\u7436", "\u91d1\u7389\u7c73",
         "\u725b\u6392 ", "\u82b1\u9732\u8349", "\u56db\u53f6\u8349 ", "\u5929\u738b\u8349", "\u7ea2\u83b2\u8349"};
   public static final String[] MAGIC_ERRORS = {"\u4e0d\u80fd\u4f7f\u7528\u6b64\u6cd5\u8853\uff01",
         "\u6cd5\u529b\u4e0d\u5920\uff01"};
   public static String[] textTable;
   public static final byte[] SLOT_ORDER = {0, 1, 3, 4, 5};
   // per skill: unused, unused, maximum level, point cost
   public static final int[][] SKILL_DATA = {{0, 30, 6, 2}, {30, 20, 4, 6}, {35, 25, 6, 8}, {40, 30, 5, 10}, {50, 35, 4, 13},
         {60, 40, 5, 15}, {70, 45, 5, 20}, {80, 30, 6, 30}};
   public static byte shopType;
   public static byte previousState;
   public static byte state;
   public boolean cutsceneActive;
   public static int screenWidth;
   public static int screenHeight;
   public static Random random = new Random();
   public static Image faceImage;
   public static Image panelImage;
   public static String[] dialogLines;
   public int dialogLine;
   public int dialogOffset;
   public int dialogTick;
   public int dialogMode;
   public boolean dialogFinished;
   public static Image[] menuIcons;
   public static Image cursorImage;
   public static Image frameImage;
   public static Image[] menuImages;
   public byte[][] tileData;
   public static Actor player;
   public static int actorCount;
   /**
    * Fixed capacity of 200; only the first actorCount entries are live, and endLightning loops
    * over exactly those.
    */
   public static Actor[] actors = new Actor[200];
   public int cameraX;
   public int cameraY;
   public int effectWidth;
   public int effectHeight;
   public static String[] cachedNames = new String[GameCanvas.cacheCapacity];
   public static Image[] cachedImages = new Image[GameCanvas.cacheCapacity];
   public static int frameCount;
   public static Graphics graphics;
   public GameMidlet midlet;
   /**
    * Two lists of 0-based equipment ids; fillShopEquips uses the second one once player.level is
    * above 5.
    */
   public static final byte[][] SHOP_EQUIP_LISTS = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
   public static final byte[] SHOP_ITEM_LIST = {0, 1, 2, 3, 4, 5, 6, 7};
   /**
    * Four worn slots, indexed by column 0 of an EQUIP_TABLE row; each holds an equipment id plus
    * one, or 0 when empty.
    */
   public static byte[] equipped;
   public static byte[] equipPage;
   public static byte[] equipBag;
   public static byte[] itemPage;
   public static byte[] itemBag;
   public static byte[] shopPage;
   public static int equipMenuRow;
   public static int bagIndex;
   public static int bagPageStart;
   public static int itemPageRow;
   public static int itemIndex;
   public static int confirmChoice;
   public static int sellIndex;
   public static int sellPageRow;
   public static int shopIndex;
   public static int shopPageRow;
   public static int savedSceneY = 0;
   public static int savedSceneX = 0;
   /**
    * Three bolt paths; BOLT_X[p] and BOLT_Y[p] are read with the same index, so each pair must
    * have equal length (8, 11 and 10 points).
    */
   public static int[][] BOLT_X = {{21, 40, 58, 89, 110, 126, 147, 167}, {13, 30, 10, 20, 47, 78, 90, 93, 122, 129, 159},
         {0, 29, 56, 59, 58, 60, 81, 78, 83, 110}};
   public static int[][] BOLT_Y = {{97, 107, 113, 104, 117, 108, 97, 113},
         {208, 176, 143, 92, 103, 108, 85, 55, 62, 29, 31}, {140, 144, 142, 130, 94, 77, 54, 21, 7, 4}};
   public boolean lightningActive = false;
   public Image[] lightningImages;
   public int lightningStep;
   public int lightningPattern = 0;
   public int lightningOffsetX;
   public int lightningOffsetY;
   public int flashFrame;
   public boolean healActive = false;
   public int healPhase = 0;
   public Image[] healImages;
   public int healTimer;
   /**
    * Phase 0 of the heal lasts until healTimer reaches 40, so with a step of 5 it takes 8 frames.
    */
   public int healTimerStep = 5;
   public int healRingSize;
   public int healRingGrowth = 20;
   public int selectedSkill;
   public int skillPoints;
   public int learnedSkillCount = 0;
   public int skillRow;
   /**
    * One level per SKILL_DATA row; 0 means the skill is not learned yet.
    */
   public int[] skillLevels = new int[8];
   public int skillMode = 0;
   /**
    * Parallel to SPEAKER_FACES: the index of the matching name picks the face image path.
    */
   public static final String[] SPEAKER_NAMES = {"\u5e15\u7d22", "\u897f\u5854", "\u91ab\u751f", "\u58eb\u5175",
         "\u9f8d\u65cf\u570b\u738b", "\u4eba\u985e\u570b\u738b", "\u5df4\u59c6"};
   public static final String[] SPEAKER_FACES = {"/rFace", "/girlFace", "/doctorFace", "/soliderFace", "/dragonKingFace",
         "/peoKingFace", "/baMuFace"};
   public String[] noticeLines;
   public boolean noticeConfirm;

   /**
    * Finds the speaker with an exact compareTo match. An unknown speaker only clears
    * cutsceneActive and returns, so no dialog opens and `state` is unchanged. On a match the line,
    * offset and tick counters reset, the face and panel images load, the text is wrapped 20 pixels
    * narrower than the screen, and the canvas enters state 8.
    */
   public void startDialog(String speaker, String text, int dialogMode) {
      int speakerIndex = -1;
      for (int i = 0; i < SPEAKER_NAMES.length; i++) {
         if (speaker.compareTo(SPEAKER_NAMES[i]) == 0) {
            speakerIndex = i;
            break;
         }
      }
      cutsceneActive = false;
      if (speakerIndex == -1) {
         return;
      }
      this.dialogMode = dialogMode;
      dialogOffset = 0;
      dialogLine = 0;
      dialogTick = 0;
      dialogFinished = false;
      faceImage = loadImage(new StringBuffer().append(SPEAKER_FACES[speakerIndex]).append(".png").toString());
      panelImage = loadImage("/p.png");
      dialogLines = wrapText(text, screenWidth - 20);
      state = 8;
      setMode((byte) 4);
   }

   /**
    * Wraps the text like startDialog but loads no images; noticeConfirm is stored for whatever
    * handles state 12.
    */
   public void showNotice(String text, boolean confirm) {
      noticeLines = wrapText(text, screenWidth - 20);
      noticeConfirm = confirm;
      state = 12;
      setMode((byte) 4);
   }

   /**
    * Copies equipPage.length entries from equipBag starting at start, so start + equipPage.length
    * must not exceed equipBag.length. Callers pass bagPageStart or sellPageRow * 2.
    */
   public void refreshEquipPage(int start) {
      for (int i = 0; i < equipPage.length; i++) {
         equipPage[i] = equipBag[start + i];
      }
   }

   public void refreshItemPage(int start) {
      for (int i = 0; i < itemPage.length; i++) {
         itemPage[i] = itemBag[start + i];
      }
   }

   /**
    * Stores each list id plus one, so 0 can mark an empty cell. With start 4 and a six-cell page,
    * the cells become 5, 6, 7, 8, 0, 0, because SHOP_ITEM_LIST ends at index 7.
    */
   public void fillShopItems(int start) {
      for (int i = 0; i < shopPage.length; i++) {
         if (i + start < SHOP_ITEM_LIST.length) {
            shopPage[i] = (byte) (SHOP_ITEM_LIST[i + start] + 1);
         } else {
            shopPage[i] = 0;
         }
      }
   }

   /**
    * Same scheme as fillShopItems, but the list is chosen by level: 9 entries up to level 5 and 11
    * entries after that.
    */
   public void fillShopEquips(int start) {
      int list = 0;
      if (player.level > 5) {
         list = 1;
      }
      for (int i = 0; i < shopPage.length; i++) {
         if (i + start < SHOP_EQUIP_LISTS[list].length) {
            shopPage[i] = (byte) (SHOP_EQUIP_LISTS[list][i + start] + 1);
         } else {
            shopPage[i] = 0;
         }
      }
   }

   // Applies the answer of the current confirmation box
   public void confirmAction() {
      // Menu images are dropped before any branch, so whichever state comes next has to reload
      // them.
      menuIcons = null;
      menuImages = null;
      System.gc();
      switch (state) {
         case 18:
            if (confirmChoice == 0) {
               int result = 0;
               boolean done;
               // Rows 0 to 3 are the four worn slots and take the item off. Lower rows equip the
               // bag item at bagIndex, whose position in the current page is bagIndex -
               // bagPageStart.
               if (equipMenuRow < 4) {
                  done = unequip(equipMenuRow);
               } else {
                  done = equip(bagIndex - bagPageStart);
               }
               // On failure `state` stays 18, so the warning appears over the same confirmation.
               if (!done) {
                  showWarning(2);
                  break;
               }
               state = 17;
               break;
            }
            state = 17;
            break;
         case 19:
            // In skill mode 0 the answer is ignored and control returns to the skill screen.
            if (skillMode == 0) {
               state = 23;
               break;
            }
            if (confirmChoice == 0) {
               // Learning a new skill costs SKILL_DATA column 3. For skill 2, which costs 8,
               // having 10 points gives level 1 and leaves 2 points. The level is capped at column
               // 2.
               if (skillLevels[selectedSkill] == 0) {
                  if (skillPoints >= SKILL_DATA[selectedSkill][3]) {
                     if (++skillLevels[selectedSkill] > SKILL_DATA[selectedSkill][2]) {
                        skillLevels[selectedSkill] = SKILL_DATA[selectedSkill][2];
                     }
                     skillPoints -= SKILL_DATA[selectedSkill][3];
                     learnedSkillCount++;
                     if (learnedSkillCount > 8) {
                        learnedSkillCount = 8;
                     }
                     if (skillPoints < 0) {
                        skillPoints = 0;
                     }
                     state = 23;
                     break;
                  }
                  showWarning(-2);
                  break;
               }
               // Raising a skill that is already learned costs exactly one point.
               if (skillPoints > 0) {
                  if (++skillLevels[selectedSkill] > SKILL_DATA[selectedSkill][2]) {
                     skillLevels[selectedSkill] = SKILL_DATA[selectedSkill][2];
                  }
                  if (--skillPoints < 0) {
                     skillPoints = 0;
                  }
                  state = 23;
                  break;
               }
               showWarning(-2);
               break;
            }
            state = 23;
            break;
         case 21:
            if (confirmChoice == 0) {
               // Item pages hold three entries per row, so the page cell is itemIndex -
               // itemPageRow * 3; the stored id is one higher than its ITEM_TABLE row.
               useItem(itemPage[itemIndex - itemPageRow * 3] - 1);
               itemBag[itemIndex] = 0;
               refreshItemPage(itemPageRow * 3);
            }
            state = 20;
            break;
         case 27:
            // selling returns half the price
            if (confirmChoice == 0) {
               if (shopType == 25) {
                  // Integer division: a price of 25 in column 5 pays back 12. shopType 25 sells
                  // items and 26 sells equipment.
                  player.gold += ITEM_TABLE[itemBag[sellIndex] - 1][5] / 2;
                  itemBag[sellIndex] = 0;
                  refreshItemPage(sellPageRow * 2);
               } else if (shopType == 26) {
                  player.gold += EQUIP_TABLE[equipBag[sellIndex] - 1][5] / 2;
                  equipBag[sellIndex] = 0;
                  refreshEquipPage(sellPageRow * 2);
               }
            }
            state = previousState;
            break;
         case 28:
            if (confirmChoice == 0) {
               int failure = 0;
               int found = 0;
               if (shopType == 25) {
                  int slot = 0;
                  // Looks for the first empty bag slot. found records that one existed and failure
                  // records why the purchase failed: 1 means too little gold and 2 means no free
                  // slot.
                  while (slot < itemBag.length) {
                     if (itemBag[slot] != 0) {
                        slot++;
                        continue;
                     }
                     if (player.gold >= ITEM_TABLE[shopPage[shopIndex - shopPageRow * 2] - 1][5]) {
                        itemBag[slot] = shopPage[shopIndex - shopPageRow * 2];
                        player.gold -= ITEM_TABLE[shopPage[shopIndex - shopPageRow * 2] - 1][5];
                     } else {
                        failure = 1;
                     }
                     found = 1;
                     break;
                  }
                  if (found != 0) {
                     refreshItemPage(sellPageRow * 2);
                  } else {
                     failure = 2;
                  }
               } else if (shopType == 26) {
                  int slot = 0;
                  while (slot < equipBag.length) {
                     if (equipBag[slot] != 0) {
                        slot++;
                        continue;
                     }
                     if (player.gold >= EQUIP_TABLE[shopPage[shopIndex - shopPageRow * 2] - 1][5]) {
                        equipBag[slot] = shopPage[shopIndex - shopPageRow * 2];
                        player.gold -= EQUIP_TABLE[shopPage[shopIndex - shopPageRow * 2] - 1][5];
                     } else {
                        failure = 1;
                     }
                     found = 1;
                     break;
                  }
                  if (found != 0) {
                     refreshEquipPage(sellPageRow * 2);
                  } else {
                     failure = 2;
                  }
               }
               // On either failure `state` stays 28, so the confirmation remains behind the
               // warning; only success or a "no" returns to previousState.
               if (failure == 1) {
                  showWarning(1);
                  break;
               }
               if (failure == 2) {
                  showWarning(3);
                  break;
               }
               state = previousState;
               break;
            }
            state = previousState;
            break;
         default:
            break;
      }
   }

   /**
    * Moves the worn piece into the first empty bag slot. If the bag is full it returns false and
    * leaves the piece worn with its stats intact. Taking off slot 1 resets weaponStyle to 0. The
    * stats are removed before the slot is cleared, because applyEquipStats needs the id.
    */
   public boolean unequip(int slot) {
      int found = 0;
      int i = 0;
      while (i < equipBag.length) {
         if (equipBag[i] != 0) {
            i++;
            continue;
         }
         equipBag[i] = equipped[slot];
         if (slot == 1) {
            player.weaponStyle = 0;
         }
         found = 1;
         break;
      }
      if (found != 0) {
         applyEquipStats(equipped[slot] - 1, -1);
         equipped[slot] = 0;
         refreshEquipPage(bagPageStart);
         return true;
      }
      return false;
   }

   /**
    * pageIndex and bagIndex must point at the same item: the page was copied from bagPageStart,
    * and bagIndex - bagPageStart is passed in. Column 0 of the table row gives the target slot and
    * column 6 the required level. If that slot is occupied, the old piece's stats come off and the
    * piece takes the freed bag cell, so no empty slot is needed.
    */
   public boolean equip(int pageIndex) {
      int slot = EQUIP_TABLE[equipPage[pageIndex] - 1][0];
      if (player.level >= EQUIP_TABLE[equipPage[pageIndex] - 1][6]) {
         if (equipped[slot] == 0) {
            equipped[slot] = equipPage[pageIndex];
            equipBag[bagIndex] = 0;
            applyEquipStats(equipped[slot] - 1, 1);
         } else {
            byte old = equipped[slot];
            applyEquipStats(equipped[slot] - 1, -1);
            equipped[slot] = equipPage[pageIndex];
            equipBag[bagIndex] = old;
            applyEquipStats(equipped[slot] - 1, 1);
         }
         // Weapon ids 5 to 7 (0-based) map to weaponStyle 1 to 3; for example, id 6 gives style 2.
         if (slot == 1 && equipped[slot] - 1 >= 5 && equipped[slot] - 1 <= 7) {
            player.weaponStyle = equipped[slot] - 1 - 4;
         }
         refreshEquipPage(bagPageStart);
         return true;
      }
      return false;
   }

   // sign is 1 to add the equipment's bonuses, -1 to remove them
   public void applyEquipStats(int equipId, int sign) {
      switch (EQUIP_TABLE[equipId][0]) {
         case 0:
         case 2:
         case 3:
            player.maxHp += sign * EQUIP_TABLE[equipId][1];
            player.attack += sign * EQUIP_TABLE[equipId][3];
            break;
         case 1:
            player.defense += sign * EQUIP_TABLE[equipId][2];
            break;
         default:
            break;
      }
   }

   /**
    * Type 0 restores hp by column 1 and type 1 restores mp by column 4. Any other type has no
    * effect, and the caller still clears the bag slot.
    */
   public void useItem(int itemId) {
      switch (ITEM_TABLE[itemId][0]) {
         case 0:
            addHp(ITEM_TABLE[itemId][1]);
            break;
         case 1:
            addMp(ITEM_TABLE[itemId][4]);
            break;
         default:
            break;
      }
   }

   /**
    * Clamps to the range 0 to maxHp, so negative amounts work as damage; addMp and addEnergy
    * follow the same rule.
    */
   public void addHp(int amount) {
      player.hp += amount;
      if (player.hp > player.maxHp) {
         player.hp = player.maxHp;
      } else if (player.hp < 0) {
         player.hp = 0;
      }
   }

   public void addMp(int amount) {
      player.mp += amount;
      if (player.mp > player.maxMp) {
         player.mp = player.maxMp;
      } else if (player.mp < 0) {
         player.mp = 0;
      }
   }

   public void addEnergy(int amount) {
      player.energy += amount;
      if (player.energy > player.maxEnergy) {
         player.energy = player.maxEnergy;
      } else if (player.energy < 0) {
         player.energy = 0;
      }
   }

   /**
    * Returns false when every slot is taken. addEquip below gives no such signal, and the id is
    * simply not stored.
    */
   public boolean addItem(byte itemId) {
      for (int i = 0; i < itemBag.length; i++) {
         if (itemBag[i] == 0) {
            itemBag[i] = itemId;
            return true;
         }
      }
      return false;
   }

   public void addEquip(byte equipId) {
      for (int i = 0; i < equipBag.length; i++) {
         if (equipBag[i] == 0) {
            equipBag[i] = equipId;
            break;
         }
      }
   }

   /**
    * Up to level 10 the result is (level + 1) * 20, so level 3 gives 80. Above that it grows from
    * the current player.expNeeded. Level 15 with 300 needed gives 300 + 300 * 5 / 40 = 337. From
    * level 100 on the value stays the same.
    */
   public int expForLevel(int level) {
      if (level <= 10) {
         return (level + 1) * 20;
      }
      if (level < 20) {
         return player.expNeeded + player.expNeeded * (20 - level) / 40;
      }
      if (level < 30) {
         return player.expNeeded + player.expNeeded * (30 - level) / 50;
      }
      if (level < 40) {
         return player.expNeeded + player.expNeeded * (40 - level) / 60;
      }
      if (level < 50) {
         return player.expNeeded + player.expNeeded * (50 - level) / 70;
      }
      if (level < 60) {
         return player.expNeeded + player.expNeeded * (60 - level) / 80;
      }
      if (level < 70) {
         return player.expNeeded + player.expNeeded * (70 - level) / 90;
      }
      if (level < 80) {
         return player.expNeeded + player.expNeeded * (80 - level) / 100;
      }
      if (level < 90) {
         return player.expNeeded + player.expNeeded * (90 - level) / 110;
      }
      if (level < 100) {
         return player.expNeeded + player.expNeeded * (100 - level) / 120;
      }
      return player.expNeeded;
   }

   public boolean levelUp(int level) {
      if (player.exp < player.expNeeded) {
         return false;
      }
      // The next threshold is computed from the level before it is incremented, and it reads the
      // old expNeeded inside expForLevel.
      player.expNeeded = expForLevel(player.level);
      player.level++;
      skillPoints += 2;
      // equipment bonuses are taken off while the base stats grow and capped
      byte[] worn = new byte[4];
      for (int i = 0; i < 4; i++) {
         worn[i] = equipped[i];
         if (equipped[i] > 0) {
            applyEquipStats(equipped[i] - 1, -1);
         }
      }
      if (level <= 100) {
         player.maxHp += 2;
         player.defense++;
         player.attack++;
         // Caps apply to base stats only. For example, a base maxHp of 199 rises to 201 and is
         // clamped to 200, and hp is then refilled to that value.
         if (player.maxHp > 200) {
            player.maxHp = 200;
         }
         if (player.defense > 150) {
            player.defense = 150;
         }
         if (player.attack > 100) {
            player.attack = 100;
         }
         player.hp = player.maxHp;
      }
      for (int i = 0; i < 4; i++) {
         if (worn[i] > 0) {
            applyEquipStats(worn[i] - 1, 1);
         }
      }
      return true;
   }

   public void startLightning() {
      lightningActive = true;
      // Picks one of the three bolt paths. The offsets cancel the current camera, so the bolt
      // starts at its listed screen position and then stays fixed to that world spot as the camera
      // moves.
      lightningPattern = Math.abs(random.nextInt()) % 3;
      lightningOffsetX = -cameraX;
      lightningOffsetY = -cameraY;
      lightningStep = 0;
      lightningImages = new Image[2];
      lightningImages[0] = loadImage("/mg70.png");
      lightningImages[1] = loadImage("/mg71.png");
   }

   public void drawLightning() {
      if (lightningActive) {
         if (lightningStep >= BOLT_X[lightningPattern].length) {
            endLightning();
         } else {
            for (int i = 0; i < 20; i++) {
               // The spark image is a two-frame strip. The clip shows half its width, and on odd
               // flashFrame values the image is shifted left by half its width, so the frames
               // alternate. Anchor 20 is TOP | LEFT.
               int sparkX = (random.nextInt() >>> 1) % screenWidth;
               int sparkY = (random.nextInt() >>> 1) % screenHeight;
               graphics.setClip(sparkX, sparkY, lightningImages[1].getWidth() / 2, lightningImages[1].getHeight());
               graphics.drawImage(lightningImages[1], sparkX - flashFrame % 2 * lightningImages[1].getWidth() / 2, sparkY, 20);
            }
            flashFrame++;
            int unused = 0;
            // Draws from the last point back to index length - 1 - lightningStep, and that
            // furthest point gets image 0. For path 0 at step 3, points 7 to 4 are drawn and point
            // 4 uses image 0.
            for (int i = BOLT_X[lightningPattern].length - 1; i >= BOLT_X[lightningPattern].length - 1 - lightningStep; i--) {
               int imageIndex;
               if (i == BOLT_X[lightningPattern].length - 1 - lightningStep) {
                  imageIndex = 0;
               } else {
                  imageIndex = 1;
               }
               graphics.setClip(lightningOffsetX + cameraX + BOLT_X[lightningPattern][i],
                     lightningOffsetY + cameraY + BOLT_Y[lightningPattern][i], lightningImages[imageIndex].getWidth(),
                     lightningImages[imageIndex].getHeight());
               graphics.drawImage(lightningImages[imageIndex], lightningOffsetX + cameraX + BOLT_X[lightningPattern][i],
                     lightningOffsetY + cameraY + BOLT_Y[lightningPattern][i], 20);
            }
            // The bolt grows one point every other frame. Once lightningStep reaches the path
            // length, the next call ends the effect.
            if (frameCount % 2 == 0) {
               lightningStep++;
            }
         }
      }
   }

   public void endLightning() {
      lightningActive = false;
      lightningImages = null;
      System.gc();
      // Every live non-ally actor that isOnScreen reports loses 200 hp. No floor is applied here.
      for (int i = 0; i < actorCount; i++) {
         if (!actors[i].isAlly && isOnScreen(actors[i])) {
            actors[i].hp -= 200;
         }
      }
   }

   public void startDoctorHeal() {
      cutsceneActive = true;
      healActive = true;
      healPhase = 0;
      healRingSize = 0;
      healTimer = 0;
      healImages = new Image[2];
      healImages[0] = loadImage("/doc0.png");
      healImages[1] = loadImage("/doc1.png");
   }

   public void drawDoctorHeal() {
      if (healActive) {
         // The clip is reset to the full screen because other draws, such as the lightning, leave
         // a narrow clip behind.
         graphics.setClip(0, 0, screenWidth, screenHeight);
         if (healPhase == 0) {
            healTimer += healTimerStep;
            if (healTimer >= 40) {
               healPhase = 1;
            }
         } else {
            graphics.setColor(16777215);
            if (healPhase == 1) {
               // The check runs before growth, so with screenHeight 208 the ring is drawn at sizes
               // 20 to 120 over six frames and the seventh frame switches to phase 2.
               if (healRingSize >= screenHeight / 2) {
                  healPhase = 2;
               } else {
                  healRingSize += healRingGrowth;
                  graphics.drawArc(player.x + cameraX + player.width / 2 - healRingSize / 2,
                        player.y + cameraY + player.height / 2 - healRingSize / 2, healRingSize, healRingSize, 0, 360);
               }
            } else if (healPhase >= 2 && healPhase < 20) {
               healPhase++;
               if (healPhase % 2 == 0) {
                  graphics.fillArc(player.x + cameraX - 10, player.y + cameraY - 10, effectWidth + 20, effectHeight + 20, 0, 360);
               }
               for (int i = 0; i < 4; i++) {
                  addEffect(new Effect(healImages[0], player.x + player.width / 2 + random.nextInt() % (player.width / 2 + 5),
                        player.y + player.height / 2 + random.nextInt() % (player.height / 2 + 5), 0, -2, player.depth, (byte) 1));
                  addEffect(new Effect(healImages[1], player.x + player.width / 2 + random.nextInt() % (player.width / 2 + 5),
                        player.y + player.height / 2 + random.nextInt() % (player.height / 2 + 5), 0, -2, player.depth, (byte) 1));
               }
            } else if (healPhase >= 20) {
               finishDoctorHeal();
            }
         }
      }
   }

   /**
    * Restores the scene from savedSceneX and savedSceneY, then heals a fixed 40 hp and spends 30
    * mp, with mp clamped at 0. The message reads hp after the heal, so it shows the clamped value.
    */
   public void finishDoctorHeal() {
      healActive = false;
      healImages = null;
      System.gc();
      cutsceneActive = false;
      int healAmount = 40;
      restoreScene(savedSceneX, savedSceneY);
      addHp(healAmount);
      addMp(-30);
      showInfo(new StringBuffer().append("\u5f97\u5230\u91ab\u751f\u7f85\u5091\u7684\u9b54\u6cd5\u6062\u5fa9\uff0c")
            .append(player.name).append("\u589e\u52a0\u751f\u547d:").append(healAmount).append("\uff0c")
            .append("\u7576\u524d\u751f\u547d:").append(player.hp).append("/").append(player.maxHp).toString());
   }
}
