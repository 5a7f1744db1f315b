/*
 * Runs the real app for a set time and supplies the launch and wait helpers that MainActivityTest
 * uses. run saves an optional code and then loops: launch, wait until the activity finishes or
 * time runs out, tear down, and launch again. idleUntil advances Robolectric's main looper in step
 * with real time, so posted delays and background network threads keep pace.
 */
package com.os2.remoteplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import com.squareup.picasso.PicassoProvider;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part for MainActivity, with Robolectric as its host, and prints Android's
 * log. mvn test -Dtest=Start [-Dcode=111111] [-Dseconds=60]: a given code is saved first as the TV's
 * code (a linked TV), none makes a first launch. When the activity finishes it is started again, as
 * the TV's launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws InterruptedException {
        // Sends Android log output to the console.
        ShadowLog.stream = System.out;
        String code = System.getProperty("code");
        if (code != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("code", code).commit();
        }
        // The total run time comes from the seconds property and defaults to 60; for example,
        // -Dseconds=5 ends the loop after about 5 seconds.
        long end = System.nanoTime() + Long.getLong("seconds", 60) * 1_000_000_000L;
        while (System.nanoTime() < end) {
            ActivityController<MainActivity> tv = launch();
            // Waits only for the time that remains, so a late launch cannot extend the run.
            idleUntil(() -> tv.get().isFinishing(), (end - System.nanoTime()) / 1e9);
            tv.pause().stop().destroy();
        }
    }

    /** Starts the app as Android does: the manifest's content provider first, then MainActivity. */
    static ActivityController<MainActivity> launch() {
        // Set up before the activity, in the same order in which Android creates manifest
        // providers.
        Robolectric.setupContentProvider(PicassoProvider.class);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper in real time until done is true (then true) or the seconds pass (false). */
    static boolean idleUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        // Fractional seconds are kept, for example 0.5 becomes 500,000,000 ns.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // Each round moves looper time forward 100 ms and really sleeps 100 ms, so the
            // deadline can be passed by about 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return true;
    }
}
