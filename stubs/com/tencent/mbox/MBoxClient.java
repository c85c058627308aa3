/*
 * Stand-in for the QQ community SDK (com.tencent.mbox), which no registry serves: a small
 * community kept on this machine. Uploaded scores are stored in a record store, ranking requests
 * answer them best first, and the community screen lists them until the player backs out.
 */
package com.tencent.mbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

public class MBoxClient implements CommandListener {
    private static final String STORE = "MBOX_RANK";
    private static final String PLAYER = "本机玩家";
    /**
     * A ranking answer carries at most this many rows.
     */
    private static final int ROWS = 10;

    private final Display display;
    private final Displayable returnTo;
    private final InfoListener listener;
    private Displayable previous;
    private volatile boolean inForum;

    public MBoxClient(MIDlet midlet, Display display, Displayable returnTo, InfoListener listener,
            int width, int height, int leftSoftKey, int rightSoftKey, int gameId, int channelId, String model) {
        this.display = display;
        this.returnTo = returnTo;
        this.listener = listener;
    }

    /**
     * Stores the score and answers notify(3, ...).
     */
    public void uploadUserData(int score, String nickName, int a, int b, String c, String d, String e) {
        String name = nickName == null || nickName.length() == 0 ? PLAYER : nickName;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(score);
            out.writeUTF(name);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
            listener.notify(3, new ResponseInfo(-1, "上传失败，请稍后再试。"));
            return;
        }
        listener.notify(3, new ResponseInfo(0, "上传成功！积分已保存至社区。"));
    }

    /**
     * 2002 asks for the ranking: notify(12, ...) with "score|name|#|" per row, best first.
     */
    public void requestData(int type) {
        if (type != 2002) {
            return;
        }
        Vector board;
        try {
            board = readBoard();
        } catch (Exception ex) {
            listener.notify(12, new ResponseInfo(-1, "读取排行榜失败。"));
            return;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < board.size() && i < ROWS; i++) {
            String[] row = (String[]) board.elementAt(i);
            text.append(row[0]).append('|').append(row[1]).append("|#|");
        }
        listener.notify(12, new ResponseInfo(0, text.toString()));
    }

    /**
     * Shows the community screen with the best rows of the board; isInForum stays true until the
     * player backs out.
     */
    public void startMBox(int page, int rows) {
        Form form = new Form("QQ社区");
        try {
            Vector board = readBoard();
            if (board.size() == 0) {
                form.append("暂无记录");
            }
            for (int i = 0; i < board.size() && i < rows; i++) {
                String[] row = (String[]) board.elementAt(i);
                form.append((i + 1) + ". " + row[1] + "  " + row[0] + "\n");
            }
        } catch (Exception ex) {
            form.append("读取排行榜失败。");
        }
        form.addCommand(new Command("返回", Command.BACK, 1));
        form.setCommandListener(this);
        previous = display.getCurrent();
        inForum = true;
        display.setCurrent(form);
    }

    public boolean isInForum() {
        return inForum;
    }

    public void commandAction(Command command, Displayable displayable) {
        display.setCurrent(returnTo != null ? returnTo : previous);
        inForum = false;
    }

    /**
     * The stored rows as {score, name}, best score first.
     */
    private static Vector readBoard() throws Exception {
        Vector board = new Vector();
        Vector scores = new Vector();
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                int score = in.readInt();
                String name = in.readUTF();
                int at = 0;
                while (at < scores.size() && ((Integer) scores.elementAt(at)).intValue() >= score) {
                    at++;
                }
                scores.insertElementAt(new Integer(score), at);
                board.insertElementAt(new String[] {String.valueOf(score), name}, at);
            }
        } finally {
            store.closeRecordStore();
        }
        return board;
    }
}
