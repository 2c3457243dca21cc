/*
 * Seven process-wide volatile int fields, all starting at 0, that any thread can read directly or
 * write through static setters, each of which stores into exactly one field.
 */
package app.state;

public class SharedFlags {
    public static volatile int flagA = 0;
    public static volatile int flagB = 0;
    public static volatile int flagC = 0;
    public static volatile int flagD = 0;
    public static volatile int flagE = 0;
    public static volatile int flagF = 0;
    public static volatile int flagG = 0;

    /**
     * Stores into flagG; the setters write A to G, B to C, C to D, D to F, E to E, F to B and G to
     * A, so check the target field rather than the setter's letter.
     */
    public static void setFlagA(int value) {
        flagG = value;
    }

    public static void setFlagB(int value) {
        flagC = value;
    }

    public static void setFlagC(int value) {
        flagD = value;
    }

    public static void setFlagD(int value) {
        flagF = value;
    }

    public static void setFlagE(int value) {
        flagE = value;
    }

    public static void setFlagF(int value) {
        flagB = value;
    }

    public static void setFlagG(int value) {
        flagA = value;
    }


}
