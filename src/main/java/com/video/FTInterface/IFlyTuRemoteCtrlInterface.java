package com.video.FTInterface;

import java.util.List;

/**
 * The receiver's remote control and its apps.
 */
public interface IFlyTuRemoteCtrlInterface {
    void startRemoteControl();
    void sendRemoteCmd(int cmd);
    void requestServerAppList(List<String> intentCategoryList);
    void startServerApp(String pkgName);
}
