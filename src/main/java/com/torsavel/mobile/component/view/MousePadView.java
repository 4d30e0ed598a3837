/*
 * Touch pad view that turns every touch event into a pooled MouseTouchInfo on
 * UdpService.mouseTouchQueue, the same queue FadingTextView feeds. It also shows a fading ball at
 * each touch point. Moves are limited to one per 50 ms. The ball is drawn for every event,
 * including moves that are then dropped. release hands at most one queued item back to the pool.
 */
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.MouseTouchInfo;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.component.net.UdpService;

public class MousePadView extends RelativeLayout {

	/**
	 * 是否正在被触碰
	 */
	private boolean isTouching = false;
	private long moveEventTime = 0;//1秒20次

	private void drawTouchBall(RelativeLayout parent, MotionEvent event) {

		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// The ball's top-left corner is placed 15 px up and to the left of the touch point.
		params.leftMargin = (int) event.getX() - 15;
		params.topMargin = (int) event.getY() - 15;
		final ImageView ball = new ImageView(getContext());
		ball.setImageResource(R.drawable.touch_ball);
		ball.setLayoutParams(params);
		parent.addView(ball);
		
		//渐变,缩小动画完成以后remove imageview 
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_scale_out);
		animation.setAnimationListener(new TouchBallAnimationListener(parent, ball));
		ball.startAnimation(animation);
	}

	
	public MousePadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MousePadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MousePadView(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event){
				if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
					isTouching = true;
				}else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
					isTouching =false;
				}

				// The listener is set on this view, which is a RelativeLayout, so the cast holds.
				RelativeLayout parent = (RelativeLayout) v;
				drawTouchBall(parent, event);

				if(event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					// Moves within 50 ms of the last sent move are consumed but not queued. For
					// example, moves at 0, 30 and 60 ms send only the ones at 0 and 60.
					if(SystemClock.uptimeMillis() - moveEventTime <= 50){
						return true;
					}else{
						moveEventTime = SystemClock.uptimeMillis();
					}
				}
				
				try {
					// Coordinates come from pointer 0 only. If put is interrupted, the event is
					// lost after the stack trace.
					MouseTouchInfo moveInfo = ObjectPool.allocateMouseTouchInfo();
					moveInfo.x = event.getX(0);
					moveInfo.y = event.getY(0);
					moveInfo.action = event.getActionMasked();
					moveInfo.eventTime = event.getEventTime();
					UdpService.mouseTouchQueue.put(moveInfo);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				return true;
			}
		});
	}
	
	public void release() {
		// Takes at most one item off the shared queue and returns it to the pool; anything else
		// stays queued.
		if (UdpService.mouseTouchQueue.size() > 0) {
			MouseTouchInfo info = UdpService.mouseTouchQueue.poll();
			ObjectPool.freeMouseTouchInfo(info);
		}
	}

	class TouchBallAnimationListener implements Animation.AnimationListener {

		private final ImageView ball;
		private ViewGroup parent;

		TouchBallAnimationListener(ViewGroup parent, ImageView ball) {
			this.ball = ball;
			this.parent = parent;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			ball.setVisibility(View.GONE);
			ball.clearAnimation();
			// The ball is hidden at once, and its removal is posted so the hierarchy isn't changed
			// from inside the animation callback. Any failure in removal is printed.
			post(new Runnable() {
				@Override
				public void run() {
					try {
						parent.removeView(ball);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}
}
