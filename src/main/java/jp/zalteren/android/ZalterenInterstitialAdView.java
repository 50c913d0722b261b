/*
 * Lays out an interstitial ad over a translucent black full-screen layer. The web view is centered
 * and shrunk, never enlarged, to fit, with a close box centered on the ad's top-right corner.
 * createAdLayout builds the layer, the web view and the box once, and the layer's onLayout
 * positions both children by hand on every layout pass. Tapping the box finishes the host
 * activity.
 */
package jp.zalteren.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.zalteren.android.utils.ZalterenUtils;

class ZalterenInterstitialAdView extends ZalterenWebAdView {
	
	/**
	 * Side of the square close box in dp; onLayout converts it to pixels using the display
	 * density.
	 */
	private static final int CLOSE_BOX_WIDTH = 40;
	private ImageView closeButton = null;
	
	public ZalterenInterstitialAdView(Context context) {
		super(context);
	}
	public ZalterenInterstitialAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void close() {
		// The view must be created with an Activity context; any other context makes this cast
		// throw.
		Activity hostActivity = (Activity) getContext();
		if (hostActivity != null) {
			hostActivity.finish();
		}
	}

	private Rect getAdDipSize(ZalterenAd ad) {
		return ad.interstitialAdSize();
	}
	
	protected RelativeLayout createAdLayout(ZalterenAd ad, final WebAdCallback callback) {
        RelativeLayout layout = new RelativeLayout(getContext()) {
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // Worked case: density 1.5, an ad of 300x250 dp and a 480x800 px layer give a
                // 450x375 px ad and a 60 px box. The ad plus one box needs 510x435, so scale =
                // min(480/510, 800/435, 1) ≈ 0.941. The ad becomes 423x352 and sits at x 28, y
                // 224.
                float dispDensity = ZalterenUtils.displayDensity(getContext());
                int width = r - l;
                int height = b - t;
                Rect adSize = getAdDipSize(getAd());
                int adWidth = (int) (adSize.width() * dispDensity);
                int adHeight = (int) (adSize.height() * dispDensity);
                int closeWidth = (int) (CLOSE_BOX_WIDTH * dispDensity);
                int closeHeight = (int) (CLOSE_BOX_WIDTH * dispDensity);
                int reqWidth = adWidth + closeWidth;
                int reqHeight = adHeight + closeHeight;
                float scaleWidth = (float)width / reqWidth;
                float scaleHeight = (float)height / reqHeight;
                // Capped at 1 so the ad is never drawn larger than its density-scaled size; only
                // the ad is scaled, and the close box keeps its full size.
                float scale = Math.min(Math.min(scaleWidth, scaleHeight), 1.0f); 
                int reqWidthWithScale = (int) (reqWidth * scale);
                int reqHeightWithScale = (int) (reqHeight * scale);
                int adWidthWithScale = (int) (adWidth * scale);
                int adHeightWithScale = (int) (adHeight * scale);
                // adView
                int diffWidth = (width - adWidthWithScale) / 2;
                int diffHeight = (height - adHeightWithScale) / 2;
                _webView.layout(diffWidth, diffHeight, 
                		diffWidth + adWidthWithScale, diffHeight + adHeightWithScale);
                // closeButton
                closeButton.layout(diffWidth + adWidthWithScale - closeWidth / 2, diffHeight - closeHeight / 2,
                		diffWidth + adWidthWithScale + closeWidth / 2, diffHeight + closeHeight / 2);
            }
        };
        layout.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT, 
                        RelativeLayout.LayoutParams.FILL_PARENT));
        // Alpha 192 of 255 gives roughly 75% opaque black behind the ad.
        layout.setBackgroundColor(Color.argb(192, 0, 0, 0));
        
        _webView = new ZalterenWebView(getContext());
        setClickListener(_webView, callback);
        layout.addView(_webView);
        
		closeButton = new ImageView(getContext());
		// Picks the larger close image on high-resolution displays; FIT_XY then stretches either
		// image to the bounds that onLayout sets.
		Drawable closeDrawable = ZalterenUtils.hasHighResolutionDisplay(getContext()) 
			? ZalterenImages.closeBoxHighResDrawable() : ZalterenImages.closeBoxDrawable();
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        closeButton.setImageDrawable(closeDrawable);
        layout.addView(closeButton);
        
        closeButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                close();
            }
        });
        
        // The whole layer fades in over 350 ms when it is created.
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(350);
        layout.startAnimation(anim);
        
        return layout;
	}

}
