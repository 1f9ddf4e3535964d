/*
 * Drives the town through simulated key presses and direct field changes on the running
 * GameCanvas, then asserts the results on its public fields and on the text box. Each test takes a
 * fresh canvas from Host: job8 starts a new game and walks the first quest dialogue, while the
 * others start already in the town menu. Field changes go through Host.run, and each is followed
 * by a call such as setVillageMode or createWeight so the game acts on the new values.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 8 to 12 and 19: the town's quests, menu, shops, Kafra menu and the ending. */
public class TownTest {
    @Test
    public void job8_questDialoguesHandInsAndLevelGate() throws Exception {
        GameCanvas gc = Host.start();
        Host.keys('1', '1', '1', '1', '1');
        assertSame(GameCanvas.trigger[0], gc.quest_Str);
        assertEquals(GameCanvas.trigger[0][0], Host.box());
        assertEquals(4, gc.face);
        // each key shows the next page; each new line turns to the other face
        int line = 0;
        while (gc.mode == 0) {
            Host.keys('7');
            // The page key can also end the dialogue, so mode is checked again before reading the
            // box; only a change of triggerNo counts as a new line.
            if (gc.mode == 0 && gc.triggerNo != line) {
                line = gc.triggerNo;
                assertEquals(GameCanvas.trigger[0][line], Host.box());
                // Even lines show face 4 and odd lines face 0, so the speakers alternate.
                assertEquals(line % 2 == 0 ? 4 : 0, gc.face);
            }
        }
        assertEquals(3, line);
        assertEquals(1, gc.questIng);

        Host.run(() -> gc.setVillageMode());
        assertEquals(GameCanvas.notSolution[0], Host.box());
        Host.keys('7');
        assertEquals(1, gc.mode);
        assertEquals(-1, gc.SKILLS[0]);

        Host.run(() -> {
            gc.item_have[2] = 31;
            gc.setVillageMode();
        });
        assertEquals(GameCanvas.Solution[0][0], Host.box());
        // Handing in took 30 of the 31 items, leaving 1.
        assertEquals(1, gc.item_have[2]);
        assertEquals(0, gc.SKILLS[0]);
        Host.pageToMenu();
        assertEquals(GameCanvas.Solution[0][2], Host.box());
        assertEquals(-1, gc.face);
        assertEquals(3, gc.questIng);

        Host.run(() -> gc.setVillageMode());
        assertEquals("Alberta Town", Host.box());
        Host.keys('7');
        assertEquals(1, gc.mode);

        // With LEVEL set to 8, the next quest opens; questNo moves to 1 and its first line is
        // shown.
        Host.run(() -> {
            gc.LEVEL = 8;
            gc.setVillageMode();
        });
        assertEquals(1, gc.questNo);
        assertEquals(GameCanvas.trigger[1][0], Host.box());
        assertEquals(1, gc.face);
    }

    @Test
    public void job9_townMenuWrapsAndOpens() throws Exception {
        GameCanvas gc = Host.town();
        assertEquals(0, gc.vill_cursor);
        Host.keys('4');
        // Moving left from entry 0 wraps to 3, and moving right from 3 wraps back to 0.
        assertEquals(3, gc.vill_cursor);
        Host.keys('6');
        assertEquals(0, gc.vill_cursor);
        Host.keys('6', '6', '5');
        assertEquals(2, gc.vill_isSub);
        Host.keys('0');
        assertEquals(0, gc.vill_isSub);
        assertEquals(0, gc.vill_cursor);
        Host.keys('5');
        assertEquals(3, gc.current);
    }

    @Test
    public void job10_storeBuysWhenZenyAndWeightAllow() throws Exception {
        GameCanvas gc = Host.town();
        Host.keys('6', '6', '5');
        Host.keys('5');
        assertEquals(4, gc.item_have[0]);
        // Buying one item brings the stock to 4, ZENY to 460 and WEIGHT to 110.
        assertEquals(460, gc.ZENY);
        assertEquals(110, gc.WEIGHT);

        Host.keys('8', '8');
        Host.keys('5');
        // ZENY is 460 here, and item 7 is still not bought.
        assertEquals(0, gc.item_have[7]);
        assertEquals(460, gc.ZENY);

        Host.run(() -> {
            gc.item_have[6] = 33;
            gc.createWeight();
        });
        // The 33 extra items push WEIGHT to 440, so this buy fails and the count and ZENY stay the
        // same.
        Host.keys('2', '2', '5');
        assertEquals(4, gc.item_have[0]);
        assertEquals(440, gc.WEIGHT);
        assertEquals(460, gc.ZENY);

        for (int i = 0; i < 9; i++) Host.keys('8');
        // After nine moves down, storeCursor stops at 3 and oriCursor is 4, so the list has
        // scrolled.
        assertEquals(3, gc.storeCursor);
        assertEquals(4, gc.oriCursor);
        Host.keys('0');
        assertEquals(0, gc.vill_isSub);
        assertEquals(0, gc.storeCursor + gc.oriCursor);
    }

