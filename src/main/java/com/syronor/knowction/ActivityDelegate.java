package com.syronor.knowction;

/**
 * Marker for the data object a demo-framework screen builds in onViewDataCreate.
 */
public interface ActivityDelegate {
}
