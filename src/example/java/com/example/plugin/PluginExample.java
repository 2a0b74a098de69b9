/*
 * Launches GodotApp under Robolectric and reads its application meta-data to find plugins. Each
 * key that starts with the v2 plugin prefix names a plugin, and its value is the class to load.
 * That class is built through its Godot constructor around the running activity, and the test
 * prints whether the name after the prefix equals getPluginName. Then every declared helloWorld
 * method marked @UsedByGodot is called by reflection, and the text of the last toast that
 * ShadowToast recorded is printed. main runs the test through JUnitCore and exits 0 or 1.
 */
package com.example.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.godot.game.GodotApp;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * Does Godot's part and no more: finds the v2 plugin in the app's manifest, builds it around a
 * running activity and calls its helloWorld method by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    private static final String PREFIX = "org.godotengine.plugin.v2.";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(PluginExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void callHelloWorld() throws Exception {
        Activity activity = Robolectric.buildActivity(GodotApp.class).setup().get();
        Bundle metaData = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        for (String key : metaData.keySet()) {
            if (!key.startsWith(PREFIX)) {
                continue;
            }
            // For the key "org.godotengine.plugin.v2.Foo", the name is "Foo".
            String name = key.substring(PREFIX.length());
            // The plugin class must have a public constructor that takes a Godot, or
            // getConstructor throws NoSuchMethodException and the test fails.
            GodotPlugin plugin = (GodotPlugin) Class.forName(metaData.getString(key))
                    .getConstructor(Godot.class).newInstance(new Godot(activity));
            System.out.println("Plugin " + name + ": " + plugin.getClass().getName()
                    + ", its name matches: " + name.equals(plugin.getPluginName()));
            // getDeclaredMethods sees only methods declared on the plugin's own class, not
            // inherited ones. setAccessible lets a non-public helloWorld be called too.
            for (Method method : plugin.getClass().getDeclaredMethods()) {
                if (method.isAnnotationPresent(UsedByGodot.class) && method.getName().equals("helloWorld")) {
                    method.setAccessible(true);
                    method.invoke(plugin);
                    System.out.println("helloWorld shows the toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }
}
