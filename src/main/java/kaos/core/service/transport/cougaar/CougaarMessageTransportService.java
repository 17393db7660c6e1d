/*
 * Sends agent messages over a Cougaar blackboard, wrapping each payload in a SAFERelay and keeping
 * at most one published relay per destination. sendMessage appends each relay to that
 * destination's Vector in an OutgoingRelayTable stored on the blackboard, and publishes it only
 * when it is the queue's sole entry. A subscription watcher drives a trigger model that runs
 * execute on blackboard signals. execute removes answered relays, drops them from their queue
 * heads and publishes the next queued relay for each destination. All blackboard work runs
 * synchronized on the service root's shared TransactionLock.
 */
package kaos.core.service.transport.cougaar;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.agent.JasBean;
import javax.agent.Locator;
import javax.agent.Payload;
import javax.agent.TransportMessage;
import javax.agent.service.ServiceProperties;
import javax.agent.service.transport.MessageReceiver;
import javax.agent.service.transport.MessageSender;
import javax.agent.service.transport.MessageTransportService;
import javax.agent.service.transport.NotLocatableException;
import javax.agent.service.transport.TransportFailure;

import kaos.core.service.util.cougaar.CougaarLocator;

import org.cougaar.core.blackboard.BlackboardClient;
import org.cougaar.core.blackboard.SubscriptionWatcher;
import org.cougaar.core.component.ServiceBroker;
import org.cougaar.core.mts.MessageAddress;
import org.cougaar.core.service.BlackboardService;
import org.cougaar.core.service.LoggingService;
import org.cougaar.core.service.SchedulerService;
import org.cougaar.core.service.UIDService;
import org.cougaar.core.util.UID;
import org.cougaar.util.SyncTriggerModelImpl;
import org.cougaar.util.Trigger;
import org.cougaar.util.TriggerModel;
import org.cougaar.util.UnaryPredicate;

import ri.acr.AcrTransportMessage;

import safe.comm.SAFEMessage;
import safe.comm.SAFERelay;
import safe.util.CougaarServiceRoot;
import safe.util.OutgoingRelayTable;
import safe.util.TransactionLock;

