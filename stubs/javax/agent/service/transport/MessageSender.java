// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent.service.transport;

import javax.agent.Locator;
import javax.agent.TransportMessage;

public interface MessageSender
{
    MessageTransportService getMessageTransportService() throws TransportFailure;
    void bindToRemoteLocator(Locator locator) throws NotLocatableException, TransportFailure;
    Locator getRemoteLocator() throws NotBoundException, TransportFailure;
    void sendMessage(TransportMessage msg) throws NotLocatableException, TransportFailure;
}
