/*
 * Runnable that reports every permission name it holds as denied to the fragment's callbacks.
 */
package com.unity3d.player.a;

class b_2 implements Runnable
{
	final d_2 fragment;
	final String[] permissionNames;

	@Override
	public void run()
	{
		for (String permission : permissionNames)
		{
			fragment.callbacks.onPermissionDenied(permission);
		}

	}

	b_2(d_2 fragment, String[] permissionNames)
	{
		this.fragment = fragment;
		this.permissionNames = permissionNames;
	}
}
