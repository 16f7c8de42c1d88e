/*
 * Renders every screen of the game from one paint callback that branches on the shared static
 * screenState: logo, title menu, full-screen text, the in-game map with depth-sorted units,
 * effects and HUD layers, story dialogue, popups, the loading bar, the about screen and the shop
 * lists. Each paint also moves the state it draws forward (curtainY, bannerY, charIndex,
 * countdown, effect lifetimes). Some states also change screenState, save, or reset and load a
 * level from inside paint. The Graphics passed in is kept in the static graphics field only while
 * paint runs, so the draw helpers can reach it. frameReady is set to 1 once a frame is finished.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most drawing state is static, so paint and the helper methods read and write the same fields
 * without passing them around.
 */
public class GameCanvas extends Canvas implements Runnable {

	public boolean active = true;
	/**
	 * Index 0 follows the player name when the transformation starts, 1 comes before the name when
	 * it ends, and 2 and 3 come before the attack and defense values in both messages.
	 */
	public static final String transformMessages[] = { "\u8b8a\u6210\u5a01\u731b\u7684\u7368\u89d2\u9f8d! ",
			"\u8b8a\u56de\u5230 ", "\u653b\u64ca: ", " \u9632\u79a6: " };
	/**
	 * Indexed by menuCursor on the title screen; entry 2 gets toggleLabels[soundSetting] appended
	 * unless audioMode is 3, and entry 1 is replaced by noRecord when hasSaveData is false.
	 */
	public static String menuItems[] = { "\u65b0\u7684\u958b\u59cb", "\u820a\u7684\u56de\u61b6", "\u8072\u97f3\uff1a",
			"\u904a\u6232\u5e6b\u52a9", "\u95dc\u65bc\u904a\u6232", "\u9000\u51fa\u904a\u6232" };
	public static String noRecord = "\u6c92\u6709\u8a18\u9304";
	public static final String buyOptions[] = { "\u8cb7\u9032", "\u53d6\u6d88" };
	public static final String shopCategories[] = { "\u8d2d\u4e70\u7269\u54c1", "\u8d2d\u4e70\u88c5\u5907",
			"\u8d2d\u4e70\u6280\u80fd" };
	public static final String itemNames[] = { "\u795e\u9f99\u82f9\u679c", "\u73cd\u73e0\u7435\u7436", "\u91d1\u7389\u7c73",
			"\u725b\u6392 ", "\u82b1\u9732\u8349", "\u56db\u53f6\u8349 ", "\u5929\u738b\u8349", "\u7ea2\u83b2\u8349" };
	/**
	 * Indexed directly by soundSetting, so soundSetting must stay 0 or 1.
	 */
	public static final String toggleLabels[] = { "\u95dc", "\u958b" };
	public static final String skillInfoLabels[] = { "\u50b7\u5bb3\uff1a", "\u6d88\u8017\u9b54\u6cd5\uff1a",
			"\u6700\u5927\u7b49\u7d1a\uff1a", "\u9700\u8981\u6280\u80fd\u9ede\uff1a" };
	public static final String errorMessages[] = { "\u6c92\u6709\u8db3\u5920\u7684\u6280\u80fd\u9ede",
			"\u4e0d\u53ef\u4ee5\u5347\u7d1a\uff01" };
	public static final String magicErrors[] = { "\u4e0d\u80fd\u4f7f\u7528\u6b64\u6cd5\u8853\uff01",
			"\u6cd5\u529b\u4e0d\u5920\uff01" };
	public static final String statLabels[] = { "\u751f\u547d", "\u529b\u91cf", "\u9632\u79a6",
			"\u5167\u529b\u63d0\u5347", "\u9700\u8981\u7b49\u7d1a" };
	public static final String itemHeaders[] = { "ID", "\u9053\u5177\u540d\u5b57", "\u751f\u547d", "\u529b\u91cf",
			"\u9632\u79a6", "\u5167\u529b", "\u4f69\u5e36\u90e8\u4f4d", "\u9053\u5177\u63cf\u8ff0" };
	/**
	 * Selects the branch of paint; several values (16, 17, 20, 23, 24) draw the map only while the
	 * matching panel's openState is non-zero.
	 */
	public static byte screenState;
	/**
	 * Set on the Graphics at the start of every paint; fontHeight is the line spacing for the
	 * credit and about text.
	 */
	public static final Font font = Font.getFont(0, 1, 0);
	public static final int fontHeight = font.getHeight();
	public static int screenWidth;
	public static int screenHeight;
	public static Image speakerImage;
	public static Image[] frameImages;
	public static Image nextPageImage;
	/**
	 * Story pages show two lines: storyLineIndex is the page's first line, lineOffset (0 or 1) is
	 * the line being revealed, charIndex is how many of its characters are drawn, and pageComplete
	 * turns on once the reveal ends.
	 */
	public static String[] storyLines;
	public int storyLineIndex;
	public int lineOffset;
	public int charIndex;
	/**
	 * 0 puts the speaker portrait at the left edge, any other value at the right edge.
	 */
	public int speakerSide;
	public boolean pageComplete;
	public static Image logoImage;
	public static Image[] menuImages;
	public static Image[] arrowImages;
	public static Image loadingBarImage;
	public static Image[] popupImages;
	public static Image numberImage;
	public static byte soundSetting = 1;
	/**
	 * Ticks down once per state-6 frame while player.form is 1 or 3; at 0 it is clamped and the
	 * normal stats are restored through setCombatStats(normalStatA, normalStatB).
	 */
	public static int countdown = 400;
	public static Actor player;
	public static int unitCount;
	public static int effectCount;
	/**
	 * Fixed capacity of 200; unitCount and effectCount are the lengths of the used prefix, and
	 * finished effect slots are nulled in place rather than compacted.
	 */
	public static Actor[] units = new Actor[200];
	public static Effect[] effects = new Effect[200];
	public int cameraX;
	public int cameraY;
	/**
	 * Shared frame counter for blinking, bobbing and popup timing; the title screen holds it at 0
	 * while the curtain is still moving.
	 */
	public static int animFrame;
	public int menuCursor = 0;
	public static String dialogLines[];
	public static int dialogWidth;
	public static int dialogHeight;
	public int loadStep;
	public int loadTotal;
	public static Graphics graphics;
	public static int audioMode;
	public GameState hudPanel;
	public GameState menuPanel;
	public GameState roleInfoPanel;
	public GameState battleWindow;
	public GameState armPanel;
	public GameState battlePanel;
	public GameState bagPanel;
	/**
	 * State 33 replaces these with new zero-filled arrays of lengths 4, 36, 36 and 12 before
	 * reloading the level.
	 */
	public static byte[] statBytes;
	public static byte[] inventory;
	public static byte[] bagSlots;
	public static byte[] buffBytes;
	public static int frameReady = 0;
	public boolean hasSaveData = false;
	/**
	 * curtainY and bannerY both move by scrollSpeed each title frame, and each phase ends only
	 * when its value drops below a negative bound, so scrollSpeed must be negative for the title
	 * to finish.
	 */
	public int curtainY;
	public int bannerY;
	public int scrollSpeed;
	public static int globalCounter;
	public static int normalStatB = 0;
	public static int normalStatA = 0;
	public boolean flashing = false;
	public boolean letterbox = false;
	public int letterboxHeight;
	public boolean statusFlag;
	public String creditLines[];
	public String lastMessage = "";
	public int pendingState = 0;
	public boolean isTransitioning;
	public boolean autoPlay;
	public int autoMode;
	/**
	 * When set in state 6, the transformation is applied on one frame: stats from
	 * transformStatA/B, hp refilled to maxHp, a message shown, and the flag cleared.
	 */
	public boolean isHitting;
	public int transformStatA;
	public int transformStatB;
	public int aboutMode;
	/**
	 * Shown on screen 35 unless aboutMode is 3, centered line by line from y 40.
	 */
	public static final String creditsText[] = { "\u5de6\u8edf\u9375\u78ba\u5b9a", "\u53f3\u8edf\u9375\u53d6\u6d88",
			"\u672c\u64cd\u4f5c\u6536\u8cbb\u5169\u5143", "\u8acb\u652f\u6301\u6b63\u7248\u8b1d\u8b1d" };
	public static final String confirmOptions[] = { "\u64cd\u4f5c", "\u53d6\u6d88" };
	public Image backdropImage;

