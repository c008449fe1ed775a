// Stand-in for the line server the tunnel connects to, which can't be had here: UDP on 127.0.0.1.
// It answers the handshake NEWLINE:ip:uid:token:did with NEWLINE:READY for an account the backend
// stand-in knows (NEWLINE:ERROR otherwise), takes the service's 4-byte words (PONG keepalive, TEST,
// DROP), can send it PING, TEST, DROP and QUIT, and answers IPv4 ICMP echo requests that come
// through the tunnel with echo replies.
package stubs

import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class LineServerStandIn(private val backend: BackendStandIn) : AutoCloseable {
    private val channel = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
    val port get() = (channel.localAddress as InetSocketAddress).port
    /** The handshakes accepted or refused, as ip:uid:token:did. */
    val handshakes = CopyOnWriteArrayList<String>()
    /** The 4-byte words the service sent. */
    val words = CopyOnWriteArrayList<String>()
    /** The IPv4 packets that came through the tunnel. */
    val packets = CopyOnWriteArrayList<ByteArray>()
    @Volatile private var client: SocketAddress? = null

    init {
        thread(isDaemon = true, name = "line-server") {
            val buffer = ByteBuffer.allocate(65535)
            while (channel.isOpen) {
                buffer.clear()
                val from = runCatching { channel.receive(buffer) }.getOrNull() ?: break
                buffer.flip()
                val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
                handle(data, from)
            }
        }
    }

    /** Sends the connected service a word: PING, TEST, DROP or QUIT. */
    fun send(word: String) {
        channel.send(ByteBuffer.wrap(word.toByteArray()), client)
    }

    override fun close() = channel.close()

    private fun handle(data: ByteArray, from: SocketAddress) {
        val text = String(data, Charsets.US_ASCII)
        when {
            data.size == 4 -> {
                words += text
                if (text == "DROP") client = null
            }
            text.startsWith("NEWLINE:") -> {
                val (_, ip, uid, token, did) = (text.split(":") + List(5) { "" })
                handshakes += "$ip:$uid:$token:$did"
                val known = synchronized(backend) { backend.accounts[uid]?.token == token }
                if (known) client = from
                reply(if (known) "NEWLINE:READY" else "NEWLINE:ERROR:AUTH", from)
            }
            data.isNotEmpty() && (data[0].toInt() shr 4) == 4 && from == client -> {
                packets += data
                echoReply(data)?.let { channel.send(ByteBuffer.wrap(it), from) }
            }
        }
    }

    private fun reply(text: String, to: SocketAddress) {
        channel.send(ByteBuffer.wrap(text.toByteArray()), to)
    }

    private fun echoReply(p: ByteArray): ByteArray? {
        val ihl = (p[0].toInt() and 0x0F) * 4
        if (p.size < ihl + 8 || p[9].toInt() != 1 || p[ihl].toInt() != 8) return null // ICMP echo request only
        val r = p.copyOf()
        System.arraycopy(p, 16, r, 12, 4)
        System.arraycopy(p, 12, r, 16, 4)
        r[8] = 64
        r[ihl] = 0
        checksum(r, ihl, r.size - ihl, ihl + 2)
        checksum(r, 0, ihl, 10)
        return r
    }

    // The internet checksum of b[off until off+len], written at b[at].
    private fun checksum(b: ByteArray, off: Int, len: Int, at: Int) {
        b[at] = 0
        b[at + 1] = 0
        var sum = 0L
        for (i in 0 until len step 2) {
            val low = if (i + 1 < len) b[off + i + 1].toInt() and 0xFF else 0
            sum += ((b[off + i].toInt() and 0xFF) shl 8) or low
        }
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        val c = sum.inv().toInt() and 0xFFFF
        b[at] = (c shr 8).toByte()
        b[at + 1] = c.toByte()
    }
}
