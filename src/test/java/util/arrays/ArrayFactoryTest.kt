/*
 * Checks that arrayOfNulls, given a sample array and a size, returns that many null slots typed
 * like the sample's component class.
 */
package util.arrays

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ArrayFactoryTest {

    @Test
    fun arrayOfNulls_isTypedLikeReference() {
        val array = arrayOfNulls(arrayOf("a"), 3)
        assertEquals(3, array.size)
        assertTrue(array.all { it == null })
        assertEquals(String::class.java, array.javaClass.componentType)
    }
}
