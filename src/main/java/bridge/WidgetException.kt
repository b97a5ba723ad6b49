/*
 * A widget operation's failure under the code that JavaScript's promise is rejected with.
 */
package bridge

class WidgetException(val code: String, message: String, cause: Throwable?) : Exception(message, cause)
