/*
 * Holds back the first frames of a view. Kind 2 waits for the boot splash: the view draws nothing
 * while the splash is still initializing, and the listener removes itself once it is shown.
 */
package observers

import android.view.View
import android.view.ViewTreeObserver
import bootsplash.BootSplashState
import bootsplash.SplashStatus

class PreDrawListener(private val view: View, private val kind: Int) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (kind == 2 && BootSplashState.status == SplashStatus.INITIALIZING) return false
        view.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
