/*
 * Collapses every group and its subscription, saves the collapsed state, then pushes the group
 * list to observers so the UI redraws.
 */
package su.quaretec.proxyutility.viewmodel

import com.google.gson.Gson

suspend fun hideAll(viewModel: MainViewModel) {

    val editor = viewModel.storage.editor
    editor.putBoolean("storageExpandStatus", false)
    editor.apply()

    // Each subscription is saved as JSON under its group's subId.
    viewModel.groups.forEach { cache ->
        cache.setExpanded(false)
        cache.getSubscription()?.setExpanded(false)
        // 将更改写入到持久化存储
        viewModel.profileStore().putString(cache.getSubId(), Gson().toJson(cache.getSubscription()))
    }

    // 通知数据变更，触发 UI 更新
    viewModel.groupsLiveData.k(viewModel.groups)
}
