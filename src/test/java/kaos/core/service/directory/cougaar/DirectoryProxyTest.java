/*
 * Runs the directory proxy against a DirectoryService on the same service broker and store, so
 * requests the client publishes reach the directory and replies come back. Proxies are built on
 * one shared client root.
 */
package kaos.core.service.directory.cougaar;

import static org.junit.Assert.*;

import kaos.core.service.directory.KAoSEntityDescription;
import kaos.core.service.util.cougaar.CougaarLocator;

import org.cougaar.core.component.ServiceBroker;
import org.cougaar.core.service.BlackboardService;
import org.junit.Before;
import org.junit.Test;

import safe.util.CougaarServiceRoot;
import standin.DirectoryService;
import standin.Example;

/** A directory client and the directory stand-in on a store of their own, joined as the example joins them. */
public class DirectoryProxyTest
{
    /**
     * Both roots get this store, and registrationsSent reads it.
     */
    private BlackboardService _store = new BlackboardService();
    private CougaarServiceRoot _client;

    @Before
    public void startDirectory() throws Exception
    {
        ServiceBroker sb = Example.newServiceBroker();
        // Built before any proxy, so the directory is listening under "directory", the UIC that
        // the proxy's locator names.
        new DirectoryService(new CougaarServiceRoot(sb, _store), "directory");
        _client = new CougaarServiceRoot(sb, _store);
    }

    private CougaarAgentDirectoryServiceProxy newProxy()
    {
        // Each call gives a new proxy on the same _client root. The second test treats this as a
        // restarted proxy.
        return new CougaarAgentDirectoryServiceProxy(_client, new CougaarLocator("directory"), Example.env("client"));
    }

    private int registrationsSent()
    {
        _store.openTransaction();
        int sent = _store.query(o -> o instanceof KAoSEntityDescription).size();
        _store.closeTransactionDontReset();
        return sent;
    }

    @Test
    public void registeredDescriptionsAreLookedUpByName() throws Exception
    {
        CougaarAgentDirectoryServiceProxy proxy = newProxy();
        proxy.register(new KAoSEntityDescription("a"));
        proxy.register(new KAoSEntityDescription("b"));
        assertEquals("a", proxy.lookup("a").getEntityNameAsString());
        assertEquals("b", proxy.lookup("b").getEntityNameAsString());
        assertNull(proxy.lookup("unknown"));
    }

    @Test
    public void aNameIsRegisteredOnceAlsoByAProxyRestartedOnTheSameRoot() throws Exception
    {
        newProxy().register(new KAoSEntityDescription("a"));
        assertEquals(1, registrationsSent());

        CougaarAgentDirectoryServiceProxy restarted = newProxy();
        restarted.register(new KAoSEntityDescription("a"));
        restarted.register(new KAoSEntityDescription("a"));
        // Registering "a" again, from a new proxy on the same root and then twice from it, must
        // not put a second description on the store, and the lookup must still find it.
        assertEquals(1, registrationsSent());
        assertEquals("a", restarted.lookup("a").getEntityNameAsString());
    }
}
