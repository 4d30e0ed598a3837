package com.torsavel.mobile.nfc;

/** Results of NfcUtils reading a tag: the Wi-Fi it names, or an error code. */
public interface NfcCallBack {
    void NFCReadSuccess(String ssid, String key);

    void NFCReadError(int code);
}
