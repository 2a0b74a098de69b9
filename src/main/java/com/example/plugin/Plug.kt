/*
 * Registers a Godot plugin named "Plugins" whose helloWorld method, callable from Godot through
 * @UsedByGodot, shows a toast and writes a log line.
 */
package com.example.plugin

import android.util.Log
import android.widget.Toast

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class Plug(godot: Godot): GodotPlugin(godot) {
    override fun getPluginName() = "Plugins"

    @UsedByGodot
    private fun helloWorld(){
        // Toasts need the UI thread, and calls from Godot may not arrive on it.
        runOnUiThread {
            Toast.makeText(activity, "Hello World", Toast.LENGTH_LONG).show()
            Log.v(pluginName, "Hello World")

        }
    }
}
