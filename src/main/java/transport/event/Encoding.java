/*
 * A value type wrapping a non-null encoding name, created through of; the constructor throws
 * NullPointerException on null. equals and hashCode depend only on the name, so two instances with
 * the same name act as the same map key.
 */
package transport.event;

public final class Encoding
{
    private final String name;

    private Encoding(String name)
    {
        if (name == null)
            throw new NullPointerException("name is null");

        this.name = name;
    }

    public static Encoding of(String name)
    {
        return new Encoding(name);
    }

    public String getName()
    {
        return name;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
            return true;

        if (!(o instanceof Encoding))
            return false;

        Encoding encoding = (Encoding) o;
        return name.equals(encoding.name);
    }

    @Override
    public int hashCode()
    {
        return 1000003 ^ name.hashCode();
    }

    @Override
    public String toString()
    {
        return "Encoding{" + "name=\"" + name + "\"" + "}";
    }
}
