import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the game data into src/main/resources (run from the repo root: java tools/MakeData.java):
 * lv0.dat..lv7.dat (stage scripts), sprites.dat (enemy stats), font.dat (bitmap font).
 * This file is the readable source of that data; the path table lives in Paths.java.
 */
public class MakeData {
    /**
     * A relative path, so the tool must run from the repo root and the folder must exist.
     */
    static final String OUT = "src/main/resources/";

    // ---------------------------------------------------------------------------------------------
    // Stage scripts (read by ScriptRunner.load: short count, then 16 shorts per command).
    // One command per line: "time op args", times in s since the last "wait" finished.
    //   dialog D                  command 6: StageScript.dialogs[D] (waits until the hero stands)
    //   pan S                     command 2: scroll the ground (and the units that follow it) by S/2 px per tick
    //   spawn K G V X Y A B       command 0: script kind K (ScriptRunner.runSpawn case) of grade G (sprites.dat row,
    //                             palette G-1) with speed V, appearing at X%,Y% of the field; A = path (Paths.getAll()
    //                             index) for the path walkers, else A%,B% = the spot it heads for
    //   wait                      command 1: hold until "time" has passed and every counted enemy is gone
    //   end                       command 5: the stage is cleared
    // Field: x% of 240 px, y% of 284 px below the 36 px HUD (y is where a unit stands). X 108 = just off the right edge,
    // X -8 = just off the left edge. Paths: 0/2/4/6 start on the right, 1/3/5/7 on the left.
    // DragonUnit.setTarget takes A as a path index only for the kinds it lists; kinds 55 and 56 (types 36, 37) are not
    // listed but walk a path all the same, with A*240/100 as the index: only A = 0 works for them.
    // ---------------------------------------------------------------------------------------------
    static final String[][] STAGES = {
        { // stage 0: enemy01, enemy02, enemy06, enemy05, enemy07, boss3
            "0 dialog 0",
            "1 pan 2",
            "1 spawn 0 1 3 108 55 0 0",     // enemy01 walkers
            "3 spawn 0 1 3 -8 55 1 0",
            "5 spawn 1 1 3 108 85 2 0",     // enemy02
            "5 wait",
            "0 spawn 1 1 3 -8 85 3 0",
            "1 spawn 35 1 3 108 45 4 0",    // enemy01 shooter
            "3 spawn 31 1 3 108 65 6 0",    // enemy02 escort
            "4 spawn 11 1 3 104 0 0 0",     // enemy07 ceiling claw, drifts with the ground
            "4 wait",
            "0 spawn 8 1 3 60 0 0 40",      // enemy06 drops from the ceiling
            "2 spawn 10 1 3 85 0 0 55",     // enemy05 volley
            "3 spawn 0 2 3 -8 70 5 0",
            "3 wait",
            "0 pan 0",
            "1 spawn 21 1 4 75 65 75 65",   // boss3
            "1 wait",
            "0 end",
        },
        { // stage 1: enemy04, enemy12, enemy08, enemy09, enemy05, enemy07, Stone, boss4
            "0 dialog 1",
            "1 pan 2",
            "1 spawn 3 1 3 108 55 0 0",     // enemy04
            "2 spawn 3 1 3 -8 80 3 0",
            "4 spawn 16 1 3 108 70 6 0",    // enemy12 orb shooter
            "4 wait",
            "0 spawn 12 1 2 108 85 2 0",    // enemy08 summons enemy09 hatchlings
            "2 spawn 17 1 3 -8 50 5 0",     // enemy09 flamer
            "3 spawn 4 1 8 100 50 0 0",     // Stone rolling in a lane
            "4 spawn 11 1 3 104 0 0 0",     // enemy07
            "4 wait",
            "0 spawn 5 1 8 100 50 0 0",     // two Stones in different lanes
            "1 spawn 10 1 3 80 0 0 55",     // enemy05
            "2 spawn 41 2 3 108 65 4 0",    // enemy04 chaser
            "3 spawn 14 1 3 -8 65 7 0",     // enemy04 dropper
            "3 wait",
            "0 pan 0",
            "1 spawn 22 1 4 110 65 75 65",  // boss4
            "1 wait",
            "0 end",
        },
        { // stage 2: enemy03, enemy02, enemy04, boss1, enemy10, enemy05
            "0 dialog 2",
            "1 pan 2",
            "1 spawn 2 1 3 108 55 0 0",     // enemy03
            "2 spawn 1 1 3 -8 80 3 0",      // enemy02
            "4 spawn 46 1 3 108 75 2 0",    // enemy03 shooter
            "4 wait",
            "0 spawn 18 1 3 108 60 6 0",    // enemy10
            "2 spawn 49 1 3 -8 60 7 0",     // enemy03 gunner
            "3 spawn 3 2 3 108 45 4 0",     // enemy04
            "4 spawn 10 1 3 85 0 0 50",     // enemy05
            "4 wait",
            "0 spawn 59 1 3 108 50 4 0",    // enemy10 sniper
            "2 spawn 32 2 3 -8 70 5 0",     // enemy02 bomber
            "3 spawn 44 1 3 108 85 2 0",    // enemy04 blinker
            "3 wait",
            "0 pan 0",
            "1 spawn 20 1 4 110 65 75 65",  // boss1
            "1 wait",
            "0 end",
        },
        { // stage 3: enemy04 and the bosses boss6, boss2, boss7
            "0 dialog 3",
            "1 spawn 3 2 3 108 55 0 0",     // enemy04
            "2 spawn 3 2 3 -8 80 3 0",
            "3 spawn 52 1 3 108 70 6 0",    // enemy04 flamer
            "3 wait",
            "1 spawn 24 1 4 110 60 75 60",  // boss6
            "1 wait",
            "0 spawn 45 2 3 108 60 4 0",    // enemy04 dancer
            "1 spawn 13 2 3 -8 70 5 0",     // enemy04
            "1 wait",
            "1 spawn 27 1 4 110 60 75 60",  // boss2 (pillars and walls)
            "1 wait",
            "1 spawn 26 1 4 110 60 85 60",  // boss7
            "1 wait",
            "0 end",
        },
        { // stage 4: enemy09, enemy04, enemy04_1, enemy08, Stone, enemy12, enemy01, boss5
            "0 dialog 4",
            "1 pan 2",
            "1 spawn 0 2 3 108 55 0 0",     // enemy01
            "2 spawn 19 2 3 -8 80 3 0",     // enemy04_1
            "3 spawn 55 2 3 108 70 0 0",    // enemy09 (kinds 55, 56: path 0 only, see note)
            "4 spawn 53 2 3 -8 50 5 0",     // enemy12
            "4 wait",
            "0 spawn 12 2 2 108 85 2 0",    // enemy08
            "1 spawn 4 2 8 100 50 0 0",     // Stone
            "2 spawn 57 2 3 -8 60 7 0",     // enemy04_1 chaser
            "3 spawn 5 2 8 100 50 0 0",     // two Stones
            "4 spawn 3 2 3 108 45 4 0",     // enemy04
            "4 wait",
            "0 pan 0",
            "1 spawn 23 2 4 110 60 70 60",  // boss5
            "1 wait",
            "0 end",
        },
        { // stage 5: enemy02, 04, 04_1, 01, 08, 09, 10, 03, 05, 07, 12 (no boss)
            "0 dialog 5",
            "1 pan 2",
            "1 spawn 1 2 3 108 55 0 0",     // enemy02
            "2 spawn 2 2 3 -8 80 3 0",      // enemy03
            "3 spawn 19 2 3 108 70 6 0",    // enemy04_1
            "4 spawn 11 2 3 104 0 0 0",     // enemy07
            "4 wait",
            "0 spawn 12 2 2 108 85 2 0",    // enemy08
            "1 spawn 56 2 3 108 50 0 0",    // enemy09
            "2 spawn 58 2 3 108 60 4 0",    // enemy10
            "3 spawn 54 2 3 -8 65 7 0",     // enemy12
            "3 wait",
            "0 spawn 10 2 3 85 0 0 50",     // enemy05
            "1 spawn 36 2 3 108 55 0 0",    // enemy01
            "2 spawn 45 2 3 108 75 2 0",    // enemy04 and enemy03 elites
            "2 spawn 47 3 3 -8 75 3 0",
            "3 wait",
            "0 end",
        },
        { // stage 6: the stage 5 crowd, then boss6 and boss7
            "0 dialog 6",
            "1 pan 2",
            "1 spawn 37 3 3 108 55 0 0",    // enemy01
            "2 spawn 33 3 3 -8 80 3 0",     // enemy02
            "3 spawn 48 3 3 108 70 6 0",    // enemy03
            "4 spawn 11 3 3 104 0 0 0",     // enemy07
            "4 wait",
            "0 spawn 12 3 2 108 85 2 0",    // enemy08
            "1 spawn 53 3 3 -8 50 5 0",     // enemy12
            "2 spawn 40 3 3 108 60 4 0",    // enemy01
            "3 spawn 10 3 3 85 0 0 50",     // enemy05
            "3 wait",
            "0 spawn 19 3 3 108 60 0 0",    // enemy04_1
            "1 spawn 17 3 3 -8 70 1 0",     // enemy09
            "2 spawn 18 3 3 108 80 2 0",    // enemy10
            "3 spawn 3 3 3 -8 50 3 0",      // enemy04
            "3 wait",
            "0 pan 0",
            "1 spawn 24 2 4 110 60 75 60",  // boss6
            "1 wait",
            "1 spawn 26 2 4 110 60 85 60",  // boss7
            "1 wait",
            "0 end",
        },
        { // stage 7: boss3, Stone, boss4, boss1, boss2, boss6, boss7, boss5 in a row
            "0 dialog 7",
            "1 spawn 21 2 4 75 65 75 65",   // boss3
            "1 wait",
            "0 spawn 5 3 8 100 50 0 0",     // Stones
            "1 spawn 22 2 4 110 65 75 65",  // boss4
            "1 wait",
            "1 spawn 20 2 4 110 65 75 65",  // boss1
            "1 wait",
            "1 spawn 25 2 4 110 60 75 60",  // boss2
            "1 wait",
            "1 spawn 24 2 4 110 60 75 60",  // boss6
            "1 wait",
            "0 spawn 4 3 8 100 50 0 0",     // Stone
            "1 spawn 26 2 4 110 60 85 60",  // boss7
            "1 wait",
            "1 spawn 23 2 4 110 60 70 60",  // boss5
            "1 wait",
            "0 end",
        },
    };

