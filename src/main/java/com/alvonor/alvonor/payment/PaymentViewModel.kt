/*
 * Keeps payment screen data in LiveData that Retrofit callbacks fill asynchronously. loadPremium
 * enqueues its request itself. The nested callback classes each hold the view model and are handed
 * to calls made elsewhere. Successes go to the LiveData for their own data, while most failures go
 * to the one shared paymentState. An observer therefore has to watch both the data and the state.
 * Every write uses postValue, so rapid posts of the same LiveData may reach observers only as the
 * latest value.
 */
package com.alvonor.alvonor.payment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.crashlytics.android.Crashlytics
import com.alvonor.alvonor.images.RetrofitClient
import com.alvonor.alvonor.models.api.ApiResponse
import com.alvonor.alvonor.models.api.User
import com.alvonor.alvonor.models.payment.CouponDetails
import com.alvonor.alvonor.models.payment.Datum
import com.alvonor.alvonor.models.payment.OrderModel
import com.alvonor.alvonor.models.payment.PhoneNumberModel
import com.alvonor.alvonor.models.payment.PremiumModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class PaymentViewModel : ViewModel() {
    val premiumData = MutableLiveData<List<Datum>>()
    val couponDetails = MutableLiveData<CouponDetails>()
    val orderData = MutableLiveData<OrderModel>()
    val userData = MutableLiveData<User>()
    /**
     * Written by every callback, so a Failed here doesn't say which request failed.
     */
    val paymentState = MutableLiveData<PaymentState>()

    /**
     * Sends the user id as a string together with sessionId, and reports Successful only after
     * premiumData is posted.
     */
    fun loadPremium(user: User) {
        RetrofitClient.getInstance().api
            .getPremium(user.id.toString(), user.sessionId)
            .enqueue(object : Callback<PremiumModel> {
                override fun onResponse(
                    call: Call<PremiumModel>,
                    response: Response<PremiumModel>
                ) {
                    val body = response.body()
                    Timber.d("Response %s", response.body())
                    Timber.d("Response %s", body)

                    // Retrofit gives a null body for non-2xx replies, so an HTTP error ends here
                    // as Failed rather than in onFailure.
                    body?.let {
                        premiumData.postValue(it.data)
                        paymentState.postValue(PaymentState.Successful)
                    } ?: paymentState.postValue(PaymentState.Failed)
                }

                // Reached on network or conversion errors: the state is posted first, then the
                // throwable is logged to Crashlytics.
                override fun onFailure(call: Call<PremiumModel>, t: Throwable) {
                    paymentState.postValue(PaymentState.Failed)

                    Crashlytics.logException(t)
                }

            })
    }

    /**
     * Unlike the order callbacks, coupon failures post Failed without logging to Crashlytics.
     */
    class CouponCallback(private val viewModel: PaymentViewModel) : Callback<CouponDetails> {
        override fun onFailure(call: Call<CouponDetails>, t: Throwable) {
            viewModel.paymentState.postValue(PaymentState.Failed)
        }

        override fun onResponse(call: Call<CouponDetails>, response: Response<CouponDetails>) {
            // raw().isSuccessful checks for a 2xx status; a 2xx reply with an empty body posts
            // null to couponDetails.
            if (response.raw().isSuccessful) viewModel.couponDetails.postValue(response.body())
            else viewModel.paymentState.postValue(PaymentState.Failed)
        }
    }

    /**
     * Posts the order on a 2xx reply and Failed otherwise; network errors are also logged.
     */
    class OrderCallback(private val viewModel: PaymentViewModel) : Callback<OrderModel> {
        override fun onFailure(call: Call<OrderModel>, t: Throwable) {
            Crashlytics.logException(t)
            viewModel.paymentState.postValue(PaymentState.Failed)
        }

        override fun onResponse(call: Call<OrderModel>, response: Response<OrderModel>) {
            if (response.raw().isSuccessful) viewModel.orderData.postValue(response.body())
            else viewModel.paymentState.postValue(PaymentState.Failed)
        }
    }

    /**
     * Handles replies exactly like OrderCallback and writes the same orderData, so observers can't
     * tell which callback posted.
     */
    class OrderFetchCallback(private val viewModel: PaymentViewModel) : Callback<OrderModel> {
        override fun onFailure(call: Call<OrderModel>, t: Throwable) {
            Crashlytics.logException(t)
            viewModel.paymentState.postValue(PaymentState.Failed)
        }

        override fun onResponse(call: Call<OrderModel>, response: Response<OrderModel>) {
            if (response.raw().isSuccessful) viewModel.orderData.postValue(response.body())
            else viewModel.paymentState.postValue(PaymentState.Failed)
        }
    }

    /**
     * Any reply, including an HTTP error status, posts Phone; only transport failures post Failed.
     */
    class PhoneCallback(private val viewModel: PaymentViewModel) : Callback<PhoneNumberModel> {
        override fun onResponse(
            call: Call<PhoneNumberModel>,
            response: Response<PhoneNumberModel>
        ) {
            viewModel.paymentState.postValue(PaymentState.Phone)
        }

        override fun onFailure(call: Call<PhoneNumberModel>, t: Throwable) {
            Crashlytics.logException(t)
            viewModel.paymentState.postValue(PaymentState.Failed)
        }
    }

    /**
     * Posts the user only for a 2xx reply with a body; other HTTP replies change neither userData
     * nor paymentState.
     */
    class UserCallback(private val viewModel: PaymentViewModel) : Callback<ApiResponse<User>> {
        override fun onResponse(
            call: Call<ApiResponse<User>>,
            response: Response<ApiResponse<User>>
        ) {
            if (response.raw().isSuccessful && response.body() != null) {
                response.body()!!.data.let { viewModel.userData.postValue(it) }
            }
        }

        override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
            viewModel.paymentState.postValue(PaymentState.Failed)
        }

    }

    /**
     * Same handling as UserCallback, including silently ignoring non-2xx replies and posting
     * Failed without logging on transport errors.
     */
    class UserRefreshCallback(private val viewModel: PaymentViewModel) : Callback<ApiResponse<User>> {
        override fun onResponse(
            call: Call<ApiResponse<User>>,
            response: Response<ApiResponse<User>>
        ) {
            if (response.raw().isSuccessful && response.body() != null) {
                response.body()!!.data.let { viewModel.userData.postValue(it) }
            }
        }

        override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
            viewModel.paymentState.postValue(PaymentState.Failed)
        }

    }
}
