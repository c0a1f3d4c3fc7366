/*
 * Keeps a list of activities handed to it: registerActivity adds an activity only if it is not
 * already in the list, and unregisterActivity removes it.
 */
package com.ixvotix.treo;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class MApplication extends Application {
    private final List<Activity> activities = new ArrayList<>();

    public void registerActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void unregisterActivity(Activity activity) {
        activities.remove(activity);
    }
}
