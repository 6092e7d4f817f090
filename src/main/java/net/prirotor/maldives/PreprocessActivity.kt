/*
 * Compresses a game's image assets by scanning the directory tree whose URI arrives in the
 * launching intent. It locates an img folder, then starts a main-thread coroutine that first runs
 * the Preprocess_Etcpak task and afterwards walks the folder recursively. For each png or rpgmvp
 * file it opens the source and a sibling ".mvdi" file and passes their raw descriptors to
 * NativeLib.compressTexture. The running job is kept in preprocessJob so the cancel button, up
 * navigation and onDestroy can stop it. contentUriUtil is set in onCreate before any listing
 * happens.
 */
package net.prirotor.maldives

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.text.method.ScrollingMovementMethod
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.prirotor.etcpak.NativeLib
import net.prirotor.maldivesplayer.R

import o3.ContentUriUtil
import o3.Logger
import o3.PreferenceUtil

class PreprocessActivity : AppCompatActivity() {
    private lateinit var logger: Logger
    private lateinit var contentUriUtil: ContentUriUtil
    private val nativeLib = NativeLib()
    private var preprocessJob: Job? = null
    private val queryColumns = arrayOf(
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE
    )

    /**
     * Returns the display names of the direct children of documentFile; when selectDirectories is
     * true, only children whose MIME type is the directory type are kept. A null cursor yields an
     * empty array.
     */
    private fun listChildNames(documentFile: DocumentFile, selectDirectories: Boolean): Array<String> {
        val treeUri = documentFile.uri
        val documentId = DocumentsContract.getDocumentId(treeUri)
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId)
        val names = mutableListOf<String>()

        // The preference picks which resolver path runs the children query; both use the same URI
        // and projection.
        val cursor = if (PreferenceUtil.getBoolean(this, "performance_keep_connection")) {
            contentUriUtil.query(childrenUri, queryColumns)
        } else {
            contentResolver.query(childrenUri, queryColumns, null, null, null)
        }

        cursor?.use {
            while (it.moveToNext()) {
                // Column indexes follow queryColumns: 1 is the MIME type and 0 is the display
                // name.
                if (selectDirectories && it.getString(1) != DocumentsContract.Document.MIME_TYPE_DIR) continue
                names.add(it.getString(0))
            }
        }

