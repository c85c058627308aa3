/*
 * Holds one entry's settings and its progress, which ChargeCanvas loads from the record store and
 * updates.
 */
package unnamed;

final class ChargeEntry {
	int entryId;

	String key;
	String header;
	String description;
	int amount;
	boolean repeatable;
	ChargeProgress progress;
	
	public ChargeEntry(int entryId, String key, String header, String description, int amount, boolean repeatable) {
		this.entryId = entryId;
		this.key = key;
		this.header = header;
		this.description = description;
		// Integer division by 100, so 250 becomes 2.
		this.amount = amount / 100; // In Yuan
		this.repeatable = repeatable;
	}
}
