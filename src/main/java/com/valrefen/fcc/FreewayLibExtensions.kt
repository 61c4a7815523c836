/*
 * Converts a nullable Boolean to YesNoParam: only true yields YES, while null and false yield NO.
 */
package com.valrefen.fcc

import com.valrefen.network.freeway.models.YesNoParam

internal fun Boolean?.toYesNoParam(): YesNoParam {
    return if (this == true) {
        YesNoParam.YES
    } else {
        YesNoParam.NO
    }
}
