package dev.jaltara.sparql.runtime.evaluation

/**
 * The binding ids of the given names, distinct and ascending, as Mapping.retain needs them.
 */
class BindingIdentifierSet(context: QueryContext, bindings: Iterable<String>) {
    /**
     * An unknown name gets a new id here instead of failing.
     */
    private val ids = bindings.map(context::resolveBinding).distinct().sorted().toIntArray()

    fun asIntIterable(): Iterable<Int> = ids.asIterable()
}
