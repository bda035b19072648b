/*
 * Checks that each field of the app's R classes and the lifecycle library's R classes resolves,
 * through the packaged resources, back to its own type and name under the app package, then
 * formats one string with two numbers.
 */
package app.docreader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun everyRFieldResolvesToThePackagedResourceOfItsTypeAndName() {
        val resources = RuntimeEnvironment.getApplication().resources
        var checked = 0
        for ((rClass, pkg) in listOf(R::class.java to "app.docreader", androidx.lifecycle.runtime.R::class.java to "app.docreader")) {
            for (type in rClass.declaredClasses) {
                for (field in type.declaredFields) {
                    val id = field.getInt(null)
                    // Style names use dots where R field names use underscores, so a field
                    // Theme_App must resolve to style/Theme.App.
                    val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                    assertEquals("$pkg:${type.simpleName}/$name", resources.getResourceName(id))
                    checked++
                }
            }
        }
        // Keeps the loops from passing with nothing checked.
        assertTrue(checked > 200)
        assertEquals("Page 3 of 9", resources.getString(R.string.page_of_count, 3, 9))
    }
}
