// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent;

public interface TransportMessage
{
    Locator getSender();
    void setSender(Locator sender);
    Locator getReceiver();
    void setReceiver(Locator receiver);
    Payload getPayload();
    void setPayload(Payload payload);
}
