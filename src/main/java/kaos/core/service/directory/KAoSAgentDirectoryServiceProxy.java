package kaos.core.service.directory;

import java.util.Hashtable;
import java.util.Vector;

import javax.agent.JasBean;
import javax.agent.Locator;
import javax.agent.TransportMessage;
import javax.agent.service.directory.DirectoryFailure;
import javax.agent.service.transport.MessageListener;
import javax.agent.service.transport.MessageReceiver;
import javax.agent.service.transport.MessageSender;
import javax.agent.service.transport.MessageTransportService;

import kaos.core.util.Logger;
import kaos.core.util.MethodCallRequestMsg;
import kaos.core.util.MethodCallResultMsg;
import kaos.core.util.MsgUtils;

/**
 *  A client of the Directory Service. Each operation is sent as a MethodCallRequestMsg and
 *  waits for the MethodCallResultMsg of the same sequence id. Subclasses say how the directory
 *  is reached and how the request goes out.
 */
public abstract class KAoSAgentDirectoryServiceProxy
{
    /** How long an operation waits for the directory's reply. */
    public static final long REPLY_TIMEOUT_MILLIS = 30000;

    protected Locator _myLocator;
    protected Locator _remoteDirectoryLocator;
    protected String _nickName;
    protected String _directoryName;
    protected MessageSender _sender;
    /**
     * Maps a sequence id to its OperationWaiter and is shared with the receiver thread. A waiter
     * must be put here before its request goes out, or the listener drops the reply.
     */
    protected Hashtable _waiters = new Hashtable();
    /**
     * Prints messages of level 3 and below.
     */
    protected Logger _logger = new Logger(3);

    /** Holds the reply to one operation until the operation takes it. */
    public static class OperationWaiter
    {
        /**
         * Null until the reply comes; a later setResult replaces it.
         */
        private MethodCallResultMsg _result = null;

        /**
         * Called on the receiver's thread. A result set before the caller starts waiting is kept
         * and returned at once.
         */
        synchronized void setResult(MethodCallResultMsg result)
        {
            _result = result;
            notifyAll();
        }

        synchronized MethodCallResultMsg waitForResult(long millis) throws InterruptedException
        {
            long end = System.currentTimeMillis() + millis;
            // Recomputes the time left after each wakeup, so early or spurious wakeups never
            // stretch the total wait: with 30000 and a wakeup after 10000 ms, it waits 20000 more.
            // Gives null on timeout, and zero or less returns at once.
            for (long left = millis; _result == null && left > 0; left = end - System.currentTimeMillis())
                wait(left);
            return _result;
        }
    }

    public void register(KAoSEntityDescription entityDescription) throws DirectoryFailure
    {
        Vector args = new Vector();
        args.addElement(entityDescription);
        call("register", args);
    }

    /** Gives the description the directory holds under entityName, or null. */
    public KAoSEntityDescription lookup(String entityName) throws DirectoryFailure
    {
        Vector args = new Vector();
        args.addElement(entityName);
        // A null result, as for an unknown name, gives null.
        return (KAoSEntityDescription)call("lookup", args).getResult();
    }

    private MethodCallResultMsg call(String methodName, Vector args) throws DirectoryFailure
    {
        connect();
        return getResult(new MethodCallRequestMsg(methodName, args), methodName);
    }

    /**
     * On the first operation: finds the directory, and binds a receiver that hands each reply to
     * the waiter of its sequence id. Not done in the constructor, which runs before the subclass
     * has what the acquire methods need.
     */
    private synchronized void connect() throws DirectoryFailure
    {
        // _sender is set last, so a failed attempt leaves it null and the next operation tries
        // again from the start.
        if (_sender != null)
            return;
        try
        {
            _remoteDirectoryLocator = acquireRemoteDirectoryLocator();
            MessageTransportService transportService = acquireMessageTransportService();
            JasBean env = obtainEntityEnv();
            _myLocator = transportService.newLocalLocator(env);
            _nickName = String.valueOf(_myLocator);
            _directoryName = String.valueOf(_remoteDirectoryLocator);

            MessageReceiver receiver = transportService.newMessageReceiver(env);
            receiver.addMessageListener(new MessageListener() {
                public void receiveMessage(TransportMessage msg)
                {
                    Object reply = MsgUtils.unwrapObject(msg).obj;
                    // Other payloads are dropped, and so are replies whose waiter was already
                    // removed.
                    if (reply instanceof MethodCallResultMsg)
                    {
                        OperationWaiter waiter = (OperationWaiter)_waiters.get(((MethodCallResultMsg)reply).getSequenceId());
                        if (waiter != null)
                            waiter.setResult((MethodCallResultMsg)reply);
                    }
                }
            });
            // The listener is added and bound before the sender exists, so it is in place before
            // any request can go out.
            receiver.bindToLocalLocator(_myLocator);
            _sender = transportService.newMessageSender(env);
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
            // Any exception, runtime ones too, becomes DirectoryFailure; the cause is only
            // printed.
            throw new DirectoryFailure(" Unable to connect to the Directory Service.");
        }
        // Runs once, after the first successful connect.
        registerForVMShutDown();
    }

    /**
     * Gives the reply to operationID, also one that came before this call, and forgets the
     * operation; fails when none comes within REPLY_TIMEOUT_MILLIS.
     */
    protected MethodCallResultMsg waitForReply(String operationID, String operationName) throws DirectoryFailure
    {
        // A waiter must already be registered under operationID.
        OperationWaiter waiter = (OperationWaiter)_waiters.get(operationID);
        try
        {
            MethodCallResultMsg reply = waiter.waitForResult(REPLY_TIMEOUT_MILLIS);
            if (reply == null)
                throw new DirectoryFailure(" No reply from the Directory Service to " + operationName);
            return reply;
        }
        catch (InterruptedException xcp)
        {
            throw new DirectoryFailure(" Interrupted while waiting for the reply to " + operationName);
        }
        finally
        {
            // Removed on every outcome, so a reply after a timeout finds no waiter and is dropped.
            _waiters.remove(operationID);
        }
    }

    protected void printDebugString(String message, int level)
    {
        _logger.logMessage(message, level);
    }

    protected abstract MethodCallResultMsg getResult(MethodCallRequestMsg msgOut, String operationName) throws DirectoryFailure;

    protected abstract Locator acquireRemoteDirectoryLocator();

    protected abstract MessageTransportService acquireMessageTransportService();

    protected abstract void registerForVMShutDown();

    protected abstract JasBean obtainEntityEnv();
}
