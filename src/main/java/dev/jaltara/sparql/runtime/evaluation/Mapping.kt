/*
 * Mapping stores one solution's variable bindings as a flat int array of binding-id/term-id pairs,
 * sorted by binding id, with names and terms turned into ids through QueryContext. The
 * constructors resolve, sort and flatten their input. The no-binding case is kept as null data
 * rather than an empty array. `join` first calls `count` on both sorted tables to detect a
 * conflict and size the result, then `combine` merge-walks them into an array of exactly that
 * size. Lookups binary search the sorted keys.
 */
package dev.jaltara.sparql.runtime.evaluation

import dev.jaltara.rdf.types.Quad

@JvmInline
internal value class Mapping private constructor(private val data: IntIntPair?) {
    /**
     * Pairs sit as [key0, value0, key1, value1, ...]; `search` relies on keys being ascending.
     */
    class IntIntPair(private val pairs: IntArray) {
        val count: Int = pairs.size / 2
        /**
         * The hash is computed once, so the wrapped array must not change after construction.
         */
        private val hash = pairs.contentHashCode()

        fun key(index: Int): Int = pairs[2 * index]
        fun value(index: Int): Int = pairs[2 * index + 1]
        override fun toString(): String = (0..<count).joinToString { "${key(it)}: ${value(it)}" }
        override fun equals(other: Any?): Boolean {
            if (other !is IntIntPair) return false
            return pairs.contentEquals(other.pairs)
        }

        override fun hashCode(): Int = hash
        /**
         * Binary search over keys that returns the pair index or -1; for keys [2, 5, 9], searching
         * 5 hits index 1 on the first probe.
         */
        fun search(keyValue: Int): Int {
            var min = 0
            var max = count - 1
            while (min <= max) {
                val mid = min + (max - min) / 2
                val key = key(mid)

                if (keyValue == key) return mid

                else if (keyValue < key) max = mid - 1
                else if (key < keyValue) min = mid + 1
            }
            return -1
        }
    }

    /**
     * An empty table is never wrapped, so `isEmpty` only checks for null, and `count` and
     * `combine` may read index 0 of any non-null table.
     */
    init {
        require(data == null || data.count > 0)
    }

    constructor(context: QueryContext, source: Map<String, Quad.Term>) : this(convert(context, source))

    constructor(context: QueryContext, source: Iterable<Pair<String, Quad.Term>>) : this(convert(context, source))

    val isEmpty get() = data == null

    companion object {
        val EMPTY = Mapping(null)

        /**
         * For example, bindings that resolve to ids 7 and 3 end up ordered as [3, t3, 7, t7] after
         * the sort and flatten.
         */
        private fun convert(context: QueryContext, input: Map<String, Quad.Term>): IntIntPair? {
            if (input.isEmpty()) return null
            val list = input
                .map { (b, t) -> context.resolveBinding(b) to context.resolveTerm(t) }
                .sortedBy { (b, _) -> b }
            return into(flatten(list))
        }

        private fun convert(context: QueryContext, input: Iterable<Pair<String, Quad.Term>>): IntIntPair? {
            // Emptiness is tested with a separate iterator before `map` iterates again, so the
            // input must support more than one pass.
            if (!input.iterator().hasNext()) return null
            val list = input
                .map { (b, t) -> context.resolveBinding(b) to context.resolveTerm(t) }
                .sortedBy { (b, _) -> b }
            return into(flatten(list))
        }

        private fun flatten(list: List<Pair<Int, Int>>): IntArray {
            val arr = IntArray(list.size * 2)
            list.forEachIndexed { index, (b, t) ->
                arr[2 * index] = b
                arr[2 * index + 1] = t
            }
            return arr
        }

        /**
         * Returns the number of distinct keys in the union of two sorted tables, or -1 when a
         * shared key has different term ids. With left [1:10, 4:20] and right [4:20, 6:30]: 1 < 4
         * makes count 1, then the equal pair makes count 2 and exhausts left, which returns 2 + 2
         * - 1 = 3.
         */
        private fun count(left: IntIntPair?, right: IntIntPair?): Int {
            if (left == null && right == null) return 0
            else if (left == null && right != null) return right.count
            else if (right == null && left != null) return left.count
            // After the null branches both sides are non-null; these lines smart-cast them.
            left!!
            right!!
            var pos1 = 0
            var pos2 = 0
            var count = 0
            // The loop exits only through a return, once either side runs out or a conflict is
            // found.
            while (true) {
                if (left.key(pos1) < right.key(pos2)) {
                    count++
                    pos1++
                    if (pos1 == left.count) {
                        return count + right.count - pos2
                    }
                } else if (left.key(pos1) > right.key(pos2)) {
                    count++
                    pos2++
                    if (pos2 == right.count) {
                        return count + left.count - pos1
                    }
                } else if (left.value(pos1) == right.value(pos2)) {
                    count++
                    pos1++
                    pos2++

                    if (pos1 == left.count) {
                        return count + right.count - pos2
                    } else if (pos2 == right.count) {
                        return count + left.count - pos1
                    }
                } else {
                    // different terms mean not compatible bindings.
                    return -1
                }
            }
        }

        /**
         * `size` must be the result of `count` for the same inputs, so `result` has exactly enough
         * slots; a null side returns the other table itself.
         */
        private fun combine(left: IntIntPair?, right: IntIntPair?, size: Int): IntIntPair? {
            require(left != null || right != null)
            if (left == null) return right
            if (right == null) return left
            val result = IntArray(size * 2)
            var pos1 = 0
            var pos2 = 0
            var i = 0
            // `i` marks the pair slot just written; it advances after each step, and inside the
            // tail loops before each write, so the tails land right after the last pair.
            while (true) {
                if (left.key(pos1) < right.key(pos2)) {
                    result[i] = left.key(pos1)
                    result[i + 1] = left.value(pos1++)

                    if (pos1 == left.count) {
                        while (pos2 < right.count) {
                            i += 2
                            result[i] = right.key(pos2)
                            result[i + 1] = right.value(pos2++)
                        }
                        return into(result)
                    }
                } else if (left.key(pos1) > right.key(pos2)) {
                    result[i] = right.key(pos2)
                    result[i + 1] = right.value(pos2++)

                    if (pos2 == right.count) {
                        while (pos1 < left.count) {
                            i += 2
                            result[i] = left.key(pos1)
                            result[i + 1] = left.value(pos1++)
                        }
                        return into(result)
                    }
                } else {
                    // For equal keys, `count` already confirmed equal values, so the left pair is
                    // written and both cursors advance.
                    result[i] = left.key(pos1)
                    result[i + 1] = left.value(pos1++)
                    pos2++

                    if (pos1 == left.count) {
                        while (pos2 < right.count) {
                            i += 2
                            result[i] = right.key(pos2)
                            result[i + 1] = right.value(pos2++)
                        }
                        return into(result)
                    } else if (pos2 == right.count) {
                        while (pos1 < left.count) {
                            i += 2
                            result[i] = left.key(pos1)
                            result[i + 1] = left.value(pos1++)
                        }
                        return into(result)
                    }
                }
                i += 2
            }
        }

        private fun into(value: IntArray) = IntIntPair(value)

        /**
         * A null receiver lets lookups on EMPTY return null without a special case.
         */
        private fun IntIntPair?.findValue(id: Int): Int? {
            if (this == null) return null
            val idx = search(id)
            return if (idx != -1) value(idx) else null
        }
    }

    /**
     * Each `next` resolves its id through the context lazily rather than copying all names up
     * front.
     */
    fun keys(context: QueryContext) = Iterable {
        object : Iterator<String> {
            var i = 0
            override fun hasNext() = data != null && i < data.count
            override fun next(): String {
                return context.resolveBinding(data!!.key(i++))
            }
        }
    }

    fun asIterable(context: QueryContext) = Iterable {
        object : Iterator<Pair<String, Quad.Term>> {
            var i = 0
            override fun hasNext() = data != null && i < data.count

            override fun next() = data!!.let { table ->
                (context.resolveBinding(table.key(i)) to context.resolveTerm(table.value(i)))
                    .also { i++ }
            }
        }
    }

    fun asIterable() = Iterable {
        object : Iterator<Pair<BindingIdentifier, TermIdentifier>> {
            var i = 0
            override fun hasNext() = data != null && i < data.count

            override fun next() = data!!.let { table ->
                (BindingIdentifier(table.key(i)) to TermIdentifier(table.value(i)))
                    .also { i++ }
            }
        }
    }

    /**
     * Yields null when `count` finds a conflict, and EMPTY when neither side has bindings.
     */
    infix fun join(other: Mapping): Mapping? =
        when (val count = count(data, other.data)) {
            -1 -> null
            0 -> EMPTY
            else -> Mapping(combine(data, other.data, count))
        }

    /**
     * This assumes the mappings are compatible; if `join` returns null, the `!!` throws
     * NullPointerException.
     */
    operator fun plus(other: Mapping): Mapping = (this join other)!!

    fun compatibleWith(other: Mapping): Boolean = count(data, other.data) != -1

    /**
     * Keeps the pairs whose binding id is in `bindings` and writes them in the order
     * `asIntIterable` yields them. It returns this when already empty and EMPTY when nothing
     * matches.
     */
    fun retain(bindings: BindingIdentifierSet): Mapping {
        val data = data ?: return this
        val new = bindings
            .asIntIterable()
            .filter { data.search(it) != -1 }

        if (new.isEmpty()) return EMPTY

        val result = IntArray(new.size * 2)
        var i = 0

        new.forEach {
            result[i] = it
            // The `!!` holds because the filter kept only ids that `search` found.
            result[i + 1] = data.findValue(it)!!
            i += 2
        }
        return Mapping(into(result))
    }

    fun toMap(context: QueryContext): Map<String, Quad.Term> {
        data ?: return emptyMap()
        // The count is passed as a capacity hint for the map.
        return buildMap(data.count) {
            (0..<data.count).forEach { i ->
                put(
                    context.resolveBinding(data.key(i)),
                    context.resolveTerm(data.value(i))
                )
            }
        }
    }

    /**
     * The binding name is resolved to its id, looked up, and the stored term id is resolved back
     * to a term.
     */
    operator fun get(context: QueryContext, binding: String): Quad.Term? {
        return data.findValue(context.resolveBinding(binding))?.let(context::resolveTerm)
    }

    operator fun get(binding: Int): TermIdentifier? {
        // This variant takes a raw binding id and returns the term id without consulting a
        // context.
        return data.findValue(binding)?.let(::TermIdentifier)
    }
}
