/* Stand-in for React Native's merged-library mapping, handed to the SoLoader stand-in. */
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping
