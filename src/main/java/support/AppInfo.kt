/*
 * Facts about this app that do not need a Context.
 */
package support

object AppInfo {
    const val packageName = "com.pelvivio.calendar.workShift"
}
