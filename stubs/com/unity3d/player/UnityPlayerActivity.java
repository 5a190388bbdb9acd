// Stand-in for com.unity3d.player.UnityPlayerActivity of the Unity Android player (not served by any registry):
// the Activity a Unity game runs in. Only what the project's subclasses use: a protected onCreate.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike Unity's activity, this one creates no UnityPlayer view.
        super.onCreate(savedInstanceState);
    }
}
