package Common;

/**
 * Is like Dotnet's {@code ref} type parameter
 */
public class Ref<T> {
	private T __Ref;

	public Ref(T obj) {
		__Ref = obj;
	}

	public T Get() {
		return __Ref;
	}

	public T Set(T newValue) {
		__Ref = newValue;
		return newValue;
	}
}
