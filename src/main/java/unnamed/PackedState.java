/*
 * Reads a marker byte, then a short and a flag byte unless the marker is -1, which sets value -1
 * and flag 0.
 */
package unnamed;

import java.io.DataInputStream;

public final class PackedState {
	public byte marker;
	public short value = -1;
	public byte flag;

	public final void read(DataInputStream dataInputStream) {
		try {
			marker = dataInputStream.readByte();
			if (marker != -1) {
				value = dataInputStream.readShort();
				flag = dataInputStream.readByte();
			} else {
				value = -1;
				flag = 0;
			}
		} catch (Exception e) {
		}
	}
}
