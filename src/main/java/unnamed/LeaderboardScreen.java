/*
 * Runs a score upload dialog and a top-ten leaderboard through MBoxClient. init builds the client
 * and registers the single instance as its listener. handleInput and drawScreen step the dialog
 * through state 0 (prompt), 1 (sending) and 2 (result), while updateLogic and drawRankings request
 * and show the rankings. Replies arrive later through notify, which fills result and, for a
 * successful rankings reply, rankings. All state is static and outlives a visit, so reset must run
 * on leaving.
 */
package unnamed;

import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import game.GameUtil;
import game.Palette;

public final class LeaderboardScreen implements InfoListener {

    /**
     * init overwrites these four with 240x320 and their halves; until then MID_X is 0.
     */
    private static int WIDTH = 0;
    private static int HEIGHT = 320;
    private static int MID_X = WIDTH >> 1;
    private static int MID_Y = HEIGHT >> 1;
    private static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    private static MBoxClient forumClient;
    /**
     * Upload prompt for a nonzero score; entry 1 is blank and handleInput writes the score into
     * it.
     */
    private static final String[] tip1 = {"您的最高得分是", "", "是否上传?", " ", "上传积分即可保存至", "社区并与其他QQ", "玩家分享！"};
    private static LeaderboardScreen form;
    /**
     * Message for a zero score; entry 1 likewise receives the score.
     */
    private static final String[] tip2 = {"您当前的积分：", "", "请先进入团队PK", "专用赛道获得", "一个积分后，", "再进行上传。"};
    /**
     * The message to display.
     */
    private static String[] mess;
    /**
     * Refreshed on every handleInput call.
     */
    private static int score;
    /**
     * 0: Tell the player his score.
     * 1: Waiting for the response.
     * 2: Show the result.
     */
    private static int state;
    /**
     * 发送榜结果,分别记录返回码和返回消息
     */
    private static String[] result;

    /* 排行榜 */
    private static String[][] rankings;

    /**
     * Index into buttons, or -1 to hide the label; rightButton works the same way.
     */
    private static int leftButton;

    private static int rightButton;

    private static final String[] buttons;

    /**
     * Makes updateLogic send its request only once until reset clears it.
     */
    private static boolean requested;

    /**
     * Start of the 30-second window after which drawRankings reports failure.
     */
    public static long requestTime = 0;

    /**
     * First ranking row shown; scrolling keeps it in 0..6 so four rows never run past the tenth.
     */
    private static int charIndex;

    /**
     * Set on the first handleInput call after reset, so the message and buttons are chosen once
     * per visit.
     */
    private static boolean bIsTest;

    private static int rightButtonX;

    private static int buttonY;

    /**
     * Panel rectangle as x, y, width, height, built from the button positions in the static block.
     */
    private static int[] colorIndex;

    /**
     * Set once any rankings reply arrives, which suppresses the timeout message.
     */
    private static boolean returnWithUpload = false;

    public static void init(MIDlet m) {
        WIDTH = 240;
        HEIGHT = 320;
        MID_X = WIDTH >> 1;
        MID_Y = HEIGHT >> 1;
        form = new LeaderboardScreen();
        // parseInt reads "018" as decimal 18.
        forumClient = new MBoxClient(m,
                Display.getDisplay(m),
                Display.getDisplay(m).getCurrent(),
                form,
                WIDTH,
                HEIGHT,
                -6,
                -7,
                Integer.parseInt("018"),
                Integer.parseInt("132"),
                "Z600");
        setButtons(-1, -1);
    }

