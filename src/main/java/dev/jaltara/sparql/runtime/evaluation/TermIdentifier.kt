/*
 * Types a term id as an inline wrapper around its Int.
 */
package dev.jaltara.sparql.runtime.evaluation

@JvmInline
value class TermIdentifier(val id: Int)
