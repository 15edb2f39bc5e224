package uk.co.pridenia.replaycore.recorder.modern;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

import uk.co.pridenia.replaycore.internal.modern.EntityTypeRegistry;

/**
 * Memoised entity/material identifiers for the per-entity capture path.
 *
 * <p>The backing {@link ConcurrentHashMap}s are safe to share across capture
 * tasks; entries are never invalidated.</p>
 */
final class TypeCache {

    /** An entity type's key and the id derived from it. */
    static final class TypeInfo {
        final String name;
        final int typeId;

        TypeInfo(String name, int typeId) {
            this.name = name;
            this.typeId = typeId;
        }
    }

    private final ConcurrentHashMap<EntityType, TypeInfo> infoByType = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Material, String> keyByMaterial = new ConcurrentHashMap<>();

    TypeInfo getInfo(EntityType type) {
        // Concurrent misses may build the value twice, but putIfAbsent makes every caller return
        // the first stored entry.
        TypeInfo info = infoByType.get(type);
        if (info == null) {
            String name = EntityCollector.getEntityKey(type);
            info = new TypeInfo(name, EntityTypeRegistry.idForName(name));
            TypeInfo previous = infoByType.putIfAbsent(type, info);
            if (previous != null) {
                info = previous;
            }
        }
        return info;
    }

    String keyOf(Material material) {
        String key = keyByMaterial.get(material);
        if (key == null) {
            // Produces the namespaced key string. A null material throws here, and the item path
            // in EntityCaptureTask catches it.
            key = material.getKey().toString();
            String previous = keyByMaterial.putIfAbsent(material, key);
            if (previous != null) {
                key = previous;
            }
        }
        return key;
    }
}
