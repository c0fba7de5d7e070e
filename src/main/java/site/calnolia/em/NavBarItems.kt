/*
 * Builds the bottom navigation bar's tabs from the current route and the user's role. Reading the
 * back stack as state makes the bar recompose on every navigation, which moves the selected
 * highlight. Reading the user state likewise shows or hides the upload tab when the role changes.
 */
package site.calnolia.em

import androidx.compose.material3.NavigationBarItem
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState

class NavBarItems(private val nav: NavHostController, private val user: State<UserDto?>) {
	@Composable
	operator fun invoke(rowScope: RowScope) {
		// This is null while the back stack is empty, and then no tab shows as selected.
		val route = nav.currentBackStackEntryAsState().value?.destination?.route
		rowScope.NavigationBarItem(
			selected = route == "home",
			onClick = {
				nav.navigate("home") {
					// Reuses a home entry already on top instead of stacking a duplicate; the
					// other tabs do not set this option.
					launchSingleTop = true
				}
			},
			icon = { Icon(Icons.Filled.Home, contentDescription = null) },
			label = { Text("Home") }
		)
		rowScope.NavigationBarItem(
			selected = route == "browse",
			onClick = {
				nav.navigate(
					"browse"
				)
			},
			icon = { Icon(Icons.Filled.Search, contentDescription = null) },
			label = { Text("Browse") }
		)
		// Only teachers and admins get the upload tab
		val role = user.value?.role
		// A null user, or any other role string, hides the tab.
		if (role == "teacher" || role == "admin") {
			rowScope.NavigationBarItem(
				selected = route == "upload",
				onClick = {
					nav.navigate(
						"upload"
					)
				},
				icon = { Icon(Icons.Filled.Add, contentDescription = null) },
				label = { Text("Upload") }
			)
		}
		rowScope.NavigationBarItem(
			selected = route == "me",
			onClick = {
				nav.navigate(
					"me"
				)
			},
			icon = { Icon(Icons.Filled.Person, contentDescription = null) },
			label = { Text("Me") }
		)
	}
}
