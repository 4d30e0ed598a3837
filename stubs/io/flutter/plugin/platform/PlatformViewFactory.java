// Stand-in for Flutter's embedding (io.flutter.*): only the members the app calls.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

public abstract class PlatformViewFactory {
    private final MessageCodec<Object> createArgsCodec;

    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
        this.createArgsCodec = createArgsCodec;
    }

    /** args: the creation parameters Dart gave, as the factory's codec decodes them. */
    public abstract PlatformView create(Context context, int viewId, Object args);
}
