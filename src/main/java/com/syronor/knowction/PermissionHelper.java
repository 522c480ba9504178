package com.syronor.knowction;

/**
 * Started when a permission request begins, stopped once it is settled.
 */
public interface PermissionHelper {
    void start();

    void stop();
}
