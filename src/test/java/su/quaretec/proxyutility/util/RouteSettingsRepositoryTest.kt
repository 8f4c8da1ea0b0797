/*
 * Tests the application's routing profile repository. It covers saving, activating, renaming and
 * deleting profiles, the static load() copy that the core reads, the geo-file warning, and export
 * and import of profiles. Rename and delete also move or remove each profile's geo files
 * directory, which the test checks directly on disk with File.
 */
package su.quaretec.proxyutility.util

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import su.quaretec.proxyutility.HappApplication
import su.quaretec.proxyutility.dto.RouteSettingsCache
import su.quaretec.proxyutility.util.enums.GeoFileType

@RunWith(RobolectricTestRunner::class)
class RouteSettingsRepositoryTest {
    private val repository = HappApplication.instance.routeSettingsRepository

    @Test
    fun saveActivateRenameDelete() = runBlocking {
        // Two profiles are saved so that the rename below can collide with an existing name.
        repository.saveProfile(RouteSettingsCache("home"))
        repository.saveProfile(RouteSettingsCache("work"))
        repository.setActiveProfile("work")
        val work = repository.findProfile("work")!!
        work.settings.remoteDnsIp = "192.0.2.1"
        repository.saveProfile(work)
        assertEquals(listOf("home", "work"), repository.getProfiles().map { it.name })
        // The core reads the active copy, which follows each save of that profile.
        assertEquals("192.0.2.1", RouteSettingsRepository.load()?.settings?.remoteDnsIp)

        // The directory is created so that the rename has something on disk to move.
        File(work.settings.geoFilesPath).mkdirs()
        var renamed: Boolean? = null
        // Renaming onto the existing name "home" reports false through the callback. The assertion
        // right after shows the callback has run by the time renameProfile returns.
        repository.renameProfile("work", "home") { renamed = it }
        assertEquals(false, renamed)
        repository.renameProfile("work", "office") { renamed = it }
        assertEquals(true, renamed)
        val office = repository.findProfile("office")!!
        // The active profile name follows the rename.
        assertEquals("office", repository.activeProfileName())
        // The geo files directory moved to the new profile's path, and the old path no longer
        // exists.
        assertTrue(File(office.settings.geoFilesPath).isDirectory)
        assertFalse(File(work.settings.geoFilesPath).exists())

        repository.deleteProfile(office)
        // Deleting the active profile leaves no active profile and removes its directory.
        assertNull(repository.activeProfileName())
        assertEquals(listOf("home"), repository.getProfiles().map { it.name })
        assertFalse(File(office.settings.geoFilesPath).exists())
    }

    @Test
    fun geoWarningUntilBothFilesAreDownloaded() {
        repository.saveProfile(RouteSettingsCache("work"))
        val work = repository.findProfile("work")!!
        // A freshly saved profile has no downloaded geo files, so the warning shows.
        assertTrue(repository.shouldShowGeoWarning(work))
        File(work.settings.geoFilesPath).mkdirs()
        // Files exist for every GeoFileType, yet the warning stays until both geoipUpdated and
        // geositeUpdated are set.
        GeoFileType.entries.forEach { File(work.settings.geoFilesPath, it.fileName).writeText("cn") }
        work.settings.geoipUpdated = 1L
        assertTrue(repository.shouldShowGeoWarning(work))
        work.settings.geositeUpdated = 1L
        assertFalse(repository.shouldShowGeoWarning(work))
    }

    @Test
    fun exportedProfileImportsBackAndBadTextIsRefused() {
        // The exported text is what importProfile accepts. Arbitrary text is refused with null.
        val link = repository.exportProfile(RouteSettingsCache("shared", RouteSettingsCache.RoutingSettings(proxyDomainRules = mutableListOf("geosite:cn"))))
        assertNull(repository.importProfile("not a profile"))
        val imported = repository.importProfile(link)!!
        // Importing saves the profile under its own name, with its rules kept.
        assertEquals(listOf("geosite:cn"), repository.findProfile("shared")!!.settings.proxyDomainRules)
        // Its files count as older than the profile, so a check downloads them.
        assertTrue(imported.settings.updatedAt!! > 0)
    }
}
