package com.syvetec.alarm.impl.presentation.ringtone

import android.net.Uri

/** Lets the user pick a ringtone file of the given MIME types; null when none was picked. */
interface RingtoneSelectorLauncher {
    suspend fun launch(mimeTypes: Set<String>): Uri?
}
