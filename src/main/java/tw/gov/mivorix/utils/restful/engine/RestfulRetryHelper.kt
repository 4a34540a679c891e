/*
 * Starts Retrofit calls wrapped in RetryableCallback and passes only the final outcome on to the
 * caller's Callback.
 */
package tw.gov.mivorix.utils.restful.engine

import kotlin.math.max
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object RestfulRetryHelper {

    private const val TAG = "RestfulRetryHelper"


    const val DEFAULT_RETRIES = 4
    const val DEFAULT_DELAY = 8000
    fun <T> enqueueWithRetry(call: Call<T>, callback: Callback<T>) {
        enqueueWithRetry(call, DEFAULT_RETRIES, callback)
    }
    fun <T>enqueueWithRetry(call: Call<T>, retryCount:Int, callback: Callback<T>){
        enqueueWithRetry(call, DEFAULT_DELAY, retryCount, callback)
    }

    fun <T>enqueueWithRetry(call: Call<T>, retryDelay: Int, retryCount:Int, callback: Callback<T>){
        // Arguments below the defaults are raised to them. For example, retryCount 2 becomes 4 and
        // delay 1000 becomes 8000, which RetryableCallback then multiplies by 5.
        call.enqueue(object : RetryableCallback<T>(call, max(DEFAULT_DELAY, retryDelay), max(DEFAULT_RETRIES, retryCount) ){
            override fun onFinalResponse(call: Call<T>?, response: Response<T>?) = callback.onResponse(call!!, response!!)
            override fun onFinalFailure(call: Call<T>?, t: Throwable?) = callback.onFailure(call!!, t!!)
        })
    }

    /**
     * Unlike Response.isSuccessful, this also counts 3xx codes as success: 304 gives true, while
     * 400 gives false.
     */
    fun isCallSuccess(response: Response<*>): Boolean{
        val code = response.code()
        return (code>= 200) && (code < 400)
    }
}
