/*
 * Collects a username and password and checks locally that neither is blank. It then passes them
 * to LoginViewModel.login along with a description of the device and the success callback. The
 * view model's state supplies loading and error, and a local message covers the empty-field case.
 * deviceInfo gathers identifiers from Settings.Secure, Build and the package manager on each valid
 * press.
 */
package com.dorletia.madaflix

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorletia.madaflix.data.DeviceInfo
import com.dorletia.madaflix.ui.LoginViewModel

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val vm = viewModel<LoginViewModel>()
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // The field values are held by remember, so they last across recompositions but are not kept
    // across configuration changes.
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally
    ) {
        Text("MadaFlix", fontSize = 36.sp, fontWeight = FontWeight.Black, color = SoftRed)
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Nom d'utilisateur") }, singleLine = true)
        OutlinedTextField(
            pass, { pass = it }, Modifier.fillMaxWidth(), label = { Text("Mot de passe") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation()
        )
        (localError ?: state.error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The button is disabled while state.loading is true, which keeps a second login from
        // starting before the first ends. Meanwhile its label becomes a small spinner.
        Button(
            onClick = {
                if (user.isBlank() || pass.isBlank()) localError = "Veuillez remplir tous les champs"
                else { localError = null; vm.login(user, pass, deviceInfo(context), onLoginSuccess) }
            },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            if (state.loading) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text("Se connecter")
        }
    }
}

/**
 * Reading ANDROID_ID trips the HardwareIds lint check, hence the suppression. Missing values get
 * fallbacks: a null id becomes "inconnu", and if the package lookup throws or versionName is null
 * the version becomes "1.0".
 */
@SuppressLint("HardwareIds")
private fun deviceInfo(context: Context) = DeviceInfo(
    deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "inconnu",
    deviceName = "${Build.MANUFACTURER} ${Build.MODEL}",
    manufacturer = Build.MANUFACTURER,
    model = Build.MODEL,
    osVersion = "Android ${Build.VERSION.RELEASE}",
    appVersion = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "1.0"
)
