// Stand-in for the reference implementation of the agent services API (ri.*), which no registry serves.
package ri.acr;

import java.io.Serializable;

import javax.agent.Locator;

/** The sender and receiver of a message. */
public class AcrEnvelope implements Serializable
{
    private Locator _sender;
    private Locator _receiver;

    public Locator getSender() { return _sender; }
    public void setSender(Locator sender) { _sender = sender; }
    public Locator getReceiver() { return _receiver; }
    public void setReceiver(Locator receiver) { _receiver = receiver; }
}
