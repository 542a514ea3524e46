package net.dorteren.app;

/**
 * The Rust core (libdoublebit_core.so). load() reports whether the library
 * could be loaded; "not present" is an expected state here, not an error.
 */
final class CoreNative {
    /**
     * Null until the first load(). After that, the outcome, success or failure, is kept for the
     * life of the process and never retried.
     */
    private static Boolean loaded;

    private CoreNative() {}

    /**
     * Synchronized so that concurrent first callers run loadLibrary only once.
     */
    static synchronized boolean load() {
        if (loaded == null) {
            try {
                System.loadLibrary("doublebit_core");
                loaded = true;
            } catch (Throwable t) {   // UnsatisfiedLinkError, or anything else
                loaded = false;
            }
        }
        return loaded;
    }

    static native String version();
    static native String proof(int iterations);

    static native String registered();

    static native String open(String dbPath, String coreKeyBase64);
    static native String wipe(String dbPath);

    static native String setAside(String mintJson);
    static native String syncDir(String dirPath);

    static native String sealProvisioning(String json);

    static native String exportSignal();

    static native String replaceSignal(String exportJson);
    static native String importSignal(String mintJson);

    /* Generic entry point: a method name and its JSON args in, a JSON result out. */
    static native String call(String method, String argsJson);
}
