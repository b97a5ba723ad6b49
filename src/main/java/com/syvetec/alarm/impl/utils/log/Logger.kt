/*
 * Logging contract: info and error messages, plus sharing the log.
 */
package com.syvetec.alarm.impl.utils.log

interface Logger {

    fun i(vararg arguments: String)

    fun e(arguments: Array<String>, cause: Throwable? = null)

    /** The same, with the message parts given one by one. */
    fun e(vararg arguments: CharSequence, throwable: Throwable? = null) =
        e(Array(arguments.size) { arguments[it].toString() }, throwable)

    fun shareLogs()

}
