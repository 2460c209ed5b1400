/*
 * Component built on the uploader, with nothing beyond its ScionComponent base.
 */
package app.task;

public class UploadScheduler extends ScionComponent {
    public UploadScheduler(Uploader uploader) {
        super(uploader);
    }
}
