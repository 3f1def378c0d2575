/*
 * Regex replacement that strips every dot from the match, turning "A.B.C." into "ABC".
 */
package com.caldavia.catalog

import kotlin.text.MatchResult

internal object DottedAcronymCollapser : (MatchResult) -> CharSequence {
    override fun invoke(mr: MatchResult): CharSequence = mr.value.replace(".", "")
}
