package ru.drabevan.app

import android.app.Application
import androidx.work.Configuration
import dagger.hilt.android.HiltAndroidApp

/**
 * Hilt needs this annotated Application as the root of dependency injection.
 * WorkManager is configured here on first use: no library manifest (startup provider) is merged in.
 */
@HiltAndroidApp(Application::class)
class LumiApplication : Hilt_LumiApplication(), Configuration.Provider {
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()
}
