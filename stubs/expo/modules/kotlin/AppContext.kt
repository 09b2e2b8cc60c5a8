// Stand-in for Expo's module runtime (a host program that can't run here): what a module is handed
// of its app, the application context and the activity in front, if any.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/**
 * Both are fixed at construction, unlike Expo's AppContext, which looks up the current activity on
 * each read.
 */
class AppContext(val reactContext: Context?, val currentActivity: Activity?)
