/*
 * Advances one frame of a tile-based action game whose whole state lives in static fields of a
 * Canvas subclass. Entities are kept in parallel arrays indexed by slot, with slot 0 treated as
 * the player: entityType picks the kind, active holds the behavior state, and entityKind is a
 * per-slot countdown. updateFrame first runs level-wide counters, the teleport sequence and the
 * random bonus spawn. It then walks every slot, giving the player fall and landing physics and
 * giving every other slot contact, attack-hit and state-machine handling. Afterwards the nearest
 * enemy struck this frame is knocked away, and phase counts up once only the player remains.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Every field is static, so all instances share one game state, and updateFrame reads and writes
 * that state directly.
 */
public final class RMCanvas extends Canvas {
   public static boolean paused = false;
   /**
    * Set by updateFrame once phase passes 65; updateFrame never clears it.
    */
   public static boolean cheatPending = false;
   public static boolean gameOver = false;
   /**
    * Frames left of the extra-life blink: set to 12 when coins pay out a life, then counted down
    * by one per frame.
    */
   public static int blinkTick;
   private static long frameTimeMs;
   /**
    * Running coin total toward the next extra life; each time it passes 5000, 5000 is taken off
    * and one life is added.
    */
   public static int savedState;
   public static int[] enterMap;
   public static int[] downMap;
   public static int[] exitX;
   public static int itemCount = 0;
   /**
    * When 0, right-moving flyers in states 31 and 37 stop at the map's right edge; any other value
    * lets them fly on until their timer runs out.
    */
   public static int gameMode;
   public static int[] exitY;
   /**
    * Per-level bound passed to randomInt for the bonus-item roll, indexed by currentLevel2 - 1.
    */
   public static int[] slotIds;
   /**
    * Per-level number of frames that frameCounter must exceed before a bonus item may spawn,
    * indexed by currentLevel2 - 1.
    */
   public static int[] introTimer;
   /**
    * Frames since the last bonus spawn; it is reset to 0 when an item is placed.
    */
   public static int frameCounter;
   /**
    * Raised by one, up to 12, on each bonus-round frame where only the player is left.
    */
   public static int fuelCount;
   public static boolean bonusRound;
   public static int lives;
   public static int coins;
   /**
    * Counts frames once only the player is left: at 40 the shrinking death effect is re-armed
    * every frame, above 40 player physics stop, and above 65 cheatPending is set.
    */
   public static int phase;
   /**
    * True while a spawned bonus item is on the field; it blocks further spawns, and picking up any
    * of types 200 to 204 clears it.
    */
   public static boolean playerDead;
   /**
    * Frames left with animFrame2 held at 7; when it counts down to 0, animFrame2 goes back to 0.
    */
   public static int powerTimer;
   /**
    * One-based level number. Above 50 there are no bonus spawns, states 31 and 32 move 8 instead
    * of 4, and timed entities are kept rather than removed when their timer ends.
    */
   public static int currentLevel2;
   /**
    * Frames spent at terminal fall speed; more than 12 at landing counts as a hard landing.
    */
   private static int attackTicks;
   /**
    * Set to 6 by pickup type 202.
    */
   private static int attackTimer;
   /**
    * Changes how attack hits land: with it set, type 176 starts bossHp, multi-point enemies are
    * stunned instead of knocked away, and types 167, 170 to 173 and 177 ignore final hits.
    */
   private static boolean fastLane;
   /**
    * Six-frame countdown started whenever a type 176 entity is hit.
    */
   public static int bossHp;
   /**
    * Frames left of the pickup 204 effect. While it is above 0, touching any stunned enemy grabs
    * it, and enemies sent to a screen edge come back stunned.
    */
   public static int battleMode;
   /**
    * Compared against facingLeft to decide which side of the player a carried entity sits on.
    */
   private static int facing;
   /**
    * Set when the player is hit. While true, further contact damage, banner effects on the player
    * and attackTicks counting are skipped, and chasers in state 36 give up.
    */
   public static boolean inMenu;
   private static boolean lastInMenu;
   private static boolean invincible;
   /**
    * Countdown for invincible: pickup 200 sets it to 50, each frame lowers it by one, and once it
    * is 0 invincible is cleared.
    */
   private static int gravity;
   /**
    * Set to 15 when the player is hit and reset to 0 on every landing-branch frame.
    */
   private static int attackDelay;
   /**
    * Direction codes compared with facing and attackDirection; attackDirection 0 means no attack
    * this frame.
    */
   private static int facingLeft = 1;
   private static int facingRight = 2;
   /**
    * Set to 7 on a hit, on a hard landing or on a type-1 teleport stop, and returned to 0 when
    * powerTimer expires.
    */
   private static byte animFrame2;
   /**
    * Attack box: a right attack hits entities whose X is above lockMinX, a left attack hits those
    * below it, and both need Y strictly between lockMinY and lockMaxY.
    */
   private static int lockMinX;
   private static int lockMinY;
   private static int lockMaxY;
   private static boolean canMove;
   /**
    * Applied at half strength to the player's X while canMove is set; integer division makes 3
    * move one pixel and 1 move none.
    */
   private static int momentum;
   /**
    * Attack issued for this frame, matched against facingLeft or facingRight; it is cleared after
    * the slot loop, so each attack lands in one pass only.
    */
   private static byte attackDirection;
   /**
    * Value 2 shrinks deathHeight by 2 per frame down to 0; any other nonzero value grows it by 4
    * up to 64. Either way deathPhase then returns to 0.
    */
   public static byte deathPhase;
   public static byte deathHeight;
   public static int deathX;
   public static int deathY;
   public static int airSpeed;
   /**
    * hitState 2 counts airSpeed down to 0 and then moves the player to the next teleport target.
    * Any other nonzero hitState counts airSpeed back up to 4 and then ends at 0.
    */
   public static int hitState;
   /**
    * Zone rectangle tested against the player each frame to set inZone; an altX1 of 0 or less
    * turns the zone off.
    */
   private static int altX1;
   private static int altY1;
   private static int altX2;
   private static int altY2;
   private static boolean inZone;
   /**
    * Teleport targets walked by the hitState sequence. An enemyTypes value of 1 holds the player
    * on the same entry, and enemyCount is the wrap point.
    */
   private static int[] enemyX;
   private static int[] enemyY;
   private static byte[] enemyTypes;
   private static int enemyCount;
   /**
    * Index of the current teleport target, wrapped to 0 when it reaches enemyCount.
    */
   private static int hitEnemy;
   /**
    * Per-slot world position. Window tests compare against -cameraX and -cameraY, so camera
    * offsets are stored negated.
    */
   public static int[] entityX;
   public static int[] entityY;
   /**
    * Per-slot hit points for enemies and value for coins. A value above 100 marks a large target
    * with wider contact reach and separate hit handling.
    */
   public static int[] entityState;
   /**
    * Set when a stunned enemy is grabbed into carried state 10.
    */
   private static boolean hasHitWall;
   /**
    * Slot of the struck enemy nearest the player in X this frame, or -1; it is converted into a
    * knock-away after the loop.
    */
   private static int platformIndex;
   /**
    * Rectangle from bannerX to gateMaxX and from bannerY to gateMaxY that lifts or pushes whatever
    * is inside; a bannerX of 0 or less disables it.
    */
   private static int bannerX;
   private static int gateMaxX;
   private static int bannerY;
   private static int gateMaxY;
   private static boolean isSwinging;
   private static int bannerDirection;
   /**
    * Landing point of the last teleport, written both by the hitState sequence and by the state 57
    * teleporter.
    */
   public static int teleportX;
   public static int teleportY;
   /**
    * Counts up by one per frame to a cap of 20. Teleports set it to 5, so it takes 15 frames to
    * get back to 20.
    */
   public static byte cooldown;
   /**
    * Points two pixels either side of the player and eight below, recorded on a landing from
    * terminal speed; hitFrames and ghostTimer restart at 0 at the same time.
    */
   private static int ghostX;
   private static int ghostY;
   private static int ghostTimer;
   private static int endX;
   private static int endY;
   private static int hitFrames;
   /**
    * Set to 6 by pickup type 201.
    */
   private static int fouTick;
   /**
    * Three-deep history shifted each frame toward higher indexes; only the X history has its
    * newest entry cleared.
    */
   private static int[] enemyX2;
   private static int[] enemyY2;
   /**
    * Per-slot height, set to 8 whenever an enemy becomes a coin or is knocked away.
    */
   public static int[] entityHeights;
   /**
    * Per-slot kind. 0 is the player, values below 190 count as live enemies, and 190 and up cover
    * bombs, shots, coins (199), pickups (200 to 204) and type 205.
    */
   public static int[] entityType;
   /**
    * Per-slot behavior state. A value of 0 leaves the slot out of the update; every other value
    * selects a case of the state switch in updateFrame.
    */
   public static int[] active;
   /**
    * Per-slot byte timer, decremented every frame for every slot; most states act once it drops
    * below 0. Being a byte, it wraps from -128 to 127 if left running.
    */
   public static byte[] entityKind;
   /**
    * Number of slots the loop visits; as a byte it limits the loop to at most 127 slots.
    */
   public static byte activeCount;
   /**
    * Reset to 0 when the player is hit.
    */
   private static int hitCounter;
   /**
    * The code treats -cameraX to -cameraX + 132 as the horizontal window and -cameraY to -cameraY
    * + 176 as the vertical one.
    */
   public static int cameraX;
   private static int cameraY;
   /**
    * Indexed by holdCounter; the entry is subtracted from the banner lift while attackPhase is 1.
    */
   private static int[] decelTable;
   /**
    * Holds -1 until lives run out; then it is set 10 above the player and raised 4 per frame.
    */
   private static int cursorY;
   private static short holdCounter;
   private static byte attackPhase;
   /**
    * Horizontal step per falling frame. A positive value steps right until isBlocked(0) reports
    * true, a negative one steps left until isSupportedAt(0) does; it is zeroed on landing.
    */
   private static int dashCount;
   /**
    * Player fall step of 2 to 7 pixels; at 7 an extra 7 is tried, so terminal speed is 14 pixels
    * per frame.
    */
   private static int fallSpeed;
   public static int cursorTimer;
   /**
    * Map size in pixels, used with a 15-pixel margin as the bounce and stop bounds for flyers.
    */
   public static short mapPixelWidth;
   public static short mapPixelHeight;
   /**
    * Grid step for vertical snapping. Positions snap by subtracting y % tileHeight, so it must not
    * be 0, and a negative y would snap downward.
    */
   public static byte tileHeight;
   /**
    * Used only for startVibra when the player loses a life.
    */
   private static GameMIDlet midlet;

