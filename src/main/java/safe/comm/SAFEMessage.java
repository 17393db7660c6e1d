package safe.comm;

import java.io.Serializable;

import org.cougaar.core.mts.MessageAddress;

/** The contents of a message, with the agent it comes from and the agent it goes to. */
public class SAFEMessage
    implements Serializable
{
    /**
     * These are Cougaar MessageAddresses, not locators.
     */
    private MessageAddress _originator;
    private MessageAddress _target;
    /**
     * Must be Serializable; the transport test carries a wrapped transport payload here.
     */
    private Serializable _contents;

    public SAFEMessage(MessageAddress originator, MessageAddress target, Serializable contents)
    {
        _originator = originator;
        _target = target;
        _contents = contents;
    }

    public MessageAddress getOriginator() { return _originator; }
    public MessageAddress getTarget() { return _target; }
    public Serializable getContents() { return _contents; }
}
