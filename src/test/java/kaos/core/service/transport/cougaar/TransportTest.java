/*
 * Tests the Cougaar transport with two CougaarServiceRoots that have separate service brokers but
 * share one store, so relays one agent publishes are seen by the other. Messages are built with
 * MsgUtils.wrapObject, and a listener feeds them into a queue that the tests poll with a time
 * limit, so a missing delivery fails the test instead of hanging it. The tests cover queuing per
 * destination, ordered delivery inside the handling transaction, polling without a listener,
 * sender binding, the locator and payload checks, and resuming from an OutgoingRelayTable already
 * on the store.
 */
package kaos.core.service.transport.cougaar;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.agent.JasBean;
import javax.agent.Locator;
import javax.agent.Payload;
import javax.agent.TransportMessage;
import javax.agent.service.transport.MessageReceiver;
import javax.agent.service.transport.MessageSender;
import javax.agent.service.transport.MessageTransportService;
import javax.agent.service.transport.NoSuchTransportException;
import javax.agent.service.transport.NotBoundException;
import javax.agent.service.transport.NotLocatableException;
import javax.agent.service.transport.TransportFailure;

import kaos.core.service.util.cougaar.CougaarLocator;
import kaos.core.util.MsgUtils;

import org.cougaar.core.mts.MessageAddress;
import org.cougaar.core.service.BlackboardService;
import org.cougaar.core.service.UIDService;
import org.junit.Test;

import safe.comm.SAFEMessage;
import safe.comm.SAFERelay;
import safe.util.CougaarServiceRoot;
import safe.util.OutgoingRelayTable;
import standin.Example;

/** Two agents on one store, joined as the example joins them. */
public class TransportTest
{
    private BlackboardService _store = new BlackboardService();
    private CougaarServiceRoot _agent1 = new CougaarServiceRoot(Example.newServiceBroker(), _store);
    private CougaarServiceRoot _agent2 = new CougaarServiceRoot(Example.newServiceBroker(), _store);
    /**
     * Listeners registered with _received::add put each delivered message here, in arrival order.
     */
    private BlockingQueue<TransportMessage> _received = new LinkedBlockingQueue<TransportMessage>();

    private static TransportMessage message(String from, String to, String text)
    {
        return MsgUtils.wrapObject(new CougaarLocator(from), new CougaarLocator(to), from, to, "message", text);
    }

    private String nextText() throws InterruptedException
    {
        // If nothing arrives within 5 seconds, poll gives null and getPayload on it throws a
        // NullPointerException, so the test fails instead of waiting forever.
        return (String)MsgUtils.unwrapObject(_received.poll(5, TimeUnit.SECONDS)).obj;
    }

    private Collection relaysOnStore()
    {
        _store.openTransaction();
        // The store is read inside a transaction of its own, as the other users of this store read
        // it.
        Collection relays = _store.query(o -> o instanceof SAFERelay);
        _store.closeTransactionDontReset();
        return relays;
    }

