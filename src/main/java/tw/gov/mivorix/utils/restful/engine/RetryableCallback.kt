/*
 * Retrofit callback that re-sends a failed call by enqueuing a clone with itself as the callback,
 * so one instance and its retryCount span all attempts. Unsuccessful responses are retried after
 * an exponential delay posted on a Handler, while transport failures retry at once. Both paths
 * draw on the same retry budget, and only the last outcome reaches onFinalResponse or
 * onFinalFailure.
 */
package tw.gov.mivorix.utils.restful.engine

import android.os.Handler
import android.util.Log
import kotlin.math.max
import kotlin.math.pow
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

abstract class RetryableCallback<T> @JvmOverloads constructor(
    private val mCall: Call<T>,
    retryDelay: Int = 7000,
    totalRetries: Int = 3
) : Callback<T> {
    private var mTotalRetries = 3
    private var mRetryDelay = 6000
    private var retryCount = 0
    private val mHandler: Handler
    private val mRetryRunnable: Runnable = object : Runnable {
        override fun run() {
            retry()
        }
    }

    override fun onResponse(call: Call<T>, response: Response<T>) {

        if (!response.isSuccessful()) {
            // retryCount is incremented before the backoff is computed. With a delay of 40000, the
            // retries wait 40000, 80000 and 160000 ms, and once the budget is used up the response
            // is passed on.
            if (retryCount++ < mTotalRetries) {
                Log.i(TAG, "Retrying API Call -  ($retryCount / $mTotalRetries)")
                // Exponential backoff: the delay doubles with every retry
                var backoff: Double = mRetryDelay * 2.0.pow(
                    max(0, retryCount - 1).toDouble())

                Log.i(TAG, "delay : ${backoff.toInt()} to Retrying  Call API ")

                mHandler.postDelayed(mRetryRunnable, backoff.toInt().toLong())
            } else {
                onFinalResponse(call, response)
            }
        } else {
            onFinalResponse(call, response)
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        Log.e(TAG, "Call API onFailure get Throwable : ${t}")

        // Transport failures retry immediately, with no backoff; a cancelled call is not retried.
        if (!call.isCanceled && retryCount++ < mTotalRetries) {
            Log.e(TAG, "onFailure Retrying API Call -  ($retryCount / $mTotalRetries)")
            retry()
        } else {
            Log.e(TAG, "Call API onFailure Retrying count full return onFinalFailure -  ($retryCount / $mTotalRetries)")

            onFinalFailure(call, t)
        }
    }

    open fun onFinalResponse(call: Call<T>?, response: Response<T>?) {}
    open fun onFinalFailure(call: Call<T>?, t: Throwable?) {}
    private fun retry() {
        // A Retrofit Call can run only once, so each retry sends a clone.
        mCall.clone().enqueue(this)
    }


    init {
        // The delay is five times the argument, with a floor of 6000 ms; the helper's 8000 gives
        // 40000 ms.
        mRetryDelay = max(6000, retryDelay * 5)
        mTotalRetries = max(3, totalRetries)
        // Handler() binds to the Looper of the constructing thread, so the callback must be built
        // on a thread that has one.
        mHandler = Handler()
    }

companion object{
    private const val TAG = "RetryableCallback"

}
}
