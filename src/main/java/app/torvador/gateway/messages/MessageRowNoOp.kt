/*
 * Declares a shared lambda that takes no arguments and does nothing.
 */
package app.torvador.gateway.messages

internal val MessageRowNoOp = { }
