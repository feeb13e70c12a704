// Stands in for the maker's services library (de.zalrarix.mpcore.boot.services); hands on to java.util.ServiceLoader.
package de.zalrarix.mpcore.boot.services

import java.util.ServiceLoader

object Services {

    fun <T> loadUniqueImplementation(type: Class<T>): T {
        val implementations = ServiceLoader.load(type).toList()
        check(implementations.size == 1) {
            "Expected exactly one implementation of ${type.name}, found ${implementations.size}."
        }
        return implementations[0]
    }
}
