/*
 * Entry activity that replaces its window content with the Compose ControllerApp as soon as it is
 * created.
 */
package com.velvemex.controlador

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ControllerApp() }
    }
}
