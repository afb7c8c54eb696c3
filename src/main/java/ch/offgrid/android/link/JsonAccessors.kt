/*
 * Reads typed values out of parsed JSON without throwing: each accessor checks the element's JSON
 * kind before converting, so a missing key, an explicit null or a value of the wrong kind gives
 * null. The key readers on JsonObject build on stringOrNull and longOrNullSafe, and the top-level
 * function forms forward to them.
 */
package ch.offgrid.android.link

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlin.math.roundToInt

/** Null- and type-safe accessors for JSON values; missing or mistyped values yield null. */

fun JsonElement?.asObject(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

/**
 * Only quoted strings count; the number 5 gives null.
 */
fun JsonElement.stringOrNull(): String? =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/**
 * Only unquoted whole numbers count; "42" in quotes or 1.5 gives null.
 */
fun JsonElement.longOrNullSafe(): Long? =
    (this as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

fun JsonObject.str(key: String): String? = this[key]?.takeIf { it !is JsonNull }?.stringOrNull()

fun JsonObject.long(key: String): Long? = this[key]?.takeIf { it !is JsonNull }?.longOrNullSafe()

/**
 * Narrows with toInt, which keeps the low 32 bits, so 4294967295 reads as -1.
 */
fun JsonObject.int(key: String): Int? = long(key)?.toInt()

fun JsonObject.double(key: String): Double? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.contentOrNull?.toDoubleOrNull()

fun JsonObject.bool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

fun JsonObject.isNull(key: String): Boolean = this[key] is JsonNull

/**
 * Ties round toward positive infinity: -67.5 becomes -67.
 */
fun JsonObject.dbm(key: String): Int? = double(key)?.roundToInt()

/** Same as [int]. */
fun JsonObject.int_(key: String): Int? = int(key)

/** Same as [long]; takes unsigned 32-bit values such as 4294967295. */
fun JsonObject.long_(key: String): Long? = long(key)

/** Same as [double]. */
fun JsonObject.double_(key: String): Double? = double(key)

// Function forms of the accessors above, `str(o, "key")` beside `o.str("key")`; the JVM names keep
// the two forms apart.
@JvmName("strOf") fun str(o: JsonObject?, key: String): String? = o?.str(key)
/**
 * Each gives null when the object itself is null, else forwards to the extension of the same name.
 */
@JvmName("intOf") fun int(o: JsonObject?, key: String): Int? = o?.int(key)
@JvmName("int_Of") fun int_(o: JsonObject?, key: String): Int? = o?.int_(key)
@JvmName("longOf") fun long(o: JsonObject?, key: String): Long? = o?.long(key)
@JvmName("long_Of") fun long_(o: JsonObject?, key: String): Long? = o?.long_(key)
@JvmName("doubleOf") fun double(o: JsonObject?, key: String): Double? = o?.double(key)
@JvmName("double_Of") fun double_(o: JsonObject?, key: String): Double? = o?.double_(key)
@JvmName("boolOf") fun bool(o: JsonObject?, key: String): Boolean? = o?.bool(key)
@JvmName("objOf") fun obj(o: JsonObject?, key: String): JsonObject? = o?.obj(key)
@JvmName("dbmOf") fun dbm(o: JsonObject?, key: String): Int? = o?.dbm(key)
