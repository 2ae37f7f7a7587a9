/*
 * Parses a coordinate text whose degree and minute fields may contain arithmetic, single or
 * multi-letter variables and definitions such as "A=5" or "3+4=B", and turns it into a packed
 * location. setInput normalizes the text and runs the parseCoordinates state machine twice in
 * variable-collecting mode, which records every name and every defined name. Callers then read
 * getFreeVariables, supply values through setVariable and call getLocation, which runs two
 * evaluating passes. Inside each pass, parseDefinitions evaluates assignments and
 * evaluateExpression splits a field into tokens, evaluates each one with exp4j and joins the
 * digits.
 */
package app.cache.model;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import app.cache.util.DebugLog;
import app.cache.util.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CoordinateParser {

    /**
     * Every variable name seen so far, mapped to its value; this map is handed to exp4j as the
     * variable set.
     */
    private final HashMap<String, Double> variables = new HashMap<>();

    /**
     * Names given a value by an "=" definition. It is not cleared between the two passes in
     * setInput, so the second pass can use it when splitting repeated letters.
     */
    private final ArrayList<String> definedNames = new ArrayList<>();

    /**
     * Token lists gathered only in Calculate1 mode; they are cleared only by setInput, so each
     * getLocation call appends more.
     */
    private final ArrayList<ArrayList<String>> tokenLists = new ArrayList<>();

    /**
     * Hemisphere sign used when the text gives no N or S; a later N or S overrides it.
     */
    private final boolean latPositive;

    private final boolean lonPositive;

    private String input;

    private ParseMode mode;

    /**
     * Result of the last parseCoordinates pass, built from latitude and longitude in millionths of
     * a degree.
     */
    private long location;

    /**
     * Set before each token is evaluated, so after an exp4j exception it holds the token that
     * failed.
     */
    private String lastToken;

    /**
     * Current state machine position, also read by parseDefinitions and evaluateExpression to
     * choose their rules.
     */
    private CoordState state;

    public CoordinateParser(boolean latPositive, boolean lonPositive) {
        this.latPositive = latPositive;
        this.lonPositive = lonPositive;
    }

    private static boolean isOperator(char c) {
        return c == '+' || c == '-' || c == '*' || c == '/' || c == '^' || c == '%';
    }

    /**
     * Clears the builder only when its trimmed text is non-empty; a whitespace-only builder keeps
     * its content, which a later trim drops.
     */
    private void flushToken(ArrayList<String> tokens, StringBuilder token) {
        String tmp = token.toString().trim();
        if (tmp.length() > 0) {
            tokens.add(tmp);
            token.setLength(0);
        }
    }

    /**
     * New names get the value 0 only in ParseVariables mode, and an existing value is never
     * overwritten. The builder is emptied in every mode.
     */
    private void registerVariable(StringBuilder varName) {
        if (varName.length() > 0) {
            if (mode == ParseMode.ParseVariables) {
                String vars = varName.toString();
                if (!isLetterChar(varName.charAt(0))) {
                    DebugLog.logMessage("Not a letter!");
                }
                if (!variables.containsKey(vars)) {
                    variables.put(vars, 0d);
                }
            }
            varName.setLength(0);
        }
    }

    /**
     * 'º' counts as a letter to Character.isLetter, so it is excluded here to let it act as a
     * degree sign.
     */
    private boolean isLetterChar(char c) {
        return Character.isLetter(c) && c != 'º';
    }

    private boolean isSeparator(char c) {
        return Character.isWhitespace(c) || c == '°' || c == 'º' || c == '.' ||
                c == ',' || c == '\'' || c == '’' || c == '´' || c == '`' ||
                c == '"';
    }

    /**
     * An empty string returns true, so an empty left side of "=" is taken as the name form.
     */
    private boolean isAllLetters(String str) {
        boolean allLetters = true;
        for (char c : str.toCharArray()) {
            if (!isLetterChar(c)) {
                allLetters = false;
                break;
            }
        }
        return allLetters;
    }

    /**
     * Each numeric field has a reading state followed by a "sep" state that skips separators
     * before the next field.
     */
    private enum CoordState {LatD, LatDsep, LatDD, LatDDsep, LatMM, LatMMsep, LatMMM, LatMMMsep,
        LonD, LonDsep, LonDD, LonDDsep, LonMM, LonMMsep, LonMMM, End}

    private enum ParseMode {ParseVariables, Calculate1, Calculate2}

    /**
     * The latitude fields are read as degrees, minutes and thousandths of a minute, then E or W,
     * then the same three longitude fields. Any text after that is read as definitions.
     */
    private void parseCoordinates() {
        int latSign = latPositive ? +1 : -1;
        int lonSign = lonPositive ? +1 : -1;
        double latDeg = 0;
        double lonDeg = 0;
        double latMin = 0;
        double lonMin = 0;

        char last = 0;
        // The appended space is a separator, so the last field is still closed and evaluated when
        // the text ends right after it.
        String inputNext = input + " ";
        StringBuilder expression = new StringBuilder();
        state = CoordState.LatD;
        for (int i = 0; i < inputNext.length(); i++) {
            char c = inputNext.charAt(i);

            switch (state) {
                case LatD:
                    // Leading whitespace is skipped. An N or S not preceded by a letter sets the
                    // sign directly. Anything else is read as definitions until the coordinate
                    // begins.
                    if (Character.isWhitespace(c)) {
                        break;
                    } else if (!isLetterChar(last) && Character.toUpperCase(c) == 'N') {
                        latSign = +1;
                    } else if (!isLetterChar(last) && Character.toUpperCase(c) == 'S') {
                        latSign = -1;
                    } else {
                        // Returns the index of the N or S that stopped the scan, or the first
                        // digit of a number before a degree sign, or the text length.
                        i = parseDefinitions(inputNext, i);
                        if (i >= inputNext.length()) {
                            break;
                        }
                        c = inputNext.charAt(i);

                        if (Character.toUpperCase(c) == 'N') {
                            latSign = +1;
                        } else if (Character.toUpperCase(c) == 'S') {
                            latSign = -1;
                        } else {
                            expression.append(c);
                        }
                    }
                    // The character after N, S or the first degree digit moves on to the separator
                    // states.
                    state = CoordState.LatDsep;
                    break;

                case LatDsep:
                    if (!isSeparator(c)) {
                        state = CoordState.LatDD;
                        // Stepping back lets the next loop iteration process this character in the
                        // new state.
                        i--;
                        break;
                    }
                    break;

                case LatDD:
                    if (isSeparator(c)) {
                        // Degrees are truncated to a whole number before the minutes are added, so
                        // "48.7" counts as 48.
                        latDeg = (int) (evaluateExpression(expression) * latSign);
                        expression.setLength(0);
                        state = CoordState.LatDDsep;
                    } else {
                        expression.append(c);
                    }
                    break;

                case LatDDsep:
                    if (!isSeparator(c)) {
                        state = CoordState.LatMM;
                        i--;
                        break;
                    }
                    break;

                case LatMM:
                    if (isSeparator(c)) {
                        latMin = evaluateExpression(expression);
                        expression.setLength(0);
                        state = CoordState.LatMMsep;
                    } else {
                        expression.append(c);
                    }
                    break;

                case LatMMsep:
                    if (!isSeparator(c)) {
                        state = CoordState.LatMMM;
                        i--;
                        break;
                    }
                    break;


                case LatMMM:
                    if (!isSeparator(c)) {
                        expression.append(c);
                        break;
                    }
                    // a separator only ends the latitude when it is followed by E/W (or the input ends)
                    if (i + 1 < inputNext.length()) {
                        char next = Character.toUpperCase(inputNext.charAt(i + 1));
                        char c3 = i + 2 < inputNext.length() ? inputNext.charAt(i + 2) : '0';

                        // A following E or W starts the longitude only if the character after it
                        // is not a letter. This keeps a variable such as "EF" inside the
                        // expression.
                        if (((next != 'E') && (next != 'W')) || isLetterChar(c3)) {
                            expression.append(c);
                            break;
                        }
                    }
                    // The fraction is always divided by 1000. For "N 48° 12.345": 12 + 345/1000 =
                    // 12.345 minutes, and 48 + 12.345/60 = 48.20575 degrees. With S, the value is
                    // -48 - 0.20575.
                    double milliMinutes = evaluateExpression(expression);
                    latMin += milliMinutes / 1000;
                    latDeg += latSign * (latMin / 60);
                    expression.setLength(0);
                    state = CoordState.LatMMMsep;
                    break;

                case LatMMMsep:
                    if (!isSeparator(c)) {
                        state = CoordState.LonD;
                        i--;
                        break;
                    }
                    break;

                // Characters other than E or W are ignored here, and no definitions are parsed
                // between the two halves.
                case LonD:
                    if (Character.toUpperCase(c) == 'E') {
                        lonSign = +1;
                    } else if (Character.toUpperCase(c) == 'W') {
                        lonSign = -1;
                    } else {
                        break;
                    }
                    state = CoordState.LonDsep;
                    break;


                case LonDsep:
                    if (!isSeparator(c)) {
                        state = CoordState.LonDD;
                        i--;
                        break;
                    }
                    break;

                case LonDD:
                    if (isSeparator(c)) {
                        // The same truncation and sign handling as for latitude.
                        lonDeg = (int) (evaluateExpression(expression) * lonSign);
                        expression.setLength(0);
                        state = CoordState.LonDDsep;
                    } else {
                        expression.append(c);
                    }
                    break;

                case LonDDsep:
                    if (!isSeparator(c)) {
                        state = CoordState.LonMM;
                        i--;
                        break;
                    }
                    break;

                case LonMM:
                    if (isSeparator(c)) {
                        lonMin = evaluateExpression(expression);
                        expression.setLength(0);
                        state = CoordState.LonMMsep;
                    } else {
                        expression.append(c);
                    }
                    break;

                case LonMMsep:
                    if (!isSeparator(c)) {
                        state = CoordState.LonMMM;
                        i -= 1;
                        break;
                    }
                    break;


                case LonMMM:
                    // The first separator closes the longitude; there is no look-ahead here,
                    // unlike the latitude fraction.
                    if (isSeparator(c) && c != '|') {
                        double lonMilliMinutes = evaluateExpression(expression);
                        lonMin += lonMilliMinutes / 1000;
                        lonDeg += lonSign * (lonMin / 60);
                        expression.setLength(0);
                        state = CoordState.End;
                    } else {
                        expression.append(c);
                    }
                    break;

                case End:
                    // In End state the definitions scan never stops at a letter, so it runs to the
                    // end or to a digit run followed by a degree sign.
                    i = parseDefinitions(inputNext, i);
                    break;
                default:
            }
            last = c;
        }
        // Multiplying by 1E6 and casting truncates toward zero at millionths of a degree.
        location = GeoUtils.pack((int) (latDeg * 1E6), (int) (lonDeg * 1E6));
    }

    /**
     * Copies definition text starting at i into a buffer, then splits it at each "=" into
     * assignments. Each assignment is evaluated and stored both in variables and in definedNames.
     * The return value tells parseCoordinates where the coordinate itself starts.
     */
    private int parseDefinitions(String inputNext, int i) {
        StringBuilder definitions = new StringBuilder();

        boolean lastOperator = false;
        boolean lastLetter = false;
        boolean lastDigit = false;
        int posNumberStart = 0;
        int numberLength = 0;

        for (; i < inputNext.length(); i++) {

            char c = inputNext.charAt(i);
            char c2 = Character.toUpperCase(c);
            // N/S in LatD, or E/W in LonD, ends the definitions unless it directly follows a
            // letter or an operator, as in "AN" or "+S".
            if (!lastOperator && !lastLetter &&
                    ((state == CoordState.LatD && (c2 == 'N' || c2 == 'S'))
                            || (state == CoordState.LonD && (c2 == 'E' || c2 == 'W')))) {
                break;
            } else if (isLetterChar(c)) {
                lastLetter = true;
            } else if (Character.isDigit(c)) {
                if (!lastDigit) {
                    posNumberStart = i;
                    lastOperator = false;
                    lastLetter = false;
                    lastDigit = true;
                    numberLength = 1;
                } else {
                    numberLength++;
                    lastOperator = false;
                    lastLetter = false;
                }
            } else if (isOperator(c)) {
                lastLetter = false;
                lastDigit = false;
                lastOperator = true;
            } else if ((c == '°' || c == 'º') && lastDigit) {
                // the number before the degree sign belongs to the coordinate, not to the definitions
                if (definitions.length() >= numberLength) {
                    // For "A=3 48°", the digits "48" are removed from the buffer, so A's value is
                    // "3".
                    definitions.setLength(definitions.length() - numberLength);
                }
                // Rewinding to the first digit makes the caller read that number as the degree
                // field.
                i = posNumberStart;
                break;
            } else {
                lastOperator = false;
                lastLetter = false;
                lastDigit = false;
            }
            definitions.append(c);
        }

        if (definitions.length() > 0) {
            int posEq1 = definitions.indexOf("=", 0);
            int posLast = 0;
            // Each round handles one "=": posLast marks where the current left side starts, and
            // posEq2 marks where the value ends.
            while (posLast < definitions.length() && posEq1 > posLast) {
                int posValue = posEq1 + 1;
                int posEq2 = definitions.indexOf("=", posValue);
                if (posEq2 == -1) {
                    posEq2 = definitions.length();
                } else {
                    while (--posEq2 > posEq1 && Character.isWhitespace(definitions.charAt(posEq2))) ;
                    while (posEq2 > posEq1 && isLetterChar(definitions.charAt(posEq2))) posEq2--;
                }
                String leftSide = definitions.substring(posLast, posEq1).trim();
                String rightSide = definitions.substring(posValue, posEq2).trim();
                String varName;
                String varExpression;
                if (!isAllLetters(leftSide)) {
                    // form "expression=name": the name is the leading letters on the right side
                    StringBuilder tmp = new StringBuilder();
                    for (char c : rightSide.toCharArray()) {
                        if (isLetterChar(c)) {
                            tmp.append(c);
                        } else {
                            break;
                        }
                    }
                    varName = tmp.toString();
                    varExpression = leftSide;
                    // For "5+3=A B=2" this sets posEq2 to just after "A", so the next left side
                    // begins there.
                    posEq2 = posEq1 + varName.length() + 1;
                } else {
                    varName = leftSide;
                    varExpression = rightSide;
                }
                // In ParseVariables mode this yields 0. The value is only computed in the
                // Calculate modes.
                double varValue = evaluateExpression(new StringBuilder(varExpression));
                variables.put(varName, varValue);
                if (!definedNames.contains(varName)) {
                    definedNames.add(varName);
                }
                // The loop stops once no "=" follows posLast.
                posLast = posEq2;
                posEq1 = definitions.indexOf("=", posLast);
            }
        }
        return i;
    }

    /**
     * Splits a field into tokens: letter runs become variables, and digit groups, bracket groups
     * and spaces form boundaries. Each token is evaluated and rounded, and the results are written
     * side by side as digits. For "1(A+1)" with A=2, the tokens "1" and "(A+1)" give "1" and "3",
     * so the result is 13. In ParseVariables mode it only registers names and returns 0.
     */
    @SuppressWarnings("ConstantConditions")
    private double evaluateExpression(StringBuilder expr) {
        StringBuilder varName = new StringBuilder();
        StringBuilder token = new StringBuilder();
        ArrayList<String> tokenList = new ArrayList<>();
        char last = '#';
        boolean lastOp = false;
        int bracketLevel = 0;
        for (int p = 0; p < expr.length(); p++) {
            char c = expr.charAt(p);
            if (isLetterChar(c)) {
                if (p + 1 < expr.length()) {
                    char c2 = expr.charAt(p + 1);

                    // Look-ahead: before a digit, or before a different letter outside definition
                    // states, the name so far ends here unless appending c would form an already
                    // known variable.
                    if ((isLetterChar(c2) && c2 != c && state != CoordState.LatD && state != CoordState.LonD && state != CoordState.End) || Character.isDigit(c2)) {
                        if (!variables.containsKey(varName + String.valueOf(c))) {
                            registerVariable(varName);
                            flushToken(tokenList, token);
                        }
                    }
                }
                // In coordinate fields a change of letter starts a new variable, so "AB" becomes A
                // and B. In definition states (LatD, LonD, End) multi-letter names stay whole. A
                // letter after a digit always starts a new token.
                if ((c != last && isLetterChar(last) && state != CoordState.LatD && state != CoordState.LonD && state != CoordState.End) || Character.isDigit(last)) {
                    registerVariable(varName);
                    flushToken(tokenList, token);
                }
                // A repeated letter such as "AA" stays one name unless the single letter is a
                // defined name, in which case it is split into two tokens.
                if (c == last && isLetterChar(last) && definedNames.contains(varName.toString())) {
                    registerVariable(varName);
                    flushToken(tokenList, token);
                }
                lastOp = false;
                varName.append(c);
                token.append(c);
            } else {
                registerVariable(varName);

                // A space separates tokens unless the previous or next non-space character is an
                // operator, so "1 2" gives 12 but "1 +2" stays one sum.
                if (Character.isWhitespace(c)) {
                    int n = p + 1;
                    boolean insertSeparator = !lastOp;
                    while (n < expr.length() && Character.isWhitespace(expr.charAt(n))) {
                        n++;
                    }
                    if (n < expr.length() && isOperator(expr.charAt(n))) {
                        insertSeparator = false;
                    }
                    if (insertSeparator) {
                        token.append(c);
                        flushToken(tokenList, token);
                    }
                } else if (c == '(') {
                    // At top level, a bracket starts a new token unless an operator precedes it,
                    // so "2(3)" gives the digits 2 and 3 while "2*(3)" is one product.
                    if ((bracketLevel == 0) && !lastOp) {
                        flushToken(tokenList, token);
                    }
                    token.append(c);
                    lastOp = false;
                    bracketLevel++;
                } else if (c == ')') {
                    token.append(c);
                    lastOp = false;
                    bracketLevel--;
                    // A closing bracket ends the token only when a bracket, digit or letter
                    // follows directly.
                    if ((bracketLevel == 0) && (p + 1 < expr.length())) {
                        char c2 = expr.charAt(p + 1);
                        if ((c2 == '(') || (Character.isDigit(c2)) || isLetterChar(c2)) {
                            flushToken(tokenList, token);
                        }
                    }
                } else if (isOperator(c)) {
                    token.append(c);
                    lastOp = true;
                } else if (isSeparator(c)) {
                    lastOp = false;
                } else if (Character.isDigit(c)) {
                    lastOp = false;
                    if (isLetterChar(last)) {
                        registerVariable(varName);
                        flushToken(tokenList, token);
                    }
                    token.append(c);
                } else if (c == '|') {
                    lastOp = false;
                    registerVariable(varName);
                    flushToken(tokenList, token);
                } else {
                    lastOp = false;
                    token.append(c);
                }
            }
            last = c;
        }
        // Closes the final name and token, which the loop only closes on a following character.
        registerVariable(varName);
        flushToken(tokenList, token);

        double result = 0;

        // Only the first evaluating pass records its token lists.
        if (mode == ParseMode.Calculate1) {
            tokenLists.add(tokenList);
        }

        if ((mode == ParseMode.Calculate1) || (mode == ParseMode.Calculate2)) {
            StringBuilder res = new StringBuilder();

            for (String tk : tokenList) {
                lastToken = tk;
                // Digits alone are kept as written, so the zeros of "B00" stay
                if (tk.matches("\\d+")) {
                    res.append(tk);
                    continue;
                }
                ExpressionBuilder expressionParser = new ExpressionBuilder(tk);
                expressionParser.variables(variables.keySet());
                Expression parsedExpression = expressionParser.build();
                parsedExpression.setVariables(variables);
                // Each token is rounded to a whole number. When there are several tokens, the sign
                // is dropped so a minus cannot appear in the middle of the joined digits.
                long tk1 = Math.round(parsedExpression.evaluate());
                if (tokenList.size() > 1) tk1 = Math.abs(tk1);
                res.append(tk1);
            }
            // An empty token list leaves res empty, and parseDouble then throws
            // NumberFormatException.
            result = Double.parseDouble(res.toString());
        }
        return result;
    }

    /**
     * Requires setInput first. The first pass evaluates definitions, including those after the
     * coordinate. The second pass then uses those values in the coordinate fields.
     */
    public long getLocation() {
        mode = ParseMode.Calculate1;
        parseCoordinates();
        mode = ParseMode.Calculate2;
        parseCoordinates();
        return location;
    }

    /**
     * The token evaluated last in any pass, useful after an evaluation exception.
     */
    public String getLastToken() {
        return lastToken;
    }

    /**
     * Every known name without a definition, sorted; these are the values a caller must supply
     * through setVariable.
     */
    public ArrayList<String> getFreeVariables() {
        ArrayList<String> vars = new ArrayList<>();
        for (String var : variables.keySet()) {
            if (!definedNames.contains(var)) {
                vars.add(var);
            }
        }
        Collections.sort(vars);
        return vars;
    }

    /**
     * Two or more whitespace characters become one space, and spaces next to "=", "|", "+", "-",
     * "*" and "/" are removed. Degree words and signs become "°", and the listed dashes become
     * "-".
     */
    public void setInput(String input) {
        input = input.replaceAll("\\s{2,}", " ");
        for (char c : "=|+-*/".toCharArray()) {
            input = input.replace(" " + c, String.valueOf(c)).replace(c + " ", String.valueOf(c));
        }

        input = input.replace("deg ", "° ");
        input = input.replace("º", "°");
        input = input.replace("‒", "-");
        input = input.replace("–", "-");
        input = input.replace("—", "-");
        input = input.replace("―", "-");

        StringBuilder tmp = new StringBuilder();
        int countBrackets = 0;
        // Whitespace inside brackets is dropped, so "( A + B )" becomes one token later.
        for (char ch : input.toCharArray()) {
            if (ch == '(') {
                countBrackets = countBrackets + 1;
            } else if (ch == ')') {
                countBrackets = countBrackets - 1;
            }
            if (!Character.isWhitespace(ch) || countBrackets == 0) {
                tmp.append(ch);
            }
        }
        this.input = tmp.toString();
        // A space between two bracket groups would start a new token through the space rule;
        // joining them leaves the split to the ')' rule instead.
        this.input = this.input.replace(") (", ")(");

        variables.clear();
        tokenLists.clear();
        definedNames.clear();

        // The first pass fills definedNames. The second pass repeats tokenization with those names
        // known, so variables ends up holding only the names split the final way.
        mode = ParseMode.ParseVariables;
        parseCoordinates();
        variables.clear();
        tokenLists.clear();
        parseCoordinates();
    }

    /**
     * Overwrites any value, including a defined one, until the next getLocation pass recomputes
     * the definitions.
     */
    public void setVariable(String varName, double varValue) {
        variables.put(varName, varValue);
    }
}
