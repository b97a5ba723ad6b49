/*
 * The API 27 way to show an activity over the lock screen and turn the screen on.
 */
package lockscreen

import android.app.Activity
import android.os.Build
import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.O_MR1)
object LockscreenApi {
    fun showWhenLocked(activity: Activity) = activity.setShowWhenLocked(true)

    fun turnScreenOn(activity: Activity) = activity.setTurnScreenOn(true)
}
