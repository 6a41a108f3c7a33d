/*
 * Holds three process-wide boolean flags in static fields, so every caller in the same class
 * loader reads and writes the same values.
 */
package pos.bralato.comercia;

public class StateClass {
    /**
     * All three flags start true and stay true until some caller sets them false; the accessors
     * add no locking across threads.
     */
    private static boolean registerGotoList = true;
    private static boolean registerPayment = true;
    private static boolean registerLastTxt = true;

    public static boolean isRegisterGotoList() {
        return registerGotoList;
    }

    public static void setRegisterGotoList(boolean registerGotoList) {
        StateClass.registerGotoList = registerGotoList;
    }

    public static boolean isRegisterPayment() {
        return registerPayment;
    }

    public static void setRegisterPayment(boolean registerPayment) {
        StateClass.registerPayment = registerPayment;
    }

    public static boolean isRegisterLastTxt() {
        return registerLastTxt;
    }

    public static void setRegisterLastTxt(boolean registerLastTxt) {
        StateClass.registerLastTxt = registerLastTxt;
    }
}
