/*
 * Fixed ring buffer of 32 key/kind pairs: addKey writes at (head + count) mod 32 and drops keys
 * once full, nextKey pops from head and leaves that kind in status.
 */
package z.playw.DragonGuardian;

// queue of key events (status 0 = pressed, 1 = released) read by the Engine and MessageScreen
public final class KeyInput {

	public StringBuffer text = new StringBuffer();

	public int status = -100;

	public boolean hasEvents = false;

	private char[] keys = new char[32];

	private int[] kinds = new int[32];

	private int head = 0;

	private int count = 0;

	public synchronized void addKey(char key, int kind) {
		if (count < keys.length) {
			keys[(head + count) % keys.length] = key;
			kinds[(head + count) % keys.length] = kind;
			count++;
			hasEvents = true;
		}
	}

	/**
	 * Expects at least one queued key, so check hasEvents first.
	 */
	public synchronized char nextKey() {
		char key = keys[head];
		status = kinds[head];
		head = (head + 1) % keys.length;
		count--;
		hasEvents = count > 0;
		return key;
	}

	public synchronized void reset() {
		head = 0;
		count = 0;
		hasEvents = false;
		status = -100;
	}
}
