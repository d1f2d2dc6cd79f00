/*
 * Pairs a possibly null example value with its location and an optional from location.
 */
package io.ralraro.linter.internal.ast

import io.ralraro.linter.internal.model.SourceLocation

data class ExampleCandidate(val value: Any?, val location: SourceLocation, val from: SourceLocation? = null)
