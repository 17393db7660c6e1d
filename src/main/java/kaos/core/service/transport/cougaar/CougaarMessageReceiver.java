/*
 * Receives incoming messages that arrive as SAFERelay objects on the Cougaar blackboard and hands
 * them to JAS message listeners, or to a queue. bindToLocalLocator subscribes with a predicate
 * that matches relays from other addresses that have no response yet. Blackboard changes then
 * signal the watcher, which fires the trigger model, and the trigger model's trigger calls
 * execute. execute rebuilds each matching relay as an AcrTransportMessage, passes it to every
 * listener or enqueues it, then sets the relay's response to "ok" and publishes the change, which
 * stops the relay from matching again. A TransactionLock and its open flag, shared through the
 * service root, coordinate blackboard transactions with other components.
 */
package kaos.core.service.transport.cougaar;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.agent.JasBean;
import javax.agent.Locator;
import javax.agent.Payload;
import javax.agent.TransportMessage;
import javax.agent.service.transport.MessageListener;
import javax.agent.service.transport.MessageReceiver;
import javax.agent.service.transport.MessageTransportService;
import javax.agent.service.transport.NotLocatableException;
import javax.agent.service.transport.TransportFailure;

import kaos.core.service.naming.KAoSAgentNamingService;
import kaos.core.service.util.cougaar.CougaarLocator;
import kaos.core.util.UniqueIdentifier;

import org.cougaar.core.blackboard.BlackboardClient;
import org.cougaar.core.blackboard.IncrementalSubscription;
import org.cougaar.core.blackboard.SubscriptionWatcher;
import org.cougaar.core.component.ServiceBroker;
import org.cougaar.core.mts.MessageAddress;
import org.cougaar.core.service.BlackboardService;
import org.cougaar.core.service.LoggingService;
import org.cougaar.core.service.SchedulerService;
import org.cougaar.util.SyncTriggerModelImpl;
import org.cougaar.util.Trigger;
import org.cougaar.util.TriggerModel;
import org.cougaar.util.UnaryPredicate;

import ri.acr.AcrAgentName;
import ri.acr.AcrEnvelope;
import ri.acr.AcrTransportMessage;
import ri.util.MessageQueue;

import safe.comm.SAFEMessage;
import safe.comm.SAFERelay;
import safe.util.CougaarServiceRoot;
import safe.util.TransactionLock;

