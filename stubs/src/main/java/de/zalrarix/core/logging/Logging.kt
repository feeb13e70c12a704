// Stands in for the maker's logging library (de.zalrarix.core.logging); hands on to java.util.logging.
package de.zalrarix.core.logging

import java.util.logging.Level

class Logger(private val logger: java.util.logging.Logger) {

    fun error(e: Throwable? = null, msg: () -> String) = log(Level.SEVERE, e, msg)

    fun warn(msg: () -> String) = log(Level.WARNING, null, msg)

    fun debug(msg: () -> String) = log(Level.FINE, null, msg)

    private fun log(level: Level, e: Throwable?, msg: () -> String) {
        if (logger.isLoggable(level)) logger.log(level, msg(), e)
    }
}

/**
 * Logger named after the class whose (companion) initializer calls it.
 */
fun logging(): Logger {
    val caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).callerClass
    return Logger(java.util.logging.Logger.getLogger(caller.name.removeSuffix("\$Companion")))
}
