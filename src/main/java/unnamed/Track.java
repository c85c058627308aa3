package unnamed;

import java.io.IOException;

import game.BattleScene;
import game.GameUtil;

/**
 * One chart of the rhythm challenge. BattleScene loads three per course, starts one, calls update
 * once a tick and draw once a paint; the chart calls back the scene's onHit, onMiss, drawNote and,
 * when it is over, nextStage.
 *
 * Chart file (the resource named by the first argument of load): plain ASCII text, one record a
 * line ending in CRLF (GameUtil.loadLines), no other lines.
 * - The first record is the tempo in beats per minute, e.g. "120".
 * - Every further record is one enemy: "time lane", the time in sixteenth notes from the start
 * of the chart and the lane 0, 1 or 2 (keys 4, 5 and 6), in rising time order.
 *
 * Times are kept in the scene's units: one tick adds 64000 / tempo, as BattleScene's tickStep.
 * An enemy can be struck while it is less than getScrollStep() from its time; once it is that
 * far past, it is a miss and charges.
 */
public final class Track {
    private BattleScene listener;
    private String music;
    private int tempo;
    private int[] times;
    private byte[] lanes;
    /**
     * The clock at the hit, or -1 while not struck (the clock only grows from 0).
     */
    private int[] hitTimes;
    private boolean[] missed;
    private int clock;
    private boolean ended;

    public static Track load(String chart, String music, BattleScene listener) throws IOException {
        String[] records = GameUtil.loadLines(chart);
        if (records == null) {
            throw new IOException(chart);
        }
        Track track = new Track();
        track.listener = listener;
        track.music = music;
        track.tempo = Integer.parseInt(records[0]);
        int count = records.length - 1;
        track.times = new int[count];
        track.lanes = new byte[count];
        track.hitTimes = new int[count];
        track.missed = new boolean[count];
        for (int i = 0; i < count; i++) {
            String record = records[i + 1];
            int space = record.indexOf(' ');
            int sixteenths = Integer.parseInt(record.substring(0, space).trim());
            // A sixteenth lasts 15000 / tempo ms, and a ms is 1000 / tempo units.
            track.times[i] = sixteenths * (15000000 / track.tempo) / track.tempo;
            track.lanes[i] = Byte.parseByte(record.substring(space + 1).trim());
        }
        return track;
    }

    public int getTempo() {
        return tempo;
    }

    /**
     * Rewinds the chart and plays the course music from its start.
     */
    public void start() {
        clock = 0;
        ended = false;
        for (int i = 0; i < times.length; i++) {
            hitTimes[i] = -1;
            missed[i] = false;
        }
        SoundManager.playMidi(music, false);
    }

    public void update() {
        if (ended) {
            return;
        }
        clock += 64000 / tempo;
        int window = listener.getScrollStep();
        int lane = listener.pressedKeyIndex();
        boolean struck = lane < 0;
        for (int i = 0; i < times.length; i++) {
            if (hitTimes[i] != -1 || missed[i]) {
                continue;
            }
            // The earliest open enemy of the pressed lane within the window takes the key.
            if (!struck && lanes[i] == lane && MathUtil.abs(times[i] - clock) < window) {
                struck = true;
                hitTimes[i] = clock;
                listener.onHit(times[i] - clock, lane);
            } else if (clock - times[i] >= window) {
                missed[i] = true;
                listener.onMiss();
            }
        }
        int last = times.length > 0 ? times[times.length - 1] : 0;
        if (clock > last + (window << 1)) {
            ended = true;
            listener.nextStage();
        }
    }

    /**
     * Far enemies first, so nearer ones are drawn over them. A struck enemy stays where it was
     * struck while its hit animation plays.
     */
    public void draw(Graphics2 g) {
        for (int i = times.length - 1; i >= 0; i--) {
            boolean hit = hitTimes[i] != -1;
            int offset = times[i] - (hit ? hitTimes[i] : clock);
            listener.drawNote(g, offset, lanes[i], hit, hit ? hitTimes[i] - clock : 0, missed[i]);
        }
    }
}
