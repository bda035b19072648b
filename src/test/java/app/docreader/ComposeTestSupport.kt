package app.docreader

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The compose rule launches a plain ComponentActivity, but Robolectric resolves activities only
 * from the app manifest (the ui-test-manifest library's is not merged), so an outer rule registers
 * it with the shadow package manager first. Use [rules] as the test's @get:Rule and [compose] to
 * drive it.
 */
class ComposeTestSupport {
    /**
     * Launches a bare ComponentActivity for tests that compose content directly.
     */
    val compose: AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity> =
        createAndroidComposeRule<ComponentActivity>()

    /**
     * As the outer rule, before() runs before the compose rule starts its activity; the other way
     * round the launch cannot resolve the activity.
     */
    val rules: TestRule = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = RuntimeEnvironment.getApplication()
            // addActivityIfNotPresent keeps this harmless when the activity is already registered.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)
}
