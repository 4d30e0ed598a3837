package com.video.FTInterface;

import com.torsavel.mobile.bean.DeviceInfo;

import io.flutter.plugin.common.MethodChannel;

import java.util.Collection;

/**
 * Finding and connecting receivers. connectDevice answers through the given result.
 */
public interface IFlyTuDeviceInterface {
    void scanDevices();
    Collection<DeviceInfo> getDevices();
    String getCurrentIp();
    void connectDevice(String ip, MethodChannel.Result result);
    void disconnect(String deviceIp);
}
