package com.taptap.sdk.servicemanager

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * Gives the one implementation of a service interface, found through META-INF/services.
 */
object ServiceManager {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    fun getService(service: Class<*>): Any? =
        services[service] ?: ServiceLoader.load(service, service.classLoader).firstOrNull()
            ?.let { services.putIfAbsent(service, it) ?: it }
}
