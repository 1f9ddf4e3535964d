/*
 * Checks the GameCanvas rules the jobs depend on by setting fields and calling methods directly
 * inside Host.run: movement limits, the skill table, levelling, maxima, save and load, quest gates
 * and hand-ins, drops, music queueing, monster spawning and thinking, resting and death. Every
 * test begins from a new run in town, and Host.rolls fixes the random numbers wherever a rule
 * draws them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, run in town on the host's event thread, where no frame interferes. */
public class RulesTest {
    GameCanvas gc;

    /**
     * A new run for each test keeps values set by one test from reaching the next.
     */
    @Before
    public void town() throws Exception {
        gc = Host.town();
    }

    @Test
    public void availableMoveTileWallsObjectsAndMapEdge() throws Exception {
        Host.run(() -> {
            // The map is 48 cells wide and each screen is 8 cells square. The object layer lies
            // 48*48 after the tiles, so the cell below is +48 and its object is a further +48*48.
            gc.MAPX = 1;
            gc.MAPY = 1;
            int cell = 1 * 48 * 8 + 1 * 8 + 2 + 2 * 48; // cell (2, 2) of screen (1, 1)
            gc.maps[cell] = 2;                // tileMove[1]: top wall
            gc.maps[cell + 1] = 15;           // tileMove[14]: left and bottom walls
            gc.maps[cell + 48 + 48 * 48] = 3; // objMove[2]: a blocking object below
            // Moving up out of the top-walled cell is refused, even from y 33 near its top edge,
            // while moving down is allowed.
            assertFalse(gc.availableMoveTile(40, 40, 0, -4));
            assertTrue(gc.availableMoveTile(40, 40, 0, 4));
            assertFalse(gc.availableMoveTile(40, 33, 0, -4));
            // From x 47, moving right 4 enters the next cell, whose left wall blocks; moving left
            // is free.
            assertFalse(gc.availableMoveTile(47, 40, 4, 0));
            assertTrue(gc.availableMoveTile(40, 40, -4, 0));
            // Moving down from y 47 enters the cell below, where objMove[2] blocks and objMove[0]
            // lets the player pass.
            assertFalse(gc.availableMoveTile(40, 47, 0, 4));
            gc.maps[cell + 48 + 48 * 48] = 1; // objMove[0]: an object that lets the player by
            assertTrue(gc.availableMoveTile(40, 47, 0, 4));
            // On screen column 0, a step left from x 2 would leave the map and is refused. A zero
            // move there is still allowed.
            gc.MAPX = 0;
            assertFalse(gc.availableMoveTile(2, 40, -4, 0));
            assertTrue(gc.availableMoveTile(2, 40, 0, 0));
        });
    }

    @Test
    public void getSkillValueReadsCostAndEffectOfTheLevel() throws Exception {
        // getSkillValue(skill, true) gives the SP cost and false gives the effect, both read for
        // the skill's current level. Levels -1 and 0 give 0 either way. The level-1 values of
        // skill 0, cost 12 and effect 5, match the SP and damage seen in FieldTest.
        Host.run(() -> {
            gc.SKILLS[0] = -1;
            gc.SKILLS[1] = 0;
            gc.SKILLS[2] = 3;
            gc.SKILLS[3] = 10;
            assertEquals(0, gc.getSkillValue(0, true));
            assertEquals(0, gc.getSkillValue(1, false));
            assertEquals(10, gc.getSkillValue(2, true));
            assertEquals(130, gc.getSkillValue(2, false));
            assertEquals(25, gc.getSkillValue(3, false));
            gc.SKILLS[0] = 1;
            assertEquals(12, gc.getSkillValue(0, true));
            assertEquals(5, gc.getSkillValue(0, false));
        });
    }

