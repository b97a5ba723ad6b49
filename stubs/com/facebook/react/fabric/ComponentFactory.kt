/* Stand-in for React Native's Fabric component factory: the renderer is native code that does not load on this JVM. */
package com.facebook.react.fabric

class ComponentFactory
