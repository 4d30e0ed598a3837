package com.torsavel.mobile.bean;

/** An app installed on the receiver, as its app list reports it. */
public class AppDataInfo {
    public String appName;
    public String pkgName;
    public String versionName;
    public int versionCode;
    public byte[] iconBytes;
}
