/*
 * Keeps the state of a tile-map game screen and the helpers that move its units, scroll its view
 * and draw its bordered boxes. A unit's next step is first tested by canMove, which checks points
 * of its collision box against the tile and collision grids and against nearby units, and
 * advanceUnit then applies the same step. The camera offsets stay between zero and the negative
 * map overhang, and isOnScreen and resetView both depend on that range. Loading runs from
 * startLevel (screenState 9, ready false) to finishLoading (screenState 6, ready true). The static
 * graphics field must be set before drawFrame or drawPanel is called.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas implements Runnable {
  public static final String[] controlOptions = { "按動", "鍵跳過動畫" };
  public static final String[] transformMessages = { "變成威猛的獨角龍! ", "變回到 ", "攻擊: ", " 防禦: " };

  public static String noRecord = "沒有記錄";

  public static final String[] shopCategories = { "购买物品", "购买装备", "购买技能" };
  public static final String[] detailLabels = { "屬性", "說明" };
  public static final String[] statLabels2 = { "血", "內力" };

  public int hitIndex;

  public static byte phase;

  public static byte screenState;

  public boolean hasSaved;

  public static Hero hero;

  public static Hero coPack;

  public static int screenWidth;
  public static int screenHeight;

  public static Random random = new Random();
  public static Image[] backgroundImages;
  public static Image bgImage2;
  public static Image deadImage;
  public static Image attackImage;
  public static Image daoImage;
  public static Image[] armorImages;
  public static Image loadIcon;
  public static Image[] menuImages;
  public static Image[] battleImages;
  public static Image[] mapImages;
  public static Image attackIcon;
  public static Image cursorImage2;
  public static Image numberImage;
  public static Image shadowImage;
  /**
   * Indexed [column][row]; a tile counts as walkable only when its value is above zero.
   */
  public byte[][] mapTiles;
  /**
   * Same [column][row] layout as mapTiles; negative values block a tile, and values above
   * maxObjects make finishLoading spawn units.
   */
  public byte[][] collisionMap;
  public Image backBuffer;
  public static Actor player;
  public static int unitCount;
  public static int effectCount;
  /**
   * Fixed capacity of 200; unitCount is the number of filled slots from index 0, and adding a unit
   * past the capacity throws ArrayIndexOutOfBoundsException.
   */
  public static Actor[] units = new Actor[200];
  public static Effect[] effects = new Effect[200];
  /**
   * Both offsets are kept in the range from the negative map overhang up to 0, so -cameraX and
   * -cameraY are the map coordinates of the top-left corner of the view.
   */
  public int cameraX;
  public int cameraY;
  public int attack;
  /**
   * Number of tile rows; attack is used in the same checks as the number of tile columns.
   */
  public int mapRows;
  public int tileWidth;
  public int tileHeight;
  public int loopIndex;
  public int collisionIndex;
  public boolean blocked;
  public boolean isConfirmed;
  public String dialogText;
  public int textY;
  public boolean ready = true;
  public static int animFrame;
  public int loadStep;
  public long elapsedTime;
  public Image backgroundImage;
  public static Graphics graphics;
  public int maxObjects;
  public boolean idle;
  public boolean hasObjects;
  public boolean isGameOver;
  public int pendingColumns;
  public int armorLevel;
  public boolean isSaving;
  public String lastMessage = "";

  // Checks the map tiles and the nearby units against the actor's next step.
  public boolean canMove(Actor actor) {
    this.collisionIndex = -1;
    this.blocked = false;
    this.isConfirmed = false;
    int tileIndex = 0;
    int left = actor.x + actor.boxX;
    int top = actor.y + actor.boxY;
    int nextX = actor.x;
    int nextY = actor.y;
    switch (actor.facing) {
      case 1:
        top -= actor.speed;
        nextY -= actor.speed;
        break;
      case 2:
        top += actor.speed;
        nextY += actor.speed;
        break;
      case 3:
        left -= 2 * actor.speed;
        nextX -= 2 * actor.speed;
        break;
      case 4:
        left += 2 * actor.speed;
        nextX += 2 * actor.speed;
        break;
    }
    // Only the actor's outer rectangle is bounds-checked here; the box points tested below may
    // still fall outside, and isWalkable then reports them as blocked.
    if (nextX >= 0 && nextY >= 0 && nextX + actor.width < this.attack * this.tileWidth &&
        nextY + actor.height < this.mapRows * this.tileHeight) {
      this.collisionIndex = tileIndex;
      // Nine probe points are tested: the four corners, the four edge midpoints and the centre of
      // the moved box. For example, with left 40, boxWidth 12 and tileWidth 16, the centre column
      // is (40+6)/16 = 2. The first blocked point sets blocked and ends the check.
      if (!isWalkable((left + actor.boxWidth / 2) / this.tileWidth, top / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth / 2) / this.tileWidth, (top + actor.boxHeight) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable(left / this.tileWidth, (top + actor.boxHeight / 2) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth) / this.tileWidth, (top + actor.boxHeight / 2) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable(left / this.tileWidth, top / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth) / this.tileWidth, top / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth) / this.tileWidth, (top + actor.boxHeight) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable(left / this.tileWidth, (top + actor.boxHeight) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      this.collisionIndex = tileIndex;
      if (!isWalkable((left + actor.boxWidth / 2) / this.tileWidth, (top + actor.boxHeight / 2) / this.tileHeight)) {
        this.blocked = true;
        return false;
      }
      boolean clear = true;
      int index = 0;
      // Unit contact never stops the move: once the tiles are clear, the method returns true even
      // when an overlap was found, and only the type 16 case below returns false.
      while (index < unitCount) {
        if (!units[index].hidden && isOnScreen(units[index]))
          if (Math.abs((units[index]).x - actor.x) / this.tileWidth < 2 &&
              Math.abs((units[index]).y - actor.y) / this.tileHeight < 2 &&
              units[index].id != actor.id) {
            // Five points of the moved box are tested against the other unit, and the first one it
            // contains marks the contact.
            if (units[index].containsPoint(left, top)) {
              clear = false;
            } else if (units[index].containsPoint(left + actor.boxWidth, top)) {
              clear = false;
            } else if (units[index].containsPoint(left, top + actor.boxHeight)) {
              clear = false;
            } else if (units[index].containsPoint(left + actor.boxWidth, top + actor.boxHeight)) {
              clear = false;
            } else if (units[index].containsPoint(left + actor.boxWidth / 2, top + actor.boxHeight / 2)) {
              clear = false;
            }
            if (!clear) {
              // When an actor of kind 1 touches a unit with positive power, that unit's id goes
              // into loopIndex. A type 16 unit pushes state 2, records its slot in hitIndex and
              // returns false. Any other unit has its script loaded, and the scan continues.
              if (actor.kind == 1 && units[index].power > 0) {
                this.loopIndex = (units[index]).id;
                if (units[index].type == 16) {
                  pushState(2);
                  this.hitIndex = index;
                  this.loopIndex = -1;
                  return false;
                }
                loadScript(hero, units[index].script);
              } else if (actor.kind != 1 && index == 0 && actor.power > 0) {
                this.isConfirmed = true;
                this.loopIndex = actor.id;
              }
            }
          }
        index++;
      }
      return true;
    }
    // Leaving the map clears loopIndex only for the actor with id 0.
    if (actor.id == 0)
      this.loopIndex = -1;
    return false;
  }

  public void applyDirection(Actor actor, byte direction) {
    switch (direction) {
      case 1:
        actor.setState(1);
        break;
      case 2:
        actor.setState(2);
        break;
      case 3:
        actor.setState(3);
        break;
      case 4:
        actor.setState(4);
        break;
    }
  }

  /**
   * Nothing moves unless actor.moving is set. The horizontal step is twice the vertical one, which
   * keeps the unit in line with the probe used by canMove.
   */
  public void advanceUnit(Actor actor) {
    if (actor == null)
      return;
    if (actor.moving)
      switch (actor.facing) {
        case 1:
          actor.y -= actor.speed;
          break;
        case 2:
          actor.y += actor.speed;
          break;
        case 3:
          actor.x -= 2 * actor.speed;
          break;
        case 4:
          actor.x += 2 * actor.speed;
          break;
      }
  }

  /**
   * Out-of-range coordinates return false, so this also serves as the bounds check for every probe
   * in canMove.
   */
  public boolean isWalkable(int column, int row) {
    if (column >= 0 && column < this.attack && row >= 0 && row < this.mapRows && this.mapTiles[column][row] > 0 &&
        this.collisionMap[column][row] >= 0)
      return true;
    return false;
  }

  /**
   * Compares the unit's map rectangle with the view rectangle that starts at (-cameraX, -cameraY).
   * For example, with cameraX -100 and screenWidth 176, a unit is visible when its right edge is
   * past 100 and its left edge is before 276.
   */
  public boolean isOnScreen(Actor actor) {
    if (actor.x + actor.width > -this.cameraX && actor.y + actor.height > -this.cameraY &&
        actor.x < -this.cameraX + screenWidth && actor.y < -this.cameraY + screenHeight)
      return true;
    return false;
  }

  // The view only scrolls once the player has reached the middle of the screen.
  public boolean canScroll(int direction) {
    // The player's screen position is used here, not its map position, so the test is about where
    // the player is drawn.
    int centerX = player.screenX + player.width / 2;
    int centerY = player.screenY + player.height / 2;
    int halfWidth = screenWidth / 2;
    int halfHeight = screenHeight / 2;
    if (direction == 3) {
      if (centerX < halfWidth)
        return false;
      return true;
    }
    if (direction == 4) {
      // Directions 3 and 4, and directions 1 and 2, use opposite tests against the centre line.
      // Any other direction value always allows scrolling.
      if (centerX > halfWidth)
        return false;
      return true;
    }
    if (direction == 1) {
      if (centerY < halfHeight)
        return false;
      return true;
    }
    if (direction == 2) {
      if (centerY > halfHeight)
        return false;
      return true;
    }
    return true;
  }

  public Actor findUnitById(int id) {
    if (id < 0)
      return null;
    for (int index = 0; index < unitCount; index++) {
      if (units[index].id == id)
        return units[index];
    }
    return null;
  }

  public Actor findUnitByName(String name) {
    if (name == null)
      return null;
    for (int index = 0; index < unitCount; index++) {
      if (units[index].name.compareTo(name) == 0)
        return units[index];
    }
    return null;
  }

  /**
   * Returns true when the camera moved and false when it was already at its limit. Horizontal
   * moves use 2*distance, matching the double horizontal speed of units.
   */
  public boolean scrollCamera(int direction, int distance) {
    switch (direction) {
      default:
        return true;
      case 1:
        // Simplifies to cameraY being above its lowest allowed value. For example, with
        // screenHeight 208 and a map 320 pixels tall, the floor is -112; cameraY -110 moved by 4
        // becomes -114 and is clamped to -112.
        if (this.cameraY - distance > screenHeight - this.mapRows * this.tileHeight - distance) {
          this.cameraY -= distance;
          if (this.cameraY < screenHeight - this.mapRows * this.tileHeight)
            this.cameraY = screenHeight - this.mapRows * this.tileHeight;
          return true;
        }
        return false;
      case 2:
        if (this.cameraY < 0) {
          this.cameraY += distance;
          if (this.cameraY > 0)
            this.cameraY = 0;
          return true;
        }
        return false;
      case 3:
        if (this.cameraX > screenWidth - this.attack * this.tileWidth) {
          this.cameraX -= 2 * distance;
          if (this.cameraX < screenWidth - this.attack * this.tileWidth)
            this.cameraX = screenWidth - this.attack * this.tileWidth;
          return true;
        }
        return false;
      case 4:
        // Direction 4 leaves the switch and reaches the shared code below, which moves cameraX
        // back toward 0.
        break;
    }
    if (this.cameraX < 0) {
      this.cameraX += 2 * distance;
      if (this.cameraX > 0)
        this.cameraX = 0;
      return true;
    }
    return false;
  }

  private void scrollView(int direction) {
    // The camera moves only when the player is past the middle of the screen and the camera is not
    // at a map edge. Otherwise clampMove is called with the screen rectangle in place of the
    // camera move.
    if (canScroll(direction)) {
      if (scrollCamera(direction, player.speed)) {
        player.step(direction);
      } else {
        player.clampMove(direction, 0, 0, screenWidth, screenHeight);
      }
    } else {
      player.clampMove(direction, 0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * The camera and player are reset before stepping, so the result does not depend on the earlier
   * view. For example, with column 5, tileWidth 16 and speed 4, the first loop runs 10 times (8
   * pixels each) to cover 80 pixels. A player speed of 0 would keep these loops from ever ending.
   */
  public void resetView(int column, int row) {
    this.cameraY = 0;
    this.cameraX = 0;
    player.reset();
    int offset;
    for (offset = 0; offset < column * this.tileWidth; offset += 2 * player.speed)
      scrollView(3);
    for (offset = 0; offset < row * this.tileHeight; offset += player.speed)
      scrollView(1);
  }

  /**
   * Drops the units, effects, images and grids from this screen and then calls System.gc so the
   * memory can be reclaimed before the next level is loaded. The player reference is dropped only
   * when clearPlayer is true.
   */
  public void clearGame(boolean clearPlayer) {
    if (clearPlayer)
      player = null;
    int index;
    for (index = 0; index < unitCount; index++)
      units[index] = null;
    for (index = 0; index < effectCount; index++)
      effects[index] = null;
    unitCount = 0;
    effectCount = 0;
    mapImages = null;
    attackImage = null;
    bgImage2 = null;
    deadImage = null;
    numberImage = null;
    backgroundImages = null;
    this.dialogText = null;
    battleImages = null;
    this.backBuffer = null;
    armorImages = null;
    this.backgroundImage = null;
    attackIcon = null;
    cursorImage2 = null;
    menuImages = null;
    daoImage = null;
    clearCache();
    this.collisionMap = (byte[][])null;
    this.mapTiles = (byte[][])null;
    coPack = null;
    System.gc();
  }

  /**
   * textY is incremented before each new unit and passed to the Actor constructor, so every unit
   * gets a different value there. The unit is centred on the tile corner; for example, column 3,
   * tileWidth 16 and width 20 give x = 48 - 10 = 38.
   */
  public Actor addUnit(int type, int state, int column, int row, String script, String dialog) {
    this.textY++;
    Actor actor = new Actor(type, this.textY);
    actor.setState(state);
    actor.x = column * this.tileWidth - actor.width / 2;
    actor.y = row * this.tileHeight - actor.height / 2;
    actor.script = script;
    actor.dialog = dialog;
    units[unitCount] = actor;
    unitCount++;
    return actor;
  }

  public Actor addUnitSimple(int type, int state, int x, int y, String visibleFlag) {
    this.textY++;
    Actor actor = new Actor(type, this.textY);
    actor.setState(state);
    actor.x = x;
    actor.y = y;
    // Only the exact string "false" hides the unit; any other text leaves visible at the value
    // Actor sets.
    if (visibleFlag.compareTo("false") == 0)
      actor.visible = false;
    actor.script = "";
    actor.dialog = "";
    units[unitCount] = actor;
    unitCount++;
    return actor;
  }

  /**
   * Must come before finishLoading. It sets hasObjects to false, so finishLoading spawns tile
   * units only if something sets hasObjects again between the two calls. The two images are loaded
   * only when they are missing.
   */
  public void startLevel(String message) {
    this.hasSaved = true;
    this.isGameOver = false;
    this.hasObjects = false;
    animFrame = 0;
    this.loadStep = 0;
    if (loadIcon == null)
      loadIcon = loadImage("/load.png");
    if (numberImage == null)
      numberImage = loadImage("/number.png");
    this.lastMessage = message;
    this.ready = false;
    screenState = 9;
  }

  public void finishLoading() {
    // Collision values above maxObjects mark units to spawn on that tile.
    if (this.hasObjects)
      for (int column = 0; column < this.attack; column++) {
        for (int row = 0; row < this.mapRows; row++) {
          if (this.collisionMap[column][row] > this.maxObjects)
            addUnit(this.collisionMap[column][row] - (this.maxObjects + 1), (random.nextInt() >>> 1) / 4 + 1, column, row, null, null);
        }
      }
    this.ready = true;
    loadIcon = null;
    numberImage = null;
    coPack = null;
    System.gc();
    // A pending position is applied only after the spawned units exist and the loading images are
    // released, and it is cleared so that later loads start at the origin.
    if (this.isSaving) {
      resetView(this.pendingColumns, this.armorLevel);
      this.isSaving = false;
    }
    this.hasSaved = false;
    screenState = 6;
    System.out.println("loadFinish");
  }

  /**
   * images needs at least eight entries. Entries 0, 2, 5 and 7 are the corners, drawn last so that
   * they cover the overlap at the ends of the edges; entries 1 and 6 tile the top and bottom, and
   * entries 3 and 4 tile the left and right sides. All drawImage calls use anchor 20, which is
   * TOP|LEFT.
   */
  public final void drawFrame(Image[] images, int left, int top, int frameWidth, int frameHeight) {
    // The fill is clipped 2 pixels inside the frame, and the clip is then widened by 1 pixel on
    // each side for the border.
    graphics.setClip(left + 2, top + 2, frameWidth - 4, frameHeight - 4);
    graphics.setColor(4002306);
    graphics.fillRect(left, top, frameWidth, frameHeight);
    graphics.setClip(left - 1, top - 1, frameWidth + 2, frameHeight + 2);
    int width = images[0].getWidth();
    int height = images[0].getHeight();
    if (screenState != 8 && !this.idle) {
      int piece;
      // The count rounds up by one piece: with frameWidth 100 and a width of 10, it is 80/10 + 1 =
      // 9 pieces from left+10 to left+90, and the last piece runs under the right corner.
      for (piece = 0; piece < (frameWidth - 2 * width) / width + 1; piece++) {
        graphics.drawImage(images[1], left + width + width * piece, top, 20);
        graphics.drawImage(images[6], left + width + width * piece, top + frameHeight - height, 20);
      }
      for (piece = 0; piece < (frameHeight - 2 * height) / height + 1; piece++) {
        graphics.drawImage(images[3], left, top + height + height * piece, 20);
        graphics.drawImage(images[4], left + frameWidth - width, top + height + height * piece, 20);
      }
    } else {
      // Plain double line border instead of the tiled edges
      graphics.setColor(14399061);
      graphics.drawLine(left, top, left + frameWidth - 1, top);
      graphics.drawLine(left, top + frameHeight - 1, left + frameWidth - 1, top + frameHeight - 1);
      graphics.drawLine(left, top, left, top + frameHeight - 1);
      graphics.drawLine(left + frameWidth - 1, top, left + frameWidth - 1, top + frameHeight - 1);
      graphics.setColor(7162112);
      graphics.drawLine(left, top + 1, left + frameWidth - 1, top + 1);
      graphics.drawLine(left, top + frameHeight - 2, left + frameWidth - 1, top + frameHeight - 2);
      graphics.drawLine(left + 1, top, left + 1, top + frameHeight - 1);
      graphics.drawLine(left + frameWidth - 2, top, left + frameWidth - 2, top + frameHeight - 1);
    }
    graphics.drawImage(images[0], left, top, 20);
    graphics.drawImage(images[2], left + frameWidth - width, top, 20);
    graphics.drawImage(images[5], left, top + frameHeight - height, 20);
    graphics.drawImage(images[7], left + frameWidth - width, top + frameHeight - height, 20);
  }

  /**
   * Each piece is drawn from a larger image with a clip that shows only the wanted part. images[1]
   * is read as four horizontal strips, with the first shown along the top and the fourth along the
   * bottom, and as halves for the two sides. images[0] supplies the four corner quadrants.
   */
  public void drawPanel(Image[] images, int left, int top, int panelWidth, int panelHeight) {
    graphics.setColor(3211267);
    graphics.fillRect(left, top, panelWidth, panelHeight);
    int pieceWidth = images[1].getWidth();
    int pieceHeight = images[1].getHeight() / 4;
    int piece;
    for (piece = 0; piece < panelWidth / pieceWidth; piece++) {
      graphics.setClip(left + piece * pieceWidth, top, pieceWidth, pieceHeight);
      graphics.drawImage(images[1], left + piece * pieceWidth, top, 20);
      graphics.setClip(left + piece * pieceWidth, top + panelHeight - pieceHeight, pieceWidth, pieceHeight);
      // The image is shifted up by three strip heights so that its fourth strip falls inside the
      // bottom clip.
      graphics.drawImage(images[1], left + piece * pieceWidth, top + panelHeight - pieceHeight - 3 * pieceHeight, 20);
    }
    pieceWidth = images[1].getWidth() / 2;
    pieceHeight = images[1].getHeight() / 2;
    for (piece = 0; piece < panelHeight / pieceHeight; piece++) {
      graphics.setClip(left, top + piece * pieceHeight, pieceWidth, pieceHeight);
      graphics.drawImage(images[1], left, top + piece * pieceHeight - pieceHeight / 2, 20);
      graphics.setClip(left + panelWidth - pieceWidth, top + piece * pieceHeight, pieceWidth, pieceHeight);
      // Shifting the image left by one half-width puts its right half inside the right-hand clip.
      graphics.drawImage(images[1], left + panelWidth - pieceWidth - pieceWidth, top + piece * pieceHeight - pieceHeight / 2, 20);
    }
    pieceWidth = images[0].getWidth() / 2;
    pieceHeight = images[0].getHeight() / 2;
    graphics.setClip(left, top, pieceWidth, pieceHeight);
    graphics.drawImage(images[0], left, top, 20);
    graphics.setClip(left + panelWidth - pieceWidth, top, pieceWidth, pieceHeight);
    graphics.drawImage(images[0], left + panelWidth - pieceWidth - pieceWidth, top, 20);
    graphics.setClip(left, top + panelHeight - pieceHeight, pieceWidth, pieceHeight);
    graphics.drawImage(images[0], left, top + panelHeight - pieceHeight - pieceHeight, 20);
    graphics.setClip(left + panelWidth - pieceWidth, top + panelHeight - pieceHeight, pieceWidth, pieceHeight);
    graphics.drawImage(images[0], left + panelWidth - pieceWidth - pieceWidth, top + panelHeight - pieceHeight - pieceHeight, 20);
    graphics.setClip(left, top, images[2].getWidth() / 2, images[2].getHeight());
    graphics.drawImage(images[2], left, top, 20);
    // The right half of images[2] is placed against screenWidth, not panelWidth, so it lines up
    // with the screen edge.
    graphics.setClip(left + screenWidth - images[2].getWidth() / 2, top, images[2].getWidth() / 2, images[2].getHeight());
    graphics.drawImage(images[2], left + screenWidth - images[2].getWidth(), top, 20);
    // drawScreen is called last, with the panel rectangle, after the clip has been left on the
    // last images[2] piece.
    drawScreen(left, top, panelWidth, panelHeight);
  }
}
