/*
 * Sets the preprocess progress bar's maximum to the recursive count of entries under the given
 * directory.
 */
package net.prirotor.maldives

import android.widget.ProgressBar
import androidx.documentfile.provider.DocumentFile
import net.prirotor.maldivesplayer.R

class Preprocess_Etcpak {
    fun runCompressionTask(documentFile: DocumentFile, activity: PreprocessActivity) {
        activity.findViewById<ProgressBar>(R.id.preprocess_progress).max = countEntries(documentFile)
    }

    /**
     * Folders count as entries too, so a folder holding two files gives 3.
     */
    private fun countEntries(dir: DocumentFile): Int =
        dir.listFiles().sumOf { 1 + if (it.isDirectory) countEntries(it) else 0 }
}
