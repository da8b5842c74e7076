/*
 * Runnable that holds a progress bar, an int progress value, a text view and two long counts. On
 * run it passes them unchanged to MainActivity.showDownloadProgress, so the values are fixed when
 * the object is built.
 */
package com.ralnovik.fx.app;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloadProgressUpdate implements Runnable {
    public final ProgressBar progressBar;
    public final int progress;
    public final TextView textView;
    public final long received;
    public final long total;

    public DownloadProgressUpdate(ProgressBar progressBar, int progress, TextView textView, long received, long total) {
        this.progressBar = progressBar;
        this.progress = progress;
        this.textView = textView;
        this.received = received;
        this.total = total;
    }

    public final void run() {
        MainActivity.showDownloadProgress(this.progressBar, this.progress, this.textView, this.received, this.total);
    }
}
