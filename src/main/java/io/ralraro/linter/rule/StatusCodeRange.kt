/*
 * Turns a three-digit code from 100 to 599, such as "404", into "4XX"; returns anything else
 * unchanged.
 */
@file:JvmName("ResponseContainsPropertyRuleKt")

package io.ralraro.linter.rule

internal fun statusCodeRange(statusCode: String): String =
    if (statusCode.matches(Regex("[1-5][0-9][0-9]"))) {
        "${statusCode.first()}XX"
    } else {
        statusCode
    }
