package ru.minevo.data.source

import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.connection.Connection
import com.hierynomus.smbj.session.Session
import com.hierynomus.smbj.share.DiskShare
import java.util.concurrent.TimeUnit
import ru.minevo.core.model.MusicSourceConfig

/**
 * Shared SMB authentication, timeouts, and share-connection step.
 *
 * Explicit credentials are used as given; with none entered we try anonymous then guest, or only the
 * preferred mode when one is supplied.
 */
internal object SmbAuth {

    private const val CONNECT_TIMEOUT_MS = 10_000

    val clientConfig: SmbConfig = SmbConfig.builder()
        // Per-operation (transaction) timeout.
        .withTransactTimeout(20, TimeUnit.SECONDS)
        .withReadTimeout(60, TimeUnit.SECONDS)
        .withWriteTimeout(60, TimeUnit.SECONDS)
        // The socket factory applies the TCP connect timeout.
        .withSocketFactory(ConnectTimeoutSocketFactory(CONNECT_TIMEOUT_MS))
        .build()

    enum class Mode { GUEST, ANONYMOUS }

    fun contextFor(mode: Mode): AuthenticationContext = when (mode) {
        Mode.GUEST -> AuthenticationContext.guest()
        Mode.ANONYMOUS -> AuthenticationContext.anonymous()
    }

    // Maps a context back to its guest/anonymous mode, or null for a credentialed context.
    fun modeOf(ctx: AuthenticationContext): Mode? = when {
        ctx.isGuest -> Mode.GUEST
        ctx.isAnonymous -> Mode.ANONYMOUS
        else -> null
    }

    /**
     * The authentication attempts for [smb], in order. Explicit credentials are used **as given** and are the
     * only attempt. With no credentials, a [preferred] mode is the only attempt; otherwise we try anonymous,
     * then guest.
     */
    fun candidates(smb: MusicSourceConfig.Smb, preferred: Mode? = null): List<AuthenticationContext> {
        if (!smb.username.isNullOrBlank()) {
            // A null password becomes an empty array. When a username is present, a preferred mode
            // is ignored.
            return listOf(AuthenticationContext(smb.username, smb.password?.toCharArray() ?: CharArray(0), smb.domain))
        }
        if (preferred != null) return listOf(contextFor(preferred))
        // Anonymous is tried before guest.
        return listOf(AuthenticationContext.anonymous(), AuthenticationContext.guest())
    }

    /** A session and the share + mode that connected. */
    data class Connected(val session: Session, val share: DiskShare, val context: AuthenticationContext)

    /**
     * Authenticates [candidates] in order on [connection] and returns the first session whose [smb.share] tree
     * also connects. Returns null if every candidate fails. The session is left open.
     */
    fun connectShare(connection: Connection, smb: MusicSourceConfig.Smb, candidates: List<AuthenticationContext>): Connected? {
        for (ctx in candidates) {
            // A failed authentication is swallowed and the next candidate is tried, so only the
            // last outcome, null, reports that all failed.
            val session = runCatching { connection.authenticate(ctx) }.getOrNull() ?: continue
            // A share that is not a disk share fails the cast inside runCatching and counts as a
            // failed candidate.
            val share = runCatching { session.connectShare(smb.share) as DiskShare }.getOrNull()
            if (share != null) return Connected(session, share, ctx)
            // The session is closed before moving on, so only the returned session stays open.
            // Close errors are ignored.
            runCatching { session.close() }
        }
        /**
         * An empty candidate list also ends here.
         */
        return null
    }
}
