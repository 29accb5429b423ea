/*
 * Runs pooled projectile and effect sprites. spawn resets a sprite for a given kind, setState
 * picks an animation from the kind and state, and update runs each tick, branching on state and
 * then on the sprite's type. In state 0 a sprite moves and applies its type's bounds, homing or
 * orbit rule. It then checks collisions: side 0 sprites test against active side 1 entries of the
 * projectile array, and all others test the hero. State 1 plays out an attack or explosion until
 * its timer ends, state 2 carries the hero, and state 3 waits and then aims at the hero. New
 * children come from inactive or empty slots of the shared projectile array.
 */
package z.playw.DragonGuardian;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.Frame;

/*
 * Projectile and effect sprite. Its behaviour is chosen by its kind
 * and by its life ticks value.
 */
public final class GuardianUnit extends Sprite {

    /**
     * Target point for the approach used by types 16 and 17; set through setPhase.
     */
    private int targetX;
    /**
     * Target y for the same approach; set through setLane.
     */
    private int targetY;
    /**
     * Damage dealt on contact, reset to 4 by spawn; arc children copy it, and type 35 deals four
     * times this value.
     */
    public int power;
    /**
     * Orbit duration for type 30, measured from lastTick; -1 keeps the sprite orbiting with no
     * time limit.
     */
    public long timeout;
    /**
     * Orbit distance from the parent's box centre for type 30, reset to 40 by spawn.
     */
    public int radius;
    /**
     * Orbit position in degrees for type 30, stepped by 15 each update and kept in 0..359.
     */
    public int angle;

    public final void spawn(final long currentTime, final int kind) {
        // side must be set before setState runs, because setState chooses its handler from side.
        side = kind;
        // Life ticks are cleared here, so a caller that wants a lifetime must set it after spawn,
        // as the child spawners do.
        setLifeTicks(0);
        setState((byte) 0, currentTime);
        setActive(true);
        power = 4;
        timeout = -1L;
        radius = 40;
        angle = 0;
    }

    public final void setState(final byte newState, final long currentTime) {
        // Picks the animation table by side; kinds 0, 1 and any value not listed fall to the
        // default handler.
        switch (side) {
            case 2:
                handleState2(newState, currentTime);
                return;
            case 3:
                handleState3(newState, currentTime);
                return;
            case 4:
                handleState4(newState, currentTime);
                return;
            case 5:
                handleState5(newState, currentTime);
                return;
            case 6:
                handleState6(newState, currentTime);
                return;
            case 7:
                handleState7(newState, currentTime);
                return;
            case 8:
                handleState8(newState, currentTime);
                return;
            case 9:
                handleState9(newState, currentTime);
                return;
            default:
                handleStateDefault(newState, currentTime);
        }
    }

    private void handleState6(final byte newState, final long currentTime) {
        // Kinds 5 to 9 stamp lastTick on every state change here, while the other handlers leave
        // it to the base class.
        lastTick = currentTime;
        super.setState(newState, currentTime);
        switch (newState) {
            case 1:
                setAnimation(1, false, currentTime);
                break;
            case 0:
            default:
                setAnimation(0, true, currentTime);
                break;
        }
    }

    private void handleState7(final byte newState, final long currentTime) {
        lastTick = currentTime;
        super.setState(newState, currentTime);
        switch (newState) {
            case 1:
                setAnimation(2, false, currentTime);
                break;
            case 2:
                setAnimation(2, false, currentTime);
                break;
            case 0:
            default:
                setAnimation(3, true, currentTime);
                break;
        }
    }

    private void handleState8(final byte newState, final long currentTime) {
        lastTick = currentTime;
        super.setState(newState, currentTime);
        switch (newState) {
            case 3:
                setAnimation(1, false, currentTime);
                break;
            case 0:
            default:
                setAnimation(0, true, currentTime);
                break;
        }
    }

    private void handleState9(final byte newState, final long currentTime) {
        lastTick = currentTime;
        super.setState(newState, currentTime);
        // States other than 0, 1 and 3 keep whatever animation was already playing.
        switch (newState) {
            case 1:
                setAnimation(0, false, currentTime);
                break;
            case 0:
                setAnimation(6, true, currentTime);
                break;
            case 3:
                setAnimation(5, false, currentTime);
                break;
        }
    }

