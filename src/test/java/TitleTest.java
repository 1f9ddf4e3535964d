/*
 * Walks each entry of the title menu, which Host.start and three '1' presses reach: New game with
 * its confirmation, Load game with and without a save, the bounded help pages, the sound and speed
 * toggles, and About. The assertions read the screen state (current, mode, menu_cursor, nowMenu)
 * and the stats that a new or loaded game sets.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2 to 6: the title menu's New game, Load game, Help, Options and About. */
public class TitleTest {
    static GameCanvas title() throws Exception {
        GameCanvas gc = Host.start();
        Host.keys('1', '1', '1');
        assertEquals(1, gc.current);
        assertEquals(1, gc.mode);
        return gc;
    }

    @Test
    public void job2_newGameAsksThenEntersTown() throws Exception {
        GameCanvas gc = title();
        // '1' asks for confirmation. '2' declines and returns the cursor to 0 with no game
        // started, so LEVEL is still 0.
        Host.keys('1');
        assertEquals(1, gc.menu_cursor);
        Host.keys('2');
        assertEquals(1, gc.current);
        assertEquals(0, gc.menu_cursor);
        assertEquals(0, gc.LEVEL);

        // Two '1' presses confirm and enter town (current 2) with the new game's starting stats.
        Host.keys('1', '1');
        assertEquals(2, gc.current);
        assertEquals(1, gc.LEVEL);
        assertEquals(500, gc.ZENY);
        assertEquals(3, gc.item_have[0]);
        assertEquals(1, gc.item_have[1]);
        assertEquals(24, gc.STATUS_POINT);
        assertEquals(0, gc.SKILL_POINT);
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, gc.SKILLS);
    }

    @Test
    public void job3_loadGameReadsTheSaveOrStartsNew() throws Exception {
        GameCanvas gc = title();
        // With no save yet, Load game starts a new game instead.
        Host.keys('2');
        assertEquals(2, gc.current);
        assertEquals(1, gc.LEVEL);
        assertEquals(500, gc.ZENY);

        // The title comes back only after the ending.
        Host.run(() -> {
            // Saves distinct values, clears ZENY and restores the title menu by hand, so the next
            // '2' must read them back from the save.
            gc.ZENY = 1234;
            gc.LEVEL = 7;
            gc.save();
            gc.ZENY = 0;
            gc.current = 1;
            gc.mode = 1;
            gc.menu_cursor = 0;
        });
        Host.keys('2');
        assertEquals(2, gc.current);
        assertEquals(1234, gc.ZENY);
        assertEquals(7, gc.LEVEL);
    }

    @Test
    public void job4_helpPagesAreBounded() throws Exception {
        GameCanvas gc = title();
        // '3' opens help at menus[4], and '*' on the first page stays at tip 0. Nineteen '#'
        // presses stop at tip 18, on menus[22], so the pages run from menus[4] to menus[22]. '0'
        // returns to the title.
        Host.keys('3');
        assertSame(GameCanvas.menus[4], gc.nowMenu);
        Host.keys('*');
        assertEquals(0, gc.game_tip_progress);
        for (int i = 0; i < 19; i++) Host.keys('#');
        assertEquals(18, gc.game_tip_progress);
        assertSame(GameCanvas.menus[22], gc.nowMenu);
        Host.keys('*');
        assertSame(GameCanvas.menus[21], gc.nowMenu);
        Host.keys('0');
        assertEquals(0, gc.menu_cursor);
        assertSame(GameCanvas.menus[0], gc.nowMenu);
    }

    @Test
    public void job5_optionsToggleSoundAndSpeed() throws Exception {
        GameCanvas gc = title();
        // In options, '1' and '2' flip sound and speed and rewrite their labels. A second press
        // restores them, and '3' goes back to the title menu.
        Host.keys('4', '1');
        assertFalse(gc.isSound);
        assertEquals("1.SOUND-OFF", GameCanvas.menus[1][0]);
        Host.keys('2');
        assertFalse(gc.isFast);
        assertEquals("2.SPEED-SLOW", GameCanvas.menus[1][1]);
        Host.keys('1', '2');
        assertEquals("1.SOUND-ON", GameCanvas.menus[1][0]);
        assertEquals("2.SPEED-FAST", GameCanvas.menus[1][1]);
        Host.keys('3');
        assertEquals(0, gc.menu_cursor);
        assertSame(GameCanvas.menus[0], gc.nowMenu);
    }

    @Test
    public void job6_aboutThenAnyKeyBack() throws Exception {
        GameCanvas gc = title();
        // About sets menu_cursor to 5 and shows menus[2], and any key, here '9', returns to the
        // title.
        Host.keys('5');
        assertEquals(5, gc.menu_cursor);
        assertSame(GameCanvas.menus[2], gc.nowMenu);
        Host.keys('9');
        assertEquals(0, gc.menu_cursor);
        assertSame(GameCanvas.menus[0], gc.nowMenu);
    }
}
