/*
 * Strips the User-Agent header from every request. It runs as a network interceptor, so it acts
 * after OkHttp has filled in its default User-Agent.
 */
package tw.gov.mivorix.utils.restful.engine

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal object RemoveUserAgentInterceptor: Interceptor{
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val newRequest: Request = originalRequest.newBuilder().removeHeader("User-Agent").build()
        return chain.proceed(newRequest)
    }
}
