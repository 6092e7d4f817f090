// Stand-in for the system's start of PreprocessActivity: serves -Dgame.dir, starts the screen on it, prints its log.
package stubs

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.DocumentsContract
import android.widget.TextView
import java.io.File
import net.prirotor.maldives.PreprocessActivity
import net.prirotor.maldivesplayer.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreprocessLauncher {
    @Test
    fun start() = println(log(launch(File(System.getProperty("game.dir")), System.getProperty("keep.connection") == "true")))

    companion object {
        fun log(activity: PreprocessActivity) = activity.findViewById<TextView>(R.id.preprocess_log).text.toString()

        fun launch(game: File?, keepConnection: Boolean = false, destroy: Boolean = false): PreprocessActivity {
            val app = RuntimeEnvironment.getApplication()
            val provider = ProviderInfo().apply { authority = "stubs"; packageName = app.packageName; name = FolderDocumentsProvider::class.java.name }
            shadowOf(app.packageManager).addOrUpdateProvider(provider)
            shadowOf(app.packageManager).addIntentFilterForProvider(ComponentName(app, provider.name), IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("performance_keep_connection", keepConnection).commit()
            val intent = Intent(app, PreprocessActivity::class.java)
            // The tree URI is built straight from the path, without the folder picker and
            // permission grant through which the system normally hands one out.
            if (game != null) intent.putExtra("gameDirUri", DocumentsContract.buildTreeDocumentUri("stubs", game.absolutePath))
            val activity = Robolectric.buildActivity(PreprocessActivity::class.java, intent).let { if (destroy) it.create().destroy() else it.setup() }.get()
            while (!destroy && !Regex("Finished!|Failed|Unexpected error").containsMatchIn(log(activity))) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
            return activity
        }
    }
}
