package app.task;

public class UploadState extends ScionComponent {
    public final LongPref firstRunTime;

    public UploadState(Uploader uploader) {
        super(uploader);
        firstRunTime = new LongPref(uploader.context.getSharedPreferences("com.google.android.gms.measurement.uploader", 0),
                "first_run_time");
    }
}