    static void writeLevel(int stage, String[] lines) throws IOException {
        List<short[]> cmds = new ArrayList<>();
        // Spawn ids start at 1 and count only spawn lines, so they are unique within a stage.
        short id = 1;
        for (String line : lines) {
            // w[0] is the time, w[1] the op, the rest its arguments.
            String[] w = line.trim().split("\\s+");
            short[] c = new short[16];
            for (int j = 10; j <= 14; j++) c[j] = -1; // no unit ids to wait for
            // Parsed as a short: times above 32767 throw NumberFormatException.
            c[0] = Short.parseShort(w[0]);
            switch (w[1]) {
                // The dialog index overwrites the -1 set in slot 10.
                case "dialog": c[1] = 6; c[10] = Short.parseShort(w[2]); break;
                // The pan speed is written to both slots 7 and 8.
                case "pan": c[1] = 2; c[7] = c[8] = Short.parseShort(w[2]); break;
                case "wait": c[1] = 1; break;
                case "end": c[1] = 5; break;
                case "spawn":
                    c[1] = 0;
                    c[2] = id++;
                    // K G V X Y A B go to slots 3..9; a spawn with fewer than seven arguments
                    // throws, extra ones are ignored.
                    for (int j = 0; j < 7; j++) c[3 + j] = Short.parseShort(w[2 + j]);
                    break;
                // An unknown op stops the run; the stages before it are already written.
                default: throw new IllegalArgumentException(line);
            }
            cmds.add(c);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Count then 16 shorts per command: stage 0's 19 lines give 2 + 19 * 32 = 610 bytes.
        out.writeShort(cmds.size());
        // DataOutputStream writes big-endian shorts.
        for (short[] c : cmds) for (short v : c) out.writeShort(v);
        write("lv" + stage + ".dat", bytes.toByteArray());
    }

    // ---------------------------------------------------------------------------------------------
    // sprites.dat (Enemy.loadSpriteTable: short rows, rows x 15 shorts; Enemy.applyRow(kind, grade) copies
    // the row whose [0] == kind and [1] == grade):
    //   [0] script kind  [1] grade  [2] EXP reward (also the score orb)  [3] HP orb (x3)  [4] charge orb (x3)
    //   [5] dash damage  [6..8] unused  [9] shot damage  [10] melee/contact damage
    //   [11] beam damage  [12] grab damage  [13] drops: bit 0 combo pickup, bit 1 shield pickup,
    //   bit 2 item (Enemy.spawnDrops)  [14] HP
    // Per kind: HP, EXP, touch damage, shot damage at grade 1, drops (each pickup holds one of the 10 overlay slots
    // for 20 s and Enemy.spawnDrops fails when none is free, so drops stay rare). Touch damage (dash, melee,
    // beam, grab) is dealt on every tick that an attack box overlaps the hero, so it stays small; shots hit once.
    // The hero takes damage minus his armor or shield (2 at the start). Grades 0..3 are all written: grade 2 has 1.5x
    // the HP and EXP, +1 touch and +2 shot damage, grade 3 2x, +2 and +4 (grade 0 = grade 1). Kind 13 grade 2 is
    // boss2's wall, kind 17 the hatchlings of enemy08, kind 24 also boss6's twin.
    // ---------------------------------------------------------------------------------------------
    static final int[][] KINDS = {
        //kind  HP  EXP touch shot drop
        {0,     40,  6,    4,   7,    0},   // enemy01
        {1,     40,  6,    4,   7,    0},   // enemy02
        {2,     50,  7,    4,   7,    0},   // enemy03
        {3,     50,  7,    4,   7,    0},   // enemy04
        {4,     30,  3,   10,   7,    0},   // Stone lane (TanHao warning first)
        {5,     30,  3,   10,   7,    0},   // Stone pair
        {6,     40,  6,    4,   7,    0},   // enemy05 grabber
        {7,     40,  6,    4,   7,    0},   // enemy02 seeker
        {8,     50,  7,    4,   7,    0},   // enemy06 from the ceiling
        {9,     50,  7,    4,   7,    0},   // enemy06 from the floor
        {10,    50,  8,    4,   7,    1},   // enemy05 volley
        {11,    40,  6,    4,   7,    0},   // enemy07 claw
        {12,    70, 10,    4,   7,    2},   // enemy08 summoner
        {13,    40,  6,    4,   7,    0},   // enemy04 / wall
        {14,    40,  6,    4,   7,    0},   // enemy04 dropper
        {15,    20,  2,    4,   7,    0},   // boss_fire mine
        {16,    50,  8,    4,   7,    1},   // enemy12
        {17,    30,  4,    4,   7,    0},   // enemy09 (also hatchlings)
        {18,    50,  8,    4,   7,    1},   // enemy10
        {19,    50,  7,    4,   7,    0},   // enemy04_1
        {20,   350, 60,    4,   8,    3},   // boss1
        {21,   300, 50,    4,   8,    3},   // boss3
        {22,   350, 60,    4,   8,    3},   // boss4
        {23,   400, 70,    4,   8,    3},   // boss5
        {24,   350, 60,    4,   8,    3},   // boss6 (and its twin)
        {25,   400, 70,    4,   8,    3},   // boss2
        {26,   400, 70,    4,   8,    3},   // boss7
        {27,   400, 70,    4,   8,    3},   // boss2 (pillars)
        {28,   400, 70,    4,   8,    3},   // boss2 (shots)
        {31,    40,  6,    4,   7,    0},   // enemy02 variants
        {32,    40,  6,    4,   7,    0},
        {33,    40,  6,    4,   7,    0},
        {34,    40,  6,    4,   7,    0},
        {35,    40,  6,    4,   7,    0},   // enemy01 variants
        {36,    40,  6,    4,   7,    0},
        {37,    40,  6,    4,   7,    0},
        {38,    40,  6,    4,   7,    0},
        {39,    40,  6,    4,   7,    0},
        {40,    40,  6,    4,   7,    0},
        {41,    50,  7,    4,   7,    0},   // enemy04 variants
        {43,    60,  8,    4,   7,    0},   // enemy03 variants
        {44,    50,  7,    4,   7,    0},
        {45,    50,  7,    4,   7,    0},
        {46,    50,  7,    4,   7,    0},
        {47,    50,  7,    4,   7,    0},
        {48,    50,  7,    4,   7,    0},
        {49,    50,  7,    4,   7,    0},
        {50,    50,  7,    4,   7,    0},
        {51,    50,  7,    4,   7,    0},
        {52,    50,  7,    4,   7,    0},
        {53,    50,  8,    4,   7,    1},   // enemy12 variants
        {54,    50,  8,    4,   7,    1},
        {55,    40,  6,    4,   7,    0},   // enemy09 variants
        {56,    40,  6,    4,   7,    0},
        {57,    50,  7,    4,   7,    0},   // enemy04_1 chaser
        {58,    50,  8,    4,   7,    1},   // enemy10 variants
        {59,    50,  8,    4,   7,    1},
    };

    static void writeSprites() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Four grades for each kind: 57 kinds give 228 rows, 2 + 228 * 30 = 6842 bytes; kinds 29,
        // 30 and 42 have no rows.
        out.writeShort(KINDS.length * 4);
        for (int[] k : KINDS) {
            // Bosses are found by kind number alone, 20 to 28.
            boolean boss = k[0] >= 20 && k[0] <= 28;
            for (int grade = 0; grade <= 3; grade++) {
                // Grade 0 takes grade 1's values.
                int g = Math.max(grade, 1);
                // Integer maths: boss1's 350 HP gives 525 at grade 2 and 700 at grade 3; EXP 7 at
                // grade 2 gives 10, not 10.5. Touch 4 and shot 8 become 5 and 10 at grade 2.
                int hp = k[1] * (g + 1) / 2, exp = k[2] * (g + 1) / 2, touch = k[3] + g - 1, shot = k[4] + 2 * (g - 1);
                // The same orb value, 10 for bosses and 2 otherwise, goes in both the HP and the
                // charge column.
                int orb = boss ? 10 : 2;
                // Grab damage is one more than the other touch damage; the columns must stay in
                // the order of the header above.
                short[] row = {(short) k[0], (short) grade, (short) exp, (short) orb, (short) orb, (short) touch, 0, 0, 0,
                        (short) shot, (short) touch, (short) touch, (short) (touch + 1), (short) k[5],
                        (short) hp};
                for (short v : row) out.writeShort(v);
            }
        }
        write("sprites.dat", bytes.toByteArray());
    }

