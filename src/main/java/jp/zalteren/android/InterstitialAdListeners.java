/*
 * Fans each event out to every listener in the order they were added, passing the notifier on
 * unchanged.
 */
package jp.zalteren.android;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The listeners added to a notifier; each notify method tells every one of them.
 */
class InterstitialAdListeners {

	/**
	 * Iteration walks a snapshot, so a listener that adds or removes listeners while being
	 * notified causes no ConcurrentModificationException and changes only later notifications.
	 */
	private final CopyOnWriteArrayList<AdRequestListener> listeners = new CopyOnWriteArrayList<AdRequestListener>();

	void addRequestListener(AdRequestListener listener) {
		// A listener already present, by equals, is not added again, so it hears each event once.
		listeners.addIfAbsent(listener);
	}

	void removeRequestListener(AdRequestListener listener) {
		listeners.remove(listener);
	}

	void notifyListenersAdReceived(AdRequestNotifier notifier) {
		for (AdRequestListener listener : listeners) {
			listener.onReceiveAd(notifier);
		}
	}

	void notifyListenersFailedToReceiveAd(AdRequestNotifier notifier) {
		for (AdRequestListener listener : listeners) {
			listener.onFailedToReceiveAd(notifier);
		}
	}

	void notifyListenersAdTouched(AdRequestNotifier notifier) {
		for (AdRequestListener listener : listeners) {
			listener.onTouchAd(notifier);
		}
	}

	void notifyListenersPresentScreen(AdRequestNotifier notifier) {
		for (AdRequestListener listener : listeners) {
			listener.onPresentScreen(notifier);
		}
	}

	void notifyListenersDismissScreen(AdRequestNotifier notifier) {
		for (AdRequestListener listener : listeners) {
			listener.onDismissScreen(notifier);
		}
	}
}
