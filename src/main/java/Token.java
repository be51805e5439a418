/**
 * One token of an arithmetic expression for PuzzleScreens' parser: a number (value) or an
 * operator (op, one of + - * / or the '(' marker) with its priority, 1 for + and -, 2 for * and /.
 * Parsed expressions are kept in postfix order, so "2+3*4" becomes 2 3 4 * +.
 */
public final class Token {
    /**
     * When false only value counts; when true, op and priority do.
     */
    boolean isOperator;
    int value;
    char op;
    int priority;
}
