package transport.event;

import com.google.auto.value.AutoValue;

/**
 * Event with a nullable code, a required payload and a priority; both factories create an
 * EventValue with a null code and DEFAULT or HIGHEST priority.
 */
@AutoValue
public abstract class Event<T>
{
    public abstract Integer code();

    public abstract T payload();

    public abstract Priority priority();

    public static <T> Event<T> withDefaultPriority(T payload)
    {
        return new EventValue<>(null, payload, Priority.DEFAULT);
    }

    public static <T> Event<T> withHighestPriority(T payload)
    {
        return new EventValue<>(null, payload, Priority.HIGHEST);
    }
}
