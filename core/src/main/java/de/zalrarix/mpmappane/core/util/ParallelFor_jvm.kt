/*
 * Runs body for each index from 0 until count concurrently, in no fixed order.
 */
package de.zalrarix.mpmappane.core.util

import java.util.stream.IntStream

fun parallelFor(count: Int, body: (Int) -> Unit) {
    IntStream.range(0, count).parallel().forEach { body(it) }
}