    private void handleState5(final byte newState, final long currentTime) {
        lastTick = currentTime;
        super.setState(newState, currentTime);
        switch (newState) {
            case 0:
            default:
                setAnimation(12, true, currentTime);
                break;
        }
    }

    private void handleState4(final byte newState, final long currentTime) {
        super.setState(newState, currentTime);
        switch (newState) {
            case 1:
                setAnimation(0, false, currentTime);
                break;
            case 0:
            default:
                setAnimation(3, true, currentTime);
                break;
        }
    }

    private void handleState3(final byte newState, final long currentTime) {
        super.setState(newState, currentTime);
        switch (newState) {
            case 1:
                setAnimation(0, false, currentTime);
                break;
            case 0:
            default:
                setAnimation(3, true, currentTime);
                break;
        }
    }

    private void handleState2(final byte newState, final long currentTime) {
        super.setState(newState, currentTime);
        switch (newState) {
            case 1:
                setAnimation(0, false, currentTime);
                break;
            case 0:
            default:
                setAnimation(1, true, currentTime);
                break;
        }
    }

    private void handleStateDefault(final byte newState, final long currentTime) {
        super.setState(newState, currentTime);
        switch (newState) {
            case 0:
                // State 0 uses the sprite's own type as the animation index, so type 11 plays
                // animation 11.
                setAnimation(getType(), true, currentTime);
                break;
            case 1:
                setAnimation(0, false, currentTime);
                break;
            default:
                setAnimation(0, true, currentTime);
        }
    }

    private void spawnChildren(final long currentTime, final GameWorld world) {
        //loop through projectiles and reuse the inactive ones
        final Sprite[] sprites = GameWorld.getProjectiles();
        // The check after each increment stops the loop once spawnCount passes 3, so at most four
        // children are made, counts 0 to 3, one per direction below.
        final int MAX_INITIAL_SPAWN = 3;
        int spawnCount = 0;
        for (int i = 0; i < sprites.length; i++) {
            // Empty slots get a new sprite, so the pool fills lazily; a full pool yields fewer
            // than four children.
            if (null == sprites[i] || !sprites[i].isActive()) {
                if (null == sprites[i]) {
                    sprites[i] = new GuardianUnit();
                }
                sprites[i].anim = world.fire01Sprite;
                // Kind 1 selects the default state handler; the life of 14 is set after spawn
                // because spawn clears it.
                sprites[i].spawn(currentTime, 1);
                sprites[i].setLifeTicks(14);
                sprites[i].setX(getX());
                sprites[i].setY(getY());
                // one child per diagonal direction
                if (spawnCount == 0) {
                    sprites[i].setVelY(3);
                    sprites[i].setVelX(3);
                } else if (spawnCount == 1) {
                    sprites[i].setVelY(-3);
                    sprites[i].setVelX(3);
                } else if (spawnCount == 2) {
                    sprites[i].setVelY(3);
                    sprites[i].setVelX(-3);
                } else if (spawnCount == 3) {
                    sprites[i].setVelY(-3);
                    sprites[i].setVelX(-3);
                }
                spawnCount++;
                if (spawnCount > MAX_INITIAL_SPAWN) {
                    //done spawning
                    return;
                }
            }
        }
    }

    private void spawnInArc(final long currentTime, final GameWorld world, final int count) {
        //loop through projectiles and reuse the inactive ones
        final Sprite[] sprites = GameWorld.getProjectiles();
        // Unlike spawnChildren, this version copies the parent's power into each child.
        int spawnCount = 0;
        for (int i = 0; i < sprites.length; i++) {
            if (null == sprites[i] || !sprites[i].isActive()) {
                if (null == sprites[i]) {
                    sprites[i] = new GuardianUnit();
                }
                sprites[i].anim = world.fire01Sprite;
                sprites[i].spawn(currentTime, 1);
                // A life of 36 is set after spawn for the same reason as in spawnChildren.
                sprites[i].setLifeTicks(36);
                sprites[i].setX(getX());
                sprites[i].setY(getY());
                // Each child gets its own random heading, so a burst scatters instead of forming a
                // fixed pattern.
                final int thisAngle = FixedTrig.randomInt(0, 360);
                // The raw setters take the fixed-point sin and cos products directly, giving a
                // speed of 3 along the heading.
                sprites[i].setVelYRaw(FixedTrig.sin(thisAngle) * 3);
                sprites[i].setVelXRaw(FixedTrig.cos(thisAngle) * 3);
                ((GuardianUnit) sprites[i]).power = power;
                spawnCount++;
                // Stops once count children exist; with count 3 it returns right after the third,
                // or earlier if free slots run out.
                if (spawnCount > count - 1) {
                    //done spawning
                    return;
                }
            }
        }
    }

