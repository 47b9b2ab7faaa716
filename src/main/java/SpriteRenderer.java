import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;

public final class SpriteRenderer
{
    public static final void updateState(int i)
    {
        // Stages above 50 are scripted: sceneStep moves one step per call, driven only by entity
        // 1. No branch handles step 6, so the script holds there until sceneStep is changed
        // elsewhere.
        if(RMCanvas.stage > 50) {
            // scripted stages: entity 1 drives the scene steps, the others follow
            if(i != 1) {
                // While the script is before step 7, non-driving entities idle in state 7 for 3 to
                // 10 ticks. From step 7 on, their type is bumped by one (the mirrored variant) and
                // they go to state 31 for 25 ticks.
                if(RMCanvas.sceneStep < 7) {
                    RMCanvas.entityState[i] = 7;
                    RMCanvas.entityTimer[i] = (byte)(RMCanvas.random(8) + 3);
                } else {
                    RMCanvas.entityType[i]++;
                    RMCanvas.entityState[i] = 31;
                    RMCanvas.entityTimer[i] = 25;
                }
                return;
            }
            // Step 0 waits until sceneTimer has gone negative. On stage 57 the step advances
            // without setting state 32.
            if(RMCanvas.sceneStep == 0 && RMCanvas.sceneTimer < 0) {
                if(RMCanvas.stage != 57) {
                    RMCanvas.entityState[i] = 32;
                    RMCanvas.entityTimer[i] = 12;
                }
                RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 1) {
                RMCanvas.entityState[i] = 41;
                RMCanvas.entityTimer[i] = 14;
                RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 2) {
                RMCanvas.scrollSpeed = -30;
                RMCanvas.sceneStep++;
                // Except on stages 51 and 57, the player is put back at x = 50 with an effect
                // started 8 pixels to its left, at the player's y plus effectOffsetY.
                if(RMCanvas.stage != 51 && RMCanvas.stage != 57) {
                    RMCanvas.entityX[0] = 50;
                    RMCanvas.playerMode = 1;
                    RMCanvas.playerAction = 0;
                    RMCanvas.effectFrame = 0;
                    RMCanvas.effectKind = 4;
                    RMCanvas.effectX = RMCanvas.entityX[0] - 8;
                    RMCanvas.effectY = RMCanvas.entityY[0] + RMCanvas.effectOffsetY;
                }
            } else if(RMCanvas.sceneStep == 3) {
                // Scrolling stops once the player reaches x 150. The step ends at x 128 on normal
                // stages and at x 208 on stage 57, and then the base scroll speed is restored.
                if(RMCanvas.entityX[0] >= 150)
                    RMCanvas.scrollSpeed = 0;
                if(RMCanvas.entityX[0] >= 128 && RMCanvas.stage != 57) {
                    RMCanvas.sceneStep++;
                    RMCanvas.scrollSpeed = RMCanvas.baseScrollSpeed;
                }
                if(RMCanvas.entityX[0] >= 208 && RMCanvas.stage == 57) {
                    RMCanvas.sceneStep++;
                    RMCanvas.scrollSpeed = RMCanvas.baseScrollSpeed;
                }
            } else if(RMCanvas.sceneStep == 4) {
                // Ramps the scroll speed down by 4 per call until it is no longer above -108, then
                // moves on. From the base speed this can take many calls.
                if(RMCanvas.scrollSpeed > -108)
                    RMCanvas.scrollSpeed -= 4;
                else
                    RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 5) {
                RMCanvas.sceneStep++;
                // The text for each scripted stage starts at line 45. Stage 51 uses line 45 and
                // stage 57 uses line 51, so stage numbers must stay contiguous from 51.
                SceneHelper.setLines(TextData.lines[45 + RMCanvas.stage - 51], null);
            } else if(RMCanvas.sceneStep == 7) {
                if(RMCanvas.stage == 57) {
                    RMCanvas.entityState[i] = 41;
                    RMCanvas.entityTimer[i] = 14;
                } else {
                    RMCanvas.entityState[i] = 31;
                    RMCanvas.entityTimer[i] = 10;
                }
                RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 8) {
                // Stage 57 ends its script here and resets sceneStep to 0. Other stages run on
                // through steps 9 to 11.
                if(RMCanvas.stage == 57) {
                    RMCanvas.finishStage();
                    RMCanvas.sceneStep = 0;
                } else
                    RMCanvas.sceneStep++;
            } else if(RMCanvas.sceneStep == 9) {
                RMCanvas.sceneStep++;
                RMCanvas.entityState[i] = 31;
                RMCanvas.entityTimer[i] = 5;
            } else if(RMCanvas.sceneStep == 10)
                RMCanvas.sceneStep++;
            else if(RMCanvas.sceneStep == 11 && RMCanvas.entityX[0] > 270) {
                RMCanvas.transitionTimer = 40;
                for(int j = 1; j < RMCanvas.entityCount; j++)
                    if(RMCanvas.entityState[j] != 0)
                        RMCanvas.removeEntity(j);

                RMCanvas.entityCount = 1;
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
            int j = RMCanvas.random(55);
            if(j < 2) {
                RMCanvas.entityState[i] = 3;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                RMCanvas.entityType[i] = 134;
            } else if(j < 4) {
                RMCanvas.entityState[i] = 4;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                RMCanvas.entityType[i] = 135;
            } else if(j < 7) {
                RMCanvas.entityState[i] = 5;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                RMCanvas.entityType[i] = 135;
            } else if(j < 10) {
                RMCanvas.entityState[i] = 6;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                RMCanvas.entityType[i] = 134;
            } else if(j < 15) {
                RMCanvas.entityState[i] = 7;
                RMCanvas.entityTimer[i] = 7;
            } else if(j < 35) {
                RMCanvas.entityState[i] = 27;
                RMCanvas.entityTimer[i] = 7;
                RMCanvas.entityType[i] = 134;
            } else if(j < 55) {
                RMCanvas.entityState[i] = 28;
                RMCanvas.entityTimer[i] = 7;
                RMCanvas.entityType[i] = 135;
            }
            break;


        case 152: 
        case 153: 
            // Same scheme as above over 0 to 34, with an even 5 values for each of the seven
            // outcomes, so this pair moves far more often than 134/135.
            j = RMCanvas.random(35);
            if(j < 5) {
                RMCanvas.entityState[i] = 3;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                RMCanvas.entityType[i] = 152;
            } else if(j < 10) {
                RMCanvas.entityState[i] = 4;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                RMCanvas.entityType[i] = 153;
            } else if(j < 15) {
                RMCanvas.entityState[i] = 5;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                RMCanvas.entityType[i] = 153;
            } else if(j < 20) {
                RMCanvas.entityState[i] = 6;
                RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                RMCanvas.entityType[i] = 152;
            } else if(j < 25) {
                RMCanvas.entityState[i] = 7;
                RMCanvas.entityTimer[i] = 8;
            } else if(j < 30) {
                RMCanvas.entityState[i] = 27;
                RMCanvas.entityTimer[i] = 8;
                RMCanvas.entityType[i] = 152;
            } else if(j < 35) {
                RMCanvas.entityState[i] = 28;
                RMCanvas.entityTimer[i] = 8;
                RMCanvas.entityType[i] = 153;
            }
            break;


        case 130: 
        case 131: 
            j = RMCanvas.random(15);
            // Faces the player: 130 when the player is to its left, otherwise 131. About 11 of 15
            // rolls give state 18 for 5 to 9 ticks. Otherwise it goes to state 19 with its timer
            // left unchanged.
            if(RMCanvas.entityX[0] < RMCanvas.entityX[i])
                RMCanvas.entityType[i] = 130;
            else
                RMCanvas.entityType[i] = 131;
            if(j < 11) {
                RMCanvas.entityState[i] = 18;
                RMCanvas.entityTimer[i] = (byte)(5 + RMCanvas.random(5));
            } else if(j < 15)
                RMCanvas.entityState[i] = 19;
            break;


        case 174: 
        case 175: 
            // Rolls 0 to 9 give state 18 in either facing. Rolls 10 to 14 give state 56 for 3
            // ticks, which drawTurret shows as the firing pose.
            j = RMCanvas.random(15);
            if(j < 5) {
                RMCanvas.entityState[i] = 18;
                RMCanvas.entityTimer[i] = (byte)(5 + RMCanvas.random(5));
                RMCanvas.entityType[i] = 174;
            } else if(j < 10) {
                RMCanvas.entityState[i] = 18;
                RMCanvas.entityTimer[i] = (byte)(5 + RMCanvas.random(5));
                RMCanvas.entityType[i] = 175;
            } else if(j < 15) {
                RMCanvas.entityState[i] = 56;
                RMCanvas.entityTimer[i] = 3;
            }
            break;


        case 156: 
        case 157: 
            // Nothing is chosen while freezeTimer is positive. While input is locked the method
            // returns before any change.
            if(RMCanvas.freezeTimer <= 0) {
                if(RMCanvas.inputLocked)
                    return;
                // Walks toward the player's side (state 42 as type 156, or state 43 as type 157)
                // for a random number of ticks below 25.
                if(RMCanvas.entityX[0] < RMCanvas.entityX[i]) {
                    RMCanvas.entityState[i] = 42;
                    RMCanvas.entityTimer[i] = (byte)RMCanvas.random(25);
                    RMCanvas.entityType[i] = 156;
                } else {
                    RMCanvas.entityState[i] = 43;
                    RMCanvas.entityTimer[i] = (byte)RMCanvas.random(25);
                    RMCanvas.entityType[i] = 157;
                }
            }
            break;


        case 154: 
        case 155: 
            if(RMCanvas.freezeTimer <= 0) {
                if(RMCanvas.inputLocked)
                    return;
                // Below the player it uses states 27/28 for 8 ticks. Otherwise it uses states 6/5
                // for a random time. In both cases it faces toward the player's x.
                if(RMCanvas.entityY[i] > RMCanvas.entityY[0]) {
                    if(RMCanvas.entityX[i] > RMCanvas.entityX[0]) {
                        RMCanvas.entityState[i] = 27;
                        RMCanvas.entityTimer[i] = 8;
                        RMCanvas.entityType[i] = 154;
                    } else {
                        RMCanvas.entityState[i] = 28;
                        RMCanvas.entityTimer[i] = 8;
                        RMCanvas.entityType[i] = 155;
                    }
                } else
                if(RMCanvas.entityX[i] > RMCanvas.entityX[0]) {
                    RMCanvas.entityState[i] = 6;
                    RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                    RMCanvas.entityType[i] = 154;
                } else {
                    RMCanvas.entityState[i] = 5;
                    RMCanvas.entityTimer[i] = (byte)RMCanvas.random(35);
                    RMCanvas.entityType[i] = 155;
                }
            }
            break;


        case 199: 
            // Once its timer goes negative the entity is removed. For 200 to 204 the boss flag is
            // also cleared, and the method returns at once.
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
                RMCanvas.bossActive = false;
                return;
            }
            break;
        }
    }

