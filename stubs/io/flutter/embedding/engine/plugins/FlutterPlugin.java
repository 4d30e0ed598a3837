// Stand-in for Flutter's embedding (io.flutter.*): only the members the app calls.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {
        private final Context applicationContext;
        private final FlutterEngine engine;

        /**
         * Flutter's binding constructor is also given the messenger, texture and platform-view
         * registries and assets; this one reads them from the engine instead.
         */
        public FlutterPluginBinding(Context applicationContext, FlutterEngine engine) {
            this.applicationContext = applicationContext;
            this.engine = engine;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        public BinaryMessenger getBinaryMessenger() {
            return engine.getDartExecutor();
        }

        public TextureRegistry getTextureRegistry() {
            return engine.getRenderer();
        }

        public PlatformViewRegistry getPlatformViewRegistry() {
            return engine.getPlatformViewRegistry();
        }
    }
}
