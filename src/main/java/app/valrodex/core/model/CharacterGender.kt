/*
 * Three gender values for a character; ordinals and entry order follow the declaration.
 */
package app.valrodex.core.model

enum class CharacterGender { Female, Male, Other }
