/*
 * Runs stoppable countdowns that call a callback after a delay. Each start launches its own
 * coroutine under a private SupervisorJob; the wait runs on ioDispatcher and the callback runs
 * back on the parent scope's context. Several countdowns may run at once, and stop ends all of
 * them.
 */
package com.syvetec.alarm.impl.presentation.services

import com.syvetec.alarm.impl.utils.log.Logger

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * [AlarmClockTimer] responsible for implementing a timer that can be stopped at any time.
 *
 * @property parentScope [CoroutineScope], the coroutine context in which the timer will work.
 * @property ioDispatcher [CoroutineDispatcher] on which the timer countdown runs.
 * @property logger Logger creating records in the application logs.
 */
internal class AlarmClockTimer(
    private val parentScope: CoroutineScope,
    private val ioDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) {
    private val supervisorJob = SupervisorJob()
    /**
     * The SupervisorJob replaces the parent's Job in this context, so countdowns are its children
     * and are not cancelled when the parent scope's job is.
     */
    private val scope = CoroutineScope(parentScope.coroutineContext + supervisorJob)

    /**
     * Start the timer.
     * To stop the timer before it expires, you must call the [stop] function.
     *
     * @param timeoutMs The amount of time in milliseconds after which the timer should stop.
     * @param onTimeout The callback function that will be called when the timer expires.
     */
    fun start(
        timeoutMs: Long,
        onTimeout: () -> Unit,
    ) {
        logger.i("Start the alarm timer")
        scope.launch {
            withContext(ioDispatcher) {
                logger.i("Start the alarm countdown")
                delay(timeoutMs)
                withContext(parentScope.coroutineContext) {
                    logger.i("The alarm time has expired")
                    onTimeout()
                }
            }
        }
    }

    /**
     * Stop the timer before it expires.
     */
    fun stop() {
        logger.i("Stop the alarm timer")
        // Cancelling only the children leaves supervisorJob active, so start still works after
        // stop; a countdown cancelled during its delay never calls onTimeout.
        supervisorJob.children.forEach { it.cancel() }
    }
}
