package Common.Testing;

import Common.TypeWithFieldName;

import com.google.common.base.Preconditions;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * This class contains functionality that most test cases will benefit from.
 */
public class TestBase {
    // This holds a map from a pair of a Type and a parent's Field Name to that parent Field object.
    private final HashMap<TypeWithFieldName, Field> __TypeWithFieldNameToFieldMap = new HashMap<>();

    /**
     * Sets a field value on an object, bypassing any protections, regardless if they're private/protected/public.
     *
     * @param parent The parent object for which to set the field value.
     *
     * @param fieldName The field name of the field of the parent object to set it to.
     *
     * @param fieldValue The value to set the field to.
     *
     * @throws SecurityException If the field cannot be set to accessible before trying to set its value.
     *
     * @throws NoSuchFieldException If neither the parent object's class nor its direct superclass declares a field
     *                              with the exact name.
     *
     * @throws IllegalAccessException If the field's value can't be changed.
     *
     * @throws NullPointerException If parent is null.
     *
     * @throws IllegalArgumentException If the fieldName is null or empty.
     */
    protected void SetField(Object parent, String fieldName, Object fieldValue)
            throws SecurityException, NoSuchFieldException, IllegalAccessException {
        Preconditions.checkNotNull(parent);
        Preconditions.checkArgument(fieldName != null && !fieldName.isEmpty());

        // Look up this Type / Field Name in the structure to see if we've found it yet.
        Class<?> objectType = parent.getClass();
        TypeWithFieldName typeWithField = new TypeWithFieldName(objectType, fieldName);
        Field field = __TypeWithFieldNameToFieldMap.get(typeWithField);

        // If we haven't found this field in the map yet, get it now and then add it to the map.
        if(field == null) {
            try {
                field = objectType.getDeclaredField(fieldName);
            }
            catch(NoSuchFieldException e) {
                // Fall back to the field declared by the direct superclass.
                field = objectType.getSuperclass().getDeclaredField(fieldName);
            }
            field.setAccessible(true);
            __TypeWithFieldNameToFieldMap.put(typeWithField, field);
        }

        field.set(parent, fieldValue);
    }
}
