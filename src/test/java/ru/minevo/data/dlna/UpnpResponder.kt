/*
 * Stands in for a UPnP device on the loopback interface, using two servers on ports the system
 * picks. A UDP socket answers SSDP searches with a LOCATION pointing at the HTTP server. The HTTP
 * server returns the device description, records and answers SOAP POSTs, and serves files for GET
 * and HEAD. A client searches at ssdpAddress, fetches description.xml from base, then posts
 * actions to /control. close shuts the socket, which ends the UDP thread, then stops the HTTP
 * server and its pool.
 */
package ru.minevo.data.dlna

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Test helper: a UPnP device of [type] named [name] on 127.0.0.1. It answers the M-SEARCH for [type] sent to
 * [ssdpAddress], describes itself with [services] (all at one control URL) and serves [files] over HTTP with byte
 * ranges. Each SOAP action it gets is kept in [actions] as "Action body" and answered with [answer] of the body.
 */
class UpnpResponder(
    type: String,
    name: String,
    services: List<String>,
    private val files: Map<String, ByteArray> = emptyMap(),
    private val answer: UpnpResponder.(String) -> String = { "" },
) : Closeable {
    // A fresh UDN per instance keeps several responders distinct.
    val udn = UUID.randomUUID().toString()
    // Handlers append from pool threads while the test thread reads.
    val actions = CopyOnWriteArrayList<String>()
    private val loopback = InetAddress.getLoopbackAddress()
    // Port 0 makes the system pick a free port, which ssdpAddress exposes.
    private val udp = DatagramSocket(0, loopback)
    private val http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    // With a cached pool, concurrent requests each get a thread.
    private val pool = Executors.newCachedThreadPool()
    val ssdpAddress = "127.0.0.1:${udp.localPort}"
    val base = "http://127.0.0.1:${http.address.port}"
    private val description = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>$type</deviceType>" +
        "<friendlyName>$name</friendlyName><UDN>uuid:$udn</UDN><serviceList>" +
        services.joinToString("") { "<service><serviceType>$it</serviceType><controlURL>/control</controlURL></service>" } +
        "</serviceList></device></root>"

    init {
        // Built once: ST echoes the type, USN combines the UDN and the type, and LOCATION points
        // at the description.
        val reply = "HTTP/1.1 200 OK\r\nST: $type\r\nUSN: uuid:$udn::$type\r\nLOCATION: $base/description.xml\r\n\r\n"
            .toByteArray()
        // Daemon, so the thread does not keep the JVM alive.
        thread(isDaemon = true) {
            val buf = ByteArray(2048)
            while (true) {
                val packet = DatagramPacket(buf, buf.size)
                // close shuts the socket, which makes receive throw and ends the loop.
                try { udp.receive(packet) } catch (_: IOException) { break }
                // Only packets whose text contains this ST line get a reply; packets longer than
                // 2048 bytes are cut short.
                if ("ST: $type" in String(buf, 0, packet.length)) udp.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
        }
        http.executor = pool
        // A POST is taken as SOAP whatever its path, and the action name is the SOAPAction text
        // after '#' with quotes trimmed. Other methods get the description or a file; getValue
        // throws for a path that is not in files.
        http.createContext("/") { ex ->
            val bytes = when (ex.requestMethod) {
                "POST" -> ex.requestBody.readBytes().decodeToString().let { body ->
                    actions += ex.requestHeaders.getFirst("SOAPAction").substringAfter('#').trim('"') + " " + body
                    "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>${answer(body)}</s:Body></s:Envelope>"
                        .toByteArray()
                }
                else -> if (ex.requestURI.path == "/description.xml") description.toByteArray() else files.getValue(ex.requestURI.path)
            }
            // Only the start of a Range is read, so "bytes=100-199" gives 100, and the reply
            // always runs to the end of the body.
            val from = ex.requestHeaders.getFirst("Range")?.substringAfter('=')?.substringBefore('-')?.toInt() ?: 0
            // With no Range, or a start of 0, the full body goes out as 200 without Content-Range.
            if (from > 0) ex.responseHeaders.set("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
            ex.responseHeaders.set("Content-Length", "${bytes.size - from}")
            // A length of -1 tells HttpServer that HEAD has no body; otherwise the length is fixed
            // at the bytes remaining from the start.
            ex.sendResponseHeaders(if (from > 0) 206 else 200, if (ex.requestMethod == "HEAD") -1 else bytes.size - from.toLong())
            if (ex.requestMethod != "HEAD") ex.responseBody.write(bytes, from, bytes.size - from)
            ex.close()
        }
        http.start()
    }

    // Closing the socket first ends the UDP thread, then the server and the pool stop.
    override fun close() {
        udp.close()
        http.stop(0)
        pool.shutdownNow()
    }
}
