/*
 * Holds the listing data for one installed app, plus an optional icon bitmap. Equality and hashing
 * use only the package, so two elements with different names or sizes but the same package count
 * as one in sets and maps. The drawable constructor converts the icon once, when the element is
 * built.
 */
package com.soldadex.fastuninstallapps.model

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

data class ApkElement(
    var name: String,
    var package_apk: String,
    var user_app: Boolean,
    var enabled: Boolean,
    var size: Int,
    var sizeS: String,
    var firstInstall: String,
    var sourceDir: String
) : Comparable<ApkElement> {
    /**
     * Set only by the drawable constructor, and null even then when the drawable reports no
     * intrinsic size.
     */
    var image: Bitmap? = null

    constructor(
        name: String,
        package_apk: String,
        user_app: Boolean,
        enabled: Boolean,
        size: Int,
        sizeS: String,
        firstInstall: String,
        sourceDir: String,
        drawable: Drawable
    ) : this(name, package_apk, user_app, enabled, size, sizeS, firstInstall, sourceDir) {
        this.image = getBitmapIcon(drawable)
    }

    fun isUser_app(): Boolean {
        return user_app
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    // Returns null when the drawable has no intrinsic size.
    private fun getBitmapIcon(icon: Drawable): Bitmap? {
        var bitmap: Bitmap? = null
        if (icon.getIntrinsicHeight() > 0 && icon.getIntrinsicWidth() > 0) {
            if (icon is BitmapDrawable) {
                bitmap = icon.bitmap
            } else {
                bitmap = Bitmap.createBitmap(
                    icon.intrinsicWidth,
                    icon.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )

                val canvas = Canvas(bitmap!!)
                // The bounds must match the new canvas, or the drawable paints at whatever bounds
                // it already had and may come out clipped or blank.
                icon.setBounds(0, 0, canvas.width, canvas.height)
                icon.draw(canvas)
            }
        }
        return bitmap
    }

    // Two elements are equal when they refer to the same package.
    override fun equals(that: Any?): Boolean {
        return this === that || that != null && this::class.java == that::class.java && package_apk == (that as ApkElement).package_apk
    }

    override fun hashCode(): Int {
        return package_apk.hashCode()
    }

    // User apps sort before system apps, then by name.
    override fun compareTo(other: ApkElement): Int {
        if (user_app && !other.user_app) {
            return -1
        } else if (!user_app && other.user_app) {
            return 1
        } else {
            // String.compareTo is case-sensitive, so among user apps "Maps" sorts before "camera",
            // because uppercase letters have lower codes.
            return name.compareTo(other.name)
        }
    }
}
