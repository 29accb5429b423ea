/*
 * Abstract base for game objects that keeps position, velocity and size in FixedTrig fixed-point
 * and converts at the accessors. Each animation is timed from a stored start tick: lastTick for
 * the body, pathStart for an attached path animation, and digitTime for a floating number readout.
 * Collision helpers build world-space boxes in the shared static frames boxA and boxB, so each
 * call overwrites the previous result. Movement helpers step toward a target and clamp to a
 * 240-wide play area whose vertical range runs from 36 down to 320.
 */
package z.playw.DragonGuardian;

import javax.microedition.lcdui.Graphics;
import z.playw.j2me.graphics.Animation;
import z.playw.j2me.graphics.Frame;

public abstract class Sprite {
	protected short spriteId = -1;		
	/**
	 * Written by setLifeTicks and returned by getType.
	 */
	private int lifeTicks;		
	protected int width;	
	protected int height;	
	private int maxHp;		
	protected boolean active;		
	protected byte state;		 
	protected long lastTick; 	
	/**
	 * updatePath casts side 0 sprites to Guardian, and side 1 places the path animation to the
	 * left of the body instead of the right.
	 */
	protected int side;			
	protected int posX;			    
	protected int posY;			
	/**
	 * Holds the fixed-point position from before the latest setX, read back by getPrevX.
	 */
	protected int prevPosX;	
	protected int prevPosY;			
	protected int velX;			
	protected int velY;			
	protected Animation anim;			
	protected int animIndex;	
    protected boolean mirrored;		
    public Animation digitFont;
    public int[] digits;
    public long digitTime;	
    protected Sprite parent;	
    protected int health;	
    protected Animation path;	
    protected int pathIndex;  
    /**
     * Path stage: 0 is the intro, 1 the active loop, 2 the outro; pathIndex follows the same
     * numbers.
     */
    private int stateCode;	    
    protected long pathStart;	
    /**
     * A value of -1 means no path is updated or drawn; startPath sets it to 5 and tickTimer counts
     * it down to 0.
     */
    private int timer = -1;	
    /**
     * Offset from the sprite position at which the path animation is drawn and tested; recomputed
     * by updatePath.
     */
    protected int offsetX;		
    protected int offsetY;			
    public boolean flashing;	
    protected int hp;		    	
    
    public static long lastHitTime;
    public static int frameCounter;
    
    /**
     * Scratch frames reused by every collision call on every sprite, which avoids allocation but
     * means results are shared.
     */
    public static Frame boxA = new Frame();	
    public static Frame boxB = new Frame(); 
    
	public final int getSpriteId() {
		return spriteId;
	}

	public final void setSpriteId(int value) {
		this.spriteId = (short) value;
	}
	
	public final byte getState() {
		return this.state;
	}
	
	public void setState(byte state, long tick) {
		this.state = state;
		this.lastTick = tick;
	}
	
	/**
	 * collisionMode selects which box of the current frame to return, using time elapsed since
	 * lastTick.
	 */
	public final Frame getBox(long tick, int collisionMode) {
		return this.anim.getFrame(this.animIndex, 
				tick - this.lastTick, 
				this.mirrored, collisionMode);
	}
	
	public final boolean touches(long tick, Sprite sprite, int collisionModeA, int collisionModeB) {
		return collidesWithOffset(tick, sprite, collisionModeA, collisionModeB, 0, 0);
	}
	
	public final boolean collidesWithOffset(long tick, Sprite sprite, int collisionModeA, int collisionModeB, int offsetX, int offsetY) {

		// The probe offset shifts only this sprite's box, so callers can test a move before making
		// it.
		boxA.copyOffset(this.getX() + offsetX, this.getY() + offsetY, getBox(tick, collisionModeA));
		boxB.copyOffset(sprite.getX(), sprite.getY(), sprite.getBox(tick, collisionModeB));
		return Frame.overlaps(boxA, boxB);
	}
	
	public final Frame getContactBox(long tick, Sprite sprite, int collisionModeA, int collisionModeB) {	
		return getContactBoxWithOffset(tick, sprite, collisionModeA, collisionModeB, 0, 0);
	}
	
