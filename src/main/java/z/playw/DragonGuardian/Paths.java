package z.playw.DragonGuardian;

public final class Paths {
   // [path][step]{x%, y%(, 1 = fire here)} of the play field (x of 240 px, y of 284 px below the HUD);
   // even paths start on the right, odd ones on the left
   private static final short[][][] all = new short[][][]{
      {{80, 55}, {55, 70, 1}, {75, 88}, {50, 60, 1}},
      {{20, 55}, {45, 70, 1}, {25, 88}, {50, 60, 1}},
      {{80, 85}, {55, 75, 1}, {80, 60}, {60, 90, 1}},
      {{20, 85}, {45, 75, 1}, {20, 60}, {40, 90, 1}},
      {{85, 45}, {60, 55, 1}, {85, 70}, {60, 85, 1}, {80, 95}},
      {{15, 45}, {40, 55, 1}, {15, 70}, {40, 85, 1}, {20, 95}},
      {{85, 65}, {50, 80, 1}, {15, 65}, {50, 50, 1}},
      {{15, 65}, {50, 80, 1}, {85, 65}, {50, 50, 1}}
   };

   public static short[][][] getAll() {
      return all;
   }
}
