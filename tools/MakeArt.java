import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

// Writes the placeholder art into src/main/resources: every .aej sheet GameWorld.loadSprites names,
// map00..map02.png and splash.png. Run from the repo root: java tools/MakeArt.java
// Every frame is one filled rectangle of one plain colour. Layout of an .aej (big-endian), as
// z.playw.j2me.graphics.Animation reads it:
//   short sequenceCount, sequenceCount x short frameCount,
//   then each frame: short ms, short left, top, width, height, int colour 0xRRGGBB, byte boxCount,
//   per box: byte present (0 = absent), then short left, top, width, height, byte flags (Frame.read).
// All rectangles and boxes are relative to the sprite's x,y. Sprites stand with x centred and y at the
// feet; bullets, effects and pickups are centred on x,y; HUD parts (PlayerUI, kuang1) hang from x,y.
// Box 0 body (flags 0), 1 fire point, 2 trail spawn, 3 reach/attack, 4 blink reach, 5 grab (flags 1).
public class MakeArt {

	record Box(int l, int t, int w, int h, int flags) {}

	record Frame(int ms, Box rect, int colour, Box... boxes) {}

	static final String OUT = "src/main/resources/";

	// digits 0..9 in the resistor colour code (black, brown, red, orange, yellow, green, blue, violet, grey, white)
	static final int[] DIGIT = { 0x000000, 0x8b4513, 0xff0000, 0xff8000, 0xffff00, 0x00c000, 0x0000ff, 0x9400d3, 0x808080, 0xffffff };

	static Box feet(int w, int h) { return new Box(-w / 2, -h, w, h, 0); }

	static Box centre(int w, int h) { return new Box(-w / 2, -h / 2, w, h, 0); }

	static Box corner(int w, int h) { return new Box(0, 0, w, h, 0); }

	static Box box(int l, int t, int w, int h) { return new Box(l, t, w, h, 1); }

	// a lighter or darker shade for odd frames, so frame changes show
	static int shade(int colour, int i) { return i % 2 == 0 ? colour : (colour >> 1) & 0x7f7f7f | 0x404040; }

	static Frame[] seq(Frame... frames) { return frames; }

	// n frames of ms each, one rectangle, box 0 = the rectangle
	static Frame[] plain(int n, int ms, Box rect, int colour) {
		Frame[] s = new Frame[n];
		for (int i = 0; i < n; i++) s[i] = new Frame(ms, rect, shade(colour, i), rect);
		return s;
	}

	// enemies and bosses: 4 frames of 120 ms standing on their feet; box 0 body, box 1 fire point on frame 1 only
	// (shooters re-arm when it is absent), box 3 reach on every frame, boxes 4 (blink) and 5 (grab) on frame 3
	static List<Frame[]> actor(int seqs, int w, int h, int colour) {
		List<Frame[]> sheet = new ArrayList<>();
		Box body = feet(w, h);
		for (int s = 0; s < seqs; s++) {
			Frame[] f = new Frame[4];
			for (int i = 0; i < 4; i++) {
				Box fire = i == 1 ? box(-w / 2 - 4, -h / 2 - 2, 4, 4) : null;
				Box reach = box(-w / 2, -h, w, h);
				Box blink = i == 3 ? box(-w / 2 - 40, -h, w + 40, h) : null;
				Box grab = i == 3 ? box(-w / 2 - 4, -h, w + 8, h) : null;
				f[i] = new Frame(120, body, shade(colour, i + s), body, fire, null, reach, blink, grab);
			}
			sheet.add(f);
		}
		return sheet;
	}

	// bullets, explosions and other effects: centred, box 0 = the rectangle
	static List<Frame[]> effect(int seqs, int frames, int ms, int w, int h, int colour) {
		List<Frame[]> sheet = new ArrayList<>();
		for (int s = 0; s < seqs; s++) sheet.add(plain(frames, ms, centre(w, h), colour));
		return sheet;
	}

	// hero anims 0..17: {frame count, ms per frame}; 4..7 is the melee combo, 8 hurt/death,
	// 9/11/13 skill wind-ups, 10/12/14 skills, 15 held, 16 level up, 17 after level up
	static final int[][] HERO = { {3, 100}, {1, 150}, {2, 150}, {2, 150}, {3, 80}, {3, 80}, {3, 80}, {3, 100},
			{3, 150}, {2, 250}, {2, 300}, {2, 250}, {2, 300}, {2, 250}, {2, 300}, {2, 200}, {4, 250}, {2, 150} };