	public final Frame getContactBoxWithOffset(long tick, Sprite sprite, int collisionModeA, int collisionModeB, int offsetX, int offsetY) {	
		boxA.copyOffset(this.getX() + offsetX, this.getY() + offsetY, getBox(tick, collisionModeA));
		boxB.copyOffset(sprite.getX(), sprite.getY(), sprite.getBox(tick, collisionModeB));
		return intersectBoxes(boxA, boxB);
	}
	
	/**
	 * Overlap is computed into the boxA argument itself, which is then returned. Example: A at
	 * left 0 width 10, B at left 4 width 10 gives left 4 and width 6. If B ends inside A, B's
	 * width is used. Disjoint boxes give a width or height of zero or less.
	 */
	public static Frame intersectBoxes(Frame boxA, Frame boxB) {
		Frame a;
		Frame b;

		// When both lefts are equal, a and b both pick boxB; the tops follow the same rule.
		a = boxA.left < boxB.left ? boxA : boxB;
		b = boxA.left > boxB.left ? boxA : boxB;
		Frame top = boxA.top < boxB.top ? boxA : boxB;
		Frame bot = boxA.top > boxB.top ? boxA : boxB;

		boxA.width = a.left + a.width < b.left + b.width ? a.left + a.width - b.left : b.width;
		boxA.height = top.top + top.height < bot.top + bot.height ? top.top + top.height - bot.top : bot.height;
		boxA.left = b.left;
		boxA.top = bot.top;
		return boxA;
	}
	
	public final boolean isActive() {
		return this.active;
	}
	
	public final void setActive(boolean active) {
		this.active = active;
	}

	public final int getX() {
		return FixedTrig.toInt(posX);
	}
	
	public final int getY() {
		return FixedTrig.toInt(posY);
	}

	public final int getPrevX() {
		return FixedTrig.toInt(prevPosX);
	}
	public final int getPrevY() {
		return FixedTrig.toInt(prevPosY);
	}
	
	/**
	 * The previous position is kept in fixed-point before the new value is converted.
	 */
	public final void setX(int posX) {
		this.prevPosX = this.posX;
		this.posX = FixedTrig.toFixed(posX);
	}

	public final void setY(int posY) {
		this.prevPosY = this.posY;
		this.posY = FixedTrig.toFixed(posY);
	}
	
	public final void setAnimation(int animIndex, boolean mirrored, long tick) {
		this.animIndex = animIndex;
		this.mirrored = mirrored;
		this.lastTick = tick;
	}
	
	public abstract void update(long tick, Sprite[] items, GameWorld world);
	
	public abstract void spawn(long tick, int mode);

	public abstract void hold(long tick, int mode);

	public abstract void release(long tick, int mode);
	
	public abstract void takeHit(int damage, int hitType, Frame hitbox, long tick);
	
	
	public final int getVelX() {
		return FixedTrig.toInt(velX);
	}
	
	public final void setVelX(int velX) {
		this.velX = FixedTrig.toFixed(velX);
	}
	
	/**
	 * Takes a value already in fixed-point, so it keeps the fraction that setVelX would drop.
	 */
	public final void setVelXRaw(int velX) {
		this.velX = velX;
	}
	
	public final int getVelY() {
		return FixedTrig.toInt(velY);
	}
	
	public final void setVelY(int velY) {
		this.velY = FixedTrig.toFixed(velY);
	}
	
	public final void setVelYRaw(int velY) {
		this.velY = velY;
	}
	
	public final int getType() {
		return this.lifeTicks;
	}
	
	public final void setLifeTicks(int lifeTicks) {		
		this.lifeTicks = lifeTicks;
	}
	
	/**
	 * Returns true once the current animation has run to its end since lastTick.
	 */
	protected final boolean tickTimerDone(long tick) {
		return anim.isFinished(animIndex, (int) (tick - lastTick));
	}
	
	public final int getWidth() {
		return FixedTrig.toInt(width);
	}
	
	public final void setWidth(int width) {
		this.width = FixedTrig.toFixed(width);
	}
	
	public final int getHeight() {
		return FixedTrig.toInt(height);
	}
	
	public final void setHeight(int height) {
		this.height = FixedTrig.toFixed(height);
	}


