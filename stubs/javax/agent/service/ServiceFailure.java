// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent.service;

public class ServiceFailure extends Exception
{
    public ServiceFailure() { }
    public ServiceFailure(String message) { super(message); }
}