    public final void update(final long currentTime, final Sprite[] projSprites, final GameWorld world) {
        // A flashing sprite is frozen: no movement, collision or state logic runs.
        if (flashing) {
            return;
        }
        switch (getState()) {
            case 0: {
                move();
                updateInteraction(currentTime, projSprites, world);

                // Side 0 sprites only collide with side 1 projectiles and never reach the hero
                // checks below.
                if (0 == side) {
                    if (getType() == 11) {
                        // A type 11 sprite only waits for its position to pass x 60 and y 178,
                        // then starts its state 1 sequence with a white screen flash; it has no
                        // collision checks.
                        if (getX() > 60 && getY() > 178) {
                            setState((byte) 1, currentTime);
                            Engine.getInstance().setWhiteFlash(true);
                            setAnimation(4, false, currentTime);
                            setVelX(1);
                            setVelY(1);
                            return;
                        }
                        return;
                    }
                    for (int i = 0; i < projSprites.length; i++) {
                        // Skips empty or inactive slots, sprites not on side 1, and type 31
                        // sprites.
                        if (projSprites[i] == null || !projSprites[i].isActive() || projSprites[i].side != 1 || projSprites[i].getType() == 31) {
                            continue;
                        }
                        // Type 4 targets are tested box by box against their current animation
                        // frame; only boxes whose flags are 0 count.
                        if (projSprites[i].getType() == 4) {
                            final Vector pattern = projSprites[i].anim.getBoxes(projSprites[i].animIndex, currentTime, projSprites[i].mirrored);
                            final Frame ownBox = new Frame();
                            final Frame othBox = new Frame();
                            // This sprite's first box is moved to its world position so both boxes
                            // share coordinates.
                            ownBox.copyOffset(getX(), getY(), getBox(currentTime, 0));
                            for (int j = 0; j < pattern.size(); j++) {
                                final Frame boxAt = (Frame) pattern.elementAt(j);
                                if (0 == boxAt.getFlags()) {
                                    othBox.copyOffset(projSprites[i].getX(), projSprites[i].getY(), boxAt);
                                    if (Frame.overlaps(othBox, ownBox)) {
                                        // Type 15 does no damage to what it hits, but it still
                                        // enters state 1 and plays animation 3 or 4 at random.
                                        if (getType() != 15) {
                                            projSprites[i].takeHit(Engine.getInstance().getHero().getDamage(), 0, othBox, currentTime);
                                        }
                                        setState((byte) 1, currentTime); // force it to explode
                                        switch (getType()) {
                                            case 15:
                                                setAnimation(3 + FixedTrig.randomInt(0, 1), false, currentTime);
                                                setVelX(1); //reverse direction
                                                setVelY(-1); //reverse direction
                                                break;
                                            default:
                                                // Swapping the sheet after setState keeps the state
                                                // 1 animation index chosen there but draws it from
                                                // the explosion sheet.
                                                anim = world.explosion01;
                                        }
                                        // the shot is spent: stop checking
                                        return;
                                    }
                                }
                            }
                        } else {
                            // A path overlap calls tickTimer on the other sprite instead of
                            // dealing damage, and the return ends the check after one hit.
                            if (projSprites[i].overlapsPath(currentTime, this)) {
                                setState((byte) 1, currentTime);
                                setVelX(1); //reverse direction
                                switch (getType()) {
                                    case 15:
                                        setAnimation(3 + FixedTrig.randomInt(0, 1), false, currentTime);
                                        setVelX(1); //reverse direction
                                        setVelY(-1); //reverse direction
                                        break;
                                    default:
                                        anim = world.explosion01;
                                }
                                if (getType() != 15) {
                                    projSprites[i].tickTimer();
                                }
                                return;
                            } else if (touches(currentTime, projSprites[i], 0, 0)) {
                                setState((byte) 1, currentTime);
                                if (getType() != 15) {
                                    projSprites[i].takeHit(Engine.getInstance().getHero().getDamage(), 0, getContactBox(currentTime, projSprites[i], 0, 0), currentTime);
                                }
                                setVelX(1); //reverse direction
                                switch (getType()) {
                                    case 15:
                                        setAnimation(3 + FixedTrig.randomInt(0, 1), false, currentTime);
                                        setVelX(1); //reverse direction
                                        setVelY(-1); //reverse direction
                                        break;
                                    default:
                                        anim = world.explosion01;
                                }
                                return;
                            }
                        }
                    }
                    return; //stop executing
                }
                // Set to false when a path hit has already been handled, so the same tick doesn't
                // also deal contact damage.
                boolean performHeroUpdate = true;
                //evaluate if this projectile's path crosses the hero
                if (getType() != 18
                        && getType() != 22
                        && getType() != 33
                        && getType() != 30
                        && world.getHero().overlapsPath(currentTime, this)) {
                    // A path hit on the hero calls tickTimer on the hero and ends this sprite's
                    // flight in most types; type 16 only changes to state 1 if it isn't already
                    // there.
                    switch (getType()) {
                        case 16:
                            if (getState() != 1) {
                                setState((byte) 1, currentTime);
                            }
                            world.getHero().tickTimer();
                            performHeroUpdate = false;
                            break;
                        case 18:
                            performHeroUpdate = true;
                            break;
                        case 21:
                            setState((byte) 1, currentTime);
                            setVelX(-1); //reverse direction
                            setVelY(0);
                            world.getHero().tickTimer();
                            performHeroUpdate = false;
                            break;
                        case 22:
                            performHeroUpdate = true;
                            break;
                        case 25:
                            setState((byte) 1, currentTime);
                            setVelX(-1); //reverse direction
                            setVelY(0);
                            setAnimation(1, false, currentTime);
                            world.getHero().tickTimer();
                            performHeroUpdate = false;
                            break;
                        default:
                            setState((byte) 1, currentTime);
                            setVelX(-1); //reverse direction
                            setVelY(0);
                            anim = world.explosion00;
                            world.getHero().tickTimer();
                            performHeroUpdate = false;
                            break;
                    }
                }
                // Contact damage: each type sets its damage and lane, and all except 22 apply it
                // through the single takeHit call after the switch.
                if (performHeroUpdate && touches(currentTime, world.getHero(), 0, 0)) {
                    final int damage;
                    final int damageLane;
                    switch (getType()) {
                        case 16:
                            if (getState() != 1) {
                                setState((byte) 1, currentTime);
                            }
                            damage = power;
                            damageLane = 0;
                            break;
                        case 18:
                            damage = power;
                            damageLane = 0;
                            break;
                        case 21:
                            setState((byte) 1, currentTime);
                            setVelX(-1); //reverse direction
                            setVelY(0);
                            damage = power;
                            // Type 21 is the only type that passes lane 12 instead of 0.
                            damageLane = 12;
                            break;
                        case 22:
                            // attach to the hero and carry it
                            if (world.getHero().getState() != 9 && !world.getHero().isDead()) {
                                setState((byte) 2, currentTime);
                                setParent(world.getHero());
                                setX(world.getHero().getX());
                                setY(world.getHero().getY());
                                world.getHero().setParent(this);
                                getParent().hold(currentTime, 8);
                                setHealth(power);
                                return;
                            }
                            return;
                        case 25:
                            setState((byte) 1, currentTime);
                            setVelX(-1); //reverse direction
                            setVelY(0);
                            setAnimation(1, false, currentTime);
                            damage = power;
                            damageLane = 0;
                            break;
                        case 30:
                            damage = power;
                            damageLane = 0;
                            break;
                        case 35:
                            setState((byte) 1, currentTime);
                            setVelX(-1); //reverse direction
                            setVelY(0);
                            anim = world.explosion00;
                            // Type 35 quadruples its power: at the default power of 4 the hit
                            // deals 16.
                            damage = power << 2;
                            damageLane = 0;
                            break;
                        default:
                            setState((byte) 1, currentTime);
                            setVelX(-1); //reverse direction
                            setVelY(0);
                            anim = world.explosion00;
                            damage = power;
                            damageLane = 0;
                            break;
                    }
                    // Receives the damage and lane chosen by the switch, plus the overlap of the
                    // two sprites as the hit box.
                    world.getHero().takeHit(damage, damageLane, getContactBox(currentTime, world.getHero(), 0, 0), currentTime);
                }
                return;
            }
            case 1:
                // State 1 covers the explosion or attack phase, so movement and the state 0
                // collision checks stop.
                updateAttack(currentTime, world);
                return;
            case 2:
                if (null == getParent()) {
                    break;
                }
                // The parent is cast to Guardian, so state 2 assumes the carried sprite is a
                // Guardian.
                if (((Guardian) getParent()).isDead()) {
                    getParent().setParent(null);
                    setParent(null);
                    setActive(false);
                    return;
                }
                //automatically detach after 5 seconds or when worn out
                if (currentTime - lastTick > 5000L || getHealth() <= 0) {
                    getParent().release(currentTime, 8);
                    getParent().setParent(null);
                    setParent(null);
                    setActive(false);
                    return;
                }
                // The carried sprite is pinned to this one's position every tick.
                getParent().setX(getX());
                getParent().setY(getY());
                break;
            case 3:
                // Type 33 only waits out its timer and then relaunches in state 0 with the
                // velocity it already had; the other types aim at the hero first.
                if (getType() != 33) {
                    steerTowardPlayer(currentTime);
                } else {
                    if (tickTimerDone(currentTime)) {
                        setState((byte) 0, currentTime);
                    }
                }
                return;
            default:
                break;
        }
    }