	public final void setMaxHp(int maxHp) {
		this.maxHp = maxHp;
	}

	public final int getMaxHp() {
		return this.maxHp;
	}
	
	public final Sprite getParent() {
        return parent;
	}

	public final void setParent(Sprite parent) {
		this.parent = parent;
	}
    
	/**
	 * Clamps to the range 0 to 100.
	 */
	public final void setHealth(int health) {
		this.health = health;
		if (this.health >= 100) {
			this.health = 100;
		}
		if (this.health <= 0) {
			this.health = 0;
		}
	}
	
	public final int getHealth() {
		return this.health;
	}
	
	protected final void drawOverlay(Graphics g, long tick) {
		
		// Digits are drawn only while at least one of them is still animating.
		if (!allDigitsReady(tick)) {
			Frame hitbox = getBox(tick, 0);
    		int digitX = getX();
    		if (hitbox != null) {
    			int digitY = getY() + hitbox.top;
    			
    			// Slot 0 holds the ones digit, so digits are laid out right to left from the
    			// sprite x. Each is raised by half its frame height above the top of the hitbox.
    			for (int i = 0; i < digits.length; i++) {
    				if (digits[i] != -1) {
    					int digitdx = digitFont.getFrameHeight(digits[i], tick - digitTime, false) >> 1;
    					digitFont.draw(g, digits[i], tick - digitTime, digitX, digitY - digitdx, false);
    					digitX -= digitFont.getFrameWidth(digits[i], tick - digitTime, false);
    				}
    			}
    		}
		}
	} 
	
	public final void initDigits() {
		this.digitFont = Engine.getInstance().digitFont;
		// New slots start at 0, not -1, so all four would show as zeros until clearDigits marks
		// them empty.
		this.digits = new int[4];
		this.digitTime = 0;
	}
	
	public final void clearDigits() {
		if (digits == null) {
			initDigits();
		}
		this.digitTime = 0;
		for (int i = 0; i < digits.length; i++) {
			digits[i] = -1;
		}
	}
	
	/**
	 * Stores digits least significant first and stops when the value reaches zero. For example,
	 * 305 fills 5, 0, 3 and leaves slot 3 unchanged. A value of 0 writes nothing, and values above
	 * 9999 keep only their low four digits.
	 */
	public final void setDigits(int value, long tick) {
		this.digitTime = tick;
		int digitValue = value;
		for (int digitIndex = 0; digitIndex < digits.length && digitValue != 0; digitIndex++, digitValue /= 10) {
			digits[digitIndex] = digitValue % 10;
		}
	}

	/**
	 * Empty slots (-1) are skipped, so no digits at all counts as ready.
	 */
	protected final boolean allDigitsReady(long tick) {
		boolean ready = true;
		for (int i = 0; i < digits.length; i++) {
			if (digits[i] == -1) {
				continue;
			}
			ready = digitFont.isFinished(digits[i], (int) (tick - digitTime));
			if (!ready) {
				break;
			}
		}
		return ready;
	}
	
	/**
	 * Returns the first null or inactive slot of GameWorld.overlays, creating a Dragon in a null
	 * slot. Returns null when every slot is active.
	 */
	protected static Sprite findFreeSprite() {
		Sprite[] overlays = GameWorld.overlays;
		for (int i = 0; i < overlays.length; i++) {
			if (overlays[i] == null || !overlays[i].isActive()) {
				if (overlays[i] == null) {
					overlays[i] = new Dragon();
				}
				return overlays[i];
			}
		}
		return null;
	}


	public final void startPath(Animation path, long tick) {
		if (path == null) {
			return;
		}
		// A path that is still running keeps its stage and index. Only the timer and the animation
		// are replaced.
		if (getTimer() <= 0) {
			setStateCode(0);    	
			pathIndex = 0;
			pathStart = tick;
		}
		this.timer = 5;
		this.path = path;
	}

	public final int getTimer() {
		return timer;
	}

	public final void setTimer(int timer) {
		this.timer = timer;
	}

	public final void tickTimer() {
		this.timer--;
		if (timer < 0) {
			timer = 0;
		}
	}

