package com.calrolia.desktop.companion.bringup

import org.jellyfin.sdk.model.api.CollectionTypeOptions

/**
 * A library whose existing collection type differs from the type Calrolia
 * planned for it. Jellyfin cannot change a library's type in place, so
 * Calrolia leaves the library as it is.
 */
data class TypeMismatch(
	val folder: MediaFolder,
	/** The name of the existing library. */
	val existingName: String,
	val existingType: CollectionTypeOptions?,
	val plannedType: CollectionTypeOptions,
) {
	/** One line for the receipt. */
	fun render(): String =
		"${folder.name}: library \"$existingName\" is " +
			"${existingType?.serialName ?: "untyped"}, Calrolia would have made it " +
			plannedType.serialName

	/** The sentence shown to the user for this finding. */
	val why: String get() =
		"Your \"$existingName\" library is set to " +
			"${existingType?.serialName ?: "no type"}, and Calrolia would have set " +
			"it to ${plannedType.serialName}. Jellyfin cannot change that without " +
			"deleting and re-adding the library, which would lose what everyone has " +
			"already watched in it - so Calrolia left it exactly as it is."
}