    private static void drawFrame(DirectGraphics directgraphics, int i, int j, int k, int l, int i1)
    {
        // Any exception, such as a frame index outside spriteFrames, is printed and that one frame
        // is skipped, so a bad type or frame never stops the rest of the draw pass.
        try {
            // Odd types below 164 have no frame row of their own: they reuse the row of the even
            // type just below and draw it with DirectGraphics.FLIP_HORIZONTAL (8192), so 131 is
            // 130 mirrored. Even types, and every type from 164 up, use row type - 128 unflipped.
            if(i < 164 && i % 2 == 1)
                directgraphics.drawImage(RMCanvas.spriteFrames[i - 129][j], k, l, i1, 8192);
            else
                directgraphics.drawImage(RMCanvas.spriteFrames[i - 128][j], k, l, i1, 0);
        }
        catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void drawSprite(Graphics g, int i)
    {
        g.drawImage(RMCanvas.spriteFrames[RMCanvas.entityType[i] - 128][0], RMCanvas.entityX[i], RMCanvas.entityY[i], 3);
    }

    public static void drawUnit(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        // Hit states blink only while blinkTimer is running: frame 0 for timer values above 10,
        // then frames 0 and 1 on alternate frames. Once blinkTimer is 0, frame 1 is shown.
        if(RMCanvas.entityState[i] == 8 || RMCanvas.entityState[i] == 10 || RMCanvas.entityState[i] == 9 || RMCanvas.entityState[i] == 11 || RMCanvas.entityState[i] == 12)
            byte0 = (byte)(RMCanvas.blinkTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameCounter % 2 == 0) ? 0 : 1);
        else
        if(RMCanvas.entityState[i] == 59 || RMCanvas.entityState[i] == 3 || RMCanvas.entityState[i] == 4)
            byte0 = (byte)(2 + RMCanvas.frameCounter % 2);
        else
        if(RMCanvas.entityState[i] == 7 || RMCanvas.entityState[i] == 1 || RMCanvas.entityState[i] == 18 || RMCanvas.entityState[i] == 2)
            byte0 = 2;
        else
        if(RMCanvas.entityState[i] == 19)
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
        if(RMCanvas.entityState[i] == 3 || RMCanvas.entityState[i] == 6 || RMCanvas.entityState[i] == 31 || RMCanvas.entityState[i] == 59 || RMCanvas.entityState[i] == 4 || RMCanvas.entityState[i] == 5) {
            byte0 = (byte)(3 + RMCanvas.frameCounter % 2);
            j = -(RMCanvas.frameCounter % 2);
        } else
        if(RMCanvas.entityState[i] == 7 || RMCanvas.entityState[i] == 1 || RMCanvas.entityState[i] == 29 || RMCanvas.entityState[i] == 32 || RMCanvas.entityState[i] == 31 || RMCanvas.entityState[i] == 30 || RMCanvas.entityState[i] == 27 || RMCanvas.entityState[i] == 28)
            byte0 = 2;
        else
        if(RMCanvas.entityState[i] == 2) {
            byte0 = 3;
            j = 0;
        } else
        if(RMCanvas.entityState[i] == 8 || RMCanvas.entityState[i] == 10 || RMCanvas.entityState[i] == 32 || RMCanvas.entityState[i] == 31 || RMCanvas.entityState[i] == 9 || RMCanvas.entityState[i] == 11 || RMCanvas.entityState[i] == 12) {
            byte0 = (byte)(RMCanvas.blinkTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameCounter % 2 == 0) ? 0 : 1);
            j = 9;
        }
        drawFrame(directgraphics, RMCanvas.entityType[i], byte1, RMCanvas.entityX[i], RMCanvas.entityY[i] + j, 33);
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawTurret(DirectGraphics directgraphics, int i)
    {
        // State 8 skips drawing on every even frame to make the turret flicker.
        if(RMCanvas.entityState[i] == 8 && RMCanvas.frameCounter % 2 == 0)
            return;
        // Each side cannon shows its firing frame (1 while the timer is above 0, then 0) only in
        // state 56. The other side always shows its idle frame 3.
        if(RMCanvas.entityType[i] == 174)
            if(RMCanvas.entityState[i] == 56) {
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
            if(RMCanvas.entityState[i] == 56) {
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
        drawFrame(directgraphics, 174, 5, RMCanvas.entityX[i] + 1, ((RMCanvas.entityY[i] - 20) - 30) + 8 + RMCanvas.frameCounter % 2, 3);
        drawFrame(directgraphics, 174, 6, RMCanvas.entityX[i], (RMCanvas.entityY[i] - 30) + 8 + RMCanvas.frameCounter % 2, 3);
        drawFrame(directgraphics, 174, 7, RMCanvas.entityX[i] - 1, ((RMCanvas.entityY[i] + 15) - 30) + 8 + RMCanvas.frameCounter % 2, 3);
        drawFrame(directgraphics, 174, 8, RMCanvas.entityX[i] - 16, ((RMCanvas.entityY[i] - 30) - 3) + 8 + RMCanvas.frameCounter % 2, 3);
        drawFrame(directgraphics, 174, 9, RMCanvas.entityX[i] + 16, ((RMCanvas.entityY[i] - 30) - 2) + 8 + RMCanvas.frameCounter % 2, 3);
    }

    public static void drawCreature(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        // walkFrames is indexed with frameCounter % 8, so it needs at least 8 entries.
        if(RMCanvas.entityState[i] == 3 || RMCanvas.entityState[i] == 6 || RMCanvas.entityState[i] == 31 || RMCanvas.entityState[i] == 59 || RMCanvas.entityState[i] == 4 || RMCanvas.entityState[i] == 5)
            byte0 = RMCanvas.walkFrames[RMCanvas.frameCounter % 8];
        else
        if(RMCanvas.entityState[i] == 7 || RMCanvas.entityState[i] == 1 || RMCanvas.entityState[i] == 29 || RMCanvas.entityState[i] == 30 || RMCanvas.entityState[i] == 27 || RMCanvas.entityState[i] == 28)
            byte0 = 2;
        else
        if(RMCanvas.entityState[i] == 2)
            byte0 = 3;
        else
        if(RMCanvas.entityState[i] == 8 || RMCanvas.entityState[i] == 10 || RMCanvas.entityState[i] == 9 || RMCanvas.entityState[i] == 11 || RMCanvas.entityState[i] == 12)
            byte0 = (byte)(RMCanvas.blinkTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameCounter % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawProjectile(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        if(RMCanvas.entityState[i] == 3 || RMCanvas.entityState[i] == 6 || RMCanvas.entityState[i] == 59 || RMCanvas.entityState[i] == 4 || RMCanvas.entityState[i] == 5 || RMCanvas.entityState[i] == 7 || RMCanvas.entityState[i] == 1 || RMCanvas.entityState[i] == 29 || RMCanvas.entityState[i] == 30 || RMCanvas.entityState[i] == 27 || RMCanvas.entityState[i] == 28) {
            // stepFrames and stepOffsets are indexed with frameCounter % 4 and need at least 4
            // entries. Type 154 draws its extra frame 8 pixels to the right, anchored BOTTOM|LEFT
            // (36). The other type draws it 8 to the left, anchored BOTTOM|RIGHT (40).
            int j = 1 + RMCanvas.stepFrames[RMCanvas.frameCounter % 4];
            if(RMCanvas.entityType[i] == 154)
                drawFrame(directgraphics, RMCanvas.entityType[i], j, RMCanvas.entityX[i] + 8, RMCanvas.entityY[i] + RMCanvas.stepOffsets[RMCanvas.frameCounter % 4], 36);
            else
                drawFrame(directgraphics, RMCanvas.entityType[i], j, RMCanvas.entityX[i] - 8, RMCanvas.entityY[i] + RMCanvas.stepOffsets[RMCanvas.frameCounter % 4], 40);
            byte0 = 1;
        } else
        if(RMCanvas.entityState[i] == 2)
            byte0 = 0;
        else
        if(RMCanvas.entityState[i] == 8 || RMCanvas.entityState[i] == 10 || RMCanvas.entityState[i] == 9 || RMCanvas.entityState[i] == 11 || RMCanvas.entityState[i] == 12)
            byte0 = (byte)(RMCanvas.blinkTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameCounter % 2 == 0) ? 5 : 6);
        // Frames 5 and 6 are the hit-blink frames and always come from type 154's row, whatever
        // this entity's type is, so both projectile types share one pair of hit images.
        drawFrame(directgraphics, byte0 >= 5 ? 154 : RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 16, 33);
    }

    public static void drawAttacker(DirectGraphics directgraphics, int i)
    {
        byte byte0 = 0;
        if(RMCanvas.entityState[i] == 42 || RMCanvas.entityState[i] == 59 || RMCanvas.entityState[i] == 43) {
            int j = 1;
            byte0 = (byte)(j + RMCanvas.stepFrames[RMCanvas.frameCounter % 4]);
        } else
        if(RMCanvas.entityState[i] == 1 || RMCanvas.entityState[i] == 2) {
            byte0 = 3;
        } else
        if(RMCanvas.entityState[i] == 8 || RMCanvas.entityState[i] == 10 || RMCanvas.entityState[i] == 9 || RMCanvas.entityState[i] == 11 || RMCanvas.entityState[i] == 12) {
            byte0 = (byte)(RMCanvas.blinkTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameCounter % 2 == 0) ? 0 : 1);
        } else
        if(RMCanvas.entityState[i] == 18) {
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
                    if((byte1 = RMCanvas.spawnEntity(RMCanvas.entityX[i] - 15, RMCanvas.entityY[i] + 8, 190, 14, 5)) != -1) {
                        RMCanvas.entityState[byte1] = 39;
                    }
                } else {
                    l = 12;
                    byte byte1;
                    if((byte1 = RMCanvas.spawnEntity(RMCanvas.entityX[i] + 15, RMCanvas.entityY[i] + 8, 190, 14, 5)) != -1) {
                        RMCanvas.entityState[byte1] = 39;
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
        if(RMCanvas.entityState[i] == 59 || RMCanvas.entityState[i] == 18)
            byte0 = 2;
        else
        if(RMCanvas.entityState[i] == 2)
            byte0 = 3;
        else
        if(RMCanvas.entityState[i] == 19)
            byte0 = 4;
        else
            byte0 = (byte)(RMCanvas.blinkTimer > 0 && (RMCanvas.entityTimer[i] > 10 || RMCanvas.frameCounter % 2 == 0) ? 0 : 1);
        drawFrame(directgraphics, RMCanvas.entityType[i], byte0, RMCanvas.entityX[i], RMCanvas.entityY[i] + 8, 33);
    }

    public static void drawObject(DirectGraphics directgraphics, int i)
    {
        if(RMCanvas.entityState[i] == 20)
            drawFrame(directgraphics, RMCanvas.entityType[i], 0, RMCanvas.entityX[i], RMCanvas.entityY[i], 3);
        else
            drawFrame(directgraphics, RMCanvas.entityType[i], 1, RMCanvas.entityX[i], RMCanvas.entityY[i], 3);
    }

    public static void drawMarker(DirectGraphics directgraphics, int i)
    {
        // The marker always uses frame 5 of type 144 or 145, drawn 2 pixels above the entity's y,
        // whatever this entity's own type is.
        if(RMCanvas.entityState[i] == 20)
            drawFrame(directgraphics, 144, 5, RMCanvas.entityX[i], RMCanvas.entityY[i] - 2, 3);
        else
            drawFrame(directgraphics, 145, 5, RMCanvas.entityX[i], RMCanvas.entityY[i] - 2, 3);
    }
}
