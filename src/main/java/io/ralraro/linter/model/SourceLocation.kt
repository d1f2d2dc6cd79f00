/*
 * Locates a finding inside a source by its reference and a pointer rooted at #. The string
 * constructor normalizes the pointer before init checks it. child, key and withPointer derive new
 * locations by copy, and every one except key clears reportOnKey.
 */
package io.ralraro.linter.model

data class SourceLocation(
    val source: SourceRef,
    val pointer: String? = null,
    val reportOnKey: Boolean = false,
) {
    /**
     * Accepts loose pointer forms such as null, blank, "/a" or "a,b", and normalizes them so that
     * init's # check passes.
     */
    constructor(
        source: String,
        pointer: String? = null,
        reportOnKey: Boolean = false,
    ) : this(
        source = SourceRef(source),
        pointer = normalizePointer(pointer),
        reportOnKey = reportOnKey,
    )

    init {
        pointer?.let {
            require(it.startsWith("#")) { "JSON pointer must start with #: $it" }
        }
    }

    /**
     * The segment is escaped first, so "a/b" under "#/paths" becomes "#/paths/a~1b".
     */
    fun child(segment: String): SourceLocation {
        val escaped = escapePointerFragment(segment)
        return copy(pointer = joinPointer(pointer, escaped), reportOnKey = false)
    }

    fun child(segment: Int): SourceLocation {
        return copy(pointer = joinPointer(pointer, segment.toString()), reportOnKey = false)
    }

    fun key(): SourceLocation {
        return copy(reportOnKey = true)
    }

    fun withPointer(pointer: String?): SourceLocation {
        return copy(pointer = normalizePointer(pointer), reportOnKey = false)
    }

    companion object {
        /**
         * The key is appended unescaped: a null or root base gives "#/key", and "#/a" gives
         * "#/a/key". An anchored base is kept as is, so a segment "a,b" is not split again.
         */
        fun joinPointer(base: String?, key: String): String {
            val normalized = base?.takeIf { it == "#" || it.startsWith("#/") }?.removeSuffix("/") ?: normalizePointer(base) ?: "#"
            return when {
                normalized == "#" || normalized == "#/" -> "#/$key"
                else -> "$normalized/$key"
            }
        }

        /**
         * "~" is replaced before "/" so that the "~" introduced by "~1" is not escaped again.
         */
        fun escapePointerFragment(fragment: String): String {
            return fragment.replace("~", "~0").replace("/", "~1")
        }

        /**
         * Strips trailing slashes and adds a missing "#/", so "/paths/" and "paths" both become
         * "#/paths"; null stays null, and blank or "/" becomes "#/".
         */
        fun normalizePointer(pointer: String?): String? {
            if (pointer == null) return null
            if (pointer.isBlank()) return "#/"
            val withRoot = when {
                pointer == "#" -> "#/"
                pointer == "#/" -> "#/"
                pointer.startsWith("#/") -> pointer.removeSuffix("/")
                pointer.startsWith("/") -> "#" + pointer.removeSuffix("/")
                else -> "#/" + pointer.removePrefix("#").removePrefix("/").removeSuffix("/")
            }
            // A comma-separated path without slashes is treated as a list of segments
            return if (withRoot == "#") {
                "#/"
            } else if (withRoot.startsWith("#/")) {
                val path = withRoot.removePrefix("#/")
                // "a,b" becomes "#/a/b", but "a/b,c" keeps its comma.
                if (path.contains(',') && !path.contains('/')) {
                    "#/" + path.replace(",", "/")
                } else {
                    withRoot
                }
            } else {
                withRoot
            }
        }
    }
}
