// Stand-in for the system's storage provider: serves real folders as document trees whose document ids are paths.
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException

class FolderDocumentsProvider : ContentProvider() {
    private fun file(uri: Uri) = File(DocumentsContract.getDocumentId(uri))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val file = file(uri)
            // Only id, name and MIME type are filled; a real provider also reports size, flags and
            // modified time.
            for (f in if (uri.pathSegments.size > 4) file.listFiles()!! else arrayOf(file)) addRow(projection!!.map {
                when (it) {
                    Document.COLUMN_DOCUMENT_ID -> f.path
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "application/octet-stream"
                    else -> null
                }
            })
        }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (!file(uri).isFile) throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        if (method == "android:deleteDocument") return null.also { file(uri).delete() }
        // Any call but delete makes a plain file, even for a directory MIME type, unlike a real
        // provider.
        val file = File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME)!!).apply { createNewFile() }
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, file.path)) }
    }

    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
