/*
 * Implements ActivityDelegate with no members of its own, adding no behaviour.
 */
package com.syronor.knowction;

public class EmptyDemoResultHandler implements ActivityDelegate {
    public EmptyDemoResultHandler() {
    }
}
