/*
 * Reads a classpath resource into bytes; a missing resource throws NullPointerException.
 */
package de.zalrarix.mpmappane.cmpgraphics.util

open class ImageHelperBase {
    fun encodedImageDataFromResource(name: String): ByteArray {
        return ImageHelperBase::class.java.getResource(name)!!.readBytes()
    }
}
