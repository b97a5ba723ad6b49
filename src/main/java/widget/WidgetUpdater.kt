/*
 * The widgets' executor under the name the task services use.
 */
package widget

typealias WidgetUpdater = widgets.WidgetExecutor
