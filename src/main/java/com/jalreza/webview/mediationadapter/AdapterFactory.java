package com.jalreza.webview.mediationadapter;

import com.jalreza.common.Log;

import java.util.Map;

public class AdapterFactory {
	/**
	 * Creates the named adapter plug-in, or gives null where the class is missing or is no adapter.
	 */
	public static AdapterBase getAdapter(final String className, final Map<String, String> param) {
		AdapterBase ret = null;
		try {
			Class<?> c = Class.forName(className);
			if (AdapterBase.class.isAssignableFrom(c)) {
				ret = (AdapterBase) c.getConstructor(Map.class).newInstance(param);
			} else {
				Log.e(className + " is not correct. Please add the correct library.");
			}
		} catch (ClassNotFoundException e) {
			Log.e(className + " not found. Please make sure adapter has been added to the library.");
		} catch (Exception e) {
			Log.e(e);
		}
		return ret;
	}
}
