// Stand-in for the expression of the exp4j library (net.objecthunter.exp4j.Expression) under the
// name CoordinateParser imports it by; it hands on to exp4j.
package c.a.a;

import net.objecthunter.exp4j.Expression;

import java.util.Map;

public class a {
    private final Expression expression;

    a(Expression expression) {
        this.expression = expression;
    }

    /** setVariables */
    public a e(Map<String, Double> values) {
        expression.setVariables(values);
        return this;
    }

    /** evaluate */
    public double b() {
        return expression.evaluate();
    }
}
