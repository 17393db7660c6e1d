// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent.service;

public class ServiceProperties
{
}
