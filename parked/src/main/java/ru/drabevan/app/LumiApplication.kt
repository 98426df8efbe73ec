package ru.drabevan.app

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt needs this annotated Application as the root of dependency injection.
 */
@HiltAndroidApp
class LumiApplication : Application()
