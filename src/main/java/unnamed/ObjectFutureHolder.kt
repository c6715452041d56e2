/*
 * Fixes FutureHolder's type parameter to Any, adding nothing else.
 */
package unnamed

class ObjectFutureHolder : FutureHolder<Any>()
