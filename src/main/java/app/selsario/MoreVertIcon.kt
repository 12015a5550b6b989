/*
 * Draws the outlined Material MoreVert icon, giving accessibility services the content description
 * “More” to announce.
 */
package app.selsario

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun MoreVertIcon() = Icon(Icons.Outlined.MoreVert, contentDescription = "More")
