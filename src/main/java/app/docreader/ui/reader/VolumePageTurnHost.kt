/*
 * Declares one method through which an implementer receives a replaceable, nullable
 * Boolean-to-Boolean callback.
 */
package app.docreader.ui.reader

interface VolumePageTurnHost {
    fun setVolumePageTurnHandler(handler: ((Boolean) -> Boolean)?)
}
