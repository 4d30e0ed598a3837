// Stand-in for Flutter's embedding (io.flutter.*): only the members the app calls. Values already
// travel as the Java values the codec decodes to (see DartExecutor), so nothing is encoded here.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
