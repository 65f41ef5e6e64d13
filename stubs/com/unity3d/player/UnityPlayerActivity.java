// Stand-in for the Unity engine's activity, which comes with the engine: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
