// Stand-in for androidx.activity's enableEdgeToEdge, which no registry here serves:
// lets the window draw behind the system bars, on the platform Window.
package androidx.activity

import android.app.Activity
import android.graphics.Color

fun Activity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
