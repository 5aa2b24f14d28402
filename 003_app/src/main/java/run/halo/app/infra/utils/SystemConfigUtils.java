/*
 * Change tracking of settings ConfigMaps: a checksum of the data and a snapshot of the data last
 * seen, both kept in annotations of the ConfigMap itself.
 */
package run.halo.app.infra.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.Nullable;

import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;

public final class SystemConfigUtils {

    public static final String CHECKSUM_ANNO = "config.halo.run/data-checksum";

    public static final String SNAPSHOT_ANNO = "config.halo.run/data-snapshot";

    private SystemConfigUtils() {
    }

    /**
     * The data as it was when the snapshot was last updated, or null when there is none.
     */
    public static @Nullable Map<String, String> getDataSnapshot(ConfigMap configMap) {
        var snapshot = MetadataUtil.nullSafeAnnotations(configMap).get(SNAPSHOT_ANNO);
        if (snapshot == null) {
            return null;
        }
        try {
            return JsonUtils.DEFAULT_JSON_MAPPER.readValue(snapshot, new TypeReference<>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Invalid data snapshot of " + configMap, e);
        }
    }

    /**
     * Writes the checksum of the current data into the annotations.
     *
     * @return true when it differs from the checksum written before
     */
    public static boolean populateChecksum(ConfigMap configMap) {
        var checksum = DigestUtils.sha256Hex(JsonUtils.objectToJson(new TreeMap<>(data(configMap))));
        var previous = mutableAnnotations(configMap).put(CHECKSUM_ANNO, checksum);
        return !checksum.equals(previous);
    }

    public static void updateDataSnapshot(ConfigMap configMap) {
        mutableAnnotations(configMap).put(SNAPSHOT_ANNO, JsonUtils.objectToJson(data(configMap)));
    }

    /**
     * The defaults overlaid with the values: a key in both takes the value.
     */
    public static Map<String, String> mergeMap(Map<String, String> defaults,
        Map<String, String> values) {
        var merged = new LinkedHashMap<>(defaults);
        merged.putAll(values);
        return merged;
    }

    private static Map<String, String> data(ConfigMap configMap) {
        return Objects.requireNonNullElse(configMap.getData(), Map.of());
    }

    private static Map<String, String> mutableAnnotations(ConfigMap configMap) {
        if (configMap.getMetadata() == null) {
            configMap.setMetadata(new Metadata());
        }
        var annotations = new LinkedHashMap<>(MetadataUtil.nullSafeAnnotations(configMap));
        configMap.getMetadata().setAnnotations(annotations);
        return annotations;
    }
}
