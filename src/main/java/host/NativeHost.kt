/*
 * The app's ReactNativeHost, which lets the application read its package list.
 */
package host

import android.app.Application
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

abstract class NativeHost(application: Application) : ReactNativeHost(application) {
    public abstract override fun getPackages(): List<ReactPackage>
}
