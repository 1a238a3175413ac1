/*
 * Turns a point's loosely typed JSON payload into unlock rules, with defaults for any gaps, and
 * builds JSON objects with string values.
 */
package app.valrodex.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

fun PointDto.unlockRules(): UnlockRules {
  val root = payload as? JsonObject ?: return UnlockRules()
  val unlock = root["unlock"]?.jsonObject
  // Blank entries are dropped, and an empty or absent list means gps.
  val methods = unlock?.get("methods")?.jsonArray
    ?.mapNotNull { it.jsonPrimitive.contentOrNull }
    ?.filter { it.isNotBlank() }
    ?.takeIf { it.isNotEmpty() }
    ?: listOf("gps")
  // A radius that is zero, negative or not a number falls back to 45.
  val radius = unlock?.get("radiusMeters")?.jsonPrimitive?.doubleOrNull
    ?.takeIf { it > 0 }
    ?: 45.0
  // A puzzle under unlock takes precedence over a top-level one, and the prompt falls back to
  // question.
  val puzzle = unlock?.get("puzzle")?.jsonObject ?: root["puzzle"]?.jsonObject
  val prompt = puzzle?.get("prompt")?.jsonPrimitive?.contentOrNull
    ?: puzzle?.get("question")?.jsonPrimitive?.contentOrNull
  val answerHash = puzzle?.get("answerHash")?.jsonPrimitive?.contentOrNull
  // Either an answer hash or a puzzle method sets hasPuzzle.
  return UnlockRules(
    methods = methods,
    radiusMeters = radius,
    puzzlePrompt = prompt,
    hasPuzzle = answerHash != null || methods.contains("puzzle"),
    answerHash = answerHash,
  )
}

/**
 * Later duplicate keys overwrite earlier ones, so (a,1),(a,2) gives a=2.
 */
fun jsonObjectOf(vararg pairs: Pair<String, String>): JsonObject =
  JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) })
