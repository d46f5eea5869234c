/*
 * Plain integer equality: matches(3, 3) is true, matches(3, 4) false.
 */
package io.talbevo.sdk

object Ordinals {
    fun matches(a: Int, b: Int): Boolean = a == b
}
