/*
 * Holds one face image string for handoff between screens; take returns the string and clears it,
 * all under the class lock.
 */
package kr.bridadex.cruisekiosk.face;

public final class FaceResult {
    private static String data;
    private FaceResult() {}
    public static synchronized void put(String s) { data = s; }
    public static synchronized String take() { String s = data; data = null; return s; }
    public static synchronized void clear() { data = null; }
}
