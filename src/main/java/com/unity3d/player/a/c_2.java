package com.unity3d.player.a;

import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.IPermissionRequestCallbacks;

class c_2 implements Runnable
{
	private IPermissionRequestCallbacks c;
    private String d;
    private int e;
	private boolean f;

    c_2(d_2 fragment, IPermissionRequestCallbacks callbacks, String permission, int grantResult, boolean shouldShowRationale)
    {
		this.c = callbacks;
        this.d = permission;
        this.e = grantResult;
		this.f = shouldShowRationale;
    }

    @Override
    public void run()
    {
        if(e == PackageManager.PERMISSION_DENIED)
        {
            // Below API 30, a denial with no rationale to show is reported as don't-ask-again.
            // Grant results other than denied or granted are ignored.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !f)
                c.onPermissionDeniedAndDontAskAgain(d);
            else
                c.onPermissionDenied(d);
        } else
        if(e == PackageManager.PERMISSION_GRANTED)
            c.onPermissionGranted(d);
    }
}
