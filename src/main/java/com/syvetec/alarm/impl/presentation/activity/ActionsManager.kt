/*
 * Records which user or system action ended the alarm screen, together with the stop operation
 * type that action maps to. Each trigger method stores its type in stopOperationType and replaces
 * triggers with one code, so only the last call counts. triggeredAction turns that code into a
 * name for logging, and isNoOneActionTriggered tells callers whether any trigger has run yet.
 */
package com.syvetec.alarm.impl.presentation.activity

import com.syvetec.alarm.impl.domain.StopOperation

internal class ActionsManager internal constructor() {

    /**
     * Each code is a separate bit, but setTrigger stores just one at a time, so triggers holds
     * NONE or exactly one of these values.
     */
    private companion object {
        const val NONE = 0 // Ничегошеньки не происходит

        const val TURN_OFF = 0x00000001

        const val SNOOZE = 0x00000002

        const val BACK = 0x00000004

        const val VOLUME_UP = 0x00000008

        const val VOLUME_DOWN = 0x00000010

        const val SCREEN_OFF = 0x00000020

        const val HOME = 0x00000040

        const val RECENTS = 0x00000080

        const val UNKNOWN = 0x00000100 // В случае если не удалось распознать скрытие активити

        const val SERVICE = 0x00000200
    }

    /**
     * Starts at NONE and changes only through setTrigger; nothing in this class sets it back to
     * NONE, so once any trigger runs, isNoOneActionTriggered stays false.
     */
    private var triggers: Int = NONE

    /**
     * Defaults to TURN_OFF and is overwritten by every trigger method except triggerUnknownAction.
     */
    var stopOperationType: StopOperation.Type = StopOperation.Type.TURN_OFF
        private set

    private fun setTrigger(triggers: Int) {
        this.triggers = triggers
    }

    /**
     * Matches the stored code exactly; the else branch covers any value other than the single
     * codes listed.
     */
    val triggeredAction: String get() = when (triggers) {
        NONE -> "NONE"
        TURN_OFF -> "TURN_OFF"
        SNOOZE -> "SNOOZE"
        BACK -> "BACK"
        VOLUME_UP -> "VOLUME_UP"
        VOLUME_DOWN -> "VOLUME_DOWN"
        SCREEN_OFF -> "SCREEN_OFF"
        HOME -> "HOME"
        RECENTS -> "RECENTS"
        UNKNOWN -> "UNKNOWN"
        SERVICE -> "SERVICE"
        else -> "UNDEFINED_COMBINATION"
    }

    val isNoOneActionTriggered: Boolean get() = triggers == NONE

    /**
     * Вызов триггера для действий по нажатию клавиши возврата, свайпа назад
     */
    fun triggerBackAction(stopOperationType: StopOperation.Type) {
        this.stopOperationType = stopOperationType
        setTrigger(BACK)
    }

    /**
     * Вызов триггера для действий по нажатию клавиши перехода на домашний экран
     */
    fun triggerHomeAction(stopOperationType: StopOperation.Type) {
        this.stopOperationType = stopOperationType
        setTrigger(HOME)
    }

    /**
     * Вызов триггера для действий по нажатию клавиши Recents
     */
    fun triggerRecentsAction(stopOperationType: StopOperation.Type) {
        this.stopOperationType = stopOperationType
        setTrigger(RECENTS)
    }

    /**
     * Вызов триггера для действий по гашению экрана кнопкой питания устройства
     */
    fun triggerScreenOffAction(stopOperationType: StopOperation.Type) {
        this.stopOperationType = stopOperationType
        setTrigger(SCREEN_OFF)
    }

    /**
     * Вызов триггера для действий сервиса
     */
    fun triggerServiceAction(stopOperationType: StopOperation.Type) {
        this.stopOperationType = stopOperationType
        setTrigger(SERVICE)
    }

    /**
     * Вызов триггера для действий по нажатию кнопки откладывания сигнала
     */
    fun triggerSnoozeAction(stopOperationType: StopOperation.Type) {
        this.stopOperationType = stopOperationType
        setTrigger(SNOOZE)
    }

    /**
     * Вызов триггера для действий по нажатию кнопки отмены сигнала
     */
    fun triggerTurnOffAction(stopOperationType: StopOperation.Type) {
        this.stopOperationType = stopOperationType
        setTrigger(TURN_OFF)
    }

    /**
     * Вызов триггера для действий по некорректному уничтожению активити
     */
    fun triggerUnknownAction() {
        // Only the trigger changes here, so stopOperationType keeps the default TURN_OFF or the
        // type from an earlier trigger.
        setTrigger(UNKNOWN)
    }

    /**
     * Вызов триггера для действий по нажатию кнопки понижения громкости на устройстве
     */
    fun triggerVolumeDownAction(stopOperationType: StopOperation.Type) {
        this.stopOperationType = stopOperationType
        setTrigger(VOLUME_DOWN)
    }

    /**
     * Вызов триггера для действий по нажатию кнопки повышения громкости на устройстве
     */
    fun triggerVolumeUpAction(stopOperationType: StopOperation.Type) {
        this.stopOperationType = stopOperationType
        setTrigger(VOLUME_UP)
    }
}
