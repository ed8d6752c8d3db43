// Stand-in for the Cocos2d-x engine's activity (a host): a plain Activity without the game's view.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
