package com.syvetec.alarm.impl.utils.activity

import androidx.activity.result.contract.ActivityResultContract

/** Starts an activity for its result from the resumed activity and waits for that result. */
interface StartForResultHelper {
    suspend fun <I, O> startActivityForResult(contract: ActivityResultContract<I, O>, input: I): O?
}
