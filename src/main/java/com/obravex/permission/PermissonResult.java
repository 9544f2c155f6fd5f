/*
 * One permission name and whether it was granted, both final and set at construction.
 */
package com.obravex.permission;

/**
 * 单个权限的检查结果。
 */
public class PermissonResult {

    public final String permission;

    public final boolean granted;

    public PermissonResult(String permission, boolean granted) {
        this.permission = permission;
        this.granted = granted;
    }
}
