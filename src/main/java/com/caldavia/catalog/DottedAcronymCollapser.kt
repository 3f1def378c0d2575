/*
 * Regex replacement that strips every dot from the match, turning "A.B.C." into "ABC".
 */
package com.caldavia.catalog

internal object DottedAcronymCollapser : (MatchResult) -> CharSequence {
    override fun invoke(mr: MatchResult): CharSequence = mr.value.replace(".", "")
}
