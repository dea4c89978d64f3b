/*
 * Fetches the device advertising ID on a background thread and hands it to a callback in encrypted
 * form. getGooglePlayId wraps the caller's listener so that the raw ID passes through encodeAES
 * before delivery. The runnable first checks by name that the Play services identifier class can
 * be loaded, then reads the ID. The callback gets null if that class is absent, limit-ad-tracking
 * is on, the lookup fails or encryption fails, and it runs on the worker thread, not the caller's.
 */
package com.jalreza.common;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Constructor;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

public class GooglePlayId {
    private GooglePlayId() {
    }

    public static String encodeAES(String googleId) {
        String ret = null;
        if (googleId != null) {
            try {
                Log.d(googleId);
                // The key is the SHA-256 digest of a fixed byte string, so it is always 32 bytes
                // and the cipher runs as AES-256.
                byte[] rawKey = getRawKey("Nar6FWee".getBytes("UTF-8"));
                SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
                // The IV string is 16 ASCII bytes, which matches the 16-byte AES block size that
                // CBC mode requires.
                IvParameterSpec ivspec = new IvParameterSpec("5GUNjveGqIy7x5JW".getBytes("UTF-8"));
                byte[] clear = googleId.getBytes("UTF-8");
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
                // PKCS5 padding rounds the output up to whole 16-byte blocks, so a 36-character ID
                // becomes 48 bytes of ciphertext.
                byte[] encrypted = cipher.doFinal(clear);
                // 16: URLセーフなエンコード
                ret = Base64.encodeBytes(encrypted, 16);
                Log.d(ret);

            } catch (Exception e) {
                Log.e(e);
            }
        }
        return ret;
    }

    private static byte[] getRawKey(byte[] seed) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        return sha256.digest(seed);
    }

    public static void getGooglePlayId(final Context context, final GooglePlayIdListenner callback) {
        GooglePlayIdListenner cb = new GooglePlayIdListenner() {
            @Override
            public void returnGooglePlayId(String id) {
                // A null id is still passed through encodeAES, which returns null for it, so the
                // caller sees null.
                callback.returnGooglePlayId(encodeAES(id));
            }
        };
        new Thread(new GooglePlayIdRunnable(context, cb)).start();
    }

    public interface GooglePlayIdListenner {
        void returnGooglePlayId(String id);
    }

    private static abstract class GooglePlayIdAdapter {
        public abstract String getId(Context context);
    }

    private static class GooglePlayIdAdapterImpl extends GooglePlayIdAdapter {

        public GooglePlayIdAdapterImpl() {
            super();
        }

        @Override
        public String getId(Context context) {
            String ret = null;
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                boolean LAT = adInfo.isLimitAdTrackingEnabled();
                // When the user has limited ad tracking, the ID is withheld and null is returned.
                if (!LAT) {
                    ret = adInfo.getId();
                }
            } catch (Exception e) {
                Log.e(e);
            }
            return ret;
        }

    }

    private static class GooglePlayIdRunnable implements Runnable {
        private static final String GOOGLEID_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
        private final GooglePlayIdListenner callback;
        private final Context context;

        public GooglePlayIdRunnable(Context context, GooglePlayIdListenner callback) {
            super();
            this.context = context;
            this.callback = callback;
        }

        // GoogleのクラスがLinkされているか確認する
        private static boolean classCheck(String className) {
            boolean ret;
            try {
                Class wkClass = Class.forName(className);
                if (wkClass != null) {
                    ret = true;
                } else {
                    Log.w(className + " not found");
                    ret = false;
                }
            } catch (ClassNotFoundException e) {
                Log.w(className + " not found");
                ret = false;
            }
            return ret;
        }

        @Override
        public void run() {
            String googleId = null;
            try {
                // The adapter that calls AdvertisingIdClient is created only after the class has
                // been confirmed loadable.
                if (classCheck(GOOGLEID_CLASS)) {
                    Constructor<?> googleIdAdapterConstructor = GooglePlayIdAdapterImpl.class.getConstructor();
                    GooglePlayIdAdapter googleIdAdapter = (GooglePlayIdAdapter) googleIdAdapterConstructor.newInstance();
                    googleId = googleIdAdapter.getId(context);
                }
            } catch (Exception e) {
                Log.e(e);
                googleId = null;
            }
            // Exceptions thrown by the callback are caught and logged, so they do not escape the
            // worker thread.
            try {
                callback.returnGooglePlayId(googleId);
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }
}
