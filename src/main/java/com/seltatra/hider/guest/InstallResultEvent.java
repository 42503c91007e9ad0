/*
 * Holds one package's install outcome. A fresh event reads RESULT_SUCCESS until setResult is
 * called, because the int field starts at 0.
 */
package com.seltatra.hider.guest;

public class InstallResultEvent {
    public static final int RESULT_SUCCESS = 0;

    public static final int RESULT_FAILURE = 1;
    private String packageName;
    private int result;

    public int getResult() {
        return result;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
