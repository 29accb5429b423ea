package z.playw.DragonGuardian;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.j2me.graphics.Animation;
import z.playw.j2me.graphics.BitmapFont;
import z.playw.j2me.util.ResourceLoader;

public final class Engine extends Canvas {

	// per stage: +HP, +speed, +damage, +attack, +armor, +shield, +move, +charge rate, weapon sheet / damage row, +attack
	public static short[][] equipment = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{10, 0, 1, 1, 0, 0, 0, 0, 1, 0},
		{20, 0, 2, 2, 0, 0, 0, 0, 2, 0},
		{30, 0, 3, 3, 0, 0, 0, 0, 3, 0},
		{40, 0, 4, 4, 0, 0, 0, 0, 4, 0},
		{50, 0, 5, 5, 0, 0, 0, 0, 5, 0},
		{60, 0, 6, 6, 0, 0, 0, 0, 6, 0},
		{70, 0, 7, 7, 0, 0, 0, 0, 7, 0}
	};

	// melee damage of the combo steps 0..3, one row per weapon
	public static short[][] damageTable = {
		{10, 10, 12, 16},
		{12, 12, 14, 18},
		{14, 14, 16, 20},
		{16, 16, 18, 22},
		{18, 18, 20, 24},
		{20, 20, 22, 26},
		{22, 22, 24, 28},
		{24, 24, 26, 30}
	};

	public static short[][] enemyLists;

	public static int[][] slotTable = new int[5][9];

	public static String[] texts = {
		"NEW GAME", "CONTINUE", "SKILL", "EXIT",
		"OK", "YES", "BACK", "CLEAR", "NO", "RESUME", "MENU",
		"DRAGON GUARDIAN", "Exit the game?", "PAUSED", "GAME OVER", "STAGE CLEAR", "ALL STAGES CLEARED", "LOCKED",
		"MAGIC", "BLOOD", "SHADOW", "THUNDER", "STAGE", "LOADING...",
		"The dragon army has reached the valley. Guardian, you must hold the gate!",
		"Leave it to me. None of them will pass.",
		"Press 5 to strike and 0 to use your skill. Good luck!",
		"The forest is full of their scouts.",
		"Their stone throwers hide among the trees. Watch the sky!",
		"I see them. Here they come!",
		"They have taken the river crossing.",
		"Then I will take it back.",
		"Beware, their captain guards the bridge.",
		"The mountain pass. Their camp must be close.",
		"Their beasts are stronger here. Use your skill well.",
		"I am ready.",
		"The ruins ahead were our old fortress.",
		"Now it is a nest of dragons. Not for long.",
		"Stay on guard. Something big is waiting.",
		"The air is burning. The land of the dragons begins here.",
		"Turn back, little guardian. This land is ours.",
		"Not while I stand.",
		"Only the gate of the dragon lair remains.",
		"Then I will break it.",
		"You have come far. It ends here.",
		"So you reached my throne. Face me!",
		"For the valley and its people!",
		"This is the last battle. Guardian, win!",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		"HERO", "ELDER", "DRAGON"
	};

	public static BitmapFont font;

	public static KeyInput input;

	public static Image splashImage;

	public static long now;

	public static long lastTickTime;

	public static long tickAccumulator;

	public static boolean isRunning;

	public static boolean repaintNeeded;

	public static int timeScale = 1;

	public static int gameMode = 5;

	public static int menuPage = 1;

	private static final String RECORD = "dg";

	private static GameWorld world;

	private static boolean gameCleared = false;

	private static char[] newStats;

	public MessageScreen messageScreen;

	public int menuCursor = 0;

	public long startTime;

	public int savedHp;

	public int savedPower;

	private byte state = 0;

	private byte subState = 0;

	private long stateTime;

	private int[] menuItems;

	public Engine() {
		setFullScreenMode(true);
		input = new KeyInput();
		font = BitmapFont.load(ResourceLoader.getInstance().loadData("font.dat"));
		splashImage = ResourceLoader.getInstance().loadImage("splash.png");
	}

	public static GameWorld getInstance() {
		return world;
	}

	public void runLoop() {
		isRunning = true;
		newStats = new char[Guardian.getStats().length];
		System.arraycopy(Guardian.getStats(), 0, newStats, 0, newStats.length);
		MessageScreen.show(5, 0, new char[0], null, font, this, 1);
		loadMenu();
		setState((byte) 8);
		lastTickTime = System.currentTimeMillis();
		while (isRunning) {
			long delta = elapsedTime();
			now = lastTickTime;
			tick(delta);
			repaint();
			serviceRepaints();
			long wait = 50 - (System.currentTimeMillis() - lastTickTime);
			try {
				Thread.sleep(wait > 5 ? wait : 5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static long elapsedTime() {
		long time = System.currentTimeMillis();
		long elapsed = time - lastTickTime;
		lastTickTime = time;
		return elapsed;
	}

	private void tick(long delta) {
		while (input.hasEvents) {
			char key = input.nextKey();
			if (state == 1) {
				if (input.status == 0) {
					// one update sees the key held, even when it is let go within the same frame
					GameWorld.pressKey(key);
					break;
				} else if (GameWorld.keyState != 0) {
					GameWorld.releaseKey(key);
				}
			} else if (input.status == 0) {
				screenKey(key);
			}
		}
		switch (state) {
		case 1:
			world.update(delta);
			break;
		case 2:
			if (subState == 1) {
				loadStage();
			} else if (now - stateTime > 3000) {
				nextStage();
			}
			break;
		case 3:
			if (now - stateTime > 3000) {
				backToMenu();
			}
			break;
		}
	}

	private void screenKey(char key) {
		switch (state) {
		case 2:
			if (subState == 0 && (key == '\u0002' || key == '5')) {
				nextStage();
			}
			break;
		case 3:
			if (key == '\u0002' || key == '5') {
				backToMenu();
			}
			break;
		case 8:
			int count = menuPage == 1 ? menuItems.length : 4;
			if (key == '\u0005' || key == '2') {
				menuCursor = (menuCursor + count - 1) % count;
			} else if (key == '\u0006' || key == '8') {
				menuCursor = (menuCursor + 1) % count;
			} else if (key == '\u0002' || key == '5' || key == '\0') {
				selectMenu();
			} else if (key == '\u0001' && menuPage == 0) {
				menuPage = 1;
				menuCursor = 0;
			}
			break;
		}
	}

	private void selectMenu() {
		if (menuPage == 0) {
			if (!Guardian.isSkillLocked(menuCursor)) {
				Guardian.selectedSkill = (byte) menuCursor;
				menuPage = 1;
				menuCursor = 0;
			}
			return;
		}
		switch (menuItems[menuCursor]) {
		case 0:
			System.arraycopy(newStats, 0, Guardian.getStats(), 0, newStats.length);
			Guardian.currentStage = 0;
			if (Guardian.isSkillLocked(Guardian.selectedSkill)) {
				Guardian.selectedSkill = 0;
			}
			gameMode = 5;
			startGame();
			break;
		case 1:
			loadRecord(Mid.openRecord(RECORD));
			gameMode = 6;
			startGame();
			break;
		case 2:
			menuPage = 0;
			menuCursor = Guardian.selectedSkill;
			break;
		case 3:
			if (MessageScreen.show(1, 1, texts[12].toCharArray(), null, font, this, 18) == 1) {
				stopGame();
			}
			break;
		}
	}

	private void startGame() {
		setState((byte) 2);
		setSubState((byte) 1, now);
	}

	private void nextStage() {
		if (gameCleared) {
			gameCleared = false;
			backToMenu();
		} else {
			setSubState((byte) 1, now);
		}
	}

	private void loadStage() {
		releaseGame();
		world = new GameWorld(this);
		for (int i = 0; i <= 41; i++) {
			world.loadSprites(Guardian.currentStage, i);
		}
		now = System.currentTimeMillis();
		startTime = now;
		world.restart();
		gameMode = 5;
		input.reset();
		GameWorld.resetKeys();
		lastTickTime = System.currentTimeMillis();
		setState((byte) 1);
	}

	private void backToMenu() {
		loadMenu();
		setState((byte) 8);
		menuCursor = 0;
		menuPage = 1;
		releaseGame();
	}

	public static void advanceStage() {
		if (Guardian.currentStage < 7) {
			Guardian.currentStage++;
		} else {
			gameCleared = true;
		}
	}

	public void openPauseMenu() {
		long pauseStart = System.currentTimeMillis();
		int choice = MessageScreen.show(1, 1, texts[13].toCharArray(), null, font, this, 96);
		startTime += System.currentTimeMillis() - pauseStart;
		GameWorld.resetKeys();
		if (choice == 2) {
			backToMenu();
		}
	}

	public void gameOver() {
		setState((byte) 3);
	}

	public void setState(byte newState) {
		state = newState;
		stateTime = now;
	}

	public void setSubState(byte newSubState, long time) {
		subState = newSubState;
		stateTime = time;
	}

	public void loadMenu() {
		DataInputStream saved = Mid.openRecord(RECORD);
		if (saved != null) {
			// the skill page offers what the saved hero's level unlocks
			loadRecord(saved);
			menuItems = new int[] {0, 1, 2, 3};
		} else {
			menuItems = new int[] {0, 2, 3};
		}
	}

	// stage reached, skill, HP, charge, then the hero's stats (level, experience...)
	public void saveRecord() {
		Guardian hero = world.getHero();
		char[] stats = Guardian.getStats();
		stats[0] = (char) Guardian.getBaseMaxHp();
		stats[8] = (char) Guardian.getHeroLevel();
		stats[9] = (char) Guardian.getExpNeeded();
		stats[12] = (char) Guardian.getStamina();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(Guardian.currentStage);
			dos.writeByte(Guardian.selectedSkill);
			dos.writeInt(hero.getHp());
			dos.writeInt(hero.getCharge());
			dos.writeShort(stats.length);
			for (int i = 0; i < stats.length; i++) {
				dos.writeChar(stats[i]);
			}
			Mid.writeRecord(RECORD, baos);
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadRecord(DataInputStream dis) {
		try {
			Guardian.currentStage = dis.readByte();
			byte skill = dis.readByte();
			if (menuItems == null) {
				// the saved skill on start; after that, the one chosen on the skill page
				Guardian.selectedSkill = skill;
			}
			savedHp = dis.readInt();
			savedPower = dis.readInt();
			char[] stats = Guardian.getStats();
			int count = dis.readShort();
			for (int i = 0; i < count && i < stats.length; i++) {
				stats[i] = dis.readChar();
			}
			dis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopSounds() {
	}

	public void releaseGame() {
		if (world != null) {
			world.unloadSprites();
			world = null;
		}
	}

	public void stopGame() {
		isRunning = false;
	}

	public void unloadAll() {
		releaseGame();
	}

	public static void releaseResources() {
		font = null;
		splashImage = null;
	}

	public void hideNotify() {
		if (state == 1 && messageScreen == null) {
			input.addKey('\u0001', 0);
		}
	}

	public void showNotify() {
		repaint();
	}

	protected void keyPressed(int code) {
		input.addKey(code < 0 ? Mid.charFromCode(code) : (char) code, 0);
	}

	protected void keyReleased(int code) {
		input.addKey(code < 0 ? Mid.charFromCode(code) : (char) code, 1);
	}

	protected void paint(Graphics g) {
		if (messageScreen != null) {
			messageScreen.render(g);
			return;
		}
		g.setClip(0, 0, 240, 320);
		switch (state) {
		case 1:
			world.render(g);
			break;
		case 2:
			if (subState == 0) {
				world.render(g);
				drawMessage(g, texts[gameCleared ? 16 : 15]);
			} else {
				drawBackground(g);
				drawMessage(g, texts[22] + " " + (Guardian.currentStage + 1));
				font.drawLine(g, texts[23], 120, 200, 17);
			}
			break;
		case 3:
			world.render(g);
			drawMessage(g, texts[14]);
			break;
		case 8:
			drawBackground(g);
			font.drawLine(g, texts[11], 120, 60, 17);
			int count = menuPage == 1 ? menuItems.length : 4;
			for (int i = 0; i < count; i++) {
				String item;
				if (menuPage == 1) {
					item = texts[menuItems[i]];
					if (menuItems[i] == 2) {
						item += ": " + texts[18 + Guardian.selectedSkill];
					}
				} else {
					item = texts[18 + i];
					if (Guardian.isSkillLocked(i)) {
						item += " - " + texts[17];
					}
				}
				font.drawLine(g, item, 120, 120 + i * 30, 17);
			}
			g.setColor(0xFFCC00);
			g.drawRect(30, 118 + menuCursor * 30, 180, 20);
			drawSoftkeys(g, menuPage == 1 ? 1 : 5);
			break;
		default:
			drawBackground(g);
			break;
		}
	}

	private static void drawMessage(Graphics g, String text) {
		g.setColor(0);
		g.fillRect(0, 140, 240, 40);
		font.drawLine(g, text, 120, 160, 3);
	}

	public static void drawBackground(Graphics g) {
		g.setColor(0x102040);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x4060A0);
		g.drawRect(2, 2, 235, 315);
	}

	// bits 1 OK, 2 YES, 32 RESUME on the left soft key; 4 BACK, 8 CLEAR, 16 NO, 64 MENU on the right
	public static void drawSoftkeys(Graphics g, int options) {
		for (int i = 0; i < 7; i++) {
			if ((options >> i & 1) != 0) {
				if ((0x23 >> i & 1) != 0) {
					font.drawLine(g, texts[4 + i], 4, 318, 36);
				} else {
					font.drawLine(g, texts[4 + i], 236, 318, 40);
				}
			}
		}
	}

	// digits of value drawn left to right, digit d with sequence firstDigit + d
	public static void drawNumber(Graphics g, int value, int x, int y, int time, Animation digits, int firstDigit, boolean loop) {
		String number = String.valueOf(value);
		for (int i = 0; i < number.length(); i++) {
			int seq = firstDigit + number.charAt(i) - '0';
			digits.draw(g, seq, time, x, y, loop);
			x += digits.getWidth(seq, 0);
		}
	}

	// repeats the first frame of seq over width pixels
	public static void drawStretched(Graphics g, Animation anim, int seq, int x, int y, int width, boolean loop) {
		int[] clip = new int[4];
		saveClip(g, clip);
		g.clipRect(x, y, width, anim.getHeight(seq, 0));
		int tile = anim.getWidth(seq, 0);
		for (int dx = 0; dx < width; dx += tile > 0 ? tile : width) {
			anim.draw(g, seq, 0, x + dx, y, loop);
		}
		restoreClip(g, clip);
	}

	public static void saveClip(Graphics g, int[] clip) {
		clip[0] = g.getClipX();
		clip[1] = g.getClipY();
		clip[2] = g.getClipWidth();
		clip[3] = g.getClipHeight();
	}

	public static void restoreClip(Graphics g, int[] clip) {
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
	}
}
