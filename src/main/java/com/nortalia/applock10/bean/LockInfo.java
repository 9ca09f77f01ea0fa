/*
 * Carries one lock-table row between LockInfoDao and its callers: the package name is fixed at
 * construction and is the key, while the label and lock flag are set afterwards, so a fresh
 * instance is unlocked with a null label.
 */
package com.nortalia.applock10.bean;

/**
 * One row of the lock table: an app's package, its label and whether it is locked.
 */
public class LockInfo {
    private final String packageName;
    private String appName;
    private boolean locked;

    public LockInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
