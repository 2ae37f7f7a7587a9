/*
 * Sleeps for a fixed wall-clock time that an interrupt cannot shorten.
 */
package app.cache.util;

import java.util.LinkedHashMap;

/**
 * Classe di gestione thread
 */
public class ThreadUtil {

    final static LinkedHashMap<Long, Thread> threads = new LinkedHashMap<>();

    public static void sleep(final long milliSeconds) {

        final long currentTime = System.currentTimeMillis();
        final long stopTIme = currentTime + milliSeconds;

        // An interrupt is swallowed and the loop sleeps again for whatever time remains, so the
        // call returns only after the stop time has passed.
        do {
            try {
                final long deltaTime = stopTIme - System.currentTimeMillis();
                if (deltaTime > 0) {
                    Thread.sleep(deltaTime);
                }
            }
            catch (InterruptedException ignore) {
            }
        }
        while (System.currentTimeMillis() <= stopTIme);
    }

}
