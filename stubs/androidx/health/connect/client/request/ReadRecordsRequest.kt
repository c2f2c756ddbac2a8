// Stand-in for Health Connect, a host program these machines lack: heart-rate records are kept in
// this process (a run adds them with insertRecords) and read back by time range.
package androidx.health.connect.client.request

import androidx.health.connect.client.records.Record
import androidx.health.connect.client.time.TimeRangeFilter
import kotlin.reflect.KClass

/** Asks for one page of at most [pageSize] records; [pageToken] names a page after the first. */
class ReadRecordsRequest<T : Record>(
    val recordType: KClass<T>,
    val timeRangeFilter: TimeRangeFilter,
    val pageSize: Int = 1000,
    val pageToken: String? = null
)
