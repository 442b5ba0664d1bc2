package fr.elnonia.shaded.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during
 * invocation of its {@link JsonDeserializer#deserialize(JsonElement, Type,
 * JsonDeserializationContext)} method.
 */
public interface JsonDeserializationContext {
    /**
     * Invokes default deserialization on the specified object. This should never
     * be invoked on the element received as a parameter of the common {@link
     * JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)}
     * method. Doing so will result in an infinite loop since Gson will in-turn call
     * the custom deserializer again with the same json element.
     *
     * <p>
     * This method should be invoked only if you are some how wrapping the object
     * that is being deserialized. For example, let say you want to read some
     * metadata attribute that is present in the json file along with other fields
     * that should be deserialized normally. You should create a wrapper object
     * like: <pre> private static final class Timestamped<T> { long timestamp;
     *
     * T value; } </pre>
     *
     * And if you want to read value field normally (that is
     * deserialize directly by Gson) then you should write custom deserializer as:
     * <pre> public MyDeserializer implements JsonDeserializer<Timestamped<T>> {
     * public Timestamped<T> deserialize(json, typeOfT, context) { JsonObject
     * wrapper = (JsonObject) json; long timestamp =
     * wrapper.get("timestamp").getAsLong();
     *
     * T value = context.deserialize(wrapper.get("value"), ???); return new
     * Timestamped<T>(timestamp, value); } } </pre>
     *
     *
     * Here the tricky part is to get the type of the T. There are two options.
     *
     * <ul>
     * <li>Make MyDeserializer a generic class with a type parameter T and
     * register new instances of MyDeserializer for every different T that will be
     * deserialized (not recommended)</li>
     *
     * <li>Use the typeOfT parameter to extract the type for T from it. Example,
     * <pre>
     * public Timestamped<T> deserialize(json, typeOfT, context) {
     *   java.lang.reflect.Type valueType = ((ParameterizedType) typeOfT).getActualTypeArguments()[0];
     *   ...
     * }
     * </pre>
     * </li>
     * </ul>
     *
     * @param <T>     the type of the desired object
     * @param json    the parsed {@link JsonElement} tree
     * @param typeOfT The type of the Object to deserialize to
     *
     * @return The object of type typeOfT
     *
     * @throws JsonParseException if the parsed structure did not match the
     *                            structure
     *                            expected for {@code typeOfT}
     */
    public <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
