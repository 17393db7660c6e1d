/*
 * Exposes one CougaarMessageTransportService, built from the service root at construction, through
 * the TransportSystem interface, answering only for CougaarLocator addresses. Sender, receiver and
 * send calls pass straight through to it.
 */
package kaos.core.service.transport.cougaar;

import javax.agent.JasBean;
import javax.agent.Locator;
import javax.agent.TransportMessage;
import javax.agent.service.ServiceException;
import javax.agent.service.ServiceFailure;
import javax.agent.service.ServiceProperties;
import javax.agent.service.transport.MessageReceiver;
import javax.agent.service.transport.MessageSender;
import javax.agent.service.transport.MessageTransportService;
import javax.agent.service.transport.NoSuchTransportException;
import javax.agent.service.transport.NotLocatableException;
import javax.agent.service.transport.TransportFailure;
import javax.agent.service.transport.TransportSystem;

import kaos.core.service.util.cougaar.CougaarLocator;

import safe.util.CougaarServiceRoot;

public class CougaarTransportSystem
implements TransportSystem
{
    private MessageTransportService _transportService;

    public CougaarTransportSystem(CougaarServiceRoot sr)
    {
        // Constructing the service reads or creates the blackboard relay table and starts its
        // trigger model, so this constructor does blackboard work.
        _transportService = new CougaarMessageTransportService(sr);
    }

    public ServiceProperties getServiceProperties() throws ServiceException, ServiceFailure
    {
        return(null);
    }

    public void setServiceProperties(ServiceProperties props) throws ServiceException, ServiceFailure
    {
        // This transport system has no service properties to set.
    }

    public MessageTransportService[] getMessageTransportServices() throws TransportFailure
    {
        // Returns a new one-element array on each call, holding the same service.
        return(new MessageTransportService[]{_transportService});
    }

    public MessageTransportService getMessageTransportService(Locator l) throws NotLocatableException, TransportFailure
    {
        // Any CougaarLocator maps to the one service; any other locator, or null, raises
        // NotLocatableException.
        if (l instanceof CougaarLocator)
        {
            return(_transportService);
        }

        throw new NotLocatableException();
    }

    public MessageTransportService getMessageTransportService(JasBean env) throws NotLocatableException, TransportFailure
    {
        // Lookup by environment is not supported and returns null rather than throwing.
        return(null);
    }

    public MessageSender newMessageSender(JasBean env) throws NotLocatableException, TransportFailure
    {
        return(_transportService.newMessageSender(env));
    }

    public MessageReceiver newMessageReceiver(JasBean env) throws NotLocatableException, TransportFailure
    {
        return(_transportService.newMessageReceiver(env));
    }

    public void sendMessage(TransportMessage msg) throws NotLocatableException, NoSuchTransportException, TransportFailure
    {
        // No locator check here; the service itself casts the message's locators.
        _transportService.sendMessage(msg);
    }

    public void sendMessage(TransportMessage msg, Locator loc) throws NotLocatableException, NoSuchTransportException, TransportFailure
    {
        // An unsupported locator is rejected with NoSuchTransportException before the message's
        // receiver is overwritten.
        if (_transportService.isSupported(loc))
        {
            _transportService.sendMessage(msg, loc);
        }
        else
        {
            throw new NoSuchTransportException();
        }
    }
}
