/*
 * Runs the player's guardian sprite. Each update first handles a hit-freeze, the charge refill,
 * the immunity and stun countdowns and level-ups. It then dispatches on the state number to
 * handlers for moving and shooting, chained melee strikes, four charged skills, knockback,
 * level-up, death and re-entry, while draw renders the matching layers and effects. setState picks
 * animations and sends hold messages to every active entity and overlay, and the skill and
 * level-up handlers send the matching release message when they finish. Static fields keep
 * run-wide progress (score, level, experience, coins, combo level), and spawn must run first to
 * derive per-life stats from the stats array and the Engine.equipment row for currentStage.
 */
package z.playw.DragonGuardian;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.Animation;
import z.playw.j2me.graphics.Frame;

public final class Guardian extends Sprite
{
	public  static byte currentStage            = 0;//row of Engine.equipment
	public  static byte selectedSkill           = 0;//selected skill
	/**
	 * Charge cost of each skill, indexed by selectedSkill; applyMovement spends it only when the
	 * current charge is at least this value, and charge never refills above 100.
	 */
	public  static byte[] costs                 = {20, 25, 30, 40};
	/**
	 * One row per skill: column 0 is the stats[8] level that isSkillLocked requires, and columns 2
	 * and 3 are the stats[13 + skill] points that tierOf needs for tier 1 and tier 2.
	 */
	private static short[][] thresholds =
	{
		{0, 0, 3, 6}, {1, 0, 3, 6}, {2, 0, 3, 6}, {3, 0, 3, 6}
	};
	/**
	 * Base damage of each skill (row) at each tier 0..2 (column); getSkillDamage adds skillBonus,
	 * so skill 1 at tier 2 gives 40 + skillBonus.
	 */
	public  static short[][] skillDamage        =
	{
		{30, 40, 50}, {20, 30, 40}, {25, 35, 45}, {40, 50, 60}
	};
	/**
	 * Cumulative experience per level; a level-up sets expNeeded to the gap to the next entry, and
	 * level 10, the last index, is the cap.
	 */
	public  static char[] checkpoints           = {0, 30, 80, 150, 240, 350, 480, 630, 800, 1000, 1250};
	private static int score                    = 0;
	public  static final int getScore()
	{
		return score;
	}
	public  static final void setScore(final int value)
	{
		// don't allow more than 4 digits scores
		score = value > 9999? 9999: value;
	}
	public  static final short[][] getThresholds()
	{
		return thresholds;
	}
	private static int heroLevel = 0;
	public  static final int getHeroLevel()
	{
		return heroLevel;
	}
	private static void setHeroLevel(final int value)
	{
		heroLevel = value;
	}
	private static int expNeeded = 0;
	private static void setExpNeeded(final int value)
	{
		expNeeded = value;
	}
	public  static final int getExpNeeded()
	{
		return expNeeded;
	}
	private static int baseMaxHp = 0;
	private static void setBaseMaxHp(final int value)
	{
		baseMaxHp = value;
	}
	public  static final int getBaseMaxHp()
	{
		return baseMaxHp;
	}
	private static int stamina  = 0;
	private static void setStamina(final int value)
	{
		stamina = value;
	}
	public  static final int getStamina()
	{
		return stamina;
	}
	/**
	 * Persistent stat slots as read here: 0 base max hp, 1 skill bonus, 2 attack bonus, 3 damage,
	 * 4 shield, 5 armor, 6 speed points, 7 charge-rate points, 8 level, 9 experience needed, 12
	 * stamina, 13..16 skill points per skill, 17 combo level.
	 */
	private static char[] stats = {100, 5, 2, 6, 2, 2, 0, 40, 0, 20, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Returns the array itself, so callers that write into it change the values spawn and the
	 * skill checks read.
	 */
	public  static final char[] getStats()
	{
		return stats;
	}
	/**
	 * Together with the next constant, bounds the random vertical speed that updateBlood gives
	 * each projectile.
	 */
	private static final int spawnMinRange = (int)FixedTrig.isqrt(142L);
	private static final int spawnMaxRange = (int)FixedTrig.isqrt(568L);
	//player properties
	private long stunTimer      = 0; //while running, the player loses 4 health every second
	/**
	 * Added to every melee strike in strikeDamage; spawn rebuilds it from stats[2], positive
	 * equipment column 3 and column 9 as is.
	 */
	private int attackBonus           = 0;
	public  int damage          = 6;
	private int maxHealth       = 216;
	/**
	 * Doubled in spawn and added to each skill's damage.
	 */
	private int skillBonus      = 8;
	/**
	 * Subtracted from incoming damage of any hit type other than 0 in takeHit; armor covers type
	 * 0.
	 */
	private int maxShield       = 12;
	private int armor           = 6;
	/**
	 * Pixels per update for straight moves; clampPosition also pushes the guardian left by this
	 * amount for each sprite it touches.
	 */
	private int moveSpeed       = 7;
	/**
	 * Per-axis step for diagonal moves, about moveSpeed divided by 1.4; spawn turns the default 7
	 * into (70 + 7) / 14 = 5.
	 */
	private int strafeSpeed     = 5;
	/**
	 * Added to charge each time chargeTimer passes 5000 ms.
	 */
	private int chargeRate      = 3;
	private static int coins    = 0;
	private static int bombs    = 0;
	/**
	 * Holds the highest hit streak reached this run; incrementHits raises it whenever hits exceeds
	 * it.
	 */
	private static int wave     = 0;
	private static long waveStart = 0;
	/**
	 * Selects the bullet pattern in updatePhase; registerCombo raises it one step at a time up to
	 * 4, and spawn resets it to 0 after a death.
	 */
	private static int comboLevel = 0;
	
	/**
	 * Makes firing edge-triggered: bullets spawn only on the first update that box 1 is present,
	 * and the flag rearms once that box is gone.
	 */
	private boolean shotReady     = true;
	/**
	 * Horizontal offset of the next trail slot during a melee strike; it grows with each slot
	 * filled and setState(1) resets it.
	 */
	private int spawnOffset     = 0;
	/**
	 * Current hit streak; it expires 2000 ms after comboTime and is cleared whenever the guardian
	 * takes a hit.
	 */
	private int hits            = 0;
	private long comboTime   = 0;
	/**
	 * Animation index of the next queued melee strike, 4 to 7; updateCollisions plays it once the
	 * current strike ends.
	 */
	private int nextStrike       = 0;
	/**
	 * Milliseconds of immunity; while positive, takeHit applies no hp loss and draw skips every
	 * third frame.
	 */
	private long immunityTimer  = 0;
	private int charge          = 0;
	private long chargeTimer    = 0;
	private long lastSparkTime; //last combo attack start time
	
	/**
	 * Shadow-skill strikes, one row per target: [0] phase (0 moving, then 4..8 hit phases), [1]
	 * phase start tick, [2] x, [3] y, [4] target index in targetList or -1.
	 */
	private int[][] targets     = new int[50][5];
	/**
	 * For each strike row, the last ten [frame, x, y] samples with the newest at 0 and -1 as
	 * empty; draw paints entries 5 and 9 as afterimages.
	 */
	private int[][][] history   = new int[targets.length][10][3];
	/**
	 * Three thunder bolts: [0] lane x, [1] bottom y or -1 when not started, [2] animation start
	 * offset, [3] count of updates spent at the bottom.
	 */
	private long[][] spawns     = new long[3][4];
	/**
	 * Locked while level stats[8] is below the skill's column 0; with the table as set, skill n
	 * unlocks at level n, so skill 3 is still locked at level 2.
	 */
	public static boolean isSkillLocked(final int index)
	{
		if(Guardian.getStats()[8] < thresholds[index][0])
		{
			return true;
		}
		return false;
	}
	public static int tierOf(final int index)
	{
		int tierValue = 0;
		// The second check can override the first: 4 points give tier 1, 7 give tier 2, and fewer
		// than 3 leave tier 0.
		if((short)Guardian.getStats()[13 + index] >= Guardian.getThresholds()[index][2])
		{
			tierValue = 1;
		}
		if((short)Guardian.getStats()[13 + index] >= Guardian.getThresholds()[index][3])
		{
			tierValue = 2;
		}
		return tierValue;
	}
	private static int currentTier()
	{
		return tierOf(Guardian.selectedSkill);
	}
	public final int getSkillDamage()
	{
		return Guardian.skillDamage[Guardian.selectedSkill][Guardian.currentTier()] + skillBonus;
	}
	
    /**
     * Called once per frame. The order matters: the hit-freeze check returns before anything else,
     * the timers and level-up run next, the state handler after them, and the combo expiry and
     * path update last.
     */
    public final void update(final long playTick, final Sprite[] targetList, final GameWorld world)
	{
		// A hit-freeze from updateCollisions lasts 80 ms times frameCounter after lastHitTime, so
		// a final strike (frameCounter 5) freezes for 400 ms; then every entity stops flashing and
		// the game unpauses.
		if(flashing)
		{
			if(!Engine.getInstance().isInDialog() && playTick - Sprite.lastHitTime > 80 * Sprite.frameCounter)
			{
				applyToEntities(false, playTick);
				Engine.getInstance().setPaused(false);
			}
			// Animations are timed as playTick - lastTick, so moving lastTick forward by each
			// frame keeps them from advancing during the freeze.
			if(!Engine.getInstance().isInDialog())
			{
				lastTick += Engine.getInstance().getFrameTime();
			}
			return;
		}
		//charge is refilled every 5 seconds
		if(chargeTimer > 5000)
		{
			// With chargeRate 5, charge at 98 becomes 103 and is cut back to 100; the timer
			// restarts only after a refill.
			setCharge(getCharge() + chargeRate);
			if(getCharge() > 100)
			{
				setCharge(100);
			}
			chargeTimer = 0;
		}
		else
		{
			chargeTimer = chargeTimer + Engine.getInstance().getFrameTime();
		}
		if(immunityTimer > 0)
		{
			final long remaining = immunityTimer - world.getFrameTime();
			immunityTimer = remaining > 0? remaining: 0;
		}
		if(stunTimer > 0)
		{
			// Compares whole seconds before and after the decrement and drains 4 hp each time a
			// boundary is crossed while time remains: a 3000 ms stun costs 12 hp, at the crossings
			// below 3000, 2000 and 1000, but not at 0.
			final long stunSeconds = stunTimer / 1000;
			stunTimer -= world.getFrameTime();
			if(stunTimer < 0)
			{
				stunTimer = 0;
			}
			if(stunTimer / 1000 != stunSeconds)
			{
				if(stunTimer > 0)
				{
					setHp(getHp() - 4);
				}
				if(getHp() <= 0)
				{
					setHp(0);
					setState((byte)10, playTick);
				}
			}
			// Palette 1 tints the hero body for as long as the stun lasts.
			Engine.getInstance().heroBody.setPalette(1);
		}
		else
		{
			Engine.getInstance().heroBody.setPalette(0);
		}
		// Runs once experience is used up, for a live, unattached guardian. From level 2 it enters
		// state 8, becomes level 3, needs 150 - 80 = 70 more, and gains 10 max hp, 10 hp and 4
		// stamina; at level 10 it stays put with expNeeded 0.
		if(getExpNeeded() == 0 && !isDead() && getParent() == null)
		{
			int level = getHeroLevel();
			if(level < Guardian.checkpoints.length - 1)
			{
				setState((byte)8, playTick);
				setHeroLevel(getHeroLevel() + 1);
				setExpNeeded(Guardian.checkpoints[level + 1] - Guardian.checkpoints[level]);
				setBaseMaxHp(getBaseMaxHp() + 10);
				setMaxHp(getMaxHp() + 10);
				setHp(getHp() + 10);
				setStamina(getStamina() + 4);
			}
		}
        // States: 0 free move and fire, 1 melee chain, 2..5 the skills (2 + selectedSkill), 6 hit
        // recoil, 7 forced slide, 8 level-up, 9 parent-attached, 10 death fall, 11 re-entry.
        switch(getState())
		{
		case 0:
			updatePhase(playTick);
            break;

		case 1:
			updateCollisions(playTick, targetList);
			break;

		case 2:
			updateMagic(playTick, world);
			break;

		case 3:
			updateBlood(playTick, world);
			break;

		case 4:
			updateShadow(playTick, targetList);
			break;

		case 5:
			updateThunder(playTick);
			break;

		case 6:
			applyMovement(playTick);
			// setState(6) already moved 7 px left, so a finished recoil adds 14 more for 21 px in
			// total before returning to state 0.
			if(tickTimerDone(playTick))
			{
				setX(getX() - 14);
				setState((byte)0, playTick);
			}
			else if(getBox(playTick, 0) != null)
			{
			}
			break;

		case 7:
			// Type 2 slides left and type 4 slides down 28 px per update until canMove refuses,
			// then setLifeTicks is given 3 or 5.
			if(getType() == 2)
			{
				if(canMove(playTick, -28, 0))
				{
					setX(getX() - 28);
				}
				else
				{
					setLifeTicks(3);
				}
			}
			else if(getType() == 4)
			{
				if(canMove(playTick, 0, 28))
				{
					setY(getY() + 28);
				}
				else
				{
					setLifeTicks(5);
				}
			}
			else if(getType() == 3)
			{
				// Type 3 steps right and type 5 steps up 7 px per update with the game paused
				// until x reaches 28 or y drops to 292, then both unpause and return to state 0.
				if(getX() < 28)
				{
					Engine.getInstance().setPaused(true);
					if(canMove(playTick, 7, 0))
					{
						setX(getX() + 7);
						break;
					}
				}
				Engine.getInstance().setPaused(false);
				setState((byte)0, playTick);
			}
			else if(getType() == 5)
			{
				if(getY() > 292)
				{
					Engine.getInstance().setPaused(true);
					if(canMove(playTick, 0, -7))
					{
						setY(getY() - 7);
						break;
					}
				}
				Engine.getInstance().setPaused(false);
				setState((byte)0, playTick);
			}
			break;

		case 8:
			// Type 6 ends its level-up by switching to animation 17; otherwise the state ends when
			// sub-animation 2 of the level-up line finishes, and release message 5 matches the
			// hold message 5 sent when state 8 was entered.
			if(getType() == 6)
			{
				if(tickTimerDone(playTick))
				{
					setAnimation(17, true, playTick);
					setLifeTicks(7);
				}
			}
			else
			{
				final Animation levelUpLine = Engine.getInstance().levelUpLineSprite;
				if(levelUpLine.isFinished(2, (int)(playTick - lastTick)))
				{
					Engine.getInstance().setHudVisible(false);
					setState((byte)0, playTick);
					broadcastEvent(playTick, 5);
				}
			}
			break;

		case 9:
			// Each update with key event 512 costs the parent 10 health while attached.
			if(GameWorld.keyEvent == 512 && getParent() != null)
			{
				getParent().setHealth(getParent().getHealth() - 10);
			}
			break;

		case 10:
			// setState(10) stores the throw velocity and sets height as the per-update downward
			// acceleration, so the body arcs off screen.
			posX += velX;
			posY += velY;
			velY += height;
			break;

		case 11:
			// Drifts right 3 px per update until clampPosition sees the sprite back on screen.
			setX(getX() + 3);
			break;

		default:
			break;
		}
		// The hit streak lapses when no new hit has been counted within 2000 ms.
		if(getHits() > 0 && playTick - getComboTime() > 2000)
		{
			hits = 0;
			comboTime = 0;
		}
		//follow the dragon's mouth
		if(getType() == 1)
		{
			// Type 1 moves toward the middle of box 3 of the first active type-4 entity, offset by
			// half of its own height; with no such entity, setLifeTicks(0) is called.
			Frame spellNose = null;
			Sprite weaponSet = null;
			for(int i = 0; i < GameWorld.entities.length; i++)
			{
				if(GameWorld.entities[i] != null && GameWorld.entities[i].isActive())
				{
					if(GameWorld.entities[i].getType() == 4)
					{
						weaponSet = GameWorld.entities[i];
						spellNose = GameWorld.entities[i].getBox(playTick, 3);
						break;
					}
				}
			}
			if(spellNose != null)
			{
				final Frame playerBox = getBox(playTick, 0);
				approach(spellNose.left + (spellNose.width >> 1) + weaponSet.getX(), spellNose.top + weaponSet.getY() + (playerBox.height >> 1), 7, spellNose.width, spellNose.height, true, playTick, false);
			}
			else
			{
				setLifeTicks(0);
			}
		}
		updatePath(playTick);
    }
	/**
	 * Pairs with notifyAllState: it calls release on every active entity and overlay. Messages
	 * sent here are 0 magic, 1 shadow, 3 blood, 4 thunder, 5 level-up and 6 re-entry.
	 */
	private static void broadcastEvent(final long playTick, final int msg)
	{
		for(int i = 0; i < GameWorld.entities.length; i++)
		{
			if(GameWorld.entities[i] != null && GameWorld.entities[i].isActive())
			{
				GameWorld.entities[i].release(playTick, msg);
			}
		}
		for(int i = 0; i < GameWorld.overlays.length; i++)
		{
			if(GameWorld.overlays[i] != null && GameWorld.overlays[i].isActive())
			{
				GameWorld.overlays[i].release(playTick, msg);
			}
		}
	}
	/**
	 * Magic skill: the wind-up (animation 9) pauses the game and advances to 10 when it ends;
	 * while 10 plays, slot 0 is refilled with a new type-11 projectile, and once 10 ends the skill
	 * waits until no type-11 projectile is still active.
	 */
	private void updateMagic(final long playTick, final GameWorld world)
	{
		if(animIndex == 9)
		{
			if(tickTimerDone(playTick))
			{
				Engine.getInstance().setHudVisible(false);
				Engine.getInstance().setPaused(true);
				setAnimation(++animIndex, false, playTick);//next frame
			}
			return;
		}
		else
		{
			//wait until no projectile of this skill is active any more
			if(tickTimerDone(playTick))
			{
				boolean hasTarget = true;
				for(int i = 0; i < GameWorld.projectiles.length; i++)
				{
					if(GameWorld.projectiles[i] != null && GameWorld.projectiles[i].isActive())
					{
						if(GameWorld.projectiles[i].getType() == 11)
						{
							hasTarget = false;
							break;
						}
					}
				}
				if(hasTarget)
				{
					setState((byte)0, playTick);
					broadcastEvent(playTick, 0);
				}
				return;
			}
		}
		final Sprite[] projectiles = GameWorld.getProjectiles();
		// Reuses slot 0 only when it is empty, inactive or holds a different type, so one magic
		// projectile is in flight at a time.
		if(0 < projectiles.length && (projectiles[0] == null || !projectiles[0].isActive() || projectiles[0].getType() != 11))
		{
			if(projectiles[0] == null)
			{
				projectiles[0] = new GuardianUnit();//create the object only
			}
			projectiles[0].anim = world.mofaSprite;
			projectiles[0].spawn(playTick, 0);
			projectiles[0].setLifeTicks(11);
			projectiles[0].setAnimation(0, true, playTick);
			Frame parentBox = projectiles[0].getBox(playTick, 0);
			// Chooses whether the projectile starts beyond the left or the top edge. For a box
			// with left -20, width 40, top -30 and height 30: 80 < 142, so x = -20 and y = 178 -
			// 80 = 98, and it then flies diagonally at 8 per axis.
			final int offsetX = parentBox.left + parentBox.width + 60;
			final int offsetY = parentBox.top + parentBox.height + 142;
			int x;
			int y;
			if(offsetX < offsetY)
			{
				x = -parentBox.left - parentBox.width;
				y = 178 - (60 - x);
			}
			else
			{
				y = -parentBox.top - parentBox.height;
				x = 60 - (142 - y);
			}
			projectiles[0].setX(x);
			projectiles[0].setY(y);
			projectiles[0].setVelX(8);
			projectiles[0].setVelY(projectiles[0].getVelX());
		}
	}
	/**
	 * Blood skill: same phases as magic with animation 11, projectile type 15 and message 3, but
	 * it fills any free slots, up to three per update.
	 */
	private void updateBlood(final long playTick, final GameWorld world)
	{
		if(animIndex == 11)
		{
			if(tickTimerDone(playTick))
			{
				Engine.getInstance().setHudVisible(false);
				Engine.getInstance().setPaused(true);
				setAnimation(++animIndex, false, playTick);//next frame
			}
			return;
		}
		else
		{
			//wait until no projectile of this skill is active any more
			if(tickTimerDone(playTick))
			{
				boolean hasTarget = true;
				for(int i = 0; i < GameWorld.projectiles.length; i++)
				{
					if(GameWorld.projectiles[i] != null && GameWorld.projectiles[i].isActive())
					{
						if(GameWorld.projectiles[i].getType() == 15)
						{
							hasTarget = false;
							break;
						}
					}
				}
				if(hasTarget)
				{
					setState((byte)0, playTick);
					broadcastEvent(playTick, 3);
				}
				return;
			}
		}
		final Sprite[] projectiles = GameWorld.getProjectiles();
		int generated = 0;
		for(int i = 0; i < projectiles.length; i++)
		{
			if(projectiles[i] == null || !projectiles[i].isActive() || projectiles[i].getType() != 15)
			{
				if(projectiles[i] == null)
				{
					projectiles[i] = new GuardianUnit();//create the object only
				}
				projectiles[i].anim = world.xueSprite;
				projectiles[i].spawn(playTick, 0);
				projectiles[i].setLifeTicks(15);
				final int x = FixedTrig.randomInt(-60, 60);
				final int y = FixedTrig.randomInt(-36, 142);
				projectiles[i].setX(x);
				projectiles[i].setY(y);
				int frame = FixedTrig.randomInt(0, 2);
				projectiles[i].setAnimation(frame, true, playTick);
				// The horizontal speed is scaled inversely by the vertical one: a vertical speed
				// of 15 gives angle 30 and a horizontal speed between 4 and 12.
				final int bulletAngle = FixedTrig.randomInt(spawnMinRange, spawnMaxRange);
				final int angle = 2 * bulletAngle / 1;
				final int domainSpeed = FixedTrig.randomInt(120 / angle, 360 / angle);
				projectiles[i].setVelX(domainSpeed);
				projectiles[i].setVelY(bulletAngle);
				projectiles[i].setWidth(0);
				projectiles[i].setHeight(-1);
				//at most 3 projectiles per update
				if(++generated > 2)
				{
					break;
				}
			}
		}
	}
	/**
	 * Thunder skill: after the wind-up (animation 13), up to three bolts fall 10 px per update,
	 * each starting once the previous one has fallen more than 142 px; the skill ends when its
	 * timer is done and every bolt has stayed at the bottom for 5 updates.
	 */
	private void updateThunder(final long playTick)
	{
		if(animIndex == 13)
		{
			if(tickTimerDone(playTick))
			{
				Engine.getInstance().setHudVisible(false);
				Engine.getInstance().setPaused(true);
				setAnimation(++animIndex, false, playTick);//next frame
			}
			return;
		}
		else if(spawns[0][1] == -1)
		{
			spawns[0][0] = pickLane();//x
			spawns[0][1] = 36;//y
			spawns[0][2] = FixedTrig.randomInt(0, 1000);//start time
		}
		// Bolt 1 waits until bolt 0's y exceeds 178, and bolt 2 waits in the same way on bolt 1.
		if(spawns[0][1] - 36 > 142 && spawns[1][1] == -1)
		{
			spawns[1][0] = pickLane();
			spawns[1][1] = 36;
			spawns[1][2] = FixedTrig.randomInt(0, 1000);
		}
		if(spawns[1][1] - 36 > 142 && spawns[2][1] == -1)
		{
			spawns[2][0] = pickLane();
			spawns[2][1] = 36;
			spawns[2][2] = FixedTrig.randomInt(0, 1000);
		}
		final Animation leiAnim = Engine.getInstance().leiSprite;
		for(int i = 0; i < spawns.length; i++)
		{
			if(spawns[i][1] >= 0)
			{
				// A bolt stops once its y minus the segment height reaches 284; after that, each
				// update only adds to its bottom counter.
				if(spawns[i][1] - leiAnim.getHeight(0, 0) < 284)
				{
					spawns[i][1] += 10;
					// Shows the overlay while a bolt is near the top, below 71, or between 284 and
					// 320.
					if(spawns[i][1] < 71 || spawns[i][1] > 284 && spawns[i][1] < 320)
					{
						Engine.getInstance().setOverlayVisible(true);
					}
				}
				else
				{
					spawns[i][3] += 1;
				}
			}
		}
		// Bolts that have not started still have a count of 0, so the skill cannot end until all
		// three have fallen and waited.
		if(tickTimerDone(playTick))
		{
			boolean hasTarget = true;
			for(int i = 0; i < spawns.length; i++)
			{
				if(spawns[i][3] < 5)
				{
					hasTarget = false;
					break;
				}
			}
			if(hasTarget)
			{
				setState((byte)0, playTick);
				broadcastEvent(playTick, 4);
			}
			return;
		}
	}
	/**
	 * -1 marks each history sample as empty, so draw paints no afterimage until real samples
	 * arrive.
	 */
	private void clearHistory()
	{
		for(int i = 0; i < history.length; i++)
		{
			for(int j = 0; j < history[i].length; j++)
			{
				for(int k = 0; k < history[i][j].length; k++)
				{
					history[i][j][k] = -1;
				}
			}
		}
	}
	/**
	 * Shifts the row down one sample, dropping the oldest at 9; since draw calls this once per
	 * frame in state 4, entry 5 is five draws old.
	 */
	private void recordHistory(final int historyID, final int frameID, final int x, final int y)
	{
		for(int i = history[historyID].length - 1; i > 0; i--)
		{
			for(int j = 0; j < history[historyID][i].length; j++)
			{
				history[historyID][i][j] = history[historyID][i-1][j];
			}
		}
		history[historyID][0][0] = frameID;
		history[historyID][0][1] = x;
		history[historyID][0][2] = y;
	}
	/**
	 * Every row first resets to phase 0, the current tick and the guardian's position with no
	 * target, so rows left over from an earlier cast are cleared.
	 */
	private void collectTargets(final long playTick, final Sprite[] targetList)
	{
		for(int i = 0; i < targets.length; i++)
		{
			targets[i][0] = 0;
			targets[i][1] = (int)playTick;
			targets[i][2] = getX();
			targets[i][3] = getY();
			targets[i][4] = -1;//no target
		}
		//collect target
		for(int i = 0, k = 0; i < targetList.length; i++)
		{
			// Only active sprites on side 1 that are not type 7 are given rows, in list order.
			if(targetList[i] != null && targetList[i].isActive())
			{
				if(targetList[i].side == 1 && targetList[i].getType() != 7)
				{
					targets[k][4] = i;//sprite index
					k += 1;
				}
			}
		}
	}
	/**
	 * Shadow skill: when the wind-up (animation 9) ends, targets are collected and the game
	 * paused; after animation 10 ends, each strike flies to its target, then plays phases 4 to 7,
	 * hitting once as each finishes, and the skill ends once every strike is past phase 7.
	 */
	private void updateShadow(final long playTick, final Sprite[] targetList)
	{
		if(animIndex == 9)
		{
			if(tickTimerDone(playTick))
			{
				collectTargets(playTick, targetList);
				Engine.getInstance().setHudVisible(false);
				Engine.getInstance().setPaused(true);
				setAnimation(++animIndex, false, playTick);//next frame
			}
			return;
		}
		else
		{
			if(tickTimerDone(playTick))
			{
				boolean complete = true;
				for(int j = 0; j < targets.length; j++)
				{
					if(targets[j][4] != -1 && targets[j][0] <= 7)
					{
						complete = false;
					}
				}
				if(complete)
				{
					setState((byte)0, playTick);
					broadcastEvent(playTick, 1);
				}
				else
				{
					for(int j = 0; j < targets.length; j++)
					{
						final int t = targets[j][4];
						if(t != -1)
						{
							final int state = targets[j][0];
							// Phase 0 moves the strike up to 14 px along its major axis and
							// proportionally along the other: dx 30 and dy 10 give a step of 14
							// and 14 * 10 / 30 = 4.
							if(state == 0)
							{
								//move the strike toward the target
								Sprite.boxA.copyOffset(getX(), getY(), anim.getFrame(state, playTick - targets[j][1], true, 0));
								Sprite.boxB.copyOffset(targetList[t].getX(), targetList[t].getY(), targetList[t].getBox(playTick, 0));
								final int dx = Sprite.boxB.left - (Sprite.boxB.width >> 1) - targets[j][2] - (Sprite.boxA.width >> 1);
								final int dy = Sprite.boxB.top + Sprite.boxB.height - targets[j][3];
								if(dx == 0 && dy == 0)
								{
									targets[j][0] = 4;
									targets[j][1] = (int)playTick;
								}
								else
								{
									final int absX = Math.abs(dx);
									final int absY = Math.abs(dy);
									final int maxStep = 14;
									if(absX > maxStep || absY > maxStep)
									{
										if(absX > absY)
										{
											targets[j][2] += dx > 0? maxStep: -maxStep;
											targets[j][3] += (dy > 0? maxStep: -maxStep) * absY / absX;
										}
										else
										{
											targets[j][2] += (dx > 0? maxStep: -maxStep) * absX / absY;
											targets[j][3] += dy > 0? maxStep: -maxStep;
										}
									}
									else// if dx and dy are small
									{
										targets[j][2] += dx;
										targets[j][3] += dy;
									}
								}
							}
							else if(anim.isFinished(state, (int)(playTick - targets[j][1])))
							{
								// Each finished phase from 4 to 7 calls takeHit with 0 damage and
								// type 1, so every target receives four hits.
								Sprite.boxB.copyOffset(targetList[t].getX(), targetList[t].getY(), targetList[t].getBox(playTick, 0));
								targetList[t].takeHit(0, 1, Sprite.boxB, playTick);
								targets[j][0] = state + 1;
								targets[j][1] = (int)playTick;
							}
						}
					}
				}
				return;
			}
		}
	}
	/**
	 * Melee chain: strikes are animations 4 to 7, and key event 512 during a strike queues the
	 * next one. Each update also leaves a trail slot, damages overlapping targets, may freeze the
	 * game and counts the hit streak.
	 */
	private void updateCollisions(final long playTick, final Sprite[] targetList)
	{
		if(tickTimerDone(playTick))
		{
			// When the strike ends, the queued strike plays, with the HUD shown for strike 7; with
			// nothing queued, the guardian returns to state 0.
			if(nextStrike > animIndex)
			{
				if(nextStrike == 7)
				{
					Engine.getInstance().setHudVisible(true);
				}
				setAnimation(nextStrike, false, playTick);
			}
			else
			{
				Engine.getInstance().setHudVisible(false);
				setState((byte)0, playTick);
			}
		}
		else
		{
			if(GameWorld.keyEvent == 512 && nextStrike < 7)
			{
				nextStrike = animIndex + 1;
			}
		}
		Frame trailBox = getBox(playTick, 2);
		if(trailBox != null)
		{
			for(int i = 0; i < GameWorld.spawnTable.length; i++)
			{
				// A nonzero column 4 marks a row as taken, so only the first free row is filled;
				// with a trail box width of 40, the offset grows by 5 per fill and the stored
				// width shrinks by a quarter of the offset.
				if(GameWorld.spawnTable[i][4] != 0)
				{
					continue;
				}
				final int spawnX = getX() + trailBox.left + spawnOffset;
				final int spawnY = getY() + trailBox.top;
				GameWorld.spawnTable[i][0] = spawnX;
				GameWorld.spawnTable[i][1] = spawnY;
				GameWorld.spawnTable[i][2] = trailBox.width - (spawnOffset >> 2);
				GameWorld.spawnTable[i][3] = trailBox.height | 1;
				GameWorld.spawnTable[i][4] = trailBox.height << 2;
				spawnOffset += trailBox.width >> 3;
				break;//fill only one free slot
			}
		}
		//check for hits
		boolean addReward = false;
		for(int i = 0; i < targetList.length; i++)
		{
			if(targetList[i] == null || !targetList[i].isActive() || targetList[i].side != 1)
			{
				continue;
			}
			// Type-4 targets are tested box by box, using only boxes with zero flags, against this
			// guardian's box 3; the break stops at the first overlap, so each such target is hit
			// at most once per update.
			if(targetList[i].getType() == 4)
			{
				final Vector targetBoxes = targetList[i].anim.getBoxes(targetList[i].animIndex, playTick, targetList[i].mirrored);
				final Frame attackBox = new Frame();
				final Frame targetBox = new Frame();
				attackBox.copyOffset(getX(), getY(), getBox(playTick, 3));
				for(int j = 0; j < targetBoxes.size(); j++)
				{
					final Frame box = (Frame)targetBoxes.elementAt(j);
					if(0 != box.getFlags())
					{
						continue;
					}
					targetBox.copyOffset(targetList[i].getX(), targetList[i].getY(), box);
					if(Frame.overlaps(targetBox, attackBox))
					{
						addReward = true;
						// Strike slot 0..3 selects the damage column and hit type 1..4; slot 3
						// becomes 4, so the freeze length is 80 ms times 1, 2, 3 or 5.
						int state = animIndex - 4;
						int damageDone = strikeDamage(state);
						targetList[i].takeHit(damageDone, 1 + state, box, playTick);
						if(state == 3)
						{
							state = 4;
						}
						//freeze unless the same strike already froze the game within the last second
						if(playTick - Sprite.lastHitTime > 1000 || Sprite.frameCounter != state + 1)
						{
							targetList[i].setFlashing(true, playTick);
							this.setFlashing(true, playTick);
							Engine.getInstance().setPaused(true);
							Sprite.frameCounter = state + 1;
						}
						break;
					}
				}
				continue;
			}
			else if(touches(playTick, targetList[i], 3, 0))
			{
				addReward = true;
				int state = animIndex - 4;
				int damageDone = strikeDamage(state);
				targetList[i].takeHit(damageDone, 1 + state, getContactBox(playTick, targetList[i], 3, 0), playTick);
				if(state == 3)
				{
					state = 4;
				}
				if(playTick - Sprite.lastHitTime > 1000 || Sprite.frameCounter != state + 1)
				{
					targetList[i].setFlashing(true, playTick);
					this.setFlashing(true, playTick);
					Engine.getInstance().setPaused(true);
					Sprite.frameCounter = state + 1;
				}
			}
		}
		// A hit adds to the streak at most once every 500 ms, however many targets it touches.
		if(addReward && playTick - getComboTime() > 500)
		{
			comboTime = playTick;
			incrementHits();
		}
		// While box 3 is present, the guardian advances 2 px per update unless it is already at
		// the right edge.
		Frame weaponMouth = getBox(playTick, 3);
		if(weaponMouth != null && canMove(playTick, 2, 0))
		{
			setX(getX() + 2);
		}
		// A directional move cancels the strike and returns to state 0.
		if(applyMovement(playTick))
		{
			setState((byte)0, playTick);
		}
	}
	/**
	 * The damage table row is the weapon id in column 8 of the current equipment row; the column
	 * is the strike slot.
	 */
	private int strikeDamage(int slot)
	{
		return Engine.damageTable[Engine.equipment[Guardian.currentStage][8]][slot] + attackBonus;
	}
	public final int getDamage()
	{
		return damage;
	}
	public static void applyToEntities(final boolean flag, final long playTick)
	{
		for(int i = 0; i < GameWorld.entities.length; i++)
		{
			if(GameWorld.entities[i] != null && GameWorld.entities[i].isActive())
			{
				GameWorld.entities[i].setFlashing(flag, playTick);
			}
		}
	}
	/**
	 * Returns the first empty or inactive projectile slot, creating a GuardianUnit for an empty
	 * one, or null when every slot is in use.
	 */
	private static Sprite findFreeSlot()
	{
		final Sprite[] projectiles = GameWorld.getProjectiles();
		for(int i = 0; i < projectiles.length; i++)
		{
			if(projectiles[i] == null || !projectiles[i].isActive())
			{
				if(projectiles[i] == null)
				{
					projectiles[i] = new GuardianUnit();//create the object only
				}
				return projectiles[i];
			}
		}
		return null;
	}
	private void updatePhase(final long playTick)
	{
		// 256, 32 and 2048 are the keys whose moves in applyMovement step toward negative x; while
		// one is held, animation 1 plays once and then 2 loops, and any other input loops
		// animation 3.
		if(GameWorld.pressedKey != 256 && GameWorld.pressedKey != 32 && GameWorld.pressedKey != 2048)
		{
			if(animIndex != 3)
			{
				setAnimation(3, true, playTick);
			}
		}
		else if(animIndex != 2 && animIndex != 1)
		{
			setAnimation(1, false, playTick);
		}
		else if(animIndex == 1 && tickTimerDone(playTick))
		{
			setAnimation(2, true, playTick);
		}
		applyMovement(playTick);
		Frame gBox = getBox(playTick, 1);
		if(gBox != null)
		{
			if(!shotReady)
			{
				return;
			}
			// Levels 0 and 1 fire one bullet with hit index 0 or 1; levels 2, 3 and 4 fire three
			// with hit indices 2-4, 5-7 or 8-10, where the outer two fly at (8, -4) and (8, 4) and
			// the middle one at (10, 0).
			if(getComboLevel() == 0)
			{
				Sprite item = findFreeSlot();
				initChild(playTick, gBox, item, 0);
			}
			else if(getComboLevel() == 1)
			{
				Sprite item = findFreeSlot();
				initChild(playTick, gBox, item, 1);
			}
			//higher combo levels fire 3 bullets, the outer ones spread
			if(getComboLevel() == 2)
			{
				for(int i = 0; i < 3; i++)
				{
					Sprite item = findFreeSlot();
					if(item == null)
					{
						break;
					}
					initChild(playTick, gBox, item, i + 2);
					if(i == 0)
					{
						item.setVelX(8);
						item.setVelY(-4);
					}
					else if(i == 2)
					{
						item.setVelX(8);
						item.setVelY(4);
					}
				}
			}
			else if(getComboLevel() == 3)
			{
				for(int i = 0; i < 3; i++)
				{
					Sprite item = findFreeSlot();
					if(item == null)
					{
						break;
					}
					initChild(playTick, gBox, item, i + 5);
					if(i == 0)
					{
						item.setVelX(8);
						item.setVelY(-4);
					}
					else if(i == 2)
					{
						item.setVelX(8);
						item.setVelY(4);
					}
				}
			}
			else if(getComboLevel() == 4)
			{
				for(int i = 0; i < 3; i++)
				{
					Sprite item = findFreeSlot();
					if(item == null)
					{
						break;
					}
					initChild(playTick, gBox, item, i + 8);
					if(i == 0)
					{
						item.setVelX(8);
						item.setVelY(-4);
					}
					else if(i == 2)
					{
						item.setVelX(8);
						item.setVelY(4);
					}
				}
			}
			shotReady = false;// only allow fire once
		}
		else
		{
			shotReady = true;// re allow fire when fire is over
		}
	}
	/**
	 * Spawns a bullet at the centre of box g, moving right at 10 per update; a null slot means the
	 * pool is full and the shot is dropped.
	 */
	private void initChild(long playTick, Frame g, Sprite s, int hitIndex)
	{
		if(s == null)
		{
			return;//every slot is in flight
		}
		s.anim = Engine.getInstance().bulletSprite;
		s.spawn(playTick, 0);
		s.setLifeTicks(hitIndex);
		s.setState((byte)0, playTick);
		s.setX(getX() + g.left + (g.width >> 1));
		s.setY(getY() + g.top + (g.height >> 1));
		s.setVelX(10);
		s.setVelY(0);
	}
	private boolean canMove(final long playTick, final int dx, final int dy)
	{
		boolean shouldMove = true;
		Frame playerBox = getBox(playTick, 0);
		// Tests only the current position, not where the step lands: a move is refused when the
		// box already touches x 0 or 240, the top of the box is at 36, or y is at 320, and the
		// step points that way.
		if(getX() - (playerBox.width >> 1) <= 0 && dx < 0 ||
		getX() + (playerBox.width >> 1) >= 240 && dx > 0 ||
		getY() - playerBox.height <= 36 && dy < 0 ||
		getY() >= 320 && dy > 0)
		{
			shouldMove = false;
		}
		return shouldMove;
	}
	/**
	 * Returns true only when a directional key actually moved the guardian; state 8 blocks all
	 * input.
	 */
	private boolean applyMovement(final long playTick)
	{
		boolean isRunning = false;
		if(this.getState() == 8)
		{
			return false;
		}
		switch(GameWorld.pressedKey)
		{
		case 16:
		// Key 16 casts the selected skill when charge suffices: skill 2 costs 30, so with 45
		// charge it enters state 4 and leaves 15.
		if(getCharge() >= Guardian.costs[Guardian.selectedSkill])
		{
			setState((byte)(2 + Guardian.selectedSkill), playTick);
			setCharge(getCharge() - Guardian.costs[Guardian.selectedSkill]);
		}
		isRunning = false;
		break;
		case 32:
		if(canMove(playTick, -strafeSpeed, -strafeSpeed))
		{
			setX(getX() - strafeSpeed);
			setY(getY() - strafeSpeed);
			isRunning = true;
		}
			break;
		case 64:
		if(canMove(playTick, 0, -moveSpeed))
		{
			setY(getY() - moveSpeed);
			isRunning = true;
		}
			break;
		case 128:
		if(canMove(playTick, strafeSpeed, -strafeSpeed))
		{
			setX(getX() + strafeSpeed);
			setY(getY() - strafeSpeed);
			isRunning = true;
		}
			break;
		case 256:
		if(canMove(playTick, -moveSpeed, 0))
		{
			setX(getX() - moveSpeed);
			isRunning = true;
		}
			break;
		case 1024:
		if(canMove(playTick, moveSpeed, 0))
		{
			setX(getX() + moveSpeed);
			isRunning = true;
		}
			break;
		case 2048:
		if(canMove(playTick, -strafeSpeed, strafeSpeed))
		{
			setX(getX() - strafeSpeed);
			setY(getY() + strafeSpeed);
			isRunning = true;
		}
			break;
		case 4096:
		if(canMove(playTick, 0, moveSpeed))
		{
			setY(getY() + moveSpeed);
			isRunning = true;
		}
			break;
		case 8192:
		if(canMove(playTick, strafeSpeed, strafeSpeed))
		{
			setX(getX() + strafeSpeed);
			setY(getY() + strafeSpeed);
			isRunning = true;
		}
			break;
		default:
			break;
		}
		// Key event 512 starts the melee chain unless already recoiling or striking; setState(1)
		// also refuses while a strike animation 4..7 is showing.
		if(GameWorld.keyEvent == 512 && getState() != 6 && getState() != 1)
		{
			setState((byte)1, playTick);
			isRunning = false;
		}
		return isRunning;
	}
	public final void setState(final byte newState, final long playTick)
	{
		// Every call first hides the HUD and unpauses, and the cases that need them turn them back
		// on.
		Engine.getInstance().setHudVisible(false);
		Engine.getInstance().setPaused(false);
		switch(newState)
		{
		case 0:
			super.setState(newState, playTick);
			setAnimation(3, true, playTick);
			break;

		case 1:
			// Ignored while a strike animation is already running, so repeated presses cannot
			// restart the chain.
			if(animIndex >= 4 && animIndex <= 7)
			{
				return;
			}
			spawnOffset = 0;
			nextStrike = 4;
			super.setState(newState, playTick);
			setAnimation(nextStrike, false, playTick);
			break;

		// The skill states share one pattern: clear lifeTicks, enter the state, start the wind-up
		// animation, show the HUD, stop projectiles and send a hold message (0, 3, 1 or 4) that
		// the skill's handler later releases.
		case 2:
			setLifeTicks(0);
			super.setState(newState, playTick);
			setAnimation(9, false, playTick);
			Engine.getInstance().setHudVisible(true);
			GameWorld.stopProjectiles();
			notifyAllState(playTick, 0);
			return;

		case 3:
			setLifeTicks(0);
			super.setState(newState, playTick);
			Engine.getInstance().setHudVisible(true);
			setAnimation(11, false, playTick);
			GameWorld.stopProjectiles();
			notifyAllState(playTick, 3);
			return;

		case 4:
			setLifeTicks(0);
			clearHistory();
			super.setState(newState, playTick);
			setAnimation(9, false, playTick);
			Engine.getInstance().setHudVisible(true);
			GameWorld.stopProjectiles();
			notifyAllState(playTick, 1);
			return;

		case 5:
			setLifeTicks(0);
			super.setState(newState, playTick);
			Engine.getInstance().setHudVisible(true);
			setAnimation(13, false, playTick);
			GameWorld.stopProjectiles();
			notifyAllState(playTick, 4);
			resetSpawns();
			return;

		case 6:
			super.setState(newState, playTick);
			setAnimation(8, false, playTick);
			setX(getX() - 7);
			return;

		case 7:
			super.setState(newState, playTick);
			setAnimation(15, true, playTick);
			break;

		case 8:
			// Enters level-up only once and never when dead; otherwise the call does nothing
			// beyond the HUD reset above.
			if(getState() != 8 && !isDead())
			{
				Engine.getInstance().setHudVisible(true);
				GameWorld.stopProjectiles();
				notifyAllState(playTick, 5);
				setLifeTicks(6);
				super.setState(newState, playTick);
				setAnimation(16, false, playTick);
				break;
			}
			return;

		case 9:
			super.setState(newState, playTick);
			setAnimation(15, true, playTick);
			break;

		case 10://death: the player is thrown off screen
			if(isDead())
			{
				return;
			}
			setParent(null);
			notifyAllState(playTick, 6);
			Engine.getInstance().setScrollStopped(true);
			// Places the effect sprite returned by Sprite.findFreeSprite at the middle of the
			// guardian's box.
			Dragon effect = (Dragon)Sprite.findFreeSprite();
			effect.spawn(playTick, 0);
			final Frame playerBox = this.getBox(playTick, 0);
			effect.setX(getX() + (playerBox.width >> 1));
			effect.setY(getY() - (playerBox.height >> 1));
			super.setState(newState, playTick);
			setAnimation(8, false, playTick);
			// The throw keeps a quarter of the last horizontal movement and the last vertical
			// movement, with the vertical speed raised to at least half of toFixed(1) upward.
			velX = posX - prevPosX >> 2;
			velY = posY - prevPosY;
			if(velY > -FixedTrig.toFixed(1) >> 1)
			{
				velY = -FixedTrig.toFixed(1) >> 1;
			}
			width = 0;
			height = FixedTrig.toFixed(1) >> 1;
			return;

		case 11://re-enter from the left edge
		{
			// spawn runs while the state is still 10, so isDead() keeps the run progress and
			// resets only the combo level; the guardian then waits off the left edge at y 249.
			spawn(playTick, side);
			final Frame box = getBox(playTick, 0);
			super.setState(newState, playTick);
			setX(-box.width);
			setY(249);
			return;
		}

		default:
			super.setState(newState, playTick);
			setAnimation(3, true, playTick);
			break;
		}
	}
	/**
	 * Calls hold with msg on every active entity and overlay; the skill and level-up handlers send
	 * the matching release later.
	 */
	private static void notifyAllState(final long playTick, final int msg)
	{
		for(int i = 0; i < GameWorld.entities.length; i++)
		{
			if(GameWorld.entities[i] != null && GameWorld.entities[i].isActive())
			{
				GameWorld.entities[i].hold(playTick, msg);
			}
		}
		for(int i = 0; i < GameWorld.overlays.length; i++)
		{
			if(GameWorld.overlays[i] != null && GameWorld.overlays[i].isActive())
			{
				GameWorld.overlays[i].hold(playTick, msg);
			}
		}
	}
	/**
	 * Rebuilds per-life stats from the stats array plus the current equipment row. Equipment
	 * values add only when positive, except column 9; for example, 40 charge-rate points give 1 +
	 * 40 / 10 = 5.
	 */
	public final void spawn(final long playTick, final int value)
	{
		maxHealth = getStats()[0] + (Engine.equipment[Guardian.currentStage][0] > 0? Engine.equipment[Guardian.currentStage][0]: 0);
		skillBonus = getStats()[1] + (Engine.equipment[Guardian.currentStage][1] > 0? Engine.equipment[Guardian.currentStage][1]: 0);
		skillBonus <<= 1;
		attackBonus = getStats()[2] + (Engine.equipment[Guardian.currentStage][3] > 0? Engine.equipment[Guardian.currentStage][3]: 0) + Engine.equipment[Guardian.currentStage][9];
		damage = getStats()[3] + (Engine.equipment[Guardian.currentStage][2] > 0? Engine.equipment[Guardian.currentStage][2]: 0);
		maxShield = getStats()[4] + (Engine.equipment[Guardian.currentStage][5] > 0? Engine.equipment[Guardian.currentStage][5]: 0);
		armor = getStats()[5] + (Engine.equipment[Guardian.currentStage][4] > 0? Engine.equipment[Guardian.currentStage][4]: 0);
		// Every 10 speed points add 1 px: 25 points give a moveSpeed of 9 and a strafeSpeed of (90
		// + 7) / 14 = 6.
		moveSpeed = 7 + (getStats()[6] + (Engine.equipment[Guardian.currentStage][6] > 0? Engine.equipment[Guardian.currentStage][6]: 0)) / 10;
		strafeSpeed = (short)((moveSpeed * 10 + 7) / 14);//diagonal step
		chargeRate = 1 + (getStats()[7] + (Engine.equipment[Guardian.currentStage][7] > 0? Engine.equipment[Guardian.currentStage][7]: 0)) / 10;
		stunTimer = 0;
		clearHistory();
		// A spawn while alive starts a new run and reloads level, experience, max hp and stamina
		// from stats; a respawn after death keeps them.
		if(!isDead())
		{
			setCoins(0);
			setBombs(0);
			setWave(0);
			setWaveStart(0);
			setScore(0);
			setHeroLevel(getStats()[8]);
			setExpNeeded(getStats()[9]);
			setBaseMaxHp(getStats()[0]);
			setStamina(getStats()[12]);
		}
		setComboLevel(isDead()? 0: getStats()[17]);
		flashing = false;
		Sprite.lastHitTime = 0;
		Sprite.frameCounter = 0;
		chargeTimer = 0;
		lastSparkTime = 0;
		immunityTimer = 0;
		// Max hp is copied from hp before the game-mode-6 restore, so a restored hp cannot raise
		// the maximum.
		setHp(maxHealth);
		setMaxHp(getHp());
		setCharge(100);
		setX(120);
		setY(249);
		setParent(null);
		if(!isDead() && Engine.gameMode == 6)
		{
			setHp(Engine.getInstance().canvas.savedHp);
			setCharge(Engine.getInstance().canvas.savedPower);
		}
		setLifeTicks(0);
		setState((byte)0, playTick);
		setActive(true);
	}
	/**
	 * Ignored at 0 hp, during level-up or when dead. Any hit breaks the streak; after damage the
	 * hit type picks the reaction: a forced slide, a stun or a recoil.
	 */
	public final void takeHit(int damage, int type, Frame hitbox, long playTick)
	{
		if(getHp() <= 0 || getState() == 8 || isDead())
		{
			return;
		}
		hits = 0;//reset combo
		comboTime = 0;
		int netDamage = damage;
		// Damage of 1 or less passes through unchanged; more is reduced by armor (type 0) or
		// shield (others) but never below 1, so 10 against armor 6 leaves 4, and 5 against shield
		// 12 leaves 1.
		if(damage > 1)
		{
			if(type == 0)
			{
				netDamage = damage - armor;
			}
			else
			{
				netDamage = damage - maxShield;
			}
			if(netDamage < 1)
			{
				netDamage = 1;
			}
		}
		// Immunity blocks only the hp loss; the reactions below still run.
		if(immunityTimer <= 0)
		{
			setHp(getHp() - netDamage);
		}
		if(getHp() <= 0)
		{
			setHp(0);
			setState((byte)10, playTick);
		}
		else if((type == 6 || type == 7 || type == 8) && getParent() == null)
		{
			if(getState() != 7)
			{
				setState((byte)7, playTick);
				setLifeTicks(2);
			}
			if(type == 8)
			{
				setLifeTicks(4);
				return;
			}
			setLifeTicks(2);
		}
		else if(type == 10)
		{
			if(getState() != 7)
			{
				setState((byte)7, playTick);
			}
			setLifeTicks(4);
		}
		else if(type == 12)
		{
			// Starts the 3000 ms stun that update drains and draw labels with "-4".
			stunTimer = 3000;//3s
		}
		else if(getState() == 9 || getState() == 6)
		{
			return;
		}
		else
		{
			setState((byte)6, playTick);
		}
	}
	/**
	 * Reacts to messages from other sprites: message 2 calls setLifeTicks(1) unless in state 7,
	 * and messages 7 to 9 move a living guardian to state 9.
	 */
	public final void hold(long playTick, int msg)
	{
		if(msg == 2 && getState() != 7)
		{
			setLifeTicks(1);
		}
		if(getHp() > 0 && (msg == 7 || msg == 8 || msg == 9))
		{
			setState((byte)9, playTick);
		}
		// The skill and level-up messages stop scrolling and refresh comboTime, so the streak does
		// not lapse while the game waits.
		if(msg == 0 || msg == 3 || msg == 4 || msg == 5 || msg == 1)
		{
			Engine.getInstance().setScrollStopped(true);
			if(getHits() > 0)
			{
				comboTime = playTick;
			}
		}
	}
	/**
	 * Message 7 only restarts scrolling; any other also unpauses, clears lifeTicks unless it is 2,
	 * and returns a living guardian to state 0 for 8 or 9.
	 */
	public final void release(long playTick, int msg)
	{
		if(msg != 7)
		{
			if((msg == 8 || msg == 9) && !isDead())
			{
				setState((byte)0, playTick);
			}
			if(msg != 2)
			{
				setLifeTicks(0);
			}
			Engine.getInstance().setPaused(false);
		}
		Engine.getInstance().setScrollStopped(false);
	}
	/**
	 * Tiles sub-animation weaponID of the level-up line at the guardian's x, from y 320 upward in
	 * steps of its height until it passes 36; ids other than 0 are drawn mirrored.
	 */
	private void drawTrail(Graphics g, long animationTime, int weaponID)
	{
		final Animation levelUpLine = Engine.getInstance().levelUpLineSprite;
		final int leveUpWidth = levelUpLine.getHeight(weaponID, 0);
		int y = 320;
		while(y >= 36)
		{
			levelUpLine.draw(g, weaponID, animationTime, getX(), y, weaponID != 0);
			y -= leveUpWidth;
		}
	}
	public final void draw(Graphics g, long animationTime)
	{
		if(getParent() != null)
		{
			return;
		}
		// animationTime % 3 equals 2 on one frame in three, which makes the sprite blink while
		// immune.
		if(immunityTimer > 0 && animationTime % 3 > 1)
		{
			return;//flashing while immune
		}
		// For type 6, the trail switches from line animation 0 to 1 once 0 finishes, and the burst
		// is drawn until it ends; other types draw line animation 2.
		if(getState() == 8)
		{
			final Animation levelUpLine = Engine.getInstance().levelUpLineSprite;
			final Animation levelUp = Engine.getInstance().levelUpSprite;
			if(getType() == 6)
			{
				if(levelUpLine.isFinished(0, (int)(animationTime - lastTick)))
				{
					drawTrail(g, animationTime - lastTick, 1);
				}
				else
				{
					drawTrail(g, animationTime - lastTick, 0);
				}
				if(!levelUp.isFinished(0, (int)(animationTime - lastTick)))
				{
					levelUp.draw(g, 0, (int)(animationTime - lastTick), getX(), getY(), false);
				}
			}
			else
			{
				drawTrail(g, animationTime - lastTick, 2);
			}
		}
		// Body, weapon and pose are drawn in this order with the same animation index and time, so
		// the three layers stay in step.
		super.draw(g, animationTime);
		Engine.getInstance().heroWeapon.draw(g, animIndex, animationTime - lastTick, getX(), getY(), mirrored);
		Engine.getInstance().heroPose.draw(g, animIndex, animationTime - lastTick, getX(), getY(), mirrored);
		
        if(stunTimer > 0)
		{
			final Frame playerBox = this.getBox(animationTime, 0);
			// The "-4" text rises 0 to 31 px over each second: stunTimer 2500 gives (1000 - 500)
			// >> 5 = 15.
			int speedSpriteWaveIndex = (int)(1000 - stunTimer % 1000);
			speedSpriteWaveIndex >>= 5;
			Engine.font.drawLine(g, "-4", getX() + (playerBox.width >> 1), getY() - playerBox.height - speedSpriteWaveIndex, 33);
		}
		
		if(getState() == 5 && animIndex == 14)
		{
			drawSpawns(g, animationTime);
		}
		if(getState() == 8)
		{
			final Animation levelUp = Engine.getInstance().levelUpSprite;
			if(getType() == 6)
			{
				levelUp.draw(g, 0, (int)(animationTime - lastTick), getX(), getY(), false);
			}
			return;
		}
		else if(getState() == 4)
		{
			// Afterimages use palette 3 and the live strikes palette 2; the original palette is
			// restored before returning.
			final byte savedPalette = anim.palette;
			anim.setPalette(3);
			for(int i = 0; i < history.length; i++)//trailing images of each strike
			{
				if(history[i][9][0] != -1)
				{
					anim.drawFrame(g, anim.frameIds[history[i][9][0]] & 0xff, history[i][9][1], history[i][9][2], (byte)0);
				}
				if(history[i][5][0] != -1)
				{
					anim.drawFrame(g, anim.frameIds[history[i][5][0]] & 0xff, history[i][5][1], history[i][5][2], (byte)0);
				}
			}
			anim.setPalette(2);
			for(int i = 0; i < targets.length; i++)
			{
				if(targets[i][4] != -1)
				{
					if(targets[i][0] <= 7)
					{
						anim.draw(g, targets[i][0], animationTime - targets[i][1], targets[i][2], targets[i][3], true);
						Engine.getInstance().heroWeapon.draw(g, targets[i][0], animationTime - targets[i][1], targets[i][2], targets[i][3], true);
						Engine.getInstance().heroPose.draw(g, targets[i][0], animationTime - targets[i][1], targets[i][2], targets[i][3], true);
						int spellState = anim.getFrameIndex(targets[i][0], animationTime - targets[i][1], true);
						// History is recorded while drawing, so afterimage spacing follows the
						// draw rate, not the update rate.
						recordHistory(i, spellState, targets[i][2], targets[i][3]);
					}
				}
			}
			anim.setPalette(savedPalette);
			return;
		}
		else if(getState() == 3)
		{
			return;
		}
		else if(lastSparkTime == 0)
		{
			return;
		}
		// The spark effect plays from lastSparkTime until its draw returns -1, then lastSparkTime
		// is cleared so it stops.
		if(Engine.getInstance().powerUpSprite.draw(g, 0, animationTime - lastSparkTime, getX(), getY(), false) == -1)
		{
			lastSparkTime = 0;
		}
	}
	/**
	 * A y of -1 marks a bolt as not started, and x 0 never matches a lane in pickLane.
	 */
	private void resetSpawns()
	{
		for(int i = 0; i < spawns.length; i++)
		{
			spawns[i][0] = 0;
			spawns[i][1] = -1;
			spawns[i][2] = 0;
			spawns[i][3] = 0;
		}
	}
	/**
	 * Candidates 1, 2 and 3 map to 1, 4 and 7 eighths of 240, giving lanes 30, 120 and 210; it
	 * retries until the lane is not held by another bolt.
	 */
	private int pickLane()//one of three lanes not used by another spawn
	{
		boolean match = true;
		int lane = 0;
		while(match)
		{
			int candidate = FixedTrig.randomInt(1, 3);
			if(candidate == 2)
			{
				candidate = 4;
			}
			else if(candidate == 3)
			{
				candidate = 7;
			}
			lane = 240 * candidate >> 3;
			match = false;
			for(int i = 0; i < spawns.length; i++)
			{
				if(spawns[i][0] == lane)
				{
					match = true;
					break;
				}
			}
		}
		return lane;
	}
	/**
	 * Draws each unfinished bolt bottom-up: segment 0 at its y, then segments 1 and 2 in turn
	 * upward until y is no longer above 0.
	 */
	private void drawSpawns(Graphics g, long animationTime)
	{
		final Animation lei = Engine.getInstance().leiSprite;
		for(int i = 0; i < spawns.length; i++)
		{
			if(spawns[i][3] < 5)
			{
				int y = (int)spawns[i][1];// bottom drawn first
				lei.draw(g, 0, animationTime - spawns[i][2], (int)spawns[i][0], y, true);
				y -= lei.getHeight(0, 0);
				while(y > 0)
				{
					lei.draw(g, 1, animationTime - spawns[i][2], (int)spawns[i][0], y, true);
					y -= lei.getHeight(1, 0);
					lei.draw(g, 2, animationTime - spawns[i][2], (int)spawns[i][0], y, true);
					y -= lei.getHeight(2, 0);
				}
			}
		}
	}
	public final int getHits()
	{
		return hits;
	}
	private void incrementHits()
	{
		hits++;
		if(hits > getWave())
		{
			setWave(hits);
		}
	}
	/**
	 * States 10 (falling) and 11 (re-entering) both count as dead.
	 */
	public final boolean isDead()
	{
		if(getState() >= 10)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Alive and not in state 9: pushed left by moveSpeed for each touching sprite, then clamped to
	 * x 0..240 and y 36..320. In state 10 the game ends once the body is off screen; in state 11
	 * the guardian resumes once back on screen.
	 */
	public final void clampPosition(final long playTick, final Sprite[] targetList)
	{
		final Frame playerBox = this.getBox(playTick, 0);
		if(!isDead() && this.getState() != 9)
		{
			for(int i = 0; i < targetList.length; i++)
			{
				if(targetList[i] != null && targetList[i].isActive() && targetList[i] != this)
				{
					if(touches(playTick, targetList[i], 0, 0))
					{
						setX(getX() - moveSpeed);
					}
				}
			}
			if(getX() - (playerBox.width >> 1) < 0)
			{
				setX(0 + (playerBox.width >> 1));
			}
			else if(getX() + (playerBox.width >> 1) > 240)
			{
				setX(240 - (playerBox.width >> 1));
			}
			if(getY() - playerBox.height < 36)
			{
				setY(36 + playerBox.height);
			}
			else if(getY() > 320)
			{
				setY(320);
			}
			return;
		}
		else if(getState() == 10)
		{
			boolean left = false;
			if(getX() + (playerBox.width >> 1) < 0 || getX() - (playerBox.width >> 1) > 240)
			{
				left = true;
			}
			if(getY() < 36 || getY() - playerBox.height > 320)
			{
				left = true;
			}
			if(left)//dead player has left the screen
			{
				Engine.getInstance().canvas.gameOver();
			}
		}
		else if(this.getState() == 11)
		{
			// Re-entry starts at x = -width, so x + width / 2 stays negative until 3 px steps
			// bring the box back in view.
			boolean escaped = false;
			if(getX() + (playerBox.width >> 1) < 0 || getX() - (playerBox.width >> 1) > 240)
			{
				escaped = true;
			}
			if(getY() < 36 || getY() - playerBox.height > 320)
			{
				escaped = true;
			}
			if(!escaped)//back on screen
			{
				broadcastEvent(playTick, 6);
				Engine.getInstance().setScrollStopped(false);
				setState((byte)0, playTick);
				// Grants 3000 ms of immunity after the return.
				immunityTimer = 3000;//3s immunity
			}
		}
	}
	public static final int getCoins()
	{
		return coins;
	}
	private static void setCoins(final int count)
	{
		//coins is shown in HUD, so only allow max 4 digits
		coins = count > 9999? 9999: count;
	}
	public final void rewardKill(int exp)
	{
		setCoins(coins + 1);
		if(!isDead())
		{
			// Experience needed never drops below 0, and 0 triggers a level-up on the next update;
			// coins still count when dead.
			setExpNeeded(getExpNeeded() > exp? getExpNeeded() - exp: 0);
		}
	}
	private static void setBombs(final int count)
	{
		bombs = count;
	}
	public static final int getBombs()
	{
		return bombs;
	}
	public static final void addBomb()
	{
		bombs++;
	}
	private static void setWave(final int waves)
	{
		Guardian.wave = waves;
	}
	public static final int getWave()
	{
		return Guardian.wave;
	}
	private static void setWaveStart(final long playTick)
	{
		Guardian.waveStart = playTick;
	}
	public static final long getWaveStart()
	{
		return Guardian.waveStart;
	}
	/**
	 * Moves the stored wave start tick by delta.
	 */
	public static final void shiftWaveStart(final long delta)
	{
		Guardian.waveStart += delta;
	}
	public final long getComboTime()
	{
		return comboTime;
	}
	private static void setComboLevel(final int level)
	{
		Guardian.comboLevel = level;
	}
	/**
	 * Starts the spark effect drawn by draw and raises the combo level, which stops at 4.
	 */
	public final void registerCombo(final long playTick)//add spark effect
	{
		lastSparkTime = playTick;
		if(comboLevel < 4)
		{
			Guardian.comboLevel++;
		}
	}
	public static final int getComboLevel()
	{
		return Guardian.comboLevel;
	}
	public final void setCharge(int value)
	{
		charge = value;
	}
	public final int getCharge()
	{
		return charge;
	}
}
