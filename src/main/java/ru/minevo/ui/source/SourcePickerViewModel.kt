package ru.minevo.ui.source

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.core.model.MusicSourceKind
import ru.minevo.core.repository.AudioSettingsRepository
import ru.minevo.core.repository.MusicSourceRepository
import ru.minevo.ui.R

/**
 * This order is the on-screen order and the default for sourceTypes.
 */
internal val SOURCE_TYPE_ORDER: List<SourceTypeItem> =
    listOf(
        MusicSourceKind.SAF,
        MusicSourceKind.SMB,
        MusicSourceKind.DLNA,
        MusicSourceKind.RADIO,
    ).map { SourceTypeItem(it) }

@HiltViewModel
class SourcePickerViewModel @Inject constructor(
    private val repository: MusicSourceRepository,
    private val audioSettings: AudioSettingsRepository,
    private val app: Application,
) : ViewModel() {

    private val base = MutableStateFlow(SourcePickerUiState())

    /**
     * Combines the saved sources, the last used source id and the local
     * form/message state into a single UI state.
     */
    val uiState: StateFlow<SourcePickerUiState> = combine(
        repository.sources,
        repository.lastSourceId,
        base,
    ) { rawSources, lastId, b ->
        // The auto-created Library SAF source is hidden from the picker.
        val sources = rawSources.filter { it.id != "__library_saf__" }
        val last = lastId?.let { id -> sources.firstOrNull { it.id == id } }
        b.copy(
            savedSources = sources.map { SavedSourceItem(it) },
            lastSource = last?.let { LastSourceCard(it) },
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = SourcePickerUiState(),
    )

    fun onTypeClick(kind: MusicSourceKind) {
        base.update { it.copy(showComingSoonFor = kind) }
    }

    fun openSmbForm() {
        base.update {
            it.copy(showComingSoonFor = null, smbForm = SmbFormState(visible = true, port = "445"))
        }
    }

    /**
     * Open the SMB form pre-filled with [config] for editing. The existing password
     * is not put into the form; [SmbFormState.password] stays empty and
     * [SmbFormState.hasStoredPassword] tells whether one is stored.
     */
    fun openSmbFormForEdit(config: MusicSourceConfig.Smb) {
        base.update {
            it.copy(
                showComingSoonFor = null,
                smbForm = SmbFormState(
                    visible = true,
                    editingConfigId = config.id,
                    displayName = config.displayName,
                    host = config.host,
                    port = config.port.toString(),
                    share = config.share,
                    path = config.path,
                    username = config.username.orEmpty(),
                    password = "",
                    domain = config.domain.orEmpty(),
                    hasStoredPassword = config.password != null,
                ),
            )
        }
    }

    fun dismissSmbForm() {
        base.update { it.copy(smbForm = it.smbForm.copy(visible = false)) }
    }

    /** Field of the SMB form changed through [updateSmbField]. */
    enum class SmbField { DISPLAY_NAME, HOST, PORT, SHARE, PATH, USERNAME, PASSWORD, DOMAIN }

    fun updateSmbField(field: SmbField, value: String) {
        base.update { st ->
            val form = st.smbForm
            val updated = when (field) {
                SmbField.DISPLAY_NAME -> form.copy(displayName = value)
                SmbField.HOST -> form.copy(host = value)
                SmbField.PORT -> form.copy(port = value.filter { it.isDigit() })
                SmbField.SHARE -> form.copy(share = value)
                SmbField.PATH -> form.copy(path = value)
                SmbField.USERNAME -> form.copy(username = value)
                SmbField.PASSWORD -> form.copy(
                    password = value,
                    // Typing on the password field overrides any prior clear-request.
                    clearPassword = if (value.isBlank()) form.clearPassword else false,
                )
                SmbField.DOMAIN -> form.copy(domain = value)
            }
            st.copy(smbForm = updated)
        }
    }

    fun saveSmbFromForm() {
        val form = base.value.smbForm
        if (form.host.isBlank() || form.share.isBlank()) {
            base.update {
                it.copy(message = app.getString(R.string.source_smb_validation_error))
            }
            return
        }
        val editingId = form.editingConfigId
        val configId = editingId ?: UUID.randomUUID().toString()
        val port = form.port.toIntOrNull() ?: 445
        val messageRes = if (editingId != null) R.string.source_smb_updated else R.string.source_smb_added
        viewModelScope.launch {
            // When editing with a blank password field, the stored password is kept
            // unless the user asked to clear it or removed the username.
            val storedPassword: String? = if (editingId != null && form.password.isBlank()) {
                (repository.getById(editingId) as? MusicSourceConfig.Smb)?.password
            } else {
                null
            }
            val preservedPassword: String? = when {
                form.clearPassword -> null
                form.username.isBlank() -> null // user explicitly cleared auth
                form.password.isBlank() -> storedPassword
                else -> form.password
            }
            val config = MusicSourceConfig.Smb(
                id = configId,
                displayName = form.displayName.ifBlank { "${form.host}/${form.share}" },
                host = form.host.trim(),
                port = port,
                share = form.share.trim().trimStart('/'),
                path = form.path.trim().trimStart('/'),
                username = form.username.takeIf { it.isNotBlank() },
                password = preservedPassword,
                domain = form.domain.takeIf { it.isNotBlank() },
            )
            repository.upsert(config)
            repository.setLastSource(config.id)
            base.update {
                it.copy(
                    smbForm = it.smbForm.copy(visible = false),
                    message = app.getString(messageRes, config.displayName),
                )
            }
        }
    }

    /**
     * Forget the stored password on the open edit form. Sets the clear flag;
     * the new value persists on the next [saveSmbFromForm] call.
     */
    fun clearSmbPassword() {
        base.update {
            it.copy(smbForm = it.smbForm.copy(password = "", clearPassword = true))
        }
    }

    fun dismissComingSoon() {
        base.update { it.copy(showComingSoonFor = null) }
    }

    fun consumeMessage() {
        base.update { it.copy(message = null) }
    }

    /**
     * Called with the folder picked via [android.content.Intent.ACTION_OPEN_DOCUMENT_TREE].
     * Takes a persistable read permission on it and records it as a SAF source;
     * a denied permission is reported through the message.
     */
    fun addSafSource(treeUri: Uri?) {
        if (treeUri == null) return
        viewModelScope.launch {
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            try {
                app.contentResolver.takePersistableUriPermission(treeUri, flags)
            } catch (se: SecurityException) {
                base.update { it.copy(message = app.getString(R.string.saf_permission_denied)) }
                return@launch
            }
            val displayName = guessSafName(treeUri)
            val configId = UUID.randomUUID().toString()
            val config = MusicSourceConfig.Saf(
                id = configId,
                displayName = displayName,
                treeUri = treeUri.toString(),
            )
            repository.upsert(config)
            repository.setLastSource(configId)

            // If the user has not yet picked a Library folder, use this SAF tree
            // for the Library too and record it under the auxiliary Library id.
            val libraryUri = audioSettings.libraryTreeUri.first()
            if (libraryUri.isNullOrBlank()) {
                audioSettings.setLibraryTreeUri(treeUri.toString())
                repository.upsert(
                    MusicSourceConfig.Saf(
                        id = "__library_saf__",
                        displayName = displayName,
                        treeUri = treeUri.toString(),
                    ),
                )
            }
            base.update {
                it.copy(message = app.getString(R.string.saf_folder_added, displayName))
            }
        }
    }

    fun deleteSource(id: String) {
        viewModelScope.launch {
            val config = repository.getById(id)
            if (config is MusicSourceConfig.Saf) {
                // Release the persistable URI permission. Best-effort.
                runCatching {
                    app.contentResolver.releasePersistableUriPermission(
                        Uri.parse(config.treeUri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
                // Also clear the Library folder and its auxiliary source if they
                // point at this tree.
                val libraryUri = audioSettings.libraryTreeUri.first()
                if (libraryUri == config.treeUri) {
                    audioSettings.setLibraryTreeUri(null)
                    repository.delete("__library_saf__")
                }
            }
            repository.delete(id)
        }
    }

    fun markLastUsed(id: String) {
        viewModelScope.launch { repository.setLastSource(id) }
    }

    /**
     * Best-effort label for a freshly-picked SAF tree: the part of the tree
     * document id after the last ':', or a fallback name.
     */
    private fun guessSafName(treeUri: Uri): String {
        return runCatching {
            val docId = DocumentsContract.getTreeDocumentId(treeUri)!!
            docId.substringAfterLast(':').ifBlank { docId }
        }.getOrNull()?.ifBlank { app.getString(R.string.saf_folder_fallback_name) }
            ?: app.getString(R.string.saf_folder_fallback_name)
    }
}
