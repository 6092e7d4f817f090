/*
 * Robolectric tests that start the preprocess screen through the stubs launcher on a copy of the
 * bundled game resource, then check its output files, log, progress bar, menu and teardown.
 */
package net.prirotor.maldives

import android.widget.ProgressBar
import java.io.File
import kotlinx.coroutines.Job
import net.prirotor.maldivesplayer.R
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers.getField
import stubs.PreprocessLauncher.Companion.launch
import stubs.PreprocessLauncher.Companion.log

@RunWith(RobolectricTestRunner::class)
class PreprocessActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Copies the game test resource into the per-test temporary root and returns that root.
     */
    private fun game() = tmp.root.also { File(javaClass.getResource("/game")!!.toURI()).copyRecursively(it) }

    @Test
    fun compressesEachImageOfGame() {
        val img = File(game(), "www/img")
        val activity = launch(tmp.root)
        for (name in listOf("a.png", "pictures/b.rpgmvp")) {
            val mvdi = File(img, "$name.mvdi").readBytes()
            assertEquals("PKM 10", String(mvdi, 0, 6))
            assertEquals(48, mvdi.size)
        }
        // bad.png gets no output file, yet the run still ends with Finished!.
        assertFalse(File(img, "bad.png.mvdi").exists())
        assertTrue(log(activity).endsWith("Finished!\n"))
        val progress = activity.findViewById<ProgressBar>(R.id.preprocess_progress)
        // Progress must reach its maximum of 5.
        assertEquals(5, progress.max)
        assertEquals(5, progress.progress)
    }

    @Test
    fun takesRootImgThroughKeptConnectionAndReportsFailures() {
        val game = game()
        // With keep connection on, images are taken from img at the game root instead of www/img,
        // which the location of the output shows.
        File(game, "www/img/a.png").copyTo(File(game, "img/a.png"))
        launch(game, true)
        assertTrue(File(game, "img/a.png.mvdi").exists())
        assertFalse(File(game, "www/img/a.png.mvdi").exists())
        // An empty folder and a missing URI each end with a failure message rather than Finished!.
        assertTrue(log(launch(tmp.newFolder())).contains("Failed to find game assets"))
        assertTrue(log(launch(null)).contains("Failed to open directory"))
    }

    @Test
    fun upArrowClosesScreen() {
        val activity = launch(null)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyCancelsPreprocessing() {
        // A screen destroyed right after create must have cancelled its job or never started one,
        // since null passes.
        assertTrue(getField<Job?>(launch(game(), destroy = true), "preprocessJob")?.isCancelled ?: true)
    }
}
