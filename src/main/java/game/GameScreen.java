/*
 * Runs the game's top-level flow as a numbered state machine: setState does the entry work for a
 * state, and tick and paint dispatch on the same number. start() loads the progress record and
 * moves to the sound prompt (10). Answering the prompt loads names and rankings, then leads
 * through text loading (5), the blinking title (6) and its scroll (7) to the menu (2), from which
 * stage loading (8) hands over to play (3). After a game, name entry (11) and initials entry (12)
 * can insert the score into a four-row ranking table. Three records hold progress, save slots and
 * rankings; each is rewritten whole from public static arrays, which also hold the effect overlays
 * and the scrolling dialog text.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import unnamed.Account;
import unnamed.AnimSprite;
import unnamed.Graphics2;
import unnamed.Image;
import unnamed.InputState;
import unnamed.LeaderboardScreen;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;
import unnamed.SoundManager;
import unnamed.SpriteSheet;
import unnamed.TouchInput;

public final class GameScreen implements com.sega.mobile.framework.Screen, Layout {

    /**
     * Set by the constructor, so it holds the most recently built screen.
     */
    public static GameScreen instance;
    /**
     * Set by setVersion; while showVersion is true, paint draws "V" plus this text at x
     * screenWidth - 100, y 60.
     */
    private String versionText = "0";
    private boolean showVersion = false;
    
    /**
     * Created on entering state 3 and dropped, after GameStateMachine.resetWorld, whenever
     * setState(2) runs, so a return to the menu ends the running game.
     */
    GameStateMachine scene;
    private MenuScreen menuScreen;
    private int state;
    /**
     * Holds the state that pause() interrupted, so that any key in state 13 can return to it.
     */
    private int previousState;
    private boolean loaded;
    
    /**
     * Only read in setState(8), where it is passed to the BattleScene together with a level-0
     * test.
     */
    public static boolean fastMode;
    /**
     * When true, a finished stage load goes back to the menu state instead of play.
     */
    public static boolean debugMode;
    
    /**
     * 96 strings read from /text.bin in state 5; drawTextIndex accepts indices 1..95 and stage
     * loading draws a tip from the indices starting at 78.
     */
    public static String[] texts = null;
    
    /**
     * Three save slots; a null entry is an empty slot and is stored as "0|".
     */
    public static int[][] savedNames = new int[][] { null, null, null };
    /**
     * Index 1 is the volume level, 3 the ending flag, 4 and 6 the hard mode flags, and 5 the coins.
     */
    public static int[] saveData = null;
    /**
     * Copied into savedNames[savedSlot] by saveNames; index 8 is the score that is compared with,
     * and stored into, the ranking.
     */
    public static int[] playerStats = null;
    
    /**
     * Four ranking rows of three letter codes each, kept in the same row order as rankScores[0],
     * rankLevels and rankOccupied when a score is inserted.
     */
    public static int[][] rankStats = null;
    public static int[] rankFlags = null;
    public static int[] rankLevels = null;
    /**
     * Two rows of four; row 0 is the ranking that initials entry sorts into, and row 1 is only
     * saved and loaded here.
     */
    public static int[][] rankScores = null;
    /**
     * The default table leaves all four false, so getBestScore reports 0 and any finished game
     * qualifies for entry until every slot is occupied.
     */
    public static boolean[] rankOccupied = new boolean[4];
    
    public static int savedSlot = 0;
    public static int level = 0;
    
    /**
     * Letter codes of the three initials, kept within 65..90 (A to Z) by the controls in state 12.
     */
    private static int[] nameChars = new int[] { 65, 65, 65 };
    
    public static final int[] menuOptionWidths = new int[] { 6, 228, 180, 141 };
    private static final int[][] menuCoords = new int[][] { { 0, 0, 34, 9 }, { 0, 9, 22, 9 }, { 0, 9, 19, 9 },
                                                            { 0, 18, 18, 9 }, { 0, 18, 24, 9 } };
    private static final int[][] checkboxCoords = new int[][] { { 0, 130, 40, 60, 128 }, { 200, 130, 40, 60, 512 } };
    /**
     * Both flags are set together by the sound prompt in state 10.
     */
    public static boolean musicOn = false;
    public static boolean sfxOn = false;
    /**
     * Index into GameUtil.volumeLevels, mirrored in saveData[1].
     */
    public static int volumeIndex = 0;
    
    private Image charaImage;
    private Image readImage;
    private AnimSprite dialog;
    private Image backgroundImage;
    private Image pressImage;
    private int scrollY;
    private boolean paused;
    
    /**
     * Frames per second as used by frameInterval.
     */
    public static byte frameDivisor = 16;
    /**
     * Effect ids that paint draws as overlay sprites after each frame, A at x 0 and B at
     * screenWidth; 0 draws nothing.
     */
    private static int effectA = 0;
    private static int effectB = 0;
    private static byte unusedByte = 0;
    
    /**
     * Cleared while the transition sprite plays and set again when it finishes; paint draws the
     * overlays only while this or Settings.enabled is true.
     */
    public static boolean showEffects = true;
    /**
     * Built by loadSpriteSet on entering state 6.
     */
    public static AnimSprite[] sprites;
    private static SpriteSheet spriteSet;
    /**
     * 1 while a transition runs (see setSubState), 0 when idle.
     */
    public byte subState;
    
    private MainMidlet midlet;
    private LoadingScreen loadingScreen;
    public int randomIndex;
    public Image titleImage;
    public Image[] pictures = null;
    public static boolean sceneReady;
    /**
     * Counts ticks 0..9 in state 6; paint uses it with blinkOn to fade the press prompt.
     */
    private int blinkTimer = 0;
    private boolean blinkOn = false;
    /**
     * Stored as the level of a new ranking entry.
     */
    public int playerLevel;
    public static int pressedKey = -1;
    /**
     * ANDed with the key bits in the isKey methods; -1 lets every bit through (2113 & -1 = 2113),
     * while a cleared bit makes that key read as not pressed.
     */
    public static int keyMask = -1;
    
    /**
     * Index of the first of five visible dialog lines; lineCount is the total from the last
     * loadText.
     */
    private static int scrollOffset;
    private static int lineCount;
    /**
     * Recomputed by loadText and scrollDialog.
     */
    public static boolean canScrollUp;
    public static boolean canScrollDown;
    public static String[] dialogLines;
    /**
     * Built in setState(8), then stepped by tick and painted as progress until its loadStep
     * returns true, when it is shown through ResourceLoader.showScreen.
     */
    static BattleScene loader;
    private NameInputScreen nameEntry;
    private Image arrowImage;
    private Image arrowImage2;
    public static boolean finishRequested;

    /**
     * Scales by a percentage from Palette's tables at scaleIndex, multiplying first: with a table
     * value of 150, scaleX(40) is 40 * 150 / 100 = 60.
     */
    public static int scaleX(int v) { return v * Palette.scaleXTable[scaleIndex] / 100; }
    public static int scaleY(int v) { return v * Palette.scaleYTable[scaleIndex] / 100; }
    public static int scaleIndex = 0;

    /**
     * On the first call, loads the progress record. With none saved, or a damaged one, it starts
     * at volume level 1 with 30 coins. It then goes to the sound prompt (state 10). Once state 6
     * has set loaded, later calls only return the menu to screen 15.
     */
    public final void start() {
        if (!loaded) {
            try {
                // The progress record holds one UTF string in the count|value| form that
                // parseIntArray reads.
                byte[] data = ResourceLoader.readRecord("x24c");
                if (data == null) {
                    // A fresh record has 10 ints, the others left at zero.
                    saveData = new int[10];
                    saveData[1] = 1;
                    volumeIndex = saveData[1];
                    saveData[5] = 30;
                } else {
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bis);
                    // If the string is "0|", parseIntArray returns null and the next line throws,
                    // which the catch turns into a fresh record.
                    saveData = parseIntArray(dis.readUTF());
                    volumeIndex = saveData[1];
                    dis.close();
                }
            } catch (Exception e) {
                // A damaged record starts over as none.
                saveData = new int[10];
                saveData[1] = 1;
                volumeIndex = saveData[1];
                saveData[5] = 30;
            }
            // Names and rankings are not read here; tick loads them once the sound prompt in state
            // 10 is answered.
            setState(10);
            GameUtil.setVolumeLevel(volumeIndex);
            return;
        }
        if (2 == state) {
            menuScreen.changeScreen(15);
        }
    }
    
    /**
     * Writes 32 ints in the fixed order that loadRankings reads; changing the order or a count on
     * either side misreads every later field. Any exception is swallowed, so callers get no sign
     * of failure.
     */
    public static void saveRankings() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            
            for (int i = 0; i < rankStats.length; i++) {
                for (int j = 0; j < 3; j++) {
                    dos.writeInt(rankStats[i][j]);
                }
            }
            
            for (int i = 0; i < rankFlags.length; i++) {
                dos.writeInt(rankFlags[i]);
            }
            
            for (int i = 0; i < rankScores.length; i++) {
                for (int j = 0; j < rankScores[i].length; j++) {
                    dos.writeInt(rankScores[i][j]);
                }
            }
            
            for (int i = 0; i < rankLevels.length; i++) {
                dos.writeInt(rankLevels[i]);
            }
            
            // Booleans are stored as ints, 1 for true, and read back as true only when exactly 1.
            for (int i = 0; i < rankOccupied.length; i++) {
                dos.writeInt(rankOccupied[i] ? 1 : 0);
            }
            
            ResourceLoader.writeRecord("y23b", bos.toByteArray());
            dos.close();
        } catch (Exception e) {
            return;
        }
    }
    
    /**
     * Placeholder rows AAA, BBB, CCC and DDD with descending scores, all unoccupied; nothing is
     * written until saveRankings runs.
     */
    public static void resetRankings() {
        rankStats = new int[][] {
            { 65, 65, 65 }, { 66, 66, 66 }, { 67, 67, 67 }, { 68, 68, 68 }
        };
        rankFlags = new int[] { 1, 0, 0, 1 };
        rankLevels = new int[] { 1, 1, 0, 2 };
        rankScores = new int[][] {
            { 40000, 30000, 20000, 10000 }, { 4000, 3000, 2000, 1000 }
        };
        rankOccupied = new boolean[4];
    }
    
    /**
     * Must read in exactly the order and counts that saveRankings writes: 4x3 name codes, 4 flags,
     * 2x4 scores, 4 levels, then 4 occupied flags as ints. That is 32 ints (128 bytes). With no
     * record, or a damaged one, the default table is used.
     */
    private static void loadRankings() {
        try {
            byte[] data = ResourceLoader.readRecord("y23b");
            if (data == null) {
                resetRankings();
                return;
            }
            
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            
            // Sizes are fixed here rather than taken from the record, so a shorter record ends in
            // an EOFException and the catch falls back to the defaults, while extra bytes are
            // ignored.
            rankStats = new int[4][];
            for (int i = 0; i < rankStats.length; i++) {
                rankStats[i] = new int[3];
                for (int j = 0; j < 3; j++) {
                    rankStats[i][j] = dis.readInt();
                }
            }
            
            rankFlags = new int[4];
            for (int i = 0; i < rankFlags.length; i++) {
                rankFlags[i] = dis.readInt();
            }
            
            rankScores = new int[2][];
            for (int i = 0; i < rankScores.length; i++) {
                rankScores[i] = new int[4];
                for (int j = 0; j < rankScores[i].length; j++) {
                    rankScores[i][j] = dis.readInt();
                }
            }
            
            rankLevels = new int[4];
            for (int i = 0; i < rankLevels.length; i++) {
                rankLevels[i] = dis.readInt();
            }
            
            rankOccupied = new boolean[4];
            for (int i = 0; i < rankOccupied.length; i++) {
                int flag = dis.readInt();
                rankOccupied[i] = (flag == 1);
            }
            
            dis.close();
        } catch (Exception e) {
            // A damaged record gives the default table too.
            resetRankings();
        }
    }

    /**
     * Same effect as saveNames.
     */
    public static void saveNamesNow() {
        saveNames();
    }
    
    /**
     * Copies playerStats into the current slot, allocating it on first use, then rewrites all
     * three slots; a null playerStats throws inside the try and nothing is written.
     */
    public static void saveNames() {
        try {
            if (savedNames[savedSlot] == null) {
                savedNames[savedSlot] = new int[playerStats.length];
            }
            System.arraycopy(playerStats, 0, savedNames[savedSlot], 0, playerStats.length);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Each slot is one UTF string; empty slots encode as "0|" and load back as null.
            for (int i = 0; i < savedNames.length; i++) {
                dos.writeUTF(encodeIntArray(savedNames[i]));
            }
            ResourceLoader.writeRecord("x22a", bos.toByteArray());
            dos.close();
        } catch (Exception e) {
            // silently ignore write errors
        }
    }
    
    public static void saveProgress() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // The whole saveData array is rewritten on every call, including from addCoins and
            // cycleVolume.
            dos.writeUTF(encodeIntArray(saveData));
            ResourceLoader.writeRecord("x24c", bos.toByteArray());
            dos.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Both unlock checks read saveData, which is null until start() has run.
     */
    public static boolean isEndingUnlocked() {
        if (saveData[3] == 1)
            return true;
        return false;
    }
    
    public static boolean isHardModeUnlocked() {
        if ((saveData[4] == 1) || (saveData[6] == 1))
            return true;
        return false;
    }
    
    /**
     * Empties only the current slot and rewrites the whole record; playerStats is left as it is.
     */
    public static void clearSavedName() {
        try {
            savedNames[savedSlot] = null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < savedNames.length; i++) {
                dos.writeUTF(encodeIntArray(savedNames[i]));
            }
            ResourceLoader.writeRecord("x22a", bos.toByteArray());
            dos.close();
        } catch (Exception e) {
            return;
        }
    }
    
    public static boolean hasSavedName() {
        if (savedNames != null) {
            for (int i = 0; i < savedNames.length; i++) {
                if (savedNames[i] != null) return true;
            }
        }
        return false;
    }
    
    /**
     * Indices outside 0..2 report false rather than throwing.
     */
    public static boolean hasSavedNameAt(int index) {
        if (savedNames == null) return false;
        if (index >= 0 && index < 3) {
            if (savedNames[index] != null) return true;
        }
        return false;
    }
    
    /**
     * Reads the count|v1|v2|...| form made by encodeIntArray: "2|1|30|" gives {1, 30}. Null, an
     * empty string or a count of 0 gives null. A missing separator makes indexOf return -1 so
     * substring throws, and a non-number makes parseInt throw; both callers catch these.
     */
    private static int[] parseIntArray(String input) {
        if (input == null || input.equals("")) return null;
        
        int start = 0;
        int countEnd = input.indexOf("|", start);
        String countStr = input.substring(start, countEnd);
        int pos = countEnd + 1;
        int count = Integer.parseInt(countStr);
        if (count == 0) return null;
        
        int[] result = new int[count];
        for (int i = 0; i < result.length; i++) {
            int end = input.indexOf("|", pos);
            String valStr = input.substring(pos, end);
            pos = end + 1;
            result[i] = Integer.parseInt(valStr);
        }
        return result;
    }
    
    /**
     * Every value, the last one included, is followed by '|' because parseIntArray looks for a
     * separator after each value. {1, 30} encodes as "2|1|30|" and null as "0|"; an empty array
     * also gives "0|" and so loads back as null.
     */
    private static String encodeIntArray(int[] arr) {
        String result = "";
        if (arr == null) return new StringBuffer().append("0|").append(result).toString();
        
        result = new StringBuffer().append(result).append(arr.length).append("|").toString();
        for (int i = 0; i < arr.length; i++) {
            result = new StringBuffer().append(result).append(arr[i]).append("|").toString();
        }
        return result;
    }
    
    /**
     * Also drops playerStats, so saveNames writes nothing until it is set again.
     */
    public static void resetSavedNames() {
        savedNames = new int[3][];
        savedNames[0] = null;
        savedNames[1] = null;
        savedNames[2] = null;
        playerStats = null;
    }
    
    /**
     * No record clears the slots and playerStats; a damaged record stops at the failing slot,
     * keeping the slots already parsed and leaving the later ones as they were.
     */
    private void loadNames() {
        try {
            byte[] data = ResourceLoader.readRecord("x22a");
            if (data == null) {
                resetSavedNames();
                return;
            }
            
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            for (int i = 0; i < savedNames.length; i++) {
                savedNames[i] = parseIntArray(dis.readUTF());
            }
            dis.close();
        } catch (Exception e) {
            return;
        }
    }
    
    public static void drawTextIndex(Graphics2 g, int index, int x, int y, int anchor) {
        // Index 0, negative indices and indices of 96 or more draw nothing; 96 is the size texts
        // is read with.
        if (index <= 0 || index >= 96) return;
        drawTextString(g, texts[index], x, y, anchor);
    }
    
    public static void drawTextString(Graphics2 g, String text, int x, int y, int anchor) {
        if (text == null) return;
        g.drawString(text, x, y, anchor);
    }

    /**
     * Some transitions in tick and pause assign state directly instead of calling this, and so
     * skip the entry work below.
     */
    public final void setState(int state) {
        this.state = state;
        switch (state) {
        case 2:
            // The menu and the leaderboard and account bindings are built only on the first visit
            // to state 2.
            if (menuScreen == null) {
                menuScreen = new MenuScreen(GameScreen.this);
                LeaderboardScreen.init(midlet);
                Account.bind(midlet, GameScreen.this);
                menuScreen.loadImages();
            }
            menuScreen.changeScreen(0);
            // Leaving a game for the menu resets the shared world and drops the scene, so the next
            // state 3 builds a new one.
            if (scene != null) {
                GameStateMachine.resetWorld();
                scene = null;
            }
            break;
        case 3:
            if (scene == null) {
                scene = new GameStateMachine(this, menuScreen);
            }
            break;
        case 4:
            ResourceLoader.shutdown();
            break;
        case 5:
            // tick drops this LoadingScreen again once it finishes or is skipped.
            loadingScreen = new LoadingScreen();
            try {
                InputStream is = null;
                DataInputStream dis = null;
                is = ResourceLoader.load("/text.bin");
                dis = new DataInputStream(is);
                // A short or failing /text.bin keeps the strings already read and leaves nulls for
                // the rest, which drawTextString skips.
                texts = new String[96];
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = dis.readUTF();
                }
                dis.close();
            } catch (Exception e) {
                // silently ignore text load errors
            }
            GameUtil.playMusic(0, true);
            break;
        case 6:
            // Once loaded is set, start() no longer reloads the save, and later calls only act on the
            // menu.
            loaded = true;
            // Title images must exist before loadSpriteSet, which attaches arrowImage2 to the new
            // sheet.
            loadTitleImages();
            if (pressImage == null) {
                InputStream is = ResourceLoader.load("/ui/press.png");
                pressImage = Image.create(is);
            }
            // The title starts at y 80, and state 7 scrolls it up.
            scrollY = 80;
            loadSpriteSet();
            break;
        case 7:
            break;
        case 8:
            // Title images are released before the stage-loading images are loaded.
            releaseImages();
            // The second argument is true only for level 0 in fast mode.
            loader = new BattleScene(level, (level == 0 && fastMode));
            loadGameImages();
            // A random tip from the texts starting at 78 is wrapped at width 10 for drawLines to
            // show while loading.
            randomIndex = RandomUtil.nextInRange(78, 95);
            dialogLines = GameUtil.splitText(texts[randomIndex], 10, true);
            GameFlags.pendingState = 3;
            break;
        case 9:
        default:
            break;
        case 10:
            break;
        case 11:
            SoundManager.stopAll();
            nameEntry = new NameInputScreen();
            break;
        case 12:
            // Initials restart as AAA, with the cursor on the first letter, each time this state
            // is entered.
            nameChars[0] = 65;
            nameChars[1] = 65;
            nameChars[2] = 65;
            cursorPos = 0;
            InputStream is = ResourceLoader.load("/ui/arw0.png");
            arrowImage = Image.create(is);
            break;
        case 13:
            break;
        }
    }

    public final void startNextStage() {
        finishRequested = true;
        setState(8);
    }

    public final void tick() {
        switch (state) {
        case 0:
        case 1:
        default:
            break;
            
        case 2:
            // The menu music is restarted whenever it has stopped.
            if (!SoundManager.isPlaying()) {
                GameUtil.playMusic(0, true);
            }
            menuScreen.update();
            break;
        case 3:
            scene.updateTick();
            break;
        case 4:
            break;
        case 5:
            LoadingScreen ls = loadingScreen;
            boolean userCancelled = false;
            // Mask 2113 pressed before loading finishes skips the rest of the loading screen.
            if (!ls.loadDone.isDone() && InputState.isPressed(2113)) {
                userCancelled = true;
            }
            ls = loadingScreen;
            boolean done = ls.loadDone.isDone();
            // Either way, the loader's parts are released before moving on to the title (state 6).
            if (userCancelled || done) {
                ls = loadingScreen;
                if (ls.spriteLoader != null) {
                    ls.spriteLoader.release();
                    ls.spriteLoader = null;
                }
                if (ls.loadDone != null) {
                    ls.loadDone.release();
                    ls.loadDone = null;
                    System.gc();
                }
                if (ls.frames != null) {
                    for (int i = 0; i < ls.frames.length; i++) {
                        ls.frames[0] = null;
                    }
                    ls.frames = null;
                }
                loadingScreen = null;
                setState(6);
            } else {
                loadingScreen.update();
            }
            
            break;
        case 6:
            // Every tenth tick blinkTimer resets and blinkOn flips, so the prompt fades one way
            // over 10 ticks and back over the next 10.
            blinkTimer++;
            if (blinkTimer >= 10) {
                blinkOn = !blinkOn;
                blinkTimer = 0;
            }
            if (InputState.isPressed(2113)) {
                // The press prompt image is dropped as the title starts to scroll.
                pressImage = null;
                setState(7);
            }
            break;
        case 7:
            // From 80 the title moves 2 pixels a tick: after 18 ticks it reaches 44, is set to 46
            // and the menu opens.
            scrollY -= 2;
            if (scrollY <= 44) {
                scrollY = 46;
                setState(2);
            }
            break;
        case 8:
            setEffects(0, 0);
            // loadStep does one step per tick; when it reports done, the loading art is dropped
            // and the battle scene is shown.
            if (loader.loadStep()) {
                unloadGameImages();
                ResourceLoader.showScreen(loader);
                // state is assigned directly here, so setState's entry work for 2 or 3 does not
                // run.
                if (debugMode) {
                    state = 2;
                } else {
                    state = 3;
                }
                GameFlags.pendingState = 3;
            }
            break;
        case 13:
            // Mask -1 accepts any key.
            if (InputState.isPressed(-1)) {
                state = previousState;
                // Returning to the menu calls onExit; any other state except stage loading resumes
                // the sound that pause() stopped.
                if (state == 2) {
                    menuScreen.onExit();
                } else if (state != 8) {
                    SoundManager.resume();
                }
            }
            break;
        case 10:
            // touchState is read before the key calls below, so this tick acts on its earlier
            // value; mask 2113 accepts and mask 2 cancels through TouchInput.
            int touchState = TouchInput.touchState();
            if (InputState.isPressed(2113)) {
                TouchInput.acceptTouch();
            } else if (InputState.isPressed(2)) {
                TouchInput.cancelTouch();
            }
            boolean touchHandled = false;
            // 1 turns music and effects on, 2 turns both off; any other value leaves the prompt
            // waiting.
            if (touchState == 1) {
                TouchInput.acceptTouch();
                touchHandled = true;
                musicOn = true;
                sfxOn = true;
            } else if (touchState == 2) {
                TouchInput.cancelTouch();
                touchHandled = true;
                musicOn = false;
                sfxOn = false;
            }
            if (touchHandled) {
                SoundManager.setMusicOn(musicOn);
                SoundManager.setSfxOn(sfxOn);
            }
            // Names, rankings and the saved volume are loaded only after an answer, then text
            // loading starts.
            if (touchHandled) {
                loadNames();
                loadRankings();
                volumeIndex = saveData[1];
                setState(5);
            }
            break;
        case 11:
            boolean entryDone = nameEntry.update();
            if (entryDone) {
                nameEntry.release();
                nameEntry = null;
                boolean showGameOverRanking = false;
                // The player qualifies if the score in playerStats[8] reaches any row-0 score or
                // if any slot is unoccupied, so with the default table every game qualifies.
                for (int i = 0; i < rankScores[0].length; i++) {
                    if (playerStats[8] >= rankScores[0][i] || !rankOccupied[i]) {
                        showGameOverRanking = true;
                        break;
                    }
                }
                // Otherwise the menu comes back with its core images reloaded and the menu music
                // playing.
                if (!showGameOverRanking) {
                    setState(2);
                    menuScreen.reloadCoreImages();
                    GameUtil.playMusic(0, true);
                } else {
                    setState(12);
                }
            }
            break;
        case 12:
            // Effect 27 maps to sprite 10 and is drawn as the left overlay while initials are
            // entered.
            setEffects(27, 0);
            // On mask 2113 the score bubbles up from the bottom row: each row it reaches is moved
            // down one place and the new entry written over it. With 40000, 30000, 20000, 10000
            // and a score of 25000, row 3 becomes 25000; then row 2's 20000 moves to row 3 and row
            // 2 becomes 25000; rows 1 and 0 fail the test, giving 40000, 30000, 25000, 20000.
            if (InputState.isPressed(2113)) {
                boolean inserted = false;
                for (int i = rankScores[0].length - 1; i >= 0; i--) {
                    // An unoccupied bottom row takes any score, so 5000 against the default table
                    // lands in row 3 only.
                    if (playerStats[8] >= rankScores[0][i] || (i == (rankScores[0].length - 1) && !rankOccupied[i])) {
                        inserted = true;
                        // Moving a row down copies its score, level, occupied flag and letters;
                        // rankFlags are not moved.
                        if (i < rankScores[0].length - 1) {
                            rankScores[0][i + 1] = rankScores[0][i];
                            rankLevels[i + 1] = rankLevels[i];
                            rankOccupied[i + 1] = rankOccupied[i];
                            for (int c = 0; c < rankStats[i + 1].length; c++) {
                                rankStats[i + 1][c] = rankStats[i][c];
                            }
                        }
                        rankScores[0][i] = playerStats[8];
                        rankLevels[i] = playerStats[5];
                        rankLevels[i] = playerLevel;
                        rankOccupied[i] = true;
                        for (int c = 0; c < nameChars.length; c++) {
                            rankStats[i][c] = nameChars[c];
                        }
                    }
                }
                // The table is saved only when an entry was written.
                if (inserted) {
                    saveRankings();
                }
                arrowImage = null;
                setState(2);
                menuScreen.reloadCoreImages();
                GameUtil.playMusic(0, true);
            } else if (InputState.isPressed(260)) {
                nameChars[cursorPos]--;
                if (nameChars[cursorPos] < 65) {
                    nameChars[cursorPos] = 90;
                }
            } else if (InputState.isPressed(16392)) {
                nameChars[cursorPos]++;
                if (nameChars[cursorPos] > 90) {
                    nameChars[cursorPos] = 65;
                }
            } else if (InputState.isPressed(4128)) {
                cursorPos++;
                if (cursorPos == 3) {
                    cursorPos = 0;
                }
            } else if (InputState.isPressed(1040)) {
                cursorPos--;
                if (cursorPos < 0) {
                    cursorPos = 2;
                }
            }
            break;
        }
    }
    
    /**
     * Index 0..2 of the initial being edited in state 12.
     */
    private byte cursorPos = 0;

    /**
     * During play the scene opens its own menu; other states are parked in state 13 until a key is
     * pressed, and a second pause while parked keeps the first saved state.
     */
    public final void pause() {
        SoundManager.stopAll();
        if (state == 3) {
            scene.openMenu();
        } else if (state != 13) {
            previousState = state;
            state = 13;
        }
    }

    /**
     * Loads the art that drawProgress needs during stage loading; images already held are kept,
     * but every call builds a new dialog sprite.
     */
    public final void loadGameImages() {
        releaseImages();
        String path = "/load/";
        if (charaImage == null) {
            String file = new StringBuffer().append(path).append("chara").append(".png").toString();
            InputStream is = ResourceLoader.load(file);
            charaImage = Image.create(is);
        }
        if (readImage == null) {
            String file = new StringBuffer().append(path).append("read").append(".png").toString();
            InputStream is = ResourceLoader.load(file);
            readImage = Image.create(is);
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.load("/d/dlg.dat", null, null);
        dialog = new AnimSprite(sheet);
        dialog.setAnimation(6);
        path = "/op/pictures/";
        if (backgroundImage == null) {
            // Background 2.png is the same file that loadTitleImages uses.
            path = new StringBuffer().append(path).append(2).append(".png").toString();
            InputStream is = ResourceLoader.load(path);
            backgroundImage = Image.create(is);
        }
    }
    
    /**
     * backgroundImage is kept; dialog is released without a null check, so it must have been
     * loaded.
     */
    public final void unloadGameImages() {
        charaImage = null;
        readImage = null;
        dialog.release();
        dialog = null;
    }

    /**
     * Draws the second 111-row band of charaImage in full, then the first band over it, clipped to
     * 111 - percent*111/100 rows from y 105, so the cover shrinks as loading advances: 111 rows at
     * 0, 56 at 50, none at 100.
     */
    public final void drawProgress(Graphics2 g, int percent) {
        GameUtil.fillScreen(g, 0);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 58, 36);
        }
        int textY = Palette.bottomY;
        g.drawRegion(charaImage, 0, 111, 120, 111, 0, 120, 160, 3);
        if (percent < 100) {
            g.setClip(0, 105, Palette.screenWidth, 111 - (percent * 111 / 100));
            g.drawRegion(charaImage, 0, 0, 120, 111, 0, 120, 160, 3);
            // Restores the clip to the full screen down to Palette.bottomY for the drawing that
            // follows.
            g.setClip(0, 0, Palette.screenWidth, Palette.bottomY);
        }
        dialog.draw(g, 0, textY);
        g.drawImage(readImage, 31, 235, 0);
    }

    /**
     * Lines stack from y 254 with a 2-pixel gap: with a font height of 16 they sit at 254, 272 and
     * 290.
     */
    public static void drawLines(Graphics2 g, String[] lines) {
        if (lines == null) return;
        g.setColorRGB(133, 78, 119);
        g.setStyle(0);
        int lineHeight = g.fontHeight();
        int gap = 2;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 120, 254 + i * (lineHeight + gap), 17);
        }
    }

    /**
     * Draws the current state, then the effect overlays and the version label over it.
     */
    public final void paint(Graphics2 g) {
        switch (state) {
        case 0:
        case 1:
        case 4:
        case 9:
        default:
            break;
        case 2:
            menuScreen.render(g);
            break;
        case 3:
            GameUtil.fillScreen(g, 0);
            scene.render(g);
            break;
        case 5:
            GameUtil.fillScreen(g, 0x101010);
            if (loadingScreen != null) {
                loadingScreen.render(g);
                GameUtil.drawText(g, texts[12], 0, 0xFFFFFF, 0, Palette.bottomY, 36);
            }
            break;
        case 6:
        case 7:
            drawBackground(g);
            if (state == 6) {
                g.setColor(0xFF0000);
                g.saveState();
                // The alpha rises 0, 24, ... 216 while blinkOn is true and falls 255, 231, ... 39
                // otherwise, following blinkTimer.
                g.setAlpha(blinkOn ? (blinkTimer * 24) : (0xFF - blinkTimer * 24));
                g.drawImage(pressImage, Palette.titleX, 222, 17);
                g.restoreState();
            }
            break;
        case 8:
            drawProgress(g, loader.loadProgress());
            drawLines(g, dialogLines);
            setEffects(0, 0);
            break;
        case 10:
            TouchInput.draw(g, 240, 320);
            break;
        case 11:
            nameEntry.render(g);
            break;
        case 12:
            GameUtil.fillScreen(g, 0);
            g.setColorRGB(255, 186, 0);
            g.setStyle(2);
            g.drawString("请输入阁下的名字", Palette.titleX, 80, 17);
            g.setStyle(0);
            g.setColor(0xFFFFFF);
            // Three letters 28 pixels apart, centred on titleX: startX is titleX - 42 and letter i
            // sits at startX + 28*i + 14.
            int startX = Palette.titleX - ((nameChars.length * 28) / 2);
            for (int i = 0; i < nameChars.length; i++) {
                g.drawString(new StringBuffer().append("").append((char) nameChars[i]).toString(), startX + i * 28 + 14, 180, 33);
            }
            // The cursor underline shows for one 256 ms period out of every three.
            boolean blinkState = (((System.currentTimeMillis() >> 8) % 3L) == 0);
            if (blinkState) {
                // The underline spans the letter's cell minus 8 pixels on each side, 12 pixels
                // wide.
                g.drawLine(startX + cursorPos * 28 + 8, 180, startX + (cursorPos + 1) * 28 - 8, 180);
            }
            g.setColorRGB(102, 102, 102);
            // Two 5x3 pieces from rows 0 and 3 of arrowImage are drawn to the left of the letters.
            g.drawRegion(arrowImage, 0, 0, 5, 3, 0, startX - 2, 167, 0);
            g.drawRegion(arrowImage, 0, 3, 5, 3, 0, startX - 2, 175, 0);
            break;
        case 13:
            GameUtil.fillScreen(g, 0xFFFFFF);
            GameUtil.drawText(g, "暂停", 0, 0, 120, 128, 17);
            g.drawString("请按任意键", 120, 180, 17);
            setEffects(0, 0);
            break;
        }
        int transY = Palette.bottomY;
        // Overlays draw at y bottomY, A at the left edge and B at screenWidth.
        if (showEffects || Settings.enabled) {
            if (effectA != 0) {
                sprites[effectToSprite(effectA)].draw(g, 0, transY);
            }
            if (effectB != 0) {
                sprites[effectToSprite(effectB)].draw(g, Palette.screenWidth, transY);
            }
        }
        if (showVersion) {
            GameUtil.drawText(g, new StringBuffer().append("V").append(versionText).toString(), 0, 0xFFFFFF, Palette.screenWidth - 100, 60, 24);
        }
    }

    /**
     * Used by states 6 and 7, where scrollY moves the title.
     */
    public final void drawBackground(Graphics2 g) {
        GameUtil.fillScreen(g, 0);
        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawImage(titleImage, Palette.titleX, scrollY, 17);
    }
    
    /**
     * Also detaches arrowImage2 from the shared sprite sheet so the image can be freed;
     * loadTitleImages attaches it again.
     */
    private void releaseImages() {
        titleImage = null;
        backgroundImage = null;
        arrowImage2 = null;
        if (spriteSet != null) {
            spriteSet.setImage(0, null);
        }
        if (pictures != null) {
            pictures[0] = null;
            pictures[1] = null;
            pictures = null;
        }
    }
    
    /**
     * Loads only the images that are null, so repeated calls reuse the ones held.
     */
    public final void loadTitleImages() {
        String path = "/op/pictures/";
        String imgPath;
        if (arrowImage2 == null) {
            imgPath = "/ui/arrow_0.png";
            InputStream is = ResourceLoader.load("/ui/arrow_0.png");
            arrowImage2 = Image.create(is);
        }
        if (backgroundImage == null) {
            imgPath = new StringBuffer().append(path).append(2).append(".png").toString();
            InputStream is = ResourceLoader.load(imgPath);
            backgroundImage = Image.create(is);
        }
        if (titleImage == null) {
            imgPath = new StringBuffer().append(path).append(8).append(".png").toString();
            InputStream is = ResourceLoader.load(imgPath);
            titleImage = Image.create(is);
        }
        // When the sheet does not exist yet, loadSpriteSet attaches the image as it builds the
        // sheet.
        if (spriteSet != null) {
            spriteSet.setImage(0, arrowImage2);
        }
        if (pictures == null) {
            pictures = new Image[2];
            InputStream is = ResourceLoader.load("/op/pictures/14.png");
            pictures[0] = Image.create(is);
            is = ResourceLoader.load("/end/pictures/21.png");
            pictures[1] = Image.create(is);
        }
    }

    /**
     * Acts only after requestExit has set paused.
     */
    public final void leave() {
        if (!paused) return;
        if (null != scene) {
            GameStateMachine.resetWorld();
        }
        TouchInput.reset();
    }

    public final void requestExit() {
        SoundManager.stopAll();
        paused = true;
        ResourceLoader.shutdown();
    }

    /**
     * Integer milliseconds per frame; a divisor of 16 gives 62.
     */
    public final int frameInterval() {
        return 1000 / frameDivisor;
    }

    /**
     * Nothing to load before the first start().
     */
    public final boolean loadStep() {
        return true;
    }

    public final int loadProgress() {
        return 100;
    }

    /**
     * Zero for either id hides that overlay; paint reads both on every frame.
     */
    public static void setEffects(int a, int b) {
        effectA = a;
        effectB = b;
    }

    /**
     * All 20 sprites share one sheet, whose image 0 is arrowImage2. Sprites 10..16 play animations
     * 0..6 of group 3 once and are the targets of effectToSprite. Sprite 6 is the transition.
     */
    private void loadSpriteSet() {
        sprites = new AnimSprite[20];
        int[] varDescOffsets = new int[] { 0, 1, 2, 3, 4, 5, 6 };
        spriteSet = new SpriteSheet();
        spriteSet.load("/ui/arrow.dat", null, varDescOffsets);
        spriteSet.setImage(0, arrowImage2);
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new AnimSprite(spriteSet);
        }
        sprites[0].setSequence(0);
        sprites[0].setAnimation(0);
        sprites[0].setLooping(true);
        sprites[1].setSequence(1);
        sprites[1].setAnimation(7);
        sprites[2].setSequence(1);
        sprites[2].setAnimation(2);
        sprites[3].setSequence(1);
        sprites[3].setAnimation(1);
        sprites[4].setSequence(1);
        sprites[4].setAnimation(3);
        sprites[4].setLooping(true);
        sprites[5].setSequence(1);
        sprites[5].setAnimation(5);
        sprites[5].setLooping(true);
        sprites[6].setSequence(2);
        sprites[6].setAnimation(0);
        sprites[17].setSequence(2);
        sprites[17].setAnimation(2);
        sprites[7].setSequence(2);
        sprites[7].setAnimation(3);
        sprites[7].setLooping(true);
        sprites[8].setSequence(2);
        sprites[8].setAnimation(4);
        sprites[9].setSequence(1);
        sprites[9].setAnimation(0);
        for (int i = 10; i <= 16; i++) {
            sprites[i].setSequence(3);
            sprites[i].setAnimation(i - 10);
            sprites[i].setLooping(false);
        }
    }
    
    /**
     * Seven sprites, 10..16, serve eight ids because 37 and 63 share sprite 12; any other id gives
     * -1.
     */
    private static byte effectToSprite(int effectId) {
        byte spriteIdx = -1;
        switch (effectId) {
        case 77: spriteIdx = 11; break;
        case 12: spriteIdx = 16; break;
        case 37: case 63: spriteIdx = 12; break;
        case 38: spriteIdx = 13; break;
        case 27: spriteIdx = 10; break;
        case 65: spriteIdx = 15; break;
        case 54: spriteIdx = 14; break;
        }
        return spriteIdx;
    }

    /**
     * Advances sprite 6 one step per call after drawing it; when it finishes, the overlays return
     * and subState goes back to 0.
     */
    public final void drawTransition(Graphics2 g) {
        sprites[6].draw(g);
        sprites[6].update();
        if (sprites[6].isFinished()) {
            showEffects = true;
            setSubState((byte) 0);
        }
    }

    /**
     * Entering 1 rewinds the transition sprite and hides the overlays until drawTransition sees
     * the sprite finish.
     */
    public final void setSubState(byte s) {
        subState = s;
        if (s == 1) {
            sprites[6].setFrame(0);
            showEffects = false;
        }
    }

    public final boolean isSubStateIdle() {
        boolean idle = false;
        if (0 == subState) {
            idle = true;
        }
        return idle;
    }

    public GameScreen(MainMidlet m) {
        instance = this;
        midlet = m;
    }
    
    /**
     * True when the masked key is reported by either InputState.isHeld or isPressed.
     */
    public static boolean isKeyActive(int key) {
        if (isKeyDown(key) || isKeyHeld(key)) {
            return true;
        }
        return false;
    }
    
    /**
     * isKeyDown asks InputState.isHeld and isKeyHeld asks isPressed; each masks the key with
     * keyMask first.
     */
    public static boolean isKeyDown(int key) {
        int k = key & keyMask;
        return InputState.isHeld(k);
    }
    
    public static boolean isKeyHeld(int key) {
        int k = key & keyMask;
        return InputState.isPressed(k);
    }
    
    public static boolean isKeyReleased(int key) {
        int k = key & keyMask;
        return InputState.wasReleased(k);
    }

    /**
     * The two listed version strings hide the label; any other string shows it.
     */
    public final void setVersion(String version) {
        versionText = version;
        showVersion = true;
        if (version.equals("1.0.0")) {
            showVersion = false;
        } else if (version.equals("1.0")) {
            showVersion = false;
        }
    }
    
    /**
     * Draws five dialog lines from scrollOffset, 25 pixels apart from y 122, so loadText must have
     * run and at least scrollOffset + 5 lines must exist; the first line picks one of three
     * layouts.
     */
    public static void drawNameList(Graphics2 g) {
        g.setStyle(0);
        g.setColor(0);
        String firstLine = dialogLines[0];
        String testChar = texts[22];
        // Layout one applies when the first line holds the first character of texts[22]: lines
        // start at x 50, and a leading 'S' is dropped and indents that line by 40.
        boolean containsTestChar = firstLine.indexOf(testChar.charAt(0)) != -1;
        boolean isEnglishTitle = dialogLines[0].equals("魅影忍者");
        int charWidth = g.stringWidth("中");
        // Centres 11 character widths on centerX: with a width of 12, startX is centerX - 66.
        int startX = centerX - (charWidth * 11 >> 1);
        for (int i = 0; i < 5; i++) {
            if (containsTestChar) {
                int x = 50;
                String line = dialogLines[scrollOffset + i];
                if (line.charAt(0) == 'S') {
                    line = line.substring(1);
                    x += 40;
                }
                drawTextString(g, line, x, 120 + i * 25 + 2, 0x14);
            } else if (isEnglishTitle) {
                String line = dialogLines[scrollOffset + i];
                int x = centerX;
                int anchor = 0x11;
                if (line.charAt(0) == 'L') {
                    line = line.substring(1, line.length());
                    x = startX = centerX - (charWidth << 3 >> 1);
                    anchor = 0x14;
                }
                drawTextString(g, line, x, 120 + i * 25 + 2, anchor);
            } else {
                // Layout three puts every line at startX.
                String line = dialogLines[scrollOffset + i];
                drawTextString(g, line, startX, 120 + i * 25 + 2, 0x14);
            }
        }
    }
    
    /**
     * Wraps texts[index] at width 11 and scrolls back to the top; with 5 lines or fewer, nothing
     * can scroll.
     */
    public final void loadText(int index, boolean autoWrap) {
        canScrollUp = false;
        canScrollDown = true;
        scrollOffset = 0;
        lineCount = 0;
        if (dialogLines != null) {
            for (int i = 0; i < dialogLines.length; i++) {
                dialogLines[i] = null;
            }
            dialogLines = null;
        }
        dialogLines = GameUtil.splitText(texts[index], 11, autoWrap);
        if (dialogLines != null) {
            lineCount = dialogLines.length;
        }
        if (lineCount <= 5) {
            canScrollDown = false;
        }
    }
    
    /**
     * Held masks 260 and 16392 move the window by one line per call, clamped to 0 and lineCount -
     * 5: with 8 lines the offset stops at 3, where canScrollDown turns false.
     */
    public static void scrollDialog() {
        if (InputState.isHeld(260)) {
            scrollOffset = --scrollOffset;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (InputState.isHeld(16392)) {
            scrollOffset = ++scrollOffset;
            if (scrollOffset + 5 >= lineCount) {
                scrollOffset = lineCount - 5;
            }
        }
        canScrollUp = ((scrollOffset == 0) ? false : true);
        canScrollDown = !(scrollOffset + 5 == lineCount);
    }

    /**
     * Steps through GameUtil.volumeLevels with wrap-around and saves the choice in saveData[1].
     */
    public static void cycleVolume() {
        volumeIndex++;
        if (volumeIndex >= GameUtil.volumeLevels.length) {
            volumeIndex = 0;
        }
        GameUtil.setVolumeLevel(volumeIndex);
        saveData[1] = volumeIndex;
        saveProgress();
    }
    
    /**
     * Negative amounts spend coins, and the total never drops below 0: 10 coins plus -25 gives 0.
     * Every call saves progress.
     */
    public static void addCoins(int amount) {
        saveData[5] += amount;
        if (saveData[5] <= 0) {
            saveData[5] = 0;
        }
        saveProgress();
    }
    
    public static int getCoins() {
        return saveData[5];
    }
    
    /**
     * Returns the row-0 score of the first occupied row, or 0 when no row is occupied, as with the
     * default table.
     */
    public static int getBestScore() {
        for (int i = 0; i < rankOccupied.length; i++) {
            if (rankOccupied[i]) {
                return rankScores[0][i];
            }
        }
        return 0;
    }
}
