/*
 * Lazily created singleton that keeps strong references to activities in the order they were
 * added; adding is the only operation it exposes.
 */
package com.syronor.knowction;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class AppActivityStack {
    private List<Activity> activities = new LinkedList<>();
    private static AppActivityStack instance;

    private AppActivityStack() {
    }

    public static AppActivityStack getInstance() {
        if (null == instance) {
            instance = new AppActivityStack();
        }
        return instance;
    }
    /**
     * 添加Activity到List<>容器中
     */
    public void addActivity(Activity activity) {
        // No null or duplicate check, so the same activity can appear more than once.
        activities.add(activity);
    }
}
