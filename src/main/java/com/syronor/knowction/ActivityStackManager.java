/*
 * Tracks live activities in creation order through weak references, so the stack alone does not
 * keep destroyed activities reachable. Once registerLifecycle has attached callbacks to the
 * Application, each created activity is pushed and each destroyed activity is removed.
 * getTopActivity reads the most recent entry, and finishAll pops every entry and finishes the
 * activities that are still alive. Below Ice Cream Sandwich no registrar is created, so the stack
 * changes only through direct push and remove calls.
 */
package com.syronor.knowction;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Stack;

public class ActivityStackManager {
    /**
     * Created eagerly, so every caller shares this one instance.
     */
    private static final ActivityStackManager INSTANCE = new ActivityStackManager();
    /**
     * The top of the stack is the most recently pushed activity.
     */
    private final Stack<WeakReference<Activity>> activityStack = new Stack<>();
    private LifecycleRegistrar lifecycleRegistrar;

    private ActivityStackManager() {
    }

    public static ActivityStackManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns true only for the first successful registration; if a registration already exists,
     * or if the platform has no lifecycle callbacks, it returns false and the field stays as it
     * was.
     */
    public boolean registerLifecycle(Application application) {
        if (this.lifecycleRegistrar != null) {
            return false;
        } else {
            LifecycleRegistrar registrar = LifecycleRegistrar.create(application, this);
            if (registrar == null) {
                return false;
            } else {
                registrar.start();
                // The field is stored only after start() returns, so a registration that throws
                // leaves the manager unregistered.
                this.lifecycleRegistrar = registrar;
                return true;
            }
        }
    }

    public void push(Activity activity) {
        // Null is ignored; pushing the same activity twice creates two entries.
        if (activity != null) {
            this.activityStack.push(new WeakReference<>(activity));
        }

    }

    public Activity getTopActivity() {
        if (this.activityStack.isEmpty()) {
            return null;
        } else {
            WeakReference<Activity> reference = this.activityStack.peek();
            // Returns null when the top referent has been collected and does not look further down
            // the stack.
            return reference != null ? reference.get() : null;
        }
    }

    public void remove(Activity activity) {
        if (activity != null) {
            // Searches from the bottom by reference identity and removes only the first match;
            // entries whose referent was cleared never match a non-null activity and stay in the
            // stack.
            Iterator<WeakReference<Activity>> iterator = this.activityStack.iterator();

            WeakReference<Activity> reference;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                reference = iterator.next();
            } while(activity != reference.get());

            // The removal happens after the loop has stopped iterating, so the iterator is never
            // advanced past a modification.
            this.activityStack.remove(reference);
        }

    }

    public void finishAll() {
        // Pops newest first, so activities finish in reverse creation order; entries whose
        // referent was cleared are simply discarded.
        while(!this.activityStack.isEmpty()) {
            WeakReference<Activity> reference = this.activityStack.pop();
            if (reference == null) {
                return;
            }

            Activity activity = reference.get();
            if (activity != null) {
                activity.finish();
            }
        }

    }

    abstract static class LifecycleRegistrar {
        private LifecycleRegistrar() {
        }

        static LifecycleRegistrar create(Application application, ActivityStackManager manager) {
            // Application.registerActivityLifecycleCallbacks exists only from API 14, so older
            // versions get null.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? new LifecycleRegistrar.ActivityLifecycleRegistrar(application, manager) : null;
        }

        public abstract void start();

        static class ActivityLifecycleRegistrar extends LifecycleRegistrar {
            private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    ActivityLifecycleRegistrar.this.manager.push(activity);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    ActivityLifecycleRegistrar.this.manager.remove(activity);
                }
            };
            private final Application application;
            private final ActivityStackManager manager;

            ActivityLifecycleRegistrar(Application application, ActivityStackManager manager) {
                this.application = application;
                this.manager = manager;
            }

            @Override
            public void start() {
                this.application.registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
            }
        }
    }
}
