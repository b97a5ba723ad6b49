/*
 * Logging contract: info and error messages, plus sharing the log.
 */
package com.syvetec.alarm.impl.utils.log

interface Logger {

    fun i(vararg arguments: String)

    fun e(arguments: Array<String>, cause: Throwable? = null)

    fun shareLogs()

}
