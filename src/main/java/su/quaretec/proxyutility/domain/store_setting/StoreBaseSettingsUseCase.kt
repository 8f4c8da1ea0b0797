/*
 * Holds the default MMKV instance, fetched on first access of mmkv.
 */
package su.quaretec.proxyutility.domain.store_setting

import com.tencent.mmkv.MMKV

class StoreBaseSettingsUseCase {

    val mmkv = lazy { MMKV.defaultMMKV() }
}
