/*
 * Generic factory whose single method, Create, returns an object of type T.
 */
package Common;

public interface IObjectFactory<T> {
    T Create();
}
