/*
 * Hosts the Compose navigation UI and drives four external flows from it: commands sent to the
 * xwgbackvpn service, Firebase sign-in by Google credential or SMS code, a Google Play
 * subscription purchase, and WeChat auth, payment and sharing requests. Both sign-in paths end the
 * same way: they read the Firebase user, pass its name and uid to vm.login2, and navigate to the
 * User screen through navctl, which only exists once setContent has composed. Phone sign-in needs
 * two calls in order: sendSMS stores a verification ID in verificationOtp, which smsVerification
 * later pairs with the typed code. Purchases flow from startSubscribe to processPurchase to the
 * billing dialog, and their results come back through onPurchasesUpdated into handlePurchased.
 */
package com.welnolia.xwgback

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.VpnService
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welnolia.xwgback.ui.theme.XwgbackTheme

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/**
 * Renders one Text reading "Hello ", then name, then an exclamation mark.
 */
@Composable
fun Greeting(name : String) {
    Text(text = "Hello $name!")
}

/**
 * Shows Greeting with the fixed name "Android" inside XwgbackTheme.
 */
@Composable
fun DefaultPreview() {
    XwgbackTheme() {
        Greeting("Android")
    }
}

/**
 * Implements PurchasesUpdatedListener so that every billing client built with setListener(this)
 * reports purchase results to onPurchasesUpdated.
 */
