/*
 * Locates a spot in a source by a '#'-anchored JSON pointer, plus a flag to report on the key
 * rather than the value. The String constructor normalizes the pointer first; child() appends a
 * segment and clears the flag, and key() sets it.
 */
package io.ralraro.linter.internal.model

data class SourceLocation(
    val source: SourceRef,
    val pointer: String? = null,
    val reportOnKey: Boolean = false
) {
    /**
     * Unlike the primary constructor, this one accepts loose forms such as "/a" or "a,b" and turns
     * them into "#/a" and "#/a/b".
     */
    constructor(source: String, pointer: String? = null, reportOnKey: Boolean = false) : this(SourceRef(source), normalizePointer(pointer), reportOnKey)

    init {
        require(pointer == null || pointer.startsWith("#")) {
            "JSON pointer must start with #: $pointer"
        }
    }

    fun child(segment: String): SourceLocation = copy(
        pointer = joinPointer(pointer, escapePointerFragment(segment)),
        reportOnKey = false
    )

    fun child(segment: Int): SourceLocation = copy(
        pointer = joinPointer(pointer, segment.toString()),
        reportOnKey = false
    )

    fun key(): SourceLocation = copy(reportOnKey = true)

    companion object {
        // The key is not escaped here; a null base gives "#/key", and "#/a" with "b" gives
        // "#/a/b". An anchored base is kept as is, so a segment "a,b" is not split again.
        fun joinPointer(base: String?, key: String): String {
            val current = base?.takeIf { it == "#" || it.startsWith("#/") }?.removeSuffix("/") ?: normalizePointer(base) ?: "#"
            return if (current == "#" || current == "#/") {
                "#/$key"
            } else {
                "$current/$key"
            }
        }

        // Escapes '~' and '/' so the segment can be used as a single JSON pointer token.
        fun escapePointerFragment(fragment: String): String {
            // '~' is replaced first so the '~1' made from '/' is not escaped again: "a/b~" becomes
            // "a~1b~0".
            return fragment.replace("~", "~0").replace("/", "~1")
        }

        fun normalizePointer(pointer: String?): String? {
            if (pointer == null) return null
            if (pointer.isBlank()) return "#/"

            val withAnchor = when {
                pointer == "#" -> "#/"
                pointer == "#/" -> "#/"
                pointer.startsWith("#/") -> pointer.removeSuffix("/")
                pointer.startsWith("/") -> "#${pointer.removeSuffix("/")}"
                else -> "#/${pointer.removePrefix("#").removePrefix("/").removeSuffix("/")}"
            }

            // A comma-separated path without any slash is read as a list of segments.
            return when {
                // Reached for the input "/", which the first step turns into "#".
                withAnchor == "#" -> "#/"
                withAnchor.startsWith("#/") && "," in withAnchor.removePrefix("#/") && "/" !in withAnchor.removePrefix("#/") ->
                    "#/${withAnchor.removePrefix("#/").replace(",", "/")}"
                else -> withAnchor
            }
        }
    }
}
