/*
 * Base for adapters built from a JSON description. The constructor reads a required integer "id"
 * and keeps the whole object, which subclasses reach through getParameters. Callers start loading
 * through the public fetch, which stores the listener and then delegates to the subclass's fetch.
 * Subclasses report results through onReceived, onFailed and onClicked, which reach the listener
 * only while one is set.
 */
package com.jalreza.icon.mediationadapter;

import android.app.Activity;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class AdapterBase {

    private JSONObject med;
    private AdapterListener listener;
    private final int id;

    public interface AdapterListener {
        void onReceived();
        void onFailed();
        void onClicked();
    }

    public AdapterBase(JSONObject med) throws JSONException {
        this.id = med.getInt("id");
        setParameters(med);
    }

    private void setParameters(JSONObject med) {
        this.med = med;
    }

    public int getId() {
        return id;
    }

    public void fetch(Activity activity, int size, AdapterListener listener) {
        if (activity == null) {
            throw new NullPointerException("Activity is null");
        }
        // Stored before delegating, so callbacks fired synchronously from the subclass fetch still
        // reach it.
        this.listener = listener;
        fetch(activity, size);
    }

    abstract protected void fetch(Activity activity, int size);

    public void destoryImple() {
        // Cleared before destroy runs, so any callback raised during teardown is dropped.
        listener = null;
        destroy();
    }

    abstract protected void destroy();

    abstract public View getAdView();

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

    protected JSONObject getParameters() {
        return med;
    }
}
