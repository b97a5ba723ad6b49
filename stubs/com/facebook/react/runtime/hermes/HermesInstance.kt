/* Stand-in for React Native's Hermes runtime factory: Hermes is native code that does not load on this JVM. */
package com.facebook.react.runtime.hermes

import com.facebook.react.runtime.JSRuntimeFactory

class HermesInstance : JSRuntimeFactory()
