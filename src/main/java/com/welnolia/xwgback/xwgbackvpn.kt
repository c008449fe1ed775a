/*
 * Runs a VPN service that tunnels the device's IP packets over a UDP DatagramChannel to a remote
 * server. Intents with a CMD extra drive it. START stores the connection settings, runs a text
 * handshake over the channel, establishes the tun interface with VpnService.Builder, and then
 * starts three threads: one copies tun to UDP, one copies UDP to tun, and one sends keepalives.
 * The packet threads, stopVPN and the handshake share dataChannel and tunFD. Every state change
 * goes out as a local broadcast carrying the integer state. Four-byte datagrams from the server
 * are read as commands that can stop or restart the tunnel.
 */
package com.welnolia.xwgback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.Thread.sleep
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class xwgbackvpn : VpnService() {
    /**
     * Connection state: startVPN sets 2 while connecting, 1 once running and 0 on failure; stopVPN
     * sets 3 while tearing down and 0 after. It is written from worker threads and read on the
     * thread that handles onStartCommand.
     */
    @Volatile
    private var state: Int = 0;
    /**
     * The interface returned by establish(); startThreads wraps its descriptor in both the input
     * and the output stream, and stopVPN closes it.
     */
    private var tunFD: ParcelFileDescriptor? = null
    private var notificationManager: NotificationManager? = null
    private val CHANNEL_ID: String = "notify"
    private val SERVICE_ID: Int = 10
    /**
     * Opened on the first buildTunnel and kept afterwards; stopVPN only disconnects it, so a
     * restart reconnects this same channel.
     */
    private var dataChannel: DatagramChannel? = null
    private var tun2udpThread: Thread? = null
    private var udp2tunThread: Thread? = null
    private var keepaliveThread: Thread? = null
    /**
     * Connection settings that each START intent overwrites; while server, port and ip still hold
     * their empty defaults, parseIntent rejects every command.
     */
    private var server: String? = ""
    private var port: String? = ""
    private var uid: String? = null
    private var token: String? = null
    private var did: String? = null
    private var ip: String? = ""
    private var subnet: String? = "24"
    private var route: String? = "0.0.0.0"
    private var dns: String? = "202.102.192.68"
    /**
     * Package names passed to the Builder; they stay null when the START intent carries no bundle,
     * and then no per-app filter is added.
     */
    private var allowapps: ArrayList<String>? = null
    private var disallowapps: ArrayList<String>? = null
    private var mtu: String = "1400"

    fun handleNetworkChanges() {
    }

    /**
     * Validates the intent and promotes the service to the foreground before it dispatches CMD.
     * START runs on a new thread because the handshake blocks for seconds. If state is not 0, a
     * stop is issued first, and the 1500 ms pause gives the teardown thread time to send DROP and
     * close the tun. When parseIntent fails, no notification is built and no command runs.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!parseIntent(intent)) {
            return super.onStartCommand(intent, flags, startId)
        }
        // Runs for every accepted command, so STOP and UPDATE also call startForeground.
        buildNotification()
        when (intent?.getStringExtra("CMD")) {
            "START" -> {
                thread {
                    if (state != 0) {
                        stopVPN()
                        sleep(1500)
                    }
                    startVPN()
                }
            }

            "STOP" -> stopVPN()
            "UPDATE" -> updateUIStatus()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Runs when VPN permission is withdrawn; stopping here tells the server DROP and releases the
     * tun and the channel.
     */
    override fun onRevoke() {
        stopVPN()
        super.onRevoke()
    }

    /**
     * Returns true when the stored server, port, uid, token and ip are non-empty after this
     * intent. Only START replaces them, so STOP and UPDATE are checked against the last START's
     * values. Example: a STOP sent before any START still sees server "" and returns false.
     */
    private fun parseIntent(intent: Intent?): Boolean {
        if (intent != null && intent.getStringExtra("CMD") != "") {
            if (intent.getStringExtra("CMD") == "START") {
                server = intent.getStringExtra("server")
                port = intent.getStringExtra("port")
                uid = intent.getStringExtra("uid")
                token = intent.getStringExtra("token")
                did = intent.getStringExtra("did")
                ip = intent.getStringExtra("ip")
                subnet = intent.getStringExtra("subnet")
                route = intent.getStringExtra("route")
                dns = intent.getStringExtra("dns")
                // The app lists come from a nested Bundle extra, not from top-level extras.
                val bundle = intent.getBundleExtra("bundle");
                allowapps = bundle?.getStringArrayList("allowapps")
                disallowapps = bundle?.getStringArrayList("disallowapps")
            }
            if (server != "" && port != "" && uid != "" && token != "" && ip != "") {
                return true
            }
        }
        return false
    }

    /**
     * The steps run in order: the UDP handshake first, then the tun, then the threads, which need
     * both. Each failure sets state 0 and leaves the foreground, and the last failure branch also
     * closes the channel and tun opened earlier.
     */
    private fun startVPN() {
        updateUIStatus(2);
        if (!buildTunnel()) {
            updateUIStatus(0)
            stopForeground(true)
            return
        }
        if (!buildTun()) {
            updateUIStatus(0)
            stopForeground(true)
            return
        }
        if (!startThreads()) {
            dataChannel?.close()
            tunFD?.close()
            updateUIStatus(0)
            stopForeground(true)
            return
        }
        // State 1 is announced only after the threads have started.
        updateUIStatus(1)
    }

    /**
     * The teardown runs on its own thread, so callers, including the packet threads, return at
     * once, and the foreground notification is removed before the teardown finishes. After the
     * DROP datagram there is a 150 ms pause before the disconnect.
     */
    private fun stopVPN() {
        thread {
            updateUIStatus(3);
            try {
                dataChannel?.write(ByteBuffer.wrap("DROP".toByteArray()))
                sleep(150)
            } catch (e: Exception) {
            }
            // The tunnel is closed even when the DROP could not be sent.
            try {
                dataChannel?.disconnect()
                tunFD?.close()
            } catch (e: Exception) {
            }
            // The worker loops check the interrupt flag on each pass, and an interrupt during the
            // keepalive sleep throws and ends that thread.
            keepaliveThread?.interrupt()
            tun2udpThread?.interrupt()
            udp2tunThread?.interrupt()
            updateUIStatus(0)
        }
        stopForeground(true)
        notificationManager?.cancelAll()
    }

    /**
     * Sends "NEWLINE:ip:uid:token:did" up to 4 times. After each send it polls 11 times (j in
     * 0..10) at 500 ms intervals, so one attempt waits up to 5.5 s and all four up to 22 s. It
     * returns true on NEWLINE:READY. It returns false on a NEWLINE:ERROR prefix, after four
     * attempts with no success, or on any exception, and each false path disconnects the channel.
     */
    private fun buildTunnel(): Boolean {
        val handshakeStr =
            "NEWLINE:${ip}:${uid}:${token}:${did}"
        if (dataChannel == null) {
            dataChannel = DatagramChannel.open()
        }
        try {
            System.setProperty("java.net.preferIPv4Stack", "true");
            dataChannel?.disconnect()
            dataChannel?.socket()?.trafficClass = 0x22
            // protect() exempts this socket from the VPN's own routing, so tunnel traffic is not
            // captured back into the tun.
            protect(dataChannel?.socket())
            dataChannel?.connect(InetSocketAddress(server, port!!.toInt()))
            // Non-blocking mode makes read return 0 when no datagram is waiting, which lets the
            // loop below poll with sleeps.
            dataChannel?.configureBlocking(false)
            // Up to 4 handshake attempts, each polling for a reply
            var i = 0;
            val texts = ByteBuffer.allocate(1024)
            var status: String?
            while (i < 4) {
                dataChannel?.write(ByteBuffer.wrap(handshakeStr.toByteArray()))
                status = null
                for (j in 0..10) {
                    sleep(500)
                    // One datagram fills the 1024-byte buffer; a longer reply is cut at 1024
                    // bytes.
                    val read = dataChannel?.read(texts)!!
                    if (read > 0) {
                        val message = extractMessage(texts)
                        Log.d("vpnpackets handshakeRes", message)
                        status = message; break
                    }
                }
                if (status == "NEWLINE:READY") {
                    return true
                }
                if (status != null && status.startsWith("NEWLINE:ERROR")) {
                    dataChannel?.disconnect()
                    return false
                }
                // After a reply that is neither READY nor ERROR, the loop waits 800 ms before
                // resending; after silence it resends at once.
                if (status != null) {
                    sleep(800)
                }
                i++
            }
            dataChannel?.disconnect()
            return false
        } catch (e: IOException) {
            dataChannel?.disconnect()
            return false
        } catch (e: Exception) {
            dataChannel?.disconnect()
            return false
        }
    }

    /**
     * Applies the per-app lists, then the address, route and DNS server. establish() returns null
     * when the app lacks VPN permission, and this method then returns false.
     */
    private fun buildTun(): Boolean {
        val vpnbuilder: Builder = Builder()
        allowapps?.forEach {
            vpnbuilder.addAllowedApplication(it)
        }
        disallowapps?.forEach {
            vpnbuilder.addDisallowedApplication(it)
        }
        tunFD = vpnbuilder.setMtu(mtu.toInt())
            .addAddress(ip!!, subnet!!.toInt())
            .addRoute(route!!, 0)
            .addDnsServer(dns!!)
            .allowBypass()
            .establish()

        return tunFD != null
    }

    private fun startForward() {
        var lastSend = System.currentTimeMillis()
        val keepaliveTimeout: Long = TimeUnit.SECONDS.toMillis(60)
        val vpn_in = FileInputStream(tunFD!!.fileDescriptor)
        val vpn_out = FileOutputStream(tunFD!!.fileDescriptor)
        var packet = ByteBuffer.allocate(1600)
        var noSent: Int
        while (true) {
            noSent = 1
            var read: Int = vpn_in.read(packet.array())
            if (read > 0) {
                noSent = 0
                packet.limit(read)
                dataChannel?.write(packet)
                Log.d("vpnpackets t2u", packet.array().slice(0..read - 1).toString())
                packet.clear()
            }
            val received = dataChannel?.read(packet)
            if (received != null) {
                read = received
                noSent = 1
                if (read != 0) {
                    packet.limit(read)
                    when (read) {
                        // 4-byte datagrams are control commands
                        4 -> {
                            Log.d("vpnpackets u2t cmd", packet.array().slice(0..read - 1).toString())
                            when (String(packet.array().sliceArray(0..read - 1), Charsets.US_ASCII)) {
                                "DROP" -> {
                                    stopVPN()
                                    thread {
                                        sleep(3000)
                                        startVPN()
                                    }
                                }

                                "QUIT" -> stopVPN()
                                "PING" -> dataChannel?.write(ByteBuffer.wrap("PONG".toByteArray()))
                                "TEST" -> {
                                    Log.d("vpnpackets TEST", packet.array().slice(0..read - 1).toString())
                                    dataChannel?.write(ByteBuffer.wrap("TEST".toByteArray()))
                                }

                                else -> {
                                    Log.d("vpnpackets", packet.array().slice(0..read - 1).toString())
                                }
                            }
                            noSent = 0
                        }

                        else -> {
                            vpn_out.write(packet.array(), 0, read)
                            Log.d(
                                "vpnpackets u2t " + read,
                                packet.array().slice(0..read - 1).toString()
                            )
                            noSent = 0
                        }

                    }
                    packet.clear()
                }
            }
            var newTime = System.currentTimeMillis()
            if (lastSend + keepaliveTimeout <= newTime) {
                dataChannel?.write(ByteBuffer.wrap("PONG".toByteArray()))
                lastSend = newTime
            }
            if (noSent != 0) {
                sleep(50)
            }
        }
    }

    // The text of the datagram just read into buffer; the buffer is emptied for the next read.
    private fun extractMessage(buffer: ByteBuffer): String {
        // flip sets the limit to the bytes just written, so the string covers only that datagram:
        // a reply "NEWLINE:READY" leaves position 13, and the string is those 13 bytes.
        buffer.flip()
        val message = String(buffer.array(), 0, buffer.limit(), Charsets.US_ASCII)
        buffer.clear()
        return message
    }

    /**
     * Builds all three threads unstarted, then starts them together; the method returns true in
     * every case.
     */
    private fun startThreads(): Boolean {
        // The keepalive lambda captures this local and only that thread updates it, so a PONG goes
        // out every 60 s whatever the data traffic; the thread checks every 800 ms, so sends start
        // about 60 to 61 s after startup.
        var lastSend = System.currentTimeMillis()
        val keepaliveTimeout: Long = TimeUnit.SECONDS.toMillis(60)
        keepaliveThread = thread(start = false) {
            try {
                while (!Thread.currentThread().isInterrupted) {
                    var newTime = System.currentTimeMillis()
                    if (lastSend + keepaliveTimeout <= newTime) {
                        dataChannel?.write(ByteBuffer.wrap("PONG".toByteArray()))
                        lastSend = newTime
                    } else {
                        sleep(800)
                    }
                }
            } catch (e: Exception) {

            }
        }
        // Both streams share the tun descriptor: tun2udpThread reads packets and udp2tunThread
        // writes them.
        val vpn_in = FileInputStream(tunFD!!.fileDescriptor)
        val vpn_out = FileOutputStream(tunFD!!.fileDescriptor)
        // Each read returns one IP packet into a 1600-byte buffer; any IOException ends the
        // thread.
        tun2udpThread = thread(start = false) {
            var packet = ByteBuffer.allocate(1600)
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val read: Int = vpn_in.read(packet.array())
                    if (read > 0) {
                        packet.limit(read)
                        // IPv4 header byte and first octet of the destination address
                        val versionByte: Byte = packet.get(0)
                        val destOctet: Byte = packet.get(16)
                        if (versionByte.toInt() == 0x45 && destOctet != 0xAC.toByte() && destOctet != 0xC0.toByte() && destOctet != 0x7F.toByte()) {
                            // The bytes from position 0 to the limit go out as one datagram.
                            dataChannel?.write(packet)
                        }
                        packet.clear()
                    }
                }
            } catch (e: IOException) {
            }
        }
        // The try sits inside the loop, so a failed read or write is dropped and the loop goes on
        // until it is interrupted. With nothing waiting, read returns 0 and the buffer is left as
        // it is.
        udp2tunThread = thread(start = false) {
            var packet = ByteBuffer.allocate(1600)
            while (!Thread.currentThread().isInterrupted) {
                try {
                    var read: Int = dataChannel?.read(packet)!!
                    if (read != 0) {
                        packet.limit(read)
                        when (read) {
                            // 4-byte datagrams are control commands
                            4 -> {
                                // A 4-byte payload is read as an ASCII command. DROP stops the
                                // tunnel and restarts it 3 s later with the stored settings, QUIT
                                // only stops, and PING and TEST get a reply. Other 4-byte payloads
                                // are discarded and never reach the tun, and no real IPv4 packet
                                // is that short.
                                when (String(packet.array().sliceArray(0..read - 1), Charsets.US_ASCII)) {
                                    "DROP" -> {
                                        stopVPN()
                                        thread {
                                            sleep(3000)
                                            startVPN()
                                        }
                                    }

                                    "QUIT" -> stopVPN()
                                    "PING" -> dataChannel?.write(ByteBuffer.wrap("PONG".toByteArray()))
                                    "TEST" -> dataChannel?.write(ByteBuffer.wrap("TEST".toByteArray()))
                                }
                            }
                            else -> {
                                // Every datagram of any other length is written to the tun as one
                                // packet.
                                vpn_out.write(packet.array(), 0, read)
                            }
                        }
                        packet.clear()
                    }
                } catch (e: Exception) {
                }

            }
        }
        udp2tunThread?.start()
        tun2udpThread?.start()
        keepaliveThread?.start()
        return true
    }

    /**
     * The channel is created first, since Android O and later need it before a notification can be
     * posted. The tap intent opens MainActivity in a fresh task, and the notification times out
     * after 30 s (1000 * 30 ms). stopVPN's stopForeground(true) removes it.
     */
    private fun buildNotification() {
        createNotificationChannel()
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("华人回国")
            .setContentText("启动中")
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setTimeoutAfter(1000 * 30)
            .setAllowSystemGeneratedContextualActions(false)
            .build()

        startForeground(SERVICE_ID, notification);
    }

    /**
     * notificationManager is assigned only here, so below Android O it stays null and stopVPN's
     * cancelAll call is skipped.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "通知",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = "华人回国加速器通知"
            notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager!!.createNotificationChannel(channel)
        }
    }

    /**
     * With no argument it re-broadcasts the current state, which is how the UPDATE command works.
     * Receivers registered with LocalBroadcastManager for XWGConstants.VPNStatIntent get the STATE
     * extra, and the result is whether any receiver matched.
     */
    private fun updateUIStatus(st: Int? = null): Boolean {
        if (st != null) {
            state = st
        }
        val intent = Intent(this, BroadcastReceiver::class.java)
        intent.action = XWGConstants.VPNStatIntent
        intent.putExtra("STATE", state)
        return LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }
}