    private void steerTowardPlayer(final long currentTime) {
        //tracking the hero position after the anim
        if (tickTimerDone(currentTime)) {
            final int velXSign,
                    velYSign;
            final int refX = Engine.getInstance().getHero().getX() - getX();
            final int refY = Engine.getInstance().getHero().getY() - getY();
            final int refAbsX = Math.abs(refX);
            final int refAbsY = Math.abs(refY);
            // Speed is taken from |velX| alone; the old velY doesn't count, and a sprite with velX
            // 0 stays still.
            final int fx = Math.abs(velX);
            // If the sprite sits exactly on the hero, it defaults to moving horizontally at full
            // speed.
            if (refAbsY == 0 && refAbsX == 0) {
                velX = fx;
                velY = 0;
            } else {
                // The axis with the larger gap gets the full speed and the other is scaled by the
                // gap ratio with integer division. Example: fx 4, refX 30, refY -10 gives velX 4
                // and velY 4*10/30 = 1.
                if (refAbsY > refAbsX) {
                    velX = fx * refAbsX / refAbsY;
                    velY = fx; //the direction sign is calculated later
                } else if (refAbsY < refAbsX) {
                    velX = fx;
                    velY = fx * refAbsY / refAbsX;
                } else {
                    velX = fx;
                    velY = fx;//the direction sign is calculated later
                }
            }
            // Signs are applied last, so the example above ends as velX 4 and velY -1. A zero gap
            // counts as negative, but its speed is already 0 there.
            velXSign = refX > 0 ? velX : -velX; //the direction sign
            velYSign = refY > 0 ? velY : -velY;//the direction sign
            velX = velXSign;
            velY = velYSign;
            // Returning to state 0 lets the sprite fly and collide again.
            setState((byte) 0, currentTime); //LAUNCH
        }
    }

