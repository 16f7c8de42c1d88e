/*
 * Part of a MIDP canvas for a tile-based role-playing game, covering dialog setup, numeric sprite
 * text, tile-map scrolling, unit movement near the player and a few menu screens. The dialog
 * openers fill the shared dialogLines, dialogWidth, dialogHeight and screenState statics, which
 * paint code elsewhere reads. Map drawing has two stages: drawTiles renders tiles into an
 * offscreen image through bufferGraphics, and updateViewport redraws only newly exposed columns
 * and rows before copying that image to the screen. The key-held flags are set elsewhere, cleared
 * together in keyReleased and combined by handleDiagonal into diagonal moves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static final String[] transformMessages = {"變成威猛的獨角龍! ", "變回到 ", "攻擊: ", " 防禦: "};
    public static String noRecord = "沒有記錄";
    public static final String[] buyOptions = {"買進", "取消"};
    public static final String[] shopCategories = {"购买物品", "购买装备", "购买技能"};
    public static final String[] levelUpMessages = {"下等級未達到，不可以升級", "可以升級"};
    public static final String[] skillInfoLabels = {"傷害：", "消耗魔法：", "最大等級：", "需要技能點："};
    public static final String[] errorMessages = {"沒有足夠的技能點", "不可以升級！"};
    public static final String[] detailLabels = {"屬性", "說明"};
    public static final String[] statLabels = {"生命", "力量", "防禦", "內力提升", "需要等級"};
    public static final String[] statLabels2 = {"血","內力"};
    public static String[] cmdLabels;
    public static final String[] itemHeaders = {"ID", "道具名字", "生命", "力量", "防禦", "內力", "佩帶部位", "道具描述"};
    public boolean dirty;
    /**
     * One row per skill, indexed by iconFrame. Column 2 is the maximum level compared against
     * skillLevels. Columns 0, 1 and 3 are printed under skillInfoLabels 0, 1 and 3, and column 3
     * is shown only while the skill is still at level 0.
     */
    public static final int[][] levelTable = {
        {0, 30, 6, 2},
        {30, 20, 4, 6},
        {35, 25, 6, 8},
        {40, 30, 5, 10},
        {50, 35, 4, 13},
        {60, 40, 5, 15},
        {70, 45, 5, 20},
        {80, 30, 6, 30}
    };
    public static byte difficulty;
    public Font largeFont = Font.getFont(0, 1, 16);
    public static final Font font = Font.getFont(0, 1, 0);
    public static final int fontHeight = font.getHeight();
    public static byte screenState;
    public boolean upHeld;
    public boolean downHeld;
    public boolean inBattle;
    public boolean rightHeld;
    public boolean actionHeld;
    public boolean okHeld;
    public boolean cancelHeld;
    public static GameObject currentObject;
    public static int screenWidth;
    public static int screenHeight;
    public static Image cursorImage;
    public static Image[] enemyImages;
    public static Image[] battleImages;
    public static Image iconImage;
    public static Image[] popupImages;
    public static Image[] roadImages;
    public byte[][] mapTiles;
    public byte[][] collisionMap;
    public Image backBuffer;
    public static Actor player;
    public int cameraX;
    public int cameraY;
    public int attack;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    public int drawCols;
    public int drawRows;
    public boolean blocked;
    public boolean isConfirmed;
    public static int animFrame;
    public static String[] dialogLines;
    /**
     * Five text lines plus 26 pixels of padding. openDialog adds one more line and 20 pixels on
     * top of this.
     */
    public static final int menuHeight = fontHeight * 5 + 26;
    public static int dialogWidth;
    public static int dialogHeight;
    public boolean facingUp;
    public Image backgroundImage;
    public static Graphics bufferGraphics;
    public static Graphics graphics;
    public int battleRound;
    public int damageDealt;
    public int lastEndCol;
    public int enemyIndex;
    public int bufferWidth;
    public int bufferHeight;
    public boolean battleWon;
    public GameState hudPanel;
    /**
     * statBytes, bagItems, itemBytes and bagFlags hold one-based item ids, so readers subtract 1
     * before indexing the item tables.
     */
    public static byte[] statBytes;
    public static byte[] bagItems;
    public static byte[] itemBytes;
    public static byte[] bagFlags;
    public static int selectedSlot;
    public static int equipCount;
    public static int equipBase;
    public static int armScrollRow;
    public static int cursorIndex;
    public static int busy;
    public static int battleState;
    public static int comboCount;
    public static int cursorRight;
    public static int equipRow;
    public int listPosition = 0; 
    public int maxObjects;
    public int speed = 5;
    public int iconFrame;
    public int comboCount2 = 0;
    public int[] skillLevels = new int[8];
    public int pendingAction = 0;
    /**
     * Used by drawTextBox as the row height of its list, and multiplied by 8 for the box height,
     * which is 216 pixels at the default 27.
     */
    public byte softKeyCode = 27;
    public int targetX;
    public int targetY;

    
    /**
     * Builds the detail text for a skill (kind -1) or an item (kinds 0 to 5) and selects the
     * screen that shows it. Kinds 0, 4 and 5 read itemTable and monsterStats, kinds 1 to 3 read
     * potionTable and shopPrices, and kinds 2 and 4 halve the listed price.
     */
    public void openDialog(int kind) {
        animFrame = 0;
        busy = 0;
        listPosition = 0;
        // Keeps the screen state that was active before this call, because every branch below
        // overwrites screenState.
        difficulty = screenState;
        int index = 0;
        //選項背景
        try {
            battleImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                battleImages[i] = Image.createImage(new StringBuffer()
                        .append("/list").append(i).append(".png").toString());
            }
        } catch (Exception ex) {}
        popupImages = new Image[2];
        popupImages[0] = loadImage("/select.png");
        popupImages[1] = loadImage("/use.png");
        //技能選項描述
        if (kind == -1) {
            String statusText = levelUpMessages[0];
            pendingAction = 0;
            busy = 1;
            if (skillLevels[iconFrame] >= levelTable[iconFrame][2]) {
                statusText = "已經達到最大等級，不能再升級";
            }
            if (iconFrame <= comboCount2 && skillLevels[iconFrame] < levelTable[iconFrame][2]) {
                statusText = levelUpMessages[1];
                pendingAction = 1;
                busy = 0;
            }
            String skillDescription = new StringBuffer()
                    .append(skillTable[iconFrame][1]).append('\n')
                    .append(skillInfoLabels[0]).append(levelTable[iconFrame][0]).append('\n')
                    .append(skillInfoLabels[1]).append(levelTable[iconFrame][1]).append('\n')
                    .append(skillInfoLabels[2]).append(levelTable[iconFrame][2]).append('\n')
                    .append("技能等級：").append(skillLevels[iconFrame]).append('\n')
                    .append(statusText).append('\n')
                    .toString();
            if (skillLevels[iconFrame] == 0) {
                skillDescription = new StringBuffer()
                        .append(skillDescription)
                        .append(skillInfoLabels[3]).append(levelTable[iconFrame][3]).append('\n')
                        .toString();
            }
            // The skill case sets its own lines here. Kind -1 matches neither price branch below,
            // so these lines are not replaced.
            dialogLines = wrapText(skillDescription, 100);
            screenState = 19;
        } else if (kind == 0) {
            // Slots 0 to 3 read statBytes directly. Higher slots read bagItems at equipCount minus
            // equipBase, which is the position within the visible list.
            if (selectedSlot < 4) {
                index = statBytes[selectedSlot] - 1;
            } else {
                index = bagItems[equipCount - equipBase] - 1;
            }
            screenState = 18;
        } else if (kind == 1) {
            // The list is three wide, so the visible position is cursorIndex minus three times the
            // scrolled rows. For example, cursorIndex 7 with armScrollRow 2 reads itemBytes[1].
            index = itemBytes[cursorIndex - armScrollRow * 3] - 1;
            screenState = 21;
        } else if (kind == 2) {
            // Kinds 2 to 5 use two-wide lists, subtracting twice the scrolled row count from the
            // cursor.
            index = itemBytes[battleState - comboCount * 2] - 1;
            screenState = 27;
        } else if (kind == 3) {
            index = bagFlags[cursorRight - equipRow * 2] - 1;
            screenState = 28;
        } else if (kind == 4) {
            index = bagItems[battleState - comboCount * 2] - 1;
            screenState = 27;
        } else if (kind == 5) {
            index = bagFlags[cursorRight - equipRow * 2] - 1;
            screenState = 28;
        }
        int price = 0;
        // Column 5 of monsterStats is the base price. Kind 4 halves it with integer division, so a
        // price of 125 shows as 62.
        if (kind == 0 || kind == 4 || kind == 5) {
            price = monsterStats[index][5];
            if (kind == 4) {
                price /= 2;
            }
            dialogLines = wrapText(new StringBuffer()
                    .append(detailLabels[0]).append("：").append(itemTable[index][2]).append("\n")
                    .append(detailLabels[1]).append("：").append(itemTable[index][3]).append("\n")
                    .append(statLabels[0]).append("：").append("+").append(monsterStats[index][1]).append("\n")
                    .append(statLabels[1]).append("：").append("+").append(monsterStats[index][2]).append("\n")
                    .append(statLabels[2]).append("：").append("+").append(monsterStats[index][3]).append("\n")
                    .append(statLabels[3]).append("：").append(monsterStats[index][4]).append("\n")
                    .append(statLabels[4]).append("：").append("+").append(monsterStats[index][6]).append("\n")
                    .append("價格").append("：").append(price).append("金幣")
                    .toString(), 100);
        } else if (kind >= 1 && kind <= 3) {
            price = shopPrices[index][5];
            if (kind == 2) {
                price /= 2;
            }
            String statText = "";
            // Column 0 of shopPrices picks the single stat line: 0 shows column 1 with the first
            // statLabels2 label, 1 shows column 4 with the second, and any other value adds no
            // stat line.
            if (shopPrices[index][0] == 0) {
                statText = new StringBuffer()
                        .append(statLabels2[0]).append("：")
                        .append("+").append(shopPrices[index][1]).append("\n")
                        .toString();
            } else if (shopPrices[index][0] == 1) {
                statText = new StringBuffer()
                        .append(statLabels2[1]).append("：")
                        .append("+").append(shopPrices[index][4]).append("\n")
                        .toString();
            }
            dialogLines = wrapText(new StringBuffer()
                    .append(detailLabels[0]).append("：").append(potionTable[index][1]).append("\n")
                    .append(detailLabels[1]).append("：").append(potionTable[index][2]).append("\n")
                    .append(statText)
                    .append("價格").append("：").append(price).append("金幣")
                    .toString(), 100);
        }
        // Every detail dialog is the same size: 138 pixels wide, and one text line plus 20 pixels
        // taller than menuHeight.
        dialogWidth = 138;
        dialogHeight = menuHeight + fontHeight + 20;
    }

    /**
     * Opens a one-message popup for each kind. The width is the message's pixel width plus 18 and
     * the height one line plus 20, apart from kind -2, which reserves a line for each
     * errorMessages entry. Kinds 1 to 3 leave animFrame unchanged.
     */
    public void openMessage(int kind) {
        try {
            battleImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                battleImages[i] = Image.createImage(new StringBuffer()
                        .append("/list").append(i).append(".png").toString());
            }
        } catch (Exception ex) {}
        if (kind == -2) {
            animFrame = 0;
            dialogWidth = font.stringWidth(errorMessages[0]) + 18;
            dialogHeight = errorMessages.length * fontHeight + 20;
            screenState = 34;
        } else if (kind == -1) {
            animFrame = 0;
            dialogWidth = font.stringWidth("任務完成！") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 33;
        } else if (kind == 0) {
            animFrame = 0;
            dialogWidth = font.stringWidth("戰鬥失敗") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 13;
        } else if (kind == 1) {
            dialogWidth = font.stringWidth("金錢不夠！") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 29;
        } else if (kind == 2) {
            dialogWidth = font.stringWidth("等級不夠！") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 30;
        } else if (kind == 3) {
            dialogWidth = font.stringWidth("箱子已滿！") + 18;
            dialogHeight = fontHeight + 20;
            screenState = 31;
        } else if (kind == 4) {
            dialogWidth = font.stringWidth("正在保存資料...") + 18;
            dialogHeight = fontHeight + 20;
            animFrame = 0;
            screenState = 32;
        }
    }

    // Draws digits and symbols from a horizontal sprite strip, one cell per character
    public void drawDigitString(String text, Image sheet, int x, int y, int width) {
        int charX = 0;
        int spriteHeight = sheet.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int spriteRow;
            if (text.charAt(i) == '/' || text.charAt(i) == '+' || text.charAt(i) == '*') {
                spriteRow = 10;
            } else if (text.charAt(i) == '%' || text.charAt(i) == '-' || text.charAt(i) == '#') {
                spriteRow = 11;
            } else {
                spriteRow = text.charAt(i) - 48;
            }
            graphics.setClip(x + i * width, y, width, spriteHeight);
            graphics.drawImage(sheet, x + (i - spriteRow) * width, y, 20);
        }
    }

    /**
     * Loads /p0.png to /p2.png in order. initMenu stores the result in roadImages.
     */
    public Image[] loadPortraits() {
        Image[] portraits = new Image[3];
        for (int i = 0; i < 3; i++) {
            portraits[i] = loadImage(new StringBuffer().append("/p").append(i).append(".png").toString());
        }
        return portraits;
    }

    /**
     * Loads the menu images and creates the HUD panel. The panel is given two vertical positions,
     * one just below the bottom edge and one with the image resting on it, then the screen is
     * switched to state 15 with the animation counter reset.
     */
    public void initMenu() {
        cursorImage = loadImage("/dao.png");
        enemyImages = new Image[1];
        enemyImages[0] = loadImage("/gameMenu.png");
        GameState state = new GameState(enemyImages, null, 0, screenHeight + enemyImages[0].getHeight(),
                0, screenHeight - enemyImages[0].getHeight(), 0, -5, 20, (byte) 1);
        hudPanel = state;
        roadImages = loadPortraits();
        screenState = 15;
        animFrame = 0;
    }

    /**
     * Any key release clears every held flag, so letting go of one key in a two-key combination
     * also drops the other.
     */
    protected final void keyReleased(int keyCode) {
        facingUp = false;
        cancelHeld = false;
        okHeld = false;
        actionHeld = false;
        rightHeld = false;
        inBattle = false;
        downHeld = false;
        upHeld = false;
    }

    /**
     * The conditions are checked in order and the first match wins. Only the four two-key
     * combinations move, to directions 5 to 8, and a single held key does nothing here.
     */
    public void handleDiagonal() {
        if (upHeld && inBattle) {
            moveToTile(5);
        } else if (upHeld && rightHeld) {
            moveToTile(6);
        } else if (downHeld && inBattle) {
            moveToTile(7);
        } else if (downHeld && rightHeld) {
            moveToTile(8);
        }
    }

    /**
     * Turns a live unit toward the player when it is within two tiles on both axes, then walks it
     * through each entry of its path. A blocked step reverses directions 1↔2 and 3↔4, and any
     * other direction falls back to 1. Afterwards the facing saved after the turn is restored. If
     * isConfirmed was set after any step, the unit's state becomes 1. The method always returns
     * false, so callers learn of contact only through that state.
     */
    public boolean checkCollision(Actor unit) {
        if (unit.removed || !unit.active) {
            return false;
        }
        // Distances are whole tiles, rounded down. A unit exactly level with the player on either
        // axis matches none of the four branches and keeps its facing.
        int dx = Math.abs(unit.pixelX - player.pixelX) / tileWidth;
        int dy = Math.abs(unit.pixelY - player.pixelY) / tileHeight;
        if (dx <= 2 && dy <= 2) {
            if (unit.pixelX > player.pixelX && unit.pixelY > player.pixelY) {
                unit.setDirection(5);
            } else if (unit.pixelX > player.pixelX && unit.pixelY < player.pixelY) {
                unit.setDirection(7);
            } else if (unit.pixelX < player.pixelX && unit.pixelY < player.pixelY) {
                unit.setDirection(8);
            } else if (unit.pixelX < player.pixelX && unit.pixelY > player.pixelY) {
                unit.setDirection(6);
            }
        }
        // Saved after the turn toward the player, so that facing is what remains once the path
        // steps below have changed the direction.
        byte originalDir = unit.direction;
        boolean collided = false;
        for (int s = 0; s < unit.path.length; s++) {
            unit.setStep(unit.path[s]);
            if (canMove(unit)) {
                if (blocked) {
                    int reversed = 1;
                    switch (unit.direction) {
                        case 1: reversed = 2; break;
                        case 2: reversed = 1; break;
                        case 3: reversed = 4; break;
                        case 4: reversed = 3; break;
                    }
                    applyDirection(unit, (byte) reversed);
                } else {
                    advanceUnit(unit);
                }
            }
            if (isConfirmed) {
                collided = true;
            }
        }
        unit.setDirection((int) originalDir);
        if (collided) {
            unit.setState((byte) 1);
        }
        return false;
    }

    /**
     * The visible tile range is computed from the camera, where a negative camera offset means a
     * scroll right or down. The cached range is held in battleRound and lastEndCol (columns) and
     * damageDealt and enemyIndex (rows). Setting battleWon forces a full clear and redraw, which
     * also sets that cache.
     */
    public void updateViewport() {
        int scaledWidth = -cameraX / tileWidth;
        int endCol = scaledWidth + drawCols - 1;
        int scaledHeight = -cameraY / tileHeight;
        int endRow = scaledHeight + drawRows - 1;
        int shiftX;
        int wrapWidth;
        int shiftY;
        int wrapHeight;
        if (battleWon) {
            battleWon = false;
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            drawTiles(scaledWidth, scaledHeight, endCol, endRow);
            battleRound = scaledWidth;
            lastEndCol = endCol;
            damageDealt = scaledHeight;
            enemyIndex = endRow;
        }
        // Only columns that newly came into view are drawn. For example, with drawCols 12, a move
        // from columns 3–14 to 4–15 draws column 15 alone, into the slot of column 3. The clamps
        // stop a jump of more than a screen from drawing outside the new range.
        if (battleRound != scaledWidth) {
            if (scaledWidth < battleRound) {
                shiftX = scaledWidth;
                wrapWidth = battleRound - 1;
                if (wrapWidth > endCol) {
                    wrapWidth = endCol;
                }
            } else {
                shiftX = lastEndCol + 1;
                wrapWidth = endCol;
                if (shiftX < scaledWidth) {
                    shiftX = scaledWidth;
                }
            }
            // Columns are drawn with the old row range and the column cache is updated before the
            // row pass. The row pass then uses the new columns, so a diagonal move also fills the
            // corner tiles.
            drawTiles(shiftX, damageDealt, wrapWidth, enemyIndex);
            battleRound = scaledWidth;
            lastEndCol = endCol;
        }
        if (damageDealt != scaledHeight) {
            if (scaledHeight < damageDealt) {
                shiftY = scaledHeight;
                wrapHeight = damageDealt - 1;
                if (wrapHeight > endRow) {
                    wrapHeight = endRow;
                }
            } else {
                shiftY = enemyIndex + 1;
                wrapHeight = endRow;
                if (shiftY < scaledHeight) {
                    shiftY = scaledHeight;
                }
            }
            drawTiles(battleRound, shiftY, lastEndCol, wrapHeight);
            damageDealt = scaledHeight;
            enemyIndex = endRow;
        }
        // The offscreen image wraps modulo its size. If the view's right edge, taken modulo
        // bufferWidth, is greater than its left edge, the view lies in one piece horizontally.
        // Otherwise it spans the seam and is drawn in two parts. For example, with bufferWidth
        // 192, screenWidth 176 and -cameraX 100, the left part covers 92 pixels and the right part
        // 84.
        int cursorOffsetX = -cameraX % bufferWidth;
        int scrollRight = (-cameraX + screenWidth) % bufferWidth;
        int cursorOffsetY = -cameraY % bufferHeight;
        int scrollDown = (-cameraY + screenHeight) % bufferHeight;
        if (scrollRight > cursorOffsetX) {
            if (scrollDown > cursorOffsetY) {
                graphics.drawImage(backgroundImage, -cursorOffsetX, -cursorOffsetY, 20);
            } else {
                graphics.setClip(0, 0, screenWidth, bufferHeight - cursorOffsetY);
                graphics.drawImage(backgroundImage, -cursorOffsetX, -cursorOffsetY, 20);
                graphics.setClip(0, bufferHeight - cursorOffsetY, screenWidth, scrollDown);
                graphics.drawImage(backgroundImage, -cursorOffsetX, bufferHeight - cursorOffsetY, 20);
            }
        } else if (scrollDown > cursorOffsetY) {
            graphics.setClip(0, 0, bufferWidth - cursorOffsetX, screenHeight);
            graphics.drawImage(backgroundImage, -cursorOffsetX, -cursorOffsetY, 20);
            graphics.setClip(bufferWidth - cursorOffsetX, 0, scrollRight, screenHeight);
            graphics.drawImage(backgroundImage, bufferWidth - cursorOffsetX, -cursorOffsetY, 20);
        } else {
            graphics.setClip(0, 0, bufferWidth - cursorOffsetX, bufferHeight - cursorOffsetY);
            graphics.drawImage(backgroundImage, -cursorOffsetX, -cursorOffsetY, 20);
            graphics.setClip(bufferWidth - cursorOffsetX, 0, scrollRight, bufferHeight - cursorOffsetY);
            graphics.drawImage(backgroundImage, bufferWidth - cursorOffsetX, -cursorOffsetY, 20);
            graphics.setClip(0, bufferHeight - cursorOffsetY, bufferWidth - cursorOffsetX, scrollDown);
            graphics.drawImage(backgroundImage, -cursorOffsetX, bufferHeight - cursorOffsetY, 20);
            graphics.setClip(bufferWidth - cursorOffsetX, bufferHeight - cursorOffsetY, scrollRight, scrollDown);
            graphics.drawImage(backgroundImage, bufferWidth - cursorOffsetX, bufferHeight - cursorOffsetY, 20);
        }
        // Restores the full-screen clip, because later drawing on graphics expects it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * mapTiles and collisionMap are indexed [column][row], and attack is the column count. Tile
     * ids are one-based positions in a sheet laid out row by row, and their sign is ignored for
     * drawing. For example, with 8 tiles per row, id 10 comes from sheet column 1, row 1. Id 0 is
     * filled black.
     */
    public void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        int tilesPerRow = backBuffer.getWidth() / tileWidth;
        bufferGraphics.setColor(0);
        for (int col = startCol; col <= endCol; col++) {
            if (col >= 0 && col < attack) {
                // Slots wrap modulo drawCols and drawRows, matching how updateViewport reuses the
                // offscreen image.
                int px = (col % drawCols) * tileWidth;
                for (int row = startRow; row <= endRow; row++) {
                    if (row >= 0 && row < mapRows) {
                        int py = (row % drawRows) * tileHeight;
                        int tileIndex = mapTiles[col][row];
                        if (tileIndex < 0) {
                            tileIndex *= -1;
                        }
                        int sx = ((tileIndex - 1) % tilesPerRow) * tileWidth;
                        int sy = ((tileIndex - 1) / tilesPerRow) * tileHeight;
                        bufferGraphics.setClip(px, py, tileWidth, tileHeight);
                        if (tileIndex != 0) {
                            bufferGraphics.drawRegion(backBuffer, sx, sy, tileWidth, tileHeight, 0, px, py, 20);
                        } else {
                            bufferGraphics.fillRect(px, py, tileWidth, tileHeight);
                        }
                        int overlayIndex = collisionMap[col][row];
                        if (overlayIndex < 0) {
                            overlayIndex *= -1;
                        }
                        int ox = ((overlayIndex - 1) % tilesPerRow) * tileWidth;
                        int oy = ((overlayIndex - 1) / tilesPerRow) * tileHeight;
                        // The overlay layer is drawn over the base tile only for ids 1 to
                        // maxObjects - 1. Its id 0 leaves the base tile visible.
                        if (overlayIndex != 0 && overlayIndex <= maxObjects - 1) {
                            bufferGraphics.drawRegion(backBuffer, ox, oy, tileWidth, tileHeight, 0, px, py, 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the screen, frames a 95×50 box at (80,160), then draws a 25-pixel highlight bar offset
     * by targetX behind the category labels, which sit 25 pixels apart.
     */
    public void drawShopButtons() {
        graphics.setColor(0xFFFF);
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(0x0);
        graphics.drawRect(79, 79 + 80, 97, 52);
        graphics.setColor(0xF0F0F0);
        graphics.setClip(80, 80 + 80, 95, 50);
        graphics.fillRect(80, 80 + 80, 95, 50);
        graphics.setColor(0xFF00);
        graphics.fillRect(80, 80 + targetX + 80, 95, 25);
        graphics.setColor(0x310003);
        graphics.drawString(shopCategories[0], 90, 160, 0);
        graphics.drawString(shopCategories[1], 90, 160 + 25, 0);
    }
    
    
    /**
     * Draws a centred list box 120 pixels wide and softKeyCode*8 tall. The row at targetX gets a
     * highlight, and the lines scroll up by targetY. The clip set just before the text hides lines
     * scrolled outside the box.
     */
    private void drawTextBox(Graphics g, String[] lines) {
        g.setClip(0, 0, getWidth(), getHeight());
    	g.setColor(0xFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawRect((getWidth() - 120) / 2, (getHeight() - 160) / 2, 120, softKeyCode * 8);
        g.setColor(0xFF00);
        g.fillRect((getWidth() - 120) / 2 + 1, (getHeight() - 160) / 2 + 1, 119, softKeyCode * 8 - 1);
        g.setClip((getWidth() - 120) / 2, (getHeight() - 160) / 2, 120, softKeyCode * 8);
        g.setFont(largeFont);
        g.setColor(0xFF0000);
        g.fillRect((getWidth() - 120) / 2 + 1, (getHeight() - 160) / 2 + 1 + targetX, 119, softKeyCode);
        for (int i = 0; i < lines.length; i++) {
        
            g.setColor(0);
            // Each line is centred using the large font's width and nudged 2 pixels left. Rows are
            // softKeyCode pixels apart, starting 5 pixels below the box top.
            g.drawString(lines[i], (getWidth() - largeFont.stringWidth(lines[i])) / 2 - 2, (getHeight() - 160) / 2 + 5 + i * softKeyCode - targetY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
