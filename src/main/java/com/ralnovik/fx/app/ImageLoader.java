/*
 * Loads remote images into ImageView widgets through three layers: a memory LruCache keyed by URL
 * and target size, disk files named by the SHA-256 of the URL, and network download. load answers
 * from memory on the calling thread. Otherwise a three-thread pool takes a per-URL lock, reuses or
 * downloads the file, decodes a downsampled bitmap and posts it back to the main thread. The view
 * tag holds the most recent requested key, so a late result for a reused view is dropped. The disk
 * cache is trimmed once, when the loader is created.
 */
package com.ralnovik.fx.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 小型图片加载器：下载去重、磁盘 LRU、内存 bitmap LRU。 */
final class ImageLoader {
    /**
     * Disk limit of 80 MB, enforced only by the trimDiskCache run at construction.
     */
    private static final long MAX_DISK_BYTES = 80L * 1024L * 1024L;
    /**
     * Per-image limit of 12 MB, checked against the declared length and again while streaming.
     */
    private static final long MAX_DOWNLOAD_BYTES = 12L * 1024L * 1024L;

    private final File cacheDir;
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> memoryCache;
    /**
     * One lock object per URL hash, so concurrent requests for one URL download it once; a second
     * request waits, then finds the file on disk.
     */
    private final ConcurrentHashMap<String, Object> downloadLocks = new ConcurrentHashMap<>();

    ImageLoader(Context context) {
        cacheDir = new File(context.getCacheDir(), "public-images-v2");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024L);
        // Memory limit in KB is one eighth of the heap maximum, with a floor of 8192 KB; a 256 MB
        // heap gives 32768 KB.
        memoryCache = new LruCache<String, Bitmap>(Math.max(8192, maxKb / 8)) {
            @Override protected int sizeOf(String key, Bitmap value) {
                // Entries are counted in KB of allocated bytes, at least 1, to match the limit's
                // unit.
                return Math.max(1, value.getAllocationByteCount() / 1024);
            }
        };
        // Runs on the pool, so the constructor does not scan the disk on the caller's thread.
        executor.execute(this::trimDiskCache);
    }

    void load(ImageView view, String rawUrl, int width, int height) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return;
        String url = rawUrl.trim();
        // One URL at different sizes is cached separately, as url|200x100; a width or height of 0
        // becomes 1.
        String cacheKey = url + "|" + Math.max(1, width) + "x" + Math.max(1, height);
        // The tag is set before the memory check, so an older pending request for this view can no
        // longer overwrite it.
        view.setTag(cacheKey);
        Bitmap memory = memoryCache.get(cacheKey);
        if (memory != null && !memory.isRecycled()) {
            view.setImageBitmap(memory);
            return;
        }
        executor.execute(() -> {
            String hash = sha256(url);
            Object lock = downloadLocks.computeIfAbsent(hash, unused -> new Object());
            Bitmap bitmap = null;
            try {
                synchronized (lock) {
                    File file = new File(cacheDir, hash + ".img");
                    // A missing or empty file triggers a download. An existing file is touched so
                    // that trimDiskCache's oldest-first order acts as least-recently-used.
                    if (!file.isFile() || file.length() <= 0) file = download(url, file);
                    else file.setLastModified(System.currentTimeMillis());
                    if (file != null && file.isFile()) {
                        bitmap = decodeSampled(file, width, height);
                        // 重命名失败时留下的临时文件，解码后即删除。
                        if (!file.equals(new File(cacheDir, hash + ".img"))) file.delete();
                    }
                }
            } catch (Exception ignored) {
                // On any failure nothing is posted, and the view keeps what it showed.
                bitmap = null;
            } finally {
                // Two-argument remove drops the mapping only if it still points to this lock.
                downloadLocks.remove(hash, lock);
            }
            if (bitmap == null) return;
            memoryCache.put(cacheKey, bitmap);
            Bitmap result = bitmap;
            mainHandler.post(() -> {
                // Applied only if the view still wants this key.
                if (cacheKey.equals(view.getTag())) view.setImageBitmap(result);
            });
        });
    }

    void shutdown() {
        // The pool then rejects new tasks, so load cannot be used after shutdown.
        executor.shutdownNow();
        memoryCache.evictAll();
    }

    private File download(String url, File destination) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(true);
        connection.setRequestProperty("Accept", "image/webp,image/png,image/jpeg,image/*;q=0.8");
        connection.setRequestProperty("Connection", "Keep-Alive");
        // The thread id in the name keeps concurrent threads from writing the same temp file.
        File tmp = new File(cacheDir, destination.getName() + "." + Thread.currentThread().getId() + ".tmp");
        // 重命名失败时返回临时文件本身，此时不能删除。
        boolean keepTmp = false;
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) return null;
            // An unknown length (-1) passes here and relies on the running count below.
            if (connection.getContentLengthLong() > MAX_DOWNLOAD_BYTES) return null;
            long total = 0;
            try (BufferedInputStream in = new BufferedInputStream(connection.getInputStream(), 16 * 1024);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    total += read;
                    // Throwing leaves through finally, which deletes the partial temp file; the
                    // exception ends in load's catch.
                    if (total > MAX_DOWNLOAD_BYTES) throw new IllegalStateException("Image too large");
                    out.write(buffer, 0, read);
                }
                out.flush();
            }
            if (total <= 0) return null;
            // The old destination is removed first so the rename has a free target.
            if (destination.exists()) destination.delete();
            if (tmp.renameTo(destination)) return destination;
            keepTmp = true;
            return tmp;
        } finally {
            connection.disconnect();
            if (!keepTmp && tmp.isFile()) tmp.delete();
        }
    }

    private static Bitmap decodeSampled(File file, int requestedWidth, int requestedHeight) {
        // Each target side is raised to at least 128 pixels.
        int maxWidth = Math.max(128, requestedWidth);
        int maxHeight = Math.max(128, requestedHeight);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= maxWidth && bounds.outHeight / (sample * 2) >= maxHeight) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sample);
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private void trimDiskCache() {
        // Only .img files count toward the total.
        File[] files = cacheDir.listFiles(file -> file.isFile() && file.getName().endsWith(".img"));
        if (files == null || files.length == 0) return;
        long total = 0;
        for (File file : files) total += file.length();
        if (total <= MAX_DISK_BYTES) return;
        // Deletes oldest-modified files first until the total is at most the limit; a 90 MB cache
        // loses old files until it is 80 MB or less.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= MAX_DISK_BYTES) break;
            long length = file.length();
            // A failed delete leaves the total unchanged, and the next file is tried.
            if (file.delete()) total -= length;
        }
    }

    private static String sha256(String value) {
        try {
            byte[] data = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(data.length * 2);
            for (byte b : data) out.append(String.format("%02x", b & 0xff));
            return out.toString();
        } catch (Exception ignored) {
            // Fallback name from hashCode if SHA-256 is unavailable.
            return Integer.toHexString(value.hashCode());
        }
    }
}
