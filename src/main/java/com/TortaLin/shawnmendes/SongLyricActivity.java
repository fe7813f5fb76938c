/*
 * Streams one song, shows its artwork, title, artist, user and lyrics, and carries a banner ad.
 * onCreate reads the song details from intent extras, builds the screen with every playback
 * control disabled, and starts the first of four chained AsyncTasks. Each task prepares the shared
 * MediaPlayer from the song URL plus a different client id string resource; on failure it shows
 * the error layout and starts the next task, and on success it enables the controls. Once
 * preparation succeeds, a Runnable posted through a Handler refreshes the time labels and seekbar
 * every 100 ms; dragging the seekbar stops those refreshes, seeks, and then restarts them.
 * onDestroy cancels pending refreshes and releases the player.
 */
package com.TortaLin.shawnmendes;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implements the seekbar listener itself, so the three tracking callbacks further down receive the
 * events of seekBarProgress once onCreate registers this activity.
 */
public class SongLyricActivity extends AppCompatActivity implements
        SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so its value is shared by every instance of this activity; onCreate sets it back to
     * 0 each time.
     */
    public static int loaded;
    // Handler to update UI timer, progress bar etc,.
    private Handler mHandler = new Handler();
    /**
     * Supplies milliSecondsToTimer, getProgressPercentage and progressToTimer, which convert
     * between player milliseconds, label text and the 0 to 100 seekbar scale.
     */
    private Utilities utils;
    private SeekBar seekBarProgress;
    private ImageButton mPlayBtn, mForwardBtn, mBackwardBtn;
    private TextView textViewSongTotalTime, textViewSongCurrentTime, textViewLyrics;
    /**
     * Jump size for the forward button; the click handler clamps the target to the song duration.
     */
    private int seekForwardTime = 5000; // 5000 milliseconds
    /**
     * Jump size for the backward button; the click handler clamps the target at 0.
     */
    private int seekBackwardTime = 5000; // 5000 milliseconds
    // Media Player
    private MediaPlayer mediaPlayer;
    // Song details from the intent extras and the stream client id
    public String songTitle, songAPPTitle, songArtis, songUsers, songMP3, songThumb, songLyrics, API_SC;

    /**
     * Kept as a field so onPause, onResume and onDestroy can forward those lifecycle events to the
     * ad.
     */
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the layout draw behind the status bar, and changeStatusBarColor then
        // makes that bar transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_song_lyric);

        // Form AdMob
        MobileAds.initialize(this);

        mAdView = findViewById(R.id.adView);
        final AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Reset on every creation, so an instance left over from an earlier screen does not keep
        // an older value.
        loaded = 0;

        // Getting song details from the intent extras
        Bundle extras = getIntent().getExtras();
        // Without extras every song field stays null, and the URL and lyric asset built from them
        // are null as well.
        if (extras != null) {
            songTitle = extras.getString("title_song");
            songAPPTitle = extras.getString("titleAPP_song");
            songMP3 = extras.getString("MP3_song");
            songLyrics = extras.getString("lyric_song");
            songThumb = extras.getString("thumb_song");
            songUsers = extras.getString("user_song");
            songArtis = extras.getString("artis_song");
        }

        // Imaging
        Glide.with(getApplicationContext())
                .load(songThumb)
                .error(R.drawable.icon)
                .bitmapTransform(new GlideCircleTransformation(getApplicationContext()))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into((ImageView) findViewById(R.id.imageView_circle));

        // Layout Error
        (findViewById(R.id.relative_error)).setVisibility(View.GONE);
        (findViewById(R.id.relative_proggres)).setVisibility(View.VISIBLE);

        // Button
        (findViewById(R.id.btn_error)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A retry starts the chain again from the first client id, not from the one that
                // failed last.
                new playMp3_a().execute();
            }
        });

        // Displaying all the details
        ((TextView) findViewById(R.id.textView_title)).setText(songAPPTitle);
        ((TextView) findViewById(R.id.textView_artis)).setText(songArtis);
        ((TextView) findViewById(R.id.textView_user)).setText(songUsers);
        textViewLyrics = findViewById(R.id.textView_lyrics);

        // Buttons
        mPlayBtn = findViewById(R.id.play_btn);
        // The song starts out paused, so the button first offers play.
        mPlayBtn.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        mForwardBtn = findViewById(R.id.forward_btn);
        mBackwardBtn = findViewById(R.id.backward_btn);

        // Buttons Enable / Disable
        mPlayBtn.setEnabled(false);
        // The controls stay disabled until a playMp3 task has prepared the player, because seeking
        // or starting an unprepared MediaPlayer throws IllegalStateException.
        mBackwardBtn.setEnabled(false);
        mForwardBtn.setEnabled(false);

        seekBarProgress = findViewById(R.id.seekBar);
        seekBarProgress.setProgress(0);
        // The seekbar works on a 0 to 100 percentage scale, not milliseconds; utils converts in
        // both directions.
        seekBarProgress.setMax(100);
        seekBarProgress.setEnabled(false);

        // Timer Display
        textViewSongCurrentTime = findViewById(R.id.songCurrentTime);
        textViewSongTotalTime = findViewById(R.id.songTotalTime);

        // Mediaplayer
        mediaPlayer = new MediaPlayer();
        // One player instance is reused by all four loading tasks and by every control, and
        // onDestroy releases it.
        utils = new Utilities();

        // Changing Button Seekbar Listener
        seekBarProgress.setOnSeekBarChangeListener(this);

        // Play / pause button click event
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            // Toggles on the player's current state, and the icon always shows the action the next
            // tap will perform.
            @Override
            public void onClick(View view) {
                // check for already playing
                if (mediaPlayer.isPlaying()) {
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                        mPlayBtn.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                    }
                } else {
                    // Resume song
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                        mPlayBtn.setImageResource(R.drawable.ic_pause_black_24dp);
                    }
                }
            }
        });

        /**
         * Forward button click event
         * Forwards song specified seconds
         */
        mForwardBtn.setOnClickListener(new View.OnClickListener() {
            // Example: at 58000 ms in a 60000 ms song, 58000 + 5000 exceeds 60000, so it seeks to
            // 60000 instead.
            @Override
            public void onClick(View view) {
                // get current song position
                int currentPosition = mediaPlayer.getCurrentPosition();
                // check if seekForward time is lesser than song duration
                if (currentPosition + seekForwardTime <= mediaPlayer.getDuration()) {
                    // forward song
                    mediaPlayer.seekTo(currentPosition + seekForwardTime);
                } else {
                    // forward to end position
                    mediaPlayer.seekTo(mediaPlayer.getDuration());
                }
            }
        });

        /**
         * Backward button click event
         * Backward song to specified seconds
         */
        mBackwardBtn.setOnClickListener(new View.OnClickListener() {
            // Example: at 3000 ms, 3000 - 5000 is negative, so it seeks to 0 instead of a negative
            // position.
            @Override
            public void onClick(View view) {
                // get current song position
                int currentPosition = mediaPlayer.getCurrentPosition();
                // check if seekBackward time is greater than 0 sec
                if (currentPosition - seekBackwardTime >= 0) {
                    // backward song
                    mediaPlayer.seekTo(currentPosition - seekBackwardTime);
                } else {
                    // backward to starting position
                    mediaPlayer.seekTo(0);
                }
            }
        });

        // Mulai load MP3
        new playMp3_a().execute();

        // Show Lyrics
        ShowLyrics();

        // Make the status bar transparent
        changeStatusBarColor();
    }

    /**
     * Code to Streaming Media Player
     */
    public class playMp3_a extends AsyncTask<Void, Void, Void> {
        /**
         * Set to 1 when setting the data source or preparing fails; onPostExecute reads it to
         * choose between the error and success layouts.
         */
        int err = 0;

        /**
         * Runs on the UI thread before doInBackground, so the progress layout is visible and
         * API_SC is set before the player is touched.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            (findViewById(R.id.relative_error)).setVisibility(View.GONE);
            (findViewById(R.id.relative_proggres)).setVisibility(View.VISIBLE);

            // API_SC is a shared activity field; each task writes its own id here and reads it
            // back in doInBackground.
            API_SC = getString(R.string.api_a);
        }

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                // reset returns the player to the Idle state, which setDataSource requires, even
                // if an earlier task in the chain left it errored or half set up.
                mediaPlayer.reset();
                // The stream URL is the song address followed by "/stream?client_id=" and the id
                // chosen in onPreExecute.
                mediaPlayer.setDataSource(songMP3 + "/stream?client_id=" + API_SC);
                // prepare blocks until the stream is ready, which is why it runs on the worker
                // thread.
                mediaPlayer.prepare();
                // Updating progress bar
                updateProgressBar();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // The flag carries the failure to onPostExecute, since this thread must not change
                // the views itself.
                err = 1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                err = 1;
            } catch (IOException e) {
                e.printStackTrace();
                err = 1;
            }
            return null;
        }

        // Result of Song
        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // On failure it shows the error layout and immediately tries the next client id, so
            // the retry button only matters if every task fails.
            if (err == 1) {
                (findViewById(R.id.relative_error)).setVisibility(View.VISIBLE);
                (findViewById(R.id.relative_proggres)).setVisibility(View.GONE);

                new playMp3_b().execute();

            } else {
                // Reached only after a successful prepare, so enabling the controls here keeps the
                // rule that they act on a prepared player.
                mPlayBtn.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                //Enable
                mPlayBtn.setEnabled(true);
                mBackwardBtn.setEnabled(true);
                mForwardBtn.setEnabled(true);
                seekBarProgress.setEnabled(true);

                //Layout Success
                (findViewById(R.id.relative_proggres)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same steps as playMp3_a but with the second client id; failure hands over to playMp3_c.
     */
    public class playMp3_b extends AsyncTask<Void, Void, Void> {
        /**
         * Set to 1 when loading fails, which makes onPostExecute continue the chain.
         */
        int err = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            (findViewById(R.id.relative_error)).setVisibility(View.GONE);
            (findViewById(R.id.relative_proggres)).setVisibility(View.VISIBLE);

            // Second id in the chain, used only after playMp3_a has failed.
            API_SC = getString(R.string.api_b);
        }

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(songMP3 + "/stream?client_id=" + API_SC);
                mediaPlayer.prepare();
                // Updating progress bar
                updateProgressBar();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                err = 1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                err = 1;
            } catch (IOException e) {
                e.printStackTrace();
                err = 1;
            }
            return null;
        }

        // Result of Song
        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            if (err == 1) {
                (findViewById(R.id.relative_error)).setVisibility(View.VISIBLE);
                (findViewById(R.id.relative_proggres)).setVisibility(View.GONE);

                // Passes the failure on to the third client id.
                new playMp3_c().execute();

            } else {
                mPlayBtn.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                //Enable
                mPlayBtn.setEnabled(true);
                mBackwardBtn.setEnabled(true);
                mForwardBtn.setEnabled(true);
                seekBarProgress.setEnabled(true);

                //Layout Success
                (findViewById(R.id.relative_proggres)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same steps again with the third client id; failure hands over to playMp3_d.
     */
    public class playMp3_c extends AsyncTask<Void, Void, Void> {
        int err = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            (findViewById(R.id.relative_error)).setVisibility(View.GONE);
            (findViewById(R.id.relative_proggres)).setVisibility(View.VISIBLE);

            // Third id in the chain.
            API_SC = getString(R.string.api_c);
        }

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(songMP3 + "/stream?client_id=" + API_SC);
                mediaPlayer.prepare();
                // Updating progress bar
                updateProgressBar();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                err = 1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                err = 1;
            } catch (IOException e) {
                e.printStackTrace();
                err = 1;
            }
            return null;
        }

        // Result of Song
        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            if (err == 1) {
                (findViewById(R.id.relative_error)).setVisibility(View.VISIBLE);
                (findViewById(R.id.relative_proggres)).setVisibility(View.GONE);

                // Passes the failure on to the last client id.
                new playMp3_d().execute();

            } else {
                mPlayBtn.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                //Enable
                mPlayBtn.setEnabled(true);
                mBackwardBtn.setEnabled(true);
                mForwardBtn.setEnabled(true);
                seekBarProgress.setEnabled(true);

                //Layout Success
                (findViewById(R.id.relative_proggres)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last task in the chain, using the fourth client id.
     */
    public class playMp3_d extends AsyncTask<Void, Void, Void> {
        int err = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            (findViewById(R.id.relative_error)).setVisibility(View.GONE);
            (findViewById(R.id.relative_proggres)).setVisibility(View.VISIBLE);

            // Fourth and final id.
            API_SC = getString(R.string.api_d);
        }

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(songMP3 + "/stream?client_id=" + API_SC);
                mediaPlayer.prepare();
                // Updating progress bar
                updateProgressBar();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                err = 1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                err = 1;
            } catch (IOException e) {
                e.printStackTrace();
                err = 1;
            }
            return null;
        }

        // Result of Song
        @Override
        protected void onPostExecute(final Void unused) {
            super.onPostExecute(unused);
            // Nothing follows this task, so on failure the error layout and its retry button stay
            // shown.
            if (err == 1) {
                (findViewById(R.id.relative_error)).setVisibility(View.VISIBLE);
                (findViewById(R.id.relative_proggres)).setVisibility(View.GONE);


            } else {
                mPlayBtn.setImageResource(R.drawable.ic_play_arrow_black_24dp);

                //Enable
                mPlayBtn.setEnabled(true);
                mBackwardBtn.setEnabled(true);
                mForwardBtn.setEnabled(true);
                seekBarProgress.setEnabled(true);

                //Layout Success
                (findViewById(R.id.relative_proggres)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update timer on seekbar
     */
    public void updateProgressBar() {
        // mHandler was created on the UI thread when the activity was built, so the Runnable runs
        // there even when this is called from doInBackground; each run posts itself again, keeping
        // a 100 ms loop going.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Runnable that refreshes the timers and the seekbar
     */
    private Runnable mUpdateTimeTask = new Runnable() {

        @Override
        public void run() {
            // A prepare() that ends after onDestroy still posts this; the player is released then
            if (isDestroyed()) {
                return;
            }
            // Both values are widened to long for the utils conversions.
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();

            // Displaying Total Duration time
            textViewSongTotalTime.setText(utils.milliSecondsToTimer(totalDuration));

            // Displaying time completed playing
            textViewSongCurrentTime.setText(utils.milliSecondsToTimer(currentDuration));

            // Updating progress bar
            int progress = (int) (utils.getProgressPercentage(currentDuration, totalDuration));
            // Setting progress from code also calls onProgressChanged, which does nothing, so the
            // loop does not trigger a seek.
            seekBarProgress.setProgress(progress);

            // Running this again after 100 milliseconds
            mHandler.postDelayed(this, 100);
        }
    };

    /**
     * Left empty because seeking happens only once the finger lifts, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromTouch) {

    }

    /**
     * When user starts moving the progress handler
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    /**
     * When user stops moving the progress handler
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Removing callbacks again before updateProgressBar posts a new one ensures that only one
        // refresh loop is running.
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = mediaPlayer.getDuration();
        // Maps the 0 to 100 seekbar position back to milliseconds using the current duration.
        int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        mediaPlayer.seekTo(currentPosition);

        // update timer progress again
        updateProgressBar();
    }

    /**
     * Make the status bar transparent
     **/
    private void changeStatusBarColor() {
        // setStatusBarColor exists only from API 21, matching the check done in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Call only anything above sdk 21
            Window window = getWindow();

            // The window must own the system bar backgrounds, or the status bar color set next has
            // no effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    // Lyrics show
    public void ShowLyrics() {
        try {
            // The lyric extra names a file in the app's assets.
            InputStream is = getAssets().open(songLyrics);
            // The value from available() is used as the full file size, and the buffer is
            // allocated to that size.
            int sizeL = is.available();
            byte[] bufferL = new byte[sizeL];
            is.read(bufferL);
            is.close();

            // The bytes are decoded with the platform default charset.
            String str = new String(bufferL);

            textViewLyrics.setText(str);
        } catch (IOException ig) {
            // nothing to do
        }
    }

    @Override
    public void onPause() {
        // Pauses ad activity while the screen is not in the foreground.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the ad after the superclass has resumed the activity.
        if (mAdView != null) {
            mAdView.resume();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the refresh loop before the player is released below; the isDestroyed check inside
        // the Runnable covers any later posts.
        mHandler.removeCallbacks(mUpdateTimeTask);

        if (mediaPlayer != null) {
            // stop is called only while playing, and reset followed by release frees the player's
            // native resources whatever state it was left in.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        if (mAdView != null) {
            // Frees the ad view's resources together with the activity.
            mAdView.destroy();
        }
    }
}
