// Stand-in for the host agent framework's part: builds the stand-in blackboards and service broker,
// one CougaarServiceRoot per agent, and sets the project's classes going on the arguments.
package standin;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.agent.JasBean;
import javax.agent.Locator;
import javax.agent.service.transport.MessageReceiver;

import kaos.core.service.directory.KAoSEntityDescription;
import kaos.core.service.directory.cougaar.CougaarAgentDirectoryServiceProxy;
import kaos.core.service.transport.cougaar.CougaarTransportSystem;
import kaos.core.service.util.cougaar.CougaarLocator;
import kaos.core.util.MsgUtils;

import org.cougaar.core.component.ServiceBroker;
import org.cougaar.core.service.BlackboardService;
import org.cougaar.core.service.LoggingService;
import org.cougaar.core.service.SchedulerService;
import org.cougaar.core.service.UIDService;

import safe.util.CougaarServiceRoot;

/** agent1 sends each argument to agent2; then a directory client registers each and looks it up. */
public class Example
{
    public static final String UIC = "kaos.core.locator.cougaar-uic";

    public static ServiceBroker newServiceBroker()
    {
        ServiceBroker sb = new ServiceBroker();
        sb.addService(LoggingService.class, new LoggingService());
        sb.addService(UIDService.class, new UIDService());
        sb.addService(SchedulerService.class, new SchedulerService());
        return sb;
    }

    public static JasBean env(String uic)
    {
        JasBean env = new JasBean();
        env.put(UIC, uic);
        return env;
    }

    public static void main(String[] args) throws Exception
    {
        ServiceBroker sb = newServiceBroker();
        BlackboardService store = new BlackboardService();
        CougaarTransportSystem agent1 = new CougaarTransportSystem(new CougaarServiceRoot(sb, store));
        CougaarTransportSystem agent2 = new CougaarTransportSystem(new CougaarServiceRoot(sb, store));

        Locator from = agent1.getMessageTransportServices()[0].newLocalLocator(env("agent1"));
        Locator to = agent2.getMessageTransportServices()[0].newLocalLocator(env("agent2"));
        CountDownLatch received = new CountDownLatch(args.length);
        MessageReceiver receiver = agent2.newMessageReceiver(env("agent2"));
        receiver.addMessageListener(msg -> {
            System.out.println(msg.getReceiver() + " received from " + msg.getSender() + ": " + MsgUtils.unwrapObject(msg).obj);
            received.countDown();
        });
        receiver.bindToLocalLocator(to);
        for (String arg : args)
            agent1.sendMessage(MsgUtils.wrapObject(from, to, "agent1", "agent2", "message", arg));
        received.await(10, TimeUnit.SECONDS);

        BlackboardService directoryStore = new BlackboardService();
        new DirectoryService(new CougaarServiceRoot(sb, directoryStore), "directory");
        CougaarAgentDirectoryServiceProxy proxy = new CougaarAgentDirectoryServiceProxy(
            new CougaarServiceRoot(sb, directoryStore), new CougaarLocator("directory"), env("client"));
        for (String arg : args)
            proxy.register(new KAoSEntityDescription(arg));
        for (String arg : args)
        {
            KAoSEntityDescription found = proxy.lookup(arg);
            System.out.println("lookup " + arg + ": " + (found == null ? null : found.getEntityNameAsString()));
        }
    }
}
