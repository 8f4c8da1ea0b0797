/*
 * ViewModel that keeps language screen state in a private MutableStateFlow starting with no
 * focused item, and exposes it read-only through StateHolder.
 */
package su.quaretec.proxyutility.feature.language

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import su.quaretec.proxyutility.interfaces.StateHolder

class LanguageViewModel : ViewModel(), StateHolder<LanguageState> {

    private val mutableState = MutableStateFlow(LanguageState(focusedItem = null))
    override val state = mutableState.asStateFlow()
}
