/*
 * Holds upload-side state. first_run_time is a long kept in the uploader's own private preferences
 * file.
 */
package app.task;

import android.content.Context;

public class UploadState extends ScionComponent {
    public final LongPref firstRunTime;

    public UploadState(Uploader uploader) {
        super(uploader);
        firstRunTime = new LongPref(uploader.context.getSharedPreferences("com.google.android.gms.measurement.uploader",
                Context.MODE_PRIVATE), "first_run_time");
    }
}
