/*
 * Checks that Phone.start() leaves the game in state 4 with every image slot filled, and that the
 * main sources and the FullCanvas stub compile at Java 8 level against the MIDlet classes on the
 * test classpath.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;
import javax.tools.ToolProvider;

import org.junit.Test;

public class StartTest {

    @Test
    public void passesLogosAndLoadingToTheMainMenuWithItsImages() {
        Phone.start();
        assertEquals(4, GameMidlet.gameState);
        for (int i = 0; i < 6; i++) {
            // The message, such as /03.png for i = 3, names the failing slot.
            assertNotNull("/0" + i + ".png", GameMidlet.images[i]);
        }
        // Every element of the four arrays must be non-null.
        for (javax.microedition.lcdui.Image[] chunks : new javax.microedition.lcdui.Image[][] {
                GameMidlet.tl, GameMidlet.effImg, GameMidlet.tamaImg, GameMidlet.img}) {
            for (javax.microedition.lcdui.Image image : chunks) {
                assertNotNull(image);
            }
        }
        assertEquals(240, GameMidlet.img[0].getWidth());
    }

    /** The phone's Java is older than the one this project builds with: the sources keep to its language level. */
    @Test
    public void compilesAtAnOldLanguageLevel() throws Exception {
        // Output goes to target/release8, and the classpath is wherever MIDlet was loaded from.
        List<String> args = new ArrayList<>(List.of("--release", "8", "-nowarn", "-d",
                Files.createDirectories(Paths.get("target", "release8")).toString(), "-cp",
                new File(MIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                "stubs/com/nokia/mid/ui/FullCanvas.java"));
        // listFiles is not recursive, so only top-level entries are compiled.
        for (File source : new File("src/main/java").listFiles()) {
            args.add(source.getPath());
        }
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        // Diagnostics go to errors, and a non-zero status means compilation failed.
        int status = ToolProvider.getSystemJavaCompiler().run(null, null, errors, args.toArray(new String[0]));
        assertEquals(errors.toString(), 0, status);
    }
}
