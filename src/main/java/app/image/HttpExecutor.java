/*
 * Declares one method that turns an OkHttp Request into a Response.
 */
package app.image;

import okhttp3.Request;
import okhttp3.Response;

public interface HttpExecutor {
    Response execute(Request request);
}
