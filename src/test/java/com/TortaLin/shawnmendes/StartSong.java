/*
 * Runs SongLyricActivity once as a single Robolectric test and reports its state on standard
 * output. AsyncTask work runs inline, and every data source prepares with one duration. The run
 * waits for the picture, lets one 100 ms update pass, prints texts, visibilities, enabled states
 * and the picture drawable, then draws the whole window into a PNG file.
 */
package com.TortaLin.shawnmendes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: opens SongLyricActivity as Android does, with the extras given as -D properties,
 * serves any stream with the -Dduration given, prints what the screen shows and writes -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSong {
    static final String[] EXTRAS = {"title_song", "titleAPP_song", "artis_song", "user_song",
            "thumb_song", "lyric_song", "MP3_song"};

    @Test
    public void start() throws Exception {
        // With no -Dduration the value is 200000 ms, and a value that is not a number throws
        // NumberFormatException.
        int duration = Integer.parseInt(System.getProperty("duration", "200000"));
        // The provider answers every source, so whichever client id the activity tries first
        // prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        // Each task runs at once on the calling thread instead of waiting. Results it posts to the
        // main looper land on the later idle calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String extra : EXTRAS) {
            // Properties that are not set are left out of the intent rather than put as null.
            if (System.getProperty(extra) != null) {
                intent.putExtra(extra, System.getProperty(extra));
            }
        }
        SongLyricActivity activity = Robolectric.buildActivity(SongLyricActivity.class, intent).setup().get();
        ImageView picture = activity.findViewById(R.id.imageView_circle);
        // This waits up to 100 × 50 ms = 5 s for the picture. If none arrives the run goes on and
        // prints null.
        for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This lets one 100 ms update pass so that the time labels are filled in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        for (String name : new String[] {"textView_title", "textView_artis", "textView_user",
                "songCurrentTime", "songTotalTime", "textView_lyrics"}) {
            TextView text = activity.findViewById(id(activity, name));
            System.out.println(name + ": " + text.getText());
        }
        for (String name : new String[] {"relative_proggres", "relative_error"}) {
            boolean shown = activity.findViewById(id(activity, name)).getVisibility() == View.VISIBLE;
            System.out.println(name + ": " + (shown ? "shown" : "hidden"));
        }
        for (String name : new String[] {"play_btn", "forward_btn", "backward_btn", "seekBar"}) {
            boolean enabled = activity.findViewById(id(activity, name)).isEnabled();
            System.out.println(name + ": " + (enabled ? "enabled" : "disabled"));
        }
        System.out.println("picture: " + picture.getDrawable());

        View screen = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup(), and its size gives the size of the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        // The default target/screen.png needs an existing target directory, or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }

    static int id(SongLyricActivity activity, String name) {
        // getIdentifier returns 0 when the package has no id of that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
