/*
 * Tests how Mapping is built from maps or pairs, read back by name or id, joined, checked for
 * compatibility and cut to a subset of bindings. All of it runs against one shared QueryContext.
 */
package dev.jaltara.sparql.runtime.evaluation

import dev.jaltara.rdf.types.Quad
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MappingTest {
    /**
     * Registers a, b, c and d first so they get ids 0 to 3, and every expected order below follows
     * these ids, not argument order.
     */
    private val context = QueryContext().apply { listOf("a", "b", "c", "d").forEach(::resolveBinding) }
    private val one = Quad.NamedTerm("http://example.org/one")
    private val two = Quad.NamedTerm("http://example.org/two")
    private val three = Quad.NamedTerm("http://example.org/three")

    private fun mapping(vararg bindings: Pair<String, Quad.Term>) = Mapping(context, bindings.asIterable())

    @Test
    fun `binds names and reads them back`() {
        // Given in the order c, a, b, yet read back as a, b, c, so entries are kept by ascending
        // binding id.
        val fromMap = Mapping(context, mapOf("c" to three, "a" to one, "b" to two))
        val fromPairs = mapping("b" to two, "c" to three, "a" to one)

        assertEquals(mapOf("a" to one, "b" to two, "c" to three), fromMap.toMap(context))
        assertEquals(listOf("a" to one, "b" to two, "c" to three), fromMap.asIterable(context).toList())
        assertEquals(listOf("a", "b", "c"), fromPairs.keys(context).toList())
        assertEquals(two, fromPairs[context, "b"])
        // The context gives the unseen name a fresh id rather than throwing, and nothing is bound
        // to that id.
        assertNull(fromPairs[context, "unknown"])
        assertEquals(fromMap, fromPairs)
        assertEquals(fromMap.hashCode(), fromPairs.hashCode())

        val empty = Mapping(context, emptyMap())
        assertTrue(empty.isEmpty)
        assertEquals(Mapping.EMPTY, empty)
        assertEquals(Mapping.EMPTY, mapping())
    }

    @Test
    fun `reads bindings as ids`() {
        val mapping = mapping("b" to two, "a" to one)
        val a = context.resolveBinding("a")
        val b = context.resolveBinding("b")

        // Raw iteration yields id pairs in the same ascending order, a before b, though b was
        // passed first.
        assertEquals(
            listOf(
                BindingIdentifier(a) to TermIdentifier(context.resolveTerm(one)),
                BindingIdentifier(b) to TermIdentifier(context.resolveTerm(two)),
            ),
            mapping.asIterable().toList(),
        )
        assertEquals(TermIdentifier(context.resolveTerm(two)), mapping[b])
        assertNull(mapping[context.resolveBinding("c")])
    }

    @Test
    fun `joins compatible mappings and rejects conflicting ones`() {
        // Each pair is joined both ways, so the merge walk ends on either side and on the shared key.
        val cases = listOf(
            mapping("a" to one, "c" to three) to mapping("a" to one, "d" to two),
            mapping("a" to one, "c" to three) to mapping("b" to two, "c" to three),
            mapping("b" to two, "c" to three) to mapping("a" to one, "b" to two),
        )
        for ((left, right) in cases) {
            // Plain map union is a valid expected value here because each pair agrees on every
            // shared name.
            val expected = Mapping(context, left.toMap(context) + right.toMap(context))
            assertEquals(expected, left join right)
            assertEquals(expected, right + left)
            assertTrue(left.compatibleWith(right))
        }

        val left = mapping("a" to one, "b" to two)
        val conflicting = mapping("b" to three)
        assertNull(left join conflicting)
        assertFalse(left.compatibleWith(conflicting))
        // Unlike join, + gives no null on conflict, so it may only be used on mappings known to be
        // compatible.
        assertFailsWith<NullPointerException> { left + conflicting }

        assertEquals(left, Mapping.EMPTY join left)
        assertEquals(left, left join Mapping.EMPTY)
        assertEquals(Mapping.EMPTY, Mapping.EMPTY join Mapping.EMPTY)
    }

    @Test
    fun `retains only the listed bindings`() {
        val mapping = mapping("a" to one, "b" to two, "c" to three)

        // absent gets a new id when the set is built, and the names are sorted by id, so only a
        // and c remain.
        val retained = mapping.retain(BindingIdentifierSet(context, listOf("absent", "c", "a")))
        assertEquals(mapping("a" to one, "c" to three), retained)
        assertEquals(Mapping.EMPTY, mapping.retain(BindingIdentifierSet(context, listOf("d", "absent"))))
    }
}
