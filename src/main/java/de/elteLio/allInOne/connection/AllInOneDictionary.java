package de.elteLio.allInOne.connection;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.HashSet;
import java.util.Set;

/**
 * A PebbleDictionary that carries the transaction id it is sent and resent under.
 */
public class AllInOneDictionary extends PebbleDictionary {

    private int transactionId;

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * A copy of the keys, so a caller may change the dictionary while it walks them.
     */
    public Set<Integer> getKeySet() {
        return new HashSet<>(tuples.keySet());
    }
}
