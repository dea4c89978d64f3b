/*
 * Base for mediation adapters: keeps the parameter map given at construction, and the public fetch
 * stores the listener before handing the Activity to the subclass fetch. Subclasses report
 * outcomes through onRecived, onFailed and onClosed, which forward to that listener.
 */
package com.jalreza.legacyintersitial.mediationadapter;

import android.app.Activity;

import java.util.Map;

public abstract class AdapterBase {
	private Map<String, String> param = null;
	private AdapterListener listener = null;

	public AdapterBase(final Map<String, String> param) {
		setParameters(param);
	}

	private void setParameters(final Map<String, String> param) {
		this.param = param;
	}

	abstract protected void fetch(final Activity activity);

	public void fetch(final Activity act, final AdapterListener listener) {
		this.listener = listener;
		fetch(act);
	}

	protected Map<String, String> getParameters() {
		return param;
	}

	/**
	 * The listener is null until fetch(Activity, AdapterListener) has run, so these forwarders
	 * need that call first.
	 */
	protected void onClosed() {
		listener.onClosed();
	}

	protected void onFailed() {
		listener.onFailed();
	}

	protected void onRecived() {
		listener.onReceived();
	}

	public interface AdapterListener {
		public void onReceived();

		public void onClosed();

		public void onFailed();
	}
}
