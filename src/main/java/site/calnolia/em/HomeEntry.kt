/*
 * Renders HomeScreen with the shared view model as a navigation destination, turning each opened
 * id into a detail route.
 */
package site.calnolia.em

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class HomeEntry(
	private val vm: AppVm,
	private val nav: NavHostController
) {
	@Composable
	operator fun invoke(
		animatedContentScope: AnimatedContentScope,
		navBackStackEntry: NavBackStackEntry
	) {
		// The animation scope and back stack entry go unused.
		HomeScreen(
			vm = vm,
			onOpen = {
				nav.navigate(
					"detail/$it"
				)
			}
		)
	}
}
