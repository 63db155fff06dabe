/*
 * Fragment that requests the permissions named in its "PermissionNames" argument when it is
 * created and sends the answers to the callbacks. Modal-wait callbacks are called directly. Other
 * callbacks get b_2 or c_2 runnables posted to the looper captured at construction. After handling
 * a result with the matching request code, the fragment removes itself.
 */
package com.unity3d.player.a;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.IPermissionRequestCallbacks;
import com.unity3d.player.UnityPermissions;

public class d_2 extends Fragment
{
	private final Activity activity;
	final IPermissionRequestCallbacks callbacks;
	private final Looper looper;

	public d_2(Activity activity, IPermissionRequestCallbacks callbacks)
	{
		this.callbacks = callbacks;
		this.activity = activity;
		// Captures the constructing thread's looper so results can be posted back to that thread;
		// it is null if that thread has no looper, and then no callback is made.
		this.looper = Looper.myLooper();
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		String permissionNames[] = this.getArguments().getStringArray("PermissionNames");
		requestPermissions(permissionNames, 96489);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
	{
		if(requestCode !=96489)
			return;

		// An empty permissions array is reported as a denial of every name in the arguments.
		if (permissions.length == 0)
		{
			if (this.callbacks != null && this.activity != null && this.looper != null)
			{
				final String[] permissionStringArray = this.getArguments().getStringArray("PermissionNames");

				if (this.callbacks instanceof UnityPermissions.ModalWaitForPermissionResponse) {

					for (String curPermission : permissionStringArray) {
						this.callbacks.onPermissionDenied(curPermission);
					}

				} else {
					Handler handler = new Handler(this.looper);
					b_2 permissionsDeniedNotifier = new b_2(this, permissionStringArray);
					handler.post(permissionsDeniedNotifier);
				}
			}
		}
		else
		{
			for(int index = 0; index < permissions.length && index < grantResults.length; index++)
			{
				int grantResult = grantResults[index];
				if(callbacks != null && this.activity != null && this.looper != null)
				{
					if (callbacks instanceof UnityPermissions.ModalWaitForPermissionResponse)
					{
						// Modal waiters are told each returned permission was granted, whatever
						// its grant result.
						callbacks.onPermissionGranted(permissions[index]);
					}
					else
					{
						// A null name is replaced by "<null>" before the rationale check and the
						// callback.
						String permission = permissions[index] == null ? "<null>" : permissions[index];
						Handler handler = new Handler(this.looper);
						boolean showRationale = this.activity.shouldShowRequestPermissionRationale(permission);
						c_2 permissionsResultNotifier = new c_2(this, this.callbacks, permission, grantResult, showRationale);
						handler.post(permissionsResultNotifier);
					}
				}
			}

		}

		FragmentManager fm = this.getActivity().getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(this);
		ft.commit();
	}
}
