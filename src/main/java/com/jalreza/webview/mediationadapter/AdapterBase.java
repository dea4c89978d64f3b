/*
 * Base for ad adapter plug-ins built from a parameter map: fetch stores the listener and then
 * calls the subclass's fetch, whose results come back through onReceived, onFailed and onClicked,
 * each a no-op while no listener is set. destoryImple clears the listener before calling destroy,
 * so later callbacks are dropped.
 */
package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public abstract class AdapterBase {
	private Map<String, String> param = null;
	private AdapterListener listener = null;

	public interface AdapterListener {
		void onReceived();

		void onFailed();

		void onClicked();
	}

	public AdapterBase(final Map<String, String> param) {
		this.param = param;
	}

	public void fetch(final Activity activity, final AdapterListener listener) {
		this.listener = listener;
		fetch(activity);
	}

	abstract protected void fetch(final Activity activity);

	public void destoryImple() {
		listener = null;
		destroy();
	}

	abstract protected void destroy();

	abstract public View getAdView();

	protected Map<String, String> getParameters() {
		return param;
	}

	protected void onReceived() {
		if (listener != null) {
			listener.onReceived();
		}
	}

	protected void onFailed() {
		if (listener != null) {
			listener.onFailed();
		}
	}

	protected void onClicked() {
		if (listener != null) {
			listener.onClicked();
		}
	}
}
