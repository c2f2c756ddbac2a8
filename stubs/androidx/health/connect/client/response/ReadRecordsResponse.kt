// Stand-in for Health Connect, a host program these machines lack: heart-rate records are kept in
// this process (a run adds them with insertRecords) and read back by time range.
package androidx.health.connect.client.response

import androidx.health.connect.client.records.Record

/** [pageToken] asks for the next page, and is null on the last one. */
class ReadRecordsResponse<T : Record>(val records: List<T>, val pageToken: String?)
