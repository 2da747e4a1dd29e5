package ru.minevo.data.source

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Sockets for smbj that give up connecting after [connectTimeoutMs], so an SMB host that does not
 * answer fails fast instead of waiting for the system TCP timeout.
 */
internal class ConnectTimeoutSocketFactory(private val connectTimeoutMs: Int) : SocketFactory() {

    override fun createSocket(): Socket = Socket()

    override fun createSocket(host: String, port: Int): Socket =
        connect(InetSocketAddress(host, port), null)

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        connect(InetSocketAddress(host, port), InetSocketAddress(localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        connect(InetSocketAddress(host, port), null)

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        connect(InetSocketAddress(address, port), InetSocketAddress(localAddress, localPort))

    private fun connect(remote: InetSocketAddress, local: InetSocketAddress?): Socket {
        val socket = Socket()
        try {
            if (local != null) socket.bind(local)
            socket.connect(remote, connectTimeoutMs)
        } catch (e: Exception) {
            socket.close()
            throw e
        }
        return socket
    }
}
