/*
 * Runs the purchase screen for a premium plan. It loads the plans through PaymentViewModel and has
 * the user pick one in a dialog. It can then collect a phone number and apply a coupon before
 * creating a server order and opening Razorpay checkout. Requests are enqueued directly on
 * RetrofitClient with callbacks that feed the view model, and the activity observes its LiveData
 * for plans, coupon results, orders, failures and the refreshed user. The chosen plan lives in the
 * companion's selectedData, which refreshPayment, the pay button and onPaymentSuccess all read, so
 * a plan must be picked before they run. After a successful payment the new end date and a payment
 * record are stored locally and the subscription is reported to the server; once the refreshed
 * user arrives, the app restarts at MainActivity.
 */
package com.alvonor.alvonor.payment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.google.android.material.button.MaterialButton
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener
import com.alvonor.alvonor.R
import com.alvonor.alvonor.activities.MainActivity
import com.alvonor.alvonor.helpers.ToastHelper
import com.alvonor.alvonor.helpers.ToastType
import com.alvonor.alvonor.helpers.makeClearableEditText
import com.alvonor.alvonor.helpers.makeGone
import com.alvonor.alvonor.helpers.makeVisible
import com.alvonor.alvonor.helpers.toReadableString
import com.alvonor.alvonor.images.RetrofitClient
import com.alvonor.alvonor.models.UserPaymentModel
import com.alvonor.alvonor.models.api.User
import com.alvonor.alvonor.models.payment.CouponDetails
import com.alvonor.alvonor.models.payment.Datum
import com.alvonor.alvonor.utils.AppUtils
import com.alvonor.alvonor.utils.AccountPrefs
import com.alvonor.alvonor.utils.DialogHelper
import com.alvonor.alvonor.utils.PrefsUtils

import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_payment.*

import org.joda.time.DateTime
import org.json.JSONObject

/**
 * Implements PaymentResultListener so Razorpay reports the checkout outcome back to this activity
 * through onPaymentSuccess and onPaymentError.
 */
class PaymentActivity : AppCompatActivity(), PaymentResultListener {

    private lateinit var user: User
    private lateinit var progressDialog: Dialog
    /**
     * Holds the plan list from the last premiumData emission; it is lateinit, so change_plan
     * checks isInitialized before reopening the chooser.
     */
    lateinit var paymentData: List<Datum>
    /**
     * Holds the latest coupon lookup result; a non-null value with at least one coupon entry
     * switches the pay button and onPaymentSuccess to the coupon endpoints, and change_plan resets
     * it to null.
     */
    private var couponDetails: CouponDetails? = null
    /**
     * Filled from shared preferences or from the phone dialog in refreshPayment and sent as the
     * contact prefill to Razorpay; an empty string means no number is known yet.
     */
    private var phoneNumber: String = ""

