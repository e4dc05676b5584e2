package com.velvemex.controlador

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

/** Raiz da interface: o ViewModel da tela e o tema. */
@Composable
fun ControllerApp() {
    val vm: ControllerViewModel = viewModel()
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) { ControllerScreen(vm) }
    }
}
