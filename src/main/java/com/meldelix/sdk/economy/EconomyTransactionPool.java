/*
 * Keeps a static stack of EconomyTransaction objects for reuse: newEconomyTransaction pops and
 * resets one, or constructs one when the stack is empty, and recycle pushes one back. Every access
 * takes the same lock.
 */
package com.meldelix.sdk.economy;

import java.util.Stack;

public class EconomyTransactionPool {
	private EconomyTransactionPool() {
		// Private constructor to make it a static class
	}

	private final static Object mTransactionPoolLock = new Object();
	private final static Stack<EconomyTransaction> mTransactionPool = new Stack<EconomyTransaction>();

    public static EconomyTransaction newEconomyTransaction() {
		synchronized(mTransactionPoolLock) {
			EconomyTransaction t;
			if (mTransactionPool.isEmpty()) {
				t = new EconomyTransaction();
			} else {
				// The popped instance is reset before it is returned so it carries no prior record
				// or identifier.
				t = mTransactionPool.pop();
				t.reset();
			}
			return t;
		}
    }

	public static EconomyTransaction newEconomyTransaction(String transactionId) {
		synchronized(mTransactionPoolLock) {
			EconomyTransaction t;
			if (mTransactionPool.isEmpty()) {
				t = new EconomyTransaction(transactionId);
			} else {
				t = mTransactionPool.pop();
				t.reset(transactionId);
			}
			return t;
		}
	}

	public static void recycle(EconomyTransaction t) {
		synchronized(mTransactionPoolLock) {
			// The contains check stops one instance from being pushed twice, which would hand the
			// same object to two later callers; it scans the whole stack.
			if (!mTransactionPool.contains(t)) {
				mTransactionPool.push(t);
			}
		}
	}

	public static int size() {
		synchronized (mTransactionPoolLock) {
        	return mTransactionPool.size();
		}
    }
}
