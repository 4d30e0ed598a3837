/*
 * Dialog reporting why a scanned QR code could not be used. The constructor inflates and binds the
 * hint, URL and OK views. The owner then calls showStatus with an error code and a URL to fill
 * them. The content view is attached in onCreate on first show, and OK dismisses the dialog.
 */
package com.torsavel.mobile.component.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;

/**
 * @Description	：无法识别二维码对话框
 */
public class QrCodeErrorDialog extends Dialog  implements View.OnClickListener {
	// 对话框显示内容区域的view（自定义）
	private View contentView = null;
	// 在对话框中的视图元素 文本/按钮
	private TextView hintView = null;
	private TextView urlView = null;
	private TextView okButton = null;
	
	/**
	 * Holds the context cast to Activity for string lookups; a non-Activity context throws
	 * ClassCastException in either constructor.
	 */
	private Activity activity = null;

	public QrCodeErrorDialog(Context context) {
		this(context, R.style.dialogTheme);
		// Repeats the assignment already made by the two-argument constructor.
		activity = (Activity)context;
	}
	
	public QrCodeErrorDialog(Context context, int theme) {
		super(context, theme);
		activity = (Activity)context;
		contentView = View.inflate(context, R.layout.dialog_qrcode_error, null);

		// Binding in the constructor lets showStatus run before the first show.
		bindViews(contentView);
		setCanceledOnTouchOutside(false);
	}
	
	/**
	 * 功能描述	：绑定视图元素
	 * @param parent
	 */
	private void bindViews(View parent) {
		// 绑定视图元素 对话框的文本 和 按钮
		hintView = (TextView) parent.findViewById(R.id.tv_hint);
		urlView = (TextView) parent.findViewById(R.id.tv_url);
		okButton = (TextView) parent.findViewById(R.id.dialog_ok);
		
		// 按钮注册点击事件
		okButton.setOnClickListener(this);
	}
	
	/**
	 * 功能描述	：传入错误状态和链接，显示提示在对话框上
	 * @param errorstatus
	 * @param urlstr
	 */
	public void showStatus(final int errorstatus, String urlstr) {
		
		// The URL is shown by default; only status 3 hides it again below.
		urlView.setVisibility(View.VISIBLE);
		urlView.setText(urlstr);

		// Statuses 1 and 2 format an HTML string with the tip-click text in its placeholder.
		// Status 3 uses a fixed string. Any other value, 4 included, leaves the previous hint text
		// as it was.
		if (errorstatus == 0x01 ) {
			hintView.setText(Html.fromHtml(String.format(activity.getString(
					R.string.check_ap_status).toString(),
					activity.getString(R.string.window_dialog_tip_click))));
		} else if (errorstatus == 0x02) {
			hintView.setText(Html.fromHtml(String.format(activity.getString(
					R.string.qrcode_need_more_info).toString(),
					activity.getString(R.string.window_dialog_tip_click))));
		} else if (errorstatus == 0x03) {
			hintView.setText(Html.fromHtml(activity.getString(
					R.string.check_ap_is_open)));
			// Status 3 shows the hint alone, so the URL set above is hidden.
			urlView.setVisibility(View.GONE);
		}
	}
	
	/* (非 Javadoc)
	 * <p>标题		: onClick</p>
	 * <p>描述		: 实现OnClickListener的抽象方法，处理点击事件</p>
	 * @param v
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Only the OK id is handled; it closes the dialog.
		switch (v.getId()) {
		case R.id.dialog_ok: {
			this.dismiss();
		}
			break;
		}
	}

	/* (非 Javadoc)
	 * <p>标题		: onCreate</p>
	 * <p>描述		: 自定义对话框的内容</p>
	 * @param savedInstanceState
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Wrap-content sizing lets the window size follow the inflated layout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setContentView(contentView, params);
	}
	
	/* (非 Javadoc)
	 * <p>标题		: show</p>
	 * <p>描述		: 重写Dialog的show方法，使对话框显示出来</p>
	 * @see android.app.Dialog#show()
	 */
	@Override
	public void show() {
		super.show();
	}
}
