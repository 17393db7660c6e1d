package kaos.core.util;

import java.util.UUID;

/** Makes identifiers that are unique across calls, programs and machines. */
public class UniqueIdentifier
{
    public static String GenerateUID()
    {
        // A random UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }
}
