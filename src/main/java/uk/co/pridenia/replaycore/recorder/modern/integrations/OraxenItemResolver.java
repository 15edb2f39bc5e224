/*
 * Oraxen item-id resolver that uses the oraxen: prefix and OraxenItems.getIdByItem, optionally
 * through a given class loader.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

final class OraxenItemResolver extends ReflectiveItemIdResolver {
    OraxenItemResolver() { super("Oraxen", "oraxen:", "io.th0rgal.oraxen.api.OraxenItems", "getIdByItem"); }
    OraxenItemResolver(ClassLoader classLoader) { super("Oraxen", "oraxen:", "io.th0rgal.oraxen.api.OraxenItems", "getIdByItem", classLoader); }
}
