/*
 * Keeps the signed-in user and home data for the UI as state flows and loads them through
 * ApiClient in viewModelScope. At start, a stored token is checked by fetching the user, and a
 * failing check clears the token. Home data is reloaded after every sign-in change.
 */
package site.calnolia.em

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppVm(private val api: ApiClient) : ViewModel() {
  private val _user = MutableStateFlow<UserDto?>(null)
  val user: StateFlow<UserDto?> = _user
  private val _home = MutableStateFlow<HomeResponse?>(null)
  val home: StateFlow<HomeResponse?> = _home
  /**
   * Holds the message of the last failed call; the code here never sets it back to null.
   */
  var error by mutableStateOf<String?>(null)
  init {
  viewModelScope.launch {
    if (api.token != null) { try { _user.value = api.me() } catch (_: Throwable) { api.token = null } }
    refreshHome()
  }
}

  fun refreshHome() = viewModelScope.launch {
    try { _home.value = api.home() } catch (e: Throwable) { error = e.message }
  }

  fun login(u: String, p: String, onOk: () -> Unit) = viewModelScope.launch {
    // onOk runs only after a successful login, and since refreshHome just launches a new
    // coroutine, onOk does not wait for home data.
    try { val r = api.login(u, p); _user.value = r.user; refreshHome(); onOk() } catch (e: Throwable) { error = e.message }
  }
  fun register(u: String, p: String, role: String, name: String, onOk: () -> Unit) = viewModelScope.launch {
    try { val r = api.register(u, p, role, name); _user.value = r.user; refreshHome(); onOk() } catch (e: Throwable) { error = e.message }
  }
  fun logout() = viewModelScope.launch { api.logout(); _user.value = null; refreshHome() }
}
