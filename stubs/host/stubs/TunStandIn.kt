// Stand-in for the tun device behind VpnService, which a JVM doesn't have: Robolectric shadows of
// VpnService.Builder (records what the service asks for; establish() gives one end of a loopback
// datagram pair, one packet per read or write, like a tun) and of VpnService.protect(DatagramSocket).
// A run reads and writes the tun's other end through TunStandIn.tunnel.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import java.io.FileDescriptor
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject lateinit var real: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowedApps = mutableListOf<String>()
    val disallowedApps = mutableListOf<String>()

    @Implementation fun addAddress(address: String, prefixLength: Int) = real.also { addresses += "$address/$prefixLength" }
    @Implementation fun addRoute(address: String, prefixLength: Int) = real.also { routes += "$address/$prefixLength" }
    @Implementation fun addDnsServer(address: String) = real.also { dnsServers += address }
    @Implementation fun addAllowedApplication(packageName: String) = real.also { allowedApps += packageName }
    @Implementation fun addDisallowedApplication(packageName: String) = real.also { disallowedApps += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        TunStandIn.lastBuilder = this
        return TunStandIn().also { TunStandIn.tunnel = it }.appEnd
    }
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}

class TunStandIn : AutoCloseable {
    private val loopback = InetAddress.getLoopbackAddress()
    private val appChannel = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))
    private val hostChannel = DatagramChannel.open().bind(InetSocketAddress(loopback, 0))

    init {
        appChannel.connect(hostChannel.localAddress)
        hostChannel.connect(appChannel.localAddress)
    }

    // ParcelFileDescriptor(FileDescriptor) is hidden on Android but public in Robolectric's jar.
    val appEnd = ParcelFileDescriptor(appChannel.javaClass.getMethod("getFD").let {
        it.isAccessible = true
        it.invoke(appChannel) as FileDescriptor
    })

    /** A packet that an app sends into the tun. */
    fun write(packet: ByteArray) {
        hostChannel.write(ByteBuffer.wrap(packet))
    }

    /** The next packet the service writes to the tun, or null after timeoutMillis. */
    fun read(timeoutMillis: Long = 5000): ByteArray? {
        hostChannel.configureBlocking(false)
        val buffer = ByteBuffer.allocate(65535)
        val end = System.currentTimeMillis() + timeoutMillis
        while (hostChannel.read(buffer) == 0) {
            if (System.currentTimeMillis() > end) return null
            Thread.sleep(10)
        }
        buffer.flip()
        return ByteArray(buffer.remaining()).also { buffer.get(it) }
    }

    override fun close() {
        runCatching { hostChannel.close() }
        runCatching { appChannel.close() }
    }

    companion object {
        @Volatile var tunnel: TunStandIn? = null
        @Volatile var lastBuilder: ShadowTunBuilder? = null
    }
}
