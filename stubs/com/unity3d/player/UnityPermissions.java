// Stand-in for the game engine's UnityPermissions (the engine is not served): only the modal waiter that
// the permission fragment tells apart; it keeps the last answer.
package com.unity3d.player;

public class UnityPermissions {
    public static class ModalWaitForPermissionResponse implements IPermissionRequestCallbacks {
        public volatile String lastAnswer;

        @Override
        public void onPermissionGranted(String permissionName) {
            lastAnswer = "granted " + permissionName;
        }

        @Override
        public void onPermissionDenied(String permissionName) {
            lastAnswer = "denied " + permissionName;
        }

        @Override
        public void onPermissionDeniedAndDontAskAgain(String permissionName) {
            lastAnswer = "denied for good " + permissionName;
        }
    }
}
