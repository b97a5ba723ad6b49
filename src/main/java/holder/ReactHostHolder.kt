/*
 * Holds the application's one ReactHost once MainApplication has built it.
 */
package holder

import com.facebook.react.ReactHost

object ReactHostHolder {
    @Volatile
    var reactHost: ReactHost? = null
}
