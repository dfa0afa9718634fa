import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: starts GameScreen once per JVM the way the host starts
 * it (MicroEmulator's Headless, the game's classes on the system class loader) and
 * sends keys through GameMidlet.gameCanvas on the emulator's event thread, where
 * the frames are painted too.
 */
final class Phone {
    /**
     * Key codes passed as they are to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Display display;

    private Phone() {
    }

    /** Starts the game (extra MicroEmulator options first) and waits for the main menu. */
    static synchronized void start(String... extra) {
        // The game starts only once per JVM; the extra options only count on the first call.
        if (display == null) {
            // The system class loader lets the tests read and set the same static fields of
            // GameMidlet and GameScreen that the emulator runs on.
            String[] args = {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameScreen"};
            String[] all = new String[extra.length + args.length];
            System.arraycopy(extra, 0, all, 0, extra.length);
            System.arraycopy(args, 0, all, extra.length, args.length);
            Headless.main(all);
            // gameState 4 is the main menu; tl[3] must also be set before a test goes on.
            until(() -> GameMidlet.gameState == 4 && GameMidlet.tl != null && GameMidlet.tl[3] != null, 400);
            display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        }
    }

    /** Waits until the condition holds, failing after maxFrames frames. */
    static void until(BooleanSupplier condition, int maxFrames) {
        // 60 ms a frame plus 2 s of slack, so 100 frames allow 8 s.
        long deadline = System.currentTimeMillis() + maxFrames * 60L + 2000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out at gameState " + GameMidlet.gameState);
            }
            sleep(5);
        }
    }

    static void frames(int n) {
        int target = GameMidlet.frameCount + n;
        // Comparing the difference rather than the counts still works after frameCount overflows.
        until(() -> GameMidlet.frameCount - target >= 0, n);
    }

    /** Runs r on the event thread between two frames, and waits for it. */
    static void serially(Runnable r) {
        // The future carries a failure from the event thread back to the caller as an
        // AssertionError.
        java.util.concurrent.CompletableFuture<Void> done = new java.util.concurrent.CompletableFuture<>();
        display.callSerially(() -> {
            try {
                r.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The host shows another screen (or the game's again); returns once both have been told. The emulator tells
     * the old screen it is hidden in an event of its own, queued while it shows the new one.
     */
    static void show(Displayable screen) {
        display.setCurrent(screen);
        // The first empty event runs after the new screen is shown; the second runs after the hide
        // event queued meanwhile.
        serially(() -> { });
        serially(() -> { });
    }

    static void press(int code) {
        serially(() -> GameMidlet.gameCanvas.keyPressed(code));
    }

    static void release(int code) {
        serially(() -> GameMidlet.gameCanvas.keyReleased(code));
    }

    /** A short press: down for two frames, then up. */
    static void tap(int code) {
        // Two frames down and two up, so the game sees the press and the release in different
        // frames.
        press(code);
        frames(2);
        release(code);
        frames(2);
    }

    /** A private static field of GameScreen, such as cursorPosX or elapsedTime. */
    static long screen(String field) {
        // Through Number, so int and long fields both read.
        return ((Number) screenObject(field)).longValue();
    }

    static Object screenObject(String field) {
        try {
            return screenField(field).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void setScreen(String field, long value) {
        try {
            // setLong works only on long fields, such as usedTime; an int field refuses a long.
            screenField(field).setLong(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field screenField(String name) {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    static PuyoField player(int p) {
        return ((PuyoField[]) screenObject("players"))[p];
    }

    /** Moves the main menu's cursor to the item (0 start, 1 sound, 2 help, 3 exit) and selects it. */
    static void select(int item) {
        int c = (int) screen("cursorPosX");
        // Bit 0 of the item is its column and bit 1 its row; each RIGHT or DOWN tap flips that bit
        // rather than stopping at an edge.
        if (((c ^ item) & 1) != 0) {
            tap(RIGHT);
        }
        if (((c ^ item) & 2) != 0) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** Match setup as a player does it; returns once the match runs past its count-down. */
    static void startMatch(int yourCharacter, int rivalPattern, int rivalCharacter, int yourPattern) {
        select(0);
        for (int i = 0; i < yourCharacter; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        for (int i = 0; i < rivalPattern; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        for (int i = 0; i < rivalCharacter; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        for (int i = 0; i < yourPattern; i++) {
            tap(RIGHT);
        }
        tap(FIRE);
        // gameState 16 is the match; the count-down lasts until elapsedTime reaches 3000 ms.
        until(() -> GameMidlet.gameState == 16 && screen("elapsedTime") >= 3000, 100);
    }

    /** Back to the main menu from wherever a test left the game. */
    static void toMenu() {
        // A test may leave another screen shown, which would keep the keys from reaching the
        // canvas.
        if (display.getCurrent() != GameMidlet.gameCanvas) {
            show(GameMidlet.gameCanvas);
        }
        // At most 40 rounds, so a state this loop cannot leave fails in the wait below.
        for (int i = 0; i < 40 && GameMidlet.gameState != 4; i++) {
            switch (GameMidlet.gameState) {
                case 16:
                    // SOFT_LEFT opens the pause menu first, if it is not open, so that SOFT_RIGHT
                    // quits.
                    if (!GameMidlet.menuFlag) {
                        tap(SOFT_LEFT);
                    }
                    tap(SOFT_RIGHT);
                    break;
                case 5:
                case 19:
                    if (screen("cursorPosX") == 0) {
                        tap(DOWN);
                    }
                    tap(FIRE);
                    break;
                case 6:
                case 12:
                case 14:
                    tap(FIRE);
                    break;
                default:
                    // Other states, such as screens in between, end by themselves.
                    frames(5);
            }
        }
        until(() -> GameMidlet.gameState == 4, 20);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
