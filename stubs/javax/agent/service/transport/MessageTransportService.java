// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent.service.transport;

import javax.agent.JasBean;
import javax.agent.Locator;
import javax.agent.TransportMessage;
import javax.agent.service.ServiceProperties;

public interface MessageTransportService
{
    ServiceProperties getServiceProperties() throws TransportFailure;
    boolean isSupported(Locator l) throws TransportFailure;
    Locator newLocalLocator() throws TransportFailure;
    Locator newLocalLocator(JasBean env) throws TransportFailure;
    MessageSender newMessageSender() throws TransportFailure;
    MessageSender newMessageSender(JasBean env) throws TransportFailure;
    MessageReceiver newMessageReceiver() throws TransportFailure;
    MessageReceiver newMessageReceiver(JasBean env) throws TransportFailure;
    void sendMessage(TransportMessage msg) throws NotLocatableException, TransportFailure;
    void sendMessage(TransportMessage msg, Locator loc) throws NotLocatableException, TransportFailure;
    TransportMessage createTransportMessage();
}
