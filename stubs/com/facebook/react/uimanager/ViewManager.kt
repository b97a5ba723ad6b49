/*
 * Stand-in for React Native's view manager and shadow node types, named by packages that provide
 * no views. Native views are drawn by React Native's renderer, which does not load on this JVM.
 */
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C : ReactShadowNode<*>>

interface ReactShadowNode<T : ReactShadowNode<T>>
