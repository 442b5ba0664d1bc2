package fr.elnonia.shaded.gson;

import java.lang.reflect.Type;

/**
 * Creator for a specific type.
 *
 * @param <T> the type that needs to be constructed by an instance of this creator.
 */
public interface InstanceCreator<T> {
    /**
     * Gson calls this to create an empty instance of the specified type. The fields in the
     * returned instance does not matter because they will be overwritten by Gson. The returned
     * object should be a new instance each time to avoid sharing between multiple deserialization.
     *
     * <p>Invoking methods on the supplied {@code type} will result in undefined results and
     * should not be done. The supplied {@code type} may be used
     * only to determine the specific generated instance to return if necessary.
     *
     * @param type the parameterized T represented as a {@code ParameterizedType}.
     */
    T createInstance(Type type);
}
