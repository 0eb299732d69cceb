/*
 * Checks the small rules the screens rely on, in isolation: the size text RetrieveApks derives
 * from apk files, ApkElement ordering and equality, lookups in FU_Action and TypeApp, and the
 * activity's search filter.
 */
package com.soldadex.fastuninstallapps

import com.soldadex.fastuninstallapps.controller.FastUninstallApps_Activity
import com.soldadex.fastuninstallapps.logic.FU_Action
import com.soldadex.fastuninstallapps.logic.RetrieveApks
import com.soldadex.fastuninstallapps.logic.TypeApp
import com.soldadex.fastuninstallapps.model.ApkElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * Only name, package and user flag vary; all other fields are fixed.
     */
    private fun element(name: String, pkg: String, user: Boolean = true) =
            ApkElement(name, pkg, user, true, 0, "0 KB", "", "")

    @Test
    fun sizeTextIsKilobytesBelowAMegabyteThenWholeMegabytes() {
        Device.install("com.example.small", "Small", bytes = 1023 * 1024)
        Device.install("com.example.big", "Big", bytes = 1536 * 1024)
        File(Device.install("com.example.gone", "Gone").sourceDir).delete()
        // execute() is called directly, so the lookup runs on the test thread and returns the map
        // of lists by type.
        val sizes = RetrieveApks(RuntimeEnvironment.getApplication()).execute()!![TypeApp.USER_APP]!!
                .associate { it.package_apk to it.sizeS }

        assertEquals("1023 KB", sizes["com.example.small"])
        // 1536 KB is 1.5 MB but shows as whole megabytes, "1 MB".
        assertEquals("1 MB", sizes["com.example.big"])
        // An apk file that is gone gives "0 KB" instead of an error.
        assertEquals("0 KB", sizes["com.example.gone"])
    }

    @Test
    fun elementsSortUserAppsFirstThenByNameAndAreEqualByPackage() {
        val sorted = listOf(element("Alpha", "s.a", user = false), element("Zeta", "u.z"), element("Beta", "u.b")).sorted()
        // User apps come first, then each group is sorted by name.
        assertEquals(listOf("u.b", "u.z", "s.a"), sorted.map { it.package_apk })
        // Equality goes by package alone; name and user flag are ignored.
        assertEquals(element("One", "same.pkg"), element("Other", "same.pkg", user = false))
        assertNotEquals(element("One", "a.pkg"), element("One", "b.pkg"))
    }

    @Test
    fun lookupsFindKnownKeysAndCodesOnly() {
        assertEquals(FU_Action.UNINSTALL_ROOT, FU_Action.getFU_Action("uninstall_root"))
        // Codes are numbers: 4 is APK_EXTRACTOR, and 5 has no action.
        assertEquals(FU_Action.APK_EXTRACTOR, FU_Action.getFU_Action(4))
        assertNull(FU_Action.getFU_Action("format"))
        assertNull(FU_Action.getFU_Action(5))
        assertEquals(TypeApp.SYSTEM_APP, TypeApp.getType("SYSTEM_APP"))
        assertEquals(TypeApp.USER_APP, TypeApp.getType(0))
        // getType by code gives null for DISABLE_APP's ordinal.
        assertNull(TypeApp.getType(TypeApp.DISABLE_APP.ordinal))
        // An unknown name makes TypeApp.getType throw, whereas FU_Action returns null.
        assertTrue(runCatching { TypeApp.getType("GAMES") }.isFailure)
    }

    @Test
    fun filterMatchesNameOrPackage() {
        // Built but not created, so filter needs no layout or load.
        val activity = Robolectric.buildActivity(FastUninstallApps_Activity::class.java).get()
        val notes = element("Notes", "com.example.notes")
        val phone = element("Phone", "com.android.phone", user = false)
        val apps = mapOf(TypeApp.USER_APP to listOf(notes), TypeApp.SYSTEM_APP to listOf(phone))

        assertEquals(listOf(phone), activity.filter("Pho", apps))
        assertEquals(listOf(notes), activity.filter("example", apps))
        // An empty query matches everything, in the map's order.
        assertEquals(listOf(notes, phone), activity.filter("", apps))
        // Matching is case-sensitive, so "PHONE" finds nothing.
        assertEquals(emptyList<ApkElement>(), activity.filter("PHONE", apps))
        // A null map gives an empty list.
        assertEquals(emptyList<ApkElement>(), activity.filter("Notes", null))
    }
}
