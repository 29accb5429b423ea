/*
 * Drives every enemy kind in the game from one class. Each frame, update picks a tick method by
 * type code, and that method advances the unit's byte state machine, moves it, fires shots or
 * grabs a target. setState is dispatched by type in the same way: the per-type handlers choose the
 * animation and reset the timers and flags the tick methods read, chiefly stateStart, lastTick,
 * shotReady, shotIndex, triggered, immune and lockedOn. takeHit applies damage and routes to a hit
 * reaction that usually enters knockback state 16, and draw picks a paint routine per type.
 * Grabbers link to their victim through parent links on both sides and clear both when letting go.
 * spawn resets a pooled unit and enters state 4 last; for type 3 that entry moves the unit to
 * homeX/homeY, so those need to be set beforehand.
 */
package z.playw.DragonGuardian;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.Animation;
import z.playw.j2me.graphics.Frame;

/**
 * Instances are pooled and reused. spawn resets the per-life fields, and the spawning helpers in
 * this class fill free slots of a shared array with new or inactive DragonUnit objects before
 * configuring them.
 */
public final class DragonUnit extends Enemy {

    /**
     * hitTime starts the hit and spark effect animations and stamps knockback entries. deathTime
     * starts the death explosion. restDelay is the pause after an attack before the next action;
     * spawn sets it to 2000 ms for the default units and for type 24.
     */
    private long hitTime, deathTime, restDelay;
    /**
     * hitStreak counts boss hits between melee attacks. knockShift scales the knockback sine: 1
     * for light hits, 4 for heavy ones. beamAngle is the sweeping beam angle in degrees. hitEffect
     * is the hitAnim sequence index. deathOffsetX/Y place the death explosion, hitX/hitY place hit
     * effects, and fallY is the height the knockback step moves toward.
     */
    private int hitStreak, knockShift, beamAngle, hitEffect, deathOffsetX, deathOffsetY, hitX, hitY, fallY;
    /**
     * lastTrailX/Y hold where the last trail effect was dropped. spawnX/Y are the pixel spawn
     * point computed in setTarget. overrideSpeed replaces speed in getMoveSpeed when positive.
     * lastHitType records the hit kind of the killing blow and chooses the death animation and
     * debris. layer is written by setStartDelay.
     */
    private int lastTrailX, lastTrailY, spawnX, spawnY, overrideSpeed, lastHitType, layer;
    /**
     * lockedOn is true while a grabber holds a victim. altShot selects the alternate projectile in
     * fireShot. selfDestruct marks a death by the unit's own blast, which skips debris and the
     * kill reward. aimLocked freezes a burst's aim angle after its first shot.
     */
    private boolean lockedOn, altShot, selfDestruct, aimLocked;
    /**
     * Index of the current waypoint in the Paths row chosen by homeX; spawn resets it to 0.
     */
    private short pathStep;

    /**
     * Called once per frame with the current time, the shared unit array used for spawning, and
     * the world. Order matters here: the paused-time adjustment and the watchdog run before the
     * type's tick, and updatePath runs after it.
     */
    public final void update(long timeNow, Sprite[] aryObj, GameWorld world) {
        // While flashing, lastTick is pushed forward by the frame time, so timers measured from it
        // do not count the frozen frames. No behaviour runs in that case, and updatePath is
        // skipped.
        if (flashing) {
            // compensate for paused time
            lastTick += Engine.getInstance().getFrameTime();
            return;
        }
        // Watchdog. If 10000 ms pass without lastTick being refreshed, release with reason 6
        // clears engaged and sets interrupted without dealing damage. lastTick is then reset, so
        // the next forced release can come only after another 10000 ms. Many setState handlers
        // also refresh lastTick, which postpones this.
        if (timeNow - lastTick > 10000L) {
            release(timeNow, 6);
            lastTick = timeNow;
        }
        // Types 3, 4, 26, 32, 39, 42, 43, 45 and 46 store themselves in Enemy.currentBoss on every
        // frame. Type 44 shares the twirl behaviour but does not register. Several codes share one
        // tick method, and any code not listed falls to tickDefault.
        switch (getType()) {
            case 2:
                tickGroundUnit(timeNow, aryObj, world);
                break;
            case 3:
                Enemy.currentBoss = this;
                tickSteer(timeNow, aryObj, world);
                break;
            case 4:
                Enemy.currentBoss = this;
                tickPursue(timeNow, aryObj, world);
                break;
            case 5:
            case 6:
                tickStone(timeNow, world);
                break;
            case 7:
                tickRetreat(timeNow, world);
                break;
            case 8:
                tickSeekMode(timeNow, world);
                break;
            case 9:
                tickWander(timeNow, world);
                break;
            case 10:
                tickRush(timeNow, world);
                break;
            case 11:
                tickVolley(timeNow, aryObj, world);
                break;
            case 12:
                tickIdle(timeNow, world);
                break;
            case 14:
                tickEscort(timeNow, world);
                break;
            case 15:
                tickPatrol(timeNow, world);
                break;
            case 16:
                tickChase(timeNow, aryObj, world);
                break;
            case 17:
                tickRing(timeNow, aryObj, world);
                break;
            case 20:
            case 21:
                tickCombo(timeNow, aryObj, world);
                break;
            case 23:
            case 35:
                tickFrame(timeNow, aryObj, world);
                break;
            case 24:
                tickBurst(timeNow, aryObj, world);
                break;
            case 25:
                tickSpread(timeNow, aryObj, world);
                break;
            case 26:
                Enemy.currentBoss = this;
                tickBeam(timeNow, aryObj, world);
                break;
            case 27:
                tickStomp(timeNow, aryObj, world);
                break;
            case 28:
                tickBlink(timeNow, aryObj, world);
                break;
            case 29:
                tickDance(timeNow, aryObj, world);
                break;
            case 30:
                tickFlamer(timeNow, aryObj, world);
                break;
            case 31:
                tickMine(timeNow, world);
                break;
            case 32:
                Enemy.currentBoss = this;
                tickSeek(timeNow, aryObj, world);
                break;
            case 38:
            case 40:
                tickCounter(timeNow, aryObj, world);
                break;
            case 39:
                Enemy.currentBoss = this;
                tickCloseIn(timeNow, aryObj, world);
                break;
            case 41:
                // Type 41 checks engaged here because tickSnipe has no such check of its own.
                // Returning also skips updatePath for this frame.
                if (engaged) {
                    return;
                }
                tickSnipe(timeNow, aryObj, world);
                break;
            case 42:
                Enemy.currentBoss = this;
                tickTwirl(timeNow, aryObj, world);
                break;
            case 43:
                Enemy.currentBoss = this;
                tickPulse(timeNow, aryObj, world);
                break;
            case 44:
                tickTwirl(timeNow, aryObj, world);
                break;
            case 45:
                Enemy.currentBoss = this;
                tickSpin(timeNow, aryObj, world);
                break;
            case 46:
                Enemy.currentBoss = this;
                tickSpawnShotsAt(timeNow, aryObj, world);
                break;
            case 47:
                tickPillar(timeNow, world);
                break;
            default:
                tickDefault(timeNow, world);
                break;
        }
        // Reached by every type unless an early return above ran.
        updatePath(timeNow);
    }

