/*
 * Posts log changes to the view's thread, so any thread may call; each clear also moves the
 * progress bar forward by one.
 */
package o3

import android.widget.ProgressBar
import android.widget.TextView

class Logger(private val logView: TextView, private val progress: ProgressBar) {
    fun log(message: String) {
        logView.post { logView.append(message + "\n") }
    }

    fun clear() {
        logView.post {
            logView.text = ""
            progress.incrementProgressBy(1)
        }
    }
}
