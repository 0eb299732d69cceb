/*
 * Declares one callback that takes an app's name, its package name and an action.
 */
package com.soldadex.fastuninstallapps.controller

import com.soldadex.fastuninstallapps.logic.FU_Action

interface FastUninstallAct {
    fun setAction(name:String, packageName:String, action: FU_Action)
}
