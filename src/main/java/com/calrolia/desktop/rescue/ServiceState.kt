/*
 * Observed service state; only Stopped leads to a start offer.
 */
package com.calrolia.desktop.rescue

enum class ServiceState { Running, Stopped, Starting, Stopping, Unknown }
