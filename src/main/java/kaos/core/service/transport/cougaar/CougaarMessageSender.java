/*
 * Sends transport messages through a CougaarMessageTransportService. When bound to a remote
 * locator, every sent message has its receiver replaced by that locator before it is passed to the
 * service.
 */
package kaos.core.service.transport.cougaar;

import java.io.Serializable;

import javax.agent.Locator;
import javax.agent.TransportMessage;
import javax.agent.service.transport.MessageSender;
import javax.agent.service.transport.MessageTransportService;
import javax.agent.service.transport.NotBoundException;
import javax.agent.service.transport.NotLocatableException;
import javax.agent.service.transport.TransportFailure;

/** Implements API for sending messages remotely in a Cougaar VM*/
public class CougaarMessageSender
    implements MessageSender, Serializable
{
    private CougaarMessageTransportService _service;
    private Locator _remoteLocator = null;

    /**
     * Constructor.
     */
    public CougaarMessageSender(CougaarMessageTransportService service)
    {
        _service = service;
    }

    public MessageTransportService getMessageTransportService()
        throws TransportFailure
    {
        return _service;
    }

    public void bindToRemoteLocator(Locator locator)
        throws NotLocatableException, TransportFailure
    {
        // Only locators the service supports are accepted. Any other fails with TransportFailure
        // and leaves the earlier binding in place.
        if(_service.isSupported(locator) == true)
        {
            _remoteLocator = locator;
        }
        else
        {
            throw new TransportFailure("unsupported locator");
        }
    }

    public Locator getRemoteLocator()
        throws NotBoundException, TransportFailure
    {
        // Unbound senders report NotBoundException instead of returning null.
        if(_remoteLocator == null)
        {
            throw new NotBoundException();
        }
        else
        {
            return _remoteLocator;
        }
    }

    public void sendMessage(TransportMessage msg)
        throws NotLocatableException, TransportFailure
    {
        // When unbound, the message keeps whatever receiver it already carries.
        if(_remoteLocator != null)
        {
            msg.setReceiver(_remoteLocator);
        }

        _service.sendMessage(msg);
    }
}
