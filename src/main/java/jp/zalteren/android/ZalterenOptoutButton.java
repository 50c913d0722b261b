/*
 * Small "About this ad" badge: an info icon with a label strip behind it, both pinned to the
 * top-right of this layout. The first tap slides the label out and arms the button; a tap while
 * armed opens the opt-out URL in a browser. After the slide-in ends, a main-thread Handler waits 3
 * s and slides the label back, which also disarms the button, so a later tap only shows the label
 * again. All sizes follow the display density read at construction.
 */
package jp.zalteren.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.zalteren.android.utils.ZalterenUtils;
import jp.zalteren.android.utils.Base64Coder;

public class ZalterenOptoutButton extends RelativeLayout {
    
    private static final String LOG_TAG = "ZalterenOptoutButton";
    
    private static final String _infoIcon = "iVBORw0KGgoAAAANSUhEUgAAABYAAAAWCAYAAADEtGw7AAAAuElEQVR42t2VwQ2AIAxFHcURGIERHMVNGIFRGMURGKHSBC35KjbBXvxJDxb60lIp05OIyBeLxTa6aqtrDuN6wLlYIr0Sx7xBl2IZMgucPViASjLHPkJh46qoboVElrvycwN1F0jVjd9B7NwuJoR2wX14EqdIyteA8VhEjh3xaJRs04FRTUNj+xGmQTHjTJJE/gOwpyo1mKp+DZbmjYCxeaa/m7e4ICZX2mwIWY1N+0Fv/zTh2Y08pjsEO0dG5JVvbQAAAABJRU5ErkJggg==";
    private static final String _aboutThisAd = "About this ad";
    private static final int _width = 11;
    private static final int _height = 11;
    /**
     * Slide time in ms for both the show and hide animations; _interval is the delay in ms between
     * the end of the slide-in and the start of the slide-out.
     */
    private static final int _duration = 100;
    private static final int _interval = 3000;
    /**
     * Alpha out of 255, roughly 70% opaque; the icon, the label text and the label background all
     * use it.
     */
    private static final int _alpha = 179;
    private static final float _round = 5.0f;
    private static final float OPTOUT_TEXT_SIZE = 10f;
    private static final int _backgroundColor = Color.argb(_alpha, 51, 51, 51);
    /**
     * Static, so each construction overwrites it for all instances with the density of its own
     * context.
     */
    private static float _density = 1.0f;
    
    private Context _context;
    private String _urlString = "http://www.optout.example";
    private Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * True from the first tap until either the next tap or the end of the hide animation; it
     * decides whether the next tap opens the browser.
     */
    private boolean shouldOpenBrowser = false;
    private TextView textView;
    /**
     * Collapsed and expanded label widths in pixels; their ratio sets the start offset of the
     * slide-in and the end offset of the slide-out.
     */
    private float textViewWidthWithoutText = 0.0f;
    private float textViewWidthWithText = 0.0f;
    private float textViewWithTextPaddingLeft = 5.0f;
    private float textViewWithTextPaddingRight = 15.0f;
    private float textViewWithoutTextPaddingRight = 15.0f;
    private ImageView imageView;
	
