package app.valrodex.core.character

// Body-grid authoring helper with the default zone, hide and color.
private fun box(cx: Float, cy: Float, cz: Float, sx: Float, sy: Float, sz: Float) =
    BlockyProps.box(cx, cy, cz, sx, sy, sz)
