/*
 * Checks that Plug's helloWorld, called by name through reflection, shows a toast reading Hello
 * World and logs the same text at verbose level under the Plugins tag. The plugin is built on a
 * Godot wrapping a GodotApp activity that Robolectric has set up.
 */
package com.example.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.godot.game.GodotApp;

import org.godotengine.godot.Godot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PlugTest {

    @Test
    public void helloWorldCalledByNameShowsTheToastAndLogs() throws Exception {
        Plug plugin = new Plug(new Godot(Robolectric.buildActivity(GodotApp.class).setup().get()));
        // getDeclaredMethod with setAccessible reaches helloWorld even when it isn't public.
        Method method = Plug.class.getDeclaredMethod("helloWorld");
        method.setAccessible(true);
        method.invoke(plugin);

        assertEquals("Hello World", ShadowToast.getTextOfLatestToast());
        // ShadowLog keeps every log call, so the test can match both the level and the text.
        assertTrue(ShadowLog.getLogsForTag("Plugins").stream()
                .anyMatch(log -> log.type == Log.VERBOSE && log.msg.equals("Hello World")));
    }
}
