package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.impl.Log;
import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.message.CloseListener;
import com.zalnoren.mprm.net.message.CommunicationService;
import com.zalnoren.mprm.net.message.Message;
import com.zalnoren.mprm.net.message.MessageHandler;
import com.zalnoren.mprm.net.message.TransportUnavailableException;
import com.zalnoren.mprm.net.transport.Buffer;
import com.zalnoren.mprm.net.transport.TransportBinding;
import com.zalnoren.mprm.net.transport.TransportConnection;
import com.zalnoren.mprm.net.transport.TransportListener;
import com.zalnoren.mprm.net.transport.URLParser;
import com.zalnoren.mprm.util.nat.NAT;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.io.ConnectorService;

/**
 * Implementation of the CommunicationService.
 */
public class EndPointImpl implements CommunicationService, BundleActivator, TransportListener, ServiceListener {
    /**
     * Default category for the logging
     */
    public static final String MESSAGE_CATEGORY = "GM.NET.MESSAGE";

    private static final String MESSAGE_JOB_NAME = "Message Dispatcher";

    /**
     * <code>MessageHandler</code> for handling control messages.
     */
    public MessageHandler controlHandler;

    /**
     * Transport url - binding table
     */
    protected Hashtable bindings = new Hashtable(10);

    /**
     * Connection urls - connection table
     */
    protected Hashtable urlConnectionMap = new Hashtable();
    /**
     * All active connections
     */
    protected HashSet connections = new HashSet();

    private Hashtable messageHandlers = new Hashtable();

    private BundleContext bc;
    private ServiceRegistration reg;

    /**
     * Thread pool manager for performing tasks.
     */
    protected ThreadPoolManager threadPool;

    /**
     * Holds all remote message handler listener connections
     */
    private Hashtable remoteHandlerListeners = new Hashtable(7);

    /**
     * The System Logger.
     */
    public Log log;

    /** 
     * Empty constructor used by the osgi framework.
     */
    public EndPointImpl() {
    }

    /**
     * Constructor.
     * @param threadPool - the thread pool manager used to execute
     *                                    jobs related to incoming messages.
     */
    public EndPointImpl(ThreadPoolManager threadPool) {
        this.threadPool = threadPool;
        try {
            this.log = Log.getLog(null, MESSAGE_CATEGORY, "message");
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts communication service.
     * @param bc - current <code>BundleContext</code> instance.
     */
    public void start(BundleContext bc) throws Exception {
        this.bc = bc;
        this.log = Log.getLog(bc, MESSAGE_CATEGORY, "message");

        //track messages handlers 
        try {
            // The listener is added before the existing services are scanned, so a handler or pool
            // registered between the two steps is not missed.
            bc.addServiceListener(this, 
                    "(|(objectClass=" + MessageHandler.class.getName() + 
                    ")(" + Constants.OBJECTCLASS + "=" + ThreadPoolManager.class.getName() + "))");

            //search for job executor
            getThreadPool();

            // Handlers registered before this bundle started are replayed as REGISTERED events.
            ServiceReference[] refs = bc.getServiceReferences(MessageHandler.class.getName(), null);
            if (refs != null) {
                for (int i = 0; i < refs.length; i++) {
                    serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, refs[i]));
                }
            }
        } catch (InvalidSyntaxException ex) {
            log.error(ex.toString(), ex);
        }

        //register and start communication service
        reg = bc.registerService(CommunicationService.class.getName(), this, null);
    }

    /**
     * Stopping the communication service.
     *
     * @param bc - <code>BundleContext</code> instance.
     */
    public void stop(BundleContext bc) {
        // The service is withdrawn before closing, so the registry no longer hands it out while
        // bindings and connections are being closed.
        reg.unregister();
        
        close();
    }
    
