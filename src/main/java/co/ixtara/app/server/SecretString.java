/*
 * Builds the constant SECRET once, when the class is first initialized, by evaluating a fixed
 * series of integer arithmetic steps and turning each result into one character. Three parallel
 * static lists hold the left operand, right operand and operation of each step at the same index.
 * The static block fills them in order and then walks them together, so a step's position in the
 * lists is its character's position in the string.
 */
package co.ixtara.app.server;

import java.util.ArrayList;
import java.util.List;

public class SecretString {

    /**
     * Left operands; index i here pairs with index i in rightOperands and operations, so all three
     * lists must receive exactly one entry per step, in the same order.
     */
    private static final List<Integer> leftOperands = new ArrayList<>();
    private static final List<Integer> rightOperands = new ArrayList<>();
    /**
     * The size of this list drives the loop, so a step added only to the operand lists is ignored,
     * while one added only here would throw IndexOutOfBoundsException when its operands are read.
     */
    private static final List<Operation> operations = new ArrayList<>();

    /**
     * Only DIVIDE, ADD, MULTIPLY and SUBTRACT produce a computed value in the loop below; MODULE
     * shares the default branch and yields 0.
     */
    enum Operation {
        MULTIPLY,
        DIVIDE,
        ADD,
        SUBTRACT,
        MODULE
    }

    /**
     * Assigned exactly once, at the end of the static block; first use of the class runs that
     * block, so the lists are filled and evaluated before any caller can read the value.
     */
    public static final String SECRET;

    static {
        // Each step is three adds, one per list; the number of steps here sets the length of
        // SECRET, one character per step.
        leftOperands.add(17);
        rightOperands.add(3);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(106);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(202);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(204);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(106);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(204);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(96);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(106);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(33);
        rightOperands.add(3);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(96);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(25);
        rightOperands.add(2);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(17);
        rightOperands.add(3);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(49);
        rightOperands.add(2);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(33);
        rightOperands.add(3);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(27);
        rightOperands.add(2);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(33);
        rightOperands.add(3);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(13);
        rightOperands.add(4);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(194);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(7);
        rightOperands.add(7);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(25);
        rightOperands.add(2);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(106);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(106);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(19);
        rightOperands.add(3);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(13);
        rightOperands.add(4);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(25);
        rightOperands.add(2);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(5);
        rightOperands.add(11);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(13);
        rightOperands.add(4);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(202);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(200);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(49);
        rightOperands.add(2);
        operations.add(Operation.MULTIPLY);

        leftOperands.add(96);
        rightOperands.add(2);
        operations.add(Operation.DIVIDE);

        leftOperands.add(28);
        rightOperands.add(2);
        operations.add(Operation.MULTIPLY);

        // Evaluates the steps in list order and appends one char per step.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < operations.size(); i++) {
            int result;
            switch (operations.get(i)) {
                case DIVIDE:
                    // Integer division truncates toward zero, so an odd left operand loses its
                    // remainder; a zero right operand would make class initialization fail with
                    // ExceptionInInitializerError.
                    result = leftOperands.get(i) / rightOperands.get(i);
                    break;
                case ADD:
                    result = leftOperands.get(i) + rightOperands.get(i);
                    break;
                case MULTIPLY:
                    result = leftOperands.get(i) * rightOperands.get(i);
                    break;
                case SUBTRACT:
                    result = leftOperands.get(i) - rightOperands.get(i);
                    break;
                // Default sits before MODULE and falls through into it, so MODULE and any other
                // constant both produce 0, which is appended as the NUL character.
                default:
                case MODULE:
                    result = 0;
                    break;
            }

            // The cast keeps only the low 16 bits of the int, so each result is read as a UTF-16
            // code unit; every listed operand is positive, so no negative value reaches the cast.
            builder.append((char) result);
        }
        // The lists stay populated after this point and are only read here.
        SECRET = builder.toString();
    }

}
