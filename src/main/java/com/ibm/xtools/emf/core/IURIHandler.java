package com.ibm.xtools.emf.core;

import com.ibm.xtools.emf.core.resource.IRMPResource;

import org.eclipse.emf.common.util.URI;

/**
 * An interface for reverting and converting URIs.
 */
public interface IURIHandler {

    /**
     * Converts an imported URI. This is aimed at backward compatibility.
     * <p>
     * Clients should try to return URIs that point to the same object that a previous version of
     * their model pointed to.
     * 
     * @param uri The URI to be converted
     * @param resource The resource against which to apply the URI
     * @return The result of applying the URI
     */
    public URI convert(URI uri, IRMPResource resource);

    /**
     * Reverts a URI back to the state it was in before converting it.
     * <p>
     * Implementers should try to revert to URIs that point to the same object the URI provided points
     * to in previous versions of their model.
     * 
     * @param uri The URI to be reverted
     * @param resource The resource against which to revert the URI
     * @return The URI to use outside that resource
     */
    public URI revert(URI uri, IRMPResource resource);

}
