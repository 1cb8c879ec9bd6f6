/*
 * Holds the term type; NamedTerm wraps an IRI string with value equality.
 */
package dev.jaltara.rdf.types

class Quad {
    sealed interface Term

    /** An IRI. */
    data class NamedTerm(val value: String) : Term
}
