/*
 * Lets shared code reach a running service: start or stop it, read traffic stats, and protect
 * sockets by file descriptor.
 */
package su.quaretec.proxyutility.service

import android.app.Service
import android.content.pm.PackageManager

import java.io.IOException

import su.quaretec.proxyutility.dto.ServerConfig

interface ServiceControl {
    fun getService(): Service

    fun stopService()

    @Throws(PackageManager.NameNotFoundException::class, IOException::class)
    fun startService(serverConfig: ServerConfig?)

    fun getTrafficStats(): Long

    fun protectSocket(fd: Int): Boolean
}
