/*
 * Defines the two sign-in stages, Email and Code, as enum constants.
 */
package com.calrolia.desktop.remote

enum class SignInStage { Email, Code }
