/*
 * Shows one interstitial ad full screen and closes when the ad is clicked, fails to load, is
 * canceled or times out. The ad and listener come from the static ZalterenInterstitialAdRef
 * holder. The ad view's callbacks forward to that listener and set the view as content only once
 * its page has loaded. A timeout task and a 100 ms cancel poll run on a private executor, every
 * close goes through doFinish, and onDestroy stops both tasks.
 */
package jp.zalteren.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Full-screen host for one interstitial ad. It reads the ad and listener from
 * ZalterenInterstitialAdRef, then finishes on click, load failure, cancel or timeout.
 */
public class ZalterenInterstitialAdActivity extends Activity {
    private static final String LOG_TAG = "ZalterenInterstitialAdActivity";
    
    /**
     * Callback registered through ZalterenInterstitialAdRef: it receives the web ad events plus a
     * notice each time this screen is shown or hidden, always with a null notifier from this
     * activity.
     */
    interface ZalterenInterstitialAdActivityListener extends ZalterenWebAdView.WebAdCallback {
        void onPresentScreen(AdRequestNotifier notifier);
        void onDismissScreen(AdRequestNotifier notifier);
    }
    
    /**
     * Two threads let the timeout task and the repeating cancel poll run without waiting on each
     * other; onDestroy shuts the pool down.
     */
    private ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
    private ScheduledFuture<?> closeTimerFuture = null;
    private ScheduledFuture<?> checkCancelTimerFuture = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "ZalterenInterstitialAdActivity onCreate");
        
        // The window flags and the no-title feature are set before any content view exists, which
        // requestWindowFeature requires; content is set only later, in onPageFinished.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        ZalterenAd ad = ZalterenInterstitialAdRef.getZalterenAd();
        final ZalterenInterstitialAdActivityListener callback = ZalterenInterstitialAdRef.getAdCallback();
        // The holder keeps the ad only weakly, so it may already be gone; with no ad or no
        // listener there is nothing to show, and the return skips starting the timers.
        if (ad == null || callback == null) {
            Log.d(LOG_TAG, "can not get parameters from ZalterenInterstitialAd");
            finish();
            return;
        }
        
        ZalterenInterstitialAdView adView = new ZalterenInterstitialAdView(this);
        adView.create(ad, new ZalterenWebAdView.WebAdCallback() {
            public void onPageFinished(ZalterenWebAdView view) {
                callback.onPageFinished(view);
                // The window stays empty until the page has loaded, and only then shows the ad
                // view.
                setContentView(view);
            }
            public void onClicked(ZalterenWebAdView view) {
                callback.onClicked(view);
                doFinish();
            }
            public void onPageLoadFailed(ZalterenWebAdView view) {
                callback.onPageLoadFailed(view);
                doFinish();
            }
            public void onResourceLoadFailed(ZalterenWebAdView view, String title) {
                callback.onResourceLoadFailed(view, title);
                doFinish();
            }
            // A canceled click is not passed on to the listener; it only closes the activity.
            public void onClickCanceled(ZalterenWebAdView view) {
                doFinish();
            }
        });
        
        startCloseTimer();
        startCheckCancelTimer();
    }

    /**
     * Closes the activity after ZalterenInterstitialAd.getTimeout() seconds, whether or not the
     * page has loaded.
     */
    private void startCloseTimer() {
        // This task runs on an executor thread, so it closes through doFinish rather than calling
        // finish directly.
        closeTimerFuture = timer.schedule(new Runnable() {
            public void run() {
                Log.d(LOG_TAG, "close activity after 10 seconds");
                doFinish();
            }
        }, ZalterenInterstitialAd.getTimeout(), TimeUnit.SECONDS);
    }
    
    private void startCheckCancelTimer() {
        // Polls the shared cancel flag every 100 ms, starting immediately, so a cancel requested
        // from outside closes the screen within about a tenth of a second.
        checkCancelTimerFuture = timer.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                if (ZalterenInterstitialAd.isCanceled()) {
                    Log.d(LOG_TAG, "checked cancel");
                    doFinish();
                }
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }
    
    private void doFinish() {
        // Every close path ends here: timer tasks run off the main thread, so finish is posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timers so they no longer call doFinish once the activity is gone, and ends
        // the executor's threads.
        if (closeTimerFuture != null) {
            closeTimerFuture.cancel(true);
        }
        if (checkCancelTimerFuture != null) {
            checkCancelTimerFuture.cancel(true);
        }
        timer.shutdown();
        Log.d(LOG_TAG, "destroy activity");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        ZalterenInterstitialAdActivityListener callback = ZalterenInterstitialAdRef.getAdCallback();
        if (callback != null) {
            // This runs on every resume, not only the first, so the listener can see several show
            // events for one ad.
            callback.onPresentScreen(null);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        ZalterenInterstitialAdActivityListener callback = ZalterenInterstitialAdRef.getAdCallback();
        if (callback != null) {
            // Paired with onResume: the listener hears of a dismissal whenever the activity stops,
            // including when another screen only covers it.
            callback.onDismissScreen(null);
        }
    }
    
}
