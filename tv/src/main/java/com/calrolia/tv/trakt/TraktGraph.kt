package com.calrolia.tv.trakt

/** The Trakt integration, when this install has one. */
interface TraktGraph
