/*
 * Passes each lifecycle step of the host activity to listeners held in one static, process-wide
 * list, calling them in the order they registered.
 */
package tech.cydatra;

import android.app.Activity;

import java.util.concurrent.CopyOnWriteArrayList;

/** Shares the host activity's lifecycle with the plug-ins that need the activity. */
public class ShareMainLife {
    public interface LifeListener {
        void onLifeChanged(EnumLifeState state, Activity activity);
    }

    private static final CopyOnWriteArrayList<LifeListener> listeners = new CopyOnWriteArrayList<>();

    public static void addListener(LifeListener listener) {
        // addIfAbsent stops a listener registered twice from being called twice for each step.
        listeners.addIfAbsent(listener);
    }

    public static void removeListener(LifeListener listener) {
        listeners.remove(listener);
    }

    public static void notify(EnumLifeState state, Activity activity) {
        // This walks a snapshot of the list, so a listener can remove itself during its call
        // without breaking the loop.
        for (LifeListener listener : listeners) {
            listener.onLifeChanged(state, activity);
        }
    }
}
