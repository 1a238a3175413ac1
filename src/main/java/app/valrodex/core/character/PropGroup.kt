package app.valrodex.core.character

/** The boxes of one prop, attached to a parent. */
data class PropGroup(
    val parent: String,
    val colorKind: String,
    val boxes: List<PropBox>,
)
