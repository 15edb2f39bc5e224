package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.lang.reflect.Method;

final class ReflectiveApiSupport {
    private ReflectiveApiSupport() {}

    /** Loads an external API class from the plugin loader if given, else the context loader, else the owner's loader. */
    static Class<?> loadClass(String name, ClassLoader pluginClassLoader, Class<?> fallbackOwner)
        throws ClassNotFoundException {
        // A given plugin loader is the only one tried, and its ClassNotFoundException propagates.
        if (pluginClassLoader != null) return Class.forName(name, false, pluginClassLoader);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null && context != pluginClassLoader) {
            try { return Class.forName(name, false, context); }
            catch (ClassNotFoundException ignored) { /* keep probing */ }
        }
        // Last resort, which throws ClassNotFoundException if the owner's loader lacks the class
        // too.
        return Class.forName(name, false, fallbackOwner.getClassLoader());
    }

    /** Optional ABI probe for no-arg members; absence is represented by null. */
    static Method optionalMethod(Class<?> owner, String name) {
        // Finds public no-arg members only. Any failure, including linkage errors, reads as
        // absent.
        try { return owner.getMethod(name); } catch (Throwable unavailable) { return null; }
    }
}