    /**
     * Returns true only when the right soft key is pressed, which also resets the screen.
     */
    public static boolean updateLogic(boolean leftSoftKey, boolean rightSoftKey, boolean up, boolean down) {
        boolean back = false;
        if (form == null) {
            charIndex = 0;
            return false;
        }

        /* Sends request */
        if (!requested) {
            // The reply comes back through notify; requestTime starts the timeout used by
            // drawRankings.
            forumClient.requestData(2002);
            requestTime = System.currentTimeMillis();
            requested = true;
            setButtons(0, 3); //激活'返回'按钮
        }

        /* Handles input */
        if (rightSoftKey) {
            back = true;
            reset();
            setButtons(-1, -1);
        }
        if (leftSoftKey) {
            // Blocks until the community screen closes.
            openForum();
        }

        /* Handles scrolling */
        if (up) {
            charIndex = charIndex <= 0 ? 0 : charIndex - 1;
        }
        if (down) {
            charIndex += 1;
            if (charIndex >= 6) {
                charIndex = 6;
            }
        }

        return back;
    }

    public static void drawRankings(Graphics2 g, Image arrows) {
        g.setColor(0xFFFFFF);
        // result and rankings are static, read here through the instance.
        String[] res = form.result;
        String[][] paiming = form.rankings;

        // result starts as an empty array from the static block, so this passes and the waiting
        // text shows before any reply.
        if (res == null) {
            return;
        }

        g.setStyle(0);
        g.setColor(0);
        if (paiming == null) {
            // For example, 31 seconds after the request with no reply yet, the failure text
            // replaces the waiting text.
            boolean timeOut = System.currentTimeMillis() - requestTime >= 30000
                    && !returnWithUpload;
            g.drawString(timeOut == false ? "请稍候..." : "发送失败!", MID_X, 193, 33);
            return;
        }

        // A parse error in parseRankings sets result[0] to "1", so a malformed reply lands in the
        // no-record branch.
        if (res[0].equals("0")) {
            // Each header is drawn twice, one pixel apart, which thickens it.
            g.drawString("排名", 30, 143, 33);
            g.drawString("排名", 30 + 1, 143, 33);
            g.drawString("昵称", 70, 143, 33);
            g.drawString("昵称", 70 + 1, 143, 33);
            g.drawString("积分", 180, 143, 33);
            g.drawString("积分", 180 + 1, 143, 33);
            // Draws at most four rows from charIndex; with charIndex 2, ranks 3 to 6 go at y 168,
            // 193, 218 and 243.
            for (int i = charIndex; i < charIndex + 4 && i < 10; i++) {
                g.drawString(new StringBuffer().append("").append(i + 1).toString(), 30, 143 + (i - charIndex + 1) * 25, 36);
                // Rows that parseRankings did not fill are null and show as dashes.
                String name = new StringBuffer().append("").append(paiming[i][1] == null ? "-----" : paiming[i][1]).toString();
                g.drawString(name, 64, 143 + (i - charIndex + 1) * 25, 36);
                String points = new StringBuffer().append("").append(paiming[i][0] == null ? "-----" : paiming[i][0]).toString();
                g.drawString(points, 174, 143 + (i - charIndex + 1) * 25, 36);
            }

            if (charIndex > 0) {
                g.drawRegion(arrows, 0, 0, 11, 6, 0, Palette.arrowX, 143, 33);
            }

            // The down arrow shows up to charIndex 5; at 6 the tenth row is already visible.
            if (charIndex + 4 < 10) {
                g.drawRegion(arrows, 0, 6, 11, 6, 0, Palette.arrowX, 250, 17);
            }
        } else {
            g.drawString("暂无记录", MID_X, 193, 33);
        }

    }

