package safe.util;

import kaos.core.service.transport.cougaar.CougaarMessageTransportService;

import org.cougaar.core.component.ServiceBroker;
import org.cougaar.core.service.BlackboardService;

/** What one agent's classes share: its service broker, its blackboard and its transaction lock. */
public class CougaarServiceRoot
{
    public ServiceBroker _sb;
    public BlackboardService _blackboardService;
    /**
     * One lock per root, so two roots on the same broker and blackboard do not share a lock.
     */
    public TransactionLock _transactionLock = new TransactionLock();

    private CougaarMessageTransportService _preferredMessageTransportService = null;

    public CougaarServiceRoot(ServiceBroker sb, BlackboardService blackboardService)
    {
        _sb = sb;
        _blackboardService = blackboardService;
    }

    /** This agent's transport service, made on the first call and kept. */
    public CougaarMessageTransportService getPreferredMessageTransportService()
    {
        // Built lazily, so making a root creates no transport service; later calls return the same
        // one.
        if (_preferredMessageTransportService == null)
            _preferredMessageTransportService = new CougaarMessageTransportService(this);
        return _preferredMessageTransportService;
    }
}
