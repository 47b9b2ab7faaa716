import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer
{
    public static final void updateState(int i)
    {
        // Levels above 50 are scripted: sceneStep moves one step per call, driven only by entity
        // 1. No branch handles step 6, so the script holds there until sceneStep is changed
        // elsewhere.
        if(RMCanvas.levelNumber > 50) {
            // scripted levels: entity 1 drives the scene steps, the others follow
            if(i != 1) {
                // While the script is before step 7, non-driving entities idle in state 7 for 3 to
                // 10 ticks. From step 7 on, their type is bumped by one (the mirrored variant) and
                // they go to state 31 for 25 ticks.
                if(RMCanvas.sceneStep < 7) {
                    RMCanvas.entityMode[i] = 7;
                    RMCanvas.entityTimer[i] = (byte)(RMCanvas.randomInt(8) + 3);
                } else {
                    RMCanvas.entityType[i]++;
                    RMCanvas.entityMode[i] = 31;
                    RMCanvas.entityTimer[i] = 25;
                }
                return;
            }
            // Step 0 waits until hintIndex has gone negative (no hint open). On level 57 the step
            // advances without setting state 32.
            if(RMCanvas.sceneStep == 0 && RMCanvas.hintIndex < 0) {
                if(RMCanvas.levelNumber != 57) {
                    RMCanvas.entityMode[i] = 32;
                    RMCanvas.entityTimer[i] = 12;
                }
                RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 1) {
                RMCanvas.entityMode[i] = 41;
                RMCanvas.entityTimer[i] = 14;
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
                    RMCanvas.entityMode[i] = 41;
                    RMCanvas.entityTimer[i] = 14;
                } else {
                    RMCanvas.entityMode[i] = 31;
                    RMCanvas.entityTimer[i] = 10;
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
                RMCanvas.entityMode[i] = 31;
                RMCanvas.entityTimer[i] = 5;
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
        switch(RMCanvas.entityType[i]) {
        default:
            break;


        case 134: 
        case 135: 
            // The thresholds split 0 to 54: 2 values for state 3, 2 for state 4, 3 each for states
            // 5 and 6, 5 for the idle state 7 (facing kept), and 20 each for states 27 and 28. The
            // type picks the facing for each state.
            int j = RMCanvas.randomInt(55);
            if(j < 2) {
                RMCanvas.entityMode[i] = 3;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 134;
            } else if(j < 4) {
                RMCanvas.entityMode[i] = 4;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 135;
            } else if(j < 7) {
                RMCanvas.entityMode[i] = 5;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 135;
            } else if(j < 10) {
                RMCanvas.entityMode[i] = 6;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 134;
            } else if(j < 15) {
                RMCanvas.entityMode[i] = 7;
                RMCanvas.entityTimer[i] = 7;
            } else if(j < 35) {
                RMCanvas.entityMode[i] = 27;
                RMCanvas.entityTimer[i] = 7;
                RMCanvas.entityType[i] = 134;
            } else if(j < 55) {
                RMCanvas.entityMode[i] = 28;
                RMCanvas.entityTimer[i] = 7;
                RMCanvas.entityType[i] = 135;
            }
            break;


        case 152: 
        case 153: 
            // Same scheme as above over 0 to 34, with an even 5 values for each of the seven
            // outcomes, so this pair moves far more often than 134/135.
            j = RMCanvas.randomInt(35);
            if(j < 5) {
                RMCanvas.entityMode[i] = 3;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 152;
            } else if(j < 10) {
                RMCanvas.entityMode[i] = 4;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 153;
            } else if(j < 15) {
                RMCanvas.entityMode[i] = 5;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 153;
            } else if(j < 20) {
                RMCanvas.entityMode[i] = 6;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 152;
            } else if(j < 25) {
                RMCanvas.entityMode[i] = 7;
                RMCanvas.entityTimer[i] = 8;
            } else if(j < 30) {
                RMCanvas.entityMode[i] = 27;
                RMCanvas.entityTimer[i] = 8;
                RMCanvas.entityType[i] = 152;
            } else if(j < 35) {
                RMCanvas.entityMode[i] = 28;
                RMCanvas.entityTimer[i] = 8;
                RMCanvas.entityType[i] = 153;
            }
            break;


        case 130: 
        case 131: 
            j = RMCanvas.randomInt(15);
            // Faces the player: 130 when the player is to its left, otherwise 131. About 11 of 15
            // rolls give state 18 for 5 to 9 ticks. Otherwise it goes to state 19 with its timer
            // left unchanged.
            if(RMCanvas.entityX[0] < RMCanvas.entityX[i])
                RMCanvas.entityType[i] = 130;
            else
                RMCanvas.entityType[i] = 131;
            if(j < 11) {
                RMCanvas.entityMode[i] = 18;
                RMCanvas.entityTimer[i] = (byte)(5 + RMCanvas.randomInt(5));
            } else if(j < 15)
                RMCanvas.entityMode[i] = 19;
            break;


        case 174: 
        case 175: 
            // Rolls 0 to 9 give state 18 in either facing. Rolls 10 to 14 give state 56 for 3
            // ticks, which drawTurret shows as the firing pose.
            j = RMCanvas.randomInt(15);
            if(j < 5) {
                RMCanvas.entityMode[i] = 18;
                RMCanvas.entityTimer[i] = (byte)(5 + RMCanvas.randomInt(5));
                RMCanvas.entityType[i] = 174;
            } else if(j < 10) {
                RMCanvas.entityMode[i] = 18;
                RMCanvas.entityTimer[i] = (byte)(5 + RMCanvas.randomInt(5));
                RMCanvas.entityType[i] = 175;
            } else if(j < 15) {
                RMCanvas.entityMode[i] = 56;
                RMCanvas.entityTimer[i] = 3;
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
                if(RMCanvas.entityX[0] < RMCanvas.entityX[i]) {
                    RMCanvas.entityMode[i] = 42;
                    RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(25);
                    RMCanvas.entityType[i] = 156;
                } else {
                    RMCanvas.entityMode[i] = 43;
                    RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(25);
                    RMCanvas.entityType[i] = 157;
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
                if(RMCanvas.entityY[i] > RMCanvas.entityY[0]) {
                    if(RMCanvas.entityX[i] > RMCanvas.entityX[0]) {
                        RMCanvas.entityMode[i] = 27;
                        RMCanvas.entityTimer[i] = 8;
                        RMCanvas.entityType[i] = 154;
                    } else {
                        RMCanvas.entityMode[i] = 28;
                        RMCanvas.entityTimer[i] = 8;
                        RMCanvas.entityType[i] = 155;
                    }
                } else
                if(RMCanvas.entityX[i] > RMCanvas.entityX[0]) {
                    RMCanvas.entityMode[i] = 6;
                    RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                    RMCanvas.entityType[i] = 154;
                } else {
                    RMCanvas.entityMode[i] = 5;
                    RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                    RMCanvas.entityType[i] = 155;
                }
            }
            break;


        case 144: 
        case 145: 
            // About 1 roll in 3 faces the player and fires: in state 19 updateFrame sends a type
            // 192 shot left from 144 and right from 145, then waits in state 18. Otherwise it walks
            // left as 144 (state 3) or right as 145 (state 4) for a random time.
            j = RMCanvas.randomInt(15);
            if(j < 5) {
                if(RMCanvas.entityX[0] < RMCanvas.entityX[i])
                    RMCanvas.entityType[i] = 144;
                else
                    RMCanvas.entityType[i] = 145;
                RMCanvas.entityMode[i] = 19;
            } else if(j < 10) {
                RMCanvas.entityMode[i] = 3;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 144;
            } else if(j < 15) {
                RMCanvas.entityMode[i] = 4;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
                RMCanvas.entityType[i] = 145;
            }
            break;


        case 128: 
        case 129: 
            // Flies off diagonally for 20 to 39 ticks, 128 to the left and 129 to the right:
            // upward (state 22 or 23) when level with or below the player, downward (24 or 25)
            // when above it. updateFrame turns it into the other type at the side edges and, when
            // the timer runs out, drops it (state 26) to wait on the ground. The type is kept
            // here, as loadEnemyImages loads no partner set for this pair.
            j = RMCanvas.randomInt(20);
            if(RMCanvas.entityType[i] == 128) {
                if(RMCanvas.entityY[i] < RMCanvas.entityY[0])
                    RMCanvas.entityMode[i] = 24;
                else
                    RMCanvas.entityMode[i] = 22;
            } else {
                if(RMCanvas.entityY[i] < RMCanvas.entityY[0])
                    RMCanvas.entityMode[i] = 25;
                else
                    RMCanvas.entityMode[i] = 23;
            }
            RMCanvas.entityTimer[i] = (byte)(20 + j);
            break;


        case 148: 
        case 149: 
            // Chases the player (state 36, which turns it to 148 or 149 as it goes) until the
            // player is hit. While the player is down it hovers in place (state 58) for 10 ticks.
            if(RMCanvas.playerHurt) {
                RMCanvas.entityMode[i] = 58;
                RMCanvas.entityTimer[i] = 10;
            } else
                RMCanvas.entityMode[i] = 36;
            break;


        case 150: 
        case 151: 
            // A bomber. Below the player or less than 40 pixels above it, it climbs (state 33);
            // more than 80 above it, it sinks (state 34); either for 5 ticks. In between it flies toward the player's side
            // for 10 to 29 ticks, left (state 38) or right (state 37), and drops bombs when it
            // passes over the player.
            if(RMCanvas.entityY[i] > RMCanvas.entityY[0] - 40) {
                RMCanvas.entityMode[i] = 33;
                RMCanvas.entityTimer[i] = 5;
            } else if(RMCanvas.entityY[i] < RMCanvas.entityY[0] - 80) {
                RMCanvas.entityMode[i] = 34;
                RMCanvas.entityTimer[i] = 5;
            } else if(RMCanvas.entityX[0] < RMCanvas.entityX[i]) {
                RMCanvas.entityMode[i] = 38;
                RMCanvas.entityTimer[i] = (byte)(10 + RMCanvas.randomInt(20));
            } else {
                RMCanvas.entityMode[i] = 37;
                RMCanvas.entityTimer[i] = (byte)(10 + RMCanvas.randomInt(20));
            }
            break;


        case 167: 
            // Crosses the map, bombing the player on the way: right (state 37) from the left half,
            // left (state 38) from the right half, for at most 80 ticks.
            if(RMCanvas.entityX[i] < RMCanvas.mapPixelWidth / 2)
                RMCanvas.entityMode[i] = 37;
            else
                RMCanvas.entityMode[i] = 38;
            RMCanvas.entityTimer[i] = 80;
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
                j = RMCanvas.randomInt(3);
                if(RMCanvas.entityX[0] < RMCanvas.entityX[i]) {
                    if(j == 0) {
                        RMCanvas.entityMode[i] = 44;
                        RMCanvas.entityTimer[i] = 5;
                    } else {
                        RMCanvas.entityMode[i] = 54;
                        RMCanvas.entityTimer[i] = (byte)(6 + RMCanvas.randomInt(5));
                    }
                } else {
                    if(j == 0) {
                        RMCanvas.entityMode[i] = 45;
                        RMCanvas.entityTimer[i] = 5;
                    } else {
                        RMCanvas.entityMode[i] = 55;
                        RMCanvas.entityTimer[i] = (byte)(6 + RMCanvas.randomInt(5));
                    }
                }
            }
            break;


        case 162: 
        case 163: 
            // A slow walker: left (state 3) or right (state 4) for a random time, or a pause in
            // state 18 for 5 to 9 ticks. On 1 roll in 20 it leaves: state 35 keeps it harmless
            // and out of reach for 20 ticks and then frees the slot.
            j = RMCanvas.randomInt(20);
            if(j < 1) {
                RMCanvas.entityMode[i] = 35;
                RMCanvas.entityTimer[i] = 20;
            } else if(j < 9) {
                RMCanvas.entityMode[i] = 3;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
            } else if(j < 17) {
                RMCanvas.entityMode[i] = 4;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
            } else if(j < 20) {
                RMCanvas.entityMode[i] = 18;
                RMCanvas.entityTimer[i] = (byte)(5 + RMCanvas.randomInt(5));
            }
            break;


        case 164: 
        case 165: 
            // A spawner. On 1 roll in 3 it sends out a 128 or a 134 (state 46: 164 to its left,
            // 165 to its right); otherwise it waits in state 18 for 20 to 39 ticks.
            if(RMCanvas.randomInt(3) == 0)
                RMCanvas.entityMode[i] = 46;
            else {
                RMCanvas.entityMode[i] = 18;
                RMCanvas.entityTimer[i] = (byte)(20 + RMCanvas.randomInt(20));
            }
            break;


        case 176: 
            // Rolls 0 to 4 hide it for 14 ticks (state 41: harmless and out of reach; unlike other
            // types it is not removed when the state ends). Rolls 5 to 9 start a teleport (state
            // 57): after 10 ticks it moves to the player's x, at the other end of the map's height,
            // and falls. Otherwise it walks toward the player for a random time.
            j = RMCanvas.randomInt(15);
            if(j < 5) {
                RMCanvas.entityMode[i] = 41;
                RMCanvas.entityTimer[i] = 14;
            } else if(j < 10) {
                RMCanvas.entityMode[i] = 57;
                RMCanvas.entityTimer[i] = 10;
            } else if(RMCanvas.entityX[0] < RMCanvas.entityX[i]) {
                RMCanvas.entityMode[i] = 3;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(20);
            } else {
                RMCanvas.entityMode[i] = 4;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(20);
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
            j = RMCanvas.randomInt(5);
            if(j == 0 && (RMCanvas.entityType[i] == 172 || RMCanvas.entityType[i] == 173)) {
                RMCanvas.entityMode[i] = 40;
                RMCanvas.entityTimer[i] = 15;
            } else if(RMCanvas.entityX[0] < RMCanvas.entityX[i]) {
                RMCanvas.entityMode[i] = 3;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
            } else {
                RMCanvas.entityMode[i] = 4;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.randomInt(35);
            }
            break;


        case 199: 
            // Once its timer goes negative the entity is removed. For 200 to 204 the bonus flag
            // (bonusOnField) is also cleared, and the method returns at once.
            if(RMCanvas.entityTimer[i] < 0)
                RMCanvas.removeEntity(i);
            break;


        case 200: 
        case 201: 
        case 202: 
        case 203: 
        case 204: 
            if(RMCanvas.entityTimer[i] < 0) {
                RMCanvas.removeEntity(i);
                RMCanvas.bonusOnField = false;
                return;
            }
            break;
        }
    }

    private static void drawFrame(DirectGraphics directgraphics, int i, int j, int k, int l, int i1)
    {
        // Any exception, such as a frame index outside enemyImages, is printed and that one frame
        // is skipped, so a bad type or frame never stops the rest of the draw pass.
        try {
            // Every type draws its own row, type - 128, unflipped: for odd types below 164 that
            // have no frames of their own, loadEnemyImages already fills the row with mirrored
            // copies of the row below, so 131 is 130 mirrored.
            directgraphics.drawImage(RMCanvas.enemyImages[i - 128][j], k, l, i1, 0);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void drawSprite(Graphics g, int i)
    {
        g.drawImage(RMCanvas.enemyImages[RMCanvas.entityType[i] - 128][0], RMCanvas.entityX[i], RMCanvas.entityY[i], 3);
    }

    public static void drawUnit(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        // Hit states blink only while enemyFreezeTimer is running: frame 0 for timer values above
        // 10, then frames 0 and 1 on alternate frames. Once enemyFreezeTimer is 0, frame 1 is
        // shown.
        if(RMCanvas.entityMode[i] == 8 || RMCanvas.entityMode[i] == 10 || RMCanvas.entityMode[i] == 9 || RMCanvas.entityMode[i] == 11 || RMCanvas.entityMode[i] == 12)
            byte0 = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        else
        if(RMCanvas.entityMode[i] == 59 || RMCanvas.entityMode[i] == 3 || RMCanvas.entityMode[i] == 4)
            byte0 = (byte)(2 + RMCanvas.frameClock % 2);
        else
        if(RMCanvas.entityMode[i] == 7 || RMCanvas.entityMode[i] == 1 || RMCanvas.entityMode[i] == 18 || RMCanvas.entityMode[i] == 2)
            byte0 = 2;
        else
        if(RMCanvas.entityMode[i] == 19)
            byte0 = 4;
        // Anchor 33 is HCENTER|BOTTOM, so entityY + 8 is where the feet are drawn.
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawAnimatedUnit(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        int j = -1;
        byte byte1 = 1;
        // Walking states bob the body by 0 or -1 pixel on alternate frames. The head (frame 1) is
        // drawn at y + j, so j = -1 by default puts it one pixel up, and 9 in hit states lowers
        // it.
        if(RMCanvas.entityMode[i] == 3 || RMCanvas.entityMode[i] == 6 || RMCanvas.entityMode[i] == 31 || RMCanvas.entityMode[i] == 59 || RMCanvas.entityMode[i] == 4 || RMCanvas.entityMode[i] == 5) {
            byte0 = (byte)(3 + RMCanvas.frameClock % 2);
            j = -(RMCanvas.frameClock % 2);
        } else
        if(RMCanvas.entityMode[i] == 7 || RMCanvas.entityMode[i] == 1 || RMCanvas.entityMode[i] == 29 || RMCanvas.entityMode[i] == 32 || RMCanvas.entityMode[i] == 31 || RMCanvas.entityMode[i] == 30 || RMCanvas.entityMode[i] == 27 || RMCanvas.entityMode[i] == 28)
            byte0 = 2;
        else
        if(RMCanvas.entityMode[i] == 2) {
            byte0 = 3;
            j = 0;
        } else
        if(RMCanvas.entityMode[i] == 8 || RMCanvas.entityMode[i] == 10 || RMCanvas.entityMode[i] == 32 || RMCanvas.entityMode[i] == 31 || RMCanvas.entityMode[i] == 9 || RMCanvas.entityMode[i] == 11 || RMCanvas.entityMode[i] == 12) {
            byte0 = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
            j = 9;
        }
        drawFrame(directgraphics, RMCanvas.entityType[i], byte1, RMCanvas.entityX[i], RMCanvas.entityY[i] + j, 33);
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawTurret(DirectGraphics directgraphics, int i)
    {
        // State 8 skips drawing on every even frame to make the turret flicker.
        if(RMCanvas.entityMode[i] == 8 && RMCanvas.frameClock % 2 == 0)
            return;
        // Each side cannon shows its firing frame (1 while the timer is above 0, then 0) only in
        // state 56. The other side always shows its idle frame 3.
        if(RMCanvas.entityType[i] == 174)
            if(RMCanvas.entityMode[i] == 56) {
                int j = 12;
                if(RMCanvas.entityTimer[i] > 0)
                    drawFrame(directgraphics, 174, 1, RMCanvas.entityX[i] - 20, RMCanvas.entityY[i] - 11 + 8, 40);
                else
                    drawFrame(directgraphics, 174, 0, RMCanvas.entityX[i] - 20, RMCanvas.entityY[i] - 11 + 8, 40);
                drawFrame(directgraphics, 174, 2, RMCanvas.entityX[i] - j + 1, (RMCanvas.entityY[i] - j) + 8, 33);
                drawFrame(directgraphics, 175, 3, RMCanvas.entityX[i] + 9, RMCanvas.entityY[i] - 13 + 8, 33);
            } else {
                int k = 13;
                drawFrame(directgraphics, 174, 3, RMCanvas.entityX[i] - 9, (RMCanvas.entityY[i] - k) + 8, 33);
                drawFrame(directgraphics, 175, 3, RMCanvas.entityX[i] + 9, RMCanvas.entityY[i] - 13 + 8, 33);
            }
        if(RMCanvas.entityType[i] == 175)
            if(RMCanvas.entityMode[i] == 56) {
                int j1 = 12;
                if(RMCanvas.entityTimer[i] > 0)
                    drawFrame(directgraphics, 175, 1, RMCanvas.entityX[i] + 20, RMCanvas.entityY[i] - 11 + 8, 36);
                else
                    drawFrame(directgraphics, 175, 0, RMCanvas.entityX[i] + 20, RMCanvas.entityY[i] - 11 + 8, 36);
                drawFrame(directgraphics, 175, 2, RMCanvas.entityX[i] + j1 - 1, (RMCanvas.entityY[i] - j1) + 8, 33);
                drawFrame(directgraphics, 174, 3, RMCanvas.entityX[i] - 9, RMCanvas.entityY[i] - 13 + 8, 33);
            } else {
                int l = 13;
                drawFrame(directgraphics, 175, 3, RMCanvas.entityX[i] + 9, (RMCanvas.entityY[i] - l) + 8, 33);
                drawFrame(directgraphics, 174, 3, RMCanvas.entityX[i] - 9, RMCanvas.entityY[i] - 13 + 8, 33);
            }
        drawFrame(directgraphics, 174, 4, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
        // The upper parts (frames 5 to 9) bob together by one pixel on odd frames. Anchor 3
        // centres them on the given point.
        drawFrame(directgraphics, 174, 5, RMCanvas.entityX[i] + 1, ((RMCanvas.entityY[i] - 20) - 30) + 8 + RMCanvas.frameClock % 2, 3);
        drawFrame(directgraphics, 174, 6, RMCanvas.entityX[i], (RMCanvas.entityY[i] - 30) + 8 + RMCanvas.frameClock % 2, 3);
        drawFrame(directgraphics, 174, 7, RMCanvas.entityX[i] - 1, ((RMCanvas.entityY[i] + 15) - 30) + 8 + RMCanvas.frameClock % 2, 3);
        drawFrame(directgraphics, 174, 8, RMCanvas.entityX[i] - 16, ((RMCanvas.entityY[i] - 30) - 3) + 8 + RMCanvas.frameClock % 2, 3);
        drawFrame(directgraphics, 174, 9, RMCanvas.entityX[i] + 16, ((RMCanvas.entityY[i] - 30) - 2) + 8 + RMCanvas.frameClock % 2, 3);
    }

    public static void drawCreature(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        // walkFrames is indexed with frameClock % 8, so it needs at least 8 entries.
        if(RMCanvas.entityMode[i] == 3 || RMCanvas.entityMode[i] == 6 || RMCanvas.entityMode[i] == 31 || RMCanvas.entityMode[i] == 59 || RMCanvas.entityMode[i] == 4 || RMCanvas.entityMode[i] == 5)
            byte0 = (byte)RMCanvas.walkFrames[RMCanvas.frameClock % 8];
        else
        if(RMCanvas.entityMode[i] == 7 || RMCanvas.entityMode[i] == 1 || RMCanvas.entityMode[i] == 29 || RMCanvas.entityMode[i] == 30 || RMCanvas.entityMode[i] == 27 || RMCanvas.entityMode[i] == 28)
            byte0 = 2;
        else
        if(RMCanvas.entityMode[i] == 2)
            byte0 = 3;
        else
        if(RMCanvas.entityMode[i] == 8 || RMCanvas.entityMode[i] == 10 || RMCanvas.entityMode[i] == 9 || RMCanvas.entityMode[i] == 11 || RMCanvas.entityMode[i] == 12)
            byte0 = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawProjectile(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        if(RMCanvas.entityMode[i] == 3 || RMCanvas.entityMode[i] == 6 || RMCanvas.entityMode[i] == 59 || RMCanvas.entityMode[i] == 4 || RMCanvas.entityMode[i] == 5 || RMCanvas.entityMode[i] == 7 || RMCanvas.entityMode[i] == 1 || RMCanvas.entityMode[i] == 29 || RMCanvas.entityMode[i] == 30 || RMCanvas.entityMode[i] == 27 || RMCanvas.entityMode[i] == 28) {
            // runFrames and runOffsetsY are indexed with frameClock % 4 and need at least 4
            // entries. Type 154 draws its extra frame 8 pixels to the right, anchored BOTTOM|LEFT
            // (36). The other type draws it 8 to the left, anchored BOTTOM|RIGHT (40).
            int j = 1 + RMCanvas.runFrames[RMCanvas.frameClock % 4];
            if(RMCanvas.entityType[i] == 154)
                drawFrame(directgraphics, RMCanvas.entityType[i], j, RMCanvas.entityX[i] + 8, RMCanvas.entityY[i] + RMCanvas.runOffsetsY[RMCanvas.frameClock % 4], 36);
            else
                drawFrame(directgraphics, RMCanvas.entityType[i], j, RMCanvas.entityX[i] - 8, RMCanvas.entityY[i] + RMCanvas.runOffsetsY[RMCanvas.frameClock % 4], 40);
            byte0 = 1;
        } else
        if(RMCanvas.entityMode[i] == 2)
            byte0 = 0;
        else
        if(RMCanvas.entityMode[i] == 8 || RMCanvas.entityMode[i] == 10 || RMCanvas.entityMode[i] == 9 || RMCanvas.entityMode[i] == 11 || RMCanvas.entityMode[i] == 12)
            byte0 = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameClock % 2 == 0) ? 5 : 6);
        // Frames 5 and 6 are the hit-blink frames and always come from type 154's row, whatever
        // this entity's type is, so both projectile types share one pair of hit images.
        drawFrame(directgraphics, byte0 >= 5 ? 154 : RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 16, 33);
    }

    public static void drawAttacker(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        if(RMCanvas.entityMode[i] == 42 || RMCanvas.entityMode[i] == 59 || RMCanvas.entityMode[i] == 43) {
            int j = 1;
            byte0 = (byte)(j + RMCanvas.runFrames[RMCanvas.frameClock % 4]);
        } else
        if(RMCanvas.entityMode[i] == 1 || RMCanvas.entityMode[i] == 2) {
            byte0 = 3;
        } else
        if(RMCanvas.entityMode[i] == 8 || RMCanvas.entityMode[i] == 10 || RMCanvas.entityMode[i] == 9 || RMCanvas.entityMode[i] == 11 || RMCanvas.entityMode[i] == 12) {
            byte0 = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        } else
        if(RMCanvas.entityMode[i] == 18) {
            byte0 = 0;
            int k = 0;
            // Wind-up frame 6 shows for timer values 6 to 9, and recoil frame 7 below 6. Each
            // shifts the body a few pixels: 3 one way for the wind-up, 2 the other way for the
            // recoil, mirrored for type 156.
            if(RMCanvas.entityTimer[i] >= 6)
                if(RMCanvas.entityTimer[i] < 10) {
                    byte0 = 6;
                    k = RMCanvas.entityType[i] != 156 ? 3 : -3;
                }
            if(RMCanvas.entityTimer[i] < 6) {
                byte0 = 7;
                k = RMCanvas.entityType[i] != 156 ? -2 : 2;
            }
            drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i] + k, RMCanvas.entityY[i] + 8, 33);
            // The shot is spawned here, in the draw path, on the frame the attack timer reads 5.
            // It depends on this method running while the timer holds that value. A spawn result
            // of -1 means no slot was free, and then no state is set.
            if(RMCanvas.entityTimer[i] == 5) {
                int l = 0;
                if(RMCanvas.entityType[i] == 156) {
                    l = -12;
                    byte byte1;
                    // Spawns type 190 15 pixels in front of the attacker (left for 156, right for
                    // 157) and puts it in state 39. The muzzle flash offset l is -12 or +12 to
                    // match.
                    if((byte1 = RMCanvas.spawnSpriteAt(RMCanvas.entityX[i] - 15, RMCanvas.entityY[i] + 8, 190, 14, 5)) != -1) {
                        RMCanvas.entityMode[byte1] = 39;
                    }
                } else {
                    l = 12;
                    byte byte1;
                    if((byte1 = RMCanvas.spawnSpriteAt(RMCanvas.entityX[i] + 15, RMCanvas.entityY[i] + 8, 190, 14, 5)) != -1) {
                        RMCanvas.entityMode[byte1] = 39;
                    }
                }
                drawFrame(directgraphics, RMCanvas.entityType[i], 5, RMCanvas.entityX[i] + l, RMCanvas.entityY[i] + 2, 33);
            }
            return;
        }
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawCharacter(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        // Every state not listed here falls through to the blink logic, so an idle character shows
        // frame 0 or 1.
        if(RMCanvas.entityMode[i] == 59 || RMCanvas.entityMode[i] == 18)
            byte0 = 2;
        else
        if(RMCanvas.entityMode[i] == 2)
            byte0 = 3;
        else
        if(RMCanvas.entityMode[i] == 19)
            byte0 = 4;
        else
            byte0 = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawObject(DirectGraphics directgraphics, int i)
    {
        if(RMCanvas.entityMode[i] == 20)
            drawFrame(directgraphics, RMCanvas.entityType[i], 0, RMCanvas.entityX[i], RMCanvas.entityY[i], 3);
        else
            drawFrame(directgraphics, RMCanvas.entityType[i], 1, RMCanvas.entityX[i], RMCanvas.entityY[i], 3);
    }

    public static void drawMarker(DirectGraphics directgraphics, int i)
    {
        // The marker always uses frame 5 of type 144 or 145, drawn 2 pixels above the entity's y,
        // whatever this entity's own type is.
        if(RMCanvas.entityMode[i] == 20)
            drawFrame(directgraphics, 144, 5, RMCanvas.entityX[i], RMCanvas.entityY[i] - 2, 3);
        else
            drawFrame(directgraphics, 145, 5, RMCanvas.entityX[i], RMCanvas.entityY[i] - 2, 3);
    }

    public static void drawFlyer(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 2;
        // Flying states flap between frames 2 and 3 on alternate frames; dropping, falling and
        // waiting show frame 2, and hit states blink as drawUnit's do.
        if(RMCanvas.entityMode[i] == 22 || RMCanvas.entityMode[i] == 23 || RMCanvas.entityMode[i] == 24 || RMCanvas.entityMode[i] == 25 || RMCanvas.entityMode[i] == 31 || RMCanvas.entityMode[i] == 32 || RMCanvas.entityMode[i] == 59)
            byte0 = (byte)(2 + RMCanvas.frameClock % 2);
        else
        if(RMCanvas.entityMode[i] == 8 || RMCanvas.entityMode[i] == 10 || RMCanvas.entityMode[i] == 9 || RMCanvas.entityMode[i] == 11 || RMCanvas.entityMode[i] == 12)
            byte0 = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawCharger(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 2;
        // Dashing alternates frames 2 and 3, crouching (states 54 and 55) shows frame 4, and hit
        // states blink as drawUnit's do. Other states show frame 2.
        if(RMCanvas.entityMode[i] == 44 || RMCanvas.entityMode[i] == 45 || RMCanvas.entityMode[i] == 59)
            byte0 = (byte)(2 + RMCanvas.frameClock % 2);
        else
        if(RMCanvas.entityMode[i] == 54 || RMCanvas.entityMode[i] == 55)
            byte0 = 4;
        else
        if(RMCanvas.entityMode[i] == 8 || RMCanvas.entityMode[i] == 10 || RMCanvas.entityMode[i] == 9 || RMCanvas.entityMode[i] == 11 || RMCanvas.entityMode[i] == 12)
            byte0 = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawWalker(DirectGraphics directgraphics, int i)
    {
        // A leaving walker (state 35) shows frame 4 and flickers: every even frame is skipped.
        if(RMCanvas.entityMode[i] == 35 && RMCanvas.frameClock % 2 == 0)
            return;
        byte byte0 = 2;
        // Walking alternates frames 2 and 3, and hit states blink as drawUnit's do. Other states
        // show frame 2.
        if(RMCanvas.entityMode[i] == 3 || RMCanvas.entityMode[i] == 4 || RMCanvas.entityMode[i] == 59)
            byte0 = (byte)(2 + RMCanvas.frameClock % 2);
        else
        if(RMCanvas.entityMode[i] == 35)
            byte0 = 4;
        else
        if(RMCanvas.entityMode[i] == 8 || RMCanvas.entityMode[i] == 10 || RMCanvas.entityMode[i] == 9 || RMCanvas.entityMode[i] == 11 || RMCanvas.entityMode[i] == 12)
            byte0 = (byte)(RMCanvas.enemyFreezeTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameClock % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }
}
