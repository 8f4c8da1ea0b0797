package su.quaretec.proxyutility.util

/**
 * Returns true only when the profile was reset. A null workerGuid matches only a null current
 * profile.
 */
fun resetProfileIfCurrent(repository: RouteSettingsRepository, workerGuid: String?): Boolean {
    if (repository.getCurrentProfile() == workerGuid) {
        repository.resetProfile()
        return true
    }
    return false
}
