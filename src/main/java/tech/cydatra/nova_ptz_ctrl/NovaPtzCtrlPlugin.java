/*
 * Bridges Dart method-channel calls to native camera-control calls and posts each reply back on
 * the main thread. onAttachedToEngine registers this instance as the handler, and onMethodCall
 * starts a new thread per call that picks a branch by method name. The check and discovery
 * branches take their address or credentials with each call and share no state. The movement,
 * zoom, iris, focus, stop, video-URL and preset branches act on the ptz binding that the last
 * createOnvifInterface left behind, and reply null while there is none. OnvifcontrolPing shares
 * lastPingIp across calls so a later ping can override the result of an earlier one.
 */
package tech.cydatra.nova_ptz_ctrl;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import drarolor.Drarolor;
import drarolor.Ptz;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flutter plugin that serves the "nova_ptz_ctrl" method channel by calling into Drarolor and Ptz.
 * At most one Ptz binding is held at a time, and each createOnvifInterface call replaces it. Every
 * call runs on its own new thread, so calls may finish in any order, and the ptz and lastPingIp
 * fields are touched from several threads.
 */
public class NovaPtzCtrlPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set once in onAttachedToEngine and kept so onDetachedFromEngine can remove the handler from
     * the same channel.
     */
    private MethodChannel channel;
    /**
     * Null until a createOnvifInterface succeeds, and set back to null when one fails. Every
     * ptz-dependent branch replies null when it is null, and the action branches also reply null
     * after a successful action, so the Dart side gets the same reply in both cases.
     */
    private Ptz ptz;
    /**
     * Written by each OnvifcontrolPing before its network call and compared after it, so only the
     * most recently requested address can report a real result.
     */
    private String lastPingIp;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "nova_ptz_ctrl");
        // The handler is set right after the channel is built, so calls only reach onMethodCall
        // once the channel exists.
        channel.setMethodCallHandler(this);
    }

    /**
     * Every success reply goes through here because the background threads started in onMethodCall
     * cannot answer directly. The post hands the reply to the main looper, where Flutter expects
     * results to be delivered. A new Handler is built per reply, and the object is passed on
     * unchanged, so it must be a type the channel codec accepts, such as String, Boolean, List or
     * null.
     */
    private void resultOnMainThread(final MethodChannel.Result result, final Object object) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                result.success(object);
            }
        });
    }

    /**
     * Returns at once. The thread it starts does all the work, so replies can finish in a
     * different order than the calls were made.
     */
    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        // Calls are handled on a background thread; results are posted back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Branches without their own try (argument casts, the ptz actions, JSON parsing)
                // land in the outer catch and become an error reply instead of a success.
                try {
                    switch (call.method) {
                        // Expects a list of values. Each value goes to Drarolor.getDevices as a
                        // string, and a comma follows each result. For example, ["a","b"] replies
                        // getDevices("a") + "," + getDevices("b") + ",". A non-list or empty
                        // argument replies "".
                        case "getPtzIpString": {
                            StringBuilder str = new StringBuilder();
                            try {
                                Object o = call.arguments;
                                // instanceof also rejects null arguments, which then fall through
                                // to the empty reply.
                                if (o instanceof java.util.List) {
                                    List<Object> argList = (List<Object>) o;
                                    if (argList.size() > 0) {
                                        for (Object obj : argList) {
                                            str.append(Drarolor.getDevices(obj.toString()));
                                            str.append(",");
                                        }
                                    }
                                }
                                Log.d("onMethodCall", "getPtzIpString:" + str.toString());
                            }catch (Exception e1){
                                // Any failure throws away partial output, so the caller sees "",
                                // the same as for no input. The finally block still sends that
                                // single reply.
                                str = new StringBuilder();
                            }finally {
                                resultOnMainThread(result, str.toString());
                            }

                        }
                        break;
                        // Expects a list [ip, user, password]. A null element stays null and any
                        // other element is stringified. These reads sit outside the inner try, so
                        // a list shorter than three, or a non-list, ends in the outer error reply.
                        case "createOnvifInterface": {
                            List<Object> argList = (List<Object>) call.arguments;
                            String argIp, argUser, argPwd;
                            argIp = argList.get(0) == null ? null : argList.get(0).toString();
                            argUser = argList.get(1) == null ? null : argList.get(1).toString();
                            argPwd = argList.get(2) == null ? null : argList.get(2).toString();
                            Log.d("onMethodCall", "createOnvifInterface:ip=" + argIp);
                            Log.d("onMethodCall", "createOnvifInterface:user=" + argUser);
                            // Only the password is masked. The address and user name are logged in
                            // clear.
                            Log.d("onMethodCall", "createOnvifInterface:pwd=***");
                            try {
                                // Replaces any earlier binding even if that one was working. If
                                // this constructor throws, the catch clears the field, so after a
                                // failed create every action branch replies null.
                                ptz = new Ptz(argIp, argUser, argPwd);
                                Log.d("onMethodCall", "createOnvifInterface:success");
                                List<Object> retList = new ArrayList<>();
                                retList.add(argIp);
                                retList.add(true);
                                resultOnMainThread(result, retList);
                            }catch (Exception e1) {
                                Log.d("onMethodCall", "createOnvifInterface:err=" + e1.getMessage());
                                ptz = null;
                                List<Object> retList = new ArrayList<>();
                                retList.add(argIp);
                                retList.add( false);
                                resultOnMainThread(result, retList);
                            }finally {
                                // Silence the Go runtime loggers after creating the binding
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    Logger.getGlobal().setLevel(Level.OFF);
                                }
                                Logger.getLogger("GoLog").setLevel(Level.OFF);
                                Logger.getLogger("GoSeq").setLevel(Level.OFF);
                            }
                        }
                        break;
                        // Same [ip, user, password] layout as createOnvifInterface, but the
                        // parsing is inside the try. A malformed argument list therefore replies
                        // false, not an error, and the caller cannot tell it apart from a camera
                        // without PTZ.
                        case "OnvifcontrolHasPtz": {
                            try {
                                List<Object> argList = (List<Object>) call.arguments;
                                String argIp, argUser, argPwd;
                                argIp = argList.get(0) == null ? null : argList.get(0).toString();
                                argUser = argList.get(1) == null ? null : argList.get(1).toString();
                                argPwd = argList.get(2) == null ? null : argList.get(2).toString();
                                boolean ret = Drarolor.hasPtz(argIp, argUser, argPwd);
                                // Logged after the call returns, so a call that throws leaves only
                                // the error line.
                                Log.d("onMethodCall","OnvifcontrolHasPtz:argIp="+argIp+",argUser="+argUser+",argPwd=***");
                                Log.d("onMethodCall","OnvifcontrolHasPtz:ret="+ret);
                                resultOnMainThread(result, ret);
                            }catch (Exception e1){
                                Log.d("onMethodCall", "OnvifcontrolHasPtz:err=" + e1.getMessage());
                                resultOnMainThread(result, false);
                            }
                        }
                        break;
                        // Same shape as OnvifcontrolHasPtz, with Drarolor.checkFocus deciding the
                        // boolean. Any exception, including a bad argument list, replies false.
                        case "OnvifcontrolCheckFocus": {
                            try {
                                List<Object> argList = (List<Object>) call.arguments;
                                String argIp, argUser, argPwd;
                                argIp = argList.get(0) == null ? null : argList.get(0).toString();
                                argUser = argList.get(1) == null ? null : argList.get(1).toString();
                                argPwd = argList.get(2) == null ? null : argList.get(2).toString();
                                boolean ret = Drarolor.checkFocus(argIp, argUser, argPwd);
                                Log.d("onMethodCall","OnvifcontrolCheckFocus:argIp="+argIp+",argUser="+argUser+",argPwd=***");
                                Log.d("onMethodCall","OnvifcontrolCheckFocus:ret="+ret);
                                resultOnMainThread(result, ret);
                            }catch (Exception e1){
                                Log.d("onMethodCall", "OnvifcontrolCheckFocus:err=" + e1.getMessage());
                                resultOnMainThread(result, false);
                            }
                        }
                        break;
                        // Same pattern, answered by Drarolor.checkZoom.
                        case "OnvifcontrolCheckZoom": {
                            try {
                                List<Object> argList = (List<Object>) call.arguments;
                                String argIp, argUser, argPwd;
                                argIp = argList.get(0) == null ? null : argList.get(0).toString();
                                argUser = argList.get(1) == null ? null : argList.get(1).toString();
                                argPwd = argList.get(2) == null ? null : argList.get(2).toString();
                                boolean ret = Drarolor.checkZoom(argIp, argUser, argPwd);
                                Log.d("onMethodCall","OnvifcontrolCheckZoom:argIp="+argIp+",argUser="+argUser+",argPwd=***");
                                Log.d("onMethodCall","OnvifcontrolCheckZoom:ret="+ret);
                                resultOnMainThread(result, ret);
                            }catch (Exception e1){
                                Log.d("onMethodCall", "OnvifcontrolCheckZoom:err=" + e1.getMessage());
                                resultOnMainThread(result, false);
                            }
                        }
                        break;
                        // Same pattern, answered by Drarolor.checkIris.
                        case "OnvifcontrolCheckIris": {
                            try {
                                List<Object> argList = (List<Object>) call.arguments;
                                String argIp, argUser, argPwd;
                                argIp = argList.get(0) == null ? null : argList.get(0).toString();
                                argUser = argList.get(1) == null ? null : argList.get(1).toString();
                                argPwd = argList.get(2) == null ? null : argList.get(2).toString();
                                boolean ret = Drarolor.checkIris(argIp, argUser, argPwd);
                                Log.d("onMethodCall","OnvifcontrolCheckIris:argIp="+argIp+",argUser="+argUser+",argPwd=***");
                                Log.d("onMethodCall","OnvifcontrolCheckIris:ret="+ret);
                                resultOnMainThread(result, ret);
                            }catch (Exception e1){
                                Log.d("onMethodCall", "OnvifcontrolCheckIris:err=" + e1.getMessage());
                                resultOnMainThread(result, false);
                            }
                        }
                        break;
                        // Same pattern, answered by Drarolor.checkAuth. A failed login and a
                        // thrown exception both reply false.
                        case "OnvifcontrolCheckAuth": {
                            try {
                                List<Object> argList = (List<Object>) call.arguments;
                                String argIp, argUser, argPwd;
                                argIp = argList.get(0) == null ? null : argList.get(0).toString();
                                argUser = argList.get(1) == null ? null : argList.get(1).toString();
                                argPwd = argList.get(2) == null ? null : argList.get(2).toString();
                                boolean ret = Drarolor.checkAuth(argIp, argUser, argPwd);
                                Log.d("onMethodCall","OnvifcontrolCheckAuth:argIp="+argIp+",argUser="+argUser+",argPwd=***");
                                Log.d("onMethodCall","OnvifcontrolCheckAuth:ret="+ret);
                                resultOnMainThread(result, ret);
                            }catch (Exception e1){
                                Log.d("onMethodCall", "OnvifcontrolCheckAuth:err=" + e1.getMessage());
                                resultOnMainThread(result, false);
                            }
                        }
                        break;
                        // Takes a single argument and stringifies it. Null arguments throw inside
                        // the try and reply false.
                        case "OnvifcontrolCheckOnvif": {
                            try {
                                String arg = call.arguments.toString();
                                boolean ret = Drarolor.checkOnvif(arg);
                                resultOnMainThread(result, ret);
                            }catch (Exception e1){
                                resultOnMainThread(result, false);
                            }
                        }
                        break;
                        case "OnvifcontrolPing": {
                            // Stringified outside the inner try, so null arguments reach the outer
                            // catch as an error reply, and lastPingIp keeps its previous value.
                            String arg = call.arguments.toString();
                            lastPingIp = arg;
                            try {
                                boolean ret = Drarolor.ping(arg);
                                // A newer ping request supersedes this one
                                if (arg.equals(lastPingIp)) {
                                    resultOnMainThread(result, ret);
                                }else{
                                    resultOnMainThread(result, false);
                                }
                            }catch (Exception e1) {
                                Log.d("onMethodCall","OnvifcontrolPing:err="+e1.getMessage());
                                resultOnMainThread(result, false);
                            }
                        }
                        break;
                        case "getVideoUrl": {
                            // The break leaves the switch after the null reply, so the remaining
                            // lines of the branch never run.
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            // Always asks for the non-main stream. The URL is replied as Ptz
                            // returns it.
                            boolean mainStream = false;
                            resultOnMainThread(result, ptz.getVideoUrl(mainStream));
                        }
                        break;
                        case "leftAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            // The argument must arrive as a Dart double. An integral value arrives
                            // as an Integer or Long, fails the cast to Double and reaches the
                            // outer catch as an error reply.
                            Double arg = call.arguments();
                            ptz.left(arg);
                            // A null reply here means the call returned without throwing. Failures
                            // inside Ptz surface only as an error reply.
                            resultOnMainThread(result, null);
                        }
                        break;
                        // Same contract as leftAction: one Double argument, a null reply, and a
                        // null reply when there is no binding.
                        case "rightAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.right(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "upAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.up(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "downAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.down(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        // The four diagonal branches follow the same contract as the straight
                        // moves, each forwarding its Double to the matching Ptz method.
                        case "leftUpAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.leftUp(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "rightUpAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.rightUp(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "rightDownAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.rightDown(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "leftDownAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.leftDown(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        // Zoom, iris and focus each come as a small/big pair with the same Double
                        // argument and null reply as the moves.
                        case "smallZoomAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.smallZoom(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "bigZoomAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.bigZoom(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "smallIrisAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.smallIris(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "bigIrisAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.bigIris(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "smallFocusAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.smallFocus(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        case "bigFocusAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Double arg = call.arguments();
                            ptz.bigFocus(arg);
                            resultOnMainThread(result, null);
                        }
                        break;
                        // Takes no argument, and any arguments sent are ignored. The reply is null
                        // either way.
                        case "ptStopAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            ptz.panTiltStop();
                            resultOnMainThread(result, null);
                        }
                        break;
                        // Like ptStopAction, but calls zoomStop. It takes no argument and replies
                        // null.
                        case "zoomStopAction": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            ptz.zoomStop();
                            resultOnMainThread(result, null);
                        }
                        break;
                        // Ptz returns a JSON object string. The reply is a list of up to four
                        // preset objects, each re-serialized as a JSON string. A null or blank
                        // string gives an empty list, and so does a missing "Preset" key or one
                        // that is not an array. Malformed JSON throws and becomes an error reply.
                        case "getPresetList": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            List<String> presetStringList = new ArrayList<>();
                            String presetList = ptz.presetList();
                            if (presetList == null || presetList.trim().length() == 0) {
                                resultOnMainThread(result, presetStringList);
                                break;
                            }
                            JSONObject presetJsonObject = new JSONObject(presetList);
                            if (presetJsonObject.has("Preset")) {
                                Object presetObject = presetJsonObject.get("Preset");
                                if (presetObject instanceof JSONArray) {
                                    JSONArray presetArray = ((JSONArray) presetObject);
                                    // Caps the reply at four entries. For example, an array of six
                                    // presets yields only the first four, in array order.
                                    for (int i = 0; i < presetArray.length() && i < 4; i++) {
                                        // getJSONObject throws when an element is not an object,
                                        // which turns the whole call into an error reply rather
                                        // than skipping that entry.
                                        JSONObject preset = presetArray.getJSONObject(i);
                                        if (preset != null) {
                                            presetStringList.add(preset.toString());
                                        }
                                    }
                                }
                            }
                            resultOnMainThread(result, presetStringList);
                            // This branch and the two after it break inside their own block, which
                            // leaves the switch the same way as the break after the other blocks.
                            break;
                        }
                        // The argument is stringified and used as the preset token. The reply is
                        // true whenever presetCall returns without throwing. Null arguments throw
                        // at the log line and give an error reply.
                        case "presetCall": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            Log.d("onMethodCall", "presetCall:token=" + call.arguments.toString());
                            ptz.presetCall(call.arguments.toString());
                            resultOnMainThread(result, true);
                            break;
                        }
                        // Expects [token, name], where null elements stay null. The reply is the
                        // string Ptz returns, passed through as is.
                        case "presetSet": {
                            if(ptz==null) {
                                resultOnMainThread(result, null);
                                break;
                            }
                            List<Object> argList = (List<Object>) call.arguments;
                            String token, name;
                            token = argList.get(0) == null ? null : argList.get(0).toString();
                            name = argList.get(1) == null ? null : argList.get(1).toString();
                            Log.d("onMethodCall", "presetSet:token=" + token);
                            Log.d("onMethodCall", "presetSet:name=" + name);
                            String ret = ptz.presetSet(token, name);
                            Log.d("onMethodCall", "presetSet result=" + ret);
                            resultOnMainThread(result, ret);
                            break;
                        }
                        // Unknown method names get notImplemented, posted directly because
                        // resultOnMainThread only sends success replies.
                        default: {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    result.notImplemented();
                                }
                            });
                        }
                        break;
                    }
                } catch (final Exception e) {
                    // Posted the same way as success, but with result.error. The exception message
                    // fills the error-code slot, and the message and details are empty strings.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            result.error(e.getMessage(), "", "");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Only removes the channel handler. The ptz binding and any threads already started are left
     * as they are.
     */
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
