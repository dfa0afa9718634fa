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
    
    public Player[] musicPlayers = new Player[6];
    public static int currentTrack = -1;
    public static int nextTrack = -1;
    //frame timing
    public static long nextFrameTime = 0;
    public static long startTime = 0;

    public static boolean wantLogicReset = false;
    public static boolean wantImageRefresh = false;
    public static long pauseStart = 0;
    public static long pauseTime = 0;
    public boolean firstTime = true;
    private static InputStream fIn;
    protected static int pressedNonRepeatableKeys;
    protected static int playerKeys;
    protected static int prevPressed;
    protected static int keyDelay;
    protected static int keysReleased;
    protected static int keyDelayCounter;
    protected static boolean keyDelayEnabled;
    public static int globCounter;
    public static boolean b_isPaused;
    public static boolean b_optionsOpen = false;
    public static boolean b_sound = true;
    public static boolean b_isRunning = false;
    public boolean b_needsDestroy = false;
    public static int gm_menu = 1;
    public static int gm_difficulty = 4;
    public static GameCanvas gameCanvas;
    protected static Thread th_gameThread = null;
    private static Random rand;
    private static boolean b_fIn_isOpen;
    public static Image sImg[];
    public static Image eImg[];
    public static Image uiImg[];
    public static Image ttImg[];
    public static Image amtImg[];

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
        b_needsDestroy = false;
    }

    public final void startApp() {
        if (th_gameThread == null) {
            Display.getDisplay(this).setCurrent(gameCanvas);
            th_gameThread = new Thread(this);
            th_gameThread.start();
        }
    }

    public final void pauseApp() {
        if (gm_menu == 16) {
            b_isPaused = true;
            b_isRunning = false;
            b_optionsOpen = true;
        }
        pressedNonRepeatableKeys = 0;
        keysReleased = 0;
        keyDelay = 0;
        playerKeys = 0;
        keyDelayEnabled = false;
    }

    public void destroyApp(boolean unconditional) {
        gameCanvas.stopMusic();
    }

    public static final int randomInt(int value) {
        return (rand.nextInt() & 0x7FFFFFFF) % value;
    }

    public final void run() {
        for (;;) {
            synchronized (this) {
                if ((globCounter & 15) == 0) {
                    System.gc();
                }
                try {
                	startTime = System.currentTimeMillis();
					while (startTime < nextFrameTime + 50) {
						Thread.sleep(nextFrameTime + 50 - startTime);
						startTime = System.currentTimeMillis();
					}
					nextFrameTime=System.currentTimeMillis();
				} catch (InterruptedException e) {
				}
				
                gameCanvas.repaint();
                globCounter++;
                if (b_needsDestroy) {
                    gameCanvas.stopMusic();
                    notifyDestroyed();
                }
            }
        }
    }

    public static final void openFrameResource(int num) {
        b_fIn_isOpen = true;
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

    public static final void openResource(int num) {
        b_fIn_isOpen = true;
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
        if (!b_fIn_isOpen) {
            return null;
        }
        try {
            byte[] buff = new byte[fIn.read() + (fIn.read() << 8)];
            fIn.read(buff);
            return buff;
        } catch (Exception e) {
            b_fIn_isOpen = false;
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
                int rec = fIn.read();
                size = rec + (fIn.read() << 8);
                fIn.skip(size);
                num--;
            }
            return true;
        } catch (Exception e) {
            b_fIn_isOpen = false;
            return false;
        }
    }

    public static final Image readImage() {
        try {
            byte[] readChunk = readChunk();
            return Image.createImage(readChunk, 0, readChunk.length);
        } catch (Exception e) {
            b_fIn_isOpen = false;
            return null;
        }
    }

    public static Image loadImage(int fileNum, int imageNum) {
        Image image = null;
        try {
            openFrameResource(fileNum);
            skipChunks(imageNum);
            byte[] imgBuffer = readChunk();
            return Image.createImage(imgBuffer, 0, imgBuffer.length);
        }
        
        catch (Exception e) {

            b_fIn_isOpen = false;
            return null;
        }
    }
    
    public static void loadNumberedImage(int num) {
        try{
        String n = ((num < 10) ? "0" : "") + num;
        n = "/" + n + ".png";
        amtImg[num] = Image.createImage(n);}
       
        catch( Exception e)
        {
         System.out.println("error loading");
        }
    }
    
    
    final class GameCanvas extends FullCanvas implements PlayerListener {
        private final GameMidlet game;
        private int deltaWidth = 0, deltaHeight = 0; 
        
        public GameCanvas() {
        	//adjust game position
            game = GameMidlet.this;
            deltaWidth = getWidth()-240;
            deltaHeight= getHeight()-240;
            
        	if (deltaWidth > 0) deltaWidth /= 2; else deltaWidth = 0;
            if (deltaHeight > 0) deltaHeight /= 2; else deltaHeight = 0;
        }

        protected final void showNotify() {
        }
        
        protected final void hideNotify() {
            if (gm_menu == 16) {
                b_isPaused = true;
                stopMusic();
                b_isRunning = false;
                b_optionsOpen = true;
            }
            pressedNonRepeatableKeys = 0;
            keysReleased = 0;
            keyDelay = 0;
            playerKeys = 0;
            keyDelayEnabled = false;
        }


        protected final void paint(Graphics graphics) {
        	try{
                System.gc();
                if (firstTime) {
                    firstTime = false;
                }
                if (pressedNonRepeatableKeys != 0) {
                    playerKeys |= pressedNonRepeatableKeys;
                    pressedNonRepeatableKeys = 0;
                    keyDelayEnabled = true;
                    keyDelayCounter = 0;
                }

                if (keyDelayEnabled) {
                    keyDelayCounter++;
                }
                game.update();

                if (keysReleased != 0) {
                    playerKeys &= ~keysReleased;
                    keysReleased = 0;
                    keyDelayEnabled = false;
                    keyDelayCounter = 0;
                    keyDelay = 0;
                } else
                    if (keyDelayEnabled) {
                        if (keyDelayCounter < 5 && playerKeys != 0) {
                            keyDelay = playerKeys;
                            playerKeys = 0;
                        } else
                            if (keyDelayCounter >= 5) {
                                playerKeys = keyDelay;
                                keyDelayEnabled = false;
                                keyDelayCounter = 0;
                                keyDelay = 0;
                            }
                    }

                if (wantLogicReset) {
                    wantLogicReset = false;
                    game.reset();
                }
                
                if (wantImageRefresh) {
                	loadNumberedImage(5);
                    wantImageRefresh = false;
                    stopMusic();
                    b_isRunning = false;
                }
                
       	 // black out margins
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, deltaWidth, getHeight());
                graphics.fillRect(240 + deltaWidth, 0, deltaWidth, getHeight());
                graphics.fillRect(0, 0, getWidth(), deltaHeight);
                graphics.fillRect(0, 240 + deltaHeight, getWidth(), deltaHeight + 1);
                // translate to adjusted position
                graphics.translate(deltaWidth, deltaHeight);
                graphics.setClip(0, 0, 240, 240);
                game.render(graphics);
        	}catch (Exception e) {
        	}
        }

        protected final void keyPressed(int code) {
            prevPressed = 0;

            if (code == Canvas.KEY_NUM2) {
                pressedNonRepeatableKeys |= 1;
                prevPressed |= 1;
            }
            if (code == Canvas.KEY_NUM4) {
                pressedNonRepeatableKeys |= 4;
                prevPressed |= 4;
            }
            if (code == Canvas.KEY_NUM5) {
                pressedNonRepeatableKeys |= 16;
                prevPressed |= 16;
            }
            if (code == Canvas.KEY_NUM6) {
                pressedNonRepeatableKeys |= 8;
                prevPressed |= 8;
            }
            if (code == Canvas.KEY_NUM8) {
                pressedNonRepeatableKeys |= 2;
                prevPressed |= 2;
            }

            //gaming keys
            
            if (getGameAction(code) == 1) {
                pressedNonRepeatableKeys |= 1; //up
                prevPressed |= 1;
            }
            if (getGameAction(code) == 2) {
                pressedNonRepeatableKeys |= 4;  //left
                prevPressed |= 4;
            }
            if (getGameAction(code) == 6) {
                pressedNonRepeatableKeys |= 2;  //down
                prevPressed |= 2;
            }
            if (getGameAction(code) == 5) {
                pressedNonRepeatableKeys |= 8;  //right
                prevPressed |= 8;
            }
            if (getGameAction(code) == 8) {
                pressedNonRepeatableKeys |= 16;  //select
                prevPressed |= 16;
            }
            
            if (gm_menu == 16) {
                if (code == -6) {
                    b_optionsOpen = !b_optionsOpen;
                    if (!b_optionsOpen) {
                    	amtImg[5] = null;
                    } else {
                        wantImageRefresh = true; //load image
                    }
                }
                
		        // if option menu is open
		        if (b_optionsOpen) {
		            if (code == -7) {
		                amtImg[5] = null;
		                gameCanvas.stopCurrentTrack();
		                currentTrack=-1;
		                b_isRunning = false;
	                    b_optionsOpen= false;
		                gm_difficulty = 4;
		                gm_menu = 3;
		                wantLogicReset= true;
		                return;
		            }
		        }
            }
        }

        protected final void keyReleased(int code) {
            if (code == Canvas.KEY_NUM2) {
                keysReleased |= 1;
            }
            if (code == Canvas.KEY_NUM4) {
                keysReleased |= 4;
            }
            if (code == Canvas.KEY_NUM5) {
                keysReleased |= 16;
            }
            if (code == Canvas.KEY_NUM6) {
                keysReleased |= 8;
            }
            if (code == Canvas.KEY_NUM8) {
                keysReleased |= 2;
            }
            if (getGameAction(code) == 1) {
                keysReleased |= 1; //up
            }
            if (getGameAction(code) == 2) {
                keysReleased |= 4;  //left
            }
            if (getGameAction(code) == 6) {
                keysReleased |= 2;  //down
            }
            if (getGameAction(code) == 5) {
                keysReleased |= 8;  //right
            }
            if (getGameAction(code) == 8) {
                keysReleased |= 16; //select
            }
        }


        public static void setNextTrack(int i) {
            nextTrack = i;
        }

        public final void stopMusic() {
            if (currentTrack < 0) {
                return;
            }
            stopCurrentTrack();
        }

        private void stopCurrentTrack() {
            try {
            	if (currentTrack != -1) {
					musicPlayers[currentTrack].stop();
					musicPlayers[currentTrack].deallocate();
				}
                currentTrack = -1;
            } catch (Exception e) {
            }
        }


        public final void playTrack(int id) {
            stopCurrentTrack();
			try {
				if (b_sound) {
					try {
						InputStream is = getClass().getResourceAsStream("s" + id + ".mid");
						musicPlayers[id] = Manager.createPlayer(is, "audio/midi");
						musicPlayers[id].realize();
						musicPlayers[id].prefetch();
						if (id == 4 || id == 1 || id == 5) // repeat loop songs
							musicPlayers[id].setLoopCount(-1);
						else if (id == 0 || id == 2 || id == 3)
							musicPlayers[id].addPlayerListener(this);
						is.close();
					} 
				  catch (Exception e) {
					System.out.println("SOUND ERROR " + e.toString());
					}
			    musicPlayers[id].setMediaTime(0);
						musicPlayers[id].start();
						currentTrack = nextTrack; 
			   }
			   nextTrack = -1;
			} catch (Exception e) {
				System.out.println("Play Music Error" + e.toString());
			}
		}
		public final void playerUpdate(Player player, String event, Object eventData) {
			
			if (event == PlayerListener.END_OF_MEDIA) {
				if (currentTrack == 4 || currentTrack == 1 || currentTrack == 5) { // repeat loop songs
					setNextTrack(currentTrack);
				}
			}
			
		}
    }
}