    /**
     * Binds to the specified address. The address has to follow the
     * rules for defining urls as stated in the CDC specification.
     *
     * @param url the url to bind to (mqtt://localhost:333)
     * @return the established binding
     * @throws IOException when no transport is found for the specified url
     * or the transport throws one.
     */
	public Binding bind(String url) throws IOException {
        int index = url.indexOf('?');
        url = url + ((index == -1) ? ("?url=" + url) : ("&url=" + url.substring(0, index)));
        
        // The whole lookup-or-open runs under this lock, so two callers binding the same url do
        // not both open a transport. A cached binding is reused only while it is still bound;
        // otherwise it is replaced.
        synchronized (bindings) {
            BindingImpl binding = (BindingImpl) bindings.get(url);

            if (binding != null && binding.isBound()) {
                return binding;
            }

            Connection conn;
            try {
                conn = getConnector().open(url);
            } catch(ConnectionNotFoundException e) {
                throw new TransportUnavailableException(e.getMessage());
            }
            if (conn instanceof TransportBinding) {
                TransportBinding transportBinding = (TransportBinding) conn;
                try {
                    // If setup fails, the transport is closed and the setup exception is rethrown.
                    // A failure while closing is swallowed so it cannot hide the original cause.
                    transportBinding.setup(this);
                } catch(IOException e) {
                    try {
                        transportBinding.close();
                    } catch(IOException e1) {}
                    
                    throw e;
                }
                binding = new BindingImpl(this, transportBinding, url);
                this.bindings.put(url, binding);
            } else {
                try {
                    // A connection of the wrong kind is closed before throwing, so it is not left
                    // open.
                    conn.close();
                } catch(Exception e) {}
                
                throw new TransportUnavailableException("Incorrect url: " + url 
                                + ". The returned Connection is not instance of TransportBinding.");
            }
            
            return binding;
        }
    }

    /**
     * Retrieve a binding for the specified transport type, if any.
     *
     * @param transportType the transport type
     * @return the applicable binding, or <code>null</code> if none
     * exists.
     */
    public Binding getBinding(String transportType) {
        // A null or empty type never matches any binding.
        if (transportType == null || transportType.length() == 0) return null;
        
        transportType = transportType + ":";
        
        synchronized (bindings) {
            Enumeration en = bindings.keys();
            
            while (en.hasMoreElements()) {
                String url = (String) en.nextElement();
                
                if (url.startsWith(transportType)) {
                    return (Binding) bindings.get(url);
                }
            }
        }
        
        return null;
    }
    
    /**
     * Remove the designated binding from the list of bindings.
     * @param binding BindingImpl
     */
    protected void removeBinding(BindingImpl binding) {
        // Hashtable's own locking covers this single removal.
        this.bindings.remove(binding.getURL());
    }
   

    /**
     * Close all bindings and connections.
     */
    public void close() {
        //to avoid concurrent access to the bindings while removing them
        Hashtable bindings = (Hashtable) this.bindings.clone();
        Enumeration en = bindings.elements();
        while (en.hasMoreElements()) {
            ((BindingImpl) en.nextElement()).close();
        }
        // Bindings are closed from the copy and only then is the table emptied.
        this.bindings.clear();
        HashSet connections;
        // The set and the url map are emptied under the lock, but the copies are closed after the
        // lock is released. No lock is held while connections close, and callbacks that remove
        // entries find nothing left.
        synchronized (this.connections) {
            connections = (HashSet) this.connections.clone();
            this.connections.clear();
            this.urlConnectionMap.clear();
        }
        Iterator iterator = connections.iterator();
        while (iterator.hasNext()) {
            com.zalnoren.mprm.net.message.Connection c = (com.zalnoren.mprm.net.message.Connection)iterator.next();
            c.close();
        }
    }

    /**
     * Create a new outgoing connection. The constructed connection will create
     * a new underlying transport connection. If you want to reuse already open
     * transport connection use <code>getConnection</code> method.
     *
     * @param url the url to connect to (e.g. mqtt://localhost:333)
     * @return the newly established connection
     * @throws IOException when no transport is found for the specified url
     * or the transport throws one.
     * @see #getConnection(String)
     */
    public com.zalnoren.mprm.net.message.Connection openConnection(String url) throws IOException {
        String key = url;
        String addr = URLParser.getHost(url);
        if (addr != null) {
            String newAddr = NAT.substituteAddress(addr);
            if (newAddr != null) {
                int pos = url.indexOf(addr);
                url = url.substring(0, pos) + newAddr + url.substring(pos + addr.length());
            }
        }

        // This is the same rewrite as in bind(), done after substitution, so the url parameter
        // carries the substituted host.
        int index = url.indexOf('?');
        url = url + ((index == -1) ? ("?url=" + url) : ("&url=" + url.substring(0, index)));
        
        Connection conn;
        try {
            conn = getConnector().open(url);
        } catch(ConnectionNotFoundException e) {
            throw new TransportUnavailableException(e.getMessage());
        }
        if (conn instanceof TransportConnection) {
            TransportConnection transConn = (TransportConnection) conn;

            // The connection object exists before setup(this). If setup fails, the transport is
            // closed and this object is never added to the map or the set.
            com.zalnoren.mprm.net.message.Connection connection = new ConnectionImpl(transConn, this, true);

            try {
                transConn.setup(this);
            } catch (IOException e) {
                try {
                    transConn.close();
                } catch(IOException e1) {}

                throw e;
            }
            
            // The map key is the caller's url, the one getConnection is asked with. The connections
            // set is what close() later shuts down.
            urlConnectionMap.put(key, connection);
            synchronized(this.connections) {
                this.connections.add(connection);
            }
            
            return connection;
        } else {
            try {
                conn.close();
            } catch(Exception e) {}

            throw new TransportUnavailableException("Incorrect url: " + url
                      + ". The returned Connection is not instance of TransportConnection.");
        }
    }

