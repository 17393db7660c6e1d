// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent.service.transport;

import javax.agent.JasBean;
import javax.agent.Locator;
import javax.agent.TransportMessage;
import javax.agent.service.ServiceException;
import javax.agent.service.ServiceFailure;
import javax.agent.service.ServiceProperties;

public interface TransportSystem
{
    ServiceProperties getServiceProperties() throws ServiceException, ServiceFailure;
    void setServiceProperties(ServiceProperties props) throws ServiceException, ServiceFailure;
    MessageTransportService[] getMessageTransportServices() throws TransportFailure;
    MessageTransportService getMessageTransportService(Locator l) throws NotLocatableException, TransportFailure;
    MessageTransportService getMessageTransportService(JasBean env) throws NotLocatableException, TransportFailure;
    MessageSender newMessageSender(JasBean env) throws NotLocatableException, TransportFailure;
    MessageReceiver newMessageReceiver(JasBean env) throws NotLocatableException, TransportFailure;
    void sendMessage(TransportMessage msg) throws NotLocatableException, NoSuchTransportException, TransportFailure;
    void sendMessage(TransportMessage msg, Locator loc) throws NotLocatableException, NoSuchTransportException, TransportFailure;
}
