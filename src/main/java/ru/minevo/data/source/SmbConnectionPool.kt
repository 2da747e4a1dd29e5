/*
 * Keeps one open SMB share per host, port, share and user so callers can reuse it instead of
 * reconnecting each time. acquireInfo hands out a lease on a live pooled entry, or connects,
 * authenticates and probes a new one and publishes it to the pool. Each caller must call release
 * on the returned handle; the lease count and last-use time it maintains let the background
 * sweeper close entries that have sat unleased past the idle timeout. All check-then-act changes
 * to the pool happen under one lock, while slow closes run after the lock is dropped. For sources
 * without a username, the auth mode that worked last is cached and tried first on the next
 * connect.
 */
package ru.minevo.data.source

import android.util.Log
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import javax.inject.Singleton
import ru.minevo.core.model.MusicSourceConfig

/**
 * Пул SMB-соединений с reference counting: один [com.hierynomus.smbj.share.DiskShare] на
 * (хост, порт, share, пользователь), замена мёртвых соединений и закрытие idle по таймауту.
 */
@Singleton
class SmbConnectionPool @Inject constructor() {

    /**
     * Bundles the client, connection, session and share opened together, so closing an entry
     * closes all four.
     */
    private class PooledConnection(
        val client: SMBClient,
        val connection: Connection,
        val session: Session,
        val share: DiskShare,
    ) {
        /**
         * Written by caller threads on lease and release and read by the sweeper thread.
         */
        @Volatile
        var lastUsedMs: Long = System.currentTimeMillis()
        val leaseCount = AtomicInteger(0)
    }

    /**
     * A null username and an empty one produce the same key.
     */
    private data class PoolKey(val host: String, val port: Int, val share: String, val user: String)

    private val pool = ConcurrentHashMap<PoolKey, PooledConnection>()
    /**
     * Guards the compound read-then-write steps on the pool; no network close runs while it is
     * held.
     */
    private val lock = Any()

