/*
 * Runnable that passes one permission result to the callbacks: granted goes to
 * onPermissionGranted, denied to one of two denial callbacks, and any other value is ignored.
 */
package com.unity3d.player.a;

import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.IPermissionRequestCallbacks;

class c_2 implements Runnable
{
	private IPermissionRequestCallbacks callbacks;
    private String permission;
    private int grantResult;
	private boolean shouldShowRationale;

    c_2(d_2 fragment, IPermissionRequestCallbacks callbacks, String permission, int grantResult, boolean shouldShowRationale)
    {
		this.callbacks = callbacks;
        this.permission = permission;
        this.grantResult = grantResult;
		this.shouldShowRationale = shouldShowRationale;
    }

    @Override
    public void run()
    {
        if(grantResult == PackageManager.PERMISSION_DENIED)
        {
            // Below Android R, a denial with no rationale to show is reported as denied with
            // don't-ask-again; from R on, every denial is reported as plain denied.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !shouldShowRationale)
                callbacks.onPermissionDeniedAndDontAskAgain(permission);
            else
                callbacks.onPermissionDenied(permission);
        } else
        if(grantResult == PackageManager.PERMISSION_GRANTED)
            callbacks.onPermissionGranted(permission);
    }
}
