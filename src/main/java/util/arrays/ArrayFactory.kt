/*
 * Makes a null-filled array of size elements with reference's runtime element type.
 */
package util.arrays

@Suppress("UNCHECKED_CAST")
fun <T> arrayOfNulls(reference: Array<T>, size: Int): Array<T?> {
    return java.lang.reflect.Array.newInstance(reference.javaClass.componentType, size) as Array<T?>
}
