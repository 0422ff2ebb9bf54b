/*
 * Sets Json builder options: pretty-printed output, default values encoded, unknown keys ignored,
 * lenient parsing.
 */
package unnamed

import kotlinx.serialization.json.JsonBuilder

internal object ContextUtilsJsonClosure : (JsonBuilder) -> Unit {
    override fun invoke(jsonBuilder: JsonBuilder) {
        jsonBuilder.prettyPrint = true
        jsonBuilder.ignoreUnknownKeys = true
        jsonBuilder.encodeDefaults = true
        // Lenient mode also accepts unquoted keys and string values that strict JSON would reject.
        jsonBuilder.isLenient = true
    }
}
