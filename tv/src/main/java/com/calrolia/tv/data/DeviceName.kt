package com.calrolia.tv.data

import java.net.InetAddress

/** This computer's name, as shown in device lists. */
fun deviceName(): String =
    sequenceOf(System.getenv("COMPUTERNAME"), System.getenv("HOSTNAME"), runCatching { InetAddress.getLocalHost().hostName }.getOrNull())
        .firstOrNull { !it.isNullOrBlank() }?.trim() ?: "Calrolia desktop"
