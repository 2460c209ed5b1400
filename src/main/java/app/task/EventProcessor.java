/*
 * An Uploader-hosted component with only ScionComponent's start bookkeeping.
 */
package app.task;

public class EventProcessor extends ScionComponent {
    public EventProcessor(Uploader uploader) {
        super(uploader);
    }
}
