import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: start, the two logos, the title and its music. */
public class StartTest {
    @Test
    public void job1_startShowsLogosThenTitleWithMusic() throws Exception {
        GameCanvas gc = Host.start();
        for (int i = 0; i < GameCanvas.MAX_IMAGE; i++) assertNotNull("image " + i, gc.imgs[i]);
        // alberta.map: the top row is walled, the cell under the field entry open
        assertEquals(7, gc.maps[0]);
        assertEquals(5, gc.maps[48 * 13]);
        assertEquals(0, gc.current);
        assertEquals(0, gc.mode);

        // The first key moves to the second logo; no music plays yet (-1).
        Host.keys('7');
        assertEquals(0, gc.current);
        assertEquals(1, gc.mode);
        assertEquals(-1, SOUND.getInstance().nowPlaying);

        // The second key shows the title and starts track 0.
        Host.keys('7');
        assertEquals(1, gc.current);
        assertEquals(0, gc.mode);
        assertEquals(0, SOUND.getInstance().nowPlaying);
        assertTrue(SOUND.getInstance().isPlay);
        assertEquals(javax.microedition.media.Player.STARTED, SOUND.getInstance().player[0].getState());
    }
}
