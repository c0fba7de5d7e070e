/*
 * Emits one dropdown menu item per option. Clicking an item reports that option, then closes the
 * menu by clearing the shared open flag.
 */
package site.calnolia.em

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class DropdownItems(
	private val options: List<String>,
	private val onChange: (String) -> Unit,
	private val open: MutableState<Boolean>
) {
	@Composable
	operator fun invoke(columnScope: ColumnScope) {
		// An empty options list renders no items.
		options.forEach {
			DropdownMenuItem(
				text = {
					Text(
						it
					)
				},
				onClick = {
					onChange(it)
					open.value = false
				}
			)
		}
	}
}
