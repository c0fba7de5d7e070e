/*
 * Builds one ApiClient and an AppVm around it, then hosts the Compose UI: a bottom bar fed by the
 * signed-in user and a NavHost that starts at "home". Most screens receive the same client
 * directly, and Home and Me also get the view model. Screens move between routes through
 * nav.navigate.
 */
package site.calnolia.em

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = ApiClient(applicationContext)
        // viewModels with this factory builds AppVm only when none is retained for the activity;
        // the initializer is where api is passed in.
        val vm: AppVm by viewModels { viewModelFactory { initializer { AppVm(api) } } }
        setContent {
            MaterialTheme {
                val nav = rememberNavController()
                val user = vm.user.collectAsState()
                // user is passed as State, so the bar re-reads it on each change; AppTest expects
                // no Upload tab for a student.
                Scaffold(bottomBar = { NavigationBar { NavBarItems(nav, user)(this) } }) { padding ->
                    NavHost(nav, "home", Modifier.padding(padding)) {
                        composable("home") { HomeEntry(vm, nav)(this, it) }
                        composable("browse") { BrowseEntry(api, nav)(this, it) }
                        composable("upload") { UploadEntry(api, nav)(this, it) }
                        // A missing id argument becomes "", and DetailScreen then asks the API for
                        // that id.
                        composable("detail/{id}") { DetailScreen(api, it.arguments?.getString("id").orEmpty()) }
                        composable("me") { MeScreen(vm, api, onHome = { nav.navigate("home") }, onMine = { nav.navigate("mine") }) }
                        composable("mine") { MineScreen(api, DetailNavigation(nav)) }
                    }
                }
            }
        }
    }
}
