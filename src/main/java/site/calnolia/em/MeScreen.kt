/*
 * Switches on vm.user. While it is null, the screen shows the login and registration forms, which
 * share one username field and one password field. Once it holds a user, Profile takes over.
 * Login, registration and logout go through AppVm, which also owns the error line. Profile and
 * password changes call ApiClient directly and report through Profile's own message.
 */
package site.calnolia.em

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Route me: log in or register when signed out; the profile, password and log out when signed in. */
@Composable
fun MeScreen(vm: AppVm, api: ApiClient, onHome: () -> Unit, onMine: () -> Unit) {
    val signedIn by vm.user.collectAsState()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    // role starts as "student", so a registration without a pick signs up a student.
    var role by remember { mutableStateOf("student") }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
        ErrorText(vm.error)
        // run draws the forms and then returns from the Column, so Profile is reached only with a
        // non-null user.
        val user = signedIn ?: run {
            Field("Username", username)
            Field("Password", password, password = true)
            // onHome is handed to the view model; AppTest sees the home screen after a successful
            // login or registration.
            Button({ vm.login(username.value, password.value, onHome) }) { Text("Log in") }
            Field("Display name", displayName)
            DropdownField("Role", role, listOf("student", "teacher")) { role = it }
            Button({ vm.register(username.value, password.value, role, displayName.value, onHome) }) { Text("Register") }
            return@Column
        }
        Profile(vm, api, user, onMine)
    }
}

@Composable
private fun Profile(vm: AppVm, api: ApiClient, signedIn: UserDto, onMine: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on signedIn, so a different signed-in user resets the shown user and the name and
    // phone fields. A successful save replaces this local copy from the response.
    var user by remember(signedIn) { mutableStateOf(signedIn) }
    var message by remember { mutableStateOf<String?>(null) }
    val displayName = remember(signedIn) { mutableStateOf(signedIn.displayName) }
    val phone = remember(signedIn) { mutableStateOf(signedIn.phone) }
    // The password fields are not keyed, so their text survives a change of user.
    val old = remember { mutableStateOf("") }
    val new = remember { mutableStateOf("") }
    // Failures land in message, the same line that shows the success texts, so the newest outcome
    // is what stays on screen.
    fun run(block: suspend () -> Unit) = scope.launch { try { block() } catch (e: Throwable) { message = e.message } }
    Text(user.username, style = MaterialTheme.typography.headlineSmall)
    Text("Name: ${user.displayName} · Role: ${user.role} · Phone: ${user.phone}")
    message?.let { Text(it) }
    Field("Display name", displayName)
    Field("Phone", phone)
    Button({ run { user = api.updateProfile(displayName.value, phone.value).user; message = "Profile saved" } }) { Text("Save") }
    Field("Old password", old, password = true)
    Field("New password", new, password = true)
    Button({ run { api.changePassword(old.value, new.value); message = "Password changed" } }) { Text("Change password") }
    // My uploads is offered only for the teacher and admin roles.
    if (user.role == "teacher" || user.role == "admin") Button(onMine) { Text("My uploads") }
    Button({ vm.logout() }) { Text("Log out") }
}