    @Test
    public void job11_tradeShopSellsAtHalfPlusOvercharge() throws Exception {
        GameCanvas gc = Host.town();
        Host.keys('6', '5');
        assertEquals(1, gc.vill_isSub);
        Host.keys('5');
        assertEquals(2, gc.item_have[0]);
        assertEquals(520, gc.ZENY);
        assertEquals(70, gc.WEIGHT);

        Host.keys('8', '8', '5');
        assertEquals(0, gc.item_have[2]);
        assertEquals(520, gc.ZENY);

        Host.run(() -> {
            gc.SKILLS[3] = 1;
            gc.item_have[7] = 1;
            gc.nowArm[0] = 8;
        });
        for (int i = 0; i < 5; i++) Host.keys('8');
        Host.keys('5');
        assertEquals(0, gc.item_have[7]);
        assertEquals(0, gc.nowArm[0]);
        // The expected total is the earlier 520, plus 500 at half price, plus the 35 overcharge
        // named in the test; selling the equipped item also sets nowArm[0] to 0.
        assertEquals(520 + 500 + 35, gc.ZENY);
    }

    @Test
    public void job12_kafraSavesLoadsAndKeepsOptions() throws Exception {
        GameCanvas gc = Host.town();
        Host.keys('4', '5');
        assertEquals(3, gc.vill_isSub);
        Host.keys('5');
        assertEquals("Game saved", Host.box());
        assertEquals(0, gc.mode);
        Host.pageToMenu();
        assertEquals(3, gc.vill_isSub);

        Host.run(() -> gc.ZENY = 7);
        Host.keys('8', '5');
        // With ZENY at 7, choosing this entry is refused, and ZENY stays at 7.
        assertEquals(5, gc.kaplaCursor);
        Host.keys('2');
        assertEquals(0, gc.vill_isSub);
        assertEquals(7, gc.ZENY);

        Host.keys('4', '5', '8', '5', '1');
        // Loading brings back the 500 ZENY held when the game was saved, so the 7 set afterward is
        // gone.
        assertEquals(500, gc.ZENY);
        Host.pageToMenu();
        Host.keys('4', '5');
        assertEquals(3, gc.vill_isSub);
        assertEquals(0, gc.kaplaCursor);

        Host.keys('8', '8', '5');
        assertFalse(gc.isSound);
        Host.keys('8', '5');
        assertFalse(gc.isFast);
        RecordStore rs = RecordStore.openRecordStore("RagMOption", false);
        // With sound and fast mode both off, record 1 of the option store holds two zero bytes.
        assertArrayEquals(new byte[]{0, 0}, rs.getRecord(1));
        rs.closeRecordStore();
        Host.keys('0');
        assertEquals(0, gc.vill_isSub);
    }

    @Test
    public void job19_lastHandInEndsTheGame() throws Exception {
        GameCanvas gc = Host.town();
        Host.run(() -> {
            gc.questNo = 4;
            gc.questIng = 1;
            gc.dragonTailNo = 30;
            gc.setVillageMode();
        });
        assertSame(GameCanvas.Solution[4], gc.quest_Str);
        boolean[] ending = new boolean[1];
        // Each key press and the check of current happen in the same Host.run, at most 100
        // presses, so the test catches the moment current becomes 4.
        for (int i = 0; i < 100 && !ending[0]; i++) Host.run(() -> {
            gc.keyPressed('7');
            ending[0] = gc.current == 4;
        });
        assertTrue(ending[0]);
        Host.waitFor(() -> gc.current == 1);
        assertEquals(1, gc.ending_Mode);
        // Once current is back at 1, ending_Mode is 1 and endingRGB has passed 400.
        assertTrue(gc.endingRGB > 400);
    }
}
