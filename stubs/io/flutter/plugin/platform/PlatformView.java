// Stand-in for Flutter's embedding (io.flutter.*): only the members the app calls.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
