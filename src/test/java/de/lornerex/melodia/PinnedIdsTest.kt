package de.lornerex.melodia

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Every field of the committed R.java names, in the resources Robolectric loads, a resource of that type and name. */
@RunWith(RobolectricTestRunner::class)
class PinnedIdsTest {
    @Test
    fun everyCommittedIdResolvesToItsResource() {
        val res = RuntimeEnvironment.getApplication().resources
        val fields = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.map { Triple(type.simpleName, it.name, it.getInt(null)) }
        }
        assertEquals(28, fields.size)
        for ((type, name, id) in fields) {
            assertEquals("$type/$name", type, res.getResourceTypeName(id))
            assertEquals(if (type == "style") name.replace('_', '.') else name, res.getResourceEntryName(id))
        }
    }
}
