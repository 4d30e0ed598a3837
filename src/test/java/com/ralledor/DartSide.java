package com.ralledor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays Flutter's Dart side: starts the app's MainActivity under Robolectric, sends channel calls
 * through the app's own messenger and collects the replies and the app's calls back to Dart.
 */
public class DartSide {
    /** A reply: kind is success, error or notImplemented. */
    public static class Reply {
        public volatile String kind;
        public volatile Object value;
        public volatile String code;
        public volatile String message;

        @Override
        public String toString() {
            return kind == null ? "(no reply)" : kind.equals("error") ? "error " + code + ": " + message + " " + value
                    : kind.equals("success") ? "success " + value : kind;
        }
    }

    /** A call the app made to Dart. */
    public static class DartCall {
        public final String channel;
        public final String method;
        public final Object arguments;

        DartCall(String channel, MethodCall call) {
            this.channel = channel;
            this.method = call.method;
            this.arguments = call.arguments;
        }

        @Override
        public String toString() {
            return "dart <- " + channel + " " + method + " " + arguments;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<DartCall> dartCalls = new CopyOnWriteArrayList<>();
    public volatile boolean print;

    public DartSide() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        executor().setDartHandler((channel, call, callback) -> {
            DartCall dartCall = new DartCall(channel, call);
            dartCalls.add(dartCall);
            if (print) {
                System.out.println(dartCall);
            }
            if (callback != null) {
                callback.success(null);
            }
        });
    }

    public DartExecutor executor() {
        return activity.getFlutterEngine().getDartExecutor();
    }

    /** Sends a call and waits (running the main looper) until it is answered or the time is up. */
    public Reply call(String channel, String method, Object arguments, long timeoutMs) {
        Reply reply = new Reply();
        executor().send(channel, method, arguments, new MethodChannel.Result() {
            public void success(Object result) {
                reply.value = result;
                reply.kind = "success";
            }

            public void error(String code, String message, Object details) {
                reply.code = code;
                reply.message = message;
                reply.value = details;
                reply.kind = "error";
            }

            public void notImplemented() {
                reply.kind = "notImplemented";
            }
        });
        runUntil(() -> reply.kind != null, timeoutMs);
        return reply;
    }

    public Reply call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 10000);
    }

    /** The first call the app made to Dart with this method, waiting for it up to the timeout. */
    public DartCall awaitDartCall(String method, long timeoutMs) {
        DartCall[] found = new DartCall[1];
        runUntil(() -> {
            for (DartCall call : dartCalls) {
                if (call.method.equals(method)) {
                    found[0] = call;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    public interface Condition {
        boolean met();
    }

    /** Runs the main looper, as the app's main thread would, until the condition holds or time is up. */
    public static boolean runUntil(Condition condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            SystemClock.sleep(10);
        }
    }

    /** JSON text to the values Flutter's standard codec gives (Integer/Long, Double, String, Boolean, ArrayList, HashMap). */
    public static Object fromJson(String json) throws Exception {
        return codecValue(new JSONTokener(json).nextValue());
    }

    private static Object codecValue(Object json) throws Exception {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, codecValue(object.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) json;
            for (int i = 0; i < array.length(); i++) {
                list.add(codecValue(array.get(i)));
            }
            return list;
        } else if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof Number && !(json instanceof Integer || json instanceof Long)) {
            return ((Number) json).doubleValue();
        }
        return json;
    }
}
