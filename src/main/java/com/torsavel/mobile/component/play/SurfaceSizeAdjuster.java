/*
 * Fits the video inside the surface view while keeping the video's aspect ratio, then applies the
 * result as centred layout params to the controller's three views. The video size comes from
 * PlayController's static fields. The fitted size is stored on the controller, and an unchanged
 * size returns early. Because it sets layout params, it must run on the UI thread.
 */
package com.torsavel.mobile.component.play;

import android.widget.RelativeLayout;

import com.torsavel.mobile.utils.TFFLogUtil;

class SurfaceSizeAdjuster implements Runnable {
        final PlayController player;

        @Override
        public void run() {
                int vw = PlayController.videoWidth;
                int vh = PlayController.videoHeight;
                int surfaceWidth = player.surfaceView.getWidth();
                int surfaceHeight = player.surfaceView.getHeight();

                int[] result = new int[2];
                float sender_wh_ratio = vw * 1.0f / vh;
                float receiver_wh_ratio = surfaceWidth * 1.0f / surfaceHeight;
                
                TFFLogUtil.e(player.TAG, "calculationImageViewWHSize+videoWidth=" + vw + ", videoHeight=" + vh 
                		+ ",mSurfaceViewWidth=" + surfaceWidth 
                		+ ",mSurfaceViewHeight=" + surfaceHeight
                		+ ", sender_wh_ratio=" + sender_wh_ratio 
                		+ ", receiver_wh_ratio=" + receiver_wh_ratio);

                // For a wider source, the width fills the surface and the height shrinks. A
                // 1920x1080 video (1.78) in a 1080x2000 surface (0.54) gives 1080x607 after
                // truncation.
                if(sender_wh_ratio > receiver_wh_ratio){
                        //发送端画面更宽, 以手机宽度撑满
                            result[0] = surfaceWidth;
                            result[1] = (int) (surfaceWidth / sender_wh_ratio);
                        
                }else if(sender_wh_ratio < receiver_wh_ratio){
                            // For a taller source, the height fills the surface and the width
                            // shrinks. A 720x1280 video (0.5625) in a 2000x1080 surface gives
                            // 607x1080.
                            result[0] = (int) (surfaceHeight * sender_wh_ratio);
                            result[1] = surfaceHeight;

                }else{
                        result[0] = surfaceWidth;
                        result[1] = surfaceHeight;
                }

                // Returning on an unchanged size avoids relaying out all three views on every run.
                if(player.displayWidth == result[0] && player.displayHeight == result[1]){
                        return;
                }

                player.displayWidth = result[0];
                player.displayHeight = result[1];

                player.lastDisplayWidth = player.displayWidth;
                player.lastDisplayHeight = player.displayHeight;


                //adjust surface
                RelativeLayout.LayoutParams layoutParams
                        = new RelativeLayout.LayoutParams(
                        player.displayWidth, player.displayHeight);

                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                TFFLogUtil.e(player.TAG, "adjustSurface : displayW=" + player.displayWidth + ", displayH=" + player.displayHeight);
                System.out.println(player.TAG +"adjustSurface : displayW=" + player.displayWidth + ", displayH=" + player.displayHeight);

                // One LayoutParams instance is shared by all three views, so they get the same
                // size and are centred in their parent.
                player.mainView.setLayoutParams(layoutParams);
                player.secondaryView.setLayoutParams(layoutParams);
                player.overlayView.setLayoutParams(layoutParams);
        }

        SurfaceSizeAdjuster(PlayController playController) {
                player = playController;
        }
}
