/*
 * Renders the home payload held by AppVm. The error line comes first, then "Loading…" for as long
 * as home is null, so a failed load shows the message above "Loading…". Once home is loaded, the
 * site header, the banner and announcement titles, four resource sections and three category lines
 * follow in a fixed order.
 */
package site.calnolia.em

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Home: the site, its banners and announcements, the resource lists and the categories. */
@Composable
fun HomeScreen(vm: AppVm, onOpen: (String) -> Unit) {
    val home by vm.home.collectAsState()
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        ErrorText(vm.error)
        val h = home ?: return@Column Text("Loading…")
        Text(h.site.siteName, style = MaterialTheme.typography.headlineMedium)
        Text(h.site.siteIntro)
        h.banners.forEach { Text(it.title, style = MaterialTheme.typography.titleLarge) }
        h.announcements.forEach { Text(it.title) }
        // The sections keep this order whatever the payload holds, and an empty list leaves only
        // its heading.
        listOf("Featured" to h.featured, "Micro lessons" to h.micro, "Latest" to h.latest, "Hot" to h.hot).forEach { (title, items) ->
            Text(title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleLarge)
            items.forEach { ResourceRow(it, onOpen) }
        }
        Text("Categories", Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleLarge)
        // joinToString uses its default ", " separator.
        Text("Types: " + h.categories.resourceTypes.joinToString())
        Text("Grades: " + h.categories.grades.joinToString())
        Text("Subjects: " + h.categories.subjects.joinToString())
    }
}
