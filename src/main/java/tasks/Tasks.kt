/*
 * The headless task's configuration under the names some services use.
 */
package tasks

typealias TaskConfig = taskconfig.TaskConfig

typealias RetryPolicy = taskconfig.TaskPolicy
