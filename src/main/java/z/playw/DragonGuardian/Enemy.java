/*
 * Runs a boss or enemy as a per-frame state machine. tickPursue switches on the sprite state, and
 * once the idle delay has passed, nextAction picks a handler by getType(). A handler either plans
 * a movement leg (destX, destY, mode and state 1) or maps exitMode to an attack state. Attack
 * states fill free slots of the shared projectile pool through spawnEffect and its init helpers.
 * Stats come from the static sprite table, which loadSpriteTable must fill before applyRow copies
 * a row into the fields. On death, finishDeath pays out orbs and drops, and state 7 then
 * deactivates the sprite.
 */
package z.playw.DragonGuardian;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import z.playw.j2me.graphics.Animation;
import z.playw.j2me.graphics.Frame;

/**
 * Base boss/enemy with animation-state driven behavior and animation hooks.
 */
public class Enemy extends Sprite {

    public long lastHitTime;
    /**
     * Start times of the dying-state blasts. updateTargets restarts an entry when explosionAnim
     * finishes and rerolls the entries of targetOffsets and targetJitter at the same index, so the
     * three arrays must share one length.
     */
    public long[] blastTimes;
    public int[] targetOffsets;
    public int[] targetJitter;
    public int sparkIndex;
    public int sparkCount;
    public int spawnDelay;

    /**
     * explosionAnim, with explosionIndex as its state index, times the blasts in updateTargets;
     * the other three sheets are not read by the code here.
     */
    public Animation markerAnim, hitAnim, sparkAnim, explosionAnim;
    public int explosionIndex;

    public long shotTime;

    /* reference time for idle/other timed states */
    public long stateStart;
    public long aimTime;
    /* how long to wait in the idle state before picking the next action */
    public long stateDelay = 300L;

    /**
     * Sum of the engine frame times added by entranceWaitOver; once it passes 4000 the entrance
     * wait counts as over.
     */
    public long expireTimer;

    public int pathIndex;
    public int pathLen;

    public long lastAttackTime;
    public int burstIndex;
    public int burstCount;
    boolean hitBlocked = false;

    /** Mode of the last move (setExitMode); the attack cycles pick their next attack by it. */
    protected byte exitMode = -1;
    /** Movement sub-mode used by animation handlers. */
    protected byte mode = 0;

    /** Temporary movement destinations for animation-state chasing. */
    protected int destX, destY;

    /* animation-state working fields */
    protected int anchorX, anchorY;
    protected int spawnWait;
    /**
     * Edge trigger for box-driven spawns. States 9 and 11 spawn once when box 1 of the current
     * frame appears and then clear this flag. They set it again only while that box is absent, so
     * one appearance of the box yields one volley.
     */
    protected boolean shotReady = true;
    /**
     * When set, the idle handlers skip their attack roll and plan a move instead; state 16 clears
     * it once its timer runs out.
     */
    protected boolean interrupted = false;
    /**
     * While set, tickPursue returns before doing any state work, so the sprite's state does not
     * advance.
     */
    protected boolean engaged = false;
    protected boolean hidden = false;
    /**
     * handleCycleE runs its movement and attack cycle only while this is true; otherwise it sends
     * the sprite to state 12.
     */
    protected boolean shielded = false;
    protected boolean wasHit = false;
    /**
     * When set, an expired idle delay leads to state 15, where clampPath walks the sprite home and
     * then deactivates it.
     */
    boolean recalled;
    /**
     * Set together with a fresh stateStart by handleFlight on a roll above 50, and cleared by
     * handleRush, handleRetreat and phase 8 of handleCycleE.
     */
    boolean triggered;
    /**
     * Stays false until state 4 reaches the home point; until then tickEntrance keeps stateStart
     * at the current time, so the marker wave does not advance.
     */
    protected boolean aimed;
    /** Attack counter for cycling attack patterns. */
    protected int attackCount = 0;
    /** Misc variant used by various attack patterns. */
    protected int shotIndex = 0;

    /**
     * State 8 stores the hero position in pointX/pointY as the dash target and the starting anchor
     * in markX/markY as the point to return to. initRow also offsets its columns from markX.
     */
    protected int pointX, pointY, markX, markY;
    /**
     * Points spaced evenly from the mark toward the anchor, refilled on every state-12 frame. Both
     * arrays need a non-zero length, because their lengths divide the spacing.
     */
    protected int[] orbitX, orbitY;
    /**
     * In state 12, false means the anchor is still dashing toward the point, and true means it is
     * heading back to the mark.
     */
    protected boolean immune;

    /**
     * Position in a cycle handler's rotation. Each call with mode -1 advances it, e.g.
     * handleCycleA goes 10, 8, 9, 11 and back to 10.
     */
    protected byte phase;
    /**
     * Spawn-point index last chosen by handleCycleF; the next pick must differ from it.
     */
    protected int lastChoice;
    /**
     * Angle offset drawn for the shotIndex 1 shot in initWave; shots with a higher shotIndex pick
     * an offset that differs from it.
     */
    protected int lastOffset;
    /**
     * Central angle that initWave spreads its shots around, in steps of 15 per offset unit.
     */
    protected int baseAngle;

    protected int reward;
    /**
     * HP values given by spawnOrb to type 0 and type 1 orbs; the getters turn negative values into
     * 0.
     */
    protected int offsetX, offsetY;
    /**
     * The damage fields are read through getters that fall back to 4 when the stored value is 0 or
     * negative.
     */
    protected int dashDamage, shotDamage;
    protected int contactDamage, beamDamage, grabDamage;
    protected int spawnRange;
    protected int dropFlags;

    protected short spawnCode;

    /**
     * While the cosine wave in tickEntrance is positive, markerOffset follows it. markerShift
     * scales the cosine and markerPeriod divides the elapsed time; both go back to 2 and 1 when
     * the wave ends.
     */
    protected int markerOffset;
    protected int markerShift;
    protected int markerPeriod;
    /**
     * Copied from column 1 of the applied sprite-table row, which is also the id that applyRow
     * matches on.
     */
    protected int grade;

    // Bit flags of the pickups the unit drops (sprites.dat [13]):
    public static int DROP_COMBO = 1 << 0;
    /**
     * The bits combine: flags 5, for example, drop the combo and item pickups but not the shield.
     */
    public static int DROP_SHIELD = 1 << 1;
    public static int DROP_ITEM = 1 << 2;

    protected int trailCount;
    /**
     * Step size per frame: aimAtTarget uses it for velocity, and collidesWith uses it for the walk
     * home; spawnDragonUnit copies it to the unit it creates.
     */
    protected int speed;
    /**
     * State 4 walks to this point before the sprite goes idle, and state 15 walks to it before the
     * sprite is deactivated.
     */
    protected int homeX;
    protected int homeY;

    /**
     * The DragonUnit spawned by handleCycleC; while this is non-null, no further unit is spawned.
     */
    protected Sprite child;

    public static long bossBarTime;
    public static byte bossDefeated;
    public static int bossHealthPct;
    /**
     * finishDeath sets this back to null.
     */
    public static Sprite currentBoss;
    /**
     * Rows of 15 shorts each; column 0 holds the kind and column 1 the id that applyRow compares.
     */
    public static short[][] spriteTable;

