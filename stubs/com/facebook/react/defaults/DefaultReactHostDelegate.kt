/*
 * Stand-in for React Native's default host delegate and component registry. The delegate keeps
 * what the host is made of; the registry's components are native renderer code that does not load
 * on this JVM, so registering adds none.
 */
package com.facebook.react.defaults

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.JSRuntimeFactory

class DefaultReactHostDelegate(
    val jsMainModulePath: String,
    val jsBundleLoader: JSBundleLoader,
    val reactPackages: List<ReactPackage>,
    val jsRuntimeFactory: JSRuntimeFactory,
    val exceptionHandler: (Exception) -> Unit,
    val turboModuleManagerDelegateBuilder: Any,
)

object DefaultComponentsRegistry {
    @JvmStatic
    fun register(componentFactory: ComponentFactory) {}
}
