/*
 * Opens a URL in a Chrome Custom Tab, reaching the support-library CustomTabsIntent only through
 * reflection, so this class loads without that library. It builds a default CustomTabsIntent from
 * a new Builder, pins the wrapped Intent to the Chrome package and then calls launchUrl. Any
 * reflection failure is thrown to the caller.
 */
package com.jalreza.common;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GCTIntent {
    public static final void send(Activity activity, String url)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        final String builderClassName = "android.support.customtabs.CustomTabsIntent$Builder";
        Method m;

        // Builderインスタンスの作成
        Class<?> builderClass = Class.forName(builderClassName);
        Constructor<?> customTabsIntentBuilderConstructor = builderClass.getConstructor();
        Object customTabsIntentBuilder = customTabsIntentBuilderConstructor.newInstance();

        // CustomTabsIntentインスタンスの作成
        Class<?> customTabsIntentBuilderClass = customTabsIntentBuilder.getClass();
        m = customTabsIntentBuilderClass.getMethod("build");
        Object customTabsIntent = m.invoke(customTabsIntentBuilder);

        // Chromeで起動
        Class<?> customTabsIntentClass = customTabsIntent.getClass();
        Field f = customTabsIntentClass.getField("intent");
        android.content.Intent unpackIntent = (android.content.Intent) f.get(customTabsIntent);
        // Setting the package limits resolution to Chrome alone; if Chrome cannot handle the
        // intent, the launch fails inside invoke and surfaces as an InvocationTargetException.
        unpackIntent.setPackage("com.android.chrome");

        // リクエスト送信
        try {
            // Looks up the launchUrl overload taking a Context and falls back to the one taking an
            // Activity, so either signature is accepted.
            m = customTabsIntentClass.getMethod("launchUrl", Context.class, Uri.class);
        } catch (NoSuchMethodException e) {
            m = customTabsIntentClass.getMethod("launchUrl", Activity.class, Uri.class);
        }

        m.invoke(customTabsIntent, activity, Uri.parse(url));
    }
}
