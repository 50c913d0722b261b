/*
 * AdRequest implements it by passing both calls to its InterstitialAdListeners, which ignores
 * duplicates.
 */
package jp.zalteren.android;

/**
 * An object that requests ads and tells its listeners what came of the request.
 */
public interface AdRequestNotifier {

	public void addRequestListener(AdRequestListener listener);

	public void removeRequestListener(AdRequestListener listener);
}
