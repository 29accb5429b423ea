package z.playw.DragonGuardian;

import java.util.Random;

public final class FixedTrig {
	/**
	 * Seeded from the clock, so generators created in the same millisecond give the same sequence.
	 */
	private static Random rng = new Random(System.currentTimeMillis());

	/**
	 * Table containing every integer sine value from 0 degrees to 90 degrees.
	 * 
	 * Each integer value represents a 16-bit fixed point number, with the
	 * decimal point between bit 15 and bit 16.
	 */
	public static final int[] sinTable = { 0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742,
			15854, 16961, 18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767,
			31772, 32768, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695,
			45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577,
			56175, 56755, 57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672,
			62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496,
			65526, 65536 };

	/**
	 * Table containing every integer cosine value from 0 degrees to 90
	 * degrees.
	 * 
	 * Each integer value represents a 16-bit fixed point number, with the
	 * decimal point between bit 15 and bit 16.
	 */
	public static final int[] cosTable = { 65536, 65526, 65496, 65446, 65376, 65286, 65176, 65047, 64898, 64729, 64540, 64331,
			64103, 63856, 63589, 63302, 62997, 62672, 62328, 61965, 61583, 61183, 60763, 60326, 59870, 59395, 58903,
			58393, 57864, 57319, 56755, 56175, 55577, 54963, 54331, 53683, 53019, 52339, 51643, 50931, 50203, 49460,
			48702, 47929, 47142, 46340, 45525, 44695, 43852, 42995, 42125, 41243, 40347, 39440, 38521, 37589, 36647,
			35693, 34728, 33753, 32768, 31772, 30767, 29752, 28729, 27696, 26655, 25606, 24550, 23486, 22414, 21336,
			20251, 19160, 18064, 16961, 15854, 14742, 13625, 12504, 11380, 10252, 9120, 7986, 6850, 5711, 4571, 3429,
			2287, 1143, 0 };

	/**
	 * Table containing every integer tangent value from 0 degrees to 89
	 * degrees; the entry for 90 degrees is -1.
	 * 
	 * Each integer value represents a 16-bit fixed point number, with the
	 * decimal point between bit 15 and bit 16.
	 */
	public static final int[] tanTable = { 0, 1143, 2288, 3434, 4582, 5733, 6888, 8046, 9210, 10379, 11555, 12738, 13930, 15130,
			16339, 17560, 18792, 20036, 21293, 22565, 23853, 25156, 26478, 27818, 29178, 30559, 31964, 33392, 34846,
			36327, 37837, 39378, 40951, 42559, 44204, 45888, 47614, 49384, 51202, 53070, 54991, 56969, 59008, 61113,
			63287, 65536, 67864, 70278, 72785, 75390, 78102, 80930, 83882, 86969, 90202, 93595, 97161, 100916, 104879,
			109070, 113511, 118230, 123255, 128621, 134368, 140542, 147196, 154393, 162207, 170727, 180058, 190330,
			201699, 214358, 228551, 244583, 262850, 283867, 308322, 337153, 371673, 413778, 466312, 533747, 623533,
			749079, 937208, 1250501, 1876705, 3754554, -1 };

	/**
	 * Converts the parameter into 16-bit fixed point.
	 * 
	 * @param value
	 *            The integer to convert.
	 * 
	 * @return The converted fixed point number.
	 */
	public static int toFixed(int value) {
		// Fits only values from -32768 to 32767; for example, 3 becomes 196608.
		return value << 16;
	}

	/**
	 * Converts a 16-bit fixed point number back into an integer.
	 * 
	 * @param value
	 *            The fixed point number to convert.
	 * 
	 * @return The integer part of the fixed point number.
	 */
	public static int toInt(int value) {
		// The arithmetic shift floors, so -32768 (minus one half) becomes -1.
		return value >> 16;
	}

	/**
	 * Both bounds are inclusive and max must not be below min. randomInt(-3, 3) takes a remainder
	 * in 0..6 and adds -3.
	 */
	public static final int randomInt(int min, int max) {
		int r = rng.nextInt();
		if (r < 0) {
			r = Math.abs(r);
		}
		r %= max - min + 1;
		r += min;
		return r;
	}

	public static int sin(int angle) {
		// Java's % keeps the sign, so -90 stays -90 and then becomes 270. Example: sin(210) folds
		// to 30 with sign -1, giving -32768.
		angle %= 360;
		int sign = 1;
		if (angle < 0) {
			angle = 360 + angle;
		}
		if (angle > 90 && angle <= 180) {
			angle = 180 - angle;
			sign = 1;
		} else if (angle > 180 && angle <= 270) {
			angle -= 180;
			sign = -1;
		} else if (angle > 270 && angle <= 360) {
			angle = 360 - angle;
			sign = -1;
		}
		return sign * sinTable[angle];
	}

	public static int cos(int angle) {
		angle %= 360;
		int sign = 1;
		if (angle < 0) {
			angle = 360 + angle;
		}
		if (angle > 90 && angle <= 180) {
			sign = -1;
			angle = 180 - angle;
		} else if (angle > 180 && angle <= 270) {
			sign = -1;
			angle = angle - 180;
		} else if (angle > 270 && angle <= 360) {
			angle = 360 - angle;
			sign = 1;
		}
		return sign * cosTable[angle];
	}

	public static int tan(int angle) {
		angle %= 360;
		int sign = 1;
		if (angle < 0)
			angle = 360 + angle;
		if (angle > 90 && angle <= 180) {
			angle = 180 - angle;
			sign = -1;
		} else if (angle > 180 && angle <= 270) {
			angle = angle - 180;
			sign = 1;
		} else if (angle > 270 && angle <= 360) {
			angle = 360 - angle;
			sign = -1;
		}
		// At 90 and 270 this returns -1 without a sign. No other result can be -1, since every
		// other table magnitude is 0 or at least 1143.
		if (angle > 89)
			return -1;
		return sign * tanTable[angle];
	}

	/**
	 * Angle in degrees of the vector (x, y), found by looking up |y| / |x|
	 * in the tangent table.
	 */
	public static int atan2Deg(long y, long x) {
		// Compares the 16.16 ratio |y|/|x| against the tangent table and floors to a whole degree.
		// For example, y = 1 and x = 1 gives 65536, which is 45. The quadrant then maps the result
		// into 0..359.
		int angle = y == 0 ? 0 : (x == 0 ? 90 : findTanIndex((Math.abs(y) << 16) / Math.abs(x)));
		if (y > 0) {
			if (x > 0) {
				return angle;
			} else {
				return 180 - angle;
			}
		} else {
			if (x > 0) {
				return (360 - angle) % 360;
			} else {
				return 180 + angle;
			}
		}
	}

	private static int findTanIndex(long value) {
		for (int i = 0; i < 89; i++) {
			if (value >= tanTable[i] && value < tanTable[i + 1]) {
				return i;
			}
		}
		// Ratios at or beyond tan 89 degrees map to 89.
		if (value >= tanTable[89]) {
			return 89;
		}
		// Reached only for values below zero.
		return 45;
	}

	/**
	 * Integer square root, computed one result bit at a time.
	 */
	public static final long isqrt(long value) {
		// Each pass tries adding bit c to g; u equals (g + c)^2 - g^2, because c = 2^i. With 16
		// result bits, the result is exact only for values below 2^32. Example: isqrt(10) gives 3.
		long u, g = 0;
		int i = 15;
		long c = 1 << 15;

		do {
			u = ((g << 1) + c) << i--;
			if (value >= u) {
				g += c;
				value -= u;
			}
		} while ((c >>= 1) > 0);

		return g;
	}
}
