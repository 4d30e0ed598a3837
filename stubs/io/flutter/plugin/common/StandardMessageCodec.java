// Stand-in for Flutter's embedding (io.flutter.*): only the members the app calls. Flutter's
// standard codec gives Integer/Long, Double, String, Boolean, ArrayList, HashMap.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
