/*
 * A homing pickup that first coasts on its launch velocity, then steers toward the hero with ever
 * more speed. It keeps a short trail of earlier positions for drawing. Once it touches the hero,
 * it plays a pickup animation and then adds its hp value to the hero's hp, charge or score. State
 * 0 is the flight and state 1 is the pickup; the side value picks both the animation set and the
 * reward. spawn resets the speed, the trail and the state, so each reuse has to go through it.
 */
package z.playw.DragonGuardian;

import javax.microedition.lcdui.Graphics;

import z.playw.j2me.graphics.Frame;

public final class SkillAttack extends Sprite {
  /**
   * Fixed-point homing speed: it starts at 0 on every spawn and grows by 8192 per flying update
   * until it reaches FixedTrig.toFixed(10).
   */
  private int homingSpeed = 0;

  // last positions, drawn behind the sprite as a trail
  private int[][] trail = {{-1, -1}, {-1, -1}, {-1, -1}};

  public SkillAttack() {
  }

  public final void hold(long l, int i) {
  }

  public final void release(long l, int i) {
  }

  public final void spawn(long l, int i) {
    setActive(true);
    side = i;
    anim = Engine.getInstance().hunSprite;
    homingSpeed = 0;

    for (int k = 0; k < trail.length; k++) {
      trail[k][0] = -1;
      trail[k][1] = -1;
    }

    setState((byte)0, l);
  }

  public final void update(long l, Sprite[] sprites, GameWorld level) {
    if (getState() == 0) {
      int x = getX(), y = getY();
      // width and height serve here as per-tick changes to velX and velY; once a velocity reaches
      // or crosses zero the change is cleared and that axis stops, e.g. velX 6 with width -2 moves
      // posX by 6, 4, then 2 and stops.
      if (width != 0) {
        posX += velX;
        int dirX = velX > 0 ? 1 : -1;
        velX += width;
        if (dirX * velX <= 0)
          width = 0;
      }

      if (height != 0) {
        posY += velY;
        int dirY = velY > 0 ? 1 : -1;
        velY += height;
        if (dirY * velY <= 0)
          height = 0;
      }

      // home in on the hero's centre; on contact switch to the pickup state
      Sprite sprite;
      Frame frame;
      // The target is the hero's x with y raised by half the hero box height, and the reach radii
      // are half the box width and height.
      if ((frame = (sprite = level.getHero()).getBox(l, 0)) != null
          && approach(sprite.getX(), sprite.getY() - (frame.height >> 1),
              FixedTrig.toInt(homingSpeed), frame.width >> 1, frame.height >> 1,
              true, l, false))
      {
        setState((byte)1, l);
        return;
      }

      if ((homingSpeed += 8192) > FixedTrig.toFixed(10))
        homingSpeed = FixedTrig.toFixed(10);

      // x and y were read before this tick's movement, so trail[0] holds the previous position;
      // the trail shifts only when that position changed, so a still sprite never fills its trail
      // with copies.
      if (trail[0][0] != x || trail[0][1] != y) {
        for (int k = trail.length - 1; k > 0; k--) {
          trail[k][0] = trail[k - 1][0];
          trail[k][1] = trail[k - 1][1];
        }

        trail[0][0] = x;
        trail[0][1] = y;
      }
    } else if (getState() == 1) {
      Guardian hero = level.getHero();
      // The reward waits for the pickup animation timer; deactivating first means a later update
      // cannot pay it a second time.
      if (tickTimerDone(l) && !hero.isDead()) {
        setActive(false);
        // Side 0 tops up hp up to getMaxHp, side 1 adds charge up to 100, and side 2 adds to the
        // static score with no cap.
        if (side == 0) {
          hero.setHp(hero.getHp() + getHp());
          if (hero.getHp() > hero.getMaxHp()) {
            hero.setHp(hero.getMaxHp());
            return;
          }
        } else if (side == 1) {
          hero.setCharge(hero.getCharge() + getHp());
          if (hero.getCharge() > 100) {
            hero.setCharge(100);
            return;
          }
        } else if (side == 2)
          Guardian.setScore(Guardian.getScore() + getHp());
      }
    }

  }

  public final void draw(Graphics g, long l) {
    // The trail is drawn oldest first with frames past animIndex, and unset entries (-1) are
    // skipped, so the live sprite drawn last ends up on top.
    for (int i = trail.length - 1; i > -1; i--) {
      if (trail[i][0] != -1)
        this.anim.draw(g, animIndex + i + 1, l - lastTick, trail[i][0],
            trail[i][1], mirrored);
    }
    super.draw(g, l);
  }

  public final void takeHit(int x, int y, Frame frame, long l) {
  }

  public final void setState(byte b, long l) {
    super.setState(b, l);
    // Side 0 uses animations 4 and 1, side 1 uses 8 and 3, and any other side uses 14 and 13; only
    // side 0 clears its trail on pickup.
    if (side == 0) {
      if (getState() == 0) {
        setAnimation(4, true, l);
      } else if (getState() == 1) {
        for (int i = 0; i < this.trail.length; i++) {
          this.trail[i][0] = -1;
          this.trail[i][1] = -1;
        }

        setAnimation(1, false, l);
      }
    } else if (side == 1) {
      if (getState() == 0) {
        setAnimation(8, true, l);
      } else if (getState() == 1) {
        setAnimation(3, false, l);
      }
    } else if (getState() == 0) {
      setAnimation(14, true, l);
    } else if (getState() == 1) {
      setAnimation(13, false, l);
    }
  }
}
