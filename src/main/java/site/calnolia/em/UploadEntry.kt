/*
 * Renders UploadScreen as a navigation destination and, once the screen reports completion,
 * navigates to the mine route.
 */
package site.calnolia.em

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class UploadEntry(private val api: ApiClient, private val nav: NavHostController) {
	@Composable
	operator fun invoke(
		animatedContentScope: AnimatedContentScope,
		navBackStackEntry: NavBackStackEntry
	) {
		// The animation scope and back stack entry go unused.
		UploadScreen(
			api = api,
			onDone = {
				nav.navigate(
					"mine"
				)
			}
		)
	}
}