    /**
     * 控制数据排行榜流程逻辑
     */
    public static boolean handleInput(int points, boolean leftSoftKey, boolean rightSoftKey) {
        // points is the current score. The first call after reset picks the message: a zero score
        // gets only a back button, any other score an upload prompt.
        boolean back = false;
        /* 获得当前积分 */

        if (!bIsTest) {
            bIsTest = true;
            result = null; //当前记录

            // A zero score can never be uploaded: case 0 ignores the left key for it.
            if (points == 0) {
                mess = tip2;
                setButtons(-1, 3); // 显示一个返回按钮
            } else {
                mess = tip1;
                setButtons(1, 3); // 激活功能按钮A
            }
        }
        form.score = points;

        switch (state) {
            case 0:
                // Writes into the shared tip array, so the last score stays in it after reset.
                mess[1] = new StringBuffer().append("").append(form.score).toString();
                /* 是否发表到社区 */
                if (points != 0 && leftSoftKey) {
                    result = null; //当前记录
                    // The waiting screen shows until the reply moves it to the result (state 2).
                    state = 1;
                    // The reply arrives later through notify.
                    uploadScore(form.score);
                    setButtons(1, 3); // 激活功能按钮A
                }

                if (rightSoftKey) {
                    back = true;
                    reset();
                    setButtons(-1, -1);
                }
                break;
            // Moves on at the next call without waiting; a reply with id 3 in notify also sets
            // state 2.
            case 1:
                state++;
                setButtons(-1, 2);
                break;

            case 2:
                // No reply yet, or result cleared: button 1 is shown and each left press resends
                // the score.
                if ((result == null || result[0] == null)) {
                    setButtons(1, 2);
                    if (leftSoftKey) {
                        uploadScore(form.score);
                    }
                } else {
                    setButtons(0, 2); //激活'返回' 按钮
                }
                if (rightSoftKey) {
                    back = true;
                    reset();
                    setButtons(-1, -1);
                } else if (leftSoftKey && leftButton == 0) {
                    // Only a left button labelled QQ社区 opens the forum; 免费上传 only retries.
                    back = false;
                    openForum();
                    setButtons(-1, -1);
                }
                break;
            default:
                break;
        }

        return back;
    }

    public static void drawScreen(Graphics2 g) {
        g.setStyle(0);
        g.saveState();
        g.setColorRGB(0, 22, 79);
        g.setAlpha(200);
        // Draws the translucent panel at 20,20 with size 200x280.
        g.fillRect(colorIndex[0], colorIndex[1], colorIndex[2], colorIndex[3]);
        g.setColorRGB(21, 117, 175);
        g.setAlpha(0xFFFFFF);
        g.drawRect(colorIndex[0], colorIndex[1], colorIndex[2], colorIndex[3]);
        g.restoreState();

        g.setColor(0xFFFFFF);
        switch (state) {
            case 0:
                if (mess != null) {
                    for (int i = 0; i < mess.length; i++) {
                        // Centres the block vertically: with a font height of 16, seven lines
                        // start at 160 - 56 = 104 and step by 16.
                        g.drawString(mess[i], MID_X, MID_Y - mess.length * font.getHeight() / 2 + i * font.getHeight(), 33);
                        GameUtil.drawText(g, mess[i], 0, 0xFFFFFF, MID_X, MID_Y - mess.length * font.getHeight() / 2 + i * font.getHeight(), 33);
                    }
                }
                break;
            case 1:
                GameUtil.drawText(g, "请稍候...", 0, 0xFFFFFF, MID_X, MID_Y, 17);
                break;
            case 2:
                if (result == null || result[0] == null) {
                    GameUtil.drawText(g, "发送失败!", 0, 0xFFFFFF, MID_X, MID_Y, 17);
                } else {
                    // Wraps the message into lines of 8 characters.
                    String message = result[1];
                    if (message != null) {
                        // (len + 8) % 8 equals len % 8, so a 20-character message gives 2 + 1 = 3
                        // lines: 0-8, 8-16 and 16-20.
                        int lines = message.length() / 8 + ((message.length() + 8) % 8 == 0 ? 0 : 1);
                        for (int i = 0; i < lines; i++) {
                            // The end index is capped at the length for the last, shorter line.
                            GameUtil.drawText(g, message.substring(i << 3, (i << 3) + 8 > message.length() ? message.length() : (i << 3) + 8),
                                    0, 0xFF0000, MID_X, MID_Y - lines * font.getHeight() / 2 + i * font.getHeight(), 17);
                        }
                    }
                }
                break;
            default:
                break;
        }

        if (leftButton != -1) {
            // Left label sits at x 21 and the right one at rightButtonX - 1, both just above
            // buttonY.
            g.drawString(buttons[leftButton], 21, buttonY - 4, 36);
        }
        if (rightButton != -1) {
            g.drawString(buttons[rightButton], rightButtonX - 1, buttonY - 4, 40);
        }
    }