    @Test
    public void putExpLevelsPastTheThresholdUpTo50() throws Exception {
        // HP is lowered first so that the level-up's refill to the maximum can be seen.
        Host.run(() -> {
            gc.HP = 1;
            // At level 1, 9 EXP stays, and the 10th point levels up. It resets EXP to 0 and adds
            // one status point (24 to 25) and one skill point.
            gc.putExp(9);
            assertEquals(1, gc.LEVEL);
            gc.putExp(1);
            assertEquals(2, gc.LEVEL);
            assertEquals(0, gc.EXP);
            assertEquals(25, gc.STATUS_POINT);
            assertEquals(1, gc.SKILL_POINT);
            assertEquals(gc.getMaxHP(), gc.HP);
            assertEquals(gc.getMaxSP(), gc.SP);
            // The thresholds grow with level: 321 at level 10 and 33569 at level 42, each reached
            // by the extra point. At level 50 nothing levels and EXP just accumulates.
            gc.LEVEL = 10;
            gc.putExp(320);
            assertEquals(10, gc.LEVEL);
            gc.putExp(1);
            assertEquals(11, gc.LEVEL);
            gc.LEVEL = 42;
            gc.putExp(33568);
            assertEquals(42, gc.LEVEL);
            gc.putExp(1);
            assertEquals(43, gc.LEVEL);
            gc.LEVEL = 50;
            gc.putExp(30000);
            assertEquals(50, gc.LEVEL);
            assertEquals(30000, gc.EXP);
        });
    }

    @Test
    public void maximaOfHpSpAndWeight() throws Exception {
        // Level 10, VIT 8 and skill 1 at level 2 give 107 HP; level 1, VIT 3 and skill 1 unlearned
        // give 47. INT 25 gives 80 SP and INT 9 gives 11. STR stays 5 yet the weight limit falls
        // from 700 to 555, so it also rests on one of the other fields changed.
        Host.run(() -> {
            gc.LEVEL = 10;
            gc.VIT = 8;
            gc.INT = 25;
            gc.STR = 5;
            gc.SKILLS[1] = 2;
            assertEquals(107, gc.getMaxHP());
            assertEquals(80, gc.getMaxSP());
            assertEquals(700, gc.getMaxWeight());
            gc.LEVEL = 1;
            gc.VIT = 3;
            gc.INT = 9;
            gc.SKILLS[1] = -1;
            assertEquals(47, gc.getMaxHP());
            assertEquals(11, gc.getMaxSP());
            assertEquals(555, gc.getMaxWeight());
        });
    }

