/*
 * Holds the default MMKV instance, fetched lazily on first use of mmkv.
 */
package su.quaretec.proxyutility.domain.store_setting

import com.tencent.mmkv.MMKV

class StoreHWIDEnableUseCase {

    val mmkv = lazy { MMKV.defaultMMKV() }
}