    /**
     * Type 12 state machine. States 0 and 4 go straight to searching (1). State 1 waits for a
     * target, 2 lowers and grabs, 17 holds the catch, 18 returns to the mark, 5 ends a hold and
     * removes the unit, and 15 is the recall path. Scrolling and the left-edge cull run after
     * every state.
     */
    private void tickIdle(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                setState((byte) 1, timeNow);
                break;
            case 1:
                tickSeekHold(timeNow, world);
                break;
            case 2:
                tickGrabDrop(timeNow, world);
                break;
            case 4:
                setState((byte) 1, timeNow);
                break;
            case 5:
                // State 5 waits for its timer, then unpauses the world (a catch in tickGrabDrop
                // pauses it) and parts from any held victim before deactivating.
                if (tickTimerDone(timeNow)) {
                    world.setPaused(false);
                    if (getParent() != null) {
                        // side 0 parents are cast to Guardian and side 1 parents to DragonUnit. If
                        // the victim is dead, or is a DragonUnit that is dying (state 5 or 7),
                        // only a DragonUnit gets release reason 7; a live victim gets reason 9.
                        // Both reasons only clear engaged and set interrupted, because release
                        // deals damage only for reasons 0, 1, 3 and 4.
                        if (getParent().side == 0 && ((Guardian) getParent()).isDead()
                                || getParent().side == 1 && !((DragonUnit) getParent()).chooseMove()) {
                            if (getParent().side == 1) {
                                getParent().release(timeNow, 7);
                            }
                            getParent().setParent(null);
                            setParent(null);
                            world.setPaused(false);
                        } else {
                            getParent().release(timeNow, 9);
                            getParent().setParent(null);
                            setParent(null);
                        }
                    }
                    setActive(false);
                }
                break;
            case 15:
                clampPath(timeNow);
                break;
            case 17:
                // stay with the held unit
                if (getParent() != null) {
                    if (getParent().side == 0 && ((Guardian) getParent()).isDead()
                            || getParent().side == 1 && ((DragonUnit) getParent()).chooseRetreat()) {
                        if (getParent().side == 1) {
                            getParent().release(timeNow, 7);
                        }
                        getParent().setParent(null);
                        setParent(null);
                        world.setPaused(false);
                        break;
                    }
                    // For stateDelay (3000 ms for type 12, from spawn) after the hold began, and
                    // while this unit's health is positive, the victim is dragged to this unit's
                    // position. The modulo test lets damage through only in frames whose time
                    // falls in the first 10 ms of each 100 ms: 1205 hits and 1250 does not. The
                    // hit count therefore depends on frame timing.
                    if (timeNow - lastTick <= stateDelay && getHealth() > 0) {
                        getParent().setX(getX());
                        getParent().setY(getY());
                        if (timeNow % 100L < 10L) {
                            getParent().takeHit(getDamage(), 5, null, timeNow);
                        }
                        break;
                    }
                    // When the hold time ends or health runs out, the victim is released and takes
                    // a fixed hit of 10 with kind 11. Both parent links are then cleared and the
                    // world unpaused before the unit returns through state 18.
                    getParent().release(timeNow, 9);
                    getParent().takeHit(10, 11, null, timeNow);
                    getParent().setParent(null);
                    setParent(null);
                    world.setPaused(false);
                    setState((byte) 18, timeNow);
                }
                break;
            case 18: {
                // The unit rises back to markY at speed 3 if lockedOn is still set, otherwise at
                // 12. Arriving re-enters state 1, whose entry clears lockedOn so the next search
                // starts fresh.
                int d = lockedOn ? 3 : 12;
                if (collidesWith(getX(), markY, d, timeNow, false)) {
                    setState((byte) 1, timeNow);
                }
                break;
            }
            default:
                break;
        }
        checkLeftEdge(timeNow, world);
    }

    /**
     * Type 9 hangs from the ceiling. State 1 moves to homeY and, once stateDelay has passed, sets
     * immune and returns to 0; state 0 then enters the beam attack, state 2. Here immune serves as
     * an arrived flag, not as damage immunity. State 5 rises to the top edge at y 36 and
     * disappears.
     */
    private void tickWander(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                if (immune) {
                    setState((byte) 2, timeNow);
                    break;
                }
                setState((byte) 1, timeNow);
                break;
            case 1: {
                // lastTick is set on entry to state 0, so the 1000 ms stateDelay counts from that
                // entry, not from the moment homeY is reached.
                if (collidesWith(getX(), homeY, speed, timeNow, false) && timeNow - lastTick > stateDelay) {
                    immune = true;
                    setState((byte) 0, timeNow);
                }
                // The body frame is stretched to the 284-pixel play height and its top moved up by
                // the same amount, so it covers the chain from the unit up past the ceiling.
                // Example: a unit at y 150 gets a frame from y -134 to 150.
                Frame a = getBox(timeNow, 0);
                a.height = 284;
                a.top = -a.height;
                break;
            }
            case 2: {
                // Sweep frames of kind 3, sequences 6 and 7, describe the beam. While the hero
                // test runs, the first is widened to twice the second's width and stretched over
                // the play height.
                Frame targetA = sweepBox(timeNow, 3, 6);
                Frame searchA = sweepBox(timeNow, 3, 7);
                int savedWidth = targetA.width;
                targetA.width = searchA.width << 1;
                int savedHeight = targetA.height;
                targetA.height = 284;
                int savedTop = targetA.top;
                targetA.top = -targetA.height;
                // The anchor sits above the unit by the search frame's height. anchorTouches tests
                // the hero against that anchor using the temporarily enlarged target frame.
                anchorX = getX();
                anchorY = getY() - searchA.height;
                if (anchorTouches(timeNow, world.getHero(), 3, 0, 6)) {
                    world.getHero().takeHit(getDamage(), 5, null, timeNow);
                }
                // check ceiling
                Frame a = getBox(timeNow, 0);
                a.height = 284;
                a.top = -a.height;
                // The beam frame's width, height and top are put back, so later reads of it see
                // its own size. The body frame, by contrast, keeps its stretched shape.
                targetA.width = savedWidth;
                targetA.height = savedHeight;
                targetA.top = savedTop;
                break;
            }
            case 4:
                setState((byte) 0, timeNow);
                break;
            case 5:
                // Leaving: the unit moves to the top edge, then vanishes.
                if (collidesWith(getX(), 36, speed, timeNow, false)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }
        scrollAndCull(timeNow, world);
    }

    // follow the scroll and drop out once past the left edge
    private void scrollAndCull(long timeNow, GameWorld world) {
        // Units move left with the world scroll only while the world is not paused. A grab pauses
        // it, which freezes this movement.
        if (!world.isPaused()) {
            posX -= world.getUnitScrollSpeed();
        }
        Frame a = getBox(timeNow, 0);
        // Culled once x plus the body frame's width drops below 0. Example: x -5 with width 20
        // stays (15 ≥ 0), but x -25 is removed. With no body frame, the position itself must go
        // negative.
        if (a != null ? getX() + a.width < 0 : getX() < 0) {
            setActive(false);
        }
    }

    /**
     * Same scroll and cull as scrollAndCull, but a unit leaving the screen first lets go of any
     * held victim, using the dead-or-dying rule of the grab states. The victim is therefore not
     * left linked to an inactive unit.
     */
    private void checkLeftEdge(long timeNow, GameWorld world) {
        if (!world.isPaused()) {
            posX -= world.getUnitScrollSpeed();
        }
        Frame a = getBox(timeNow, 0);
        if (a != null) {
            if (getX() + a.width >= 0) {
                return;
            }
        } else if (getX() >= 0) {
            return;
        }
        if (getParent() != null) {
            if (getParent().side == 0 && ((Guardian) getParent()).isDead()
                    || getParent().side == 1 && !((DragonUnit) getParent()).chooseMove()) {
                if (getParent().side == 1) {
                    getParent().release(timeNow, 7);
                }
            } else {
                getParent().release(timeNow, 9);
            }
            getParent().setParent(null);
            setParent(null);
        }
        setActive(false);
    }

    /**
     * Type 10 mirrors type 9 from the floor. The stretched frame keeps its top, so it reaches
     * downward, and the beam anchor sits below the unit. State 5 sinks to the floor at y 320
     * before vanishing.
     */
    private void tickRush(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                if (immune) {
                    setState((byte) 2, timeNow);
                    break;
                }
                setState((byte) 1, timeNow);
                break;
            case 1: {
                if (collidesWith(getX(), homeY, speed, timeNow, false) && timeNow - lastTick > stateDelay) {
                    immune = true;
                    setState((byte) 0, timeNow);
                }
                Frame a = getBox(timeNow, 0);
                a.height = 284;
                break;
            }
            case 2: {
                Frame targetA = sweepBox(timeNow, 3, 6);
                Frame searchA = sweepBox(timeNow, 3, 7);
                int savedWidth = targetA.width;
                targetA.width = searchA.width << 1;
                int savedHeight = targetA.height;
                targetA.height = 284;
                anchorX = getX();
                anchorY = getY() + searchA.height;
                if (anchorTouches(timeNow, world.getHero(), 3, 0, 6)) {
                    world.getHero().takeHit(getDamage(), 5, null, timeNow);
                }
                // check floor
                Frame a = getBox(timeNow, 0);
                a.height = 284;
                targetA.width = savedWidth;
                targetA.height = savedHeight;
                break;
            }
            case 4:
                setState((byte) 0, timeNow);
                break;
            case 5:
                if (collidesWith(getX(), 320, speed, timeNow, false)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }
        scrollAndCull(timeNow, world);
    }

    /**
     * Type 11 dangles on a rope. State 0 waits stateDelay and picks an approach, 1 drifts level
     * with the hero, 2 spawns effects, and 17 fires pooled shots. States 7 and 15 end with
     * removal.
     */
    private void tickVolley(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                if (engaged) {
                    stateStart = timeNow;
                }
                // pickApproach changes the state, so this is the only way out of the idle wait.
                if (timeNow - stateStart > stateDelay) {
                    pickApproach(timeNow);
                    return;
                }
                return;
            case 1:
                tickDrift(timeNow, world);
                return;
            case 2: {
                // One shot per attack frame: getBox(timeNow, 1) is non-null only while the
                // animation shows an attack frame, and shotReady is re-armed while it is absent.
                // Each appearance of that frame therefore spawns one effect. shotIndex cycles 0,
                // 1, 2, 0.
                if (tickTimerDone(timeNow)) {
                    setState((byte) 0, timeNow);
                    return;
                }
                Frame a = getBox(timeNow, 1);
                if (a != null) {
                    if (shotReady) {
                        spawnEffect(timeNow, world, getX() + a.left, getY() + a.top, 21, 1);
                        shotReady = false;
                        shotIndex++;
                        shotIndex %= 3;
                        return;
                    }
                } else {
                    shotReady = true;
                }
                return;
            }
            case 4:
                if (collidesWith(getX(), homeY, speed, timeNow, false)) {
                    setState((byte) 0, timeNow);
                    return;
                }
                return;
            case 5:
                tickExplode(timeNow);
                return;
            // Breaking out of the switch reaches setActive(false) below. Only state 7 (after its
            // timer) and state 15 (once back at homeY) do so.
            case 7:
                if (tickTimerDone(timeNow)) {
                    break;
                }
                return;
            case 15:
                if (collidesWith(getX(), homeY, speed, timeNow, false)) {
                    break;
                }
                return;
            case 16:
                if (tickTimerDone(timeNow)) {
                    setState((byte) 0, timeNow);
                    return;
                }
                return;
            case 17:
                if (tickTimerDone(timeNow)) {
                    setState((byte) 0, timeNow);
                    return;
                }
                fireShot(timeNow, world);
                return;
            default:
                return;
        }
        setActive(false);
    }

    /**
     * Type 7 hangs from a rope at the top. State 0 picks a random column after stateDelay, 1 scans
     * below for a target, 2 lowers and grabs, 15 rises off screen, and 17 plays a spark, then
     * reverts to the normal sprite. A linked victim that has died or is dying is dropped before
     * any state runs.
     */
    private void tickRetreat(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        if (getParent() != null && (getParent().side == 0 && ((Guardian) getParent()).isDead()
                || getParent().side == 1 && !((DragonUnit) getParent()).chooseMove())) {
            if (getParent().side == 1) {
                getParent().release(timeNow, 7);
            }
            getParent().setParent(null);
            setParent(null);
            return;
        }
        switch (getState()) {
            case 0:
                if (timeNow - lastTick > stateDelay) {
                    // A new column is picked anywhere across the 240-pixel width. Entering state 1
                    // then puts the unit at the top, y 36.
                    setX(FixedTrig.randomInt(0, 240));
                    setState((byte) 1, timeNow);
                }
                return;
            case 1:
                tickHitCheck(timeNow, world);
                return;
            case 2:
                tickSnipeFrame(timeNow, world);
                return;
            case 4:
                setState((byte) 1, timeNow);
                return;
            case 15:
                // Rising to y 0 takes the unit above the play area's top at 36. Any victim is
                // released with reason 7 in both branches, which only clears engaged and sets
                // interrupted, and is then unlinked.
                if (collidesWith(getX(), 0, speed, timeNow, false)) {
                    if (getParent() != null) {
                        if (getParent().side == 0 && ((Guardian) getParent()).isDead()
                                || getParent().side == 1 && !((DragonUnit) getParent()).chooseMove()) {
                            if (getParent().side == 1) {
                                getParent().release(timeNow, 7);
                            }
                        } else {
                            getParent().release(timeNow, 7);
                        }
                        getParent().setParent(null);
                        setParent(null);
                    }
                    setActive(false);
                }
                return;
            case 17:
                if (tickTimerDone(timeNow)) {
                    // State 17's entry swapped anim to the spark sprite. The normal sprite is
                    // restored here before the next search.
                    anim = world.enemySprite05;
                    setState((byte) 0, timeNow);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Type 39 boss, using the shared boss layout. 0 waits, then picks an action; 1 enters or
     * follows; 4 is the entrance glide to homeX/homeY; 5 dies, capped at 5000 ms; 7 waits and
     * vanishes; 16 is knockback. States 8, 9 and 10 are this boss's attacks.
     */
    private void tickCloseIn(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterNear(timeNow, world, mode);
                return;
            case 4:
                // Entrance: once at home, aimed turns on the target markers. When entranceWaitOver
                // allows, state 0 starts with a fresh stateStart, so the first wait runs its full
                // length.
                if (collidesWith(homeX, homeY, speed, timeNow, false)) {
                    if (entranceWaitOver()) {
                        setState((byte) 0, timeNow);
                        stateStart = timeNow;
                    }
                    aimed = true;
                }
                tickEntrance(timeNow);
                return;
            case 5:
                // The dying sequence is cut off 5000 ms after lastTick, which the death entry
                // sets.
                if (timeNow - lastTick > 5000L) {
                    finishDeath(timeNow);
                    return;
                }
                tickDying(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 8:
                // Melee: the kind 3 frame deals contact damage on every touching frame. A kind 5
                // frame also deals a heavier hit, counted in attackCount.
                tickHitAt(timeNow, world);
                if (touches(timeNow, world.getHero(), 5, 0)) {
                    world.getHero().takeHit(getDamage(), 8, getContactBox(timeNow, world.getHero(), 3, 0), timeNow);
                    attackCount++;
                }
                endAttack(timeNow);
                return;
            case 9:
                fireBurst(timeNow, aryObj, world);
                endAttack(timeNow);
                return;
            case 10:
                fireScatter(timeNow, aryObj, world);
                endAttack(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            default:
                return;
        }
    }

    /**
     * Type 45 boss. Its entrance ends in state 12, the summon, instead of 0. State 5 slides off
     * past the right edge to x 245 and vanishes without the explosion wait. States 8 to 11 are the
     * pillar and wall attacks.
     */
    private void tickSpin(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterDirect(timeNow, mode);
                return;
            case 4:
                if (collidesWith(homeX, homeY, speed, timeNow, false)) {
                    if (entranceWaitOver()) {
                        setState((byte) 12, timeNow);
                        stateStart = timeNow;
                    }
                    aimed = true;
                }
                tickEntrance(timeNow);
                return;
            case 5:
                if (collidesWith(245, getY(), speed, timeNow, false)) {
                    setActive(false);
                }
                return;
            case 8:
                spawnPillarColumn(timeNow, aryObj, world);
                endAttack(timeNow);
                return;
            case 9:
                // triggered makes the three full-height pillar walls appear once per visit to
                // state 9. The state ends 1000 ms after lastTick, and mode -1 lets the next action
                // be chosen.
                if (!triggered) {
                    spawnPillarWall(timeNow, aryObj, world);
                }
                if (timeNow - lastTick >= 1000L) {
                    mode = -1;
                    setState((byte) 0, timeNow);
                }
                return;
            case 10:
                spawnAlternatingColumn(timeNow, aryObj, world);
                endAttack(timeNow);
                return;
            case 11:
                // One wall burst per 1000 ms. shotIndex 0 and 1 spawn one wall each and 2 spawns
                // two. spawnWalls bumps shotIndex and stateStart, so the attack ends after the
                // third burst, when shotIndex reaches 3.
                if (timeNow - stateStart >= 1000L) {
                    spawnWalls(timeNow, world, aryObj, shotIndex < 2 ? 1 : 2);
                    if (shotIndex >= 3) {
                        mode = -1;
                        setState((byte) 0, timeNow);
                    }
                }
                return;
            case 12:
                finishSummon(timeNow, aryObj, world);
                return;
            default:
                return;
        }
    }

    /**
     * Type 46 boss: state 8 fires three aimed bursts and state 9 a spread. State 5 slides off the
     * right edge and vanishes.
     */
    private void tickSpawnShotsAt(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterDirect(timeNow, mode);
                return;
            case 4:
                if (collidesWith(homeX, homeY, speed, timeNow, false)) {
                    if (entranceWaitOver()) {
                        setState((byte) 0, timeNow);
                        stateStart = timeNow;
                    }
                    aimed = true;
                }
                tickEntrance(timeNow);
                return;
            case 5:
                if (collidesWith(245, getY(), speed, timeNow, false)) {
                    setActive(false);
                }
                return;
            case 8:
                fireAimedBurst(timeNow, aryObj, world);
                return;
            case 9:
                fireSpread(timeNow, aryObj, world);
                return;
            default:
                return;
        }
    }

    /**
     * The angle is taken once per three-volley burst, from the attack frame's corner to the hero,
     * and held in baseAngle until the burst ends. Each time the timer ends, shotIndex counts a
     * volley and the same animation restarts without looping. After the third volley all burst
     * state is reset and the boss returns to state 0.
     */
    private void fireAimedBurst(long timeNow, Sprite[] aryObj, GameWorld world) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (shotReady) {
                if (!aimLocked) {
                    aimLocked = true;
                    // atan2Deg takes dy first, then dx.
                    baseAngle = FixedTrig.atan2Deg(world.getHero().getY() - (getY() + a.top),
                            world.getHero().getX() - (getX() + a.left));
                }
                spawnEffect(timeNow, world, getX() + a.left + (a.width >> 1), getY() + a.top + (a.height >> 1), 34, 3);
                shotReady = false;
            }
        } else {
            shotReady = true;
        }
        if (tickTimerDone(timeNow)) {
            shotIndex++;
            if (shotIndex >= 3) {
                mode = -1;
                shotIndex = 0;
                aimLocked = false;
                lastOffset = -1;
                setState((byte) 0, timeNow);
                return;
            }
            setAnimation(animIndex, false, timeNow);
        }
    }

    /**
     * One spread effect per appearance of the attack frame. The attack ends when the timer ends,
     * whatever the count.
     */
    private void fireSpread(long timeNow, Sprite[] aryObj, GameWorld world) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (shotReady) {
                spawnEffect(timeNow, world, getX() + a.left + (a.width >> 1), getY() + a.top + (a.height >> 1), 35, 1);
                shotReady = false;
            }
        } else {
            shotReady = true;
        }
        if (tickTimerDone(timeNow)) {
            mode = -1;
            shotIndex = 0;
            setState((byte) 0, timeNow);
        }
    }

    /**
     * Spawns a half-height pillar column at the attack frame's x. 142 is half of the 284-pixel
     * play height, and 178 is its midline (36 + 142). Example: a pillar frame 20 pixels high gives
     * 142 / 20 + 1 = 8 pillars at y 36, 56 and so on up to 176. The first two columns start at the
     * top, later ones at the midline.
     */
    private void spawnPillarColumn(long timeNow, Sprite[] aryObj, GameWorld world) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (!shotReady) {
                return;
            }
            int pillarHeight = anim.getHeight(17, 0);
            int top = shotIndex < 2 ? 36 : 178;
            // spawnPillars raises shotIndex only when it places every pillar. If it runs short of
            // free slots, the counter stays as it was.
            spawnPillars(timeNow, world, aryObj, getX() + a.left, top, 142 / pillarHeight + 1, pillarHeight, 4);
            shotReady = false;
        } else {
            shotReady = true;
        }
    }

    private void spawnAlternatingColumn(long timeNow, Sprite[] aryObj, GameWorld world) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (!shotReady) {
                return;
            }
            int pillarHeight = anim.getHeight(17, 0);
            // Same column, but even shotIndex values use the top half and odd ones the bottom
            // half, so successive columns alternate.
            int top = shotIndex % 2 == 0 ? 36 : 178;
            spawnPillars(timeNow, world, aryObj, getX() + a.left, top, 142 / pillarHeight + 1, pillarHeight, 4);
            shotReady = false;
        } else {
            shotReady = true;
        }
    }

    /**
     * Three full-height walls at x 240, 360 and 480, at and beyond the right edge, each with 284 /
     * height + 1 pillars. Start state 0 makes them active at once, unlike the column helpers.
     */
    private void spawnPillarWall(long timeNow, Sprite[] aryObj, GameWorld world) {
        int pillarHeight = anim.getHeight(17, 0);
        spawnPillars(timeNow, world, aryObj, 240, 36, 284 / pillarHeight + 1, pillarHeight, 0);
        spawnPillars(timeNow, world, aryObj, 360, 36, 284 / pillarHeight + 1, pillarHeight, 0);
        spawnPillars(timeNow, world, aryObj, 480, 36, 284 / pillarHeight + 1, pillarHeight, 0);
        triggered = true;
    }

    /**
     * After the summon's timer ends, sets phase 11 and the shield flag and spawns effect 30 at the
     * boss; then the normal wait begins. release with reason 0, 1, 3 or 4 clears the shield.
     */
    private void finishSummon(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (tickTimerDone(timeNow)) {
            mode = -1;
            phase = 11;
            shielded = true;
            spawnEffect(timeNow, world, getX(), getY(), 30, 4);
            setState((byte) 0, timeNow);
        }
    }

    /**
     * One effect per appearance of the attack frame, at a random point inside that frame.
     */
    private void fireScatter(long timeNow, Sprite[] aryObj, GameWorld world) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (!shotReady) {
                return;
            }
            spawnEffect(timeNow, world, getX() + a.left + FixedTrig.randomInt(0, a.width),
                    getY() + a.top + FixedTrig.randomInt(0, a.height), 32, 3);
            shotReady = false;
        } else {
            shotReady = true;
        }
    }

    /**
     * Type 43 boss. State 8 fires a centre shot and 9 a forward effect. State 10 winds up into the
     * column volley 13, followed by 14. State 11 is a contact attack that leads into the grab,
     * state 21. Dying first removes its child unit.
     */
    private void tickPulse(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterLow(timeNow, world, mode);
                return;
            case 4:
                if (collidesWith(homeX, homeY, speed, timeNow, false)) {
                    if (entranceWaitOver()) {
                        setState((byte) 0, timeNow);
                        stateStart = timeNow;
                    }
                    aimed = true;
                }
                tickEntrance(timeNow);
                return;
            case 5:
                // The child is deactivated and forgotten, so later frames of state 5 skip this.
                if (child != null) {
                    child.setActive(false);
                    child = null;
                }
                if (timeNow - lastTick > 5000L) {
                    finishDeath(timeNow);
                    return;
                }
                tickDying(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 8:
                fireCenterShot(timeNow, aryObj, world);
                endAttack(timeNow);
                return;
            case 9: {
                Frame a = getBox(timeNow, 1);
                if (a != null) {
                    if (shotReady) {
                        spawnEffect(timeNow, world, getX() + a.left, getY() + a.top, 38, 5);
                        shotReady = false;
                    }
                } else {
                    shotReady = true;
                }
                endAttack(timeNow);
                return;
            }
            case 10:
                if (tickTimerDone(timeNow)) {
                    // The column volley starts from shotIndex 0, so its three shots land on the
                    // quarter lines used by fireColumnShots.
                    shotIndex = 0;
                    setState((byte) 13, timeNow);
                }
                return;
            case 11:
                tickHitAt(timeNow, world);
                if (tickTimerDone(timeNow)) {
                    // triggered is cleared so that tickGrabHero begins by chasing the hero.
                    mode = -1;
                    triggered = false;
                    shotIndex = 0;
                    setState((byte) 21, timeNow);
                }
                return;
            case 13:
                fireColumnShots(timeNow, aryObj, world);
                if (tickTimerDone(timeNow)) {
                    setState((byte) 14, timeNow);
                }
                return;
            case 14:
                endAttack(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            case 21:
                tickGrabHero(timeNow, aryObj, world);
                return;
            default:
                return;
        }
    }

    /**
     * Grab attack. Until a kind 5 frame appears, the boss chases a point 20 pixels right of the
     * hero; once it appears, triggered stops the chase. A touching hero is recorded at
     * pointX/pointY, linked as parent and held with reason 9. The held hero is pinned to that
     * recorded spot, not to the boss, while shots spawn in a vertical ladder. When the timer ends,
     * a live hero is released.
     */
    private void tickGrabHero(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (getBox(timeNow, 5) != null) {
            triggered = true;
            if (touches(timeNow, world.getHero(), 5, 0)) {
                pointX = world.getHero().getX();
                pointY = world.getHero().getY();
                setParent(world.getHero());
                getParent().hold(timeNow, 9);
            }
        }
        if (!triggered) {
            approach(world.getHero().getX() + 20, world.getHero().getY(), speed, 40, 10, false, timeNow, true);
        }
        if (getParent() != null) {
            // A dead hero is only unlinked here, not released.
            if (getParent().side == 0 && ((Guardian) getParent()).isDead()) {
                setParent(null);
            } else {
                getParent().setX(pointX);
                getParent().setY(pointY);
            }
        }
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (shotReady) {
                // Shot y steps by the height of frame 0 of sequence 6. shotIndex 0 to 4 give
                // offsets of -2, -1, 0, +1 and +2 heights from the attack frame's centre.
                int shotHeight = anim.getHeight(6, 0);
                markX = FixedTrig.randomInt(0, 70);
                spawnEffect(timeNow, world, getX() + a.left + (a.width >> 1),
                        getY() + a.top + (a.height >> 1) + shotHeight * (-2 + shotIndex), 33, 1);
                shotReady = false;
                shotIndex++;
            }
        } else {
            shotReady = true;
        }
        if (tickTimerDone(timeNow)) {
            if (getParent() != null) {
                if (getParent().side != 0 || !((Guardian) getParent()).isDead()) {
                    getParent().release(timeNow, 9);
                }
                setParent(null);
            }
            mode = -1;
            setState((byte) 0, timeNow);
        }
    }

    /**
     * Shots come from a fixed column at x 213, with y = 36 + (shotIndex + 1) * 71. Since 71 is a
     * quarter of 284, shots 0, 1 and 2 land at y 107, 178 and 249, the three inner quarter lines.
     */
    private void fireColumnShots(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (getBox(timeNow, 1) != null) {
            if (shotReady) {
                markX = FixedTrig.randomInt(0, 70);
                spawnEffect(timeNow, world, 213, 36 + (shotIndex + 1) * 71, 33, 1);
                shotReady = false;
                shotIndex++;
            }
        } else {
            shotReady = true;
        }
    }

    /**
     * Shared ending for attack states. After the timer ends, mode -1 lets state 0 choose a fresh
     * action.
     */
    private void endAttack(long timeNow) {
        if (tickTimerDone(timeNow)) {
            mode = -1;
            setState((byte) 0, timeNow);
        }
    }

    private void fireCenterShot(long timeNow, Sprite[] aryObj, GameWorld world) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (!shotReady) {
                return;
            }
            spawnEffect(timeNow, world, getX() + a.left + (a.width >> 1), getY() + a.top + (a.height >> 1), 37, 1);
            shotReady = false;
        } else {
            shotReady = true;
        }
    }

    /**
     * Types 42 and 44. State 8 releases an effect, 9 is a straight dash, 10 and 13 are teleports,
     * and 14 is the recovery.
     */
    private void tickTwirl(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterFacing(timeNow, world, mode);
                return;
            case 4:
                if (collidesWith(homeX, homeY, speed, timeNow, false)) {
                    if (entranceWaitOver()) {
                        setState((byte) 0, timeNow);
                        stateStart = timeNow;
                    }
                    aimed = true;
                }
                tickEntrance(timeNow);
                return;
            case 5:
                if (timeNow - lastTick > 5000L) {
                    finishDeath(timeNow);
                    return;
                }
                tickDying(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 8:
                if (getBox(timeNow, 1) != null) {
                    if (shotReady) {
                        spawnEffect(timeNow, world, getX(), getY(), 31, 8);
                        shotReady = false;
                    }
                } else {
                    shotReady = true;
                }
                endAttack(timeNow);
                return;
            case 9:
                // Dash with the stored velocity. Leaving the range 0..240 across or 36..320 down
                // counts a pass in shotIndex and chooses the next action. Both tests run, so a
                // corner exit counts twice.
                setX(getX() + getVelX());
                setY(getY() + getVelY());
                if (getX() > 240 || getX() < 0) {
                    shotIndex++;
                    nextAction(timeNow);
                }
                if (getY() > 320 || getY() < 36) {
                    shotIndex++;
                    nextAction(timeNow);
                }
                if (touches(timeNow, world.getHero(), 0, 0)) {
                    world.getHero().takeHit(getDashDamage(), 5, getContactBox(timeNow, world.getHero(), 0, 0), timeNow);
                }
                return;
            case 10:
                if (tickTimerDone(timeNow)) {
                    // Reappears 30 pixels right of the hero and up to 30 pixels above, then enters
                    // state 13.
                    setX(world.getHero().getX() + 30);
                    setY(world.getHero().getY() - FixedTrig.randomInt(0, 30));
                    setState((byte) 13, timeNow);
                }
                return;
            case 13:
                if (tickTimerDone(timeNow)) {
                    // Second teleport to a random point inside the play area, x 0..240 and y
                    // 36..320. The contact test runs each frame before this.
                    setX(0 + FixedTrig.randomInt(0, 240));
                    setY(36 + FixedTrig.randomInt(0, 284));
                    setState((byte) 14, timeNow);
                }
                tickHitAt(timeNow, world);
                return;
            case 14:
                endAttack(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            default:
                return;
        }
    }

    /**
     * Contact damage through frame kind 3; the contact box is passed along so the hit effect is
     * placed there.
     */
    private void tickHitAt(long timeNow, GameWorld world) {
        if (touches(timeNow, world.getHero(), 3, 0)) {
            world.getHero().takeHit(getDamage(), 5, getContactBox(timeNow, world.getHero(), 3, 0), timeNow);
        }
    }

    /**
     * A 5000 ms cap measured from lastTick ends the burst regardless of the timer. Otherwise one
     * effect spawns at the attack frame's centre per appearance of that frame.
     */
    private void fireBurst(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (timeNow - lastTick > 5000L) {
            mode = -1;
            setState((byte) 0, timeNow);
            return;
        }
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (!shotReady) {
                return;
            }
            markX = FixedTrig.randomInt(0, 70);
            spawnEffect(timeNow, world, getX() + a.left + (a.width >> 1), getY() + a.top + (a.height >> 1), 29, 1);
            shotReady = false;
        } else {
            shotReady = true;
        }
    }

    /**
     * Type 32 boss. State 8 is melee, 9 a horizontal beam, and 10 random shots. State 11 leads
     * into the grab-and-drain sequence: 21, 22, then 23.
     */
    private void tickSeek(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterNear(timeNow, world, mode);
                return;
            case 4:
                if (collidesWith(homeX, homeY, speed, timeNow, false)) {
                    if (entranceWaitOver()) {
                        setState((byte) 0, timeNow);
                        stateStart = timeNow;
                    }
                    aimed = true;
                }
                tickEntrance(timeNow);
                return;
            case 5:
                if (timeNow - lastTick > 5000L) {
                    finishDeath(timeNow);
                    return;
                }
                tickDying(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 8:
                if (touches(timeNow, world.getHero(), 3, 0)) {
                    world.getHero().takeHit(getDamage(), 7, getContactBox(timeNow, world.getHero(), 3, 0), timeNow);
                }
                if (tickTimerDone(timeNow)) {
                    mode = -1;
                    // Finishing a melee resets hitStreak, so onBossHit's knockback limit starts
                    // over.
                    hitStreak = 0;
                    setState((byte) 0, timeNow);
                }
                return;
            case 9: {
                // Animation 3 is the wind-up. When its timer ends, animation 8 takes over, and
                // from then on every frame that shows an attack frame tests the beam.
                if (animIndex == 3) {
                    if (tickTimerDone(timeNow)) {
                        setAnimation(8, true, timeNow);
                    }
                    return;
                }
                Frame targetA = getBox(timeNow, 1);
                if (targetA != null) {
                    beamHitsHero(timeNow, world, targetA);
                    pointY = getY() + (targetA.top << 1);
                }
                endAttack(timeNow);
                return;
            }
            case 10:
                if (timeNow - lastTick > 5000L) {
                    mode = -1;
                    setState((byte) 0, timeNow);
                    return;
                }
                fireRandomShots(timeNow, aryObj, world);
                return;
            case 11:
                if (tickTimerDone(timeNow)) {
                    setState((byte) 21, timeNow);
                }
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            case 21:
                if (tickTimerDone(timeNow)) {
                    // State 21 was entered through setSeekState, which seized the hero. getHealth
                    // is a grip meter separate from hp: it is set to 50 here, and in state 22 its
                    // reaching 0 ends the hold.
                    setHealth(50);
                    setState((byte) 22, timeNow);
                }
                if (getParent() != null) {
                    if (getParent().side == 0 && ((Guardian) getParent()).isDead()) {
                        getParent().setParent(null);
                        setParent(null);
                        setState((byte) 23, timeNow);
                        return;
                    }
                    getParent().setX(getX());
                    getParent().setY(getY());
                }
                return;
            case 22:
                // Animation 10 runs first and switches to 9 after 1500 ms. If the grip meter is
                // used up before that, the hero is let go.
                if (animIndex == 10) {
                    if (timeNow - lastTick > 1500L) {
                        setAnimation(9, true, timeNow);
                    } else if (getHealth() <= 0) {
                        tickRetreatAll(timeNow);
                    }
                } else if (tickTimerDone(timeNow)) {
                    // drain the held hero
                    getParent().takeHit(getGrabDamage(), 5, null, timeNow);
                    // The boss heals by the same grab damage the hero took, capped at maxHp.
                    // Example: hp 1180 of 1200 with grab damage 30 becomes 1210 and is clamped to
                    // 1200.
                    setHp(getGrabDamage() + getHp());
                    if (getHp() >= getMaxHp()) {
                        setHp(getMaxHp());
                    }
                    tickRetreatAll(timeNow);
                }
                // A dead hero is dropped and the boss recovers through state 23.
                if (getParent() != null && getParent().side == 0 && ((Guardian) getParent()).isDead()) {
                    getParent().setParent(null);
                    setParent(null);
                    setState((byte) 23, timeNow);
                }
                return;
            case 23:
                endAttack(timeNow);
                return;
            default:
                return;
        }
    }

    /**
     * Ends a drain. A dead hero is only unlinked on this side; a live one is released with reason
     * 9 and both links are cleared. State 23 then recovers.
     */
    private void tickRetreatAll(long timeNow) {
        if (getParent() != null) {
            if (getParent().side == 0 && ((Guardian) getParent()).isDead()) {
                setParent(null);
            } else {
                getParent().release(timeNow, 9);
                getParent().setParent(null);
                setParent(null);
            }
        }
        setState((byte) 23, timeNow);
    }

    /**
     * Same one-per-attack-frame rule as fireScatter, using effect 28.
     */
    private void fireRandomShots(long timeNow, Sprite[] aryObj, GameWorld world) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (!shotReady) {
                return;
            }
            markX = FixedTrig.randomInt(0, 70);
            spawnEffect(timeNow, world, getX() + a.left + FixedTrig.randomInt(0, a.width),
                    getY() + a.top + FixedTrig.randomInt(0, a.height), 28, 1);
            shotReady = false;
        } else {
            shotReady = true;
        }
    }

    /**
     * Type 26 boss. State 8 is melee, 9 a sweeping beam, 10 an effect shot, and 11 thrown stones.
     * Unlike the other bosses, it sets aimed only while the entrance wait is still running.
     */
    private void tickBeam(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterHigh(timeNow, world, mode);
                return;
            case 4:
                if (collidesWith(homeX, homeY, speed, timeNow, false)) {
                    // Leaving state 4 here does not reset stateStart; the state 0 entry in
                    // setBeamState does.
                    if (entranceWaitOver()) {
                        setState((byte) 0, timeNow);
                    } else {
                        aimed = true;
                    }
                }
                tickEntrance(timeNow);
                return;
            case 5:
                if (timeNow - lastTick > 5000L) {
                    finishDeath(timeNow);
                    return;
                }
                tickDying(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 8:
                if (touches(timeNow, world.getHero(), 3, 0)) {
                    world.getHero().takeHit(getDamage(), 8, getContactBox(timeNow, world.getHero(), 3, 0), timeNow);
                }
                if (tickTimerDone(timeNow)) {
                    mode = -1;
                    hitStreak = 0;
                    setState((byte) 0, timeNow);
                }
                return;
            case 9: {
                // sweep the beam through the arena
                Frame a = getBox(timeNow, 1);
                if (a != null) {
                    // pointX is the beam origin's x plus 3, and pointY is tan(beamAngle) times
                    // pointX, converted from fixed point. The beam runs from the origin to (-3,
                    // pointY), beyond the left edge.
                    pointX = getX() + a.left + (a.width >> 1) + 3;
                    pointY = FixedTrig.toInt(FixedTrig.tan(beamAngle) * pointX);
                    if (beamCrosses(getX() + a.left + (a.width >> 1), getY() + a.top + (a.height >> 1), -3, pointY,
                            world.getHero(), world.getHero().getBox(timeNow, 0))) {
                        world.getHero().takeHit(getBeamDamage(), 0, null, timeNow);
                    }
                    // The angle steps down one degree per frame from 240, set on entry to state 9,
                    // and stops at 120. The add-and-modulo keeps it within 0..359. Example: 121
                    // becomes 120 and stays there for the rest of the state.
                    beamAngle--;
                    if (beamAngle <= 120) {
                        beamAngle = 120;
                    }
                    beamAngle += 360;
                    beamAngle %= 360;
                }
                endAttack(timeNow);
                return;
            }
            case 10: {
                Frame a = getBox(timeNow, 1);
                if (a != null) {
                    if (shotReady) {
                        markX = FixedTrig.randomInt(0, 70);
                        spawnEffect(timeNow, world, getX() + a.left, getY() + a.top, 27, 3);
                        shotReady = false;
                    }
                } else {
                    shotReady = true;
                }
                endAttack(timeNow);
                return;
            }
            case 11:
                if (tickTimerDone(timeNow)) {
                    mode = -1;
                    setState((byte) 0, timeNow);
                    return;
                }
                // Stones are thrown once per attack frame until the timer ends.
                throwStone(timeNow, aryObj);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            default:
                return;
        }
    }

    /**
     * Throws one stone per appearance of the attack frame. It goes into the first free slot (null
     * or inactive) of the shared unit array, created as a DragonUnit if the slot is null. The
     * stone spawns below the attack frame with speed 9 and grab damage, aimed at the hero. With no
     * free slot nothing spawns, but the shot is still counted.
     */
    private void throwStone(long timeNow, Sprite[] aryObj) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (shotReady) {
                for (int i = 0; i < aryObj.length; i++) {
                    if (aryObj[i] != null && aryObj[i].isActive()) {
                        continue;
                    }
                    if (aryObj[i] == null) {
                        aryObj[i] = new DragonUnit();
                    }
                    Enemy minion = (Enemy) aryObj[i];
                    minion.anim = Engine.getInstance().stoneSprite;
                    // The value passed matches type code 5, one of the two stone codes handled by
                    // tickStone and setStoneState.
                    minion.setLifeTicks(5);
                    minion.spawn(timeNow, 1);
                    minion.setState((byte) 2, timeNow);
                    minion.setAnimation(0, true, timeNow);
                    minion.setX(getX() + a.left + (a.width >> 2));
                    minion.setY(getY() + a.top + a.height + (minion.anim.getHeight(0, 0) >> 1));
                    minion.speed = 9;
                    minion.setDamage(getGrabDamage());
                    aimAtHero(minion);
                    break;
                }
                shotReady = false;
                shotIndex++;
            }
        } else {
            shotReady = true;
        }
    }

    /**
     * Sets a velocity toward the hero from this unit's position, not from the stone's spawn point.
     * The longer axis gets full speed and the shorter one a proportional integer share. Example:
     * dx -60, dy 20 and speed 9 give velX 9 and velY 9 * 20 / 60 = 3, and the signs give (-9, 3).
     * Equal axes get full speed on both, and a zero offset sends it right.
     */
    private void aimAtHero(Enemy minion) {
        int dx = Engine.getInstance().getHero().getX() - getX();
        int dy = Engine.getInstance().getHero().getY() - getY();
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int velX;
        int velY;
        if (absY == 0 && absX == 0) {
            velX = minion.speed;
            velY = 0;
        } else if (absY > absX) {
            velX = minion.speed * absX / absY;
            velY = minion.speed;
        } else if (absY < absX) {
            velX = minion.speed;
            velY = minion.speed * absY / absX;
        } else {
            velX = minion.speed;
            velY = minion.speed;
        }
        minion.setVelX(dx > 0 ? velX : -velX);
        minion.setVelY(dy > 0 ? velY : -velY);
    }

    /**
     * Type 3 boss. State 0 waits, then chases; 1 trails toward the hero; 4 is the entrance with
     * pulsing markers; 8 is an effect attack; 9 is melee; 10 charges along the hero's height; 13
     * is a reaching grab; 5 and 18 are dying. States that break out of the switch (8, 9 and 14)
     * end in resumeCruise.
     */
    private void tickSteer(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenChase(timeNow);
                return;
            case 1:
                enterTrailing(timeNow, world, mode);
                return;
            case 4:
                // The entrance has two steps: animation 0 until its timer ends, then animation 1
                // with markers. stateStart is held at the current time until aimed is set, so both
                // the wait and the marker pulse begin with animation 1.
                if (animIndex == 0 && tickTimerDone(timeNow)) {
                    setAnimation(1, true, timeNow);
                    aimed = true;
                    stateStart = timeNow;
                } else if (animIndex == 1) {
                    if (entranceWaitOver()) {
                        mode = -1;
                        resumeCruise(timeNow);
                    }
                    // pulse the target markers
                    int offset = FixedTrig.toInt(FixedTrig.sin((int) (timeNow - stateStart) / markerPeriod) << markerShift);
                    // The marker offset follows sin(elapsed / markerPeriod) shifted left by
                    // markerShift, which the state 4 entry sets to 7 and 10. Once the sine is no
                    // longer positive, the pulse switches to shift 2, period 1 and zero offset.
                    if (offset > 0) {
                        markerOffset = offset;
                    } else {
                        markerShift = 2;
                        markerOffset = 0;
                        markerPeriod = 1;
                    }
                }
                if (!aimed) {
                    stateStart = timeNow;
                }
                return;
            case 5:
                // Dying passes to state 18 after 5000 ms instead of finishing directly. State 18
                // finishes when its own timer ends.
                if (timeNow - lastTick > 5000L) {
                    setState((byte) 18, timeNow);
                    return;
                }
                tickDying(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 8:
                if (animIndex == 7) {
                    Frame a = getBox(timeNow, 1);
                    if (a != null) {
                        if (shotReady) {
                            spawnEffect(timeNow, world, getX() + a.left, getY() + a.top, 24, 5);
                            shotReady = false;
                        }
                    } else {
                        shotReady = true;
                    }
                    if (tickTimerDone(timeNow)) {
                        setAnimation(1, true, timeNow);
                        stateStart = timeNow;
                    }
                    return;
                }
                // After the attack animation returns to 1, the boss waits 2000 ms from the reset
                // stateStart before cruising again.
                if (timeNow - stateStart >= 2000L) {
                    mode = -1;
                    break;
                }
                return;
            case 9:
                if (touches(timeNow, world.getHero(), 3, 0)) {
                    world.getHero().takeHit(getDamage(), 8, getContactBox(timeNow, world.getHero(), 3, 0), timeNow);
                }
                if (tickTimerDone(timeNow)) {
                    mode = -1;
                    hitStreak = 0;
                    break;
                }
                return;
            case 10: {
                // Charge: the unit travels toward destX at the hero's height, using animation 2 or
                // 3 according to its position against destY. immune marks arrival here. 2000 ms
                // after stateStart, which the state 10 entry sets, animation 8 starts; its attack
                // frame launches the reach in state 13 from the frame's corner toward x 12.
                if (animIndex == 8) {
                    Frame a = getBox(timeNow, 1);
                    if (a != null) {
                        if (!shotReady) {
                            return;
                        }
                        anchorX = getX() + a.left;
                        anchorY = getY() + a.top;
                        pointX = 12;
                        pointY = anchorY;
                        markX = anchorX;
                        markY = anchorY;
                        immune = false;
                        lockedOn = false;
                        setState((byte) 13, timeNow);
                        shotReady = false;
                    } else {
                        shotReady = true;
                    }
                    return;
                }
                if (getY() < getGoalY() && animIndex != 2) {
                    setAnimation(2, true, timeNow);
                } else if (getY() > getGoalY() && animIndex != 3) {
                    setAnimation(3, true, timeNow);
                }
                if (immune) {
                    if (timeNow - stateStart >= 2000L) {
                        setAnimation(8, false, timeNow);
                        return;
                    }
                    setAnimation(1, true, timeNow);
                    return;
                }
                if (approach(destX, world.getHero().getY(), speed, 0, 60, true, timeNow, true)) {
                    immune = true;
                }
                return;
            }
            case 13:
                // The reach goes out to (pointX, pointY) first. Arriving sets immune, and the
                // reach then returns to (markX, markY), where state 14 ends the attack.
                // Throughout, the anchor test hits the hero with grab damage.
                if (immune) {
                    if (stepToward(markX, markY, speed, 0, 0)) {
                        setState((byte) 14, timeNow);
                    }
                } else if (stepToward(pointX, pointY, speed, 0, 0)) {
                    immune = true;
                }
                if (anchorTouches(timeNow, world.getHero(), 0, 0, 11)) {
                    world.getHero().takeHit(getGrabDamage(), 7, getContactBox(timeNow, world.getHero(), 3, 0), timeNow);
                }
                return;
            case 14:
                if (tickTimerDone(timeNow)) {
                    mode = -1;
                    break;
                }
                return;
            case 15:
                clampPath(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            case 18:
                if (tickTimerDone(timeNow)) {
                    finishDeath(timeNow);
                }
                return;
            default:
                return;
        }
        resumeCruise(timeNow);
    }

    // position of one of three lanes along a screen edge
    private static int laneOffset(int lane, boolean vertical, int span) {
        // Lane 2 is the centre. Lane 1, and any other lane, sits a quarter of the free space in
        // from its end, where free space is the span minus the stone's size along that edge.
        // Example: span 240 and a 40-pixel stone give a margin of 100, so lane 1 is at 50, lane 2
        // at 120 and lane 3 at 190.
        Animation stone = Engine.getInstance().stoneSprite;
        if (lane == 2) {
            return span >> 1;
        }
        int size;
        if (vertical) {
            size = stone.getWidth(0, 0);
        } else {
            size = stone.getHeight(0, 0);
        }
        // Subtraction binds tighter than the shift, so this is (span - size) / 2.
        int margin = span - size >> 1;
        if (lane == 1) {
            return margin >> 1;
        }
        return span - (margin >> 1);
    }

    /**
     * Type 31 lies still and scrolls with the world. Touching the hero deals damage with hit kind
     * 0 and removes it, and takeHit removes it on hit kinds 1 to 4.
     */
    private void tickMine(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        scrollAndCull(timeNow, world);
        switch (getState()) {
            case 0:
                if (touches(timeNow, world.getHero(), 0, 0)) {
                    world.getHero().takeHit(getDamage(), 0, getContactBox(timeNow, world.getHero(), 0, 0), timeNow);
                    setActive(false);
                }
                break;
            case 4:
                setState((byte) 0, timeNow);
                break;
            default:
                break;
        }
        Frame a = getBox(timeNow, 0);
        // This second cull includes the frame's left offset, unlike the test in scrollAndCull.
        if (a != null ? getX() + a.left + a.width < 0 : getX() < 0) {
            setActive(false);
        }
    }

    /**
     * Type 47 pillar. Touching the hero damages it and starts the break state 5, which removes the
     * pillar when its timer ends. State 4 waits for its timer before the pillar becomes active.
     */
    private void tickPillar(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        scrollAndCull(timeNow, world);
        switch (getState()) {
            case 0:
                if (touches(timeNow, world.getHero(), 0, 0)) {
                    world.getHero().takeHit(getDamage(), 0, getContactBox(timeNow, world.getHero(), 0, 0), timeNow);
                    setState((byte) 5, timeNow);
                }
                break;
            case 4:
                if (tickTimerDone(timeNow)) {
                    setState((byte) 0, timeNow);
                }
                break;
            case 5:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                break;
            default:
                break;
        }
        Frame a = getBox(timeNow, 0);
        if (a != null ? getX() + a.left + a.width < 0 : getX() < 0) {
            setActive(false);
        }
    }

    /**
     * Types 5 and 6 are stones that fly in from an edge. State 4 chooses the entry point, and 0
     * waits 500 ms, then sets the stone moving. State 2 flies and hits, and 7 plays the impact,
     * then vanishes. In states 2 and 7 the stone also moves by its velocity after the switch.
     */
    private void tickStone(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                if (timeNow - lastTick > 500L) {
                    // A stone whose y equals the top entry height (36 plus half its frame height)
                    // came from the top, and falls with velocity (0, speed). Otherwise it came
                    // from the right: it is placed just beyond x 240 and moves left at speed.
                    if (getY() == 36 + (anim.getHeight(animIndex, 0) >> 1)) {
                        anim = Engine.getInstance().stoneSprite;
                        setAnimation(0, true, timeNow);
                        setY(anim.getHeight(0, 0) >> 1);
                        setVelX(0);
                        setVelY(speed);
                    } else {
                        anim = Engine.getInstance().stoneSprite;
                        setAnimation(0, true, timeNow);
                        setX(240 + (anim.getWidth(0, 0) >> 1));
                        setVelX(-speed);
                        setVelY(0);
                    }
                    setState((byte) 2, timeNow);
                }
                return;
            case 2:
                if (getX() >= 0 && getY() <= 320) {
                    if (touches(timeNow, world.getHero(), 0, 0)) {
                        // Falling stones hit with kind 8, horizontal ones with kind 7.
                        int hitKind = getVelY() > 0 ? 8 : 7;
                        world.getHero().takeHit(getDamage(), hitKind, getContactBox(timeNow, world.getHero(), 0, 0), timeNow);
                        setState((byte) 7, timeNow);
                        return;
                    }
                    break;
                }
                // Passing the left edge or dropping below y 320 removes the stone.
                setActive(false);
                return;
            case 4:
                // pick an entry lane, avoiding the previous spawn's lane
                if (getType() == 6 && ScriptRunner.chainedSpawn != null && ScriptRunner.chainedSpawn != this) {
                    // A type 6 stone reads ScriptRunner.chainedSpawn, the previous stone, and
                    // takes the same edge; fromTop is true when that stone's y equals half of this
                    // animation's height. The lane is redrawn until its coordinate differs from
                    // the previous stone's x (top entry) or y (side entry). The reference is then
                    // cleared, so only one stone follows it.
                    boolean fromTop = ScriptRunner.chainedSpawn.getY() == anim.getHeight(animIndex, 0) >> 1;
                    int lane = FixedTrig.randomInt(1, 3);
                    if (fromTop) {
                        while (laneOffset(lane, fromTop, 240) == ScriptRunner.chainedSpawn.getX()) {
                            lane = FixedTrig.randomInt(1, 3);
                        }
                        setX(0 + laneOffset(lane, fromTop, 240));
                        setY(36 + (anim.getHeight(animIndex, 0) >> 1));
                    } else {
                        while (laneOffset(lane, fromTop, 284) == ScriptRunner.chainedSpawn.getY()) {
                            lane = FixedTrig.randomInt(1, 3);
                        }
                        setX(240 - (anim.getWidth(animIndex, 0) >> 1));
                        setY(36 + laneOffset(lane, fromTop, 284));
                    }
                    ScriptRunner.chainedSpawn = null;
                } else {
                    // The edge is weighted by length: the top is 240 pixels and the right side
                    // 284, so about 240 picks in 524 come from the top.
                    boolean fromTop = FixedTrig.randomInt(0, 524) < 240;
                    int lane = FixedTrig.randomInt(1, 3);
                    if (fromTop) {
                        setX(0 + laneOffset(lane, fromTop, 240));
                        setY(36 + (anim.getHeight(animIndex, 0) >> 1));
                    } else {
                        setX(240 - (anim.getWidth(animIndex, 0) >> 1));
                        setY(36 + laneOffset(lane, fromTop, 284));
                    }
                }
                setState((byte) 0, timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                    return;
                }
                break;
            default:
                return;
        }
        setX(getX() + getVelX());
        setY(getY() + getVelY());
    }

    /**
     * Type 8 drifts in state 0 and fires pooled shots in state 3. A set recall flag sends it to 15
     * from the idle state, and its path walk ends in state 3.
     */
    private void tickSeekMode(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                if (!engaged && recalled) {
                    setState((byte) 15, timeNow);
                }
                tickStep(timeNow);
                return;
            case 3:
                tickStep(timeNow);
                fireShot(timeNow, world);
                if (tickTimerDone(timeNow)) {
                    setState((byte) 0, timeNow);
                }
                return;
            case 4:
                walkPath(timeNow);
                return;
            case 5:
                tickExplode(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 15:
                clampPath(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            default:
                return;
        }
    }

    /**
     * Death debris depends on the killing hit. Kind 0 spawns one orb and plays death animation 12;
     * any other kind spawns four orbs and plays animation 2. Both then wait in state 7 and drop
     * items.
     */
    private void spawnDebris(long timeNow, Frame box) {
        if (lastHitType == 0) {
            spawnOrb(timeNow, box, 2);
            setState((byte) 7, timeNow);
            setAnimation(12, false, timeNow);
        } else {
            spawnOrb(timeNow, box, 2);
            spawnOrb(timeNow, box, 2);
            spawnOrb(timeNow, box, 1);
            spawnOrb(timeNow, box, 0);
            setState((byte) 7, timeNow);
            setAnimation(2, false, timeNow);
        }
        spawnDrops(timeNow, box);
    }

    /**
     * Type 14 enters, walks its path (state 4), then aims and shoots (state 3) before resting. See
     * walkPath for how the end of the path is handled.
     */
    private void tickEscort(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterDefault(timeNow, world, mode);
                return;
            case 3:
                tickAimAndShoot(timeNow, world);
                return;
            case 4:
                walkPath(timeNow);
                return;
            case 5:
                tickExplode(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 15:
                clampPath(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            default:
                return;
        }
    }

    /**
     * Type 15 walks its path, then enters state 19, which fires pooled bombs until the timer ends
     * and rests for restDelay before the next action. triggered marks the rest phase.
     */
    private void tickPatrol(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterDefault(timeNow, world, mode);
                return;
            case 4:
                walkPath(timeNow);
                return;
            case 5:
                tickExplode(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 15:
                clampPath(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            case 19:
                // Rest phase: the unit drifts until restDelay has passed since stateStart, then
                // clears triggered and chooses again.
                if (triggered) {
                    if (timeNow - stateStart >= restDelay) {
                        triggered = false;
                        nextAction(timeNow);
                        return;
                    }
                    tickStep(timeNow);
                    return;
                }
                tickStep(timeNow);
                fireShot(timeNow, world);
                if (tickTimerDone(timeNow)) {
                    attackCount++;
                    triggered = true;
                    stateStart = timeNow;
                    setAnimation(0, true, timeNow);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Type 17 adds contact (state 2) and aim-and-shoot (state 3) to the patrol states, and spits
     * effects at its path's fire points.
     */
    private void tickRing(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterDefault(timeNow, world, mode);
                return;
            case 2:
                tickContact(timeNow, world);
                return;
            case 3:
                tickAimAndShoot(timeNow, world);
                return;
            case 4:
                walkPathSpitting(timeNow, world, aryObj);
                return;
            case 5:
                tickExplode(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 15:
                clampPath(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            case 19:
                if (triggered) {
                    if (timeNow - stateStart >= restDelay) {
                        triggered = false;
                        nextAction(timeNow);
                        return;
                    }
                    tickStep(timeNow);
                    return;
                }
                tickStep(timeNow);
                fireShot(timeNow, world);
                if (tickTimerDone(timeNow)) {
                    attackCount++;
                    triggered = true;
                    stateStart = timeNow;
                    setAnimation(0, true, timeNow);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Type 16, also the fallback for types 24, 25, 28, 29 and 30. Fire points on its path start
     * the flame animation.
     */
    private void tickChase(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterDefault(timeNow, world, mode);
                return;
            case 2:
                tickContact(timeNow, world);
                return;
            case 3:
                tickAimAndShoot(timeNow, world);
                return;
            case 4:
                walkPathFlaming(timeNow, world, aryObj);
                return;
            case 5:
                tickExplode(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 15:
                clampPath(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            case 19:
                if (triggered) {
                    if (timeNow - stateStart >= restDelay) {
                        triggered = false;
                        nextAction(timeNow);
                        return;
                    }
                    tickStep(timeNow);
                    return;
                }
                tickStep(timeNow);
                fireShot(timeNow, world);
                if (tickTimerDone(timeNow)) {
                    attackCount++;
                    triggered = true;
                    stateStart = timeNow;
                    setAnimation(0, true, timeNow);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Types 20 and 21, and the fallback for 23, 35, 27, 38, 40 and 41. Fire points on the path
     * start a volley of pooled shots.
     */
    private void tickCombo(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterDefault(timeNow, world, mode);
                return;
            case 2:
                tickContact(timeNow, world);
                return;
            case 3:
                tickAimAndShoot(timeNow, world);
                return;
            case 4:
                walkPathShooting(timeNow, world);
                return;
            case 5:
                tickExplode(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 15:
                clampPath(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            case 19:
                if (triggered) {
                    if (timeNow - stateStart >= restDelay) {
                        triggered = false;
                        nextAction(timeNow);
                        return;
                    }
                    tickStep(timeNow);
                    return;
                }
                tickStep(timeNow);
                fireShot(timeNow, world);
                if (tickTimerDone(timeNow)) {
                    attackCount++;
                    triggered = true;
                    stateStart = timeNow;
                    setAnimation(0, true, timeNow);
                }
                return;
            default:
                return;
        }
    }

    /**
     * In state 2, type 27 is a thrown object moving by its velocity. It vanishes when x drops
     * below 0 or y leaves 36..320. triggered, cleared on entry to state 2, limits it to one hit
     * per flight.
     */
    private void tickStomp(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 2:
                setX(getX() + getVelX());
                setY(getY() + getVelY());
                if (getX() < 0) {
                    setActive(false);
                }
                if (getY() > 320 || getY() < 36) {
                    setActive(false);
                }
                if (!triggered && touches(timeNow, world.getHero(), 3, 0)) {
                    world.getHero().takeHit(getDamage(), 5, getContactBox(timeNow, world.getHero(), 3, 0), timeNow);
                    triggered = true;
                }
                break;
            default:
                tickCombo(timeNow, aryObj, world);
                break;
        }
    }

    /**
     * Types 38 and 40. State 3 lines up with the hero's height, then animation 4 fires a
     * horizontal beam on each frame that shows an attack frame. When the timer ends, attackCount
     * rises and the rest starts.
     */
    private void tickCounter(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 3: {
                if (triggered) {
                    if (timeNow - stateStart >= restDelay) {
                        triggered = false;
                        nextAction(timeNow);
                        return;
                    }
                    tickStep(timeNow);
                    return;
                }
                if (animIndex == 0) {
                    if (approach(getX(), world.getHero().getY(), speed, 0, 60, true, timeNow, true)) {
                        setAnimation(4, false, timeNow);
                    }
                    break;
                }
                if (tickTimerDone(timeNow)) {
                    attackCount++;
                    triggered = true;
                    stateStart = timeNow;
                    setAnimation(0, true, timeNow);
                    attackCount++;
                    return;
                }
                Frame a = getBox(timeNow, 1);
                if (a != null) {
                    pointY = getY() + a.top + (a.height >> 1);
                    beamHitsHero(timeNow, world, a);
                }
                return;
            }
            case 4:
                walkPathBeam(timeNow, world);
                return;
            default:
                tickCombo(timeNow, aryObj, world);
                break;
        }
    }

    /**
     * Type 41 works like tickCounter, but it keeps following the hero's height while firing. It
     * reaches this method only when not engaged, which update checks.
     */
    private void tickSnipe(long timeNow, Sprite[] aryObj, GameWorld world) {
        switch (getState()) {
            case 3: {
                if (triggered) {
                    if (timeNow - stateStart >= restDelay) {
                        triggered = false;
                        nextAction(timeNow);
                        return;
                    }
                    tickStep(timeNow);
                    return;
                }
                if (animIndex == 0) {
                    if (approach(getX(), world.getHero().getY(), speed, 0, 60, true, timeNow, true)) {
                        setAnimation(4, false, timeNow);
                    }
                    break;
                }
                if (tickTimerDone(timeNow)) {
                    attackCount++;
                    triggered = true;
                    stateStart = timeNow;
                    setAnimation(0, true, timeNow);
                    attackCount++;
                    return;
                }
                approach(getX(), world.getHero().getY(), speed, 0, 60, true, timeNow, true);
                Frame a = getBox(timeNow, 1);
                if (a != null) {
                    pointY = getY() + a.top + (a.height >> 1);
                    beamHitsHero(timeNow, world, a);
                }
                return;
            }
            case 4:
                walkPathBeam(timeNow, world);
                return;
            default:
                tickCombo(timeNow, aryObj, world);
                break;
        }
    }

    /**
     * Type 29: state 2 only drifts, state 4 drops mines at fire points, and other states behave as
     * type 16.
     */
    private void tickDance(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 2:
                tickStep(timeNow);
                return;
            case 4:
                walkPathDropping(timeNow, world, aryObj);
                return;
            default:
                tickChase(timeNow, aryObj, world);
                return;
        }
    }

    /**
     * Type 30 uses one flame routine for both states 3 and 19: effect 26 per attack frame,
     * followed by the usual rest.
     */
    private void tickFlamer(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 3:
            case 19: {
                if (triggered) {
                    if (timeNow - stateStart >= restDelay) {
                        triggered = false;
                        nextAction(timeNow);
                        return;
                    }
                    tickStep(timeNow);
                    return;
                }
                Frame a = getBox(timeNow, 1);
                if (a != null) {
                    if (shotReady) {
                        spawnEffect(timeNow, world, getX() + a.left, getY() + a.top, 26, 12);
                        shotReady = false;
                    }
                } else {
                    shotReady = true;
                }
                if (tickTimerDone(timeNow)) {
                    attackCount++;
                    triggered = true;
                    stateStart = timeNow;
                    setAnimation(0, true, timeNow);
                }
                return;
            }
            case 4:
                walkPathDropping(timeNow, world, aryObj);
                return;
            default:
                tickChase(timeNow, aryObj, world);
                return;
        }
    }

    /**
     * Type 28 chases the hero in state 2 and explodes after staying near it. The countdown starts
     * at the first touch of frame kind 4 and keeps running even if contact is lost, because
     * stateStart is refreshed only while untriggered. After 3000 ms it damages a hero that is
     * still touching and self-destructs.
     */
    private void tickBlink(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 2: {
                Frame reach = getBox(timeNow, 4);
                if (reach != null) {
                    Frame heroBox = world.getHero().getBox(timeNow, 0);
                    int targetX;
                    int targetY;
                    if (heroBox != null) {
                        targetX = world.getHero().getX() + heroBox.left + heroBox.width;
                        targetY = world.getHero().getY() + heroBox.top + (heroBox.height >> 1);
                    } else {
                        targetX = world.getHero().getX() + 30;
                        targetY = world.getHero().getY();
                    }
                    // Aims at the hero's right side, passing three quarters of the reach frame's
                    // width and its height as the approach's extra arguments. Without a reach
                    // frame, a point 30 pixels right of the hero is used.
                    approach(targetX, targetY, speed, 3 * (reach.width >> 2), reach.height, false, timeNow, false);
                } else {
                    approach(world.getHero().getX() + 30, world.getHero().getY(), speed, 10, 30, false, timeNow, false);
                }
                if (touches(timeNow, world.getHero(), 4, 0)) {
                    if (!triggered) {
                        triggered = true;
                        stateStart = timeNow;
                    }
                } else if (!triggered) {
                    stateStart = timeNow;
                }
                // explode after staying close long enough
                if (timeNow - stateStart >= 3000L) {
                    if (touches(timeNow, world.getHero(), 4, 0)) {
                        world.getHero().takeHit(getDamage(), 7, getContactBox(timeNow, world.getHero(), 0, 0), timeNow);
                    }
                    setState((byte) 5, timeNow);
                    selfDestruct = true;
                    return;
                }
                break;
            }
            case 4:
                walkPathDropping(timeNow, world, aryObj);
                return;
            default:
                tickChase(timeNow, aryObj, world);
                break;
        }
    }

    /**
     * In state 2, type 25 flies by its velocity and vanishes outside x 0..240 or y 36..320. On
     * touching the hero it deals kind 7 damage and self-destructs, so no debris or reward follows.
     */
    private void tickSpread(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 2:
                setX(getX() + getVelX());
                setY(getY() + getVelY());
                if (getX() > 240 || getX() < 0) {
                    setActive(false);
                }
                if (getY() > 320 || getY() < 36) {
                    setActive(false);
                }
                if (touches(timeNow, world.getHero(), 0, 0)) {
                    world.getHero().takeHit(getDamage(), 7, getContactBox(timeNow, world.getHero(), 0, 0), timeNow);
                    setState((byte) 5, timeNow);
                    selfDestruct = true;
                    return;
                }
                break;
            case 4:
                walkPathDropping(timeNow, world, aryObj);
                return;
            default:
                tickChase(timeNow, aryObj, world);
                break;
        }
    }

    /**
     * Type 24 behaves like type 25 in state 2, but has no mine-dropping path state.
     */
    private void tickBurst(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 2:
                setX(getX() + getVelX());
                setY(getY() + getVelY());
                if (getX() > 240 || getX() < 0) {
                    setActive(false);
                }
                if (getY() > 320 || getY() < 36) {
                    setActive(false);
                }
                if (touches(timeNow, world.getHero(), 0, 0)) {
                    world.getHero().takeHit(getDamage(), 7, getContactBox(timeNow, world.getHero(), 0, 0), timeNow);
                    setState((byte) 5, timeNow);
                    selfDestruct = true;
                    return;
                }
                break;
            default:
                tickChase(timeNow, aryObj, world);
                break;
        }
    }

    /**
     * Types 23 and 35 run the combo states.
     */
    private void tickFrame(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        tickCombo(timeNow, aryObj, world);
    }

    /**
     * Type 2 adds state 20, which summons hatchlings through tickSummon.
     */
    private void tickGroundUnit(long timeNow, Sprite[] aryObj, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterDefault(timeNow, world, mode);
                return;
            case 2:
                tickContact(timeNow, world);
                return;
            case 3:
                tickAimAndShoot(timeNow, world);
                return;
            case 4:
                walkPath(timeNow);
                return;
            case 5:
                tickExplode(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 15:
                clampPath(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            case 19:
                if (triggered) {
                    if (timeNow - stateStart >= restDelay) {
                        triggered = false;
                        nextAction(timeNow);
                        return;
                    }
                    tickStep(timeNow);
                    return;
                }
                tickStep(timeNow);
                fireShot(timeNow, world);
                if (tickTimerDone(timeNow)) {
                    attackCount++;
                    triggered = true;
                    stateStart = timeNow;
                    setAnimation(0, true, timeNow);
                }
                return;
            case 20:
                tickSummon(timeNow, world, aryObj);
                return;
            default:
                return;
        }
    }

    /**
     * Fallback for all unlisted types: the full small-unit cycle of wait, enter, contact,
     * aim-and-shoot, path, death, recall, knockback and bombing.
     */
    private void tickDefault(long timeNow, GameWorld world) {
        if (engaged) {
            return;
        }
        switch (getState()) {
            case 0:
                waitThenAct(timeNow);
                return;
            case 1:
                enterDefault(timeNow, world, mode);
                return;
            case 2:
                tickContact(timeNow, world);
                return;
            case 3:
                tickAimAndShoot(timeNow, world);
                return;
            case 4:
                walkPath(timeNow);
                return;
            case 5:
                tickExplode(timeNow);
                return;
            case 7:
                if (tickTimerDone(timeNow)) {
                    setActive(false);
                }
                return;
            case 15:
                clampPath(timeNow);
                return;
            case 16:
                tickKnockback(timeNow);
                return;
            case 19:
                if (triggered) {
                    if (timeNow - stateStart >= restDelay) {
                        triggered = false;
                        nextAction(timeNow);
                        return;
                    }
                    tickStep(timeNow);
                    return;
                }
                tickStep(timeNow);
                fireShot(timeNow, world);
                if (tickTimerDone(timeNow)) {
                    attackCount++;
                    triggered = true;
                    stateStart = timeNow;
                    setAnimation(0, true, timeNow);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Death completes when both the state timer and the explosion animation, started at deathTime,
     * are done. A self-destruct simply vanishes. Any other death leaves debris through
     * spawnDebris, which moves to state 7, and pays the hero getReward.
     */
    private void tickExplode(long timeNow) {
        if (tickTimerDone(timeNow) && isExplosionDone(timeNow)) {
            Frame a = getBox(timeNow, 0);
            if (selfDestruct) {
                setActive(false);
            } else {
                spawnDebris(timeNow, a);
            }
            if (!selfDestruct) {
                Engine.getInstance().getHero().rewardKill(getReward());
            }
        }
    }

    /**
     * Knockback lasts while the sine of (elapsed / 2) is non-negative, scaled by 2 to the power
     * knockShift. Each frame the unit is pushed right by that amount, clamped so its centre stays
     * within x 240, and stepped toward fallY. Example: knockShift 4 makes the push 16 times the
     * sine value, against 2 times for knockShift 1. Once the sine turns negative, the unit waits
     * for its timer and returns to state 0.
     */
    private void tickKnockback(long timeNow) {
        int push = FixedTrig.sin((int) ((timeNow - stateStart) / 2L)) << knockShift;
        if (push >= 0 && !engaged) {
            posX += push;
            Frame a = getBox(timeNow, 0);
            // Precondition: the current animation frame has a body frame here.
            if (getX() + (a.width >> 1) >= 240) {
                setX(240 - (a.width >> 1));
            }
            collidesWith(getX(), fallY, speed, timeNow, true);
            return;
        }
        if (tickTimerDone(timeNow)) {
            stateStart = timeNow;
            setState((byte) 0, timeNow);
        }
    }

    /**
     * Called when something seizes this unit; dying units (states 5 and 7) ignore it. Otherwise
     * engaged is set, which the tick methods check first so the unit stands still. Reason 6 from a
     * Guardian parent makes type 7 drop lockedOn, and makes type 12 let go and return through
     * state 18. Reasons 5 and 6, and the stone types 5 and 6, keep the current state; any other
     * reason resets it to 0.
     */
    public final void hold(long timeNow, int reason) {
        if (getState() != 5 && getState() != 7) {
            engaged = true;
            switch (getType()) {
                case 7:
                    if (reason == 6 && getParent() != null && getParent().side == 0) {
                        lockedOn = false;
                    }
                    break;
                case 12:
                    if (reason == 6 && getParent() != null && getParent().side == 0) {
                        getParent().setParent(null);
                        setParent(null);
                        lockedOn = false;
                        setState((byte) 18, timeNow);
                    }
                    break;
                default:
                    break;
            }
            if (reason != 5 && reason != 6 && getType() != 5 && getType() != 6) {
                setState((byte) 0, timeNow);
            }
        }
    }

    /**
     * Reasons 0, 1, 3 and 4 drop the shield and apply the hero's skill damage as hit kind 9. Every
     * reason clears engaged and sets interrupted, which the leave and knockback paths read.
     */
    public final void release(long timeNow, int reason) {
        switch (reason) {
            case 0:
            case 1:
            case 3:
            case 4:
                shielded = false;
                takeHit(Engine.getInstance().getHero().getSkillDamage(), 9, null, timeNow);
                break;
            default:
                break;
        }
        engaged = false;
        interrupted = true;
    }

    /**
     * Fires one pooled projectile per appearance of the attack frame, from
     * GameWorld.getProjectiles. The first null or inactive slot is used, a GuardianUnit is created
     * for a null slot, and the type decides what it becomes. Whatever the branch, that slot is
     * then placed at the attack frame's centre. shotReady and shotIndex update even when no slot
     * is free.
     */
    private void fireShot(long timeNow, GameWorld world) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (shotReady) {
                Sprite[] shots = GameWorld.getProjectiles();
                for (int i = 0; i < shots.length; i++) {
                    if (shots[i] != null && shots[i].isActive()) {
                        continue;
                    }
                    if (shots[i] == null) {
                        shots[i] = new GuardianUnit();
                    }
                    switch (getType()) {
                        case 0:
                        case 13:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 27:
                            // These types fire the fire01 projectile with beam damage when altShot
                            // is set (see pickAttack). Otherwise they spawn effect 20 and leave
                            // the slot unspawned.
                            if (altShot) {
                                shots[i].anim = world.fire01Sprite;
                                shots[i].spawn(timeNow, 1);
                                ((GuardianUnit) shots[i]).power = getBeamDamage();
                                break;
                            }
                            spawnEffect(timeNow, world, getX() + a.left, getY() + a.top, 20, 4);
                            break;
                        case 1:
                        case 2:
                        case 16:
                        case 17:
                        case 24:
                            // Types 1, 2, 16, 17 and 24 fire in state 3 and drop bombs in state
                            // 19; in any other state nothing is spawned.
                            if (getState() == 3) {
                                launchShot(world.fire02Sprite, timeNow, world, shots[i], 5, 14);
                                break;
                            }
                            if (getState() == 19) {
                                launchBomb(world.dandanSprite, timeNow, shots[i]);
                            }
                            break;
                        case 8:
                            launchShot(world.fire02Sprite, timeNow, world, shots[i], 5, 14);
                            break;
                        case 11:
                            shots[i].anim = world.enemy05FireSprite;
                            shots[i].spawn(timeNow, 7);
                            shots[i].setLifeTicks(22);
                            ((GuardianUnit) shots[i]).power = getShotDamage();
                            break;
                        case 14:
                            launchShot(world.fire02Sprite, timeNow, world, shots[i], 5, 14);
                            break;
                        case 15:
                            launchBomb(world.dandanSprite, timeNow, shots[i]);
                            break;
                        case 23:
                        case 33:
                        case 34:
                            launchShot(world.enemySprite12, timeNow, world, shots[i], 5, 14);
                            shots[i].setAnimation(8, true, timeNow);
                            break;
                        case 35:
                        case 36:
                        case 37:
                            shots[i].anim = world.enemySprite09;
                            shots[i].spawn(timeNow, 1);
                            ((GuardianUnit) shots[i]).power = getBeamDamage();
                            shots[i].setAnimation(8, true, timeNow);
                            break;
                        default:
                            break;
                    }
                    shots[i].setX(getX() + a.left + (a.width >> 1));
                    shots[i].setY(getY() + a.top + (a.height >> 1));
                    break;
                }
                shotReady = false;
                shotIndex++;
            }
        } else {
            shotReady = true;
        }
    }

    /**
     * Walks the waypoint list Paths.getAll()[homeX]. Waypoints are percentages converted to
     * pixels: (50, 25) gives x 120 and y 36 + 71 = 107. Reaching a waypoint advances pathStep.
     * After the last one, exitMode 0 is set; types 14, 8, 18 and 19 go to aim-and-shoot (state 3),
     * type 15 to bombing (state 19), and others to nextAction.
     */
    private void walkPath(long timeNow) {
        updateFacing(timeNow);
        int path = homeX;
        if (collidesWith(Paths.getAll()[path][pathStep][0] * 240 / 100, 36 + Paths.getAll()[path][pathStep][1] * 284 / 100,
                speed, timeNow, false)) {
            pathStep++;
            if (pathStep >= Paths.getAll()[path].length) {
                setExitMode((byte) 0);
                if (getType() == 14) {
                    setState((byte) 3, timeNow);
                    return;
                }
                if (getType() == 15) {
                    setState((byte) 19, timeNow);
                    return;
                }
                if (getType() == 18 || getType() == 19 || getType() == 8) {
                    setState((byte) 3, timeNow);
                    return;
                }
                nextAction(timeNow);
            }
        }
    }

    /**
     * Path walk for beam units. Facing is frozen while animation 4 fires, a marked waypoint
     * restarts that animation, and the beam is tested on every frame that shows an attack frame.
     * Type 41 ends its path in state 3; others pick the next action.
     */
    private void walkPathBeam(long timeNow, GameWorld world) {
        if (animIndex != 4) {
            updateFacing(timeNow);
        }
        int path = homeX;
        if (collidesWith(Paths.getAll()[path][pathStep][0] * 240 / 100, 36 + Paths.getAll()[path][pathStep][1] * 284 / 100,
                speed, timeNow, false)) {
            // a third value of 1 marks a firing point
            if (Paths.getAll()[path][pathStep].length == 3 && Paths.getAll()[path][pathStep][2] == 1) {
                shotIndex = 0;
                setAnimation(4, false, timeNow);
            }
            pathStep++;
            if (pathStep >= Paths.getAll()[path].length) {
                if (getType() == 41) {
                    stateStart = timeNow;
                    setState((byte) 3, timeNow);
                } else {
                    setExitMode((byte) 0);
                    nextAction(timeNow);
                }
            }
        }
        if (animIndex == 4) {
            if (tickTimerDone(timeNow)) {
                shotIndex = 0;
                setAnimation(0, true, timeNow);
                return;
            }
            Frame a = getBox(timeNow, 1);
            if (a != null) {
                beamHitsHero(timeNow, world, a);
                pointY = getY() + (a.top << 1);
            }
        }
    }

    /**
     * The beam is a horizontal segment from the attack frame's centre to x -3 at the same height,
     * so it reaches across the left edge. Any crossing hits the hero with beam damage and hit kind
     * 0.
     */
    private void beamHitsHero(long timeNow, GameWorld world, Frame a) {
        if (beamCrosses(getX() + a.left + (a.width >> 1), getY() + a.top + (a.height >> 1), -3,
                getY() + a.top + (a.height >> 1), world.getHero(), world.getHero().getBox(timeNow, 0))) {
            world.getHero().takeHit(getBeamDamage(), 0, null, timeNow);
        }
    }

    /**
     * At the end of the path, immune is set and pathStep is held at the last waypoint. The unit
     * keeps heading to that point and ignores further fire points until the volley animation's
     * timer ends; then it picks the next action and clears immune.
     */
    private void walkPathShooting(long timeNow, GameWorld world) {
        if (animIndex != 4) {
            updateFacing(timeNow);
        }
        int path = homeX;
        if (collidesWith(Paths.getAll()[path][pathStep][0] * 240 / 100, 36 + Paths.getAll()[path][pathStep][1] * 284 / 100,
                speed, timeNow, false)) {
            if (Paths.getAll()[path][pathStep].length == 3 && Paths.getAll()[path][pathStep][2] == 1 && !immune) {
                shotIndex = 0;
                setAnimation(4, false, timeNow);
            }
            pathStep++;
            if (pathStep >= Paths.getAll()[path].length) {
                immune = true;
                pathStep = (short) (Paths.getAll()[path].length - 1);
                if (animIndex != 4 || tickTimerDone(timeNow)) {
                    setExitMode((byte) 0);
                    nextAction(timeNow);
                    immune = false;
                }
            }
        }
        if (animIndex == 4) {
            if (tickTimerDone(timeNow)) {
                shotIndex = 0;
                setAnimation(0, true, timeNow);
                return;
            }
            fireShot(timeNow, world);
        }
    }

    /**
     * Mine-laying path. It uses getMoveSpeed, so overrideSpeed applies, and drops one mine at each
     * marked waypoint without any animation.
     */
    private void walkPathDropping(long timeNow, GameWorld world, Sprite[] aryObj) {
        int path = homeX;
        if (collidesWith(Paths.getAll()[path][pathStep][0] * 240 / 100, 36 + Paths.getAll()[path][pathStep][1] * 284 / 100,
                getMoveSpeed(), timeNow, false)) {
            if (Paths.getAll()[path][pathStep].length == 3 && Paths.getAll()[path][pathStep][2] == 1) {
                shotIndex = 0;
                dropMine(timeNow, world, aryObj);
            }
            pathStep++;
            if (pathStep >= Paths.getAll()[path].length) {
                setExitMode((byte) 0);
                nextAction(timeNow);
            }
        }
    }

    /**
     * Flame path. Marked waypoints start animation 4, during which effect 23 spawns once per
     * appearance of the attack frame.
     */
    private void walkPathFlaming(long timeNow, GameWorld world, Sprite[] aryObj) {
        if (animIndex != 4) {
            updateFacing(timeNow);
        }
        int path = homeX;
        if (collidesWith(Paths.getAll()[path][pathStep][0] * 240 / 100, 36 + Paths.getAll()[path][pathStep][1] * 284 / 100,
                speed, timeNow, false)) {
            if (Paths.getAll()[path][pathStep].length == 3 && Paths.getAll()[path][pathStep][2] == 1) {
                shotIndex = 0;
                setAnimation(4, false, timeNow);
            }
            pathStep++;
            if (pathStep >= Paths.getAll()[path].length) {
                setExitMode((byte) 0);
                nextAction(timeNow);
            }
        }
        if (animIndex == 4) {
            if (tickTimerDone(timeNow)) {
                shotIndex = 0;
                setAnimation(0, true, timeNow);
                return;
            }
            Frame a = getBox(timeNow, 1);
            if (a != null) {
                if (!shotReady) {
                    return;
                }
                spawnEffect(timeNow, world, getX() + a.left, getY() + a.top, 23, 1);
                shotIndex++;
                shotReady = false;
            } else {
                shotReady = true;
            }
        }
    }

    /**
     * Spit path using animation 3. When its timer ends, the same animation restarts looping;
     * facing stays frozen while it is shown.
     */
    private void walkPathSpitting(long timeNow, GameWorld world, Sprite[] aryObj) {
        if (animIndex != 3) {
            updateFacing(timeNow);
        }
        int path = homeX;
        if (collidesWith(Paths.getAll()[path][pathStep][0] * 240 / 100, 36 + Paths.getAll()[path][pathStep][1] * 284 / 100,
                speed, timeNow, false)) {
            if (Paths.getAll()[path][pathStep].length == 3 && Paths.getAll()[path][pathStep][2] == 1) {
                shotIndex = 0;
                setAnimation(3, false, timeNow);
            }
            pathStep++;
            if (pathStep >= Paths.getAll()[path].length) {
                setExitMode((byte) 0);
                nextAction(timeNow);
            }
        }
        if (animIndex == 3) {
            if (tickTimerDone(timeNow)) {
                shotIndex = 0;
                setAnimation(3, true, timeNow);
                return;
            }
            Frame a = getBox(timeNow, 1);
            if (a != null) {
                if (!shotReady) {
                    return;
                }
                spawnEffect(timeNow, world, getX() + a.left, getY() + a.top, 19, 1);
                shotIndex++;
                shotReady = false;
            } else {
                shotReady = true;
            }
        }
    }

    /**
     * Wait used by type 3. stateStart is pinned while engaged, so the stateDelay count restarts
     * after release. A recalled unit goes to state 15; otherwise mode 1 starts the trailing chase
     * in state 1. The unit drifts on every frame.
     */
    private void waitThenChase(long timeNow) {
        if (engaged) {
            stateStart = timeNow;
        }
        if (timeNow - stateStart > stateDelay) {
            if (recalled) {
                setState((byte) 15, timeNow);
            } else {
                mode = 1;
                setState((byte) 1, timeNow);
            }
        }
        tickStep(timeNow);
    }

    /**
     * Same wait as waitThenChase, but it ends in nextAction rather than a fixed chase.
     */
    private void waitThenAct(long timeNow) {
        if (engaged) {
            stateStart = timeNow;
        }
        if (timeNow - stateStart > stateDelay) {
            if (recalled) {
                setState((byte) 15, timeNow);
            } else {
                nextAction(timeNow);
            }
        }
        tickStep(timeNow);
    }

    /**
     * Contact attack. The kind 3 frame deals damage on each touching frame until the timer ends.
     * Then the attack is counted and mode 1 re-enters state 1 to follow the hero.
     */
    private void tickContact(long timeNow, GameWorld world) {
        if (tickTimerDone(timeNow)) {
            mode = 1;
            setState((byte) 1, timeNow);
            attackCount++;
            return;
        }
        if (touches(timeNow, world.getHero(), 3, 0)) {
            world.getHero().takeHit(getDamage(), 5, getContactBox(timeNow, world.getHero(), 3, 0), timeNow);
        }
    }

    /**
     * Summon cycle: hatchlings spawn while the animation runs, then the unit rests for restDelay
     * before the next action, the same rest pattern as state 19.
     */
    private void tickSummon(long timeNow, GameWorld world, Sprite[] aryObj) {
        if (triggered) {
            if (timeNow - stateStart >= restDelay) {
                triggered = false;
                nextAction(timeNow);
                return;
            }
            tickStep(timeNow);
            return;
        }
        spawnHatchling(timeNow, world, aryObj);
        if (tickTimerDone(timeNow)) {
            attackCount++;
            triggered = true;
            stateStart = timeNow;
            setAnimation(0, true, timeNow);
        }
    }

    /**
     * Fills the first free slot with a unit that uses sequence row 17, at this unit's grade and
     * speed, placed below the attack frame. This unit then stores it as its parent link, replacing
     * any earlier one.
     */
    private void spawnHatchling(long timeNow, GameWorld world, Sprite[] aryObj) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            if (shotReady) {
                for (int i = 0; i < aryObj.length; i++) {
                    if (aryObj[i] != null && aryObj[i].isActive()) {
                        continue;
                    }
                    if (aryObj[i] == null) {
                        aryObj[i] = new DragonUnit();
                    }
                    Enemy hatchling = (Enemy) aryObj[i];
                    hatchling.anim = world.enemySprite09;
                    hatchling.setLifeTicks(35);
                    hatchling.spawn(timeNow, 1);
                    hatchling.setState((byte) 0, timeNow);
                    hatchling.setX(getX() + a.left + (a.width >> 2));
                    hatchling.setY(getY() + a.top + a.height);
                    hatchling.speed = speed;
                    hatchling.grade = grade;
                    hatchling.applyRow((short) 17, (short) hatchling.grade);
                    setParent(hatchling);
                    break;
                }
                shotReady = false;
                shotIndex++;
            }
        } else {
            shotReady = true;
        }
    }

    /**
     * Places count pillars in free slots of the shared array, stacked downward from (x, y) by
     * spacing. Example: y 36, spacing 20 and count 3 give y 36, 56 and 76. shotIndex and
     * stateStart advance only after the last pillar; if the array runs out of free slots first,
     * they stay unchanged. Pillars deal beam damage.
     */
    private void spawnPillars(long timeNow, GameWorld world, Sprite[] aryObj, int x, int y, int count, int spacing,
            int startState) {
        int placed = 0;
        for (int i = 0; i < aryObj.length; i++) {
            if (aryObj[i] == null || !aryObj[i].isActive()) {
                if (aryObj[i] == null) {
                    aryObj[i] = new DragonUnit();
                }
                Enemy pillar = (Enemy) aryObj[i];
                pillar.anim = world.boss2Sprite;
                pillar.setLifeTicks(47);
                pillar.spawn(timeNow, 1);
                // With startState 4, the pillar keeps the state that spawn entered, so it waits
                // out its rise animation; 0 makes it active at once.
                if (startState == 0) {
                    pillar.setState((byte) 0, timeNow);
                }
                pillar.setX(x);
                pillar.setY(y + placed * spacing);
                pillar.setDamage(getBeamDamage());
                placed++;
                if (placed > count - 1) {
                    shotIndex++;
                    stateStart = timeNow;
                    return;
                }
            }
        }
    }

    /**
     * Wall positions depend on the burst. shotIndex 0 places one wall at (228, 50), 1 places one
     * at (228, 305), and 2 places two, at y 50 and 305. Each wall moves at speed 9 and uses row 13
     * at grade 2.
     */
    private void spawnWalls(long timeNow, GameWorld world, Sprite[] aryObj, int count) {
        int placed = 0;
        for (int i = 0; i < aryObj.length; i++) {
            if (aryObj[i] == null || !aryObj[i].isActive()) {
                if (aryObj[i] == null) {
                    aryObj[i] = new DragonUnit();
                }
                Enemy wall = (Enemy) aryObj[i];
                wall.anim = world.enemySprite04;
                wall.setLifeTicks(24);
                wall.spawn(timeNow, 1);
                wall.setState((byte) 0, timeNow);
                if (shotIndex == 0) {
                    wall.setX(228);
                    wall.setY(50);
                } else if (shotIndex == 1) {
                    wall.setX(228);
                    wall.setY(305);
                } else if (shotIndex == 2) {
                    wall.setX(228);
                    wall.setY(placed == 0 ? 50 : 305);
                }
                wall.speed = 9;
                wall.grade = 2;
                wall.applyRow((short) 13, (short) wall.grade);
                placed++;
                if (placed > count - 1) {
                    shotIndex++;
                    stateStart = timeNow;
                    return;
                }
            }
        }
    }

    /**
     * Drops one mine at this unit's position into the first free slot, with this unit's damage.
     * Nothing happens if no slot is free.
     */
    private void dropMine(long timeNow, GameWorld world, Sprite[] aryObj) {
        for (int i = 0; i < aryObj.length; i++) {
            if (aryObj[i] != null && aryObj[i].isActive()) {
                continue;
            }
            if (aryObj[i] == null) {
                aryObj[i] = new DragonUnit();
            }
            Enemy mine = (Enemy) aryObj[i];
            mine.anim = world.bossFire;
            mine.spawn(timeNow, 1);
            mine.setLifeTicks(31);
            mine.setState((byte) 0, timeNow);
            mine.setX(getX());
            mine.setY(getY());
            mine.setDamage(getDamage());
            return;
        }
    }

    /**
     * Aim-and-shoot. Animation 0 lines up with the hero's height, and arriving starts animation 4,
     * during which pooled shots fire until the timer ends. The rest phase then lasts restDelay
     * before the next action.
     */
    private void tickAimAndShoot(long timeNow, GameWorld world) {
        if (triggered) {
            if (timeNow - stateStart >= restDelay) {
                triggered = false;
                nextAction(timeNow);
                return;
            }
            tickStep(timeNow);
            return;
        }
        if (animIndex == 0) {
            if (!approach(getX(), world.getHero().getY(), speed, 0, 60, true, timeNow, true)) {
                return;
            }
            setAnimation(4, false, timeNow);
        } else {
            tickStep(timeNow);
            fireShot(timeNow, world);
            if (!tickTimerDone(timeNow)) {
                return;
            }
            attackCount++;
            triggered = true;
            stateStart = timeNow;
            setAnimation(0, true, timeNow);
        }
    }

    /**
     * The time since stateStart, shifted right by 2, is passed through FixedTrig.toInt and added
     * to posY on each frame. A state that keeps stateStart fixed therefore adds a growing amount.
     */
    private void tickStep(long timeNow) {
        posY += FixedTrig.toInt((int) (timeNow - stateStart >> 2));
    }

    /**
     * Leave logic in mode 1 for types 0, 20, 21, 22, 23, 34, 35, 37 and 38. An interrupted unit
     * first finishes moving to its knockback target, then picks again with exitMode 0. Otherwise
     * it follows a point 30 pixels right of the hero and, 2000 ms after stateStart, picks again
     * with exitMode 1.
     */
    private void tickLeave(long timeNow, GameWorld world) {
        if (interrupted) {
            if (collidesWith(destX, destY, getMoveSpeed(), timeNow, true)) {
                interrupted = false;
                setExitMode((byte) 0);
                nextAction(timeNow);
            }
        } else if (world.getHero().getBox(timeNow, 0) != null
                && approach(world.getHero().getX() + 30, world.getHero().getY(), getMoveSpeed(), 10, 60, false, timeNow, true)) {
            if (timeNow - stateStart > 2000L) {
                setExitMode((byte) 1);
                nextAction(timeNow);
                return;
            }
            setAnimation(0, true, timeNow);
        }
    }

    /**
     * Forward leave for the remaining types. While the hero has a body frame, the unit moves to
     * destX at its current height, and it picks again 2000 ms after stateStart.
     */
    private void tickLeaveForward(long timeNow, GameWorld world) {
        if (world.getHero().getBox(timeNow, 0) != null && collidesWith(destX, getY(), getMoveSpeed(), timeNow, true)) {
            if (timeNow - stateStart > 2000L) {
                nextAction(timeNow);
                return;
            }
            setAnimation(0, true, timeNow);
        }
    }

    /**
     * The entrance variants differ in the point followed in mode 1 and in the approach arguments.
     * Here the point is 40 pixels right of and 10 above the hero; in other modes the unit goes to
     * (destX, destY).
     */
    private void enterHigh(long timeNow, GameWorld world, byte mode) {
        if (mode == 1) {
            if (approach(world.getHero().getX() + 40, world.getHero().getY() - 10, getMoveSpeed(), 40, 20, false, timeNow, true)) {
                if (timeNow - stateStart > 2000L) {
                    setExitMode(mode);
                    nextAction(timeNow);
                    return;
                }
                setAnimation(0, true, timeNow);
            }
            return;
        }
        if (approach(destX, destY, getMoveSpeed(), 0, 60, true, timeNow, true)) {
            setExitMode(mode);
            nextAction(timeNow);
        }
    }

    /**
     * Mode 1 follows a point 20 pixels right of the hero. Once there and 2000 ms have passed since
     * stateStart, the next action is chosen.
     */
    private void enterNear(long timeNow, GameWorld world, byte mode) {
        if (mode == 1) {
            if (approach(world.getHero().getX() + 20, world.getHero().getY(), getMoveSpeed(), 40, 10, false, timeNow, true)) {
                if (timeNow - stateStart > 2000L) {
                    setExitMode(mode);
                    nextAction(timeNow);
                    return;
                }
                setAnimation(0, true, timeNow);
            }
            return;
        }
        if (approach(destX, destY, getMoveSpeed(), 0, 60, true, timeNow, true)) {
            setExitMode(mode);
            nextAction(timeNow);
        }
    }

    /**
     * A straight move to (destX, destY) with zero extra arguments. mode is only passed on as
     * exitMode.
     */
    private void enterDirect(long timeNow, byte mode) {
        if (approach(destX, destY, getMoveSpeed(), 0, 0, true, timeNow, false)) {
            setExitMode(mode);
            nextAction(timeNow);
        }
    }

    /**
     * Like enterNear, but it waits with animation 5, the idle sequence of the twirl types.
     */
    private void enterFacing(long timeNow, GameWorld world, byte mode) {
        if (mode == 1) {
            if (approach(world.getHero().getX() + 20, world.getHero().getY(), getMoveSpeed(), 40, 10, false, timeNow, true)) {
                if (timeNow - stateStart > 2000L) {
                    setExitMode(mode);
                    nextAction(timeNow);
                    return;
                }
                setAnimation(5, true, timeNow);
            }
            return;
        }
        if (approach(destX, destY, getMoveSpeed(), 0, 60, true, timeNow, true)) {
            setExitMode(mode);
            nextAction(timeNow);
        }
    }

    /**
     * Like enterNear, but with zero extra arguments when heading to (destX, destY).
     */
    private void enterLow(long timeNow, GameWorld world, byte mode) {
        if (mode == 1) {
            if (approach(world.getHero().getX() + 20, world.getHero().getY(), getMoveSpeed(), 40, 10, false, timeNow, true)) {
                if (timeNow - stateStart > 2000L) {
                    setExitMode(mode);
                    nextAction(timeNow);
                    return;
                }
                setAnimation(0, true, timeNow);
            }
            return;
        }
        if (approach(destX, destY, getMoveSpeed(), 0, 0, true, timeNow, true)) {
            setExitMode(mode);
            nextAction(timeNow);
        }
    }

    /**
     * Type 3 trailing move. Animations 2 and 3 follow the direction to (destX, destY), and the
     * vertical test runs last, so it wins. A trail effect drops whenever the unit has moved 20
     * pixels on either axis since the last one, for example from (100, 50) to (120, 55).
     */
    private void enterTrailing(long timeNow, GameWorld world, byte mode) {
        if (getX() < getGoalX() && animIndex != 2) {
            setAnimation(2, true, timeNow);
        } else if (getX() > getGoalX() && animIndex != 3) {
            setAnimation(3, true, timeNow);
        }
        if (getY() < getGoalY() && animIndex != 2) {
            setAnimation(2, true, timeNow);
        } else if (getY() > getGoalY() && animIndex != 3) {
            setAnimation(3, true, timeNow);
        }
        // leave a trail every 20 pixels
        if (Math.abs(lastTrailX - getX()) >= 20L || Math.abs(lastTrailY - getY()) >= 20L) {
            lastTrailX = getX();
            lastTrailY = getY();
            spawnEffect(timeNow, world, getX(), getY(), 18, 1);
        }
        if (mode == 1) {
            // Mode 1 follows a point 30 pixels right of and 60 above the hero; otherwise the unit
            // only matches the hero's height.
            if (approach(world.getHero().getX() + 30, world.getHero().getY() - 60, getMoveSpeed(), 150, 120, false, timeNow, true)) {
                if (timeNow - stateStart > 2000L) {
                    setExitMode(mode);
                    nextAction(timeNow);
                    return;
                }
                setAnimation(1, true, timeNow);
            }
            return;
        }
        if (approach(getX(), world.getHero().getY(), getMoveSpeed(), 0, 60, true, timeNow, true)) {
            setExitMode(mode);
            nextAction(timeNow);
        }
    }

    /**
     * Default entrance. The unit turns to face, then either runs the leave logic in mode 1 or
     * moves to (destX, destY) and picks the next action with exitMode 0.
     */
    private void enterDefault(long timeNow, GameWorld world, byte mode) {
        updateFacing(timeNow);
        if (mode == 1) {
            if (getType() != 0 && getType() != 20 && getType() != 21 && getType() != 22 && getType() != 23
                    && getType() != 34 && getType() != 35 && getType() != 37 && getType() != 38) {
                tickLeaveForward(timeNow, world);
                return;
            }
            tickLeave(timeNow, world);
            return;
        }
        if (collidesWith(destX, destY, getMoveSpeed(), timeNow, true)) {
            setExitMode((byte) 0);
            nextAction(timeNow);
        }
    }

    /**
     * Type 11 drift, chosen by the exitMode that pickApproach or pickExit set. Mode 0 lines up
     * with the hero, then enters state 2. Mode 1 lines up, then fires pooled shots in state 17.
     * Mode 2 moves to pointY (half the hero's y), then enters state 2.
     */
    private void tickDrift(long timeNow, GameWorld world) {
        switch (getExitMode()) {
            case 0:
                if (approach(getX(), world.getHero().getY(), speed, 0, 60, true, timeNow, true)) {
                    setState((byte) 2, timeNow);
                }
                return;
            case 1:
                if (approach(getX(), world.getHero().getY(), speed, 0, 60, true, timeNow, true)) {
                    setState((byte) 17, timeNow);
                }
                return;
            case 2:
                if (collidesWith(getX(), pointY, speed, timeNow, false)) {
                    setState((byte) 2, timeNow);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Type 7 scan. The unit follows the hero's x at the top while its kind 3 frame is stretched to
     * 284 pixels. A hero not in state 9 inside that frame becomes the target; so does any
     * DragonUnit of a grabbable type that is not dying. The target's height goes into pointY and
     * the start point into markX/markY before the unit lowers in state 2. The unit loop does not
     * stop at a match, so the last match wins.
     */
    private void tickHitCheck(long timeNow, GameWorld world) {
        collidesWith(world.getHero().getX(), getY(), speed, timeNow, false);
        getBox(timeNow, 3).height = 284;
        if (touches(timeNow, world.getHero(), 3, 0) && world.getHero().getState() != 9) {
            pointX = getX();
            pointY = world.getHero().getY();
            markX = getX();
            markY = getY();
            immune = false;
            lockedOn = false;
            setState((byte) 2, timeNow);
            return;
        }
        Sprite[] units = GameWorld.entities;
        if (units != null) {
            for (int i = 0; i < units.length; i++) {
                // Excluded types are the stones (5 and 6), the grabbers themselves (7 and 12), the
                // hanging and rope units (9, 10 and 11) and the mines (31).
                if (units[i] != null && units[i].side == 1 && units[i].getType() != 7 && units[i].getType() != 9
                        && units[i].getType() != 10 && units[i].getType() != 11 && units[i].getType() != 5
                        && units[i].getType() != 6 && units[i].getType() != 12 && units[i].getType() != 31
                        && touches(timeNow, units[i], 3, 0) && ((DragonUnit) units[i]).chooseMove()) {
                    pointX = getX();
                    pointY = units[i].getY();
                    markX = getX();
                    markY = getY();
                    immune = false;
                    lockedOn = false;
                    setState((byte) 2, timeNow);
                }
            }
        }
    }

    /**
     * Type 12 search. While animation 1 plays, the target is already marked, and the animation's
     * end starts the grab. Otherwise the reach frame is stretched to 284 pixels and shifted up by
     * that amount, and the hero or a grabbable unit inside it is marked, as in tickHitCheck.
     */
    private void tickSeekHold(long timeNow, GameWorld world) {
        if (animIndex == 1) {
            if (tickTimerDone(timeNow)) {
                setState((byte) 2, timeNow);
            }
        } else {
            Frame reach = getBox(timeNow, 3);
            reach.height = 284;
            reach.top = -reach.height;
            if (touches(timeNow, world.getHero(), 3, 0) && world.getHero().getState() != 9) {
                pointX = getX();
                pointY = world.getHero().getY();
                markX = getX();
                markY = getY();
                immune = false;
                lockedOn = false;
                setAnimation(1, false, timeNow);
                return;
            }
            Sprite[] units = GameWorld.entities;
            if (units != null) {
                for (int i = 0; i < units.length; i++) {
                    if (units[i] != null && units[i].side == 1 && units[i].getType() != 7 && units[i].getType() != 9
                            && units[i].getType() != 10 && units[i].getType() != 11 && units[i].getType() != 5
                            && units[i].getType() != 6 && units[i].getType() != 12 && units[i].getType() != 31
                            && touches(timeNow, units[i], 3, 0) && ((DragonUnit) units[i]).chooseMove()) {
                        pointX = getX();
                        pointY = units[i].getY();
                        markX = getX();
                        markY = getY();
                        immune = false;
                        lockedOn = false;
                        setAnimation(1, false, timeNow);
                    }
                }
            }
        }
    }

    /**
     * Type 7 grab. Before a catch, the unit lowers toward pointX/pointY at speed 12; reaching that
     * point without a catch sets immune. Touching a hero that is not in state 9 and not dead, or a
     * grabbable DragonUnit, links both sides, holds the victim with reason 7 and sets the grip
     * meter to 50. With immune set and the timer ended, the unit returns to markX/markY carrying
     * the victim.
     */
    private void tickSnipeFrame(long timeNow, GameWorld world) {
        if (immune) {
            if (tickTimerDone(timeNow)) {
                int d = lockedOn ? 3 : 12;
                if (!collidesWith(markX, markY, d, timeNow, false)) {
                    if (lockedOn && getParent() != null) {
                        getParent().setX(getX());
                        getParent().setY(getY());
                        if (getParent().side == 0 && ((Guardian) getParent()).isDead()
                                || getParent().side == 1 && !((DragonUnit) getParent()).chooseMove()) {
                            if (getParent().side == 1) {
                                getParent().release(timeNow, 7);
                            }
                            lockedOn = false;
                        } else {
                            // While carrying, a positive grip meter keeps the hold. Once it
                            // reaches 0, the victim takes half damage and is released early.
                            if (getHealth() > 0) {
                                return;
                            }
                            getParent().takeHit(getDamage() >> 1, 10, null, timeNow);
                            getParent().release(timeNow, 7);
                        }
                        getParent().setParent(null);
                        setParent(null);
                    }
                    return;
                }
                // Back at the mark, a live victim takes full damage and is released, and the unit
                // sparks in state 17. Without a catch, it resumes scanning in state 1.
                if (lockedOn) {
                    if (getParent() != null) {
                        if (getParent().side == 0 && ((Guardian) getParent()).isDead()
                                || getParent().side == 1 && !((DragonUnit) getParent()).chooseMove()) {
                            if (getParent().side == 1) {
                                getParent().release(timeNow, 7);
                            }
                            lockedOn = false;
                            // A dead or dying victim receives a zero-damage hit of kind 0 before
                            // the links are cleared.
                            getParent().takeHit(0, 0, null, timeNow);
                            getParent().setParent(null);
                            setParent(null);
                        } else {
                            getParent().takeHit(getDamage(), 10, null, timeNow);
                            getParent().release(timeNow, 7);
                            getParent().setParent(null);
                            setParent(null);
                            setState((byte) 17, timeNow);
                        }
                    }
                } else {
                    setState((byte) 1, timeNow);
                }
                immune = false;
                lockedOn = false;
            }
        } else {
            if (collidesWith(pointX, pointY, 12, timeNow, false)) {
                immune = true;
                setAnimation(6, false, timeNow);
            }
            if (touches(timeNow, world.getHero(), 3, 0) && world.getHero().getState() != 9 && !world.getHero().isDead()) {
                immune = true;
                lockedOn = true;
                setAnimation(0, false, timeNow);
                setParent(world.getHero());
                world.getHero().setParent(this);
                getParent().hold(timeNow, 7);
                setHealth(50);
                return;
            }
            Sprite[] units = GameWorld.entities;
            for (int i = 0; i < units.length; i++) {
                if (units[i] != null && units[i].side == 1 && units[i].getType() != 7 && units[i].getType() != 9
                        && units[i].getType() != 10 && units[i].getType() != 11 && units[i].getType() != 5
                        && units[i].getType() != 6 && units[i].getType() != 12 && units[i].getType() != 31
                        && touches(timeNow, units[i], 3, 0) && ((DragonUnit) units[i]).chooseMove()) {
                    immune = true;
                    lockedOn = true;
                    setHealth(50);
                    setAnimation(0, false, timeNow);
                    setParent(units[i]);
                    units[i].setParent(this);
                    getParent().hold(timeNow, 7);
                    return;
                }
            }
        }
    }

    /**
     * Type 12 grab. The catch rules are those of tickSnipeFrame, with hold reason 9, and catching
     * the hero pauses the world, which freezes scrolling. The victim is dragged each frame. When
     * the timer ends, a catch goes to holding (17) and a miss to returning (18).
     */
    private void tickGrabDrop(long timeNow, GameWorld world) {
        if (immune) {
            if (lockedOn) {
                getParent().setX(getX());
                getParent().setY(getY());
            }
            if (tickTimerDone(timeNow)) {
                if (lockedOn) {
                    setState((byte) 17, timeNow);
                    return;
                }
                setState((byte) 18, timeNow);
            }
        } else {
            if (collidesWith(getX(), pointY, 12, timeNow, false)) {
                immune = true;
                setAnimation(2, false, timeNow);
            }
            if (touches(timeNow, world.getHero(), 3, 0) && world.getHero().getState() != 9 && !world.getHero().isDead()) {
                immune = true;
                lockedOn = true;
                setAnimation(2, false, timeNow);
                setHealth(50);
                setParent(world.getHero());
                world.getHero().setParent(this);
                getParent().hold(timeNow, 9);
                world.setPaused(true);
                return;
            }
            Sprite[] units = GameWorld.entities;
            for (int i = 0; i < units.length; i++) {
                // Unlike the type 7 scan, this list also excludes type 3 but not type 31.
                if (units[i] != null && units[i].side == 1 && units[i].getType() != 7 && units[i].getType() != 9
                        && units[i].getType() != 10 && units[i].getType() != 11 && units[i].getType() != 12
                        && units[i].getType() != 5 && units[i].getType() != 6 && units[i].getType() != 3
                        && touches(timeNow, units[i], 3, 0) && ((DragonUnit) units[i]).chooseMove()) {
                    setHealth(50);
                    immune = true;
                    lockedOn = true;
                    setAnimation(2, false, timeNow);
                    setParent(units[i]);
                    units[i].setParent(this);
                    getParent().hold(timeNow, 9);
                    return;
                }
            }
        }
    }

    /**
     * State entry, dispatched by type. Each handler calls super.setState, then sets the animation
     * and whatever the tick methods expect on entry. States a handler ignores (6 in most, and 16
     * for types 9 and 10) leave the current state unchanged.
     */
    public final void setState(byte state, long timeNow) {
        switch (getType()) {
            case 3:
                setSteerState(state, timeNow);
                return;
            case 4:
                setPursueState(state, timeNow);
                return;
            case 5:
            case 6:
                setStoneState(state, timeNow);
                return;
            case 7:
                setRetreatState(state, timeNow);
                return;
            case 9:
                setWanderState(state, timeNow);
                return;
            case 10:
                setRushState(state, timeNow);
                return;
            case 11:
                setVolleyState(state, timeNow);
                return;
            case 12:
                setIdleState(state, timeNow);
                return;
            case 26:
                setBeamState(state, timeNow);
                return;
            case 27:
                setStompState(state, timeNow);
                return;
            case 31:
                setMineState(state, timeNow);
                return;
            case 32:
                setSeekState(state, timeNow);
                return;
            case 39:
                setCloseInState(state, timeNow);
                return;
            case 42:
            case 44:
                setTwirlState(state, timeNow);
                return;
            case 43:
                setPulseState(state, timeNow);
                return;
            case 45:
                setSpinState(state, timeNow);
                return;
            case 46:
                setSpawnShotsState(state, timeNow);
                return;
            case 47:
                setPillarState(state, timeNow);
                return;
            default:
                setDefaultState(state, timeNow);
                return;
        }
    }

    /**
     * Type 9 uses animation 0. Entry to state 0 refreshes lastTick for the stateDelay wait, and
     * entry to 4 records markY.
     */
    private void setWanderState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                lastTick = timeNow;
                return;
            case 2:
                super.setState(state, timeNow);
                setAnimation(0, false, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markY = getY();
                setAnimation(0, true, timeNow);
                return;
            case 6:
            case 16:
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                return;
        }
    }

    /**
     * Type 10 counterpart of setWanderState, using animation 3.
     */
    private void setRushState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                lastTick = timeNow;
                return;
            case 2:
                super.setState(state, timeNow);
                setAnimation(3, false, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markY = getY();
                setAnimation(3, true, timeNow);
                return;
            case 6:
            case 16:
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(3, true, timeNow);
                return;
        }
    }

    /**
     * Every entry refreshes lastTick, even an ignored one. Entry to 0 also restarts stateStart and
     * shotIndex, and 2 and 3 pick a random starting shotIndex. Death (5) and recall (15) are
     * accepted only when the unit is not already dying.
     */
    private void setVolleyState(byte state, long timeNow) {
        lastTick = timeNow;
        switch (state) {
            case 0:
                setAnimation(1, true, timeNow);
                stateStart = timeNow;
                shotIndex = 0;
                super.setState(state, timeNow);
                return;
            case 2:
            case 3:
                super.setState(state, timeNow);
                shotIndex = FixedTrig.randomInt(0, 2);
                setAnimation(8, false, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markY = getY();
                setAnimation(1, true, timeNow);
                return;
            case 5:
                System.out.println(new StringBuffer().append("stat ").append(getState()).toString());
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    setAnimation(7, false, timeNow);
                    // deathTime starts the death explosion, and the offsets place it half a frame
                    // height above the position.
                    deathTime = timeNow;
                    deathOffsetX = 0;
                    deathOffsetY = anim.getHeight(animIndex, 0) >> 1;
                }
                return;
            case 6:
                return;
            case 7:
                super.setState(state, timeNow);
                becomeWreck(timeNow);
                return;
            case 15:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    recalled = true;
                    setAnimation(1, true, timeNow);
                }
                return;
            case 16:
                super.setState(state, timeNow);
                hitTime = timeNow;
                setAnimation(7, false, timeNow);
                return;
            case 17:
                super.setState(state, timeNow);
                setAnimation(2, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(1, true, timeNow);
                return;
        }
    }

    /**
     * Type 12. Entry to 1 clears immune and lockedOn, so each search starts fresh. Recall (15)
     * drops any victim: a dead or dying one is just unlinked, while a live one takes a kind 10 hit
     * and is released with reason 7.
     */
    private void setIdleState(byte state, long timeNow) {
        lastTick = timeNow;
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(5, true, timeNow);
                return;
            case 1:
                super.setState(state, timeNow);
                setAnimation(5, true, timeNow);
                immune = false;
                lockedOn = false;
                return;
            case 2:
                super.setState(state, timeNow);
                setAnimation(4, false, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                return;
            case 5:
                super.setState(state, timeNow);
                setAnimation(1, false, timeNow);
                return;
            case 15:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    recalled = true;
                    if (getParent() != null) {
                        if (getParent().side == 0 && ((Guardian) getParent()).isDead()
                                || getParent().side == 1 && !((DragonUnit) getParent()).chooseMove()) {
                            if (getParent().side == 1) {
                                getParent().release(timeNow, 7);
                            }
                            getParent().setParent(null);
                            setParent(null);
                            return;
                        }
                        getParent().takeHit(getDamage(), 10, null, timeNow);
                        getParent().release(timeNow, 7);
                        getParent().setParent(null);
                        setParent(null);
                    }
                }
                return;
            case 17:
                super.setState(state, timeNow);
                setAnimation(3, true, timeNow);
                return;
            case 18:
                super.setState(state, timeNow);
                setAnimation(5, false, timeNow);
                return;
            default:
                return;
        }
    }

    /**
     * Type 7. Entry to 0 is refused while engaged, and entry to 1 moves the unit to the top edge.
     * Entry to 17 switches anim to the spark sprite, which tickRetreat later reverts.
     */
    private void setRetreatState(byte state, long timeNow) {
        lastTick = timeNow;
        switch (state) {
            case 0:
                if (engaged) {
                    return;
                }
                super.setState(state, timeNow);
                setAnimation(5, true, timeNow);
                return;
            case 1:
                super.setState(state, timeNow);
                setY(36);
                setAnimation(5, true, timeNow);
                return;
            case 2:
                super.setState(state, timeNow);
                setAnimation(3, false, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                setAnimation(5, true, timeNow);
                return;
            case 6:
                return;
            case 15:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    recalled = true;
                    if (getParent() != null) {
                        if (getParent().side == 0 && ((Guardian) getParent()).isDead()
                                || getParent().side == 1 && !((DragonUnit) getParent()).chooseMove()) {
                            if (getParent().side == 1) {
                                getParent().release(timeNow, 7);
                            }
                            getParent().setParent(null);
                            setParent(null);
                            return;
                        }
                        getParent().takeHit(getDamage(), 10, null, timeNow);
                        getParent().release(timeNow, 7);
                        getParent().setParent(null);
                        setParent(null);
                    }
                }
                return;
            case 17:
                super.setState(state, timeNow);
                anim = sparkAnim;
                setAnimation(0, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(5, true, timeNow);
                return;
        }
    }

    /**
     * Type 26 entry. State 4 resets the marker pulse (shift 7, period 10), hides the markers, sets
     * phase 11 and stops scrolling. State 9 starts the beam sweep at 240 degrees. State 5 starts
     * the five-blast death explosion.
     */
    private void setBeamState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(0, false, timeNow);
                stateStart = timeNow;
                return;
            case 1:
                super.setState(state, timeNow);
                stateStart = timeNow;
                setAnimation(0, true, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markerShift = 7;
                markerPeriod = 10;
                aimed = false;
                phase = 11;
                resetScroll();
                setAnimation(0, true, timeNow);
                return;
            case 5:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    lastTick = timeNow;
                    setAnimation(0, false, timeNow);
                    startExplosion(timeNow);
                }
                return;
            case 6:
                return;
            case 7:
                super.setState(state, timeNow);
                becomeWreck(timeNow);
                return;
            case 8:
                super.setState(state, timeNow);
                setAnimation(1, false, timeNow);
                return;
            case 9:
                super.setState(state, timeNow);
                setAnimation(2, false, timeNow);
                beamAngle = 240;
                return;
            case 10:
                super.setState(state, timeNow);
                setAnimation(4, false, timeNow);
                return;
            case 11:
                super.setState(state, timeNow);
                setAnimation(3, false, timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                super.setState(state, timeNow);
                hitTime = timeNow;
                setAnimation(0, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                return;
        }
    }

    /**
     * Type 39: like the type 26 handler, with phase 10 and its own animation numbers. Entry to 9
     * stores the current y in pointY.
     */
    private void setCloseInState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                stateStart = timeNow;
                return;
            case 1:
                super.setState(state, timeNow);
                stateStart = timeNow;
                setAnimation(0, true, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markerShift = 7;
                markerPeriod = 10;
                aimed = false;
                phase = 10;
                resetScroll();
                setAnimation(0, true, timeNow);
                return;
            case 5:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    lastTick = timeNow;
                    setAnimation(3, false, timeNow);
                    startExplosion(timeNow);
                }
                return;
            case 6:
                return;
            case 7:
                super.setState(state, timeNow);
                becomeWreck(timeNow);
                return;
            case 8:
                super.setState(state, timeNow);
                setAnimation(4, false, timeNow);
                return;
            case 9:
                super.setState(state, timeNow);
                setAnimation(14, false, timeNow);
                pointY = getY();
                return;
            case 10:
                super.setState(state, timeNow);
                setAnimation(6, false, timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                super.setState(state, timeNow);
                hitTime = timeNow;
                setAnimation(3, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                return;
        }
    }

    /**
     * Type 45: all four attacks (states 8 to 11) share animation 8, and death also spawns drops.
     */
    private void setSpinState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                stateStart = timeNow;
                return;
            case 1:
                super.setState(state, timeNow);
                stateStart = timeNow;
                setAnimation(0, true, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markerShift = 7;
                markerPeriod = 10;
                aimed = false;
                phase = 10;
                resetScroll();
                setAnimation(0, true, timeNow);
                return;
            case 5:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    lastTick = timeNow;
                    spawnDrops(timeNow, getBox(timeNow, 0));
                    setAnimation(0, true, timeNow);
                    startExplosion(timeNow);
                }
                return;
            case 6:
                return;
            case 8:
            case 9:
            case 10:
            case 11:
                super.setState(state, timeNow);
                setAnimation(8, false, timeNow);
                return;
            case 12:
                super.setState(state, timeNow);
                setAnimation(7, false, timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                super.setState(state, timeNow);
                hitTime = timeNow;
                setAnimation(3, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                return;
        }
    }

    /**
     * Type 46: states not listed are ignored. Death spawns drops but starts no explosion.
     */
    private void setSpawnShotsState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(9, true, timeNow);
                stateStart = timeNow;
                return;
            case 1:
                super.setState(state, timeNow);
                stateStart = timeNow;
                setAnimation(9, true, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markerShift = 7;
                markerPeriod = 10;
                aimed = false;
                phase = 10;
                resetScroll();
                setAnimation(9, true, timeNow);
                return;
            case 5:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    lastTick = timeNow;
                    spawnDrops(timeNow, getBox(timeNow, 0));
                    setAnimation(9, true, timeNow);
                }
                return;
            case 8:
                super.setState(state, timeNow);
                setAnimation(11, false, timeNow);
                return;
            case 9:
                super.setState(state, timeNow);
                setAnimation(18, false, timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                super.setState(state, timeNow);
                hitTime = timeNow;
                setAnimation(9, false, timeNow);
                return;
            default:
                return;
        }
    }

    /**
     * Type 43 entry; states not listed are ignored.
     */
    private void setPulseState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                stateStart = timeNow;
                return;
            case 1:
                super.setState(state, timeNow);
                stateStart = timeNow;
                setAnimation(0, true, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markerShift = 7;
                markerPeriod = 10;
                aimed = false;
                phase = 10;
                resetScroll();
                setAnimation(0, true, timeNow);
                return;
            case 5:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    lastTick = timeNow;
                    setAnimation(0, false, timeNow);
                    startExplosion(timeNow);
                }
                return;
            case 7:
                super.setState(state, timeNow);
                becomeWreck(timeNow);
                return;
            case 8:
                super.setState(state, timeNow);
                setAnimation(3, false, timeNow);
                return;
            case 9:
                super.setState(state, timeNow);
                setAnimation(1, false, timeNow);
                return;
            case 10:
                super.setState(state, timeNow);
                setAnimation(7, false, timeNow);
                return;
            case 11:
                super.setState(state, timeNow);
                setAnimation(9, false, timeNow);
                return;
            case 13:
                super.setState(state, timeNow);
                setAnimation(2, false, timeNow);
                return;
            case 14:
                super.setState(state, timeNow);
                setAnimation(8, false, timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                super.setState(state, timeNow);
                hitTime = timeNow;
                setAnimation(0, false, timeNow);
                return;
            case 21:
                super.setState(state, timeNow);
                setAnimation(10, false, timeNow);
                return;
            default:
                return;
        }
    }

    /**
     * Types 42 and 44; type 44 does not stop scrolling on entry to state 4.
     */
    private void setTwirlState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(5, true, timeNow);
                stateStart = timeNow;
                return;
            case 1:
                super.setState(state, timeNow);
                stateStart = timeNow;
                setAnimation(5, true, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markerShift = 7;
                markerPeriod = 10;
                aimed = false;
                phase = 10;
                if (getType() != 44) {
                    resetScroll();
                }
                setAnimation(5, true, timeNow);
                return;
            case 5:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    lastTick = timeNow;
                    setAnimation(5, false, timeNow);
                    startExplosion(timeNow);
                }
                return;
            case 6:
                return;
            case 7:
                super.setState(state, timeNow);
                becomeWreck(timeNow);
                return;
            case 8:
                super.setState(state, timeNow);
                setAnimation(6, false, timeNow);
                return;
            case 9:
                super.setState(state, timeNow);
                setAnimation(15, true, timeNow);
                pointY = getY();
                return;
            case 10:
                super.setState(state, timeNow);
                setAnimation(0, false, timeNow);
                return;
            case 13:
                super.setState(state, timeNow);
                setAnimation(1, false, timeNow);
                return;
            case 14:
                super.setState(state, timeNow);
                setAnimation(2, false, timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                super.setState(state, timeNow);
                hitTime = timeNow;
                setAnimation(5, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(5, false, timeNow);
                return;
        }
    }

    /**
     * Type 32 entry. State 21 seizes the hero directly: it links both sides, holds the hero with
     * reason 9 and moves the boss onto it.
     */
    private void setSeekState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                stateStart = timeNow;
                return;
            case 1:
                super.setState(state, timeNow);
                stateStart = timeNow;
                setAnimation(0, true, timeNow);
                return;
            case 4:
                super.setState(state, timeNow);
                markerShift = 7;
                markerPeriod = 10;
                aimed = false;
                phase = 11;
                resetScroll();
                setAnimation(0, false, timeNow);
                return;
            case 5:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    lastTick = timeNow;
                    setAnimation(0, false, timeNow);
                    startExplosion(timeNow);
                }
                return;
            case 6:
                return;
            case 7:
                super.setState(state, timeNow);
                becomeWreck(timeNow);
                return;
            case 8:
                super.setState(state, timeNow);
                setAnimation(2, false, timeNow);
                return;
            case 9:
                super.setState(state, timeNow);
                setAnimation(3, false, timeNow);
                pointY = getY();
                return;
            case 10:
                super.setState(state, timeNow);
                setAnimation(4, true, timeNow);
                return;
            case 11:
                super.setState(state, timeNow);
                setAnimation(7, false, timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                super.setState(state, timeNow);
                hitTime = timeNow;
                setAnimation(6, false, timeNow);
                return;
            case 21:
                // seize the hero
                super.setState(state, timeNow);
                setParent(Engine.getInstance().getHero());
                getParent().hold(timeNow, 9);
                getParent().setParent(this);
                setX(getParent().getX());
                setY(getParent().getY());
                setAnimation(5, false, timeNow);
                return;
            case 22:
                super.setState(state, timeNow);
                setAnimation(10, true, timeNow);
                return;
            case 23:
                super.setState(state, timeNow);
                setAnimation(11, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                return;
        }
    }

    /**
     * Type 3 entry. State 4 places the boss at homeX/homeY. Entry to 5 is refused while in 5, 18
     * or 7, so a second kill during dying does not restart the explosion. Entry to 10 clears
     * immune, which serves as the charge's arrival flag.
     */
    private void setSteerState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(1, true, timeNow);
                return;
            case 1:
                super.setState(state, timeNow);
                stateStart = timeNow;
                lastTrailX = getX();
                lastTrailY = getY();
                return;
            case 4:
                super.setState(state, timeNow);
                setX(homeX);
                setY(homeY);
                markerShift = 7;
                markerPeriod = 10;
                aimed = false;
                setAnimation(0, false, timeNow);
                resetScroll();
                return;
            case 5:
                if (getState() != 5 && getState() != 18 && getState() != 7) {
                    super.setState(state, timeNow);
                    lastTick = timeNow;
                    setAnimation(4, false, timeNow);
                    startExplosion(timeNow);
                }
                return;
            case 6:
                return;
            case 7:
                super.setState(state, timeNow);
                becomeWreck(timeNow);
                return;
            case 8:
                super.setState(state, timeNow);
                setAnimation(7, false, timeNow);
                return;
            case 9:
                super.setState(state, timeNow);
                setAnimation(6, false, timeNow);
                return;
            case 10:
                super.setState(state, timeNow);
                setAnimation(1, true, timeNow);
                stateStart = timeNow;
                immune = false;
                return;
            case 13:
                super.setState(state, timeNow);
                setAnimation(9, true, timeNow);
                return;
            case 14:
                super.setState(state, timeNow);
                setAnimation(10, false, timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                super.setState(state, timeNow);
                setAnimation(4, false, timeNow);
                return;
            case 18:
                super.setState(state, timeNow);
                setAnimation(5, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(1, true, timeNow);
                return;
        }
    }

    /**
     * Each of the five blasts gets a random start within 500 ms either side of now; drawExplosions
     * plays them from those times.
     */
    private void startExplosion(long timeNow) {
        seedTimers(timeNow);
        for (int i = 0; i < blastTimes.length; i++) {
            resetTarget(i);
        }
    }

    /**
     * Type 4. Death releases the hero from the reason 2 hold, and entering state 10 applies that
     * hold.
     */
    private void setPursueState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                attackCount = 0;
                return;
            case 4:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                markerShift = 7;
                markerPeriod = 10;
                aimed = false;
                resetScroll();
                return;
            case 5:
                if (chooseMove()) {
                    Engine.getInstance().getHero().release(timeNow, 2);
                    super.setState(state, timeNow);
                    setAnimation(1, false, timeNow);
                    startExplosion(timeNow);
                }
                return;
            case 6:
                return;
            case 7:
                super.setState(state, timeNow);
                becomeWreck(timeNow);
                return;
            case 8:
                super.setState(state, timeNow);
                setAnimation(2, false, timeNow);
                return;
            case 9:
                super.setState(state, timeNow);
                setAnimation(4, false, timeNow);
                return;
            case 10:
                super.setState(state, timeNow);
                Engine.getInstance().getHero().hold(timeNow, 2);
                setAnimation(5, false, timeNow);
                return;
            case 11:
                super.setState(state, timeNow);
                setAnimation(6, false, timeNow);
                return;
            case 12:
                super.setState(state, timeNow);
                setAnimation(3, true, timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                super.setState(state, timeNow);
                hitTime = timeNow;
                setAnimation(1, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                return;
        }
    }

    /**
     * Stops both the background scroll and the unit scroll; called when a boss enters.
     */
    private static void resetScroll() {
        Engine.getInstance().setScrollSpeed(0);
        Engine.getInstance().setUnitScrollSpeed(0);
        Engine.getInstance().scrolling = false;
    }

    /**
     * Stones ignore state 6 and refresh lastTick on every other entry, which tickStone's 500 ms
     * wait reads.
     */
    private void setStoneState(byte state, long timeNow) {
        if (state == 6) {
            return;
        }
        lastTick = timeNow;
        super.setState(state, timeNow);
        switch (state) {
            case 4:
                setAnimation(0, true, timeNow);
                break;
            case 7:
                setAnimation(1, true, timeNow);
                break;
            default:
                return;
        }
    }

    /**
     * Mines keep a single looping animation.
     */
    private void setMineState(byte state, long timeNow) {
        if (state == 6) {
            return;
        }
        super.setState(state, timeNow);
        setAnimation(0, true, timeNow);
    }

    /**
     * Type 47: entering 4 plays the rise, entering 5 plays the break only once, and any other
     * state loops animation 17.
     */
    private void setPillarState(byte state, long timeNow) {
        if (state == 6) {
            return;
        }
        switch (state) {
            case 4:
                super.setState(state, timeNow);
                setAnimation(15, false, timeNow);
                return;
            case 5:
                if (getState() != 5) {
                    super.setState(state, timeNow);
                    setAnimation(16, false, timeNow);
                }
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(17, true, timeNow);
                return;
        }
    }

    /**
     * Type 27: entering 2 re-arms the single hit. Entering 16 only records the hit time, so the
     * thrown object keeps flying.
     */
    private void setStompState(byte state, long timeNow) {
        switch (state) {
            case 2:
                super.setState(state, timeNow);
                setAnimation(8, true, timeNow);
                triggered = false;
                return;
            case 16:
                hitTime = timeNow;
                return;
            default:
                setDefaultState(state, timeNow);
                return;
        }
    }

    /**
     * Shared entry for small units. Entering 4 sets attackCount to 3 for types 22, 34 and 37 and
     * to 0 otherwise, and sets altShot only for type 20. Death chooses animation 7 for hit kinds 1
     * to 4 and 9, else animation 5. Knockback (16) picks animation 5 or 6 from knockShift and is
     * refused while dying.
     */
    private void setDefaultState(byte state, long timeNow) {
        switch (state) {
            case 0:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                attackCount = 0;
                return;
            case 1:
                super.setState(state, timeNow);
                stateStart = timeNow;
                return;
            case 2:
                super.setState(state, timeNow);
                setAnimation(3, false, timeNow);
                return;
            case 3:
                super.setState(state, timeNow);
                shotIndex = 0;
                pickAttack(timeNow);
                return;
            case 4:
                if (getType() != 22 && getType() != 34 && getType() != 37) {
                    attackCount = 0;
                } else {
                    attackCount = 3;
                }
                altShot = getType() == 20;
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                return;
            case 5:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    switch (lastHitType) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 9:
                            hitTime = timeNow;
                            setAnimation(7, false, timeNow);
                            break;
                        default:
                            setAnimation(5, false, timeNow);
                            break;
                    }
                    deathTime = timeNow;
                    deathOffsetX = 0;
                    deathOffsetY = anim.getHeight(animIndex, 0) >> 1;
                }
                return;
            case 6:
                if (getHp() > 0) {
                    return;
                }
                return;
            case 7:
                super.setState(state, timeNow);
                becomeWreck(timeNow);
                return;
            case 15:
                setRecalledState(state, timeNow);
                return;
            case 16:
                if (chooseMove()) {
                    super.setState(state, timeNow);
                    hitTime = timeNow;
                    if (knockShift == 1) {
                        setAnimation(5, false, timeNow);
                        return;
                    }
                    if (knockShift == 4) {
                        setAnimation(6, false, timeNow);
                        return;
                    }
                }
                return;
            case 17:
                return;
            case 19:
                super.setState(state, timeNow);
                setAnimation(3, false, timeNow);
                return;
            case 20:
                super.setState(state, timeNow);
                setAnimation(8, false, timeNow);
                return;
            default:
                super.setState(state, timeNow);
                setAnimation(0, true, timeNow);
                return;
        }
    }

    private void setRecalledState(byte state, long timeNow) {
        if (chooseMove()) {
            super.setState(state, timeNow);
            recalled = true;
        }
    }

    /**
     * True unless dying (5) or wrecked (7). Used to accept death and recall entries, and to test
     * whether a DragonUnit victim is still alive.
     */
    private boolean chooseMove() {
        if (getState() != 5 && getState() != 7) {
            return true;
        }
        return false;
    }

    /**
     * True only while dying or wrecked; the type 12 hold uses it to drop a DragonUnit victim that
     * is dying.
     */
    private boolean chooseRetreat() {
        if (getState() == 5 || getState() == 7) {
            return true;
        }
        return false;
    }

    /**
     * Moves the unit up by half its body frame and switches to the shared wreck sprite.
     */
    private void becomeWreck(long timeNow) {
        Frame a = getBox(timeNow, 0);
        setY(getY() - (a.height >> 1));
        anim = Engine.getInstance().tsSprite;
    }

    /**
     * Types 0, 13, 20, 21 and 22 choose at random: randomInt(0, 10) above 3 picks the alternate
     * shot with animation 0, otherwise the normal shot with animation 4. Types 18, 38 and 40
     * always take the alternate; every other type takes the normal one, and type 19 clears
     * altShot.
     */
    private void pickAttack(long timeNow) {
        if (getType() != 0 && getType() != 13 && getType() != 20 && getType() != 21 && getType() != 22) {
            if (getType() == 18 || getType() == 38 || getType() == 40) {
                altShot = true;
                setAnimation(0, true, timeNow);
            } else {
                if (getType() == 19) {
                    altShot = false;
                }
                setAnimation(4, false, timeNow);
            }
        } else if (FixedTrig.randomInt(0, 10) > 3) {
            altShot = true;
            setAnimation(0, true, timeNow);
        } else {
            altShot = false;
            setAnimation(4, false, timeNow);
        }
    }

    /**
     * About half the time, and only if the hero is not in state 9, the unit approaches with
     * exitMode 1; otherwise pickExit decides.
     */
    private void pickApproach(long timeNow) {
        if (FixedTrig.randomInt(0, 10) >= 5) {
            if (Engine.getInstance().getHero().getState() != 9) {
                setExitMode((byte) 1);
                setState((byte) 1, timeNow);
                return;
            }
        }
        pickExit(timeNow);
    }

    /**
     * Again roughly half and half: exitMode 0, or exitMode 2 with pointY at half the hero's y.
     * Both continue in state 1.
     */
    private void pickExit(long timeNow) {
        if (FixedTrig.randomInt(0, 10) >= 5) {
            setExitMode((byte) 0);
        } else {
            pointY = Engine.getInstance().getHero().getY() >> 1;
            setExitMode((byte) 2);
        }
        setState((byte) 1, timeNow);
    }

    /**
     * Re-initialises a pooled unit for the given side. Per-type setup sets hp, stateDelay and
     * explosion data, and the bosses (3, 4, 26, 32, 39 and 42 to 46) get 1200 hp and the marker
     * sprite. maxHp is then taken from hp for the health bar and the behaviour flags are cleared.
     * State 4 is entered last, so its handler sees the reset fields.
     */
    public final void spawn(long timeNow, int side) {
        lastHitType = -1;
        // setTimer(-1) keeps draw from showing the path overlay until a timer is set.
        setTimer(-1);
        this.side = side;
        setStartDelay(0);
        flashing = false;
        expireTimer = 0L;
        switch (getType()) {
            case 3:
                stateDelay = 300L;
                phase = 10;
                setHp(1200);
                lockedOn = false;
                markerAnim = Engine.getInstance().frameSprite;
                hitStreak = 0;
                initExplosions();
                break;
            case 4:
                stateDelay = 3000L;
                setHp(1200);
                phase = 10;
                // Type 4 keeps six orbit positions, which paintPursue draws in state 12.
                orbitX = new int[6];
                orbitY = new int[6];
                lockedOn = false;
                markerAnim = Engine.getInstance().frameSprite;
                initExplosions();
                break;
            case 7:
                setHp(0);
                stateDelay = 2000L;
                lockedOn = false;
                explosionAnim = Engine.getInstance().explosion02;
                break;
            case 9:
            case 10:
                setHp(80);
                stateDelay = 1000L;
                explosionAnim = Engine.getInstance().explosion02;
                explosionIndex = 0;
                break;
            case 11:
                setHp(50);
                stateDelay = 1000L;
                lockedOn = false;
                explosionAnim = Engine.getInstance().explosion02;
                explosionIndex = 0;
                break;
            case 12:
                setHp(50);
                stateDelay = 3000L;
                lockedOn = false;
                explosionAnim = Engine.getInstance().explosion02;
                explosionIndex = 0;
                break;
            case 24:
                setHp(30);
                stateDelay = 500L;
                restDelay = 2000L;
                triggered = false;
                shotIndex = 0;
                explosionAnim = Engine.getInstance().explosion02;
                explosionIndex = 0;
                break;
            case 26:
                beamAngle = 0;
                stateDelay = 1000L;
                phase = 10;
                setHp(1200);
                lockedOn = false;
                markerAnim = Engine.getInstance().frameSprite;
                hitStreak = 0;
                initExplosions();
                break;
            case 32:
            case 39:
            case 42:
            case 43:
            case 44:
                stateDelay = 1000L;
                phase = 10;
                setHp(1200);
                lockedOn = false;
                markerAnim = Engine.getInstance().frameSprite;
                hitStreak = 0;
                initExplosions();
                break;
            case 45:
                stateDelay = 3000L;
                shielded = false;
                setHp(1200);
                lockedOn = false;
                markerAnim = Engine.getInstance().frameSprite;
                hitStreak = 0;
                initExplosions();
                break;
            case 46:
                stateDelay = 3000L;
                phase = 10;
                setHp(1200);
                lastChoice = -1;
                lockedOn = false;
                aimLocked = false;
                baseAngle = 0;
                markerAnim = Engine.getInstance().frameSprite;
                hitStreak = 0;
                initExplosions();
                break;
            default:
                setHp(150);
                lastHitTime = -1L;
                stateDelay = 500L;
                restDelay = 2000L;
                triggered = false;
                shotIndex = 0;
                explosionAnim = Engine.getInstance().explosion02;
                explosionIndex = 0;
                break;
        }
        hitAnim = Engine.getInstance().bloodSprite;
        sparkAnim = Engine.getInstance().enemy05FireSprite;
        initDigits();
        hitEffect = 1;
        setMaxHp(getHp());
        immune = false;
        selfDestruct = false;
        engaged = false;
        mode = -1;
        recalled = false;
        pathStep = 0;
        interrupted = false;
        setActive(true);
        setState((byte) 4, timeNow);
        // Cleared after entering state 4, so no link carries over from a previous life.
        setParent(null);
    }

    /**
     * Five blast slots, each with a start time, an x jitter and a y offset.
     */
    private void initExplosions() {
        explosionAnim = Engine.getInstance().explosion02;
        explosionIndex = 0;
        blastTimes = new long[5];
        targetJitter = new int[5];
        targetOffsets = new int[5];
    }

    private void seedTimers(long timeNow) {
        for (int i = 0; i < blastTimes.length; i++) {
            blastTimes[i] = timeNow + FixedTrig.randomInt(-500, 500);
        }
    }

    /**
     * Each blast is drawn at its own offset from the unit, timed from its own seeded start.
     */
    private void drawExplosions(Graphics graphics, long timeNow) {
        for (int i = 0; i < blastTimes.length; i++) {
            explosionAnim.draw(graphics, explosionIndex, timeNow - blastTimes[i], getX() - targetJitter[i],
                    getY() - targetOffsets[i], false);
        }
    }

    /**
     * Resets the shared health bar: no update time yet, not defeated, and a stored value of 10000.
     */
    public static void resetEnemyBar() {
        Enemy.bossBarTime = -1L;
        Enemy.bossDefeated = 0;
        Enemy.bossHealthPct = 10000;
    }

    /**
     * Recomputes the bar from hp as a percentage, so 75 of 150 gives 50. While bossDefeated is 0
     * the bar updates on every call; once a unit has reached 0 hp, it updates at most once per
     * 1000 ms.
     */
    private void updateEnemyBar(long timeNow) {
        if (timeNow - Enemy.bossBarTime >= 1000L || Enemy.bossDefeated == 0) {
            Enemy.bossHealthPct = getHp() * 100 / getMaxHp();
            Enemy.bossDefeated = getHp() <= 0 ? (byte) 1 : (byte) 0;
            Enemy.bossBarTime = timeNow;
        }
    }

    // positions are given in percent of the play area
    public final void setTarget(int spawnPctX, int spawnPctY, int homeA, int homeB, int moveSpeed) {
        // Example: (50, 50) gives x 120 and y 36 + 142 = 178, the middle of the play area.
        spawnX = spawnPctX * 240 / 100;
        spawnY = 36 + spawnPctY * 284 / 100;
        // Path-walking types keep homeA and homeB raw, because walkPath uses homeX as a path
        // index; other types convert them to pixels like the spawn point.
        if (getType() != 0 && getType() != 1 && getType() != 16 && getType() != 14 && getType() != 15
                && getType() != 17 && getType() != 18 && getType() != 19 && getType() != 8 && getType() != 13
                && getType() != 20 && getType() != 21 && getType() != 22 && getType() != 2 && getType() != 24
                && getType() != 27 && getType() != 25 && getType() != 28 && getType() != 29 && getType() != 30
                && getType() != 23 && getType() != 33 && getType() != 34 && getType() != 35 && getType() != 36
                && getType() != 37 && getType() != 38 && getType() != 40 && getType() != 41) {
            homeX = homeA * 240 / 100;
            homeY = 36 + homeB * 284 / 100;
        } else {
            // path index and path parameter
            homeX = homeA;
            homeY = homeB;
        }
        speed = moveSpeed;
        setX(spawnX);
        setY(spawnY);
    }

    private void setExitMode(byte mode) {
        exitMode = mode;
    }

    /**
     * Units held by a type 7 or 12 grabber are skipped, because the grabber draws them in
     * paintRetreat or paintIdle. The palette is swapped for the unit's grade and restored
     * afterwards, so the animation's own palette is left unchanged.
     */
    public final void draw(Graphics graphics, long timeNow) {
        if (getParent() != null && getType() != 7 && getType() != 12
                && (getParent().getType() == 7 || getParent().getType() == 12)) {
            return;
        }
        byte savedPalette = anim.palette;
        anim.setPalette(getPalette());
        switch (getType()) {
            case 3:
                paintSteer(graphics, timeNow);
                break;
            case 4:
                paintPursue(graphics, timeNow);
                break;
            case 5:
            case 6:
            case 31:
            case 47:
                // Stones, mines and pillars draw only their sprite, timed from lastTick.
                anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                break;
            case 7:
                paintRetreat(graphics, timeNow);
                break;
            case 9:
                paintWander(graphics, timeNow);
                break;
            case 10:
                paintRush(graphics, timeNow);
                break;
            case 11:
                paintVolley(graphics, timeNow);
                break;
            case 12:
                paintIdle(graphics, timeNow);
                break;
            case 26:
                paintBeam(graphics, timeNow);
                break;
            case 32:
                paintSeek(graphics, timeNow);
                break;
            case 38:
            case 40:
            case 41:
                paintSniper(graphics, timeNow);
                break;
            case 39:
                paintCloseIn(graphics, timeNow);
                break;
            case 42:
            case 44:
                paintTwirl(graphics, timeNow);
                break;
            case 43:
                paintTwirl(graphics, timeNow);
                break;
            case 45:
            case 46:
                paintSpin(graphics, timeNow);
                break;
            default:
                paintDefault(graphics, timeNow);
                break;
        }
        // A non-negative timer shows the path overlay at the sprite's offset.
        if (getTimer() >= 0) {
            path.draw(graphics, ((Sprite) this).pathIndex, timeNow - pathStart, getX() + ((Sprite) this).offsetX, getY() + ((Sprite) this).offsetY, true);
        }
        anim.setPalette(savedPalette);
    }

    /**
     * Boss paint pattern. For 1000 ms after a hit, the sprite is skipped during the first 50 ms of
     * every second. Markers show during the entrance once aimed is set, followed by the hit, spark
     * and explosion overlays.
     */
    private void paintSeek(Graphics graphics, long timeNow) {
        switch (getState()) {
            case 9:
                paintBeamBody(graphics, timeNow);
                break;
            default:
                if (isVisible(timeNow)) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                    break;
                }
                // blink after a hit
                if (timeNow % 1000L > 50L) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                }
                break;
        }
        if (getState() == 4 && aimed) {
            drawMarkers(graphics, timeNow);
        }
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        if (getState() == 5) {
            drawExplosions(graphics, timeNow);
        }
        drawOverlay(graphics, timeNow);
    }

    /**
     * Draws the sprite, then a beam from the attack frame's centre to x -3, unless the wind-up
     * animation 3 is showing.
     */
    private void paintBeamBody(Graphics graphics, long timeNow) {
        anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        Frame a;
        if (animIndex != 3 && (a = getBox(timeNow, 1)) != null) {
            int beamX = getX() + a.left + (a.width >> 1);
            int beamY = getY() + a.top + (a.height >> 1);
            drawBeam(graphics, beamX, beamY, -3, beamY);
        }
    }

    /**
     * Draws seven one-pixel lines from y - 3 to y + 3: the outer two on each side in one colour,
     * the middle three in another.
     */
    private static void drawBeam(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.setColor(16745472);
        graphics.drawLine(x1, y1 - 3, x2, y2 - 3);
        graphics.setColor(16745472);
        graphics.drawLine(x1, y1 - 2, x2, y2 - 2);
        graphics.setColor(16776960);
        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
        graphics.setColor(16776960);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.setColor(16776960);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        graphics.setColor(16745472);
        graphics.drawLine(x1, y1 + 2, x2, y2 + 2);
        graphics.setColor(16745472);
        graphics.drawLine(x1, y1 + 3, x2, y2 + 3);
    }

    /**
     * Type 26: in the sweep state, the beam is drawn toward (-3, pointY), matching the hit test in
     * tickBeam.
     */
    private void paintBeam(Graphics graphics, long timeNow) {
        switch (getState()) {
            case 9:
                paintBeamSweep(graphics, timeNow);
                break;
            default:
                if (isVisible(timeNow)) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                    break;
                }
                if (timeNow % 1000L > 50L) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                }
                break;
        }
        if (getState() == 4 && aimed) {
            drawMarkers(graphics, timeNow);
        }
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        if (getState() == 5) {
            drawExplosions(graphics, timeNow);
        }
        drawOverlay(graphics, timeNow);
    }

    /**
     * False for 1000 ms after the last hit; a lastHitTime of -1 means the unit has not been hit.
     */
    private boolean isVisible(long timeNow) {
        if (timeNow - lastHitTime <= 1000L && lastHitTime != -1L) {
            return false;
        }
        return true;
    }

    private void paintCloseIn(Graphics graphics, long timeNow) {
        if (isVisible(timeNow)) {
            anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        } else if (timeNow % 1000L > 50L) {
            anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        }
        if (getState() == 4 && aimed) {
            drawMarkers(graphics, timeNow);
        }
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        if (getState() == 5) {
            drawExplosions(graphics, timeNow);
        }
        drawOverlay(graphics, timeNow);
    }

    /**
     * The type 45 and 46 paint draws no death explosion, matching their death handlers.
     */
    private void paintSpin(Graphics graphics, long timeNow) {
        if (isVisible(timeNow)) {
            anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        } else if (timeNow % 1000L > 50L) {
            anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        }
        if (getState() == 4 && aimed) {
            drawMarkers(graphics, timeNow);
        }
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        drawOverlay(graphics, timeNow);
    }

    private void paintTwirl(Graphics graphics, long timeNow) {
        if (isVisible(timeNow)) {
            anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        } else if (timeNow % 1000L > 50L) {
            anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        }
        if (getState() == 4 && aimed) {
            drawMarkers(graphics, timeNow);
        }
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        if (getState() == 5) {
            drawExplosions(graphics, timeNow);
        }
        drawOverlay(graphics, timeNow);
    }

    /**
     * Type 3: in the reach state, frame 11 is drawn at the anchor before the body. Markers show
     * while entrance animation 1 plays.
     */
    private void paintSteer(Graphics graphics, long timeNow) {
        switch (getState()) {
            case 13:
                anim.draw(graphics, 11, timeNow - lastTick, anchorX, anchorY, true);
                anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                break;
            default:
                if (isVisible(timeNow)) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                    break;
                }
                if (timeNow % 1000L > 50L) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                }
                break;
        }
        if (getState() == 4 && animIndex == 1) {
            drawMarkers(graphics, timeNow);
        }
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        if (getState() == 5) {
            drawExplosions(graphics, timeNow);
        }
        drawOverlay(graphics, timeNow);
    }

    /**
     * Death explosion, offset from the position by deathOffsetX/Y and timed from deathTime.
     */
    private void drawDeath(Graphics graphics, long timeNow) {
        explosionAnim.draw(graphics, explosionIndex, timeNow - deathTime, getX() - deathOffsetX, getY() - deathOffsetY, false);
    }

    // target markers around each frame of kind 0
    private void drawMarkers(Graphics graphics, long timeNow) {
        Vector frames = anim.getBoxes(animIndex, timeNow - lastTick, mirrored);
        for (int i = 0; i < frames.size(); i++) {
            Frame f = (Frame) frames.elementAt(i);
            // Only frames with zero flags get markers: four corner markers each, pushed outward by
            // markerOffset.
            if (0 == f.getFlags()) {
                markerAnim.draw(graphics, 0, timeNow - lastTick, getX() + f.left - markerOffset, getY() + f.top - markerOffset, true);
                markerAnim.draw(graphics, 1, timeNow - lastTick, getX() + f.left + f.width + markerOffset,
                        getY() + f.top - markerOffset, true);
                markerAnim.draw(graphics, 2, timeNow - lastTick, getX() + f.left - markerOffset,
                        getY() + f.top + f.height + markerOffset, true);
                markerAnim.draw(graphics, 3, timeNow - lastTick, getX() + f.left + f.width + markerOffset,
                        getY() + f.top + f.height + markerOffset, true);
            }
        }
    }

    /**
     * Draws the held victim first, so this unit and its rope cover it.
     */
    private void paintRetreat(Graphics graphics, long timeNow) {
        if (getParent() != null) {
            getParent().drawSprite(graphics, timeNow);
        }
        drawRope(graphics);
        anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
    }

    /**
     * A two-pixel-wide rope from the top edge at y 36 down to 10 pixels above the unit.
     */
    private void drawRope(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawLine(getX(), 36, getX(), getY() - 10);
        graphics.drawLine(getX() + 1, 36, getX() + 1, getY() - 10);
    }

    private void paintVolley(Graphics graphics, long timeNow) {
        drawRope(graphics);
        anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        if (getState() == 5) {
            drawDeath(graphics, timeNow);
        }
        drawOverlay(graphics, timeNow);
    }

    /**
     * The hit splash and spark share hitTime and hitX/hitY; each is drawn until its animation
     * finishes.
     */
    private void drawHit(Graphics graphics, long timeNow) {
        if (!isHitDone(timeNow)) {
            hitAnim.draw(graphics, hitEffect, timeNow - hitTime, hitX, hitY, false);
        }
    }

    private void drawSpark(Graphics graphics, long timeNow) {
        if (!isSparkDone(timeNow)) {
            sparkAnim.draw(graphics, 1, timeNow - hitTime, hitX, hitY, false);
        }
    }

    /**
     * Draws the held victim, then repeats frame 0 below the unit down to the floor. Example: y 100
     * and a 40-pixel segment draw at 140, 180 and so on up to 340, the last step within 320 plus
     * one segment.
     */
    private void paintIdle(Graphics graphics, long timeNow) {
        if (getParent() != null) {
            getParent().drawSprite(graphics, timeNow);
        }
        int segment = anim.getHeight(0, 0);
        int next;
        for (int y = getY(); (next = y + segment) <= 320 + segment; y = next) {
            anim.draw(graphics, 0, timeNow - lastTick, getX(), next, mirrored);
        }
        anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
    }

    private void paintPursue(Graphics graphics, long timeNow) {
        switch (getState()) {
            case 12:
                if (animIndex != 10) {
                    for (int i = 0; i < orbitX.length; i++) {
                        anim.draw(graphics, 9, timeNow - lastTick, orbitX[i], orbitY[i], true);
                    }
                    anim.draw(graphics, 8, timeNow - lastTick, anchorX, anchorY, true);
                }
                anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                break;
            default:
                if (isVisible(timeNow)) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                    break;
                }
                if (timeNow % 1000L > 50L) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                }
                break;
        }
        if (getState() == 4 && aimed) {
            drawMarkers(graphics, timeNow);
        }
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        if (getState() == 5) {
            drawExplosions(graphics, timeNow);
        }
        drawOverlay(graphics, timeNow);
    }

    /**
     * Type 9. In the beam state, frames 6 and 7 are tiled upward by the beam width while above y
     * 36. The chain is drawn upward from the unit, the first step by the head height and later
     * steps by the link height.
     */
    private void paintWander(Graphics graphics, long timeNow) {
        int headHeight = anim.getHeight(0, 0);
        int linkHeight = anim.getHeight(1, 0);
        int beamWidth = anim.getWidth(6, 0);
        if (getState() == 2) {
            int next;
            for (int y = getY(); (next = y - beamWidth) > 36; y = next) {
                anim.draw(graphics, 6, timeNow, getX(), next, mirrored);
                anim.draw(graphics, 7, timeNow, getX(), next, mirrored);
            }
        }
        // chain up to the ceiling
        int y = getY();
        int step = headHeight;
        int next;
        for (; (next = y - step) > 36; y = next, step = linkHeight) {
            anim.draw(graphics, 1, timeNow, getX(), next, mirrored);
        }
        anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
    }

    /**
     * The sniper types draw the beam body in states 3 and 4.
     */
    private void paintSniper(Graphics graphics, long timeNow) {
        switch (getState()) {
            case 3:
                paintBeamBody(graphics, timeNow);
                break;
            case 4:
                paintBeamBody(graphics, timeNow);
                break;
            default:
                if (isVisible(timeNow)) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                    break;
                }
                if (timeNow % 1000L > 50L) {
                    anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
                }
                break;
        }
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        if (getState() == 5 && animIndex != 7) {
            drawDeath(graphics, timeNow);
        }
        drawOverlay(graphics, timeNow);
    }

    private void paintBeamSweep(Graphics graphics, long timeNow) {
        Frame a = getBox(timeNow, 1);
        if (a != null) {
            drawBeam(graphics, getX() + a.left + (a.width >> 1), getY() + a.top + (a.height >> 1), -3, pointY);
        }
        anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
    }

    /**
     * Type 10 mirror of paintWander, tiling downward while below y 320.
     */
    private void paintRush(Graphics graphics, long timeNow) {
        int headHeight = anim.getHeight(3, 0);
        int linkHeight = anim.getHeight(4, 0);
        int beamWidth = anim.getWidth(6, 0);
        if (getState() == 2) {
            int next;
            for (int y = getY(); (next = y + beamWidth) < 320; y = next) {
                anim.draw(graphics, 6, timeNow, getX(), next, mirrored);
                anim.draw(graphics, 7, timeNow, getX(), next, mirrored);
            }
        }
        // chain down to the floor
        int y = getY();
        int step = headHeight;
        int next;
        for (; (next = y + step) < 320; y = next, step = linkHeight) {
            anim.draw(graphics, 4, timeNow, getX(), next, mirrored);
        }
        anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
    }

    private void paintDefault(Graphics graphics, long timeNow) {
        if (isVisible(timeNow)) {
            anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        } else if (timeNow % 1000L > 50L) {
            anim.draw(graphics, animIndex, timeNow - lastTick, getX(), getY(), mirrored);
        }
        drawHit(graphics, timeNow);
        drawSpark(graphics, timeNow);
        if (getState() == 5 && animIndex != 7) {
            drawDeath(graphics, timeNow);
        }
        drawOverlay(graphics, timeNow);
    }

    /**
     * Entry point for all damage. Stones and type 7 take none; mines vanish and pillars break only
     * on hit kinds 1 to 4; bosses ignore hits during their entrance. Otherwise, while the unit is
     * alive, the damage digits show damage * 3 + 2 (10 shows 32, 0 shows 0). hp drops, except for
     * type 44, and hp at or below 0 records the hit kind and enters death.
     */
    public final void takeHit(int damage, int hitType, Frame box, long timeNow) {
        if (getType() != 5 && getType() != 6 && getType() != 7) {
            if (getType() == 31) {
                if (hitType == 1 || hitType == 2 || hitType == 3 || hitType == 4) {
                    setActive(false);
                }
                return;
            }
            // bosses cannot be hit while entering
            if (getState() == 4 && (getType() == 4 || getType() == 3 || getType() == 26 || getType() == 32
                    || getType() == 42 || getType() == 39 || getType() == 43 || getType() == 45 || getType() == 46)) {
                return;
            }
            if (getType() == 47) {
                if (hitType == 1 || hitType == 2 || hitType == 3 || hitType == 4) {
                    setState((byte) 5, timeNow);
                }
                return;
            }
            if (getState() != 5 && getState() != 7) {
                clearDigits();
                setDigits(damage * 3 + (damage <= 0 ? 0 : 2), timeNow);
                if (getType() != 44) {
                    setHp(getHp() - damage);
                }
                if (getHp() <= 0) {
                    setHp(0);
                    lastHitType = hitType;
                    setState((byte) 5, timeNow);
                } else {
                    // lastHitTime drives the blink in the paint methods.
                    lastHitTime = timeNow;
                    switch (getType()) {
                        case 3:
                        case 26:
                        case 32:
                        case 39:
                            onBossHit(timeNow, hitType, box);
                            break;
                        case 4:
                            onPursueHit(timeNow, hitType, box);
                            break;
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                            onShooterHit(timeNow, hitType, box);
                            break;
                        default:
                            onUnitHit(timeNow, hitType, box);
                            break;
                    }
                }
                // Only non-boss units update the shared enemy bar here.
                switch (getType()) {
                    case 3:
                    case 4:
                    case 26:
                    case 32:
                    case 39:
                    case 42:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                        return;
                    default:
                        updateEnemyBar(timeNow);
                        return;
                }
            }
        }
    }

    /**
     * Type 4: hits while it is idle in state 0 interrupt it into knockback, and kinds 1 to 4 also
     * record the hit spot. At or below 30% hp it enters rage state 11 once; 360 of 1200 hp gives
     * exactly 30.
     */
    private void onPursueHit(long timeNow, int hitType, Frame box) {
        switch (hitType) {
            case 1:
            case 2:
            case 3:
            case 4:
                if (getState() == 0) {
                    interrupted = true;
                    lockedOn = true;
                    setState((byte) 16, timeNow);
                }
                if (box != null) {
                    hitX = getX() + box.left + (box.width >> 1);
                    hitY = getY() + box.top + (box.height >> 1);
                } else {
                    hitX = getX();
                    hitY = getY();
                }
                hitTime = timeNow;
                break;
            case 9:
                if (getState() == 0) {
                    interrupted = true;
                    lockedOn = true;
                    setState((byte) 16, timeNow);
                }
                break;
            default:
                break;
        }
        // rage below 30% life
        if (chooseMove() && getState() != 11 && getHp() * 100 / getMaxHp() <= 30) {
            setState((byte) 11, timeNow);
        }
    }

    /**
     * Boss reaction. Kinds 1 to 3 push back lightly; kind 4 pushes heavily, with a random drop of
     * up to 20 pixels either way. Light and heavy hits count in hitStreak; from the twelfth hit
     * on, the knockback target is still set but state 16 is skipped, so the boss keeps acting
     * until a melee attack resets the streak. Kind 9 knocks back in place, and other kinds cause
     * no reaction.
     */
    private void onBossHit(long timeNow, int hitType, Frame box) {
        int pushBack = 0;
        int drop = 0;
        knockShift = 1;
        switch (hitType) {
            case 1:
            case 2:
            case 3:
                pushBack = 3;
                knockShift = 1;
                hitEffect = 1;
                break;
            case 4:
                pushBack = 48;
                drop = FixedTrig.randomInt(-20, 20);
                knockShift = 4;
                hitEffect = 1;
                break;
            default:
                break;
        }
        switch (hitType) {
            case 1:
            case 2:
            case 3:
            case 4:
                hitStreak++;
                setKnockback(timeNow, box, pushBack, drop);
                if (hitStreak < 12) {
                    break;
                }
                return;
            case 9: {
                interrupted = true;
                destX = getX();
                fallY = getY() + drop;
                Frame own = getBox(timeNow, 0);
                if (own != null) {
                    hitX = getX() + own.left + (own.width >> 1);
                    hitY = getY() + own.top + (own.height >> 1);
                } else {
                    hitX = getX();
                    hitY = getY();
                }
                break;
            }
            default:
                return;
        }
        stateStart = timeNow;
        setState((byte) 16, timeNow);
    }

    /**
     * Types 42 to 46 do not enter knockback from a hit. For kinds 1 to 4 and 9, only the hit spot,
     * fallY, interrupted and hitTime are updated.
     */
    private void onShooterHit(long timeNow, int hitType, Frame box) {
        int drop = 0;
        knockShift = 1;
        switch (hitType) {
            case 1:
            case 2:
            case 3:
                knockShift = 1;
                hitEffect = 1;
                break;
            case 4:
                drop = FixedTrig.randomInt(-20, 20);
                knockShift = 4;
                hitEffect = 1;
                break;
            default:
                break;
        }
        switch (hitType) {
            case 1:
            case 2:
            case 3:
            case 4:
                interrupted = true;
                if (box != null) {
                    hitX = box.left + (box.width >> 1);
                    hitY = box.top + (box.height >> 1);
                } else {
                    Frame own = getBox(timeNow, 0);
                    if (own != null) {
                        hitX = getX() + own.left + (own.width >> 1);
                        hitY = getY() + own.top + (own.height >> 1);
                    } else {
                        hitX = getX();
                        hitY = getY();
                    }
                }
                fallY = getY() + drop;
                break;
            case 9: {
                interrupted = true;
                Frame own = getBox(timeNow, 0);
                if (own != null) {
                    hitX = getX() + own.left + (own.width >> 1);
                    hitY = getY() + own.top + (own.height >> 1);
                } else {
                    hitX = getX();
                    hitY = getY();
                }
                break;
            }
            default:
                return;
        }
        hitTime = timeNow;
    }

    /**
     * Small-unit reaction: the same push values as onBossHit but with no streak limit, always
     * ending in knockback for kinds 1 to 4 and 9.
     */
    private void onUnitHit(long timeNow, int hitType, Frame box) {
        int pushBack = 0;
        int drop = 0;
        knockShift = 1;
        switch (hitType) {
            case 1:
            case 2:
            case 3:
                pushBack = 3;
                knockShift = 1;
                hitEffect = 1;
                break;
            case 4:
                pushBack = 48;
                drop = FixedTrig.randomInt(-20, 20);
                knockShift = 4;
                hitEffect = 1;
                break;
            default:
                break;
        }
        switch (hitType) {
            case 1:
            case 2:
            case 3:
            case 4:
                setKnockback(timeNow, box, pushBack, drop);
                break;
            case 9: {
                interrupted = true;
                destX = getX();
                fallY = getY() + drop;
                Frame own = getBox(timeNow, 0);
                if (own != null) {
                    hitX = getX() + own.left + (own.width >> 1);
                    hitY = getY() + own.top + (own.height >> 1);
                } else {
                    hitX = getX();
                    hitY = getY();
                }
                break;
            }
            default:
                return;
        }
        stateStart = timeNow;
        setState((byte) 16, timeNow);
    }

    /**
     * Sets the knockback target. With an attacker frame, destX moves right by one to a few frame
     * widths (randomInt(1, 3)), and destY moves away by the offset of the own centre from the
     * attacker's centre: own centre 120 and attacker centre 110 give destY = y + 10. Without an
     * attacker frame, the target is the current spot.
     */
    private void setKnockback(long timeNow, Frame box, int pushBack, int drop) {
        interrupted = true;
        if (box != null) {
            destX = getX() + box.width * FixedTrig.randomInt(1, 3);
            hitX = box.left + (box.width >> 1);
            hitY = box.top + (box.height >> 1);
        } else {
            destX = getX();
            Frame own = getBox(timeNow, 0);
            if (own != null) {
                hitX = getX() + own.left + (own.width >> 1);
                hitY = getY() + own.top + (own.height >> 1);
            } else {
                hitX = getX();
                hitY = getY();
            }
        }
        fallY = getY() + drop;
        Frame own = getBox(timeNow, 0);
        if (own != null && box != null) {
            destY = getY() + (getY() + own.top + (own.height >> 1) - (box.top + (box.height >> 1)));
        } else {
            destY = getY();
        }
    }

    /**
     * Sends the unit to a new home through state 15. homeX and homeY are stored after the entry,
     * and recalled is set even if the entry was refused.
     */
    public final void recallTo(long timeNow, int homeX, int homeY) {
        setState((byte) 15, timeNow);
        this.homeX = homeX;
        this.homeY = homeY;
        recalled = true;
    }

    /**
     * The hit and spark effects run from hitTime; the death explosion runs from deathTime.
     */
    private boolean isHitDone(long timeNow) {
        return hitAnim.isFinished(hitEffect, (int) (timeNow - hitTime));
    }

    private boolean isSparkDone(long timeNow) {
        return sparkAnim.isFinished(1, (int) (timeNow - hitTime));
    }

    private boolean isExplosionDone(long timeNow) {
        return explosionAnim.isFinished(explosionIndex, (int) (timeNow - deathTime));
    }

    // true when the segment crosses the target box or lies fully inside it
    private static boolean beamCrosses(int x1, int y1, int x2, int y2, Sprite target, Frame box) {
        // Runs four edge tests. When all four return 2, the segment counts only if both its ends
        // lie strictly inside the box.
        int top = Frame.segmentIntersection(x1, y1, x2, y2, target.getX() + box.left, target.getY() + box.top,
                target.getX() + box.left + box.width, target.getY() + box.top);
        int right = Frame.segmentIntersection(x1, y1, x2, y2, target.getX() + box.left + box.width, target.getY() + box.top,
                target.getX() + box.left + box.width, target.getY() + box.top + box.height);
        int bottom = Frame.segmentIntersection(x1, y1, x2, y2, target.getX() + box.left, target.getY() + box.top + box.height,
                target.getX() + box.left + box.width, target.getY() + box.top + box.height);
        int left = Frame.segmentIntersection(x1, y1, x2, y2, target.getX() + box.left, target.getY() + box.top,
                target.getX() + box.left, target.getY() + box.top + box.height);
        if (2 == top && 2 == right && 2 == bottom && 2 == left) {
            if (target.getX() + box.left < x1 && x1 < target.getX() + box.left + box.width && target.getY() + box.top < y1
                    && y1 < target.getY() + box.top + box.height && target.getX() + box.left < x2
                    && x2 < target.getX() + box.left + box.width && target.getY() + box.top < y2
                    && y2 < target.getY() + box.top + box.height) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * overrideSpeed wins when positive; otherwise the base speed is used.
     */
    private int getMoveSpeed() {
        if (overrideSpeed > 0) {
            return overrideSpeed;
        }
        return speed;
    }

    /**
     * Grade 1 or lower uses palette 0; grade n above that uses palette n - 1, so grade 3 uses
     * palette 2.
     */
    private int getPalette() {
        if (grade - 1 <= 0) {
            return 0;
        }
        return grade - 1;
    }

    /**
     * Stores the value in layer; spawn passes 0.
     */
    public final void setStartDelay(int al) {
        this.layer = al;
    }

    public void setAnimation(Animation a) {
        anim = a;
    }

    /**
     * The goal point of the trailing and charge moves is destX/destY.
     */
    private int getGoalX() {
        return destX;
    }

    private int getGoalY() {
        return destY;
    }
}
