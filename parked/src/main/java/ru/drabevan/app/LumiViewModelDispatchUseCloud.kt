package ru.drabevan.app

private suspend fun LumiViewModel.dispatchUseCloud() {
    // getOrThrow rethrows the failure instead of passing a Result on.
    family.useCloudFamily().getOrThrow()
}
