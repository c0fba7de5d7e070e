/*
 * Renders BrowseScreen as a navigation destination, sending each opened id to its matching detail
 * route.
 */
package site.calnolia.em

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class BrowseEntry(private val api: ApiClient, private val nav: NavHostController) {
	@Composable
	operator fun invoke(
		animatedContentScope: AnimatedContentScope,
		navBackStackEntry: NavBackStackEntry
	) {
		// The animation scope and back stack entry go unused; only the client and controller reach
		// the screen.
		BrowseScreen(
			api = api,
			onOpen = {
				nav.navigate(
					"detail/$it"
				)
			}
		)
	}
}
