/*
 * Static level tables indexed by position. The tables hold three packed RGB colours, five
 * coordinate pairs, one list of animation file names for each of eight groups, and one limit for
 * each of the same eight groups.
 */
package z.playw.DragonGuardian;

public final class WaveData {
   /**
    * 0xRRGGBB values: pure red, pure green and pure blue.
    */
   public static final int[] colors = new int[]{16711680, 65280, 255};
   /**
    * Each entry is a pair of values between 10 and 90.
    */
   public static final byte[][] spawnPoints = new byte[][]{new byte[]{10, 20}, new byte[]{10, 90}, new byte[]{50, 50}, new byte[]{85, 20}, new byte[]{85, 90}};
   public static final String[][] enemyFiles = new String[][]{{"enemy01.aej", "enemy02.aej", "enemy06.aej", "enemy05.aej", "enemy07.aej", "boss3.aej", "bosszd.aej"}, {"enemy04.aej", "enemy12.aej", "enemy08.aej", "enemy09.aej", "enemy05.aej", "enemy07.aej", "Stone.aej", "boss4.aej"}, {"enemy03.aej", "enemy02.aej", "enemy04.aej", "boss1.aej", "enemy10.aej", "enemy05.aej"}, {"boss2.aej", "boss7.aej", "boss6.aej", "enemy04.aej"}, {"enemy09.aej", "enemy04.aej", "enemy04_1.aej", "enemy08.aej", "Stone.aej", "enemy12.aej", "enemy01.aej", "boss5.aej"}, {"enemy02.aej", "enemy04.aej", "enemy04_1.aej", "enemy01.aej", "enemy08.aej", "enemy09.aej", "enemy10.aej", "enemy03.aej", "enemy05.aej", "enemy07.aej", "enemy12.aej"}, {"enemy02.aej", "enemy04.aej", "enemy04_1.aej", "enemy01.aej", "enemy08.aej", "enemy09.aej", "enemy10.aej", "enemy03.aej", "enemy05.aej", "enemy07.aej", "enemy12.aej", "boss6.aej", "boss7.aej"}, {"boss3.aej", "bosszd.aej", "Stone.aej", "boss4.aej", "boss1.aej", "boss2.aej", "boss6.aej", "boss7.aej", "boss5.aej"}};
   /**
    * Eight entries, one for each row of enemyFiles. The last three rows hold -1 instead of the
    * rising values 10 to 22.
    */
   public static final byte[] waveLimits = new byte[]{10, 13, 17, 19, 22, -1, -1, -1};
}
