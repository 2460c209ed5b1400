/*
 * A ScionComponent built around an Uploader, adding no behavior of its own.
 */
package app.task;

public class SignalHandler extends ScionComponent {
    public SignalHandler(Uploader uploader) {
        super(uploader);
    }
}
