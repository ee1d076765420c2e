@file:JvmName("ArraysKt")

package kotlin.collections

import java.io.IOException

/**
 * Copies bytes from the subrange [startIndex] (inclusive) to [endIndex] (exclusive) of this array
 * into the [destination] array, starting at index 0 of [destination].
 *
 * @param startIndex the beginning (inclusive) of the subrange to be copied.
 * @param endIndex the end (exclusive) of the subrange to be copied.
 * @return [destination] array.
 *
 * @throws IndexOutOfBoundsException or [IllegalArgumentException] when [startIndex] or [endIndex] are out of range of this array indices,
 * or when [startIndex] is greater than [endIndex].
 *
 * @throws IndexOutOfBoundsException when the subrange doesn't fit into the [destination] array starting at index 0.
 *
 * @throws IllegalArgumentException when the original array range and the destination range
 * represent the same array and overlap.
 * */
public inline fun ByteArray.`copyInto$default`(destination: ByteArray, startIndex: Int, endIndex: Int): ByteArray {
    
    // The destination offset is fixed at 0. For example, startIndex 2 and endIndex 5 write three
    // bytes into destination[0..2].
    return copyInto(destination, 0, startIndex, endIndex)
    
}

/**
 * Copies elements of this array or its subrange to the specified [destination] array.
 * The elements are copied into [destination] array starting at the specified [destinationOffset].
 * If the source and destination array ranges overlap, works as if the elements of this array were first copied into a temporary array,
 * and then all elements are copied from that temporary array into [destination].
 *
 * @param destinationOffset the starting offset in the target array.
 * @param startIndex the beginning (inclusive) of the subrange to be copied.
 * @param endIndex the end (exclusive) of the subrange to be copied.
 * @param mask bit flags: 2, 4 and 8 make [destinationOffset], [startIndex] and [endIndex]
 * fall back to 0, 0 and the size of this array respectively.
 * @return [destination] array.
 *
 * @throws IndexOutOfBoundsException or [IllegalArgumentException] when [startIndex] or [endIndex] are out of range of this array indices,
 * or when [startIndex] is greater than [endIndex].
 *
 * @throws IndexOutOfBoundsException when the subrange doesn't fit into the [destination] array starting at the specified [destinationOffset],
 * or when that index is out of the [destination] array indices range.
 *
 * @throws IllegalArgumentException when the original array range and the destination range represent the same array and overlap.
 * */
public inline fun <T> Array<T>.`copyInto$default`(destination: Array<T>, destinationOffset: Int, startIndex: Int, endIndex: Int, mask: Int): Array<T> {
    
    // Each set bit in mask discards the passed value and uses the default instead, so callers may
    // pass anything in those slots. For example, mask 14 copies the whole array to index 0 of
    // destination.
    return copyInto(
        destination,
        if (mask and 2 != 0) 0 else destinationOffset,
        if (mask and 4 != 0) 0 else startIndex,
        if (mask and 8 != 0) this.size else endIndex
    )
    
}

/**
 * Fills this whole array with zeros.
 * */
public inline fun IntArray.`fill$default`(): Unit {
    // Without explicit bounds the whole array is filled; an empty array is left unchanged.
    return fill(0)
}

/**
 * Fills this whole array with the specified [element] value.
 * */
public inline fun <T> Array<T>.`fill$default`(element: T): Unit {
    // Every slot ends up holding the same element reference.
    return fill(element)
}

/**
 * Appends the string from all the elements, each mapped by [transform], separated by ", "
 * and enclosed in "<" and ">", to the given [buffer].
 */
@Throws(IOException::class)
public inline fun <T, A : Appendable> Array<out T>.`joinTo$default`(buffer: A, noinline transform: (T) -> CharSequence): A {
    // The separator is not passed here, so the ", " default applies. Writing to an Appendable may
    // throw IOException, which is why the function is marked with @Throws.
    return joinTo(buffer, prefix = "<", postfix = ">", transform = transform)
}
