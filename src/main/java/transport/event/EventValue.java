/*
 * Immutable Event implementation that checks its fields at construction: code may be null, but a
 * null payload or priority throws NullPointerException. equals accepts any Event, not only
 * EventValue, and compares code null-safely plus payload and priority. hashCode mixes the same
 * three values, so equal objects hash alike.
 */
package transport.event;

final class EventValue<T> extends Event<T>
{
    private final Integer code;
    private final T payload;
    private final Priority priority;

    EventValue(Integer code, T payload, Priority priority)
    {
        this.code = code;
        if (payload == null)
        {
            throw new NullPointerException("Null payload");
        }
        this.payload = payload;
        if (priority == null)
        {
            throw new NullPointerException("Null priority");
        }
        this.priority = priority;
    }

    @Override
    public Integer code()
    {
        return code;
    }

    @Override
    public T payload()
    {
        return payload;
    }

    @Override
    public Priority priority()
    {
        return priority;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (o instanceof Event)
        {
            Event<?> that = (Event<?>) o;
            // Only code needs a null check, since the constructor guarantees payload and priority
            // are non-null.
            return (this.code == null ? that.code() == null : this.code.equals(that.code()))
                    && this.payload.equals(that.payload())
                    && this.priority.equals(that.priority());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Each step multiplies by 1000003 and XORs in the next field, so field order changes the
        // result; a null code contributes 0.
        int h = 1;
        h *= 1000003;
        h ^= (code == null) ? 0 : code.hashCode();
        h *= 1000003;
        h ^= payload.hashCode();
        h *= 1000003;
        h ^= priority.hashCode();
        return h;
    }

    @Override
    public String toString()
    {
        return "Event{"
                + "code=" + code + ", "
                + "payload=" + payload + ", "
                + "priority=" + priority
                + "}";
    }
}
