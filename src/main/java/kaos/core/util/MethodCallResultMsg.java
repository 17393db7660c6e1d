package kaos.core.util;

import java.io.Serializable;

/** The result of the MethodCallRequestMsg with the same sequence id. */
public class MethodCallResultMsg
    implements Serializable
{
    private String _sequenceId;
    private Object _result;

    public MethodCallResultMsg(String sequenceId, Object result)
    {
        // Must be the request's sequence id; a reply with any other id finds no waiter and is
        // dropped.
        _sequenceId = sequenceId;
        _result = result;
    }

    public String getSequenceId() { return _sequenceId; }
    public Object getResult() { return _result; }
}
