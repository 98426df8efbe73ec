package ru.drabevan.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.drabevan.model.LearningCapabilities
import ru.drabevan.model.LearningSettingsV2

class FamilyRepository(private val appContext:Context,internal val prefs:DataStore<Preferences>,internal val dao:LumiDao):AutoCloseable{
    /**
     * Unknown keys are ignored when decoding. Defaults and nulls are left out of the JSON.
     */
    internal val json=Json{ignoreUnknownKeys=true; encodeDefaults=false; explicitNulls=false}
    internal val cloudMutex=Mutex()
    // Local-only families have no cloud outbox, so nothing is queued for them.
    internal suspend fun queueLearningPeriod(childId:String,type:String,periodId:String,id:String,documentId:String,ledgerId:String){
        if(getFamilyScope()=="local")return
        val event=JsonObject(mapOf("id" to JsonPrimitive(id),"childId" to JsonPrimitive(childId),"type" to JsonPrimitive(type),"data" to JsonObject(mapOf("periodId" to JsonPrimitive(periodId)))))
        val envelope=JsonObject(mapOf("protocolVersion" to JsonPrimitive(2),"event" to event))
        dao.enqueue(OutboxEntity(eventId=id,familyId=getFamilyScope(),eventKind="child",envelopeJson=envelope.toString(),documentIdsJson=json.encodeToString(listOf(documentId)),ledgerEntryIdsJson=json.encodeToString(listOf(ledgerId)),createdAtUtcMs=System.currentTimeMillis()))
    }

    suspend fun activateLearningV2():Result<LearningCapabilities> = guarded{
        // The role check runs before the mutex is taken.
        requireParent()
        cloudMutex.withLock{
            // Activation is refused while this family's outbox has pending events. The check runs
            // under cloudMutex, so nothing can be queued between the check and the activation.
            if(dao.pending(getFamilyScope()).isNotEmpty()) throw IllegalArgumentException("Сначала синхронизируйте сохранённые действия")
            if(getFamilyScope()=="local"){
                val current=settings.first()
                // A missing learningV2 block starts from defaults, so only the mode flag is forced
                // on.
                val learning=(current.learningV2 ?: LearningSettingsV2()).copy(learningV2Mode=true)
                // This one edit rewrites every stored field from the same snapshot together with
                // the V2 flag and settings, so readers never see a half-applied activation.
                prefs.edit{it.writeInt(K0,current.characterId);it.writeInt(K1,current.streak);it.writeLong(K2,current.weekKey);it.storeStringSet(K3,current.weeklyWins);it.writeLong(K4,current.lastBreathUtc);it.storeStringSet(K5,current.breathDaysUtc);it.storeStringSet(K6,current.breathRewardDays);it.storeStringSet(K7,current.learningLessons);it.writeInt(K8,current.learningXp);it.writeInt(K9,current.learningStreak);it.storeStringSet(K10,current.learningCheckedDates);it.writeString(K11,current.learningCompletionToken);it.writeString(K12,current.childLearningCompletionToken);it.writeBoolean(KV2,true);it.writeString(KV2Value,json.encodeToString(learning))}
                LearningCapabilities(valid=true,version=learningCatalog().getOrThrow().version,family=learning)
            }else{
                val response=learningApi("parent").activate(LearningActivation(true))
                // The family fetched through the child API goes through mergeRemote before the
                // activation response is returned.
                api("child").family().also{mergeRemote(it)}
                response
            }
        }
    }
}
