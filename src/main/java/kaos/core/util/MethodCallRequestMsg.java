package kaos.core.util;

import java.io.Serializable;
import java.util.Vector;

/** Asks a remote service to call a method; the reply carries the same sequence id. */
public class MethodCallRequestMsg
    implements Serializable
{
    private String _methodName;
    private Vector _args;
    /**
     * Random and fixed at construction, so two requests with the same method and args still each
     * get their own reply.
     */
    private String _sequenceId = UniqueIdentifier.GenerateUID();

    public MethodCallRequestMsg(String methodName, Vector args)
    {
        _methodName = methodName;
        _args = args;
    }

    public String getMethodName() { return _methodName; }
    public Vector getArgs() { return _args; }
    public String getSequenceId() { return _sequenceId; }
}
