/*
 * Ties activity tracking to process startup: the system calls a provider's onCreate on the main
 * thread before Application.onCreate, and that onCreate registers CurrentActivityProvider, while
 * every data operation except getType throws.
 */
package com.syvetec.alarm.impl.utils.activity

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class StartForResultContentProvider : ContentProvider() {

    /**
     * A single exception instance is built on first use and rethrown by query, insert, delete and
     * update, so its stack trace is the one recorded at that first access.
     */
    private val unsupportedOperationException by lazy {
        UnsupportedOperationException(
            "Alarm SDK ContentProvider do not support this operation"
        )
    }

    override fun onCreate(): Boolean {
        val context = context ?: throw IllegalStateException("Cannot find context from the provider")
        CurrentActivityProvider.start(context)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        throw unsupportedOperationException
    }

    /**
     * Null tells callers that this provider has no MIME type for any URI.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw unsupportedOperationException
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw unsupportedOperationException
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        throw unsupportedOperationException
    }

}
