package Common;

/**
 * A type together with the name of one of its fields.
 */
public class TypeWithFieldName extends Pair<Class<?>, String> {
	public TypeWithFieldName(Class<?> type, String fieldName) {
		super(type, fieldName);
	}
}