   /**
    * Runs one simulation step. Level counters and countdowns run before the slot loop, and
    * attackDirection and platformIndex are consumed after it, so the order of the three parts
    * matters.
    */
   public static void updateFrame() {
      // While phase sits at 40, this re-arms the shrinking death effect at the player's position
      // every frame and stops momentum.
      if (phase == 40) {
         MenuUtil.playMusic(5);
         momentum = 0;
         deathX = entityX[0] - 8;
         deathY = entityY[0] + tileHeight;
         deathPhase = 2;
      }
      else if (phase > 65) {
         cheatPending = true;
      }

      // Counts toward the level's bonus-spawn delay.
      ++frameCounter;
      // Example: deathPhase 2 with deathHeight 6 goes 4, 2, 0, and on the fourth frame deathPhase
      // is cleared. Growing from 0 takes 16 frames to reach 64, and one more frame clears it.
      if (deathPhase != 0) {
         if (deathPhase == 2) {
            if (deathHeight > 0) {
               deathHeight -= 2;
            }
            else {
               deathPhase = 0;
            }
         }
         else if (deathHeight < 64) {
            deathHeight += 4;
         }
         else {
            deathPhase = 0;
         }
      }

      // Both sides are tested before moving, so a player blocked on either side keeps the old X
      // rather than sliding part of the way.
      if (canMove && !isBlockedLeft(0) && !isBlockedRight(0)) {
         entityX[0] += momentum / 2;
      }

      // An altX1 above 0 switches the zone on. The bounds are strict, so a player exactly on an
      // edge counts as outside.
      inZone = altX1 > 0 && entityX[0] > altX1 && entityX[0] < altX2 && entityY[0] > altY1 && entityY[0] < altY2;
      // Example: entering hitState 2 with airSpeed 4, four frames count it to 0, the fifth moves
      // the player, four more count back up to 4, and the tenth clears hitState.
      if (hitState != 0) {
         if (hitState == 2) {
            if (airSpeed > 0) {
               --airSpeed;
            }
            else if (deathPhase == 0) {
               // A type-1 entry keeps the player in place and starts the 20-frame powerTimer; any
               // other type advances. Example: with enemyCount 3, a type-0 entry at hitEnemy 2
               // advances to 3, which wraps to 0.
               if (enemyTypes[hitEnemy] != 1) {
                  ++hitEnemy;
               }
               else {
                  powerTimer = 20;
                  animFrame2 = 7;
               }

               if (hitEnemy >= enemyCount) {
                  hitEnemy = 0;
               }

               entityX[0] = enemyX[hitEnemy] - 1;
               entityY[0] = enemyY[hitEnemy] - 4;
               hitState = 1;
               // The landing point goes into teleportX and teleportY, and cooldown restarts only
               // when the newly chosen entry is not type 1.
               teleportX = entityX[0];
               teleportY = entityY[0];
               if (enemyTypes[hitEnemy] != 1) {
                  cooldown = 5;
               }
            }
         }
         else if (airSpeed < 4) {
            ++airSpeed;
         }
         else {
            hitState = 0;
         }
      }

      // Spawn a random bonus item once the level's delay has passed
      if (!playerDead && frameCounter > introTimer[currentLevel2 - 1] && currentLevel2 < 51) {
         // currentLevel2 must be at least 1 and inside introTimer even above level 50, because the
         // array is read before the level test. Rolls map to types by band: below 15 gives 200, 15
         // to 24 gives 204, 25 to 34 gives 201, 35 to 44 gives 202, 45 to 49 gives 203, and higher
         // rolls leave type 0. Example: a roll of 30 spawns type 201.
         int roll = randomInt(slotIds[currentLevel2 - 1]);
         int itemType = 0;
         if (roll < 15) {
            itemType = 200;
         }
         else if (roll < 25) {
            itemType = 204;
         }
         else if (roll < 35) {
            itemType = 201;
         }
         else if (roll < 45) {
            itemType = 202;
         }
         else if (roll < 50) {
            itemType = 203;
         }

         // The spawn point is a random spot at least 16 pixels inside the window that starts at
         // -cameraX and -cameraY.
         int spawnX = randomInt(100) - cameraX + 16;
         int spawnY = randomInt(144) - cameraY + 16;
         byte slot;
         // The distance test multiplies the two axis gaps instead of summing their squares, so a
         // spot level with the player on either axis always fails. Example: gaps of 40 and 30 give
         // 1200 and pass, while gaps of 100 and 5 give 500 and fail.
         if (Math.abs(entityX[0] - spawnX) * Math.abs(entityY[0] - spawnY) > 900
                 && (slot = spawnSpriteAt(spawnX, spawnY, itemType, 16, 16)) != -1) {
            // A kept item gets an 80-frame timer, blocks further spawns through playerDead and
            // restarts the delay count; otherwise the slot is given back at once.
            if (!isBlockedAbove(slot)) {
               entityKind[slot] = 80;
               playerDead = true;
               frameCounter = 0;
            }
            else {
               removeEntity(slot);
            }
         }
      }

      // Keeps the hurt flag as it stood before this frame's contacts.
      lastInMenu = inMenu;
      enemyX2[2] = enemyX2[1];
      enemyX2[1] = enemyX2[0];
      enemyX2[0] = 0;
      enemyY2[2] = enemyY2[1];
      enemyY2[1] = enemyY2[0];
      // Example: pickup 200 sets gravity to 50, so invincible lasts through 50 more calls and is
      // cleared on the 51st.
      if (gravity > 0) {
         --gravity;
      }
      else {
         invincible = false;
      }

      if (powerTimer > 0) {
         --powerTimer;
         if (powerTimer == 0) {
            animFrame2 = 0;
         }
      }

      if (bossHp > 0) {
         --bossHp;
      }

      if (blinkTick > 0) {
         --blinkTick;
      }

      if (battleMode > 0) {
         --battleMode;
      }

      if (cooldown < 20) {
         ++cooldown;
      }

      // Counts active slots with a type below 190, the player included, so a count of 1 means no
      // enemies remain.
      int liveCount = 0;

      // Slots run in index order, so the player in slot 0 moves before enemies test contact
      // against its new position.
      for (int idx = 0; idx < activeCount; ++idx) {
         if (active[idx] != 0) {
            if (entityType[idx] < 190) {
               ++liveCount;
            }

            dispatch:
            switch (entityType[idx]) {
               // Player physics. The case mixes entityY[idx] with entityY[0], so it relies on the
               // type-0 entity living in slot 0.
               case 0:
                  // Once phase passes 40, the player is frozen in place.
                  if (phase > 40) {
                     break;
                  }

                  // Inside the banner rectangle and not hurt: while swinging, the player rises 14
                  // plus fallSpeed, less the decelTable entry during attackPhase 1, and
                  // attackTicks restarts. Otherwise the player is pushed sideways, and the push is
                  // taken back if either side turns out blocked.
                  if (bannerX > 0 && entityY[0] > bannerY && entityY[0] < gateMaxY && entityX[0] > bannerX && entityX[0] < gateMaxX && !inMenu) {
                     if (isSwinging) {
                        if (attackPhase == 1) {
                           entityY[0] -= 14 + fallSpeed - decelTable[holdCounter];
                        }
                        else {
                           entityY[0] -= 14 + fallSpeed;
                        }

                        attackTicks = 0;
                     }
                     else {
                        entityX[0] += bannerDirection;
                        if (isBlockedLeft(0) || isBlockedRight(0)) {
                           entityX[0] -= bannerDirection;
                        }
                     }
                  }

                  // attackPhase 2 is falling and 0 is standing, while phase 1 always takes the
                  // landing branch. The player falls whenever it is not in phase 1 and
                  // handlePlayerWalls reports false.
                  if (attackPhase != 1 && !handlePlayerWalls()) {
                     // A fall starting from standing snaps Y to the tile grid and begins at speed
                     // 2. Example: with tileHeight 8, a Y of 53 snaps to 48.
                     if (attackPhase != 2) {
                        entityY[idx] -= entityY[idx] % tileHeight;
                        fallSpeed = 2;
                     }

                     // Speed grows by one after each move, so from a standing start the steps are
                     // 2, 3, 4, 5, 6 and then 14, or 34 pixels over the first six frames.
                     entityY[idx] += fallSpeed;
                     // At terminal speed a second 7-pixel step is tried, and it is undone if
                     // handlePlayerWalls then reports true; attackTicks still counts that frame.
                     if (fallSpeed == 7 && !handlePlayerWalls()) {
                        entityY[idx] += 7;
                        if (!inMenu) {
                           ++attackTicks;
                        }

                        if (handlePlayerWalls()) {
                           entityY[idx] -= 7;
                        }
                     }

                     if (fallSpeed < 7) {
                        ++fallSpeed;
                     }

                     attackPhase = 2;
                     // dashCount keeps its sign and size while falling, and the first blocked test
                     // zeroes it for the rest of the fall.
                     if (dashCount != 0) {
                        if (dashCount > 0) {
                           if (!isBlocked(0)) {
                              entityX[idx] += dashCount;
                           }
                           else {
                              dashCount = 0;
                           }
                        }
                        else if (!isSupportedAt(0)) {
                           entityX[idx] += dashCount;
                        }
                        else {
                           dashCount = 0;
                        }
                     }
                  }
                  else {
                     // A long fall ends in a hard landing
                     if (attackTicks > 12) {
                        powerTimer = 20;
                        animFrame2 = 7;
                     }

                     // Every frame in this branch clears attackDelay, attackTicks and dashCount,
                     // including frames spent in phase 1.
                     attackDelay = 0;
                     attackTicks = 0;
                     // Coming out of a fall or out of phase 1, Y snaps down to the tile grid.
                     if (attackPhase != 0) {
                        entityY[idx] -= entityY[idx] % tileHeight;
                     }

                     // Phase 1 persists unless the player is hurt. A landing from terminal speed
                     // records the ghost and end points beside the player and restarts their
                     // counters.
                     if (attackPhase != 1 || inMenu) {
                        if (fallSpeed == 7 && attackPhase != 0) {
                           ghostX = entityX[0] + 2;
                           ghostY = entityY[0] + 8;
                           endX = entityX[0] - 2;
                           endY = entityY[0] + 8;
                           hitFrames = 0;
                           ghostTimer = 0;
                        }

                        attackPhase = 0;
                     }

                     dashCount = 0;
                  }

                  // A player still in phase 2 after this step, for whom isBlockedAbove reports
                  // true, is snapped to the grid as well.
                  if (attackPhase == 2 && isBlockedAbove(idx)) {
                     entityY[idx] -= entityY[idx] % tileHeight;
                  }
                  break;
               // Every other type: contact with the player, attack hits and banner handling, then
               // one step of the state machine keyed by active.
               default:
                  int dx = entityX[0] - entityX[idx];
                  int dy = entityY[0] - entityY[idx];
                  int distSq = dx * dx + dy * dy;
                  // Reach is compared against a squared distance: 225 is a 15-pixel radius, and
                  // 900, used for entityState above 100, is a 30-pixel radius. Example: gaps of 10
                  // and 12 give 244, which touches a large entity but not a normal one.
                  int reach = 225;
                  if (entityState[idx] > 100) {
                     reach = 900;
                  }

                  // Contact with the player
                  if (distSq < reach) {
                     // State 17 marks a coin already collected, so later contact adds nothing.
                     // Example: savedState 4900 plus a 250 coin gives 5150, which pays one life
                     // and leaves 150. Only 5000 is taken off per coin, so one coin grants at most
                     // one life.
                     if (entityType[idx] == 199) {
                        if (active[idx] != 17) {
                           coins += entityState[idx];
                           savedState += entityState[idx];
                           if (savedState > 5000) {
                              savedState -= 5000;
                              blinkTick = 12;
                              lives++;
                           }

                           MenuUtil.playMusic(3);
                        }

                        // State 17 floats the collected coin upward until it leaves the window.
                        active[idx] = 17;
                        entityKind[idx] = 101;
                     }
                     else if (entityType[idx] == 200) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        invincible = true;
                        gravity = 50;
                        playerDead = false;
                     }
                     else if (entityType[idx] == 201) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        fouTick = 6;
                        playerDead = false;
                     }
                     else if (entityType[idx] == 202) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        attackTimer = 6;
                        playerDead = false;
                     }
                     else if (entityType[idx] == 203) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        lives++;
                        playerDead = false;
                     }
                     else if (entityType[idx] == 204) {
                        removeEntity(idx);
                        MenuUtil.playMusic(3);
                        playerDead = false;
                        battleMode = 50;

                        for (int other = 0; other < activeCount; other++) {
                           if (active[other] == 41 && entityType[other] != 176 && entityType[other] != 170 && entityType[other] != 171
                                   || (entityType[other] == 162 || entityType[other] == 163) && active[other] == 35
                                   || entityType[other] == 193 || entityType[other] == 194 || entityType[other] == 195) {
                              removeEntity(other);
                           }

                           if (active[other] != 0 && entityState[other] < 100 && entityType[other] != 167
                                   && entityType[other] != 170 && entityType[other] != 171 && entityType[other] != 172 && entityType[other] != 173
                                   && entityType[other] != 168 && entityType[other] != 169 && entityType[other] != 176 && entityType[other] != 177
                                   && entityType[other] < 190 && active[other] != 10) {
                              active[other] = 8;
                              entityKind[other] = 50;
                           }
                        }
                     }
                     else if (active[idx] != 8 && active[idx] != 9) {
                        if (!invincible && !inMenu && active[idx] != 10 && active[idx] != 35 && active[idx] != 40 && active[idx] != 41
                                && active[idx] != 12 && active[idx] != 11 && active[idx] != 59) {
                           // A hit knocks the player up 24 pixels into a terminal-speed fall and
                           // sets inMenu, which keeps later contacts harmless while it stays true.
                           // The last life gets a different sound and a vibration of 1000 instead
                           // of 200.
                           attackPhase = 2;
                           fallSpeed = 7;
                           inMenu = true;
                           entityY[0] -= 24;
                           animFrame2 = 7;
                           hitCounter = 0;
                           attackDelay = 15;
                           lives--;
                           if (lives > 0) {
                              MenuUtil.playMusic(1);
                              midlet.startVibra(200);
                           }
                           else {
                              MenuUtil.playMusic(6);
                              midlet.startVibra(1000);
                           }
                        }
                     }
                     else if (entityState[idx] < 1 || battleMode > 0) {
                        active[idx] = 10;
                        hasHitWall = true;
                     }
                  }

