/*
 * Downloads a video from a URL into a folder under the app cache directory and reports the outcome
 * to a listener. cache starts a new thread that names the file with getFilename, writes the bytes
 * to a .tmp file and renames it to the final name once the copy finishes. Results go through a
 * shared Handler, so listener callbacks run on that Handler's thread rather than the download
 * thread. isCached, deleteFile and deleteAll resolve the same folder and file names, so they see
 * what cache wrote.
 */
package com.jalreza.videoincentive;

import android.content.Context;
import android.os.Handler;

import com.jalreza.common.Log;
import com.jalreza.common.Sha1;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

/**
 * ビデオキャッシュ用クラス
 * 
 */
public class AdstirVideoCache {
    /** キャッシュ用のディレクトリ名 */
    private static final String cacheDirName = "adstir_video_insentive_cache";

    /** キャッシュ結果を受け取る{@link AdstirVideoCacheListener}のインスタンス */
    private static AdstirVideoCacheListener adstirVideoCacheListener = null;

    /**
     * Created when the class is initialized and bound to that thread's Looper; sendSuccess and
     * sendFailure post to it so callbacks leave the download thread.
     */
    private static Handler handler = new Handler();
    /** キャッシュ結果を受け取る{@link AdstirVideoCacheListener}を設定します。
     * 
     * @param _listener {@link AdstirVideoCacheListener}のインスタンス
     */
    public static void setAdstirVideoCacheListener(AdstirVideoCacheListener _listener) {
        // There is only one listener for the whole class, the one of the latest cache() call. Each
        // download still reports to the listener given to its own cache() call.
        adstirVideoCacheListener = _listener;
    }

    /** キャッシュ結果を受け取る{@link AdstirVideoCacheListener}のインスタンスを取得します。
     *
     * @return {@link AdstirVideoCacheListener}のインスタンス
     */
    public static AdstirVideoCacheListener getAdstirVideoCacheListener() {
        return adstirVideoCacheListener;
    }

