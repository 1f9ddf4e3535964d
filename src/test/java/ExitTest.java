/*
 * Drives the game to each of its three exits and checks after each that it has ended: the title
 * menu, the Kafra menu in town and the field's system menu. After each exit it checks that the
 * MIDlet bridge no longer holds RagMerchant and that no SOUND player is still started. Each
 * section begins a new run through Host.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 7: the three exits stop the music and end the MIDlet. */
public class ExitTest {
    /**
     * Walks every player in SOUND's array rather than only track 0, because the title and field
     * music sit in different slots.
     */
    static void assertEnded() {
        assertNotSame(RagMerchant._this, MIDletBridge.getCurrentMIDlet());
        for (Player p : SOUND.getInstance().player) assertNotEquals(Player.STARTED, p.getState());
    }

    @Test
    public void job7_titleKafraAndSystemExits() throws Exception {
        GameCanvas gc = Host.start();
        // Three '1' presses pass the two logos and reach the title menu with track 0 started.
        // There, '6' is the exit entry.
        Host.keys('1', '1', '1');
        assertSame(RagMerchant._this, MIDletBridge.getCurrentMIDlet());
        assertEquals(Player.STARTED, SOUND.getInstance().player[0].getState());
        Host.keys('6');
        assertEnded();

        gc = Host.town();
        // After '4' and '5', four presses of '8' bring kaplaCursor to 4. That is the entry the
        // next '5' takes as the exit.
        Host.keys('4', '5', '8', '8', '8', '8');
        assertEquals(4, gc.kaplaCursor);
        Host.keys('5');
        assertEnded();

        gc = Host.field();
        Host.keys('0', '4', '8', '8', '8');
        assertEquals(4, gc.nowMenus);
        assertEquals(3, gc.systemCursor);
        Host.keys('5');
        assertEnded();
    }
}
