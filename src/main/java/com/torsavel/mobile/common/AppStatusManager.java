/*
 * Holds one process-wide status and the receiver IP it concerns, both volatile so each read sees
 * the latest write from any thread. Setters that take an ip write both fields inside the class
 * lock, while the one-argument setter changes only the status. Every predicate goes through is(),
 * which reads status once per call and compares it with a fixed set of constants.
 */
package com.torsavel.mobile.common;

/**
 * What the app is doing with the receiver, and at which receiver IP. A function goes
 * playing_X (asked, waiting for the receiver) -> played_X (running) -> stoping_X -> free;
 * the predicates below read that state.
 */
public class AppStatusManager {

    /**
     * The playing_, played_, paused_ and stoping_ prefixes mark a function's phases; document,
     * receiver screen and camera have only the first two.
     */
    public enum EnumAppStatus {
        free,
        playing_mirror, played_mirror, paused_mirror, stoping_mirror,
        playing_video, played_video, paused_video, stoping_video,
        playing_music, played_music, paused_music, stoping_music,
        playing_photo, played_photo, paused_photo, stoping_photo,
        playing_document, played_document,
        playing_serverscreen, played_serverscreen,
        playing_camera, played_camera,
        manual_recording, extend_func, waiting_auth,
        ap_status_error, ap_status_unknown, ap_not_open, ap_opening,
        qr_info_missing, qr_info_incomplete, connect_blocked, connect_pending
    }

    /**
     * Starts at free, so every predicate except isFree, isIdle and isStandby is false until a
     * setter runs.
     */
    private static volatile EnumAppStatus status = EnumAppStatus.free;
    private static volatile String statusIp = "0.0.0.0";

    /**
     * With no constants given, it answers false.
     */
    private static boolean is(EnumAppStatus... any) {
        EnumAppStatus s = status;
        for (EnumAppStatus a : any) {
            if (s == a) return true;
        }
        return false;
    }

    public static EnumAppStatus getAppStatus() {
        return status;
    }

    /**
     * This is the enum ordinal: free 0, playing_mirror 1, played_mirror 2; adding or reordering
     * constants shifts every later code.
     */
    public static int getStatusCode() {
        return status.ordinal();
    }

    /** The function now running (free when none). */
    public static EnumAppStatus getRunningFunc() {
        return status;
    }

    /** The receiver IP the status belongs to. */
    public static String getCurrentIp() {
        return statusIp;
    }

    public static String getStatusIp() {
        return statusIp;
    }

    /**
     * statusIp keeps the IP from the last call that passed one.
     */
    public static void setAppStatus(EnumAppStatus s) {
        status = s;
    }

    /**
     * The lock makes two-field writers run one at a time, so status and statusIp end as one
     * caller's pair.
     */
    public static synchronized void setAppStatus(EnumAppStatus s, String ip) {
        status = s;
        statusIp = ip;
    }

    /**
     * This and the two setters below only forward to setAppStatus(s, ip).
     */
    public static void setAppStatusIP(EnumAppStatus s, String ip) {
        setAppStatus(s, ip);
    }

    public static void setAppStatusWithIp(EnumAppStatus s, String ip) {
        setAppStatus(s, ip);
    }

    public static void setStatus(EnumAppStatus s, String ip) {
        setAppStatus(s, ip);
    }

    public static boolean isFree() { return is(EnumAppStatus.free); }
    public static boolean isIdle() { return isFree(); }
    public static boolean isStandby() { return isFree(); }
    /**
     * isIdle and isStandby equal isFree; busy is any status other than free, the error and hotspot
     * ones included.
     */
    public static boolean isBusy() { return !isFree(); }

    public static boolean isMirrorConnecting() { return is(EnumAppStatus.playing_mirror); }
    public static boolean isMirrorPlaying() { return is(EnumAppStatus.played_mirror); }
    public static boolean isMirrorPaused() { return is(EnumAppStatus.paused_mirror); }
    /**
     * A paused mirror counts here but not in isMirrorPlaying; isMirroring adds playing_mirror, and
     * stoping_mirror is in neither.
     */
    public static boolean isScreenMirroring() { return is(EnumAppStatus.played_mirror, EnumAppStatus.paused_mirror); }
    public static boolean isMirroring() { return isMirrorConnecting() || isScreenMirroring(); }