    private void updateAttack(final long currentTime, final GameWorld world) {
        switch (getType()) {
            case 16:
                // Type 16 plays animation 0, then animation 2 once its timer ends, then disappears
                // when that timer ends too. It keeps hurting the hero on contact every tick while
                // this runs.
                if (animIndex == 0) {
                    if (tickTimerDone(currentTime)) {
                        setAnimation(2, false, currentTime);
                    }
                } else if (animIndex == 2) {
                    if (tickTimerDone(currentTime)) {
                        setActive(false);
                    }
                }
                if (touches(currentTime, world.getHero(), 0, 0)) {
                    world.getHero().takeHit(power, 0, getContactBox(currentTime, world.getHero(), 0, 0), currentTime);
                }
                return;
            default:
                // Other types remove themselves when the timer ends and until then drift along x
                // at their current horizontal speed.
                if (tickTimerDone(currentTime)) {
                    setActive(false);
                    return;
                }
                setX(getX() + getVelX());
        }
    }

    private void updateInteraction(final long currentTime, final Sprite[] projectiles, final GameWorld world) {
        switch (getType()) {
            case 11:
                // Type 11 is removed once it leaves past the right or bottom of the 240 by 320
                // area.
                if (getX() > 240 || getY() > 320) {
                    setActive(false);
                }
                break;
            case 13:
                if (getX() < 0) {
                    setActive(false);
                }
                break;
            case 15:
                // Type 15 is removed past the right edge, or above y 36 while still rising.
                if (getX() > 240 || (getY() < 36 && getVelY() < 0)) {
                    setActive(false);
                }
                break;
            case 16:
                // Type 16 homes on targetX and targetY at its horizontal speed and enters state 1
                // when approach reports arrival.
                if (approach(targetX, targetY, getVelX(), 0, 0, true, currentTime, false)) {
                    setState((byte) 1, currentTime);
                }
                break;
            case 17:
                // On arrival type 17 bursts into up to four diagonal children and then removes
                // itself.
                if (approach(targetX, targetY, getVelX(), 0, 0, true, currentTime, false)) {
                    spawnChildren(currentTime, world);
                    setActive(false);
                }
                break;
            case 18:
                // Type 18 lasts 5000 ms from lastTick, scrolls with the world while scrolling
                // runs, and is removed once its box's right edge passes x 0.
                if (currentTime - lastTick > 5000L) {
                    setActive(false);
                }
                if (!world.isScrollStopped()) {
                    posX -= world.getUnitScrollSpeed();
                }
                final Frame interactBox = getBox(currentTime, 0);
                // Without a box the sprite's own x is tested, so it is removed as soon as its
                // anchor leaves the left edge.
                if (interactBox != null ? getX() + interactBox.width < 0 : getX() < 0) {
                    setActive(false);
                }
                break;
            case 19:
                updateOrbit(currentTime, world);
                return;
            case 27: {
                //object goes off screen
                if (getY() > 320) {
                    setActive(false);
                }
                break;
            }
            case 30:
                // An orbiting sprite cannot outlive its parent.
                if (getParent() == null || !getParent().isActive()) {
                    setParent(null);
                    setActive(false);
                    return;
                }
                if (timeout == -1L || currentTime - lastTick < timeout) {
                    // At 15 degrees per update a full circle takes 24 updates; the modulo wraps
                    // 345 + 15 back to 0.
                    angle += 15;
                    angle %= 360;
                } else {
                    // leave the orbit along the current direction
                    setLifeTicks(28);
                    // On timeout the sprite takes a life of 28 ticks and leaves along the current
                    // angle at six times the fixed-point sine and cosine, then drops its parent.
                    velY = 6 * FixedTrig.sin(angle);
                    velX = 6 * FixedTrig.cos(angle);
                    setParent(null);
                    return;
                }
                //Move around the parent in circle
                final Frame parentBox = getParent().getBox(currentTime, 0);
                final int px, py;
                if (parentBox != null) {
                    // The orbit centre is the middle of the parent's box, found from its left or
                    // top offset plus half its width or height. The fixed-point offset from radius
                    // and angle is converted back to pixels.
                    px = getParent().getX() + parentBox.left + (parentBox.width >> 1) + FixedTrig.toInt(radius * FixedTrig.cos(angle));
                    py = getParent().getY() + parentBox.top + (parentBox.height >> 1);
                } else {
                    px = getParent().getX() + FixedTrig.toInt(radius * FixedTrig.cos(angle));
                    py = getParent().getY();
                }
                final int orbitY = py + FixedTrig.toInt(radius * FixedTrig.sin(angle));
                setX(px);
                setY(orbitY);
                return;
            case 35:
                updateOrbit(currentTime, world);
                // Fires a three-shot burst whenever the time since lastTick falls in the first 100
                // ms of a second. Example: an elapsed time of 2050 gives 50 and fires, and several
                // updates inside one window each fire.
                if ((currentTime - lastTick) % 1000L < 100L) {
                    spawnInArc(currentTime, world, 3);
                }
                return;
            default:
                if (getX() > 240 || getX() < 0) {
                    setActive(false);
                }
                if (getY() > 320 || getY() < 36) {
                    setActive(false);
                }
        }
    }

