/*
 * An Uploader-hosted component with only ScionComponent's start bookkeeping.
 */
package app.task;

public class NetworkWatcher extends ScionComponent {
    public NetworkWatcher(Uploader uploader) {
        super(uploader);
    }
}
