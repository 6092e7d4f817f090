/*
 * Acquires one provider client for the URI when constructed and runs every query through it,
 * unfiltered and unsorted; with no matching provider, every query gives null.
 */
package o3

import android.content.Context
import android.database.Cursor
import android.net.Uri

class ContentUriUtil(context: Context, uri: Uri) {
    val contentResolver = context.contentResolver!!
    private val client = contentResolver.acquireContentProviderClient(uri)

    fun query(uri: Uri, projection: Array<String>): Cursor? = client?.query(uri, projection, null, null, null)
}
