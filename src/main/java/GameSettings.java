import javax.microedition.rms.RecordStore;

/**
 * The game's settings bytes, kept in one record of an RMS record store. Bytes 2 to 4 say which
 * cars may be chosen, byte 8 is the championship level to race next, byte 10 is 1 until a
 * championship is started, byte 13 is the language and bytes 29 to 31 the menu's code.
 */
public final class GameSettings {
	/**
	 * Set before the store is read, so getInstance returns this object even when opening the store
	 * fails.
	 */
	static GameSettings instance;
	byte[] data = new byte[32];
	// What a new store and the settings reset take, from index 2 on.
	int[] defaults = { 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 'n', 'n', 'm' };

	public GameSettings() {
		instance = this;
		for (int j = 0; j < data.length; j++)
			data[j] = (byte) defaults[j];
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// save only ever adds one record, so record ID 1 holds the settings, and a stored
			// record replaces the defaults whole.
			if (store.getNumRecords() > 0)
				data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static GameSettings getInstance() {
		return instance;
	}

	public void save() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
