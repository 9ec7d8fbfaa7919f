/*
 * Single-method function from T to U; TransportFactory takes one that maps T to byte[].
 */
package transport.event;

public interface Transformer<T, U>
{
    U apply(T t);
}
