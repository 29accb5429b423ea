/*
 * Plays one session of the game in MicroEmulator, in the order of the test names, each test
 * starting from the state the one before left. The tests drive the game with key presses and read
 * its static state from Engine, GameWorld and Guardian. For changes that would take a player long,
 * whilePaused opens the pause menu. Engine.openPauseMenu then waits inside MessageScreen.show, so
 * the game loop makes no tick while the test thread edits the state. The pause's length is added
 * back to startTime, so playTime() excludes it.
 */
package z.playw.DragonGuardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static z.playw.DragonGuardian.Emulator.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import z.playw.j2me.graphics.Frame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of ../shared/jobs.md, each tried as a player would: the MIDlet runs in MicroEmulator and gets key
 * presses; the game's state is read (and, for the long parts of a stage, sped up while the game is paused).
 * The tests run in order on one game, as one player's session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

	@BeforeClass
	public static void startEmulator() {
		// Without a saved record, loadMenu offers only NEW GAME, SKILL and EXIT, so the cursor's
		// row 0 starts a new game in step02.
		clearRecords();
		start();
	}

	static GameWorld world() {
		// Null on the menu, because backToMenu releases the stage's world.
		return Engine.getInstance();
	}

	static Guardian hero() {
		return world().getHero();
	}

	/** Runs the change on the game's state while the pause menu holds the game still, then resumes. */
	static void whilePaused(Runnable change) {
		// The change runs on the test thread while the game loop waits for the pause menu's
		// answer; SOFT_LEFT resumes, whereas SOFT_RIGHT on that menu quits to the menu (step07).
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> Mid.game.messageScreen != null, 2000);
		change.run();
		press(SOFT_LEFT);
		waitFor("the game to resume", () -> Mid.game.messageScreen == null, 2000);
	}

	static DragonUnit[] enemies() {
		// Fills an array as long as the entity pool, then copies just the count found, so callers
		// get no null slots.
		int count = 0;
		DragonUnit[] found = new DragonUnit[GameWorld.entities.length];
		for (int i = 0; i < GameWorld.entities.length; i++) {
			Sprite s = GameWorld.entities[i];
			if (s instanceof DragonUnit && s.isActive() && s.side == 1) {
				found[count++] = (DragonUnit) s;
			}
		}
		DragonUnit[] units = new DragonUnit[count];
		System.arraycopy(found, 0, units, 0, count);
		return units;
	}

	static long playTime() {
		// Engine.now stands still during a pause, and openPauseMenu moves startTime on by the
		// pause's length, so this clock counts only time played.
		return Engine.now - Mid.game.startTime;
	}

	static void skipDialog() {
		// Presses FIRE on every poll while a dialog is open; each press takes about 240 ms.
		waitFor("the dialog to end", () -> {
			if (world() != null && world().isInDialog()) {
				press(FIRE);
			}
			return world() != null && !world().isInDialog();
		}, 15000);
	}

	/** Hits every enemy on screen until the stage's script brings its boss, or ends. */
	static DragonUnit fightUntilBoss(int stage) {
		long end = System.currentTimeMillis() + 120000;
		// Ends when a boss appears or the stage number changes, whichever comes first.
		while (Enemy.currentBoss == null && Guardian.currentStage == stage) {
			assertTrue("the boss of stage " + stage + " came", System.currentTimeMillis() < end);
			sleep(300);
			whilePaused(() -> {
				DragonUnit[] units = enemies();
				for (int i = 0; i < units.length; i++) {
					if (units[i] != Enemy.currentBoss) {
						units[i].takeHit(1000, 1, null, playTime());
					}
				}
				// Keeps the hero alive while the script runs on.
				hero().setHp(hero().getMaxHp());
			});
		}
		// Null when the stage ended without a boss.
		return (DragonUnit) Enemy.currentBoss;
	}

	/** The colour at the start of the boss bar, past its left cap: one colour for each third of the boss's HP. */
	static int bossBarColour() {
		Frame bar = world().playerUi.getFrame(3, 0L, true, 3);
		// Samples the screen at row 295 plus the box's vertical middle and column 15 plus the
		// box's right edge plus 5. With top 4, height 6, left 2 and width 10, that is row 302,
		// column 32, index 302 * 240 + 32, masked to RGB.
		return screen()[(295 + bar.top + bar.height / 2) * 240 + 15 + bar.left + bar.width + 5] & 0xffffff;
	}

	@Test
	public void step01StartShowsTheSplashThenTheMenu() {
		waitFor("the splash", () -> Mid.game.messageScreen != null, 3000);
		// The splash is the MessageScreen that runLoop shows before loading the menu.
		press(SOFT_LEFT);
		waitFor("the menu", () -> Mid.game.messageScreen == null, 3000);
		assertNull("no stage is loaded on the menu", world());
		assertEquals(0, Mid.game.menuCursor);
	}

	@Test
	public void step02NewGameOpensStage1WithItsDialogThenPlay() {
		// NEW GAME resets the stats, sets stage 0 and enters state 2 with subState 1, so the next
		// tick loads the stage.
		press(FIRE);
		waitFor("stage 1", () -> world() != null && world().isInDialog(), 10000);
		assertEquals(0, Guardian.currentStage);
		skipDialog();
		Guardian hero = hero();
		assertTrue(hero.getHp() > 0);
		assertEquals(hero.getMaxHp(), hero.getHp());
		int[] screen = screen();
		// Compares a pixel near the top with one in the play field, in the middle column.
		assertTrue("the HUD strip is drawn", screen[10 * 240 + 120] != screen[200 * 240 + 120]);
	}

	@Test
	public void step03HeroMovesShootsAttacksUsesItsSkillAndLevelsUp() {
		Guardian hero = hero();
		int x = hero.getX();
		hold(RIGHT, 600);
		assertTrue("the hero moved right", hero.getX() > x);
		// Holds RIGHT long enough to reach the edge, to check that x is clamped to 240.
		hold(RIGHT, 4000);
		assertTrue("the hero stays in the field", hero.getX() <= 240);
		waitFor("the hero's shots", () -> {
			for (int i = 0; i < GameWorld.projectiles.length; i++) {
				Sprite shot = GameWorld.projectiles[i];
				if (shot != null && shot.isActive() && shot.side == 0 && shot.getX() > hero.getX()) {
					return true;
				}
			}
			return false;
		}, 2000);
		// Marks the slots the test filled, so that only those are freed afterwards.
		boolean[] held = new boolean[GameWorld.projectiles.length];
		whilePaused(() -> {
			for (int i = 0; i < held.length; i++) {
				if (GameWorld.projectiles[i] == null || !GameWorld.projectiles[i].isActive()) {
					GameWorld.projectiles[i] = new GuardianUnit();
					GameWorld.projectiles[i].anim = world().bulletSprite;
					GameWorld.projectiles[i].spawn(playTime(), 0);
					GameWorld.projectiles[i].flashing = held[i] = true; // held in flight
				}
			}
		});
		long full = playTime();
		// Waits for 1.5 s of play time with no free projectile slot, within 3 s of real time.
		waitFor("the hero to fire with every shot in flight, and play on", () -> playTime() > full + 1500, 3000);
		whilePaused(() -> {
			for (int i = 0; i < held.length; i++) {
				if (held[i]) {
					GameWorld.projectiles[i].flashing = false;
					GameWorld.projectiles[i].setActive(false);
				}
			}
		});
		press(FIRE);
		waitFor("a combo frame", () -> hero.animIndex >= 4 && hero.animIndex <= 7, 1000);
		whilePaused(() -> hero.setCharge(100));
		press('0');
		waitFor("the skill", () -> hero.getState() == 2 + Guardian.selectedSkill, 1000);
		// The skill's cost comes off the full charge of 100.
		assertEquals(100 - Guardian.costs[Guardian.selectedSkill], hero.getCharge());
		int level = Guardian.getHeroLevel();
		// One kill worth the missing experience levels the hero up; step08 needs the skill this
		// unlocks.
		whilePaused(() -> hero.rewardKill(Guardian.getExpNeeded()));
		waitFor("a level-up", () -> Guardian.getHeroLevel() == level + 1, 3000);
	}

	@Test
	public void step04EnemiesSpawnTakeHitsDieAndDropOrbs() {
		waitFor("the script's enemies", () -> enemies().length > 0, 20000);
		DragonUnit enemy = enemies()[0];
		int hp = enemy.getHp();
		whilePaused(() -> {
			// Puts the enemy 16 px to the hero's right, the side the hero walked to, within reach
			// of strikes and shots.
			enemy.setX(hero().getX() + 16);
			enemy.setY(hero().getY());
		});
		waitFor("the hero's strikes and shots to hurt it", () -> {
			press(FIRE);
			return enemy.getHp() < hp;
		}, 5000);
		assertTrue("a damage digit shows", enemy.digits[0] != -1 || enemy.getHp() <= 0);
		int score = Guardian.getScore();
		// A hit equal to its remaining HP kills it, which should drop the three kinds of orb.
		whilePaused(() -> enemy.takeHit(enemy.getHp(), 1, null, playTime()));
		waitFor("its orbs of HP, charge and score", () -> orbs(0) > 0 && orbs(1) > 0 && orbs(2) > 0, 5000);
		waitFor("its death", () -> !enemy.isActive(), 10000);
		waitFor("the orbs to reach the hero", () -> active(GameWorld.effects) == 0, 10000);
		assertTrue("the score orb scored", Guardian.getScore() > score);
	}

	/**
	 * The orb's kind is kept in side: 0, 1 and 2 for HP, charge and score, as the waits above read
	 * them.
	 */
	static int orbs(int kind) {
		int count = 0;
		for (int i = 0; i < GameWorld.effects.length; i++) {
			Sprite orb = GameWorld.effects[i];
			count += orb != null && orb.isActive() && orb.side == kind ? 1 : 0;
		}
		return count;
	}

	static int active(Sprite[] sprites) {
		int count = 0;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].isActive()) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void step05BossShowsItsBarAndEndsTheStage() {
		DragonUnit boss = fightUntilBoss(0);
		assertNotNull("the boss of stage 1", boss);
		// The bar has one colour per third of HP, so full HP shows colors[2] and half HP shows
		// colors[1].
		assertEquals("its bar shows full", WaveData.colors[2], bossBarColour());
		// Retries the half-HP hit, since a hit may not take during the boss's entrance.
		waitFor("the boss to take a hit after its entrance", () -> {
			whilePaused(() -> boss.takeHit(boss.getMaxHp() / 2, 1, null, playTime()));
			return boss.getHp() < boss.getMaxHp();
		}, 20000);
		assertEquals("its bar follows its HP", WaveData.colors[1], bossBarColour());
		whilePaused(() -> boss.takeHit(boss.getMaxHp(), 1, null, playTime()));
		// The test takes gameMode 6 as the stage's end; loadStage puts it back to 5.
		waitFor("the stage to end", () -> Engine.gameMode == 6, 30000);
		assertEquals(1, Guardian.currentStage);
	}

	@Test
	public void step06NextStageStartsWithHpAndChargeCarriedAndIsSaved() {
		// The same record name that Engine saves and loads.
		assertNotNull("progress saved", Mid.openRecord("dg"));
		GameWorld cleared = world();
		// In state 2 with subState 0, FIRE calls nextStage, and the next tick builds a new
		// GameWorld, so world() differs from the cleared one.
		press(FIRE);
		waitFor("stage 2", () -> world() != cleared && Engine.gameMode == 5, 10000);
		assertEquals(1, Guardian.currentStage);
		assertEquals(Mid.game.savedHp, hero().getHp());
		assertEquals(Mid.game.savedPower, hero().getCharge());
		skipDialog();
	}

	@Test
	public void step07PauseResumesOrQuitsToTheMenu() {
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> Mid.game.messageScreen != null, 2000);
		long paused = playTime();
		sleep(500);
		// The loop waits in the pause menu, so Engine.now and thus playTime() stay still.
		assertEquals("the stage's time stands still", paused, playTime());
		press(SOFT_LEFT);
		waitFor("the game to resume", () -> Mid.game.messageScreen == null, 2000);
		waitFor("the stage's time to go on", () -> playTime() > paused, 2000);
		press(SOFT_RIGHT);
		waitFor("the pause menu", () -> Mid.game.messageScreen != null, 2000);
		// The pause menu's second choice calls backToMenu, which releases the world.
		press(SOFT_RIGHT);
		waitFor("the menu", () -> world() == null && Mid.game.messageScreen == null, 3000);
	}

	@Test
	public void step08SkillChosenInTheMenuIsLoadedAndUsed() {
		int unlocked = 0;
		// Finds the highest skill in 1..3 that the level-up unlocked.
		for (int i = 1; i < 4; i++) {
			if (!Guardian.isSkillLocked(i)) {
				unlocked = i;
			}
		}
		assertTrue("a level-up unlocked a second skill", unlocked > 0);
		// A saved record now exists, so the rows are NEW GAME, CONTINUE, SKILL and EXIT; two DOWNs
		// reach SKILL.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		// The skill page opens at the selected skill, so these DOWNs count from there, 0 here.
		for (int i = 0; i < unlocked; i++) {
			press(DOWN);
		}
		// Selecting an unlocked skill stores it and returns to the main page at row 0.
		press(FIRE);
		assertEquals(unlocked, Guardian.selectedSkill);
		// CONTINUE reads the record but keeps the skill chosen on the page, because menuItems is
		// already set.
		press(DOWN);
		waitFor("continue", () -> Mid.game.menuCursor == 1, 1000);
		press(FIRE);
		waitFor("the saved stage", () -> world() != null && Engine.gameMode == 5, 10000);
		skipDialog();
		whilePaused(() -> hero().setCharge(100));
		press('0');
		int chosen = unlocked;
		waitFor("the chosen skill", () -> hero().getState() == 2 + chosen, 1000);
	}

	@Test
	public void step09GameOverWhenTheHeroDiesThenTheMenu() {
		// A hit 100 above the hero's HP makes sure it dies.
		whilePaused(() -> hero().takeHit(hero().getHp() + 100, 1, null, playTime()));
		waitFor("the game-over screen, then the menu", () -> {
			// In state 3, FIRE or 3 s brings back the menu, releasing the world.
			press(FIRE);
			return world() == null;
		}, 20000);
		assertTrue(Engine.isRunning);
	}

	@Test
	public void step10ExitAsksYesOrNo() {
		// UP from row 0 wraps to the last row, EXIT: (0 + 4 - 1) % 4 is 3.
		press(UP);
		press(FIRE);
		waitFor("the question", () -> Mid.game.messageScreen != null, 2000);
		press(SOFT_RIGHT);
		waitFor("no: back to the menu", () -> Mid.game.messageScreen == null, 2000);
		assertTrue(Engine.isRunning);
		press(FIRE);
		waitFor("the question", () -> Mid.game.messageScreen != null, 2000);
		press(SOFT_LEFT);
		waitFor("yes: the MIDlet ends", () -> Mid.game == null, 3000);
	}

	@Test
	public void step11ContinueAfterTheEmulatorIsRestarted() throws IOException {
		Guardian.getStats()[8] = 0; // the hero's level in a new emulator, before the saved progress is read
		File jad = new File(System.getProperty("user.home"), "flags.jad");
		try (FileWriter out = new FileWriter(jad)) {
			out.write("sflags: 10\n"); // a suite whose descriptor sets two of the flags
		}
		// Restarts the emulator, so the Engine reads the record on start.
		start("--propertiesjad", jad.getPath());
		waitFor("the splash", () -> Mid.game.messageScreen != null, 3000);
		press(SOFT_LEFT);
		waitFor("the menu", () -> Mid.game.messageScreen == null, 3000);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		press(DOWN);
		// In the new Engine, the skill page opens at the skill read from the record, and one DOWN
		// moves it one row.
		press(FIRE);
		assertEquals("the saved level unlocks the second skill", 1, Guardian.selectedSkill);
		press(DOWN);
		press(FIRE);
		waitFor("the saved stage", () -> world() != null && Engine.gameMode == 5, 10000);
		assertEquals(1, Guardian.currentStage);
	}

	@Test
	public void step12EveryStagePlaysThroughToTheEndThenTheMenu() {
		// Stage index 0 was played in the first steps; this plays 1 to 7.
		for (int stage = 1; stage < 8; stage++) {
			assertEquals(stage, Guardian.currentStage);
			skipDialog();
			fastForwardUntilCleared(stage);
			// On the last stage, advanceStage marks the game cleared instead of moving on, so the
			// next FIRE returns to the menu.
			if (stage < 7) {
				assertEquals(stage + 1, Guardian.currentStage);
				GameWorld cleared = world();
				press(FIRE);
				waitFor("stage " + (stage + 2), () -> world() != cleared && Engine.gameMode == 5, 10000);
			}
		}
		press(FIRE);
		waitFor("the menu after the last stage", () -> world() == null, 5000);
		assertTrue(Engine.isRunning);
		assertTrue("boss1 falls as a wreck after its dying state", wreckShown);
	}

	static boolean wreckShown;

	/**
	 * Plays the stage's script at full speed while the pause menu holds the game's own loop: the stage's clock runs
	 * on by moving its start back, every enemy on screen takes a heavy hit each half second and the hero is healed.
	 */
	static void fastForwardUntilCleared(int stage) {
		whilePaused(() -> {
			GameWorld.resetKeys();
			GameWorld world = world();
			// Runs the world's update in 50 ms steps on the test thread until gameMode leaves 5;
			// the 10-minute limit is 12000 steps.
			for (int ms = 0; Engine.gameMode == 5; ms += 50) {
				assertTrue("stage " + (stage + 1) + " is cleared within 10 minutes", ms < 600000);
				// Engine.now stands still while paused, so moving the start back 50 ms advances
				// playTime() by 50 ms per step.
				Mid.game.startTime -= 50;
				world.update(50);
				DragonUnit[] units = enemies();
				for (int i = 0; i < units.length; i++) {
					wreckShown |= units[i].getType() == 4 && units[i].getState() == 7;
				}
				// Every 10th step, that is every 500 ms of stage time.
				if (ms % 500 == 0) {
					for (int i = 0; i < units.length; i++) {
						units[i].takeHit(1000, 1, null, playTime());
					}
					hero().setHp(hero().getMaxHp());
				}
			}
		});
	}
}
