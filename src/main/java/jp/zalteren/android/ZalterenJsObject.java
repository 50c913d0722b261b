/*
 * Bridge object whose annotated methods JavaScript in a web view can call. Both resourceLoadFailed
 * overloads forward to the listener, the one without arguments passing null. Both do nothing when
 * no listener was given.
 */
package jp.zalteren.android;

import android.webkit.JavascriptInterface;

public class ZalterenJsObject {
    
    private ZalterenJSListener mListener = null;
    
    public ZalterenJsObject(ZalterenJSListener listener) {
        mListener = listener;
    }
    
    public static String jsNameSpace() {
        return "zalteren";
    }
    
    /**
     * Annotated so that script can call toString as well and get the fixed name.
     */
    @Override
    @JavascriptInterface
    public String toString() {
        return "ZalterenJsObject";
    }
    
    @JavascriptInterface
    public void resourceLoadFailed(final String resourceName) {
        if (mListener != null) {
            mListener.onResourceLoadFailed(resourceName);
        }
    }
    
    @JavascriptInterface
    public void resourceLoadFailed() {
        if (mListener != null) {
            mListener.onResourceLoadFailed(null);
        }
    }
    
    interface ZalterenJSListener {
        void onResourceLoadFailed(String resourceName);
    }
    
}
