/*
 * Runs the game's screen flow as a numbered state machine: updateTick advances the logic for the
 * current state each tick, render draws it, and either one can call changeState to move on.
 * changeState saves the cursor of the state being left and runs setup for the new state. Negative
 * values passed to it are commands, which handleSignal carries out (resume, quit to menu, exit,
 * start game). The shop list (state 6) leads to a yes/no confirmation (28) or a timed notice (31),
 * and both share the static gamePhase/teamNameIndex/panelIndex panel animation with the stats
 * panel. Some transitions happen only inside render (fade completion in 17 and 19, the retry in
 * 35), so update and render must both run every frame.
 */
package game;

import unnamed.Account;
import unnamed.Graphics2;
import unnamed.InputState;
import unnamed.LeaderboardScreen;
import unnamed.RandomUtil;
import unnamed.SoundManager;

public final class GameStateMachine implements LevelLayout, Palette {
 /**
  * Game screen used for text and image loading, sub-state transitions, the loading bar and exit
  * requests; shared data is read through GameScreen's static fields instead.
  */
 GameScreen canvas;
 // target state picked from the last menu
 private int pendingState;
 /**
  * Current state number, from 0 to 35 in the switches; it also indexes savedCursors, so it must
  * stay below 50.
  */
 private int state;
 public static final byte[] iconFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
 public static final byte[] costSpeedTable = {4, 6, 8};
 /**
  * Selected row of the active menu or dialog; changeState resets it to 0, so callers that want a
  * remembered row assign it after the call.
  */
 private int cursor = 0;
 private MenuScreen aMenuCanvas;
 /**
  * titleId is drawn as the title of text states 13–15; isLoopMode marks a finished purchase in
  * state 28 whose success message is timing out; listScrollOffset is the first visible row of the
  * shop list.
  */
 private int titleId = 0; private boolean isLoopMode = false; private int listScrollOffset = 0;
 // cursor position remembered per state
 private byte[] savedCursors = new byte[50];
 /**
  * State that command -1 returns to; set by openMenu and by the pause key in states 1 and 22, and
  * read by canEscape.
  */
 private int lastState;
    /**
     * Trigger rectangles indexed by stage id, read in state 29 as x, y, width, height; four-value
     * entries exist for stages 1, 2, 4, 6 and 7, the stages from which state 29 is entered.
     */
    private short[][] difficultyMessages = {{0}, {54, 328, 80, 26}, {78, 2150, 20, 20}, {0}, {40, 137, 70, 16}, new short[0], {160, 80, 40, 40}, {80, 264, 48, 20}};
    /**
     * Dialog id shown when the player reaches the stage's trigger rectangle in state 29, indexed
     * by stage id.
     */
    private short[] battleResults = {0, 16, 1, 0, 26, 0, 2, 22, 0, 0, 0, 0};
 /**
  * True while the state-29 trigger dialog is playing; cleared when that dialog ends and when state
  * 29 is entered from loading.
  */
 private boolean isBattleRunning;
 /**
  * Item id of the last selected shop row, not a level; it drives the confirmation text, the price
  * and the effect applied in state 28.
  */
 private byte currentStage;
 /**
  * Shop row index restored when leaving states 28 and 31 back to the list.
  */
 private int prevStage = 0;
 // frame counter of the current state
 private int stateAllRounds = 0;
    /**
     * Text indices and statsBuffer indices for the stats panel rows: two rows when gameMode is 1,
     * otherwise four rows drawn from the first four indices.
     */
    private static short[] challengeStatLabels = {46, 49};
  private static byte[] challengeStatIndices = {0, 3};
    private static short[] mainStatLabels = {46, 47, 48, 49};
  private static byte[] mainStatIndices = {0, 2, 1, 3, 4};
  /**
   * Panel animation phase: 0 opening, 1 fully open and waiting, 2 closing, 3 closed; see
   * advancePanelFrame.
   */
  public static byte gamePhase;
 /**
  * Animation step from 0 to 3 that selects one of four rectangles within the current
  * cursorPositions row.
  */
 private static int teamNameIndex = 0;
 /**
  * Row of cursorPositions to draw: resetPhase sets 0 for the stats panel, and the shop sets 1
  * before its dialogs.
  */
 private static byte panelIndex = 0;
    /**
     * Each of the first three rows holds four x, y, width, height rectangles, one per animation
     * step; for example, row 0 at step 3 gives x 32, y 72, width 176, height 176.
     */
    private static short[][] cursorPositions = {{110, 150, 20, 20, 90, 130, 60, 60, 60, 100, 120, 120, 32, 72, 176, 176}, {110, 150, 20, 20, 94, 112, 52, 52, 74, 92, 92, 92, 46, 64, 144, 144}, {110, 138, 20, 20, 80, 108, 80, 80, 35, 63, 170, 170, 5, 38, 230, 220}, {10, 10, 50, 50, 90, 90, 115, 115}};
 /**
  * Indexed by item id. drawItemList rewrites it while drawing the list, and the shop input code
  * then reads it, so it reflects the last drawn frame.
  */
 private boolean[] itemOwned = new boolean[20];
 /**
  * Item ids listed in the shop, chosen in changeState(6) from the two arrays below according to
  * GameState.gameMode.
  */
 private byte[] activeMenu;
  private final byte[] mainMenuItems = {10, 12, 4, 3, 5, 9, 8, 0, 1, 2, 11};
  private final byte[] challengeMenuItems = {10, 12, 4, 3, 9, 11};
 private String[] teamNames;
 /**
  * Upgrade price indexed by the level being bought: level 1 costs 40, level 2 costs 70, level 3
  * costs 100. Index 0 is never read because the next level is at least 1.
  */
 private short[] itemCosts;
 private String insufficientCostMsg;
 private String begMsg;
 private int teamNameAXOffset;
  /**
   * itemDescriptions and teamNames are indexed by item id 0–12; upgradeDescriptions by
   * [item][current level]; itemBaseValues is the price of non-upgrade items, e.g. item 3 costs 30.
   */
  private final String[] itemDescriptions;
  private final String[][] upgradeDescriptions;
  private final int[] itemBaseValues;
 public final int getState() {
  return this.state;
 }
 /**
  * Starts in state 0 with cursor 0; no per-state setup runs until the first changeState.
  */
 public GameStateMachine(GameScreen gameScreen, MenuScreen menuScreen) {
  this.teamNames = new String[] {"\u5347\u81f3\u7b49\u7ea7", "\u5347\u81f3\u7b49\u7ea7", "\u5347\u81f3\u7b49\u7ea7",
    "\u7eed\u547d\u672f", "\u751f\u547d\u6e90\u6cc9", "\u566c\u9b42\u8005", "\u5c4f\u5e55\u8f93\u51fa",
    "\u4e3b\u89d2\u52a8\u4f5c", "\u9b3c\u5f71\u72c2\u5200", "\u9b45\u5f71\u9041", "\u62a2\u8d2d\u91d1\u5e01!!",
    "\u6311\u6218\u767e\u4eba\u65a9", "\u5151\u6362\u91d1\u5e01!!"};
  this.itemCosts = new short[] {0, 40, 70, 100};
  this.insufficientCostMsg = "\u9601\u4e0b\u7684\u91d1\u5e01|\u8fd8\u4e0d\u591f\u5151\u6362|\u8fd9\u4e2a\u6280\u80fd\u3002";
  this.begMsg = "\u9601\u4e0b\u60f3\u53d8\u5f97\u66f4\u52a0\u795e\u52c7\u5417\uff1f\u5feb\u6765\u62a2\u8d2d\u5f97\u5206\u5427\uff01\u4f7f\u7528\u5404\u79cd\u795e\u5947\u7684\u5fcd\u672f\uff0c\u5e2e\u52a9\u7130\u9999\u52c7\u5f80\u76f4\u524d\u6d88\u706d\u90aa\u6076\u3001\u8fbe\u6210\u5fc3\u613f\u5427\uff01||2\u5143\u5373\u53ef\u5151\u636230000\u5f97\u5206\u3002\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6b21\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u662f\u5426\u5151\u6362\uff1f";
  this.teamNameAXOffset = 0;
  this.itemDescriptions = new String[] {"\u7acb\u5373\u4f7f", "\u7acb\u5373\u4f7f", "\u7acb\u5373\u4f7f",
    "\u7acb\u5373\u83b7\u5f97\u4e00\u4e2a\u989d\u5916\u7684\u751f\u547d!",
    "\u4f53\u529b\u7acb\u5373\u6062\u590d\u81f3\u5168\u6ee1!",
    "\u654c\u4eba\u6389\u843d\u7684\u7075\u9b42\u73e0\u6570\u91cf\u7ffb\u500d\uff01(\u6c38\u4e45\u6709\u6548)",
    "\u5c4f\u5e55", "\u4e3b\u89d2",
    "\u7acb\u5373\u83b7\u5f97\u4e00\u51fb\u5fc5\u6740\u7684\u80fd\u529b!(\u53ea\u9650\u672c\u5173\u5185\u6709\u6548)",
    "\u7acb\u5373\u83b7\u5f97\u65e0\u654c\u72b6\u6001(\u53ea\u9650\u672c\u5173\u5185\u6709\u6548)",
    "\u53d1\u9001\u4e00\u6761\u77ed\u4fe1(2\u5143)\u7acb\u5373\u83b7\u5f97100\u4e2a\u91d1\u5e01",
    "\u7acb\u5373\u5f00\u542f\u3010\u6311\u6218\u6a21\u5f0f\u3011\uff01\uff08\u56f0\u96be\u96be\u5ea6\u8fc7\u5173\u540e\u53ef\u81ea\u52a8\u5f00\u542f\uff09",
    "\u83b7\u5f9720\u4e2a\u91d1\u5e01\uff01\uff08\u9700"};
  this.upgradeDescriptions = new String[][] {{"\u53d1\u5c04 \u706b\u7130\u5f39 \u7684\u80fd\u529b",
    "\u53d1\u5c04 \u70c8\u7130\u5f39 \u7684\u80fd\u529b", "\u53d1\u5c04 \u7206\u708e\u5f39 \u7684\u80fd\u529b"},
    {"\u5236\u9020 \u5bd2\u51b0\u76fe \u7684\u80fd\u529b", "\u5236\u9020 \u5bd2\u51b0\u5899 \u7684\u80fd\u529b",
    "\u5236\u9020 \u5bd2\u51b0\u9525 \u7684\u80fd\u529b"},
    {" \u6bd2\u70df\u8150\u8680 \u7684\u9644\u52a0\u4f24\u5bb3\u80fd\u529b",
    " \u6bd2\u96fe\u8150\u8680 \u7684\u9644\u52a0\u4f24\u5bb3\u80fd\u529b",
    " \u5373\u6b7b\u9ab7\u9ac5 \u7684\u9644\u52a0\u4f24\u5bb3\u80fd\u529b"}};
  this.itemBaseValues = new int[] {0, 0, 0, 30, 20, 100, 0, 0, 80, 50, -100, 120, 0};
  this.canvas = gameScreen;
  this.state = 0;
  this.cursor = 0;
  this.aMenuCanvas = menuScreen;
 }
 /**
  * Moves to newState and runs one-time setup for it, or routes a negative value to handleSignal
  * without touching state or cursor.
  */
 public final void changeState(int newState) {
  this.stateAllRounds = 0;
  // negative values are commands, not states
  if (newState < 0) {
   handleSignal(newState);
   return;
  }
  // Skipped for commands because they return above, so only real state changes overwrite a saved
  // cursor.
  this.savedCursors[this.state] = (byte)this.cursor;
  this.state = newState;
  switch (this.state) {
  case 2:
   // Entering the pause menu puts the shop list back at its top row.
   this.listScrollOffset = 0;
   break;
  case 6:
   // Starts the scrolling description just off the right edge of the screen.
   this.teamNameAXOffset = Palette.screenWidth;
   this.activeMenu = this.mainMenuItems;
   if (GameState.gameMode == 1) this.activeMenu = this.challengeMenuItems;
   break;
  case 13:
   // States 13, 14 and 15 each load their own text page (21, 22, 23) and share title 17.
   this.canvas.loadText(21, true);
   this.titleId = 17;
   this.pendingState = 10;
   break;
  case 14:
   this.canvas.loadText(22, true);
   this.titleId = 17;
   this.pendingState = 10;
   break;
  case 15:
   this.canvas.loadText(23, true);
   this.titleId = 17;
   this.pendingState = 10;
   break;
  case 16:
   // Finalizes stats, clears the running flag and restarts the panel animation at phase 0 with
   // panel row 0 for drawStatsPanel.
   GameState.computeStats();
   GameState.running = false;
   resetPhase();
   break;
  case 17:
   GameState.transitioning = true;
   GameUtil.setFadeMode(2);
   break;
  case 19:
   GameState.transitioning = true;
   GameUtil.setFadeMode(1);
   break;
  case 23:
   // Freezes controls and the timer and plays music 2 once; updateTick moves on to state 16 after
   // 32 ticks.
   GameState.setControlFlags(0);
   GameState.timerPaused = true;
   this.stateAllRounds = 0;
   GameUtil.playMusic(2, false);
   break;
  case 29:
   GameState.timerPaused = true;
   break;
  case 28:
   // Builds the confirmation text. Items 10 and 12 have fixed texts; other items get the price
   // plus a name.
   this.isLoopMode = false;
   String str1 = null;
   if (this.currentStage == 10) str1 = this.begMsg;
   else if (this.currentStage == 12) str1 = "消耗30000得分|兑换20金币|确定吗?";
   else {
    str1 = "消耗" + this.getItemCost(this.currentStage) + "金币|" + "兑换\"";
    String str2 = null;
    switch (this.currentStage) {
    case 0:
    case 1: 
    case 2:
     // For upgrade items 0–2 the name is that item's skill text followed by the next level, e.g.
     // hitCounts 1 produces level 2.
     int i = this.currentStage;
     if (GameState.hitCounts[i] <= 2) str2 = GameScreen.texts[59 + i] + "等级" + (GameState.hitCounts[i] + 1);
     break;
    default:
     str2 = this.teamNames[this.currentStage];
    }
    str1 = str1 + str2 + "\"|" + "确定吗?";
   }
   // The text is split into lines of width 12 and drawn by render in states 28 and 31.
   GameScreen.dialogLines = GameUtil.splitText(str1, 12, true);
  }
  // Runs after every setup above, so a caller that wants a remembered row must assign the cursor
  // after changeState returns.
  this.cursor = 0;
 }
 /**
  * Prepares the persisted player stats for the following stage, then saves them through saveNames.
  */
 private void resetDisplay() {
  // After stage 9 the next stage is id 1; otherwise GameState supplies it.
  byte b1 = GameState.getStageId() == 9 ? 1 : GameState.nextStageId();
  GameScreen.playerStats[0] = GameState.indexOfStage(b1);
  if (GameState.getStageId() == 9) {
   int i = GameScreen.playerStats[5];
   this.canvas.playerLevel = i;
   // playerStats[5] cycles through 0, 1, 2: a stored 2 becomes playerLevel 2 and wraps the stored
   // value to 0.
   GameScreen.playerStats[5] = ++i > 2 ? 0 : i;
   // saveData[2] to saveData[4] mark levels reached; saveProgress runs only the first time each is
   // set.
   if (GameScreen.saveData[2 + this.canvas.playerLevel] == 0) {
    GameScreen.saveData[2 + this.canvas.playerLevel] = 1;
    GameScreen.saveProgress();
   }
  }
  GameScreen.playerStats[6] = 0;
  GameState.saveCounters();
  // Stores the score from statsBuffer[5] and the active actor's current health so the next stage
  // starts from them.
  GameScreen.playerStats[8] = GameState.statsBuffer[5];
  GameScreen.playerStats[15] = 0;
  GameScreen.playerStats[16] = 0;
  GameScreen.playerStats[17] = 0;
  GameScreen.playerStats[18] = 0;
  GameScreen.playerStats[20] = 0;
  GameScreen.playerStats[19] = GameState.activeActor().health;
  for (int i = 23; i < GameScreen.playerStats.length; i++) GameScreen.playerStats[i] = 0;
  GameScreen.saveNames();
 }
 public static void resetPhase() {
  gamePhase = 0;
  teamNameIndex = 0;
  GameStateMachine.panelIndex = 0;
 }
 /**
  * Commands: -1 returns to lastState, -2 quits to the menu with music 0, -3 asks the screen to
  * exit, -4 starts a game. Other negative values do nothing.
  */
 private void handleSignal(int command) {
  switch (command) {
  case -1:
   this.state = this.lastState;
   // Sound resumes only when returning to states 1, 27 or 29.
   if (this.state == 27 || this.state == 29 || this.state == 1) SoundManager.resume(); 
   GameScreen.setEffects(0, 0);
   break;
  case -2:
   quitToMenu();
   GameUtil.playMusic(0, true);
   break;
  case -3:
   this.canvas.setState(2);
   this.canvas.requestExit();
   break;
  case -4:
   startGame();
   break;
  } 
 }
 /**
  * Unloads the stage, reloads the menu images and stops all sound before the screen switches to
  * state 2.
  */
 private void quitToMenu() {
  GameState.unloadStage();
  this.aMenuCanvas.reloadCoreImages();
  SoundManager.stopAll();
  this.canvas.setState(2);
 }
 private void resumePlay() {
  changeState(1);
  GameScreen.setEffects(0, 0);
 }
 /**
  * Opens the pause menu, except from states that are already menus, notices or text pages, so
  * lastState is not overwritten with a menu state here.
  */
 public final void openMenu() {
  if (this.state != 2 && this.state != 11 && this.state != 13 && this.state != 14 && this.state != 9 && this.state != 15 && this.state != 10 && this.state != 12 && this.state != 31 && this.state != 6 && this.state != 28 && this.state != 34) {
   this.lastState = this.state;
   changeState(2);
  } 
 }
 /**
  * True only when the menu was opened from play (state 1), the stage id is above 0 and the active
  * actor is not dead; a null actor counts as alive.
  */
 private boolean canEscape() {
  boolean bool = (GameState.activeActor() != null && GameState.activeActor().health <= 0);
  bool = (this.lastState == 1 && !bool && GameState.getStageId() > 0);
  return bool;
 }
 public final void updateTick() {
  switch (this.state) {
  // Shows hudImages[8] (drawn in render) for 32 ticks, then quits to the menu.
  case 21:
   this.stateAllRounds++;
   if (this.stateAllRounds >= 32) {
    GameState.unloadStage();
    handleSignal(-2);
   }
   GameScreen.setEffects(0, 0);
   break;
  case 11:
   handleMenuNav(LevelLayout.hazardIds);
   GameScreen.setEffects(27, 38);
   break;
  case 22:
  case 1:
   // Restarts stage music whenever nothing is playing, but only in state 1.
   if (!SoundManager.isPlaying() && 1 == this.state) GameUtil.playMusic(7 + GameState.getStageId(), true); 
   GameScreen.setEffects(0, 0);
   // The pause key is ignored while Settings.pauseLocked is set; otherwise the play state is kept
   // in lastState and sound is paused.
   if (!Settings.pauseLocked && InputState.isPressed(2)) {
    this.lastState = this.state;
    changeState(2);
    SoundManager.pause();
    break;
   } 
   GameState.onTick();
   break;
  case 2:
   GameScreen.setEffects(27, 38);
   // The option table depends on sign-in and canEscape; render state 2 picks its drawing table by
   // the same test.
   handleMenuInput(Account.isSignedIn() && canEscape() ? LevelLayout.wallTiles : LevelLayout.floorTiles);
   if (GameState.player != null && this.lastState == 1) GameState.player.clearInput();
   InputState.clear();
   break;
  case 6:
   GameScreen.setEffects(27, 38);
   // The key mask that moves back lowers cursor and scroll offset by one each, clamped at 0, and
   // scrolls one more row while the cursor is within one row of the window top.
   if (InputState.isPressed(260)) {
    this.cursor--;
    this.cursor = this.cursor <= 0 ? 0 : this.cursor;
    this.listScrollOffset--;
    this.listScrollOffset = this.listScrollOffset <= 0 ? 0 : this.listScrollOffset;
    if (this.listScrollOffset > 0 && this.cursor - this.listScrollOffset <= 1) this.listScrollOffset--; 
    break;
   } 
   if (InputState.isPressed(16392)) {
    this.cursor++;
    this.cursor = this.cursor >= this.activeMenu.length ? (this.activeMenu.length - 1) : this.cursor;
    // Scrolls down only while rows remain below the five-row window and the cursor is three or
    // more rows below its top; e.g. with 11 items and offset 0, moving the cursor to 3 sets offset
    // 1.
    if (this.listScrollOffset + 1 + 5 - 1 < this.activeMenu.length && this.cursor - this.listScrollOffset >= 3) this.listScrollOffset++; 
    break;
   } 
   // Checks run in order: a limit notice, missing coins, too little score for item 12, the coin
   // cap for item 10, the confirm call for item 10, and finally the per-item confirmation.
   if (InputState.isPressed(2113)) {
    this.currentStage = this.activeMenu[this.cursor];
    this.prevStage = this.cursor;
    // i is the current score, used only by the item-12 check below.
    int i = GameScreen.playerStats[8];
    if (checkLimit(this.activeMenu[this.cursor])) {
     panelIndex = 1;
     break;
    } 
    // Only coin-priced items are checked; items 10 and 12 and owned items skip this, so an owned
    // row never shows the missing-coins notice.
    if (this.currentStage != 10 && this.currentStage != 12) if (getItemCost(this.currentStage) > GameScreen.getCoins() && !this.itemOwned[this.currentStage]) {
     changeState(31);
     GameScreen.dialogLines = GameUtil.splitText(this.insufficientCostMsg, 10, true);
     resetPhase();
     panelIndex = 1;
     break;
    }
    if (this.currentStage == 12 && i < 30000) {
     changeState(31);
     GameScreen.dialogLines = GameUtil.splitText("阁下的得分|还不足以|兑换金币！", 10, false);
     resetPhase();
     panelIndex = 1;
     break;
    } 
    if (this.currentStage == 10 && GameScreen.getCoins() >= 9999) {
     changeState(31);
     GameScreen.dialogLines = GameUtil.splitText("分数已经|达到上限", 10, false);
     resetPhase();
     panelIndex = 1;
     break;
    } 
    if (this.currentStage == 10) {
     // Item 10 goes through Account.confirm(1) and stays in state 6.
     Account.confirm(1);
     break;
    } 
    // The returns below leave the shop list untouched, without starting the panel animation, when
    // an item can no longer be bought.
    if (!this.itemOwned[this.currentStage]) {
     switch (this.activeMenu[this.cursor]) {
     case 0:
     case 1:
     case 2:
      int i1 = this.activeMenu[this.cursor];
      if (GameState.hitCounts[i1] <= 2) {
       changeState(28);
       break;
      }
      return;
     case 5:
      if (GameScreen.saveData[0] == 0) {
       changeState(28);
       System.out.println("pp123");
       break;
      }
      System.out.println("oopp1");
      return;
     case 8:
      System.out.println("MoveObject.DEBUG_POWER_SCALE=" + Actor.debugPowerScale);
      if (!Actor.debugPowerScale) {
       changeState(28);
       break;
      }
      return;
     case 9:
      if (!Actor.debugInvincible) {
       changeState(28);
       break;
      }
      return;
     default:
      if (!checkLimit(this.activeMenu[this.cursor])) changeState(28);
      break;
     }
     // Restarts the panel animation for the dialog that changeState(28) opened.
     resetPhase();
     panelIndex = (byte)((this.currentStage == 10) ? 2 : 1);
    }
    break;
   } 
   if (InputState.isPressed(2)) changeState(2); 
   break;
  case 9:
   GameScreen.setEffects(27, 38);
   if (GameScreen.showEffects) {
    if (InputState.isPressed(260)) {
     // Wraps over every idTable entry except the last; e.g. with 5 entries the cursor runs 0–3,
     // and moving back from 0 gives (0+3)%4 = 3.
     this.cursor = (this.cursor + LevelLayout.idTable.length - 2) % (LevelLayout.idTable.length - 1);
     this.aMenuCanvas.resetArrow();
     break;
    }
    if (InputState.isPressed(16392)) {
     this.cursor = (this.cursor + 1) % (LevelLayout.idTable.length - 1);
     this.aMenuCanvas.resetArrow();
     break;
    }
    if (InputState.isPressed(2)) {
     // Back works only when the last idTable entry is nonzero; it returns to the pause menu and
     // restores its row.
     if (LevelLayout.idTable[LevelLayout.idTable.length - 1] != 0) {
      changeState(2);
      this.canvas.setSubState((byte)1);
      this.cursor = this.savedCursors[this.state];
     }
    } else if (InputState.isPressed(2113)) {
     // Entry -105 toggles music, -106 toggles sound effects, and any other entry cycles the
     // volume.
     int option = LevelLayout.idTable[this.cursor];
     if (option == -105) {
      SoundManager.setMusicOn(GameScreen.musicOn = !GameScreen.musicOn);
     } else if (option == -106) {
      SoundManager.setSfxOn(GameScreen.sfxOn = !GameScreen.sfxOn);
     } else {
      GameScreen.cycleVolume();
     }
    }
   }
   break;
  case 13:
  case 14:
  case 15:
   GameScreen.setEffects(0, 38);
   GameScreen.scrollDialog();
   // Leaving waits until the screen's sub-state is idle, then returns to menu 10 and restores its
   // row.
   if (this.canvas.isSubStateIdle() && InputState.isPressed(2)) {
    changeState(10);
    this.canvas.setSubState((byte)1);
    this.cursor = this.savedCursors[this.state];
   } 
   InputState.clear();
   break;
  case 10:
   GameScreen.setEffects(27, 38);
   handleMenuInput(LevelLayout.doorIds);
   break;
  case 16: {
   boolean skipTick = false;
   // Phase 1 waits for the key mask 2112 to start closing the panel; phase 3 means it has closed.
   if (gamePhase == 1) {
    if (InputState.isPressed(2112)) gamePhase = 2; 
   } else if (gamePhase == 3) {
    // Without sign-in the game continues at once; with sign-in the leaderboard (state 34) comes
    // first. skipTick keeps the world from ticking on that frame.
    if (!Account.isSignedIn()) { handleAction(); } else
    { changeState(34); }
    skipTick = true;
   } 
   if (!skipTick) GameState.onTick();
   GameScreen.setEffects(0, 0);
   break;
  }
  case 23:
   GameState.onTick();
   this.stateAllRounds++;
   if (this.stateAllRounds >= 32) changeState(16);
   break;
  case 18:
   this.stateAllRounds++;
   // Calls checkGameOver every 16 ticks while the state stays 18.
   if (this.stateAllRounds >= 16) {
    this.stateAllRounds = 0;
    checkGameOver();
   } 
   GameScreen.setEffects(0, 0);
   break;
  case 5:
   GameState.tickStage();
   // After loading reaches 100%: a retry of stage 1 opens story dialog 2 in state 26; stage 9
   // fades in via 19; a retry of stage 2, 4, 6 or 7 enters the trigger state 29 with controls off;
   // anything else resumes play.
   if (GameState.progressPercent() == 100) {
    this.canvas.unloadGameImages();
    if (GameState.getStageId() == 1 && GameState.isRetry) {
     changeState(26);
     GameState.dialog.show(2);
    } else if (GameState.getStageId() == 9) {
     changeState(19);
    } else if (GameState.isRetry && (GameState.getStageId() == 2 || GameState.getStageId() == 4 || GameState.getStageId() == 6 || GameState.getStageId() == 7)) {
     this.isBattleRunning = false;
     changeState(29);
     GameState.setControlFlags(0);
     GameUtil.playMusic(7 + GameState.getStageId(), true);
    } else {
     resumePlay();
     GameUtil.playMusic(7 + GameState.getStageId(), true);
    } 
   } 
   GameScreen.setEffects(0, 0);
   break;
  case 31:
   this.stateAllRounds++;
   // The notice stays for 32 ticks, then the shop list returns at the row that was selected.
   if (this.stateAllRounds >= 32) { changeState(6);
    this.cursor = this.prevStage; }
   GameScreen.setEffects(0, 0);
   break;
  case 34: {
   GameScreen.setEffects(0, 0);
   int i = GameState.statsBuffer[5];
   // When the leaderboard input handler returns true, the game continues through handleAction.
   if (LeaderboardScreen.handleInput(i, InputState.isPressed(1), InputState.isPressed(2))) {
    System.out.println("上传积分 12");
    handleAction();
   } 
   break;
  }
  case 28:
   if (InputState.isPressed(4128)) {
    // Both keys toggle between the two choices: (cursor+1)%2 turns 0 into 1 and 1 into 0.
    this.cursor = (this.cursor + 2 - 1) % 2;
   } else if (InputState.isPressed(1040)) {
    this.cursor = (this.cursor + 1) % 2;
   } else if (InputState.isPressed(2113)) {
    // While the success message is up, further confirmations are ignored.
    if (!this.isLoopMode) {
     InputState.clear();
     if (this.cursor == 0) {
      // The price is read before the effect because the effects change its inputs; for items 8 and
      // 9 the toggled flag would make getItemCost return 0.
      int i = getItemCost(this.currentStage);
      switch (this.currentStage) {
      case 4:
       GameState.activeActor().health = Param.MAX_HEALTH[GameScreen.scaleIndex];
       GameScreen.playerStats[19] = GameState.activeActor().health;
       GameScreen.saveNames();
       break;
      case 6:
       Actor.screenOutput = !Actor.screenOutput;
       break;
      case 7:
       Actor.heroAction = !Actor.heroAction;
       break;
      case 5:
       if (GameScreen.saveData[0] == 0) {
        GameScreen.saveData[0] = 1;
        GameScreen.saveProgress();
       } 
       break;
      case 8:
       Actor.debugPowerScale = !Actor.debugPowerScale;
       break;
      case 9:
       Actor.debugInvincible = !Actor.debugInvincible;
       break;
      case 11:
       GameScreen.saveData[6] = 1;
       GameScreen.saveProgress();
       break;
      case 3:
       GameState.incrementLives();
       GameScreen.playerStats[7] = GameState.lives;
       GameScreen.saveNames();
       break;
      case 1:
      case 0:
      case 2:
       int i1 = this.currentStage;
       if (GameState.hitCounts[i1] <= 2) {
        GameState.onHit((byte)i1);
        GameState.saveCounters();
        GameScreen.saveNames();
       } 
       break;
      case 12:
       // Item 12 spends 30000 score. Its price of -20 then makes addCoins(-i) add 20 coins.
       GameState.totalScore -= 30000;
       GameScreen.playerStats[8] = GameState.totalScore;
       GameScreen.saveNames();
       break;
      } 
      GameScreen.addCoins(-i);
      panelIndex = 1;
      // Switches to the success message, which returns to the list after 32 ticks through the
      // counter below.
      this.isLoopMode = true;
      this.stateAllRounds = 0;
     } else {
      changeState(6);
      this.cursor = this.prevStage;
     } 
    } 
   } else if (InputState.isPressed(2)) {
    changeState(6);
    this.cursor = this.prevStage;
   } 
   if (this.isLoopMode) {
    this.stateAllRounds++;
    if (this.stateAllRounds >= 32) {
     changeState(6);
     this.cursor = this.prevStage;
    } 
   } 
   break;
  case 32:
   this.stateAllRounds++;
   // Once 32 ticks have passed, handleTimeout runs on every later tick for as long as the state
   // stays 32.
   if (this.stateAllRounds >= 32) GameState.handleTimeout(); 
   GameScreen.setEffects(0, 0);
   break;
  case 12:
   handleMenuNav(LevelLayout.jumpVelocities);
   GameScreen.setEffects(27, 38);
   break;
  case 26:
   if (GameState.dialog != null) {
    // States 26 and 27 step the boat and the story dialog. On stage 1, when the dialog ends, 26
    // goes to the fade-in 19, while 27 goes to 29 with the player at x 12.
    GameState.stepBoat();
    GameState.dialog.update();
   } 
   if (GameState.getStageId() == 1 && GameState.dialog.getCurrent() == -1) changeState(19);
   break;
  case 29: {
   GameState.onTick();
   int i = GameState.getStageId();
   if (!this.isBattleRunning) {
    // Fires when a 40×40 box centred on the player overlaps the stage's rectangle; the player's
    // pose is reset and the stage's dialog is shown.
    if (GameState.isRetry && GameUtil.overlaps(GameUtil.identity(this.difficultyMessages[i][0]), GameUtil.identity(this.difficultyMessages[i][1]), this.difficultyMessages[i][2], this.difficultyMessages[i][3], GameState.player.x - 20, GameState.player.y - 20, 40, 40)) {
     GameState.player.resetPose();
     GameState.player.animStep = 0;
     GameState.dialog.show(this.battleResults[i]);
     this.isBattleRunning = true;
    } 
   } else if (GameState.dialog.getCurrent() == -1) {
    // After the dialog ends, controls and the timer come back and play resumes.
    GameState.setControlFlags(-1);
    GameState.timerPaused = false;
    resumePlay();
    this.isBattleRunning = false;
    if (GameState.pendingDrop) {
     // With pendingDrop set, the player is moved 70 down and given state 8.
     GameState.player.y += 70;
     GameState.player.setState((byte)8);
    } 
   } 
   break;
  }
  case 27:
   if (GameState.dialog != null) {
    GameState.stepBoat();
    GameState.dialog.update();
   } 
   if (GameState.getStageId() == 1 && GameState.dialog.getCurrent() == -1) {
    changeState(29);
    GameState.player.x = 12;
   } 
   break;
  } 
 }
 /**
  * Stage 9 fades in through 19. Otherwise, if GameState.tryAdvanceStage succeeds a new game load
  * starts; if not, the screen starts the next stage.
  */
 private void checkGameOver() {
  if (GameState.getStageId() == 9) {
   changeState(19);
   return;
  } 
  boolean bool; if (bool = GameState.tryAdvanceStage()) { startGame(); }
  else { this.canvas.startNextStage();
   // Setting the counter to 16 makes the next state-18 tick call this again right away if the
   // state is still 18.
   this.stateAllRounds = 16;
   // Without sign-in, state 35 lets render retry the stage advance each frame.
   if (!Account.isSignedIn()) this.state = 35; 
  } 
 }
 /**
  * Returns true after switching to the notice state 31 when lives are already 9 (item 3) or health
  * is full (item 4); callers stop handling the selection then.
  */
 private boolean checkLimit(byte item) {
  if (item == 3 && GameState.lives == 9) {
   changeState(31);
   GameScreen.dialogLines = GameUtil.splitText("生命数|已达到上限", 10, false);
   return true;
  } 
  if (item == 4 && GameState.activeActor().health == GameState.activeActor().maxHealth) {
   changeState(31);
   GameScreen.dialogLines = GameUtil.splitText("血处于|全满状态", 10, false);
   return true;
  } 
  return false;
 }
 private static void drawPortrait(Graphics2 graphics2, int x, int y, int anchor, boolean leftHalf) {
  // Draws the left or right half of overlayImage, and nothing when it is null.
  if (GameState.overlayImage != null) graphics2.drawRegion(GameState.overlayImage, GameState.overlayImage.getWidth() / 2 * (leftHalf ? 0 : 1), 0, GameState.overlayImage.getWidth() / 2, GameState.overlayImage.getHeight(), 0, x, y, anchor);  }
 /**
  * Picks the state that follows the results panel by stage id: 1, 4, 6, 7 and 9 fade out via 17,
  * while 2, 3, 5 and 8 go to 22. Other ids leave the state unchanged.
  */
 private void handleAction() {
  switch (GameState.getStageId()) {
  case 1:
  case 4:
  case 6:
  case 7:
  case 9:
   changeState(17);
   break;
  case 2:
   changeState(22);
   break;
  case 8:
   // Stage 8 also sets dialog mode 1, then falls through to the shared case.
   GameState.dialog.setMode(1);
  case 3:
  case 5:
   changeState(22);
   break;
  } 
 }
 /**
  * The last entry of actions is the back target and is not selectable; the cursor wraps over the
  * rest as in state 9.
  */
 private void handleMenuInput(int[] actions) {
  if (!GameScreen.showEffects) return; 
  if (InputState.isPressed(260)) {
   this.cursor = (this.cursor + actions.length - 2) % (actions.length - 1);
   this.aMenuCanvas.resetArrow();
   return;
  } 
  if (InputState.isPressed(16392)) {
   this.cursor = (this.cursor + 1) % (actions.length - 1);
   this.aMenuCanvas.resetArrow();
   return;
  } 
  if (InputState.isPressed(2113)) {
   // Action 33 opens the forum without changing state.
   if (actions[this.cursor] == 33) {
    LeaderboardScreen.openForum();
    return;
   } 
   if (actions[this.cursor] == 6) {
    int i = GameState.totalScore;
    // Before action 6, the score is capped at 999999999 and saved only if the stored value
    // differs.
    i = (i >= 999999999) ? 999999999 : i;
    if (GameScreen.playerStats[8] != i) {
     GameScreen.playerStats[8] = i;
     GameState.totalScore = i;
     GameScreen.saveNames();
    } 
   } 
   this.pendingState = actions[this.cursor];
   changeState(this.pendingState);
   this.canvas.setSubState((byte)1);
   this.aMenuCanvas.resetArrow();
  } else if (InputState.isPressed(2)) {
   this.pendingState = actions[actions.length - 1];
   changeState(this.pendingState);
   this.canvas.setSubState((byte)1);
   this.aMenuCanvas.resetArrow();
   this.cursor = this.savedCursors[this.state];
  } 
 }
 /**
  * Same wrap and back handling as handleMenuInput, without the special actions; the cursor is
  * restored only when row 0 is chosen.
  */
 private void handleMenuNav(int[] actions) {
  if (!GameScreen.showEffects) return; 
  if (InputState.isPressed(260)) {
   this.cursor = (this.cursor + actions.length - 2) % (actions.length - 1);
  } else if (InputState.isPressed(16392)) {
   this.cursor = (this.cursor + 1) % (actions.length - 1);
  } else if (InputState.isPressed(2113)) {
   this.pendingState = actions[this.cursor];
   changeState(this.pendingState);
   if (this.cursor == 0) {
    this.canvas.setSubState((byte)1);
    this.cursor = this.savedCursors[this.state];
   } 
  } else if (InputState.isPressed(2)) {
   this.pendingState = actions[actions.length - 1];
   changeState(this.pendingState);
   this.cursor = this.savedCursors[this.state];
   this.canvas.setSubState((byte)1);
   this.aMenuCanvas.resetArrow();
  } 
 }
 /**
  * Starts loading a stage: state 5 ticks the loader, and the random index picks the tip text that
  * render shows while loading.
  */
 private void startGame() { this.cursor = 0;
  GameState.updateCount = 0;
  GameState.setEngine(this);
  changeState(5);
  GameScreen.setEffects(0, 0);
  this.canvas.loadGameImages();
  this.canvas.randomIndex = RandomUtil.nextInRange(78, 95); }
 public final void render(Graphics2 graphics2) {
  switch (this.state) {
  case 29:
  case 27:
  case 1:
  case 20:
  case 22:
   GameState.draw(graphics2);
   break;
  case 18:
   drawTransition(graphics2);
   drawBackground(graphics2);
   break;
  case 5: {
   this.canvas.drawProgress(graphics2, GameState.progressPercent());
   String tip = GameScreen.texts[this.canvas.randomIndex];
   // The tip is split again only when the cached lines do not begin it, so splitting happens when
   // the tip changes rather than on every frame.
   if (GameScreen.dialogLines == null || !tip.startsWith(GameScreen.dialogLines[0])) GameScreen.dialogLines = GameUtil.splitText(tip, 10, true); 
   GameScreen.drawLines(graphics2, GameScreen.dialogLines);
   break;
  }
  case 16:
   GameState.draw(graphics2);
   drawStatsPanel(graphics2);
   break;
  case 17:
   GameState.getStageId();
   GameState.draw(graphics2);
   drawTransition(graphics2);
   // Runs once the fade has finished. Stage 0 sets starting lives and health and starts a game;
   // later stages continue based on sign-in and GameState.isFinalStage.
   if (GameUtil.fadeMode == 0) {
    if (GameState.getStageId() == 0) {
     if (Account.isSignedIn()) {
      // Starting lives are maxLevels[scaleIndex] when signed in and 2 otherwise.
      GameScreen.playerStats[7] = MenuScreen.maxLevels[GameScreen.scaleIndex];
     } else {
      GameScreen.playerStats[7] = 2;
     }
     GameScreen.playerStats[19] = Param.MAX_HEALTH[GameScreen.scaleIndex];
     GameScreen.playerStats[0] = GameState.indexOfStage(GameState.nextStageId());
     GameScreen.saveNames();
     GameState.tryAdvanceStage();
     startGame();
    } else {
     boolean locked = GameState.isFinalStage();
     if (!Account.isSignedIn() && locked) {
      if (!Account.isSignedIn() && locked) {
       // Declining the confirmation goes back to the menu; accepting prepares the stats and waits
       // in state 18.
       if (!Account.confirm(0)) {
        quitToMenu();
        GameUtil.playMusic(0, true);
        return;
       }
       resetDisplay();
       changeState(18);
      }
     } else {
      resetDisplay();
      checkGameOver();
      // When the screen asks to finish, state 35 takes over the stage advance.
      if (GameScreen.finishRequested) this.state = 35;
     }
    }
    SoundManager.pause();
   }
   break;
  case 19:
   GameState.draw(graphics2);
   if (GameState.transitioning) {
    GameUtil.drawFade(graphics2);
    GameUtil.stepFade();
    // When the fade-in ends: stage 1 with a dialog goes to story state 27 with dialog 8; stages
    // without stayInStage resume play; the rest go to 22 with controls off.
    if (GameUtil.fadeMode == 0) {
     if (GameState.getStageId() == 1 && GameState.dialog != null) {
      changeState(27);
      GameState.dialog.show(8);
      GameUtil.playMusic(7 + GameState.getStageId(), true);
      break;
     }
     if (!GameState.stayInStage) {
      resumePlay();
      GameUtil.playMusic(7 + GameState.getStageId(), true);
      break;
     }
     GameState.setControlFlags(0);
     changeState(22);
    }
   }
   break;
  case 23:
   GameState.draw(graphics2);
   break;
  case 26:
   GameUtil.fillScreen(graphics2, 0);
   if (GameState.dialog != null) GameState.dialog.draw(graphics2);
   break;
  case 6:
   drawMenu(graphics2);
   drawItemList(graphics2);
   break;
  case 32:
   GameState.draw(graphics2);
   graphics2.drawImage(GameState.hudImages[9], Palette.centerX, 132, 17);
   break;
  case 21:
   GameState.draw(graphics2);
   graphics2.drawImage(GameState.hudImages[8], Palette.centerX, 132, 17);
   break;
  case 9:
   drawMenu(graphics2);
   this.aMenuCanvas.drawSelectable(graphics2, LevelLayout.platformIds, this.cursor);
   break;
  case 10:
   drawMenu(graphics2);
   this.aMenuCanvas.drawItems(graphics2, LevelLayout.trapIds, this.cursor);
   break;
  case 11:
   drawMenu(graphics2);
   this.aMenuCanvas.drawOptionList(graphics2, LevelLayout.coinIds, this.cursor);
   break;
  case 12:
   drawMenu(graphics2);
   this.aMenuCanvas.drawOptionList(graphics2, LevelLayout.keyIds, this.cursor);
   break;
  case 13:
  case 14:
  case 15:
   drawMenu(graphics2);
   if (this.canvas.subState != 1) {
    GameScreen.sprites[17].draw(graphics2);
    GameScreen.drawNameList(graphics2);
    this.aMenuCanvas.drawFrame(graphics2);
    this.aMenuCanvas.drawTitle(graphics2, this.titleId);
   } else {
    this.canvas.drawTransition(graphics2);
   } 
   break;
  case 2: {
   drawMenu(graphics2);
   int[] arrayOfInt1 = Account.isSignedIn() && canEscape() ? LevelLayout.ceilingTiles : LevelLayout.spikeTiles;
   int i = 0;
   // First visible row of the pause menu: with more than 5 entries it follows the cursor but stops
   // at length−6; e.g. length 8 gives start 2 for cursor 2 and also for cursor 3.
   i = (arrayOfInt1.length > 5 && this.cursor >= arrayOfInt1.length - 5 - 1) ? (arrayOfInt1.length - 5 - 1) : ((arrayOfInt1.length <= 5) ? 0 : this.cursor);
   this.aMenuCanvas.drawItemsFrom(graphics2, arrayOfInt1, this.cursor, i);
   if (this.canvas.subState != 1) {
    GameScreen.canScrollUp = false;
    GameScreen.canScrollDown = false;
    if (i > 0) GameScreen.canScrollUp = true; 
    // The up arrow shows when the window does not start at 0; the down arrow shows while start+5 ≤
    // length−2.
    if (i + 5 <= arrayOfInt1.length - 2) GameScreen.canScrollDown = true; 
    this.aMenuCanvas.drawFrame(graphics2);
   } 
   break;
  }
  case 28:
  case 31: {
   drawMenu(graphics2);
   drawItemList(graphics2);
   if (this.canvas.subState != 1) {
    // The panel animation advances once per drawn frame; the text only appears once it is fully
    // open (phase 1).
    advancePanelFrame();
    drawBackdrop(graphics2);
    if (gamePhase == 1) {
     graphics2.setFont(0);
     graphics2.setColor(16777215);
     boolean bool = (this.state == 31);
     // Text starts at y 75 with the choices at y 176; item 10 uses 49 and 231, and the notice
     // state 31 starts its text at 105.
     int i = 75; int j = 176;
     if (this.currentStage == 10) {
      i = 49;
      j = 231;
     } 
     i = (this.state == 31) ? 105 : i;
     if (this.isLoopMode && !bool) {
      graphics2.drawString("兑换成功", LevelLayout.sideOffset, 135, 3);
     } else {
      for (int k = 0; k < GameScreen.dialogLines.length; k++) graphics2.drawString(GameScreen.dialogLines[k], LevelLayout.sideOffset, (i + k * 21), 17);  if (!bool) {
       // Centres the 24-pixel selection box on the choice row; e.g. with a font height of 16 the
       // box starts 4 pixels above j.
       int n = j - (24 - graphics2.fontHeight()) / 2;
       for (int i1 = 0; i1 < 2; i1++) {
        String str = (i1 == 1) ? "否" : "是";
        graphics2.drawString(str, LevelLayout.sideOffset + 40 * ((i1 == 0) ? -1 : 1), j, 17);
       } 
       // The box is drawn 40 pixels left of centre when cursor is 0 and 40 pixels right when it is
       // 1.
       graphics2.drawRect(LevelLayout.sideOffset + 40 * ((this.cursor == 0) ? -1 : 1) - 12, n, 24, 24);
      } 
     } 
    } 
   } 
   break;
  }
  case 34:
   GameState.draw(graphics2);
   LeaderboardScreen.drawScreen(graphics2);
   break;
  case 35:
   if (!GameScreen.sceneReady) {
    boolean bool;
    // Retries the stage advance each frame while sceneReady is false; stage 4 without sign-in
    // needs Account.confirm(0), and declining clears the saved name and quits.
    if (bool = GameState.tryAdvanceStage()) {
     if (GameState.getStageId() == 4 && !Account.isSignedIn() && !Account.confirm(0)) {
      GameScreen.clearSavedName();
      quitToMenu();
      GameUtil.playMusic(0, true);
      return;
     } 
     startGame();
    } 
   } 
   break;
  } 
 }
 public static void drawBackground(Graphics2 graphics2) {
  // Draws hudImages[7] only for signed-in players.
  if (!Account.isSignedIn()) return; 
  if (GameState.hudImages != null) graphics2.drawImage(GameState.hudImages[7], LevelLayout.sideOffset, LevelLayout.topOffset, 3);
 }
 private static void drawTransition(Graphics2 graphics2) {
  if (GameState.transitioning) {
   GameUtil.drawFade(graphics2);
   GameUtil.stepFade();
  } 
 }
 public static void drawBackdrop(Graphics2 graphics2) {
  graphics2.saveState();
  graphics2.setColorRGB(0, 22, 79);
  graphics2.setAlpha(200);
  // Fills and then outlines the rectangle of the current animation step from the panelIndex row.
  graphics2.fillRect(cursorPositions[panelIndex][4 * teamNameIndex], cursorPositions[panelIndex][4 * teamNameIndex + 1], cursorPositions[panelIndex][4 * teamNameIndex + 2], cursorPositions[panelIndex][4 * teamNameIndex + 3]);
  graphics2.setColorRGB(21, 117, 175);
  graphics2.setAlpha(16777215);
  graphics2.drawRect(cursorPositions[panelIndex][4 * teamNameIndex], cursorPositions[panelIndex][4 * teamNameIndex + 1], cursorPositions[panelIndex][4 * teamNameIndex + 2], cursorPositions[panelIndex][4 * teamNameIndex + 3]);
  graphics2.restoreState();
 }
 // opens the panel over 4 frames, then closes it once phase 2 is reached
 public static void advancePanelFrame() {
  if (gamePhase == 0) {
   teamNameIndex++;
   if (teamNameIndex >= 4) {
    gamePhase = 1;
    teamNameIndex = 3;
   } 
  } else if (gamePhase == 2) {
   teamNameIndex--;
   if (teamNameIndex <= 0) {
    teamNameIndex = 0;
    gamePhase = 3;
   } 
  } 
 }
 /**
  * Draws the animated backdrop every frame but draws the contents only in phase 1, then advances
  * the animation.
  */
 public static void drawStatsPanel(Graphics2 graphics2) {
  boolean bool = false;
  if (gamePhase == 1) bool = true; 
  graphics2.setFont(0);
  drawBackdrop(graphics2);
  if (bool) {
   graphics2.setColorRGB(182, 195, 255);
   GameScreen.drawTextString(graphics2, GameScreen.texts[45], Palette.centerX, 84, 17);
   // gameMode 3 shows the battle results; other modes show the stat rows chosen by gameMode. Each
   // row is 27 pixels below the previous one, starting at y 108.
   if (GameState.gameMode == 3) {
    String[] arrayOfString = BattleScene.RESULT_LABELS;
    for (int j = 0; j < arrayOfString.length; j++) {
     graphics2.setColor(0);
     int k = 108 + j * 27;
     GameScreen.drawTextString(graphics2, arrayOfString[j], 50, (k + 1), 20);
     GameScreen.drawTextString(graphics2, "" + BattleScene.resultScores[j], 200, (k + 1), 24);
     graphics2.setColorRGB(255, 204, 102);
     GameScreen.drawTextString(graphics2, arrayOfString[j], 50, (k + 1), 20);
     GameScreen.drawTextString(graphics2, "" + BattleScene.resultScores[j], 200, (k + 1), 24);
    } 
   } else {
    short[] arrayOfShort = (GameState.gameMode == 1) ? challengeStatLabels : mainStatLabels;
    byte[] arrayOfByte = (GameState.gameMode == 1) ? challengeStatIndices : mainStatIndices;
    for (int i = 0; i < arrayOfShort.length; i++) {
     graphics2.setColor(0);
     int j = 108 + i * 27;
     GameScreen.drawTextIndex(graphics2, arrayOfShort[i], 50, j + 1, 20);
     GameScreen.drawTextString(graphics2, "" + GameState.statsBuffer[arrayOfByte[i]], 200, j + 1, 24);
     graphics2.setColorRGB(255, 204, 102);
     GameScreen.drawTextIndex(graphics2, arrayOfShort[i], 50, j + 1, 20);
     GameScreen.drawTextString(graphics2, "" + GameState.statsBuffer[arrayOfByte[i]], 200, j + 1, 24);
    } 
   } 
   graphics2.setColorRGB(182, 195, 255);
   graphics2.drawLine(50, 221, 200, 221);
   String str = GameScreen.texts[50];
   graphics2.setColorRGB(255, 204, 0);
   int m = Palette.centerX - 1;
   GameScreen.drawTextString(graphics2, str, m, 226, 24);
   GameScreen.drawTextString(graphics2, str, m, 226, 24);
   // The total from statsBuffer[4] is drawn at x 199 and again at x 200, which thickens it.
   GameScreen.drawTextString(graphics2, "" + GameState.statsBuffer[4], 199, 226, 24);
   GameScreen.drawTextString(graphics2, "" + GameState.statsBuffer[4], 200, 226, 24);
  } 
  advancePanelFrame();
 }
 private void drawMenu(Graphics2 graphics2) { this.aMenuCanvas.drawBackground(graphics2); }
 /**
  * Upgrades 0–2 cost itemCosts[level+1] while their level is at most 2 and 0 beyond that; item 12
  * costs -20, so buying it adds coins; items 8 and 9 cost 0 while their flag is set.
  */
 private int getItemCost(byte item) { int cost = 0;
  switch (item) {
  case 1:
  case 0:
  case 2:
   if (GameState.hitCounts[item] <= 2) cost += this.itemCosts[GameState.hitCounts[item] + 1];
   break;
  case 12:
   cost = -20;
   break;
  default:
   cost = this.itemBaseValues[item];
   boolean free = (item == 8 && Actor.debugPowerScale || item == 9 && Actor.debugInvincible);
   if (free) cost = 0;
   break;
  } 
  return cost; }
 /**
  * Draws the shop rows, the prices, the selection arrow and the scrolling description, and it also
  * updates itemOwned for the input code.
  */
 private void drawItemList(Graphics2 graphics2) {
  if (this.canvas.subState == 1) {
   this.canvas.drawTransition(graphics2);
   return;
  }
  // Frame counter used for blinking. Render states 28 and 31 also call this, so there the counter
  // advances on both update and draw and their 32-count timeouts come sooner.
  this.stateAllRounds++;
  boolean bool = (this.state == 6);
  GameScreen.sprites[17].draw(graphics2);
  graphics2.setFont(0);
  int j = Palette.screenWidth - 30;
  int n = GameScreen.playerStats[8];
  graphics2.drawString("当前得分 " + n, 0, 36, 36);
  graphics2.drawString("" + GameScreen.saveData[5], j, 36, 40);
  drawPortrait(graphics2, j + 2, 36, 36, true);
  // Draws at most five rows starting at listScrollOffset, 25 pixels apart from y 133.
  for (int i3 = this.listScrollOffset; i3 < this.activeMenu.length && i3 < this.listScrollOffset + 5; i3++) {
   byte b2 = this.activeMenu[i3];
   String str1;
   switch (b2) {
   case 0:
   case 1:
   case 2:
    String str = GameScreen.texts[59 + b2];
    if (GameState.hitCounts[b2] <= 2) str1 = str + this.teamNames[b2] + (GameState.hitCounts[b2] + 1);
    else { str1 = str + "最高级"; this.itemOwned[b2] = true; }
    break;
   case 4:
    str1 = this.teamNames[b2];
    this.itemOwned[b2] = false;
    // Item 4 counts as owned, so it can't be bought, only while the active actor is dead.
    if (GameState.activeActor().health <= 0) this.itemOwned[b2] = true; 
    break;
   case 5:
    if (GameScreen.saveData[0] == 1) {
     str1 = this.teamNames[b2] + "(已兑换)";
     this.itemOwned[b2] = true;
    } else {
     str1 = this.teamNames[b2];
    } 
    break;
   case 8:
    str1 = this.teamNames[b2];
    this.itemOwned[b2] = false;
    if (Actor.debugPowerScale) {
     str1 += "(已兑换)";
     this.itemOwned[b2] = true;
    } 
    break;
   case 9:
    str1 = this.teamNames[b2];
    this.itemOwned[b2] = false;
    if (Actor.debugInvincible) {
     str1 += "(已兑换)";
     this.itemOwned[b2] = true;
    } 
    break;
   case 11:
    str1 = this.teamNames[b2];
    if (GameScreen.saveData[6] == 1) {
     str1 += "(已兑换)";
     this.itemOwned[b2] = true;
    } 
    break;
   default:
    str1 = this.teamNames[b2];
    break;
   } 
   // Rows other than items 10 and 12 are coloured by owned status; only rows not yet owned show a
   // price and a coin half-portrait.
   if (this.activeMenu[i3] != 10 && this.activeMenu[i3] != 12) { if (this.itemOwned[this.activeMenu[i3]]) graphics2.setColorRGB(198, 142, 58); else graphics2.setColorRGB(121, 4, 4);  int i2 = 133 + 25 * (i3 - this.listScrollOffset); graphics2.drawString(str1, 24, i2, 6);
    if (!this.itemOwned[this.activeMenu[i3]]) {
     String str2 = "";
     byte b4;
     switch (b2) {
     case 1:
     case 0:
     case 2:
      if ((b4 = GameState.hitCounts[b2]) <= 2) str2 = str2 + this.itemCosts[b4 + 1];
      break;
     default:
      str2 = str2 + this.itemBaseValues[b2];
      break;
     } 
     graphics2.drawString(str2, j, i2, 10);
     drawPortrait(graphics2, j + 1, i2, 6, !this.itemOwned[this.activeMenu[i3]]);
    }
   } else if ((this.stateAllRounds + 2) % 3 == 1 && bool && (this.activeMenu[i3] == 10 || this.activeMenu[i3] == 12)) { graphics2.setColor(16711680);
    graphics2.drawString(str1, LevelLayout.sideOffset, 133 + 25 * (i3 - this.listScrollOffset), 3); }
   // The arrow on the selected row shows for 3 frames and hides for 3.
   if (i3 == this.cursor && this.stateAllRounds % 6 < 3 && bool) graphics2.drawImage(this.aMenuCanvas.images[4], LevelLayout.sideOffset, 133 + 25 * (i3 - this.listScrollOffset) - 1, 3);
  } 
  GameScreen.canScrollDown = false;
  GameScreen.canScrollUp = false;
  // Scroll arrows here follow the cursor position, not the window.
  if (this.cursor > 0) GameScreen.canScrollUp = true;
  if (this.cursor < this.activeMenu.length - 1) GameScreen.canScrollDown = true; 
  this.aMenuCanvas.drawFrame(graphics2);
  // scrolling description of the selected item
  if (bool) { this.teamNameAXOffset -= 3;
   graphics2.setColorRGB(254, 172, 167);
   graphics2.setColor(16777215);
   byte b2 = this.activeMenu[this.cursor];
   String str = "", str3;
   byte b4;
   switch (b2) {
   case 1:
   case 0:
   case 2:
    // An upgrade's description combines its prefix, the skill name, the next level and the ability
    // of the current level; an upgrade at its top level gets a short final text.
    if ((b4 = GameState.hitCounts[b2]) <= 2) str3 = str + this.itemDescriptions[b2] + GameScreen.texts[59 + b2] + "提升至等级" + (b4 + 1) + "，攻击力提升并获得" + this.upgradeDescriptions[b2][b4];
    else str3 = str + GameScreen.texts[59 + b2] + "最高级了";
    break;
   case 12:
    str3 = this.itemDescriptions[b2] + 30000 + "得分）";
    break;
   default:
    str3 = str + this.itemDescriptions[b2];
    break;
   } 
   String str4 = str3;
   int i7 = graphics2.stringWidth(str4);
   graphics2.drawString(str4, this.teamNameAXOffset, 282, 20);
   graphics2.drawString(str4, this.teamNameAXOffset + 1, 282, 20);
   // Once the right end of the text passes x 0, it restarts at the right screen edge.
   if (this.teamNameAXOffset + i7 <= 0) this.teamNameAXOffset = Palette.screenWidth;  }
  this.aMenuCanvas.drawTitle(graphics2, 53);
 }
 public static void resetWorld() {
  GameState.unloadStage();
 }
}
