/*
 * Checks one permission for this Context and returns true only when the result equals
 * PERMISSION_GRANTED. A denial is logged as an error, and the boolean passes through also
 * unchanged.
 */
package com.syvetec.alarm.impl.utils

import androidx.core.content.ContextCompat
import android.content.Context
import android.content.pm.PackageManager
import com.syvetec.alarm.impl.utils.log.Logger

/** Возвращает значение, есть ли у пользователя разрешение [permission], false в ином случае. */
internal fun Context.checkSelfPermissionCompat(permission: String, logger: Logger) =
    (ContextCompat.checkSelfPermission(
        this, permission
    ) == PackageManager.PERMISSION_GRANTED).also {
        if (!it) {
            logger.e("The user has not granted permission", "permission = $permission")
        }
    }
