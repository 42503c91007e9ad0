/*
 * Records the result of one package operation: code holds one of the Code values and msg its text,
 * and both stay writable so the outcome can be filled in after the object is created.
 */
package com.seltatra.gaia.remote;

/**
 * One install (action 1), update (2) or remove (3) of a guest package, and its outcome.
 */
public class AppProceedInfo {
    public final ApkInfo apkInfo;
    public final int action;
    public int code;
    public String msg;
    /**
     * True once the package service told its observers the finish.
     */
    public boolean notifiedFinish;

    public AppProceedInfo(int action, ApkInfo apkInfo, int code, String msg) {
        this.action = action;
        this.apkInfo = apkInfo;
        this.code = code;
        this.msg = msg;
    }

    /**
     * Only Code.SUCCESS counts; every other code, including values outside Code, is a failure.
     */
    public boolean isSuccess() {
        return code == Code.SUCCESS;
    }

    public boolean isNotifiedFinish() {
        return notifiedFinish;
    }

    public static class Code {
        public static final int SUCCESS = 0;
        public static final int NOT_FOUND = 1;
        public static final int HELPER_NO_INSTALL = 2;
        public static final int HELPER_NO_REL_START = 3;
    }
}
