/*
 * Checks SOUND's music tracks through the media API and SOUNDt's tones. It covers queueing one
 * track behind another, swapping on a player event, stopping on hideNotify, and staying silent
 * with sound off. Each test begins a new run through Host.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Jobs 21 and 22: the MIDI tracks through the media API, and the Nokia tones. */
public class SoundTest {
    @Test
    public void job21_tracksQueueAndSoundOff() throws Exception {
        GameCanvas gc = Host.start();
        Host.keys('1', '1');
        SOUND s = SOUND.getInstance();
        assertEquals(0, s.nowPlaying);
        assertEquals(Player.STARTED, s.player[0].getState());

        // play(2) during track 0 changes nothing. Track 6 is only queued, and it starts when track
        // 0 reports END_OF_MEDIA, which clears nextPlaying.
        Host.run(() -> s.play(2));
        assertEquals(0, s.nowPlaying);
        assertNotEquals(Player.STARTED, s.player[2].getState());
        Host.run(() -> s.play(6));
        assertEquals(6, s.nextPlaying);
        assertEquals(Player.STARTED, s.player[0].getState());
        Host.run(() -> s.playerUpdate(s.player[0], PlayerListener.END_OF_MEDIA, null));
        assertEquals(6, s.nowPlaying);
        assertEquals(-1, s.nextPlaying);
        assertEquals(Player.STARTED, s.player[6].getState());

        // hideNotify stops the track that is playing.
        Host.run(() -> gc.hideNotify());
        assertNotEquals(Player.STARTED, s.player[6].getState());

        // With sound off, neither the STOPPED event nor play(1) starts anything, and isPlay stays
        // false.
        Host.run(() -> {
            gc.isSound = false;
            s.playerUpdate(s.player[6], PlayerListener.STOPPED, null);
            s.play(1);
        });
        assertFalse(s.isPlay);
        assertNotEquals(Player.STARTED, s.player[1].getState());
    }

    @Test
    public void job22_tonesLoadAndPlayWhileSoundOn() throws Exception {
        GameCanvas gc = Host.start();
        SOUNDt t = SOUNDt.getInstance();
        assertEquals(19, t.soundData[0].length);
        assertEquals(31, t.soundData[1].length);
        assertEquals(194, t.soundData[2].length);
        for (int i = 0; i < 3; i++) assertNotNull(t.sound[i]);
        // play and stop must run without throwing, both with sound on and with sound off.
        Host.run(() -> {
            t.play(1);
            gc.isSound = false;
            t.play(2);
            t.stop();
        });
    }
}
