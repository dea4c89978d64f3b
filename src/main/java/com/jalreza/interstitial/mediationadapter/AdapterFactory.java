package com.jalreza.interstitial.mediationadapter;

import com.jalreza.common.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class AdapterFactory {

    /**
     * Creates the named adapter for the ad type, or gives null where the class is missing or is no
     * adapter.
     */
    public static AdapterBase getAdapter(String className, String type) {
        AdapterBase res = null;
        try {
            Class<?> klass = Class.forName(className);
            if (AdapterBase.class.isAssignableFrom(klass)) {
                res = (AdapterBase) klass.getConstructor(String.class).newInstance(type);
            } else {
                Log.e(className + " is not correct. Please add the correct library.");
            }
        } catch (ClassNotFoundException e) {
            Log.e(className + " not found. Please make sure adapter has been added to the library.");
        } catch (Exception e) {
            Log.e(e);
        }
        return res;
    }

    /**
     * Calls the static method of the adapter class that takes these arguments. An absent class or
     * method is logged, not thrown.
     */
    public static void runStaticMethod(String className, String methodName, Object... args) {
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                        && accepts(method.getParameterTypes(), args)) {
                    method.invoke(null, args);
                    return;
                }
            }
            Log.d(className + " has no static method " + methodName + ".");
        } catch (ClassNotFoundException e) {
            Log.d(className + " not found.");
        } catch (Exception e) {
            Log.e(e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
