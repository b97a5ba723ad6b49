package com.syvetec.alarm.impl.domain

/** Turns a string bound for React into a map when it holds a JSON object. */
interface ReactObjectFactory {
    fun createReactObject(string: kotlin.String?): ReactObject
}
