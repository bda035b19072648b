package app.docreader.data.reader

/**
 * These enums are saved by constant name. Renaming a constant makes an earlier saved choice load
 * as the default.
 */
enum class ReaderThemeMode { SYSTEM, DAY, DARK, SEPIA, SAGE, BLUSH }

enum class ReaderFontChoice { SERIF, SANS, MONO }

enum class ReaderNavigationMode { TAP, SWIPE, BUTTONS }

enum class ReaderOrientation { FOLLOW_SYSTEM, PORTRAIT, LANDSCAPE }

/**
 * The app language; an empty tag follows the system.
 */
enum class ReaderLanguage(val tag: String) {
    /**
     * The tag is not saved; the constant name is. The tags follow BCP 47 form, such as "pt-BR".
     */
    SYSTEM(""),
    ENGLISH("en"),
    NEPALI("ne"),
    PORTUGUESE_BRAZIL("pt-BR"),
}

/**
 * Every reader setting. The reading ruler position is a fraction of the usable height.
 */
data class ReaderPreferences(
    val themeMode: ReaderThemeMode = ReaderThemeMode.SYSTEM,
    val fontChoice: ReaderFontChoice = ReaderFontChoice.SERIF,
    val fontSizeSp: Int = 18,
    val lineSpacing: Float = 1.5f,
    val navigationMode: ReaderNavigationMode = ReaderNavigationMode.TAP,
    val readingRuler: Boolean = false,
    val readingRulerPosition: Float = 0.5f,
    val volumeButtonsTurnPages: Boolean = false,
    val invertVolumeButtons: Boolean = false,
    val keepScreenOn: Boolean = false,
    val orientation: ReaderOrientation = ReaderOrientation.FOLLOW_SYSTEM,
    val vibrateOnPageTurn: Boolean = false,
    val openPreviousChapterAtEnd: Boolean = true,
    val language: ReaderLanguage = ReaderLanguage.SYSTEM,
)

/**
 * Keeps the ruler position inside the reader: non-finite values go to the middle, others are
 * clamped between 5 % and 95 %.
 */
fun sanitizeReadingRulerPosition(position: Float): Float =
    if (position.isFinite()) position.coerceIn(0.05f, 0.95f) else 0.5f
