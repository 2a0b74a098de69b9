// Stand-in for the Godot engine's Godot instance: it only holds the running activity that
// plugins reach through it.
package org.godotengine.godot;

import android.app.Activity;

public class Godot {

    private final Activity activity;

    public Godot(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