class MainActivity : ComponentActivity(), PurchasesUpdatedListener {
    val PRODUCT_VER = "wx"
    /**
     * Stays null until regToWx runs in onCreate; every WeChat call goes through ?., so a call made
     * before then does nothing.
     */
    private var wxapi: IWXAPI? = null
    /**
     * Assigned in onCreate; onResume and every callback below read it and depend on that ordering.
     */
    lateinit var vm: MainViewModel
    private lateinit var auth: FirebaseAuth
    /**
     * Holds the verification ID from onCodeSent, not the code the user types; it stays empty until
     * a code is sent, and smsVerification does nothing while it is empty.
     */
    private var verificationOtp = ""
    /**
     * Built in onCreate without connecting, and replaced in startSubscribe whenever it is not
     * ready.
     */
    private var billingClient: BillingClient? = null
    /**
     * Assigned during composition; the sign-in callbacks navigate with it, so they need setContent
     * to have run first.
     */
    lateinit var navctl: NavHostController
    /**
     * Lets the resume that directly follows onCreate skip vm.login2.
     */
    var firstResume = true
    /**
     * Registered while the activity is constructed, before it starts, as the result API needs.
     * Only RESULT_OK from the system VPN consent screen proceeds to launchVPN, so declining
     * consent sends no START command.
     */
    val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            launchVPN()
        }
    }

    /**
     * Runs regToWx first so wxapi exists before any screen can trigger a WeChat request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // WX init
        regToWx()

        // VM StartUp
        vm = ViewModelProvider(this)[MainViewModel::class.java]

        // Firebase Auth StartUp
        auth = Firebase.auth

        // Pending purchases are enabled and results go to this activity; the connection is only
        // opened later, in startSubscribe.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
            .setListener(this)
            .build()

        setContent {
            XwgbackTheme {
                val systemUiController = rememberSystemUiController()
                val bkcolor = MaterialTheme.colors.background
                // SideEffect runs after each successful composition, so the system bars are
                // recolored whenever the theme background changes.
                SideEffect {
                    systemUiController.setSystemBarsColor(bkcolor)
                }
                // rememberNavController returns the same controller across recompositions, so
                // reassigning navctl here keeps one instance.
                navctl = rememberNavController()
                Surface(color = MaterialTheme.colors.background) {
                    // this is the activity here, since neither the theme lambda nor the Surface
                    // lambda has a receiver.
                    SetupNav(navctl = navctl, this, vm)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Sends an UPDATE command to the service on every resume, including the first.
        statusVPN()

        // First resume: firstResume is true, so the else branch clears it and no login runs. Later
        // resumes: login2 runs only while vm.state.value is 0; otherwise the else branch sets
        // firstResume to false again, which changes nothing.
        if (!firstResume && vm.state.value == 0) {
            vm.login2()
        } else
            firstResume = false
    }

    override fun onDestroy() {
        super.onDestroy()
        if (billingClient != null) {
            billingClient!!.endConnection()
        }
    }

    /**
     * Copies the connection parameters from vm into extras and puts the allowed and disallowed app
     * lists in a nested Bundle under "bundle". Reached only from startVPN or from the consent
     * result, so VPN permission is already granted.
     */
    private fun launchVPN() {
        val svc = Intent(this, xwgbackvpn::class.java)
        svc.putExtra("CMD", "START")
        svc.putExtra("did", vm.did)
        svc.putExtra("uid", vm.uid)
        svc.putExtra("token", vm.token)
        svc.putExtra("server", vm.server)
        svc.putExtra("port", vm.port)
        svc.putExtra("ip", vm.ip)
        svc.putExtra("subnet", vm.subnet)
        svc.putExtra("route", vm.route)
        svc.putExtra("dns", vm.dns)
        val bundle = Bundle()
        bundle.putStringArrayList("allowapps", vm.getAppList())
        bundle.putStringArrayList("disallowapps", vm.getDisappList())
        svc.putExtra("bundle", bundle)
        startService(svc)

        vm.analytics.logEvent("anroid_startVPN", bundleOf("uid" to vm.uid))
    }

    /**
     * VpnService.prepare returns null when consent was already given, so the service starts at
     * once; otherwise the consent screen opens first and startForResult continues.
     */
    fun startVPN() {
        val vpnIntent = VpnService.prepare(this)
        if (vpnIntent != null)
            startForResult.launch(vpnIntent)
        else
            launchVPN()
    }

    /**
     * Sends only the STOP command, with no connection extras.
     */
    fun stopVPN() {
        val svc = Intent(this, xwgbackvpn::class.java)
        svc.putExtra("CMD", "STOP")
        startService(svc)
    }

    fun statusVPN() {
        val svc = Intent(this, xwgbackvpn::class.java)
        svc.putExtra("CMD", "UPDATE")
        startService(svc)
    }

    /**
     * Exchanges a Google ID token for a Firebase credential; no access token is passed.
     */
    fun firebaseAuthWithGoogle(idToken: String) {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val user = auth.currentUser;
                    // Prefers email over phone number; a Google account with an email yields that
                    // email, a phone-only user yields the number, and null is passed when neither
                    // exists.
                    val userName = user?.email ?: user?.phoneNumber
                    val userUUID = user?.uid

                    vm.login2(userName, userUUID)

                    // Pops everything above Home but keeps Home, then pushes User, so Back from
                    // User returns to Home.
                    navctl.navigate(Screen.User.route) {
                        popUpTo(Screen.Home.route) {
                            inclusive = false
                        }
                    }
                    Toast.makeText(applicationContext, "登录成功", Toast.LENGTH_SHORT).show()
                } else {
                    // On failure the user stays on the current screen; the message and analytics
                    // event are the only effects.
                    vm.showMsg("登录失败")
                    vm.analytics.logEvent("andorid_login_fail", bundleOf("uid" to vm.uid))
                }
            }
    }

    /**
     * Signs out of Firebase only; vm state and the VPN are left as they are.
     */
    fun firebaseAuthLogout() {
        auth.signOut()
    }

    fun sendSMS(mobileNum: String) {
        val callbacks =
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                // Fires when Firebase verifies the number without a typed code; here it only shows
                // a toast and stores no verification ID.
                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    Toast.makeText(applicationContext, "发送完毕", Toast.LENGTH_SHORT).show()
                }

                override fun onVerificationFailed(e: FirebaseException) {
                    Toast.makeText(applicationContext, "发送失败", Toast.LENGTH_SHORT).show()
                }

                // The parameter named otp carries Firebase's verification ID, which
                // smsVerification needs to build the credential.
                override fun onCodeSent(
                    otp: String,
                    forceResendingToken: PhoneAuthProvider.ForceResendingToken
                ) {
                    super.onCodeSent(otp, forceResendingToken)
                    verificationOtp = otp
                    Toast.makeText(applicationContext, "发送成功", Toast.LENGTH_SHORT).show()
                }
            }

        val options = PhoneAuthOptions.newBuilder(auth)
            .setPhoneNumber(mobileNum)       // Phone number to verify
            .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
            .setActivity(this)                 // Activity (for callback binding)
            .setCallbacks(callbacks)           // OnVerificationStateChangedCallbacks
            .build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Does nothing, without feedback, if no code was sent yet or the typed code is empty. On
     * success it behaves like the Google path, except that the toast comes before navigation.
     */
    fun smsVerification(otp: String) {
        if (verificationOtp != "" && otp != "") {
            val credential = PhoneAuthProvider.getCredential(
                verificationOtp,
                otp
            )
            FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {

                        val user = auth.currentUser;
                        val userName = user?.email ?: user?.phoneNumber
                        val userUUID = user?.uid

                        vm.login2(userName, userUUID)

                        Toast.makeText(applicationContext, "验证成功", Toast.LENGTH_SHORT)
                            .show();
                        navctl.navigate(Screen.User.route) {
                            popUpTo(Screen.Home.route) {
                                inclusive = false
                            }
                        }
                    } else
                        Toast.makeText(applicationContext, "验证码错误", Toast.LENGTH_SHORT)
                            .show();
                }
        }
    }

    /**
     * A null client counts as not ready through ?: false. A ready client goes straight to
     * processPurchase; otherwise a new client is built and the purchase continues only after setup
     * finishes.
     */
    fun startSubscribe(id: String) {
        if (billingClient?.isReady ?: false) {
            processPurchase(id)
        } else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases()
                .setListener(this)
                .build()

            // The requested id is captured by this listener, so a setup success still purchases
            // the same product.
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        processPurchase(id)
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "不支持，请直接从 Google Play 商店订阅。或从官网(www.vendor-site.example)下载微信版。错误内容：${billingResult.debugMessage}",
                            Toast.LENGTH_SHORT
                        ).show()
                        vm.analytics.logEvent(
                            "android_startSubscribe_fail",
                            bundleOf(
                                "responseCode" to billingResult.responseCode.toString(),
                                "message" to billingResult.debugMessage
                            )
                        )
                    }
                }

                // Only logs; the next startSubscribe sees isReady false and reconnects.
                override fun onBillingServiceDisconnected() {
                    vm.analytics.logEvent(
                        "android_onBillingServiceDisconnected",
                        bundleOf("uid" to vm.uid)
                    )
                }
            })
        }
    }

    /**
     * Checks subscription support, queries details for the single id as a SUBS product, and opens
     * the billing dialog with the first result. The user's uid goes in as the account ID and the
     * product id as the profile ID. Each of the three failure points shows a toast with its own
     * debugMessage and logs a distinct event. Purchase results arrive in onPurchasesUpdated, not
     * here.
     */
    fun processPurchase(id: String) {
        billingClient?.also { billingClient ->
            val featureAvailable =
                billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            if (featureAvailable.responseCode == BillingClient.BillingResponseCode.OK) {
                val skuList = ArrayList<String>()
                skuList.add(id)
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
                // The lambda parameter named responseCode is the full BillingResult; its code and
                // debugMessage are read from it.
                billingClient.querySkuDetailsAsync(params.build()) { responseCode, skuDetailsList ->
                    if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Comparing with true routes a null list to the else branch:
                        // null?.isNotEmpty() is null, not true. A null list then logs "null"; an
                        // empty list logs "0".
                        if (skuDetailsList?.isNotEmpty() == true) {
                            val billingParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetailsList[0])
                                .setObfuscatedAccountId(vm.uid)
                                .setObfuscatedProfileId(id)
                                .build()
                            // This only opens the dialog; its outcome comes back through
                            // onPurchasesUpdated.
                            billingClient.launchBillingFlow(this, billingParams)
                            vm.analytics.logEvent(
                                "android_launchBillingFlow_success",
                                bundleOf("uid" to vm.uid)
                            )
                        } else {
                            Toast.makeText(
                                applicationContext,
                                "不支持，请直接从 Google Play 商店订阅。或从官网(www.vendor-site.example)下载微信版。错误内容：${responseCode.debugMessage}",
                                Toast.LENGTH_SHORT
                            ).show()
                            vm.analytics.logEvent(
                                "android_querySkuDetailsAsync_fail",
                                bundleOf("skuDetailsList" to (if (skuDetailsList == null) "null" else skuDetailsList.size.toString()))
                            )
                        }
                    } else {
                        Toast.makeText(
                            applicationContext,
                            "不支持，请直接从 Google Play 商店订阅。或从官网(www.vendor-site.example)下载微信版。错误内容：${responseCode.debugMessage}",
                            Toast.LENGTH_SHORT
                        ).show()
                        vm.analytics.logEvent(
                            "android_querySkuDetailsAsync_fail",
                            bundleOf(
                                "responseCode" to responseCode.responseCode.toString(),
                                "message" to responseCode.debugMessage
                            )
                        )
                    }
                }
            } else {
                Toast.makeText(
                    applicationContext,
                    "不支持，请直接从 Google Play 商店订阅。或从官网(www.vendor-site.example)下载微信版。错误内容：${featureAvailable.debugMessage}",
                    Toast.LENGTH_SHORT
                ).show()
                vm.analytics.logEvent(
                    "android_inapp_isFeatureSupported_fail",
                    bundleOf(
                        "responseCode" to featureAvailable.responseCode.toString(),
                        "message" to featureAvailable.debugMessage
                    )
                )
            }
        }
    }

    /**
     * Dispatches on the response code. OK with a list goes to handlePurchased. ITEM_ALREADY_OWNED
     * reprocesses the locally cached subscriptions so an existing one is still recorded.
     * USER_CANCELED clears the subscription state and posts "canceled". Anything else is logged;
     * OK with a null list also lands there, logging code 0 under the unknown-code event.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handlePurchased(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Reads cached subscription purchases synchronously; a null client leaves purchaseList
            // null, and then nothing is handled.
            val listPurchases =
                billingClient?.queryPurchases(BillingClient.SkuType.SUBS)

            val purchaseList = listPurchases?.purchasesList
            purchaseList?.let { handlePurchased(it) }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            vm.changeSubState("")
            vm.postSubscription("", "", "canceled")
        } else {
            vm.analytics.logEvent(
                "android_onPurchasesUpdated_unknowcode",
                bundleOf("responseCode" to billingResult.responseCode.toString())
            )
        }
    }

    /**
     * For each PURCHASED purchase, every sku is matched against each entry in vm.subs.value.
     * Example: skus ["a"] against entries "a" and "b" gives one match, and so one state change,
     * one postSubscription, one signature check, one event and at most one acknowledgement.
     * Duplicate entries with the same subProductID would repeat all of these.
     */
    fun handlePurchased(purchases: List<Purchase>) {
        purchases.forEach { purchase ->
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                purchase.skus.forEach { sku ->
                    vm.subs.value.forEach {
                        if (sku == it.subProductID) {
                            vm.changeSubState(it.subProductID)
                            vm.postSubscription(
                                productID = it.subProductID,
                                purchaseToken = purchase.orderId,
                                purchaseState = "purchased"
                            )
                            vm.postVerifySig(purchase.originalJson, purchase.signature)
                            vm.analytics.logEvent(
                                "android_sub_success",
                                bundleOf("uid" to vm.uid, "sku" to sku)
                            )

                            // Acknowledges only once per purchase; later deliveries of an already
                            // acknowledged purchase skip this call but still post again.
                            if (!purchase.isAcknowledged) {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                                billingClient?.acknowledgePurchase(
                                    acknowledgePurchaseParams,
                                    ackPurchase
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Initialized with the other properties during construction, so it exists before any purchase
     * callback runs. Only non-OK results are recorded; success is silent.
     */
    var ackPurchase = AcknowledgePurchaseResponseListener { billingResult ->
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK)
            vm.analytics.logEvent(
                "android_AcknowledgePurchaseResponseListener",
                bundleOf("responseCode" to billingResult.responseCode.toString())
            )
    }

    /**
     * Creates the WeChat API with signature checking on and registers the app ID. The receiver
     * registers the app again whenever the WeChat refresh broadcast arrives.
     */
    private fun regToWx() {
        wxapi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true)
        wxapi?.registerApp("WX_APP_ID_PLACEHOLDER")

        val br = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                wxapi?.registerApp("WX_APP_ID_PLACEHOLDER")
            }
        }
        registerReceiver(br, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))
    }

    /**
     * Asks WeChat for user-info authorization. WeChat echoes the state string back in its
     * response, which is not handled in this class.
     */
    fun authByWx() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "xwgback_wxauth"
        wxapi?.sendReq(req)
    }

    /**
     * Copies each server-supplied prepay field one-to-one into a PayReq; the payment result is not
     * handled here.
     */
    fun launchWxPay(res: WxPrePay_Res) {
        val req = PayReq()

        req.appId = res.AppID
        req.partnerId = res.PartnerId
        req.prepayId = res.PrepayId
        req.packageValue = res.Package
        req.nonceStr = res.NonceStr
        req.timeStamp = res.TimeStamp
        req.sign = res.Sign

        wxapi?.sendReq(req)
    }

    fun shareByWx() {
        val wxwebpageObj = WXWebpageObject()
        // The webpage URL, title and description are fixed strings.
        wxwebpageObj.webpageUrl = "https://www.vendor-site.example/产品"

        val wxMediaObj = WXMediaMessage(wxwebpageObj)
        wxMediaObj.title = "华人回国加速器"
        wxMediaObj.description = "www.vendor-site.example"

        val wxbmp = BitmapFactory.decodeResource(resources, R.mipmap.xwglogo)
        val wxbaos = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 90 has no effect on the thumbnail bytes.
        wxbmp.compress(Bitmap.CompressFormat.PNG, 90, wxbaos)
        wxMediaObj.thumbData = wxbaos.toByteArray()

        val wxreq = SendMessageToWX.Req()
        wxreq.transaction = "华人回国加速器"
        wxreq.message = wxMediaObj
        // WXSceneSession sends the card to a chat chosen by the user.
        wxreq.scene = SendMessageToWX.Req.WXSceneSession
        wxapi?.sendReq(wxreq)
    }

    /**
     * Uses the application context, so the toast does not hold a reference to this activity.
     */
    fun showToast(msg: String) {
        Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}
