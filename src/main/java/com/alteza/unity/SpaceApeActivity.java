package com.alteza.unity;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity that Unity launches. A tapped notification opens it with its action's
 * parameters as intent extras.
 */
public class SpaceApeActivity extends UnityPlayerActivity {
}
