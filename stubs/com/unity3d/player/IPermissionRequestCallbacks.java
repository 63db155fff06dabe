// Stand-in for the game engine's permission callbacks (the engine is not served): called members only.
package com.unity3d.player;

public interface IPermissionRequestCallbacks {
    void onPermissionGranted(String permissionName);

    void onPermissionDenied(String permissionName);

    void onPermissionDeniedAndDontAskAgain(String permissionName);
}
