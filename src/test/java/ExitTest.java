import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Exit closes MicroEmulator (started with --quit), so the game runs in a JVM of its own here. */
public class ExitTest {

    /** The phone's JVM: chooses Exit in the main menu; exit code 3 if MicroEmulator is still up 10 s later. */
    public static void main(String[] args) throws InterruptedException {
        Phone.start("--quit");
        System.out.println("at the main menu");
        Phone.select(3);
        Thread.sleep(10000);
        // Reached only if choosing Exit did not end this JVM; the test then sees exit code 3
        // instead of 0.
        System.exit(3);
    }

    @Test
    public void exitClosesTheEmulator() throws Exception {
        // Runs the main method above in a new JVM with the same java binary and class path.
        Process phone = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "ExitTest").redirectErrorStream(true).start();
        // The output is read to its end before waiting, so a full output pipe cannot hold the
        // child up.
        String out = new String(phone.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(phone.waitFor(60, TimeUnit.SECONDS));
        assertTrue(out, out.contains("at the main menu"));
        assertEquals(0, phone.exitValue());
    }
}
