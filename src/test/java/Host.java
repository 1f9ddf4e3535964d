import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts RagMerchant in MicroEmulator's Headless host and hands keys and set-up to the host's
 * event thread, which also paints the game frame after frame.
 */
class Host {
    static GameCanvas start() throws Exception {
        // SOUND is a singleton that would outlive a restart with the last run's players.
        SOUND.sound = null;
        Headless.main(new String[]{"--usesystemclassloader", "RagMerchant"});
        waitFor(() -> RagMerchant.gc != null && RagMerchant._this != null);
        return RagMerchant.gc;
    }

    /** Runs r on the event thread, between two frames, and waits for it. */
    static void run(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        RagMerchant.dis.callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
        if (thrown[0] instanceof Error) throw (Error) thrown[0];
        if (thrown[0] != null) throw new RuntimeException(thrown[0]);
    }

    static void keys(int... keyCodes) throws Exception {
        for (int k : keyCodes) run(() -> RagMerchant.gc.keyPressed(k));
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }
}
