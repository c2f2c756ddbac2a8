// Stand-in for the Wear OS data layer of Google Play services, a host program these machines lack.
// Connected nodes and the messages sent to each are kept in this process; a run connects a node.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class Node(val id: String)

class Message(val nodeId: String, val path: String, val data: ByteArray)

interface MessageEvent {
    val path: String
}

class NodeClient internal constructor() {
    val connectedNodes: Task<List<Node>> get() = Tasks.forResult(Wearable.nodes.toList())
}

class MessageClient internal constructor() {
    /**
     * This stub stores the message in Wearable.sentMessages and returns its count as the request
     * id, unlike the data layer, which delivers it to the node.
     */
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        Wearable.sentMessages += Message(nodeId, path, data)
        return Tasks.forResult(Wearable.sentMessages.size)
    }
}

abstract class WearableListenerService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(event: MessageEvent) {}
}

object Wearable {
    /** The watches connected to this phone. */
    val nodes = mutableListOf<Node>()
    /** Every message sent, in order. */
    val sentMessages = mutableListOf<Message>()

    private val nodeClient = NodeClient()
    private val messageClient = MessageClient()

    fun getNodeClient(context: Context) = nodeClient

    fun getMessageClient(context: Context) = messageClient
}
