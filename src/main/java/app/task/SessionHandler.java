/*
 * Component built on the uploader, with nothing beyond its ScionComponent base.
 */
package app.task;

public class SessionHandler extends ScionComponent {
    public SessionHandler(Uploader uploader) {
        super(uploader);
    }
}
