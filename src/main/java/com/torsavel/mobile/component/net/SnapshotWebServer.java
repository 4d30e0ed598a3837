/*
 * Receives snapshot uploads as HTTP POST form data and hands each one to a registered
 * SnapshotListener. serve accepts a POST when the peer address equals
 * GlobalData.CURRENT_SELECTED_IP or the sessionid header is "respone_snap". It parses the postData
 * field into a payload string and an integer id, then calls onSnapshotData with both. Every
 * answer, accepted or refused, has status 200 with a short text message.
 */
package com.torsavel.mobile.component.net;

import android.text.TextUtils;
import android.util.Log;

import com.torsavel.mobile.common.GlobalData;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SnapshotWebServer extends NanoHTTPD {
    static {
        NanoHTTPD.mimeTypes();
    }

    /**
     * Set from outside the class; while it is null, parsed snapshots are dropped after logging.
     */
    SnapshotListener listener;
    String tag = "SnapshotWebServer";

    public interface SnapshotListener {
        void onSnapshotData(int i, String str);
    }

    @Override
    public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
        NanoHTTPD.Method method = session.getMethod();
        if (NanoHTTPD.Method.POST.equals(method)) {
            HashMap<String, String> map = new HashMap<>();
            Map<String, String> headers = session.getHeaders();
            // NanoHTTPD fills the http-client-ip header with the remote address of the connection.
            String clientIp = headers.get("http-client-ip");
            String session_id = headers.get("sessionid");
            Log.d(this.tag, "client-ip = " + clientIp);
            // A request is refused only when both checks fail, so either a matching address or the
            // sessionid value is enough.
            if (!GlobalData.CURRENT_SELECTED_IP.equals(clientIp) && !"respone_snap".equals(session_id)) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", "Sorry, ip illegal or sessionid is wrong !");
            }
            try {
                session.parseBody(map);
                String postData = map.get("postData");
                Log.d(this.tag, "param : " + postData);
                Log.d(this.tag, "header : " + headers);
                Log.d(this.tag, "body : " + session.getParms().size());
                if (!TextUtils.isEmpty(postData)) {
                    // the payload sits between the "byteStart" and "byteEnd" markers, the id after "snapId"
                    String[] param_array = postData.split("byteStart");
                    String byteArr = param_array[1].split("byteEnd")[0];
                    int snapId = Integer.valueOf(postData.split("snapId")[1]).intValue();
                    Log.d(this.tag, "get  byteArr, length = " + byteArr.length() + " , snapId = " + snapId);
                    if (this.listener != null) {
                        this.listener.onSnapshotData(snapId, byteArr);
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } catch (NanoHTTPD.ResponseException re) {
                re.printStackTrace();
            }
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", "Post Success!");
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html", "Sorry, only response the POST method!");
    }

    /**
     * Listens on the port in the system property torsavel.snapserver.port, which defaults to 6896.
     */
    public SnapshotWebServer() {
        super(Integer.getInteger("torsavel.snapserver.port", 6896));
    }
}
