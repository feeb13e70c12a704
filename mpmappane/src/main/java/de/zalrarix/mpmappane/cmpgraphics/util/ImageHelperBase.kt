package de.zalrarix.mpmappane.cmpgraphics.util

open class ImageHelperBase {
    fun encodedImageDataFromResource(name: String): ByteArray {
        var resource = ImageHelperBase::class.java.getResource(name)!!

        return resource.readBytes()
    }
}
