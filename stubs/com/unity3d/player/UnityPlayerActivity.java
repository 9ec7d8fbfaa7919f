// Stand-in for Unity: the activity that Unity's player runs in. Here it is a plain Activity that
// MainActivity extends; the game itself is played by examples/ (or a test) instead.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
