/*
 * The boot splash: a full-screen dialog in the splash theme, shown over the activity until the
 * JavaScript app hides it. BootSplashState holds it for the whole process.
 */
package bootsplash

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.view.WindowManager
import android.window.SplashScreen
import android.window.SplashScreenView
import androidx.annotation.RequiresApi

enum class SplashStatus { INITIALIZING, VISIBLE }

object BootSplashState {
    /** -1 until the splash is set up. */
    var themeResId: Int = -1
    var status: SplashStatus? = null
    var dialog: SplashDialog? = null
}

/** [fade] fades the dialog out when it is dismissed. */
class SplashDialog(themeResId: Int, activity: Activity, fade: Boolean) : Dialog(activity, themeResId) {
    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        if (fade) window?.setWindowAnimations(android.R.style.Animation_Dialog)
    }
}

/** Drops the system splash screen at once, so the boot splash dialog takes its place. */
@RequiresApi(Build.VERSION_CODES.S)
class SplashExitListener(activity: Activity) : SplashScreen.OnExitAnimationListener {
    override fun onSplashScreenExit(view: SplashScreenView) {
        view.remove()
    }
}

/** Kind 0 shows the splash dialog, unless its activity is already finishing. */
class SplashTask(private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 0) return
        val dialog = BootSplashState.dialog ?: return
        val activity = dialog.ownerActivity
        if (activity == null || !activity.isFinishing) dialog.show()
        BootSplashState.status = SplashStatus.VISIBLE
    }
}
