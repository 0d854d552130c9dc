/*
 * Supplies sender avatar bitmaps, keyed by email and pixel size, from PNG files in the app cache,
 * and downloads a missing one on a new thread. A call either decodes the cached file at once or
 * returns null. When it returns null, at most one download per file path runs across all
 * instances, and the callback is invoked from that download thread. Only bytes that decode as a
 * bitmap are written, so a failed or non-image answer caches nothing and a later call tries again.
 */
package com.syredor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Sender avatars from {base_url}/avatar, cached as files in the cache dir. A missing avatar is
 * fetched in the background and the callback is told once it is cached.
 */
public class AvatarManager {

    private static final String TAG = "SyreDorAvatarManager";
    private static final int DEFAULT_SIZE = 128;
    /**
     * Static, so all instances share it; it holds the cache paths being downloaded and is guarded
     * by synchronizing on itself.
     */
    private static final Set<String> fetching = new HashSet<String>();

    public interface Callback {
        void avatarAvailable(String email, Bitmap bitmap);
    }

    private final Context context;
    private final String baseUrl;

    public AvatarManager(Context context) {
        this.context = context;
        this.baseUrl = context.getText(R.string.base_url).toString();
    }

    public Bitmap getAvatarFor(String email, Callback callback) {
        return getAvatarFor(email, callback, DEFAULT_SIZE);
    }

    /** The cached avatar, or null while it is fetched. */
    public Bitmap getAvatarFor(final String email, final Callback callback, final int size) {
        final File file = new File(context.getCacheDir(), "avatars/" + size + "-" + MyEncoder.encode(email) + ".png");
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        synchronized (fetching) {
            // add returns false when the path is already in flight, so a second caller gets null
            // without starting another thread.
            if (!fetching.add(file.getPath())) {
                return null;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = fetch(email, size, file);
                    if (bitmap != null) {
                        callback.avatarAvailable(email, bitmap);
                    }
                } finally {
                    // The path is removed even when fetch fails or throws, which lets a later call
                    // retry.
                    synchronized (fetching) {
                        fetching.remove(file.getPath());
                    }
                }
            }
        }).start();
        return null;
    }

    private Bitmap fetch(String email, int size, File file) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + "/avatar?email=" + URLEncoder.encode(email, "UTF-8") + "&size=" + size);
            conn = (HttpURLConnection) url.openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "no avatar for " + email);
                return null;
            }
            byte[] data;
            try (InputStream in = conn.getInputStream()) {
                data = IOUtils.toByteArray(in);
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                FileUtils.writeByteArrayToFile(file, data);
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "avatar fetch failed for " + email + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