	// the hero body (24x32), or a part drawn over it with the same timing (weapon, pose): rect
	static List<Frame[]> hero(Box part, int colour) {
		List<Frame[]> sheet = new ArrayList<>();
		Box body = feet(24, 32);
		for (int a = 0; a < HERO.length; a++) {
			Frame[] f = new Frame[HERO[a][0]];
			for (int i = 0; i < f.length; i++) {
				boolean strike = a >= 4 && a <= 7 && i == 1;
				Box fire = (a == 2 || a == 3) && i == 0 ? box(10, -20, 4, 4) : null;
				Box trail = strike ? box(0, -28, 24, 8) : null;
				Box melee = strike ? box(8, -30, 28, 28) : null;
				Box rect = part == null ? body : strike ? new Box(part.l(), part.t(), part.w() + 12, part.h(), 0) : part;
				f[i] = part == null ? new Frame(HERO[a][1], rect, shade(colour, i), body, fire, trail, melee)
						: new Frame(HERO[a][1], rect, shade(colour, i));
			}
			sheet.add(f);
		}
		return sheet;
	}

	// PlayerUI 0..33, top-left anchored inside the 36 px HUD strip (GameWorld.paintHud)
	static List<Frame[]> playerUi() {
		List<Frame[]> s = new ArrayList<>();
		s.add(seq(new Frame(1000, corner(4, 42), 0x604020))); // 0 left panel (its height - 6 is the middle panel, the 36 px strip)
		for (int k = 1; k <= 2; k++) // 1, 2 timer gauge at the top right of the field; box 2 the bar
			s.add(seq(new Frame(1000, corner(64, 8), k == 1 ? 0x404080 : 0x804040, null, null, box(2, 2, 60, 4))));
		for (int k = 3; k <= 4; k++) // 3, 4 boss-bar caps; box 3 the bar
			s.add(seq(new Frame(1000, corner(3, 12), 0xc0c0c0, null, null, null, box(0, 2, 3, 8))));
		s.add(seq(new Frame(1000, corner(6, 2), 0xc0c0c0))); // 5 boss-bar tile (a thin top edge)
		s.add(seq(new Frame(1000, corner(8, 8), 0xffd700))); // 6 gold icon
		s.add(seq(new Frame(1000, corner(8, 8), 0x00c0ff))); // 7 score icon
		for (int d = 0; d < 10; d++) s.add(seq(new Frame(1000, corner(8, 12), DIGIT[d]))); // 8..17 large digits
		for (int d = 0; d < 10; d++) s.add(seq(new Frame(1000, corner(5, 8), DIGIT[d]))); // 18..27 small digits
		s.add(seq(new Frame(1000, corner(10, 12), 0x40c040))); // 28 level icon
		s.add(seq(new Frame(150, corner(10, 12), 0xffff40), new Frame(150, corner(10, 12), 0x40c040))); // 29 levelling up
		s.add(seq(new Frame(1000, corner(1, 1), 0))); // 30 unused
		s.add(seq(new Frame(1000, corner(4, 42), 0x604020))); // 31 right panel
		s.add(seq(new Frame(1000, corner(8, 26), 0x303030, box(0, 5, 8, 8), box(0, 17, 8, 5)))); // 32 bar: box 0 HP, 1 power
		s.add(seq(new Frame(1000, corner(4, 26), 0x808080))); // 33 bar end
		return s;
	}

	// Hits: 0 the label, drawn left of x (slides in from the left edge); box 4 tens, box 5 ones;
	// 1..10 the digits 0..9, centred, shown for the 2 s a combo lasts
	static List<Frame[]> hits() {
		List<Frame[]> s = new ArrayList<>();
		s.add(seq(new Frame(1000, new Box(-60, 0, 60, 20, 0), 0x802020, null, null, null, null,
				box(-58, 2, 12, 16), box(-44, 2, 12, 16))));
		for (int d = 0; d < 10; d++)
			s.add(seq(new Frame(100, centre(12, 18), DIGIT[d]), new Frame(1900, centre(10, 14), DIGIT[d])));
		return s;
	}

	// kuang1, the dialog box over the HUD strip: 0 left edge (box 0 the text area), 1 unused,
	// 2 right edge (box 0 where the arrow goes), 3 name box (box 0 its text), 4 blinking arrow
	static List<Frame[]> dialog() {
		List<Frame[]> s = new ArrayList<>();
		s.add(seq(new Frame(1000, corner(6, 40), 0x203060, box(10, 6, 220, 28))));
		s.add(seq(new Frame(1000, corner(6, 40), 0x203060)));
		s.add(seq(new Frame(1000, corner(6, 40), 0x203060, box(-8, 32, 6, 6))));
		s.add(seq(new Frame(1000, corner(64, 16), 0x203060, box(4, 2, 56, 12))));
		s.add(seq(new Frame(300, corner(6, 6), 0xffffff), new Frame(300, corner(0, 0), 0)));
		return s;
	}

	static List<Frame[]> list(Frame[]... seqs) { return new ArrayList<>(List.of(seqs)); }

