// Stand-in for the Mapbox Maps SDK (a renderer, not served by the registry); it draws nothing.
// Value and Expected: the value box and the result type the map calls take and return.
package com.mapbox.bindgen

/** A boxed style value (string, boolean, number, expression), as handed to the style. */
class Value internal constructor(val contents: Any?) {
  override fun toString(): String = contents.toString()

  companion object {
    @JvmStatic fun valueOf(value: String): Value = Value(value)

    @JvmStatic fun valueOf(value: Boolean): Value = Value(value)
  }
}

/** Either an error or a value. */
class Expected<E, V> internal constructor(val error: E?, val value: V?) {
  val isError: Boolean get() = error != null

  internal companion object {
    fun <E, V> success(value: V): Expected<E, V> = Expected(null, value)

    fun <E, V> failure(error: E): Expected<E, V> = Expected(error, null)
  }
}
