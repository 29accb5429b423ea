/*
 * Pins down game rules with JUnit against the real resources and static tables: sprite boxes
 * placed by offset and tested for overlap, animation timing read from heroBody.aej, angles from
 * FixedTrig, dialog wrapping with font.dat, and skill unlocking by level. Only the skill test
 * touches shared state, Guardian's stats array, which it changes and then puts back.
 */
package z.playw.DragonGuardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import z.playw.j2me.graphics.Animation;
import z.playw.j2me.graphics.BitmapFont;
import z.playw.j2me.graphics.Frame;
import z.playw.j2me.util.ResourceLoader;

/** The rules the jobs rest on: collision boxes, animation timing, aiming, text wrapping, skills and levels. */
public class RulesTest {

	/**
	 * Builds a frame with only position and size set, standing for a sprite-relative box that the
	 * checks offset or intersect.
	 */
	static Frame box(int left, int top, int width, int height) {
		Frame f = new Frame();
		f.left = left;
		f.top = top;
		f.width = width;
		f.height = height;
		return f;
	}

	@Test
	public void collisionBoxesMoveWithTheSpriteAndKeepTheirSize() {
		Frame placed = new Frame();
		// The offset is added to the box corner, so 100 - 12 = 88 and 200 - 32 = 168, while width
		// and height pass through.
		placed.copyOffset(100, 200, box(-12, -32, 24, 32));
		assertEquals(88, placed.left);
		assertEquals(168, placed.top);
		assertEquals(24, placed.width);
		assertEquals(32, placed.height);
		Frame far = new Frame();
		far.copyOffset(150, 200, box(-12, -32, 24, 32));
		// The placed box spans x 88..112 and this one 138..162, so they do not meet.
		assertFalse("boxes 50 px apart do not touch", Frame.overlaps(placed, far));
		// Now x 108..132 and y 158..190 against 88..112 and 168..200, which overlap in x 108..112
		// and y 168..190.
		far.copyOffset(120, 190, box(-12, -32, 24, 32));
		assertTrue(Frame.overlaps(placed, far));
		far.copyOffset(0, 0, null);
		assertFalse("a frame without the box hits nothing", Frame.overlaps(placed, far));
		assertEquals("crossing beams", 3, Frame.segmentIntersection(0, 0, 10, 10, 0, 10, 10, 0));
		assertEquals("parallel beams", 2, Frame.segmentIntersection(0, 0, 10, 0, 0, 5, 10, 5));
		// Both boxes cover 5..10 on each axis, which gives left 5, top 5 and a size of 5 by 5.
		Frame contact = Sprite.intersectBoxes(box(0, 0, 10, 10), box(5, 5, 10, 10));
		assertEquals("the contact box is the overlap", "5 5 5 5",
				contact.left + " " + contact.top + " " + contact.width + " " + contact.height);
	}

	@Test
	public void animationsLoopOrEndAndCarryTheirBoxesPerFrame() {
		Animation hero = new Animation(ResourceLoader.getInstance().loadData("heroBody.aej"), 0, false);
		int seq = 4; // the first strike of the combo
		int length = 0;
		// Steps time in 10 ms until the sequence reports done; in MakeArt's sheet sequence 4 is 3
		// frames of 80 ms, so this stops near 240.
		while (!hero.isFinished(seq, length)) {
			length += 10;
		}
		assertTrue(length > 0);
		assertNotNull("the body box stays on the last frame", hero.getFrame(seq, length + 1000, false, 0));
		// Past its end a non-looping sequence holds its last frame, the one shown just before it
		// finished.
		assertEquals(hero.getFrameIndex(seq, length - 10, false), hero.getFrameIndex(seq, length + 1000, false));
		// With looping on, a time equal to the full length wraps back to the first frame.
		assertEquals("a looping sequence starts over", hero.getFrameIndex(seq, 0, true), hero.getFrameIndex(seq, length, true));
		boolean withFirePoint = false, withoutFirePoint = false;
		for (int t = 0; t < 1000; t += 10) {
			Frame muzzle = hero.getFrame(2, t, true, 1);
			withFirePoint |= muzzle != null;
			withoutFirePoint |= muzzle == null;
			// Sequence 2 has the body box on every frame but box 1, the fire point, only on some,
			// so 1 or 2 boxes are listed.
			assertEquals("only present boxes are listed", muzzle != null ? 2 : 1, hero.getBoxes(2, t, true).size());
		}
		assertTrue("the hero's fire point comes and goes, so it fires again", withFirePoint && withoutFirePoint);
	}

	@Test
	public void aimingAnglesFallInTheRightQuadrant() {
		// atan2Deg takes y before x, so (10, 0) gives 90; the modulo accepts 0 or 360, and the
		// diagonals allow 1 degree of slack.
		assertEquals(0, FixedTrig.atan2Deg(0, 10) % 360);
		assertEquals(90, FixedTrig.atan2Deg(10, 0));
		assertEquals(45, FixedTrig.atan2Deg(10, 10), 1);
		assertEquals(135, FixedTrig.atan2Deg(10, -10), 1);
		assertEquals(225, FixedTrig.atan2Deg(-10, -10), 1);
		assertEquals(315, FixedTrig.atan2Deg(-10, 10), 1);
	}

	@Test
	public void dialogTextWrapsWithinTheBox() {
		BitmapFont font = BitmapFont.load(ResourceLoader.getInstance().loadData("font.dat"));
		char[] text = Engine.texts[StageScript.dialogs[0][0][1]].toCharArray();
		short[][] lines = font.wrap(text, 220);
		assertTrue(lines.length > 1);
		int shown = 0;
		for (int i = 0; i < lines.length; i++) {
			assertTrue("line " + i + " fits", lines[i][2] <= 220);
			// Each row holds inclusive start and end indices, and [2] is its pixel width.
			shown += lines[i][1] - lines[i][0] + 1;
		}
		// Each break drops exactly one character, the space it replaces, so the totals differ by
		// the number of breaks.
		assertEquals("only the spaces at the breaks go", text.length - (lines.length - 1), shown);
		assertEquals("a line that fits ends at its newline", 5, font.wrap("AB CD\nEF".toCharArray(), 220)[0][1]);
	}

	@Test
	public void skillsUnlockWithLevelsAndLevelsNeedMoreExperience() {
		char[] stats = Guardian.getStats();
		char level = stats[8];
		try {
			// stats[8] is the level, and the finally block restores it because the array belongs
			// to the game.
			stats[8] = 0;
			assertFalse("the first skill is open from the start", Guardian.isSkillLocked(0));
			int locked = 0;
			for (int i = 1; i < 4; i++) {
				if (Guardian.isSkillLocked(i)) {
					locked++;
				}
			}
			assertTrue("some skills wait for a level", locked > 0);
			stats[8] = 20;
			for (int i = 0; i < 4; i++) {
				assertFalse(Guardian.isSkillLocked(i));
				assertTrue("skill " + i + " is affordable", Guardian.costs[i] > 0 && Guardian.costs[i] <= 100);
			}
		} finally {
			stats[8] = level;
		}
		// Each checkpoint must exceed the one before it, so every level needs more experience.
		for (int i = 1; i < Guardian.checkpoints.length; i++) {
			assertTrue(Guardian.checkpoints[i] > Guardian.checkpoints[i - 1]);
		}
	}
}
