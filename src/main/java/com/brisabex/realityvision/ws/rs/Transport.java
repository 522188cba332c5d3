/*
 * Request channel that ServiceStub uses: get and post take a URL and a handler, and post also
 * takes an XML body; each returns an Object that the stub casts to its result type.
 */
package com.brisabex.realityvision.ws.rs;

public interface Transport {
    
    void close();

    Object get(String url, SerializationHandler<?> handler);

    Object post(String url, String xml, SerializationHandler<?> handler);

}
