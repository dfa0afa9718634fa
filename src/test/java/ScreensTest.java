/*
 * Plays the screens around a match through Phone's key taps and checks GameMidlet's and
 * GameScreen's static state after each step: menu, sound and help, match setup, pause and quit,
 * game over and its dialog, the total after a win, the host hiding or pausing the game, the music
 * and key handling. Every test starts at the main menu with music on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The screens around the match, played through the keys as a player plays them. */
public class ScreensTest {

    @Before
    public void atMainMenu() {
        Phone.start();
        Phone.toMenu();
        // Music is switched back on through item 1, where FIRE toggles it, so each test starts
        // with it on.
        if (!GameMidlet.musicEnable) {
            Phone.select(1);
            Phone.tap(Phone.FIRE);
            Phone.toMenu();
        }
    }

    private static int cursor() {
        return (int) Phone.screen("cursorPosX");
    }

    private static boolean empty(PuyoField field) {
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 15; row++) {
                if (field.getCell(col, row) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Gives the attacker so much attack power that the other field fills up, and waits for the game over;
     * your pairs drop fast while the rival buries you, and fall at their own pace while you bury the rival.
     */
    private static void bury(int attacker) {
        // Both players' attack patterns are set to 0 so the fill does not depend on what
        // startMatch chose.
        Phone.serially(() -> {
            Phone.player(attacker).hp10 = 999;
            Phone.player(0).attackMode = 0;
            Phone.player(0).slotMode = 0;
            Phone.player(1).attackMode = 0;
            Phone.player(1).slotMode = 0;
        });
        // gameState 17 is the game over awaited here, for up to 3000 frames.
        int key = attacker == 1 ? Phone.DOWN : Phone.UP;
        Phone.press(key);
        Phone.until(() -> GameMidlet.gameState == 17, 3000);
        Phone.release(key);
    }

    private static void dialogLine(int line) {
        Phone.until(() -> GameMidlet.gameState == 19, 60);
        while (cursor() != line) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.FIRE);
    }

    @Test
    public void mainMenuCursorMovesOverTheFourItemsAndSelectOpensOne() {
        // The four items sit in a 2 by 2 grid: up and down flip the cursor's 2s bit, left and
        // right its 1s bit, so from 0 the cursor goes 2, 3, 1, 0.
        int start = cursor();
        Phone.tap(Phone.DOWN);
        assertEquals(start ^ 2, cursor());
        Phone.tap(Phone.RIGHT);
        assertEquals(start ^ 3, cursor());
        Phone.tap(Phone.UP);
        assertEquals(start ^ 1, cursor());
        Phone.tap(Phone.LEFT);
        assertEquals(start, cursor());
        Phone.select(1);
        assertEquals(5, GameMidlet.gameState);
    }

    @Test
    public void soundScreenSwitchesMusicOffAndOnAndReturns() {
        Phone.select(1);
        assertEquals(5, GameMidlet.gameState);
        // On the sound screen FIRE toggles music, and DOWN then FIRE goes back to the menu,
        // gameState 4.
        Phone.tap(Phone.FIRE);
        assertFalse(GameMidlet.musicEnable);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(4, GameMidlet.gameState);
        Phone.frames(3);
        assertEquals("no music while it is off", -1, GameMidlet.currentTrack);
        Phone.select(1);
        Phone.tap(Phone.FIRE);
        assertTrue(GameMidlet.musicEnable);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(4, GameMidlet.gameState);
    }

    @Test
    public void helpScreenReturnsToTheMenu() {
        Phone.select(2);
        assertEquals(6, GameMidlet.gameState);
        Phone.tap(Phone.FIRE);
        assertEquals(4, GameMidlet.gameState);
    }

    @Test
    public void matchSetupPicksCharactersAndPatternsThenStartsWithEmptyFields() {
        // Your character 2, rival pattern 5, rival character 4 and your pattern 13; your pattern
        // sets both attackMode and slotMode.
        Phone.startMatch(2, 5, 4, 13);
        assertEquals(2, Phone.player(0).character);
        assertEquals(5, Phone.player(1).attackMode);
        assertEquals(4, Phone.player(1).character);
        assertEquals(13, Phone.player(0).attackMode);
        assertEquals(13, Phone.player(0).slotMode);
        for (Object portrait : (Object[]) Phone.screenObject("fmImg")) {
            assertNotNull(portrait);
        }
        assertTrue(empty(Phone.player(0)));
        assertTrue(empty(Phone.player(1)));
    }

    @Test
    public void leftSoftKeyPausesAndResumesAndRightSoftKeyQuitsToACleanMenu() {
        Phone.startMatch(0, 0, 1, 0);
        Phone.tap(Phone.SOFT_LEFT);
        assertTrue(GameMidlet.menuFlag);
        assertNotNull("pause image", GameMidlet.images[5]);
        long time = Phone.screen("elapsedTime");
        Phone.frames(10);
        assertEquals("the match stands still", time, Phone.screen("elapsedTime"));
        Phone.tap(Phone.SOFT_LEFT);
        assertFalse(GameMidlet.menuFlag);
        Phone.frames(3);
        assertNotEquals(time, Phone.screen("elapsedTime"));

        // A pair is dropped first so the quit has a non-empty field to clear; quitting from the
        // pause frees images[5].
        Phone.press(Phone.DOWN);
        Phone.until(() -> !empty(Phone.player(0)), 400);
        Phone.release(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.until(() -> GameMidlet.gameState == 4, 20);
        assertFalse(GameMidlet.menuFlag);
        assertNull(GameMidlet.images[5]);

        // A new match after quitting starts with no field, score, attack power or game over left
        // from the old one.
        Phone.startMatch(0, 0, 1, 0);
        assertTrue(empty(Phone.player(0)));
        assertEquals(0, Phone.player(0).score);
        assertEquals(0, Phone.player(1).hp10);
        assertFalse(Phone.player(0).gameOverFlag);
    }

    @Test
    public void yourToppingOutShakesThenTheDialogRestartsOrReturnsToTheMenu() {
        Phone.startMatch(0, 0, 1, 0);
        bury(1);
        assertTrue(Phone.player(0).gameOverFlag);
        // Row 0 or 1 of column 2 is where your next pair would have appeared.
        assertTrue("the pair could not appear", Phone.player(0).getCell(2, 0) != 0 || Phone.player(0).getCell(2, 1) != 0);
        assertEquals("loss music", 3, GameMidlet.currentTrack);
        dialogLine(0);
        assertEquals(16, GameMidlet.gameState);
        assertTrue(empty(Phone.player(0)));
        assertTrue(empty(Phone.player(1)));
        // The second burial waits out the count-down first, as startMatch does.
        Phone.until(() -> Phone.screen("elapsedTime") >= 3000, 100);
        bury(1);
        dialogLine(1);
        Phone.until(() -> GameMidlet.gameState == 4, 10);
    }

    @Test
    public void rivalToppingOutAddsScoreAndBonusesToTheTotal() {
        Phone.startMatch(0, 0, 1, 0);
        bury(0);
        PuyoField you = Phone.player(0);
        assertTrue(Phone.player(1).gameOverFlag);
        assertEquals("win music", 2, GameMidlet.currentTrack);
        // Your score plus the time bonus for whole elapsed seconds (65432 ms gives 65), the combo
        // score for your longest chain and the leftover attack power through scaleByTen.
        long expected = you.score + ScoreCalc.timeBonus((int) (Phone.screen("elapsedTime") / 1000L))
                + ScoreCalc.comboScore(you.maxChain) + ScoreCalc.scaleByTen(you.hp10);
        assertTrue(you.hp10 > 0);
        assertEquals(expected, Phone.screen("totalScore"));
    }

    @Test
    public void hostHidingOrPausingTheGamePausesTheMatchAndClearsKeys() {
        Phone.startMatch(0, 0, 1, 0);
        // LEFT is held for seven frames so there are key states for the hide to clear.
        Phone.press(Phone.LEFT);
        Phone.frames(7);
        Phone.show(new Form("call"));
        assertTrue(GameMidlet.isStop);
        assertTrue(GameMidlet.menuFlag);
        // The OR is 0 only when keyState, preKeyState and numPressed are all 0.
        assertEquals(0, GameMidlet.keyState | GameMidlet.preKeyState | GameMidlet.numPressed);
        // LEFT is released while the form is shown; once the game is back it stays paused, with no
        // music.
        Phone.release(Phone.LEFT);
        Phone.show(GameMidlet.gameCanvas);
        Phone.until(() -> !GameMidlet.isStop, 20);
        assertTrue(GameMidlet.menuFlag);
        assertEquals(-1, GameMidlet.currentTrack);
        Phone.tap(Phone.SOFT_LEFT);
        // Resuming plays a match track, 4 or 5 as the music test shows.
        Phone.until(() -> GameMidlet.currentTrack >= 4, 20);

        Phone.press(Phone.LEFT);
        Phone.frames(7);
        // pauseApp is called on the event thread; isStop later clears by itself, with the music
        // left stopped.
        Phone.serially(() -> MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp());
        assertTrue(GameMidlet.isStop);
        assertTrue(GameMidlet.menuFlag);
        assertEquals(0, GameMidlet.keyState | GameMidlet.preKeyState | GameMidlet.numPressed);
        Phone.release(Phone.LEFT);
        Phone.until(() -> !GameMidlet.isStop, 20);
        assertEquals("music stopped", -1, GameMidlet.currentTrack);
    }

    @Test
    public void eachScreenPlaysItsTrackAndStopsThePreviousOne() {
        // Track 0 plays on the main menu and track 1 from match setup on.
        Phone.until(() -> GameMidlet.currentTrack == 0, 10);
        Player menu = ((GameMidlet) MIDletBridge.getCurrentMIDlet()).musicPlayers[0];
        assertEquals(Player.STARTED, menu.getState());
        Phone.select(0);
        Phone.until(() -> GameMidlet.currentTrack == 1, 10);
        assertNotEquals(Player.STARTED, menu.getState());
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.until(() -> Phone.screen("elapsedTime") >= 3000, 100);
        Phone.until(() -> GameMidlet.currentTrack == 4 || GameMidlet.currentTrack == 5, 10);
        Player match = ((GameMidlet) MIDletBridge.getCurrentMIDlet()).musicPlayers[GameMidlet.currentTrack];
        assertEquals(Player.STARTED, match.getState());
        // Pausing sets currentTrack to -1 at once and stops the match player.
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(-1, GameMidlet.currentTrack);
        assertNotEquals(Player.STARTED, match.getState());
    }

    @Test
    public void keysReachTheScreenOnceRepeatAfterTheDelayAndClearOnRelease() {
        int start = cursor();
        Phone.press(Phone.DOWN);
        // After one frame DOWN sits in preKeyState with keyState still 0; eight frames later it
        // shows in keyState again, while the menu moved only once.
        Phone.frames(1);
        int[] parked = new int[2];
        Phone.serially(() -> {
            parked[0] = GameMidlet.keyState;
            parked[1] = GameMidlet.preKeyState;
        });
        assertEquals("parked during the repeat delay", 0, parked[0]);
        assertEquals(2, parked[1]);
        Phone.frames(8);
        assertEquals("repeats after the delay", 2, GameMidlet.keyState);
        assertEquals("the menu took the press once", start ^ 2, cursor());
        Phone.release(Phone.DOWN);
        Phone.frames(2);
        assertEquals(0, GameMidlet.keyState);

        int[][] pairs = {{Canvas.KEY_NUM2, Phone.UP}, {Canvas.KEY_NUM8, Phone.DOWN}, {Canvas.KEY_NUM4, Phone.LEFT},
            {Canvas.KEY_NUM6, Phone.RIGHT}, {Canvas.KEY_NUM5, Phone.FIRE}};
        // Bits by key: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16; each number key 2, 8, 4, 6, 5 must
        // give the same bit as its arrow.
        int[] bits = {1, 2, 4, 8, 16};
        for (int i = 0; i < pairs.length; i++) {
            int[] seen = new int[4];
            int[] pair = pairs[i];
            Phone.serially(() -> {
                // Press and release run in one event-thread call, with no frame between; the three
                // fields are cleared after each key so the number key and the arrow are checked
                // apart.
                for (int k = 0; k < 2; k++) {
                    GameMidlet.gameCanvas.keyPressed(pair[k]);
                    GameMidlet.gameCanvas.keyReleased(pair[k]);
                    seen[2 * k] = GameMidlet.heldKeys & GameMidlet.numPressed;
                    seen[2 * k + 1] = GameMidlet.keyReleasedMask;
                    GameMidlet.heldKeys = 0;
                    GameMidlet.numPressed = 0;
                    GameMidlet.keyReleasedMask = 0;
                }
            });
            assertEquals(bits[i], seen[0]);
            assertEquals(bits[i], seen[1]);
            assertEquals(bits[i], seen[2]);
            assertEquals(bits[i], seen[3]);
        }
    }
}
