// Stand-in for Flutter's messenger: carries method calls in-process, from the Dart side (whoever plays it:
// the console or a test) to the app's channel handlers, and from the app's invokeMethod to the Dart side.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    /** Calls the app made before the Dart side listened, kept for it as Flutter keeps them. */
    private final List<Map.Entry<String, MethodCall>> buffered = new ArrayList<>();
    private Dart dart;

    public interface Dart {
        void onAppCall(String channel, MethodCall call);
    }

    /** The Dart side starts listening to the calls that the app invokes. */
    public void setDart(Dart dart) {
        this.dart = dart;
        buffered.forEach(call -> dart.onAppCall(call.getKey(), call.getValue()));
        buffered.clear();
    }

    void toDart(String channel, MethodCall call) {
        if (dart == null)
            buffered.add(Map.entry(channel, call));
        else
            dart.onAppCall(channel, call);
    }

    /** A call from the Dart side to the app's handler of the channel. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        handlers.get(channel).onMethodCall(call, result);
    }
}