                  // Types 197 and up, which include coins and pickups, skip both the attack and
                  // the banner handling.
                  if (entityType[idx] < 197) {
                     hitCheck:
                     {
                        // Right and left attacks mirror each other. Each skips slot 0, protected
                        // states, types 190 and up, and anything outside the attack box. A hit
                        // then goes through large-target, multi-point and last-point handling, in
                        // that order.
                        if (attackDirection == facingRight) {
                           if (idx <= 0 || active[idx] == 12 || active[idx] == 11 || active[idx] == 40 || active[idx] == 35
                                   || active[idx] == 39 || active[idx] == 59 || active[idx] == 41 || active[idx] == 8
                                   || active[idx] == 9 || entityType[idx] >= 190 || entityX[idx] <= lockMinX
                                   || entityY[idx] <= lockMinY || entityY[idx] >= lockMaxY) {
                              break hitCheck;
                           }

                           // A large target loses one point per hit and is stunned for 6 frames,
                           // though types 168 and 169 take no damage here. Reaching exactly 100
                           // defeats it: listed types enter state 47, every type 167 slot is
                           // removed, and spawnExplosion runs. Example: entityState 102 needs two
                           // hits.
                           if (entityState[idx] > 100) {
                              if (entityType[idx] != 168 && entityType[idx] != 169) {
                                 entityState[idx]--;
                                 active[idx] = 8;
                                 entityKind[idx] = 6;
                              }

                              if (entityState[idx] == 100) {
                                 if (entityType[idx] == 174 || entityType[idx] == 175 || entityType[idx] == 164 || entityType[idx] == 165 || entityType[idx] == 166) {
                                    active[idx] = 47;
                                    entityKind[idx] = 6;
                                 }

                                 for (int other = 0; other < activeCount; other++) {
                                    if (entityType[other] == 167) {
                                       removeEntity(other);
                                    }
                                 }

                                 spawnExplosion(idx);
                              }

                              break hitCheck;
                           }

                           // With more than one point left, fastLane makes the hit a 2-frame stun
                           // that leaves types 172 and 173 unharmed. Otherwise the enemy enters
                           // state 59 with a timer equal to the X gap to the player over 32.
                           // Example: a gap of 70 gives 2, and a gap of -100 gives 3.
                           if (entityState[idx] > 1) {
                              if (fastLane) {
                                 if (entityType[idx] == 176) {
                                    bossHp = 6;
                                 }

                                 if (entityType[idx] != 172 && entityType[idx] != 173) {
                                    entityState[idx]--;
                                    active[idx] = 8;
                                    entityKind[idx] = 2;
                                 }

                                 break hitCheck;
                              }

                              entityState[idx]--;
                              active[idx] = 59;
                              entityKind[idx] = (byte) Math.abs((entityX[0] - entityX[idx]) / 32);
                              break hitCheck;
                           }

                           // On the last point under fastLane, type 176 drops to 0 and explodes,
                           // while types 167, 170 to 173 and 177 are left untouched.
                           if (fastLane) {
                              if (entityType[idx] == 176) {
                                 entityState[idx]--;
                                 bossHp = 6;
                                 if (entityState[idx] == 0) {
                                    active[idx] = 47;
                                    entityKind[idx] = 6;
                                    spawnExplosion(idx);
                                 }

                                 break hitCheck;
                              }

                              if (entityType[idx] == 167 || entityType[idx] == 170 || entityType[idx] == 171 || entityType[idx] == 172 || entityType[idx] == 177 || entityType[idx] == 173) {
                                 break hitCheck;
                              }
                           }

                           // Any other last-point hit stuns the enemy for 50 frames, and the
                           // struck enemy nearest the player in X becomes platformIndex for the
                           // knock-away after the loop.
                           if (entityState[idx] > 0) {
                              entityState[idx]--;
                           }

                           if (platformIndex == -1 || Math.abs(entityX[platformIndex] - entityX[0]) > Math.abs(entityX[idx] - entityX[0])) {
                              platformIndex = idx;
                           }

                           active[idx] = 8;
                           entityKind[idx] = 50;
                        }
                        else {
                           if (attackDirection != facingLeft || idx <= 0 || active[idx] == 12 || active[idx] == 11 || active[idx] == 40
                                   || active[idx] == 59 || active[idx] == 35 || active[idx] == 39 || active[idx] == 41
                                   || active[idx] == 8 || active[idx] == 9 || entityType[idx] >= 190 || entityX[idx] >= lockMinX
                                   || entityY[idx] <= lockMinY || entityY[idx] >= lockMaxY) {
                              break hitCheck;
                           }

                           if (entityState[idx] > 100) {
                              if (entityType[idx] != 168 && entityType[idx] != 169) {
                                 entityState[idx]--;
                                 active[idx] = 8;
                                 entityKind[idx] = 6;
                              }

                              if (entityState[idx] == 100) {
                                 if (entityType[idx] == 174 || entityType[idx] == 175 || entityType[idx] == 164 || entityType[idx] == 165 || entityType[idx] == 166) {
                                    active[idx] = 47;
                                    entityKind[idx] = 6;
                                 }

                                 for (int other = 0; other < activeCount; other++) {
                                    if (entityType[other] == 167) {
                                       removeEntity(other);
                                    }
                                 }

                                 spawnExplosion(idx);
                              }

                              break hitCheck;
                           }

                           if (entityState[idx] > 1) {
                              if (fastLane) {
                                 if (entityType[idx] == 176) {
                                    bossHp = 6;
                                 }

                                 if (entityType[idx] != 172 && entityType[idx] != 173) {
                                    entityState[idx]--;
                                    active[idx] = 8;
                                    entityKind[idx] = 2;
                                 }

                                 break hitCheck;
                              }

                              entityState[idx]--;
                              active[idx] = 59;
                              entityKind[idx] = (byte) Math.abs((entityX[0] - entityX[idx]) / 32);
                              break hitCheck;
                           }

                           // Unlike the right-facing branch, a type 176 on its last point is
                           // handled here whether or not fastLane is set.
                           if (entityType[idx] == 176) {
                              entityState[idx]--;
                              bossHp = 6;
                              if (entityState[idx] == 0) {
                                 active[idx] = 47;
                                 entityKind[idx] = 6;
                                 spawnExplosion(idx);
                              }

                              break hitCheck;
                           }

                           if (fastLane) {
                              if (entityType[idx] == 167 || entityType[idx] == 170 || entityType[idx] == 171 || entityType[idx] == 177 || entityType[idx] == 172 || entityType[idx] == 173) {
                                 break hitCheck;
                              }
                           }

                           if (entityState[idx] > 0) {
                              entityState[idx]--;
                           }

                           if (platformIndex == -1 || Math.abs(entityX[platformIndex] - entityX[0]) > Math.abs(entityX[idx] - entityX[0])) {
                              platformIndex = idx;
                           }

                           active[idx] = 8;
                           entityKind[idx] = 50;
                        }
                     }

                     // Entities in the banner rectangle rise 6 per frame while isSwinging is set,
                     // drifting right 4 once above Y 50. Unsupported stunned ones become state 9,
                     // which loses an extra tick per frame and goes to state 2 once below 0;
                     // fallers in state 1 are set to 2.
                     if (bannerX > 0 && entityY[idx] > bannerY && entityY[0] < gateMaxY && entityX[idx] > bannerX && entityX[idx] < gateMaxX) {
                        if (isSwinging) {
                           entityY[idx] -= 6;
                           if (entityY[idx] < 50) {
                              entityX[idx] += 4;
                           }

                           if (active[idx] == 8 && !isBlockedAbove(idx)) {
                              active[idx] = 9;
                           }
                           else if (active[idx] == 9) {
                              entityKind[idx]--;
                              if (entityKind[idx] < 0) {
                                 active[idx] = 2;
                              }
                           }

                           if (active[idx] == 1) {
                              active[idx] = 2;
                           }
                        }
                     }
                     else if (active[idx] != 12 && active[idx] != 11 && active[idx] != 10 && active[idx] != 1 && active[idx] != 29 && active[idx] != 30
                             && active[idx] != 9 && active[idx] != 7 && active[idx] != 47 && active[idx] != 27 && active[idx] != 28 && active[idx] != 44
                             && active[idx] != 45 && active[idx] != 20 && active[idx] != 21 && active[idx] != 39 && active[idx] != 59 && active[idx] != 48
                             && active[idx] != 49 && active[idx] != 50 && active[idx] != 51 && active[idx] != 52 && active[idx] != 53 && active[idx] != 33
                             && active[idx] != 34 && active[idx] != 32 && active[idx] != 38 && active[idx] != 37 && active[idx] != 35 && active[idx] != 31
                             && active[idx] != 36 && active[idx] != 2 && active[idx] != 22 && active[idx] != 23 && active[idx] != 58 && active[idx] != 25
                             && active[idx] != 24 && active[idx] != 26 && !isBlockedAbove(idx)) {
                        if (active[idx] == 8) {
                           active[idx] = 9;
                        }
                        else {
                           active[idx] = 1;
                        }
                     }
                  }

