// Stand-in for the expression builder of the exp4j library (net.objecthunter.exp4j.ExpressionBuilder)
// under the name CoordinateParser imports it by; it hands on to exp4j.
package c.a.a;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.util.Set;

public class b_2 {
    private final ExpressionBuilder builder;

    public b_2(String expression) {
        builder = new ExpressionBuilder(expression);
    }

    /** variables: names the expression may use */
    public b_2 b(Set<String> variableNames) {
        builder.variables(variableNames);
        return this;
    }

    /** build */
    public a a() {
        return new a(builder.build());
    }
}
