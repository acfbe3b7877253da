/*
 * Pairs an end point's transport binding with its URL and passes bound-state and client-URL
 * queries on to that transport binding. Closing first detaches the binding from its end point,
 * then closes the transport binding.
 */
package com.zalnoren.mprm.net.impl.message;

import com.zalnoren.mprm.net.message.Binding;
import com.zalnoren.mprm.net.transport.TransportBinding;

import java.io.IOException;

/**
 * Holds the transport binding of an end point together with its URL.
 */
public class BindingImpl implements Binding {
    private final EndPointImpl endPoint;
    private final TransportBinding transportBinding;
    private final String url;

    public BindingImpl(EndPointImpl endPoint, TransportBinding binding, String url) {
        this.endPoint = endPoint;
        this.transportBinding = binding;
        this.url = url;
    }

    protected String getTransportType() {
        return transportBinding.getTransportType();
    }

    protected String getURL() {
        return url;
    }

    /**
     * The end point drops this binding before the transport is closed. An IOException from the
     * transport close is swallowed, so close() never throws it.
     */
    public void close() {
        endPoint.removeBinding(this);
        try {
            transportBinding.close();
        } catch (IOException e) {
        }
    }

    /**
     * Bound means the underlying transport binding has not been closed.
     */
    public boolean isBound() {
        return !transportBinding.isClosed();
    }

    public String getClientURL(String localHost) {
        return transportBinding.getClientURL(localHost);
    }
}
