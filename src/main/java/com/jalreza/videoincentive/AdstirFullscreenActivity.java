/*
 * Plays the video of an AdstirVideo taken from the intent, using a MediaPlayer that draws on a
 * full-screen SurfaceView, with Mute and Close buttons and a hidden WebView for the companion
 * card. Preparation runs asynchronously. onPrepared sends the impression URLs and START,
 * broadcasts STARTED, starts playback and begins a poll every 250 ms that fires quartile and
 * offset tracking. Completion or an error sends the incentive result once and shows Close;
 * completion also shows the companion. Every broadcast is limited to this package and carries the
 * class id of the AdstirIncentivizedVideoAd that started the activity.
 */
package com.jalreza.videoincentive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.jalreza.common.Http;
import com.jalreza.common.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Plays the cached video of an AdstirVideo full screen, sends its tracking and tells the
 * AdstirIncentivizedVideoAd that started it what happens, through the app's broadcasts.
 */
public class AdstirFullscreenActivity extends Activity implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SurfaceHolder.Callback {

    /**
     * Timeout passed to Http.getHttpInBackground for every tracking request.
     */
    private static final int TIMEOUT = 30;
    /** How often, in ms, playback is checked for the quartiles and the progress offsets. */
    private static final int PROGRESS_INTERVAL = 250;

    private AdstirVideo video;
    private String classId;
    private String mediaId;
    private int spotNo;
    private String ua;

    private MediaPlayer player;
    private Button closeButton;
    private Button soundButton;
    private WebView card;
    private final Handler handler = new Handler();
    /**
     * Names already sent through trackOnce; PAUSE, RESUME, MUTED and UNMUTED go through track and
     * can repeat.
     */
    private final HashSet<MediaTrackEvent> sent = new HashSet<MediaTrackEvent>();
    /**
     * Filled in onCreate from the PROGRESS media events; each entry keeps its own executed flag,
     * so each offset fires once.
     */
    private final ArrayList<AdstirProgressEvent> progressEvents = new ArrayList<AdstirProgressEvent>();

