/*
 * Supplies the Cougaar-specific pieces of a directory-service client: the directory locator,
 * message transport and entity environment handed to the constructor, plus the step that sends
 * each request and waits for its reply. Register requests are deduplicated by entity name. Each
 * successfully sent registration is published to the blackboard and recorded in an in-memory
 * table, and the constructor refills that table from the blackboard, so a restarted client skips
 * registrations it already sent. Blackboard work here is bracketed by open and close transaction
 * calls while holding the service root's transaction lock. Every request that is actually sent
 * then blocks in waitForReply on a waiter keyed by its sequence id.
 */
package kaos.core.service.directory.cougaar;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.agent.JasBean;
import javax.agent.Locator;
import javax.agent.TransportMessage;
import javax.agent.service.directory.DirectoryFailure;
import javax.agent.service.transport.MessageTransportService;
import javax.agent.service.transport.NotLocatableException;
import javax.agent.service.transport.TransportFailure;

import kaos.core.service.directory.KAoSAgentDirectoryServiceProxy;
import kaos.core.service.directory.KAoSEntityDescription;
import kaos.core.util.MethodCallRequestMsg;
import kaos.core.util.MethodCallResultMsg;
import kaos.core.util.MsgUtils;

import org.cougaar.util.UnaryPredicate;

import safe.util.CougaarServiceRoot;

/** 
 *  This is a fairly simple client for the KAoS Directory Service.
 *  It is constructed by passing in a Locator for a Directory manager, 
 *  which is then used for subsequent operations.
 */
public class CougaarAgentDirectoryServiceProxy
  extends KAoSAgentDirectoryServiceProxy
  {
    ////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////

    /**
     *  Stylish constructor.
     *  NOTE: entity descriptions this client has previously registered
     *  are rehydrated from the blackboard and are not sent again.
     */
    public CougaarAgentDirectoryServiceProxy(CougaarServiceRoot sr, Locator dmLocator, JasBean entityEnv)
    {

        // Kept for the acquire and obtain hooks below, which return them as they were given.
        _sr = sr;
        _dmLocator = dmLocator;
        _entityEnv = entityEnv;

        // if advertisements have been previously sent, restart...
        synchronized (_sr._transactionLock) {
            // The blackboard query must run inside a transaction, and the shared lock keeps other
            // users of the same service root from opening one at the same time.
            _sr._blackboardService.openTransaction();
            Collection agentDescs = _sr._blackboardService.query(_agentDescPredicate);
            printDebugString("rehydrated " + agentDescs.size() + " previously sent registrations", 5);
            KAoSEntityDescription agentDesc;
            for (Iterator it = agentDescs.iterator(); it.hasNext();) {
                agentDesc = (KAoSEntityDescription) it.next();
                // Keyed by entity name string, so two stored descriptions with the same name leave
                // only the one iterated last.
                _registeredTable.put(agentDesc.getEntityNameAsString(), agentDesc);
            }
            _sr._blackboardService.closeTransactionDontReset();
        }
    }

    
    // this returns true if obj is a KAoSEntityDescription, used as
    // a UnaryPredicate for the blackboard query in the constructor...
    private UnaryPredicate _agentDescPredicate = new UnaryPredicate() {
        public boolean execute(Object object)
        {
            // Matches every KAoSEntityDescription on the blackboard, not only those this client
            // published.
            return object instanceof KAoSEntityDescription;
        }
    };

    private CougaarServiceRoot _sr;
    private Locator _dmLocator;
    private JasBean _entityEnv;

    /**
     * Wraps the request, sends it, and blocks for the reply. A register request whose entity name
     * is already in the table is answered at once with a null-result message and is never sent.
     */
    protected MethodCallResultMsg getResult(MethodCallRequestMsg msgOut, String operationName) throws DirectoryFailure
    {
        // The outgoing message carries the request object as its payload, addressed from the local
        // locator to the remote directory locator.
        TransportMessage transMsg = MsgUtils.wrapObject(_myLocator, _remoteDirectoryLocator, _nickName, _directoryName, "request", msgOut);
        String operationID = msgOut.getSequenceId();

        // The waiter is stored under the request's sequence id before the send, and waitForReply
        // later looks it up by that same id.
        synchronized (_waiters) {
            _waiters.put(operationID, new OperationWaiter());
        }
        if (msgOut.getMethodName()
            .equals("register")) {
            // put this agent description on the blackboard so that we know
            // what has been registered...
            KAoSEntityDescription ad = (KAoSEntityDescription) msgOut.getArgs()
                .elementAt(0);
            // The duplicate check compares only entity names, so a changed description with an
            // existing name is also skipped.
            if (_registeredTable.containsKey(ad.getEntityNameAsString())) {
                if (_logger.isEnabledFor(4))
                    _logger.logMessage("getResult: entity " + ad.getEntityNameAsString() + " has already been registered, so not sending", 4);
                // No reply will arrive for an unsent request, so its waiter is dropped here.
                _waiters.remove(operationID);
                return new MethodCallResultMsg(msgOut.getSequenceId(), null);
            }
            synchronized (_sr._transactionLock) {
                _sr._blackboardService.openTransaction();
                // Other code sharing this lock reads the flag, for example
                // CougaarMessageReceiver.bindToLocalLocator, and skips opening a nested
                // transaction while it is true.
                _sr._transactionLock._isTransactionOpen = true;
                try {
                    // send, then publish what we sent
                    _sender.sendMessage(transMsg);
                    // The description is published and recorded only after the send succeeds. If
                    // sending throws, nothing is stored, so a later register call for the same
                    // name tries again.
                    _sr._blackboardService.publishAdd(ad);
                    printDebugString("sent registration message and published agentDesc for entity " + ad.getEntityNameAsString(), 5);
                    _registeredTable.put(ad.getEntityNameAsString(), ad);
                } catch (TransportFailure transportFailure) {
                    transportFailure.printStackTrace();
                    throw new DirectoryFailure(" Unable to communicate with the Directory Service. Transport Failure");
                } catch (NotLocatableException notLocatable) {
                    notLocatable.printStackTrace();
                    throw new DirectoryFailure(" Unable to locate the Directory Service.");
                } finally {
                    // Runs on both success and failure, so the transaction is closed and the flag
                    // cleared before any DirectoryFailure propagates.
                    _sr._blackboardService.closeTransactionDontReset();
                    _sr._transactionLock._isTransactionOpen = false;
                }
            }
        } else {
            // Requests other than register go out without touching the blackboard or the table.
            try {
                _sender.sendMessage(transMsg);
            } catch (TransportFailure transportFailure) {
                transportFailure.printStackTrace();
                throw new DirectoryFailure(" Unable to communicate with the Directory Service. Transport Failure");
            } catch (NotLocatableException notLocatable) {
                notLocatable.printStackTrace();
                throw new DirectoryFailure(" Unable to locate the Directory Service.");
            }
        }
        // A register request that was sent also ends here and waits for its reply.
        return waitForReply(operationID, operationName);
    }

    protected Locator acquireRemoteDirectoryLocator()
    {
        return _dmLocator;
    }

    protected MessageTransportService acquireMessageTransportService()
    {
        return _sr.getPreferredMessageTransportService();
    }

    /**
     * No shutdown hook is installed for this client.
     */
    protected void registerForVMShutDown()
    {
        // nothing for now...
        return;
    }

    protected JasBean obtainEntityEnv()
    {
        return _entityEnv;
    }

    ////////////////////////////////////////////////////////////////
    // Private Methods (help) and Variables
    ////////////////////////////////////////////////////////////////

    private Hashtable _registeredTable = new Hashtable();
}
