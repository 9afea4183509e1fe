/*
 * Service start setting; Disabled means enabling first, Automatic means no autostart offer.
 */
package com.calrolia.desktop.rescue

enum class ServiceStartType { Automatic, Manual, Disabled, Unknown }
