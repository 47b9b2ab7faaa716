import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer
{
    public static final void updateState(int slot)
    {
        // Levels above 50 are scripted: sceneStep moves one step per call, driven only by entity
        // 1. No branch handles step 6, so the script holds there until sceneStep is changed
        // elsewhere.
        if(RMCanvas.levelNumber > 50) {
            // scripted levels: entity 1 drives the scene steps, the others follow
            if(slot != 1) {
                // While the script is before step 7, non-driving entities idle in state 7 for 3 to
                // 10 ticks. From step 7 on, their type is bumped by one (the mirrored variant) and
                // they go to state 31 for 25 ticks.
                if(RMCanvas.sceneStep < 7) {
                    RMCanvas.entityMode[slot] = 7;
                    RMCanvas.entityTimer[slot] = (byte)(RMCanvas.randomInt(8) + 3);
                } else {
                    RMCanvas.entityType[slot]++;
                    RMCanvas.entityMode[slot] = 31;
                    RMCanvas.entityTimer[slot] = 25;
                }
                return;
            }
            // Step 0 waits until hintIndex has gone negative (no hint open). On level 57 the step
            // advances without setting state 32.
            if(RMCanvas.sceneStep == 0 && RMCanvas.hintIndex < 0) {
                if(RMCanvas.levelNumber != 57) {
                    RMCanvas.entityMode[slot] = 32;
                    RMCanvas.entityTimer[slot] = 12;
                }
                RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 1) {
                RMCanvas.entityMode[slot] = 41;
                RMCanvas.entityTimer[slot] = 14;
                RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 2) {
                // Until now the camera stays where loadLevel parks it (-188, the right end of the
                // arena). From here it follows the player.
                RMCanvas.cameraOverrideX = 0;
                RMCanvas.sceneStep++;
                // Except on levels 51 and 57, the player is put back at x = 50 with the rising
                // effect started 8 pixels to its left, at the player's y plus tileHeight.
                if(RMCanvas.levelNumber != 51 && RMCanvas.levelNumber != 57) {
                    RMCanvas.entityX[0] = 50;
                    RMCanvas.transitionState = 1;
                    RMCanvas.transitionStep = 0;
                    RMCanvas.warpState = 0;
                    RMCanvas.warpStep = 4;
                    RMCanvas.transitionX = RMCanvas.entityX[0] - 8;
                    RMCanvas.transitionY = RMCanvas.entityY[0] + RMCanvas.tileHeight;
                }
            } else if(RMCanvas.sceneStep == 3) {
                // handleInput walks the player right until x 192, or x 258 on level 57. The step
                // ends there, and the camera is held where it is.
                if(RMCanvas.entityX[0] >= 192 && RMCanvas.levelNumber != 57) {
                    RMCanvas.sceneStep++;
                    RMCanvas.cameraOverrideX = RMCanvas.cameraOffsetX;
                }
                if(RMCanvas.entityX[0] >= 258 && RMCanvas.levelNumber == 57) {
                    RMCanvas.sceneStep++;
                    RMCanvas.cameraOverrideX = RMCanvas.cameraOffsetX;
                }
            } else if(RMCanvas.sceneStep == 4) {
                // Pans the camera right by 2 pixels per call until it is back at -188, then moves
                // on. From x 192 this takes about 30 calls; on level 57 the camera is already
                // there.
                if(RMCanvas.cameraOverrideX > -188)
                    RMCanvas.cameraOverrideX -= 2;
                else
                    RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 5) {
                RMCanvas.sceneStep++;
                // The text for each scripted level starts at line 45. Level 51 uses line 45 and
                // level 57 uses line 51, so level numbers must stay contiguous from 51.
                MenuUtil.setItems(BitmapFont.labels[45 + RMCanvas.levelNumber - 51], null);
            } else if(RMCanvas.sceneStep == 7) {
                if(RMCanvas.levelNumber == 57) {
                    RMCanvas.entityMode[slot] = 41;
                    RMCanvas.entityTimer[slot] = 14;
                } else {
                    RMCanvas.entityMode[slot] = 31;
                    RMCanvas.entityTimer[slot] = 10;
                }
                RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 8) {
                // Level 57 ends its script here and resets sceneStep to 0. Other levels run on
                // through steps 9 to 11.
                if(RMCanvas.levelNumber == 57) {
                    RMCanvas.finishStage();
                    RMCanvas.sceneStep = 0;
                } else
                    RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 9) {
                RMCanvas.sceneStep++;
                RMCanvas.entityMode[slot] = 31;
                RMCanvas.entityTimer[slot] = 5;
            } else if(RMCanvas.sceneStep == 10)
                RMCanvas.sceneStep++;
            else if(RMCanvas.sceneStep == 11 && RMCanvas.entityX[0] > 270) {
                RMCanvas.clearTimer = 40;
                for(int j = 1; j < RMCanvas.activeCount; j++)
                    if(RMCanvas.entityMode[j] != 0)
                        RMCanvas.removeEntity(j);

                RMCanvas.activeCount = 1;
            }
            return;
        }
        switch(RMCanvas.entityType[slot]) {
        default:
            break;


        case 134: 
        case 135: 
            // The thresholds split 0 to 54: 2 values for state 3, 2 for state 4, 3 each for states
            // 5 and 6, 5 for the idle state 7 (facing kept), and 20 each for states 27 and 28. The
            // type picks the facing for each state.
            int roll = RMCanvas.randomInt(55);
            if(roll < 2) {
                RMCanvas.entityMode[slot] = 3;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 134;
            } else if(roll < 4) {
                RMCanvas.entityMode[slot] = 4;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 135;
            } else if(roll < 7) {
                RMCanvas.entityMode[slot] = 5;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 135;
            } else if(roll < 10) {
                RMCanvas.entityMode[slot] = 6;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 134;
            } else if(roll < 15) {
                RMCanvas.entityMode[slot] = 7;
                RMCanvas.entityTimer[slot] = 7;
            } else if(roll < 35) {
                RMCanvas.entityMode[slot] = 27;
                RMCanvas.entityTimer[slot] = 7;
                RMCanvas.entityType[slot] = 134;
            } else if(roll < 55) {
                RMCanvas.entityMode[slot] = 28;
                RMCanvas.entityTimer[slot] = 7;
                RMCanvas.entityType[slot] = 135;
            }
            break;


        case 152: 
        case 153: 
            // Same scheme as above over 0 to 34, with an even 5 values for each of the seven
            // outcomes, so this pair moves far more often than 134/135.
            roll = RMCanvas.randomInt(35);
            if(roll < 5) {
                RMCanvas.entityMode[slot] = 3;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 152;
            } else if(roll < 10) {
                RMCanvas.entityMode[slot] = 4;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 153;
            } else if(roll < 15) {
                RMCanvas.entityMode[slot] = 5;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 153;
            } else if(roll < 20) {
                RMCanvas.entityMode[slot] = 6;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 152;
            } else if(roll < 25) {
                RMCanvas.entityMode[slot] = 7;
                RMCanvas.entityTimer[slot] = 8;
            } else if(roll < 30) {
                RMCanvas.entityMode[slot] = 27;
                RMCanvas.entityTimer[slot] = 8;
                RMCanvas.entityType[slot] = 152;
            } else if(roll < 35) {
                RMCanvas.entityMode[slot] = 28;
                RMCanvas.entityTimer[slot] = 8;
                RMCanvas.entityType[slot] = 153;
            }
            break;


        case 130: 
        case 131: 
            roll = RMCanvas.randomInt(15);
            // Faces the player: 130 when the player is to its left, otherwise 131. About 11 of 15
            // rolls give state 18 for 5 to 9 ticks. Otherwise it goes to state 19 with its timer
            // left unchanged.
            if(RMCanvas.entityX[0] < RMCanvas.entityX[slot])
                RMCanvas.entityType[slot] = 130;
            else
                RMCanvas.entityType[slot] = 131;
            if(roll < 11) {
                RMCanvas.entityMode[slot] = 18;
                RMCanvas.entityTimer[slot] = (byte)(5 + RMCanvas.randomInt(5));
            } else if(roll < 15)
                RMCanvas.entityMode[slot] = 19;
            break;


        case 174: 
        case 175: 
            // Rolls 0 to 9 give state 18 in either facing. Rolls 10 to 14 give state 56 for 3
            // ticks, which drawTurret shows as the firing pose.
            roll = RMCanvas.randomInt(15);
            if(roll < 5) {
                RMCanvas.entityMode[slot] = 18;
                RMCanvas.entityTimer[slot] = (byte)(5 + RMCanvas.randomInt(5));
                RMCanvas.entityType[slot] = 174;
            } else if(roll < 10) {
                RMCanvas.entityMode[slot] = 18;
                RMCanvas.entityTimer[slot] = (byte)(5 + RMCanvas.randomInt(5));
                RMCanvas.entityType[slot] = 175;
            } else if(roll < 15) {
                RMCanvas.entityMode[slot] = 56;
                RMCanvas.entityTimer[slot] = 3;
            }
            break;


        case 156: 
        case 157: 
            // Nothing is chosen while hurtTimer is positive. While the player is down (playerHurt)
            // the method returns before any change.
            if(RMCanvas.hurtTimer <= 0) {
                if(RMCanvas.playerHurt)
                    return;
                // Walks toward the player's side (state 42 as type 156, or state 43 as type 157)
                // for a random number of ticks below 25.
                if(RMCanvas.entityX[0] < RMCanvas.entityX[slot]) {
                    RMCanvas.entityMode[slot] = 42;
                    RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(25);
                    RMCanvas.entityType[slot] = 156;
                } else {
                    RMCanvas.entityMode[slot] = 43;
                    RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(25);
                    RMCanvas.entityType[slot] = 157;
                }
            }
            break;


        case 154: 
        case 155: 
            if(RMCanvas.hurtTimer <= 0) {
                if(RMCanvas.playerHurt)
                    return;
                // Below the player it uses states 27/28 for 8 ticks. Otherwise it uses states 6/5
                // for a random time. In both cases it faces toward the player's x.
                if(RMCanvas.entityY[slot] > RMCanvas.entityY[0]) {
                    if(RMCanvas.entityX[slot] > RMCanvas.entityX[0]) {
                        RMCanvas.entityMode[slot] = 27;
                        RMCanvas.entityTimer[slot] = 8;
                        RMCanvas.entityType[slot] = 154;
                    } else {
                        RMCanvas.entityMode[slot] = 28;
                        RMCanvas.entityTimer[slot] = 8;
                        RMCanvas.entityType[slot] = 155;
                    }
                } else
                if(RMCanvas.entityX[slot] > RMCanvas.entityX[0]) {
                    RMCanvas.entityMode[slot] = 6;
                    RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                    RMCanvas.entityType[slot] = 154;
                } else {
                    RMCanvas.entityMode[slot] = 5;
                    RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                    RMCanvas.entityType[slot] = 155;
                }
            }
            break;


        case 144: 
        case 145: 
            // About 1 roll in 3 faces the player and fires: in state 19 updateFrame sends a type
            // 192 shot left from 144 and right from 145, then waits in state 18. Otherwise it walks
            // left as 144 (state 3) or right as 145 (state 4) for a random time.
            roll = RMCanvas.randomInt(15);
            if(roll < 5) {
                if(RMCanvas.entityX[0] < RMCanvas.entityX[slot])
                    RMCanvas.entityType[slot] = 144;
                else
                    RMCanvas.entityType[slot] = 145;
                RMCanvas.entityMode[slot] = 19;
            } else if(roll < 10) {
                RMCanvas.entityMode[slot] = 3;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 144;
            } else if(roll < 15) {
                RMCanvas.entityMode[slot] = 4;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[slot] = 145;
            }
            break;


        case 128: 
        case 129: 
            // Flies off diagonally for 20 to 39 ticks, 128 to the left and 129 to the right:
            // upward (state 22 or 23) when level with or below the player, downward (24 or 25)
            // when above it. updateFrame turns it into the other type at the side edges and, when
            // the timer runs out, drops it (state 26) to wait on the ground. The type is kept
            // here, as loadEnemyImages loads no partner set for this pair.
            roll = RMCanvas.randomInt(20);
            if(RMCanvas.entityType[slot] == 128) {
                if(RMCanvas.entityY[slot] < RMCanvas.entityY[0])
                    RMCanvas.entityMode[slot] = 24;
                else
                    RMCanvas.entityMode[slot] = 22;
            } else {
                if(RMCanvas.entityY[slot] < RMCanvas.entityY[0])
                    RMCanvas.entityMode[slot] = 25;
                else
                    RMCanvas.entityMode[slot] = 23;
            }
            RMCanvas.entityTimer[slot] = (byte)(20 + roll);
            break;


        case 148: 
        case 149: 
            // Chases the player (state 36, which turns it to 148 or 149 as it goes) until the
            // player is hit. While the player is down it hovers in place (state 58) for 10 ticks.
            if(RMCanvas.playerHurt) {
                RMCanvas.entityMode[slot] = 58;
                RMCanvas.entityTimer[slot] = 10;
            } else
                RMCanvas.entityMode[slot] = 36;
            break;


        case 150: 
        case 151: 
            // A bomber. Below the player or less than 40 pixels above it, it climbs (state 33);
            // more than 80 above it, it sinks (state 34); either for 5 ticks. In between it flies toward the player's side
            // for 10 to 29 ticks, left (state 38) or right (state 37), and drops bombs when it
            // passes over the player.
            if(RMCanvas.entityY[slot] > RMCanvas.entityY[0] - 40) {
                RMCanvas.entityMode[slot] = 33;
                RMCanvas.entityTimer[slot] = 5;
            } else if(RMCanvas.entityY[slot] < RMCanvas.entityY[0] - 80) {
                RMCanvas.entityMode[slot] = 34;
                RMCanvas.entityTimer[slot] = 5;
            } else if(RMCanvas.entityX[0] < RMCanvas.entityX[slot]) {
                RMCanvas.entityMode[slot] = 38;
                RMCanvas.entityTimer[slot] = (byte)(10 + RMCanvas.randomInt(20));
            } else {
                RMCanvas.entityMode[slot] = 37;
                RMCanvas.entityTimer[slot] = (byte)(10 + RMCanvas.randomInt(20));
            }
            break;


        case 167: 
            // Crosses the map, bombing the player on the way: right (state 37) from the left half,
            // left (state 38) from the right half, for at most 80 ticks.
            if(RMCanvas.entityX[slot] < RMCanvas.mapPixelWidth / 2)
                RMCanvas.entityMode[slot] = 37;
            else
                RMCanvas.entityMode[slot] = 38;
            RMCanvas.entityTimer[slot] = 80;
            break;


        case 158: 
        case 159: 
            // On 1 roll in 3 it dashes 16 pixels a tick toward the player for 4 ticks (state 44 to
            // the left, 45 to the right); otherwise it crouches for 6 to 10 ticks (state 54 when
            // the player is to its left, 55 when to its right). Like 156, it waits while the
            // player is hit or down.
            if(RMCanvas.hurtTimer <= 0) {
                if(RMCanvas.playerHurt)
                    return;
                roll = RMCanvas.randomInt(3);
                if(RMCanvas.entityX[0] < RMCanvas.entityX[slot]) {
                    if(roll == 0) {
                        RMCanvas.entityMode[slot] = 44;
                        RMCanvas.entityTimer[slot] = 5;
                    } else {
                        RMCanvas.entityMode[slot] = 54;
                        RMCanvas.entityTimer[slot] = (byte)(6 + RMCanvas.randomInt(5));
                    }
                } else {
                    if(roll == 0) {
                        RMCanvas.entityMode[slot] = 45;
                        RMCanvas.entityTimer[slot] = 5;
                    } else {
                        RMCanvas.entityMode[slot] = 55;
                        RMCanvas.entityTimer[slot] = (byte)(6 + RMCanvas.randomInt(5));
                    }
                }
            }
            break;


        case 162: 
        case 163: 
            // A slow walker: left (state 3) or right (state 4) for a random time, or a pause in
            // state 18 for 5 to 9 ticks. On 1 roll in 20 it leaves: state 35 keeps it harmless
            // and out of reach for 20 ticks and then frees the slot.
            roll = RMCanvas.randomInt(20);
            if(roll < 1) {
                RMCanvas.entityMode[slot] = 35;
                RMCanvas.entityTimer[slot] = 20;
            } else if(roll < 9) {
                RMCanvas.entityMode[slot] = 3;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
            } else if(roll < 17) {
                RMCanvas.entityMode[slot] = 4;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
            } else if(roll < 20) {
                RMCanvas.entityMode[slot] = 18;
                RMCanvas.entityTimer[slot] = (byte)(5 + RMCanvas.randomInt(5));
            }
            break;


        case 164: 
        case 165: 
            // A spawner. On 1 roll in 3 it sends out a 128 or a 134 (state 46: 164 to its left,
            // 165 to its right); otherwise it waits in state 18 for 20 to 39 ticks.
            if(RMCanvas.randomInt(3) == 0)
                RMCanvas.entityMode[slot] = 46;
            else {
                RMCanvas.entityMode[slot] = 18;
                RMCanvas.entityTimer[slot] = (byte)(20 + RMCanvas.randomInt(20));
            }
            break;


        case 176: 
            // Rolls 0 to 4 hide it for 14 ticks (state 41: harmless and out of reach; unlike other
            // types it is not removed when the state ends). Rolls 5 to 9 start a teleport (state
            // 57): after 10 ticks it moves to the player's x, at the other end of the map's height,
            // and falls. Otherwise it walks toward the player for a random time.
            roll = RMCanvas.randomInt(15);
            if(roll < 5) {
                RMCanvas.entityMode[slot] = 41;
                RMCanvas.entityTimer[slot] = 14;
            } else if(roll < 10) {
                RMCanvas.entityMode[slot] = 57;
                RMCanvas.entityTimer[slot] = 10;
            } else if(RMCanvas.entityX[0] < RMCanvas.entityX[slot]) {
                RMCanvas.entityMode[slot] = 3;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(20);
            } else {
                RMCanvas.entityMode[slot] = 4;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(20);
            }
            break;


        case 138: 
        case 139: 
        case 166: 
        case 168: 
        case 169: 
        case 170: 
        case 171: 
        case 172: 
        case 173: 
        case 177: 
            // Walkers at their own speeds (updateFrame's table) that head for the player: state 3
            // to the left, state 4 to the right, for a random time. Their type is kept, as
            // loadEnemyImages loads no partner sets for them. On 1 roll in 5, 172/173 instead hide
            // for 15 ticks (state 40: harmless and out of reach).
            roll = RMCanvas.randomInt(5);
            if(roll == 0 && (RMCanvas.entityType[slot] == 172 || RMCanvas.entityType[slot] == 173)) {
                RMCanvas.entityMode[slot] = 40;
                RMCanvas.entityTimer[slot] = 15;
            } else if(RMCanvas.entityX[0] < RMCanvas.entityX[slot]) {
                RMCanvas.entityMode[slot] = 3;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
            } else {
                RMCanvas.entityMode[slot] = 4;
                RMCanvas.entityTimer[slot] = (byte)RMCanvas.randomInt(35);
            }
            break;


        case 199: 
            // Once its timer goes negative the entity is removed. For 200 to 204 the bonus flag
            // (bonusOnField) is also cleared, and the method returns at once.
            if(RMCanvas.entityTimer[slot] < 0)
                RMCanvas.removeEntity(slot);
            break;


        case 200: 
        case 201: 
        case 202: 
        case 203: 
        case 204: 
            if(RMCanvas.entityTimer[slot] < 0) {
                RMCanvas.removeEntity(slot);
                RMCanvas.bonusOnField = false;
                return;
            }
            break;
        }
    }

    private static void drawFrame(DirectGraphics directgraphics, int type, int frame, int x, int y, int anchor)
    {
        // Any exception, such as a frame index outside enemyImages, is printed and that one frame
        // is skipped, so a bad type or frame never stops the rest of the draw pass.
        try {
            // Every type draws its own row, type - 128, unflipped: for odd types below 164 that
            // have no frames of their own, loadEnemyImages already fills the row with mirrored
            // copies of the row below, so 131 is 130 mirrored.
            directgraphics.drawImage(RMCanvas.enemyImages[type - 128][frame], x, y, anchor, 0);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void drawSprite(Graphics g, int slot)
    {
        g.drawImage(RMCanvas.enemyImages[RMCanvas.entityType[slot] - 128][0], RMCanvas.entityX[slot], RMCanvas.entityY[slot], 3);
    }

    public static void drawUnit(DirectGraphics directgraphics, int slot)
    {
        byte frame = 0;
        // Hit states blink only while enemyFreezeTimer is running: frame 0 for timer values above
        // 10, then frames 0 and 1 on alternate frames. Once enemyFreezeTimer is 0, frame 1 is
        // shown.
        if(RMCanvas.entityMode[slot] == 8 || RMCanvas.entityMode[slot] == 10 || RMCanvas.entityMode[slot] == 9 || RMCanvas.entityMode[slot] == 11 || RMCanvas.entityMode[slot] == 12)
            frame = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[slot] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        else
        if(RMCanvas.entityMode[slot] == 59 || RMCanvas.entityMode[slot] == 3 || RMCanvas.entityMode[slot] == 4)
            frame = (byte)(2 + RMCanvas.frameClock % 2);
        else
        if(RMCanvas.entityMode[slot] == 7 || RMCanvas.entityMode[slot] == 1 || RMCanvas.entityMode[slot] == 18 || RMCanvas.entityMode[slot] == 2)
            frame = 2;
        else
        if(RMCanvas.entityMode[slot] == 19)
            frame = 4;
        // Anchor 33 is HCENTER|BOTTOM, so entityY + 8 is where the feet are drawn.
        drawFrame(directgraphics, RMCanvas.entityType[slot], frame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 8, 33);
    }

    public static void drawAnimatedUnit(DirectGraphics directgraphics, int slot)
    {
        byte bodyFrame = 0;
        int headOffsetY = -1;
        byte headFrame = 1;
        // Walking states bob the body by 0 or -1 pixel on alternate frames. The head (frame 1) is
        // drawn at y + headOffsetY, so headOffsetY = -1 by default puts it one pixel up, and 9 in
        // hit states lowers it.
        if(RMCanvas.entityMode[slot] == 3 || RMCanvas.entityMode[slot] == 6 || RMCanvas.entityMode[slot] == 31 || RMCanvas.entityMode[slot] == 59 || RMCanvas.entityMode[slot] == 4 || RMCanvas.entityMode[slot] == 5) {
            bodyFrame = (byte)(3 + RMCanvas.frameClock % 2);
            headOffsetY = -(RMCanvas.frameClock % 2);
        } else
        if(RMCanvas.entityMode[slot] == 7 || RMCanvas.entityMode[slot] == 1 || RMCanvas.entityMode[slot] == 29 || RMCanvas.entityMode[slot] == 32 || RMCanvas.entityMode[slot] == 31 || RMCanvas.entityMode[slot] == 30 || RMCanvas.entityMode[slot] == 27 || RMCanvas.entityMode[slot] == 28)
            bodyFrame = 2;
        else
        if(RMCanvas.entityMode[slot] == 2) {
            bodyFrame = 3;
            headOffsetY = 0;
        } else
        if(RMCanvas.entityMode[slot] == 8 || RMCanvas.entityMode[slot] == 10 || RMCanvas.entityMode[slot] == 32 || RMCanvas.entityMode[slot] == 31 || RMCanvas.entityMode[slot] == 9 || RMCanvas.entityMode[slot] == 11 || RMCanvas.entityMode[slot] == 12) {
            bodyFrame = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[slot] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
            headOffsetY = 9;
        }
        drawFrame(directgraphics, RMCanvas.entityType[slot], headFrame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + headOffsetY, 33);
        drawFrame(directgraphics, RMCanvas.entityType[slot], bodyFrame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 8, 33);
    }

    public static void drawTurret(DirectGraphics directgraphics, int slot)
    {
        // State 8 skips drawing on every even frame to make the turret flicker.
        if(RMCanvas.entityMode[slot] == 8 && RMCanvas.frameClock % 2 == 0)
            return;
        // Each side cannon shows its firing frame (1 while the timer is above 0, then 0) only in
        // state 56. The other side always shows its idle frame 3.
        if(RMCanvas.entityType[slot] == 174)
            if(RMCanvas.entityMode[slot] == 56) {
                int diagonalOffset = 12;
                if(RMCanvas.entityTimer[slot] > 0)
                    drawFrame(directgraphics, 174, 1, RMCanvas.entityX[slot] - 20, RMCanvas.entityY[slot] - 11 + 8, 40);
                else
                    drawFrame(directgraphics, 174, 0, RMCanvas.entityX[slot] - 20, RMCanvas.entityY[slot] - 11 + 8, 40);
                drawFrame(directgraphics, 174, 2, RMCanvas.entityX[slot] - diagonalOffset + 1, (RMCanvas.entityY[slot] - diagonalOffset) + 8, 33);
                drawFrame(directgraphics, 175, 3, RMCanvas.entityX[slot] + 9, RMCanvas.entityY[slot] - 13 + 8, 33);
            } else {
                drawFrame(directgraphics, 174, 3, RMCanvas.entityX[slot] - 9, RMCanvas.entityY[slot] - 13 + 8, 33);
                drawFrame(directgraphics, 175, 3, RMCanvas.entityX[slot] + 9, RMCanvas.entityY[slot] - 13 + 8, 33);
            }
        if(RMCanvas.entityType[slot] == 175)
            if(RMCanvas.entityMode[slot] == 56) {
                int diagonalOffset = 12;
                if(RMCanvas.entityTimer[slot] > 0)
                    drawFrame(directgraphics, 175, 1, RMCanvas.entityX[slot] + 20, RMCanvas.entityY[slot] - 11 + 8, 36);
                else
                    drawFrame(directgraphics, 175, 0, RMCanvas.entityX[slot] + 20, RMCanvas.entityY[slot] - 11 + 8, 36);
                drawFrame(directgraphics, 175, 2, RMCanvas.entityX[slot] + diagonalOffset - 1, (RMCanvas.entityY[slot] - diagonalOffset) + 8, 33);
                drawFrame(directgraphics, 174, 3, RMCanvas.entityX[slot] - 9, RMCanvas.entityY[slot] - 13 + 8, 33);
            } else {
                drawFrame(directgraphics, 175, 3, RMCanvas.entityX[slot] + 9, RMCanvas.entityY[slot] - 13 + 8, 33);
                drawFrame(directgraphics, 174, 3, RMCanvas.entityX[slot] - 9, RMCanvas.entityY[slot] - 13 + 8, 33);
            }
        drawFrame(directgraphics, 174, 4, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 8, 33);
        // The upper parts (frames 5 to 9) bob together by one pixel on odd frames. Anchor 3
        // centres them on the given point.
        drawFrame(directgraphics, 174, 5, RMCanvas.entityX[slot] + 1, ((RMCanvas.entityY[slot] - 20) - 30) + 8 + RMCanvas.frameClock % 2, 3);
        drawFrame(directgraphics, 174, 6, RMCanvas.entityX[slot], (RMCanvas.entityY[slot] - 30) + 8 + RMCanvas.frameClock % 2, 3);
        drawFrame(directgraphics, 174, 7, RMCanvas.entityX[slot] - 1, ((RMCanvas.entityY[slot] + 15) - 30) + 8 + RMCanvas.frameClock % 2, 3);
        drawFrame(directgraphics, 174, 8, RMCanvas.entityX[slot] - 16, ((RMCanvas.entityY[slot] - 30) - 3) + 8 + RMCanvas.frameClock % 2, 3);
        drawFrame(directgraphics, 174, 9, RMCanvas.entityX[slot] + 16, ((RMCanvas.entityY[slot] - 30) - 2) + 8 + RMCanvas.frameClock % 2, 3);
    }

    public static void drawCreature(DirectGraphics directgraphics, int slot)
    {
        byte frame = 0;
        // walkFrames is indexed with frameClock % 8, so it needs at least 8 entries.
        if(RMCanvas.entityMode[slot] == 3 || RMCanvas.entityMode[slot] == 6 || RMCanvas.entityMode[slot] == 31 || RMCanvas.entityMode[slot] == 59 || RMCanvas.entityMode[slot] == 4 || RMCanvas.entityMode[slot] == 5)
            frame = (byte)RMCanvas.walkFrames[RMCanvas.frameClock % 8];
        else
        if(RMCanvas.entityMode[slot] == 7 || RMCanvas.entityMode[slot] == 1 || RMCanvas.entityMode[slot] == 29 || RMCanvas.entityMode[slot] == 30 || RMCanvas.entityMode[slot] == 27 || RMCanvas.entityMode[slot] == 28)
            frame = 2;
        else
        if(RMCanvas.entityMode[slot] == 2)
            frame = 3;
        else
        if(RMCanvas.entityMode[slot] == 8 || RMCanvas.entityMode[slot] == 10 || RMCanvas.entityMode[slot] == 9 || RMCanvas.entityMode[slot] == 11 || RMCanvas.entityMode[slot] == 12)
            frame = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[slot] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[slot], frame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 8, 33);
    }

    public static void drawRunner(DirectGraphics directgraphics, int slot)
    {
        byte frame = 0;
        if(RMCanvas.entityMode[slot] == 3 || RMCanvas.entityMode[slot] == 6 || RMCanvas.entityMode[slot] == 59 || RMCanvas.entityMode[slot] == 4 || RMCanvas.entityMode[slot] == 5 || RMCanvas.entityMode[slot] == 7 || RMCanvas.entityMode[slot] == 1 || RMCanvas.entityMode[slot] == 29 || RMCanvas.entityMode[slot] == 30 || RMCanvas.entityMode[slot] == 27 || RMCanvas.entityMode[slot] == 28) {
            // runFrames and runOffsetsY are indexed with frameClock % 4 and need at least 4
            // entries. Type 154 draws its extra frame 8 pixels to the right, anchored BOTTOM|LEFT
            // (36). The other type draws it 8 to the left, anchored BOTTOM|RIGHT (40).
            int extraFrame = 1 + RMCanvas.runFrames[RMCanvas.frameClock % 4];
            if(RMCanvas.entityType[slot] == 154)
                drawFrame(directgraphics, RMCanvas.entityType[slot], extraFrame, RMCanvas.entityX[slot] + 8, RMCanvas.entityY[slot] + RMCanvas.runOffsetsY[RMCanvas.frameClock % 4], 36);
            else
                drawFrame(directgraphics, RMCanvas.entityType[slot], extraFrame, RMCanvas.entityX[slot] - 8, RMCanvas.entityY[slot] + RMCanvas.runOffsetsY[RMCanvas.frameClock % 4], 40);
            frame = 1;
        } else
        if(RMCanvas.entityMode[slot] == 2)
            frame = 0;
        else
        if(RMCanvas.entityMode[slot] == 8 || RMCanvas.entityMode[slot] == 10 || RMCanvas.entityMode[slot] == 9 || RMCanvas.entityMode[slot] == 11 || RMCanvas.entityMode[slot] == 12)
            frame = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[slot] > 10 || RMCanvas.frameClock % 2 == 0) ? 5 : 6);
        // Frames 5 and 6 are the hit-blink frames and always come from type 154's row, whatever
        // this entity's type is, so both runner types share one pair of hit images.
        drawFrame(directgraphics, frame >= 5 ? 154 : RMCanvas.entityType[slot], frame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 16, 33);
    }

    public static void drawAttacker(DirectGraphics directgraphics, int slot)
    {
        byte frame = 0;
        if(RMCanvas.entityMode[slot] == 42 || RMCanvas.entityMode[slot] == 59 || RMCanvas.entityMode[slot] == 43) {
            frame = (byte)(1 + RMCanvas.runFrames[RMCanvas.frameClock % 4]);
        } else
        if(RMCanvas.entityMode[slot] == 1 || RMCanvas.entityMode[slot] == 2) {
            frame = 3;
        } else
        if(RMCanvas.entityMode[slot] == 8 || RMCanvas.entityMode[slot] == 10 || RMCanvas.entityMode[slot] == 9 || RMCanvas.entityMode[slot] == 11 || RMCanvas.entityMode[slot] == 12) {
            frame = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[slot] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        } else
        if(RMCanvas.entityMode[slot] == 18) {
            frame = 0;
            int bodyShiftX = 0;
            // Wind-up frame 6 shows for timer values 6 to 9, and recoil frame 7 below 6. Each
            // shifts the body a few pixels: 3 one way for the wind-up, 2 the other way for the
            // recoil, mirrored for type 156.
            if(RMCanvas.entityTimer[slot] >= 6)
                if(RMCanvas.entityTimer[slot] < 10) {
                    frame = 6;
                    bodyShiftX = RMCanvas.entityType[slot] != 156 ? 3 : -3;
                }
            if(RMCanvas.entityTimer[slot] < 6) {
                frame = 7;
                bodyShiftX = RMCanvas.entityType[slot] != 156 ? -2 : 2;
            }
            drawFrame(directgraphics, RMCanvas.entityType[slot], frame, RMCanvas.entityX[slot] + bodyShiftX, RMCanvas.entityY[slot] + 8, 33);
            // The shot is spawned here, in the draw path, on the frame the attack timer reads 5.
            // It depends on this method running while the timer holds that value. A spawn result
            // of -1 means no slot was free, and then no state is set.
            if(RMCanvas.entityTimer[slot] == 5) {
                int flashOffsetX = 0;
                if(RMCanvas.entityType[slot] == 156) {
                    flashOffsetX = -12;
                    byte shotSlot;
                    // Spawns type 190 15 pixels in front of the attacker (left for 156, right for
                    // 157) and puts it in state 39. The muzzle flash offset flashOffsetX is -12 or
                    // +12 to match.
                    if((shotSlot = RMCanvas.spawnSpriteAt(RMCanvas.entityX[slot] - 15, RMCanvas.entityY[slot] + 8, 190, 14, 5)) != -1) {
                        RMCanvas.entityMode[shotSlot] = 39;
                    }
                } else {
                    flashOffsetX = 12;
                    byte shotSlot;
                    if((shotSlot = RMCanvas.spawnSpriteAt(RMCanvas.entityX[slot] + 15, RMCanvas.entityY[slot] + 8, 190, 14, 5)) != -1) {
                        RMCanvas.entityMode[shotSlot] = 39;
                    }
                }
                drawFrame(directgraphics, RMCanvas.entityType[slot], 5, RMCanvas.entityX[slot] + flashOffsetX, RMCanvas.entityY[slot] + 2, 33);
            }
            return;
        }
        drawFrame(directgraphics, RMCanvas.entityType[slot], frame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 8, 33);
    }

    public static void drawCharacter(DirectGraphics directgraphics, int slot)
    {
        byte frame = 0;
        // Every state not listed here falls through to the blink logic, so an idle character shows
        // frame 0 or 1.
        if(RMCanvas.entityMode[slot] == 59 || RMCanvas.entityMode[slot] == 18)
            frame = 2;
        else
        if(RMCanvas.entityMode[slot] == 2)
            frame = 3;
        else
        if(RMCanvas.entityMode[slot] == 19)
            frame = 4;
        else
            frame = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[slot] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[slot], frame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 8, 33);
    }

    public static void drawCharacterShot(DirectGraphics directgraphics, int slot)
    {
        if(RMCanvas.entityMode[slot] == 20)
            drawFrame(directgraphics, RMCanvas.entityType[slot], 0, RMCanvas.entityX[slot], RMCanvas.entityY[slot], 3);
        else
            drawFrame(directgraphics, RMCanvas.entityType[slot], 1, RMCanvas.entityX[slot], RMCanvas.entityY[slot], 3);
    }

    public static void drawUnitShot(DirectGraphics directgraphics, int slot)
    {
        // The shot always uses frame 5 of type 144 or 145, drawn 2 pixels above the entity's y,
        // whatever this entity's own type is.
        if(RMCanvas.entityMode[slot] == 20)
            drawFrame(directgraphics, 144, 5, RMCanvas.entityX[slot], RMCanvas.entityY[slot] - 2, 3);
        else
            drawFrame(directgraphics, 145, 5, RMCanvas.entityX[slot], RMCanvas.entityY[slot] - 2, 3);
    }

    public static void drawFlyer(DirectGraphics directgraphics, int slot)
    {
        byte frame = 2;
        // Flying states flap between frames 2 and 3 on alternate frames; dropping, falling and
        // waiting show frame 2, and hit states blink as drawUnit's do.
        if(RMCanvas.entityMode[slot] == 22 || RMCanvas.entityMode[slot] == 23 || RMCanvas.entityMode[slot] == 24 || RMCanvas.entityMode[slot] == 25 || RMCanvas.entityMode[slot] == 31 || RMCanvas.entityMode[slot] == 32 || RMCanvas.entityMode[slot] == 59)
            frame = (byte)(2 + RMCanvas.frameClock % 2);
        else
        if(RMCanvas.entityMode[slot] == 8 || RMCanvas.entityMode[slot] == 10 || RMCanvas.entityMode[slot] == 9 || RMCanvas.entityMode[slot] == 11 || RMCanvas.entityMode[slot] == 12)
            frame = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[slot] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[slot], frame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 8, 33);
    }

    public static void drawCharger(DirectGraphics directgraphics, int slot)
    {
        byte frame = 2;
        // Dashing alternates frames 2 and 3, crouching (states 54 and 55) shows frame 4, and hit
        // states blink as drawUnit's do. Other states show frame 2.
        if(RMCanvas.entityMode[slot] == 44 || RMCanvas.entityMode[slot] == 45 || RMCanvas.entityMode[slot] == 59)
            frame = (byte)(2 + RMCanvas.frameClock % 2);
        else
        if(RMCanvas.entityMode[slot] == 54 || RMCanvas.entityMode[slot] == 55)
            frame = 4;
        else
        if(RMCanvas.entityMode[slot] == 8 || RMCanvas.entityMode[slot] == 10 || RMCanvas.entityMode[slot] == 9 || RMCanvas.entityMode[slot] == 11 || RMCanvas.entityMode[slot] == 12)
            frame = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[slot] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[slot], frame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 8, 33);
    }

    public static void drawWalker(DirectGraphics directgraphics, int slot)
    {
        // A leaving walker (state 35) shows frame 4 and flickers: every even frame is skipped.
        if(RMCanvas.entityMode[slot] == 35 && RMCanvas.frameClock % 2 == 0)
            return;
        byte frame = 2;
        // Walking alternates frames 2 and 3, and hit states blink as drawUnit's do. Other states
        // show frame 2.
        if(RMCanvas.entityMode[slot] == 3 || RMCanvas.entityMode[slot] == 4 || RMCanvas.entityMode[slot] == 59)
            frame = (byte)(2 + RMCanvas.frameClock % 2);
        else
        if(RMCanvas.entityMode[slot] == 35)
            frame = 4;
        else
        if(RMCanvas.entityMode[slot] == 8 || RMCanvas.entityMode[slot] == 10 || RMCanvas.entityMode[slot] == 9 || RMCanvas.entityMode[slot] == 11 || RMCanvas.entityMode[slot] == 12)
            frame = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[slot] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[slot], frame, RMCanvas.entityX[slot], RMCanvas.entityY[slot] + 8, 33);
    }
}
