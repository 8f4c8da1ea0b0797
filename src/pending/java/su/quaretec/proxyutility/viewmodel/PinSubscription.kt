package su.quaretec.proxyutility.viewmodel

/**
 * Toggles the single pin: the pinned subId unpins, and any other subId replaces it, so at most one
 * is stored.
 */
fun pinSubscription(viewModel: MainViewModel, subId: String) {
    // 检查是否已有置顶的 subId
    val exists = viewModel.storage.prefs.contains("pinSubIdInStorage")

    if (exists) {
        // 读取之前置顶的 subId，如果被点击的 subId 与之前一致，则取消置顶
        val currentSubId = viewModel.storage.getString("pinSubIdInStorage") ?: throw IllegalArgumentException("Required value was null.")
        if (currentSubId == subId) {
            // 如果已经置顶，则取消置顶并删除存储的 subId
            viewModel.storage.remove("pinSubIdInStorage")
        } else {
            // 如果之前置顶的 subId 和当前 subId 不一样，则更新为新的 subId
            viewModel.storage.putString(  "pinSubIdInStorage", subId)
        }

    } else {
        // 一个 subId 都没有被置顶的情况下，设置这个 subId
        viewModel.storage.putString( "pinSubIdInStorage", subId)
    }

    // 通知数据变化
    viewModel.groupsLiveData.k(viewModel.groups)
}