    public static boolean isVideoPlaying() { return is(EnumAppStatus.played_video); }
    public static boolean isVideoPaused() { return is(EnumAppStatus.paused_video); }
    public static boolean isMusicPlaying() { return is(EnumAppStatus.played_music); }
    public static boolean isMusicPaused() { return is(EnumAppStatus.paused_music); }
    public static boolean isPhotoPlaying() { return is(EnumAppStatus.played_photo); }
    public static boolean isPhotoPaused() { return is(EnumAppStatus.paused_photo); }
    /** A video asked for or running. */
    public static boolean isPlayingVideo() { return is(EnumAppStatus.playing_video, EnumAppStatus.played_video, EnumAppStatus.paused_video); }
    public static boolean isPlayingMusic() { return is(EnumAppStatus.playing_music, EnumAppStatus.played_music, EnumAppStatus.paused_music); }
    public static boolean isPlayingPhoto() { return is(EnumAppStatus.playing_photo, EnumAppStatus.played_photo, EnumAppStatus.paused_photo); }

    /** A movie (video, music or photo) asked for, not yet running. */
    public static boolean isMoviePlaying() { return is(EnumAppStatus.playing_video, EnumAppStatus.playing_music, EnumAppStatus.playing_photo); }
    /**
     * Same set as isMoviePlaying: playing_video, playing_music or playing_photo.
     */
    public static boolean isMovieConnecting() { return isMoviePlaying(); }
    public static boolean isMoviePlayed() { return is(EnumAppStatus.played_video, EnumAppStatus.played_music, EnumAppStatus.played_photo); }
    /**
     * Played or paused video, music or photo; the playing_ (asked) states are not included.
     */
    public static boolean isMovieActive() { return isMoviePlayed() || is(EnumAppStatus.paused_video, EnumAppStatus.paused_music, EnumAppStatus.paused_photo); }
    /** Something plays on the receiver. */
    public static boolean isPlaying() { return isMoviePlayed() || isMirrorPlaying(); }

    public static boolean isDocumentConnecting() { return is(EnumAppStatus.playing_document); }
    public static boolean isDocumentPlaying() { return is(EnumAppStatus.played_document); }
    public static boolean isServerScreenConnecting() { return is(EnumAppStatus.playing_serverscreen); }
    public static boolean isServerScreenPlaying() { return is(EnumAppStatus.played_serverscreen); }
    /**
     * These two read the receiver-screen states: the first is true only while connecting, the
     * second only while running.
     */
    public static boolean isServerConnected() { return isServerScreenConnecting(); }
    public static boolean isServerActive() { return isServerScreenPlaying(); }
    public static boolean isCameraConnecting() { return is(EnumAppStatus.playing_camera); }
    public static boolean isCameraPlaying() { return is(EnumAppStatus.played_camera); }
    /** A movie, document, receiver screen or camera runs (casting other than mirroring). */
    public static boolean isCasting() { return isMovieActive() || isDocumentPlaying() || isServerScreenPlaying() || isCameraPlaying(); }
    /**
     * Example: playing_video, stoping_mirror and free give false; playing_mirror and paused_photo
     * give true.
     */
    public static boolean isFuncActive() { return isMirroring() || isCasting(); }
    public static boolean isManualRecording() { return is(EnumAppStatus.manual_recording); }
    public static boolean isExtendFuncRunning() { return is(EnumAppStatus.extend_func); }
    /**
     * Recording and extended functions are outside isFuncActive, so isFuncActive can be false
     * while isBusy is true.
     */
    public static boolean isOtherFuncActive() { return isManualRecording() || isExtendFuncRunning(); }
    public static boolean isWaitingAuth() { return is(EnumAppStatus.waiting_auth); }

    /**
     * Each hotspot, QR and connection status has a predicate of its own; none of them is part of
     * isFuncActive or isOtherFuncActive.
     */
    public static boolean isApStatusError() { return is(EnumAppStatus.ap_status_error); }
    public static boolean isApStatusUnknown() { return is(EnumAppStatus.ap_status_unknown); }
    public static boolean isApNotOpen() { return is(EnumAppStatus.ap_not_open); }
    public static boolean isApOpening() { return is(EnumAppStatus.ap_opening); }
    public static boolean isQrInfoMissing() { return is(EnumAppStatus.qr_info_missing); }
    public static boolean isQrInfoIncomplete() { return is(EnumAppStatus.qr_info_incomplete); }
    public static boolean isConnectBlocked() { return is(EnumAppStatus.connect_blocked); }
    public static boolean isConnectPending() { return is(EnumAppStatus.connect_pending); }
}
