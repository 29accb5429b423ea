/*
 * Runs a timed level script of fixed-size commands. load parses the byte stream into rows of
 * shorts, and update is called each frame with the sprite pool and world. Each call advances a
 * script clock and dispatches every due, unfinished row to a handler. A handler can spawn units,
 * wait for the field to clear, pan the camera, recall units, request exit or open a dialog. Each
 * row keeps its own status in slot 16, so a row that is not ready just stays pending and is tried
 * again on a later frame.
 */
package z.playw.DragonGuardian;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class ScriptRunner {
   /**
    * Script clock in milliseconds. It only grows while update's guard passes, and runWait resets
    * it to zero, so row times are counted from the last completed wait.
    */
   private long elapsedMillis = 0L;
   /**
    * Index of the first row not yet known to be done. update starts scanning here so that finished
    * rows at the front are skipped.
    */
   private int firstPending = 0;
   /**
    * Each row has 17 shorts: 16 read from the data, plus slot 16 as status (0 pending, 1 done, 2
    * last attempt blocked by a live unit). Slot 0 is the trigger second and slot 1 the command
    * type; the other slots are used differently by each handler.
    */
   private short[][] commands;
   /**
    * Set to the first unit of a kind-5 paired spawn. It is public static, so it stays set after
    * runSpawn returns, even when the pair fails.
    */
   public static Sprite chainedSpawn;

   /**
    * Expects a big-endian short count followed by 16 shorts per row. For example, count 2 needs 2
    * + 2*32 = 66 bytes. If the stream runs short, the exception is only printed.
    */
   public final void load(byte[] bytes) {
      try {
         this.elapsedMillis = 0L;
         this.firstPending = 0;
         ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 0, bytes.length);
         DataInputStream dataIn = new DataInputStream(bais);
         short commandCount = dataIn.readShort();
         this.commands = new short[commandCount][];

         for(int i = 0; i < commandCount; ++i) {
            this.commands[i] = new short[17];

            for(int j = 0; j < 16; ++j) {
               this.commands[i][j] = dataIn.readShort();
            }

            // Status starts pending for every row, whatever the data holds.
            this.commands[i][16] = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void unload() {
      if (this.commands != null) {
         for(int i = 0; i < this.commands.length; ++i) {
            this.commands[i] = null;
         }

         this.commands = null;
      }

   }

   /**
    * Returns the first slot that is null or inactive. A null slot is filled with a new DragonUnit
    * in place, so the pool grows lazily. Returns null when every slot holds an active sprite, and
    * callers treat that as try again later.
    */
   private static Sprite findFreeSlot(Sprite[] list) {
      for(int i = 0; i < list.length; ++i) {
         if (list[i] == null || !list[i].isActive()) {
            if (list[i] == null) {
               list[i] = new DragonUnit();
            }

            return list[i];
         }
      }

      return null;
   }

   public final void update(long frameTime, long lastUpdateTime, Sprite[] sprites, GameWorld gameWorld) {
      // The whole frame is skipped, clock included, while paused, while any HUD, overlay or white
      // flash is up, while the hero is flashing, dead or in state 8, or while scrolling is
      // stopped. Script timing therefore freezes during those moments.
      if (!Engine.getInstance().isPaused() && !Engine.getInstance().isHudVisible() && !Engine.getInstance().isOverlayVisible() && !Engine.getInstance().isWhiteFlash() && !Engine.getInstance().getHero().flashing && !Engine.getInstance().getHero().isDead() && Engine.getInstance().getHero().getState() != 8 && !Engine.getInstance().isScrollStopped()) {
         this.elapsedMillis += frameTime;
         if (this.commands != null) {
            for(int i = this.firstPending; i < this.commands.length; ++i) {
               // This is recomputed for each row because runWait can reset the clock partway
               // through the loop. Rows after a wait then compare against 0 seconds in the same
               // frame. Example: at 2500 ms a row timed 2 fires, and one timed 3 does not.
               long secondsElapsed = this.elapsedMillis / 1000L;
               if (this.commands[i][16] == 1) {
                  // firstPending only moves when the done row is exactly at it. A run of done rows
                  // at the front is skipped one by one. A row finished during this frame is only
                  // skipped from the next frame on.
                  if (this.firstPending == i) {
                     ++this.firstPending;
                  }
               } else if (this.commands[i][0] <= secondsElapsed || this.commands[i][1] == 1) {
                  int executionResult = 0;
                  switch(this.commands[i][1]) {
                  case 0:
                     executionResult = runSpawn(lastUpdateTime, sprites, gameWorld, i);
                     break;
                  case 1:
                     executionResult = runWait(sprites, i);
                     break;
                  case 2:
                     executionResult = runCameraPan(sprites, gameWorld, i);
                     break;
                  case 3:
                     executionResult = runRecall(lastUpdateTime, sprites, i);
                     break;
                  case 4:
                     // Type 4 only marks itself done.
                     this.commands[i][16] = 1;
                     executionResult = 1;
                     break;
                  case 5:
                     // Type 5 sets exit only when none of the ids in slots 10 to 14 belongs to a
                     // live side-1 unit. Otherwise it stays pending and is checked again next
                     // frame.
                     executionResult = findConflict(sprites, i);
                     if (executionResult == 2) {
                        executionResult = 2;
                     } else {
                        Engine.getInstance().setExitRequested(true);
                        this.commands[i][16] = 1;
                        executionResult = 1;
                     }
                     break;
                  case 6:
                     // A dialog only starts when the hero is in state 0. Slot 10 carries the
                     // dialog id. Any other state leaves the row pending.
                     if (Engine.getInstance().getHero().getState() == 0) {
                        Engine.getInstance().startDialog(this.commands[i][10], lastUpdateTime);
                        this.commands[i][16] = 1;
                        executionResult = 1;
                     } else {
                        executionResult = 2;
                     }
                     break;
                  default:
                     System.out.println("unknown command!!!!!!!!!!!!!!!!!!");
                  }

                  // Result 3 comes only from runWait. It stops the scan, so no later row can fire
                  // while a wait is unsatisfied. Results 0 and 2 let the scan go on to later rows.
                  if (executionResult == 3) {
                     break;
                  }
               }
            }

         }
      }
   }

   /**
    * Refuses to act while a unit named in slots 10 to 14 is alive. Otherwise it sets unit scroll
    * speed from slot 7 and world scroll speed from slot 8, each converted by FixedTrig.toFixed and
    * halved by the shift.
    */
   private int runCameraPan(Sprite[] sprites, GameWorld gameWorld, int idx) {
      if (this.findConflict(sprites, idx) == 2) {
         return 2;
      } else {
         gameWorld.setUnitScrollSpeed(FixedTrig.toFixed(this.commands[idx][7]) >> 1);
         gameWorld.setScrollSpeed(FixedTrig.toFixed(this.commands[idx][8]) >> 1);
         this.commands[idx][16] = 1;
         return 1;
      }
   }

   /**
    * Returns 2 when a unit named in slots 10 to 14 is still alive, 0 when the pool is full, and 1
    * after spawning. On 0 or 2 the row stays pending and retries next frame.
    */
   private int runSpawn(long time, Sprite[] toWorld, GameWorld local, int n) {
      DragonUnit sprite = null;
      if (this.findConflict(toWorld, n) == 2) {
         return 2;
      } else {
         // The cast assumes every non-null pool entry is a DragonUnit. Any other Sprite subclass
         // in a free slot would throw ClassCastException here.
         if ((sprite = (DragonUnit)findFreeSlot(toWorld)) == null) {
            return 0;
         } else {
            // Slot 3 is the unit kind. It chooses the world animation and the value passed to
            // setLifeTicks. Kinds with no case here, such as 29 and 30, skip this setup and go
            // straight to the shared spawn steps below.
            switch(this.commands[n][3]) {
            case 0:
               sprite.setAnimation(local.enemySprite01);
               sprite.setLifeTicks(0);
               break;
            case 1:
               sprite.setAnimation(local.enemySprite02);
               sprite.setLifeTicks(1);
               break;
            case 2:
               sprite.setAnimation(local.enemySprite03);
               sprite.setLifeTicks(0);
               break;
            case 3:
               sprite.setAnimation(local.enemySprite04);
               sprite.setLifeTicks(1);
               break;
            case 4:
               sprite.setAnimation(local.tanHaoSprite);
               sprite.setLifeTicks(5);
               break;
            case 5:
               // Kind 5 spawns two units from one row. The first is fully set up here and kept in
               // chainedSpawn. If no second slot is free, the first is deactivated and 0 is
               // returned, so the pair is created together or not at all.
               chainedSpawn = null;
               sprite.setAnimation(local.tanHaoSprite);
               sprite.setLifeTicks(6);
               sprite.spawn(time, 1);
               sprite.setSpriteId(this.commands[n][2]);
               sprite.setTarget(this.commands[n][6], this.commands[n][7], this.commands[n][8], this.commands[n][9], this.commands[n][5]);
               chainedSpawn = sprite;
               sprite = null;
               if ((sprite = (DragonUnit)findFreeSlot(toWorld)) == null) {
                  chainedSpawn.setActive(false);
                  return 0;
               }

               sprite.setAnimation(local.tanHaoSprite);
               sprite.setLifeTicks(6);
               break;
            case 6:
               sprite.setAnimation(local.enemySprite05);
               sprite.setLifeTicks(7);
               break;
            case 7:
               sprite.setAnimation(local.enemySprite02);
               sprite.setLifeTicks(8);
               break;
            case 8:
               sprite.setAnimation(local.enemySprite06);
               sprite.setLifeTicks(9);
               break;
            case 9:
               sprite.setAnimation(local.enemySprite06);
               sprite.setLifeTicks(10);
               break;
            case 10:
               sprite.setAnimation(local.enemySprite05);
               sprite.setLifeTicks(11);
               break;
            case 11:
               sprite.setAnimation(local.enemySprite07);
               sprite.setLifeTicks(12);
               break;
            case 12:
               sprite.setAnimation(local.enemySprite08);
               sprite.setLifeTicks(2);
               break;
            case 13:
               sprite.setAnimation(local.enemySprite04);
               sprite.setLifeTicks(24);
               break;
            case 14:
               sprite.setAnimation(local.enemySprite04);
               sprite.setLifeTicks(25);
               break;
            case 15:
               sprite.setAnimation(local.bossFire);
               sprite.setLifeTicks(31);
               break;
            case 16:
               sprite.setAnimation(local.enemySprite12);
               sprite.setLifeTicks(23);
               break;
            case 17:
               sprite.setAnimation(local.enemySprite09);
               sprite.setLifeTicks(35);
               break;
            case 18:
               sprite.setAnimation(local.enemySprite10);
               sprite.setLifeTicks(38);
               break;
            case 19:
               sprite.setAnimation(local.enemySprite04_1);
               sprite.setLifeTicks(24);
               break;
            case 20:
               sprite.setAnimation(local.boss1Sprite);
               sprite.setLifeTicks(4);
               break;
            case 21:
               sprite.setAnimation(local.boss3Sprite);
               sprite.setLifeTicks(3);
               break;
            case 22:
               sprite.setAnimation(local.boss4Sprite);
               sprite.setLifeTicks(26);
               break;
            case 23:
               sprite.setAnimation(local.boss5Sprite);
               sprite.setLifeTicks(32);
               break;
            case 24:
               sprite.setAnimation(local.boss6Sprite);
               sprite.setLifeTicks(42);
               break;
            case 25:
               sprite.setAnimation(local.boss2Sprite);
               sprite.setLifeTicks(39);
               break;
            case 26:
               sprite.setAnimation(local.boss7Sprite);
               sprite.setLifeTicks(43);
               break;
            case 27:
               sprite.setAnimation(local.boss2Sprite);
               sprite.setLifeTicks(45);
               break;
            case 28:
               sprite.setAnimation(local.boss2Sprite);
               sprite.setLifeTicks(46);
               break;
            case 29:
            case 30:
            default:
               break;
            case 31:
               sprite.setAnimation(local.enemySprite02);
               sprite.setLifeTicks(14);
               break;
            case 32:
               sprite.setAnimation(local.enemySprite02);
               sprite.setLifeTicks(15);
               break;
            case 33:
               sprite.setAnimation(local.enemySprite02);
               sprite.setLifeTicks(16);
               break;
            case 34:
               sprite.setAnimation(local.enemySprite02);
               sprite.setLifeTicks(17);
               break;
            case 35:
               sprite.setAnimation(local.enemySprite01);
               sprite.setLifeTicks(18);
               break;
            case 36:
               sprite.setAnimation(local.enemySprite01);
               sprite.setLifeTicks(19);
               break;
            case 37:
               sprite.setAnimation(local.enemySprite01);
               sprite.setLifeTicks(20);
               break;
            case 38:
               sprite.setAnimation(local.enemySprite01);
               sprite.setLifeTicks(21);
               break;
            case 39:
               sprite.setAnimation(local.enemySprite01);
               sprite.setLifeTicks(13);
               break;
            case 40:
               sprite.setAnimation(local.enemySprite01);
               sprite.setLifeTicks(22);
               break;
            case 41:
               sprite.setAnimation(local.enemySprite04);
               sprite.setLifeTicks(16);
               break;
            case 43:
               sprite.setAnimation(local.enemySprite03);
               sprite.setLifeTicks(27);
               break;
            case 44:
               sprite.setAnimation(local.enemySprite04);
               sprite.setLifeTicks(28);
               break;
            case 45:
               sprite.setAnimation(local.enemySprite04);
               sprite.setLifeTicks(29);
               break;
            case 46:
               sprite.setAnimation(local.enemySprite03);
               sprite.setLifeTicks(18);
               break;
            case 47:
               sprite.setAnimation(local.enemySprite03);
               sprite.setLifeTicks(19);
               break;
            case 48:
               sprite.setAnimation(local.enemySprite03);
               sprite.setLifeTicks(20);
               break;
            case 49:
               sprite.setAnimation(local.enemySprite03);
               sprite.setLifeTicks(21);
               break;
            case 50:
               sprite.setAnimation(local.enemySprite03);
               sprite.setLifeTicks(13);
               break;
            case 51:
               sprite.setAnimation(local.enemySprite03);
               sprite.setLifeTicks(22);
               break;
            case 52:
               sprite.setAnimation(local.enemySprite04);
               sprite.setLifeTicks(30);
               break;
            case 53:
               sprite.setAnimation(local.enemySprite12);
               sprite.setLifeTicks(33);
               break;
            case 54:
               sprite.setAnimation(local.enemySprite12);
               sprite.setLifeTicks(34);
               break;
            case 55:
               sprite.setAnimation(local.enemySprite09);
               sprite.setLifeTicks(36);
               break;
            case 56:
               sprite.setAnimation(local.enemySprite09);
               sprite.setLifeTicks(37);
               break;
            case 57:
               sprite.setAnimation(local.enemySprite04_1);
               sprite.setLifeTicks(16);
               break;
            case 58:
               sprite.setAnimation(local.enemySprite10);
               sprite.setLifeTicks(40);
               break;
            case 59:
               sprite.setAnimation(local.enemySprite10);
               sprite.setLifeTicks(41);
            }

            // Shared setup: slot 2 becomes the sprite id, slots 6 to 9 and 5 go to setTarget,
            // slots 3 and 4 go to applyRow, and slot 15 is the start delay.
            sprite.spawn(time, 1);
            sprite.setSpriteId(this.commands[n][2]);
            sprite.setTarget(this.commands[n][6], this.commands[n][7], this.commands[n][8], this.commands[n][9], this.commands[n][5]);
            sprite.applyRow(this.commands[n][3], this.commands[n][4]);
            sprite.setStartDelay(this.commands[n][15]);
            this.commands[n][16] = 1;
            return 1;
         }
      }
   }

   /**
    * Blocks with 3 until the trigger second has strictly passed. For example, slot 0 = 5 still
    * waits at 5000 ms and proceeds at 6000 ms. It then keeps blocking while any active side-1 unit
    * of a type other than 12, 7, 31 or 47 remains.
    */
   private int runWait(Sprite[] sprites, int idx) {
      if (this.commands[idx][0] >= this.elapsedMillis / 1000L) {
         return 3;
      } else {
         for(int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null && sprites[i].isActive() && sprites[i].side == 1 && sprites[i].getType() != 12 && sprites[i].getType() != 7 && sprites[i].getType() != 31 && sprites[i].getType() != 47) {
               return 3;
            }
         }

         this.commands[idx][16] = 1;
         // Resetting the clock makes the trigger times of the following rows relative to this wait
         // finishing.
         this.elapsedMillis = 0L;
         return 1;
      }
   }

   /**
    * Moves every live side-1 unit whose id matches one of slots 10 to 14 (id -1 never matches).
    * Slots 8 and 9 are percentages of a 240-wide area and a 284-tall area offset by 36. For
    * example, 50 and 50 give x = 120 and y = 36 + 142 = 178. The row is marked done even if
    * nothing matched.
    */
   private int runRecall(long timeDelta, Sprite[] sprites, int idx) {
      for(int i = 0; i < sprites.length; ++i) {
         if (sprites[i] != null && sprites[i].isActive() && sprites[i].side == 1 && sprites[i].getSpriteId() != -1 && (sprites[i].getSpriteId() == this.commands[idx][10] || sprites[i].getSpriteId() == this.commands[idx][11] || sprites[i].getSpriteId() == this.commands[idx][12] || sprites[i].getSpriteId() == this.commands[idx][13] || sprites[i].getSpriteId() == this.commands[idx][14])) {
            int newX = this.commands[idx][8] * 240 / 100;
            int newY = 36 + this.commands[idx][9] * 284 / 100;
            DragonUnit dragon = (DragonUnit)sprites[i];
            dragon.recallTo(timeDelta, newX, newY);
         }
      }

      this.commands[idx][16] = 1;
      return 1;
   }

   /**
    * Unused id slots hold -1 and are ignored. On a match the row's status is set to 2. That is not
    * 1, so update still retries the row, and a later success overwrites it with 1.
    */
   private int findConflict(Sprite[] sprites, int idx) {
      for(int i = 0; i < sprites.length; ++i) {
         if (sprites[i] != null && sprites[i].isActive() && sprites[i].side == 1) {
            for(int j = 10; j <= 14; ++j) {
               if (sprites[i].getSpriteId() == this.commands[idx][j] && this.commands[idx][j] != -1) {
                  this.commands[idx][16] = 2;
                  return 2;
               }
            }
         }
      }

      return 0;
   }
}
