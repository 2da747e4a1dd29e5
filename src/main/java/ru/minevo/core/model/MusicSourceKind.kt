package ru.minevo.core.model

enum class MusicSourceKind {
    /** Локальная SAF-папка. */
    SAF,
    /** Папка на сервере по протоколу SMB. */
    SMB,
    /** Сетевые серверы по протоколу DLNA / UPnP. */
    DLNA,
    /** Онлайн-радиостанции. */
    RADIO,
    ;

    /**
     * Both label getters use exhaustive when, so a new entry will not compile until it gets
     * labels.
     */
    val displayName: String
        get() = when (this) {
            SAF -> "SAF-папка"
            SMB -> "SMB-сервер"
            DLNA -> "DLNA-серверы"
            RADIO -> "Радиостанции"
        }

    val shortLabel: String
        get() = when (this) {
            SAF -> "SAF"
            SMB -> "SMB"
            DLNA -> "DLNA"
            RADIO -> "Радио"
        }
}
