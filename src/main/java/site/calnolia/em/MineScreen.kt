/*
 * Loads a teacher's totals and then their own resources once, when the screen enters composition.
 * Each resource is listed with its review status, plus the reject reason in brackets when one is
 * set. Both calls run in order inside one try, so if the stats call fails the list is never
 * requested and both keep their empty defaults.
 */
package site.calnolia.em

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Route mine: the teacher's counts and own uploads with their review status. */
@Composable
fun MineScreen(api: ApiClient, onOpen: (String) -> Unit) {
    var stats by remember { mutableStateOf(TeacherStats()) }
    var items by remember { mutableStateOf<List<ResourceDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try {
            stats = api.teacherStats()
            // mine = true reaches the server as mine=1, as AppTest checks.
            items = api.resources(mine = true).items
        } catch (e: Throwable) { error = e.message }
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text("My uploads", style = MaterialTheme.typography.headlineSmall)
        Text("Total ${stats.total} · Published ${stats.published} · Views ${stats.views} · Downloads ${stats.downloads}")
        ErrorText(error)
        items.forEach { r ->
            ResourceRow(r, onOpen, "Status: ${r.status}" + if (r.rejectReason.isNotEmpty()) " (${r.rejectReason})" else "")
        }
    }
}
