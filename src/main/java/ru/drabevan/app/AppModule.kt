/*
 * Dagger module providing singletons: a family repository and model files built from the
 * application context, and a text engine with no dependencies.
 */
package ru.drabevan.app

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton
import ru.drabevan.ai.LocalTextEngine
import ru.drabevan.ai.ModelFiles
import ru.drabevan.data.FamilyRepository

@Module
object AppModule {
    /**
     * Singleton scope makes every injection share one repository instance within its component.
     */
    @Provides
    @Singleton
    fun family(@ApplicationContext context: Context): FamilyRepository = FamilyRepository(context)

    @Provides
    @Singleton
    fun models(@ApplicationContext context: Context): ModelFiles = ModelFiles(context)

    @Provides
    @Singleton
    fun text(): LocalTextEngine = LocalTextEngine()
}