	public final Frame getPathBox(long tick, int collisionMode) {
		return this.path.getFrame(this.pathIndex, 
				tick - this.pathStart, true, collisionMode);
	}

	public final boolean overlapsPath(long tick, Sprite other) {
		// Hits count only in stage 1 and while the timer is running; the intro and outro never
		// collide.
		if (getTimer() > 0 && getStateCode() != 0 && getStateCode() != 2) {
			boxA.copyOffset(this.getX() + offsetX, this.getY() + offsetY, getPathBox(tick, 0));
			boxB.copyOffset(other.getX(), other.getY(), other.getBox(tick, 0));			
			return Frame.overlaps(boxA, boxB);		
		}
		return false;
	}
	
	/**
	 * Keeps half the hitbox width inside 0 to 240. Returns true when it moved the sprite, and
	 * touching an edge also counts.
	 */
	protected final boolean clampXToScreen(long tick) {
		Frame hitbox = getBox(tick, 0);
		if (getX() - (hitbox.width >> 1) <= 0) {
			setX(0 + (hitbox.width >> 1));
			return true;
		} else if (getX() + (hitbox.width >> 1) >= 240) {
			setX(240 - (hitbox.width >> 1));
			return true;
		}
		return false;
	}

	/**
	 * y is treated as the bottom edge: the top (y minus height) stays at or below 36, and y stays
	 * at or above 320 at most.
	 */
	protected final boolean clampYToScreen(long tick) {
		Frame hitbox = getBox(tick, 0);
		if (getY() - (hitbox.height) <= 36) {
			setY(36 + (hitbox.height));
			return true;
		} else if (getY() >= 320) {						
			setY(320);
			return true;
		}
		return false;
	}
	
	/**
	 * boxX and boxY are tolerance windows: an axis counts as reached within half of them. With
	 * move set, the sprite still steps inside the window. Returns true when both axes are reached,
	 * or when both deltas are zero, including deltas zeroed by clamping.
	 */
	protected final boolean approach(int toX, int toY, int speed, int boxX, int boxY, boolean move, long tick, boolean clamp) {
		int dx1;
		int dy1;
		int dx, dy;
		int speedX, speedY;
		boolean xReached, yReached;
		
		if (clamp) {
			// pull the target inside the play area along the line of travel
			Frame hitbox = getBox(tick, 0);
			dx1 = 0;
			dy1 = 0;
			if (toX != getX()) {
				if (toX < 0 + (hitbox.width >> 1)) {
					dx1 = 0 + (hitbox.width >> 1);		 
					// Slides the target along the line of travel to the edge. From (100,100)
					// toward (300,200) with hitbox width 20, the target becomes x 230 and y
					// 100*130/200+100 = 165.
					toY = (toY - getY()) * (dx1 - getX()) / (toX - getX()) + getY();
					toX = dx1;	 				
				} else if (toX > 240 - (hitbox.width >> 1)) {
					dx1 = 240 - (hitbox.width >> 1);		
					toY = (toY - getY()) * (dx1 - getX()) / (toX - getX()) + getY();
					toX = dx1;	 				
				}			  		
			}
			if (toY != getY()) {
				if (toY < 36 + (hitbox.height)) {
					dy1 = 36 + (hitbox.height);			
					toX = (toX - getX()) * (dy1 - getY()) / (toY - getY()) + getX();
					toY = dy1;
				} else if (toY > 320) {			
					dy1 = 320;			
					toX = (toX - getX()) * (dy1 - getY()) / (toY - getY()) + getX();
					toY = dy1;
				}
			}
	  	}
		
		dx = toX - getX();
		dy = toY - getY(); 
		dx1 = Math.abs(dx);
		dy1 = Math.abs(dy);

		if (dy1 == 0 && dx1 == 0) {
			return true;
		}
		
		// The longer axis moves at full speed and the other moves in proportion. Speed 4 with dx
		// 30 and dy 10 gives steps of 4 and 1. When move is not set, a minor step that rounds to 0
		// is raised to 1.
		if (dy1 > dx1) {								
			speedX = speed * dx1 / dy1;
			if (!move) {
				if (speedX == 0) {
					speedX = 1;
				}
			}
			speedY = speed;
		} else if (dy1 < dx1) {
			speedX = speed;
			speedY = speed * dy1 / dx1;
			if (!move) {
				if (speedY == 0) {
					speedY = 1;
				}
			}
		} else {
			speedX = speed;
			speedY = speed;
		}
   
		xReached = false;  
		yReached = false;
		
		if (toX - (boxX >> 1) <= getX() && toX + (boxX >> 1) >= getX()) {
			xReached = true;  
		}
		
		if (toY - (boxY >> 1) <= getY() && toY + (boxY >> 1) >= getY()) {
			yReached = true;  
		}
					
		if (!xReached || move) {
			if (dx != 0) {
				// Snaps to the target when it is within one step, so it is reached exactly instead
				// of overshot.
				if (Math.abs(dx) <= speedX) {
					setX(toX);
				} else {
					setX(getX() + (dx > 0 ? speedX : -speedX));
				}
			}
			if (clamp) {
				if (clampXToScreen(tick)) {
					dx = 0;
				}
			}
		}
		if (!yReached || move) {
			if (dy != 0) {
				if (Math.abs(dy) <= speedY) {
					setY(toY);
				} else {
					setY(getY() + (dy > 0 ? speedY : -speedY));
				}
			}
			if (clamp) {
				if (clampYToScreen(tick)) {
					dy = 0;
				}
			}
		}

		return xReached && yReached || (dy == 0 && dx == 0);
	}

