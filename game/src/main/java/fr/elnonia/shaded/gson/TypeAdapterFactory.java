package fr.elnonia.shaded.gson;

import fr.elnonia.shaded.gson.reflect.TypeToken;

/**
 * Builds adapters for related types and returns null for types it declines.
 */
public interface TypeAdapterFactory {
    /**
     * Returns a type adapter for {@code type}, or null if this factory doesn't
     * support {@code type}.
     *
     * @param type the type token to create an adapter for
     */
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
