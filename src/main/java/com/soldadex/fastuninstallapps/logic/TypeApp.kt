/*
 * Names three kinds of app and maps a stored name or an integer code back to a kind.
 */
package com.soldadex.fastuninstallapps.logic

enum class TypeApp {
    USER_APP,
    SYSTEM_APP,
    DISABLE_APP;

    companion object {
        /**
         * valueOf throws IllegalArgumentException for a name that is not an exact constant.
         */
        fun getType(type: String): TypeApp {
            return TypeApp.valueOf(type)
        }

        /**
         * Codes are ordinals: 0 gives USER_APP, 1 gives SYSTEM_APP, and any other value, including
         * DISABLE_APP's 2, gives null.
         */
        fun getType(code: Int): TypeApp? {
            if (code == USER_APP.ordinal)
                return USER_APP
            else if (code == SYSTEM_APP.ordinal)
                return SYSTEM_APP

            return null
        }
    }
}
