package safe.util;

/**
 * The object an agent's classes synchronize on around blackboard transactions. While
 * _isTransactionOpen is set, the holder of the lock has a transaction open, and code it calls uses
 * that one instead of opening its own.
 */
public class TransactionLock
{
    /**
     * The transport test expects this to be true inside a received-message runnable.
     */
    public boolean _isTransactionOpen = false;
}