	public final void setFlashing(boolean flashing, long gameTime) {
        if (flashing) {
        	// lastHitTime is shared by all sprites and refreshed only when more than 80 ticks have
        	// passed since the last recorded hit.
        	if (gameTime - lastHitTime > 80L) {
        		lastHitTime = gameTime;
        	}
        	this.flashing = true;
        } else {
        	this.flashing = false;
        }
	}

	public final int getStateCode() {
		return stateCode;
	}

	public final void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}
 
	/**
	 * Moves the path through its stages. Stage 0 becomes 1 when the intro ends, and stage 1
	 * becomes 2 when the timer runs out. A dead side-0 Guardian jumps straight to 2. When the
	 * outro ends, the timer is set to -1, which hides the path.
	 */
	protected final void updatePath(long tick) {
	    if (getTimer() >= 0) {
		    if (getStateCode() == 0) {
				if (path.isFinished(pathIndex, (int) (tick - pathStart))) {
					setStateCode(1);
					pathStart = tick;
					pathIndex = 1;
				}
		    }
			if (side == 0) {
				if (((Guardian) this).isDead()) {
					if (getStateCode() != 2) {
						setStateCode(2);
			    		pathStart = tick;
		                pathIndex = 2;
					}
				}
			}
		    if (getStateCode() == 1) {
				if (getTimer() == 0) {
					setStateCode(2);
                    pathStart = tick;
                    pathIndex = 2;
				}
		    }
			if (getStateCode() == 2) {
				if (path.isFinished(pathIndex, (int) (tick - pathStart))) {
					timer = -1;
				}
		    }
		    boxA.copyOffset(0, 0, getBox(tick, 0));
		    boxB.copyOffset(0, 0, getPathBox(tick, 0));
		    // Places the path box flush against the body box: to the left for side 1, to the right
		    // otherwise, with vertical centers aligned.
		    offsetX = side == 1 ? boxA.left + boxB.left - boxB.width : boxA.left + boxA.width - boxB.left;
		    offsetY = (boxA.top + (boxA.height >> 1)) - (boxB.top + (boxB.height >> 1));
	    }	    	    
	}

	public void draw(Graphics g, long tick) {
		drawSprite(g, tick);
	}

	public final void drawSprite(Graphics g, long tick) {
        anim.draw(g, animIndex, tick - lastTick, getX(), getY(), mirrored);
        // Path frames are always drawn mirrored, matching getPathBox.
        if (getTimer() >= 0) {
        	path.draw(g, pathIndex, tick - pathStart, getX() + offsetX, getY() + offsetY, true);
        }
	}

	public final int getHp() {
		return hp;
	}

	public final void setHp(int hp) {
		this.hp = hp;
	}


}
