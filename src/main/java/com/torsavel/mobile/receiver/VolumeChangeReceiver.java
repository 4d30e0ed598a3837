/*
 * Logs each change of the music stream's volume and whether it went down, comparing against the
 * level kept in lastVolume. Other stream types are logged without reading any volume.
 */
package com.torsavel.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

public class VolumeChangeReceiver extends BroadcastReceiver {
    private static final String TAG = VolumeChangeReceiver.class.getSimpleName();
    /**
     * Starts at 0, so the first music event at a nonzero volume counts as not down.
     */
    private int lastVolume;

    public VolumeChangeReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        lastVolume = 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {

            // A missing extra yields -1, which falls into the else branch.
            int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);

            if (AudioManager.STREAM_MUSIC == streamType) {
                int curVolume = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                // Examples: 5 to 4 is down, 3 to 3 is not down, and 0 to 0 is down, so pressing
                // down at the minimum still counts.
                boolean vol_down = false;
                if (lastVolume > curVolume) {
                    vol_down = true;
                } else if (lastVolume == curVolume) {
                    if (curVolume == 0) {
                        vol_down = true;
                    }
                }

                lastVolume = curVolume;
                Log.i(TAG, "receiver action=" + action + ", streamType=" + streamType + ", curVolume=" + curVolume + ", vol_down=" + vol_down);
            } else {
                Log.d(TAG, "receiver action=" + action + ", streamType=" + streamType + ", curVolume=" + 0);
            }

        }
    }

}
