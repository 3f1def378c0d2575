/*
 * Replacement function for Regex.replace that swaps a match for arPartDigits' value for group 1,
 * padded with spaces.
 */
package com.caldavia.catalog

class TmdbTitleReplacer(private val arPartDigits: Map<String, String>) : (MatchResult) -> CharSequence {
    override fun invoke(mr: MatchResult): CharSequence {
        // A key with no entry gives an empty string, so the match becomes two spaces.
        val digit = arPartDigits[mr.groupValues[1]].orEmpty()
        return " $digit "
    }
}
