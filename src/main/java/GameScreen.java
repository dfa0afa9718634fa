/*
 * Runs the game's screens as a tick-driven state machine. update() executes one step of the
 * current gameState: logo splash, staged image loading, main menu, options, help, character and
 * level selection, a two-field match, a game-over shake and a retry box. The result is painted
 * through drawScreen into a 240x240 offscreen image, which render() copies to the device and
 * labels during play. In a match, players[0] is stepped from keys by the gamePhase machine and
 * players[1] by the rivalPhase machine in the same tick; both are timed by the shared counters
 * attackTimer and timeOutCount, and each machine reads the other's phase. The constructor must run
 * before update, and loading state 1 must finish before later states, because it creates players,
 * quakeGrid and the image arrays.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameMidlet
{

    /**
     * Snapshot of gameState taken at the start of every update call. drawScreen's header pass
     * reads it, so the selection labels still match the state a tick began in even after that tick
     * has moved gameState on.
     */
    private static int preGameState = gameState;
    /**
     * Step index 0 to 17 of players[0]'s turn cycle during state 16. drawScreen also reads it to
     * choose the piece overlays and the alternate portrait frames.
     */
    private static int gamePhase = 0;
    /**
     * Step index of players[1]'s turn cycle during state 16. State 14 sets it to 256, a value no
     * case handles. drawScreen treats 256 as the cue to hide the rival portrait, the next-piece
     * previews and both score rows until the confirm that starts play puts it back to 0.
     */
    private static int rivalPhase = 0;
    private static Image logoImg;
    /**
     * Counts update ticks in state 0. Specific counts swap in the next logo frame, and any count
     * above 60 leaves for the loading state.
     */
    private static int logoTimer = 0;
    /**
     * Offscreen 240x240 frame that every draw helper paints through g1; render only copies it to
     * the screen.
     */
    private static Image imgBackgrd;
    /**
     * Stage backdrop decorated by loadImageCharacter. drawScreen copies it first in states 16 and
     * 17, so the fields are drawn over a fresh backdrop each frame.
     */
    private static Image imgStage;
    /**
     * Graphics of imgBackgrd, shared by all draw helpers. Each helper that narrows the clip
     * restores it to the full 240x240 afterwards, and later drawing relies on that.
     */
    private static Graphics g1;
    /**
     * Exactly two fields: index 0 follows keys through gamePhase, and index 1 follows think,
     * turnToTarget and shiftToTarget through rivalPhase. initGameData creates them on the first
     * loading tick, and every later state assumes both exist.
     */
    private static PuyoField[] players;
    /**
     * Ticks since the last gravity step of players[0]. It is incremented once at the end of each
     * play tick and zeroed when it reaches players[0].time. The rival machine also reads and
     * writes it, so the rival's drops are paced by the same counter.
     */
    private static int attackTimer = 0;
    /**
     * Tick counter advanced alongside attackTimer. The rival's phase 5 uses it to force a drop
     * while players[0] sits in phase 14, and rival phases 0, 4, 6 and 7 reset it.
     */
    private static int timeOutCount = 0;
    /**
     * One cursor shared by every menu. Its range depends on the state: 0 to 3 on the main menu, 0
     * or 1 in options and the retry box, 0 to 6 for characters and 0 to 13 for levels. Most
     * transitions set it back to 0.
     */
    private static int cursorPosX = 0;
    /**
     * Tick counter for the automatic picks when diff is 7 (40 ticks of random spinning, then a
     * hold until 50). It also times the short confirm delay of state 15.
     */
    private static int speedtime = 0;
    /**
     * Six portrait frames, three per player starting at player * 3. drawScreen shows slots 0 and 3
     * normally, 2 and 4 during gamePhase 2, and 1 and 5 during rivalPhase 2.
     */
    private static Image[] fmImg;
    /**
     * Counts the rival's paced drops in its phases 4 and 5. When it reaches players[1].time it is
     * zeroed and the rival moves on to aiming.
     */
    private static int rivalStepCount = 0;
    /**
     * Result total, summed when the rival tops out: players[0].score plus three ScoreCalc terms.
     */
    private static int totalScore = 0;
    /**
     * Raised by one each time the rival tops out while diff is 7. It is then subtracted from the
     * fall intervals when the next match is set up in state 3 or restarted from state 19. State 3
     * zeroes it only after using it.
     */
    private static int hp1PMode = 0;
    /**
     * elapsedTime is the number of milliseconds since usedTime, the timestamp taken when play
     * starts. speedUpTime is the next elapsed mark at which both fall intervals shrink; it starts
     * at 75000.
     */
    private static long elapsedTime = 0;
    private static long usedTime = 0;
    private static long speedUpTime = 0;
    /**
     * One x,y offset pair per field cell, indexed col + 6 * row for 6 columns and 15 rows, which
     * gives 90 entries. State 17 accumulates them each frame to shake a topped-out field, and
     * states 3 and 19 zero them.
     */
    private static int[][] quakeGrid;
    /**
     * Cleared when a player's first portrait frame fails to load; nothing here sets it back to
     * true. While false, the phase-2 portrait swaps in drawScreen are skipped.
     */
    private static boolean charImgLoaded = true;
    /**
     * bgmState is the track wanted during play and preBgmState the track last requested. When they
     * differ, or music has not started, state 16 calls playTrack with bgmState.
     */
    private static int bgmState = 0;
    private static int preBgmState = 0;
    /**
     * Count of finished loading batches. drawScreen shows loading image 6 + loadNum % 3, so the
     * picture changes each time a batch completes.
     */
    private static int loadNum = 0;
    /**
     * The loading state acts only at set counts. Count 1 builds game data; 5, 20, 21, 40, 60, 80
     * and 100 load image groups; 101 ends loading and resets the count to 0.
     */
    private static int loadI = 0;//图片加载次数计数
    /**
     * introFrame counts ticks of state 2, and introImage is the picture chosen for that tick, with
     * -1 meaning none.
     */
    private static int introFrame = 0;
    private static int introImage = 0;
    /**
     * Loop index used only by reset() while refilling img.
     */
    private int imgId;
    /**
     * Column index into jumpPiece during the game-over shake. Each frame of state 17 advances it,
     * and after the last of the 26 columns the game moves to state 19.
     */
    private static int jumpStep = 0;

    /**
     * Per-frame drift for the game-over shake: row 0 feeds x after dividing by 6, and row 1 feeds
     * y after dividing by 2. At step 0 the x term is 1/6 = 0 and the y term is -12/2 = -6, so
     * cells rise. With integer division, the y terms are negative for steps 0 to 7, zero at 8 and
     * 9, and positive from step 10.
     */
    private static int[][] jumpPiece = { { 1, 3, 5, 6, 8, 9, 10, 11, 11, 11,
            11, 10, 9, 8, 6, 5, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3 }, { -12, -11,
            -10, -9, -8, -6, -5, -3, -1, 1, 3, 5, 6, 8, 9, 10, 11, 12, 12, 12,
            12, 12, 12, 12, 12, 12 } };

    /**
     * Starts in state 0 with the first logo. A failed logo load only prints a message and leaves
     * logoImg null. The two offscreen buffers are made either way, so render and drawScreen always
     * have a target.
     */
    public GameScreen()
    {
        try
        {
            gameState = 0;
            logoImg = Image.createImage("/cmcc.png");
            logoTimer = 0;
        }
        catch (Exception e)
        {
            System.out.println("Const Member_check: Y");
        }
        // Image.createImage with a size gives mutable images, which is what lets getGraphics draw
        // into them.
        imgBackgrd = Image.createImage(240, 240);
        imgStage = Image.createImage(240, 240);
        g1 = imgBackgrd.getGraphics();
    }

    /**
     * Copies the offscreen frame to the screen and, during play only, writes soft-key labels below
     * it.
     */
    public final void render(Graphics g)
    {
        // Skips the frame when there is no target or the buffer has not been made.
        if (g == null)
            return;
        if (imgBackgrd == null)
            return;
        g.drawImage(imgBackgrd, 0, 0, g.TOP | g.LEFT);
        if (gameState == 16)
        {
            g.setColor(0, 255, 0);
            // The clip is widened to 320 rows because the labels are drawn at y 240, just below
            // the 240-pixel buffer. With menuFlag clear one label appears on the left; with it set
            // there is one label on each side.
            g.setClip(0, 0, 240, 320);
            if (menuFlag == false)
                g.drawString("暂停", 2, 240, 0);
            else
            {
                g.drawString("退出", 200, 240, 0);
                g.drawString("继续", 2, 240, 0);
            }
        }
    }

    /**
     * Runs one tick: it handles a pending stop and music request, then executes the case for the
     * current gameState, which may change it. Most cases draw and return directly. States 13, 15
     * and 16 break out instead and reach the shared drawScreen at the end. Every path returns 50.
     */
    public final int update()
    {
        preGameState = gameState;

        // A set isStop stops music and clears all key state once, then clears itself so the next
        // tick proceeds normally.
        if (isStop == true)
        {
            gameCanvas.stopMusic();
            musicStarted = false;
            numPressed = 0;
            keyReleasedMask = 0;
            keyState = 0;
            preKeyState = 0;
            isHoldKey = false;
            isStop = false;
        }
        // musicId is not changed here, so while it stays at 0 or above, the current track is
        // stopped and replayed at the start of every tick.
        if (musicId >= 0) //音乐设置
        {
            gameCanvas.stopMusic();
            gameCanvas.playTrack(musicId);
        }
        switch (gameState)
        {
            case 0:
            {
                // Logo schedule in ticks: the first image shows for ticks 1 to 19 and the second
                // from 20 to 39. Four more frames appear at 40, 45, 50 and 55, the last held
                // through tick 60. Tick 61 is the first above 60 and leaves.
                logoTimer++;
                if (logoTimer == 20)
                {
                    // The old image is dropped before the next is loaded, so both are never held
                    // together. If the load throws, logoImg stays null and nothing is redrawn,
                    // which leaves the previous frame in the buffer.
                    logoImg = null;
                    try
                    {
                        logoImg = Image.createImage("/sina.png");
                    }
                    catch (Exception e)
                    {
                        System.out.println("load logoImg");
                    }
                }
                if (logoTimer == 40)
                {
                    logoImg = null;
                    try
                    {
                        logoImg = Image.createImage("/11.png");
                    }
                    catch (Exception e)
                    {
                        System.out.println("load logoImg");
                    }
                }
                if (logoTimer == 45)
                {
                    logoImg = null;
                    try
                    {
                        logoImg = Image.createImage("/12.png");
                    }
                    catch (Exception e)
                    {
                        System.out.println("load logoImg");
                    }
                }
                if (logoTimer == 50)
                {
                    logoImg = null;
                    try
                    {
                        logoImg = Image.createImage("/13.png");
                    }
                    catch (Exception e)
                    {
                        System.out.println("load logoImg");
                    }
                }
                if (logoTimer == 55)
                {
                    logoImg = null;
                    try
                    {
                        logoImg = Image.createImage("/14.png");
                    }
                    catch (Exception e)
                    {
                        System.out.println("load logoImg");
                    }
                }
                if (logoTimer > 60)
                {
                    logoImg = null;
                    gameState = 1;
                }
                // Centers the logo on white: a 100-pixel-wide image gets x = (240 - 100) >> 1 =
                // 70.
                if (logoImg != null)
                {
                    g1.setColor(0xFFFFFF);
                    g1.fillRect(0, 0, 240, 240);
                    g1.drawImage(logoImg, (240 - logoImg
                            .getWidth()) >> 1,
                            (240 - logoImg.getHeight()) >> 1,
                            g1.LEFT | g1.TOP);
                }
                return 50;
            }
            case 1:
            {
                loadI++;
                System.gc();
                if (loadI == 1)
                    initGameData();
                // loadImageBatch works only at its milestone counts. Drawing starts at tick 5
                // because that batch allocates the images array the loading screen draws from, and
                // the batch runs first in the same tick.
                if (loadI >= 5 && loadI <= 100)
                    loadImageBatch();
                if (loadI >= 5)
                {
                    drawScreen();
                }
                // Tick 101 ends loading. The loading and intro pictures (images 6 to 8 and 11 to
                // 14) are released, since only states 1 and 2 draw them, and music is enabled
                // before the menu's first tick.
                if (loadI >= 101)
                {
                    loadI = 0;
                    gameState = 3;
                    images[11] = null;
                    images[12] = null;
                    images[13] = null;
                    images[14] = null;
                    musicEnable = true;
                    images[6] = null;
                    images[7] = null;
                    images[8] = null;
                    System.gc();
                }
                return 50;
            }
            case 2:
            {
                // Intro timing in ticks: 0 to 2 are blank; 3 to 6, 7 to 10 and 11 to 14 show
                // images 11, 12 and 13; 15 to 46 hold image 14. Tick 47 leaves for state 3 and
                // frees the four images.
                if (introFrame <= 2)
                {
                    introImage = -1;
                }
                else if (introFrame <= 6)
                {
                    introImage = 0;
                }
                else if (introFrame <= 10)
                {
                    introImage = 1;
                }
                else if (introFrame <= 14)
                {
                    introImage = 2;
                }
                else if (introFrame <= 46)
                {
                    introImage = 3;
                }
                else
                {
                    gameState = 3;
                    images[11] = null;
                    images[12] = null;
                    images[13] = null;
                    images[14] = null;
                    System.gc();
                }
                if (introFrame <= 46)
                {
                    drawScreen();
                }
                introFrame++;
                return 50;
            }
            case 3:
            {
                Runtime.getRuntime();
                // Sets up a fresh match, then moves to the main menu. players[0].time is the
                // number of ticks between gravity steps, 15 normally. With diff 7 it shrinks by
                // hp1PMode, e.g. 15 - 3 = 12, and any result under 5 becomes 4. The rival's
                // interval is 4, reduced by hp1PMode / 4 with a floor of 2.
                PuyoField.resetQueue();
                gamePhase = 0;
                players[0].time = 15;
                if (diff != 7)
                {
                    players[0].character = -1;
                    players[0].attackMode = -1;
                    players[0].slotMode = -1;
                }
                else
                {
                    players[0].time -= hp1PMode;
                    if (players[0].time < 5)
                        players[0].time = 4;
                }
                players[0].reset();
                rivalPhase = 0;
                if (diff != 7)
                {
                    players[1].character = -1;
                    players[1].attackMode = -1;
                    players[1].slotMode = -1;
                }
                players[1].character = -1;
                players[0].attackMode = -1;
                players[0].slotMode = -1;
                players[1].time = 4;
                players[1].reset();
                if (diff == 7)
                {
                    players[1].time -= hp1PMode / 4;
                    if (players[1].time < 2)
                        players[1].time = 2;
                }
                rivalStepCount = 0;
                speedUpTime = 75000L;
                jumpStep = 0;
                bgmState = 0;
                preBgmState = 0;
                // Zeroes every shake offset so a new game-over shake starts from rest.
                for (int j2 = 0; j2 < quakeGrid.length; j2++)
                {
                    for (int l2 = 0; l2 < quakeGrid[0].length; l2++)
                        quakeGrid[j2][l2] = 0;
                }
                gameState = 4;
                System.gc();
                totalScore = 0;
                // totalScore and hp1PMode are cleared only after the intervals above have used
                // hp1PMode.
                hp1PMode = 0;
                return 50;
            }
            case 4:
            {
                // Starts track 0 once on entering the menu. musicStarted stays set until a
                // transition clears it.
                if (musicStarted == false)
                {
                    gameCanvas.playTrack(0);
                    musicStarted = true;
                }
                //游戏的选择界面
                if ((heldKeys & 1) != 0)
                {
                    heldKeys = 0;
                    // The menu is a 2x2 grid with items 0 and 1 on the top row and 2 and 3 below.
                    // Bits 1 and 2 step by 2, which switches rows. Java's % keeps the sign, so 1 -
                    // 2 = -1 gives -1 % 4 = -1, and adding 4 turns it into 3. Bits 4 and 8 each
                    // swap within the row: 0 with 1, 2 with 3.
                    cursorPosX -= 2;
                    cursorPosX %= 4;
                    if (cursorPosX < 0)
                        cursorPosX += 4;
                }
                else if ((heldKeys & 2) != 0)
                {
                    heldKeys = 0;
                    cursorPosX += 2;
                    cursorPosX %= 4;
                }
                else if ((heldKeys & 4) != 0)
                {
                    heldKeys = 0;
                    if (cursorPosX == 1)
                        cursorPosX = 0;
                    else if (cursorPosX == 3)
                        cursorPosX = 2;
                    else
                        cursorPosX++;
                }
                else if ((heldKeys & 8) != 0)
                {
                    heldKeys = 0;
                    if (cursorPosX == 0)
                        cursorPosX = 1;
                    else if (cursorPosX == 2)
                        cursorPosX = 3;
                    else
                        cursorPosX--;
                }
                // This test is not part of the else chain, but any direction bit above has already
                // zeroed heldKeys. A confirm on the same tick as a move is therefore dropped. A
                // confirm takes diff from the chosen item and resets both fields.
                if ((heldKeys & 16) != 0)
                {
                    heldKeys = 0;
                    players[0].reset();
                    players[1].reset();
                    attackTimer = 0;
                    gamePhase = 0;
                    rivalPhase = 0;
                    diff = cursorPosX;
                    switch (cursorPosX)
                    {
                        case 0:
                        {
                            // Item 0 goes to character selection. The menu pictures are released
                            // and the selection images loaded. img[2] to img[4] are re-read from
                            // group 3 after skipChunks(2) only when one of them is missing;
                            // otherwise the break leaves early.
                            gameState = 12;
                            gameCanvas.stopMusic();
                            musicStarted = false;
                            img[0] = null;
                            img[1] = null;
                            images[1] = null;
                            images[3] = null;
                            System.gc();
                            images[0] = null;
                            if (images[2] == null)
                                loadImageForId(2);
                            if (images[4] == null)
                                loadImageForId(4);
                            if (img[2] != null && img[3] != null
                                    && img[4] != null)
                                break;
                            loadImages(3);
                            skipChunks(2);
                            for (int k = 2; k < 5; k++)
                                img[k] = read();
                            break;
                        }
                        case 1:
                            // Item 1 opens the options screen with images[1] loaded, the cursor on
                            // the first option and all key state cleared.
                            loadImageForId(1);
                            cursorPosX = 0;
                            numPressed = 0;
                            keyReleasedMask = 0;
                            preKeyState = 0;
                            keyState = 0;
                            isHoldKey = false;
                            gameState = 5;
                            gameCanvas.stopMusic();
                            musicStarted = false;
                            break;
                        case 2:
                        {
                            gameState = 6;
                            gameCanvas.stopMusic();
                            musicStarted = false;
                            break;
                        }
                        case 3: //退出游戏
                        {
                            // Item 3 stops music and sets isExit. State 22 has no case here, so
                            // later ticks only reach the default.
                            isExit = true;
                            gameCanvas.stopMusic();
                            gameState = 22;
                            break;
                        }
                    }
                }
                drawScreen();
                return 50;
            }
            case 5:
            {
                // With only two options, either of bits 1 and 2 flips the cursor between 0 and 1.
                if ((heldKeys & 1) != 0 || (heldKeys & 2) != 0)
                {
                    heldKeys = 0;
                    cursorPosX++;
                    cursorPosX %= 2;
                }
                if ((heldKeys & 16) != 0)
                {
                    heldKeys = 0;
                    switch (cursorPosX)
                    {
                        case 0:
                            // Item 0 toggles music and sets musicStarted to the opposite. Turning
                            // music off marks it as already started, which keeps state 4 from
                            // calling playTrack(0); turning it on lets state 4 start the track.
                            musicEnable = !musicEnable;
                            musicStarted = !musicEnable;
                            break;
                        case 1: //返回
                            numPressed = 0;
                            isHoldKey = false;
                            keyReleasedMask = 0;
                            preKeyState = 0;
                            keyState = 0;
                            // Returning frees images[1], which state 5 draws; drawImageById
                            // reloads it if the screen is opened again.
                            images[1] = null;
                            System.gc();
                            gameState = 4;
                            musicStarted = !musicEnable;
                            break;
                    }
                }
                drawScreen();
                return 50;
            }
            case 6:
            {
                // Any confirm returns to the menu.
                if ((heldKeys & 16) != 0)
                {
                    heldKeys = 0;
                    numPressed = 0;
                    isHoldKey = false;
                    keyReleasedMask = 0;
                    keyState = 0;
                    musicStarted = !musicEnable;
                    gameState = 4;
                }
                drawScreen();
                return 50;
            }
            case 12:
            {
                // Character-selection music is track 1, started once.
                if (!musicStarted)
                {
                    gameCanvas.playTrack(1);
                    musicStarted = true;
                }
                // The screen is drawn before input is read, so a move shows on the next tick.
                drawScreen();
                // Seven characters wrap both ways: 0 - 1 becomes 6, and 6 + 1 becomes 0.
                if ((heldKeys & 1) != 0)
                {
                    heldKeys = 0;
                    cursorPosX--;
                    if (cursorPosX < 0)
                        cursorPosX = 6;
                }
                else if ((heldKeys & 2) != 0)
                {
                    heldKeys = 0;
                    cursorPosX++;
                    if (cursorPosX >= 7)
                        cursorPosX = 0;
                }
                // The first confirm fills players[0].character. Once that is set, the next confirm
                // fills players[1].character. Both lead to level selection in state 14.
                if ((heldKeys & 16) != 0 && players[0].character == -1)
                {
                    heldKeys = 0;
                    players[0].character = cursorPosX;
                    gameState = 14;
                }
                else if ((heldKeys & 16) != 0 && players[1].character == -1)
                {
                    heldKeys = 0;
                    players[1].character = cursorPosX;
                    gameState = 14;
                }
                if (gameState == 14)
                {
                    // On the way to state 14 the rival's hp10 is set to 100, the cursor to 0 and
                    // players[0]'s mode fields to 0.
                    players[1].hp10 = 100;
                    cursorPosX = 0;
                    players[0].attackMode = 0;
                    players[0].slotMode = 0;
                    players[0].name = 0;
                }
                return 50;
            }
            case 13:
            {
                players[0].portraitDirty = true;
                players[1].portraitDirty = true;
                // With diff 7 the rival's character is chosen automatically. For speedtime 0 to 39
                // the cursor jumps to randomInt(7) each tick; at 40 the last pick is drawn once;
                // ticks 41 to 49 only wait. At 50 the pick is stored and the game moves to level
                // choice in state 15.
                if (diff == 7)
                {
                    if (speedtime >= 40 && players[1].character == -1)
                    {
                        if (speedtime == 40)
                        {
                            speedtime++;
                            drawScreen();
                            return 50;
                        }
                        if (speedtime < 50)
                        {
                            speedtime++;
                            return 50;
                        }
                        players[1].character = cursorPosX;
                        gameState = 15;
                        cursorPosX = 0;
                        players[0].attackMode = 0;
                        players[0].slotMode = 0;
                        players[0].name = 0;
                        speedtime = 0;
                        return 50;
                    }
                    cursorPosX = randomInt(7);
                    speedtime++;
                }
                else
                {
                    // Otherwise bits 1 and 2 return to state 12 with the cursor on the last or
                    // first character. The break still reaches the shared drawScreen at the end of
                    // update.
                    if ((heldKeys & 1) != 0)
                    {
                        heldKeys = 0;
                        cursorPosX = 6;
                        gameState = 12;
                        break;
                    }
                    if ((heldKeys & 2) != 0)
                    {
                        heldKeys = 0;
                        cursorPosX = 0;
                        gameState = 12;
                        break;
                    }
                    // Without a move the cursor steps by one each tick, so a confirm takes
                    // whichever character it has reached.
                    cursorPosX++;
                    if (cursorPosX >= 7)
                        cursorPosX = 0;
                    if ((heldKeys & 16) != 0 && players[1].character == -1)
                    {
                        heldKeys = 0;
                        players[1].character = cursorPosX;
                        gameState = 14;
                    }
                    if (gameState == 14)
                    {
                        players[1].hp10 = 100;
                        cursorPosX = 0;
                        players[0].attackMode = 0;
                        players[0].slotMode = 0;
                        players[0].name = 0;
                    }
                }
                drawScreen();
                return 50;
            }
            case 14:
            {
                // 256 marks level selection for drawScreen, which then hides the rival portrait
                // and play overlays. The confirm that starts play puts it back to 0.
                rivalPhase = 256;
                // drawScreen runs twice this tick. The first call runs as state 12 with the cursor
                // temporarily on the chosen character (players[1]'s once set, otherwise
                // players[0]'s). The second runs as state 14 with the real cursor restored.
                gameState = 12;
                int temp = cursorPosX;
                cursorPosX = players[1].character == -1 ? players[0].character : players[1].character;
                drawScreen();
                cursorPosX = temp;
                gameState = 14;
                drawScreen();
                // Bits 8 and 4 step the level up and down through 14 entries, wrapping 13 to 0 and
                // 0 to 13. Each step resets players[0] and puts gamePhase back to 0.
                if ((heldKeys & 8) != 0)
                {
                    heldKeys = 0;
                    cursorPosX++;
                    if (cursorPosX >= 14)
                        cursorPosX = 0;
                    gamePhase = 0;
                    players[0].reset();
                }
                else if ((heldKeys & 4) != 0)
                {
                    heldKeys = 0;
                    cursorPosX--;
                    if (cursorPosX < 0)
                        cursorPosX = 13;
                    gamePhase = 0;
                    players[0].reset();
                }
                // Selection runs in two rounds. The first confirm here stores the rival's level in
                // attackMode and slotMode and returns to character selection, where
                // players[1].character is chosen. The second confirm here stores players[0]'s
                // level and starts play.
                if ((heldKeys & 16) != 0 && players[1].attackMode == -1)
                {
                    heldKeys = 0;
                    players[1].attackMode = cursorPosX;
                    players[1].slotMode = cursorPosX;
                    gameState = 12;
                    cursorPosX = 0;
                    players[0].attackMode = 0;
                    players[0].slotMode = 0;
                    players[0].name = 0;
                    players[0].reset();
                    return 50;
                }
                if ((heldKeys & 16) != 0)
                {
                    // Starting play: selection images are released before the portraits load, both
                    // fields are reset and key state is cleared. usedTime is stamped so the
                    // 3-second intro of state 16 counts from here.
                    heldKeys = 0;
                    gameCanvas.stopMusic();
                    musicStarted = false;
                    img[2] = null;
                    img[3] = null;
                    img[0] = null;
                    img[1] = null;
                    img[4] = null;
                    System.gc();
                    players[0].attackMode = cursorPosX;
                    players[0].slotMode = cursorPosX;
                    cursorPosX = 0;
                    gamePhase = 0;
                    rivalPhase = 0;
                    players[1].hp10 = 0;
                    players[0].reset();
                    players[1].reset();
                    gameState = 16;
                    numPressed = 0;
                    keyReleasedMask = 0;
                    isHoldKey = false;
                    keyState = 0;
                    preKeyState = 0;
                    usedTime = System.currentTimeMillis();
                    // elapsedTime is set to about 0 right away, so drawScreen's intro animation
                    // starts at its beginning.
                    elapsedTime = System.currentTimeMillis() - usedTime;
                    System.gc();
                    System.out.println("load Game image---3----!!!!");
                    loadImageCharacter(0, players[0].character);
                    loadImageCharacter(1, players[1].character);
                }
                return 50;
            }
            case 15:
            {
                // With diff 7 this mirrors the automatic pick of state 13, but for the level: 40
                // ticks of randomInt(14), a single draw at 40 and a wait to 50. Play then starts
                // with that level for players[0].
                if (diff == 7)
                {
                    if (speedtime >= 40)
                    {
                        if (speedtime == 40)
                        {
                            speedtime++;
                            drawScreen();
                            return 50;
                        }
                        if (speedtime < 50)
                        {
                            speedtime++;
                            return 50;
                        }
                        img[2] = null;
                        img[3] = null;
                        img[0] = null;
                        img[1] = null;
                        img[4] = null;
                        System.gc();
                        players[0].attackMode = cursorPosX;
                        players[0].slotMode = cursorPosX;
                        gameState = 16;
                        numPressed = 0;
                        keyReleasedMask = 0;
                        isHoldKey = false;
                        keyState = 0;
                        preKeyState = 0;
                        cursorPosX = 0;
                        usedTime = System.currentTimeMillis();
                        elapsedTime = System.currentTimeMillis() - usedTime;
                        cursorPosX = 0;
                        gameCanvas.stopMusic();
                        musicStarted = false;
                        gamePhase = 0;
                        rivalPhase = 0;
                        players[1].hp10 = 0;
                        players[0].reset();
                        players[1].reset();
                        speedtime = 0;
                        System.gc();
                        loadImageCharacter(0, players[0].character);
                        loadImageCharacter(1, players[1].character);
                        return 50;
                    }
                    cursorPosX = randomInt(14);
                    speedtime++;
                }
                else
                {
                    // Otherwise bits 8 and 4 go back to state 14 with the cursor on level 0 or 13.
                    if ((heldKeys & 8) != 0)
                    {
                        heldKeys = 0;
                        cursorPosX = 0;
                        gameState = 14;
                        gamePhase = 0;
                        players[0].reset();
                        break;
                    }
                    else if ((heldKeys & 4) != 0)
                    {
                        heldKeys = 0;
                        cursorPosX = 13;
                        gameState = 14;
                        gamePhase = 0;
                        players[0].reset();
                        break;
                    }
                    // The cursor keeps stepping each tick, also during the confirm delay. A
                    // confirm sets speedtime to 1; ticks with speedtime 1 to 9 only count up. At
                    // 10 play starts with whatever level the cursor holds then.
                    cursorPosX++;
                    if (cursorPosX >= 14)
                        cursorPosX = 0;
                    if ((heldKeys & 16) != 0)
                    {
                        heldKeys = 0;
                        speedtime = 1;
                    }
                    if (speedtime >= 1)
                    {
                        if (speedtime < 10)
                        {
                            speedtime++;
                            return 50;
                        }
                        gameCanvas.stopMusic();
                        musicStarted = false;
                        img[2] = null;
                        img[3] = null;
                        img[0] = null;
                        img[1] = null;
                        img[4] = null;
                        System.gc();
                        players[0].attackMode = cursorPosX;
                        players[0].slotMode = cursorPosX;
                        cursorPosX = 0;
                        gamePhase = 0;
                        rivalPhase = 0;
                        players[1].hp10 = 0;
                        players[0].reset();
                        players[1].reset();
                        gameState = 16;
                        numPressed = 0;
                        keyReleasedMask = 0;
                        isHoldKey = false;
                        keyState = 0;
                        preKeyState = 0;
                        System.gc();
                        loadImageCharacter(0, players[0].character);
                        loadImageCharacter(1, players[1].character);
                        usedTime = System.currentTimeMillis();
                        elapsedTime = System.currentTimeMillis() - usedTime;
                    }
                }
                drawScreen();
                return 50;
            }
            case 16:
            {
                // 暂停时只重绘画面
                if (menuFlag == true)
                {
                    break;
                }
                // For the first 3000 ms only the intro animation plays and both fields stay
                // frozen. bgmState 4 with preBgmState 1 is staged so the first real tick sees them
                // differ and starts track 4.
                elapsedTime = System.currentTimeMillis() - usedTime;
                if (elapsedTime < 3000)
                {
                    players[0].portraitDirty = true;
                    players[1].portraitDirty = true;
                    preBgmState = 1;
                    bgmState = 4;
                    drawScreen();
                    return 50;
                }
                if (preBgmState - bgmState != 0 || musicStarted == false)
                {
                    gameCanvas.playTrack(bgmState);
                    System.out.println("preBgmState-bgmState   playsound!!!");
                    musicStarted = true;
                }
                preBgmState = bgmState;
                // Speed-up: each time elapsed passes speedUpTime (75 s, then 175 s, 275 s and so
                // on), both intervals drop by one. players[0] stops at 1 (0 becomes 1) and
                // players[1] at 2 (1 becomes 2); for example, 15 becomes 14 at 75 s.
                if (elapsedTime > speedUpTime)
                {
                    speedUpTime += 100000L;
                    players[0].time--;
                    if (players[0].time == 0)
                        players[0].time = 1;
                    players[1].time--;
                    if (players[1].time == 1)
                        players[1].time = 2;
                }
                // A crowded rival field overrides the rival's interval. More than 48 blocks or a
                // filled cell (2, 6) sets it to 2; any filled cell among (1, 3), (2, 5) and (3, 3)
                // sets it to 1. These run after the speed-up, so they win on this tick.
                if (players[1].blockCount > 48 || players[1].getCell(2, 6) != 0)
                    players[1].time = 2;
                if (players[1].getCell(1, 3) != 0 || players[1].getCell(2, 5) != 0
                        || players[1].getCell(3, 3) != 0)
                    players[1].time = 1;
                // Counted before the top-out checks below, which leave state 16 on the same tick,
                // so each rival top-out with diff 7 adds one.
                if (diff == 7 && players[1].gameOverFlag == true)
                {
                    hp1PMode++;
                }
                // players[0] topping out is checked first, so if both fields top out on the same
                // tick the loss branch wins and no score is added.
                if (players[0].gameOverFlag == true)
                {
                    gameCanvas.stopMusic();
                    gameCanvas.playTrack(3);
                    musicStarted = false;
                    gameState = 17;
                    return 50;
                }
                // On a win, track 2 plays and state 17 begins. totalScore gains players[0].score
                // plus ScoreCalc terms for elapsed whole seconds, the longest chain and hp10.
                if (players[1].gameOverFlag == true)
                {
                    gameCanvas.stopMusic();
                    gameCanvas.playTrack(2);
                    musicStarted = false;
                    gameState = 17;
                    totalScore += players[0].score;
                    totalScore += ScoreCalc.timeBonus((int) (elapsedTime / 1000L));
                    totalScore += ScoreCalc.comboScore(players[0].maxChain);
                    totalScore += ScoreCalc.scaleByTen(players[0].hp10);
                    return 50;
                }
                // players[0]'s turn cycle. Several cases fall through without break, so one tick
                // can run a chain of steps. For example, phase 3 spawns and runs 4 to 7 in the
                // same tick, ending in phase 8 after one drop.
                switch (gamePhase)
                {
                    case 0:
                    {
                        // Phase 0 zeroes the shared gravity timer, so each turn starts with a full
                        // interval.
                        attackTimer = 0;
                        gamePhase++;
                        break;
                    }
                    case 1:
                    {
                        // If the rival is mid-resolution (its phases 9 to 17), players[0] skips
                        // straight to spawning. Otherwise a nonzero rival hp10 is reduced by
                        // calcAttack, resetStage runs when it reaches 0, shiftSlots is applied and
                        // phase 2 follows. A zero hp10 just runs resetStage and spawns.
                        switch (rivalPhase)
                        {
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            {
                                gamePhase = 3;
                                break;
                            }
                            default:
                            {
                                if (players[1].hp10 != 0)
                                {
                                    int temp = players[0].calcAttack(players[0].attackMode,
                                            players[1].hp10);
                                    players[1].hp10 -= temp;
                                    if (players[1].hp10 == 0)
                                        players[0].resetStage();
                                    players[0].shiftSlots(players[0].slotMode);
                                    gamePhase++;
                                }
                                else
                                {
                                    players[0].resetStage();
                                    gamePhase = 3;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                        // Phase 2 repeats applySlots each tick until it returns true. While here,
                        // drawScreen shows the placements and the alternate portraits.
                        players[0].portraitDirty = true;
                        if (players[0].applySlots(players[0].slotMode))
                            gamePhase++;
                        break;
                    case 3:
                    {
                        PuyoField.next();
                        players[0].spawnPiece();
                        gamePhase++;
                    }
                    case 4:
                    {
                        gamePhase++;
                    }
                    case 5:
                    {
                        gamePhase++;
                    }
                    case 6:
                    {
                        gamePhase++;
                    }
                    case 7:
                    {
                        gamePhase++;
                        players[0].drop();
                    }
                    case 8:
                    {
                        boolean stop = false;
                        boolean keyDropped = false;
                        // Rotations use heldKeys, which is cleared after use, so each setting of
                        // the bit turns once. Shifts and soft drop read keyState directly, so
                        // holding them repeats every tick. Rotation and shifting are skipped while
                        // the piece is dropping. A left shift happens only when cols[0] > 0, a
                        // right shift only when cols[0] < 5.
                        if ((heldKeys & 16) != 0 && !players[0].dropping)
                        {
                            heldKeys = 0;
                            players[0].rotate(true);
                        }
                        else if ((heldKeys & 32) != 0 && !players[0].dropping)
                        {
                            heldKeys = 0;
                            players[0].rotate(false);
                        }
                        else if ((keyState & 4) != 0 && players[0].cols[0] > 0)
                        {
                            int temp = players[0].cols[0];
                            int temp1 = players[0].cols[1];
                            if (players[0].dropping == false)
                                players[0].shift(-1);
                            if (players[0].rows[0] < 0 && players[0].rows[0] < 0
                                    || temp != players[0].cols[0]
                                    || temp1 == players[0].cols[1])
                                ;
                        }
                        else if ((keyState & 8) != 0 && players[0].cols[0] < 5)
                        {
                            int temp = players[0].cols[0];
                            int temp1 = players[0].cols[1];
                            if (players[0].dropping == false)
                                players[0].shift(1);
                            if (players[0].rows[0] < 0 && players[0].rows[0] < 0
                                    || temp != players[0].cols[0]
                                    || temp1 == players[0].cols[1])
                                ;
                        }
                        else if ((keyState & 2) != 0)
                        {
                            // Bit 2 drops one step now. keyDropped stops the timer-driven drop
                            // below from adding a second step in the same tick.
                            stop = players[0].drop();
                            keyDropped = true;
                        }
                        // When the timer reaches players[0].time it resets and drops, so with time
                        // 15 the piece falls every 15 ticks. While dropping is set it falls every
                        // tick instead.
                        if (attackTimer >= players[0].time)
                        {
                            attackTimer = 0;
                            if (keyDropped == false)
                            {
                                stop = players[0].drop();
                            }
                        }
                        else if (players[0].dropping)
                        {
                            stop = players[0].drop();
                        }
                        // Landing count: when drop reports stop and no stall has begun, index
                        // starts counting; once above 0 it counts every tick whatever stop says.
                        // After three counts it returns to 0 and stallCount starts at 1, then
                        // rises every tick, and stop is ignored meanwhile. The phase ends when the
                        // field sets dropLocked; this branch then clears both counters.
                        if (players[0].stallCount > 0)
                            stop = false;
                        if (stop ? players[0].stallCount == 0 : players[0].index > 0)
                        {
                            players[0].index++;
                        }
                        if (players[0].stallCount > 0)
                            players[0].stallCount++;
                        if (players[0].index > 2)
                        {
                            players[0].index = 0;
                            players[0].stallCount++;
                        }
                        if (players[0].dropLocked)
                        {
                            players[0].index = 0;
                            players[0].stallCount = 0;
                            players[0].dropLocked = false;
                            gamePhase++;
                        }
                        break;
                    }
                    case 9:
                        // Phase 9 clears the chain count and falls into phase 10, which repeats
                        // applyGravity until it returns true.
                        players[0].chain = 0;
                        gamePhase++;
                    case 10:
                        if (players[0].applyGravity())
                            gamePhase++;
                        break;
                    // Phases 11 and 12 pass straight into 13, which counts a chain link. If
                    // resolveChains returns true, the longest chain is recorded and effect phase
                    // 14 follows. Otherwise the chain is over and the cycle restarts at phase 0
                    // with a new piece.
                    case 11:
                        gamePhase++;
                    case 12:
                        gamePhase++;
                    case 13:
                    {
                        players[0].chain++;
                        if (players[0].resolveChains())
                        {
                            if (players[0].maxChain < players[0].chain)
                                players[0].maxChain = players[0].chain;
                            gamePhase++;
                        }
                        else
                        {
                            players[0].chain = 0;
                            gamePhase = 0;
                        }
                        break;
                    }
                    case 14:
                    {
                        // stepAnimation and finishPhase are each called every tick until they
                        // first return true. The results are latched so a finished one is not
                        // called again, and the phase advances only once both are done.
                        if (players[0].fadeDone == false)
                        {
                            players[0].fadeDone = players[0].stepAnimation();
                        }
                        if (players[0].phaseDone == false)
                            players[0].phaseDone = players[0].finishPhase();
                        if (players[0].fadeDone && players[0].phaseDone)
                        {
                            gamePhase++;
                            players[0].fadeDone = false;
                            players[0].phaseDone = false;
                        }
                        break;
                    }
                    // Phases 15 and 16 pass into 17. There index counts once clearMatches returns
                    // true, and every tick after that. When index passes 2 (three counts),
                    // resetTops runs and the cycle returns to gravity in phase 10. A chain
                    // therefore loops through 10, 13, 14 and 17 until resolveChains returns false.
                    case 15:
                        gamePhase++;
                    case 16:
                        gamePhase++;
                    case 17:
                    {
                        if (players[0].clearMatches()
                                || players[0].index > 0)
                            players[0].index++;
                        if (players[0].index > 2)
                        {
                            gamePhase = 10;
                            players[0].index = 0;
                            players[0].resetTops();
                        }
                        break;
                    }
                }
                // The rival's cycle mirrors players[0]'s, but almost every case ends with break,
                // so it moves at most one step per tick. The exception is the fall from phase 3
                // into 4 and 5.
                switch (rivalPhase)
                {
                    case 0:
                    {
                        // Phase 0 also picks the music: track 5 when either field holds more than
                        // 48 blocks, else track 4. bgmState is left unchanged while players[0] is
                        // in its chain phases 11 to 17.
                        timeOutCount = 0;
                        switch (gamePhase)
                        {
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                                break;
                            default:
                            {
                                bgmState = (players[0].blockCount > 48) ? 5
                                        : ((players[1].blockCount > 48) ? 5 : 4);
                                break;
                            }
                        }
                        rivalPhase++;
                        break;
                    }
                    case 1:
                    {
                        // Mirror of players[0]'s phase 1. While players[0] is in phases 9 to 17
                        // the rival skips to spawning; otherwise players[0]'s hp10 is reduced by
                        // the rival's calcAttack.
                        switch (gamePhase)
                        {
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            {
                                rivalPhase = 3;
                                break;
                            }
                            default:
                            {
                                if (players[0].hp10 != 0)
                                {
                                    int temp = players[1].calcAttack(players[1].attackMode,
                                            players[0].hp10);
                                    players[0].hp10 -= temp;
                                    if (players[0].hp10 == 0)
                                        players[1].resetStage();
                                    players[1].shiftSlots(players[1].slotMode);
                                    rivalPhase++;
                                }
                                else
                                {
                                    players[1].resetStage();
                                    rivalPhase = 3;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                        players[1].portraitDirty = true;
                        if (players[1].applySlots(players[1].slotMode))
                            rivalPhase++;
                        break;
                    case 3:
                    {
                        // Phase 3 spawns and falls into 4, where think runs once per piece. If the
                        // shared timer is nonzero, the rival drops once at once and the timer is
                        // set to 1.
                        players[1].spawnPiece();
                        rivalPhase++;
                    }
                    case 4:
                    {
                        players[1].think();
                        if (attackTimer != 0)
                        {
                            players[1].drop();
                            rivalStepCount++;
                            attackTimer = 1;
                        }
                        timeOutCount = 0;
                        rivalPhase++;
                    }
                    case 5:
                    {
                        // Phase 5 drops on ticks where attackTimer is 0. players[0]'s machine sets
                        // that value in its phase 0 and at each gravity step of phase 8, so the
                        // rival follows the player's pace. While players[0] is in phase 14, the
                        // rival also drops whenever timeOutCount reaches players[0].time. After
                        // players[1].time counted drops (4 at the start of a match) the rival goes
                        // on to aim.
                        if (attackTimer == 0)
                        {
                            players[1].drop();
                            rivalStepCount++;
                        }
                        else if (gamePhase == 14
                                && timeOutCount >= players[0].time)
                        {
                            timeOutCount = 0;
                            players[1].drop();
                            rivalStepCount++;
                        }
                        if (rivalStepCount >= players[1].time)
                        {
                            rivalStepCount = 0;
                        }
                        else
                            rivalPhase--;
                        rivalPhase++;
                        break;
                    }
                    case 6:
                    {
                        // Phases 6 and 7 repeat turnToTarget and then shiftToTarget until each
                        // returns true. Reaching 35 only resets timeOutCount.
                        if (players[1].turnToTarget())
                        {
                            rivalPhase++;
                            break;
                        }
                        if (timeOutCount >= 35)
                        {
                            timeOutCount = 0;
                        }
                        break;
                    }
                    case 7:
                    {
                        if (players[1].shiftToTarget())
                        {
                            rivalPhase++;
                            break;
                        }
                        if (timeOutCount >= 35)
                        {
                            timeOutCount = 0;
                        }
                        break;
                    }
                    case 8:
                    {
                        // Phase 8 uses the same landing count as players[0]'s phase 8, but without
                        // any key or timer. When dropping is set it calls drop a second time in
                        // the same tick.
                        boolean isBreak = players[1].drop();
                        if (players[1].stallCount > 0)
                            isBreak = false;
                        if (isBreak ? players[1].stallCount == 0 : players[1].index > 0)
                        {
                            players[1].index++;
                        }
                        if (players[1].stallCount > 0)
                            players[1].stallCount++;
                        if (players[1].index > 2)
                        {
                            players[1].index = 0;
                            players[1].stallCount++;
                        }
                        if (players[1].dropLocked)
                        {
                            players[1].index = 0;
                            players[1].stallCount = 0;
                            players[1].dropLocked = false;
                            rivalPhase++;
                        }
                        if (players[1].dropping)
                        {
                            players[1].drop();
                        }
                        break;
                    }
                    // Phases 9 to 17 match players[0]'s: gravity, chain count, effects and match
                    // clearing. They loop back to 10 while chains continue, but each step takes
                    // its own tick.
                    case 9:
                        players[1].chain = 0;
                        rivalPhase++;
                        break;
                    case 10:
                        if (players[1].applyGravity())
                            rivalPhase++;
                        break;
                    case 11:
                        rivalPhase++;
                        break;
                    case 12:
                        rivalPhase++;
                        break;
                    case 13:
                    {
                        players[1].chain++;
                        if (players[1].resolveChains())
                        {
                            if (players[1].maxChain < players[1].chain)
                                players[1].maxChain = players[1].chain;
                            rivalPhase++;
                        }
                        else
                        {
                            players[1].chain = 0;
                            rivalPhase = 0;
                        }
                        break;
                    }
                    case 14:
                    {
                        if (players[1].fadeDone == false)
                        {
                            players[1].fadeDone = players[1].stepAnimation();
                        }
                        if (players[1].phaseDone == false)
                            players[1].phaseDone = players[1].finishPhase();
                        if (players[1].fadeDone && players[1].phaseDone)
                        {
                            rivalPhase++;
                            players[1].fadeDone = false;
                            players[1].phaseDone = false;
                        }
                        break;
                    }
                    case 15:
                        rivalPhase++;
                        break;
                    case 16:
                        rivalPhase++;
                        break;
                    case 17:
                    {
                        if (players[1].clearMatches() || players[1].index > 0)
                        {
                            players[1].index++;
                        }
                        if (players[1].index > 2)
                        {
                            rivalPhase = 10;
                            players[1].index = 0;
                            players[1].resetTops();
                        }
                        break;
                    }
                }
                // lastCol and lastRow place an effect that drawScreen draws. The row falls by one
                // per tick, and once it is below 0 both are set to -128. drawScreen requires
                // lastRow >= 0, so nothing is drawn after that.
                for (int l1 = 0; l1 < 2; l1++)
                {
                    players[l1].lastRow--;
                    if (players[l1].lastRow < 0)
                    {
                        players[l1].lastCol = -128;
                        players[l1].lastRow = -128;
                    }
                }
                // Both counters advance once per play tick after both machines have run, so a
                // counter reset to 0 by a machine reads 1 on the next tick.
                attackTimer++;
                timeOutCount++;
                break;
            }
            case 17:
            {
                // drawScreen advances the game-over shake and moves to state 19 after 26 frames.
                drawScreen();
                return 50;
            }
            case 19:
                // The retry box works only when diff is 0; for any other diff, state 19 does
                // nothing and returns.
                if (diff == 0)
                {
                    players[0].gameOverFlag = false;
                    players[1].gameOverFlag = false;

                    // Two choices, 0 and 1. The same sign fix as on the menu turns -1 into 1.
                    if ((heldKeys & 1) != 0)
                    {
                        cursorPosX--;
                        cursorPosX %= 2;
                        if (cursorPosX < 0)
                            cursorPosX += 2;
                        heldKeys = 0;
                    }
                    else if ((heldKeys & 2) != 0)
                    {
                        cursorPosX++;
                        cursorPosX %= 2;
                        heldKeys = 0;
                    }
                    if ((heldKeys & 16) != 0)
                    {
                        heldKeys = 0;
                        // Choice 1 leaves the match. The same clean-up as reset() frees the
                        // portraits, reloads the menu images and refills img when needed. State 3
                        // then rebuilds the match and goes to the menu.
                        if (cursorPosX == 1)
                        {
                            gameState = 3;
                            for (int j5 = 0; j5 < 6; j5++)
                                fmImg[j5] = null;
                            System.gc();
                            loadImageForId(0);
                            loadImageForId(3);
                            loadImageForId(1);
                            if (img[0] == null || img[1] == null
                                    || img[2] == null || img[3] == null
                                    || img[4] == null)
                            {
                                loadImages(3);
                                for (int j4 = 0; j4 < 5; j4++)
                                    img[j4] = read();
                            }
                            System.gc();
                            cursorPosX = 0;
                            return 50;
                        }
                        // Choice 0 replays at once with the same characters and levels. It repeats
                        // state 3's interval set-up, including the hp1PMode reduction, zeroes the
                        // shake, clears key state and restarts the clock, then goes straight to
                        // play in state 16.
                        PuyoField.resetQueue();
                        gamePhase = 0;
                        players[0].time = 15;
                        players[0].time -= hp1PMode;
                        if (players[0].time < 5)
                            players[0].time = 4;
                        players[0].reset();
                        rivalPhase = 0;
                        players[1].time = 4;
                        players[1].reset();
                        rivalStepCount = 0;
                        speedUpTime = 75000L;
                        jumpStep = 0;
                        bgmState = 0;
                        preBgmState = 0;
                        for (int j2 = 0; j2 < quakeGrid.length; j2++)
                        {
                            for (int l2 = 0; l2 < quakeGrid[0].length; l2++)
                                quakeGrid[j2][l2] = 0;
                        }
                        gameState = 16;
                        System.gc();
                        numPressed = 0;
                        keyReleasedMask = 0;
                        isHoldKey = false;
                        keyState = 0;
                        preKeyState = 0;
                        totalScore = 0;
                        usedTime = System.currentTimeMillis();
                        elapsedTime = System.currentTimeMillis() - usedTime;
                        cursorPosX = 0;
                    }
                    drawScreen();
                }
                return 50;
            default:
                return 50;
        }
        drawScreen();
        return 50;
    }

    /**
     * Clears both top-out flags and swaps the match pictures for the menu ones. The six portrait
     * slots are freed, images 0, 3 and 1 are reloaded, and all of img is re-read from group 3 when
     * any slot is empty.
     */
    public final void reset()
    {
        players[0].gameOverFlag = false;
        players[1].gameOverFlag = false;
        for (int j = 0; j < 6; j++)
            fmImg[j] = null;
        System.gc();
        loadImageForId(0);
        loadImageForId(3);
        loadImageForId(1);
        if (img[0] == null || img[1] == null || img[2] == null
                || img[3] == null || img[4] == null)
        {
            loadImages(3);
            for (imgId = 0; imgId < 5; imgId++)
                img[imgId] = read();
        }
        System.gc();
    }

    // 坐标和尺寸按2倍放大绘制
    private static void drawClippedSprite(Image icon, int destX, int destY,
            int srcX, int srcY, int width, int height)
    {
        // Logical coordinates are doubled for the clip, the position and the source offset alike,
        // while the image itself is not scaled, so callers work in units of two pixels. An 8x8
        // tile at (48, 32) fills the 16x16 pixel square at (96, 64). Anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        g1.setClip(destX * 2, destY * 2, (width) * 2, (height) * 2);
        g1.drawImage(icon, (destX - (srcX)) * 2, (destY - (srcY)) * 2, 20);
        g1.setClip(0, 0, 240, 240);
    }

    /**
     * Same cut-out as drawClippedSprite but in plain pixels: the image is positioned so its (srcX,
     * srcY) lands on (destX, destY), and the clip shows only width by height from there.
     */
    private static void drawClippedImage(Image img, int destX, int destY,
            int srcX, int srcY, int width, int height)
    {
        g1.setClip(destX, destY, width, height);
        g1.drawImage(img, destX - srcX, destY - srcY, 20);
        g1.setClip(0, 0, 240, 240);
    }

    /**
     * Maps a cell code to a picture. Codes 1 to 4 and 5 to 8 use tamaImg 0 to 3, the second range
     * at source x 24. Codes 9 and 10 use tamaImg 6 and 4. The ranges from 0x101 and 0x205 and
     * 0x405 take the same four images with other source offsets. Any other code, 0 included, draws
     * nothing. frame picks an 8-unit row, and a nonzero flip switches to larger variants.
     */
    private static void drawEffect(int idx, int x, int y, int frame, int flip)
    {
        Image img = null;
        int sx;
        sx = 0;
        int f;
        switch (idx)
        {
            case 1:
            case 2:
            case 3:
            case 4:
                img = tamaImg[idx - 1];
                drawClippedSprite(img, x, y, sx, frame * 8, 8, 8);
                break;
            case 5:
            case 6:
            case 7:
            case 8:
                img = tamaImg[idx - 5];
                drawClippedSprite(img, x, y, sx + 24, frame * 8, 8, 8);
                break;
            case 9:
                if (flip == 0)
                {
                    img = tamaImg[6];
                    drawClippedSprite(img, x, y, sx, frame * 8, 8, 8);
                }
                else
                {
                    // With flip set, codes 9 and 10 draw a 32-unit halo from effImg 6 or 5,
                    // alternating between two rows on even and odd frameCount. A 16-unit tile
                    // chosen by flip goes on top; both are centered on the cell's center.
                    int da = frameCount % 2;
                    drawClippedSprite(effImg[6], x - 12, y - 12, sx, 4 * 8 * da,
                            32, 32);
                    img = tamaImg[7];
                    drawClippedSprite(img, x - 4, y - 4, sx, 16 * flip, 16, 16);
                }
                break;
            case 10:
                if (flip == 0)
                {
                    f = frameCount % 3;
                    // drawClippedImage does not double coordinates, so the position is doubled
                    // here by hand. (x - 4) << 1 starts a 16-pixel flash 8 pixels left of and
                    // above the cell, cycling through three rows with frameCount % 3.
                    drawClippedImage(effImg[4], (x - 4) << 1, (y - 4) << 1,
                            0, 2 * 8 * f, 16, 16);
                    img = tamaImg[4];
                    drawClippedSprite(img, x, y, sx, frame * 8, 8, 8);
                }
                else
                {
                    int da = frameCount % 2;
                    drawClippedSprite(effImg[5], x - 12, y - 12, sx, 4 * 8 * da,
                            32, 32);
                    img = tamaImg[5];
                    drawClippedSprite(img, x - 4, y - 4, sx, 16 * flip, 16, 16);
                }
                break;
            case 0x100 + 1:
            case 0x100 + 2:
            case 0x100 + 3:
            case 0x100 + 4:
                if (flip == 0)
                {
                    int num = idx - 0x100;
                    img = tamaImg[num - 1];
                    drawClippedSprite(img, x, y, sx + 24, 0, 8, 8);
                }
                else
                {
                    int num = idx - 0x100;
                    img = tamaImg[num - 1];
                    drawClippedSprite(img, x - 4, y - 4, sx + 8, (flip - 1) * 8 * 2,
                            16, 16);
                }
                break;

            case 0x200 + 5:
            case 0x200 + 6:
            case 0x200 + 7:
            case 0x200 + 8:
                if (flip == 0)
                {
                    int num = idx - 0x200;
                    img = tamaImg[num - 5];
                    drawClippedSprite(img, x, y, sx, 0, 8, 8);
                }
                else
                {
                    int num = idx - 0x200;
                    img = tamaImg[num - 5];
                    drawClippedSprite(img, x, y, sx + 32, (flip - 1) * 8 * 2, 8,
                            16);
                }
                break;
            case 0x400 + 5:
            case 0x400 + 6:
            case 0x400 + 7:
            case 0x400 + 8:
                if (flip == 0)
                {
                    int num = idx - 0x400;
                    img = tamaImg[num - 5];
                    drawClippedSprite(img, x, y, sx, 0, 8, 8);
                }
                else
                {
                    int num = idx - 0x400;
                    img = tamaImg[num - 5];
                    drawClippedSprite(img, x, y, sx + 32, (flip - 1) * 8 * 2, 8,
                            16);
                }
                break;

            default:
                return;
        }
    }

    /**
     * Paints the offscreen frame in passes: a background pass on gameState, then a header pass on
     * preGameState for the selection states. Next comes either the pause picture, which ends the
     * call, or a foreground pass on gameState. The phase overlays for both fields' pieces come
     * last. State 17's pass also changes state: it advances the shake and leaves for 19.
     */
    private static void drawScreen()
    {
        switch (gameState)
        {
            case 1:
                g1.setColor(0, 0, 0);
                g1.fillRect(0, 0, 240, 240);
                // The loading frame cycles through images 6, 7 and 8 as batches finish; after the
                // batch at tick 40 loadNum is 2, so image 8 shows.
                drawImageById(6 + loadNum % 3, 120, 200);
                break;
            case 2:
                g1.setColor(255, 255, 255);
                g1.fillRect(0, 0, 240, 240);
                if (introImage >= 0)
                    drawImageById(11 + introImage, 36, 103);
                break;
            case 4:
                g1.setColor(255, 255, 255);
                g1.fillRect(0, 0, 240, 240);
                g1.drawImage(img[0], 0, 0, 20);
                g1.drawImage(img[1], 75, 217, 20);
                // Each menu item is a 40x20 cut from images[0], taken i * 40 across.
                for (int i = 0; i < 4; i++)
                {
                    // 选中的菜单项取上半部分图块
                    int srcY = (cursorPosX == i) ? 0 : 20;
                    switch (i)
                    {
                        case 0:
                            drawFrame(0, 50, 130, 40, 20, 0, srcY);
                            break;
                        case 1:
                            drawFrame(0, 130, 130, 40, 20, 40, srcY);
                            break;
                        case 2:
                            drawFrame(0, 50, 170, 40, 20, 80, srcY);
                            break;
                        case 3:
                            drawFrame(0, 130, 170, 40, 20, 120, srcY);
                            break;
                    }
                }
                break;
            case 5:
                g1.setColor(0, 0, 0);
                g1.fillRect(0, 0, 240, 240);
                drawImageById(1, 102, 35);
                drawFrame(2, 60, 110, 18, 18, 0, 0);
                drawFrame(2, 79, 110, 18, 18, 18, 0);
                // The music switch shows the cell at x 144 when music is on and at 126 when it is
                // off.
                drawFrame(2, 150, 110, 18, 18, musicEnable ? 144 : 126, 36);
                drawFrame(2, 60, 150, 18, 18, 36, 0);
                drawFrame(2, 79, 150, 18, 18, 54, 0);
                break;
            case 6:
                g1.setColor(0, 0, 0);
                g1.fillRect(0, 0, 240, 240);
                drawImageById(3, 0, 0);
                break;
            case 12:
            case 13:
                g1.setColor(255, 255, 255);
                g1.fillRect(0, 0, 240, 240);
                // Tiles img[4] in a 4 by 4 grid at 64 by 67 steps, which spans 256 by 268 pixels,
                // past the 240-pixel buffer on both axes.
                for (int i = 0; i < 4; i++)
                {
                    for (int j = 0; j < 4; j++)
                        g1.drawImage(img[4], i * 64, j * 67, 20);
                }
                // Character portraits sit in img[3] as 60x60 cells, three per row. Cursor 4 gives
                // column 1, row 1, so the cut starts at (60, 60).
                drawClippedImage(img[3], 34, 87, cursorPosX % 3 * 30 * 2,
                        cursorPosX / 3 * 30 * 2, 60, 60);
                g1.setColor(255, 255, 255);
                break;
            case 14:
            case 15:
            {
                for (int i = 0; i < 4; i++)
                {
                    for (int j = 0; j < 4; j++)
                        g1.drawImage(img[4], i * 64, j * 67, 20);
                }
                PuyoField chosen = (players[1].character == -1) ? players[0] : players[1];
                drawClippedImage(img[3], 34, 87, chosen.character % 3 * 30 * 2,
                        chosen.character / 3 * 30 * 2, 60, 60);
                // Level pictures are 61x53 cells in img[2], four per row, so level index 5 cuts
                // from (61, 53).
                drawClippedImage(img[2], 152, 141, cursorPosX % 4 * 61,
                        cursorPosX / 4 * 53, 61, 53);
                // Levels 0 to 4, 5 to 9 and 10 to 13 form three groups that pick the label frames.
                // Below them are drawn the 1-based level number, the frame at offset 80 of the
                // digit strip and the constant 14.
                int[] levelGroup = { 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2 };
                if (cursorPosX < 14)
                {
                    g1.setColor(0, 0, 0);
                    if (levelGroup[cursorPosX] == 0)
                    {
                        drawFrame(2, 172, 100, 36, 18, 108, 0);
                    }
                    else
                    {
                        if (levelGroup[cursorPosX] == 1)
                            drawFrame(2, 172, 100, 18, 18, 144, 0);
                        else
                            drawFrame(2, 172, 100, 18, 18, 162, 0);
                        drawFrame(2, 190, 100, 18, 18, 126, 0);
                    }
                    drawNumber(4, cursorPosX + 1, 176, 124);
                    drawFrame(4, 184, 124, 8, 14, 80, 0);
                    drawNumber(4, 14, 206, 124);
                }
                break;
            }
            case 16:
            case 17:
                g1.drawImage(imgStage, 0, 0, 20);
                // Both flags are set just before they are tested, so the portraits are repainted
                // on every frame of states 16 and 17. A missing portrait is replaced by a filled
                // rectangle of the portrait's size.
                players[0].portraitDirty = true;
                players[1].portraitDirty = true;
                if (players[0].portraitDirty)
                {
                    if (fmImg[0] != null)
                        g1.drawImage(fmImg[0], 0, 24, 20);
                    else
                    {
                        g1.setColor(82, 40, 156);
                        g1.fillRect(0, 24, 96, 208);
                    }
                    players[0].portraitDirty = false;
                }
                // The rival portrait is skipped while rivalPhase holds 256.
                if (rivalPhase != 256 && players[1].portraitDirty)
                {
                    if (fmImg[3] != null)
                        g1.drawImage(fmImg[3], 144, 24, 20);
                    else
                    {
                        g1.setColor(82, 40, 156);
                        g1.fillRect(144, 24, 96, 208);
                    }
                    players[1].portraitDirty = false;
                }
                // During gamePhase 2 the left slot shows fmImg[2] and the right fmImg[4]; during
                // rivalPhase 2 they show fmImg[1] and fmImg[5]. Each swap marks both portraits for
                // repainting.
                if (charImgLoaded)
                {
                    if (gamePhase == 2)
                    {
                        if (fmImg[2] != null)
                            g1.drawImage(fmImg[2], 0, 24, 20);
                        if (fmImg[4] != null)
                            g1.drawImage(fmImg[4], 144, 24, 20);
                        else
                        {
                            g1.setColor(82, 40, 156);
                            g1.fillRect(144, 24, 96, 208);
                        }
                        players[0].portraitDirty = true;
                        players[1].portraitDirty = true;
                    }
                    if (rivalPhase == 2)
                    {
                        if (fmImg[1] != null)
                            g1.drawImage(fmImg[1], 0, 24, 20);
                        if (fmImg[5] != null)
                            g1.drawImage(fmImg[5], 144, 24, 20);
                        else
                        {
                            g1.setColor(82, 40, 156);
                            g1.fillRect(144, 24, 96, 208);
                        }
                        players[0].portraitDirty = true;
                        players[1].portraitDirty = true;
                    }
                }
                break;
            default:
                break;
        }
        // Header for the selection states, based on the state the tick began in. While the rival's
        // level is still unset the header is built from three frames; afterwards it is one 90-wide
        // frame.
        switch (preGameState)
        {
            case 12:
            case 13:
            case 14:
            case 15:
                if (players[1].attackMode == -1)
                {
                    drawFrame(2, 20, 35, 54, 18, 72, 18);
                    drawFrame(2, 74, 35, 18, 18, 162, 18);
                    drawFrame(2, 92, 35, 18, 18, 144, 18);
                }
                else
                {
                    drawFrame(2, 20, 35, 90, 18, 72, 18);
                }
                drawFrame(2, 110, 35, 126, 18, 0, 36);
                break;
            default:
                break;
        }
        // While the pause menu is up, its picture is drawn and every later pass is skipped,
        // including the piece overlays.
        if (menuFlag)
        {
            drawImageById(5, 102, 120);
            return;
        }
        switch (gameState)
        {
            case 4:
                // The marker tl[3] sits left of the selected item, following the same 2x2 layout
                // as the menu cells.
                switch (cursorPosX)
                {
                    case 0:
                        g1.drawImage(tl[3], 20, 130, 20);
                        break;
                    case 1:
                        g1.drawImage(tl[3], 100, 130, 20);
                        break;
                    case 2:
                        g1.drawImage(tl[3], 20, 170, 20);
                        break;
                    case 3:
                        g1.drawImage(tl[3], 100, 170, 20);
                        break;
                }
                break;
            case 5:
                switch (cursorPosX)
                {
                    case 0:
                        g1.drawImage(tl[3], 30, 110, 20);
                        break;
                    case 1:
                        g1.drawImage(tl[3], 30, 150, 20);
                        break;
                }
                break;
            case 12:
            case 13:
                drawClippedImage(effImg[10], 56, 73, 0, 0, 16, 14);
                drawClippedImage(effImg[10], 56, 147, 0, 14, 16, 14);
                break;
            case 14:
            case 15:
                drawClippedImage(effImg[10], 212, 155, 0, 30, 16, 16);
                drawClippedImage(effImg[10], 137, 155, 0, 46, 16, 16);
                break;
            case 16:
            {
                // side starts at 1 and counts down, so players[0]'s flashing marks go at logical x
                // 72 and players[1]'s at x 0. Each player's marks show on frames where frameCount
                // is a multiple of 5 and that player's hp10 is nonzero.
                int side = 1;
                for (int p = 0; p < 2; p++)
                {
                    if (players[p].hp10 != 0 && frameCount % 5 == 0)
                    {
                        for (int k = 0; k < 6; k++)
                        {
                            drawClippedImage(effImg[9], (k * 8 + side * 72) * 2 + 6, 16, 12, 0, 4, 6);
                            drawClippedImage(effImg[9], (k * 8 + side * 72) * 2 + 6, 234, 12, 0, 4, 6);
                        }
                    }
                    side--;
                }
                for (int p = 0; p < 2; p++)
                {
                    // A mark with lastRow from 1 to 8 also gets a column of three tiles at logical
                    // y 76, 84 and 92. The 8x32 animation at the mark cycles through four rows
                    // with frameCount % 4.
                    if (players[p].lastRow >= 0)
                    {
                        if (players[p].lastRow > 0 && players[p].lastRow < 9)
                        {
                            for (int k = 0; k < 3; k++)
                                drawClippedSprite(effImg[3], players[p].lastCol * 8 + p * 72,
                                        68 + (k + 1) * 8, 0, 8 * (frameCount % 5), 8, 8);
                        }
                        int anim = frameCount % 4;
                        drawClippedSprite(effImg[2], players[p].lastCol * 8 + p * 72 + 1,
                                players[p].lastRow * 8 + 12, 0, anim * 8 * 4, 8, 32);
                    }
                }
                // Each field's next pair is previewed in a column, players[0]'s at logical x 48
                // and players[1]'s at 64. Both are hidden while rivalPhase holds 256.
                if (rivalPhase != 256)
                {
                    drawEffect(players[0].nextColors[0], 48, 32, 0, 0);
                    drawEffect(players[0].nextColors[1], 48, 24, 0, 0);
                    drawEffect(players[1].nextColors[0], 64, 32, 0, 0);
                    drawEffect(players[1].nextColors[1], 64, 24, 0, 0);
                }
                int[] digits = new int[7];
                for (int p = 0; p < 2; p++)
                {
                    // rowY picks the row of the digit strip: 0 for players[0] and 10 for
                    // players[1].
                    int rowY = p == 0 ? 0 : 10;
                    if (rivalPhase != 256)
                    {
                        // 分数最高位之前的零不显示
                        boolean started = false;
                        int score = players[p].score;
                        for (int pos = 0; pos < 7; pos++)
                        {
                            // -score % 10 stores each digit as 0 or a negative value, so a
                            // negative entry marks a nonzero digit. Score 305 gives -5, 0, -3 and
                            // four zeros. From the top, the four leading zeros draw the cell at x
                            // 70; -3 starts the number at x 21, then 0 draws at x 0 and 5 at x 35.
                            // Only seven digits are kept, and a score of 0 draws seven cells at x
                            // 70.
                            digits[pos] = -score % 10;
                            score /= 10;
                        }
                        for (int pos = 6; pos >= 0; pos--)
                        {
                            if (digits[pos] < 0 && !started)
                                started = true;
                            drawClippedImage(effImg[7], 64 - pos * 10 + p * 164, 2,
                                    started ? -digits[pos] * 7 : 70, rowY, 7, 10);
                        }
                        // hp10 is shown as three 11x18 digits, units on the right, each animating
                        // through three rows. For example, 100 draws 0, 0 and then 1 to the left.
                        int hp = players[p].hp10;
                        int hpFrame = frameCount % 3;
                        for (int pos = 0; pos < 3; pos++)
                        {
                            drawClippedImage(effImg[8], 122 - pos * 13 + p * 8, (56 + p * 12) * 2 + 1,
                                    hp % 10 * 11, 18 * hpFrame, 11, 18);
                            hp /= 10;
                        }
                    }
                    for (int col = 0; col < 6; col++)
                    {
                        // Rows 0 and 1 are never drawn. Row 2 lands at logical y 12 and each
                        // further row 8 lower, with players[1]'s field shifted 72 to the right.
                        // Cells with row at most topRows[col] animate with the field's index; the
                        // rest use frame 0.
                        for (int row = 2; row < 15; row++)
                        {
                            int posX = col * 8 + p * 72;
                            int posY = (row - 2) * 8 + 12;
                            int cell = players[p].getCell(col, row);
                            if (cell != 0)
                            {
                                drawEffect(cell, posX, posY,
                                        row <= players[p].topRows[col] ? players[p].index : 0,
                                        players[p].phase);
                            }
                            // Marks are stored above 2048. Codes 9 and 10 use tamaImg 6 and 4, and
                            // codes 1 to 8 use tamaImg code - 1. effectFrame 0 to 7 draws a burst
                            // from effImg[0] under the tile; from 8 on, a 16-unit effImg[1]
                            // animation replaces both.
                            int mark = players[p].getMark(col, row) - 2048;
                            if (mark > 0)
                            {
                                if (players[p].effectFrame < 8)
                                {
                                    if (players[p].effectFrame == 0)
                                        drawClippedImage(effImg[0], (posX - 4) * 2 + 1,
                                                (posY - 4) * 2 + 12, 0, 1, 30, 8);
                                    else
                                        drawClippedImage(effImg[0], (posX - 4) * 2 + 1,
                                                (posY - 4) * 2, 0, 16 * players[p].effectFrame * 2 - 12, 30, 32);
                                    drawClippedSprite(tamaImg[mark == 9 ? 6 : (mark == 10 ? 4 : mark - 1)],
                                            posX, posY, 0, 24, 8, 8);
                                }
                                else
                                {
                                    drawClippedSprite(effImg[1], posX - 4, posY - 4, 0,
                                            (players[p].effectFrame - 8) * 8 * 2, 16, 16);
                                }
                            }
                        }
                    }
                }
                // Intro sprite path in logical y: it rises from 240 at 0 ms to 190 at 1250 ms
                // (elapsed / 25) and holds at 190 until 2000 ms. It then climbs one unit per 5 ms,
                // reaching 90 at 2500 ms and -10 at 3000 ms.
                if (elapsedTime < 3000L)
                {
                    if (elapsedTime < 1250L)
                        drawClippedSprite(effImg[11], 44, 240 - (int) (elapsedTime / 25L), 0, 0, 32, 16);
                    else if (elapsedTime < 2000L)
                        drawClippedSprite(effImg[11], 44, 190, 0, 0, 32, 16);
                    else
                        drawClippedSprite(effImg[11], 44, 190 - (int) ((elapsedTime - 2000L) / 5L), 0, 0, 32, 16);
                }
                break;
            }
            case 17:
                // Both phases are zeroed, so the piece overlays stop during the game-over scene.
                gamePhase = 0;
                rivalPhase = 0;
                for (int p = 0; p < 2; p++)
                {
                    // Only a topped-out field is shaken. Cells at an even column and even row add
                    // the x offset and the rest subtract it, so neighbours part sideways. Each
                    // field then gets a label from effImg[11], at source row 32 for a topped-out
                    // field and 16 otherwise.
                    if (players[p].gameOverFlag)
                    {
                        for (int col = 0; col < 6; col++)
                        {
                            for (int row = 2; row < 15; row++)
                            {
                                int cell;
                                if ((cell = players[p].getCell(col, row)) != 0)
                                {
                                    int posX;
                                    if (col % 2 == 0 && row % 2 == 0)
                                        posX = (col << 3) + p * 72 + quakeGrid[col + 6 * row][0];
                                    else
                                        posX = (col << 3) + p * 72 - quakeGrid[col + 6 * row][0];
                                    drawEffect(cell, posX, (row - 2 << 3) + quakeGrid[col + 6 * row][1] + 12,
                                            0, players[p].phase);
                                }
                            }
                        }
                        drawClippedSprite(effImg[11], 8 + p * 72, 90, 0, 32, 32, 16);
                    }
                    else
                    {
                        drawClippedSprite(effImg[11], 8 + p * 72, 90, 0, 16, 32, 16);
                    }
                }
                // All 90 offsets grow each frame by a randomInt(2) term plus that frame's
                // jumpPiece drift, so the scatter accumulates. After 26 frames jumpStep passes the
                // table's end and state 19 takes over.
                for (int col = 0; col < 6; col++)
                {
                    for (int row = 0; row < 15; row++)
                    {
                        for (int axis = 0; axis < 2; axis++)
                        {
                            int[] offset = quakeGrid[col + 6 * row];
                            if (axis == 0)
                                offset[axis] = offset[axis] + (2 * randomInt(2) + jumpPiece[axis][jumpStep] / 6);
                            else
                                offset[axis] = offset[axis] + (4 * randomInt(2) + jumpPiece[axis][jumpStep] / 2);
                        }
                    }
                }
                jumpStep++;
                if (jumpStep > jumpPiece[0].length - 1)
                    gameState = 19;
                break;
            case 19:
                if (diff == 0)
                {
                    g1.setColor(255, 20, 147);
                    g1.fillRect(30, 50, 180, 110);
                    g1.setColor(16777215);
                    drawFrame(2, 84, 70, 72, 18, 0, 18);
                    drawFrame(2, 84, 110, 18, 18, 36, 0);
                    drawFrame(2, 138, 110, 18, 18, 54, 0);
                    // Retry box: the marker moves 40 pixels down for choice 1.
                    g1.drawImage(tl[3], 54, 70 + cursorPosX * 40, 20);
                }
                break;
            default:
                break;
        }
        // The pieces are drawn last, on top. During gamePhase 2 these are the placements whose
        // score is not -1 and whose row is 2 to 14. During phases 4 to 8 of play they are the
        // falling pair's two cells, each drawn once it has reached row 2.
        switch (gamePhase)
        {
            case 2:
                for (int k = 0; k < players[0].placements.length; k++)
                {
                    if (players[0].placementScores[k] != -1 && players[0].placements[k][1] >= 2
                            && players[0].placements[k][1] <= 14)
                        drawEffect(players[0].placementScores[k], players[0].placements[k][0] * 8,
                                (players[0].placements[k][1] - 2) * 8 + 12, 0, 0);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (gameState == 16)
                {
                    if (players[0].rows[0] >= 2)
                        drawEffect(players[0].colors[0], players[0].cols[0] * 8,
                                (players[0].rows[0] - 2) * 8 + 12, players[0].index, players[0].phase);
                    if (players[0].rows[1] >= 2)
                        drawEffect(players[0].colors[1], players[0].cols[1] * 8,
                                (players[0].rows[1] - 2) * 8 + 12, players[0].index, players[0].phase);
                }
                break;
            default:
                break;
        }
        // The same overlays for the rival, shifted 72 units right.
        switch (rivalPhase)
        {
            case 2:
                for (int k = 0; k < players[1].placements.length; k++)
                {
                    if (players[1].placementScores[k] != -1 && players[1].placements[k][1] >= 2
                            && players[1].placements[k][1] <= 14)
                        drawEffect(players[1].placementScores[k], 72 + players[1].placements[k][0] * 8,
                                (players[1].placements[k][1] - 2) * 8 + 12, 0, 0);
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                if (gameState == 16)
                {
                    if (players[1].rows[0] >= 2)
                        drawEffect(players[1].colors[0], 72 + players[1].cols[0] * 8,
                                (players[1].rows[0] - 2) * 8 + 12, players[1].index, players[1].phase);
                    if (players[1].rows[1] >= 2)
                        drawEffect(players[1].colors[1], 72 + players[1].cols[1] * 8,
                                (players[1].rows[1] - 2) * 8 + 12, players[1].index, players[1].phase);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cuts a width by height pixel piece out of images[id] starting at (offsetX, offsetY), places
     * it at (x, y), then restores the full clip.
     */
    private static void drawFrame(int id, int x, int y, int width,
            int height, int offsetX, int offsetY)
    {
        g1.setClip(x, y, width, height);
        g1.drawImage(images[id], x - offsetX, y - offsetY, 20);
        g1.setClip(0, 0, 240, 240);
    }

    /**
     * Draws value right-aligned to x, one 8x14 cell per digit, taken from a strip in images[i]
     * ordered 1 to 9 and then 0. For 14 at x 206, digit 4 sits at strip offset 24 and lands in 198
     * to 205; digit 1 sits at offset 0 and lands in 190 to 197.
     */
    private static void drawNumber(int i, int value, int x, int y)
    {
        int digit;
        int digitPos;
        int dig = 0;
        while (value >= 10)
        {
            dig++;
            digit = value % 10;
            digitPos = (digit == 0) ? 9 : (digit - 1);
            g1.setClip(x - 8 * dig, y, 8, 14);
            g1.drawImage(images[i], x - 8 * digitPos - 8 * dig, y, 20);
            g1.setClip(0, 0, 240, 240);
            value /= 10;
        }
        dig++;
        digit = value % 10;
        digitPos = (digit == 0) ? 9 : (digit - 1);
        g1.setClip(x - 8 * dig, y, 8, 14);
        g1.drawImage(images[i], x - 8 * digitPos - 8 * dig, y, 20);
        g1.setClip(0, 0, 240, 240);
    }

    /**
     * Loads the picture on first use, so states may free entries of images and rely on this to
     * bring them back.
     */
    private static void drawImageById(int id, int x, int y)
    {
        if (images[id] == null)
            loadImageForId(id);
        g1.drawImage(images[id], x, y, 20);
    }

    private static void loadImageCharacter(int player, int id)
    {
        System.out.println("loadImageCharacter(" + player + "," + id + ")");
        fmImg[player * 3] = null; //每次重置一下角色图片，减少空间占用
        fmImg[player * 3 + 1] = null;
        fmImg[player * 3 + 2] = null;
        System.gc();
        // The character index is reduced modulo 7 before its three frames are loaded. A failed
        // first frame turns off the phase-2 portrait swaps.
        id %= 7;
        fmImg[player * 3] = loadImage(id, 0);
        fmImg[player * 3 + 1] = loadImage(id, 1);
        fmImg[player * 3 + 2] = loadImage(id, 2);
        if (fmImg[player * 3] == null)
            charImgLoaded = false;
        // A local Graphics on imgStage, shadowing the field, repaints the stage decorations from
        // tl at fixed spots. tl is filled at loading tick 40, before any match.
        Graphics g1 = imgStage.getGraphics();
        g1.drawImage(tl[0], 96, 0, 20);
        g1.drawImage(tl[1], 0, 232, 20);
        g1.drawImage(tl[1], 144, 232, 20);
        g1.drawImage(tl[2], 0, 0, 20);
        g1.drawImage(tl[2], 144, 0, 20);
    }

    private static void loadImageBatch()
    {
        // Tick 5 allocates every image array except fmImg and loads the loading and intro pictures
        // first, so the loading screen can draw from that same tick.
        if (loadI == 5)
        {
            tl = new Image[4];
            effImg = new Image[12];
            tamaImg = new Image[8];
            img = new Image[5];
            images = new Image[15];
            loadImageForId(6);
            loadImageForId(7);
            loadImageForId(8);
            loadImageForId(11);
            loadImageForId(12);
            loadImageForId(13);
            loadImageForId(14);
            System.out.println("loadImageByID(IMG_LOAD1)");
        }
        // Later milestones fill one group per call: images 0 to 5 at 20, the portrait array at 21,
        // then tl, effImg, tamaImg and img from groups 0 to 3 at 40, 60, 80 and 100. Each group is
        // opened with loadImages, then read() is called once per slot in order. Every batch except
        // the one at 21 raises loadNum.
        if (loadI == 20)
        {
            for (int j = 0; j < 6; j++)
                loadImageForId(j);
            loadNum++;
            System.out.println("loadImageByID(IMG_EX_MAX)");
        }
        if (loadI == 21)
        {
            fmImg = new Image[6];
        }
        if (loadI == 40)
        {
            loadImages(0);
            for (int j1 = 0; j1 < 4; j1++)
                tl[j1] = read();
            loadNum++;
            System.out.println("loadImageByID(IMG_TIT_MAX)");
        }
        if (loadI == 60)
        {
            loadImages(1);
            for (int k = 0; k < 12; k++)
                effImg[k] = read();
            loadNum++;
            System.out.println("loadImageByID(IMG_EFF_MAX)");
        }
        if (loadI == 80)
        {
            loadImages(2);
            for (int k1 = 0; k1 < 8; k1++)
                tamaImg[k1] = read();
            loadNum++;
            System.out.println("loadImageByID(IMG_TAMA_MAX)");
        }
        if (loadI == 100)
        {
            loadImages(3);
            for (int l1 = 0; l1 < 5; l1++)
                img[l1] = read();
            loadNum++;
            System.out.println("loadImageByID(IMG_TMP_MAX)");
        }
    }

    private static void initGameData()
    {
        // Called once, at loading tick 1. quakeGrid holds one offset pair per cell of a 6 by 15
        // field.
        players = new PuyoField[2];
        players[0] = new PuyoField();
        players[1] = new PuyoField();
        quakeGrid = new int[90][2];
    }

}
