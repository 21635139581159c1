package com.calmetra.wmc.calls;

import com.dortatra.wcl.URI;

import java.util.LinkedList;

/**
 * Class responsible for handling, storing and managing the already disconnected
 * calls.
 */
public class CallsManagerDisconnectedCallsWorker {

	/**
	 * Enumeration with the supported operations' types for the disconnected
	 * calls storing mechanism
	 */
	private enum OperationType {

		SWAP, ADD, GET
	}

	/**
	 * At most five URIs are kept; the oldest is evicted first.
	 */
	private int MAX_DISCONNECTED_CALLS = 5;

	private LinkedList<URI> mDisconnectedCalls;

	public CallsManagerDisconnectedCallsWorker() {

		mDisconnectedCalls = new LinkedList<URI>();
	}

	/**
	 * Method to verify if the given call is already being tracked as
	 * disconnected
	 *
	 * @param callUri
	 *            The {@link URI} to be checked
	 * @return <b>true</b> if the given {@link URI} is tracked as an already
	 *         disconnected call
	 */
	public boolean wasDisconnected(URI callUri) {

		return manageDisconnectedCalls(callUri, OperationType.GET);
	}

	/**
	 * Method to add disconnected call to list, and manage the oldest one
	 *
	 * @param callUri
	 *            The {@link URI} to be added
	 */
	public synchronized void addDisconnectedCall(URI callUri) {

		// Both branches ignore a URI already tracked, so the list never holds duplicates.
		if (mDisconnectedCalls.size() >= MAX_DISCONNECTED_CALLS) {

			// list is full, replace the oldest entry
			manageDisconnectedCalls(callUri, OperationType.SWAP);

		} else {

			manageDisconnectedCalls(callUri, OperationType.ADD);
		}
	}

	/**
	 * Method responsible for managing the queue of disconnected calls
	 *
	 * @param callUri
	 *            The {@link URI} to be managed
	 * @param operationType
	 *            The type of operation required
	 * @return <b>true</b> if the message flow should proceed, <b>false</b> if
	 *         it should be aborted
	 * @see OperationType
	 */
	public synchronized boolean manageDisconnectedCalls(URI callUri, OperationType operationType) {

		// Returns false for a duplicate ADD or SWAP or an untracked GET, and true otherwise.
		// Synchronized so each contains check and its change happen together.
		switch (operationType) {
			case SWAP:

				if (mDisconnectedCalls.contains(callUri)) {

					// making sure that if this call is already on the list we
					// skip this request

					return false;

				} else {

					// drop the oldest entry and add current call

					mDisconnectedCalls.removeFirst();
					// For example, with A..E stored, swapping in F removes A and leaves B..F.
					mDisconnectedCalls.addLast(callUri);
				}

				break;
			case ADD:

				if (mDisconnectedCalls.contains(callUri)) {

					// making sure that if this call is already on the list we
					// skip this request

					return false;

				} else {

					mDisconnectedCalls.addLast(callUri);
				}

				break;
			case GET:

				if (!mDisconnectedCalls.contains(callUri)) {

					return false;

				}
				break;
			default:
				return false;
		}

		return true;
	}
}
