/*
 * A callback that turns one buffered command reply into a typed result.
 */
package com.obtaren.msms;

import java.io.InputStream;

/**
 * Reads one whole command reply, as AServerClient hands it over, and gives the result.
 */
public interface ResponseHandler<T>
{
    T handleResponse(InputStream inputStream);
}