	public static void main(String[] args) throws Exception {
		new File(OUT).mkdirs();
		write("heroBody", hero(null, 0x3060ff));
		for (int n = 0; n < 8; n++) write("heroWeapon" + n, hero(new Box(6, -22, 10, 3, 0), 0xe0e0e0)); // blade
		write("hero1", hero(new Box(-6, -34, 12, 3, 0), 0xffe080)); // headband
		write("PlayerUI", playerUi());
		write("Hits", hits());
		write("kuang1", dialog());
		String[] enemies = { "enemy01", "enemy02", "enemy03", "enemy04", "enemy04_1", "enemy05", "enemy06", "enemy07",
				"enemy08", "enemy09", "enemy10", "enemy12", "Stone", "TanHao", "bosszd" };
		for (int i = 0; i < enemies.length; i++)
			write(enemies[i], actor(20, 24 + i % 3 * 8, 24 + i % 4 * 5, 0xc03030 + i * 0x000c08));
		String[] bosses = { "boss1", "boss2", "boss3", "boss4", "boss5", "boss6", "boss7" };
		for (int i = 0; i < bosses.length; i++) write(bosses[i], actor(20, 60 + i % 3 * 10, 72 + i % 2 * 8, 0x8020a0 + i * 0x100800));
		String[] shots = { "bullet", "enemy05_fire", "fire01", "fire02", "fire03", "dandan", "boss_fire", "boss5_1", "boss7_fire" };
		for (int i = 0; i < shots.length; i++) write(shots[i], effect(20, 2, 100, i == 0 ? 8 : 6, i == 0 ? 4 : 6, i == 0 ? 0xffff80 : 0xff6000));
		for (int i = 0; i < 3; i++) { // explosions growing and shrinking, 320 ms
			List<Frame[]> s = new ArrayList<>();
			for (int k = 0; k < 20; k++) {
				int[] size = { 12, 20, 28 + i * 8, 16 };
				Frame[] f = new Frame[4];
				for (int j = 0; j < 4; j++) f[j] = new Frame(80, centre(size[j], size[j]), shade(0xffa020, j), centre(size[j], size[j]));
				s.add(f);
			}
			write("boom0" + i, s);
		}
		write("TS", effect(20, 2, 100, 16, 16, 0xffffff));
		write("blood", effect(20, 3, 100, 10, 10, 0xc00000));
		write("hun", effect(20, 3, 100, 16, 16, 0x80ffff));
		write("mofa", effect(20, 2, 120, 16, 16, 0xa040ff));
		write("xue", effect(20, 2, 120, 8, 8, 0xff4080));
		write("kuang", effect(20, 2, 150, 4, 4, 0xffff00));
		write("BONUS", list(plain(2, 150, centre(12, 12), 0xff4040), plain(2, 150, centre(12, 12), 0x4040ff),
				plain(2, 150, centre(12, 12), 0xffd700)));
		write("dun", list(plain(3, 100, centre(8, 28), 0x40ffff), plain(2, 150, centre(8, 28), 0x40ffff),
				plain(3, 100, centre(8, 28), 0x40ffff)));
		write("lei", list(plain(2, 100, feet(16, 24), 0xffff00), plain(2, 100, feet(12, 24), 0xffffa0),
				plain(2, 100, feet(12, 24), 0xffff00)));
		write("LevelUp", list(plain(4, 250, new Box(-24, -52, 48, 12, 0), 0xffff00)));
		write("Levelup_line", list(plain(3, 200, feet(16, 32), 0xffffa0), plain(2, 100, feet(16, 32), 0xffff40),
				plain(4, 200, feet(16, 32), 0xffffff)));
		write("PowerUp", list(plain(4, 100, new Box(-16, -4, 32, 6, 0), 0x40ff40)));
		List<Frame[]> font = new ArrayList<>(); // damage digits 0..9 over enemies, top-left anchored (Sprite.drawDigits centres them)
		for (int d = 0; d < 10; d++) font.add(seq(new Frame(600, corner(5, 7), DIGIT[d])));
		write("enemy_font", font);
		int[] maps = { 0x305030, 0x303050, 0x503030 };
		for (int i = 0; i < 3; i++) png("map0" + i, 240, 284, maps[i]);
		png("splash", 240, 320, 0x102040);
	}

	static void write(String name, List<Frame[]> sheet) throws Exception {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name + ".aej"))) {
			out.writeShort(sheet.size());
			for (Frame[] s : sheet) out.writeShort(s.length);
			for (Frame[] s : sheet) {
				for (Frame f : s) {
					out.writeShort(f.ms());
					for (int v : new int[] { f.rect().l(), f.rect().t(), f.rect().w(), f.rect().h() }) out.writeShort(v);
					out.writeInt(f.colour());
					out.writeByte(f.boxes().length);
					for (Box b : f.boxes()) {
						out.writeByte(b == null ? 0 : 1);
						if (b != null) {
							for (int v : new int[] { b.l(), b.t(), b.w(), b.h() }) out.writeShort(v);
							out.writeByte(b.flags());
						}
					}
				}
			}
		}
	}

	static void png(String name, int w, int h, int colour) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, colour);
		ImageIO.write(image, "png", new File(OUT + name + ".png"));
	}
}
