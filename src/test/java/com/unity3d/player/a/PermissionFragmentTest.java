/*
 * Tests the permission fragment d_2 as the engine uses it. The fragment reads the names to request
 * from its PermissionNames argument and requests them under code 96489. It posts each answer to
 * the callbacks through the main looper and then removes itself. An empty result denies every
 * requested name, and other request codes are ignored. The modal waiter receives answers directly,
 * without the looper.
 */
package com.unity3d.player.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.IPermissionRequestCallbacks;
import com.unity3d.player.UnityPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {
    private static final String[] NAMES = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<String> answers = new ArrayList<>();
    private final IPermissionRequestCallbacks callbacks = new IPermissionRequestCallbacks() {
        public void onPermissionGranted(String name) { answers.add("granted " + name); }
        public void onPermissionDenied(String name) { answers.add("denied " + name); }
        public void onPermissionDeniedAndDontAskAgain(String name) { answers.add("never " + name); }
    };

    /** As the engine does: the fragment, its names, added to the activity. */
    private d_2 add(IPermissionRequestCallbacks callbacks) {
        d_2 fragment = new d_2(activity, callbacks);
        Bundle arguments = new Bundle();
        arguments.putStringArray("PermissionNames", NAMES);
        fragment.setArguments(arguments);
        activity.getFragmentManager().beginTransaction().add(0, fragment).commit();
        // Executing the transaction at once attaches the fragment, and attaching it sends the
        // permission request.
        activity.getFragmentManager().executePendingTransactions();
        return fragment;
    }

    @Test
    public void requestsTheNamesAndHandsResultsToTheCallbacksOnItsLooper() {
        d_2 fragment = add(callbacks);
        // Requesting permissions goes through startActivityForResult, so the shadow records the
        // request with the fragment's code.
        assertEquals(96489, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        fragment.onRequestPermissionsResult(96489, NAMES, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Answers are posted rather than delivered, so nothing arrives until the main looper
        // idles.
        assertTrue(answers.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("granted " + NAMES[0], "denied " + NAMES[1]), answers);
        activity.getFragmentManager().executePendingTransactions();
        // The fragment removes itself through a committed transaction, which only takes effect
        // once pending transactions are executed.
        assertFalse(fragment.isAdded());
    }

    @Test
    public void anEmptyResultDeniesEveryNameAndAnotherCodeIsIgnored() {
        d_2 fragment = add(callbacks);
        // Code 1 is ignored; with the right code, empty arrays deny each name from the arguments,
        // not from the empty result.
        fragment.onRequestPermissionsResult(1, NAMES, new int[] {0, 0});
        fragment.onRequestPermissionsResult(96489, new String[0], new int[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("denied " + NAMES[0], "denied " + NAMES[1]), answers);
    }

    @Test
    public void theModalWaiterIsCalledDirectly() {
        UnityPermissions.ModalWaitForPermissionResponse waiter = new UnityPermissions.ModalWaitForPermissionResponse();
        add(waiter).onRequestPermissionsResult(96489, new String[0], new int[0]);
        // No looper idle is needed for the waiter; both names are denied in order, so lastAnswer
        // holds the second.
        assertEquals("denied " + NAMES[1], waiter.lastAnswer);
    }
}
