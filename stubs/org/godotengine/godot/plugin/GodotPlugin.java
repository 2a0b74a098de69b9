// Stand-in for the Godot engine's plugin base class: the members that plugins call.
package org.godotengine.godot.plugin;

import android.app.Activity;

import org.godotengine.godot.Godot;

public abstract class GodotPlugin {

    private final Godot godot;

    public GodotPlugin(Godot godot) {
        this.godot = godot;
    }

    public abstract String getPluginName();

    protected Activity getActivity() {
        return godot.getActivity();
    }

    protected void runOnUiThread(Runnable action) {
        getActivity().runOnUiThread(action);
    }
}
