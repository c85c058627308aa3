/*
 * Runs a menu state machine. currentScreen picks which branch of update reads input and which
 * branch of render draws it. Only changeScreen assigns currentScreen, and it hands negative ids to
 * handleAction as actions instead of screens. The input tables list a target per cursor row, with
 * the back target last. The render tables list text ids, with the title id last. Before each
 * switch the current row is stored per screen and the cursor is zeroed, so callers that want a row
 * back restore it after the call. While GameScreen.showEffects is off, most screens ignore input.
 */
package game;

import unnamed.Account;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.InputState;
import unnamed.LeaderboardScreen;
import unnamed.ResourceLoader;
import unnamed.SoundManager;
import unnamed.TouchInput;

/**
 * Implements LevelLayout, which supplies the unqualified constants used here such as sideOffset,
 * centerX, screenWidth, screenHeight, idTable, trapIds and platformIds.
 */
public final class MenuScreen implements LevelLayout {
	private GameScreen game;
	/**
	 * Holds the target picked by the last confirm or back. For the scrolling text screens,
	 * changeScreen sets it to their return screen.
	 */
	private int pendingScreen;
	/**
	 * Selects the branch in both update and render; only changeScreen writes it.
	 */
	private int currentScreen;
	private boolean flagUnused = false;
	private boolean hasSave = false;
	/**
	 * Per screen id, the row the cursor was on when that screen was left, cast to a byte; the
	 * screen ids used here stay below 50.
	 */
	private byte[] savedCursors = new byte[50];
	private int frameCount = 0;
	public Image[] images;
	private BitmapFont[] fonts;
	private static String[] imageNames = {"mm", "bg_tile", "sega", "arw1", "sel" };
	private String[] columnLabels = { "\u6392\u540d", "\u5f97\u5206", "\u96be\u5ea6", "\u540d\u5b57", "\u5173\u5361" };
	private int cursor;
	/**
	 * Computed once from the menu image the first time screen 1 draws its highlight, and zero
	 * until then.
	 */
	private int itemHeight = 0;
	private int itemWidth = 0;
	/**
	 * The cursor from just before the latest switch, so a caller can restore it after changeScreen
	 * zeroes the cursor.
	 */
	private int savedCursor;
	/**
	 * Starting lives indexed by GameScreen.scaleIndex. The -6 action indexes it with the screen 39
	 * row, and those lists offer two or three rows, so indexes 0 to 2 fit.
	 */
	public static final byte[] maxLevels = { 2, 2, 2 };
	/**
	 * Title text id for the scrolling text screens: changeScreen sets 26 for screen 12 and 17 for
	 * 28, 29 and 30.
	 */
	private byte slot;

	/**
	 * Main menu targets in the row order of the menu image. The nine entries before -1 match its
	 * nine rows, and -1 as the back target makes back do nothing.
	 */
	private static int[] mainMenuItems = {
		7,
		45,
		44,
		16,
		10,
		9,
		11,
		12,
		13,
		-1 };
	/**
	 * Input tables: each entry is the screen for that row, or a negative action for handleAction,
	 * and the last entry is where back goes.
	 */
	private static int[] continueOptions = { -6, -6, 3 };
	private static int[] continueOptionsAlt = { -6, -6, -6, 3 };
	private static int[] lockedOptions = { -6, -6, 14 };
	private static int[] slotOptionsPlain = { 56, 57, 66 };
	private static int[] slotOptionsAlt = { 56, 57, 58, 66 };
	private static int[] startOptions = { 14, 15, 1 };
	/**
	 * Render tables: text ids for each row, then the title id. The drawOptionList tables such as
	 * quitDialog end with a title id followed by a message id.
	 */
	private static int[] levelOptions = { 6, 7, 67 };
	private static int[] newGameOptions = { 36, 3, 7 };
	private static int[] settingsOptions = { 4, 3, 6 };
	private static int[] resumeOptions = { 3, 7 };
	private static int[] resumeOptionsAlt = { 39, 7 };
	private static int[] loadOptionsAlt = { 3, 6 };
	private static int[] rankOptions = { -7, -18, 7 };
	private static int[] helpOptions = { -7, 38, 7 };
	private static int[] difficultyOptions = { 33, 34, 1 };
	private static int[] soundOptions = { 6, 7, 11 };
	private static int[] quitOptions = { 1, -3, 1 };
	private static int[] quitDialog = { 13, 9, 54, 15 };
	private static int[] resetOptions = { 9, -4, 1 };
	private static int[] scrollOptions = { 28, 29, 30, 1 };
	private static int[] optionsMenu = { 19, 20, 1 };
	private static int[] listOptionsFull = { 31, 25, 16 };
	private static int[] shortOptions = { 19, 1 };
	private static int[] listOptions = { 31, 16 };
	private static int[] confirmOptions = { 14, -5, 14 };
	private static int[] confirmOptionsAlt = { 3, -5, 3 };
	private static int[] stageOptions = { 13, 9, 16, 51 };
	private static int[] tipOptions = { 1, -1, 1 };
	private static int[] bonusOptions = { 13, 9, 54, 44 };
	private static int[] rewardOptions = { 13, 9, 16, 52 };
	private static int[] resultOptions = { 41, 41, 41, 7 };
	private static int[] finalOptions = { 70, 71, 72, 68 };
	/**
	 * Created on the first switch to screen 1. drawAnimations reads it without a null check, so
	 * screen 1 must be entered through changeScreen before it renders.
	 */
	private SpriteBank spriteBank;

	public MenuScreen(GameScreen screen) {
		game = screen;
	}

