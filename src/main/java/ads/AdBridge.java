/*
 * Keeps one Flutter MethodChannel, fixed at construction, for calls to Dart.
 */
package ads;

import io.flutter.plugin.common.MethodChannel;

// Ad events for the Dart side.
public class AdBridge {
    public final MethodChannel channel;

    public AdBridge(MethodChannel channel) {
        this.channel = channel;
    }
}
