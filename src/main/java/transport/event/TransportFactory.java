/*
 * Builds an EventTransport<T> from a name, a class, an Encoding and a Transformer from T to
 * byte[].
 */
package transport.event;

public interface TransportFactory
{
    <T> EventTransport<T> createTransport(String name, Class<T> cls, Encoding encoding, Transformer<T, byte[]> transformer);
}