    public static void loadSpriteTable(byte[] data) {
        // Loads only once; later calls keep the first table even when given other data.
        if (spriteTable != null) {
            return;
        }
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            short rows = dis.readShort();
            // Layout: a short row count, then 15 shorts per row, read in DataInputStream's
            // big-endian order.
            spriteTable = new short[rows][];
            for (int i = 0; i < rows; i++) {
                spriteTable[i] = new short[15];
                for (int j = 0; j < 15; j++) {
                    spriteTable[i][j] = dis.readShort();
                }
            }
        } catch (Exception e) {
            // On data that ends early or fails to read, the error is printed and the rows not yet
            // read stay null. The table is already assigned, so a later call returns without
            // retrying.
            e.printStackTrace();
        }
    }

    /**
     * Empty hooks for subclasses; states 10 and 11 call hold and release on the hero with state 2.
     */
    public void hold(long frameTime, int state) {
    }

    public void release(long frameTime, int state) {
    }

    @Override
    public void spawn(long frameTime, int state) {
    }

    /**
     * Adds the frame time on every call, so it counts time only across the calls made. With 50 per
     * frame, the 80th call reaches 4000, which is not yet over, and the 81st reaches 4050 and
     * returns true.
     */
    public final boolean entranceWaitOver() {
        long frameTime = Engine.getInstance().getFrameTime();
        expireTimer = expireTimer + frameTime;

        if (expireTimer > 4000L) {
            return true;
        }
        return false;
    }

    // Effects
    protected final void finishDeath(long now) {
        // getReward may cap the payout to 1 when the stage limit is exceeded.
        Engine.getInstance().getHero().rewardKill(getReward());

        // Every orb and drop starts from the centre of box 0. The seven orbs are one type 2, three
        // type 0 and three type 1.
        Frame box = getBox(now, 0);
        spawnOrb(now, box, 2);
        spawnOrb(now, box, 0);
        spawnOrb(now, box, 0);
        spawnOrb(now, box, 0);
        spawnOrb(now, box, 1);
        spawnOrb(now, box, 1);
        spawnOrb(now, box, 1);
        spawnDrops(now, box);

        // State 7 then waits for tickTimerDone, after which tickPursue deactivates the sprite.
        setState((byte) 7, now);
        setAnimation(2, false, now);
        currentBoss = null;
    }

    protected final void tickEntrance(long now) {
        // Pinning stateStart until the home point is reached keeps the elapsed time at 0, so the
        // wave starts only after arrival.
        if (!aimed) {
            stateStart = now;
        }

        // The cast applies to the elapsed time before the division, and markerPeriod must not be
        // 0; the reset below sets it back to 1.
        int wait = FixedTrig.toInt(FixedTrig.cos((int) (now - stateStart) / markerPeriod) << markerShift);
        if (wait > 0) {
            markerOffset = wait;
            return;
        }

        // Once the wave turns non-positive, the marker settles at 0 and the shift and period
        // return to 2 and 1.
        markerShift = 2;
        markerOffset = 0;
        markerPeriod = 1;
    }

    protected final void tickDying(long now) {
        // Dying only reschedules the blast effects; tickPursue ends the state after 5000.
        updateTargets(now);
    }

    /**
     * Advances the state machine by one frame; the sprites array is not read. State 5 leads to
     * finishDeath and state 7, and only state 7 breaks out of the switch to setActive(false).
     * Every other case returns.
     */
    public final void tickPursue(long now, Sprite[] unused, GameWorld world) {
        if (engaged) {
            return;
        }

        switch (getState()) {
            case 0:
                updateIdle(now);
                return;

            case 4:
                // State 4 walks home; after arrival, the accumulated entrance wait must pass 4000
                // before the idle state 0 starts. Setting aimed lets the marker wave begin.
                if (collidesWith(homeX, homeY, speed, now, false)) {
                    if (entranceWaitOver()) {
                        setState((byte) 0, now);
                        stateStart = now;
                    }
                    aimed = true;
                }
                tickEntrance(now);
                return;

            case 5:
                // Dying lasts 5000 after lastTick; until then the blasts keep being rescheduled.
                if (now - lastTick > 5000L) {
                    finishDeath(now);
                    return;
                }
                tickDying(now);
                return;

            case 7:
                if (tickTimerDone(now)) {
                    break;
                }
                return;

            case 8: {
                // The anchor is placed so that the first state-8 frame drawn at it lines up with
                // the current box 0. For example, x 100, box left -20 and frame left -10 give an
                // anchor of 90, and 90 - 10 = 100 - 20.
                Frame burstFrame = getBox(now, 0);
                if (burstFrame != null) {
                    Frame teleportFrame = anim.getFrame(8, 0L, true, 0);

                    anchorX = getX() + burstFrame.left - teleportFrame.left;
                    anchorY = getY() + burstFrame.top - teleportFrame.top;
                    pointX = world.getHero().getX();
                    pointY = world.getHero().getY();
                    markX = anchorX;
                    markY = anchorY;
                    immune = false;
                }

                // State 8 hands over to the state-12 dash once its timer is done.
                if (tickTimerDone(now)) {
                    setState((byte) 12, now);
                    return;
                }
                return;
            }

            case 9: {
                // State 9 fires three trails at the origin of box 1, once for each appearance of
                // that box.
                Frame hitFrame = getBox(now, 1);
                if (hitFrame != null) {
                    if (shotReady) {
                        spawnEffect(
                                now,
                                world,
                                getX() + hitFrame.left,
                                getY() + hitFrame.top,
                                16,
                                3);
                        shotReady = false;
                    }
                } else {
                    shotReady = true;
                }

                if (tickTimerDone(now)) {
                    setState((byte) 0, now);
                    stateStart = now;
                    return;
                }
                return;
            }

            case 10:
                // While touches reports contact for this sprite's box 3 and the hero's box 0, the
                // hero takes contact damage with kind 6 and animation 11 plays; otherwise the hero
                // is held.
                if (touches(now, world.getHero(), 3, 0)) {
                    world.getHero().takeHit(getDamage(), 6, getContactBox(now, world.getHero(), 3, 0), now);
                    setAnimation(11, false, now);
                } else {
                    Engine.getInstance().getHero().hold(now, 2);
                }

                if (tickTimerDone(now)) {
                    // Releasing the hero before going idle undoes the holds placed during the
                    // state.
                    world.getHero().release(now, 2);
                    setState((byte) 0, now);
                    stateStart = now;
                    return;
                }
                return;

            case 11:
                // Animation 6 is the wind-up. When its timer ends, the looping animation 7 starts
                // and the hero is held, and each appearance of box 1 then spawns one pulse.
                if (animIndex == 6 && tickTimerDone(now)) {
                    setAnimation(7, true, now);
                    world.getHero().hold(now, 2);
                    return;
                }

                if (animIndex == 7) {
                    Frame loopFrame = getBox(now, 1);
                    if (loopFrame == null) {
                        shotReady = true;
                        return;
                    }
                    if (!shotReady) {
                        return;
                    }
                    spawnEffect(now, world, 0, 0, 13, 1);
                    shotReady = false;
                }
                return;

            case 12: {
                // Outward leg at speed 20 to the saved hero point, then a return leg at speed 10
                // to the mark. Animation 10 plays on arrival, and its timer returns the sprite to
                // the idle state.
                if (immune) {
                    if (animIndex == 10) {
                        if (tickTimerDone(now)) {
                            setState((byte) 0, now);
                            stateStart = now;
                        }
                    } else if (stepToward(markX, markY, 10, 0, 0)) {
                        setAnimation(10, false, now);
                    }
                } else if (stepToward(pointX, pointY, 20, 0, 0)) {
                    immune = true;
                }

                // Spacing uses integer division, e.g. four points with markX 20 and anchorX 100
                // give a step of 20 and x values 20, 40, 60 and 80.
                int stepX = (anchorX - markX) / orbitX.length;
                int stepY = (anchorY - markY) / orbitY.length;
                for (int i = 0; i < orbitX.length; i++) {
                    orbitX[i] = markX + i * stepX;
                    orbitY[i] = markY + i * stepY;
                }

                // Dash damage is tested with the state-8 box placed at the anchor, not at the
                // sprite's own position.
                if (anchorTouches(now, world.getHero(), 3, 0, 8)) {
                    world.getHero().takeHit(getDashDamage(), 7, getContactBox(now, world.getHero(), 3, 0), now);
                    return;
                }
                return;
            }

            case 15:
                // State 15 walks home and deactivates the sprite on arrival.
                clampPath(now);
                return;

            case 16:
                // State 16 only waits out its timer. It does not reset stateStart, so the idle
                // delay counts from an earlier start.
                if (tickTimerDone(now)) {
                    interrupted = false;
                    setState((byte) 0, now);
                    return;
                }
                return;

            default:
                return;
        }
        // Reached only from state 7, once its timer is done.
        setActive(false);
    }

    /**
     * Spawn a single orb (0 HP, 1 charge, 2 score) with a simple randomized trajectory.
     */
    protected final void spawnOrb(long now, Frame box, int type) {
        // When every effect slot is busy, the orb is skipped without notice.
        SkillAttack atk = (SkillAttack) findFreeSlot();
        if (atk == null) {
            return;
        }

        atk.spawn(now, type);
        // Type 0 takes the offsetX value, type 1 the offsetY value, and any other type the current
        // reward.
        switch (type) {
            case 0:
                atk.setHp(getOffsetX());
                break;
            case 1:
                atk.setHp(getOffsetY());
                break;
            default:
                atk.setHp(getReward());
                break;
        }
        placeOrb(box, atk);
    }

    /**
     * Drop the pickups enabled in this sprite's drop flags.
     */
    protected final void spawnDrops(long now, Frame box) {
        // Each bit is tested on its own, so any mix of the three pickups can drop from one death.
        // Every pickup spawns at the same point as the orbs.
        if ((getDropFlags() & DROP_COMBO) != 0) {
            Dragon first = (Dragon) Sprite.findFreeSprite();
            first.spawn(now, 0);
            first.setX(getX() + (box.width >> 1));
            first.setY(getY() - (box.height >> 1));
        }
        if ((getDropFlags() & DROP_SHIELD) != 0) {
            Dragon second = (Dragon) Sprite.findFreeSprite();
            second.spawn(now, 1);
            second.setX(getX() + (box.width >> 1));
            second.setY(getY() - (box.height >> 1));
        }
        if ((getDropFlags() & DROP_ITEM) != 0) {
            Dragon third = (Dragon) Sprite.findFreeSprite();
            third.spawn(now, 2);
            third.setX(getX() + (box.width >> 1));
            third.setY(getY() - (box.height >> 1));
            // Only the item pickup also gets an attack chosen for the current stage.
            third.chooseAttack(Guardian.currentStage);
        }
    }

    /* Places the orb at the box centre and gives it a random velocity with an opposing pull. */
    private void placeOrb(Frame box, SkillAttack atk) {
        atk.setX(getX() + (box.width >> 1));
        atk.setY(getY() - (box.height >> 1));

        // A positive roll r becomes r + 2 and any other roll r - 6, so 1 gives 3 and -3 gives -9.
        // The pull written into width always has the opposite sign of the speed.
        int vx = FixedTrig.randomInt(-3, 1);
        vx = vx > 0 ? vx + 2 : vx - 6;
        int ax = vx > 0 ? -8192 : 8192;
        atk.setVelX(vx);
        atk.width = ax;

        // A roll of 1 gives 9 with a pull of -16384 in height; 0 gives -8 and -1 gives -9, both
        // with a pull of 16384.
        int vy = FixedTrig.randomInt(-1, 1);
        vy = vy > 0 ? vy + 8 : vy - 8;
        int ay = vy > 0 ? -16384 : 16384;
        atk.setVelY(vy);
        atk.height = ay;
    }

    /**
     * Returns the first empty or inactive entry of the effects pool, creating a SkillAttack in an
     * empty entry; returns null when all entries are active.
     */
    private static Sprite findFreeSlot() {
        Sprite[] slots = GameWorld.effects;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || !slots[i].isActive()) {
                if (slots[i] == null) {
                    slots[i] = new SkillAttack();
                }
                return slots[i];
            }
        }
        return null;
    }

    /**
     * Turn the sprite toward its direction of movement.
     */
    protected final void updateFacing(long now) {
        // The animation is set only on a change of direction, so a running loop is not restarted
        // every frame; a sprite that did not move keeps its current animation.
        if (getX() < getPrevX() && animIndex != 1) {
            setAnimation(1, true, now);
        } else if (getX() > getPrevX() && animIndex != 2) {
            setAnimation(2, true, now);
        }
    }

    /**
     * Samples a box of any animation state at the time since lastTick, so the dash can test the
     * state-8 box while the current state is 12.
     */
    public final Frame sweepBox(long now, int whichBox, int stateId) {
        return anim.getFrame(
                stateId,
                now - lastTick,
                mirrored,
                whichBox);
    }

    /**
     * Collision test using the anchor position and the given state's frame.
     */
    public final boolean anchorTouches(long now, Sprite target, int selfBox, int targetBox, int stateId) {
        Frame selfFrame = new Frame();
        Frame targetFrame = new Frame();

        // The own box is placed at the anchor rather than at the sprite position.
        selfFrame.copyOffset(anchorX, anchorY, sweepBox(now, selfBox, stateId));

        targetFrame.copyOffset(
                target.getX(),
                target.getY(),
                target.getBox(now, targetBox));

        return Frame.overlaps(selfFrame, targetFrame);
    }

    /**
     * Forwards to approach with the extra arguments 0, 0 and true and returns its result; state 4
     * and clampPath use it as the arrival test for the home walk.
     */
    protected final boolean collidesWith(int targetX, int targetY, int rawSpeed, long now, boolean flag) {
        if (approach(targetX, targetY, rawSpeed, 0, 0, true, now, flag)) {
            return true;
        }
        return false;
    }

    /**
     * Diagonal pursuit movement of the anchor point.
     */
    protected final boolean stepToward(int targetX, int targetY, int rawSpeed, int totalSteps, int distance) {
        /* anchor is inside the target box — stop */
        if (targetX <= anchorX && targetX + totalSteps >= anchorX
                && targetY <= anchorY && targetY + distance >= anchorY) {
            return true;
        }

        // All callers shown pass 0 for both extents, so the test above needs the anchor to sit
        // exactly on the target.
        int dx = targetX - anchorX;
        int dy = targetY - anchorY;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);

        int xStep, yStep;
        // The longer axis moves at full speed and the other at a proportional share. With dx 30,
        // dy -60 and speed 20, xStep is 20 * 30 / 60 = 10 and yStep is 20, so the anchor moves by
        // (+10, -20).
        if (absDy > absDx) {
            xStep = rawSpeed * absDx / absDy;
            yStep = rawSpeed;
        } else {
            xStep = rawSpeed;
            // absDx is non-zero here: with non-negative extents, the box test has already returned
            // when both deltas are 0.
            yStep = rawSpeed * absDy / absDx;
        }

        if (dx == 0 && dy == 0) {
            return true;
        }

        if (dy != 0) {
            // A remaining distance within one step is covered exactly, so the anchor lands on the
            // target instead of overshooting.
            anchorY += (Math.abs(dy) <= yStep) ? dy : (dy > 0 ? yStep : -yStep);
        }
        if (dx != 0) {
            anchorX += (Math.abs(dx) <= xStep) ? dx : (dx > 0 ? xStep : -xStep);
        }
        return false;
    }

    /**
     * Stationary units that carry the contact damage. Bombs live 19 ticks here and 35 in initBomb;
     * spinners live 19 ticks and play animation 13. spawnEffect sets their position afterwards.
     */
    protected final void launchBomb(Animation sheet, long now, Sprite p) {
        p.anim = sheet;
        p.spawn(now, 1);
        p.setLifeTicks(19);
        p.setVelX(0);
        p.setVelY(0);
        ((GuardianUnit) p).power = getDamage();
    }

    private void initBomb(Animation sheet, long now, Sprite p) {
        p.anim = sheet;
        p.spawn(now, 1);
        p.setLifeTicks(35);
        p.setVelX(0);
        p.setVelY(0);
        ((GuardianUnit) p).power = getDamage();
    }

    private void initSpinner(Animation sheet, long now, Sprite p) {
        p.anim = sheet;
        p.spawn(now, 1);
        p.setLifeTicks(19);
        p.setAnimation(13, true, now);
        p.setVelX(0);
        p.setVelY(0);
        ((GuardianUnit) p).power = getDamage();
    }

    /**
     * Aim a unit toward wherever the hero currently is.
     */
    protected final void launchShot(Animation sheet, long now, GameWorld world,
            Sprite p, int rawSpeed, int lifetime) {
        p.anim = sheet;
        p.spawn(now, 1);
        p.setLifeTicks(lifetime);

        int dx = world.getHero().getX() - getX();
        int dy;

        // shotIndex picks the height to aim at: 1 aims at the hero's y, 2 one box-0 height below
        // it, and 0 or any other value one box-0 height above it.
        switch (shotIndex) {
            case 0:
                dy = world.getHero().getY() - world.getHero().getBox(now, 0).height;
                break;

            case 1:
                dy = world.getHero().getY();
                break;

            case 2:
                dy = world.getHero().getY() + world.getHero().getBox(now, 0).height;
                break;

            default:
                dy = world.getHero().getY() - world.getHero().getBox(now, 0).height;
                break;

        }
        // For example, a hero at (200, 150) with a box height of 40, an enemy at (100, 100),
        // shotIndex 0 and speed 5 give dx 100 and dy 10.
        dy -= getY();

        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);

        int xStep, yStep;
        // With no offset at all, the shot goes horizontally; since dx is then 0, the sign test
        // below makes it travel left.
        if (absDy == 0 && absDx == 0) {
            xStep = rawSpeed;
            yStep = 0;
        } else {
            // Continuing the example: absDx 100 exceeds absDy 10, so xStep is 5 and yStep is 5 *
            // 10 / 100 = 0, a flat shot to the right.
            if (absDy > absDx) {
                xStep = rawSpeed * absDx / absDy;
                yStep = rawSpeed;
            } else if (absDy < absDx) {
                xStep = rawSpeed;
                yStep = rawSpeed * absDy / absDx;
            } else {
                xStep = rawSpeed;
                yStep = rawSpeed;
            }
        }

        p.setVelX(dx > 0 ? xStep : -xStep);
        p.setVelY(dy > 0 ? yStep : -yStep);
        ((GuardianUnit) p).power = getShotDamage();
    }

    /**
     * Empty per-frame and hit hooks for subclasses.
     */
    public void update(long l, Sprite[] sprites, GameWorld gameworld) {
    }

    public void takeHit(int i, int j, Frame frame, long l) {
    }

    private void updateIdle(long now) {
        if (engaged) {
            stateStart = now;
        }
        /* quiet timer — pick the next action once it expires */
        if (now - stateStart > stateDelay) {
            // The idle timer is not restarted here. Once the delay has passed, nextAction runs on
            // every frame the sprite stays in state 0, as it does for types the dispatch ignores.
            if (recalled) {
                setState((byte) 15, now);
                return;
            }

            nextAction(now);
        }
    }

    protected final void clampPath(long now) {
        // State 15 updates facing from the last step before walking on.
        updateFacing(now);

        if (collidesWith(homeX, homeY, speed, now, false)) {
            setActive(false);
        }
    }

    private void spawnDragonUnit(long now, GameWorld world, Sprite[] sprites) {
        // Uses the first empty or inactive entity slot and creates a DragonUnit in an empty one;
        // if none is free, child stays null and handleCycleC tries again on its next call.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == null || !sprites[i].isActive()) {
                if (sprites[i] == null) {
                    sprites[i] = new DragonUnit();
                }
                DragonUnit dragon = (DragonUnit) sprites[i];
                dragon.anim = world.boss6Sprite;
                dragon.setLifeTicks(44);
                dragon.spawn(now, 1);
                dragon.setState((byte) 10, now);
                dragon.phase = 10;
                dragon.setX(getX());
                dragon.setY(getY());
                dragon.speed = speed;

                // applyRow looks up kind 24 with this grade and sets grade from column 1 of that
                // row, which equals the id it matched, so the grade is kept.
                dragon.grade = grade;

                dragon.applyRow((short) 24, (short) dragon.grade);
                child = dragon;

                return;
            }
        }
    }

    /**
     * Dispatch to the behavior handler selected by lifeTicks.
     */
    protected final void nextAction(long now) {
        // Switches on getType(); each listed type selects one handler, and a type not listed
        // leaves the sprite in state 0. Type 15 leaves through break, which has the same effect as
        // the returns.
        switch (getType()) {
            case 0:
            case 20:
            case 21:
            case 22:
            case 23:
            case 34:
            case 35:
            case 37:
            case 38:
                handleFlight(now);
                return;
            case 1:
            case 16:
            case 17:
            case 30:
                handleIdle(now);
                return;
            case 2:
                handleIdleC(now);
                return;
            case 3:
                resumeCruise(now);
                return;
            case 4:
                handleCycleH(now);
                return;
            case 13:
            case 18:
            case 19:
            case 33:
            case 36:
            case 40:
            case 41:
                handleCharge(now);
                return;
            case 14:
                handleIdleB(now);
                return;
            case 15:
                handleIdleD(now);
                break;
            case 24:
            case 25:
                handleSweep(now);
                return;
            case 26:
                handleCycleB(now);
                return;
            case 27:
                handleSnap(now);
                return;
            case 28:
                handleRush(now);
                return;
            case 29:
                handleRetreat(now);
                return;
            case 32:
                handleCycleA(now);
                return;
            case 39:
                handleCycleD(now);
                return;
            case 42:
            case 44:
                handleCycleG(now);
                return;
            case 43:
                handleCycleC(now);
                return;
            case 45:
                handleCycleE(now);
                return;
            case 46:
                handleCycleF(now);
                return;
            default:
                break;
        }
    }

    private void handleCycleA(long now) {

        // mode -1 means the next leg must be planned from phase, followed by a move in state 1.
        // Any other mode hands over to the attack state chosen by exitMode.
        if (mode == -1) {
            if (phase == 10) {
                mode = 1;
                phase = 8;

            } else if (phase == 8) {
                mode = 0;
                destX = 168;
                // The y goes down by whole quarters of 284 from 36 past the current y and wraps,
                // e.g. y 100 with a roll of 2 gives (100 + 36 + 142) % 284 = 278.
                destY = (getY() + 36 + FixedTrig.randomInt(1, 3) * 284 / 4) % 284;
                pointY = getY();

                phase = 9;
            } else if (phase == 9) {
                mode = -1;
                setState((byte) 11, now);
                phase = 11;
                return;
            } else if (phase == 11) {
                mode = 3;
                // 85 to 90 percent of the 240-wide field, e.g. a roll of 88 gives 88 * 240 / 100 =
                // 211, at a fixed y of 178.
                destX = 0 + FixedTrig.randomInt(85, 90) * 240 / 100;
                destY = 178;
                phase = 10;
            }
            setState((byte) 1, now);
        } else if (getExitMode() == 1) {
            setState((byte) 8, now);
        } else if (getExitMode() == 0) {
            setState((byte) 9, now);
        } else if (getExitMode() == 3) {
            setState((byte) 10, now);
        }
    }

    private void handleCycleB(long now) {
        if (mode == -1) {
            if (phase == 11) {
                // Phase 11 starts a mode-1 leg without new coordinates, so it reuses the previous
                // leg's destination.
                mode = 1;
                phase = 8;

            } else if (phase == 8) {
                mode = 0;
                destX = FixedTrig.randomInt(80, 90) * 240 / 100;
                destY = (getY() + 36 + FixedTrig.randomInt(1, 3) * 284 / 4) % 284;

                pointY = getY();

                phase = 9;
            } else if (phase == 9) {
                mode = 2;
                destX = FixedTrig.randomInt(80, 90) * 240 / 100;
                destY = (getY() + 36 + FixedTrig.randomInt(1, 3) * 284 / 4) % 284;

                phase = 10;
            } else if (phase == 10) {
                mode = 3;
                destX = FixedTrig.randomInt(80, 90) * 240 / 100;
                destY = (getY() + 36 + FixedTrig.randomInt(1, 3) * 284 / 4) % 284;

                phase = 11;
            }
            setState((byte) 1, now);
        } else if (getExitMode() == 1) {
            setState((byte) 8, now);
        } else if (getExitMode() == 0) {
            setState((byte) 9, now);
        } else if (getExitMode() == 2) {
            setState((byte) 10, now);
        } else {
            // Every exit mode other than 0, 1 and 2 leads to state 11.
            setState((byte) 11, now);
        }
    }

    private void handleCycleC(long now) {

        // At or below a third of max HP, e.g. 100 of 300, one DragonUnit is spawned; child then
        // blocks further spawns.
        if (getHp() <= getMaxHp() / 3) {
            if (child == null) {
                spawnDragonUnit(now, Engine.getInstance(), GameWorld.entities);
            }
        }
        if (mode == -1) {
            if (phase == 10) {
                mode = 1;
                phase = 11;

            } else if (phase == 11) {
                mode = 0;
                destX = FixedTrig.randomInt(50, 90) * 240 / 100;
                // x at 50 to 90 percent of 240 and y at 5 to 90 percent of 284 below 36, e.g.
                // rolls of 50 and 50 give (120, 178).
                destY = 36 + FixedTrig.randomInt(5, 90) * 284 / 100;

                phase = 8;
            } else if (phase == 8) {
                mode = 2;
                destX = FixedTrig.randomInt(50, 90) * 240 / 100;
                destY = 36 + FixedTrig.randomInt(5, 90) * 284 / 100;

                phase = 9;
            } else if (phase == 9) {
                mode = 3;
                destX = FixedTrig.randomInt(50, 90) * 240 / 100;
                destY = 36 + FixedTrig.randomInt(5, 90) * 284 / 100;

                phase = 10;
            }
            setState((byte) 1, now);
        } else if (getExitMode() == 1) {
            setState((byte) 11, now);
        } else if (getExitMode() == 0) {
            setState((byte) 8, now);
        } else if (getExitMode() == 2) {
            setState((byte) 9, now);
        } else {
            setState((byte) 10, now);
        }
    }

    private void handleCycleD(long now) {
        if (mode == -1) {
            // Rotation 10, 8, 9 and back to 10; phase 9 plans a mode-2 leg to the fixed row at y
            // 178.
            if (phase == 10) {
                mode = 1;
                phase = 8;

            } else if (phase == 8) {
                mode = 0;
                destX = FixedTrig.randomInt(80, 90) * 240 / 100;
                destY = (getY() + 36 + FixedTrig.randomInt(1, 3) * 284 / 4) % 284;

                phase = 9;
            } else if (phase == 9) {
                mode = 2;
                destX = 0 + FixedTrig.randomInt(85, 90) * 240 / 100;
                destY = 178;

                phase = 10;
            }
            setState((byte) 1, now);
        } else if (getExitMode() == 1) {
            // Exit modes other than 0, 1 and 2 set no new state.
            setState((byte) 8, now);
        } else if (getExitMode() == 0) {
            setState((byte) 9, now);
        } else if (getExitMode() == 2) {
            setState((byte) 10, now);
        }
    }

    private void handleCycleE(long now) {
        // Unshielded, the cycle is skipped and the sprite goes to state 12.
        if (shielded) {
            if (mode == -1) {
                if (phase == 11) {
                    mode = 1;
                    destX = 216;
                    // Rows are 71 apart below 36, e.g. a roll of 2 gives 36 + 142 = 178, at x 216.
                    destY = 36 + (FixedTrig.randomInt(1, 3) * 71);
                    shotIndex = 0;
                    phase = 8;

                } else if (phase == 8) {
                    mode = 0;
                    // Phase 8 and phase 10 legs head to x 300 at the current height.
                    destX = 300;
                    destY = getY();
                    triggered = false;
                    phase = 9;
                } else if (phase == 9) {
                    mode = 2;
                    destX = 216;
                    destY = 36 + (FixedTrig.randomInt(1, 3) * 71);
                    shotIndex = 0;
                    phase = 10;
                } else if (phase == 10) {
                    mode = 3;
                    destX = 300;
                    destY = getY();
                    shotIndex = 0;
                    phase = 11;
                }
                setState((byte) 1, now);
            } else if (getExitMode() == 1) {
                setState((byte) 8, now);
            } else if (getExitMode() == 0) {
                setState((byte) 9, now);
            } else if (getExitMode() == 2) {
                setState((byte) 10, now);
            } else if (getExitMode() == 3) {
                // Exit mode 3 restarts stateStart before state 11, so that state's timing counts
                // from this call.
                stateStart = now;
                setState((byte) 11, now);
            }
        } else {
            setState((byte) 12, now);
        }
    }

    private void handleCycleF(long now) {

        if (mode == -1) {
            // Rotation 10, 8, 9 and back to 10 with modes 1, 0 and 2; shotIndex restarts at 0 for
            // each leg.
            if (phase == 10) {
                mode = 1;
                shotIndex = 0;
                phase = 8;

            } else if (phase == 8) {
                mode = 0;
                shotIndex = 0;
                phase = 9;
            } else if (phase == 9) {
                mode = 2;
                shotIndex = 0;
                phase = 10;
            }

            boolean flag = true;
            int i = -1;
            // pick a spawn point different from the previous one
            while (flag) {
                int low, high;
                // A roll above 4 draws from index 2 up to the last spawn point, and any other roll
                // from indexes 0 to 2. The loop repeats until the index differs from lastChoice.
                if (FixedTrig.randomInt(0, 10) > 4) {
                    low = 2;
                    high = WaveData.spawnPoints.length - 1;
                } else {
                    low = 0;
                    high = 2;
                }
                i = FixedTrig.randomInt(low, high);
                if (i != lastChoice) {
                    lastChoice = i;
                    flag = false;

                }

            }

            // Spawn points hold percentages of the 240 by 284 field below y 36, e.g. (50, 50)
            // gives (120, 178).
            destX = 0 + WaveData.spawnPoints[i][0] * 240 / 100;
            destY = 36 + WaveData.spawnPoints[i][1] * 284 / 100;

            setState((byte) 1, now);
        } else if (getExitMode() == 1) {
            setState((byte) 8, now);
        } else if (getExitMode() == 0) {
            setState((byte) 8, now);
        } else if (getExitMode() == 2) {
            setState((byte) 9, now);
        }
    }

    private void handleCycleG(long now) {

        if (mode == -1) {
            // Phase 9 moves to (120, 142). Phase 8 then starts state 10, and phase 10 fires aimed
            // runs in state 9. Once shotIndex exceeds 5, the cycle rests in state 0 and restarts
            // from phase 9.
            if (phase == 9) {
                mode = 0;
                destX = 120;
                destY = 142;
                phase = 8;
                setState((byte) 1, now);
            } else if (phase == 10) {
                if (shotIndex > 5) {
                    phase = 9;
                    mode = -1;
                    setState((byte) 0, now);
                    shotIndex = 0;
                    return;
                }
                aimAtTarget();
                setState((byte) 9, now);

            } else if (phase == 8) {

                phase = 10;
                mode = -1;
                setState((byte) 10, now);
            }
        } else if (getExitMode() == 0) {

            // Only exit mode 0 maps to an attack here.
            setState((byte) 8, now);
        }
    }

    /**
     * Simple triad loop for the lower bosses.
     */
    protected final void resumeCruise(long now) {

        if (mode == -1) {
            if (phase == 10) {
                mode = 0;
                destX = FixedTrig.randomInt(80, 90) * 240 / 100;
                // No 36 offset here, so y can wrap near the top, e.g. y 200 with a roll of 2 gives
                // (200 + 142) % 284 = 58.
                destY = (getY() + FixedTrig.randomInt(1, 3) * 284 / 4) % 284;
                phase = 8;
            } else if (phase == 8) {
                mode = 1;
                phase = 9;
            } else if (phase == 9) {
                mode = 2;
                destX = FixedTrig.randomInt(80, 90) * 240 / 100;
                destY = (getY() + FixedTrig.randomInt(1, 3) * 284 / 4) % 284;
                phase = 10;
            }
            setState((byte) 1, now);
        } else if (getExitMode() == 0) {
            setState((byte) 8, now);
        } else if (getExitMode() == 1) {
            setState((byte) 9, now);
        } else {
            // Every exit mode other than 0 and 1 leads to state 10.
            setState((byte) 10, now);
        }
    }

    private void handleCycleH(long now) {
        // Ignores mode and rotates the attack states 9, 8, 10 directly, keeping phase equal to the
        // state set; a phase outside 8 to 10 changes nothing.
        if (phase == 10) {
            setState((byte) 9, now);
            phase = 9;
        } else if (phase == 8) {
            setState((byte) 10, now);
            phase = 10;
        } else if (phase == 9) {
            setState((byte) 8, now);
            phase = 8;
        }
    }

    private void handleIdle(long now) {
        if (interrupted) {
            chooseMove();
            setState((byte) 1, now);
            interrupted = false;
            return;
        }

        // Below two attacks, a roll above 10 attacks and any other roll retreats. From two to four
        // attacks, a roll above 30 attacks and any other roll moves. From five on, the sprite
        // always retreats and the count restarts.
        if (attackCount < 5) {
            if (attackCount >= 2) {
                if (FixedTrig.randomInt(0, 100) > 30) {
                    pickIdleState(now);
                    return;
                }
                chooseMove();
            } else if (FixedTrig.randomInt(0, 100) > 10) {
                pickIdleState(now);
                return;
            } else {
                chooseRetreat();
            }

        } else {
            chooseRetreat();
        }
        setState((byte) 1, now);
        attackCount = 0;

    }

    private void pickIdleState(long now) {
        // A roll above 5 leads to state 19, any other roll to state 3.
        if (FixedTrig.randomInt(0, 10) > 5) {
            setState((byte) 19, now);
        } else {
            setState((byte) 3, now);
        }
    }

    private void handleIdleB(long now) {
        // Same decision rule as handleIdle, but every attack is state 3.
        if (interrupted) {
            chooseMove();
            setState((byte) 1, now);
            interrupted = false;
            return;
        }

        if (attackCount < 5) {
            if (attackCount >= 2) {
                if (FixedTrig.randomInt(0, 100) > 30) {
                    setState((byte) 3, now);
                    return;
                }
                chooseMove();
            } else if (FixedTrig.randomInt(0, 100) > 10) {
                setState((byte) 3, now);
                return;
            } else {
                chooseRetreat();
            }

        } else {
            chooseRetreat();
        }
        setState((byte) 1, now);
        attackCount = 0;

    }

    private void handleIdleC(long now) {
        if (interrupted) {
            chooseMove();
            setState((byte) 1, now);
            interrupted = false;
            return;
        }
        // A missing or inactive parent sends this type to state 20 before any attack roll.
        if (getParent() == null || !getParent().isActive()) {
            setState((byte) 20, now);
            return;
        }
        if (attackCount < 5) {
            if (attackCount >= 2) {
                if (FixedTrig.randomInt(0, 100) > 30) {
                    setState((byte) 3, now);
                    return;
                }
                chooseMove();
            } else if (FixedTrig.randomInt(0, 100) > 10) {
                setState((byte) 3, now);
                return;
            } else {
                chooseRetreat();
            }

        } else {
            chooseRetreat();
        }
        setState((byte) 1, now);
        attackCount = 0;

    }

    private void handleIdleD(long now) {
        // Same decision rule as handleIdle, but every attack is state 19.
        if (interrupted) {
            chooseMove();
            setState((byte) 1, now);
            interrupted = false;
            return;
        }

        if (attackCount < 5) {
            if (attackCount >= 2) {
                if (FixedTrig.randomInt(0, 100) > 30) {
                    setState((byte) 19, now);
                    return;
                }
                chooseMove();
            } else if (FixedTrig.randomInt(0, 100) > 10) {
                setState((byte) 19, now);
                return;
            } else {
                chooseRetreat();
            }

        } else {
            chooseRetreat();
        }
        setState((byte) 1, now);
        attackCount = 0;

    }

    private void handleFlight(long now) {

        // After a mode-0 leg, two or more attacks, or a roll of 20 or less, start a mode-1 move to
        // the existing destination. Otherwise state 3 attacks, with triggered armed on a roll
        // above 50.
        if (getExitMode() == 0) {

            // Here interrupted is not cleared, unlike in the other idle handlers.
            if (interrupted) {
                chooseRetreat();
                setState((byte) 1, now);
                return;
            }
            if (attackCount > 1) {
                mode = 1;
                setState((byte) 1, now);
                attackCount = 0;
                return;
            }
            if (FixedTrig.randomInt(0, 100) <= 20) {
                mode = 1;
                setState((byte) 1, now);
                attackCount = 0;
                return;
            }
            if (FixedTrig.randomInt(0, 100) > 50) {

                stateStart = now;
                triggered = true;
            }
            setState((byte) 3, now);
        } else {
            if (interrupted) {
                chooseRetreat();
                setState((byte) 1, now);
                return;
            }
            // After other legs, a roll above 20 either moves (second roll above 50) or enters
            // state 2. A lower roll attacks in state 3, arming triggered on a roll above 50.
            if (FixedTrig.randomInt(0, 100) > 20) {
                if (FixedTrig.randomInt(0, 100) > 50) {
                    mode = 1;
                    setState((byte) 1, now);
                    attackCount = 0;
                    return;
                }
                setState((byte) 2, now);
            } else {
                if (FixedTrig.randomInt(0, 100) > 50) {

                    stateStart = now;
                    triggered = true;
                }
                setState((byte) 3, now);
            }

        }
    }

    private void handleSnap(long now) {
        // The snap, rush, retreat and sweep types all enter state 2; snap and sweep also set a
        // velocity toward the hero.
        setState((byte) 2, now);
        mirrored = true;
        aimAtTarget();
    }

    private void handleRush(long now) {
        setState((byte) 2, now);
        setAnimation(4, true, now);
        stateStart = now;
        triggered = false;

    }

    private void handleRetreat(long now) {
        setState((byte) 2, now);
        setAnimation(3, true, now);
        stateStart = now;
        triggered = false;
    }

    private void handleSweep(long now) {
        setState((byte) 2, now);
        setAnimation(3, true, now);
        aimAtTarget();
    }

    /**
     * Same proportional split as launchShot, using the speed field. With speed 6, dx -40 and dy
     * 20, the velocity is (-6, 3).
     */
    private void aimAtTarget() {
        int dx = Engine.getInstance().getHero().getX() - getX();
        int dy = Engine.getInstance().getHero().getY() - getY();

        int absdx = Math.abs(dx);
        int absdy = Math.abs(dy);
        int xStep, yStep;

        // With no offset, the velocity is horizontal and leftward, since dx is 0.
        if (absdy == 0 && absdx == 0) {
            xStep = speed;
            yStep = 0;
        } else if (absdy > absdx) {
            xStep = speed * absdx / absdy;

            yStep = speed;
        } else if (absdy < absdx) {
            xStep = speed;
            yStep = speed * absdy / absdx;
        } else {
            xStep = speed;
            yStep = speed;
        }
        setVelX(dx > 0 ? xStep : -xStep);
        setVelY(dy > 0 ? yStep : -yStep);
    }

    private void handleCharge(long now) {
        if (interrupted) {
            chooseMove();
            setState((byte) 1, now);
            interrupted = false;
            return;
        }

        // Same decision rule as handleIdle, but each attack restarts stateStart before state 3.
        if (attackCount < 5) {
            if (attackCount >= 2) {
                if (FixedTrig.randomInt(0, 100) > 30) {
                    stateStart = now;
                    setState((byte) 3, now);
                    return;
                }
                chooseMove();
            } else if (FixedTrig.randomInt(0, 100) > 10) {
                stateStart = now;
                setState((byte) 3, now);
                return;
            } else {
                chooseRetreat();
            }

        } else {
            chooseRetreat();
        }
        setState((byte) 1, now);
        attackCount = 0;
    }

    private void chooseMove() {
        mode = 0;
        // x at 70 to 90 percent of 240 and y on one of the rows 107, 178 or 249, e.g. a roll of 1
        // gives 36 + 71.
        destX = 0 + FixedTrig.randomInt(70, 90) * 240 / 100;
        destY = 36 + FixedTrig.randomInt(1, 3) * 284 / 4;
    }

    private void chooseRetreat() {
        mode = 1;
        int fly = getType();
        // The flying types, the same ones nextAction sends to handleFlight, retreat 20 to the
        // right. The others step left by up to 20 percent of 240, e.g. a roll of 10 gives 24.
        if (fly == 0 || fly == 20 || fly == 21 || fly == 22 || fly == 23 || fly == 34 || fly == 35 || fly == 37 || fly == 38) {
            destX = getX() + 20;
        } else {
            destX = getX() - FixedTrig.randomInt(0, 20) * 240 / 100;
        }
    }

    private void updateTargets(long now) {
        // Without blast timers, dying has no blasts to refresh.
        if (blastTimes == null) {
            return;
        }
        for (int i = 0; i < blastTimes.length; i++) {
            // Each finished blast is restarted at now and gets a new target offset, so the blasts
            // run until the dying state ends.
            if (isFrameDone(explosionAnim, explosionIndex, now, blastTimes[i])) {
                blastTimes[i] = now;
                resetTarget(i);
            }
        }
    }

    public final void resetTarget(int i) {
        // Type 4 takes offsets with the bounds -10 and 80, all other types -50 and 50; the jitter
        // bounds are -40 and 40 for every type.
        if (getType() == 4) {
            targetOffsets[i] = FixedTrig.randomInt(-10, 80);
        } else {
            targetOffsets[i] = FixedTrig.randomInt(-50, 50);
        }

        targetJitter[i] = FixedTrig.randomInt(-40, 40);
    }

    public static boolean isFrameDone(Animation anim, int stateId, long now, long time) {
        // The elapsed time is narrowed to int before isFinished is asked about the given state.
        int elapsed = (int) (now - time);
        return anim.isFinished(stateId, elapsed);
    }

    /**
     * Spawn up to {@code loops} projectiles of the given type from the free pool slots.
     */
    protected final void spawnEffect(long now, GameWorld world, int x, int y, int type, int loops) {
        Sprite[] pool = GameWorld.getProjectiles();

        int count = 0;
        // Active units are skipped, empty entries get a new GuardianUnit, and count, the number of
        // slots used so far, serves as each unit's index within the pattern.
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] != null && pool[i].isActive()) {
                continue;
            }

            if (pool[i] == null) {
                pool[i] = new GuardianUnit();
            }

            switch (type) {
                case 13:
                    initPulse(now, world, pool[i]);
                    break;
                case 16:
                    initTrail(now, world, x, y, pool[i], count);
                    break;
                case 17:
                    initRing(now, world, x, y, pool[i]);
                    break;
                case 18:
                    initHit(now, world, x, y, pool[i]);
                    break;
                case 19:
                    // These initializers take no position, so it is set here afterwards.
                    launchBomb(world.dandanSprite, now, pool[i]);
                    pool[i].setX(x);
                    pool[i].setY(y);
                    break;
                case 20:
                    initRadial(world.fire03Sprite, now, x, y, pool[i], count);
                    break;
                case 21:
                    initBurst(now, world, x, y, pool[i], shotIndex);
                    break;
                case 23:
                    launchShot(world.fire02Sprite, now, world, pool[i], 5, 14);
                    pool[i].setX(x);
                    pool[i].setY(y);
                    break;
                case 24:
                    initRadial(world.bossFire, now, x, y, pool[i], count);
                    ((GuardianUnit) pool[i]).power = getShotDamage();
                    break;
                case 26:
                    // initFan is static and cannot read the damage fields, so the power is set
                    // here.
                    initFan(world.bossFire, now, x, y, pool[i], count);
                    ((GuardianUnit) pool[i]).power = getShotDamage();
                    break;
                case 27:
                    initRow(world.boss4Sprite, now, pool[i], count);
                    break;
                case 28:
                    initSweep(now, world, x, y, pool[i]);
                    break;
                case 29:
                    initSpinner(world.boss2Sprite, now, pool[i]);
                    pool[i].setX(x);
                    pool[i].setY(y);
                    break;
                case 30:
                    initHoming(world.boss2Sprite, now, x, y, pool[i], count);
                    break;
                case 31:
                    initAimed(world.boss6Sprite, now, x, y, pool[i], count);
                    break;
                case 32:
                    launchShot(world.boss2Sprite, now, world, pool[i], 5, 14);
                    pool[i].setAnimation(12, true, now);
                    pool[i].setX(x);
                    pool[i].setY(y);
                    ((GuardianUnit) pool[i]).power = getShotDamage();
                    break;
                case 33:
                    initSpiral(now, world, x, y, pool[i]);
                    break;
                case 34:
                    initWave(now, world, x, y, pool[i]);
                    break;
                case 35:
                    initBomb(world.dandanSprite, now, pool[i]);
                    pool[i].setX(x);
                    pool[i].setY(y);
                    break;
                case 37:
                    initBullet(world.boss7FireSprite, now, x, y, pool[i]);
                    break;
                case 38:
                    initRadial(world.boss7FireSprite, now, x, y, pool[i], count);
                    break;
                default:
                    break;
            }

            // A type with no case still uses up a slot. With loops at 0 or below, the test 1 >
            // loops - 1 still ends the loop after one slot; when the pool runs out, fewer units
            // spawn without notice.
            count++;
            if (count > loops - 1) {
                return;
            }
        }
    }

    /**
     * The position is rolled here, so the x and y given to spawnEffect are not used; state 11
     * passes 0, 0.
     */
    private void initPulse(long now, GameWorld world, Sprite u) {
        u.anim = world.bossFire;
        u.spawn(now, 3);
        u.setLifeTicks(13);
        u.setVelX(-1 * FixedTrig.randomInt(5, 10));
        u.setX(FixedTrig.randomInt(240, 120));
        u.setY(36 + FixedTrig.randomInt(35, 248));
        u.setVelY(0);
        ((GuardianUnit) u).power = getBeamDamage();
    }

    /**
     * A stationary hit unit carrying the grab damage.
     */
    private void initHit(long now, GameWorld world, int x, int y, Sprite u) {
        u.anim = world.boss3Sprite;
        u.spawn(now, 5);
        u.setLifeTicks(18);
        u.setX(x);
        u.setY(y);
        u.setVelY(0);
        ((GuardianUnit) u).power = getGrabDamage();
    }

    /**
     * Static, so no power is set. The hero's position is stored in the unit at launch through
     * setPhase and setLane.
     */
    private static void initRing(long now, GameWorld world, int x, int y, Sprite u) {
        u.anim = world.bossFire;
        u.spawn(now, 4);
        u.setLifeTicks(17);
        ((GuardianUnit) u).setPhase(world.getHero().getX());
        ((GuardianUnit) u).setLane(world.getHero().getY());
        u.setVelX(6);
        u.setX(x);
        u.setY(y);
        u.setVelY(0);
    }

    private void initTrail(long now, GameWorld world, int x, int y, Sprite u, int index) {
        u.anim = world.bossFire;
        u.spawn(now, 2);
        u.setLifeTicks(16);
        ((GuardianUnit) u).setPhase(0 + FixedTrig.randomInt(48, 90));
        ((GuardianUnit) u).setLane(36 + (index + 1) * 284 / 4);
        u.setVelX(FixedTrig.randomInt(5, 10));
        u.setX(x);
        u.setY(y);
        u.setVelY(0);
        ((GuardianUnit) u).power = getShotDamage();
    }

    private void initBurst(long now, GameWorld world, int x, int y, Sprite u, int index) {
        u.anim = world.enemy05FireSprite;
        u.setAnimation(0, true, now);
        u.spawn(now, 6);
        u.setLifeTicks(21);
        u.setX(x);
        u.setY(y);
        // The direction comes from shotIndex, not from the pool index, so every unit of one call
        // shares it: 0 angles up, 1 flies straight, 2 angles down, all at x speed -3.
        if (index == 0) {
            u.setVelYRaw(-(FixedTrig.sin(15) * 3));
            u.setVelX(-3);
        } else if (index == 1) {
            u.setVelY(0);
            u.setVelX(-3);
        } else if (index == 2) {
            u.setVelYRaw(FixedTrig.sin(15) * 3);
            u.setVelX(-3);
        }
        ((GuardianUnit) u).power = getShotDamage();
    }

    /**
     * A straight leftward bullet at speed 10 using animation 1.
     */
    private void initBullet(Animation animation, long now, int x, int y, Sprite u) {
        u.anim = animation;
        u.spawn(now, 1);
        u.setLifeTicks(25);
        u.setVelX(-10);
        u.setVelY(0);
        u.setX(x);
        u.setY(y);
        u.setAnimation(1, true, now);
        ((GuardianUnit) u).power = getDamage();
    }

    private void initAimed(Animation animation, long now, int x, int y, Sprite u, int j) {
        u.anim = animation;
        u.spawn(now, 1);
        u.setLifeTicks(31);

        u.setX(x);
        u.setY(y);
        // The eight units fly at multiples of 45, and the animation index is 7 + (j + 2) % 8, e.g.
        // j 0 plays 9, j 6 plays 7 and j 7 plays 8.
        u.setAnimation(7 + (j + 9 - 7) % 8, true, now);

        ((GuardianUnit) u).velX = 13 * FixedTrig.cos(j * 45);
        ((GuardianUnit) u).velY = 13 * FixedTrig.sin(j * 45);
        ((GuardianUnit) u).power = getShotDamage();
    }

    private void initRow(Animation animation, long now, Sprite u, int j) {
        u.anim = animation;
        u.spawn(now, 1);
        u.setLifeTicks(27);
        u.setY(-60);
        u.setVelX(0);
        u.setVelY(6);
        // Columns start 70 apart from markX and wrap at 240, e.g. markX 200 and j 1 give 270 % 240
        // = 30; each unit falls from y -60 at speed 6.
        u.setX((0 + markX + 70 * j) % 240);
        u.setAnimation(5, true, now);
        ((GuardianUnit) u).power = getDamage();

    }

    private static void initFan(Animation animation, long now, int x, int y, Sprite u, int j) {
        u.anim = animation;
        u.spawn(now, 1);
        u.setLifeTicks(14);
        u.setX(x);
        u.setY(y);
        // Twelve directions around the circle: j 0 goes left, 3 up, 6 right and 9 down, with the
        // (3, 6) pairs in between. A j of 12 or more keeps the velocity spawn left.
        if (j == 0) {
            u.setVelY(0);
            u.setVelX(-9);
        } else if (j == 1) {
            u.setVelY(-3);
            u.setVelX(-6);
        } else if (j == 2) {
            u.setVelY(-6);
            u.setVelX(-3);
        } else if (j == 3) {
            u.setVelY(-9);
            u.setVelX(0);
        } else if (j == 4) {
            u.setVelY(-6);
            u.setVelX(3);
        } else if (j == 5) {
            u.setVelY(-3);
            u.setVelX(6);
        } else if (j == 6) {
            u.setVelY(0);
            u.setVelX(9);
        } else if (j == 7) {
            u.setVelY(3);
            u.setVelX(6);
        } else if (j == 8) {
            u.setVelY(6);
            u.setVelX(3);
        } else if (j == 9) {
            u.setVelY(9);
            u.setVelX(0);
        } else if (j == 10) {
            u.setVelY(6);
            u.setVelX(-3);
        } else if (j == 11) {
            u.setVelY(3);
            u.setVelX(-6);
        } else {
            u.setAnimation(0, true, now);
            return;
        }
        u.setAnimation(0, true, now);
    }

    private void initRadial(Animation animation, long now, int x, int y, Sprite u, int j) {
        u.anim = animation;
        u.spawn(now, 1);
        u.setLifeTicks(14);
        u.setX(x);
        u.setY(y);
        // Five directions into the left half: j 0 and 1 go up-left, 2 and 3 down-left, and 4
        // straight left at 9. A higher j keeps the velocity spawn left.
        if (j == 0) {
            u.setVelY(-6);
            u.setVelX(-3);
        } else if (j == 1) {
            u.setVelY(-3);
            u.setVelX(-6);
        } else if (j == 2) {
            u.setVelY(6);
            u.setVelX(-3);
        } else if (j == 3) {
            u.setVelY(3);
            u.setVelX(-6);
        } else if (j == 4) {
            u.setVelY(0);
            u.setVelX(-9);
        }
        u.setAnimation(0, true, now);
        ((GuardianUnit) u).power = getShotDamage();
    }

    private void initHoming(Animation animation, long now, int x, int y, Sprite u, int j) {
        u.anim = animation;
        u.spawn(now, 1);
        u.setLifeTicks(30);
        u.setX(x);
        u.setY(y);
        u.setAnimation(12, true, now);
        // The units are parented to this sprite, spaced 90 apart in angle, and given a radius
        // equal to the height of this sprite's box 0.
        u.setParent(this);
        ((GuardianUnit) u).timeout = -1L;
        ((GuardianUnit) u).angle = j * 90;
        Frame f = getBox(now, 0);
        ((GuardianUnit) u).radius = f.height;
        ((GuardianUnit) u).power = getDamage();
    }

    /**
     * initSweep and initSpiral set up leftward units already in state 3, at speeds 3 and 12.
     */
    private void initSweep(long now, GameWorld world, int x, int y, Sprite u) {
        u.anim = world.boss5_1Sprite;
        u.spawn(now, 8);
        u.setLifeTicks(28);
        u.setState((byte) 3, now);
        u.setX(x);
        u.setY(y);
        u.setVelX(-3);
        ((GuardianUnit) u).power = getDamage();
    }

    private void initSpiral(long now, GameWorld world, int x, int y, Sprite u) {
        u.anim = world.boss7Sprite;
        u.spawn(now, 9);
        u.setLifeTicks(33);
        u.setState((byte) 3, now);
        u.setX(x);
        u.setY(y);
        u.setVelX(-12);
        u.setVelY(0);
        ((GuardianUnit) u).power = getShotDamage();
    }

    private void initWave(long now, GameWorld world, int x, int y, Sprite u) {
        boolean flag = false;
        u.anim = world.fire03Sprite;
        u.spawn(now, 1);
        u.setLifeTicks(34);
        u.setX(x);
        u.setY(y);
        int offset = 0;
        int angle;
        // shotIndex 0 fires along baseAngle. Index 1 draws a non-zero offset from the bounds -2
        // and 2 and stores it, and later indexes draw a non-zero offset that differs from the
        // stored one.
        if (shotIndex == 0) {
            angle = baseAngle;
        } else {
            if (shotIndex == 1) {
                while (offset == 0) {

                    offset = FixedTrig.randomInt(-2, 2);

                }
                lastOffset = offset;
            } else {
                // any non-zero offset other than the previous one
                while (!flag) {
                    offset = FixedTrig.randomInt(-2, 2);
                    if (offset != 0 && offset != lastOffset) {
                        flag = true;
                    }
                }
            }
            angle = baseAngle + offset * 15;
        }

        // Speed rises as HP falls. With max HP 300, HP 250 gives 3, HP 150 gives 5 (below 200) and
        // HP 99 gives 7 (below 100).
        int dist = 3;
        if (getHp() < getMaxHp() / 3) {
            dist = 7;
        } else if (getHp() < 2 * getMaxHp() / 3) {
            dist = 5;
        }
        u.setVelYRaw(FixedTrig.sin(angle) * dist);
        u.setVelXRaw(FixedTrig.cos(angle) * dist);
        ((GuardianUnit) u).power = getShotDamage();

    }

    public final byte getExitMode() {
        return exitMode;
    }

    public final void applyRow(short kind, short id) {
        // Requires loadSpriteTable to have run. Every row with the same kind and id is applied in
        // table order, so a later duplicate overrides an earlier one; no match leaves the fields
        // unchanged.
        for (int i = 0; i < spriteTable.length; i++) {
            if (spriteTable[i][0] == kind && spriteTable[i][1] == id) {
                applyRecord(spriteTable[i]);
            }
        }
    }

    public final void applyRecord(short[] data) {
        int index = 1;
        grade = data[index++]; //data[1]
        setReward(data[index++]); //data[2]
        setOffsetX(data[index++]); //data[3]
        setOffsetY(data[index++]); //data[4]
        setDashDamage(data[index++]); //data[5]

        // Columns 6 to 8 are skipped; column 0 is the kind that applyRow matched.
        index = 9;
        setShotDamage(data[index++]); //data[9]
        setDamage(data[index++]); //data[10]
        setBeamDamage(data[index++]); //data[11]
        setGrabDamage(data[index++]); //data[12]
        setDropFlags(data[index++]); //data[13]
        applyTag(data[index++]); //data[14]
    }

    private void applyTag(short c) {
        // A positive column 14 sets both HP and max HP; 0 or a negative value keeps the current
        // HP.
        if (c <= 0) {
            return;
        }

        setHp(c);
        setMaxHp(getHp());
    }

    public final int getDashDamage() {
        // The damage getters use 4 when the stored value is 0 or negative.
        return this.dashDamage > 0 ? this.dashDamage : 4;
    }

    public final void setDashDamage(int damage) {
        this.dashDamage = damage;
    }

    public final int getShotDamage() {
        return this.shotDamage > 0 ? this.shotDamage : 4;
    }

    public final void setShotDamage(int damage) {
        this.shotDamage = damage;
    }

    public final void setDropFlags(int dropFlags) {
        this.dropFlags = dropFlags;
    }

    public final int getDamage() {
        return this.contactDamage > 0 ? this.contactDamage : 4;
    }

    public final void setDamage(int damage) {
        this.contactDamage = damage;
    }

    public final int getBeamDamage() {
        return this.beamDamage > 0 ? this.beamDamage : 4;
    }

    public final void setBeamDamage(int damage) {
        this.beamDamage = damage;
    }

    public final int getGrabDamage() {
        return this.grabDamage > 0 ? this.grabDamage : 4;
    }

    public final void setGrabDamage(int damage) {
        this.grabDamage = damage;
    }

    /**
     * Returns 1 instead of the configured EXP reward once the hero's level exceeds the stage's limit.
     */
    public final int getReward() {
        // A reward of 0 or below pays 0. A stage limit of -1 means no cap. Otherwise, a value in
        // the hero's stats at index 8 above the stage's limit reduces the payout to 1.
        if (this.reward > 0) {
            int stage = Guardian.currentStage;
            if (WaveData.waveLimits[stage] == -1) {
                return this.reward;
            }
            if (Engine.getInstance().getHero().getStats()[8] > WaveData.waveLimits[stage]) {
                return 1;
            }
            return this.reward;
        }

        return 0;
    }

    public final void setReward(int reward) {
        this.reward = reward;
    }

    public final int getOffsetX() {
        // Negative stored offsets read as 0, so orbs never get a negative HP value from them.
        return this.offsetX > 0 ? this.offsetX : 0;
    }

    public final void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public final int getOffsetY() {
        return this.offsetY > 0 ? this.offsetY : 0;
    }

    public final void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Which pickups the unit drops (DROP_COMBO, DROP_SHIELD, DROP_ITEM).
     */
    public final int getDropFlags() {
        return this.dropFlags;
    }

}
