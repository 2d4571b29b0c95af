// Stand-in for the minified logging library.
package E0

import java.util.logging.Logger

object D_2 {
    fun c(): Logger = Logger.getGlobal()
}
