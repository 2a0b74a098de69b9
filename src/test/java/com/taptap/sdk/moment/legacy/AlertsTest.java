/*
 * Checks two legacy dialog pieces under Robolectric. The SecurityJumpAlert tests show the alert
 * for a link through the activity's platform fragment manager, read its title and content, and
 * click its close icon or buttons. After each step they flush transactions and the main looper so
 * dismissal and any started activity are visible. They also check that a configuration change
 * replaces the alert with a new instance for the same link. The PermissionFragment test checks
 * that only missing permissions are requested and that the callback gets the held and the denied
 * permissions split apart.
 */
package com.taptap.sdk.moment.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.taptap.sdk.kit.internal.TapTapKit;
import com.taptap.sdk.moment.R;
import com.taptap.sdk.moment.legacy.utils.permission.PermissionConfig;
import com.taptap.sdk.moment.legacy.utils.permission.PermissionFragment;
import com.taptap.sdk.moment.legacy.utils.permission.RequestPermissionCallback;
import com.taptap.sdk.moment.legacy.widget.dialog.SecurityJumpAlert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * Longer than 42 characters, so the alert shortens it.
     */
    private static final String LONG_LINK = "https://links.example/a/path/well/over/forty/two/characters";

    private Activity activity;
    private FragmentManager fragments;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TapTapKit.init(activity);
        fragments = activity.getFragmentManager();
    }

    private SecurityJumpAlert show(String link) {
        SecurityJumpAlert alert = new SecurityJumpAlert();
        // The link goes in as a Uri; the configuration test later reads it back from the arguments
        // under uri.
        alert.show(fragments, Uri.parse(link));
        fragments.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return alert;
    }

    private void click(SecurityJumpAlert alert, int id) {
        alert.getView().findViewById(id).performClick();
        fragments.executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theLinkAlertAsksBeforeLeavingAndOnlyConfirmOpensTheLink() {
        SecurityJumpAlert alert = show(LONG_LINK);
        assertEquals("Leave the game?", ((TextView) alert.getView().findViewById(R.id.tv_alert_title)).getText().toString());
        assertEquals("You are about to open an external link: " + LONG_LINK.substring(0, 42) + "...",
                ((TextView) alert.getView().findViewById(R.id.tv_alert_content)).getText().toString());
        // The close icon dismisses the alert without opening anything.
        click(alert, R.id.iv_alert_close);
        assertFalse(alert.isAdded());

        alert = show(LONG_LINK);
        // The negative button also dismisses, and no activity is started.
        click(alert, android.R.id.button2);
        assertFalse(alert.isAdded());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        alert = show("https://short.example/x");
        // The 23-character link is shown whole, with no ellipsis.
        assertEquals("You are about to open an external link: https://short.example/x",
                ((TextView) alert.getView().findViewById(R.id.tv_alert_content)).getText().toString());
        // Only the positive button starts an ACTION_VIEW intent for the link, and it also
        // dismisses the alert.
        click(alert, android.R.id.button1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://short.example/x"), opened.getData());
        assertFalse(alert.isAdded());
    }

    @Test
    public void aConfigurationChangeShowsANewAlertForTheSameLink() {
        SecurityJumpAlert alert = show(LONG_LINK);
        // The alert answers a configuration change by showing a fresh instance under the tag
        // SecurityJumpAlert with the same uri argument.
        alert.onConfigurationChanged(new Configuration());
        fragments.executePendingTransactions();
        SecurityJumpAlert shown = (SecurityJumpAlert) fragments.findFragmentByTag("SecurityJumpAlert");
        assertNotSame(alert, shown);
        assertEquals(Uri.parse(LONG_LINK), shown.getArguments().getParcelable("uri"));
    }

    /**
     * Keeps the last lists handed to onResult so the test can read them after the looper has run.
     */
    private static class Answer implements RequestPermissionCallback {
        List<String> granted;
        List<String> denied;

        @Override
        public void onResult(List<String> granted, List<String> denied) {
            this.granted = granted;
            this.denied = denied;
        }
    }

    @Test
    public void thePermissionFragmentAsksOnlyForMissingPermissionsAndHandsOnTheAnswer() {
        PermissionFragment fragment = new PermissionFragment();
        fragments.beginTransaction().add(fragment, PermissionFragment.TAG).commitNow();
        // CAMERA is already held before the request is made.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        Answer answer = new Answer();
        // LinkedHashSet keeps the given order, so the expected lists below are deterministic.
        fragment.requestPermission(new LinkedHashSet<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)),
                answer, new PermissionConfig());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Robolectric records a permission request as an activity started for result. Its names
        // hold only RECORD_AUDIO, the one not yet held.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The denial is fed back with the recorded request code so the fragment matches it to the
        // pending request.
        fragment.onRequestPermissionsResult(asked.requestCode, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // The already held CAMERA counts as granted and the refused RECORD_AUDIO as denied.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), answer.granted);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), answer.denied);

        Answer atOnce = new Answer();
        // With every asked permission already held, the callback is answered and no request is
        // started.
        fragment.requestPermission(new LinkedHashSet<>(Arrays.asList(Manifest.permission.CAMERA)), atOnce, new PermissionConfig());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), atOnce.granted);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
