/*
 * Opens the MMKV store with ID "SERVER_RAW" in multi-process mode, encrypted with the key from
 * MMKVEncryptionUtils.
 */
package su.quaretec.proxyutility.util

import com.tencent.mmkv.MMKV
import su.quaretec.proxyutility.util.protection.MMKVEncryptionUtils

internal object ServerRawStorageFactory : Function0<MMKV> {
    override operator fun invoke(): MMKV =
        MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE, MMKVEncryptionUtils.getEncryptionKey())
}