	/**
	 * One input step for the current screen. Moves that switch screens also set the game's sub
	 * state to 1, which makes render draw a transition instead of the menu.
	 */
	public final void update() {
		switch (currentScreen) {
			case 0:
				GameScreen.showEffects = false;
				// Feeds the fade-in alpha computed in render.
				frameCount++;
				// When the intro sprite finishes animation 0, the main menu opens. If it finished
				// another animation, animation 0 is started first, so the menu opens only after
				// that plays through.
				if (GameScreen.sprites[1].isFinished()) {
					if (GameScreen.sprites[1].getAnimation() == 0) {
						changeScreen(1);
						GameScreen.showEffects = true;
					} else {
						GameScreen.sprites[1].setAnimation(0);
					}
				} else if (GameScreen.sprites[1].getAnimation() == 0
						&& GameScreen.sprites[1].getFrame() == 2) {
					GameUtil.playSound(4);
				}
				break;
			case 1:
				// On the row whose target is 45, this input opens the forum instead of switching
				// screens.
				if (InputState.isPressed(2113) && mainMenuItems[cursor] == 45) {
					System.out.println("ppp,,,,,,,,,,,,,,,,,,");
					LeaderboardScreen.openForum();
				} else {
					int[] items = mainMenuItems;
					if (GameScreen.showEffects) {
						if ((InputState.isPressed(260))) {
							// Moves back one of the nine rows with wrap-around. The modulus is
							// length - 1 because the last entry is the back target, so from row 0
							// this gives (0 + 10 - 2) % 9 = 8. Starting sprite 2 and clearing
							// showEffects blocks input until render sees that animation finish.
							cursor = (cursor + items.length - 2) % (items.length - 1);
							GameScreen.sprites[2].setAnimation(2);
							GameScreen.showEffects = false;
						} else if ((InputState.isPressed(16392))) {
							// Moves forward one row, wrapping from row 8 to row 0.
							cursor = (cursor + 1) % (items.length - 1);
							GameScreen.sprites[2].setAnimation(1);
							GameScreen.showEffects = false;
						} else if (InputState.isPressed(2113)) {
							pendingScreen = items[cursor];
							// While hard mode is locked, screen 7 is swapped for screen 14.
							if (7 == pendingScreen) {
								if (!GameScreen.isHardModeUnlocked()) {
									pendingScreen = 14;
								}
							}
							changeScreen(pendingScreen);
							game.setSubState((byte)1);

						} else if (InputState.isPressed(2)) {
							if (items[items.length - 1] != -1) {
								pendingScreen = items[items.length - 1];
								// changeScreen zeroes the cursor, so the old row is read first and
								// written back afterwards.
								int savedCur = savedCursor;
								changeScreen(pendingScreen);
								cursor = savedCur;
							}
						}
					}
				}
				if (spriteBank != null) {
					spriteBank.update();
				}
				GameScreen.setEffects(27, 0);
				break;
			case 3:
				GameScreen.setEffects(27, 38);
				if (GameScreen.showEffects) {
					if (InputState.isPressed(260)) {
						cursor = (cursor + 3 - 1) % 3;
						resetArrow();
					} else if ((InputState.isPressed(16392))) {
						cursor = (cursor + 1) % 3;
						resetArrow();
					} else if (InputState.isPressed(2113)) {
						// Slot picker with three fixed rows. The row becomes GameScreen.savedSlot,
						// then an empty slot leads to screen 39 and a filled one to screen 38.
						GameScreen.savedSlot = cursor;
						if (!GameScreen.hasSavedNameAt(cursor)) {
							cursor = 0;
							pendingScreen = 39;
							game.setSubState((byte)1);
							changeScreen(pendingScreen);
						} else {
							pendingScreen = 38;
							changeScreen(pendingScreen);
							game.setSubState((byte)1);
						}
					} else if (InputState.isPressed(2)) {
						pendingScreen = 14;
						changeScreen(pendingScreen);
						game.setSubState((byte)1);
					}
				}
				break;
			case 7:
				navigateMenu((int[]) startOptions);
				GameScreen.setEffects(27, 38);
				break;
			case 9:
				GameScreen.setEffects(27, 38);
				navigateMenu((int[]) (Account.isSignedIn() ? optionsMenu : shortOptions));
				break;
			case 10:
				navigateSlotMenu((int[]) quitOptions);
				GameScreen.setEffects(27, 38);
				break;
			case 11:
				GameScreen.setEffects(27, 38);
				navigateMenu((int[]) scrollOptions);
				break;
			case 12:
			case 28:
			case 29:
			case 30:
				GameScreen.scrollDialog();
				if (InputState.isPressed(2)) {
					// Screen 12 returns to the main menu and the other text screens return to
					// screen 11. The cursor is then taken from the row remembered for the screen
					// just entered.
					changeScreen(currentScreen == 12 ? 1 : 11);
					game.setSubState((byte)1);
					cursor = savedCursors[currentScreen];
				}
				GameScreen.setEffects(0, 38);
				break;
			case 13:
				navigateSlotMenu((int[]) tipOptions);
				GameScreen.setEffects(27, 38);
				break;
			case 14:
				GameScreen.setEffects(27, 38);
				// Refreshed every step; render reads it to pick the row labels.
				hasSave = GameScreen.hasSavedName();
				int[] list = null;
				if (Account.isSignedIn()) {
					list = (int[]) resumeOptions;
				} else {
					list = (int[]) resumeOptionsAlt;
				}
				if (!hasSave && Account.isPremium()) {
					// Writes into the shared static array itself, so the change persists for later
					// frames and visits.
					list[0] = -18;
				}
				if (hasSave) {
					list = newGameOptions;
					if (!Account.isSignedIn()) {
						if (Account.isPremium()) {
							list = rankOptions;
						} else {
							list = helpOptions;
						}
					}
				}
				// Rewrites the back entry of whichever table was chosen: 7 normally, 1 while hard
				// mode is locked.
				list[list.length - 1] = 7;
				if (!GameScreen.isHardModeUnlocked()) {
					list[list.length - 1] = 1;
				}
				navigateMenu((int[]) list);
				break;
			case 15:
				navigateMenu((int[]) resultOptions);
				GameScreen.setEffects(27, 38);
				break;
			case 16:
				GameScreen.setEffects(27, 38);
				navigateMenu((int[]) difficultyOptions);
				break;
			case 19:
				GameScreen.setEffects(27, 38);
				if (GameScreen.showEffects) {
					if (InputState.isPressed(260)) {
						// Same wrap-around as navigateMenu, over idTable with its last entry left
						// out.
						cursor = (cursor + idTable.length - 2) % (idTable.length - 1);
						resetArrow();
						return;
					}
					if (InputState.isPressed(16392)) {
						cursor = (cursor + 1) % (idTable.length - 1);
						resetArrow();
						return;
					}
					if (InputState.isPressed(2)) {
						pendingScreen = 9;
						int savedCur = savedCursor;
						changeScreen(pendingScreen);
						cursor = savedCur;
						game.setSubState((byte)1);
						// This assignment comes after the restore from savedCur, so the cursor
						// ends on the row remembered for screen 9.
						cursor = savedCursors[currentScreen];
						return;
					}
					if (InputState.isPressed(2113)) {
						int iid = idTable[cursor];
						// -105 toggles music, -106 toggles sound effects
						if (iid == -105) {
							GameScreen.musicOn = !GameScreen.musicOn;
							SoundManager.setMusicOn(GameScreen.musicOn);
							if (!GameScreen.musicOn) {
								SoundManager.stopAll();
							} else {
								GameUtil.playMusic(0, true);
							}
							return;
						}
						if (iid == -106) {
							GameScreen.sfxOn = !GameScreen.sfxOn;
							SoundManager.setSfxOn(GameScreen.sfxOn);
							return;
						}
						// Any other id in idTable cycles the volume instead.
						GameScreen.cycleVolume();
					}
				}
				break;
			case 20:
				GameScreen.setEffects(27, 38);
				navigateSlotMenu((int[]) resetOptions);
				break;
			case 33:
			case 34:
				// Effect 65 is used only on screen 33, and only when hasSavedSlot is true.
				int effect = 0;
				if (hasSavedSlot()) {
					if (currentScreen == 33) {
						effect = 65;
					}
				}
				GameScreen.setEffects(effect, 38);
				if (GameScreen.showEffects) {
					if (InputState.isPressed(2)) {
						changeScreen(16);
						game.setSubState((byte)1);
						resetArrow();
					} else if (hasSavedSlot() && currentScreen == 33
							&& InputState.isPressed(1)) {
						// Moves to the score submission screen. Screen 47 returns to 16 once
						// LeaderboardScreen.handleInput reports it is done.
						changeScreen(47);
						SoundManager.stopAll();
					}
				}
				break;
			case 36:
				GameScreen.setEffects(27, 38);
				// Unlike screen 3, this picker has no showEffects check. Confirming on an empty
				// slot does nothing. On a filled slot it stores the slot and runs -7, which loads
				// it at once.
				if ((InputState.isPressed(260))) {
					cursor = (cursor + 3 - 1) % 3;
					resetArrow();
					return;
				}
				if ((InputState.isPressed(16392))) {
					cursor = (cursor + 1) % 3;
					resetArrow();
					return;
				}
				if (InputState.isPressed(2113)) {
					if (GameScreen.hasSavedNameAt(cursor)) {
						GameScreen.savedSlot = cursor;
						handleAction(-7);
					}
				} else if (InputState.isPressed(2)) {
					pendingScreen = 14;
					changeScreen(pendingScreen);
					game.setSubState((byte)1);
				}
				break;
			case 38:
				GameScreen.setEffects(27, 38);
				// Both tables put -5 on row 1 and the same target on row 0 and as back. Row 0 and
				// back lead to 3 when signed in, or to 14 otherwise.
				int[] tempOptions = Account.isSignedIn() ? (int[]) confirmOptionsAlt : (int[]) confirmOptions;
				navigateSlotMenu((int[]) tempOptions);
				break;
			case 39:
				GameScreen.setEffects(27, 38);
				boolean endingUnlocked = GameScreen.isEndingUnlocked();
				int[] arr = null;
				// Every row runs -6, which turns the row into GameScreen.scaleIndex. Signed out
				// gives two rows with back to 14. Signed in gives three rows if the ending is
				// unlocked, otherwise two, with back to 3.
				if (!Account.isSignedIn()) {
					arr = (int[]) lockedOptions;
				} else if (endingUnlocked) {
					arr = (int[]) continueOptionsAlt;
				} else {
					arr = (int[]) continueOptions;
				}
				navigateMenu((int[]) arr);
				break;
			case 43:
				GameScreen.setEffects(0, 0);
				if (SoundManager.isPlaying()) {
					SoundManager.stopAll();
		        }
				// Both inputs are read before TouchInput is told which one happened; accept takes
				// priority over back.
				boolean touch1 = InputState.isPressed(2113);
				boolean touch2 = InputState.isPressed(2);
				if (touch1) {
		        	TouchInput.acceptTouch();
		        } else if (touch2) {
		        	TouchInput.cancelTouch();
		        }
				// requestExit is called on every frame this screen is shown, after any accept or
				// back input has been passed to TouchInput.
				game.requestExit();
				break;
			case 44:
				GameScreen.setEffects(63, 38);
				// updateLogic gets four inputs and returns true when the leaderboard is left. The
				// main menu then returns on its remembered row and sound resumes.
				if (GameScreen.showEffects && LeaderboardScreen.updateLogic(
						InputState.isPressed(1),
						InputState.isPressed(2),
						InputState.isPressed(260),
						InputState.isPressed(16392))) {
				    changeScreen(1);
					game.setSubState((byte)1);
					cursor = savedCursors[currentScreen];
					SoundManager.resume();
				}
				break;
			case 46:
		        break;
			case 47:
				GameScreen.setEffects(0, 0);
				// Gets the best score and two inputs; a true result means the screen is done.
				if (LeaderboardScreen.handleInput(GameScreen.getBestScore(), InputState.isPressed(1), InputState.isPressed(2))) {
					changeScreen(16);
					game.setSubState((byte)1);
					resetArrow();
					SoundManager.resume();
				}
				break;
		}
	}
	/**
	 * True only when signed in and at least one GameScreen.rankOccupied entry is set; an empty
	 * array gives false.
	 */
	private boolean hasSavedSlot() {
		if (Account.isSignedIn()) {
			for (int i = 0; i < GameScreen.rankOccupied.length; i++) {
				if (GameScreen.rankOccupied[i]) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sound resumes when leaving any screen except 43, which reset the sound on entry. Leaving 44
	 * also stamps LeaderboardScreen.requestTime with the current time.
	 */
	public final void onExit() {
		if (currentScreen != 43) {
			SoundManager.resume();
			if (currentScreen == 44) {
				LeaderboardScreen.requestTime = System.currentTimeMillis();
			}
		}
	}

	public final void loadImages() {
		// Sixteen slots are allocated, but only the five names are loaded, into indexes 0 to 4;
		// the other slots stay null.
		images = new Image[16];
		for (int i = 0; i < imageNames.length; i++) {
			images[i] = Image.create(ResourceLoader.load("/ui/" + imageNames[i] + ".png"));
		}
		loadFonts();
	}

	private void loadFonts() {
		fonts = new BitmapFont[3];
		for (int i = 0; i < fonts.length; i++) {
			// A font that fails to load leaves its entry null.
			try {
				fonts[i] = new BitmapFont(new StringBuffer().append("/ui/font").append(i).append(".bmf").toString());
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reloads the two images that reset drops, plus the game's title images.
	 */
	public final void reloadCoreImages() {
		images[0] = Image.create(ResourceLoader.load("/ui/" + imageNames[0] + ".png"));
		images[2] = Image.create(ResourceLoader.load("/ui/" + imageNames[2] + ".png"));
		game.loadTitleImages();
	}

	public final void render(Graphics2 aPaint) {
		switch (currentScreen) {
			case 0:
			{
				drawBackdrop(aPaint);
				aPaint.saveState();

				// Alpha starts at 20 and grows by 46 per update step. Step 1 gives 66 and step 5
				// gives 250; step 6 would give 296 and is clamped to 255.
				int alpha = 20 + frameCount * 46;
				if (alpha >= 255) {
					alpha = 255;
				}
				aPaint.setAlpha(alpha);
				GameScreen.sprites[1].draw(aPaint, 0, -12);
				GameScreen.sprites[1].update();
				aPaint.restoreState();

				aPaint.drawImage(images[2], centerX, screenHeight - 2, 33);
				break;
			}
			case 1:
			{
				drawBackdrop(aPaint);
				boolean flag = false;
				// While showEffects is off, sprite 2 plays the move animation started in update.
				// When it finishes, input is enabled again and sprite 1 is set to play animation 0
				// once.
				if (!GameScreen.showEffects) {
					GameScreen.sprites[2].draw(aPaint, 0, -12);
					GameScreen.sprites[2].update();
					flag = GameScreen.sprites[2].isFinished();
					if (GameScreen.sprites[2].getFrame() == 2) {
						GameUtil.playSound(4);
					}
					if (flag) {
						GameScreen.showEffects = true;
						GameScreen.sprites[1].setAnimation(0);
						GameScreen.sprites[1].setLooping(false);
					}
				} else {
					flag = false;
					GameScreen.sprites[1].draw(aPaint, 0, -12);
					GameScreen.sprites[1].update();
					flag = GameScreen.sprites[1].isFinished();
					if (flag) {
						GameScreen.showEffects = true;
					}
				}
				if (GameScreen.showEffects) {
					// the menu image holds nine stacked item rows
					if (itemHeight == 0) {
						itemHeight = images[0].getHeight() / 9;
						itemWidth = images[0].getWidth();
					}
					// Copies the image row matching the cursor; for example, row 3 starts at 3 *
					// itemHeight.
					aPaint.drawRegion(images[0], 0, itemHeight * cursor, itemWidth, itemHeight, 0, sideOffset, 228, 17);
				}
				drawAnimations(aPaint);
				if (GameScreen.showEffects) {
					GameScreen.sprites[4].draw(aPaint, LevelLayout.sideOffset, 208);
					GameScreen.sprites[4].update();
					GameScreen.sprites[5].draw(aPaint, LevelLayout.sideOffset, 262);
					GameScreen.sprites[5].update();
				}
				aPaint.drawImage(images[2], centerX, screenHeight - 2, 33);
				break;
			}
			case 3:
			case 36:
				drawBackground(aPaint);
				// Sub state 1 is the transition drawn after a switch; the slot list appears only
				// once it changes.
				if (game.subState == 1) {
					game.drawTransition(aPaint);
				} else {
					GameScreen.sprites[17].draw(aPaint);
					drawTitle(aPaint, 69);
					aPaint.setFont(0);
					for (int i = 0; i < 3; i++) {
						// The selected row uses font 1, raised 4 pixels and shifted 1 pixel right;
						// the other rows use font 2.
						fonts[(i == cursor ? 1 : 2)].drawText(aPaint,
								GameScreen.texts[73 + i],
								LevelLayout.sideOffset + (i == cursor ? 1 : 0),
								124 + i * 25 + 1 + (i == cursor ? -4 : 0),
								0x11);
					}
					// Arrow y is 124 + cursor * 25 + 22, so row 1 gives 171.
					int tempY = 124 + cursor * 25 + 28 - 6;
					GameScreen.sprites[8].draw(aPaint, LevelLayout.sideOffset + 1, tempY);
					GameScreen.sprites[8].update();
					aPaint.setColor(0);
					// A non-null record gives index 0 and index 7, plus the text at 56 plus index
					// 5, on the first line, and index 8 on the second line.
					if (GameScreen.savedNames[cursor] != null) {
						int currentLevel = GameScreen.savedNames[cursor][0];
						aPaint.drawString("第" + currentLevel + "关 剩余生命 X"
								+ GameScreen.savedNames[cursor][7] + "    "
								+ GameScreen.texts[56 + GameScreen.savedNames[cursor][5]],
								1, 216, 0x24);
						aPaint.drawString("得分 " + GameScreen.savedNames[cursor][8], 1, 241,
								0x24);
					} else {
						aPaint.drawString(" 空 ", LevelLayout.sideOffset, 241, 0x21);
					}
				}
				break;
			case 7:
				drawBackground(aPaint);
				drawItems(aPaint, (int[]) levelOptions, cursor);
				break;
			case 9:
				drawBackground(aPaint);
				// Uses the same signed-in test as update, so the labels line up with the rows of
				// optionsMenu or shortOptions.
				drawItems(aPaint, (Account.isSignedIn() ? listOptionsFull : listOptions), cursor);
				break;
			case 10:
				drawBackground(aPaint);
				drawOptionList(aPaint, (int[]) quitDialog, cursor);
				break;
			case 11:
				drawBackground(aPaint);
				drawItems(aPaint, (int[]) trapIds, cursor);
				break;
			case 12:
			case 28:
			case 29:
			case 30:
				drawBackground(aPaint);
				if (game.subState == 1) {
					game.drawTransition(aPaint);
					break;
				}
				GameScreen.sprites[17].draw(aPaint);
				GameScreen.drawNameList(aPaint);
				drawFrame(aPaint);
				// slot was set by changeScreen when this text screen was entered.
				drawTitle(aPaint, slot);
				break;
			case 13:
				drawBackground(aPaint);
				drawOptionList(aPaint, (int[]) bonusOptions, cursor);
				break;
			case 14:
				drawBackground(aPaint);
				// The labels follow hasSave as refreshed in update.
				int[] items = hasSave ?
								(Account.isSignedIn() ? (int[]) settingsOptions : (int[]) settingsOptions) : (int[]) loadOptionsAlt;
				drawItems(aPaint, items, cursor);
				break;
			case 15:
				drawBackground(aPaint);
				drawItems(aPaint, (int[]) finalOptions, cursor);
				break;
			case 16:
				drawBackground(aPaint);
				drawItems(aPaint, (int[]) soundOptions, cursor);
				break;
			case 19:
				drawBackground(aPaint);
				drawSelectable(aPaint, (int[]) platformIds, cursor);
				break;
			case 20:
				drawBackground(aPaint);
				drawOptionList(aPaint, (int[]) rewardOptions, cursor);
				break;
			case 33:
			case 34:
				drawBackground(aPaint);
				drawRankTable(aPaint);
				break;
			case 38:
				drawBackground(aPaint);
				drawOptionList(aPaint, (int[]) stageOptions, cursor);
				break;
			case 39:
				drawBackground(aPaint);
				drawItems(aPaint, GameScreen.isEndingUnlocked() ? (int[]) slotOptionsAlt : (int[]) slotOptionsPlain, cursor);
				break;
			case 44:
				drawBackground(aPaint);
				if (game.subState == 1) {
					game.drawTransition(aPaint);
				} else {
					GameScreen.sprites[17].draw(aPaint);
					LeaderboardScreen.drawRankings(aPaint, images[3]);
					drawTitle(aPaint, 64);
				}
				break;
			case 45:
			case 46:
				break;
			case 47:
				drawBackground(aPaint);
				drawRankTable(aPaint);
				LeaderboardScreen.drawScreen(aPaint);
				break;
		}
		return;
	}

	private void drawAnimations(Graphics2 aPaint) {
		// Bank entries 5 to 9 come from a strip in pictures[1] with 16-pixel frames in a 16x16
		// clip, so frame 3 shifts the strip 48 pixels left. Entries 0 to 4 use 34-pixel frames of
		// pictures[0] in a 34x32 clip.
		spriteBank.drawCount = 0;
		for (int i = 5; i < 10; i++) {
			if (spriteBank.active[i]) {
				aPaint.setClip(spriteBank.xs[i] - 8, spriteBank.ys[i], 16, 16);
				aPaint.drawImage(game.pictures[1],
						spriteBank.xs[i] - (spriteBank.frames[i] << 4) - 8, spriteBank.ys[i], 20);
			}
		}
		for (int i = 0; i < 5; i++) {
			if (spriteBank.active[i]) {
				aPaint.setClip(spriteBank.xs[i] - 17, spriteBank.ys[i], 34, 32);
				aPaint.drawImage(game.pictures[0],
						spriteBank.xs[i] - spriteBank.frames[i] * 34 - 17, spriteBank.ys[i], 20);
			}
		}
		spriteBank.drawCount++;
		// Restores the full 240x320 clip so later drawing is not cut off.
		aPaint.setClip(0, 0, 240, 320);
	}

	public final void drawFrame(Graphics2 aPaint) {
		if (GameScreen.canScrollDown) {
			// Scroll arrows are 11x6 pieces of images[3]: the lower half is drawn at the bottom
			// when scrolling down is possible, the upper half at the top when scrolling up is.
			aPaint.drawRegion(images[3], 0, 6, 11, 6, 0, sideOffset, 251, 33);
		}
		if (GameScreen.canScrollUp) {
			aPaint.drawRegion(images[3], 0, 0, 11, 6, 0, sideOffset, 113, 17);
		}
		return;
	}

	// Draws the text twice, one pixel apart, for a bold look; the y argument is not used.
	private static void drawBold(Graphics2 aPaint, String text, int x, int y, int anchor) {
		aPaint.drawString(text, x, 143, anchor);
		aPaint.drawString(text, x + 1, 143, anchor);
	}

	private void drawRankTable(Graphics2 aPaint) {
		if (game.subState == 1) {
			game.drawTransition(aPaint);
			return;
		}
		GameScreen.sprites[17].draw(aPaint);
		drawTitle(aPaint, 11);
		// Screen 33 adds a third column and shifts the others: rank moves from x 40 to 25, name
		// moves 32 left of center, and score moves from 217 to 227.
		int rankX = 40;
		int nameX = sideOffset;
		int scoreX = 217;
		int difficultyX = 0;
		boolean withDifficulty = currentScreen == 33;
		if (withDifficulty) {
			rankX = 25;
			nameX -= 32;
			difficultyX = sideOffset + 28;
			scoreX = 227;
		}
		aPaint.setFont(0);
		aPaint.setColor(0);
		drawBold(aPaint, columnLabels[0], rankX, 143, 33);
		drawBold(aPaint, columnLabels[1], scoreX + 1, 143, 40);
		if (withDifficulty) {
			drawBold(aPaint, columnLabels[2], difficultyX + 1, 143, 33);
		}
		drawBold(aPaint, columnLabels[withDifficulty ? 3 : 4], nameX + 1, 143, 33);
		for (int i = 0; i < 4; i++) {
			aPaint.drawString("" + (i + 1), rankX, 168 + i * 25, 33);
			// Scores come from row 0 of rankScores on screen 33 and row 1 on screen 34; the four
			// rows are 25 pixels apart, starting at y 168.
			aPaint.drawString("" + GameScreen.rankScores[withDifficulty ? 0 : 1][i], scoreX, 168 + i * 25, 40);
			String name = GameScreen.texts[70 + GameScreen.rankFlags[i]];
			// On screen 33 the name is built from three character codes in rankStats. Otherwise it
			// is text 70 plus rankFlags.
			if (withDifficulty) {
				name = "" + (char) GameScreen.rankStats[i][0] + (char) GameScreen.rankStats[i][1]
						+ (char) GameScreen.rankStats[i][2];
			}
			aPaint.drawString(name, nameX, 168 + i * 25, 33);
			if (withDifficulty) {
				aPaint.drawString(GameScreen.texts[56 + GameScreen.rankLevels[i]], difficultyX, 168 + i * 25, 33);
			}
		}
	}

	public final void resetArrow() {
		// Restarts the selection arrow animation after each move.
		GameScreen.sprites[8].setFrame(0);
	}
	private void navigateMenu(int[] items) {
		// Shared handler for plain menus; it does nothing while showEffects is off.
		if (!GameScreen.showEffects) {
			return;
		}
		if (InputState.isPressed(260)) {
			cursor = (cursor + items.length - 2) % (items.length - 1);
			resetArrow();
		} else if (InputState.isPressed(16392)) {
			cursor = (cursor + 1) % (items.length - 1);
			resetArrow();
		} else if (InputState.isPressed(2113)) {
			pendingScreen = items[cursor];
			// For premium accounts, target 39 first stops sound, clears the saved names and asks
			// Account.confirm. Declining returns with sound still stopped and the screen
			// unchanged.
			if (39 == pendingScreen) {
				if (Account.isPremium()) {
					SoundManager.stopAll();
					GameScreen.resetSavedNames();
					boolean con = Account.confirm(0);
					if (!con) {
						return;
					}
					SoundManager.resume();
				}
			}
			changeScreen(pendingScreen);
			game.setSubState((byte)1);
			resetArrow();
		} else if (InputState.isPressed(2)) {
			if (items[items.length - 1] != -1) {
				pendingScreen = items[items.length - 1];
				changeScreen(pendingScreen);
				// Restores the row remembered for the screen just entered.
				cursor = savedCursors[currentScreen];
				game.setSubState((byte)1);
				resetArrow();
			}
		}
	}

	/**
	 * Like navigateMenu, but used for confirmation lists and with no premium check on 39.
	 */
	private void navigateSlotMenu(int[] items) {
		if (!GameScreen.showEffects) {
			return;
		}
		if (InputState.isPressed(260)) {
			cursor = (cursor + items.length - 2) % (items.length - 1);
			resetArrow();
		} else if (InputState.isPressed(16392)) {
			cursor = (cursor + 1) % (items.length - 1);
			resetArrow();
		} else if (InputState.isPressed(2113)) {
			int target = pendingScreen = items[cursor];
			changeScreen(pendingScreen);
			game.setSubState((byte)1);
			// After a switch to a screen the cursor is 0, so this restores the entered screen's
			// remembered row.
			if (cursor == 0) {
				cursor = savedCursors[currentScreen];
				// Signed out, choosing -5 also clears the remembered row of screen 14.
				if (!Account.isSignedIn() && target == -5) {
					savedCursors[14] = 0;
				}
			}
		} else if (InputState.isPressed(2)) {
			if (items[items.length - 1] != -1) {
				pendingScreen = items[items.length - 1];
				changeScreen(pendingScreen);
				game.setSubState((byte)1);
				cursor = savedCursors[currentScreen];
			}
		}
	}
	public final void drawBackground(Graphics2 aPaint) {
		// Fills the screen white, then tiles images[1] with one extra column and row. A 240-wide
		// screen with a 32-wide tile gives 240 / 32 + 1 = 8 columns.
		GameUtil.fillScreen(aPaint, 0xffffff);
		int w = images[1].getWidth();
		int h = images[1].getHeight();
		int xn = screenWidth / w + 1;
		int yn = screenHeight / h + 1;
		for (int x = 0; x < xn; x++) {
			for (int y = 0; y < yn; y++) {
				aPaint.drawImage(images[1], x * w, y * h, 0);
			}
		}
	}

	// items: options..., title id, message id (a "|" in the message splits it into two lines)
	public final void drawOptionList(Graphics2 aPaint, int[] items, int cur) {
		if (game.subState == 1) {
			game.drawTransition(aPaint);
			return;
		}
		GameScreen.sprites[17].draw(aPaint);
		// The second-to-last entry is the title id.
		drawTitle(aPaint, items[items.length - 2]);
		int top = 124;
		aPaint.setFont(0);
		aPaint.setColor(0);
		String message = GameScreen.texts[items[items.length - 1]];
		// With a split, top moves from 124 to 149 for the second line, and 50 more puts row 0 at
		// 199. Without a split, row 0 sits at 174. The arrow goes at top + cur * 25 + 22.
		if (message.indexOf("|") >= 0) {
			int separator = message.indexOf("|");
			GameScreen.drawTextString(aPaint, message.substring(0, separator), sideOffset, 124, 17);
			top += 25;
			GameScreen.drawTextString(aPaint, message.substring(separator + 1), sideOffset, 149, 17);
		} else {
			GameScreen.drawTextIndex(aPaint, items[items.length - 1], sideOffset, 124, 17);
		}
		top += 50;
		int tempY = top + cur * 25 + 22;
		for (int i = 0; i < items.length - 2; i++) {
			fonts[(i == cur ? 1 : 2)].drawText(aPaint, GameScreen.texts[items[i]], sideOffset,
					top + i * 25 + 1 + (i == cur ? -4 : 0), 17);
		}
		GameScreen.sprites[8].draw(aPaint, LevelLayout.sideOffset + 1, tempY);
		GameScreen.sprites[8].update();
	}

	private void drawBackdrop(Graphics2 aPaint) {
		game.drawBackground(aPaint);
	}

	public final void drawItems(Graphics2 aPaint, int[] items, int cur) {
		drawItemsFrom(aPaint, items, cur, 0);
	}

	// items: options..., title id; shows at most five options starting at first
	public final void drawItemsFrom(Graphics2 aPaint, int[] items, int cur, int first) {
		if (game.subState == 1) {
			game.drawTransition(aPaint);
			return;
		}
		GameScreen.sprites[17].draw(aPaint);
		int spacing = 25;
		int top;
		// Row 0 starts at 149 for three to five entries, 174 for two, and 124 otherwise. A
		// three-entry table holds two rows spaced 50 apart instead of 25, so they sit at 149 and
		// 199.
		if (items.length != 6) {
			if (items.length == 5) {
				top = 149;
			} else if (items.length == 4) {
				top = 149;
			} else if (items.length == 3) {
				top = 149;
			} else if (items.length == 2) {
				top = 174;
			} else {
				top = 124;
			}
		} else {
			top = 124;
		}
		if (items.length == 3) {
			spacing = 50;
		}
		// Arrow y is measured from the first shown row; cur 1 in a three-entry table gives 149 +
		// 50 + 22 = 221.
		int tempY = top + (cur - first) * spacing + 25 - 3;
		// At most five rows from first are drawn, and the last entry is the title, never a row.
		for (int i = first; i < items.length - 1 && i - first < 5; i++) {
			if (i == cur) {
				fonts[1].drawText(aPaint, GameScreen.texts[items[i]], sideOffset + 1,
						top + (i - first) * spacing + 1 - 4, 17);
			} else {
				fonts[2].drawText(aPaint, GameScreen.texts[items[i]], sideOffset,
						top + (i - first) * spacing + 1, 17);
			}
		}
		GameScreen.sprites[8].draw(aPaint, LevelLayout.sideOffset + 1, tempY);
		GameScreen.sprites[8].update();
		drawTitle(aPaint, items[items.length - 1]);
	}

	public final void drawTitle(Graphics2 aPaint, int textId) {
		// Negative ids draw nothing. Id 15 is drawn with drawTextIndex in color 255 instead of
		// font 0.
		if (textId >= 0) {
			String title = GameScreen.texts[textId];
			GameScreen.sprites[7].draw(aPaint);
			GameScreen.sprites[7].update();
			if (textId == 15) {
				aPaint.setColor(255);
				GameScreen.drawTextIndex(aPaint, textId, sideOffset, 82, 17);
				return;
			}
			fonts[0].drawText(aPaint, title, sideOffset, 82, 17);
		}
	}

	public final void drawSelectable(Graphics2 aPaint, int[] items, int cur) {
		if (game.subState == 1) {
			game.drawTransition(aPaint);
			return;
		}
		GameScreen.sprites[17].draw(aPaint);
		drawTitle(aPaint, items[items.length - 1]);
		// Each row has its label at x 71 and its value at x 151. Item 28 shows the music state, 29
		// the effects state, and any other the volume text at 34 + volumeIndex.
		int tempY = 149 + cur * 25 + 28 - 6;
		for (int i = 0; i < items.length - 1; i++) {
			fonts[(i == cur ? 1 : 2)].drawText(aPaint,
					GameScreen.texts[items[i]],
					71 + (i == cur ? -4 : 1), 149 + i * 25 + 1 + (i == cur ? -4 : 0), 20);
			String txt = "";
			if (items[i] == 28) {
				txt = GameScreen.musicOn ? GameScreen.texts[32] : GameScreen.texts[33];
			} else if (items[i] == 29) {
				txt = GameScreen.sfxOn ? GameScreen.texts[32] : GameScreen.texts[33];
			} else {
				txt = GameScreen.texts[34 + GameScreen.volumeIndex];
			}
			fonts[(i == cur ? 1 : 2)].drawText(
					aPaint,
					txt,
					151, 149 + i * 25 + 1 + (i == cur ? -4 : 0), 17);
		}
		GameScreen.sprites[8].draw(aPaint, LevelLayout.sideOffset + 1, tempY);
		GameScreen.sprites[8].update();
	}
	/**
	 * Runs the negative-id actions that changeScreen forwards here.
	 */
	private void handleAction(int action) {
		// -18 asks for confirmation with sound stopped. Declining resumes sound; accepting opens
		// the slot picker on screen 3.
		if (action == -18) {
			SoundManager.stopAll();
			boolean con = Account.confirm(0);
			if (!con) {
				SoundManager.resume();
				return;
			}
			changeScreen(3);
			return;
		}
		switch (action) {
			case -7:
				GameScreen.playerStats = null;
				// -7 copies the chosen slot's saved record into a new playerStats array of the
				// same length.
				GameScreen.playerStats = new int[GameScreen.savedNames[GameScreen.savedSlot].length];
				System.arraycopy(GameScreen.savedNames[GameScreen.savedSlot], 0,
						GameScreen.playerStats, 0, GameScreen.playerStats.length);
				{
					int level = GameScreen.savedNames[GameScreen.savedSlot][0];
					int lvlId = GameStateMachine.iconFrames[level];
					// When signed out, premium accounts and stage id 4 need confirmation. A
					// non-premium decline on id 4 also clears the saved name.
					if (!Account.isSignedIn()) {
						if (Account.isPremium() || lvlId == 4) {
							SoundManager.stopAll();
							boolean con = Account.confirm(0);
							if (!con) {
								if (!Account.isPremium() && lvlId == 4) {
									GameScreen.clearSavedName();
								}
								SoundManager.resume();
								return;
							}
						}
					}
				}
				// The saved level in index 0 picks the stage, and index 5 restores scaleIndex
				// before reset starts the game.
				cursor = GameScreen.playerStats[0];
				GameScreen.scaleIndex = GameScreen.playerStats[5];
				GameState.setStageId(GameStateMachine.iconFrames[cursor]);
				reset();
				break;
			case -6:
				// -6 starts a new game with the row as scaleIndex. playerStats gets 31 zeroed
				// ints, with index 7 set to 2 when signed out or to maxLevels otherwise, and index
				// 5 set to the scale index.
				GameScreen.scaleIndex = cursor;
				GameScreen.playerStats = null;
				GameScreen.playerStats = new int[31];
				if (!Account.isSignedIn()) {
					GameScreen.playerStats[7] = 2;
				} else {
					GameScreen.playerStats[7] = maxLevels[GameScreen.scaleIndex];
				}
				GameScreen.playerStats[5] = GameScreen.scaleIndex;
				GameState.setStageId(GameStateMachine.iconFrames[0]);
				reset();
				break;
			case -5:
				// -5 clears the save and reopens screen 39 at row 0.
				GameScreen.clearSavedName();
				cursor = 0;
				GameState.setStageId(GameStateMachine.iconFrames[0]);
				pendingScreen = 39;
				changeScreen(pendingScreen);
				break;
			case -4:
				// -4 deletes both stores, resets rankings, saved names and saveData 2 to 4, saves,
				// then returns to the main menu.
				ResourceLoader.deleteStore("y23b");
				GameScreen.resetRankings();
				ResourceLoader.deleteStore("x22a");
				GameScreen.resetSavedNames();
				GameScreen.saveData[2] = 0;
				GameScreen.saveData[3] = 0;
				GameScreen.saveData[4] = 0;
				GameScreen.saveProgress();
				pendingScreen = 1;
				changeScreen(pendingScreen);
				return;
			case -3:
				// -3 and -1 both request an exit, after resetting touch input or sound
				// respectively.
				TouchInput.reset();
				game.requestExit();
				break;
			case -1:
				SoundManager.reset();
				game.requestExit();
				break;
		}
	}
	private void reset() {
		// Drops images 0 and 2 and the title image, stops sound, then hands control to game state
		// 3 with the scene at -4; reloadCoreImages brings the images back.
		images[0] = null;
		images[2] = null;
		game.titleImage = null;
		SoundManager.stopAll();
		game.setState(3);
		game.scene.changeState(-4);
		GameScreen.debugMode = false;
	}
	public final void changeScreen(int targetScreen) {
		if (targetScreen < 0) {
			handleAction(targetScreen);
		} else {
			// The outgoing screen's row is stored before currentScreen changes, and the byte cast
			// keeps rows up to 127.
			savedCursors[currentScreen] = (byte)cursor;
			currentScreen = targetScreen;
			savedCursor = cursor;
			switch (currentScreen) {
				case 1:
					// The intro sprite is placed on the last frame, counted in animation 0 of
					// group 1.
					int frame = GameScreen.sprites[1].getSheet().getFrameCount(1, 0);
					GameScreen.sprites[1].setFrame(frame - 1);
					if (spriteBank == null) {
						spriteBank = new SpriteBank();
					}
					break;
				case 12:
					// Each text screen loads its text, records where back returns to, and sets its
					// title id.
					game.loadText(55, false);
					pendingScreen = 1;
					slot = 26;
					break;
				case 28:
					game.loadText(21, true);
					pendingScreen = 11;
					slot = 17;
					break;
				case 29:
					game.loadText(22, true);
					pendingScreen = 11;
					slot = 17;
					break;
				case 30:
					game.loadText(23, true);
					pendingScreen = 11;
					slot = 17;
					break;
				case 43:
					SoundManager.reset();
		            break;
				case 41:
					SoundManager.stopAll();
					GameScreen.debugMode = true;
					// The current row is stored as level before the cursor is zeroed below.
					GameScreen.level = cursor;
					GameScreen.fastMode = false;
					game.setState(8);
		            break;
			}
			// Every switch to a screen leaves the cursor at 0, so callers restore a row only after
			// this returns.
			cursor = 0;
		}
	}
}
