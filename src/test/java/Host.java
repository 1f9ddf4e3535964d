import java.util.ArrayDeque;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts RagMerchant in MicroEmulator's Headless host and hands keys and set-up to the host's
 * event thread, which also paints the game frame after frame.
 */
class Host {
    static GameCanvas gc;

    static GameCanvas start() throws Exception {
        // The last run's game loop may go on beside the new one: it must not sleep.
        if (gc != null) gc.isFast = true;
        Headless.main(new String[]{"--usesystemclassloader", "RagMerchant"});
        // Starting again ends the last run, and the host then closes every media player, the
        // new SOUND's too: SOUND is made anew on its first use.
        SOUND.sound = null;
        // The helpers below all act on this canvas.
        return gc = RagMerchant.gc;
    }

    /** Starts, takes the logos, the title and a new game, and pages the quest dialogue to the town menu. */
    static GameCanvas town() throws Exception {
        start();
        // Two logo keys, one to leave the title screen, then New game and its yes.
        keys('1', '1', '1', '1', '1');
        pageToMenu();
        return gc;
    }

    /** Enters the first field screen from the town menu, closes the quest reminder, clears the monsters. */
    static GameCanvas field() throws Exception {
        town();
        keys('5');
        // The monsters go before the box closes, so no fight can start.
        run(() -> {
            for (int i = 0; i < 3; i++) gc.monsterAction[i] = -1;
        });
        closeBox();
        return gc;
    }

    /** Puts a fresh monster of type no in slot 0 at (x, y). */
    static void monster(int no, int x, int y) throws Exception {
        run(() -> {
            gc.monsterNo[0] = no;
            gc.monsterAction[0] = 0;
            gc.monsterX[0] = x;
            gc.monsterY[0] = y;
            // monInfo holds 9 values per monster type; index 1 gives the monster's full HP.
            gc.monsterHp[0] = gc.monInfo[no * 9 + 1];
            gc.monImg[0] = gc.imgs[19 + no];
            gc.monsterTurn[0] = 0;
        });
    }

    /** The text of the box on screen. */
    static String box() {
        return new String(gc.triggerText);
    }

    static void pageToMenu() throws Exception {
        // At most 100 pages, so a dialogue that never reaches the menu fails instead of hanging.
        for (int i = 0; i < 100 && gc.mode != 1; i++) keys('7');
        if (gc.mode != 1) throw new AssertionError("no town menu");
    }

    /** Waits out a field message box's 500 ms and closes it, page by page. */
    static void closeBox() throws Exception {
        waitFor(() -> gc.step == 0 && gc.messageTime != 0);
        // 520 ms covers the box's 500 ms lock with some margin.
        Thread.sleep(520);
        for (int i = 0; i < 20 && gc.mode == 2; i++) keys('7');
    }

    /** Runs r on the event thread, between two frames, and waits for it. */
    static void run(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        // The game is only touched on the event thread; what r throws is carried back so the
        // failure lands on the calling thread.
        RagMerchant.dis.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
        // An AssertionError is passed on as it is, so JUnit reports the failing assertion itself.
        if (thrown[0] instanceof Error) throw (Error) thrown[0];
        if (thrown[0] != null) throw new RuntimeException(thrown[0]);
    }

    static void keys(int... keyCodes) throws Exception {
        // Each key goes in its own call, so frames may run between two keys.
        for (int k : keyCodes) run(() -> gc.keyPressed(k));
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 5 ms and gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    /** The game's dice: nextInt gives these numbers in turn, then always the last one. */
    static void rolls(int... values) throws Exception {
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        for (int v : values) queue.add(v);
        // Only nextInt() is overridden; nextInt(int) and the other methods still draw from Random.
        // At least one value is needed, or values.length - 1 is out of range.
        run(() -> gc.ran = new Random() {
            int last = values[values.length - 1];

            public int nextInt() {
                return queue.isEmpty() ? last : queue.poll();
            }
        });
    }
}
