/*
 * Holds a tempo value, 12 at start, read by getTempo and set by setTempo.
 */
package unnamed;

public final class Tuning {
    private static int tempo = 12;

    public static int getTempo() {
        return tempo;
    }

    public static void setTempo(int t) {
        tempo = t;
    }
}
