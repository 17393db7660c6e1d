package kaos.core.service.util.cougaar;

import java.io.Serializable;

import javax.agent.Locator;

/** Locates an agent on the Cougaar host by its UIC, the address its messages are sent to. */
public class CougaarLocator
    implements Locator, Serializable
{
    private String _uic;

    public CougaarLocator(String uic)
    {
        _uic = uic;
    }

    public String getUIC()
    {
        return _uic;
    }

    /**
     * Just the UIC. No equals is defined, so compare locators by getUIC().
     */
    public String toString()
    {
        return _uic;
    }
}