    @Test
    public void sendPublishesOneHeadPerDestinationAndReceiverDeliversInOrderInsideTheHandlingTransaction() throws Exception
    {
        CougaarTransportSystem agent1 = new CougaarTransportSystem(_agent1);
        CougaarTransportSystem agent2 = new CougaarTransportSystem(_agent2);
        agent1.sendMessage(message("agent1", "agent2", "one"));
        agent1.sendMessage(message("agent1", "agent2", "two"));
        // Two messages to one destination leave only one relay on the store; the second waits
        // behind the head in that destination's queue.
        assertEquals(1, relaysOnStore().size());

        CougaarMessageReceiver receiver = (CougaarMessageReceiver)agent2.newMessageReceiver(Example.env("agent2"));
        BlockingQueue<Boolean> ran = new LinkedBlockingQueue<Boolean>();
        receiver.addMessageReceivedRunnable(() -> {
            _store.publishAdd("handled"); // fails unless the handling transaction is open
            ran.add(_agent2._transactionLock._isTransactionOpen);
        });
        receiver.addMessageListener(_received::add);
        // Binding comes after both sends, so messages sent before a receiver exists must still
        // reach it.
        receiver.bindToLocalLocator(new CougaarLocator("agent2"));

        assertEquals("one", nextText());
        // A TRUE here shows that the runnable ran with the agent's transaction lock marked open.
        assertEquals(Boolean.TRUE, ran.poll(5, TimeUnit.SECONDS));
        TransportMessage second = _received.poll(5, TimeUnit.SECONDS);
        assertEquals("two", MsgUtils.unwrapObject(second).obj);
        assertEquals("agent1", ((CougaarLocator)second.getSender()).getUIC());
        // Nothing more arrives within 100 ms, so the test expects one run of the runnable across
        // both deliveries, not one run per message.
        assertNull(ran.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aFailingRunnableStillClosesTheHandlingTransaction() throws Exception
    {
        // A null env is accepted here.
        CougaarMessageReceiver receiver = (CougaarMessageReceiver)new CougaarTransportSystem(_agent2).newMessageReceiver(null);
        receiver.addMessageReceivedRunnable(() -> { throw new IllegalStateException("runnable failed"); });
        receiver.addMessageListener(_received::add);
        receiver.bindToLocalLocator(new CougaarLocator("agent2"));
        new CougaarTransportSystem(_agent1).sendMessage(message("agent1", "agent2", "one"));
        // A throwing runnable does not stop the listener from getting the message.
        assertEquals("one", nextText());

        _store.openTransaction();
        _store.publishAdd("wake"); // the next execute() must open a transaction of its own again
        _store.closeTransactionDontReset();
        // The test's own openTransaction above and this second delivery of "one" both require that
        // the failing round closed its transaction. The test expects the message to be delivered
        // again.
        assertEquals("one", nextText());
    }

    @Test
    public void receiverWithoutListenerQueuesMessages() throws Exception
    {
        CougaarTransportSystem agent1 = new CougaarTransportSystem(_agent1);
        MessageReceiver receiver = new CougaarTransportSystem(_agent2).newMessageReceiver(null);
        receiver.bindToLocalLocator(new CougaarLocator("agent2"));
        agent1.sendMessage(message("agent1", "agent2", "one"));
        agent1.sendMessage(message("agent1", "agent2", "two"));

        // With no listener, messages wait in the receiver; getMessage(5000) waits up to 5 seconds
        // for the first.
        assertEquals("one", MsgUtils.unwrapObject(receiver.getMessage(5000)).obj);
        assertEquals("two", MsgUtils.unwrapObject(receiver.getMessage()).obj);
        assertEquals(0, receiver.getNumberOfMessages());
        // On an empty queue, getMessage(50) gives null once 50 ms have passed.
        assertNull(receiver.getMessage(50));
    }

    @Test
    public void boundSenderRedirectsAndRefusesUnsupportedLocators() throws Exception
    {
        MessageSender sender = new CougaarTransportSystem(_agent1).newMessageSender(null);
        MessageReceiver receiver = new CougaarTransportSystem(_agent2).newMessageReceiver(null);
        receiver.addMessageListener(_received::add);
        receiver.bindToLocalLocator(new CougaarLocator("agent2"));

        // A locator that is not a CougaarLocator is refused with TransportFailure, and the sender
        // stays unbound.
        try { sender.bindToRemoteLocator(new Locator() { }); fail(); } catch (TransportFailure expected) { }
        try { sender.getRemoteLocator(); fail(); } catch (NotBoundException expected) { }

        sender.bindToRemoteLocator(new CougaarLocator("agent2"));
        // Once bound, the sender delivers to agent2 even though the message names "elsewhere", and
        // the message's receiver is rewritten to agent2.
        sender.sendMessage(message("agent1", "elsewhere", "redirected"));
        TransportMessage received = _received.poll(5, TimeUnit.SECONDS);
        assertEquals("redirected", MsgUtils.unwrapObject(received).obj);
        assertEquals("agent2", ((CougaarLocator)received.getReceiver()).getUIC());
    }

    @Test
    public void transportSystemServesCougaarLocatorsAndSerializablePayloadsOnly() throws Exception
    {
        CougaarTransportSystem system = new CougaarTransportSystem(_agent1);
        MessageTransportService[] services = system.getMessageTransportServices();
        // One transport service is served, and it is the same one for any CougaarLocator.
        assertEquals(1, services.length);
        assertSame(services[0], system.getMessageTransportService(new CougaarLocator("agent2")));
        // The receiver is the same object whatever env is passed, null included.
        assertSame(system.newMessageReceiver(null), system.newMessageReceiver(Example.env("agent1")));
        try { system.getMessageTransportService(new Locator() { }); fail(); } catch (NotLocatableException expected) { }

        TransportMessage msg = message("agent1", "agent2", "one");
        // A foreign target locator gives NoSuchTransportException and leaves the message's
        // receiver as it was.
        try { system.sendMessage(msg, new Locator() { }); fail(); } catch (NoSuchTransportException expected) { }
        assertEquals("agent2", ((CougaarLocator)msg.getReceiver()).getUIC());

        msg.setPayload(new Payload() { });
        // The anonymous Payload is not Serializable, unlike MsgUtils.WrappedObject, so sending it
        // fails and nothing is published on the store.
        try { system.sendMessage(msg); fail(); } catch (TransportFailure expected) { }
        assertTrue(relaysOnStore().isEmpty());
    }

    @Test
    public void localLocatorsComeFromTheEnvOrANewName() throws Exception
    {
        MessageTransportService service = new CougaarTransportSystem(_agent1).getMessageTransportServices()[0];
        assertEquals("agent1", ((CougaarLocator)service.newLocalLocator(Example.env("agent1"))).getUIC());
        // An empty JasBean gives no locator, while Example.env supplies the UIC.
        assertNull(service.newLocalLocator(new JasBean()));

        MessageReceiver receiver = service.newMessageReceiver();
        // Before binding, each call makes a new name; after binding, the bound locator is
        // returned.
        assertNotEquals(((CougaarLocator)receiver.getLocalLocator()).getUIC(), ((CougaarLocator)receiver.getLocalLocator()).getUIC());
        receiver.bindToLocalLocator(new CougaarLocator("agent1"));
        assertEquals("agent1", ((CougaarLocator)receiver.getLocalLocator()).getUIC());
    }

    @Test
    public void restartedServiceWatchesTheHeadItFindsAndPublishesTheNext() throws Exception
    {
        MessageAddress agent1 = MessageAddress.getMessageAddress("agent1");
        MessageAddress agent2 = MessageAddress.getMessageAddress("agent2");
        OutgoingRelayTable table = new OutgoingRelayTable();
        Vector queue = new Vector();
        for (String text : Arrays.asList("one", "two"))
        {
            Serializable payload = (Serializable)message("agent1", "agent2", text).getPayload();
            // Each relay has a null response, as one not yet answered, and carries a SAFEMessage
            // around the wrapped payload.
            queue.addElement(new SAFERelay(new UIDService().nextUID(), agent1, agent2, new SAFEMessage(agent1, agent2, payload), null));
        }
        table.put(agent2, queue);
        _store.openTransaction();
        _store.publishAdd(table);
        // The table holds both relays for agent2, but only the head is published, as a sender
        // would have left them.
        _store.publishAdd(queue.elementAt(0));
        _store.closeTransactionDontReset();

        // Constructing the service on agent1's root is enough for it to find the table and watch
        // the head already on the store.
        new CougaarMessageTransportService(_agent1);
        CougaarMessageReceiver receiver = new CougaarMessageReceiver(_agent2);
        receiver.addMessageListener(_received::add);
        receiver.bindToLocalLocator(new CougaarLocator("agent2"));
        assertEquals("one", nextText());
        // "two" arrives only after "one", so the service publishes the next relay once the head
        // has been answered.
        assertEquals("two", nextText());
    }
}
