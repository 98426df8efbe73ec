/*
 * Keeps the persisted state of speech recognition models: the catalog, a download record per model
 * and the selected model id. State is loaded from a JSON store in the given directory, or built
 * from the initial catalog, and the constructor reconciles it with the files on disk. A model
 * counts as installed when it is bundled, or when its ready.json matches the signature of its file
 * list and every file has the expected size. Public mutators replace the immutable state as a
 * whole and then write it out.
 */
package ru.drabevan.ai

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SpeechModelRegistry(private val directory: File, initialCatalog: SpeechModelCatalog) {
    private val json=Json{encodeDefaults=true;ignoreUnknownKeys=true}
    private val stateFile=File(directory,"speech-model-store.json")
    /**
     * If the store is missing, unreadable or holds a catalog that fails validation, the registry
     * starts from the initial catalog with the other fields at their defaults.
     */
    @Volatile var state:SpeechModelStoreState=runCatching{json.decodeFromString<SpeechModelStoreState>(stateFile.readText()).also{SpeechCatalogPolicy.validate(it.catalog)}}.getOrDefault(SpeechModelStoreState(initialCatalog))
        private set
    init{
        SpeechCatalogPolicy.validate(initialCatalog)
        // Reconcile stored download states with what is actually on disk
        val downloads=state.catalog.models.associate{
            var download=state.downloads[it.id]?:SpeechModelDownload(it.id,totalBytes=it.bytes)
            // Verified files reset progress to the full size. An INSTALLED record whose files no
            // longer verify becomes FAILED. DOWNLOADING or VERIFYING becomes PAUSED, so nothing
            // appears to be running right after construction.
            download=when{it.bundled->download.copy(status=SpeechDownloadStatus.INSTALLED)
                installed(it)->download.copy(status=SpeechDownloadStatus.INSTALLED,downloadedBytes=it.bytes,totalBytes=it.bytes,error="",workId="")
                download.status==SpeechDownloadStatus.INSTALLED->download.copy(status=SpeechDownloadStatus.FAILED,error="Файл модели отсутствует или изменён")
                download.status in setOf(SpeechDownloadStatus.DOWNLOADING,SpeechDownloadStatus.VERIFYING)->download.copy(status=SpeechDownloadStatus.PAUSED)
                else->download
            }
            it.id to download
        }
        state=state.copy(downloads=downloads)
        // Fall back to the default model when the selected one is not usable
        if(state.catalog.models.none{it.id==state.selectedModelId&&installed(it)})state=state.copy(selectedModelId="vosk-small-ru-0.22")
    }
    /**
     * Any read error counts as not installed. Files are checked by size only; sha256 values reach
     * the check only through the signature text in ready.json.
     */
    fun installed(spec:SpeechModelSpec)= if(spec.bundled)true else File(modelDirectory(directory,spec),"ready.json").let{ready->
        ready.isFile&&runCatching{ready.readText()==speechSignature(spec)}.getOrDefault(false)&&spec.files.all{
            val file=File(modelDirectory(directory,spec),it.fileName)
            file.isFile&&file.length()==it.bytes
        }
    }
    fun activePath():String{
        // Falls back to the basic path when the selected id is not installed or matches more than
        // one entry.
        val selected=state.catalog.models.singleOrNull{it.id==state.selectedModelId&&installed(it)}
        return if(selected!=null)if(selected.bundled)basicPath()else modelDirectory(directory,selected).absolutePath else basicPath()
    }
    fun select(id:String):String{
        val spec=state.catalog.models.singleOrNull{it.id==id}?:error("Модель не найдена")
        // Both the on-disk check and the recorded INSTALLED status are required. An unknown id
        // throws IllegalStateException; a failed requirement throws IllegalArgumentException.
        require(installed(spec)&&state.downloads[id]?.status==SpeechDownloadStatus.INSTALLED){"Сначала загрузите и проверьте модель"}
        state=state.copy(selectedModelId=id);persist();return activePath()
    }
    fun markInstalled(spec:SpeechModelSpec){
        // The spec must carry the same file signature as its catalog entry, so an outdated spec
        // cannot mark a changed model installed.
        require(state.catalog.models.any{it.id==spec.id&&speechSignature(it)==speechSignature(spec)}&&installed(spec))
        updateDownload(SpeechModelDownload(spec.id,SpeechDownloadStatus.INSTALLED,spec.bytes,spec.bytes))
    }
    fun updateCatalog(catalog:SpeechModelCatalog){
        SpeechCatalogPolicy.validate(catalog);val previous=state.catalog.models.associateBy{it.id}
        // Keep download progress only for models whose file set did not change
        state=state.copy(catalog=catalog,downloads=catalog.models.associateBy({it.id},{when{it.bundled->SpeechModelDownload(it.id,SpeechDownloadStatus.INSTALLED)
            // If any file's name, size or hash changed, the signatures differ and progress
            // restarts at zero.
            previous[it.id]?.let(::speechSignature)==speechSignature(it)->state.downloads[it.id]?:SpeechModelDownload(it.id,totalBytes=it.bytes)
            else->SpeechModelDownload(it.id,totalBytes=it.bytes)
        }}))
        if(state.catalog.models.none{it.id==state.selectedModelId&&installed(it)})state=state.copy(selectedModelId="vosk-small-ru-0.22");persist()
    }
    fun updateDownload(download:SpeechModelDownload){require(state.catalog.models.any{it.id==download.id});state=state.copy(downloads=state.downloads+(download.id to download));persist()}
    private fun basicPath()=File(directory,"vosk-model-small-ru-0.22").absolutePath
    /**
     * Writing to a side file first means a failed write leaves the previous store intact.
     */
    private fun persist(){directory.mkdirs();val temp=File(directory,"speech-model-store.json.new");temp.writeText(json.encodeToString(state));Files.move(temp.toPath(),stateFile.toPath(),StandardCopyOption.REPLACE_EXISTING)}
}

fun modelDirectory(root:File,spec:SpeechModelSpec)=File(root,"speech/${spec.id}")
/**
 * Sorting makes the result independent of list order, e.g. files b (20 bytes) and a (10 bytes)
 * yield "a:10:…" followed by "b:20:…".
 */
fun speechSignature(spec:SpeechModelSpec)=spec.files.sortedBy{it.fileName}.joinToString("\n"){"${it.fileName}:${it.bytes}:${it.sha256}"}
