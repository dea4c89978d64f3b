/*
 * Creates AdapterBase subclasses by reflection from a class name. The name is either given
 * directly or read from a JSON "class" key and prefixed with this package. A class is accepted
 * only if it extends AdapterBase and has a public constructor taking a JSONObject. Every failure
 * is logged and yields null instead of an exception.
 */
package com.jalreza.icon.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class AdapterFactory {

    public static AdapterBase getAdapter(JSONObject med) {

        AdapterBase res = null;
        try {

            String className = med.getString("class");
            // For example "Foo" becomes com.jalreza.icon.mediationadapter.Foo; a missing "class"
            // key throws JSONException, which is logged, and null is returned.
            String classPath = "com.jalreza.icon.mediationadapter." + className;
            res = getAdapter(classPath, med);

        } catch (Exception e) {
            Log.e(e);
        }
        return res;

    }

    public static AdapterBase getAdapter(String className, JSONObject med) {
        AdapterBase res = null;
        try {

            Class<AdapterBase> klass = getClass(className);
            if (null == klass) {
                return res;
            }
            Constructor<AdapterBase> constructor = klass.getConstructor(JSONObject.class);
            // Exceptions thrown inside the adapter's own constructor arrive wrapped and fall into
            // the general catch, so the result stays null.
            res = constructor.newInstance(med);

        } catch (java.lang.NoSuchMethodException e) {
            Log.e(className + " is not correct. Please add the correct library.");
        }  catch (Exception e) {
            Log.e(e);
        }
        return res;
    }

    private static Class<AdapterBase> getClass(String className) {
        Class<AdapterBase> res = null;

        try {
            Class<AdapterBase> mediationBaseClass = AdapterBase.class;
            Class<?> mediationClass = Class.forName(className);
            if (mediationBaseClass.isAssignableFrom(mediationClass)) {
                mediationClass.getConstructor(JSONObject.class);
                res = (Class<AdapterBase>)mediationClass;
            }
        } catch (ClassNotFoundException e) {
            Log.e(className + " not found. Please make sure adapter has been added to the library.");
        }  catch (Exception e) {
            Log.e(e);
        }
        return res;
    }
}
