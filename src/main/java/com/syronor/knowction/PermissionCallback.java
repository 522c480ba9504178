package com.syronor.knowction;

/**
 * Answer to a permission rationale: proceed asks again, cancel gives up.
 */
public interface PermissionCallback {
    void proceed();

    void cancel();
}
