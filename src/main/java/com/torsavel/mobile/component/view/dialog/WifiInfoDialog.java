package com.torsavel.mobile.component.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;

/**
 * @Description	：显示wifi信息的对话框
 */
public class WifiInfoDialog extends Dialog  implements View.OnClickListener {
	// 对话框显示内容区域的view（自定义）
	private View contentView = null;
	// 在对话框中的视图元素 文本/按钮
	private TextView wifiInfoView = null;
	private TextView okButton = null;
	
	private Activity activity = null;

	/**
	 * The context must be an Activity, because both constructors cast it.
	 */
	public WifiInfoDialog(Context context) {
		this(context, R.style.dialogTheme);
		activity = (Activity)context;
	}
	
	public WifiInfoDialog(Context context, int theme) {
		super(context, theme);
		activity = (Activity)context;
		contentView = View.inflate(context, R.layout.dialog_wifi_info, null);

		// Bound in the constructor, so showWifiInfo can be called before show.
		bindViews(contentView);
		setCanceledOnTouchOutside(false);
	}
	
	/**
	 * 功能描述	：绑定视图元素
	 * @param parent
	 */
	private void bindViews(View parent) {
		// 绑定视图元素 对话框的文本 和 按钮
		TextView titleView = (TextView) parent.findViewById(R.id.dialog_title);
		wifiInfoView  = (TextView) parent.findViewById(R.id.tv_wifi_info);
		okButton = (TextView) parent.findViewById(R.id.dialog_ok);
		
		// 按钮注册点击事件
		okButton.setOnClickListener(this);
	}
	
	/**
	 * 功能描述	：显示wifi名称和密码在对话框上
	 * @param ssid
	 * @param pwd
	 */
	public void showWifiInfo(String ssid, String pwd) {

		// Builds one HTML block. The connect-failed text comes first, with the tip-click string in
		// its placeholder, then a blank line. The wifi-name line and the password line follow,
		// each filled by format and escaped, so '<', '>' and '&' in a name or password show as typed.
		wifiInfoView.setText(Html.fromHtml(
				String.format(
						activity.getString(R.string.connect_failed_info).toString(),
						activity.getString(R.string.window_dialog_tip_click)
						)
				+ "<br><br>"
				+ TextUtils.htmlEncode(String.format(
						activity.getString(R.string.wifi_name).toString(),
						ssid
						))
				+ "<br>"
				+ TextUtils.htmlEncode(String.format(
						activity.getString(R.string.wifi_pwd).toString(),
						pwd
						))
				));

	}
	
	/* (非 Javadoc)
	 * <p>标题		: onClick</p>
	 * <p>描述		: 实现OnClickListener的抽象方法，处理点击事件</p>
	 * @param v
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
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
		
		// Content wraps both ways instead of filling the theme's window.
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