    private val vm: PaymentViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)

        user = AccountPrefs.getUser(applicationContext)
        // The spinner stays up and the checkout panel hidden until refreshPayment has a selected
        // plan to render.
        progressBar2.makeVisible()
        checkout.makeGone()

        if (user.sessionId == null && !isFinishing) {
            AppUtils.finishWithUnauthorized(this)
        }

        // finish() only marks the activity as finishing, so the rest of onCreate still runs after
        // this toast.
        if (!AppUtils.isNetworkAvailable(this)) {
            Toasty.normal(this, "Internet is not available").show()
            finish()
        }

        Checkout.preload(applicationContext)

        progressDialog = DialogHelper.createDialog(this)

        // Starts the plan fetch; its result arrives through the premiumData observer below, which
        // opens the plan chooser.
        vm.loadPremium(user)

        vm.paymentState.observe(this, androidx.lifecycle.Observer { event ->
            when (event) {
                PaymentState.Phone -> {
                    ToastHelper.showToast(this, "Phone number saved successfully", ToastType.SUCCESSFUL)
                }
                // Failed closes the progress dialog that the coupon and order requests open.
                PaymentState.Failed -> {
                    dismissProgressDialog()
                    ToastHelper.showToast(this, "Something went wrong", ToastType.ERROR)
                }
                else -> {
                }
            }
        })

        vm.premiumData.observe(this, androidx.lifecycle.Observer { data ->
            data?.let {
                showPlanChooser(this, it)
                paymentData = it
            }
        })

        vm.couponDetails.observe(this, androidx.lifecycle.Observer { details ->
            details?.let {
                // Stored before rendering so the pay button uses this coupon from now on.
                couponDetails = it
                showCouponResult(this, it)
                dismissProgressDialog()
            }
        })

        vm.userData.observe(this, androidx.lifecycle.Observer { user ->
            user?.let {
                // A refreshed user means the server recorded the subscription, so the
                // pending-payment flag set in onPaymentSuccess is cleared. The new user is saved,
                // and MainActivity starts in a fresh task with the Payment extra while
                // finishAffinity closes this one.
                PrefsUtils.setPaymentSave(this, false)
                AccountPrefs.saveUser(this, it)
                this.startActivity(Intent(this, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra("Payment", true)
                })
                Checkout.clearUserData(this)
                finishAffinity()
            }
        })

        vm.orderData.observe(this, androidx.lifecycle.Observer { order ->
            order?.let {
                // The currency and amount passed to Razorpay come from the server order, not from
                // the prices rendered on this screen.
                startRazorpayCheckout(this, it.currency, it.amount, it.id)
            }
        })

        imagelogintoolbar_id.setOnClickListener {
            onBackPressed()
        }

        imagelogintoolbar_id.setOnClickListener {
            onBackPressed()
        }

        applybutton.setOnClickListener {
            val couponCode = editpromocode.text?.toString()?.trim() ?: ""
            if (couponCode.isNotEmpty()) {
                // Without a chosen plan the lookup is sent with premium id 0.
                val selectedId = selectedData?.premiumId ?: 0
                RetrofitClient.getInstance().api.getCouponPrice(user.id.toString(), user.sessionId, selectedId.toString(), couponCode)
                        .enqueue(PaymentViewModel.CouponCallback(vm))
                // Closed by the couponDetails observer or by a Failed state.
                progressDialog.show()
            } else {
                Toasty.normal(this@PaymentActivity, "Please insert correct coupon").show()
            }
        }

        buttonpayment.setOnClickListener {
            // The coupon path applies only when the lookup returned at least one coupon; a null
            // result or an empty list (shown as invalid) falls back to a plain order for the
            // selected plan.
            if (!(couponDetails == null || couponDetails!!.data?.coupen.isNullOrEmpty())) {
                val coupen = couponDetails!!.data?.coupen?.getOrNull(0)
                val couponId = coupen?.coupon_id
                // Sends the coupon's own premium id rather than selectedData's, so the order
                // follows the plan the coupon was priced against.
                val premiumId = coupen?.coupon_premium_id
                RetrofitClient.getInstance().api.createOrder(user.id.toString(), user.sessionId, premiumId.toString(), couponId.toString())
                        .enqueue(PaymentViewModel.OrderCallback(vm))
                // The progress dialog stays up while Razorpay opens and is dismissed in
                // onPaymentError, in onPaymentSuccess or on a Failed state.
                progressDialog.show()
            } else {
                val selectedId = selectedData?.premiumId.toString()
                RetrofitClient.getInstance().api.createOrderWithoutCoupon(user.id.toString(), user.sessionId, selectedId)
                        .enqueue(PaymentViewModel.OrderFetchCallback(vm))
                progressDialog.show()
            }
        }
    }

    private fun dismissProgressDialog() {
        // isDestroyed exists only from API 17, so older devices fall back to isFinishing; the
        // isInitialized check covers a call made before onCreate created the dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (!isDestroyed && this::progressDialog.isInitialized && progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        } else {
            if (!isFinishing && this::progressDialog.isInitialized && progressDialog.isShowing) {
                progressDialog.dismiss()
            }
        }
    }

    companion object {
        /**
         * Held in the companion, so the chosen plan is shared with the static helpers and is not
         * tied to a single activity instance; a later chooser opening keeps it unless another plan
         * is picked.
         */
        var selectedData: Datum? = null
        private var isProcessing: Boolean = false

        fun resetProcessing() {
            isProcessing = false
        }

        /**
         * An empty coupon list shows only the invalid message. Otherwise it shows the first
         * coupon's code, the base price, the total and the discount; e.g. premium_price 499,
         * coupen_price 100 and finnal_price 399 show ₹499.00, -₹100.00 and ₹399.00.
         */
        fun showCouponResult(activity: PaymentActivity, result: CouponDetails) {
            val data = result.data
            val couponList = data.coupen
            if (couponList.isEmpty()) {
                activity.textpromo.visibility = View.VISIBLE
                activity.textpromo.text = "Coupon is not valid"
            } else {
                val coupon = data.coupen[0]
                activity.textruppe2.visibility = View.VISIBLE
                activity.textpromo.visibility = View.VISIBLE
                activity.textpromo.text = "Promo code applied - ${coupon.coupon_code}"
                activity.textruppe.text = formatPrice(data.premium_price)
                activity.total_price.text = formatPrice(data.finnal_price)
                activity.textruppe2.text = "-₹${data.coupen_price}.00"
            }
        }

        /**
         * Expects exactly three plans; any other count shows an error toast and opens no dialog,
         * leaving the spinner visible.
         */
        fun showPlanChooser(activity: PaymentActivity, data: List<Datum>) {
            if (data.size != 3) {
                Toasty.error(activity, "Something went wrong").show()
                return
            }

            val view = LayoutInflater.from(activity.root.context)
                    .inflate(R.layout.payment_dialog_new, activity.root, false)
            val builder = AlertDialog.Builder(activity.root.context).setView(view)
            val dialog = builder.create()

            fun dismissSafely() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (!activity.isDestroyed && dialog.isShowing) {
                        dialog.dismiss()
                    }
                } else {
                    if (!activity.isFinishing && dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }

            val planOne = view.findViewById<MaterialButton>(R.id.plan1)!!
            val planTwo = view.findViewById<MaterialButton>(R.id.plan2)!!
            val planThree = view.findViewById<MaterialButton>(R.id.plan3)!!
            val cross = view.findViewById<ImageView>(R.id.cross_button)!!

            // The labels read list positions 0, 2 and 1 for the one-month, six-month and one-year
            // buttons, so they assume the plans arrive ordered month, year, six months.
            val priceOne = data[0].premiumPrice
            val priceTwo = data[2].premiumPrice
            val priceThree = data[1].premiumPrice

            planOne.text = "1 महिना - ₹$priceOne.00"
            planTwo.text = "6 महीने - ₹$priceTwo.00"
            planThree.text = "1 साल - ₹$priceThree.00"

            // Each button picks the first plan whose premiumDurration is 1, 6 or 12; if none
            // matches, selectedData keeps its earlier value. It is set before dismissing, so the
            // dismiss listener sees a selection and does not finish the activity.
            planOne.setOnClickListener {
                for (datum: Datum in data) {
                    if (datum.premiumDurration == 1) {
                        selectedData = datum
                        break
                    }
                }
                dismissSafely()
                refreshPayment(activity)
            }

            planTwo.setOnClickListener {
                for (datum: Datum in data) {
                    if (datum.premiumDurration == 6) {
                        selectedData = datum
                        break
                    }
                }
                dismissSafely()
                refreshPayment(activity)
            }

            planThree.setOnClickListener {
                for (datum: Datum in data) {
                    if (datum.premiumDurration == 12) {
                        selectedData = datum
                        break
                    }
                }
                dismissSafely()
                refreshPayment(activity)
            }

            // Closing with the cross keeps any plan chosen earlier; with none chosen, the dismiss
            // listener ends the activity.
            cross.setOnClickListener {
                dismissSafely()
            }

            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Outside taps cannot close the dialog, but back still cancels it, and cancelling also
            // reaches the dismiss listener.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnDismissListener {
                if (selectedData == null) {
                    Toasty.normal(activity, "You must need to select one plan").show()
                    activity.finish()
                }
            }
            dialog.show()
        }

        /**
         * Builds the checkout options from the server order and the user's name, email and stored
         * phone. Exceptions while building or opening are shown and logged rather than thrown.
         */
        fun startRazorpayCheckout(activity: PaymentActivity, currency: String, amount: Int, orderId: String) {
            val premiumTitle = selectedData?.premiumTitle ?: ""
            val checkout = Checkout()
            checkout.setImage(R.mipmap.ic_ye_launcher)

            try {
                val options = JSONObject()
                options.put("name", activity.user.userName)
                options.put("description", premiumTitle)
                options.put("order_id", orderId)
                options.put("currency", currency)
                options.put("amount", amount)

                val prefill = JSONObject()
                prefill.put("email", activity.user.email)
                prefill.put("contact", activity.phoneNumber)

                options.put("prefill", prefill)
                checkout.open(activity, options)
            } catch (e: Exception) {
                Toasty.error(activity, "Error in payment: ${e.message}").show()
                Crashlytics.logException(e)
            }
        }

        /**
         * With no plan selected, reloading the plans leads back to the chooser through the
         * premiumData observer.
         */
        fun refreshPayment(activity: PaymentActivity) {
            if (selectedData == null) {
                activity.vm.loadPremium(activity.user)
                return
            }
            activity.progressBar2.makeGone()
            activity.checkout.makeVisible()

            // The number is cached in the "PhoneNUmber" preferences file under the key
            // "PhoneNumber", and the write below must use the same names.
            val preferences = activity.getSharedPreferences("PhoneNUmber", Context.MODE_PRIVATE)
            activity.phoneNumber = preferences.getString("PhoneNumber", "") ?: ""
            // Without a stored phone number, ask for one before showing the plan summary
            if (activity.phoneNumber.isEmpty()) {
                val view = LayoutInflater.from(activity).inflate(R.layout.subscription_dialog, null)
                val builder = AlertDialog.Builder(activity)
                val phoneEdit = view.findViewById<AppCompatEditText>(R.id.textcontactnum)!!
                val payButton = view.findViewById<MaterialButton>(R.id.buttonpayment)!!

                builder.setView(view)
                val dialog = builder.create()
                dialog.setCanceledOnTouchOutside(false)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                payButton.setOnClickListener {
                    val phone = phoneEdit.text?.toString() ?: ""
                    when {
                        // Only the length is checked: exactly 10 characters passes, so
                        // "9876543210" is accepted while "+919876543210" (13 characters) is
                        // rejected.
                        phone.length > 10 -> Toasty.normal(activity, "Please input correct phone number", Toast.LENGTH_SHORT).show()
                        phone.length < 10 -> Toasty.normal(activity, "Please input correct phone number", Toast.LENGTH_SHORT).show()
                        else -> {
                            // The PhoneCallback only drives the Phone toast; the number is cached
                            // locally and the summary rendered right away, without waiting for the
                            // server.
                            RetrofitClient.getInstance().api.updateUserPhone(activity.user.id.toString(), activity.user.sessionId, phone)
                                    .enqueue(PaymentViewModel.PhoneCallback(activity.vm))
                            dismissDialog(activity, dialog)
                            val pref = activity.getSharedPreferences("PhoneNUmber", Context.MODE_PRIVATE)
                            val edit = pref.edit()
                            edit.putString("PhoneNumber", phone)
                            edit.apply()
                            activity.phoneNumber = phone
                            activity.renderPlanSummary(selectedData!!.premiumTitle, selectedData!!.newPremiumPrice!!)
                        }
                    }
                }

                // Any dismissal with the number still empty, including back, ends the activity.
                dialog.setOnDismissListener {
                    if (activity.phoneNumber.isEmpty()) {
                        Toasty.normal(activity, "You must need to provide your phone number").show()
                        activity.finish()
                    }
                }
                dialog.show()
                // Widens the shown dialog to 90% of the display width; e.g. a 1080 px wide screen
                // gives 972 px.
                val metrics = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(metrics)
                val width = metrics.widthPixels
                val params = WindowManager.LayoutParams()
                params.copyFrom(dialog.window!!.attributes)
                params.width = (width * 0.9).toInt()
                dialog.window!!.attributes = params
                return
            }
            if (selectedData == null) {
                activity.vm.loadPremium(activity.user)
                return
            }

            // newPremiumPrice is shown as both price and total until a coupon is applied.
            activity.renderPlanSummary(selectedData!!.premiumTitle, selectedData!!.newPremiumPrice!!)
        }

        /**
         * Adds the rupee sign and a fixed ".00" to a whole-rupee Int; e.g. 499 becomes "₹499.00".
         */
        private fun formatPrice(price: Int): String {
            return "₹$price.00"
        }

        /**
         * Uses the same API-level guard as dismissProgressDialog, but for any dialog owned by the
         * activity.
         */
        fun dismissDialog(activity: PaymentActivity, dialog: Dialog) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isDestroyed && dialog.isShowing) {
                    dialog.dismiss()
                }
            } else {
                if (!activity.isFinishing && dialog.isShowing) {
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * setCompoundDrawables draws with the drawable's bounds, hence the setBounds call to its
     * intrinsic size before attaching the cancel icon.
     */
    private fun renderPlanSummary(title: String, price: Int) {
        textmonth.text = title
        textruppe.text = formatPrice(price)
        total_price.text = formatPrice(price)

        val cross = ContextCompat.getDrawable(this, R.drawable.ic_cancel_black_24dp)
        cross?.setBounds(0, 0, cross.intrinsicWidth, cross.intrinsicHeight)
        editpromocode.setCompoundDrawables(null, null, cross, null)
        editpromocode.makeClearableEditText()

        // Reopening the chooser drops any applied coupon, so the next order is a plain one unless
        // a coupon is applied again.
        change_plan.setOnClickListener {
            if (this::paymentData.isInitialized) {
                showPlanChooser(this, paymentData)
                editpromocode?.text?.clear()
                textruppe2.makeGone()
                textpromo.makeGone()
                couponDetails = null
            }
        }
    }

    override fun onPaymentError(code: Int, description: String?) {
        dismissProgressDialog()
        // Falls back to a generic message when Razorpay gives no description.
        Toasty.error(this, description ?: "Something went wrong").show()
        Crashlytics.log(description)
    }

    override fun onPaymentSuccess(paymentId: String?) {
        dismissProgressDialog()

        val coupen = couponDetails?.data?.coupen
        // couponId is empty when there is no coupon entry, so a resend from Home is a plain payment
        // too.
        val couponId = if (!coupen.isNullOrEmpty()) coupen[0].coupon_id.toString() else ""
        // Uses the plan from selectedData even when the order was created with the coupon's
        // premium id.
        val premiumId = selectedData?.premiumId ?: ""

        val context = this
        PrefsUtils.setPaymentEndDialog(context, false)
        PrefsUtils.setPaymentEndBeforeDialog(context, false)

        // Premium ids map to plan lengths: 1 = one month, 2 = one year, 3 = six months
        val id = premiumId.toString().toInt()
        // For example, premium id 3 gives an end date six months from now, while an unknown id
        // sets the end date to now.
        user.subscribeEndDate = when (id) {
            1 -> DateTime.now().plusMonths(1).toReadableString()
            2 -> DateTime.now().plusYears(1).toReadableString()
            3 -> DateTime.now().plusMonths(6).toReadableString()
            else -> DateTime.now().toReadableString()
        }
        // The user is saved with the new end date before the server confirms the subscription.
        AccountPrefs.saveUser(context, user)

        val model = UserPaymentModel(user.id.toString(), user.sessionId, premiumId.toString(),
                couponId.toString(), paymentId?: "", "Razorpay")
        // The stored payment model and the pending flag keep the payment details until the
        // userData observer clears the flag once the server returns the refreshed user.
        PrefsUtils.savePaymentModel(context, model)
        PrefsUtils.setPaymentSave(context, true)

        // As for the order, only a coupon result with at least one entry takes the coupon path; a
        // rejected coupon with an empty list is a plain payment.
        if (coupen.isNullOrEmpty()) {
            // Both subscribe calls send the premium id and Razorpay payment id; only the coupon
            // variant adds the coupon id, and their callbacks feed the view model.
            RetrofitClient.getInstance().api.subscribeUser(user.id.toString(), user.sessionId,
                    premiumId.toString(), paymentId?: "", "Razorpay")
                    .enqueue(PaymentViewModel.UserRefreshCallback(vm))
        } else {
            RetrofitClient.getInstance().api.subscribeUserWithCoupon(user.id.toString(), user.sessionId,
                    premiumId.toString(), couponId.toString(), paymentId?: "", "Razorpay")
                    .enqueue(PaymentViewModel.UserCallback(vm))
        }

        // Shown as soon as the subscribe request is enqueued, before the server has replied.
        Toasty.success(context, "Subscribed Successfully.").show()
    }
}
