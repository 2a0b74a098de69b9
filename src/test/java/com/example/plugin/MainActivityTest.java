/*
 * Robolectric tests for MainActivity's consent choice, stored as boolKey in the MyPrefs
 * preferences. Yes saves the flag and starts GodotApp. No finishes without saving. A flag already
 * saved sends the activity straight to the game. Each test starts from the fresh preferences
 * Robolectric gives it.
 */
package com.example.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import com.godot.game.GodotApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same file name and mode the activity must use, so the tests read what it wrote.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    private static void assertOpensGame(MainActivity activity) {
        // getNextStartedActivity takes the recorded intent off the queue, so each activity can be
        // checked this way only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GodotApp.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yesSavesTheFlagAndOpensTheGame() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.yes).performClick();
        assertOpensGame(activity);
        assertTrue(prefs().getBoolean("boolKey", false));
    }

    @Test
    public void noClosesWithoutSaving() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.no).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // contains and not getBoolean, because a stored false would look the same as no value
        // under getBoolean with default false.
        assertFalse(prefs().contains("boolKey"));
    }

    @Test
    public void aSavedFlagGoesStraightToTheGame() {
        // commit writes at once, so the flag is already stored when the activity's setup reads it.
        prefs().edit().putBoolean("boolKey", true).commit();
        assertOpensGame(Robolectric.buildActivity(MainActivity.class).setup().get());
    }
}
