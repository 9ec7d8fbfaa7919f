/*
 * Three event priorities; Event's factories use DEFAULT and HIGHEST.
 */
package transport.event;

public enum Priority
{
    DEFAULT,

    VERY_LOW,

    HIGHEST,
}