public class CougaarMessageReceiver
	implements MessageReceiver, BlackboardClient
{
	/**
	 * Stored as each handled relay's response. A non-null response is what excludes the relay from
	 * RelayPredicate.
	 */
	public static final String RESPONSE = "ok";

	private BlackboardService _blackboardService;
	private SchedulerService _schedulerService;
	private IncrementalSubscription _subscription;
	/**
	 * Referenced by the watcher's signalNotify, so it must be assigned before the watcher fires.
	 * The constructor builds and starts it before returning.
	 */
	TriggerModel _tm;
	private SubscriptionWatcher _watcher;
	private CougaarLocator _localLocator = null;
	private Vector _listeners;
	private MessageQueue _queue;
	private UnaryPredicate _myPredicate;
	private LoggingService _log;
	private TransactionLock _transactionLock;
	/**
	 * Pending work that runs in the next acknowledgement transaction for a relay delivered to
	 * listeners, and is then cleared.
	 */
	private Vector _runnables = new Vector();
	
	/**
	 * Only the first successful bindToLocalLocator call registers the watcher and subscribes.
	 * Later calls do nothing.
	 */
	private boolean _bound = false;

	public CougaarMessageReceiver(CougaarServiceRoot sr)
	{
		this(sr, null);
	}

	public CougaarMessageReceiver(CougaarServiceRoot sr, JasBean env)
	{
		// The same lock object used by the directory proxy and other users of this service root.
		_transactionLock = sr._transactionLock;

		_blackboardService = sr._blackboardService;
		ServiceBroker sb = sr._sb;
		
		_log = (LoggingService)sb.getService(this, LoggingService.class, null);

		// Stays null when the broker has no scheduler, and is passed to SyncTriggerModelImpl as it
		// is.
		SchedulerService schedulerService = null;
		if (sb.hasService(SchedulerService.class))
		{
			schedulerService = (SchedulerService)
					sb.getService(this, SchedulerService.class, null);
			if (_log.isDebugEnabled())
				_log.debug("got scheduler service");
		}
		else
		{
			if (_log.isErrorEnabled())
				_log.error("CougaarMessageReceiver: scheduler service is not available!");
		}

		_watcher = new SubscriptionWatcher()
		{
			public void signalNotify(int event)
			{
				// Chains to the superclass so the watcher records the signal, then asks the
				// trigger model to run the trigger.
				super.signalNotify(event);
				_tm.trigger();
			}

			public String toString()
			{
				return "ThinWatcher(" + 
					CougaarMessageReceiver.this.toString() +
					")";
			}
		};

		Trigger myTrigger = new Trigger() {
			String compName = null;
			private boolean didPrecycle = false;
			public void trigger() {
				Thread currentThread = Thread.currentThread();
				String savedName = currentThread.getName();
				// Computed once and cached. getBlackboardClientName generates a fresh UID on every
				// call, so without caching each run would get a different thread name.
				if (compName == null)
					compName = getBlackboardClientName();
				currentThread.setName(compName);

				// The signal is cleared before execute rather than after, so changes that arrive
				// during execute raise a new signal instead of being lost.
				_watcher.clearSignal();
				execute();
				currentThread.setName(savedName);
			}
			public String toString() { return "Trigger"; }
		};
		// The trigger model is initialized, loaded and started in that order before any watcher
		// signal can reach it.
		_tm = new SyncTriggerModelImpl(schedulerService, myTrigger);
		_tm.initialize();
		_tm.load();
		_tm.start();
		
		_listeners = new Vector();
		_queue = new MessageQueue();
	}

	public void bindToLocalLocator(Locator locator)
		throws NotLocatableException, TransportFailure
	{
		if (!_bound)
		{
			_blackboardService.registerInterest(_watcher);
			
			_localLocator = (CougaarLocator)locator;

			// The locator's UIC becomes the MessageAddress that RelayPredicate compares against
			// each relay's source.
			String uic = _localLocator.getUIC();
			MessageAddress address = 
					MessageAddress.getMessageAddress(uic);

			_myPredicate = new RelayPredicate(address);

			synchronized (_transactionLock)
			{
				// If a caller already holds an open transaction, flagged by the directory proxy or
				// by execute, the subscription is made inside it rather than opening a second one.
				if (!_transactionLock._isTransactionOpen)
					_blackboardService.openTransaction();
				
				_subscription = _blackboardService.subscribe(_myPredicate);

				if (!_transactionLock._isTransactionOpen)
					_blackboardService.closeTransactionDontReset();
			}
			
			// Set only after subscribing, so if binding throws, a later call tries again.
			_bound = true;
		}
	}

	public Locator getLocalLocator()
		throws TransportFailure
	{
		// Before binding, each call asks the naming service for a new agent name and does not
		// store it, so repeated calls return different locators.
		if (_localLocator == null)
		{
			KAoSAgentNamingService namingService = new KAoSAgentNamingService();
			try
			{
				AcrAgentName name = namingService.createAgentName();
				return new CougaarLocator(name.getName());
			}
			catch (Exception xcp)
			{
				xcp.printStackTrace();
				// Any failure from naming is rethrown as a TransportFailure carrying its message.
				throw new TransportFailure (xcp.getMessage());
			}
		}
		else
		{
			return _localLocator;
		}
	}

	public void addMessageListener(MessageListener listener)
		throws TransportFailure
	{
		_listeners.addElement(listener);
	}

	public void removeMessageListener(MessageListener listener)
		throws TransportFailure
	{
		_listeners.removeElement(listener);
	}

	/**
	 * Counts only queued messages, which are relays received while no listener was registered.
	 */
	public int getNumberOfMessages()
		throws TransportFailure
	{
		return _queue.length();
	}

	public TransportMessage getMessage()
		throws InterruptedException, TransportFailure
	{
		// Blocks until a queued message exists. The timed variant below gives up after
		// wait_millis.
		return (TransportMessage)_queue.dequeue();
	}

	public TransportMessage getMessage(long wait_millis)
		throws InterruptedException, TransportFailure
	{
		return (TransportMessage)_queue.dequeue(wait_millis);
	}

	public MessageTransportService getMessageTransportService()
	{
		// No transport service is associated with this receiver, so callers get null.
		return null;
	}

	//__________ BB client methods _________________

	public String getBlackboardClientName() { return UniqueIdentifier.GenerateUID(); }
	public long currentTimeMillis() { return System.currentTimeMillis(); }
	public boolean triggerEvent(Object event) { return false; }

	/**
	 * Handles every relay that currently matches the predicate. Messages go to listeners
	 * synchronously and in order, otherwise to the queue. Each relay is then acknowledged in its
	 * own transaction.
	 */
	public void execute()
	{
		Collection relays = null;
		
		synchronized (_transactionLock)
		{
			_blackboardService.openTransaction();
			// This queries the whole blackboard rather than reading the subscription's changes, so
			// any relay that still has no response is handled in this pass.
			relays = _blackboardService.query(_myPredicate);
			_blackboardService.closeTransactionDontReset();
		}

		for (Iterator relayIt = relays.iterator(); relayIt.hasNext();)
		{
			// The cast relies on RelayPredicate admitting only SAFERelay objects. The relay
			// content is likewise expected to be a SAFEMessage whose contents are a Payload.
			SAFERelay relay = (SAFERelay)relayIt.next();

			// unpack relay
			SAFEMessage safeMessage = (SAFEMessage)relay.getContent();

			Payload payload = (Payload)safeMessage.getContents();

			// Sender and receiver locators are rebuilt from the originator and target addresses of
			// the SAFE message.
			CougaarLocator source = new CougaarLocator(safeMessage.getOriginator().toAddress());
			CougaarLocator dest = new CougaarLocator(safeMessage.getTarget().toAddress());
			
			// construct *incoming* message
			AcrEnvelope envelope = new AcrEnvelope();
			envelope.setSender(source);
			envelope.setReceiver(dest);

			TransportMessage incomingMessage = new AcrTransportMessage(envelope, payload);

			String uid = relay.getUID().toString();
			
			if (_log.isDebugEnabled())
				_log.debug("received relay " + uid);

			// With at least one listener, every listener receives the same message object before
			// the relay is acknowledged.
			if (_listeners.size() > 0)
			{
				for (int i = 0; i < _listeners.size(); i++)
				{
					((MessageListener)_listeners.elementAt(i)).receiveMessage(incomingMessage);
				}

				// mark as handled
				synchronized (_transactionLock)
				{
					_blackboardService.openTransaction();
					// Raised so that code run by the runnables, such as bindToLocalLocator, uses
					// this open transaction instead of opening another.
					_transactionLock._isTransactionOpen = true;
					try
					{
						// run runnables (code to be done in a transaction)
						for (Iterator runIt = _runnables.iterator(); runIt.hasNext();)
						{
							Runnable runnable = (Runnable)runIt.next();
							runnable.run();
						}
						_runnables.clear();

						if (_log.isDebugEnabled())
							_log.debug("finished receive of relay " + uid + ", setting response");
						// Once published, the non-null response keeps this relay out of later
						// queries, so it is delivered only once.
						relay.updateResponse(null, RESPONSE);
						_blackboardService.publishChange(relay);
					}
					finally
					{
						// Also when a runnable throws, so later transactions open as usual.
						_blackboardService.closeTransactionDontReset();
						_transactionLock._isTransactionOpen = false;
					}
				}
			}
			else
			{
				// This path does not run pending runnables. They wait until a relay is delivered
				// while a listener is registered.
				if (_log.isWarnEnabled())
					_log.warn("no message listeners registered! persistence may fail!");
				// queue
				_queue.enqueue(incomingMessage);

				// mark as handled
				synchronized (_transactionLock)
				{
					_blackboardService.openTransaction();
					if (_log.isDebugEnabled())
						_log.debug("finished receive of relay " + uid + ", setting response");
					relay.updateResponse(null, RESPONSE);
					_blackboardService.publishChange(relay);
					_blackboardService.closeTransactionDontReset();
				}
			}
		}
	}

	/**
	 * Queues code to run inside the transaction that acknowledges the next relay delivered to
	 * listeners.
	 */
	public void addMessageReceivedRunnable(Runnable runnable)
	{
		_runnables.addElement(runnable);
	}

	//-----------------------------------------------------
	// Class we use to find our relay objects.
	//-----------------------------------------------------
	private class RelayPredicate implements UnaryPredicate 
	{
		private MessageAddress _address; // Our address

		public RelayPredicate(MessageAddress address) 
		{
			_address = address;
		}

		public boolean execute(Object object) 
		{
			// Accepts only relays that did not originate at this agent's address and have not yet
			// been answered. A relay this agent sent, or one already marked "ok", is rejected.
			if (object instanceof SAFERelay) 
			{
				SAFERelay relay = (SAFERelay)object;
				return (!relay.getSource().getAddress().equals(_address.getAddress()) &&
						(relay.getResponse() == null));
			} 
			else 
			{
				return false;
			}
		}
	}
}
