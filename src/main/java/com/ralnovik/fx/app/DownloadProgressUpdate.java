/*
 * Runnable that holds a progress bar, an int progress value, a text view and two long counts. On
 * run it passes them unchanged to MainActivity._lambda$downloadAndVerifyUpdate$367, so the values
 * are fixed when the object is built.
 */
package com.ralnovik.fx.app;

import android.widget.ProgressBar;
import android.widget.TextView;

public final /* synthetic */ class DownloadProgressUpdate implements Runnable {
    public final /* synthetic */ ProgressBar f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;

    public /* synthetic */ DownloadProgressUpdate(ProgressBar progressBar, int progress, TextView textView, long received, long total) {
        this.f$0 = progressBar;
        this.f$1 = progress;
        this.f$2 = textView;
        this.f$3 = received;
        this.f$4 = total;
    }

    public final void run() {
        MainActivity._lambda$downloadAndVerifyUpdate$367(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
