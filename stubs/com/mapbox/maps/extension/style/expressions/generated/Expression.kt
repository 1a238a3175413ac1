// Stand-in for the Mapbox Maps SDK's style extension (a renderer, not served by the registry);
// it draws nothing. A style expression, held as its operator and arguments.
package com.mapbox.maps.extension.style.expressions.generated

class Expression private constructor(private val parts: List<Any>) {
  override fun toString(): String =
    parts.joinToString(",", "[", "]") { if (it is String) "\"$it\"" else it.toString() }

  companion object {
    @JvmStatic fun eq(left: Expression, right: Expression) = Expression(listOf("==", left, right))

    @JvmStatic fun get(key: String) = Expression(listOf("get", key))

    @JvmStatic fun literal(value: String) = Expression(listOf("literal", value))
  }
}
