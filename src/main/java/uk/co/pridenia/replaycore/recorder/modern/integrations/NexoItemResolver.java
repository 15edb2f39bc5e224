/*
 * Nexo item-id resolver that uses the nexo: prefix and NexoItems.idFromItem, optionally through a
 * given class loader.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

final class NexoItemResolver extends ReflectiveItemIdResolver {
    NexoItemResolver() { super("Nexo", "nexo:", "com.nexomc.nexo.api.NexoItems", "idFromItem"); }
    NexoItemResolver(ClassLoader classLoader) { super("Nexo", "nexo:", "com.nexomc.nexo.api.NexoItems", "idFromItem", classLoader); }
}
