/*
 * Types a binding id as an inline wrapper around its Int.
 */
package dev.jaltara.sparql.runtime.evaluation

@JvmInline
value class BindingIdentifier(val id: Int)
