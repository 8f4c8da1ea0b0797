/*
 * Enumerates the two geo data files, each with the file name it is stored under.
 */
package su.quaretec.proxyutility.util.enums

enum class GeoFileType(val fileName: String) {
    GEOSITE("geosite.dat"),
    GEOIP("geoip.dat"),
}
