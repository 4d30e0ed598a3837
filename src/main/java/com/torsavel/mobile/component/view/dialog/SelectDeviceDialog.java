/*
 * Dialog listing discovered devices, where the user picks one to switch to. The owner feeds it
 * through showDevices, showConnectState, setSearching and the waiting-view methods. Row taps
 * (DeviceItemClickListener) write selectedIp and selectedDevice, and OK posts the chosen device
 * through HandlerManager. The needWaiting flag, set by showWaitingView and cleared by
 * hideWaitingView, makes showDevices skip redraws during auto-connect. Every show() rebinds the
 * views, so the preselected IP and the button visibility are recomputed from global state each
 * time.
 */
package com.torsavel.mobile.component.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.AppUtils;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.activity.MainActivityNew;
import com.torsavel.mobile.ui.function.adapter.BaseListAdapter;
import com.torsavel.mobile.ui.function.adapter.ViewHolder;
import com.torsavel.mobile.utils.LogS;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能描述：搜索到设备的Dialog 
 */
public class SelectDeviceDialog extends Dialog implements View.OnClickListener {

	// 对话框显示内容区域的view（自定义）
	private View contentView = null;

	// 在对话框中视图元素 包含标题/tip/确认按钮/取消按钮/设备列表
	private TextView titleView = null;
	/**
	 * Status line whose text comes from showConnectState, setSearching or setTipText.
	 */
	private TextView tipView = null; // 加载对话框的提示信息

	private TextView tipClickView = null;
	private TextView acrossIpView = null;
	private TextView cancelView = null;
	private TextView okView = null;
	private ListView deviceList = null;
	private ViewGroup waitingLayout = null;
	private TextView scanQrView = null;	// 扫描二维码的控件

	/**
	 * After showDevices this is the caller's own list object, so showConnectState's clear()
	 * empties the caller's list too.
	 */
	private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();

	private  BaseListAdapter<DeviceInfo> adapter = null;
	/**
	 * Scroll position saved whenever scrolling stops, and reapplied after each new adapter so a
	 * rebuilt list stays where the user left it.
	 */
	private int listOffsetTop = 0;
	private int listFirstPosition = 0;
	private View divider1= null;
	private View divider2= null;
	
	/**
	 * True from showWaitingView until hideWaitingView; while true, showDevices stores the list but
	 * does not redraw.
	 */
	private boolean needWaiting = false;
	
	/**
	 * Package-private so DeviceItemClickListener can write it; the adapter compares each row
	 * against it.
	 */
	String selectedIp = null;
	/**
	 * Set only by a row tap, so an IP preselected from global data leaves this null until the user
	 * taps a row.
	 */
	DeviceInfo selectedDevice = null;
	private int selectedFlag; //0:未选择设备    1:已选择设备

	private Activity activity = null;

	public SelectDeviceDialog(Context context) {
		this(context, R.style.dialogTheme);
		activity = (Activity)context;
	}

	public SelectDeviceDialog(Context context, int theme) {
		super(context, theme);
		// The context must be a MainActivityNew, otherwise this cast throws ClassCastException.
		activity = (MainActivityNew)context;
		contentView = View.inflate(context, R.layout.dialog_select_device, null);

		// Also called from show(), so any change here runs on every show as well as at
		// construction.
		bindViews(contentView);
		setCanceledOnTouchOutside(false); //禁止点击外部取消
	}

