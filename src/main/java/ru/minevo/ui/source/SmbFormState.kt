/*
 * Holds the SMB source form's values as plain strings, port included, with defaults describing a
 * hidden, empty form.
 */
package ru.minevo.ui.source

data class SmbFormState(
    val visible: Boolean = false,
    val editingConfigId: String? = null,
    val displayName: String = "",
    val host: String = "",
    val port: String = "",
    val share: String = "",
    val path: String = "",
    val username: String = "",
    val password: String = "",
    val domain: String = "",
    val hasStoredPassword: Boolean = false,
    val clearPassword: Boolean = false,
) {
    /**
     * Edit mode depends only on editingConfigId being non-null.
     */
    val isEditMode: Boolean
        get() = editingConfigId != null
}
