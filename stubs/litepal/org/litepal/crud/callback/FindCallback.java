// Stands for LitePal's FindCallback: receives one row (or null) on the main thread.
package org.litepal.crud.callback;

public interface FindCallback {
    <T> void onFinish(T t);
}
