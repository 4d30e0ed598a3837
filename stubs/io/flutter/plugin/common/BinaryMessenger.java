// Stand-in for Flutter's embedding (io.flutter.*), which no registry here serves: only the members
// the app calls. Messages travel as the Java values Flutter's standard codec decodes to.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A platform-to-Dart call on {@code channel}. */
    void invokeDart(String channel, MethodCall call, MethodChannel.Result callback);
}
