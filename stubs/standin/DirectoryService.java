// Stand-in for the directory service, a server outside this project: an agent on the stand-in host
// that keeps each registered description under its name and answers "register" and "lookup".
package standin;

import java.util.Hashtable;

import javax.agent.Locator;
import javax.agent.TransportMessage;
import javax.agent.service.transport.MessageListener;
import javax.agent.service.transport.MessageReceiver;
import javax.agent.service.transport.MessageSender;

import kaos.core.service.directory.KAoSEntityDescription;
import kaos.core.service.transport.cougaar.CougaarTransportSystem;
import kaos.core.service.util.cougaar.CougaarLocator;
import kaos.core.util.MethodCallRequestMsg;
import kaos.core.util.MethodCallResultMsg;
import kaos.core.util.MsgUtils;

import safe.util.CougaarServiceRoot;

public class DirectoryService
    implements MessageListener
{
    private Hashtable<String, KAoSEntityDescription> _descriptions = new Hashtable<String, KAoSEntityDescription>();
    private Locator _locator;
    private MessageSender _sender;

    /** Binds the directory to the locator of uic on the agent of sr. */
    public DirectoryService(CougaarServiceRoot sr, String uic) throws Exception
    {
        CougaarTransportSystem transportSystem = new CougaarTransportSystem(sr);
        _locator = new CougaarLocator(uic);
        _sender = transportSystem.newMessageSender(null);
        MessageReceiver receiver = transportSystem.newMessageReceiver(null);
        receiver.addMessageListener(this);
        receiver.bindToLocalLocator(_locator);
    }

    public void receiveMessage(TransportMessage msg)
    {
        MsgUtils.WrappedObject request = MsgUtils.unwrapObject(msg);
        MethodCallRequestMsg call = (MethodCallRequestMsg)request.obj;
        Object arg = call.getArgs().elementAt(0);
        Object result = null;
        if (call.getMethodName().equals("register"))
        {
            KAoSEntityDescription description = (KAoSEntityDescription)arg;
            _descriptions.put(description.getEntityNameAsString(), description);
            result = description;
        }
        else if (call.getMethodName().equals("lookup"))
        {
            result = _descriptions.get(arg);
        }
        try
        {
            _sender.sendMessage(MsgUtils.wrapObject(_locator, msg.getSender(), request.toName, request.fromName, "result",
                new MethodCallResultMsg(call.getSequenceId(), result)));
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }
    }
}
