package app.docreader.ui.reader

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.docreader.R

/** The message to show for this failure: its own message, or [fallback] when it has none. */
fun Throwable.displayError(fallback: String): String =
    localizedMessage?.takeIf { it.isNotBlank() } ?: fallback

/** Hands [uri] to another app through the system chooser; says so when no app can open it. */
fun openExternalLinkWithChooser(context: Context, uri: Uri) {
    // BROWSABLE limits the targets to activities that accept links.
    val view = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
    // NEW_TASK lets this start from a context that is not an activity.
    val chooser = Intent.createChooser(view, context.getString(R.string.open_link_with))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(chooser)
    } catch (_: ActivityNotFoundException) {
        Toast.makeText(context, R.string.no_app_can_open_link, Toast.LENGTH_SHORT).show()
    }
}

/**
 * Checked before the last extension, so "a.tar.gz" gives "TAR.GZ" rather than "GZ".
 */
private val CompoundArchiveExtensions = listOf("tar.gz", "tar.bz2", "tar.xz")

/** The archive format shown for a file name, e.g. "ZIP" or "TAR.GZ"; null without an extension. */
fun archiveFormatLabel(fileName: String): String? {
    val name = fileName.lowercase()
    val extension = CompoundArchiveExtensions.firstOrNull { name.endsWith(".$it") }
        ?: name.substringAfterLast('.', "").takeIf { it.isNotEmpty() }
    return extension?.uppercase()
}
