/*
 * A timed pickup sprite that drifts and bounces inside a 240-wide, 320-high field whose top edge
 * is 36. Its hp counts down by frame time while not frozen. When it touches the centre of the
 * hero's box, it applies one effect chosen by its side and deactivates. chooseAttack must fill the
 * slots before a side-2 pickup copies them into Engine.slotTable.
 */
package z.playw.DragonGuardian;

import z.playw.j2me.graphics.Frame;

public final class Dragon extends Sprite {
	/**
	 * Indices 0–7 hold per-slot values, with -1 meaning empty. Index 8 holds the chosen attack
	 * type, and -1 there marks a free row once copied into Engine.slotTable.
	 */
	private int[] slots = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	/**
	 * One row per type, with four options each. An option is {weight, min count, max count, min
	 * value, max value}, and each row's weights sum to 100.
	 */
	private int[][][] attackTable = new int[][][] {
			{ { 100, 1, 3, 1, 3 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
			{ { 0, 0, 0, 0, 0 }, { 100, 1, 3, 2, 4 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 } },
			{ { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 100, 2, 5, 4, 7 }, { 0, 0, 0, 0, 0 } },
			{ { 10, 4, 5, 7, 8 }, { 20, 4, 6, 7, 9 }, { 70, 3, 6, 6, 9 }, { 0, 0, 0, 0, 0 } },
			{ { 0, 0, 0, 0, 0 }, { 10, 6, 8, 11, 12 }, { 20, 6, 7, 7, 10 }, { 70, 5, 7, 8, 11 } },
			{ { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 20, 7, 8, 11, 13 }, { 80, 6, 8, 7, 14 } },
			{ { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 20, 7, 8, 11, 13 }, { 80, 6, 8, 7, 14 } },
			{ { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 20, 7, 8, 11, 13 }, { 80, 6, 8, 7, 14 } } };

	private void setAttackType(int type) {
		slots[8] = type;
	}

	private int getAttackType() {
		return slots[8];
	}

	public final void chooseAttack(int type) {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}
		// This is a weighted pick. For example, with type 3 and c=25: 25 is not below 10, so c
		// becomes 15; 15 is below 20, so option 1 is chosen, filling 4–6 slots with values 7–9.
		int c = FixedTrig.randomInt(0, 99);
		for (int i = 0; i < attackTable[type].length; i++) {
			if (c < attackTable[type][i][0]) {
				setAttackType(i);
				int amount = FixedTrig.randomInt(attackTable[type][getAttackType()][1], attackTable[type][getAttackType()][2]);
				for (int j = 0; j < amount; j++) {
					// This retries random slots until an empty one is found, so it only ends if
					// the count is at most 8. The table's largest count is 8.
					while (true) {
						int slot = FixedTrig.randomInt(0, 7);
						if (slots[slot] == -1) {
							slots[slot] = FixedTrig.randomInt(attackTable[type][getAttackType()][3], attackTable[type][getAttackType()][4]);
							break;
						}
					}
				}
				break;
			} else {
				c -= attackTable[type][i][0];
			}
		}
	}

	private boolean frozen = false;

	public final void hold(long tick, int context) {
		frozen = true;
	}

	public final void release(long tick, int eventType) {
		frozen = false;
	}

	public final void spawn(long tick, int index) {
		setActive(true);
		setHp(20000);
		anim = Engine.getInstance().bonusSprite;
		side = index;
		switch (side) {
		case 0: {
			setAnimation(0, true, tick);
			break;
		}
		case 1: {
			setAnimation(1, true, tick);
			break;
		}
		case 2: {
			setAnimation(2, true, tick);
			break;
		}
		}
		int t;
		// randomInt is inclusive, giving -3..3. Positives become 2..4 and the rest become -4..-1,
		// so velocity is never zero. For example, 0 becomes -1.
		if ((t = FixedTrig.randomInt(-3, 3)) > 0) {
			t++;
		} else {
			t--;
		}
		setVelX(t);
		if ((t = FixedTrig.randomInt(-3, 3)) > 0) {
			t++;
		} else {
			t--;
		}
		setVelY(t);
	}

	public final void takeHit(int slot, int direction, Frame frame, long tick) {

	}

	public final void update(long frameTime, Sprite[] sprites, GameWorld world) {
		if (flashing) {
			return;
		}
		if (!frozen) {
			// hp acts as a lifetime: spawn sets it to 20000, and each unfrozen update subtracts
			// the frame time.
			setHp(getHp() - (int) Engine.getInstance().getFrameTime());
		}
		Frame box = getBox(frameTime, 0);

		Sprite.boxA.copyOffset(getX(), getY(), getBox(frameTime, 0));
		Sprite.boxB.copyOffset(Engine.getInstance().getHero().getX(), Engine.getInstance().getHero().getY(),
				Engine.getInstance().getHero().getBox(frameTime, 0));
		// Halving the size and shifting by the new half leaves the middle half of the hero's box
		// in each axis.
		Sprite.boxB.width >>= 1;
		Sprite.boxB.height >>= 1;
		Sprite.boxB.left += Sprite.boxB.width;
		Sprite.boxB.top += Sprite.boxB.height;

		if (Frame.overlaps(Sprite.boxA, Sprite.boxB) && !Engine.getInstance().getHero().isDead()) {
			if (side == 0) {
				Engine.getInstance().getHero().registerCombo(frameTime);
			} else if (side == 1) {
				Engine.getInstance().getHero().startPath(Engine.getInstance().shieldSprite, frameTime);
			} else if (side == 2) {
				// Only the first row whose index 8 is -1 receives the copy. If no row is free,
				// nothing is stored.
				for (int i = 0; i < Engine.slotTable.length; i++) {
					if (Engine.slotTable[i][8] == -1) {
						for (int j = 0; j < slots.length; j++) {
							Engine.slotTable[i][j] = slots[j];
						}
						break;
					}
				}
			}
			setActive(false);
		} else {
			// Walls bounce the dragon only while hp is positive. Afterwards it drifts out and
			// deactivates once fully past an edge.
			if (getHp() > 0) {
				if (getX() - (box.width >> 1) < 0) {
					setX(0 + (box.width >> 1));
					setVelX(-getVelX());
				} else if (getX() + (box.width >> 1) > 240) {
					setX(240 - (box.width >> 1));
					setVelX(-getVelX());
				}
				if (getY() - (box.height >> 1) < 36) {
					setY(36 + (box.height >> 1));
					setVelY(-getVelY());
				} else if (getY() + (box.height >> 1) > 320) {
					setY(320 - (box.height >> 1));
					setVelY(-getVelY());
				}
			}
			posX += velX;
			posY += velY;
			if (getHp() > 0) {
				return;
			}
			if (getX() + (box.width >> 1) < 0 || getX() - (box.width >> 1) > 240) {
				setActive(false);
			}
			if (getY() + (box.height >> 1) < 36 || getY() - (box.height >> 1) > 320) {
				setActive(false);
			}
		}
	}
}
