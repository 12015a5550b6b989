/*
 * Emits a fixed “Add a folder…” Text, callable only within a RowScope.
 */
package app.selsario

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.AddFolderLabel() = Text("Add a folder…")
