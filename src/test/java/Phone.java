import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: starts GameScreen once per JVM the way the host starts
 * it (MicroEmulator's Headless, the game's classes on the system class loader) and
 * sends keys through GameMidlet.gameCanvas on the emulator's event thread, where
 * the frames are painted too.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Display display;

    private Phone() {
    }

    /** Starts the game and waits for the main menu. */
    static synchronized void start() {
        if (display == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "GameScreen"});
            until(() -> GameMidlet.gameState == 4 && GameMidlet.tl != null && GameMidlet.tl[3] != null, 400);
            display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        }
    }

    /** Waits until the condition holds, failing after maxFrames frames. */
    static void until(BooleanSupplier condition, int maxFrames) {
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
        until(() -> GameMidlet.frameCount - target >= 0, n);
    }

    static void serially(Runnable r) {
        Object done = new Object();
        boolean[] ran = {false};
        display.callSerially(() -> {
            r.run();
            synchronized (done) {
                ran[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            while (!ran[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    static void press(int code) {
        serially(() -> GameMidlet.gameCanvas.keyPressed(code));
    }

    static void release(int code) {
        serially(() -> GameMidlet.gameCanvas.keyReleased(code));
    }

    /** A short press: down for two frames, then up. */
    static void tap(int code) {
        press(code);
        frames(2);
        release(code);
        frames(2);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
