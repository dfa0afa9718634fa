import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void passesLogosAndLoadingToTheMainMenuWithItsImages() {
        Phone.start();
        assertEquals(4, GameMidlet.gameState);
        for (int i = 0; i < 6; i++) {
            assertNotNull("/0" + i + ".png", GameMidlet.images[i]);
        }
        for (javax.microedition.lcdui.Image[] chunks : new javax.microedition.lcdui.Image[][] {
                GameMidlet.tl, GameMidlet.effImg, GameMidlet.tamaImg, GameMidlet.img}) {
            for (javax.microedition.lcdui.Image image : chunks) {
                assertNotNull(image);
            }
        }
        assertEquals(240, GameMidlet.img[0].getWidth());
    }
}
