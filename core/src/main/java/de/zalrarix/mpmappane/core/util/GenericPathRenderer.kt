/*
 * Abstract drawing target for a path type P: subclasses create, clear, close and extend paths with
 * moveTo and lineTo.
 */
package de.zalrarix.mpmappane.core.util

abstract class GenericPathRenderer<P> {

    abstract fun newPath(): P
    abstract fun clear(path: P)
    abstract fun close(path: P)
    abstract fun moveTo(x: Double, y: Double, path: P)
    abstract fun lineTo(x: Double, y: Double, path: P)


}
