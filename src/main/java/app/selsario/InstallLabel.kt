/*
 * Emits a fixed “Install” Text, callable only with a RowScope receiver.
 */
package app.selsario

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.InstallLabel() = Text("Install")
