package de.lornerex.melodia.player

/** Übergangstypen, die als Schnitt behandelt werden. */
internal val CUTS = setOf("cut", "echo", "brake", "build")
