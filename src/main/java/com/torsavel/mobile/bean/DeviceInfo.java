package com.torsavel.mobile.bean;

/**
 * A casting receiver found on the network, as its discovery broadcast (cmdId 162) describes it;
 * GlobalData keeps the list. PINCODE and INI_PINCODE are the receiver's pin code (0 when it uses
 * none); pincodeBytes is that code as text, zero padded to 8 bytes, the form a user types.
 */
public class DeviceInfo {
    public String ip;
    public String devname;
    public byte compatibleId;
    public byte receiverType;
    public byte receiverConfig;
    public byte[] protocolConfig = new byte[8];
    public byte tcpTimeOut;
    public byte isUsePinCode;
    public byte[] pincodeBytes = new byte[8];
    public int INI_PINCODE;
    public int PINCODE;
    /** When the receiver was last heard (System.currentTimeMillis()). */
    public long lastTime;

    @Override
    public String toString() {
        return "DeviceInfo{ip=" + ip + ", devname=" + devname + ", compatibleId=" + compatibleId + "}";
    }
}