    @Test
    public void saveThenLoadRestoresEveryField() throws Exception {
        // Each saved field gets a distinct value, one per item slot included, so a mix-up in the
        // record would show.
        Host.run(() -> {
            gc.ZENY = 123456;
            gc.LEVEL = 33;
            gc.EXP = 40000;
            gc.HP = 250;
            gc.SP = 90;
            gc.STATUS_POINT = 3;
            gc.SKILL_POINT = 4;
            gc.STR = 11;
            gc.DEX = 12;
            gc.INT = 13;
            gc.VIT = 14;
            gc.AGI = 15;
            gc.LUK = 16;
            gc.SKILLS[0] = 2;
            gc.SKILLS[1] = 0;
            gc.SKILLS[3] = 5;
            for (int i = 0; i < gc.item_have.length; i++) gc.item_have[i] = (byte) (i + 1);
            gc.slots[0] = 3;
            gc.nowArm[0] = 8;
            gc.nowArm[1] = 12;
            gc.questNo = 3;
            gc.questIng = 1;
            gc.dragonTailNo = 17;
            // Two saves still leave one record, so a save replaces rather than appends. NewGame
            // runs between save and load, so the values checked below come from the record.
            gc.save();
            gc.save();
            gc.NewGame();
            gc.load();
        });
        assertEquals(123456, gc.ZENY);
        assertEquals(33, gc.LEVEL);
        assertEquals(40000, gc.EXP);
        assertEquals(250, gc.HP);
        assertEquals(90, gc.SP);
        assertEquals(3, gc.STATUS_POINT);
        assertEquals(4, gc.SKILL_POINT);
        assertArrayEquals(new byte[]{11, 12, 13, 14, 15, 16},
                new byte[]{gc.STR, gc.DEX, gc.INT, gc.VIT, gc.AGI, gc.LUK});
        // SKILLS[2] was never set and comes back as -1.
        assertArrayEquals(new byte[]{2, 0, -1, 5}, gc.SKILLS);
        // The loaded WEIGHT must equal the total recomputed from the counts, using entry 1 of each
        // item's four in item_value.
        int weight = 0;
        for (int i = 0; i < gc.item_have.length; i++) {
            assertEquals(i + 1, gc.item_have[i]);
            weight += (i + 1) * gc.item_value[i * 4 + 1];
        }
        assertEquals(weight, gc.WEIGHT);
        assertEquals(3, gc.slots[0]);
        assertArrayEquals(new byte[]{8, 12}, gc.nowArm);
        assertEquals(3, gc.questNo);
        assertEquals(1, gc.questIng);
        assertEquals(17, gc.dragonTailNo);
        RecordStore rs = RecordStore.openRecordStore("RagMerchant", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void questsOpenAtTheirLevels() throws Exception {
        // Quest q opens at level gates[q], with questIng 3 set. One level short, setVillageMode
        // keeps the quest and shows the town's name. At the gate, the quest number advances,
        // questIng resets to 0 and quest_Str is the next trigger.
        int[] gates = {8, 17, 24, 31};
        for (int q = 0; q < 4; q++) {
            int quest = q;
            Host.run(() -> {
                gc.questNo = quest;
                gc.questIng = 3;
                gc.LEVEL = (short) (gates[quest] - 1);
                gc.setVillageMode();
                assertEquals(quest, gc.questNo);
                assertEquals("Alberta Town", Host.box());
                gc.LEVEL = (short) gates[quest];
                gc.setVillageMode();
                assertEquals(quest + 1, gc.questNo);
                assertEquals(0, gc.questIng);
                assertSame(GameCanvas.trigger[quest + 1], gc.quest_Str);
            });
        }
        // Past quest 4 nothing further opens, even at level 50: questNo stays 4 and quest_Str is
        // null.
        Host.run(() -> {
            gc.questIng = 3;
            gc.LEVEL = 50;
            gc.setVillageMode();
            assertEquals(4, gc.questNo);
            assertNull(gc.quest_Str);
        });
    }

    @Test
    public void questsHandInTheirItems() throws Exception {
        // Quest 1 takes 30 of item 3 and 20 of item 4. One short shows notSolution[1]. With both
        // it removes them, sets questIng to 2 and teaches skill 1 at level 0.
        Host.run(() -> {
            gc.questIng = 1;
            gc.questNo = 1;
            gc.item_have[3] = 30;
            gc.item_have[4] = 19;
            gc.setVillageMode();
            assertEquals(GameCanvas.notSolution[1], Host.box());
            gc.item_have[4] = 20;
            gc.setVillageMode();
            assertEquals(2, gc.questIng);
            assertEquals(0, gc.item_have[3] + gc.item_have[4]);
            assertEquals(0, gc.SKILLS[1]);

            // Quest 2 takes items 3 to 5 at 10, 20 and 30 and teaches skill 2. Quest 3 takes 30 of
            // item 6 and teaches skill 3. Quest 4 needs 30 dragon tails, which it counts but
            // doesn't remove.
            gc.questIng = 1;
            gc.questNo = 2;
            gc.item_have[3] = 10;
            gc.item_have[4] = 20;
            gc.item_have[5] = 30;
            gc.setVillageMode();
            assertEquals(0, gc.item_have[3] + gc.item_have[4] + gc.item_have[5]);
            assertEquals(0, gc.SKILLS[2]);

            gc.questIng = 1;
            gc.questNo = 3;
            gc.item_have[6] = 30;
            gc.setVillageMode();
            assertEquals(0, gc.item_have[6]);
            assertEquals(0, gc.SKILLS[3]);

            gc.questIng = 1;
            gc.questNo = 4;
            gc.dragonTailNo = 29;
            gc.setVillageMode();
            assertEquals(1, gc.questIng);
            gc.dragonTailNo = 30;
            gc.setVillageMode();
            assertEquals(2, gc.questIng);
            assertEquals(30, gc.dragonTailNo);
        });
    }

    @Test
    public void randomItemQuestDropsFirstWithinTheWeightLimit() throws Exception {
        // Every draw here is 0. Monster type 0 then drops one item 2, and once 30 are held nothing
        // is added and the box reports the mission complete.
        Host.rolls(0);
        Host.run(() -> {
            gc.getRandomItem(0);
            assertEquals(1, gc.item_have[2]);
            assertEquals("Got Jellopy!", Host.box());
            gc.item_have[2] = 30;
            gc.getRandomItem(0);
            assertEquals(30, gc.item_have[2]);
            assertEquals("Mission complete!", Host.box());

            // at the limit the drop is lost
            gc.item_have[2] = 0;
            // createWeight recomputes WEIGHT after the counts are set by hand. The first drop
            // brings it to 434, and the next drop is lost, leaving item 2 at 1.
            gc.item_have[6] = 34;
            gc.createWeight();
            gc.getRandomItem(0);
            assertEquals(434, gc.WEIGHT);
            gc.getRandomItem(0);
            assertEquals(1, gc.item_have[2]);

            // Under quest 1, type 2 drops quest items: the first draw tops item 3 up to 30 and the
            // next goes to item 4.
            gc.item_have[6] = 0;
            gc.questNo = 1;
            gc.item_have[3] = 29;
            gc.createWeight();
            gc.getRandomItem(2);
            gc.getRandomItem(2);
            assertEquals(30, gc.item_have[3]);
            assertEquals(1, gc.item_have[4]);

            // Quest 3 gets item 6 from type 3. Under quest 4, one call with type 9 and one with
            // type 10 add 1 tail in all.
            gc.questNo = 3;
            gc.getRandomItem(3);
            assertEquals(1, gc.item_have[6]);
            gc.questNo = 4;
            gc.getRandomItem(9);
            gc.getRandomItem(10);
            assertEquals(1, gc.dragonTailNo);
        });
        // the jewel quest takes nothing from a monster below level 15; 50 is no common drop
        Host.rolls(50);
        // With draw 50, quest 3 takes nothing from type 2 and no common drop follows, so every
        // count stays as it was.
        Host.run(() -> {
            gc.questNo = 3;
            gc.getRandomItem(2);
            assertEquals(1, gc.item_have[6]);
            assertEquals(30, gc.item_have[3]);
            assertEquals(1, gc.item_have[4]);
        });
    }

    @Test
    public void soundQueuesTitleAndFieldMusicBehindTheTrackPlaying() throws Exception {
        // play(1) during track 0 stops that track and queues track 1. The STOPPED event then
        // starts it. With isSound false, stop() still leaves track 1 started.
        SOUND s = SOUND.getInstance();
        assertEquals(0, s.nowPlaying);
        Host.run(() -> s.play(1));
        assertEquals(1, s.nextPlaying);
        assertEquals(Player.PREFETCHED, s.player[0].getState());
        Host.run(() -> s.playerUpdate(s.player[0], PlayerListener.STOPPED, null));
        assertEquals(1, s.nowPlaying);
        assertTrue(s.isPlay);
        assertEquals(Player.STARTED, s.player[1].getState());
        Host.run(() -> {
            gc.isSound = false;
            s.stop();
        });
        assertEquals(Player.STARTED, s.player[1].getState());
    }

    @Test
    public void monstersAppearByLevelWanderAndRerollOffTheEdge() throws Exception {
        // At level 1 on screen (1, 1), these draws leave slot 0 empty and put a type-2 monster
        // with 50 HP at x 40 in slot 1. At level 10 the same draw 3 gives type 3, so level decides
        // the types.
        Host.rolls(3, 2);
        Host.run(() -> {
            gc.MAPX = 1;
            gc.MAPY = 1;
            gc.initMon();
            assertEquals(-1, gc.monsterAction[0]);
            assertEquals(0, gc.monsterAction[1]);
            assertEquals(2, gc.monsterNo[1]);
            assertEquals(50, gc.monsterHp[1]);
            assertEquals(40, gc.monsterX[1]);
            gc.LEVEL = 10;
        });
        Host.rolls(3);
        Host.run(() -> {
            gc.initMon();
            assertEquals(3, gc.monsterNo[0]);
            assertEquals(0, gc.monsterAction[0]);

            // a calm monster picks a walk from 1 to 4, direction 0 to 3
            gc.monsterNo[0] = 2;
            gc.monsterAngry[0] = false;
            gc.monsterThinkTurn[0] = 0;
            // With every draw 3, a calm type-2 monster whose think turn has come picks walk 1 and
            // direction 2. Type 0 with the same draw stays at action 0.
            gc.think(0);
            assertEquals(1, gc.monsterAction[0]);
            assertEquals(2, gc.monsterDir[0]);
            gc.monsterNo[1] = 0;
            gc.monsterAction[1] = 0;
            gc.think(1);
            assertEquals(0, gc.monsterAction[1]);

            // plX 130 is past the right edge, so NextField moves to screen 2 with the player at x
            // 0. Its spawn at level 1 leaves all three slots empty.
            gc.LEVEL = 1;
            gc.plX = 130;
            gc.NextField();
            assertEquals(2, gc.MAPX);
            assertEquals(0, gc.plX);
            for (int i = 0; i < 3; i++) assertEquals(-1, gc.monsterAction[i]);
        });
    }

    @Test
    public void restingGainsLevelEveryFiveFramesUpToTheMaximum() throws Exception {
        // An off-screen 176 by 220 image gives drawChar a Graphics to paint on.
        Graphics g = Image.createImage(176, 220).getGraphics();
        Host.run(() -> {
            gc.LEVEL = 3;
            gc.HP = 30;
            gc.SP = 12;
            gc.action = GameCanvas.MOVE_STOP;
            gc.turn = 30;
            gc.drawChar(g);
            // At turn 30 a stopped player starts resting, and turn 31 adds nothing. Five frames
            // later, at turn 35, HP gains the level, 3, and SP gains 1. At turn 40, HP 37 stops at
            // 39 and the player stands again.
            assertEquals(GameCanvas.MOVE_REST, gc.action);
            assertEquals(30, gc.HP);
            gc.turn = 31;
            gc.drawChar(g);
            assertEquals(30, gc.HP);
            gc.turn = 35;
            gc.drawChar(g);
            assertEquals(33, gc.HP);
            assertEquals(13, gc.SP);
            gc.turn = 40;
            gc.HP = 37;
            gc.drawChar(g);
            assertEquals(39, gc.HP);
            assertEquals(GameCanvas.MOVE_STOP, gc.action);
        });
    }

    @Test
    public void deathReturnsToTownWithHalfHpSpAndNineTenthsExp() throws Exception {
        // '5' enters the field. The angry type-2 monster beside a 1-HP player kills it once mode 0
        // lets frames run. The player returns to town with HP 19 and SP 5, half of 39 and 11
        // rounded down, and EXP 50 cut to 45.
        Host.keys('5');
        Host.rolls(50);
        Host.monster(2, gc.plX + 10, gc.plY);
        Host.run(() -> {
            gc.monsterAngry[0] = true;
            gc.EXP = 50;
            gc.HP = 1;
            gc.mode = 0;
        });
        Host.waitFor(() -> gc.current == 2);
        assertEquals(19, gc.HP);
        assertEquals(5, gc.SP);
        assertEquals(45, gc.EXP);
    }
}
