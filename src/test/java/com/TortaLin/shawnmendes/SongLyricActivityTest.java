/*
 * Robolectric tests that open SongLyricActivity with intents and check what it shows and how it
 * drives its player, ad and time labels. Every AsyncTask execution is added to a list rather than
 * run, so a test decides when stream loading happens, and runBackground() drains that list.
 * ShadowMediaPlayer is told for each client-id URL whether preparing succeeds, with the given
 * duration, or throws. Work posted to the main looper only runs when a test idles it, and
 * time-driven updates only run when it idles for a span of time.
 */
package com.TortaLin.shawnmendes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongLyricActivityTest {
    static final String SONG = "http://songs.test/track";
    /**
     * 200000 ms shows as 3:20, and a position of 50000 ms is 25 percent of it.
     */
    static final int DURATION = 200000;

    final List<Runnable> background = new ArrayList<>();
    ActivityController<SongLyricActivity> controller;
    SongLyricActivity activity;

    @Before
    public void holdBackgroundWork() {
        // Set before each test, and so before open(), so that tasks started during setup() wait in
        // the list instead of running.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /**
     * Builds the URL the tests expect the activity to stream for a client-id string resource.
     * ShadowMediaPlayer's info and exceptions are keyed by this data source.
     */
    static DataSource stream(int clientId) {
        return DataSource.toDataSource(SONG + "/stream?client_id=" + RuntimeEnvironment.getApplication().getString(clientId));
    }

    void open(String lyrics, String thumb) {
        // The lyrics extra is an asset path, and a null thumb means the tests give no picture URL.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("title_song", "song")
                .putExtra("titleAPP_song", "Morning Song")
                .putExtra("artis_song", "The Hummers")
                .putExtra("user_song", "sam")
                .putExtra("thumb_song", thumb)
                .putExtra("lyric_song", lyrics)
                .putExtra("MP3_song", SONG);
        // setup() takes the activity through create, start and resume. Any stream task it starts
        // is only queued at this point.
        controller = Robolectric.buildActivity(SongLyricActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Runs the queued stream tasks, and those that their results start, to the end. */
    void runBackground() {
        // The loop runs until the list is empty, because a result delivered on the main looper can
        // queue a new task, as when the next client id is tried after a failure.
        while (!background.isEmpty()) {
            background.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void serve(int clientId) {
        // A MediaInfo of (DURATION, 0) lets the source prepare with that duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(stream(clientId), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }

    void openPrepared() {
        serve(R.string.api_a);
        open("lyrics.txt", null);
        runBackground();
    }

    MediaPlayer player() {
        // The player is read from the private field mediaPlayer by reflection, so renaming that
        // field breaks these tests.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void assertControlsEnabled(boolean enabled) {
        for (int id : new int[] {R.id.play_btn, R.id.forward_btn, R.id.backward_btn, R.id.seekBar}) {
            assertEquals(enabled, view(id).isEnabled());
        }
    }

    @Test
    public void openShowsTheSongAndEnablesControlsOncePrepared() {
        serve(R.string.api_a);
        open("lyrics.txt", null);

        assertEquals("Morning Song", text(R.id.textView_title));
        assertEquals("The Hummers", text(R.id.textView_artis));
        assertEquals("sam", text(R.id.textView_user));
        // Before the queued task runs, the four controls stay disabled and the progress view is
        // shown.
        assertControlsEnabled(false);
        assertEquals(View.VISIBLE, view(R.id.relative_proggres).getVisibility());
        assertEquals(View.GONE, view(R.id.relative_error).getVisibility());
        // The status bar colour is expected to be 0, with the layout extending under the bar.
        assertEquals(0, activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);

        runBackground();
        // After the queued work runs, the player's data source should be the first client id's
        // stream.
        assertEquals(stream(R.string.api_a), shadowOf(player()).getDataSource());
        assertControlsEnabled(true);
        assertEquals(View.GONE, view(R.id.relative_proggres).getVisibility());
        assertEquals(R.drawable.ic_play_arrow_black_24dp,
                shadowOf(((ImageButton) view(R.id.play_btn)).getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pictureIsCroppedToACircleOrFallsBackToTheIcon() throws Exception {
        Bitmap square = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFFD32F2F);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back when the address is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pic.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            open("lyrics.txt", address + "/pic.png");
            Bitmap round = ((GlideBitmapDrawable) waitForPicture()).getBitmap();
            // The alpha of the corner pixel is 0, so the corner is transparent, while the centre
            // keeps the served opaque colour, which shows the picture was cropped to a circle.
            assertEquals(0, round.getPixel(0, 0) >>> 24);
            assertEquals(0xFFD32F2F, round.getPixel(round.getWidth() / 2, round.getHeight() / 2));

            // No context handles /missing.png, so the load fails and the test expects the fallback
            // icon.
            open("lyrics.txt", address + "/missing.png");
            assertEquals(R.drawable.icon, shadowOf(waitForPicture()).getCreatedFromResId());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    android.graphics.drawable.Drawable waitForPicture() throws InterruptedException {
        ImageView picture = view(R.id.imageView_circle);
        // Glide loads off the main thread, so this polls for up to 200 × 25 ms = 5 s, idling the
        // looper each time so that a delivered result can reach the view.
        for (int i = 0; i < 200 && picture.getDrawable() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(picture.getDrawable());
        return picture.getDrawable();
    }

    @Test
    public void lyricsShowTheAssetFileOrNothingWhenItIsMissing() {
        open("lyrics.txt", null);
        assertTrue(text(R.id.textView_lyrics).startsWith("Morning light across the kitchen floor,\n"));

        open("no/such/lyrics.txt", null);
        // A lyrics path with no asset behind it leaves the lyrics text empty rather than failing.
        assertEquals("", text(R.id.textView_lyrics));
    }

    @Test
    public void failingClientIdsFallBackInOrder() {
        // The first three client ids throw on preparation and only api_d is served, so reaching
        // api_d's stream means the ids were tried in order.
        for (int id : new int[] {R.string.api_a, R.string.api_b, R.string.api_c}) {
            ShadowMediaPlayer.addException(stream(id), new IOException("refused"));
        }
        serve(R.string.api_d);
        open("lyrics.txt", null);
        runBackground();

        assertEquals(stream(R.string.api_d), shadowOf(player()).getDataSource());
        assertEquals(View.GONE, view(R.id.relative_error).getVisibility());
        assertControlsEnabled(true);
    }

    @Test
    public void allClientIdsFailingShowsTheErrorAndRetryStartsAgainFromTheFirst() {
        for (int id : new int[] {R.string.api_a, R.string.api_b, R.string.api_c, R.string.api_d}) {
            ShadowMediaPlayer.addException(stream(id), new IOException("refused"));
        }
        open("lyrics.txt", null);
        runBackground();

        assertEquals(View.VISIBLE, view(R.id.relative_error).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btn_error).getVisibility());
        assertEquals(View.GONE, view(R.id.relative_proggres).getVisibility());
        assertControlsEnabled(false);

        // This clears the exceptions added above, so the retry can prepare api_a's stream.
        ShadowMediaPlayer.resetStaticState();
        serve(R.string.api_a);
        // The retry is expected to begin again at api_a, not carry on after api_d.
        view(R.id.btn_error).performClick();
        runBackground();

        assertEquals(stream(R.string.api_a), shadowOf(player()).getDataSource());
        assertEquals(View.GONE, view(R.id.relative_error).getVisibility());
        assertControlsEnabled(true);
    }

    @Test
    public void playButtonStartsAndPausesTheSong() {
        openPrepared();
        ImageButton play = view(R.id.play_btn);

        play.performClick();
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        play.performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /** Clicks the button and returns where the player is then. */
    int press(int button) {
        view(button).performClick();
        // Idling lets the seek posted by the click take effect before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        return player().getCurrentPosition();
    }

    @Test
    public void skipButtonsMoveFiveSecondsWithinTheSong() {
        openPrepared();
        // Going back from 0 stays at 0, and each press moves 5000 ms.
        assertEquals(0, press(R.id.backward_btn));
        assertEquals(5000, press(R.id.forward_btn));
        assertEquals(10000, press(R.id.forward_btn));
        assertEquals(5000, press(R.id.backward_btn));

        player().seekTo(DURATION - 1000);
        shadowOf(Looper.getMainLooper()).idle();
        // From 199000 ms, going forward lands on DURATION rather than 204000 ms.
        assertEquals(DURATION, press(R.id.forward_btn));
    }

    @Test
    public void timeLabelsAndSeekBarFollowThePlayerEvery100Ms() {
        openPrepared();
        player().seekTo(50000);
        shadowOf(Looper.getMainLooper()).idle();
        // One 100 ms tick runs one update: 50000 ms shows "0:50", and 50000 × 100 / 200000 sets
        // the bar to 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals("0:50", text(R.id.songCurrentTime));
        assertEquals("3:20", text(R.id.songTotalTime));
        assertEquals(25, ((SeekBar) view(R.id.seekBar)).getProgress());
    }

    @Test
    public void lettingGoOfTheSeekBarSeeksToThatPercent() {
        openPrepared();
        SeekBar seekBar = view(R.id.seekBar);
        seekBar.setProgress(50);
        // setProgress alone does not seek, so the listener's release callback is called directly,
        // and 50 percent of 200000 ms is 100000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(100000, player().getCurrentPosition());
    }

    @Test
    public void adIsRequestedPausedResumedAndDestroyedWithTheActivity() {
        openPrepared();
        AdView ad = view(R.id.adView);
        // A request that is not null shows that loadAd was called during setup.
        assertNotNull(ad.request);

        controller.pause();
        assertTrue(ad.paused);
        controller.resume();
        assertFalse(ad.paused);
        controller.pause().stop().destroy();
        assertTrue(ad.destroyed);
    }

    @Test
    public void leavingStopsTheUpdatesAndReleasesThePlayer() {
        openPrepared();
        view(R.id.play_btn).performClick();
        MediaPlayer player = player();

        controller.pause().stop().destroy();
        // The END state means the player was released on destroy.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        ((TextView) view(R.id.songCurrentTime)).setText("left");
        // The label was overwritten just before, so an unchanged label after a second of idling
        // shows no update ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("left", text(R.id.songCurrentTime));
    }

    @Test
    public void leavingWhileTheStreamLoadsStartsNoUpdates() {
        // The provider is consulted when the player is given its source. Here that happens inside
        // the queued work, so the activity is destroyed partway through loading.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            controller.pause().stop().destroy();
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
        open("lyrics.txt", null);
        ((TextView) view(R.id.songTotalTime)).setText("left");
        // The total-time label is overwritten before the work runs, so any update started
        // afterwards would replace it.
        runBackground();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("left", text(R.id.songTotalTime));
    }
}
