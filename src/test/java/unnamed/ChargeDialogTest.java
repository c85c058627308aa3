/*
 * Drives the charge dialog on the emulator's display from a second thread, as the game loop would.
 * Each Call runs a blocking charge while the test presses keys on the shown ChargeCanvas and polls
 * its private static state through reflection. setUp shows a fresh home form and zeroes record 1
 * of RECORD_CHARGE before binding Account, so each test starts unpaid. PaidCharge blocks until
 * released instead of charging, which lets a test hold the dialog in state 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import game.GameScreen;

public class ChargeDialogTest {
    /**
     * Empty lifecycle; the test uses it only as the key for Display.getDisplay, and
     * LeaderboardScreenTest reuses it.
     */
    static class TestMidlet extends MIDlet {
        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
        }
    }

    /** Test-only charge: waits until released, then succeeds. */
    static class PaidCharge extends ChargeCanvas {
        private boolean released;

        PaidCharge(int entryId) {
            super(entryId);
        }

        /**
         * wait releases the monitor, so release() can enter from the test thread. An interrupt
         * returns false, which counts as unpaid.
         */
        protected synchronized boolean performCharge() {
            while (!released) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Returns this so pay can build a charge that succeeds without blocking.
         */
        synchronized PaidCharge release() {
            released = true;
            notifyAll();
            return this;
        }
    }

    /** Runs a blocking charge on its own thread, as the game loop does. */
    static class Call extends Thread {
        private final Callable<Boolean> body;
        private volatile Boolean result;

        Call(Callable<Boolean> body) {
            this.body = body;
            // Starts itself, so the body runs as soon as the Call is constructed.
            start();
        }

        public void run() {
            try {
                result = body.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Waits at most 5 s for the body to finish; a thread still alive fails the test with
         * "still blocked".
         */
        boolean get() throws Exception {
            join(5000);
            assertFalse("still blocked", isAlive());
            return result.booleanValue();
        }
    }

    /**
     * Static, so every test shares one MIDlet and therefore one Display.
     */
    private static MIDlet midlet;
    private Form home;

    @Before
    public void setUp() throws Exception {
        Emulator.init();
        if (midlet == null) {
            midlet = new TestMidlet();
        }
        home = new Form("home");
        Display.getDisplay(midlet).setCurrent(home);
        shown(home);
        // The dialog keeps its store open, so it is emptied rather than deleted: nothing paid.
        RecordStore store = RecordStore.openRecordStore("RECORD_CHARGE", true);
        // Four zero bytes become record 1: an empty store gets it through addRecord, since RMS
        // numbers the first record 1, and an existing store has it overwritten.
        byte[] none = new byte[4];
        if (store.getNumRecords() == 0) {
            store.addRecord(none, 0, 4);
        } else {
            store.setRecord(1, none, 0, 4);
        }
        Account.bind(midlet, null);
    }

    /**
     * state is a static field of ChargeCanvas, so this is one value shared by every dialog.
     */
    private static int state() throws Exception {
        Field f = ChargeCanvas.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /**
     * Polls every 10 ms and fails after 5 s.
     */
    private static void await(int expected) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (state() != expected) {
            assertTrue("state " + expected + " not reached", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Waits until the screen is current (lcdui switches screens later): a class or an instance. */
    private Displayable shown(Object screen) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        Displayable d;
        // Stops when the current screen is the given instance, or, when given a Class, any
        // instance of it.
        while (!((d = Display.getDisplay(midlet).getCurrent()) == screen
                || screen instanceof Class && ((Class<?>) screen).isInstance(d))) {
            assertTrue(screen + " not shown", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return d;
    }

    /** Pays a test-only charge for the entry through the dialog. */
    private boolean pay(int entryId) throws Exception {
        // Released before showing, so performCharge returns true at once. -6 starts the charge,
        // await(3) waits for the result, -6 closes the dialog, and call.get returns what
        // showAndWait returned.
        PaidCharge charge = new PaidCharge(entryId).release();
        Call call = new Call(() -> ChargeCanvas.showAndWait(charge));
        ((ChargeCanvas) shown(PaidCharge.class)).keyPressed(-6);
        await(3);
        charge.keyPressed(-7); // only confirm leaves a paid dialog
        charge.keyPressed(-6);
        boolean paid = call.get();
        shown(home);
        return paid;
    }

    @Test
    public void smsChargeFailsOffersRetryAndCancelLeavesUnpaid() throws Exception {
        // With nothing paid, Account.confirm(0) shows a Billing dialog, a ChargeCanvas by the
        // cast, and blocks until it closes.
        Call call = new Call(() -> Account.confirm(0));
        ChargeCanvas dialog = (ChargeCanvas) shown(Billing.class);
        await(0);
        dialog.keyPressed(-6); // no SMS can leave: failed, retry offered
        await(1);
        dialog.keyPressed(-6); // the retry fails too
        await(1);
        dialog.keyPressed(-7);
        assertFalse(call.get());
        shown(home);
        assertFalse(Account.isSignedIn());
    }

    @Test
    public void inputIsIgnoredWhileCharging() throws Exception {
        // Left unreleased, so after -6 the dialog stays in state 2 while -7 is pressed. It still
        // reaches 3 and returns true, so that key had no effect.
        PaidCharge charge = new PaidCharge(2);
        Call call = new Call(() -> ChargeCanvas.showAndWait(charge));
        ((ChargeCanvas) shown(PaidCharge.class)).keyPressed(-6);
        await(2);
        charge.keyPressed(-7);
        charge.release();
        await(3);
        charge.keyPressed(-6);
        assertTrue(call.get());
    }

    @Test
    public void paidFullGameUnlocksForGood() throws Exception {
        assertFalse(Account.isSignedIn());
        assertTrue(pay(0));
        assertTrue(Account.isSignedIn());
        // Paid once: the real dialog answers at once, without showing.
        assertTrue(Account.confirm(0));
    }

    @Test
    public void paidCoinsAreGrantedEachTime() throws Exception {
        // A fresh saveData starts the coins at 0; two payments for entry 1 ending at 200 mean each
        // grants 100, without signing in.
        GameScreen.saveData = new int[10];
        assertTrue(pay(1));
        assertTrue(pay(1));
        assertEquals(200, GameScreen.getCoins());
        assertFalse(Account.isSignedIn());
    }
}
