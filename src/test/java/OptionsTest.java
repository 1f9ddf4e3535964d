import static org.junit.Assert.*;

import org.junit.Test;

/** Job 20: the saved sound and speed are read at start, and SPEED-SLOW waits 100 ms a frame. */
public class OptionsTest {
    @Test
    public void job20_savedOptionsReadAtStart() throws Exception {
        GameCanvas old = Host.town();
        // The town's system menu: sound off and speed slow, both saved to RagMOption.
        Host.keys('4', '5', '8', '8', '5', '8', '5');
        assertFalse(old.isSound);
        assertFalse(old.isFast);

        // the host starts the MIDlet again; the new canvas reads RagMOption
        Host.run(() -> {
            // The old loop must not sleep beside the new one, as in Host.start.
            old.isFast = true;
            try {
                RagMerchant._this.startApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        GameCanvas gc = RagMerchant.gc;
        assertNotSame(old, gc);
        assertFalse(gc.isSound);
        assertFalse(gc.isFast);
        assertEquals("1.SOUND-OFF", GameCanvas.menus[1][0]);
        assertEquals("2.SPEED-SLOW", GameCanvas.menus[1][1]);
        // At 100 ms a frame one second holds about 10 frames; 5 to 11 leaves room for slow frames
        // and timer slack.
        int t0 = gc.turn;
        Thread.sleep(1000);
        int frames = gc.turn - t0;
        assertTrue(frames + " frames", frames >= 5 && frames <= 11);

        Host.run(() -> gc.isFast = true);
        t0 = gc.turn;
        Thread.sleep(1000);
        // Fast mode runs well over 100 frames a second.
        assertTrue(gc.turn - t0 > 100);
    }
}