    private void updateOrbit(final long currentTime, final GameWorld world) {
        // For the first 2000 ms after lastTick the sprite homes at speed 3 on a point half the
        // hero's box height above the hero's y.
        if (currentTime - lastTick < 2000L) {
            // follow the hero for the first two seconds
            final Sprite heroSprite = world.getHero();
            final Frame boxAt = heroSprite.getBox(currentTime, 0);
            if (boxAt != null) {
                approach(heroSprite.getX(), heroSprite.getY() - (boxAt.height >> 1), 3, boxAt.width >> 1, boxAt.height >> 1, true, currentTime, false);
            }
        } else {
            // After homing, the first pass takes its velocity from the last position change, using
            // fixed-point 1 if x didn't change. Later passes move the sprite by that velocity and
            // remove it once it leaves the play area.
            if (getVelX() == 0) {
                velX = posX - prevPosX == 0 ? FixedTrig.toFixed(1) : posX - prevPosX;
                velY = posY - prevPosY;
            } else {
                posX += velX;
                posY += velY;
            }
            if (getX() > 240 || getX() < 0) {
                setActive(false);
            }
            if (getY() > 320 || getY() < 36) {
                setActive(false);
            }
        }
    }

    private void move() {
        if (0 == side) {
            if (getType() == 11) {
                setX(getX() + getVelX());
                setY(getY() + getVelY());
            } else if (getType() == 15) {
                // Type 15 adds its height and width to its velocity every tick, so its speed keeps
                // changing as it flies.
                setVelY(getVelY() + getHeight());
                setVelX(getVelX() + getWidth());
                setX(getX() + getVelX());
                setY(getY() + getVelY());
            } else {
                // Other side 0 sprites move in raw fixed-point position units rather than through
                // setX and setY.
                posX += velX;
                posY += velY;
            }
            return;
        }
        switch (getType()) {
            case 13:
            case 14:
            case 25:
            case 27:
                setX(getX() + getVelX());
                setY(getY() + getVelY());
                break;
            // These types are moved, or kept in place, by updateInteraction and updateOrbit.
            case 16:
            case 17:
            case 18:
            case 19:
            case 30:
            case 35:
                //the move is done in updateInteraction
                return;
            case 21:
            case 28:
            case 31:
            case 33:
            case 34:
            case 36:
                posX += velX;
                posY += velY;
                break;
            default:
                // Types not listed ignore their velocity and slide 5 pixels left each tick.
                setX(getX() - 5);
        }
    }

    public final void hold(final long currentTime, final int kind) {
        // Being held removes this sprite; release and takeHit do nothing, so these sprites can't
        // be damaged.
        setActive(false);
    }

    public final void release(final long currentTime, final int kind) {
    }

    public final void takeHit(final int damage, final int hitType, final Frame b, final long time) {
    }

    public final void setPhase(final int phase) {
        // The value is stored as the approach target x for types 16 and 17.
        this.targetX = phase;
    }

    public final void setLane(final int lane) {
        this.targetY = lane;
    }

    public final void draw(final Graphics g, final long currentTime) {
        // A type 22 sprite draws the carried sprite first, so its own image is painted on top.
        if (getType() == 22) {
            if (getParent() != null) {
                getParent().drawSprite(g, currentTime);
            }
        }
        super.draw(g, currentTime);
    }
}
