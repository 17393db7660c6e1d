// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent.service.directory;

import javax.agent.service.ServiceFailure;

public class DirectoryFailure extends ServiceFailure
{
    public DirectoryFailure(String message) { super(message); }
}
