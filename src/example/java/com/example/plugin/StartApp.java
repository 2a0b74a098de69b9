/*
 * main puts the chosen button in the start.button system property because JUnit builds and runs
 * the test itself and passes it no arguments. The test launches MainActivity, clicks yes or no and
 * prints three things: which activity was started, whether the screen closed, and the boolKey flag
 * in the MyPrefs preferences. A second launch in the same test shares those preferences, so it
 * shows what the first click changed.
 */
package com.example.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Launches the start screen under Robolectric as Android does, presses the button named on the
 * command line ("yes" or "no"), then launches again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        // With no argument, the yes button is used.
        System.setProperty("start.button", args.length > 0 ? args[0] : "yes");
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String started(MainActivity activity) {
        // getNextStartedActivity also removes the intent it returns. With no intent and no finish
        // call the result reads "nothing, the screen stays".
        Intent next = shadowOf(activity).getNextStartedActivity();
        return (next == null ? "nothing" : next.getComponent().getClassName())
                + (activity.isFinishing() ? ", the screen closed" : ", the screen stays");
    }

    @Test
    public void launch() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button yes = first.findViewById(R.id.yes);
        Button no = first.findViewById(R.id.no);
        System.out.println("First launch shows the buttons: " + yes.getText() + " / " + no.getText());
        // Any value other than "no", in any case, and a missing property both pick yes.
        Button pressed = "no".equalsIgnoreCase(System.getProperty("start.button")) ? no : yes;
        pressed.performClick();
        System.out.println("Pressed " + pressed.getText() + ": started " + started(first));
        System.out.println("Saved flag boolKey: "
                + first.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("boolKey", false));
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Second launch: started " + started(second));
    }
}
