/*
 * Progress dialog with a message. Its window width is fitted to the message text when shown. The
 * message and progress views are looked up in onCreate. The width step in show() therefore works
 * only once creation has run, and super.show() creates the dialog on its first call. setMessage
 * may come earlier and looks up the text view on demand.
 */
package com.torsavel.mobile.component.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsavel.mobile.R;

public class LoadingDialog extends Dialog {

	private View contentView = null;	// 对话框显示内容区域的view（自定义）
	private TextView messageView = null;
	private ProgressBar loadingProgress = null;
	/**
	 * Set to 0 by both constructors and not read in this class.
	 */
	public int mode = 0;

	public LoadingDialog(Context context) {
		// Uses the app's dialog theme; the cancel-on-outside-touch rule comes from the other
		// constructor.
		this(context, R.style.dialogTheme);
		this.mode = 0;
	}

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		contentView = View.inflate(context, R.layout.loading_dialog, null);		
		setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setContentView(contentView, params);
		
		messageView = (TextView) contentView.findViewById(R.id.loading_content);
		loadingProgress = (ProgressBar) contentView.findViewById(R.id.loading_progress);
	}

	@Override
	public void show() {
		super.show();

		// Both views are null only if onCreate has not run; then the width is left to the theme.
		if (messageView != null && loadingProgress != null) {
			if (messageView.getText() != null) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// The window width starts as the raw pixel width of the message text, then is
				// raised to the progress bar width and to the minimum dimension. For example, text
				// of 120 px, a bar of 48 px and a minimum of 200 px give 200.
				lp.width = (int) messageView.getPaint().measureText(messageView.getText().toString());

				if (lp.width < loadingProgress.getMeasuredWidth()) {
					lp.width = loadingProgress.getMeasuredWidth();
				}

				int minWidth = getContext().getResources().getDimensionPixelSize(R.dimen.loading_min_width);
				if (lp.width < minWidth) {
					lp.width = minWidth;
				}
				getWindow().setAttributes(lp);
			}				
		}
	}

	public void setMessage(int resid) {
		// Looks the view up when called before onCreate, so a message set before show() is kept
		// and measured on show.
		if (messageView == null) messageView = (TextView) contentView.findViewById(R.id.loading_content);
		messageView.setText(resid);
	}
	
	public void setMessage(String content) {
		if (messageView == null) messageView = (TextView) contentView.findViewById(R.id.loading_content);
		messageView.setText(content);
	}
}
