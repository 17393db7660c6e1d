package kaos.core.service.directory;

import java.io.Serializable;

/** Describes an entity to the directory, under the entity's name. */
public class KAoSEntityDescription
    implements Serializable
{
    /**
     * Travels serialized inside a request's argument Vector.
     */
    private String _entityName;

    public KAoSEntityDescription(String entityName)
    {
        _entityName = entityName;
    }

    public String getEntityNameAsString()
    {
        return _entityName;
    }
}
