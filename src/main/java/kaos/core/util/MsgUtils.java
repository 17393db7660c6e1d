package kaos.core.util;

import java.io.Serializable;

import javax.agent.Locator;
import javax.agent.Payload;
import javax.agent.TransportMessage;

import ri.acr.AcrEnvelope;
import ri.acr.AcrTransportMessage;

/** Wraps objects into transport messages and back. */
public class MsgUtils
{
    /** The payload of a wrapped message: the names of both ends, the type of message and the object. */
    public static class WrappedObject
        implements Payload, Serializable
    {
        public String fromName;
        public String toName;
        public String type;
        public Object obj;
    }

    public static TransportMessage wrapObject(Locator from, Locator to, String fromName, String toName, String type, Object obj)
    {
        WrappedObject payload = new WrappedObject();
        payload.fromName = fromName;
        payload.toName = toName;
        payload.type = type;
        payload.obj = obj;

        // The locators go on the envelope; the names travel only inside the payload.
        AcrEnvelope envelope = new AcrEnvelope();
        envelope.setSender(from);
        envelope.setReceiver(to);
        return new AcrTransportMessage(envelope, payload);
    }

    public static WrappedObject unwrapObject(TransportMessage msg)
    {
        // A payload that is not a WrappedObject throws ClassCastException.
        return (WrappedObject)msg.getPayload();
    }
}
