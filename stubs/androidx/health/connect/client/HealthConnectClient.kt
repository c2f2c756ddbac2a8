// Stand-in for Health Connect, a host program these machines lack: heart-rate records are kept in
// this process (a run adds them with insertRecords) and read back by time range.
package androidx.health.connect.client

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.ReadRecordsResponse

interface HealthConnectClient {
    suspend fun insertRecords(records: List<Record>)

    suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T>

    companion object {
        const val SDK_UNAVAILABLE = 1
        const val SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2
        const val SDK_AVAILABLE = 3

        // This stub always reports SDK_AVAILABLE, whatever the device, unlike Health Connect,
        // which reports unavailability when no provider is installed.
        fun getSdkStatus(context: Context): Int = SDK_AVAILABLE

        fun getOrCreate(context: Context): HealthConnectClient = InProcessHealthConnectClient
    }
}

private object InProcessHealthConnectClient : HealthConnectClient {
    private val records = mutableListOf<Record>()

    override suspend fun insertRecords(records: List<Record>) {
        synchronized(this.records) { this.records += records }
    }

    /**
     * This stub reads without checking permissions, unlike Health Connect, which throws
     * SecurityException when read permission is not granted.
     */
    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        val window = request.timeRangeFilter
        val found = synchronized(records) {
            records.filterIsInstance(request.recordType.java)
                .filter { !it.startTime.isBefore(window.startTime) && !it.endTime.isAfter(window.endTime) }
        }
        // The token of a later page is the index of its first record.
        val from = request.pageToken?.toInt() ?: 0
        val next = from + request.pageSize
        return ReadRecordsResponse(found.drop(from).take(request.pageSize), next.takeIf { it < found.size }?.toString())
    }
}

interface PermissionController {
    companion object {
        /** Names the permissions asked for in the request intent and those granted in the result. */
        const val EXTRA_PERMISSIONS = "androidx.health.connect.client.PERMISSIONS"

        fun createRequestPermissionResultContract(): ActivityResultContract<Set<String>, Set<String>> =
            object : ActivityResultContract<Set<String>, Set<String>>() {
                override fun createIntent(context: Context, input: Set<String>) =
                    Intent("androidx.health.ACTION_REQUEST_PERMISSIONS").putExtra(EXTRA_PERMISSIONS, input.toTypedArray())

                override fun parseResult(resultCode: Int, intent: Intent?) =
                    intent?.getStringArrayExtra(EXTRA_PERMISSIONS)?.toSet() ?: emptySet()
            }
    }
}
