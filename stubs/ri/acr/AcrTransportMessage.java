// Stand-in for the reference implementation of the agent services API (ri.*), which no registry serves.
package ri.acr;

import java.io.Serializable;

import javax.agent.Locator;
import javax.agent.Payload;
import javax.agent.TransportMessage;

public class AcrTransportMessage implements TransportMessage, Serializable
{
    private AcrEnvelope _envelope;
    private Payload _payload;

    public AcrTransportMessage() { this(new AcrEnvelope(), null); }

    public AcrTransportMessage(AcrEnvelope envelope, Payload payload)
    {
        _envelope = envelope;
        _payload = payload;
    }

    public Locator getSender() { return _envelope.getSender(); }
    public void setSender(Locator sender) { _envelope.setSender(sender); }
    public Locator getReceiver() { return _envelope.getReceiver(); }
    public void setReceiver(Locator receiver) { _envelope.setReceiver(receiver); }
    public Payload getPayload() { return _payload; }
    public void setPayload(Payload payload) { _payload = payload; }
}
