/*
 * Declares three int-returning calls: start server screen play, stop it, and set its mode from an
 * int.
 */
package com.video.FTInterface;

public interface IFlyTuScreenPlayInterface {
    int startServerScreenPlay();
    int stopServerScreenPlay();
    int setServerScreenPlayMode(int iMode);
}
