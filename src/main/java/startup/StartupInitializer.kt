/*
 * Runs TbaStartUp through androidx.startup on demand. AppInitializer initialises each component
 * only once, so repeat calls do nothing.
 */
package startup

import android.content.Context
import androidx.startup.AppInitializer
import com.brivofen.my.wifi.tba.TbaStartUp

object StartupInitializer {
    fun init(context: Context) {
        AppInitializer.getInstance(context).initializeComponent(TbaStartUp::class.java)
    }
}
