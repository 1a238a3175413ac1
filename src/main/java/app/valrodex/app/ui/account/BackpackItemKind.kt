package app.valrodex.app.ui.account

enum class BackpackItemKind {
    /** A collected find point. */
    FIND,

    /**
     * Non-find kinds get a picture or monogram icon, never the find marker.
     */
    CLOTHING,

    GADGET,
}
