package ru.minevo.ui.source

import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowChoreographer
import ru.minevo.MainActivity
import ru.minevo.core.model.MusicSourceConfig
import ru.minevo.ui.R
import ru.minevo.ui.source.SourcePickerViewModel.SmbField
import ru.minevo.ui.waitUntil

@RunWith(RobolectricTestRunner::class)
class SourcePickerJobTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var vm: SourcePickerViewModel

    @Test
    fun smbSourceIsCheckedAddedEditedAndDeletedAndASafFolderAddedAndDeleted() {
        // MainActivity shows the player, whose endless animations would keep an unpaused idle busy.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        vm = ViewModelProvider(activity)[SourcePickerViewModel::class.java]
        activity.lifecycleScope.launch { vm.uiState.collect {} }
        val state = { vm.uiState.value }
        val smb = { state().savedSources.map { it.config }.filterIsInstance<MusicSourceConfig.Smb>().singleOrNull() }

        vm.openSmbForm()
        vm.updateSmbField(SmbField.SHARE, "music")
        vm.saveSmbFromForm()
        waitUntil("the refusal") { state().message != null }
        assertEquals(app.getString(R.string.source_smb_validation_error), state().message)
        assertTrue(state().smbForm.visible)
        vm.consumeMessage()

        vm.updateSmbField(SmbField.HOST, "nas.local")
        vm.updateSmbField(SmbField.USERNAME, "ann")
        vm.updateSmbField(SmbField.PASSWORD, "secret")
        vm.saveSmbFromForm()
        waitUntil("the SMB source") { smb() != null && state().message != null }
        assertEquals(app.getString(R.string.source_smb_added, "nas.local/music"), state().message)
        assertEquals(listOf("nas.local", 445, "music", "ann", "secret"), smb()!!.run { listOf(host, port, share, username, password) })

        // Editing with the password field left empty keeps the stored password.
        vm.openSmbFormForEdit(smb()!!)
        assertTrue(state().smbForm.hasStoredPassword)
        vm.updateSmbField(SmbField.DISPLAY_NAME, "NAS")
        vm.saveSmbFromForm()
        waitUntil("the edit") { smb()?.displayName == "NAS" }
        assertEquals("secret", smb()!!.password)

        vm.openSmbFormForEdit(smb()!!)
        vm.clearSmbPassword()
        vm.saveSmbFromForm()
        waitUntil("the password cleared") { smb()?.password == null }
        assertEquals("ann", smb()!!.username)

        vm.deleteSource(smb()!!.id)
        waitUntil("the SMB source deleted") { smb() == null }

        vm.addSafSource(DocumentsContract.buildTreeDocumentUri("ru.minevo.test.documents", "primary:Music"))
        waitUntil("the SAF source as the last used") { state().lastSource?.config is MusicSourceConfig.Saf }
        val saf = state().savedSources.single().config as MusicSourceConfig.Saf
        assertEquals("Music", saf.displayName)
        assertEquals(saf, state().lastSource!!.config)
        vm.deleteSource(saf.id)
        waitUntil("the SAF source deleted") { state().savedSources.isEmpty() }
    }
}
