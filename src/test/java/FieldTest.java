/*
 * Exercises the field: walking across screens and into objects and the map's wall, attack rolls
 * and a kill, the skill shortcut's SP check, resting, the five pages of the status menu, and the
 * timed message box. Most tests begin from Host.field or Host.town. They set state between frames
 * with Host.run, fix the dice with Host.rolls and poll with Host.waitFor for results the game loop
 * reaches on its own.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 13 to 18: the field's walking, combat, skill shortcut, rest, status menu and boxes. */
public class FieldTest {
    /**
     * Waits until the player's action is back at MOVE_STOP or a message box (mode 2) is open. This
     * settles one attack or skill before the next assertion reads its result.
     */
    static void act(GameCanvas gc, int key) throws Exception {
        Host.keys(key);
        Host.waitFor(() -> gc.action == GameCanvas.MOVE_STOP || gc.mode == 2);
    }

    @Test
    public void job13_walkingWallsObjectsScreensAndTown() throws Exception {
        GameCanvas gc = Host.town();
        Host.keys('5');
        assertEquals(3, gc.current);
        assertEquals(2, gc.mode);
        assertTrue(gc.isInfoMode);
        assertEquals(gc.questInfo[0], Host.box());
        assertEquals(0, gc.MAPX);
        assertEquals(1, gc.MAPY);
        Host.run(() -> {
            // Empties all three monster slots and makes HP very large, so no fight interrupts the
            // walk.
            for (int i = 0; i < 3; i++) gc.monsterAction[i] = -1;
            gc.HP = 30000;
            // a blocking object on the walk's row (plY 80) at column 20, on the third screen
            gc.maps[48 * 48 + 13 * 48 + 20] = 3;
        });
        Host.closeBox();
        assertEquals(0, gc.mode);

        Host.keys('6');
        // From screen 0 the walk crosses to screen 2 and halts at plX 60, short of the object. The
        // sleep shows that the player stays there, and a further '6' leaves action at MOVE_STOP.
        Host.waitFor(() -> gc.MAPX == 2 && gc.plX == 60);
        Thread.sleep(50);
        assertEquals(60, gc.plX);
        Host.keys('6');
        assertEquals(GameCanvas.MOVE_STOP, gc.action);

        // With the object gone the walk resumes and ends against the east wall at plX 108 on
        // screen 5, while action stays MOVE_WALK.
        Host.run(() -> gc.maps[48 * 48 + 13 * 48 + 20] = 0);
        Host.keys('6');
        // the right-hand wall of the map: column 47, the last cell of screen 5
        Host.waitFor(() -> gc.MAPX == 5 && gc.plX == 108);
        Thread.sleep(50);
        assertEquals(108, gc.plX);
        assertEquals(GameCanvas.MOVE_WALK, gc.action);

        // Walking west across the screens leads out of the field to town (current 2), with MAPX
        // back at 0.
        Host.keys('4');
        Host.waitFor(() -> gc.current == 2);
        assertEquals(0, gc.MAPX);
    }

    @Test
    public void job14_attackMissesCriticalsHitsAndKills() throws Exception {
        GameCanvas gc = Host.field();
        Host.monster(0, gc.plX + 10, gc.plY);
        // Each attack draws two numbers. Traced through the checks below, 99 then 0 leaves the
        // 20-HP monster untouched, 99 then 99 takes 1, and 0 first takes 2 (the critical).
        Host.rolls(99, 0);
        act(gc, '5');
        assertEquals(20, gc.monsterHp[0]);
        Host.rolls(99, 99);
        act(gc, '5');
        // STR 1: mid attack 1 less defence 50 is negative, so 1
        assertEquals(19, gc.monsterHp[0]);
        Host.rolls(0, 99);
        act(gc, '5');
        assertEquals(17, gc.monsterHp[0]);

        // STR 100 makes the next hit kill the 17-HP monster. The slot goes to -1, ZENY rises from
        // 500 to 503, and one item 2 drops with its box.
        Host.run(() -> gc.STR = 100);
        Host.rolls(99, 99);
        act(gc, '5');
        assertEquals(-1, gc.monsterAction[0]);
        assertEquals(503, gc.ZENY);
        assertEquals(1, gc.item_have[2]);
        assertEquals("Got Jellopy!", Host.box());
    }

    @Test
    public void job15_skillShortcutNeedsSp() throws Exception {
        GameCanvas gc = Host.field();
        // Puts skill 0 at level 1 in slot 0. Its cost, as getSkillValue shows in RulesTest, is 12,
        // so 11 SP is one short.
        Host.run(() -> {
            gc.SKILLS[0] = 1;
            gc.slots[0] = 1;
            gc.SP = 11;
        });
        Host.monster(0, gc.plX + 40, gc.plY);
        // When SP is below the cost, the shortcut opens a box and spends nothing.
        Host.keys('*');
        assertEquals(2, gc.mode);
        assertEquals("Not enough SP!", Host.box());
        assertEquals(11, gc.SP);
        Host.closeBox();

        Host.rolls(99);
        // above the maximum, so that no rest follows
        Host.run(() -> gc.SP = 40);
        // One use costs 12 (40 to 28) and deals 5, the level-1 effect of skill 0, taking the
        // monster from 20 to 15.
        act(gc, '*');
        assertEquals(28, gc.SP);
        assertEquals(15, gc.monsterHp[0]);

        // Skill 2 at level 1 costs 9 (40 to 31) and finishes the 15-HP monster.
        Host.run(() -> {
            gc.SKILLS[2] = 1;
            gc.slots[0] = 3;
            gc.SP = 40;
        });
        act(gc, '*');
        assertEquals(31, gc.SP);
        assertEquals(-1, gc.monsterAction[0]);
    }

