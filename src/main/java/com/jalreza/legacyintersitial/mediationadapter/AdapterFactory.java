/*
 * Builds an adapter from a class name: getClass loads it and accepts it only if it extends
 * AdapterBase and has a Map constructor, then getAdapter calls that constructor with param. Any
 * failure yields null; load failures are logged at info level, construction failures at error
 * level.
 */
package com.jalreza.legacyintersitial.mediationadapter;

import com.jalreza.common.Log;

import java.util.Map;

public class AdapterFactory {
	public static AdapterBase getAdapter(final String pkg, final Map<String, String> param) {
		AdapterBase ret = null;
		try {
			Class<AdapterBase> c = getClass(pkg);
			ret = c == null ? null : c.getConstructor(new Class[] { Map.class }).newInstance(param);
		} catch (Exception e) {
			Log.e(e);
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	private static Class<AdapterBase> getClass(final String pkg) {
		try {
			Class<AdapterBase> clazz = AdapterBase.class;
			Class<?> ret = Class.forName(pkg);
			ret = clazz.isAssignableFrom(ret) ? ret : null;
			if (ret != null) {
				// make sure the adapter has a (Map) constructor
				ret.getConstructor(new Class[] { Map.class });
			}
			return (Class<AdapterBase>) ret;
		} catch (Exception e) {
			Log.i(e);
		}
		return null;
	}
}
