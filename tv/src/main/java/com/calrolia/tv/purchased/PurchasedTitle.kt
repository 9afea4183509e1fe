package com.calrolia.tv.purchased

/** A title bought in a store, watched there; [watchUrl] opens it. */
data class PurchasedTitle(val title: String, val watchUrl: String?)
