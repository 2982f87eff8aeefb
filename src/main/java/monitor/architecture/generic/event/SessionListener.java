package monitor.architecture.generic.event;

import monitor.architecture.generic.Architecture;

/**
 * Receives session lifecycle events from the architecture. Each pre-start call comes just before
 * its start call, and each pre-end just before its end. A clear is reported separately.
 */
public interface SessionListener
{

	/**
	 * Called by the architecture object just before onSessionStart() is called,
	 * except if an exception has occurred beforehand.
	 *
	 * @param arch the architecture that this event applies to
	 */
	void onSessionPreStart(Architecture arch);


	/**
	 * Called by the architecture object just after a session has finished
	 * loading successfully.
	 *
	 * @param arch the architecture that this event applies to
	 */
	void onSessionStart(Architecture arch);


	/**
	 * Called by the architecture object just before onSessionEnd() is called.
	 *
	 * @param arch the architecture that this event applies to
	 */
	void onSessionPreEnd(Architecture arch);


	/**
	 * Called by the architecture object after the current session has finished
	 * closing.
	 *
	 * @param arch the architecture that this event applies to
	 */
	void onSessionEnd(Architecture arch);


	/**
	 * Called by the architecture object when the architecture's active session
	 * has been cleared.
	 *
	 * @param arch the architecture that this event applies to
	 */
	void onSessionClear(Architecture arch);

}
