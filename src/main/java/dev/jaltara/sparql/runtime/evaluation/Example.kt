package dev.jaltara.sparql.runtime.evaluation

import dev.jaltara.rdf.types.Quad

/**
 * Builds three mappings in one context and prints the join of the two that agree on s. It then
 * prints the join with a different s, which the tests expect to be null, and the join cut to s and
 * name.
 */
fun main() {
    val context = QueryContext()
    val alice = Quad.NamedTerm("http://example.org/alice")
    val person = Quad.NamedTerm("http://example.org/Person")
    val left = Mapping(context, mapOf("s" to alice, "type" to person))
    val right = Mapping(context, listOf("s" to alice, "name" to Quad.NamedTerm("http://example.org/name")))
    val other = Mapping(context, listOf("s" to Quad.NamedTerm("http://example.org/bob")))

    val joined = (left join right)!!
    println(joined.toMap(context))
    println(left join other)
    println(joined.retain(BindingIdentifierSet(context, listOf("s", "name"))).toMap(context))
}
