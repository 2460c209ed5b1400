// Stand-in for Flutter's method channel: Flutter's engine is a host that can't be had here. Each
// call goes to the handler that the Dart side registered.
package io.flutter.plugin.common;

import java.util.function.BiConsumer;

public class MethodChannel {
    public BiConsumer<String, Object> handler;

    public void invokeMethod(String method, Object arguments, Object callback) {
        // Here the callback never gets a reply, unlike Flutter.
        handler.accept(method, arguments);
    }
}
