package fr.elnonia.shaded.gson;

import java.lang.reflect.Field;

/**
 * Naming policy used to translate Java field names to a different names used in
 * JSON object. The condition is provided with {@code Field} object which
 * affords name based decisions, so for example you can re-map one name to some
 * other - say one naming scheme used in Java to some other naming scheme used in
 * JSON.
 */
public interface FieldNamingStrategy {
    /**
     * Returns a translated name for field. Note that if multiple fields translate
     * to a same name then {@link JsonParseException} would be
     * thrown during deserialization. Object serialization also would break (last
     * name wins) so it is users responsibility to translate uniquely when multiple
     * fields are affected.
     *
     * @param f the original field name
     *
     * @return the translated field name.
     */
    public String translateName(Field f);
}