        return names.toTypedArray()
    }

    /**
     * Any exception raised inside the loop is logged and rethrown, which ends the whole
     * preprocessing job.
     */
    private suspend fun compressAssets(inputDir: DocumentFile, prefix: String): Unit = withContext(Dispatchers.IO) {
        try {
            val inputTreeUri = inputDir.uri
            for (name in listChildNames(inputDir, false)) {
                logger.clear()

                // The child URI is built by appending the encoded "/name" to the parent URI
                // string, so "a.png" adds "%2Fa.png".
                val srcUri = Uri.parse("$inputTreeUri" + Uri.encode("/$name"))
                val isRpgmvp = name.endsWith(".rpgmvp")

                // For example, "a.png" is written to "a.png.mvdi". Outputs end in "mvdi", so they
                // never match the png or rpgmvp test below.
                val dstFilename = "$name.mvdi"
                val dstUri = Uri.parse("$inputTreeUri" + Uri.encode("/$dstFilename"))

                if (name.endsWith("png") || name.endsWith("rpgmvp")) {
                    logger.log("[Q] $prefix$name")
                    val srcPfd = contentUriUtil.contentResolver.openFileDescriptor(srcUri, "r")!!
                    val srcFd = srcPfd.fd

                    var dstPfd: ParcelFileDescriptor? = null
                    var dstFd = 0
                    // There are at most two open attempts. If the first fails, the file is
                    // created, renamed back if the provider changed its name, and opened again.
                    var tries = 2

                    while (tries > 0) {
                        tries--
                        try {
                            dstPfd = contentUriUtil.contentResolver.openFileDescriptor(dstUri, "rw")!!
                            dstFd = dstPfd.fd
                            break
                        } catch (_: Exception) {
                        }

                        // Create .mvdi file in the same dir and rename it if required.
                        val docFile = inputDir.createFile("*/*", dstFilename)
                        if (docFile?.name != dstFilename) docFile?.renameTo(dstFilename)
                    }

                    // If both attempts failed, the source is closed and the thrown exception
                    // aborts the job through the outer catch.
                    dstPfd ?: run { srcPfd.close(); throw Exception("Cannot write file") }

                    // detachFd hands the raw descriptors to this code, which makes it responsible
                    // for closing them, so closing or finalizing the ParcelFileDescriptor objects
                    // won't close them.
                    srcPfd.detachFd()
                    dstPfd.detachFd()

                    // A return of 0 counts as success. Any other value deletes the output written
                    // so far.
                    val ret = nativeLib.compressTexture(srcFd, dstFd, isRpgmvp)
                    if (ret != 0) {
                        logger.log("[F] $prefix$name")
                        inputDir.findFile(dstFilename)?.delete()
                    } else {
                        logger.log("[S] $prefix$name")
                    }
                }

                // Every child, files included, is tried as a tree; only real directories recurse,
                // with the prefix extended, e.g. "/" becomes "/pictures/".
                try {
                    val subDir = DocumentFile.fromTreeUri(this@PreprocessActivity, srcUri)
                    if (subDir!!.isDirectory) {
                        compressAssets(subDir, "$prefix$name/")
                    }
                } catch (e: Exception) {
                    logger.log("Unexpected error:")
                    logger.log(e.stackTraceToString())
                    // A failure here is logged and ends this directory level without rethrowing.
                    return@withContext
                }
            }
        } catch (e: Exception) {
            logger.log("Unexpected error:")
            logger.log(e.stackTraceToString())
            throw e
        }
    }

    private fun startPreprocess(root: DocumentFile) {
        // Looks in root/img first and falls back to root/www/img.
        val imgDir = (root.findFile("img") ?: root.findFile("www")?.findFile("img"))
        if (imgDir == null) {
            logger.log("Failed to find game assets")
            return
        }

        // The coroutine starts on Main, and each step switches to IO itself. The Etcpak task
        // finishes before the tree walk begins.
        preprocessJob = CoroutineScope(Dispatchers.Main).launch {
            runCompression(this@PreprocessActivity, imgDir)
            compressAssets(imgDir, "/")
            logger.log("")
            logger.log("Finished!")
        }
        // Clearing the reference on completion or cancel makes later cancel calls no-ops.
        preprocessJob?.invokeOnCompletion {
            preprocessJob = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preprocess)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val logView: TextView = findViewById(R.id.preprocess_log)
        logView.movementMethod = ScrollingMovementMethod()
        val progress: ProgressBar = findViewById(R.id.preprocess_progress)
        val cancel: Button = findViewById(R.id.preprocess_cancel)
        cancel.setOnClickListener {
            preprocessJob?.cancel()
        }
        logger = Logger(logView, progress)

        logger.log("Scanning game assets")
        // A missing extra, an unreadable tree or a failing setup all end up in the single catch
        // below.
        try {
            val gameDirUri = intent.getParcelableExtra<Uri>("gameDirUri")!!
            val gameDir = DocumentFile.fromTreeUri(this, gameDirUri)!!
            contentUriUtil = ContentUriUtil(this, gameDir.uri)
            // The screen stays on while the job runs.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            startPreprocess(gameDir)
        } catch (e: Exception) {
            logger.log("Failed to open directory")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        preprocessJob?.cancel()
        finish()
        return true
    }

    override fun onDestroy() {
        preprocessJob?.cancel()
        super.onDestroy()
    }

    companion object {
        /**
         * Runs the Preprocess_Etcpak task on the IO dispatcher and suspends the caller until it
         * returns.
         */
        private suspend fun runCompression(activity: PreprocessActivity, documentFile: DocumentFile) = withContext(Dispatchers.IO) {
            val compressor = Preprocess_Etcpak()
            compressor.runCompressionTask(documentFile, activity)
        }
    }
}
