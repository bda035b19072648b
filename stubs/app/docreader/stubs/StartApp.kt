package app.docreader.stubs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import app.docreader.MainActivity
import app.docreader.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Stands in for the phone around the app when it is started by hand (README, "Start"): the home
 * screen's launcher, the system folder picker and another app sending a file. It serves the folder
 * of `start.folder` through [LocalFolderDocumentsProvider], launches MainActivity (with the file of
 * `start.file` as a VIEW intent), taps "Choose folder" and answers the folder picker with that
 * folder, then prints the text on the screen and writes a screenshot to `start.shot`.
 *
 * Run only when asked for (`-Dtest=StartApp`); its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test
    fun start() {
        val folder = property("start.folder")?.let { File(it).absoluteFile }
        val file = property("start.file")?.let { File(it).absoluteFile }
        val served = folder ?: file?.parentFile
        served?.let { LocalFolderDocumentsProvider.register(it) }
        val intent = Intent(Intent.ACTION_VIEW)
        if (file != null) {
            val relativePath = file.relativeToOrNull(served!!)?.invariantSeparatorsPath?.takeUnless { it.startsWith("..") }
                ?: error("$file is not inside $served")
            intent.setDataAndType(LocalFolderDocumentsProvider.documentUri(relativePath), null)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        settle(activity)

        if (folder != null) {
            val chooseFolder = activity.getString(R.string.choose_folder)
            nodes(activity).firstOrNull { node -> node.hasClick() && node.all().any { it.texts().contains(chooseFolder) } }
                ?.let { it.config[SemanticsActions.OnClick].action?.invoke() }
            settle(activity)
            val request = shadowOf(activity).nextStartedActivityForResult
            if (request?.intent?.action == Intent.ACTION_OPEN_DOCUMENT_TREE) {
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(LocalFolderDocumentsProvider.treeUri()))
                settle(activity)
            }
        }

        println("---- screen ----")
        println(screenText(activity).joinToString("\n"))
        println("----------------")
        val shot = File(property("start.shot") ?: "target/start.png")
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        shot.absoluteFile.parentFile?.mkdirs()
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${shot.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private fun property(name: String): String? = System.getProperty(name)?.takeIf { it.isNotBlank() }

    /** Runs the main thread until the text on the screen stays the same for half a second. */
    private fun settle(activity: Activity) {
        val deadline = System.currentTimeMillis() + 15_000
        var last = ""
        var sameSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            val text = screenText(activity).joinToString("\n")
            if (text != last) {
                last = text
                sameSince = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - sameSince > 500) {
                return
            }
        }
    }

    /** The texts of the activity's window and its open dialogs, top to bottom. */
    private fun screenText(activity: Activity): List<String> = nodes(activity).flatMap { it.texts() } + webTexts(activity.window.decorView)

    /** Robolectric's WebView draws nothing, so the text of the page it was given stands in. */
    private fun webTexts(view: View): List<String> = when (view) {
        is WebView -> listOfNotNull(
            shadowOf(view).lastLoadDataWithBaseURL?.data
                ?.replace(Regex("(?s)<(head|script|style)\\b.*?</\\1>|<[^>]+>"), " ")
                ?.replace(Regex("\\s+"), " ")?.trim()?.takeIf { it.isNotEmpty() },
        )
        is ViewGroup -> view.children.flatMap { webTexts(it) }.toList()
        else -> emptyList()
    }

    private fun nodes(activity: Activity): List<SemanticsNode> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .mapNotNull { it.composeRoot() }
            .onEach { it.measureAndLayoutForTest() }
            .flatMap { it.semanticsOwner.rootSemanticsNode.all() }

    private fun View.composeRoot(): ViewRootForTest? =
        this as? ViewRootForTest ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.composeRoot() }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.hasClick(): Boolean = SemanticsActions.OnClick in config

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty() +
            config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()).filter { it.isNotBlank() }
}
