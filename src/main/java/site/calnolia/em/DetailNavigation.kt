/*
 * Navigates to the detail route for the given id when invoked.
 */
package site.calnolia.em

import androidx.navigation.NavHostController

class DetailNavigation(private val nav: NavHostController): (String) -> Unit {
	override fun invoke(id: String) {
		nav.navigate(
			"detail/$id"
		)
	}
}
