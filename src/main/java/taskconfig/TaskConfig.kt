/*
 * What a headless JavaScript task is to run: its registered name, the data it receives, how long
 * it may run before it is ended (0 for no limit), whether it may run while the app is in the
 * foreground, and how it is retried.
 */
package taskconfig

import com.facebook.react.bridge.WritableMap

class TaskConfig(
    val taskKey: String,
    val data: WritableMap,
    val timeout: Long,
    val allowedInForeground: Boolean,
    val policy: TaskPolicy,
)

/** How a failed task is retried. The one policy there is never retries. */
class TaskPolicy private constructor() {
    companion object {
        val INSTANCE = TaskPolicy()
    }
}