    /**
     * True only when onPause stopped a playing player, so onResume restarts only in that case.
     */
    private boolean paused = false;
    private boolean muted = false;
    /**
     * Guards the single INCENTIVIZED broadcast.
     */
    private boolean incentiveSent = false;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            // While paused the runnable keeps rescheduling itself but checks nothing.
            if (player.isPlaying()) {
                checkProgress(player.getCurrentPosition());
            }
            // Reposts itself until it is removed on completion, on error or in onDestroy.
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        video = (AdstirVideo) intent.getSerializableExtra(AdstirVideo.ADSTIR_VIDEO);
        classId = intent.getStringExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID);
        mediaId = intent.getStringExtra(AdstirIncentivizedVideoAd.MEDIA_ID);
        spotNo = intent.getIntExtra(AdstirIncentivizedVideoAd.SPOT_NO, 0);
        ua = Http.getUA(this);

        if (video.getMediaEvents() != null) {
            for (AdstirMediaEvent event : video.getMediaEvents().get(MediaTrackEvent.PROGRESS)) {
                AdstirProgressEvent progressEvent = new AdstirProgressEvent();
                progressEvent.setEvent(event);
                // The "offset" param is read as an Integer number of seconds: an offset of 5 fires
                // once playback reaches 5000 ms.
                progressEvent.setSecond((Integer) event.getParams().get("offset"));
                progressEvents.add(progressEvent);
            }
        }

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);
        SurfaceView surface = new SurfaceView(this);
        surface.getHolder().addCallback(this);
        // Unless CLOSABLE or CLICKABLE are set to true, the extras default to false: taps on the
        // video then do nothing, and Close stays hidden until completion or an error shows it.
        if (intent.getBooleanExtra(AdstirIncentivizedVideoAd.CLICKABLE, false)) {
            surface.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(video.getClick());
                }
            });
        }
        layout.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        card = new WebView(this);
        card.setVisibility(View.GONE);
        card.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link tap in the card is tracked as a CLICK card event, then opened outside the
                // WebView.
                trackCard(CardTrackEvent.CLICK);
                open(url);
                return true;
            }
        });
        layout.addView(card);

        soundButton = addButton(layout, "Mute", Gravity.TOP | Gravity.LEFT);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSound();
            }
        });
        closeButton = addButton(layout, "Close", Gravity.TOP | Gravity.RIGHT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        closeButton.setVisibility(intent.getBooleanExtra(AdstirIncentivizedVideoAd.CLOSABLE, false) ? View.VISIBLE : View.GONE);
        setContentView(layout);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(video.getMediaFile());
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(e);
            // A failing setDataSource or prepareAsync takes the player error path: error URLs, a
            // false incentive and a visible Close button.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private Button addButton(FrameLayout layout, String text, int gravity) {
        Button button = new Button(this);
        button.setText(text);
        layout.addView(button, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SHOW on every resume and HIDE on every pause, so the ad side sees each return to the
        // front.
        sendAction(AdstirIncentivizedVideoAd.IncentivizedVideoAction.SHOW);
        if (paused) {
            paused = false;
            // Restarts only what onPause paused, then tracks RESUME.
            player.start();
            track(MediaTrackEvent.RESUME);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sendAction(AdstirIncentivizedVideoAd.IncentivizedVideoAction.HIDE);
        if (player.isPlaying()) {
            paused = true;
            player.pause();
            // A close finishes the activity before this: the viewer made no pause to track.
            if (!isFinishing()) {
                track(MediaTrackEvent.PAUSE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Polling stops before release, so the runnable never calls isPlaying on a released
        // player, which throws IllegalStateException.
        handler.removeCallbacks(progress);
        player.release();
        card.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While Close is hidden, back does nothing, so the viewer cannot leave early unless
        // CLOSABLE was set.
        if (closeButton.getVisibility() == View.VISIBLE) {
            close();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Impressions, START and the STARTED broadcast all go out before playback starts and
        // polling begins.
        send(video.getImplessionUrls());
        trackOnce(MediaTrackEvent.START);
        sendAction(AdstirIncentivizedVideoAd.IncentivizedVideoAction.STARTED);
        mp.start();
        handler.post(progress);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progress);
        // A last check at the full duration fires any quartile or offset that the 250 ms poll
        // missed: a 3000 ms video last polled at 2900 ms gets its 3 s offset here, before
        // COMPLETED.
        checkProgress(mp.getDuration());
        trackOnce(MediaTrackEvent.COMPLETED);
        sendAction(AdstirIncentivizedVideoAd.IncentivizedVideoAction.COMPLETED);
        // True because the video ran to its end; if a close already sent false, this sends
        // nothing.
        sendIncentive(true);
        soundButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        if (video.hasCompanion()) {
            card.setVisibility(View.VISIBLE);
            // The companion is either a URL to load or inline HTML.
            if (video.isCompanionUrl()) {
                card.loadUrl(video.getCompanionUrl());
            } else {
                card.loadDataWithBaseURL(null, video.getCompanionHTML(), "text/html", "UTF-8", null);
            }
            trackCard(CardTrackEvent.CREATIVE_VIEW);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("The video cannot be played: " + what + "," + extra);
        handler.removeCallbacks(progress);
        send(video.getErrorUrls());
        sendIncentive(false);
        soundButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The player draws on the surface only while it exists; surfaceDestroyed detaches it.
        player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        player.setDisplay(null);
    }

    /**
     * Sends the quartiles and the progress offsets that playback has passed at position ms.
     */
    private void checkProgress(int position) {
        // Integer multiplication avoids rounding from division: for 3000 ms, the first quartile
        // fires at 750 ms (750 × 4 = 3000), the midpoint at 1500 ms and the third quartile at 2250
        // ms.
        int duration = player.getDuration();
        if (duration > 0) {
            if (position * 4 >= duration) {
                trackOnce(MediaTrackEvent.FIRST_QUARTILE);
            }
            if (position * 2 >= duration) {
                trackOnce(MediaTrackEvent.MID_POINT);
            }
            if (position * 4 >= duration * 3) {
                trackOnce(MediaTrackEvent.THIRD_QUARTILE);
            }
        }
        for (AdstirProgressEvent progressEvent : progressEvents) {
            // Offsets are seconds and positions are ms, hence the factor 1000.
            if (!progressEvent.isExecuted() && position >= progressEvent.getSecond() * 1000) {
                progressEvent.setExecuted(true);
                send(progressEvent.getEvent().getUrls());
            }
        }
    }

    private void toggleSound() {
        muted = !muted;
        float volume = muted ? 0f : 1f;
        player.setVolume(volume, volume);
        soundButton.setText(muted ? "Unmute" : "Mute");
        // Each toggle is tracked, so MUTED and UNMUTED can be sent many times.
        track(muted ? MediaTrackEvent.MUTED : MediaTrackEvent.UNMUTED);
    }

    private void close() {
        // A close first sends false; after a completed video, true has already gone and this sends
        // nothing. Then comes the DESTORY broadcast, then finish.
        sendIncentive(false);
        sendAction(AdstirIncentivizedVideoAd.IncentivizedVideoAction.DESTORY);
        finish();
    }

    private void open(String url) {
        com.jalreza.common.Intent.send(this, Intent.ACTION_VIEW, url, "text/html", mediaId, spotNo);
    }

    private void trackOnce(MediaTrackEvent name) {
        // add returns false for a name already sent, so each of these events fires once.
        if (sent.add(name)) {
            track(name);
        }
    }

    private void track(MediaTrackEvent name) {
        AdstirMediaEventList events = video.getMediaEvents();
        // With no media events, or none under this name, nothing is sent.
        if (events != null && events.has(name)) {
            for (AdstirMediaEvent event : events.get(name)) {
                send(event.getUrls());
            }
        }
    }

    private void trackCard(CardTrackEvent name) {
        AdstirCardEventList events = video.getCardEvents();
        if (events != null && events.has(name)) {
            for (AdstirCardEvent event : events.get(name)) {
                send(event.getUrls());
            }
        }
    }

    private void send(List<String> urls) {
        Http.getHttpInBackground(urls, TIMEOUT, ua);
    }

    /**
     * The result goes once: true only after the video played to its end.
     */
    private void sendIncentive(boolean result) {
        // The first call wins; every later result is dropped.
        if (!incentiveSent) {
            incentiveSent = true;
            Intent intent = actionIntent(AdstirIncentivizedVideoAd.IncentivizedVideoAction.INCENTIVIZED);
            intent.putExtra(AdstirIncentivizedVideoAd.INCENTIVIZED_VIDEO_ACTION_RESULT, result);
            sendBroadcast(intent);
        }
    }

    private void sendAction(AdstirIncentivizedVideoAd.IncentivizedVideoAction action) {
        sendBroadcast(actionIntent(action));
    }

    private Intent actionIntent(AdstirIncentivizedVideoAd.IncentivizedVideoAction action) {
        Intent intent = new Intent(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION);
        // Limited to this app's receivers, with the class id so the receiving side can tell which
        // ad the action concerns.
        intent.setPackage(getPackageName());
        intent.putExtra(AdstirIncentivizedVideoAd.THIS_CLASS_ID, classId);
        intent.putExtra(AdstirIncentivizedVideoAd.ADSTIR_INCENTIVIZED_VIDEO_ACTION, action);
        return intent;
    }
}