public class CougaarMessageTransportService
implements MessageTransportService, BlackboardClient
{
	private UnaryPredicate _relayPredicate = new UnaryPredicate() {
		public boolean execute(Object o) {
			return(o instanceof SAFERelay);
		}
	};

	/**
	 * Used once, in the constructor, to find an OutgoingRelayTable already on the blackboard after
	 * rehydration.
	 */
	private UnaryPredicate _outgoingRelayTablePredicate = new UnaryPredicate() {
		public boolean execute(Object o) {
			return(o instanceof OutgoingRelayTable); }
	};

	//inner class for SENT relays
	private class SentRelayPredicate implements UnaryPredicate {
		private MessageAddress _source;

		public SentRelayPredicate(MessageAddress source) { _source = source; }

		/**
		 * Accepts only relays from the given source whose response equals
		 * CougaarMessageReceiver.RESPONSE. The null check keeps relays still awaiting an answer
		 * from matching, since sendMessage creates them with a null response.
		 */
		public boolean execute(Object o) {
			if(o instanceof SAFERelay) {
				SAFERelay relay = (SAFERelay)o;
				return(relay.getSource().equals(_source) && relay.getResponse() != null && relay.getResponse().equals(CougaarMessageReceiver.RESPONSE));
			}

			return false;
		}
	}

	private ServiceBroker _sb;
	private BlackboardService _blackboardService;
	private UIDService _uidService;
	private LoggingService _log;
	/**
	 * Assigned before the watcher is registered, so signalNotify always finds it set.
	 */
	TriggerModel _tm;
	private SubscriptionWatcher _watcher;
	/**
	 * Holds one SentRelayPredicate per source MessageAddress, added by setupSubscription and never
	 * removed here. execute queries the blackboard with each value.
	 */
	private Hashtable _sentPredicates = new Hashtable(2);
    	private TransactionLock _transactionLock;

	/**
	 * Maps a destination MessageAddress to a Vector of relays in send order. Element 0 is the
	 * relay currently published for that destination; the rest wait.
	 */
	private OutgoingRelayTable _outgoingRelayTable;

	/**
	 * Created by the first newMessageReceiver call and returned unchanged by every later call.
	 */
	private CougaarMessageReceiver _messageReceiver = null;
	private CougaarServiceRoot _sr;

    public CougaarMessageTransportService(CougaarServiceRoot sr) {
		_sr = sr;
		_transactionLock = sr._transactionLock;
		_blackboardService = sr._blackboardService;
		_sb = sr._sb;
		_log = (LoggingService)_sb.getService(this, LoggingService.class, null);

		// A missing UIDService is only logged; construction goes on with _uidService left null.
		if(_sb.hasService(UIDService.class))
			_uidService = (UIDService)_sb.getService(this, UIDService.class, null);
		else {
			if (_log.isErrorEnabled())
				_log.error("UIDService is not available!");
		}

		// Holding the shared lock keeps sendMessage and execute away from the table while it is
		// restored. A transaction is opened here only if none is already marked open on the lock.
		synchronized (_transactionLock)
		{
			if (!_transactionLock._isTransactionOpen)
					_blackboardService.openTransaction();

			//(try to) restore rehydrated data structures
			if (_log.isDebugEnabled())
				_log.debug("Rehydrated - trying to restore outgoing relay table");

			// A table already on the blackboard is reused; only the first one found is kept.
			Iterator tables = _blackboardService.query(_outgoingRelayTablePredicate).iterator();
			if(tables.hasNext()){
				_outgoingRelayTable = (OutgoingRelayTable)tables.next();

				if (_log.isDebugEnabled())
					_log.debug("outgoing relay table restored");

				// Each non-empty queue's head was published before rehydration, so the
				// subscription for its source is recreated to let execute notice its response.
				for(Iterator keys = _outgoingRelayTable.keySet().iterator(); keys.hasNext();)
				{
					Vector outgoingRelaysForDest = (Vector)_outgoingRelayTable.get(keys.next());

					if(!outgoingRelaysForDest.isEmpty())
					{
						SAFERelay relay = (SAFERelay)outgoingRelaysForDest.elementAt(0); //head of the list

						setupSubscription(relay.getSource());
					}
				}

				// Any further tables are ignored after the warning.
				if(tables.hasNext())
				{
					if (_log.isWarnEnabled())
						_log.warn("Blackboard has more than one OutgoingRelayTable");
				}
			}
			else
			{
				if (_log.isDebugEnabled())
					_log.debug("no outgoing relay table found");
			}

			// With no table restored, a new empty one is published so that later publishChange
			// calls refer to a blackboard object.
			if(_outgoingRelayTable == null)
			{
				_outgoingRelayTable = new OutgoingRelayTable();
				_blackboardService.publishAdd(_outgoingRelayTable);
			}

			// Closed only in the same case in which it was opened above.
			if (!_transactionLock._isTransactionOpen)
					_blackboardService.closeTransactionDontReset();
		}//end Transaction


		// A missing SchedulerService is only logged, and the null is passed on to
		// SyncTriggerModelImpl.
		SchedulerService schedulerService = null;

		if(_sb.hasService(SchedulerService.class))
			schedulerService = (SchedulerService)_sb.getService(this, SchedulerService.class, null);
		else
		{
			if (_log.isErrorEnabled())
				_log.error("SchedulerService is not available!");
		}

		// Forwards every blackboard signal to the trigger model after the default handling, so
		// subscription changes lead to execute runs.
		_watcher = new SubscriptionWatcher() {
			public void signalNotify(int event) {
				super.signalNotify(event);
				_tm.trigger();
			}
			public String toString() { return "ThinWatcher("+CougaarMessageTransportService.this.toString()+")"; }
		};

		Trigger myTrigger = new Trigger() {
			String compName = null;
			private boolean didPrecycle = false;

			// Runs execute with the thread renamed to the client name, computed once, and restores
			// the old name afterwards. The signal is cleared before execute, so a signal raised
			// while execute runs is not wiped out by it.
			public void trigger() {
				Thread currentThread = Thread.currentThread();
				String savedName = currentThread.getName();
				if (compName == null) {
					compName = getBlackboardClientName();
				}
				currentThread.setName(compName);
				_watcher.clearSignal();
				execute();

				currentThread.setName(savedName);
			}

			public String toString() { return "Trigger"; }
		};

		_tm = new SyncTriggerModelImpl(schedulerService, myTrigger);

		_tm.initialize();
		_tm.load();
		_tm.start();

		// Registered last, after _tm is built and started, so signals only reach a ready trigger
		// model.
		_blackboardService.registerInterest(_watcher);


    }

    public ServiceProperties getServiceProperties() throws TransportFailure
    {
        return(null);
    }

    /**
     * Any CougaarLocator counts as supported, without checking that its agent exists. Every other
     * type, and null, gives false.
     */
    public boolean isSupported(Locator l) throws TransportFailure
    {
        if (l instanceof CougaarLocator)
        {
            // TODO: can check to see if the AgentID actually exists
            return(true);
        }
        else
        {
            return(false);
        }
    }

    /**
     * Without an environment there is no UIC to build a locator from, so the result is null.
     */
    public Locator newLocalLocator() throws TransportFailure
    {
        return(null);
    }

    public Locator newLocalLocator(JasBean env) throws TransportFailure
    {
        // Builds a CougaarLocator from the UIC stored under this key, and returns null if the key
        // is absent. A value that is not a String fails the cast.
        if (env.containsKey("kaos.core.locator.cougaar-uic"))
        {
            String uic = (String) env.get("kaos.core.locator.cougaar-uic");
            return(new CougaarLocator(uic));
        }
        else
        {
            return(null);
        }
    }

    public MessageSender newMessageSender() throws TransportFailure
    {
        return(new CougaarMessageSender(this));
    }

    /**
     * Each call returns a new sender bound to this service; env is ignored.
     */
    public MessageSender newMessageSender(JasBean env) throws TransportFailure
    {
        return(new CougaarMessageSender(this));
    }

    public MessageReceiver newMessageReceiver() throws TransportFailure
    {
		if(_messageReceiver == null) {
			_messageReceiver = new CougaarMessageReceiver(_sr);
		}
        return(_messageReceiver);
    }

    /**
     * env is applied only when this call creates the receiver. Once any receiver exists, it is
     * returned and env is ignored.
     */
    public MessageReceiver newMessageReceiver(JasBean env) throws TransportFailure
    {
		if(_messageReceiver == null) {
			_messageReceiver = new CougaarMessageReceiver(_sr, env);
		}

        return(_messageReceiver);
    }

    public void sendMessage(TransportMessage msg) throws NotLocatableException, TransportFailure
    {
		if(_log.isDebugEnabled())
			_log.debug("sendMessage called with "+msg);

		// Both locators must be CougaarLocators or the casts throw. Their UICs become the relay's
		// source and destination addresses.
		CougaarLocator receiver = (CougaarLocator)msg.getReceiver();
		CougaarLocator sender = (CougaarLocator)msg.getSender();

		MessageAddress dest = MessageAddress.getMessageAddress(receiver.getUIC());
		MessageAddress source = MessageAddress.getMessageAddress(sender.getUIC());
        Payload payload = msg.getPayload();
        // Checked before any table or blackboard change, so a rejected payload leaves nothing
        // queued.
        if (!(payload instanceof Serializable))
        {
            throw new TransportFailure("Payload is not serializable!");
        }

		SAFEMessage message = new SAFEMessage(source, dest, (Serializable)payload);
		SAFERelay relay = new SAFERelay(_uidService.nextUID(), source, dest, message, null);

		Vector outgoingRelaysForDest;

		if(_log.isDebugEnabled())
			_log.debug("about to try and get transaction lock");

		// The queue append and the publish decision happen under the lock, so execute cannot pop
		// the same queue at the same time.
		synchronized (_transactionLock)
		{
			outgoingRelaysForDest = (Vector)_outgoingRelayTable.get(dest);

			if(outgoingRelaysForDest == null)
			{
				outgoingRelaysForDest = new Vector();
				_outgoingRelayTable.put(dest, outgoingRelaysForDest);
			}

			outgoingRelaysForDest.addElement(relay);

			if(!_transactionLock._isTransactionOpen)
					_blackboardService.openTransaction();

				// Only a queue that was empty before this append publishes now; otherwise the
				// relay waits for execute. For example, three sends to one destination publish the
				// first and queue the second and third.
				if(outgoingRelaysForDest.size() == 1)
				{
					_blackboardService.publishAdd(relay);
					// setupSubscription adds a predicate at most once per source, so repeated
					// sends from one source reuse it.
					setupSubscription(relay.getSource()); //only want to receive interest of this relay
				}

			// The table is republished on every send, even when the relay was only queued, because
			// its contents changed.
			_blackboardService.publishChange(_outgoingRelayTable);

			if (!_transactionLock._isTransactionOpen)
				_blackboardService.closeTransactionDontReset();

		}//end sync


		// Returns without waiting; the response is handled later in execute.
		if(_log.isDebugEnabled())
			_log.debug("published relay ("+relay.getUID()+"), waiting for response...");

    }

    /**
     * Overwrites the message's receiver with loc before sending, so the caller's message object is
     * changed.
     */
    public void sendMessage(TransportMessage msg, Locator loc) throws NotLocatableException, TransportFailure
    {
        msg.setReceiver(loc);
        sendMessage(msg);
    }

    public TransportMessage createTransportMessage() {
        // sendMessage still needs this message's sender and receiver set to CougaarLocators.
        return(new AcrTransportMessage());
    }




	//////////////////////////////////////////////////////////////////////////////
	//implementations for BlackboardClient
	//////////////////////////////////////////////////////////////////////////////

    /**
    * Get name for BlackboardClient purposes.
    */

    public String getBlackboardClientName()
    {
		return toString();
    }

    /**
    * Get current time for BlackboardClient purposes.
    * @return  Current time in milliseconds
    */

    public long currentTimeMillis()
    {
		return System.currentTimeMillis();
    }

    /**
    * Trigger event for BlackboardClient purposes.
    * @param event  Event which caused component to be re-triggered
    * @return  boolean  always false
    */
    public boolean triggerEvent(Object event)
    {
		return false;
    }


	//////////////////////////////////////////////////////////////////////////////
	//convenience methods
	//////////////////////////////////////////////////////////////////////////////

    private void execute()
    {
		// Answered relays from all predicates are gathered before any queue is popped.
		Vector removedRelays = new Vector();

		synchronized(_transactionLock)
		{
			// Opens a transaction without checking _isTransactionOpen, unlike the other blackboard
			// paths.
			_blackboardService.openTransaction();

			//check sentRelays
			for(Iterator predicates = _sentPredicates.values().iterator(); predicates.hasNext();)
			{
				UnaryPredicate pred = (UnaryPredicate)predicates.next();

				// Each match is an answered relay from this predicate's source, and it is removed
				// from the blackboard right away.
				for(Iterator relays = _blackboardService.query(pred).iterator(); relays.hasNext();)
				{
					SAFERelay relay = (SAFERelay)relays.next();

					UID uid = relay.getUID();

					//got a response for this message
					if(_log.isDebugEnabled())
						_log.debug("received response for relay "+uid+", removing...");

					_blackboardService.publishRemove(relay);

					removedRelays.addElement(relay);
				}
			}

			if(!removedRelays.isEmpty())
			{
				for(Iterator it = removedRelays.iterator(); it.hasNext();)
				{
					SAFERelay relay = (SAFERelay)it.next();

					Vector outgoingRelaysForDest = (Vector)_outgoingRelayTable.get(relay.getTarget());

					// The answered relay is the head of its target's queue, because only queue
					// heads are ever published.
					outgoingRelaysForDest.remove(0); //head of list

					//are there any more outgoingRelays for this destination?
					if(!outgoingRelaysForDest.isEmpty())
					{
						// The next relay is published only now, keeping one outstanding relay per
						// destination. For example, once the first of three is answered, the
						// second is published and the third still waits.
						SAFERelay queuedRelay = (SAFERelay)outgoingRelaysForDest.elementAt(0); //head of the list

						_blackboardService.publishAdd(queuedRelay);
						setupSubscription(queuedRelay.getSource()); //only want to receive interest of this relay

						if(_log.isDebugEnabled())
							_log.debug("published relay ("+queuedRelay.getUID()+"), waiting for response...");

					}
				}

				// The table is republished once per run, and only when some relay was removed.
				_blackboardService.publishChange(_outgoingRelayTable);
			}

			_blackboardService.closeTransactionDontReset();
		}//end transaction

	}//end execute

    private void setupSubscription(MessageAddress source)
    {
		// Subscribes only the first time a source is seen; later calls for a known source do
		// nothing. The subscription makes the watcher signal when matching relays change, and
		// execute reads them back with query.
		if(!_sentPredicates.containsKey(source))
		{
			SentRelayPredicate pred = new SentRelayPredicate(source);
			_blackboardService.subscribe(pred);

			_sentPredicates.put(source, pred);
		}
   	}///end subscription
}
