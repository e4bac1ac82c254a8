package de.lornerex.melodia.theme

import kotlinx.serialization.Serializable

/** Ein geteiltes Design (Community bzw. eigene Designs); [data] ist der gespeicherte Entwurf. */
@Serializable
data class SharedTheme(
    val id: Int = 0,
    val name: String = "",
    val description: String? = null,
    val author: String = "",
    val data: ThemeDraft = ThemeDraft(),
    val likes: Int = 0,
    val liked: Boolean = false,
    val public: Boolean = false,
    val uses: Int = 0,
)
