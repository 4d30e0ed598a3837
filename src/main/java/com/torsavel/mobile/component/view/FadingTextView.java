/*
 * Edit box that commits typed text in fades. Every non-empty text change restarts an 800 ms
 * fade-out; when a fade finishes, the listener receives the text and the box is cleared, so text
 * is committed 800 ms after the last change. Its touch listener consumes every event and shows the
 * soft keyboard itself on a short tap. It queues each event into UdpService.mouseTouchQueue as a
 * pooled MouseTouchInfo, with moves limited to one per 50 ms. Key events go to the listener before
 * the IME and then continue normally.
 */
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

import com.torsavel.mobile.bean.MouseTouchInfo;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.component.net.UdpService;

/**
 * 输入框: 输入的文字渐隐后交给监听器并清空,
 * 触屏事件以鼠标触屏信息的方式放入发送队列
 */
public final class FadingTextView extends AppCompatEditText {

	String TAG = FadingTextView.class.getSimpleName();
	private long downEventTime = 0;
	private boolean isClickEvent = false;
	private float downX;
	private float downY;
	private boolean isTouching = false; // 是否正在被触碰
	private TextInputListener inputListener;
	private long moveEventTime = 0;//1秒20次
	private final AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
	
	public FadingTextView(Context context) {
		super(context);
		init();
	}

	public FadingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FadingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		alphaAnimation.setDuration(800);
		// Because fillAfter is false, the view returns to full opacity when the fade ends, ready
		// for the next text.
		alphaAnimation.setFillAfter(false);
		alphaAnimation.setAnimationListener(new AnimationEndListener(this));

		//触屏事件以鼠标触屏信息的方式放入发送队列
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
					isTouching = true;
				}else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL){
					isTouching =false;
				}

				if(event.getActionMasked() == MotionEvent.ACTION_MOVE){
					// Moves within 50 ms of the last sent move are consumed and dropped, capping
					// moves at about 20 a second. Other actions are never throttled.
					if(SystemClock.uptimeMillis() - moveEventTime <= 50){
						return true;
					}
					moveEventTime = SystemClock.uptimeMillis();
				}
				
				//通过点击方式打开软键盘
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					downEventTime = SystemClock.uptimeMillis();
					downX = event.getX(0);
					downY = event.getY(0);
					isClickEvent = false;
				} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					// A tap is an up within 400 ms of the down and less than 10 px from it on each
					// axis. The listener returns true, so the EditText's own tap handling never
					// runs, and the keyboard is requested here instead.
					if (SystemClock.uptimeMillis() - downEventTime <= 400
							&& Math.abs(event.getX(0) - downX) < 10
							&& Math.abs(event.getY(0) - downY) < 10 ) {
						isClickEvent = true;
						InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(FadingTextView.this,
								0);
					}
				}
				try {
					// Only the first pointer's coordinates are sent. If put is interrupted, the
					// stack trace is printed and this event is not queued.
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

	private void resetAnimation() {
		// Resetting before starting restarts a running fade from full opacity. This is what delays
		// the commit until typing pauses.
		alphaAnimation.reset();
		startAnimation(alphaAnimation);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (inputListener != null) {
			// The listener's return value is ignored, and the key always continues to the default
			// handling.
			inputListener.onKeyIntercepted(keyCode, event);
		}
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// The empty check keeps the setText("") after a commit from starting another fade.
		if (!TextUtils.isEmpty(text)) {
			resetAnimation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	public void setInterceptor(TextInputListener listener) {
		inputListener = listener;
	}
	
	public static interface TextInputListener {
		boolean onKeyIntercepted(int keyCode, KeyEvent event);

		boolean onTextCommitted(CharSequence text);
	}
	
	class AnimationEndListener implements Animation.AnimationListener {
		final FadingTextView textView;

		AnimationEndListener(FadingTextView fadingtextview) {
			textView = fadingtextview;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The text is read before clearing, so the listener gets everything that accumulated
			// during the fade.
			if (textView.inputListener != null)
				textView.inputListener.onTextCommitted(textView.getText());
			textView.setText("");
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}
}
