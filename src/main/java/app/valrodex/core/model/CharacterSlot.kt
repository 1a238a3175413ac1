/*
 * Five character slot values; ordinals and entry order follow the declaration, Hair first.
 */
package app.valrodex.core.model

enum class CharacterSlot { Hair, Hat, Top, Bottom, Accessory }
