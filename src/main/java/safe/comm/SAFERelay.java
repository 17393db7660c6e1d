package safe.comm;

import java.io.Serializable;

import org.cougaar.core.mts.MessageAddress;
import org.cougaar.core.util.UID;

/**
 * Carries content from a source agent to a target agent on the blackboard; the target answers by
 * setting the response.
 */
public class SAFERelay
    implements Serializable
{
    private UID _uid;
    private MessageAddress _source;
    private MessageAddress _target;
    /**
     * Typed Object, so the relay serializes only if content and response do.
     */
    private Object _content;
    private Object _response;

    /**
     * The response is null while unanswered, as the restart test builds it.
     */
    public SAFERelay(UID uid, MessageAddress source, MessageAddress target, Object content, Object response)
    {
        _uid = uid;
        _source = source;
        _target = target;
        _content = content;
        _response = response;
    }

    public UID getUID() { return _uid; }
    public MessageAddress getSource() { return _source; }
    public MessageAddress getTarget() { return _target; }
    public Object getContent() { return _content; }
    public Object getResponse() { return _response; }

    /** Sets the response, as given by the agent at address. */
    public void updateResponse(MessageAddress address, Object response)
    {
        _response = response;
    }
}