	public ZalterenOptoutButton(Context context) {
		super(context);
		_context = context;
		commonInitLayout();
	}
	public ZalterenOptoutButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
		commonInitLayout();
	}
	
	private void commonInitLayout() {
	    
	    _density = ZalterenUtils.displayDensity(_context);
	    
	    textView = new TextView(_context);
	    textView.setTextSize(OPTOUT_TEXT_SIZE);
	    textView.setTextColor(Color.argb(_alpha, 255, 255, 255));
	    // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the bottom-left
	    // corner is rounded, by 5 px not scaled by density.
	    float[] outerRadii = {0, 0, 0, 0, 0, 0, _round, _round};
	    RoundRectShape roundRect = new RoundRectShape(outerRadii, null, null);
	    CustomShapeDrawable backgroundDrawable = new CustomShapeDrawable(roundRect, _backgroundColor);
	    textView.setBackgroundDrawable(backgroundDrawable);
	    textView.setLines(1);
	    textView.setMaxLines(1);
	    textView.setText("");
	    // Collapsed state: empty text with only right padding, giving a strip 15 dp wide where the
	    // 11 dp icon sits.
	    textView.setPadding(0, 0, (int)(textViewWithoutTextPaddingRight * _density), (int)( 1 * _density));
        RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        textViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // The view has not been laid out yet, so getWidth() is 0 here and the result is just the
        // 15 dp right padding in pixels, for example 30 at density 2.
        textViewWidthWithoutText = textView.getWidth() + 
                textViewWithoutTextPaddingRight * _density;
        addView(textView, textViewParams);
	    
	    imageView = new ImageView(_context);
	    Bitmap bitmap = decodeBase64(_infoIcon);
	    // Scaled to 11x11 dp without filtering; the margins below keep the icon 2 dp from the top
	    // and right edges, over the label's right padding.
	    bitmap = Bitmap.createScaledBitmap(bitmap, (int)(_width * _density), (int)(_height * _density), false);
        imageView.setImageBitmap(bitmap);
        imageView.setAlpha(_alpha);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        imageViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        imageViewParams.setMargins(0, (int)( 2 * _density), (int)( 2 * _density), 0);
        addView(imageView, imageViewParams);
	}
	
	public String urlString() {
		return _urlString;
	}
    public void setUrlString(String urlString) {
    	// Null or empty input is ignored, and the previous URL stays.
    	if (urlString == null || "".equals(urlString))
    		return;
    	_urlString = urlString;
    }
    
    public Bitmap decodeBase64(String encodeStr) {
        byte[] data = Base64Coder.decode(encodeStr);
        // If the bytes do not form an image, BitmapFactory returns null.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP acts. Returning true for every event, ACTION_DOWN included, is what makes
		// the view receive the following ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (shouldOpenBrowser) {
            	shouldOpenBrowser = false;
				openBrowser();
			}
			else {
				shouldOpenBrowser = true;
				showOptoutText();
			}
		}
		return true;
	}
    
    public void openBrowser() {
    	
        Log.d(LOG_TAG, "open optout url:" + urlString());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString()));
        
        // the context may not be an Activity
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        _context.startActivity(intent);
        
    }
    
    public void showOptoutText() {
        
        textView.setText(_aboutThisAd);
        // setText does not re-measure at once, so getWidth() would still give the collapsed
        // width: the label's own width is measured instead.
        textViewWidthWithText = textView.getPaint().measureText(_aboutThisAd) + 
                (textViewWithTextPaddingLeft + textViewWithTextPaddingRight) * _density;
        textView.setPadding((int)(textViewWithTextPaddingLeft * _density), 0, 
                (int)(textViewWithTextPaddingRight * _density), 0);
        
        // Worked case at density 2: the collapsed width is 30 px, and an 80 px label plus (5+15)*2
        // padding gives 120 px. So fromX = 1 - 30/120 = 0.75 of the view's width, 90 px to the
        // right, which leaves the same 30 px showing. The label then slides left to 0.
        TranslateAnimation optoutTranslateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f - textViewWidthWithoutText/textViewWidthWithText, 
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        optoutTranslateAnimation.setDuration(_duration);
        optoutTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                // do nothing
            }
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
            public void onAnimationEnd(Animation animation) {
                // Hiding is scheduled only after the slide-in has finished, and runs on the main
                // thread through _handler.
                _handler.postDelayed(_dismissOptoutText, _interval);
            }
        });
        textView.startAnimation(optoutTranslateAnimation);
    }

    public void hideOptoutText() {
        // Mirror of the show animation, running from 0 back to the collapsed offset; the end
        // listener then empties the text and restores the collapsed padding.
        TranslateAnimation optoutTranslateAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f - textViewWidthWithoutText/textViewWidthWithText,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        optoutTranslateAnimation.setDuration(_duration);
        optoutTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            // hide translate animation
            public void onAnimationStart(Animation animation) {
                // do nothing
            }
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
            public void onAnimationEnd(Animation animation) {
                textView.setText("");
                textView.setPadding(0, 0, 
                        (int)(textViewWithoutTextPaddingRight * _density), 0);
                // Disarms the button, so once the label has hidden, the next tap shows it again
                // instead of opening the browser.
                shouldOpenBrowser = false;
            }
        });
        textView.startAnimation(optoutTranslateAnimation);
    }
    
    private Runnable _dismissOptoutText = new Runnable() {
        public void run() {
            hideOptoutText();
        }
    };
    
    public class CustomShapeDrawable extends ShapeDrawable {

        private final Paint fillPaint;

        public CustomShapeDrawable(Shape s, int c) {
            super(s);
            // Copies the drawable's own paint and changes only its color; onDraw ignores the paint
            // it is handed and fills the shape with this one.
            fillPaint = new Paint(this.getPaint());
            fillPaint.setColor(c);
        }

        protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
            shape.draw(canvas, fillPaint);
        }

    }
    
}
