// Stand-in for the agent services API (javax.agent), which no registry serves: only what the project calls or implements.
package javax.agent;

import java.util.HashMap;

/** A map of named values, such as an agent's environment. */
public class JasBean extends HashMap<String, Object>
{
}
