/*
 * Sealed hierarchy describing a configured music source, either a SAF tree or an SMB share. Each
 * variant exposes a common id, display name, kind and one-line summary, so callers can list
 * sources without checking the subtype.
 */
package ru.minevo.core.model

sealed class MusicSourceConfig {
    abstract val id: String
    abstract val displayName: String
    abstract val kind: MusicSourceKind
    abstract val summary: String

    data class Saf(
        override val id: String,
        override val displayName: String,
        val treeUri: String,
    ) : MusicSourceConfig() {
        override val kind: MusicSourceKind get() = MusicSourceKind.SAF
        override val summary: String get() = treeUri
    }

    data class Smb(
        override val id: String,
        override val displayName: String,
        val host: String,
        val port: Int = DEFAULT_SMB_PORT,
        val share: String,
        val path: String = "",
        val username: String? = null,
        val password: String? = null,
        val domain: String? = null,
    ) : MusicSourceConfig() {
        override val kind: MusicSourceKind get() = MusicSourceKind.SMB
        /**
         * For example, host "nas" with the default port and share "music" gives "nas:445/music";
         * path and credentials are left out.
         */
        override val summary: String get() = "$host:$port/$share"

        companion object {
            const val DEFAULT_SMB_PORT = 445
        }
    }
}
