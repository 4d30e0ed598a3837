/*
 * One-button notice dialog. The constructor inflates the layout and binds the message and button.
 * The button's own click handler dismisses the dialog, unless a caller swaps in another listener.
 * The inflated view is attached only in onCreate, which runs on the first show, while setMessage
 * can run before that because the views already exist.
 */
package com.torsavel.mobile.component.view.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;

/**
 * @ClassName	: IKnowDialog
 */
public class IKnowDialog extends BaseDialog implements View.OnClickListener {
	// 对话框显示内容区域的view（自定义）
	private View contentView = null;
	// 在对话框中的视图元素 文本/按钮
	private TextView messageView = null;
	private TextView iKnowView = null;

	public IKnowDialog(Context context, int theme) {
		super(context, theme);
		// Inflated without a parent; onCreate attaches it with wrap-content sizing.
		contentView = View.inflate(context, R.layout.dialog_iknow_popup, null);

		bindViews(contentView);
		// Touches outside the dialog do not close it.
		setCanceledOnTouchOutside(false);
	}
	
	private void bindViews(View parent) {
		// 绑定视图元素 对话框的文本 和 按钮
		messageView = (TextView) parent.findViewById(R.id.textview_msg);
		iKnowView =  (TextView) parent.findViewById(R.id.textview_iknow);
		
		// 按钮注册点击事件
		iKnowView.setOnClickListener(this);
	}
	
	/**
	 * Replaces the dialog's own listener, so the button no longer dismisses unless the new
	 * listener does.
	 */
	public void setIKnowListener(View.OnClickListener listener) {
		iKnowView.setOnClickListener(listener);
	}
	
	public void setMessage(String msg) {
		messageView.setText(msg);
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
		case R.id.textview_iknow: {
			this.dismiss();
		}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setContentView(contentView, params);
	}
	
	@Override
	public void show() {
		super.show();
	}
	
}