	/**
	 * 功能描述	:绑定视图 初始化ui
	 */
	private void bindViews(View parent) {
		titleView = (TextView) parent.findViewById(R.id.dialog_title);
		tipView = (TextView) parent.findViewById(R.id.tv_device_tip);
		tipClickView = (TextView) parent.findViewById(R.id.tv_tip_click);
		acrossIpView = (TextView) parent.findViewById(R.id.across_ip_connect);
		deviceList = (ListView) parent.findViewById(R.id.lv_devices);
		cancelView = (TextView) parent.findViewById(R.id.dialog_cancel);
		okView = (TextView) parent.findViewById(R.id.dialog_ok);
		scanQrView = (TextView) parent.findViewById(R.id.scan_qr_to_connect);
		waitingLayout = (ViewGroup) parent.findViewById(R.id.layout_waiting);

		divider1 = parent.findViewById(R.id.view_v_1);
		divider2 = parent.findViewById(R.id.view_v_2);
		
		// 设置默认选中
		if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP)) {
			// A non-empty global IP preselects that row and calls markStopReset on the UDP
			// service; otherwise the selection is cleared to an empty string.
			this.selectedIp = GlobalData.CURRENT_SELECTED_IP;
			ClientApplication.getInstance().udpService.markStopReset();
		} else {
			this.selectedIp = "";
		}
		
		int connectType = AppUtils.getStatus();
		LogS.e("acrossip_debug", "SelectDeviceDialog findView() m_tag_mobile_dev_connect_type="+connectType);
		// Type 0 shows the QR and tip controls, and type 1 shows only the cross-IP link. Other
		// values leave these views as the layout defines them, except for the QR control below.
		if (connectType == 0) { //touch
			divider1.setVisibility(View.VISIBLE);
			divider2.setVisibility(View.GONE);
			scanQrView.setVisibility(View.VISIBLE);
			tipClickView.setVisibility(View.VISIBLE);
			acrossIpView.setVisibility(View.GONE);	
		} else if (1 == connectType) {  //acrossip
			divider1.setVisibility(View.GONE);
			divider2.setVisibility(View.GONE);
			scanQrView.setVisibility(View.GONE);
			tipClickView.setVisibility(View.GONE);
			acrossIpView.setVisibility(View.VISIBLE);
		}
		
		tipClickView.setOnClickListener(this);
		acrossIpView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		okView.setOnClickListener(this);
		scanQrView.setOnClickListener(this);
		
		// Only type 0 keeps the QR control visible; any other type, including ones not handled
		// above, hides it.
		if (connectType == 0) {
			scanQrView.setVisibility(View.VISIBLE);
		} else {
			scanQrView.setVisibility(View.GONE);
		}

		deviceList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// 根据屏幕上第一个显示的item的信息获取最后一次选中的item
					listFirstPosition = deviceList.getFirstVisiblePosition();
					View v = deviceList.getChildAt(0);
					// An empty list has no child 0, so the offset falls back to 0.
					listOffsetTop = (v == null) ? 0 : v.getTop();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/** Redraws the device list with the devices last shown, before the dialog is shown again. */
	public void refresh() {
		// Before the first showDevices there is no adapter, so this does nothing.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 功能描述	: 高亮提示点击文字
	 */
	public void highlightTipText() {
		tipClickView.setTextColor(Color.GREEN);
	}

	/**
	 * 功能描述	: 显示连接状态
	 * @param status
	 */
	public void showConnectState(final int status) {
		// The list is emptied and redrawn first, whatever the status. Then 3 shows the
		// disconnected text, 1 shows the connecting text, 2 hides the waiting view, and any other
		// value changes nothing more.
		if (adapter != null && devices != null) {
			devices.clear();
			adapter.notifyDataSetChanged();
		}
		switch (status) {
		case 3: {
			tipView.setText(activity.getResources().getText(R.string.tip_disconnect_device));
			break;
		}
		case 1: {
			tipView.setText(activity.getResources().getText(R.string.tip_network_connecting));
		}
			break;
		case 2: {
			hideWaitingView();
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 功能描述	: 设置提醒文字
	 * @param tip 文本
	 */
	public void setTipText(final String tip) {
		tipView.setText(tip);
	}

	/**
	 * 功能描述	: 显示设备列表
	 * @param devices 可用设备列表
	 * @param deviceIp 连接的设备ip
	 * @param selectDevice 类型 
	 */
	public void showDevices(final List<DeviceInfo> devices, String deviceIp,
			final int selectDevice) {
		// Stored before the early returns, so the OK check in onClick sees the latest list even
		// while waiting.
		this.devices = devices;

		if (this.devices == null || this.devices.size() < 0) {
			return;
		}
		
		
		// 自动连接中，什么都不做
		if (needWaiting) {
			return;
		}

		if (!waitingLayout.isShown()) {
			// Adds the count only above three devices, so 5 devices give "title(5)" and 3 give the
			// bare title. The count is skipped while the waiting layout is visible, so the
			// auto-connect title stays.
			titleView.setText((this.devices.size() > 3) ? 
					activity.getText(R.string.window_dialog_title) + "(" + this.devices.size() + ")"
					: activity.getText(R.string.window_dialog_title));
		}
		// A selectDevice of 1 makes the passed IP the checked row; other values keep the current
		// selection.
		if (1 == selectDevice) {
			this.selectedIp = deviceIp;
		}
		
		// A new adapter is built on every call. Each row gets the check mark when its ip equals
		// selectedIp, so device.ip must be non-null. Each row also gets its own click listener
		// bound to this adapter.
		adapter = new BaseListAdapter(activity, devices, R.layout.item_device_list) {
			@Override
			public void bindView(ViewHolder holder, Object obj) {
				final DeviceInfo device = (DeviceInfo) obj;
				
				((TextView) holder.findView(R.id.tvIP)).setSingleLine();
				((TextView) holder.findView(R.id.tvIP)).setText(GlobalData.getDeviceNameOrIp(device.ip));
				if (device.ip.equals(selectedIp)) {
					selectedFlag = 1;
					holder.findView(R.id.img_ip_select).setVisibility(View.VISIBLE);
				} else {
					holder.findView(R.id.img_ip_select).setVisibility(View.GONE);
				}
				holder.getItemView().setOnClickListener(new DeviceItemClickListener(SelectDeviceDialog.this, this, device));
			}
		};
		deviceList.setAdapter(adapter);
		// Reapplies the saved scroll position, since the new adapter would otherwise start at the
		// top. For example, a saved position of 4 and an offset of -30 put item 4 at 30 px above
		// the top.
		deviceList.setSelectionFromTop(listFirstPosition, listOffsetTop); // 设置选中并设置起始偏移量
	}

	/**
	 * 功能描述	: 设置设备搜索状态
	 * true：正在搜索 false：未搜索到
	 */
	public void setSearching(boolean searching) {
		if (searching) {
			// The searching text needs the UDP service; without it the old text stays, but the
			// waiting view is still hidden.
			if (ClientApplication.getInstance().udpService != null) {
				tipView.setText(activity.getResources().getText(R.string.tip_network_searching));
			}
			//显示正在搜索时，也隐藏等待框
			hideWaitingView();
		} else {
			tipView.setText(activity.getResources().getText(R.string.tip_disconnect_device));
		}
	}
	
	public void resetTipColor() {
		tipClickView.setTextColor(activity.getResources().getColor(R.color.color_selectdevice_selector));
	}

	/**
	 * 功能描述	:隐藏等待布局
	 */
	public void hideWaitingView() {
		// Caller information is used only in the log line.
		String callerString = LogS.whoCalledMe(3);
		
		// Cleared before the null check, so showDevices resumes redrawing even if the layout view
		// is missing.
		needWaiting = false;
		LogS.e("SelectDeviceDialog",
				"hideWaitingView -- isNeedShowWaitingView = "+ needWaiting
				+ " ---- " + callerString);
		if (waitingLayout != null) {
			
			titleView.setText(activity.getText(R.string.window_dialog_title));
			waitingLayout.setVisibility(View.GONE);
			
			cancelView.setTextColor(activity.getResources().getColor(R.color.color_connecting_tips));
			okView.setTextColor(activity.getResources().getColor(R.color.color_connecting_tips));
			scanQrView.setTextColor(activity.getResources().getColor(R.color.color_selectdevice_selector));
			
			tipClickView.setTextColor(activity.getResources().getColor(R.color.color_selectdevice_selector));
			cancelView.setEnabled(true);
			okView.setEnabled(true);
			scanQrView.setEnabled(true);
			tipClickView.setEnabled(true);
			// The dialog can again be closed with the back key, undoing showWaitingView.
			SelectDeviceDialog.this.setCancelable(true);  
		}
	}

	/**
	 * 功能描述	:显示正在自动连接布局
	 */
	public void showWaitingView() {
		
		LogS.e("SelectDeviceDialog",
				"showWaitingView -- isNeedShowWaitingView = "+ needWaiting);
		// Set before the null check, so later showDevices calls are skipped even if the layout
		// view is missing.
		needWaiting = true;
		if (waitingLayout != null) {
			titleView.setText(activity.getText(R.string.auto_connect_title));
			waitingLayout.setVisibility(View.VISIBLE);
			
			cancelView.setTextColor(Color.LTGRAY);
			okView.setTextColor(Color.LTGRAY);
			scanQrView.setTextColor(Color.LTGRAY);
			tipClickView.setTextColor(Color.LTGRAY);
			cancelView.setEnabled(false);
			okView.setEnabled(false);
			scanQrView.setEnabled(false);
			tipClickView.setEnabled(false);
			// The back key cannot close the dialog during auto-connect, matching the disabled
			// buttons.
			SelectDeviceDialog.this.setCancelable(false);    
		}
	}

	/**
	 * 功能描述	：实现OnClickListener的抽象方法，处理点击事件
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.across_ip_connect: { // 跨IP连接
			// Posts a cross-IP connect request with arg1 0 and leaves the dialog open.
			Message baseMsg = Message.obtain();
			
				baseMsg.what = What.DIALOG_ACROSS_IP_CONNECT;
				baseMsg.arg1 = 0;
			
			HandlerManager.getInstance().sendMessage(baseMsg);
			break;
		}
		case R.id.scan_qr_to_connect: { // 扫描二维码
			// The checks run in order and the first match wins. An AP error together with missing
			// QR info gives 1, and only with no condition true does status stay 0.
			int status = 0;
			if (AppStatusManager.isApStatusError() || AppStatusManager.isApStatusUnknown()) {
				status = 1;
			} else if (AppStatusManager.isQrInfoMissing() || AppStatusManager.isQrInfoIncomplete()) {
				status = 2;
			} else if (AppStatusManager.isApNotOpen() || AppStatusManager.isApOpening()) {
				status = 3;
			} else if (AppStatusManager.isConnectBlocked() || AppStatusManager.isConnectPending()) {
				status = 4;
			}
			
			// 弹出二维码错误提示对话框
			if (status != 0) {
				Message msg = Message.obtain();
				// Any nonzero status goes out as arg2, with arg1 8, on a mode-change message; the
				// dialog itself stays open.
				msg.what = What.DIALOG_CHANGE_MODE;
				msg.arg1 = 8;
				msg.arg2 = status;

				HandlerManager.getInstance().sendMessage(msg);
			} else {
				// With no error the receiver is asked for its hotspot info directly and the dialog stays open.
				ClientApplication.getInstance().udpService.sendGetApInfo();
				break;
			}
			
			break;
		}
		case R.id.dialog_cancel: {
			dismiss();
			break;
		}
		// Registered as a click target but does nothing here.
		case R.id.tv_tip_click: {

			break;
		}
		case R.id.dialog_ok: { // 连接指定设备 发送消息记录选定设备
			// A switch is sent only when the list is non-empty and a row was tapped; the dialog
			// closes in every case.
			if (this.devices != null && this.devices.size() > 0 && null != this.selectedDevice) {
				ClientApplication.getInstance().udpService.markStopReset();
				
				HandlerManager
						.getInstance()
						.sendMessage(
								MainActivityNew.class.hashCode(),
								What.DIALOG_SWITCH_DEVICE,
								this.selectedDevice);
			}
			dismiss();
			break;
		}
		}
	}

	/* (非 Javadoc)
	 * <p>标题		: onCreate</p>
	 * <p>描述		: 项目自定义对话框的主体 参数设置为固定值 - WRAP_CONTENT</p>
	 * @param savedInstanceState
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Wrap-content sizing lets the window size follow the inflated layout.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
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
		// Rebinding after super.show() resets selectedIp from global data, or to an empty string,
		// and recomputes visibility for the current connect type. selectedDevice keeps its earlier
		// value.
		bindViews(contentView);
	}
}
