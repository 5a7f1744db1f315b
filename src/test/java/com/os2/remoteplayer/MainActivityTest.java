/*
 * Drives MainActivity under Robolectric against a shared StandIn node process, one activity per
 * test, and checks both what the app reports to that process and what it shows for each TV code.
 * launch saves the code in the default SharedPreferences, clears the captured lines and starts the
 * app through Start.launch, and closeActivity tears it down after every test. The StandIn lives
 * for the whole class, so a test that stops it must start a new one before it ends. Every wait
 * goes through Start.idleUntil, so the main looper keeps running while real network replies
 * arrive.
 */
package com.os2.remoteplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.volley.NetworkDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** MainActivity's work, each part against the media server's stand-in (codes from stubs/streams.json). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static so that one node process serves every test;
     * requestIsRetriedEvery3SecondsUntilTheServerAnswers stops it and replaces it with a new one.
     */
    private static StandIn standIn;
    /**
     * Reassigned by every launch, so closeActivity only closes the latest activity; a test that
     * launches twice closes the earlier one itself.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandIn();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        standIn.stop();
    }

    @After
    public void closeActivity() {
        // Going through pause and stop before destroy releases the player as Android would when
        // the activity leaves.
        controller.pause().stop().destroy();
    }

    private MainActivity launch(String code) {
        // Robolectric gives each test fresh preferences, so null leaves no code saved and the app
        // takes its first-launch path.
        if (code != null) {
            prefs().edit().putString("code", code).commit();
        }
        // Clearing first means that received and frequency checks only see lines printed after
        // this launch.
        standIn.lines.clear();
        controller = Start.launch();
        return controller.get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static boolean plays(MainActivity tv) throws InterruptedException {
        PlayerView video = tv.findViewById(R.id.video_view);
        // The PlayerView only gets a player once a stream is set up, so a non-null player within
        // 30 seconds counts as playing.
        return Start.idleUntil(() -> video.getPlayer() != null, 30);
    }

    @Test
    public void firstLaunchShowsANewSixDigitCodeOnceTheServerAnswers() throws Exception {
        TextView texto = launch(null).findViewById(R.id.texto);
        String code = prefs().getString("code", "");
        // The generated code must lie between 100000 and 900000 inclusive: 123456 passes, while
        // 950000 would fail.
        assertTrue(code, Integer.parseInt(code) >= 100000 && Integer.parseInt(code) <= 900000);
        assertEquals(code, texto.getText().toString());
        // The new code must be used at once in the stream request that the server logs.
        assertTrue(standIn.received("GET /get_stream2.php?id=" + code, 20));
        assertTrue(Start.idleUntil(() -> texto.getVisibility() == View.VISIBLE, 10));
    }

    @Test
    public void linkedLaunchPlaysTheAssignedStreamOrShowsTheCode() throws Exception {
        // Both codes must play, hide the background image and save the image URL that the server
        // returns.
        for (String code : new String[] {"111111", "222222"}) {
            MainActivity tv = launch(code);
            assertTrue(code, plays(tv));
            assertEquals(View.GONE, tv.findViewById(R.id.imagen_fondo).getVisibility());
            assertEquals("https://media-server.example/img/fondo.png", prefs().getString("imagen", null));
            closeActivity();
        }
        // For 333333 no stream plays, so the code text must come back into view with the progress
        // bar hidden.
        MainActivity tv = launch("333333");
        TextView texto = tv.findViewById(R.id.texto);
        assertTrue(Start.idleUntil(() -> texto.getVisibility() == View.VISIBLE, 20));
        assertEquals("333333", texto.getText().toString());
        assertEquals(View.GONE, tv.findViewById(R.id.pBar).getVisibility());
    }

    @Test
    public void savedBackgroundImageIsDrawnAtLaunch() throws Exception {
        // The image is saved before launch, so it must be drawn for a code that never plays.
        prefs().edit().putString("imagen", "https://media-server.example/img/fondo.png").commit();
        ImageView image = launch("333333").findViewById(R.id.imagen_fondo);
        assertTrue(Start.idleUntil(() -> image.getDrawable() != null, 20));
    }

    @Test
    public void requestIsRetriedEvery3SecondsUntilTheServerAnswers() throws Exception {
        // With no server running, every request fails, and each failure is logged under the tag
        // "No entro".
        standIn.stop();
        long threads = volleyThreads();
        MainActivity tv = launch("111111");
        // At one retry every 3 seconds, an 8-second wait gives 2 or 3 failures, depending on when
        // the first one lands.
        Start.idleUntil(() -> false, 8);
        int failures = ShadowLog.getLogsForTag("No entro").size();
        assertTrue("failures: " + failures, failures >= 2 && failures <= 3);
        // Each new Volley RequestQueue starts its own NetworkDispatcher threads, so growth of at
        // most 4 shows that the retries share one queue.
        assertTrue("one request queue for all retries", volleyThreads() - threads <= 4);
        // Once the new process is up, a later retry must succeed, and the field holds a running
        // process again for later tests and stopStandIn.
        standIn = new StandIn();
        assertTrue(plays(tv));
    }

    private static long volleyThreads() {
        // Counts the live Volley dispatcher threads in the whole JVM, not only those of this
        // activity.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    @Test
    public void eachPlayerStateIsReportedAndTheContentLoops() throws Exception {
        launch("111111");
        // Each state arrives as a line of the form estado <state>_<code>; presence is checked, not
        // order.
        for (String estado : new String[] {"Cargando", "Stream Off", "Finalizo"}) {
            assertTrue(estado, standIn.received("estado " + estado + "_111111", 30));
        }
        // A second Stream Off line shows that the content started over after it ended.
        assertTrue(Start.idleUntil(() -> Collections.frequency(standIn.lines, "estado Stream Off_111111") > 1, 30));
        closeActivity();
        launch("222222");
        assertTrue(standIn.received("estado Reproduciendo_222222", 30));
        // An unreachable media URL must make Error appear more than once, so the player keeps
        // trying after a failure.
        standIn.send("222222", "https://media-server.example/media/missing.mp4");
        assertTrue(Start.idleUntil(() -> Collections.frequency(standIn.lines, "estado Error_222222") > 1, 30));
    }

    @Test
    public void remoteCommandsDriveThePlayer() throws Exception {
        MainActivity tv = launch("555555");
        View image = tv.findViewById(R.id.imagen_fondo);
        assertTrue(standIn.received("estado Stream Off_555555", 30));
        standIn.send("555555", "stop");
        assertTrue(standIn.received("estado Detenido_555555", 10));
        assertEquals(View.VISIBLE, image.getVisibility());
        // Cleared so that the next check can show that exit and an unknown message report no state
        // at all.
        standIn.lines.clear();
        standIn.send("555555", "exit");
        standIn.send("555555", "hola");
        Start.idleUntil(() -> false, 2);
        // Neither command may change the player: no line for this code, and the image stays shown.
        assertFalse(standIn.lines.stream().anyMatch(line -> line.endsWith("_555555")));
        assertEquals(View.VISIBLE, image.getVisibility());
        standIn.send("555555", "play");
        assertTrue(standIn.received("estado Cargando_555555", 10));
        assertEquals(View.GONE, image.getVisibility());
        standIn.send("555555", "https://media-server.example/media/clip.m3u8");
        assertTrue(standIn.received("estado Reproduciendo_555555", 30));
        assertFalse(tv.isFinishing());
        // reboot must finish the activity; Start.run would then launch it again.
        standIn.send("555555", "reboot");
        assertTrue(Start.idleUntil(tv::isFinishing, 10));
    }

    @Test
    public void scheduledRestartFinishesOnlyAtAListedTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        try {
            MainActivity tv = launch("444444");
            assertTrue(plays(tv));
            clockShows("04:00");
            // 61 seconds of looper time gives any clock check that repeats within a minute at
            // least one chance to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertFalse(tv.isFinishing());
            clockShows("15:30");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertTrue(tv.isFinishing());
        } finally {
            // The default zone is JVM-wide, so restoring it keeps later tests on the real clock.
            TimeZone.setDefault(zone);
        }
    }

    /** Sets the default time zone so that the clock's HH:mm reads time for the next few seconds. */
    private static void clockShows(String time) throws InterruptedException {
        // Skips the last 10 seconds of a minute, so the minute cannot roll over before the check
        // reads the clock.
        while (System.currentTimeMillis() % 60000 > 50000) {
            Thread.sleep(100);
        }
        int now = (int) (System.currentTimeMillis() / 60000 % 1440);
        // With now at 13:10 UTC (790) and a target of 15:30 (930), the offset is 140, giving
        // GMT+02:20; for 04:00, 240 − 790 = −550, and floorMod makes that 890, giving GMT+14:50.
        int offset = Math.floorMod(Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3)) - now, 1440);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
    }

    @Test
    public void screenStaysOnImmersiveAndThePlayerIsReleasedOnPauseAndBuiltOnResume() throws Exception {
        MainActivity tv = launch("111111");
        assertTrue((tv.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The storage read permission must be the only one requested at start.
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(tv).getLastRequestedPermission().requestedPermissions);
        assertTrue(plays(tv));
        PlayerView video = tv.findViewById(R.id.video_view);
        // Clearing the flags first proves that resume sets immersive mode again, rather than the
        // flags being left over from launch.
        video.setSystemUiVisibility(0);
        controller.pause();
        // pause must release the player and leave it idle, and resume must build a new one that is
        // no longer idle.
        assertEquals(Player.STATE_IDLE, video.getPlayer().getPlaybackState());
        controller.resume();
        assertNotEquals(Player.STATE_IDLE, video.getPlayer().getPlaybackState());
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(immersive, video.getSystemUiVisibility() & immersive);
    }
}
