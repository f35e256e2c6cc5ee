// Stand-in for MapLibre's map view (a renderer with native code that can't load here): only the
// members this project calls, with sources, layers, images and camera kept in memory.
package org.maplibre.android.style.expressions

/** A style expression: an operator and its arguments, readable back through [toArray]. */
open class Expression internal constructor(val operator: String, vararg val arguments: Expression) {
    class ExpressionLiteral internal constructor(val literal: Any) : Expression("literal") {
        override fun toValue(): Any = literal
    }

    class Stop internal constructor(val value: Any, val output: Any)

    open fun toValue(): Any = toArray()

    fun toArray(): Array<Any> = arrayOf(operator, *arguments.map { it.toValue() }.toTypedArray())

    override fun toString(): String = toArray().contentDeepToString()

    companion object {
        @JvmStatic fun get(key: String): Expression = Expression("get", literal(key))
        @JvmStatic fun toColor(input: Expression): Expression = Expression("to-color", input)
        @JvmStatic fun eq(compareOne: Expression, compareTwo: Expression): Expression = Expression("==", compareOne, compareTwo)
        @JvmStatic fun literal(value: Boolean): Expression = ExpressionLiteral(value)
        @JvmStatic fun literal(value: String): Expression = ExpressionLiteral(value)
        @JvmStatic fun literal(value: Number): Expression = ExpressionLiteral(value)
        @JvmStatic fun stop(input: Any, output: Any): Stop = Stop(input, output)

        @JvmStatic
        fun match(input: Expression, defaultOutput: Expression, vararg stops: Stop): Expression {
            val pairs = stops.flatMap { listOf(it.value, it.output) }.map { it as? Expression ?: ExpressionLiteral(it) }
            return Expression("match", input, *pairs.toTypedArray(), defaultOutput)
        }
    }
}
