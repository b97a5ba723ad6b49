/*
 * The headless task service under the name some services use.
 */
package taskservice

typealias TaskServiceBase = host.HeadlessTaskService
