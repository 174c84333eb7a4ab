/*
 * HTTP request that reports its method as GET yet can still carry a request body entity.
 */
package us.dorvobex.core;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

public class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
    public final static String METHOD_NAME = "GET";
    @Override
    public String getMethod() {
           return METHOD_NAME;
    }
}
