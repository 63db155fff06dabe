package com.unity3d.player.a;

class b_2 implements Runnable
{
	final d_2 d;
	final String[] c;

	@Override
	public void run()
	{
		int i = 0;
		for (int length = c.length; i < length; i++)
		{
			String s = c[i];
			// Reports each requested name as denied, in array order.
			d.c.onPermissionDenied(s);
		}

	}

	b_2(d_2 fragment, String[] permissionNames)
	{
		d = fragment;
		c = permissionNames;
	}
}