                  // Walking speed by type: 5 by default, 7 for types 134, 135, 152 and 153, 4 for
                  // 138 and 139, 2 for 162, 163 and 168 to 173, and 1 for 166.
                  int speed = 5;
                  if (entityType[idx] == 152
                          || entityType[idx] == 153
                          || entityType[idx] == 134
                          || entityType[idx] == 135) {
                     speed = 7;
                  }

                  if (entityType[idx] == 138 || entityType[idx] == 139) {
                     speed = 4;
                  }

                  if (entityType[idx] == 162
                          || entityType[idx] == 163
                          || entityType[idx] == 168
                          || entityType[idx] == 169
                          || entityType[idx] == 170
                          || entityType[idx] == 171
                          || entityType[idx] == 172
                          || entityType[idx] == 173) {
                     speed = 2;
                  }

                  if (entityType[idx] == 166) {
                     speed = 1;
                  }

                  // States that end in break dispatch are finished for the frame. States 3 and 42
                  // use a plain break, which leaves only this switch and runs the shared walk-left
                  // step below. State 43 falls into 4, 47 into 7, 37 into 31 and 38 into 32.
                  switch (active[idx]) {
                     case 1:
                     case 9:
                        // States 1 and 9 fall 8 pixels per frame. On landing, a stunned faller
                        // with time left returns to state 8 and type 167 is removed; the rest go
                        // to state 2 and call setTypeTimer when entityState[0] is 0 or less. Y is
                        // then snapped.
                        entityY[idx] += 8;
                        if (isBlockedAbove(idx)) {
                           if (active[idx] == 9 && entityKind[idx] > 0) {
                              active[idx] = 8;
                           }
                           else if (entityType[idx] != 167) {
                              active[idx] = 2;
                              if (entityState[0] <= 0) {
                                 setTypeTimer(entityType[idx], idx);
                              }
                           }
                           else {
                              removeEntity(idx);
                           }

                           entityY[idx] -= entityY[idx] % tileHeight;
                        }
                        break dispatch;
                     case 2:
                        // State 2 hands the slot to EnemyAI.think.
                        EnemyAI.think(idx);
                        break dispatch;
                     case 3:
                        break;
                     // State 43 may switch to state 18 but still falls through, so it walks right
                     // this frame.
                     case 43:
                        if (active[idx] != 18 && entityX[idx] < entityX[0] + 4 && entityX[idx] > entityX[0] - 16) {
                           active[idx] = 18;
                           entityKind[idx] = 10;
                        }
                     case 4:
                        // At a wall the entity tries 8 up and 8 ahead, stays stepped up if
                        // isBlockedBelow reports false there, and otherwise undoes all of it and
                        // goes to state 2. With no support it probes 8 down and 8 ahead; if that
                        // also fails, the walk is undone into state 2. Y is restored either way,
                        // so a successful probe only keeps the extra 8 in X.
                        entityX[idx] += speed;
                        if (isBlockedRight(idx)) {
                           entityY[idx] -= 8;
                           entityX[idx] += 8;
                           if (isBlockedBelow(idx)) {
                              entityX[idx] -= speed;
                              entityY[idx] += 8;
                              entityX[idx] -= 8;
                              active[idx] = 2;
                           }
                           break dispatch;
                        }

                        if (!isBlockedAbove(idx)) {
                           entityY[idx] += 8;
                           entityX[idx] += 8;
                           if (!isBlockedAbove(idx)) {
                              entityX[idx] -= 8;
                              entityX[idx] -= speed;
                              active[idx] = 2;
                           }

                           entityY[idx] -= 8;
                        }

                        // An expired timer undoes this frame's walk and returns the entity to
                        // state 2.
                        if (entityKind[idx] < 0) {
                           entityX[idx] -= speed;
                           active[idx] = 2;
                        }
                        break dispatch;
                     case 5:
                        // State 5 walks right and follows slopes. Without support it probes 8 down
                        // and ahead, then 8 up and ahead, undoing each probe that finds nothing. A
                        // wall or an expired timer undoes the step and returns it to state 2.
                        entityX[idx] += speed;
                        if (!isBlockedAbove(idx)) {
                           entityY[idx] += 8;
                           entityX[idx] += 8;
                           if (!isBlockedAbove(idx)) {
                              entityX[idx] -= 8;
                              entityY[idx] -= 8;
                           }
                        }

                        if (!isBlockedAbove(idx)) {
                           entityY[idx] -= 8;
                           entityX[idx] += 8;
                           if (!isBlockedAbove(idx)) {
                              entityX[idx] -= 8;
                              entityY[idx] += 8;
                           }
                        }

                        if (isBlockedRight(idx) || entityKind[idx] < 0) {
                           entityX[idx] -= speed;
                           active[idx] = 2;
                        }
                        break dispatch;
                     case 6:
                        // Mirror of state 5, moving left.
                        entityX[idx] -= speed;
                        if (!isBlockedAbove(idx)) {
                           entityY[idx] += 8;
                           entityX[idx] -= 8;
                           if (!isBlockedAbove(idx)) {
                              entityX[idx] += 8;
                              entityY[idx] -= 8;
                           }
                        }

                        if (!isBlockedAbove(idx)) {
                           entityY[idx] -= 8;
                           entityX[idx] -= 8;
                           if (!isBlockedAbove(idx)) {
                              entityX[idx] += 8;
                              entityY[idx] += 8;
                           }
                        }

                        if (isBlockedLeft(idx) || entityKind[idx] < 0) {
                           entityX[idx] += speed;
                           active[idx] = 2;
                        }
                        break dispatch;
                     case 47:
                        // State 47 ends in state 39 when its timer expires; otherwise it rises the
                        // way state 7 does.
                        if (entityKind[idx] < 0) {
                           active[idx] = 39;
                           break dispatch;
                        }
                     case 7:
                        // Each frame the entity rises by twice the timer, and a timer of 3 is cut
                        // to 1. Example starting at 6: it rises 12, 10, 8, 6 and then 0, and falls
                        // in state 1 on the sixth frame, 36 pixels up in all.
                        if (entityKind[idx] < 0) {
                           active[idx] = 1;
                        }
                        else {
                           entityY[idx] -= 2 * entityKind[idx];
                           if (entityKind[idx] == 3) {
                              entityKind[idx] = 1;
                           }
                        }
                        break dispatch;
                     case 8:
                     case 18:
                     case 40:
                     case 41:
                     case 54:
                     case 55:
                     case 58:
                        // Timed states end when the timer drops below 0. In levels up to 50, state
                        // 41 unless type 176, and types 167 and 177, are removed at that point.
                        // The rest go to state 2 and call setTypeTimer if they have no hit points
                        // left.
                        if (entityKind[idx] < 0) {
                           if ((active[idx] == 41 && entityType[idx] != 176 || entityType[idx] == 167
                                   || active[idx] == 167 || entityType[idx] == 177) && currentLevel2 <= 50) {
                              removeEntity(idx);
                           }
                           else {
                              active[idx] = 2;
                              if (entityState[idx] <= 0) {
                                 setTypeTimer(entityType[idx], idx);
                              }
                           }
                        }
                        break dispatch;
                     case 10:
                        // Carried in front of the player
                        if (facing == facingLeft) {
                           entityX[idx] = entityX[0] + 5;
                        }
                        else {
                           entityX[idx] = entityX[0] - 5;
                        }

                        entityY[idx] = entityY[0] - 5;
                        if (entityKind[idx] < 0) {
                           if (entityType[idx] != 167) {
                              active[idx] = 2;
                              // On release, Y is raised 8 at a time while isBlockedBelow reports
                              // true, stopping at 8 or less. Example: blocked at 30 and 22 but
                              // free at 14 ends at 14.
                              while (isBlockedBelow(idx) && entityY[idx] > 8) {
                                 entityY[idx] -= 8;
                              }

                              if (entityState[idx] <= 0) {
                                 setTypeTimer(entityType[idx], idx);
                              }
                           }
                           else {
                              removeEntity(idx);
                           }
                        }
                        break dispatch;
                     case 11:
                        // State 11 moves 32 per frame until past the window's right edge minus 15.
                        // There it clears the attack and the platformIndex choice for the rest of
                        // the frame. An enemy with more than one point is clamped to the edge,
                        // loses a point and goes to state 2, or to state 8 during battleMode. Type
                        // 205 is removed, and anything else becomes a coin.
                        if (entityX[idx] > -cameraX + 132 - 15) {
                           attackDirection = 0;
                           platformIndex = -1;
                           if (entityState[idx] > 1) {
                              entityX[idx] = -cameraX + 132 - 15;
                              entityState[idx]--;
                              if (battleMode == 0) {
                                 active[idx] = 2;
                              }
                              else {
                                 active[idx] = 8;
                              }
                           }
                           else if (entityType[idx] == 205) {
                              removeEntity(idx);
                           }
                           else {
                              if (entityType[idx] != 138
                                      && entityType[idx] != 139
                                      && entityType[idx] != 145
                                      && entityType[idx] != 144
                                      && entityType[idx] != 151
                                      && entityType[idx] != 150
                                      && entityType[idx] != 157
                                      && entityType[idx] != 156
                                      && entityType[idx] != 163
                                      && entityType[idx] != 162) {
                                 // Coin value is 100 plus 50 times randomInt(4), or 1000 for the
                                 // listed types, and collecting the coin adds it to coins.
                                 // Example: a roll of 2 makes a 200 coin.
                                 entityState[idx] = 100 + randomInt(4) * 50;
                              }
                              else {
                                 entityState[idx] = 1000;
                              }

                              entityX[idx] = -cameraX + 132;
                              entityType[idx] = 199;
                              entityHeights[idx] = 8;
                              active[idx] = 13;
                              // The bounce timer is 55 plus randomInt(5); the coin keeps bouncing
                              // until the timer drops below 50.
                              entityKind[idx] = (byte) (randomInt(5) + 55);
                           }
                        }
                        else {
                           entityX[idx] += 32;
                        }
                        break dispatch;
                     case 12:
                        // Mirror of state 11 at the left edge, ending as a coin in state 14.
                        if (entityX[idx] < -cameraX + 15) {
                           attackDirection = 0;
                           platformIndex = -1;
                           if (entityState[idx] > 1) {
                              entityX[idx] = -cameraX + 15;
                              entityState[idx]--;
                              if (battleMode == 0) {
                                 active[idx] = 2;
                              }
                              else {
                                 active[idx] = 8;
                              }
                           }
                           else if (entityType[idx] == 205) {
                              removeEntity(idx);
                           }
                           else {
                              if (entityType[idx] != 138
                                      && entityType[idx] != 139
                                      && entityType[idx] != 145
                                      && entityType[idx] != 144
                                      && entityType[idx] != 151
                                      && entityType[idx] != 150
                                      && entityType[idx] != 157
                                      && entityType[idx] != 156
                                      && entityType[idx] != 163
                                      && entityType[idx] != 162) {
                                 entityState[idx] = 100 + randomInt(4) * 50;
                              }
                              else {
                                 entityState[idx] = 1000;
                              }

                              entityX[idx] = -cameraX + 15;
                              entityType[idx] = 199;
                              entityHeights[idx] = 8;
                              active[idx] = 14;
                              entityKind[idx] = (byte) (randomInt(5) + 55);
                           }
                        }
                        else {
                           entityX[idx] -= 32;
                        }
                        break dispatch;
                     case 13:
                        // States 13 to 16 bounce a coin 16 pixels diagonally inside the window
                        // with 16-pixel margins: 13 up-left, 14 up-right, 15 down-right and 16
                        // down-left, each edge switching to another of them. Below a timer of 50
                        // the coin drops in state 1, but an edge hit in the same frame overrides
                        // that. Example: a timer of 57 bounces until it reaches 49.
                        if (entityKind[idx] < 50) {
                           active[idx] = 1;
                        }

                        entityX[idx] -= 16;
                        entityY[idx] -= 16;
                        if (entityX[idx] < -cameraX + 16) {
                           active[idx] = 14;
                        }

                        if (entityY[idx] < -cameraY + 16) {
                           active[idx] = 16;
                        }
                        break dispatch;
                     case 14:
                        if (entityKind[idx] < 50) {
                           active[idx] = 1;
                        }

                        entityX[idx] += 16;
                        entityY[idx] -= 16;
                        if (entityX[idx] > -cameraX + 132 - 16) {
                           active[idx] = 13;
                        }

                        if (entityY[idx] < -cameraY + 16) {
                           active[idx] = 15;
                        }
                        break dispatch;
                     case 15:
                        if (entityKind[idx] < 50) {
                           active[idx] = 1;
                        }

                        entityX[idx] += 16;
                        entityY[idx] += 16;
                        if (entityX[idx] > -cameraX + 132 - 16) {
                           active[idx] = 16;
                        }

                        if (entityY[idx] > -cameraY + 176 - 16) {
                           active[idx] = 14;
                        }
                        break dispatch;
                     case 16:
                        if (entityKind[idx] < 50) {
                           active[idx] = 1;
                        }

                        entityX[idx] -= 16;
                        entityY[idx] += 16;
                        if (entityX[idx] < -cameraX + 16) {
                           active[idx] = 14;
                        }

                        if (entityY[idx] > -cameraY + 176 - 16) {
                           active[idx] = 13;
                        }
                        break dispatch;
                     case 17:
                        // Collected coins rise 8 per frame and free the slot once they are above
                        // the window.
                        entityY[idx] -= 8;
                        if (entityY[idx] < -cameraY) {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 19: {
                        int shotX;
                        int shotY;
                        int shotType;
                        // Shooters of type 130 and 131 fire type 196 two pixels lower; all others
                        // fire 192. Shooter types 130 and 144 send the shot left in state 20 and
                        // all others send it right in state 21. The shooter then waits in state 18
                        // for 5 plus randomInt(5) frames, even when no slot was free.
                        if (entityType[idx] != 130 && entityType[idx] != 131) {
                           shotX = entityX[idx];
                           shotY = entityY[idx];
                           shotType = 192;
                        }
                        else {
                           shotX = entityX[idx];
                           shotY = entityY[idx] + 2;
                           shotType = 196;
                        }

                        byte shot = spawnSpriteAt(shotX, shotY, shotType, 15, 7);
                        if (shot != -1) {
                           if (entityType[idx] != 130 && entityType[idx] != 144) {
                              active[shot] = 21;
                           }
                           else {
                              active[shot] = 20;
                           }
                        }

                        active[idx] = 18;
                        entityKind[idx] = (byte) (5 + randomInt(5));
                        break dispatch;
                     }
                     case 20:
                        // Shots travel 8 per frame and are removed once they leave the window.
                        if (entityX[idx] > -cameraX) {
                           entityX[idx] -= 8;
                        }
                        else {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 21:
                        if (entityX[idx] < 132 - cameraX) {
                           entityX[idx] += 8;
                        }
                        else {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 22:
                        // States 22 to 25 fly 8 pixels diagonally inside the map with 15-pixel
                        // margins. A bounce off the left or right edge also moves entityType up or
                        // down by one. When the timer expires the flyer switches to dropping in
                        // state 26, but it still moves this frame.
                        if (entityKind[idx] < 0) {
                           active[idx] = 26;
                        }

                        entityX[idx] -= 8;
                        entityY[idx] -= 8;
                        if (entityX[idx] < 15) {
                           active[idx] = 23;
                           entityType[idx]++;
                        }
                        else if (entityY[idx] < 15) {
                           active[idx] = 24;
                        }
                        break dispatch;
                     case 23:
                        if (entityKind[idx] < 0) {
                           active[idx] = 26;
                        }

                        entityX[idx] += 8;
                        entityY[idx] -= 8;
                        if (entityX[idx] > mapPixelWidth - 15) {
                           active[idx] = 22;
                           entityType[idx]--;
                        }
                        else if (entityY[idx] < 15) {
                           active[idx] = 25;
                        }
                        break dispatch;
                     case 24:
                        if (entityKind[idx] < 0) {
                           active[idx] = 26;
                        }

                        entityX[idx] -= 8;
                        entityY[idx] += 8;
                        if (entityX[idx] < 15) {
                           active[idx] = 25;
                           entityType[idx]++;
                        }
                        else if (entityY[idx] > mapPixelHeight - 15) {
                           active[idx] = 22;
                        }
                        break dispatch;
                     case 25:
                        if (entityKind[idx] < 0) {
                           active[idx] = 26;
                        }

                        entityX[idx] += 8;
                        entityY[idx] += 8;
                        if (entityX[idx] > mapPixelWidth - 15) {
                           active[idx] = 24;
                           entityType[idx]--;
                        }
                        else if (entityY[idx] > mapPixelHeight - 15) {
                           active[idx] = 23;
                        }
                        break dispatch;
                     case 26:
                        // The entity drops 8 per frame. On landing the step is undone, Y is
                        // snapped, and it waits in state 18 for 20 plus randomInt(20) frames.
                        entityY[idx] += 8;
                        if (isBlockedAbove(idx)) {
                           entityY[idx] -= 8;
                           active[idx] = 18;
                           entityKind[idx] = (byte) (randomInt(20) + 20);
                           entityY[idx] -= entityY[idx] % tileHeight;
                        }
                        break dispatch;
                     case 27:
                        // States 27 and 28 hop 5 pixels sideways under the same rising rule as
                        // state 7. The sideways step is undone when isSupportedAt or isBlocked
                        // reports true, and an expired timer moves them to the falling states 29
                        // and 30.
                        if (entityKind[idx] < 0) {
                           active[idx] = 29;
                        }
                        else {
                           entityX[idx] -= 5;
                           if (isSupportedAt(idx) || entityKind[idx] < 0) {
                              entityX[idx] += 5;
                           }

                           entityY[idx] -= 2 * entityKind[idx];
                           if (entityKind[idx] == 3) {
                              entityKind[idx] = 1;
                           }
                        }
                        break dispatch;
                     case 28:
                        if (entityKind[idx] < 0) {
                           active[idx] = 30;
                        }
                        else {
                           entityX[idx] += 5;
                           if (isBlocked(idx) || entityKind[idx] < 0) {
                              entityX[idx] -= 5;
                           }

                           entityY[idx] -= 2 * entityKind[idx];
                           if (entityKind[idx] == 3) {
                              entityKind[idx] = 1;
                           }
                        }
                        break dispatch;
                     case 29:
                        // The entity falls 8 per frame while drifting 5 sideways, and on landing
                        // it goes to state 2 and snaps to the grid.
                        entityX[idx] -= 5;
                        if (isSupportedAt(idx)) {
                           entityX[idx] += 5;
                        }

                        entityY[idx] += 8;
                        if (isBlockedAbove(idx)) {
                           if (active[idx] == 9) {
                              active[idx] = 8;
                           }
                           else {
                              active[idx] = 2;
                           }

                           entityY[idx] -= entityY[idx] % tileHeight;
                        }
                        break dispatch;
                     case 30:
                        entityX[idx] += 5;
                        if (isBlocked(idx)) {
                           entityX[idx] -= 5;
                        }

                        entityY[idx] += 8;
                        if (isBlockedAbove(idx)) {
                           if (active[idx] == 9) {
                              active[idx] = 8;
                           }
                           else {
                              active[idx] = 2;
                           }

                           entityY[idx] -= entityY[idx] % tileHeight;
                        }
                        break dispatch;
                     case 37: {
                        // Drops a bomb when passing over the player
                        byte bomb;
                        // Within 4 pixels of the player's X, a bomb of type 191 is dropped in
                        // falling state 39 whenever randomInt(6) returns 0; the flyer then
                        // continues into state 31.
                        if (entityX[idx] < entityX[0] + 4 && entityX[idx] > entityX[0] - 4 && randomInt(6) == 0
                                && (bomb = spawnSpriteAt(entityX[idx], entityY[idx] + 8, 191, 14, 5)) != -1) {
                           active[bomb] = 39;
                        }
                     }
                     case 31: {
                        // The flyer moves right 4, or 8 above level 50. The map's right edge stops
                        // it only when gameMode is 0, while an expired timer always does. On
                        // stopping, type 167 gets an 80-frame timer, and a blocked right side
                        // takes back one step.
                        int step = 4;
                        if (currentLevel2 > 50) {
                           step = 8;
                        }

                        if (entityX[idx] > mapPixelWidth - 15 && gameMode == 0 || entityKind[idx] < 0) {
                           active[idx] = 2;
                           if (entityType[idx] == 167) {
                              entityKind[idx] = 80;
                           }

                           if (isBlockedRight(idx)) {
                              entityX[idx] -= step;
                           }
                        }
                        else {
                           entityX[idx] += step;
                        }
                        break dispatch;
                     }
                     case 38: {
                        byte bomb;
                        if (entityX[idx] < entityX[0] + 4 && entityX[idx] > entityX[0] - 4 && randomInt(6) == 0
                                && (bomb = spawnSpriteAt(entityX[idx], entityY[idx] + 8, 191, 14, 5)) != -1) {
                           active[bomb] = 39;
                        }
                     }
                     // Mirror of state 31 moving left, except that it stops at X 15 regardless of
                     // gameMode.
                     case 32: {
                        int step = 4;
                        if (currentLevel2 > 50) {
                           step = 8;
                        }

                        if (entityX[idx] >= 15 && entityKind[idx] >= 0) {
                           entityX[idx] -= step;
                        }
                        else {
                           active[idx] = 2;
                           if (entityType[idx] == 167) {
                              entityKind[idx] = 80;
                           }

                           if (isBlockedLeft(idx)) {
                              entityX[idx] += step;
                           }
                        }
                        break dispatch;
                     }
                     case 33:
                        // States 33 and 34 move 4 up or down until they are within 15 of the map's
                        // top or bottom edge or the timer expires, then go to state 2.
                        if (entityY[idx] >= 15 && entityKind[idx] >= 0) {
                           entityY[idx] -= 4;
                        }
                        else {
                           active[idx] = 2;
                        }
                        break dispatch;
                     case 34:
                        if (entityY[idx] <= mapPixelHeight - 15 && entityKind[idx] >= 0) {
                           entityY[idx] += 4;
                        }
                        else {
                           active[idx] = 2;
                        }
                        break dispatch;
                     case 35:
                        // State 35 only waits for its timer and then frees the slot.
                        if (entityKind[idx] < 0) {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 36:
                        // Chases the player
                        if (inMenu) {
                           active[idx] = 2;
                        }

                        if (entityX[idx] > entityX[0] + 6) {
                           entityType[idx] = 148;
                           entityX[idx] -= 6;
                        }
                        else if (entityX[idx] < entityX[0] - 6) {
                           entityType[idx] = 149;
                           entityX[idx] += 6;
                        }

                        if (entityY[idx] > entityY[0]) {
                           entityY[idx] -= 6;
                        }
                        else {
                           entityY[idx] += 6;
                        }
                        break dispatch;
                     case 39:
                        // The entity falls 8 per frame until 30 pixels below the window's bottom,
                        // then frees the slot.
                        if (entityY[idx] < 176 - cameraY + 30) {
                           entityY[idx] += 8;
                        }
                        else {
                           removeEntity(idx);
                        }
                        break dispatch;
                     case 42:
                        // State 42 switches to state 18 for 10 frames when the player is in its
                        // trigger range, and then takes the shared walk-left step either way.
                        if (active[idx] != 18 && entityX[idx] < entityX[0] + 16 && entityX[idx] > entityX[0] - 4) {
                           active[idx] = 18;
                           entityKind[idx] = 10;
                        }
                        break;
                     case 44:
                        // The entity dashes 16 per frame while the timer is positive, then goes to
                        // state 2.
                        if (entityKind[idx] > 0) {
                           entityX[idx] -= 16;
                        }
                        else {
                           active[idx] = 2;
                        }
                        break dispatch;
                     case 45:
                        if (entityKind[idx] > 0) {
                           entityX[idx] += 16;
                        }
                        else {
                           active[idx] = 2;
                        }
                        break dispatch;
                     case 46: {
                        // Spawners choose type 128 or 134. Type 164 places it 25 pixels left,
                        // moving left in state 32; the others place it 25 pixels right, moving
                        // right in state 31, each with a 3-frame timer. The spawner then waits 6
                        // frames in state 18, or goes straight to state 2 when no slot is free.
                        int spawnType = randomInt(2) == 0 ? 128 : 134;
                        if (entityType[idx] == 164) {
                           byte spawned = spawnSpriteAt(entityX[idx] - 25, entityY[idx], spawnType, 16, 16);
                           if (spawned != -1) {
                              updateSpriteSize(spawned);
                              active[spawned] = 32;
                              entityKind[spawned] = 3;
                              entityKind[idx] = 6;
                              active[idx] = 18;
                              break dispatch;
                           }
                        }
                        else {
                           byte spawned = spawnSpriteAt(entityX[idx] + 25, entityY[idx], spawnType, 16, 16);
                           if (spawned != -1) {
                              updateSpriteSize(spawned);
                              active[spawned] = 31;
                              entityKind[spawned] = 3;
                              entityKind[idx] = 6;
                              active[idx] = 18;
                              break dispatch;
                           }
                        }

                        active[idx] = 2;
                        break dispatch;
                     }
                     case 56: {
                        // An expired timer starts a 6-frame wait in state 18. A spawn happens only
                        // on a frame when the timer reads exactly 2: type 152 or 154, placed 29
                        // pixels to the side set by type 174 and 8 higher, falling in state 1.
                        if (entityKind[idx] < 0) {
                           entityKind[idx] = 6;
                           active[idx] = 18;
                        }

                        if (entityKind[idx] != 2) {
                           break dispatch;
                        }

                        int spawnType = randomInt(2) == 0 ? 152 : 154;
                        if (entityType[idx] == 174) {
                           byte spawned = spawnSpriteAt(entityX[idx] - 29, entityY[idx] - 8, spawnType, 14, 16);
                           if (spawned != -1) {
                              updateSpriteSize(spawned);
                              active[spawned] = 1;
                              entityKind[spawned] = 3;
                           }
                        }
                        else {
                           byte spawned = spawnSpriteAt(entityX[idx] + 29, entityY[idx] - 8, spawnType, 14, 16);
                           if (spawned != -1) {
                              updateSpriteSize(spawned);
                              active[spawned] = 1;
                              entityKind[spawned] = 3;
                           }
                        }
                        break dispatch;
                     }
                     case 57:
                        // When the timer expires, the teleporter records its spot, restarts
                        // cooldown, moves to the player's X and falls from the far end. Example: Y
                        // 60 moves to mapPixelHeight - 24, and Y 120 moves to 40.
                        if (entityKind[idx] < 0) {
                           cooldown = 5;
                           teleportX = entityX[idx];
                           teleportY = entityY[idx] + 8;
                           entityX[idx] = entityX[0];
                           if (entityY[idx] < 88) {
                              entityY[idx] = mapPixelHeight - 24;
                           }
                           else {
                              entityY[idx] = 40;
                           }

                           active[idx] = 1;
                        }
                        break dispatch;
                     case 59:
                        // End of a knock-away: entities with entityState of 100 or more, which the
                        // post-loop conversion always gives, become coins bouncing in state 13;
                        // others end stunned for 2 frames.
                        if (entityKind[idx] < 1) {
                           if (entityState[idx] >= 100) {
                              entityHeights[idx] = 8;
                              entityType[idx] = 199;
                              active[idx] = 13;
                              entityKind[idx] = (byte) (randomInt(5) + 55);
                           }
                           else {
                              active[idx] = 8;
                              entityKind[idx] = 2;
                           }
                        }
                        break dispatch;
                     // Unlisted states do nothing this frame.
                     default:
                        break dispatch;
                  }

                  // Walking left
                  entityX[idx] -= speed;
                  // Mirror of state 4: a wall triggers a step-up probe, missing support triggers a
                  // step-down probe, and failures or an expired timer undo the step into state 2.
                  // The plain breaks here leave the type switch.
                  if (isBlockedLeft(idx)) {
                     entityY[idx] -= 8;
                     entityX[idx] -= 8;
                     if (isBlockedBelow(idx)) {
                        entityX[idx] += speed;
                        entityY[idx] += 8;
                        entityX[idx] += 8;
                        active[idx] = 2;
                     }
                     break;
                  }

                  if (!isBlockedAbove(idx)) {
                     entityY[idx] += 8;
                     entityX[idx] -= 8;
                     if (!isBlockedAbove(idx)) {
                        entityX[idx] += 8;
                        entityX[idx] += speed;
                        active[idx] = 2;
                     }

                     entityY[idx] -= 8;
                  }

                  if (entityKind[idx] < 0) {
                     entityX[idx] += speed;
                     active[idx] = 2;
                  }
                  break;
            }
         }

         // activeCount is a byte, so idx is always below 199 here, and every slot's timer, active
         // or not, is decremented every frame.
         if (idx < 199) {
            entityKind[idx]--;
         }
      }

      if (lives < 1) {
         // A cursorY of -1 means the marker has not started. Once set, it rises 4 per frame, and
         // cursorTimer starts at 16.
         if (cursorY == -1) {
            cursorY = entityY[0] - 10;
            cursorTimer = 16;
         }
         else {
            cursorY -= 4;
         }
      }

      // Attacks apply to this frame's slot pass only.
      attackDirection = 0;

      // The nearest struck enemy is knocked away. Its entityState becomes a coin value of 100 plus
      // 50 times randomInt(4), or 1000 for the listed types, so state 59 later turns it into a
      // coin. Its timer is the X gap to the player over 32.
      if (platformIndex != -1) {
         if (entityType[platformIndex] != 138
                 && entityType[platformIndex] != 139
                 && entityType[platformIndex] != 145
                 && entityType[platformIndex] != 144
                 && entityType[platformIndex] != 151
                 && entityType[platformIndex] != 150
                 && entityType[platformIndex] != 157
                 && entityType[platformIndex] != 156
                 && entityType[platformIndex] != 163
                 && entityType[platformIndex] != 162) {
            entityState[platformIndex] = 100 + randomInt(4) * 50;
         }
         else {
            entityState[platformIndex] = 1000;
         }

         entityHeights[platformIndex] = 8;
         active[platformIndex] = 59;
         entityKind[platformIndex] = (byte) Math.abs((entityX[0] - entityX[platformIndex]) / 32);
         platformIndex = -1;
      }

      // Only the player is left
      if (liveCount == 1) {
         // In a bonus round the frame ends here after adding fuel, up to 12, and calling
         // fireRandomShots, so phase never advances. Otherwise phase counts one per frame toward
         // its thresholds at 40 and 65.
         if (bonusRound) {
            if (fuelCount < 12) {
               fuelCount++;
            }

            fireRandomShots(true, false);
            return;
         }

         phase++;
      }
   }
}
