package com.xway.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

/** Starts an activity for a result and hands the result to the callback given with launch. */
public class ActivityLauncher<I, O> {
    private final ActivityResultLauncher<I> launcher;
    /**
     * Holds only the callback of the latest launch. Launching again before a result arrives
     * replaces the earlier callback.
     */
    private ActivityResultCallback<O> callback;

    private ActivityLauncher(ActivityResultCaller caller, ActivityResultContract<I, O> contract) {
        // Registered once, here. Each result goes to the callback set last, and is dropped if
        // launch was never called.
        launcher = caller.registerForActivityResult(contract, result -> {
            if (callback != null) {
                callback.onActivityResult(result);
            }
        });
    }

    /** Call before the activity starts, as a field initializer does. */
    public static ActivityLauncher<Intent, ActivityResult> register(ActivityResultCaller caller) {
        return new ActivityLauncher<>(caller, new ActivityResultContracts.StartActivityForResult());
    }

    public void launch(I input, ActivityResultCallback<O> callback) {
        this.callback = callback;
        launcher.launch(input);
    }
}
