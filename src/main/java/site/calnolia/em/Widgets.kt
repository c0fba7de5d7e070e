package site.calnolia.em

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** A labelled text field bound to a string state. */
@Composable
fun Field(label: String, state: MutableState<String>, password: Boolean = false) {
    OutlinedTextField(
        state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/** A button showing the picked option; its menu holds DropdownItems. */
@Composable
fun DropdownField(label: String, value: String, options: List<String>, onChange: (String) -> Unit) {
    val open = remember { mutableStateOf(false) }
    Box {
        OutlinedButton({ open.value = true }) { Text("$label: ${value.ifEmpty { "Any" }}") }
        DropdownMenu(open.value, { open.value = false }) { DropdownItems(options, onChange, open)(this) }
    }
}

/** One resource in a list: title, type / grade / subject and an optional extra line; a click opens it. */
@Composable
fun ResourceRow(r: ResourceDto, onOpen: (String) -> Unit, extra: String = "") {
    Column(Modifier.fillMaxWidth().clickable { onOpen(r.id) }.padding(vertical = 6.dp)) {
        Text(r.title, style = MaterialTheme.typography.titleMedium)
        Text("${r.resourceType} / ${r.grade} / ${r.subject}")
        if (extra.isNotEmpty()) Text(extra)
    }
}

/** A failure's message, shown in red where there is one. */
@Composable
fun ErrorText(message: String?) {
    if (message != null) Text(message, color = Color.Red)
}
