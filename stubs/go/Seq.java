// Stand-in for the gomobile runtime (go.Seq, with libgojni), which no registry serves: only the
// members the drarolor binding calls. The Go side's objects live in a table keyed by refnum; a Java
// proxy holds one reference, and the Go object is dropped once every reference is released.
package go;

import java.lang.ref.Cleaner;
import java.util.HashMap;
import java.util.Map;

public class Seq {
    /** A Java object that stands for a Go object, named by its refnum. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Object> goObjects = new HashMap<>();
    private static final Map<Integer, Integer> goRefs = new HashMap<>();
    private static final Cleaner cleaner = Cleaner.create();
    private static int nextRefnum = 1;

    /** Does nothing itself; calling it makes sure the runtime is loaded. */
    public static void touch() {}

    /** Go side: keeps a Go object under a new refnum with one reference, for a proxy to take. */
    public static synchronized int goRef(Object goObject) {
        int refnum = nextRefnum++;
        goObjects.put(refnum, goObject);
        goRefs.put(refnum, 1);
        return refnum;
    }

    /** Go side: the object a refnum names, or null once it is released. */
    public static synchronized Object goObject(int refnum) {
        return goObjects.get(refnum);
    }

    /** One more reference to the Go object, held for the proxy. */
    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** Ties the Go object's reference to the proxy: it is released when the proxy is collected. */
    public static void trackGoRef(int refnum, Proxy proxy) {
        cleaner.register(proxy, () -> decGoRef(refnum));
    }

    private static synchronized void decGoRef(int refnum) {
        if (goRefs.merge(refnum, -1, Integer::sum) <= 0) {
            goRefs.remove(refnum);
            goObjects.remove(refnum);
        }
    }
}
