// Stand-in for Health Connect, a host program these machines lack: heart-rate records are kept in
// this process (a run adds them with insertRecords) and read back by time range.
package androidx.health.connect.client.permission

import androidx.health.connect.client.records.Record
import kotlin.reflect.KClass

class HealthPermission private constructor() {
    companion object {
        /** HeartRateRecord gives android.permission.health.READ_HEART_RATE. */
        fun getReadPermission(recordType: KClass<out Record>): String =
            "android.permission.health.READ_" + recordType.simpleName!!.removeSuffix("Record")
                .replace(Regex("([a-z])([A-Z])"), "$1_$2").uppercase()
    }
}
