package fr.elnonia.shaded.gson;

import java.lang.reflect.Type;

/**
 * Context for user-defined serialization. This interface is typically
 * implemented by Gson and an instance of this is typically passed to custom
 * serializers during invocation of {@link
 * JsonSerializer#serialize(Object, Type,
 * JsonSerializationContext)} method.
 */
public interface JsonSerializationContext {
    /**
     * Invoke this method only if you need to serialize an object of a generic type.
     * For example, if you have a {@code List<Foo>} object, then you should invoke
     * this method as follows: <pre> MyParameterizedTypeAdapter<T> implements
     * JsonSerializer<MyGenericType<T>> { public JsonElement serialize(MyGenericType<T>
     * src, Type typeOfSrc, JsonSerializationContext context) {
     * ...
     * JsonElement fooElement = context.serialize(src.foo,
     *   ((ParameterizedType)typeOfSrc).getActualTypeArguments()[0]);
     *   ...
     * }
     * </pre>
     *
     * @param src       the object that needs to be converted to Json.
     * @param typeOfSrc the actual type (fully genericized version) of the source
     *                  object.
     *
     * @return a JsonElement corresponding to the specified object.
     */
    public JsonElement serialize(Object src, Type typeOfSrc);

    /**
     * Invoke this method when you need to serialize an object of the same type as
     * the object whose {@link
     * JsonSerializer#serialize(Object, Type,
     * JsonSerializationContext)} method you are currently in.
     *
     * <p>
     * This method should be used for every object that the serialize method is
     * handling.
     *
     * @param src the object that needs to be converted to Json.
     *
     * @return a JsonElement corresponding to the specified object.
     */
    public JsonElement serialize(Object src);
}
