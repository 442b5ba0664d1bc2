package fr.elnonia.shaded.gson;

/**
 * Defines a strategy to skip certain fields from class for serialization or
 * deserialization.
 *
 * <p>Here is how you can use the
 * {@link ExclusionStrategy} for a pre-designed scenario. Suppose we have
 * following data class: <p> <pre> public class SomeClassToSkipField { private
 * int foo; private boolean bar; private float stuff; private String morStuff; }
 * </pre>
 *
 * <p>
 * If we want to exclude the field {@code foo} from
 * serialization/deserialization for all classes, we can now use the reflection
 * from the {@code FieldAttributes} class as follows: <p> <pre> ExclusionStrategy
 * excludeSomeIntegerField = new ExclusionStrategy() {
 *
 * &#064;Override public boolean shouldSkipClass(Class<?> clazz) { return false; }
 *
 * &#064;Override public boolean shouldSkipField(FieldAttributes fieldAttributes)
 * { if (fieldAttributes.getDeclaringClass() == SomeClassToSkipField.class &&
 * fieldAttributes.getName().equals("foo")) { return true; } return false; }
 *
 * };
 *
 * Gson gson = GsonBuilder() .setExclusionStrategies(excludeSomeIntegerField)
 * .create() System.out.println(gson.toJson(new SomeClassToSkipField()));
 *
 * </pre>
 *
 * in the above code, the field "foo" will be ignored from all classes during
 * serialization and deserialization process. Note that
 * shouldSkipClass(java.lang.Class) is checked for the field's type also, during
 * serialization and deserialization.
 */
public interface ExclusionStrategy {
    /**
     * @param fieldAttributes the field object that is under test
     *
     * @return true if the field should be ignored; otherwise false
     */
    boolean shouldSkipField(FieldAttributes fieldAttributes);

    /**
     * @param clazz the class object that is under test
     *
     * @return true if the class should be ignored; otherwise false
     */
    boolean shouldSkipClass(Class<?> clazz);
}