    /**
     * Opens the community screen and holds the calling thread, polling every 100 ms until it
     * closes; an interrupt is printed and polling goes on.
     */
    public static void openForum() {
        forumClient.startMBox(1, 10);
        while (forumClient.isInForum()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True while the community screen is shown.
     */
    static boolean isInForum() {
        // The null check lets this run before init.
        return forumClient != null && forumClient.isInForum();
    }

    /* 上传数据 */
    private static void uploadScore(int m) {
        forumClient.uploadUserData(m, "", 0, 0, "", "", "");
    }

    /* 排行榜数据解析 */
    private static String[][] parseRankings(String string) {
        // Expects entries like "120|Ann|#|95|Bo|#|", giving rows {"120","Ann"} and {"95","Bo"};
        // column 0 is the score, column 1 the name, and null input returns ten empty rows.
        String[][] as = new String[10][2];
        if (string == null) {
            return as;
        }
        String entry = null;
        int cnt = 0;
        int index = 0;
        boolean needToEllipse = false;
        try {
            while (string.equals("") == false) {
                // The text must end exactly after the last "|#|"; otherwise indexOf returns -1 and
                // substring throws.
                index = string.indexOf("|#|");
                entry = string.substring(0, index);
                string = string.substring(index + 3);
                index = entry.indexOf("|");
                as[cnt][0] = entry.substring(0, index);
                entry = entry.substring(index + 1);
                needToEllipse = false;
                // Drops characters from the name until it fits 80 pixels, then marks the cut with
                // "...".
                while (font.stringWidth(entry) > 80) {
                    entry = entry.substring(0, entry.length() - 1);
                    needToEllipse = true;
                }
                if (needToEllipse) {
                    entry = new StringBuffer().append(entry).append("...").toString();
                }
                as[cnt][1] = entry;
                cnt++;
            }
        } catch (Exception e) {
            result[0] = "1";
        }
        return as;
    }

    private static void setButtons(int left, int right) {
        leftButton = left;
        rightButton = right;
    }

    /**
     * result, charIndex and returnWithUpload are kept across reset.
     */
    private static void reset() {
        bIsTest = false;
        requested = false;
        state = 0;
        rankings = null;
        mess = null;
        setButtons(-1, -1);
        System.gc();
    }

    @Override
    public final void notify(int m, ResponseInfo responseInfo) {
        // Every reply overwrites result before its id is checked.
        result = new String[2];
        int code = responseInfo.getCode();
        result[0] = new StringBuffer().append("").append(code).toString();
        result[1] = responseInfo.getMessage();
        // Only reply 12 with code 0 fills rankings; other codes leave it null.
        if (m == 12) {
            returnWithUpload = true;
            if (code == 0) {
                rankings = parseRankings(result[1]);
                return;
            } else if (code == -1) {
                return;
            }
        } else if (m == 3) {
            state = 2;
        }

    }

    static {
        state = 0;
        result = new String[2];
        buttons = new String[]{"QQ社区", "免费上传", "返回游戏", "返回", "确认", "是", "否"};
        requested = false;
        requestTime = 0;
        bIsTest = false;
        rightButtonX = 220;
        buttonY = 300;
        // With the values above this gives {20, 20, 200, 280}.
        colorIndex = new int[]{20, 20, rightButtonX - 20, buttonY - 20};
    }
}
