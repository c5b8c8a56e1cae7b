package space.pelnerio.ghostly.support

/**
 * Reads the values of a parsed JSON object (Klaxon gives String, Int, Long, Double, Boolean,
 * BigInteger or null) as the type a model field needs, whatever type the server sent: numbers may
 * come as strings and strings as numbers. A missing or unreadable value gives "", 0 or the default.
 */
object SerializationUtils {

    fun processString(value: Any?): String = when (value) {
        null -> ""
        is String -> value
        // 12.0 reads as "12", so an id sent as a float matches its string form
        is Double, is Float -> (value as Number).toDouble().let {
            if (it % 1.0 == 0.0 && Math.abs(it) < Long.MAX_VALUE) it.toLong().toString() else it.toString()
        }
        else -> value.toString()
    }

    fun processInt(value: Any?): Int = when (value) {
        is Int -> value
        is Number -> value.toInt()
        is Boolean -> if (value) 1 else 0
        is String -> value.trim().let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() ?: 0 }
        else -> 0
    }

    fun processBoolean(value: Any?, default: Boolean): Boolean = when (value) {
        is Boolean -> value
        is Number -> value.toDouble() != 0.0
        is String -> when (value.trim().lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> default
        }
        else -> default
    }
}
