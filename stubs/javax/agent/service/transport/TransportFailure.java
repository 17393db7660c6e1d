// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent.service.transport;

import javax.agent.service.ServiceFailure;

public class TransportFailure extends ServiceFailure
{
    public TransportFailure() { }
    public TransportFailure(String message) { super(message); }
}
