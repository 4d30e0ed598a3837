/*
 * Custom dialog base that hides the soft keyboard before closing, routes hide() through the same
 * close path, and logs focus changes and each show. Subclasses inherit this keyboard handling by
 * calling super.dismiss().
 */
package com.torsavel.mobile.component.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.torsavel.mobile.utils.TFFLogUtil;

public class BaseDialog extends Dialog {
	
	public BaseDialog(Context context, int theme) {
		super(context, theme);
	}
	
	@Override
	public void dismiss() {
		  // 隐藏软键盘  
		  View view = getCurrentFocus();  
		  // The keyboard is hidden only when the focused view is a TextView, EditText included; a
		  // null focus fails instanceof, so nothing is hidden.
		  if (view instanceof TextView) {  
		   InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		   imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
		  }  
		  super.dismiss();
	}

	/**
	 * Dismisses instead of hiding, so the keyboard step above runs here too.
	 */
	public void hide() {
		dismiss();
	}
	
	/**
	 * Only logs the focus change.
	 */
	public void onWindowFocusChanged (boolean hasFocus) {
		TFFLogUtil.e("BaseDialog", "onWindowFocusChanged() hasFocus="+hasFocus);
	}
	
	@Override
	public void show() {
		super.show();
		// The logged index is the constant 0 on every show.
		TFFLogUtil.e("BaseDialog", "show dialog index="+0);
	}
}
