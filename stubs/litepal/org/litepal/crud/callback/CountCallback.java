// Stands for LitePal's CountCallback: receives a row count on the main thread.
package org.litepal.crud.callback;

public interface CountCallback {
    void onFinish(int count);
}
