/*
 * Lets JavaScript hand files to other apps in two ways: it opens a URI in a viewer app, or it
 * shares a local file path through the system chooser. Both methods start an activity from the
 * current activity when there is one, and from the application context otherwise. Each resolves
 * true once the start call returns and rejects with its own error code on any exception.
 */
package com.pelvivio.calendar.workShift

import android.content.ClipData
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File

class FileSystemModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "FileSystem"
    }

    /**
     * The URI string is parsed as given and the MIME type decides which apps can handle it. A read
     * grant is added so the viewer can open content URIs.
     */
    @ReactMethod
    fun openFile(uriString: String, mimeType: String, promise: Promise) {
        try {
            val uri = Uri.parse(uriString)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, mimeType)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is set for both branches, but only the application-context fallback needs
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            val activity = currentActivity
            if (activity != null) {
                activity.startActivity(intent)
                promise.resolve(true)
            } else {
                reactApplicationContext.startActivity(intent)
                promise.resolve(true)
            }
        } catch (e: Exception) {
            promise.reject("E_OPEN_FILE", e)
        }
    }

    // Comparte un archivo a través del FileProvider de la app
    @ReactMethod
    fun shareFile(path: String, mimeType: String, promise: Promise) {
        try {
            val context = reactApplicationContext
            val file = File(path)
            // The authority must match a FileProvider declared as the package name plus
            // ".provider". A path outside that provider's configured roots makes getUriForFile
            // throw, which ends in E_SHARE_FILE.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", file)

            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, uri)
                // Putting the URI in clipData as well lets the read-permission flag cover the
                // shared stream.
                clipData = ClipData.newRawUri(null, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(intent, null)
            val activity = currentActivity
            if (activity != null) {
                activity.startActivity(chooser)
            } else {
                // NEW_TASK is added only here, because starting from a non-activity context needs
                // it.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
            }

            // Resolves as soon as the chooser opens, not when the user finishes sharing.
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_SHARE_FILE", e)
        }
    }
}
