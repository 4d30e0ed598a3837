/*
 * Row click handler for the device list. It records the tapped device as the dialog's selection
 * and then redraws the list. The adapter then compares each row's IP with the new selection and
 * moves the check mark.
 */
package com.torsavel.mobile.component.view.dialog;

import android.view.View;

import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.ui.function.adapter.BaseListAdapter;

class DeviceItemClickListener implements View.OnClickListener {

	SelectDeviceDialog dialog;
	DeviceInfo device;
	BaseListAdapter<DeviceInfo>  adapter = null;
	
	DeviceItemClickListener(SelectDeviceDialog dialog, BaseListAdapter<DeviceInfo> adapter, DeviceInfo device) {
		this.dialog = dialog;
		this.device = device;
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View v) {
		// Writes the dialog's package-private fields directly; selectedDevice is set only here,
		// and the dialog's OK button needs it to send a switch.
		dialog.selectedIp = device.ip;
		dialog.selectedDevice = device;

		// Redrawing rebinds every row, so only the row whose ip equals the new selectedIp keeps
		// the check mark.
		adapter.notifyDataSetChanged();
	}

}