    // ---------------------------------------------------------------------------------------------
    // font.dat (BitmapFont.load): byte 0, cellWidth, lineHeight, letterGap, spaceWidth, int count, count chars,
    // count x 24 bytes: 12 rows of 2 bytes, 12 pixels a row, leftmost pixel in the top bit. The game advances 7 px
    // per character, so each printable ASCII character is drawn with java.awt and squeezed to 6 (wide letters 7) px.
    // ---------------------------------------------------------------------------------------------
    static void writeFont() throws IOException {
        // 33..126 is 94 characters; space is not in the table and is drawn with spaceWidth.
        int first = 33, last = 126;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(12); // cellWidth: height of a text line
        out.writeByte(4);  // lineHeight: gap between lines
        out.writeByte(0);  // letterGap
        out.writeByte(4);  // spaceWidth
        // The count as an int, then each character as a two-byte char.
        out.writeInt(last - first + 1);
        for (int c = first; c <= last; c++) out.writeChar(c);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
        for (int c = first; c <= last; c++) {
            // 24 px wide so a wide glyph is not clipped before it is scaled; only the left 12
            // columns are read.
            BufferedImage img = new BufferedImage(24, 12, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            // Antialiasing off, so each pixel is fully on or off for the threshold below.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            String s = String.valueOf((char) c);
            int w = fm.stringWidth(s);
            int fit = w > 8 ? 7 : 6; // M, W, m, w keep a little more room
            // Scaled on x only: a 10 px glyph with fit 7 is drawn at 0.7 width.
            if (w > fit) g.scale((double) fit / w, 1.0);
            g.setColor(Color.WHITE);
            // Narrow glyphs are centred: w = 4 in 6 px starts at x = 1; baseline row 9 of 12.
            g.drawString(s, w > fit ? 0 : (fit - w) / 2, 9);
            g.dispose();
            for (int y = 0; y < 12; y++) {
                int bits = 0;
                // White text gives 0xff in the blue byte; 0x800 >> x puts column 0 in bit 11.
                for (int x = 0; x < 12; x++) if ((img.getRGB(x, y) & 0xff) > 0x80) bits |= 0x800 >> x;
                // The 12 bits split as the top 8 in the first byte and the low 4 in the top of the
                // second: 0xABC becomes 0xAB, 0xC0.
                out.writeByte(bits >> 4);
                out.writeByte((bits & 0xf) << 4);
            }
        }
        write("font.dat", bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        // Replaces any existing file of that name.
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(data);
        }
        System.out.println(OUT + name + ": " + data.length + " bytes");
    }

    public static void main(String[] args) throws IOException {
        // Set before any AWT class is used, so the font drawing runs without a display.
        System.setProperty("java.awt.headless", "true");
        // The stage's index names the file, lv0.dat to lv7.dat.
        for (int s = 0; s < STAGES.length; s++) writeLevel(s, STAGES[s]);
        writeSprites();
        writeFont();
    }
}