    /**
     * Get a cached connection. This method returns previously opened connection
     * to the specidied <code>url</code>
     * @param url the url to connect to (e.g. mqtt://localhost:333)
     * @return associated connection if such connection has been previously created and 
     * is still not closed, otherwise returns new connection.
     */
    public com.zalnoren.mprm.net.message.Connection getConnection(String url) throws IOException {
        com.zalnoren.mprm.net.message.Connection connection = (com.zalnoren.mprm.net.message.Connection) urlConnectionMap.get(url);
        if (connection == null || connection.isClosed()) {
            connection = openConnection(url);
        }
        return connection;
    }

    /**
     * Register a general control handler used for internal general
     * purposes of the CM.
     *
     * @param handler the handler to register for special control messages
     */
    public void registerControlHandler(MessageHandler handler) {
        this.controlHandler = handler;
    }

    /**
    * Register a handler for a specified type of messages. It is possible to have
    * one handler per types of messages.
    *
    * @param handler the message handler to register
    * @param messageTypes the types of messages to serve
    */
    public void registerMessageHandler(MessageHandler handler, String[] messageTypes) {
        // Only one handler is kept per type, so a later registration silently replaces an earlier
        // one.
        for (int i = 0; i < messageTypes.length; i++) {
            messageHandlers.put(messageTypes[i], handler);
            sendHandlerRegistrationEvent(messageTypes[i], ConnectionImpl.PDU_EVENT_HANDLER_REGISTERED);
        }
    }

    /**
     * Unregister a handler for all message types it was registered
     * for.
     *
     * @param handler the message handler to unregister.
     */
    public void unregisterMessageHandler(MessageHandler handler) {
        Vector toRemove = new Vector();
        // Keys are only collected under the lock. Removal and the remote notifications happen
        // after it is released, so no sends run while the table is locked.
        synchronized (messageHandlers) {
            Enumeration keys = messageHandlers.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                if (handler == messageHandlers.get(key)) {
                    toRemove.addElement(key);
                }
            }

        }

