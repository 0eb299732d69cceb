/*
 * Defines the actions the app can apply to a package, each with a string key and a numeric id, and
 * turns either one back into its constant, giving null for any key or id not listed.
 */
package com.soldadex.fastuninstallapps.logic

enum class FU_Action(var key: String, var id: Int) {
    UNINSTALL("uninstall", 0),
    UNINSTALL_ROOT("uninstall_root", 1),
    DISABLE("disable", 2),
    ENABLE("enable", 3),
    APK_EXTRACTOR("apk_extractor", 4);

    companion object{
        fun getFU_Action(key: String) : FU_Action?
        {
            return when(key){
                UNINSTALL.key -> UNINSTALL
                UNINSTALL_ROOT.key -> UNINSTALL_ROOT
                DISABLE.key -> DISABLE
                ENABLE.key -> ENABLE
                APK_EXTRACTOR.key -> APK_EXTRACTOR
                else -> null
            }
        }
        /**
         * Ids follow declaration order from 0 to 4, so 3 gives ENABLE and 5 gives null.
         */
        fun getFU_Action(id:Int) : FU_Action?
        {
            return when(id){
                0 -> UNINSTALL
                1 -> UNINSTALL_ROOT
                2 -> DISABLE
                3 -> ENABLE
                4 -> APK_EXTRACTOR
                else -> null
            }
        }
    }
}
