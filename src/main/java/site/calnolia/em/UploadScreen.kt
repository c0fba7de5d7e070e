/*
 * Collects a new resource's fields and files and sends them in one uploadResource call. meta()
 * fills the three menus and the size limit once, and the system picker returns URIs for the
 * document and the cover. Upload stays disabled until a document is picked, and only a successful
 * call reaches onDone. A failure leaves every field as entered and shows the message.
 */
package site.calnolia.em

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Upload: the resource's fields, a document and an optional cover from the system picker. */
@Composable
fun UploadScreen(api: ApiClient, onDone: () -> Unit) {
    // Main, so that onDone navigates from the main thread whichever dispatcher hosts the composition.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Until meta() answers, MetaResponse() supplies the shown size limit and the menu options.
    var meta by remember { mutableStateOf(MetaResponse()) }
    var error by remember { mutableStateOf<String?>(null) }
    val title = remember { mutableStateOf("") }
    val summary = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf("") }
    var type by remember { mutableStateOf("") }
    var grade by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    var file by remember { mutableStateOf<Uri?>(null) }
    var cover by remember { mutableStateOf<Uri?>(null) }
    // GetContent yields null when the picker is dismissed; the check keeps the earlier pick
    // instead of clearing it.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) file = it }
    val pickCover = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { if (it != null) cover = it }
    LaunchedEffect(Unit) { runCatching { meta = api.meta() }.onFailure { error = it.message } }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("Files up to ${meta.maxFileMb} MB")
        Field("Title", title)
        Field("Summary", summary)
        // Unlike Browse, these menus have no "Any" entry, but an unset value still reads "Any" on
        // the button and is sent as "".
        DropdownField("Type", type, meta.resourceTypes) { type = it }
        DropdownField("Grade", grade, meta.grades) { grade = it }
        DropdownField("Subject", subject, meta.subjects) { subject = it }
        Field("Unit", unit)
        Button({ pickFile.launch("*/*") }) { Text("Choose file") }
        // The picked URI's lastPathSegment is the name AppTest looks for after a pick.
        file?.let { Text("File: ${it.lastPathSegment}") }
        Button({ pickCover.launch("image/*") }) { Text("Choose cover") }
        cover?.let { Text("Cover: ${it.lastPathSegment}") }
        Button({
            scope.launch {
                try {
                    // file!! rests on the enabled flag below, since the button can be pressed only
                    // after a document is set; cover may stay null.
                    api.uploadResource(title.value, summary.value, type, grade, subject, unit.value, file!!, cover)
                    onDone()
                } catch (e: Throwable) { error = e.message }
            }
        }, enabled = file != null) { Text("Upload") }
        ErrorText(error)
    }
}
