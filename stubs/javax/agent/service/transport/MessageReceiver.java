// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent.service.transport;

import javax.agent.Locator;
import javax.agent.TransportMessage;

public interface MessageReceiver
{
    void bindToLocalLocator(Locator locator) throws NotLocatableException, TransportFailure;
    Locator getLocalLocator() throws TransportFailure;
    void addMessageListener(MessageListener listener) throws TransportFailure;
    void removeMessageListener(MessageListener listener) throws TransportFailure;
    int getNumberOfMessages() throws TransportFailure;
    TransportMessage getMessage() throws InterruptedException, TransportFailure;
    TransportMessage getMessage(long wait_millis) throws InterruptedException, TransportFailure;
    MessageTransportService getMessageTransportService();
}