        // A type that another handler has taken over since is left to it.
        for (int i = 0; i < toRemove.size(); i++) {
            if (messageHandlers.remove(toRemove.elementAt(i), handler)) {
                sendHandlerRegistrationEvent((String) toRemove.elementAt(i), ConnectionImpl.PDU_EVENT_HANDLER_UNREGISTERED);
            }
        }
    }

    /**
     * Unregister a handler for specified message type.
     * @param type the type of message to unregister
     * @param handler the handler to unregister for
     */
    private void unregisterMessageHandler(String type, MessageHandler handler) {
        synchronized (messageHandlers) {
            // The type is removed only if it still maps to this handler, so a handler that has
            // since taken over the type stays. If nothing was removed, no event is sent.
            if (handler == messageHandlers.get(type)) {
                messageHandlers.remove(type);
            } else {
                return;
            }
        }
        sendHandlerRegistrationEvent(type, ConnectionImpl.PDU_EVENT_HANDLER_UNREGISTERED);
    }

    public void serviceChanged(ServiceEvent event) {
        ServiceReference ref = event.getServiceReference();
        int type = event.getType();
        // MODIFIED events are ignored. A service that is neither a handler nor a pool, including a
        // null one, falls through both branches.
        Object service = bc.getService(ref);
        // Only a REGISTERED event keeps the service in use; other events give their use back.
        if (type != ServiceEvent.REGISTERED) {
            bc.ungetService(ref);
        }
        if (service instanceof MessageHandler) {
            MessageHandler handler = (MessageHandler)service;
            Object messageType = ref.getProperty(MessageHandler.MESSAGE_TYPE);
            // The type property must be a String or a String[]. Otherwise the handler is ignored
            // and only a debug line is logged.
            if (messageType == null ||
               !(messageType instanceof String || messageType instanceof String[])) {
                log.debug("Invalid Message Handler " + handler + "- missing " + MessageHandler.MESSAGE_TYPE + " service property.");
                return;
            }
            
            if (type == ServiceEvent.REGISTERED) {
                if (messageType instanceof String) { // registration of single message type
                    messageHandlers.put(messageType, handler);
                    sendHandlerRegistrationEvent((String) messageType, ConnectionImpl.PDU_EVENT_HANDLER_REGISTERED);
                } else {
                    registerMessageHandler(handler, (String[])messageType);
                }
            } else if (type == ServiceEvent.UNREGISTERING) {
                if (messageType instanceof String) { // registration of single message type
                    unregisterMessageHandler((String)messageType, handler);
                } else {
                    String[] types = (String[])messageType;
                    for (int i = 0; i < types.length; i++) {
                        unregisterMessageHandler(types[i], handler);        
                    }
                }
            }
        } else if (service instanceof ThreadPoolManager) {
            if (type == ServiceEvent.REGISTERED) {
                getThreadPool();
            } else if (type == ServiceEvent.UNREGISTERING) {
                // The field is cleared only when the pool in use is the one going away. execute()
                // then falls back to plain threads.
                if (service.equals(threadPool)) {
                    threadPool = null;
                }
            }
        }
    }

    public void connectionClosed(TransportConnection transportConnection, int reason, String errorMessage) {
        ConnectionImpl conn = (ConnectionImpl) transportConnection.getConnectionContext();

        // A transport with no attached ConnectionImpl has nothing to clean up.
        if (conn == null) {
            return;
        }

        // The connection is dropped from the map and the set before it is told about the close.
        urlConnectionMap.values().remove(conn);
        synchronized(connections) {
            this.connections.remove(conn);
        }
        conn.closed(reason, errorMessage);
    }

    /**
     *
     * This is the only way to receive incoming messages from the transport. The method
     * is called by the transport layer upon receiving some message. The transport layer
     * is passing the thread used to read the buffer to the upper layers, i.e. the message
     * dispatching is happening in the receiving thread. Message layer should not perform
     * lengthy operations from that method because by blocking it the receiving thread is
     * blocked making it impossible to receive from others the messages from the transport
     * layer.
     */
    public void dataReceived(TransportConnection transportConnection, Buffer data, Buffer response) {
        ConnectionImpl conn;
        
        //to avoid sync. problems
        synchronized (transportConnection) {
            // The check and the creation run under the transport's lock, so two receiving threads
            // cannot each create a ConnectionImpl for the same transport. An incoming connection
            // is marked false (outgoing ones are marked true) and is not put in the url map.
            conn = (ConnectionImpl) transportConnection.getConnectionContext();

            if (conn == null) {
                conn = new ConnectionImpl(transportConnection, this, false);
                synchronized(connections) {
                    connections.add(conn);
                }
            }    
        }
            
        // Dispatch runs outside the lock on the receiving thread.
        try {
            conn.dataReceived(data, response);
        } catch (IOException ex) { 
            log.error(ex.toString(), ex);
        }
        
    }
    
    public MessageHandler getHandler(String messageType) {
        return (MessageHandler) messageHandlers.get(messageType);
    }

    /**
     * Informs all message handlers that the connection has been closed.
     *  
     * @param connection the connection
     * @param reason the reason for close
     */
    public void fireCloseEvent(com.zalnoren.mprm.net.message.Connection connection, int reason) {
        // Listeners are called on a pool thread, not on the caller's thread.
        this.execute(new ConnectionClosedEventJob(this, connection, reason));
    }
    
    private void fireCloseEvent0(com.zalnoren.mprm.net.message.Connection connection, int reason) {
        // The control handler is told first. Every failure is logged and does not stop the
        // remaining listeners.
        if (controlHandler instanceof CloseListener) {
            try {
                ((CloseListener) controlHandler).connectionClosed(connection, reason);
            } catch (Throwable ex) {
                log.error(ex.toString(), ex);
            }
        }
        
        try {
            // A handler registered for several types is notified once per type.
            Enumeration listeners = messageHandlers.elements();
            while (listeners.hasMoreElements()) {
                MessageHandler handler = (MessageHandler) listeners.nextElement();
                if (handler instanceof CloseListener) {
                    try {
                        ((CloseListener) handler).connectionClosed(connection, reason);
                    } catch (Throwable ex) {
                        log.error(ex.toString(), ex);
                    }
                }
            }
        } catch (Exception e) {
            // not expected exception
        }

        // The context is cleared only after every listener has run.
        connection.setConnectionContext(null);
    }

    /**
     * The service is looked up on every call. An IOException is thrown when it is absent.
     */
    protected ConnectorService getConnector() throws IOException {
        ServiceReference ref = bc.getServiceReference(ConnectorService.class.getName());
        if (ref == null) {
            throw new IOException("ConnectorService is not available!");
        }
        return (ConnectorService)bc.getService(ref);
    }

    public void execute(Runnable job) {
        //to avoid sync. problems when the service is unreg.
        ThreadPoolManager tp = threadPool;
        // Without a pool, each job gets a new thread.
        if (tp != null) {
            tp.execute(job, MESSAGE_JOB_NAME);
        } else {
            log.warning("Starting a new thread!", null);
            new Thread(job, MESSAGE_JOB_NAME).start();
        }
    }

    /**
     * This method is invoked for jobs for which delays can lead to
     * failiure.
     */
    public void executeConfirmationJob(Runnable job) {
        // This takes the same path as execute(), with no priority.
        execute(job);
    }

    // calls in synchronized blocks
    void addHandlerListener(String messageType, ConnectionImpl connection) {
        synchronized (remoteHandlerListeners) {
            Vector listeners = (Vector) remoteHandlerListeners.get(messageType);
            // There is one Vector per message type, and a connection appears in it at most once.
            if (listeners == null) {
                listeners = new Vector(3); // most likely it'll stay small :)
                remoteHandlerListeners.put(messageType, listeners);
            } else if (listeners.contains(connection)) {
                return;
            }
            // The connection is handed the same Vector object that will hold it.
            connection.addRemoteHandlerListener(listeners);
            listeners.addElement(connection);
        }
    }

    // calls in synchronized blocks
    void removeHandlerListener(String messageType, ConnectionImpl connection) {
        synchronized (remoteHandlerListeners) {
            Vector listeners = (Vector) remoteHandlerListeners.get(messageType);
            if (listeners == null) {
                return;
            }

            // The connection is told only if it was actually in the list. An emptied Vector stays
            // in the table.
            if (listeners.removeElement(connection)) {
                connection.removeRemoteHandlerListener(listeners); // it was removed
            }
        }
    }

    /**
     * Sends registration event for specified message type to all remote
     * connections listening for handler changes of that type.
     */
    private void sendHandlerRegistrationEvent(String messageType, int eventType) {
        Vector listeners = (Vector) remoteHandlerListeners.get(messageType);
        if (listeners == null) {
            return;
        }
        // Sends go through a copy, so adding or removing listeners during the loop does not
        // disturb it. A failed send is logged and the others continue.
        listeners = (Vector) listeners.clone();
        for (int i = 0; i < listeners.size(); i++) {
            try {
                Message message = ((com.zalnoren.mprm.net.message.Connection) listeners.elementAt(i)).createMessage
                        (0, false);
                DataOutputStream out = message.getOutput();

                // write(int) emits one byte, the event code, followed by the message type.
                out.write(eventType);
                BufferUtils.writeMessageType(out, messageType);
                message.send();
            } catch (Exception e) {
                log.error(e.toString(), e);
            }
        }
    }

    /**
     * The endpoint is passed in explicitly rather than reached through the outer instance.
     */
    class ConnectionClosedEventJob implements Runnable {
        private EndPointImpl endPoint;
        private com.zalnoren.mprm.net.message.Connection connection;
        private int reason;

        public ConnectionClosedEventJob(EndPointImpl endPoint, com.zalnoren.mprm.net.message.Connection connection,
            int reason) {
            this.endPoint = endPoint;
            this.connection = connection;
            this.reason = reason;
        }

        public void run() {
            endPoint.fireCloseEvent0(connection, reason);
        }
    }

    protected void getThreadPool() {
        // The first ThreadPoolManager found is used. If there is none, the current value is kept.
        ServiceReference ref = bc.getServiceReference(ThreadPoolManager.class.getName());
        if (ref != null) {
            threadPool = (ThreadPoolManager) bc.getService(ref);
        }
    }
}
