package transport.event;

/**
 * Contract for sending Event<T> values: send takes a FailureListener, enqueue does not.
 */
public interface EventTransport<T>
{
    void send(Event<T> event, FailureListener failureListener);

    void enqueue(Event<T> event);
}