    /**
     * The daemon thread does not keep the process alive. The runCatching matters because a
     * scheduled fixed-delay task that throws is never run again.
     */
    private val sweeper: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "SmbPoolSweeper").apply { isDaemon = true }
    }.also { executor ->
        executor.scheduleWithFixedDelay({
            runCatching { closeUnused() }
        }, SWEEP_INTERVAL_MS, SWEEP_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    /** Держит успешный режим auth для источников без имени пользователя (ключ — хост:порт:share). */
    private val authModeCache = ConcurrentHashMap<String, SmbAuth.Mode>()

    /**
     * Leaves out the user because only sources with no username use this cache.
     */
    private fun authKey(smb: MusicSourceConfig.Smb): String {
        return "${smb.host}:${smb.port}:${smb.share}"
    }

    private fun rememberAuthMode(smb: MusicSourceConfig.Smb, ctx: AuthenticationContext) {
        if (!smb.username.isNullOrBlank()) return
        SmbAuth.modeOf(ctx)?.let { mode -> authModeCache[authKey(smb)] = mode }
    }

    /** Принудительно закрывает все соединения из пула для указанного источника. */
    fun invalidate(smb: MusicSourceConfig.Smb) {
        // Removes entries for every user on this host, port and share, including ones still
        // leased, whose holders are left with a closed share.
        authModeCache.remove(authKey(smb))
        val toClose = ArrayList<Pair<PoolKey, PooledConnection>>()
        synchronized(lock) {
            for (key in pool.keys) {
                if (key.host == smb.host && key.port == smb.port && key.share == smb.share) {
                    val conn = pool.remove(key)
                    if (conn != null) toClose.add(key to conn)
                }
            }
        }
        toClose.forEach { (key, conn) ->
            closePooled(conn)
            Log.d(TAG, "invalidated: ${key.host}:${key.port}/${key.share}")
        }
    }

    /**
     * Each close is wrapped separately, so one failure does not skip the rest; the order runs from
     * share out to client.
     */
    private fun closePooled(conn: PooledConnection) {
        runCatching { conn.share.close() }
        runCatching { conn.session.close() }
        runCatching { conn.connection.close() }
        runCatching { conn.client.close() }
    }

    /**
     * The release callback refreshes lastUsedMs, so the idle timeout counts from the last release,
     * not the last acquire.
     */
    private fun lease(conn: PooledConnection, reused: Boolean): Acquired {
        conn.leaseCount.incrementAndGet()
        conn.lastUsedMs = System.currentTimeMillis()
        return Acquired(conn.share, reused) {
            conn.leaseCount.decrementAndGet()
            conn.lastUsedMs = System.currentTimeMillis()
        }
    }

    fun acquire(smb: MusicSourceConfig.Smb): Acquired? {
        return acquireInfo(smb)
    }

    /**
     * Возвращает информацию о шаре с флагом [Acquired.reused]: true — взято из пула,
     * false — открыто свежее соединение. При неудаче подключения — null.
     */
    fun acquireInfo(smb: MusicSourceConfig.Smb): Acquired? {
        val key = PoolKey(smb.host, smb.port, smb.share, smb.username.orEmpty())
        var closePrior: PooledConnection? = null

        // A live entry is leased at once. A dead one is removed only if it is still the same
        // instance, and closed after the lock is released.
        synchronized(lock) {
            val existing = pool[key]
            if (existing != null) {
                if (existing.connection.isConnected) {
                    return lease(existing, reused = true)
                }
                if (pool.remove(key, existing)) {
                    closePrior = existing
                }
            }
        }

        closePrior?.let { closePooled(it) }

        // Each pooled entry owns its own client, which closePooled closes with it.
        val client = SMBClient(SmbAuth.clientConfig)
        var fresh: PooledConnection? = null
        try {
            val connection = client.connect(smb.host, smb.port)
            // The cached mode narrows the first attempt. If it fails, the cache entry is dropped
            // and the full candidate list is retried on the same connection.
            val cachedMode = if (smb.username.isNullOrBlank()) authModeCache[authKey(smb)] else null
            fresh = tryConnect(client, connection, smb, SmbAuth.candidates(smb, cachedMode), validate = true)
                ?: if (cachedMode != null) {
                    authModeCache.remove(authKey(smb))
                    tryConnect(client, connection, smb, SmbAuth.candidates(smb), validate = true)
                } else {
                    null
                }
        } catch (e: Exception) {
            // On an exception fresh stays null, so the client is closed again below; runCatching
            // absorbs that second close.
            runCatching { client.close() }
            Log.w(TAG, "acquire failed: ${e.message}")
        }
        if (fresh == null) {
            runCatching { client.close() }
            return null
        }

        // Запись с мёртвым соединением заменяется свежим; лишнее соединение закрывается вне блокировки.
        var result: Acquired? = null
        var losing: PooledConnection? = null
        synchronized(lock) {
            // Another thread may have published an entry while this one was connecting. For
            // example, if two threads both miss and both connect, the second finds the first's
            // live entry here, leases it as reused and closes its own.
            val racer = pool.putIfAbsent(key, fresh)
            when {
                racer == null -> {
                    Log.d(TAG, "acquired: ${smb.host}:${smb.port}/${smb.share}")
                    result = lease(fresh, reused = false)
                }
                racer.connection.isConnected -> {
                    losing = fresh
                    result = lease(racer, reused = true)
                }
                // Swaps out the racer only if it is still the mapped, dead instance.
                pool.replace(key, racer, fresh) -> {
                    losing = racer
                    result = lease(fresh, reused = false)
                }
                else -> {
                    // Соперник уже вставил своё — берём его, если оно живое; своё закрываем.
                    losing = fresh
                    // If the entry found now is missing or dead, result stays null and the caller
                    // gets null even though this thread had connected.
                    val other = pool[key]
                    if (other != null && other.connection.isConnected) {
                        result = lease(other, reused = true)
                    }
                }
            }
        }
        losing?.let { closePooled(it) }
        return result
    }

    private fun tryConnect(
        client: SMBClient,
        connection: Connection,
        smb: MusicSourceConfig.Smb,
        candidates: List<AuthenticationContext>,
        validate: Boolean,
    ): PooledConnection? {
        // Candidates are tried in order on the one shared connection; the first one that opens the
        // share and passes the probe wins and is remembered.
        for (ctx in candidates) {
            val c = runCatching { SmbAuth.connectShare(connection, smb, listOf(ctx)) }.getOrNull()
                ?: continue
            // A failed probe closes only the share and session, leaving the connection open for
            // the next candidate.
            if (validate && !probeShare(c.share, smb)) {
                runCatching { c.share.close() }
                runCatching { c.session.close() }
                continue
            }
            rememberAuthMode(smb, ctx)
            return PooledConnection(client, connection, c.session, c.share)
        }
        return null
    }

    /** Проверяет доступность шары, выполняя list(smb.path). */
    private fun probeShare(share: DiskShare, smb: MusicSourceConfig.Smb): Boolean {
        // Any exception from listing, such as a missing path or access denial, counts as failure.
        return runCatching { share.list(smb.path) }.isSuccess
    }

    /** Закрывает записи пула без активных lease и с истёкшим idle-таймаутом. */
    fun closeUnused(idleTimeoutMs: Long = IDLE_TIMEOUT_MS) {
        val now = System.currentTimeMillis()
        val toClose = ArrayList<Pair<PoolKey, PooledConnection>>()

        synchronized(lock) {
            // Iterates over a snapshot. With the defaults, an unleased entry last used 301 s ago
            // is closed, while one at exactly 300 s is kept.
            for ((key, conn) in pool.entries.toList()) {
                if (conn.leaseCount.get() > 0) continue
                if (now - conn.lastUsedMs <= idleTimeoutMs) continue
                if (pool.remove(key, conn)) {
                    toClose.add(key to conn)
                }
            }
        }

        toClose.forEach { (key, conn) ->
            closePooled(conn)
            Log.d(TAG, "closed idle: ${key.host}:${key.port}/${key.share}")
        }
    }

    fun closeAll() {
        val toClose = ArrayList<Pair<PoolKey, PooledConnection>>()
        synchronized(lock) {
            // Closes entries regardless of lease count.
            for ((key, conn) in pool.entries.toList()) {
                if (pool.remove(key, conn)) {
                    toClose.add(key to conn)
                }
            }
        }
        toClose.forEach { (key, conn) ->
            closePooled(conn)
            Log.d(TAG, "closed: ${key.host}:${key.port}/${key.share}")
        }
        authModeCache.clear()
        Log.d(TAG, "all connections closed")
    }

    /**
     * The handle returned to a caller; reused tells whether the share came from the pool or from a
     * new connection.
     */
    class Acquired(
        val share: DiskShare,
        val reused: Boolean,
        private val onRelease: () -> Unit,
    ) {
        private val released = AtomicBoolean(false)

        /** Идемпотентно отмечает lease к этому соединению завершённым. */
        fun release() {
            // The compare-and-set lets onRelease run only once, even on repeated or concurrent
            // calls, so the lease count is never decremented twice for one lease.
            if (released.compareAndSet(false, true)) {
                onRelease()
            }
        }
    }

    companion object {
        private const val TAG = "SmbPool"
        /**
         * With a 60 s sweep and a 300 s timeout, an idle entry is closed between 300 and 360 s
         * after its last release.
         */
        private const val SWEEP_INTERVAL_MS = 60_000L
        private const val IDLE_TIMEOUT_MS = 300_000L
    }
}
