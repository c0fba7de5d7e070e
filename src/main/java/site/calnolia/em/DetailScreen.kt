/*
 * Shows one resource fetched by id and offers actions on it. The resource loads when the screen
 * enters composition or id changes, and until it arrives only the error line is drawn. Preview,
 * Download and Share each make their own API call through run, which turns any failure into the
 * screen's error message.
 */
package site.calnolia.em

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Route detail/{id}: the resource, its text preview, download and share. */
@Composable
fun DetailScreen(api: ApiClient, id: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var resource by remember { mutableStateOf<ResourceDto?>(null) }
    var preview by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // run launches on the screen's scope, so the calls end when the screen leaves composition; the
    // first load and every button go through it.
    fun run(block: suspend () -> Unit) = scope.launch { try { block() } catch (e: Throwable) { error = e.message } }
    LaunchedEffect(id) { run { resource = api.resource(id) } }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        ErrorText(error)
        // Returns from the Column while resource is null, so nothing below reads a missing
        // resource.
        val r = resource ?: return@Column
        Text(r.title, style = MaterialTheme.typography.headlineSmall)
        Text(r.summary)
        Text("${r.resourceType} / ${r.grade} / ${r.subject} / ${r.unit}")
        Text("Uploader: ${r.uploaderName}")
        Text("File: ${r.fileName} (${r.fileSize} bytes)")
        Text("Views ${r.viewCount} · Downloads ${r.downloadCount} · ${r.createdAt}")
        if (r.status.isNotEmpty()) Text("Status: ${r.status}")
        if (r.rejectReason.isNotEmpty()) Text("Reject reason: ${r.rejectReason}")
        Row {
            // Preview is offered only when the server marks the resource previewable with
            // previewKind "text"; other kinds get no button.
            if (r.canPreview && r.previewKind == "text") {
                Button({ run { preview = api.textPreview(id).content } }) { Text("Preview") }
            }
            // A new download token is requested on every press, and its url goes to whichever app
            // handles ACTION_VIEW.
            Button({ run { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(api.downloadToken(id).url))) } }) { Text("Download") }
            Button({
                run {
                    // The share url is fetched first and then wrapped in a chooser titled with the
                    // resource title.
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, api.share(id).url)
                    context.startActivity(Intent.createChooser(send, r.title))
                }
            }) { Text("Share") }
        }
        // Once loaded, the preview text stays below the buttons and is replaced on each later
        // press.
        preview?.let { Text(it) }
    }
}
