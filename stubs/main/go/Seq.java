// Stand-in for gomobile's Java runtime (go.Seq), which loads the native engine and keeps the
// references that Go holds to Java objects. The native engine is not here (its Robolectric
// stand-in lives in stubs/test), so there is no Go side to load or count references for.
package go;

public final class Seq {
    /** A Java object that stands for an object on the Go side. */
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    /** Loads the runtime; nothing is left to load. */
    public static void touch() {}

    /** Counts one more Go reference to refnum's object; no Go side holds one. */
    public static void incGoRef(int refnum, Proxy obj) {}

    /** Ties refnum's Go object to the Java object obj; no Go object is behind it. */
    public static void trackGoRef(int refnum, Proxy obj) {}
}
