/*
 * Runs a fixed-rate game loop for a 240x240 playfield on a MIDP phone. startApp shows the canvas
 * and starts one thread that paces frames about 50 ms apart and calls repaint. The canvas's paint
 * then folds latched key presses into keyState, calls the subclass's update, applies releases and
 * the hold delay, carries out any reset or image reload queued by key handlers, and finally calls
 * render. Key callbacks and the loop share only static fields, so a request such as wantLogicReset
 * takes effect on the next paint. Resources are read as length-prefixed chunks through one shared
 * stream, and MIDI tracks play one at a time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

abstract class GameMidlet extends MIDlet implements Runnable {
	
    private static Class gameClass;
    
    /**
     * One slot per track id 0 to 5; playTrack creates the player in slot id, and currentTrack
     * names the one playing, or -1 when none is.
     */
    public Player[] musicPlayers = new Player[6];
    public static int currentTrack = -1;
    /**
     * Track requested by setNextTrack; playTrack sets it back to -1 after handling a request,
     * including when loading fails.
     */
    public static int musicId = -1;
    //frame timing
    public static long nextFrameTime = 0;
    /**
     * Clock reading taken before the wait and refreshed after each sleep, so the wait loop
     * re-checks the real time.
     */
    public static long startTime = 0;

    public static boolean wantLogicReset = false;
    public static boolean wantImageRefresh = false;
    public static long pauseStart = 0;
    public static long pauseTime = 0;
    public boolean firstTime = true;
    /**
     * Single stream shared by every chunk reader; opening another resource closes the previous
     * one.
     */
    private static InputStream fIn;
    /**
     * Keys pressed since the last paint, merged into keyState at the start of paint; bits are 1
     * up, 2 down, 4 left, 8 right, 16 select.
     */
    protected static int numPressed;
    /**
     * Keys that update sees this frame; during the hold delay they are parked in preKeyState and
     * this is 0.
     */
    protected static int keyState;
    /**
     * Only the key of the latest keyPressed event, because each press clears it first.
     */
    protected static int heldKeys;
    protected static int preKeyState;
    /**
     * Keys released since the last paint, cleared from keyState only after update, so a tap
     * shorter than one frame is still seen once.
     */
    protected static int keyReleasedMask;
    protected static int keyDelayCounter;
    protected static boolean isHoldKey;
    public static int frameCount;
    public static boolean isStop;
    public static boolean menuFlag = false;
    public static boolean musicEnable = true;
    public static boolean musicStarted = false;
    public boolean isExit = false;
    public static int gameState = 1;
    public static int diff = 4;
    public static GameCanvas gameCanvas;
    protected static Thread th_gameThread = null;
    private static Random rand;
    /**
     * Set false once a read fails or runs off the end; readChunk then returns null without
     * touching the stream.
     */
    private static boolean fileOpen;
    public static Image img[];
    public static Image effImg[];
    public static Image tl[];
    public static Image tamaImg[];
    public static Image images[];

    static {
        Font.getDefaultFont().getHeight();
    }

    public abstract int update();

    public abstract void reset();

    public abstract void render(Graphics graphics);

    GameMidlet() {
        gameClass = getClass();
        gameCanvas = new GameCanvas();
        rand = new Random(System.currentTimeMillis());
        isExit = false;
    }

    public final void startApp() {
        if (th_gameThread == null) {
            Display.getDisplay(this).setCurrent(gameCanvas);
            th_gameThread = new Thread(this);
            th_gameThread.start();
        }
    }

    public final void pauseApp() {
        if (gameState == 16) {
            isStop = true;
            musicStarted = false;
            menuFlag = true;
        }
        numPressed = 0;
        keyReleasedMask = 0;
        preKeyState = 0;
        keyState = 0;
        isHoldKey = false;
    }

    public void destroyApp(boolean unconditional) {
        gameCanvas.stopMusic();
    }

    /**
     * Clearing the sign bit keeps the result in 0 to value-1; value must be positive, and zero
     * throws ArithmeticException.
     */
    public static final int randomInt(int value) {
        return (rand.nextInt() & 0x7FFFFFFF) % value;
    }

    public final void run() {
        for (;;) {
            synchronized (this) {
                // Collects garbage on every 16th frame, when the low four bits of frameCount are
                // zero.
                if ((frameCount & 15) == 0) {
                    System.gc();
                }
                try {
                	startTime = System.currentTimeMillis();
					// Sleeps until 50 ms after the previous frame start, looping because a sleep
					// may end early; a frame that already took longer than 50 ms does not wait.
					while (startTime < nextFrameTime + 50) {
						Thread.sleep(nextFrameTime + 50 - startTime);
						startTime = System.currentTimeMillis();
					}
					// The next frame is timed from now, so time lost to a slow frame is not made
					// up later.
					nextFrameTime=System.currentTimeMillis();
				} catch (InterruptedException e) {
				}
				
                // Only queues a paint; all game logic runs inside paint on the thread that paints.
                gameCanvas.repaint();
                frameCount++;
                if (isExit) {
                    gameCanvas.stopMusic();
                    notifyDestroyed();
                }
            }
        }
    }

    /**
     * Opens resource /f_<num> on the shared stream, yielding and retrying for as long as closing
     * or opening throws.
     */
    public static final void openFrameResource(int num) {
        fileOpen = true;
        while (true) {
            try {
                if (fIn != null) {
                    fIn.close();
                }
                fIn = gameClass.getResourceAsStream("/f_" + num);
                break;
            } catch (Exception e) {
                Thread.yield();
            }
        }
    }

    /**
     * Same as openFrameResource but opens /f<num>, without the underscore.
     */
    public static final void loadImages(int num) {
        fileOpen = true;
        while (true) {
            try {
                if (fIn != null) {
                    fIn.close();
                }
                fIn = gameClass.getResourceAsStream("/f" + num);
                break;
            } catch (Exception e) {
                Thread.yield();
            }
        }
    }

    public static final byte[] readChunk() {
        if (!fileOpen) {
            return null;
        }
        try {
            // Each chunk starts with a two-byte little-endian length, e.g. bytes 0x10 0x02 give 16
            // + 512 = 528. At end of stream both reads return -1, and the resulting negative size
            // throws, which marks the file closed.
            byte[] buff = new byte[fIn.read() + (fIn.read() << 8)];
            fIn.read(buff);
            return buff;
        } catch (Exception e) {
            fileOpen = false;
            return null;
        }
    }

    public static final boolean skipChunks(int num) {
        int size = 0;
        if (num <= 0) {
            return true;
        }
        try {
            while (num > 0) {
                // Reads each length prefix and skips that many bytes, passing over num whole
                // chunks.
                size = fIn.read() + (fIn.read() << 8);
                fIn.skip(size);
                num--;
            }
            return true;
        } catch (Exception e) {
            fileOpen = false;
            return false;
        }
    }

    public static final Image read() {
        try {
            // A null chunk makes the next line throw inside the try, so this also yields null.
            byte[] readChunk = readChunk();
            return Image.createImage(readChunk, 0, readChunk.length);
        } catch (Exception e) {
            fileOpen = false;
            return null;
        }
    }

    /**
     * Reopens /f_<fileNum> from its start, skips imageNum chunks and decodes the next one, so
     * imageNum 2 gives the third image.
     */
    public static Image loadImage(int fileNum, int imageNum) {
        try {
            openFrameResource(fileNum);
            skipChunks(imageNum);
            byte[] imgBuffer = readChunk();
            return Image.createImage(imgBuffer, 0, imgBuffer.length);
        }
        
        catch (Exception e) {

            fileOpen = false;
            return null;
        }
    }
    
    public static void loadImageForId(int num) {
        try{
        // Pads to two digits: 5 becomes /05.png, while 12 stays /12.png.
        String n = ((num < 10) ? "0" : "") + num;
        n = "/" + n + ".png";
        images[num] = Image.createImage(n);}
       
        catch( Exception e)
        {
         System.out.println("error loading");
        }
    }
    
    
    /**
     * Full-screen canvas that runs the per-frame logic in paint, turns key events into the static
     * bitmasks and owns music playback.
     */
    final class GameCanvas extends FullCanvas implements PlayerListener {
        private final GameMidlet game;
        private int deltaWidth = 0, deltaHeight = 0; 
        
        public GameCanvas() {
        	//adjust game position
            game = GameMidlet.this;
            // Margins that centre the 240-pixel square: a 320x240 screen gives deltaWidth 40 and
            // deltaHeight 0; smaller screens get 0 and the square sits at the top left.
            deltaWidth = getWidth()-240;
            deltaHeight= getHeight()-240;
            
        	if (deltaWidth > 0) deltaWidth /= 2; else deltaWidth = 0;
            if (deltaHeight > 0) deltaHeight /= 2; else deltaHeight = 0;
        }

        protected final void showNotify() {
        }
        
        /**
         * Clearing every key field means a key whose release arrives while hidden cannot stay
         * held; in gameState 16 it also stops music and opens the menu.
         */
        protected final void hideNotify() {
            if (gameState == 16) {
                isStop = true;
                stopMusic();
                musicStarted = false;
                menuFlag = true;
            }
            numPressed = 0;
            keyReleasedMask = 0;
            preKeyState = 0;
            keyState = 0;
            isHoldKey = false;
        }


        protected final void paint(Graphics graphics) {
        	try{
                System.gc();
                if (firstTime) {
                    firstTime = false;
                }
                // A new press reaches update for one frame, is hidden for the next four, then
                // repeats every frame until released: the counter is 1 on the press frame, after
                // update the keys move to preKeyState, and at count 5 they are restored and the
                // delay ends.
                if (numPressed != 0) {
                    keyState |= numPressed;
                    numPressed = 0;
                    isHoldKey = true;
                    keyDelayCounter = 0;
                }

                if (isHoldKey) {
                    keyDelayCounter++;
                }
                game.update();

                // Releases are applied only after update, so a press and a release within one
                // frame still reach update once.
                if (keyReleasedMask != 0) {
                    keyState &= ~keyReleasedMask;
                    keyReleasedMask = 0;
                    isHoldKey = false;
                    keyDelayCounter = 0;
                    preKeyState = 0;
                } else
                    if (isHoldKey) {
                        if (keyDelayCounter < 5 && keyState != 0) {
                            preKeyState = keyState;
                            keyState = 0;
                        } else
                            if (keyDelayCounter >= 5) {
                                keyState = preKeyState;
                                isHoldKey = false;
                                keyDelayCounter = 0;
                                preKeyState = 0;
                            }
                    }

                // Resets and image reloads requested by key handlers run here, between update and
                // render, rather than inside the key callbacks.
                if (wantLogicReset) {
                    wantLogicReset = false;
                    game.reset();
                }
                
                if (wantImageRefresh) {
                	loadImageForId(5);
                    wantImageRefresh = false;
                    stopMusic();
                    musicStarted = false;
                }
                
       	 // black out margins
                graphics.setColor(0, 0, 0);
                // Four bars cover the area outside the square; the bottom bar is one pixel taller.
                graphics.fillRect(0, 0, deltaWidth, getHeight());
                graphics.fillRect(240 + deltaWidth, 0, deltaWidth, getHeight());
                graphics.fillRect(0, 0, getWidth(), deltaHeight);
                graphics.fillRect(0, 240 + deltaHeight, getWidth(), deltaHeight + 1);
                // translate to adjusted position
                graphics.translate(deltaWidth, deltaHeight);
                // After the translate, this clip keeps render inside the 240x240 square.
                graphics.setClip(0, 0, 240, 240);
                game.render(graphics);
        	}catch (Exception e) {
        		e.printStackTrace();
        	}
        }

        protected final void keyPressed(int code) {
            // Starts from zero, so heldKeys holds only the key of this event.
            heldKeys = 0;

            if (code == Canvas.KEY_NUM2) {
                numPressed |= 1;
                heldKeys |= 1;
            }
            if (code == Canvas.KEY_NUM4) {
                numPressed |= 4;
                heldKeys |= 4;
            }
            if (code == Canvas.KEY_NUM5) {
                numPressed |= 16;
                heldKeys |= 16;
            }
            if (code == Canvas.KEY_NUM6) {
                numPressed |= 8;
                heldKeys |= 8;
            }
            if (code == Canvas.KEY_NUM8) {
                numPressed |= 2;
                heldKeys |= 2;
            }

            //gaming keys
            
            if (getGameAction(code) == 1) {
                // Game actions set the same bits as the number keys, so both layouts drive the
                // same keyState.
                numPressed |= 1; //up
                heldKeys |= 1;
            }
            if (getGameAction(code) == 2) {
                numPressed |= 4;  //left
                heldKeys |= 4;
            }
            if (getGameAction(code) == 6) {
                numPressed |= 2;  //down
                heldKeys |= 2;
            }
            if (getGameAction(code) == 5) {
                numPressed |= 8;  //right
                heldKeys |= 8;
            }
            if (getGameAction(code) == 8) {
                numPressed |= 16;  //select
                heldKeys |= 16;
            }
            
            // In gameState 16, key code -6 toggles the menu: opening asks paint to load images[5],
            // and closing drops it.
            if (gameState == 16) {
                if (code == -6) {
                    menuFlag = !menuFlag;
                    if (!menuFlag) {
                    	images[5] = null;
                    } else {
                        wantImageRefresh = true; //load image
                    }
                }
                
		        // if option menu is open
		        if (menuFlag) {
		            // With the menu open, key code -7 stops the track, sets diff back to 4,
		            // switches to gameState 3 and asks paint to call reset.
		            if (code == -7) {
		                images[5] = null;
		                gameCanvas.stopCurrentTrack();
		                currentTrack=-1;
		                musicStarted = false;
	                    menuFlag= false;
		                diff = 4;
		                gameState = 3;
		                wantLogicReset= true;
		                return;
		            }
		        }
            }
        }

        /**
         * Only records which bits to clear; paint applies them after the next update.
         */
        protected final void keyReleased(int code) {
            if (code == Canvas.KEY_NUM2) {
                keyReleasedMask |= 1;
            }
            if (code == Canvas.KEY_NUM4) {
                keyReleasedMask |= 4;
            }
            if (code == Canvas.KEY_NUM5) {
                keyReleasedMask |= 16;
            }
            if (code == Canvas.KEY_NUM6) {
                keyReleasedMask |= 8;
            }
            if (code == Canvas.KEY_NUM8) {
                keyReleasedMask |= 2;
            }
            if (getGameAction(code) == 1) {
                keyReleasedMask |= 1; //up
            }
            if (getGameAction(code) == 2) {
                keyReleasedMask |= 4;  //left
            }
            if (getGameAction(code) == 6) {
                keyReleasedMask |= 2;  //down
            }
            if (getGameAction(code) == 5) {
                keyReleasedMask |= 8;  //right
            }
            if (getGameAction(code) == 8) {
                keyReleasedMask |= 16; //select
            }
        }


        /**
         * Only records the request in musicId; nothing plays until playTrack is called.
         */
        public void setNextTrack(int i) {
            musicId = i;
        }

        public final void stopMusic() {
            if (currentTrack < 0) {
                return;
            }
            stopCurrentTrack();
        }

        /**
         * Stops, deallocates and closes the player, so playTrack builds a fresh one for the next
         * start.
         */
        private void stopCurrentTrack() {
            try {
            	if (currentTrack != -1) {
					musicPlayers[currentTrack].stop();
					musicPlayers[currentTrack].deallocate();
					musicPlayers[currentTrack].close();
				}
                currentTrack = -1;
            } catch (Exception e) {
            }
        }


        public final void playTrack(int id) {
            stopCurrentTrack();
			try {
				if (musicEnable) {
					try {
						// The name has no leading slash, so it is looked up relative to this
						// class's package.
						InputStream is = getClass().getResourceAsStream("s" + id + ".mid");
						musicPlayers[id] = Manager.createPlayer(is, "audio/midi");
						musicPlayers[id].realize();
						musicPlayers[id].prefetch();
						// Ids 1, 4 and 5 loop endlessly; ids 0, 2 and 3 get this canvas as
						// listener instead.
						if (id == 4 || id == 1 || id == 5) // repeat loop songs
							musicPlayers[id].setLoopCount(-1);
						else if (id == 0 || id == 2 || id == 3)
							musicPlayers[id].addPlayerListener(this);
						is.close();
					} 
				  catch (Exception e) {
					System.out.println("SOUND ERROR " + e.toString());
					musicId = -1;
					return;
					}
			    // Reached only when musicEnable is set; playback restarts from the beginning.
			    musicPlayers[id].setMediaTime(0);
						musicPlayers[id].start();
						currentTrack = id; 
			   }
			   musicId = -1;
			} catch (Exception e) {
				System.out.println("Play Music Error" + e.toString());
			}
		}
		public final void playerUpdate(Player player, String event, Object eventData) {
			
			// At end of media, the current track is requested again through musicId when it is 1,
			// 4 or 5.
			if (event == PlayerListener.END_OF_MEDIA) {
				if (currentTrack == 4 || currentTrack == 1 || currentTrack == 5) { // repeat loop songs
					setNextTrack(currentTrack);
				}
			}
			
		}
    }
}
