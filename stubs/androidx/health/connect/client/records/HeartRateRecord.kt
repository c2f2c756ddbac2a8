// Stand-in for Health Connect, a host program these machines lack: heart-rate records are kept in
// this process (a run adds them with insertRecords) and read back by time range.
package androidx.health.connect.client.records

import java.time.Instant

interface Record {
    val startTime: Instant
    val endTime: Instant
}

/**
 * There are no zone offsets or metadata here, unlike Health Connect's record.
 */
class HeartRateRecord(
    override val startTime: Instant,
    override val endTime: Instant,
    val samples: List<Sample>
) : Record {
    class Sample(val time: Instant, val beatsPerMinute: Long)
}