    /**
     * ファイルキャッシュ初期化用メソッド
     * @param _context Context
     * @param mediaUrl キャッシュするURL
     * @param listener キャッシュ結果を受け取るリスナー
     */
    public static void cache(final Context _context, final String mediaUrl, final AdstirVideoCacheListener listener) {
        setAdstirVideoCacheListener(listener);

        // The download runs off the caller's thread, so cache returns at once and the result
        // arrives later through the listener.
        new Thread(new Runnable() {
            public void run() {
                String _filename, _tempFilename;
                URL url;
                BufferedOutputStream out = null;
                FileOutputStream file = null;
                BufferedInputStream bis = null;
                InputStream stream = null;
                File _folder;
                File cachedFile;
                File tempFile = null;

                try {
                    _filename = getFilename(mediaUrl);
                    _tempFilename = _filename + ".tmp";
                    _folder = AdstirVideoCache.getCachePath(_context);
                    tempFile = new File(_folder, _tempFilename);
                    // A leftover .tmp from an interrupted earlier download is removed before the
                    // cache is checked.
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    cachedFile = new File(_folder, _filename);
                    // An existing final file counts as finished, because only a completed copy is
                    // renamed to this name; no network request is made in that case.
                    if (cachedFile.exists()) {
                        sendSuccess(listener, cachedFile.toString());
                        return;
                    }

                    url = new URL(mediaUrl);

                    // Only a failure to open the connection is reported as a network error
                    try {
                        stream = url.openStream();
                    } catch (IOException e) {
                        Log.e(e);
                        sendFailure(listener, AdstirVideoIncentivizedError.NETWORK_ERROR);
                        return;
                    }
                    // Reaching here means the connection opened, so any later failure, including a
                    // read error mid-download, is reported as INTERNAL_ERROR by the outer catch.
                    bis = new BufferedInputStream(stream);
                    file = new FileOutputStream(tempFile);

                    out = new BufferedOutputStream(file);

                    int read;
                    byte data[] = new byte[256];
                    // read returns -1 at end of stream, and only the bytes actually read are
                    // written from the 256-byte buffer.
                    while ((read = bis.read(data)) != -1) {
                        out.write(data, 0, read);
                    }
                    // Flushing before the rename puts the buffered tail in the file before it
                    // takes its final name.
                    out.flush();
                    cachedFile = new File(_folder, _filename);
                    // Renaming last keeps the final name for complete copies, which isCached and
                    // the exists check above rely on.
                    tempFile.renameTo(cachedFile);
                } catch (Exception e) {
                    Log.e(e);
                    // Remove the partially written temporary file
                    if (tempFile != null) {
                        try {
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                        } catch (Exception e2) {
                            Log.e(e2);
                        }
                    }
                    sendFailure(listener, AdstirVideoIncentivizedError.INTERNAL_ERROR);
                    return;
                } finally {
                    // Runs on every exit from the try, including the early returns, closing
                    // whichever streams were opened; close errors are only logged.
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                        if (file != null) {
                            file.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (Exception e) {
                        Log.e(e);
                    }
                }

                // Reached only when the download ended without an exception, since the catch block
                // returns.
                sendSuccess(listener, cachedFile.getAbsolutePath());
            }
        }).start();
    }

    /**
     * すべてのファイルを削除します。
     * 
     * @param _context Context
     * @return すべてのファイルが削除できればtrue、それ以外はfalseを返します。
     */
    public static boolean deleteAll(Context _context) {
        File _folder = getCachePath(_context);
        File files[] = _folder.listFiles();
        int delete_count = 0;
        for (File file : files) {
            if (file.delete()) {
                delete_count++;
            }
        }
        // An empty folder yields true, as zero deleted equals zero files; any file that fails to
        // delete makes the result false.
        return delete_count == files.length;
    }

    /**
     * 指定されたURLのファイルを削除します。
     * 
     * @param _context Context
     * @param url キャッシュのURL
     * @return ファイルが削除できればtrue、それ以外はfalseを返します。
     */
    protected static boolean deleteFile(Context _context, String url) {
        try {
            File _folder = getCachePath(_context);
            File _file = new File(_folder, getFilename(url));
            // File.delete returns false when no cached file exists for the URL, and exceptions
            // from name generation also give false.
            return _file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * キャッシュ済みのファイルがあるかを調べます。
     * 
     * @param context Context
     * @param url キャッシュ元のURL
     * @return キャッシュ済みのファイルが存在すれば、true、それ以外は、falseを返します。
     */
    public static boolean isCached(Context context, String url) {
        try {
            // Checks only the final name, not the .tmp file, so a download still in progress
            // reports false.
            File _folder = getCachePath(context);
            File file = new File(_folder, getFilename(url));
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Falls back to the external cache directory when getCacheDir returns null, then creates the
     * cache folder inside it when it does not exist yet.
     */
    protected static File getCachePath(Context context) {
        File dir = context.getCacheDir();
        if (dir == null) {
            dir = context.getExternalCacheDir();
        }
        String path = dir.getAbsolutePath() + "/" + cacheDirName;
        File file = new File(path);
        file.mkdir();
        return file;
    }

    /**
     * cache, isCached and deleteFile all build file names through this method, so they agree on
     * the file for a URL.
     */
    protected static String getFilename(String url) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        return Sha1.generate(url);
    }

    /**
     * The result goes to the listener of the cache() call that started this download. If it is
     * null, the result is dropped.
     */
    private static void sendFailure(final AdstirVideoCacheListener listener, final AdstirVideoIncentivizedError error) {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) listener.cacheFailed(error);
            }
        });
    }

    /**
     * Same delivery as sendFailure: posted to the Handler and dropped when listener is null.
     */
    private static void sendSuccess(final AdstirVideoCacheListener listener, final String path) {
        handler.post(new Runnable() {
            public void run() {
                if (listener != null) listener.cacheCompleted(path);
            }
        });
    }
}
