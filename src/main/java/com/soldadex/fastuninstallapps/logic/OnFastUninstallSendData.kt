/*
 * Callback through which app lists and disabled apps are handed over.
 */
package com.soldadex.fastuninstallapps.logic

import com.soldadex.fastuninstallapps.model.ApkElement

interface OnFastUninstallSendData {
    fun setElements(elements: List<ApkElement>, typeApp: TypeApp)
    fun setDisableApps(app: List<ApkElement>)
}
