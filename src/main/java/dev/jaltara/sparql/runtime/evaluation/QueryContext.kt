package dev.jaltara.sparql.runtime.evaluation

import dev.jaltara.rdf.types.Quad

/**
 * Gives each binding name and each term the next free id the first time it is seen, and maps ids
 * back. An unknown name or term never throws: it gets a new id.
 */
class QueryContext {
    private val bindingIds = HashMap<String, Int>()
    private val bindings = ArrayList<String>()
    private val termIds = HashMap<Quad.Term, Int>()
    private val terms = ArrayList<Quad.Term>()

    /**
     * The new id is the list size before adding, so ids count up from 0 and bindings[id] maps
     * back.
     */
    fun resolveBinding(value: String): Int =
        bindingIds.getOrPut(value) { bindings.add(value); bindings.size - 1 }

    /**
     * An id this context never gave out throws IndexOutOfBoundsException.
     */
    fun resolveBinding(id: Int): String = bindings[id]

    fun resolveTerm(value: Quad.Term): Int =
        termIds.getOrPut(value) { terms.add(value); terms.size - 1 }

    fun resolveTerm(id: Int): Quad.Term = terms[id]
}