    @Test
    public void job16_restingRefillsHpAndSp() throws Exception {
        GameCanvas gc = Host.field();
        Host.run(() -> {
            gc.HP = 3;
            gc.SP = 2;
        });
        // Standing still, the player rests until HP and SP reach their maxima and then stops. With
        // the new game's stats these maxima are 39 and 11.
        Host.waitFor(() -> gc.HP == gc.getMaxHP() && gc.SP == gc.getMaxSP() && gc.action == GameCanvas.MOVE_STOP);
        assertEquals(39, gc.HP);
        assertEquals(11, gc.SP);
    }

    @Test
    public void job17_statusMenuPages() throws Exception {
        GameCanvas gc = Host.field();
        // '0' opens the menu. '4' steps back from page 0 and wraps to page 4, and '6' wraps
        // forward to 0.
        Host.keys('0');
        assertEquals(1, gc.mode);
        Host.keys('4');
        assertEquals(4, gc.nowMenus);
        Host.keys('6');
        assertEquals(0, gc.nowMenus);

        // STATUS
        Host.keys('5', '8', '5');
        // '5' raises STR, '8' moves to VIT and '5' raises it. Each raise takes one point from the
        // 24.
        assertEquals(2, gc.STR);
        assertEquals(2, gc.VIT);
        assertEquals(22, gc.STATUS_POINT);
        // With no status points left, '5' leaves VIT unchanged.
        Host.run(() -> gc.STATUS_POINT = 0);
        Host.keys('5');
        assertEquals(3 - 1, gc.VIT);

        // SKILL
        Host.keys('6', '5', '*');
        // On the SKILL page, '5' on an unlearned skill with no points does nothing, and '*'
        // doesn't put it in slot 0.
        assertEquals(-1, gc.SKILLS[0]);
        assertEquals(0, gc.slots[0]);
        // '5' raises skill 0 from 0 to 1 and '*' puts it in slot 0. '8' then '*' on skill 1, still
        // at level 0, leaves the slot unchanged.
        Host.run(() -> {
            gc.SKILLS[0] = 0;
            gc.SKILLS[1] = 0;
            gc.SKILL_POINT = 2;
        });
        Host.keys('5', '*');
        assertEquals(1, gc.SKILLS[0]);
        assertEquals(1, gc.slots[0]);
        Host.keys('8', '*');
        assertEquals(1, gc.slots[0]);
        // Skill 1 at level 10 doesn't rise, so one of the two points stays unspent.
        Host.run(() -> gc.SKILLS[1] = 10);
        Host.keys('5');
        assertEquals(10, gc.SKILLS[1]);
        assertEquals(1, gc.SKILL_POINT);

        // EQUIP
        Host.keys('6', '5');
        // With nothing owned, '5' leaves arm slot 0 at 0. Once item 7 is owned, '5' equips it as
        // 8, and a second '5' takes it off.
        assertEquals(0, gc.nowArm[0]);
        Host.run(() -> gc.item_have[7] = 1);
        Host.keys('5');
        assertEquals(8, gc.nowArm[0]);
        Host.keys('5');
        assertEquals(0, gc.nowArm[0]);

        // ITEM
        Host.run(() -> {
            gc.VIT = 10;
            gc.HP = 1;
        });
        // VIT 10 lifts the maximum. '5' uses one of the three item 0 for 45 HP (1 to 46), and a
        // second use reaches the maximum.
        Host.keys('6', '5');
        assertEquals(2, gc.item_have[0]);
        assertEquals(46, gc.HP);
        Host.keys('5');
        assertEquals(gc.getMaxHP(), gc.HP);

        // SYSTEM
        Host.keys('6', '5');
        // On SYSTEM, the first entry saves a single record to RagMerchant and shows a box; closing
        // it returns to the menu. Two '8','5' pairs switch sound and speed off, and these are
        // stored at once as two zero bytes in RagMOption.
        assertEquals(2, gc.mode);
        assertEquals("Game saved", Host.box());
        RecordStore rs = RecordStore.openRecordStore("RagMerchant", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        Host.closeBox();
        assertEquals(1, gc.mode);
        Host.keys('8', '5', '8', '5');
        assertFalse(gc.isSound);
        assertFalse(gc.isFast);
        rs = RecordStore.openRecordStore("RagMOption", false);
        assertArrayEquals(new byte[]{0, 0}, rs.getRecord(1));
        rs.closeRecordStore();
        Host.keys('0');
        assertEquals(0, gc.mode);
    }

    @Test
    public void job18_boxOpensPagesAndClosesAfter500ms() throws Exception {
        GameCanvas gc = Host.town();
        Host.run(() -> {
            gc.questNo = 2;
            gc.HP = 30000;
        });
        Host.keys('5');
        // A '7' within 500 ms of a page being shown is ignored. After the wait it turns the page,
        // and on the last page it closes the box and leaves info mode.
        assertEquals(2, gc.mode);
        Host.waitFor(() -> gc.step == 0);
        int page = gc.nextOffset;
        Host.keys('7');
        assertEquals(page, gc.nextOffset);
        Thread.sleep(520);
        Host.keys('7');
        assertTrue(gc.nextOffset > page);
        assertEquals(2, gc.mode);
        Host.keys('7');
        assertEquals(0, gc.mode);
        assertFalse(gc.isInfoMode);
    }
}
