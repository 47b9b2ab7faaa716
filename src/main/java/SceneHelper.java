/*
 * Static helpers and shared state for a game drawn on a 208 by 208 pixel canvas: themed
 * backgrounds, a framed scrolling text box, tone and MIDI playback, multi-tap name entry, a
 * single-record save and load, bit-grid decoding, image helpers and the level border layout. The
 * public static fields are read and written by these methods and by RMCanvas and ResourceIds, so
 * call order matters. initBackground must fill the colour tables and decorations before drawSky
 * uses them. setLines must precede drawTextList and scrolling, loadMidi must precede MIDI
 * playback, and resetInput must precede typing. saveRecord and loadRecord must keep exactly the
 * same field order.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class SceneHelper 
{
 	/**
 	 * X positions of the 20 decorations drawn by drawSky for themes other than 0, 1 and 4;
 	 * initBackground creates these arrays only for themes 2 and 3.
 	 */
 	public static int[] itemX;
    public static int[] itemY;
    /**
     * Per decoration, the index into RMCanvas.themeImages[theme][0]; initBackground sets every
     * entry to 4.
     */
    public static int[] itemFrame; 
    /**
     * Chooses the background style: themes 0, 1 and 4 tile one image, and the others use a per-row
     * colour gradient with a horizon and decorations.
     */
    public static byte theme;            
    /**
     * Per map row colour components, mapRows long; for themes 0, 1 and 4 only row 0 is set, and
     * drawSky uses it above the world top.
     */
    private static int[] bgRed;
    private static int[] bgGreen;
    private static int[] bgBlue;
    /**
     * Border pieces for drawDialogFrame; only indices 0, 1 and 8 are read here.
     */
    public static Image[] frameImages;
    public static Image[] overlayImages;
    /**
     * First line of lines shown by drawTextList; pageOffset is a pixel shift within the 12-pixel
     * line height.
     */
    public static int pageIndex = 0;
    public static int pageOffset = 0;
    public static String[] lines;
    /**
     * Optional array parallel to lines; when non-null, drawTextList lays rows out as a numbered
     * table instead of centring them.
     */
    public static String[] labels;    
    public static int selectedIndex = 0;
    /**
     * When false, playSound returns at once; saved and restored with the record and shown by
     * getToggleLabel index 9.
     */
    public static boolean	soundEnabled = true;	
    /**
     * Saved and restored with the record and shown by getToggleLabel index 10.
     */
    public static boolean	musicEnabled = true;
    /**
     * Eight players built by loadMidi from /s0.mid to /s7.mid; a slot stays null if its track
     * failed to load.
     */
    private static Player[] midiPlayers;
    /**
     * Tone data handed to the Sound constructor with format 1; sfxOne plays it.
     */
    private static byte[] sfxDataA = {2, 'J', ':', '@', 4, 0, 29, '"', -78, 84, 81, -54, 26, -95, 122, 20, -95, 26, 36, -59, 9, 81, 5, '(', 0};
    private static byte[] sfxDataB = {2,'J', ':', '@',4, 0, 23,'(','f',-123,-22,'Z',-91,'h','R',-124,-24,'J',-124,'h',-125,-108, 0};
    private static byte[] sfxDataC = {2, 'J', ':', '@', 4, 0, 29, 28, 70, -120, 35, 68, -111, -94, 8, -47, 36, 104, -126, 52, 73, 26, 0, 0};
    /**
     * playSound index 1 plays this, index 0 plays sfxTwo and index 2 plays sfxThree.
     */
    public static Sound sfxOne = new Sound(sfxDataA, 1);	
    public static Sound sfxTwo = new Sound(sfxDataB, 1);
    public static Sound sfxThree = new Sound(sfxDataC, 1);
    private static byte[] sfxDataD = {2, 'J', ':', '@', 4, 0, 23, ' ', -126, 52, 43, 67, 20, 43, 66, 52, 45, 67, 84, 45, 66,48, 0};
    /**
     * playSound index 3; unlike the other three tones, it is not stopped when another sound
     * starts.
     */
    public static Sound sfxFour = new Sound(sfxDataD, 1);
    /**
     * Index of the MIDI track last prefetched and started by playSound, or -1 when none has been.
     */
    public static int currentMidiIndex = -1;
    //TEXT INPUT
    public static int commitTimer;
    /**
     * Committed characters; every append checks the length first, so it never grows past 7
     * characters.
     */
    public static String typedText;
    /**
     * Candidate character shown after typedText; the literal "_" means none, and it is compared by
     * reference everywhere.
     */
    public static String pendingChar;
    /**
     * Key code of the last press; set to -1 after a commit or delete, so the next press of the
     * same key starts its cycle anew.
     */
    public static int lastKey;
    public static int repeatCount;    
    /**
     * Parallel to keyChars: pressing keyCodes[i] repeatedly cycles through the characters of
     * keyChars[i].
     */
    public static int[] keyCodes;
    public static String [] keyChars;    
    //TEXT DISPLAY
    public static String letterSet;
    public static Image[] letterImages;
    /**
     * wx and wy are the translation that maps world coordinates onto the screen, so the visible
     * world spans -wx to 208 - wx across and -wy to 208 - wy down.
     */
    public static final void drawSky( Graphics g, int wx, int wy )	
    {
	if ((theme == 0) || (theme == 1 || theme == 4)) 
        {
            // Java division truncates toward zero, so the first tile sits on a multiple of 64. For
            // example, wx = -100 gives 100 / 64 * 64 = 64. Tiles then repeat every 64 pixels past
            // the right screen edge, using anchor 20 (TOP | LEFT).
            for (int k = -wx / 64 * 64; k < 208 - wx; k += 64) 
            {
                for (int i = -wy / 64 * 64; i < 208 - wy; i += 64) 
                {
                    g.drawImage(RMCanvas.themeImages[theme][0][3], k, i, 20);
                }
            }
        } 
        else 
        {
            // The gradient is painted in 8-pixel bands. Each band's row is its y divided by 8,
            // clamped into the colour tables for bands above or below the map.
            for (int k = -wy / 8 * 8; k < 208 - wy; k += 8) 
            {
                int row = k / 8;
                if (row < 0) row = 0;
                if (row >= RMCanvas.mapRows) row = RMCanvas.mapRows - 1;
                if(k >= RMCanvas.worldHeight/2 - 32 && k <= RMCanvas.worldHeight/2 + 32 - 8)
                {
                    // the horizon strip is covered by the horizon images
                }
                else
                {					
                    g.setColor(bgRed[row], bgGreen[row], bgBlue[row]);
                    // The band starts at x = -wx and is 208 - wx wide, which covers the visible
                    // width whatever the scroll.
                    g.fillRect( -wx, k, 208 - wx, 8);                    
                }
            }
		
            for (int k = -wx / 64 * 64; k < 208 - wx; k += 64) 
            {
                // Anchor 6 is VCENTER | LEFT, so each horizon image is centred vertically on the
                // world's middle line.
                g.drawImage(RMCanvas.themeImages[theme][0][3], k, RMCanvas.worldHeight/2, 6);
            }
						
            // All 20 decorations are drawn without a visibility test; the graphics clip discards
            // those off screen.
            for (int k = 0; k < 20; k ++) 
            {
                g.drawImage(RMCanvas.themeImages[theme][0][itemFrame[k]], itemX[k], itemY[k],6 );
            }
        }

        // For every theme, when wy is positive the strip above the world top, from y = -wy down to
        // 0, is visible and is filled with row 0's colour.
        if (wy>0)
        { 
            g.setColor(bgRed[0], bgGreen[0], bgBlue[0]);
            g.fillRect( -wx, -wy, 208 - wx, wy);
        }
    }    
    	
    /**
     * Must run after RMCanvas.mapRows and the world size are set and before drawSky, because the
     * arrays are sized from mapRows.
     */
    public static final void initBackground() 
    {
	bgRed = new int[RMCanvas.mapRows];
	bgGreen = new int[RMCanvas.mapRows];
	bgBlue = new int[RMCanvas.mapRows];

	if (theme == 0) 
        {			
            bgRed[0] = 67;
            bgGreen[0] = 145;
            bgBlue[0] = 174;					
        } 
        else if (theme == 1) 
        {
            bgRed[0] = 67;
            bgGreen[0] = 145;
            bgBlue[0] = 174;					
        } 
        else if (theme == 4) 
        {
            bgRed[0] = 67;
            bgGreen[0] = 145;
            bgBlue[0] = 174;		
        } 
        else if ((theme == 3) || (theme == 2)) 
        {
            // Fixed-point ramp whose step per row is scaled by 256 and shifted back with >> 8,
            // after the division. For example, with mapRows = 40, 52736 / 40 = 1318. Row 10 then
            // gets red 42 + (1318 * 10 * 2 >> 8) = 42 + 102 = 144.
            for (int k = 0; k < RMCanvas.mapRows / 2 - 3; k ++) 
            {
                bgRed[k] = 42 + (52736 / RMCanvas.mapRows*k*2 >> 8);
                bgGreen[k] = 148 + (26368 / RMCanvas.mapRows*k*2 >> 8);
                bgBlue[k] = 253 + (0 / RMCanvas.mapRows*k*2 >> 8);
            }

            // The second ramp covers the remaining rows up to mapRows, with its own start colour
            // and per-row step.
            for (int k = RMCanvas.mapRows / 2 - 3; k < RMCanvas.mapRows; k ++) 
            {
                bgRed[k] = 248 + (-59392 / RMCanvas.mapRows*(k-RMCanvas.mapRows/2-3)*2 >> 8);
                bgGreen[k] = 251 + (-15616 / RMCanvas.mapRows*(k-RMCanvas.mapRows/2-3)*2 >> 8);
                bgBlue[k] = 253 + (512 / RMCanvas.mapRows*(k-RMCanvas.mapRows/2-3)*2 >> 8);
            }

            itemX = new int[20];
            itemY = new int[20];
            itemFrame = new int[20];

            // Half of the decorations go in a band starting at worldHeight / 6 and the other half
            // in one starting at worldHeight / 2 + worldHeight / 8. Each is offset by randomInt of
            // a sixth of the height and placed at a random x across the world.
            for (int k = 0; k < 10; k ++) 
            {
                itemX[k] = RMCanvas.randomInt( RMCanvas.worldWidth);
                itemY[k] = RMCanvas.worldHeight/6+RMCanvas.randomInt( RMCanvas.worldHeight/6);
                itemFrame[k] = 4;

                itemX[k + 10] = RMCanvas.randomInt( RMCanvas.worldWidth);
                itemY[k + 10] = RMCanvas.worldHeight/8+ RMCanvas.worldHeight/2+RMCanvas.randomInt( RMCanvas.worldHeight/6);
                itemFrame[k + 10] = 4;
            }

        }
    }
    

    /**
     * Draws a white box centred horizontally on the screen and vertically at 104 + offsetY. The
     * box is height pixels tall, with a width made of whole frameImages[8] tiles that fit in dw.
     * Images are drawn after the white fill so they sit on top of it.
     */
    public static final void drawDialogFrame( Graphics g, 
                                              int height, int dw, int offsetY ) 
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The edge tile count is rounded down. For example, if image 1 were 12 wide and image 8
        // were 8 wide, dw = 100 gives (100 - 12) / 8 = 11 tiles, or 88 pixels. x is then (208 -
        // 88) / 2 = 60.
        int midTiles = (dw - frameImages[1].getWidth()) / frameImages[8].getWidth();
        int y = 104 - height / 2 + offsetY;
        int x = (208 - midTiles * frameImages[8].getWidth()) / 2;
        g.setColor(0xffffff);
        // The fill extends 41 pixels past each end of the tiled edge to sit under the side pieces.
        g.fillRect(x - 41, y - 4, midTiles * frameImages[8].getWidth() + 82, height + 4);

        for (int k = 0; k < midTiles; k ++) 
        {
            // The same tile forms both long edges: flipped vertically 20 pixels above y for the
            // top, and unflipped at y + height for the bottom.
            dg.drawImage(frameImages[8], x + k * frameImages[8].getWidth(), y - 20, 20, DirectGraphics.FLIP_VERTICAL);
            dg.drawImage(frameImages[8], x + k * frameImages[8].getWidth(), y + height, 20, 0);
        }
        // The four corners reuse images 0 and 1 with no transform, a horizontal flip, a vertical
        // flip or a 180 degree rotation. This keeps them mirror images of each other.
        dg.drawImage(frameImages[0], x - 46,y - 24, 20, 0);
        dg.drawImage(frameImages[1], x - 44, y, 20, 0);

        dg.drawImage(frameImages[0], x + midTiles * frameImages[8].getWidth(), y - 24, 20, DirectGraphics.FLIP_HORIZONTAL);
        dg.drawImage(frameImages[1], x + midTiles * frameImages[8].getWidth() + 12, y, 20, DirectGraphics.FLIP_HORIZONTAL);

        dg.drawImage(frameImages[0],x - 46,y+height-2, 20,DirectGraphics.FLIP_VERTICAL);
        dg.drawImage(frameImages[1],x - 44,y+height-11,20,DirectGraphics.FLIP_VERTICAL);

        dg.drawImage(frameImages[0],x+midTiles*frameImages[8].getWidth(),y+height-2, 20,DirectGraphics.ROTATE_180);
        dg.drawImage(frameImages[1],x+midTiles*frameImages[8].getWidth()+12,y+height-11,20,DirectGraphics.ROTATE_180);
        g.setColor(0);
        // Black vertical lines close the left and right sides between the corner pieces.
        g.drawLine(x - 42, y + 9, x - 42, y + height - 12);
        g.drawLine(x + midTiles * frameImages[8].getWidth() + 41, 
        y + 9, x + midTiles * frameImages[8].getWidth() + 41, y + height - 12);

    }
		
    /**
     * Draws lines from pageIndex inside a dialog frame. When fewer than 10 lines remain, the frame
     * fits them; otherwise a fixed 10-line window starts at y = 50. In menu mode only 1 or 2 lines
     * are shown, 2 when the second line has at least two characters. Any exception, including an
     * index past the end of lines, silently ends the drawing.
     */
    public static final void drawTextList(Graphics g, int yOffset, boolean isMenu ) 
    {
        try
        {
            int linesNum = lines.length;
            int visibleCount = 0;
            // y of the first text line
            int top;

            int topShift = 6;

            if (linesNum - pageIndex < 10) 
            {
                visibleCount = linesNum - pageIndex;
                if (isMenu) 
                {
                    if(lines[pageIndex+1].length() < 2)
                    {
                        visibleCount = 1;
                    }
                    else
                    {
                        visibleCount = 2;
                    }
                }
                    
                // Frame height grows 12 pixels per line; for example, 3 lines give 12 * 4 + 6 =
                // 54.
                drawDialogFrame( g, 12 * (visibleCount+1)+6,  100, 4+yOffset);

                // Centres the text block: 3 lines give ((208 - 12) >> 1) - 6 = 92, and 2 lines
                // give 104 - 6 = 98, each plus yOffset.
                top = ((208 - 12 * (visibleCount-2)) >> 1) -
                topShift+yOffset;
                // The text clip band is kept in ResourceIds.clipTop and clipBottom; this method
                // also uses it for its own letter images and restores the full screen at the end.
                ResourceIds.clipTop = top;
                ResourceIds.clipBottom = top + 96 + 8;
            } 
            else 
            {
                visibleCount = 10;
                top = 50+yOffset;
                ResourceIds.clipTop = top + 9;
                ResourceIds.clipBottom = top + 96 + 8 - topShift;

                if(isMenu)
                {
                    if(lines[pageIndex+1].length() < 2)
                    {
                        visibleCount = 1;
                    }
                    else
                    {
                        visibleCount = 2;
                    }

                    drawDialogFrame( g, 12 * (visibleCount+1)+6,  100, 4+yOffset );

                    top = ((208 - 12 * (visibleCount-2)) >> 1) - topShift+yOffset;
                    ResourceIds.clipTop = top;
                    ResourceIds.clipBottom = top + 96 + 8;
                }
                else
                {
                    drawDialogFrame( g, 102,  100, 0+yOffset );
                }
            }

            for (int k = 0; k < visibleCount; k ++) 
            {	
                int xPos = 0;

                // In table mode, row 0 is a centred heading. Each later row shows its number k
                // followed by "." at x = 39, its line at x = 51 and its label at x = 130.
                if(labels != null)
                {
                    xPos = 51;

                    if(k == 0)
                    {
                        int width =ResourceIds.textWidth(labels[k + pageIndex], 0, 0 );
                        xPos = (208 - width) >> 1;

                        ResourceIds.drawText( labels[k + pageIndex], xPos, top + 12 * k - pageOffset, 0, 0, g );
                    }
                    else
                    {
                        ResourceIds.drawText( labels[k + pageIndex], 130, top + 12 * k - pageOffset, 0, 0, g );

                        ResourceIds.drawText( String.valueOf(k)+".", 39, top + 12 * k - pageOffset, 0, 0, g );
                    }
                }
                else
                {
                    int width = ResourceIds.textWidth(lines[k + pageIndex], 0, 0 );
                    xPos = (208 - width) >> 1;
                }		

                ResourceIds.drawText( lines[k + pageIndex], xPos, top + 12 * k - pageOffset, 0, 0, g );

                // A one-character line also gets a picture: its position in letterSet selects
                // letterImages. Position 5 instead draws two ui images, the lower one moving by
                // frameCounter % 2. A character not in letterSet leaves letterIndex equal to the
                // set's length, so nothing is drawn.
                if( lines[k + pageIndex].length() == 1 )
                {
                    int letterIndex = 0;
                    char currentTextChar = lines[k + pageIndex].charAt(0);					

                    while(letterIndex<letterSet.length() )
                    {
                        char currentLetterChar = letterSet.charAt(letterIndex);
                        if(currentLetterChar == currentTextChar)
                        {
                            break;
                        }
                        letterIndex++;
                    }

                    // The picture is clipped to the text band so scrolled rows do not spill over
                    // the frame; the full screen clip is restored right after.
                    g.setClip(0,ResourceIds.clipTop,208,ResourceIds.clipBottom-ResourceIds.clipTop);
                    if(letterIndex==5)
                    {
                        g.drawImage(RMCanvas.uiImages[52], 104, top+12*k 
                        - pageOffset, Graphics.TOP|Graphics.HCENTER );

                        g.drawImage(RMCanvas.uiImages[56], 104, top+12*k
                        - pageOffset + RMCanvas.frameCounter%2+30, Graphics.BOTTOM|		
                        Graphics.HCENTER );
                    }
                    else
                    {	
                        if((letterIndex<letterSet.length()))
                        g.drawImage(letterImages[letterIndex], 104, top+
                        12 * k - pageOffset, Graphics.TOP|Graphics.HCENTER );
                    }
                    g.setClip(0,0,208,208);
                }
            }

            ResourceIds.clipTop = 0;
            ResourceIds.clipBottom = 208;
            g.setClip( 0, 0, 208, 208 );

            // Outside menu mode, a ui image above the text appears once the list has scrolled from
            // its start. Another appears below while more than 10 lines remain past pageIndex.
            // Both move one pixel with frameCounter % 2.
            if((!(pageIndex == 0 && pageOffset == 0)) && !isMenu)
            {							
                g.drawImage(RMCanvas.uiImages[55], 104, top - 12 - 1
                - RMCanvas.frameCounter%2,Graphics.TOP|Graphics.HCENTER );		
            }

            if(pageIndex < linesNum - 10)
            {
                if(!isMenu)
                {							
                    g.drawImage(RMCanvas.uiImages[56], 104,
                    top + 96 + 14+ RMCanvas.frameCounter%2, Graphics.TOP|Graphics.HCENTER );				
                }
            }
        }
        catch(Exception e)
        {
        }
    }
	
    /**
     * Installs new text and rewinds scrolling; labelItems may be null, and must hold at least as
     * many entries as textLines when it is not.
     */
    public static final void setLines(String[] textLines, String[] labelItems ) 
    {
	pageIndex = 0;
	pageOffset = 0;
	labels = labelItems;
	lines = textLines;
    }    
	
    /**
     * Smooth scroll that only moves while more than 10 lines remain after pageIndex. Each call
     * adds 4 pixels, or 6 when faster. Passing 12 wraps to 4 and advances one line, so offset 0
     * goes to 4, 8, 12, then 16, which becomes 4 with pageIndex + 1.
     */
    public static final void scrollDown( boolean faster ) 
    {
        int linesCount = lines.length;
        if (linesCount - pageIndex > 10) 
        {
            pageOffset += 4;
            if (faster) 
            {
            pageOffset += 2;
            }
            if (pageOffset > 12) 
            {
                pageOffset = 4;
                pageIndex ++;
            }
        }
    }
	
    /**
     * Reverse of scrollDown. Falling below 4 steps back one line at offset 12, or, on the first
     * line, stops at offset 0. For example, offset 4 with faster gives -2, which becomes 12 with
     * pageIndex - 1.
     */
    public static final void scrollUp( boolean faster ) 
    {
        if (pageIndex >= 0) 
        {
            pageOffset -= 4;
            if(faster)
            {
            pageOffset -= 2;
            }
            if (pageOffset < 4) 
            {
                if (pageIndex > 0) 
                {
                    pageOffset = 12;
                    pageIndex --;
                } 
                else 
                {
                    pageOffset = 0;
                }
            }
        }
    }

    /**
     * Steps two lines, matching menu pages of up to two lines. It returns true without moving once
     * pageIndex is within two lines of the end: with 6 lines, pageIndex goes 0, 2, 4, and then it
     * returns true.
     */
    public static final boolean advancePage() 
    {
        int linesCount = lines.length;
        if (pageIndex < linesCount - 2) 
        {
            pageIndex += 2;
            return false;
        }
        return true;
    }
    
    /**
     * Each track is loaded in its own try, so one bad resource only leaves its slot null. Every
     * track that loads adds 2 to loadProgress, and the canvas is repainted synchronously so the
     * loading screen can show progress.
     */
    public static final void loadMidi( GameMIDlet midlet ) 
    {
        midiPlayers = new Player[ 8 ];
        for( int i = 0; i < 8; i ++ ) 
        {
            try 
            {
            midiPlayers[i] = Manager.createPlayer( midlet.getClass().getResourceAsStream( "/s" + i + ".mid" ), "audio/midi" );
            midiPlayers[i].realize();
            RMCanvas.loadProgress += 2;
            midlet.canvas.repaint();
            midlet.canvas.serviceRepaints();
            // Track 7 is set to loop without end, since a loop count of -1 means indefinitely.
            if(i==7) midiPlayers[ i ].setLoopCount( -1 );
            } 
            catch( Exception ex ) 
            {
            }
        }
    }
    
    /**
     * Indices 0 to 3 play tones; other indices start the MIDI track of that number. Every call
     * first silences sfxOne, sfxTwo, sfxThree and MIDI tracks 5 to 7 other than the requested one.
     * Exceptions are swallowed, so a failure just leaves the sound silent.
     */
    public static final void playSound( int index ) 
    {
        try 
        {
		
            if( !soundEnabled ) 
            {
		return;
            }

            sfxOne.stop();
            sfxTwo.stop();
            sfxThree.stop();
            if(index != 5)midiPlayers[5].stop();
            if(index != 6)midiPlayers[6].stop();
            if(index != 7)midiPlayers[7].stop();


            if( currentMidiIndex != -1 && currentMidiIndex != index ) 
            {
		// The previous MIDI track is stopped and deallocated before the new sound starts, so only
		// one realized track holds playback resources at a time. The requested track is kept.
		if( midiPlayers[ currentMidiIndex ].getState() == Player.STARTED ) 
		{
                    midiPlayers[ currentMidiIndex ].stop();
		}
		midiPlayers[ currentMidiIndex ].deallocate();
            }

            if( index == 0 ) 
            {
		sfxTwo.play( 1 );

            } 
            else if( index == 1 ) 
            {
		sfxOne.play( 1 );
            } 
            else if( index == 2 ) 
            {
		sfxThree.play( 1 );

            }
            else if( index == 3 ) 
            {
                // sfxFour is not restarted while it is still sounding, so repeated requests do not
                // cut it short.
                if( sfxFour.getState()!= Sound.SOUND_PLAYING ) 
                {
                    sfxFour.play( 1 );
                }

            } 
            else 
            {
                // A track already started is left running, so asking for the current track again
                // does not restart it. prefetch is called before start to acquire resources, and
                // currentMidiIndex records the track for the next switch.
                if( midiPlayers[ index ].getState() != Player.STARTED ) 
                {
                    if( currentMidiIndex != -1 ) 
                    {
                        midiPlayers[ currentMidiIndex ].deallocate();
                    }
                    midiPlayers[ index ].prefetch();
		
                    currentMidiIndex = index;
                    midiPlayers[ index ].start();
                }

            }
        } 
        catch( Exception ex ) 
        {
        }
    }
	
    /**
     * Each stop has its own try, so a null or failing player does not stop the rest from being
     * stopped.
     */
    public static final void stopMidi() 
    {
        for( int i = 0; i < 8; i ++ ) 
        {
            try 
            {
            midiPlayers[ i ].stop();
            } 
            catch( Exception ex ) 
            {
            }
        }
    }
	
    /**
     * Index 9 reflects soundEnabled and index 10 reflects musicEnabled: texts[76][0] when on and
     * texts[77][0] when off. Any other index gives an empty string.
     */
    public static final String getToggleLabel( int index ) 
    {
        if( index == 9 ) 
        {
            if( soundEnabled ) 
            {
                    return ResourceIds.texts[ 76 ][ 0 ];
            }
            return ResourceIds.texts[ 77 ][ 0 ];

        }
        if( index == 10 ) 
        {
            if( musicEnabled ) 
            {
                return ResourceIds.texts[ 76 ][ 0 ];
            }
            return ResourceIds.texts[ 77 ][ 0 ];

        }
        return "";
    }
    
    /**
     * Must run before typing, because the other input methods read typedText and compare
     * pendingChar with the "_" literal.
     */
    public static final void resetInput() 
    {
	commitTimer = 0;
	typedText = "";
	pendingChar = "_";
	lastKey = 0;
	repeatCount = 0;
    }

    /**
     * Returns the text to display and also advances the commit timer. After typeKey sets 15,
     * fifteen calls bring it to 0 and the sixteenth commits the pending character. If 7 characters
     * are already committed, the pending one stays visible but is never appended.
     */
    public static final String getInputWithCursor() 
    {
        if( commitTimer == 0 ) 
        {
            // The "_" placeholder is compared by reference. This relies on pendingChar being set to
            // the same "_" literal, never to a string built at run time.
            if( pendingChar != "_" && typedText.length() < 7 )
            {
		typedText += pendingChar;
		pendingChar = "_";
		repeatCount = 0;
		lastKey = -1;
            }
        } 
        else 
        {
            commitTimer --;
        }
        return typedText + pendingChar;
    }
    
    /**
     * First discards an uncommitted character; only when none is pending does it remove the last
     * committed one. An empty typedText stays empty because the copy loop runs zero times.
     */
    public static final String deleteChar() 
    {
        if( pendingChar != "_" ) 
        {
            pendingChar = "_";
        } 
        else 
        {
            String shortened = "";
            for( int i = 0; i < typedText.length() - 1; i ++ ) 
            {
                shortened += String.valueOf( typedText.charAt( i ) );
            }
            typedText = shortened;
        }
        repeatCount = 0;
        lastKey = -1;
        return typedText + pendingChar;
    }
	
    /**
     * Folds the pending character in when there is room and returns the final text. pendingChar
     * itself is left as it was.
     */
    public static final String commitInput() 
    {
        if( pendingChar != "_" && typedText.length() < 7 ) 
        {
            typedText += pendingChar;
        }
        return typedText;
    }
    
    /**
     * Multi-tap entry. Repeating the same key cycles through its characters: with "abc", presses
     * give a, b, c, then a again, since repeatCount 3 % 3 is 0. A different key first commits the
     * pending character if fewer than 7 are committed. An unknown key changes nothing.
     */
    public static final String typeKey( int keyCode ) 
    {
        int keyIndex = 0;
        for( keyIndex = 0; keyIndex < keyCodes.length; keyIndex ++ ) 
        {
            if( keyCode == keyCodes[ keyIndex ] ) 
            {
            break;
            }
        }
        if( keyIndex == keyCodes.length ) 
        {
            return typedText + pendingChar;
        }
        
        if( lastKey == keyCode ) 
        {
            repeatCount ++;
        } 
        else 
        {
            repeatCount = 0;
            if( pendingChar != "_" &&  typedText.length() < 7 ) 
            {
                typedText += pendingChar;
            }
        }
        pendingChar = String.valueOf( keyChars[ keyIndex ].charAt( repeatCount % keyChars[ keyIndex ].length() ) );
        // Each press restarts the 15-call wait before getInputWithCursor commits the character.
        commitTimer = 15;
        lastKey = keyCode;
        return typedText + pendingChar;
    }
    
    /**
     * Record layout: sound and music flags, level, then an entity count, which is 0 when there is
     * no entity data or no lives left. A nonzero count is followed by the player fields and 8
     * values per entity. Then come 6 high-score entries and the completion flag. loadRecord reads
     * the same sequence, so any change must be made in both places.
     */
    public static void saveRecord()
    {        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream( baos );
        try 
        {
            dos.writeBoolean( soundEnabled );
            dos.writeBoolean( musicEnabled );

            dos.writeInt( RMCanvas.currentLevel );
            if(RMCanvas.entityX != null && RMCanvas.lives>0)
            {
                dos.writeInt( RMCanvas.entityX.length );
                dos.writeInt( RMCanvas.score );
                dos.writeInt( RMCanvas.lives );
                dos.writeInt( RMCanvas.playerX );
                dos.writeInt( RMCanvas.playerY );
                dos.writeByte( RMCanvas.playerState );
                dos.writeBoolean( RMCanvas.playerFlipped );
                dos.writeInt(RMCanvas.timer);
                for( int i = 0; i < RMCanvas.entityX.length; i ++ ) 
                {
                dos.writeInt( RMCanvas.entityX[ i ] );
                dos.writeInt( RMCanvas.entityY[ i ] );
                dos.writeInt( RMCanvas.entityDy[ i ] );
                dos.writeInt( RMCanvas.entityDx[ i ] );
                dos.writeByte( RMCanvas.entityType[ i ] );
                dos.writeInt( RMCanvas.entityState[ i ] );
                dos.writeInt( RMCanvas.entityTimer[ i ] );
                dos.writeInt( RMCanvas.entityFrame[ i ] );
                }
            }
            else
            {
                dos.writeInt(0);
            }
            for( int i = 0; i < 6; i ++ ) 
            {
                dos.writeInt( RMCanvas.highScores[ i ] );
                dos.writeInt( RMCanvas.highScoreLevels[ i ] );
                dos.writeUTF( RMCanvas.highScoreNames[ i ] );
                dos.writeUTF( RMCanvas.highScoreTexts[ i ] );
            }
            dos.writeBoolean( RMCanvas.gameCompleted );		
                    
        } 
        catch( IOException ex ) 
        {
        }
	
        try 
        {
            RecordStore rs = RecordStore.openRecordStore( "Rikki", true );

            // The store keeps one record: the one with the newest ID, getNextRecordID() - 1, is
            // deleted before the new one is added.
            if( rs.getNumRecords() != 0 ) 
            {
                rs.deleteRecord( rs.getNextRecordID() - 1 );
            }
            byte[] out = baos.toByteArray();
            rs.addRecord( out, 0, out.length );
            rs.closeRecordStore();
            dos.close();
            baos.close();
        } 
        catch( Exception ex ) 
        {
        }
    }
    
    /**
     * Reads the record with the newest ID and applies it field by field. A read failure part way
     * leaves the fields read so far updated and the rest unchanged.
     */
    public static void loadRecord()
    {
        
        byte[] data = null;
        
        try 
        {
            RecordStore rs = RecordStore.openRecordStore( "Rikki", true );
            if( rs.getNumRecords() != 0 ) 
            {
                data =  rs.getRecord(rs.getNextRecordID() - 1);
                
            }
			
            rs.closeRecordStore();
        } 
        catch( Exception ex ) 
	    {
	    }
        try 
        {
            // When no record exists, data is null and creating the stream fails; the catch then
            // leaves every setting at its current value.
            final ByteArrayInputStream bais = new ByteArrayInputStream( data );
            DataInputStream dis = new DataInputStream( bais );
            soundEnabled = dis.readBoolean();
            musicEnabled = dis.readBoolean();
            RMCanvas.currentLevel = dis.readInt();
            // setLevel is called before the saved score, player and entity fields are assigned, so
            // the loaded values replace any it sets for those fields.
            RMCanvas.setLevel(RMCanvas.currentLevel);
            int size = dis.readInt();
			
            // A count of 0 marks that no run was saved; parsing then goes straight to the high
            // scores.
            if(size > 0)
            {				
                RMCanvas.score =dis.readInt();
                RMCanvas.lives =dis.readInt();
                RMCanvas.playerX =dis.readInt();
                RMCanvas.playerY =dis.readInt();
                RMCanvas.playerState =dis.readByte();
                RMCanvas.playerFlipped =dis.readBoolean();				
                RMCanvas.timer =dis.readInt();				
                RMCanvas.entityCount =size;		
                RMCanvas.entityX = new int[ size ];
                RMCanvas.entityY = new int[ size ];
                RMCanvas.entityDy = new int[ size ];
                RMCanvas.entityDx = new int[ size ];
                RMCanvas.entityType = new byte[ size ];
                RMCanvas.entityState = new int[ size ];				
                RMCanvas.entityTimer = new int[ size ];
                RMCanvas.entityFrame = new int[ size ];
				
                for( int i = 0; i < size; i ++ )
                {
                    RMCanvas.entityX[ i ] =dis.readInt();
                    RMCanvas.entityY[ i ] =dis.readInt();
                    RMCanvas.entityDy[ i] =dis.readInt();
                    RMCanvas.entityDx[i] =dis.readInt();
                    RMCanvas.entityType[ i ] =dis.readByte();
                    RMCanvas.entityState[ i ] =dis.readInt();					
                    RMCanvas.entityTimer[i] =dis.readInt();
                    RMCanvas.entityFrame[ i ] =dis.readInt();
                }				
            }
            for( int i = 0; i < 6; i ++ )
            {
                RMCanvas.highScores[ i ] =dis.readInt();
                RMCanvas.highScoreLevels[ i ] =dis.readInt();
                RMCanvas.highScoreNames[ i ] =dis.readUTF();
                RMCanvas.highScoreTexts[ i ] =dis.readUTF();
            }
			
            RMCanvas.gameCompleted =dis.readBoolean();			
            dis.close();			
			bais.close();			
		}
		catch(Exception ex)
		{
		}
    }
        
    /**
     * Unpacks a row-major bit map with the lowest bit first, so bytes must hold at least mapRows *
     * mapColumns / 8 bytes, rounded up. With 10 columns, cell (1, 3) is bit 13, which is bit 5 of
     * byte 1. Masking with 1 after the shift keeps sign extension of negative bytes from
     * mattering.
     */
    public static final boolean[][] decodeGrid( byte[] bytes ) 
    {
	boolean [][] grid = new boolean[ RMCanvas.mapRows ][ RMCanvas.mapColumns ];
	for( int i = 0; i < RMCanvas.mapRows; i ++ ) 
	{
            for( int j = 0; j < RMCanvas.mapColumns; j ++ ) 
            {
                int index = j + i * RMCanvas.mapColumns;
                int byteIndex = index / 8;
                int bitIndex = index % 8;
                grid[ i ][ j ] = ( ( bytes[ byteIndex ] >> bitIndex ) & 1 ) > 0;
            }
	}
	return grid;
    }

    private static Image mirrorImage(Image img)
    {
        // The new image is filled with ARGB 0x000000, whose alpha is zero, so the flipped copy
        // keeps a transparent background.
        Image result = DirectUtils.createImage(img.getWidth(),img.getHeight(),0x000000);
        Graphics g = result.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, 0, 0, 20, DirectGraphics.FLIP_HORIZONTAL);
        return result;
    }
    
    /**
     * Returns a new image and leaves orig unchanged. Each pixel's low three bytes are averaged,
     * brightened by 80 and capped at 255. The low byte is set to 0xff and the next two to that
     * value; alpha is kept. For example, 0xFF102030 sums to 96, averages 32, becomes 112, and
     * gives 0xFF7070FF.
     */
    public static Image toGrayscale( Image orig ) 
    {
        int[] pix = new int[orig.getHeight()*orig.getWidth()];
        try
        {
        orig.getRGB(pix,0,orig.getWidth(),0,0,orig.getWidth(),orig.getHeight());
        }
        catch(Exception e){
        System.out.println("error 3 "+e.getMessage());
        }

        for( int y = 0; y < orig.getHeight(); y ++ ) 
        {
            for( int x = 0; x < orig.getWidth(); x ++ ) 
            {
                int p = pix[ x+y*orig.getWidth() ];
                int r = p & 0x000000ff;
                int g = ( p & 0x0000ff00 ) >> 8;
                int b = ( p & 0x00ff0000 ) >> 16;
                int avg = ( r + g + b ) / 3;
                avg += 80;
                if ( avg > 255 ) 
                {
                avg = 255;
                }
                pix[ x+y*orig.getWidth() ]  = 0xff | ( avg << 8 ) | ( avg << 16 ) | ( p & 0xff000000 );
            }
        }
        orig = Image.createRGBImage(pix,orig.getWidth(), orig.getHeight(), true);
        return orig;
    }
    
    /**
     * Fills parallel arrays with the world's border pieces. These are a left column, the
     * bottom-left corner, a bridge along the bottom, the bottom-right corner, an optional extra
     * bridge piece and a right column. The arrays must have room for every piece.
     */
    public static final void layoutPlatforms( short[] platX, short[] platY, short[] frameIndex, int count ) 
    {
	int index = 0;
        //left border
	for( int k = 0; k < ( RMCanvas.mapRows - 4 ) / 7 + 1; k ++ ) 
	{
            platX[ index ] = 0;
            // Column pieces are 56 pixels apart and end just above the corner at worldHeight - 32.
            // For mapRows = 36 there are (32 / 7) + 1 = 5 pieces; with worldHeight 288 they sit at
            // -24, 32, 88, 144 and 200.
            platY[ index ] = ( short ) ( RMCanvas.worldHeight - 32 - ( ( RMCanvas.mapRows - 4 ) / 7 + 1 ) * 8 * 7 +
            k * 8 * 7);
            frameIndex[ index ] = 0;
            index ++;
	}
        //left bottom corner
        platX[ index ] = 0;
        platY[ index ] = ( short ) ( RMCanvas.worldHeight - 32 );
        frameIndex[ index ] = 2;
        index ++;
        //first bottom bridge piece
        platX[ index ] = 0;
        platY[ index ] = ( short ) ( RMCanvas.worldHeight - RMCanvas.tileImages[ RMCanvas.tileSet ][ 14 ].getHeight() );
        frameIndex[ index ] = 14;
        index ++; 
        //bottom bridge
        int bridgeStart = index;
	// Up to mapColumns / 4 pieces at x = 32, 64 and so on. On break, index still points at the
	// piece that crossed the right limit, so the corner below overwrites that slot.
	for( ; index < bridgeStart + RMCanvas.mapColumns / 4; index ++ ) 
	{
            platX[ index ] = ( short ) ( 32 * ( index - bridgeStart + 1 ) );
            if( platX[ index ] > RMCanvas.worldWidth - RMCanvas.tileImages[ RMCanvas.tileSet][2 ].getWidth() ) 
            {
            break;
            }
            platY[ index ] = ( short ) ( RMCanvas.worldHeight - RMCanvas.tileImages[ RMCanvas.tileSet ][ 14 ].getHeight() );
            frameIndex[ index ] = 14;
	}
        //right bottom corner
        platX[ index ] = ( short ) ( RMCanvas.worldWidth - RMCanvas.tileImages[ RMCanvas.tileSet ][ 2 ].getWidth() );
        platY[ index ] = ( short ) ( RMCanvas.worldHeight - 32 );
        frameIndex[ index ] = 3;
        index ++;            
        //extra bridge piece near the right corner
        if( RMCanvas.mapColumns / 4 * 4 * 8 > RMCanvas.worldWidth - RMCanvas.tileImages[ RMCanvas.tileSet ][ 2 ].getWidth() 
            && RMCanvas.mapColumns / 4 * 4 * 8 < RMCanvas.worldWidth - RMCanvas.tileImages[ RMCanvas.tileSet ][ 0 ].getWidth() )
        {
            platX[ index ] = ( short ) ( RMCanvas.mapColumns / 4 * 4 * 8 );
            platY[ index ] = ( short ) ( RMCanvas.worldHeight - RMCanvas.tileImages[ RMCanvas.tileSet ][ 14 ].getHeight() );
            frameIndex[ index ] = 14;
            index ++;
        }
        
        //right border
        int borderStart = index;
	for( ; index < borderStart + ( RMCanvas.mapRows - 4 ) / 7 + 1; index ++ ) 
	{
            platX[ index ] = ( short ) ( RMCanvas.worldWidth - RMCanvas.tileImages[ RMCanvas.tileSet ][ 0 ].getWidth() );
            platY[ index ] = ( short ) ( RMCanvas.worldHeight - 32 - ( ( RMCanvas.mapRows - 4 ) / 7 + 1 ) *
                            8 * 7 + ( index - borderStart ) * 8 * 7 );
            frameIndex[ index ] = 1;
	}
        
	// One more piece at the same x is written when count leaves room; index is not advanced, so
	// this is the last entry.
	if( index < count ) 
	{
            platX[ index ] = ( short ) ( RMCanvas.mapColumns / 4 * 4 * 8 );
            platY[ index ] = ( short ) ( RMCanvas.worldHeight - RMCanvas.tileImages[ RMCanvas.tileSet ][ 14 ].getHeight() );
            frameIndex[ index ] = 14;
	}
    }

    /**
     * Left-pads with zeros to six characters: 4235 gives "004235". Values of six or more digits
     * are returned unpadded.
     */
    public static final String padToSixDigits( int score ) 
    {
        int zeroCount = 6 - String.valueOf( score ).length();
        String padded = "";
        for( int k = 0; k < zeroCount; k ++ ) 
        {
            padded += "0";
        }
        padded += String.valueOf( score );
        return padded;
    }
    
    /**
     * Reads [int size][size bytes] entries until the stream ends. Each image goes to
     * images[RMCanvas.loadProgress], so the shared counter, not a local index, decides slot
     * placement and successive calls continue where the last one stopped. Returns the counter's
     * final value.
     */
    public static int loadImages(GameMIDlet midlet, String dataFile, Image[] images )
    {   
        InputStream is = midlet.getClass().getResourceAsStream(dataFile);
        DataInputStream dis =
                new DataInputStream( is );
        int i = 0;
        try 
        {
            
            for( ;; )
            {
                int imageSize = dis.readInt();
                // An entry with size 0 or less creates no image but still uses its slot, keeping
                // later slots aligned.
                if (imageSize > 0)
                {
                    byte[] imageBuffer = new byte[imageSize];

                    for (int j = 0; j < imageSize; j ++)
                    {
                        imageBuffer[j] = dis.readByte();
                    }
                    // The buffer holds one encoded image file, which is decoded from its bytes.
                    images[ RMCanvas.loadProgress ] = Image.createImage(imageBuffer, 0, imageBuffer.length);
                }
                RMCanvas.loadProgress ++;
                midlet.canvas.repaint();
                midlet.canvas.serviceRepaints();
                // While loadProgress is under 40, each decoded image is followed by a horizontally
                // flipped copy in the next slot, so those entries come in pairs; an empty entry
                // leaves both slots unchanged.
                if( RMCanvas.loadProgress < 40 ) 
                {
                    // the first images also get a mirrored copy
                    if( imageSize > 0 ) images[ RMCanvas.loadProgress ] = mirrorImage(images[ RMCanvas.loadProgress - 1]);
                    RMCanvas.loadProgress ++;
                }
            }
        } 
        catch ( EOFException e ) 
        {
                    // Reaching end of stream is the normal way the loop ends. A missing resource
                    // instead fails on the first read and lands in the general catch, leaving the
                    // counter as it was.
                    try 
                    {
                        dis.close();
                    } 
                    catch (Exception ex) {}
        }
        catch ( Exception e )
        {
                    try 
                    {
                        dis.close();
                    } 
                    catch (Exception ex) {}
        }
        return RMCanvas.loadProgress;
    }}
