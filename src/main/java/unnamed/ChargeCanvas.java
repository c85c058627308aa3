/*
 * Shows a full-screen dialog that asks the user to confirm a charge for one registered entry, and
 * keeps each entry's paid amount and launch count in a record store so later runs know what was
 * already paid. Callers run configure, then addEntry for each entry, then build a canvas for an
 * entry id and pass it to showAndWait. showAndWait loops, repainting, until a key or pointer
 * handler sets finished. The input handlers only change the shared static flags and state; the
 * loop then calls performCharge and updates the text. All fields are static, so one dialog runs at
 * a time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ChargeCanvas extends Canvas {
	private static String retryPrompt = "<H>收费失败，是否重试？";
	private static String successMessage = "<H>发送成功！";
	protected static String connectingMessage = "<H>正在连接，请稍后…";
	private static String abnormalExitMessage = "<H>前次交易未正常退出，本次交易不扣费。";

	protected static MIDlet midlet;
	protected static String title;
	protected static String description;
	private static int confirmKey;
	private static int cancelKey;
	private static Vector entries;
	
	private static RecordStore recordStore;
	protected static ChargeEntry currentEntry;
	/**
	 * Ends the showAndWait loop; when already true, showAndWait returns succeeded at once without
	 * showing the canvas.
	 */
	private static boolean finished;
	private static boolean succeeded;
	private static int screenWidth;
	private static int screenHeight;
	private static PromptPanel dialog;
	/**
	 * Dialog phase: 0 shows the description and waits for confirm, 1 shows the retry prompt after
	 * a failed charge, 2 is connecting and ignores input, 3 shows a final message that only
	 * confirm dismisses.
	 */
	private static int state;
	private static Font font;
	/**
	 * Set by startCharge from the input handlers and cleared by the showAndWait loop after it runs
	 * performCharge, so the charge itself runs in that loop and not in the handler.
	 */
	private static boolean actionPending;
	/**
	 * Added to paidAmount on each successful performCharge; the constructor sets it to the entry's
	 * full amount, so one success completes the entry.
	 */
	protected static int chargeAmount;

	private static Account listener;

	/**
	 * Creates the charge dialog for the entry with the given id.
	 */
	protected ChargeCanvas(int entryId) {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		currentEntry = null;
		// Relies on configure having created entries and addEntry having filled it.
		for (int i = 0; i < entries.size(); i++) {
			currentEntry = (ChargeEntry) entries.elementAt(i);
			if (currentEntry.entryId == entryId) {
				break;
			}
		}
		if (currentEntry == null) {
			// Invalid entry
			finished = true;
			return;
		} else {
			succeeded = false;
		}
		finished = false;
		state = 0;				
		openRecordStore();
		// Each construction counts as a launch: progress is reloaded from the store, launchCount
		// is incremented and saved back at once.
		currentEntry.progress = loadProgress(currentEntry.key);
		currentEntry.progress.launchCount++;
		saveProgress(currentEntry.key, currentEntry.progress);
		
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		if (currentEntry.progress.paidAmount >= currentEntry.amount) {
			// Already charged, check pay count
			succeeded = true;
			// A non-repeatable entry whose launchCount reached 9999 (set by markFinished) is
			// closed, so showAndWait returns true without showing anything; otherwise the
			// abnormal-exit message appears in state 3.
			if (currentEntry.repeatable || currentEntry.progress.launchCount < 9999) {
				state = 3;
				// Panel inset by a tenth of the width and an eighth of the height on each side;
				// for example 240x320 gives x 24, y 40 and size 192x240.
				dialog = new PromptPanel(
						abnormalExitMessage,
						screenWidth / 10, screenHeight / 8,
						screenWidth - screenWidth / 5, screenHeight - (screenHeight / 4));
			} else {
				finished = true;
			}
		} else {
			// Not charged yet
			chargeAmount = currentEntry.amount;
			
			dialog = new PromptPanel(
					localize(currentEntry.description),
					screenWidth / 10, screenHeight / 8,
					screenWidth - screenWidth / 5, screenHeight - (screenHeight / 4));
		}
	}

	/**
	 * Hook for subclasses to translate the description; the default returns it unchanged.
	 */
	protected String localize(String text) {
		return text;
	}

	/*
	 * Stores the MIDlet, texts and soft keys and resets the entry list.
	 */
	protected static void configure(MIDlet midlet, String title, String description, int confirmKey, int cancelKey) {
		ChargeCanvas.midlet = midlet;
		ChargeCanvas.title = title;
		ChargeCanvas.description = description;
		ChargeCanvas.confirmKey = confirmKey;
		ChargeCanvas.cancelKey = cancelKey;
		// Replaces the list, so entries added before a later configure call are dropped.
		entries = new Vector();
	}
	
	/**
	 * Adds a charge entry, should be called before showAndWait().
	 * @param amount in cent
	 */
	public static int addEntry(
			int entryId,
			String key, String header, String description,
			int amount,
			boolean repeatable) {
		ChargeEntry entry = new ChargeEntry(entryId, key, header, description, amount, repeatable);
		// Opening first makes sure record 1 exists before loadProgress reads it; loading a new key
		// also appends a zeroed record for it.
		openRecordStore();
		entry.progress = loadProgress(key);							
		entries.addElement(entry);
		return 0;
	}
	
	/**
	 * Set the account listener.
	 * @param listener
	 */
	public static void setListener(Account listener) {
		ChargeCanvas.listener = listener;
	}

	/**
	 * Shows the charge dialog if not charged already and blocks until the dialog is dismissed.
	 * @param chargeCanvas canvas to show.
	 * @return true if charged successfully, false otherwise.
	 */
	protected static boolean showAndWait(ChargeCanvas chargeCanvas) {
		// Covers an unknown entry id and a closed entry; succeeded is returned as the constructor
		// left it.
		if (finished) {
			return succeeded;
		}
		
		Display display = Display.getDisplay(midlet);
		Displayable oldDisplayable = display.getCurrent();
		display.setCurrent(chargeCanvas);
		
		// Busy loop that repaints until an input handler sets finished; charging happens here
		// whenever actionPending is set.
		while (!finished) {
			if (actionPending) {	
				ChargeCanvas self = chargeCanvas;
				if (chargeCanvas.performCharge()) {
					// Saved right away so the payment is stored even if the application stops
					// before the dialog closes.
					currentEntry.progress.paidAmount += chargeAmount;
					saveProgress(currentEntry.key, currentEntry.progress);
					
					// Fully paid: switch to the success message in state 3 and notify the
					// listener; otherwise go back to state 0 with the description for another
					// payment.
					if (currentEntry.progress.paidAmount >= currentEntry.amount) {
						succeeded = true;
						dialog.setText(successMessage);
						state = 3;
						if(listener != null){
							listener.onCharged(currentEntry.entryId);
						}
					} else {
						dialog.setText(self.localize(currentEntry.description));
						state = 0;
					}					
				} else {
					// State 1 lets confirm call startCharge again.
					dialog.setText(retryPrompt);
					state = 1;
				}
				actionPending = false;
			}
			
			chargeCanvas.repaint();
			chargeCanvas.serviceRepaints();
		}
		
		// Back to original displayable
		display.setCurrent(oldDisplayable);
		return succeeded;
	}
	
	/**
	 * Checks whether the first non-repeatable entry with id 0 has been charged.
	 */
	public static boolean isChargeComplete(int entryId) {
		// Returns false before configure has created the list.
		if (entries == null) {
			return false;
		}
		for (int i = 0; i < entries.size(); i++) {
			ChargeEntry entry = (ChargeEntry) entries.elementAt(i);
			if (!entry.repeatable && entry.entryId == 0) {
				return entry.progress.paidAmount >= entry.amount;
			}
		}
		return false;
	}
	
	/**
	 * Get the launch count of the first non-repeatable entry with id 0.
	 */
	public static int getLaunchCount(int entryId) {
		if (entries == null) {
			return 0;
		}
		for (int i = 0; i < entries.size(); i++) {
			ChargeEntry entry = (ChargeEntry) entries.elementAt(i);
			if (!entry.repeatable && entry.entryId == 0) {
				return entry.progress.launchCount;
			}
		}
		return 0;
	}

	/**
	 * Draws the panel, scroll arrows when the panel can scroll further, the confirm label at
	 * bottom-left once scrolled to the bottom except while connecting, and the return label at
	 * bottom-right except while connecting or in the final state.
	 */
	protected void paint(Graphics g) {
		// Clear canvas
		g.setColor(0x0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFFFF);
		
		g.setFont(font);
		if (dialog != null) {
			dialog.paint(g);
			// Arrow up
			if (!dialog.isAtTop()) {
				g.fillTriangle(
						screenWidth / 2, 6,
						screenWidth / 2 - 7, 12,
						screenWidth / 2 + 7, 12);
			}
			// Confirm
			if (dialog.isAtBottom() && state != 2) {
				g.drawString("确定", 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
			}
			// Arrow down
			if (!dialog.isAtBottom()) {
				g.fillTriangle(
						screenWidth / 2, screenHeight - 6,
						screenWidth / 2 - 7, screenHeight - 12,
						screenWidth / 2 + 7, screenHeight - 12);
			}
			// Return
			if (state != 3 && state != 2) {
				g.drawString("返回", screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

	/*
	 * Store specific methods.
	 */
	private static void openRecordStore() {
		// Record 1 holds a key count followed, for each key, by the key as UTF, the paid amount
		// and the launch count; a new store gets a count of 0. Failures are only printed.
		try {
			recordStore = RecordStore.openRecordStore("RECORD_CHARGE", true);
			if (recordStore.getNumRecords() <= 0) {
				// Write initial number of records
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);				
				dataOutputStream.writeInt(0);
				dataOutputStream.flush();
				byte[] data = byteArrayOutputStream.toByteArray();
				recordStore.addRecord(data, 0, data.length);
				byteArrayOutputStream.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Find or create specified key and load its progress.
	 */
	private static ChargeProgress loadProgress(String key) {
		try {
			byte[] data = recordStore.getRecord(1);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
			int n = dataInputStream.readInt();
			for (int i = 0; i < n; i++) {
				String curKey = dataInputStream.readUTF();
				if (curKey.equals(key)) {
					int payMoney = dataInputStream.readInt();
					int payCount = dataInputStream.readInt();
					dataInputStream.close();
					return new ChargeProgress(payMoney, payCount);
				}
				// A non-matching key's two ints are read and dropped to reach the next key.
				dataInputStream.readInt();
				dataInputStream.readInt();
			}
			
			// Key not found: rewind to the start, copy all n existing entries into a new buffer,
			// then append the key with zero paid amount and launch count and overwrite record 1; a
			// count of 2 becomes 3 with the new key last.
			dataInputStream.reset();
			// Key not found, create a new one
			n++;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			
			// Skips the old count, already written as the new n.
			dataInputStream.readInt();			
			dataOutputStream.writeInt(n);
			
			for (int i = 0; i < n - 1; i++) {
				String curKey = dataInputStream.readUTF();
				int payMoney = dataInputStream.readInt();			
				int payCount = dataInputStream.readInt();
				dataOutputStream.writeUTF(curKey);
				dataOutputStream.writeInt(payMoney);
				dataOutputStream.writeInt(payCount);
			}
			dataInputStream.close();
			dataOutputStream.writeUTF(key);
			dataOutputStream.writeInt(0);
			dataOutputStream.writeInt(0);
			dataOutputStream.flush();
			
			data = byteArrayOutputStream.toByteArray();
			recordStore.setRecord(1, data, 0, data.length);
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returned for a newly added key and after any exception.
		return new ChargeProgress(0, 0);
	}
	
	/**
	 * Save specified key and its progress.
	 */
	private static void saveProgress(String key, ChargeProgress progress) {
		try {
			// Rebuilds record 1, copying each entry and replacing the two ints of the matching
			// key; the count is written unchanged, so a key not yet stored is not added.
			byte[] data = recordStore.getRecord(1);
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			
			int n = dataInputStream.readInt();
			dataOutputStream.writeInt(n);

			for (int i = 0; i < n; i++) {
				String curKey = dataInputStream.readUTF();
				if (curKey.equals(key)) {
					dataInputStream.readInt();
					dataInputStream.readInt();
					dataOutputStream.writeUTF(key);
					dataOutputStream.writeInt(progress.paidAmount);
					dataOutputStream.writeInt(progress.launchCount);
				} else {
					dataOutputStream.writeUTF(curKey);
					dataOutputStream.writeInt(dataInputStream.readInt());
					dataOutputStream.writeInt(dataInputStream.readInt());
				}
				
				dataInputStream.close();
				dataOutputStream.flush();				
				data = byteArrayOutputStream.toByteArray();
				recordStore.setRecord(1, data, 0, data.length);
				dataOutputStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Internal events
	 */
	private static void startCharge() {
		// State 2 makes the input handlers ignore everything until the showAndWait loop handles
		// actionPending.
		actionPending = true;
		state = 2;	
		dialog.setText(connectingMessage);
	}
	
	/**
	 * Performs the charge; subclasses may override.
	 * @return true if the charge succeeded, false otherwise
	 */
	protected boolean performCharge() {
		// Default charge always succeeds; a subclass supplies the real charge, which runs inside
		// the showAndWait loop.
		return true;
	}
	
	/*
	 * User Input Methods.
	 */
	protected void keyPressed(int keyCode) {
		if (state == 2) {
			// Connecting
			return;
		} else if (keyCode == confirmKey) {
			// Confirm starts a charge from state 0 only once the text is scrolled to the bottom,
			// from state 1 at once, and in state 3 closes the dialog after markFinished stores the
			// outcome.
			if (state == 0 && dialog.isAtBottom()) {
				startCharge();
			} else if (state == 1) {
				startCharge();
			} else if (state == 3) {
				markFinished();
				finished = true;
			}
		} else if (keyCode == cancelKey) {
			if (state != 3) {
				// Let user leave if we are not finished
				finished = true;
			}
		} else if (getGameAction(keyCode) == UP) {
			if (state == 0) {
				// Scrolling works only in state 0.
				dialog.scroll(false, true);
			}
		} else if (getGameAction(keyCode) == DOWN) {
			if (state == 0) {
				dialog.scroll(true, false);
			}
		}
	}
	protected void keyRepeated(int keyCode) {
        // A held arrow key keeps scrolling under the same state 0 rule as keyPressed.
        if (getGameAction(keyCode) == UP){
            if (state == 0) {
            	dialog.scroll(false, true);
            }
        } else if (getGameAction(keyCode) == DOWN){
        	if (state == 0) {
        		dialog.scroll(true, false);
        	}
        }
	}
	protected void pointerPressed(int x, int y) {
		if (state == 2) {
			// Connecting
			return;
		}

		// Confirm hit area: a bottom-left box as wide as the label plus 5 and as tall as the font
		// plus 5; it mirrors the same rules as the confirm key.
		if (inRect(x, y, 0, screenHeight - font.getHeight() - 5, font.stringWidth("确定") + 5, screenHeight)) {
			// Confirm button
			if (state == 0 && dialog.isAtBottom()) {
				startCharge();
			} else if (state == 1) {
				startCharge();
			} else if (state == 3) {
				markFinished();
				finished = true;
			}
		} else if (inRect(x, y, screenWidth - font.stringWidth("返回") - 5, screenHeight - font.getHeight() - 5, screenWidth, screenHeight)) {
			// Return button
			if (state != 3) {
				// Let user leave if we are not finished yet
				finished = true;
			}
		} else if (inRect(x, y, screenWidth / 2 - 20, 0, screenWidth / 2 + 20, 30)) {
			// Area of the arrow up
			if (state == 0) {
				dialog.scroll(false, true);
			}
		} else if (inRect(x, y, screenWidth / 2 - 20, screenHeight - 30, screenWidth / 2 + 20, screenHeight)) {
			// Area of the arrow down
			if (state == 0) {
				dialog.scroll(true, false);
			}
		}
	}
	
	private static void markFinished() {
		// A repeatable entry has its paid amount reset to 0 so it can be charged again; a
		// non-repeatable one gets launchCount 9999, so later constructions finish at once with
		// succeeded true.
		if (currentEntry.repeatable) {
			currentEntry.progress.paidAmount = 0;
		} else {
			currentEntry.progress.launchCount = 9999;
		}
		saveProgress(currentEntry.key, currentEntry.progress);
	}
	
	private static boolean inRect(int x, int y, int x1, int y1, int x2, int y2) {
		// Strict bounds: a point on any edge counts as outside.
		if (x > x1 && x < x2 && y > y1 && y < y2) {
			return true;
		} else {
			return false;
		}
	}
}
