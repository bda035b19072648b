/*
 * Hosts the reader UI in a single activity and connects platform events to the ReaderViewModel. On
 * first creation, the data uri of a VIEW intent goes to initialize. The folder and file pickers
 * hand their results to addLibraryRoot and openExternalDocument. Volume key presses go to whatever
 * handler a screen has registered through VolumePageTurnHost. The pickers are created as fields
 * because result launchers have to be registered before the activity is started.
 */
package app.docreader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.docreader.ui.ReaderApp
import app.docreader.ui.reader.ReaderViewModel
import app.docreader.ui.reader.VolumePageTurnHost

/**
 * The app's one activity: starts the view model (opening the document of a VIEW intent), shows
 * [ReaderApp], hands the system folder and file pickers to the view model, and lets a reader take
 * the volume keys.
 */
class MainActivity : ComponentActivity(), VolumePageTurnHost {
    private val viewModel: ReaderViewModel by viewModels { viewModelFactory { initializer { ReaderViewModel(application) } } }
    /**
     * Set or cleared by a screen through setVolumePageTurnHandler. It receives true for volume up
     * and false for volume down, and returns true when it used the key.
     */
    private var volumePageTurnHandler: ((Boolean) -> Boolean)? = null

    private val folderPicker = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let(viewModel::addLibraryRoot)
    }
    private val filePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { viewModel.openExternalDocument(this, it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has opened its VIEW document already.
        viewModel.initialize(if (savedInstanceState == null) intent.viewUri() else null)
        setContent {
            ReaderApp(
                viewModel = viewModel,
                onChooseFolder = { folderPicker.launch(null) },
                onOpenFile = { filePicker.launch(arrayOf("*/*")) },
                onQuit = ::finish,
            )
        }
    }

    override fun setVolumePageTurnHandler(handler: ((Boolean) -> Boolean)?) {
        volumePageTurnHandler = handler
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val volumeUp = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> true
            KeyEvent.KEYCODE_VOLUME_DOWN -> false
            else -> null
        }
        // A volume key is consumed only when a handler is set and returns true. Otherwise, and for
        // every other key, the default handling runs.
        if (volumeUp != null && volumePageTurnHandler?.invoke(volumeUp) == true) return true
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Only a VIEW action yields a uri, so intents of other actions that carry data open nothing.
     */
    private fun Intent.viewUri(): Uri? = data?.takeIf { action == Intent.ACTION_VIEW }
}