	protected final void paint(Graphics g) {
		// A null Graphics returns before anything changes, so frameReady stays as it was.
		if (g == null) {
			return;
		}
		// Draw helpers use this static reference; it is cleared at the end of paint, so they only
		// work during a paint call.
		graphics = g;
		graphics.setFont(font);
		switch (screenState) {
			case 1:
				if (logoImage != null) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					// Anchor 3 (HCENTER|VCENTER) centers the logo on the white-filled screen.
					graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
				}
				break;
			case 2:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.drawImage(backdropImage, 0, 0, 20);
				// curtain scrolls up before the title appears
				if (curtainY > -screenHeight) {
					// Tiles menuImages[4] down two columns at x 0 and 176, then caps each column
					// with menuImages[5]; e.g. height 208 and tile height 16 give 13 rows with the
					// cap at curtainY + 208.
					int height = menuImages[4].getHeight();
					for (int row = 0; row < screenHeight / height; row++) {
						graphics.drawImage(menuImages[4], 0, curtainY + height * row, 20);
						graphics.drawImage(menuImages[4], 176, curtainY + height * row, 20);
					}
					graphics.drawImage(menuImages[5], 0, curtainY + height * (screenHeight / height), 20);
					graphics.drawImage(menuImages[5], 176, curtainY + height * (screenHeight / height), 20);
					curtainY += scrollSpeed;
					// Holding animFrame at 0 makes the blink phase below start from frame 0 once
					// the curtain has gone.
					animFrame = 0;
				} else {
					graphics.drawImage(menuImages[2], (screenWidth - menuImages[2].getWidth()) / 2,
							(screenHeight - menuImages[2].getHeight()) / 2, 20);
					// Frames 0, 2 and 4 draw menuImages[3] over menuImages[2] and frames 1 and 3
					// do not, giving three blinks; from frame 5 on the banner phase runs.
					if (animFrame <= 4 && animFrame % 2 == 0) {
						graphics.drawImage(menuImages[3], (screenWidth - menuImages[3].getWidth()) / 2,
								(screenHeight - menuImages[3].getHeight()) / 2, 20);
					} else if (animFrame > 4) {
						int width = menuImages[9].getWidth();
						// The clip starts 17 pixels below the banner top, so menuImages[1] appears
						// only in the area the rising banner has passed.
						graphics.setClip(0, bannerY + 17, screenWidth, screenHeight + 17);
						graphics.drawImage(menuImages[1], (screenWidth - menuImages[1].getWidth()) / 2,
								(screenHeight - menuImages[1].getHeight()) / 2, 20);
						if (bannerY > -menuImages[9].getHeight()) {
							// Above this height the banner is tiled across the full width; lower
							// down only one centered tile is drawn. screenWidth / width + 1 tiles
							// cover a partial last column, e.g. width 40 on 176 pixels gives 5
							// tiles.
							if (bannerY < (screenHeight - menuImages[2].getHeight()) / 2 + 132) {
								for (int col = 0; col < screenWidth / width + 1; col++) {
									graphics.setClip(width * col, bannerY, width, menuImages[9].getHeight());
									// Alternates menuImages[9] and [10] each frame.
									graphics.drawImage(menuImages[9 + animFrame % 2], width * col, bannerY, 20);
								}
							} else {
								graphics.setClip((screenWidth - width) / 2, bannerY, width, menuImages[9].getHeight());
								graphics.drawImage(menuImages[9 + animFrame % 2], (screenWidth - width) / 2, bannerY, 20);
							}
							bannerY += scrollSpeed;
						}
					}
				}
				// Once the banner is above the top it is clamped there, and the menu with cycling
				// images 6 to 8 is drawn from then on.
				if (bannerY <= -menuImages[9].getHeight()) {
					bannerY = -menuImages[9].getHeight();
					graphics.drawImage(menuImages[1], (screenWidth - menuImages[1].getWidth()) / 2,
							(screenHeight - menuImages[1].getHeight()) / 2, 20);
					graphics.drawImage(menuImages[6 + animFrame % 3],
							(screenWidth - menuImages[6 + animFrame % 3].getWidth()) / 2, screenHeight - 60, 20);
					int unusedX = 0;
					int unusedY = 0;
					String unusedText = "";
					String label = menuItems[menuCursor];
					if (audioMode != 3 && menuCursor == 2) {
						label = new StringBuffer().append(label).append(toggleLabels[soundSetting]).toString();
					}
					if (menuCursor == 1 && !hasSaveData) {
						label = noRecord;
					}
					// Arrows are placed from the width of menuItems[0], not the shown label, so
					// they keep their place as the label changes; e.g. width 48 on 176 pixels
					// gives arrowX 35, the label at 64 and the right arrow at 117.
					int stringWidth = font.stringWidth(menuItems[0]);
					int arrowX = (screenWidth - stringWidth) / 2 - 24 - 5;
					int arrowY = screenHeight - 52;
					// The two arrows move by one pixel on opposite frames, so one is always pushed
					// out while the other is back.
					graphics.drawImage(arrowImages[0], arrowX + animFrame % 2, arrowY, 20);
					graphics.drawImage(arrowImages[1], arrowX + 29 + stringWidth + 5 + (animFrame + 1) % 2, arrowY, 20);
					arrowY -= 7;
					// The -7 above and +7 here cancel out, so the label is drawn at the arrows'
					// original y.
					drawOutlinedString(label, arrowX + 29, arrowY + 7, 16711680, 16776960);
				}
				break;
			case 3:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawTextBox(dialogLines, 0, 0, screenWidth, screenHeight);
				break;
			case 6:
			case 8:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				// The map scene is drawn for the states listed here; the other grouped states (18,
				// 19, 21, 27 to 30) draw only the panels and popups over whatever the screen
				// already holds.
				if (screenState == 6 || screenState == 11 || screenState == 12 || screenState == 8 || screenState == 15
						|| screenState == 16 && roleInfoPanel.openState != 0
						|| screenState == 17 && battleWindow.openState != 0
						|| screenState == 20 && armPanel.openState != 0
						|| screenState == 23 && menuPanel.openState != 0
						|| screenState == 24 && bagPanel.openState != 0 || screenState == 34 || screenState == 25
						|| screenState == 26 || screenState == 13 || screenState == 33 || screenState == 31
						|| screenState == 32) {
					graphics.setColor(0);
					graphics.fillRect(0, 0, screenWidth, screenHeight);
					drawMap();
					// Flash cycle over three frames: white fill, black fill, then no fill so the
					// map shows through.
					if (flashing || letterbox) {
						if (animFrame % 3 == 0) {
							graphics.setColor(16777215);
						} else if (animFrame % 3 == 1) {
							graphics.setColor(0);
						}
						if (animFrame % 3 != 2) {
							graphics.fillRect(0, 0, screenWidth, screenHeight);
						}
					}
					drawMapObjects();
					// Sized for every unit, but only the first visibleCount entries are filled and
					// used.
					int[] order = new int[unitCount];
					int[] depth = new int[unitCount];
					int visibleCount = 0;
					for (int n = 0; n < depth.length; n++) {
						if (!units[n].removed && isVisible(units[n])) {
							depth[visibleCount] = units[n].posY + units[n].sortOffset;
							order[visibleCount] = n;
							visibleCount++;
						}
					}
					// sort visible units by depth so nearer ones are drawn last
					for (int m = 0; m < visibleCount; m++) {
						for (int n = m + 1; n < visibleCount; n++) {
							if (depth[m] > depth[n]) {
								int tempDepth = depth[m];
								depth[m] = depth[n];
								depth[n] = tempDepth;
								int tempIndex = order[m];
								order[m] = order[n];
								order[n] = tempIndex;
							}
						}
					}
					for (int n = 0; n < visibleCount; n++) {
						units[order[n]].draw(cameraX, cameraY);
					}
					// Effects are drawn after all units, so they always appear on top.
					for (int n = 0; n < effectCount; n++) {
						if (effects[n] != null) {
							effects[n].draw(cameraX, cameraY);
						}
					}
					// Updating after drawing means a change made by update shows on the next
					// frame; finished effects leave null slots that both loops skip.
					for (int n = 0; n < effectCount; n++) {
						if (effects[n] != null) {
							if (effects[n].finished) {
								effects[n] = null;
							} else {
								effects[n].update();
							}
						}
					}
					drawHud();
					if (lastMessage != null) {
						// Clipped to the top 80 pixels so the message cannot run over the rest of
						// the screen.
						graphics.setClip(0, 0, screenWidth, 80);
						graphics.setColor(16776960);
						graphics.drawString(lastMessage, 30, 4, 20);
					}
					drawPlayerStatus();
					drawDamageNumbers();
					drawNotices();
					drawItemDrops();
					drawPopups();
					drawFloatingTexts();
					drawTips();
					drawOverlay();
					if (screenState == 6) {
						if (isHitting) {
							String text = new StringBuffer().append(player.name).append(transformMessages[0]).toString();
							// The message is built after setCombatStats, so it reports
							// player.attack and player.defense as they are after the call.
							setCombatStats(transformStatA, transformStatB);
							player.hp = player.maxHp;
							showMessage(new StringBuffer().append(text).append(transformMessages[2]).append(player.attack)
									.append(transformMessages[3]).append(player.defense).toString());
							isHitting = false;
						}
						if (player.form == 1 || player.form == 3) {
							countdown--;
							if (countdown <= 0) {
								countdown = 0;
								if (player.form == 1 || player.form == 3) {
									setCombatStats(normalStatA, normalStatB);
									showMessage(new StringBuffer().append(transformMessages[1]).append(player.name)
											.append(transformMessages[2]).append(player.attack)
											.append(transformMessages[3]).append(player.defense).toString());
								}
							}
						}
					}
				}
				if (screenState == 11) {
					drawPauseMenu((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2);
				} else if (screenState == 13 || screenState == 33) {
					// The result popup stays for the first 20 values of animFrame; after that,
					// state 13 goes to screen 3 and state 33 clears progress and starts the level
					// again.
					if (animFrame < 20) {
						drawFrame(popupImages, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2,
								dialogWidth, dialogHeight);
						graphics.setColor(14211288);
						graphics.setClip((screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2, dialogWidth,
								dialogHeight);
						String unusedText = "";
						String text;
						if (screenState == 13) {
							text = "\u6230\u9b25\u5931\u6557";
						} else {
							text = "\u4efb\u52d9\u5b8c\u6210\uff01";
						}
						graphics.drawString(text, (screenWidth - dialogWidth) / 2 + 9, (screenHeight - dialogHeight) / 2 + 10,
								20);
					} else if (screenState == 13) {
						switchScreen(3);
					} else {
						statBytes = new byte[4];
						inventory = new byte[36];
						bagSlots = new byte[36];
						buffBytes = new byte[12];
						loadLevel(true);
						startLevel();
					}
				}
				switch (screenState) {
					case 8:
						{
							// Fixed 44-pixel box holding two text lines, at +4 and +24 from its
							// top.
							int boxHeight = 44;
							drawFrame(frameImages, 0, screenHeight - boxHeight, screenWidth, boxHeight);
							graphics.setClip(0, screenHeight - boxHeight - speakerImage.getHeight(), screenWidth,
									speakerImage.getHeight() + boxHeight);
							if (speakerSide == 0) {
								graphics.drawImage(speakerImage, 0, screenHeight - boxHeight - speakerImage.getHeight(), 20);
							} else {
								graphics.drawImage(speakerImage, screenWidth - speakerImage.getWidth(),
										screenHeight - boxHeight - speakerImage.getHeight(), 20);
							}
							if (pageComplete) {
								// The next-page arrow moves by 0 or 1 pixel, changing every two
								// frames, and stays still on the last page.
								int bounce = animFrame / 2 % 2;
								if (storyLineIndex + lineOffset >= storyLines.length - 1) {
									bounce = 0;
								}
								graphics.drawImage(nextPageImage, screenWidth - nextPageImage.getWidth() - 4,
										screenHeight - nextPageImage.getHeight() - 4 + bounce, 20);
							}
							graphics.setColor(16777215);
							if (lineOffset == 0) {
								graphics.drawString(storyLines[storyLineIndex].substring(0, charIndex), 4,
										screenHeight - boxHeight + 4, 20);
							} else {
								graphics.drawString(storyLines[storyLineIndex], 4, screenHeight - boxHeight + 4, 20);
								graphics.drawString(storyLines[storyLineIndex + 1].substring(0, charIndex), 4,
										screenHeight - boxHeight + 24, 20);
							}
							// reveal the text one character per frame
							if (charIndex <= storyLines[storyLineIndex + lineOffset].length() - 1) {
								charIndex++;
								break;
							}
							lineOffset++;
							if (lineOffset <= 1 && storyLineIndex + lineOffset <= storyLines.length - 1) {
								charIndex = 0;
								break;
							}
							lineOffset--;
							pageComplete = true;
							break;
						}
					case 12:
						{
							drawFrame(frameImages, 0, 0, screenWidth, screenHeight);
							graphics.setClip(0, 0, screenWidth, screenHeight);
							graphics.setColor(16777215);
							// Centers the block vertically; e.g. height 208, fontHeight 16 and 4
							// lines start at y 72.
							int top = (screenHeight - fontHeight * creditLines.length) / 2;
							for (int line = 0; line < creditLines.length; line++) {
								graphics.drawString(creditLines[line], 4, top + fontHeight * line, 20);
							}
							break;
						}
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 23:
					case 24:
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30:
					case 31:
					case 32:
					case 34:
						{
							// Every existing panel is updated each frame even when its draw is
							// skipped (battleWindow in 18, armPanel in 21, menuPanel in 19,
							// battlePanel in 27); later panels draw over earlier ones.
							if (hudPanel != null) {
								hudPanel.update();
								hudPanel.draw();
							}
							if (roleInfoPanel != null) {
								roleInfoPanel.update();
								roleInfoPanel.draw();
							}
							if (battleWindow != null) {
								battleWindow.update();
								if (screenState != 18) {
									battleWindow.draw();
								}
							}
							if (armPanel != null) {
								armPanel.update();
								if (screenState != 21) {
									armPanel.draw();
								}
							}
							if (menuPanel != null) {
								menuPanel.update();
								if (screenState != 19) {
									menuPanel.draw();
								}
							}
							if (bagPanel != null) {
								bagPanel.update();
								bagPanel.draw();
							}
							if (battlePanel != null) {
								battlePanel.update();
								if (screenState != 27) {
									battlePanel.draw();
								}
							}
							// These states lay the centered dialog text box over the panels.
							if (screenState == 19 || screenState == 18 || screenState == 21 || screenState == 27
									|| screenState == 28) {
								drawTextBox(dialogLines, (screenWidth - dialogWidth) / 2, (screenHeight - dialogHeight) / 2,
										dialogWidth, dialogHeight);
							}
							// Only states 29 to 32 and 34 go on to the popup box below.
							if (screenState != 29 && screenState != 30 && screenState != 31 && screenState != 32
									&& screenState != 34) {
								break;
							}
							int boxX = (screenWidth - dialogWidth) / 2;
							int boxY = (screenHeight - dialogHeight) / 2;
							drawFrame(popupImages, boxX, boxY, dialogWidth, dialogHeight);
							graphics.setColor(14211288);
							// The clip starts at the text origin inside the popup frame.
							graphics.setClip(boxX + 9, boxY + 10, dialogWidth, dialogHeight);
							if (screenState == 34) {
								graphics.drawString(errorMessages[0], boxX + 9, boxY + 10, 20);
								graphics.drawString(errorMessages[1], boxX + 9, boxY + 10 + fontHeight, 20);
								break;
							}
							if (screenState == 29) {
								graphics.drawString("\u91d1\u9322\u4e0d\u5920\uff01", boxX + 9, boxY + 10, 20);
								break;
							}
							if (screenState == 30) {
								graphics.drawString("\u7b49\u7d1a\u4e0d\u5920\uff01", boxX + 9, boxY + 10, 20);
								break;
							}
							if (screenState == 31) {
								graphics.drawString("\u7bb1\u5b50\u5df2\u6eff\uff01", boxX + 9, boxY + 10, 20);
								break;
							}
							if (screenState == 32) {
								graphics.setClip(0, 0, screenWidth, screenHeight);
								graphics.drawString("\u6b63\u5728\u4fdd\u5b58\u8cc7\u6599...", boxX + 9, boxY + 10, 20);
								// save on the frame after the notice has been shown
								if (animFrame == 1) {
									saveGame();
								} else if (animFrame > 1) {
									// On frames after the save, the popup images are released and
									// the game returns to state 6 by setting screenState directly.
									popupImages = null;
									screenState = 6;
								}
							}
							break;
						}
					default:
						break;
				}
				break;
			case 9:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				// The bar image holds two 16-pixel strips: the top strip is drawn in full, then
				// the image is shifted up 16 so its lower strip shows, clipped to 120 * loadStep /
				// (loadTotal - 1) pixels; e.g. loadTotal 11 and loadStep 5 give 60 pixels and 50
				// percent.
				graphics.setClip(55, screenHeight - 50, loadingBarImage.getWidth(), 16);
				graphics.drawImage(loadingBarImage, 55, screenHeight - 50, 20);
				// Clamping keeps the fill at most 120 pixels and the percentage at most 100.
				if (loadStep > loadTotal - 1) {
					loadStep = loadTotal - 1;
				}
				graphics.setClip(55, screenHeight - 50, 120 * loadStep / (loadTotal - 1), 16);
				graphics.drawImage(loadingBarImage, 55, screenHeight - 50 - 16, 20);
				// The percentage is drawn with numberImage glyphs, centered using the font's width
				// for the same digits, and the "%" is placed after that width plus 4 pixels.
				drawImageString(new StringBuffer().append("").append(100 * loadStep / (loadTotal - 1)).toString(),
						numberImage,
						55 + (loadingBarImage.getWidth()
								- font.stringWidth(new StringBuffer().append("")
										.append(100 * loadStep / (loadTotal - 1)).toString())) / 2,
						screenHeight - 50 + (loadingBarImage.getHeight() / 2 - 10) / 2, 7);
				drawImageString("%", numberImage,
						55 + loadingBarImage.getWidth() / 2
								+ font.stringWidth(new StringBuffer().append("")
										.append(100 * loadStep / (loadTotal - 1)).toString()) + 4,
						screenHeight - 50 + (loadingBarImage.getHeight() / 2 - 10) / 2, 7);
				graphics.setClip(75, screenHeight - 80, 100, 30);
				graphics.setColor(65280);
				graphics.drawString("\u6578\u64da\u8b80\u53d6\u4e2d...", 75, screenHeight - 70, 20);
				break;
			case 35:
				graphics.setColor(0);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				graphics.setColor(16777215);
				if (aboutMode == 3) {
					for (int line = 0; line < aboutLines.length; line++) {
						graphics.drawString(aboutLines[line], (screenWidth - font.stringWidth(aboutLines[line])) / 2,
								40 + fontHeight * line, 20);
					}
				} else {
					for (int line = 0; line < creditsText.length; line++) {
						graphics.drawString(creditsText[line], (screenWidth - font.stringWidth(creditsText[line])) / 2,
								40 + fontHeight * line, 20);
					}
				}
				// Soft-key labels go in the bottom-left and bottom-right corners.
				graphics.drawString(confirmOptions[0], 4, screenHeight - fontHeight - 4, 20);
				graphics.drawString(confirmOptions[1], screenWidth - font.stringWidth(confirmOptions[1]) - 4,
						screenHeight - fontHeight - 4, 20);
				break;
			case 36:
				drawShop();
				break;
			case 37:
				drawShopList(g, itemNames);
				break;
			case 38:
				drawShopList(g, equipmentNames);
				break;
			case 39:
				drawShopList(g, skillNames);
				break;
			default:
				break;
		}
		if (letterbox) {
			// The clip is reset because earlier branches leave narrow clips that would cut off the
			// black bars.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, screenWidth, letterboxHeight);
			graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
		}
		// The guide overlays normal play only when the stored "gs" value is at least 4.
		if (screenState == 6 && getRecordValue("gs") >= 4) {
			drawGuide();
		}
		if (isTransitioning) {
			drawTransition();
		}
		if (autoPlay && (pendingState == 1 || autoMode == 1)) {
			drawAutoPlayIndicator();
		}
		// Marks that a complete frame has been drawn; the Graphics reference is dropped because it
		// is only valid during this call.
		frameReady = 1;
		graphics = null;
	}
}
