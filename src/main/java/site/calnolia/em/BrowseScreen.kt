/*
 * Runs a one-off resource search. meta() is fetched once to fill the Type, Grade and Subject
 * menus, and the user sets a keyword, a unit, filters and a sort. Pressing Search sends all of
 * them to resources(...) and lists what comes back. Filters are held as strings in which "" means
 * no filter, and each result row calls onOpen with the resource id. Until meta() answers, each
 * filter menu offers only "Any".
 */
package site.calnolia.em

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
import kotlinx.coroutines.launch

/** Browse and search: a query, filters from meta(), a sort, and the results of resources(...). */
@Composable
fun BrowseScreen(api: ApiClient, onOpen: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var meta by remember { mutableStateOf(MetaResponse()) }
    var error by remember { mutableStateOf<String?>(null) }
    var results by remember { mutableStateOf<List<ResourceDto>>(emptyList()) }
    // q and unit stay as MutableState objects because Field binds to the state itself, while the
    // menu-driven values are delegated vars set through callbacks.
    val q = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf("") }
    var type by remember { mutableStateOf("") }
    var grade by remember { mutableStateOf("") }
    var subject by remember { mutableStateOf("") }
    // Sort has no "Any" entry, so it always carries a value; "newest" is also what the client
    // sends when no sort is given, as ApiClientTest shows.
    var sort by remember { mutableStateOf("newest") }
    LaunchedEffect(Unit) { runCatching { meta = api.meta() }.onFailure { error = it.message } }
    // "Any" stands for the empty choice, which leaves the filter out.
    val any = { pick: (String) -> Unit -> { v: String -> pick(if (v == "Any") "" else v) } }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        Field("Keywords", q)
        DropdownField("Type", type, listOf("Any") + meta.resourceTypes, any { type = it })
        DropdownField("Grade", grade, listOf("Any") + meta.grades, any { grade = it })
        DropdownField("Subject", subject, listOf("Any") + meta.subjects, any { subject = it })
        Field("Unit", unit)
        DropdownField("Sort", sort, listOf("newest", "hot")) { sort = it }
        Button({
            scope.launch {
                try {
                    // Each press replaces the whole list. On success the previous error is
                    // cleared; on failure the old results stay under the message. Blank filters
                    // are dropped from the query, so picking "Any" sends nothing for that field.
                    results = api.resources(q.value, type, grade, subject, unit.value, sort).items
                    error = null
                } catch (e: Throwable) { error = e.message }
            }
        }) { Text("Search") }
        ErrorText(error)
        results.forEach { ResourceRow(it, onOpen, "Views ${it.viewCount} · Downloads ${it.downloadCount}") }
    }
}
