// Stand-in for Flutter's embedding (io.flutter.*): only the members the app calls.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T arguments() {
        return (T) arguments;
    }

    /** The value of {@code key} when the arguments are a map, else null (as Flutter's for null arguments). */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments == null) {
            return null;
        } else if (arguments instanceof Map) {
            return (T) ((Map<?, ?>) arguments).get(key);
        }
        throw new ClassCastException();
    }

    @Override
    public String toString() {
        return method + " " + arguments;
    }
}
