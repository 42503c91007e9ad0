/*
 * Holds one package's uninstall outcome as CODE_SUCCESS or CODE_FAILURE, dispatched by
 * GuestAppManager after each uninstall.
 */
package com.seltatra.hider.guest;

public class UninstallResultEvent {

    public static final int CODE_SUCCESS = 0;

    public static final int CODE_FAILURE = 1;

    private String packageName;

    private int code;

    public UninstallResultEvent(String packageName) {
        this.packageName = packageName;
    }

    public int getCode() {
        return code;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Any code other than CODE_SUCCESS counts as failure; a code never set reads as 0, which is
     * success.
     */
    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
