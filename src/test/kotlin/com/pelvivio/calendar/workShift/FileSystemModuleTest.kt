/*
 * Exercises the FileSystem module from a started React host. It covers sharing an app file as a
 * content URI inside a chooser, refusing a path that the FileProvider does not cover, and opening
 * a URI in a viewer.
 */
package com.pelvivio.calendar.workShift

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileSystemModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = startHost().getNativeModule("FileSystem")!!

    @Test
    fun sharesAnAppFileThroughTheProviderInAChooser() {
        // The file sits under filesDir/exports, which the provider maps to the files segment seen
        // in the expected content URI.
        val file = File(app.filesDir, "exports/shifts.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF") }

        assertEquals(listOf(true), callReactMethod(module, "shareFile", file.path, "application/pdf"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual share intent in EXTRA_INTENT, so the stream URI and MIME
        // type are read from that inner intent.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.pelvivio.calendar.workShift.provider/files/exports/shifts.pdf", uri.toString())
        assertEquals("application/pdf", send.type)
    }

    @Test
    fun aFileOutsideTheProvidersRootsIsRejected() {
        // A path outside every provider root rejects the promise, and its {code, message} map
        // comes back as the single answer.
        val answer = callReactMethod(module, "shareFile", "/etc/hosts", "text/plain").single() as Map<*, *>
        assertEquals("E_SHARE_FILE", answer["code"])
    }

    @Test
    fun opensAUriInAViewerApp() {
        assertEquals(listOf(true), callReactMethod(module, "openFile", "content://docs/1", "application/pdf"))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content://docs/1", view.dataString)
        assertEquals("application/pdf", view.type)
        // The viewer is granted read permission on the URI; only that flag bit is checked.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
}
