// Stand-in for the game engine's main activity, which comes from the engine's side of the game and
// is not available here. It does nothing: the manifest declares it as the launcher activity, so that
// the plug-in's tap intents have an activity to open.
package com.google.firebase;

import android.app.Activity;

public class MessagingUnityPlayerActivity extends Activity {
}
