/* Stand-in for CDT DSF's DsfSession: sessions, their executor, services, adapters and events. */
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.osgi.framework.Filter;

/**
 * A debug session: an id, an executor, the session's services, model adapters and event
 * listeners. Sessions are started and ended by the host.
 */
public class DsfSession {

	/** Told when a session starts. */
	public interface SessionStartedListener {
		/** @param session the started session */
		void sessionStarted(DsfSession session);
	}

	/** Told when a session ends. */
	public interface SessionEndedListener {
		/** @param session the ended session */
		void sessionEnded(DsfSession session);
	}

	private static final Map<String, DsfSession> SESSIONS = new ConcurrentHashMap<>();
	private static final List<SessionStartedListener> STARTED = new CopyOnWriteArrayList<>();
	private static final List<SessionEndedListener> ENDED = new CopyOnWriteArrayList<>();
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	private final String id;
	private final DsfExecutor executor;
	private final Map<Object, Filter> listeners = new LinkedHashMap<>();
	private final Map<Class<?>, Object> adapters = new ConcurrentHashMap<>();
	/** The session's services, in registration order; read by {@link DsfServicesTracker}. */
	final List<Object> services = new CopyOnWriteArrayList<>();

	private DsfSession(String id, DsfExecutor executor) {
		this.id = id;
		this.executor = executor;
	}

	/**
	 * Host-side: starts a session with a new id and tells the started listeners.
	 *
	 * @param executor the session's executor
	 * @param ownerId  the id of the starting plug-in (unused)
	 * @return the session
	 */
	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session = new DsfSession(Integer.toString(NEXT_ID.getAndIncrement()), executor);
		SESSIONS.put(session.id, session);
		for (SessionStartedListener listener : STARTED) {
			listener.sessionStarted(session);
		}
		return session;
	}

	/**
	 * Host-side: ends the session and tells the ended listeners. The executor is left to the host.
	 *
	 * @param session the session
	 */
	public static void endSession(DsfSession session) {
		if (SESSIONS.remove(session.id) != null) {
			for (SessionEndedListener listener : ENDED) {
				listener.sessionEnded(session);
			}
		}
	}

	/**
	 * @param sessionId the id
	 * @return the running session of that id, else null
	 */
	public static DsfSession getSession(String sessionId) {
		return sessionId == null ? null : SESSIONS.get(sessionId);
	}

	/** @param listener told of each session start */
	public static void addSessionStartedListener(SessionStartedListener listener) {
		STARTED.add(listener);
	}

	/** @param listener no longer told */
	public static void removeSessionStartedListener(SessionStartedListener listener) {
		STARTED.remove(listener);
	}

	/** @param listener told of each session end */
	public static void addSessionEndedListener(SessionEndedListener listener) {
		ENDED.add(listener);
	}

	/** @param listener no longer told */
	public static void removeSessionEndedListener(SessionEndedListener listener) {
		ENDED.remove(listener);
	}

	/** @return the session id */
	public String getId() {
		return id;
	}

	/** @return the session executor */
	public DsfExecutor getExecutor() {
		return executor;
	}

	/**
	 * @param listener an object with {@link DsfServiceEventHandler} methods
	 * @param filter   matched against the properties of each event, null for all events
	 */
	public void addServiceEventListener(Object listener, Filter filter) {
		synchronized (listeners) {
			listeners.put(listener, filter);
		}
	}

	/** @param listener no longer receives events */
	public void removeServiceEventListener(Object listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Host-side: on the executor, calls each listener's public {@link DsfServiceEventHandler}
	 * methods whose single parameter accepts the event.
	 *
	 * @param event the event
	 * @param props the event's properties for the listeners' filters, may be null
	 */
	public void dispatchEvent(Object event, Dictionary<String, ?> props) {
		executor.execute(() -> {
			List<Map.Entry<Object, Filter>> targets;
			synchronized (listeners) {
				targets = new ArrayList<>(listeners.entrySet());
			}
			for (Map.Entry<Object, Filter> target : targets) {
				Filter filter = target.getValue();
				if (filter != null && (props == null || !filter.match(props))) {
					continue;
				}
				for (Method method : target.getKey().getClass().getMethods()) {
					if (method.isAnnotationPresent(DsfServiceEventHandler.class) && method.getParameterCount() == 1
							&& method.getParameterTypes()[0].isInstance(event)) {
						try {
							method.setAccessible(true);
							method.invoke(target.getKey(), event);
						} catch (ReflectiveOperationException | RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * Host-side.
	 *
	 * @param type    the adapter type, e.g. ILaunch
	 * @param adapter the adapter
	 */
	public void registerModelAdapter(Class<?> type, Object adapter) {
		adapters.put(type, adapter);
	}

	/**
	 * @param type the adapter type
	 * @return the registered adapter, else null
	 */
	public Object getModelAdapter(Class<?> type) {
		return adapters.get(type);
	}

	/**
	 * Host-side (stand-in only): adds a service that {@link DsfServicesTracker} finds by type.
	 *
	 * @param service the service
	 */
	public void registerService(Object service) {
		services.add(service);
	}
}
