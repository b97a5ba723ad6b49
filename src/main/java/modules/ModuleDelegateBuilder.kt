/*
 * Builds the turbo module manager delegate of the React host: the extra packages whose modules
 * are turbo modules. The app has none.
 */
package modules

import com.facebook.react.ReactPackage

class ModuleDelegateBuilder {
    var moduleList: List<ReactPackage> = emptyList()
}
