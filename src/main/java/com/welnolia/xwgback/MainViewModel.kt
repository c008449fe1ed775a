/*
 * Holds the shared state for the Compose screens and the VPN setup: device identity, login
 * credentials, tunnel parameters, subscription status, per-app selection and the message shown to
 * the user. On creation, one background coroutine opens the database and creates the Remote
 * client. It then registers a local broadcast receiver and restores saved properties. Next it
 * fires the config and login2 requests and builds the app lists from the database, a built-in list
 * and the server's list. Each network call runs in its own viewModelScope coroutine and writes
 * into mutableStateOf fields that screens read through State properties. Properties and app
 * choices are persisted by the db_ helpers, which insert rows while a table is empty and update
 * them afterward.
 */
package com.welnolia.xwgback

import android.app.Application
import android.content.IntentFilter
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.firebase.ui.auth.AuthUI
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val analytics: FirebaseAnalytics = Firebase.analytics
    val firestore: FirebaseFirestore = Firebase.firestore
    /**
     * Computed while the fields initialize, so the guest uid and token below are built from it;
     * db_loadAllPro replaces it only with a non-empty saved value.
     */
    var did = getUniqueID()
    /**
     * A uid starting with "free_" counts as a guest: login2 never sets islogin for it, and logout
     * returns to this form.
     */
    var uid = "free_$did"                                                   // 初始时用did填充，已登录后用http获取的uid代替
    var token = did                                                         // 初始时用did填充
    var didType = "android"
    private var db: XwgDatabase? = null                                     // 数据库
    internal var remote: Remote? = null
    var server = "203.0.113.10"                                             // 通讯Server
    var port = "8443"                                                       // 通讯Port
    var ip = "192.168.89." + (100..254).random()                            // ip
    /**
     * Kept as a prefix length; login2 converts the dotted masks it receives into this form.
     */
    var subnet = "24"                                                       // subnet
    var route = "0.0.0.0"                                                   // route
    var dns = "202.102.192.68"                                              // dns
    /**
     * Set to true by wxPrePay once a prepay order has been issued.
     */
    var callingWxPay = false                                                // 是否调用微信支付页面
    var needStopVPNForFirebase = false                                      // 是否需要因为连接Firebase而断开VPN
    /**
     * Written by db_loadAllPro, login2, profile and wxPostPay and reset to 0 by logout; it is
     * saved as a string and read back with toInt.
     */
    internal var _SubType = mutableStateOf(0)
    var subType: State<Int> = _SubType
    internal var _SubEndTime = mutableStateOf("")                            // 订阅结束时间
    var subEndTime: State<String> = _SubEndTime
    internal var _SubProductID = mutableStateOf("")                          // 订阅规格
    var subProductID: State<String> = _SubProductID

    // Global模式/Per-App模式
    private val _isglobal = mutableStateOf(false)
    var isglobal: State<Boolean> = _isglobal

    // 全部应用列表（用于用户选择的UI界面）
    private var _fullapps = mutableStateListOf<App>()
    val fullapps: SnapshotStateList<App>
        get() = _fullapps

    // 用户选定的应用列表
    private var _apps = mutableStateListOf<App>()
    /**
     * Always derived from _fullapps as the entries whose selected flag is true; initSelectedApps
     * and changeAppSelection rebuild it.
     */
    var apps: SnapshotStateList<App> = _apps

    // 订阅列表
    internal var _subs = mutableStateOf(ArrayList<Sub>())
    /**
     * initSubs appends to this ArrayList in place rather than assigning a new list.
     */
    var subs: State<List<Sub>> = _subs

    // 消息模块
    internal var _message = mutableStateOf("")
    var message: State<String> = _message

    // 消息Action
    internal var _action = mutableStateOf("")
    var action: State<String> = _action

    // 当前VPN状态
    private var _state = mutableStateOf(0)
    /**
     * Changed only through updateState.
     */
    var state: State<Int> = _state

    // 登录状态
    private var _islogin = mutableStateOf(false)
    var islogin: State<Boolean> = _islogin

    // LaunchWxPay
    private var _launchWxPay = mutableStateOf(WxPrePay_Res())
    var launchWxPay: State<WxPrePay_Res> = _launchWxPay

    // WXOutTradeNo
    var WXOutTradeNo = ""

    // Firebase是否有效
    private var _firebaseEnabled = mutableStateOf(true)
    /**
     * Starts true, and only config can set it to false; nothing here sets it back.
     */
    var firebaseEnabled: State<Boolean> = _firebaseEnabled

    // Registered in init and unregistered in onCleared, so a cleared view model gets no more broadcasts.
    private val receiver = broadcastReceiver(MainBroadcastHandler(this))

    init {
        // Runs off the main thread because the database open and the DAO calls below block. The
        // order matters: db and remote must exist before the loaders and requests use them through
        // null-safe calls, which would otherwise do nothing.
        viewModelScope.launch(Dispatchers.IO) {
            this@MainViewModel.db = XwgDatabase.getDatabase(application) // 先载入数据库
            this@MainViewModel.remote = Remote(analytics)
            // 接收VPN状态、授权码和支付结果广播
            var filter = IntentFilter()
            filter.addAction(XWGConstants.VPNStatIntent) //VPN状态广播
            filter.addAction(XWGConstants.WXAuthIntent) //授权码广播
            filter.addAction(XWGConstants.WXPayIntent) //微信支付结果广播
            // Registered with the application context, so the receiver outlives any single screen
            // until onCleared.
            LocalBroadcastManager.getInstance(application.applicationContext)
                .registerReceiver(receiver, filter)
            // Runs before config and login2 so that they are sent with the saved uid and token
            // rather than the generated guest ones.
            db_loadAllPro() // 载入下面三组数据
            config() //读取firebase是否有效标志位
            login2()
            // login2 runs in its own coroutine, so this sets the uid as restored from the
            // database, not the one a later login may assign.
            analytics.setUserId(uid)   // 设置analytics的user_id
            // 应用列表
            initFullApps()
            initSelectedApps()
            initSubs()
            remote_loadApps()
        }
    }

    override fun onCleared() {
        LocalBroadcastManager.getInstance(getApplication<Application>()).unregisterReceiver(receiver)
    }

    /**
     * In per-app mode, returns the package names of the selected apps, e.g. two selected apps give
     * a two-element list; in global mode the list is empty.
     */
    fun getAppList(): ArrayList<String> {
        var paks = ArrayList<String>()
        if (!_isglobal.value)
            for (p in _apps) {
                paks.add(p.`package`)
            }
        return paks
    }

    /**
     * The mirror of getAppList: only in global mode does it return these three fixed package
     * names, the app's own among them; in per-app mode it is empty.
     */
    fun getDisappList(): ArrayList<String> {
        var paks = ArrayList<String>()
        if (_isglobal.value) {
            paks.add("com.welnolia.xwgback")
            paks.add("com.android.vending") //商业：Google Play
            paks.add("com.firebase.hearthchat") //商业：Firebase
        }
        return paks
    }

    fun clearMsg() {
        // Writes only when something is set, so observers are not notified when both values are
        // already empty.
        if (_message.value != "" || _action.value != "") {
            _message.value = ""
            _action.value = ""
        }
    }

    fun showMsg(msg: String) {
        _message.value = msg
    }

    fun updateState(state: Int) {
        _state.value = state
    }

    /**
     * The state changes at once for the UI, while the stored value is written afterward on the IO
     * dispatcher.
     */
    fun changeMode(isglobal: Boolean) {
        _isglobal.value = isglobal
        viewModelScope.launch(Dispatchers.IO) {
            db_saveProperty("isglobal", isglobal.toString())
        }
    }

    fun changeAppSelection(app: App, selected: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            // App supports copy, so indexOf compares by value: the argument must equal the current
            // entry in every field, otherwise idx is -1 and only the rebuild and save run.
            val idx = _fullapps.indexOf(app)
            if (idx >= 0) {
                // Replaces the element with a copy instead of mutating it, so the snapshot list
                // records a change that observers can see.
                _fullapps[idx] = app.copy(selected = selected)
            }
            // _apps is rebuilt from scratch each time, keeping the same order as _fullapps.
            _apps.clear()
            for (app in _fullapps) {
                if (app.selected)
                    _apps.add(app)
            }
            // Saves the whole list, not just the entry that changed.
            db_saveApps()
        }
    }

    // 初始生成List
    private fun initSelectedApps() {
        val fullapps = _fullapps
        _apps.clear() // 先清空，再从fullapps中加入已选APP
        for (app in fullapps) {
            if (app.selected)
                _apps.add(app)
        }
    }

    // 初始生成List（包括旧地址库存在，新版增加的应用包名）
    private fun initFullApps() {
        // Empty when the database has no app rows or is not open yet, and in that case the
        // built-in list is used as is.
        var fullapps = db_loadApps()
        val embedAppList = getEmbedAppList()    // 内置预定义的应用列表
        // 把本地数据库的数据lib应用载入到_fullapps中(原来有selected数据，如果没有则把embedAppList载入其中，之后再增量扫描是否有新的APP加入其中）
        if (fullapps.isEmpty()) {
            fullapps = embedAppList
        }
        _fullapps.clear() // 先清空再从fullapps，包括已安装的和未安装的（手工增加），重新加入列表
        for (app in fullapps) {
            _fullapps.add(app)
        }
        // 最后把应用列表中不全的拿预定义的补齐(适用于更新版本后，预定义应用增加，没有载入到_fullapps中的条目）
        if (_fullapps.size < embedAppList.size) {
            for (app in embedAppList) {
                var isexist = false
                // Entries are matched by package name only, so a saved entry keeps its own name,
                // icon and selection.
                for (lapp in _fullapps) {
                    if (app.`package` == lapp.`package`) {
                        isexist = true
                    }
                }
                if (!isexist) {
                    _fullapps.add(app)
                }
            }
        }
    }

    // 订阅列表
    private fun initSubs() {
        // Each call appends four fixed plans with display text, a product ID, a fixed time string
        // and a number from 1 to 4, so it is called once, from init.
        var sub = Sub("7天 14 元", "原价18元", "android_xwgback_7day", "2021-02-01:08:32:21", 1)
        _subs.value.add(sub)
        sub = Sub("一月  30元", "原价62元", "android_xwgback_month", "2021-02-01:08:32:21", 2)
        _subs.value.add(sub)
        sub = Sub("季度  80元", "原价180元", "android_xwgback_quarter", "2021-02-01:08:32:21", 3)
        _subs.value.add(sub)
        sub = Sub("一年  300元", "原价728元", "android_xwgback_year", "2021-02-01:08:32:21", 4)
        _subs.value.add(sub)
    }

    // 改变订阅状态
    fun changeSubState(subID: String) {
        // Type, product ID and end date follow the matching plan; "" clears them. Nothing is
        // persisted or sent here.
        viewModelScope.launch(Dispatchers.Default) {
            updateSubState(subID, this@MainViewModel)
        }
    }

    // App默认清单
    private fun getEmbedAppList(): List<App> {
        // The first five entries and two of the game entries are built with selected = true; the
        // rest leave selected to App's default.
        val fullapps = mutableListOf<App>()
        fullapps.add(App(R.mipmap.app_bilibili, `package` = "tv.danmaku.bili", name = "哔哩哔哩", selected = true))
        fullapps.add(App(R.mipmap.app_bilibililive, `package` = "com.bilibili.bilibililive", name = "直播姬", selected = true))
        fullapps.add(App(R.mipmap.app_wymusic, `package` = "com.netease.cloudmusic", name = "网易云音乐", selected = true))
        fullapps.add(App(R.mipmap.app_iqiyi, `package` = "com.qiyi.video", name = "爱奇艺", selected = true))
        fullapps.add(App(R.mipmap.app_qqlive, `package` = "com.tencent.qqlive", name = "腾讯视频", selected = true))
        // 以下默认设置，仅针对首次安装软件的用户，如果再次安装，原来的用户设置将被保留
        fullapps.add(App(R.mipmap.app_youku, `package` = "com.youku.phone", name = "优酷",))
        fullapps.add(App(R.mipmap.app_xmly, `package` = "com.ximalaya.ting.android", name = "喜马拉雅",))
        fullapps.add(App(R.mipmap.app_qqmusic, `package` = "com.tencent.qqmusic", name = "QQ音乐",))
        fullapps.add(App(R.mipmap.app_sohuvideo, `package` = "com.sohu.sohuvideo", name = "搜狐视频",))
        fullapps.add(App(R.mipmap.app_chrome, `package` = "com.android.chrome", name = "Chrome浏览器",))
        fullapps.add(App(R.mipmap.app_kugoumusic, `package` = "com.kugou.android", name = "酷狗音乐",))
        fullapps.add(App(R.mipmap.app_tudou, `package` = "com.tudou.android", name = "土豆视频",))
        fullapps.add(App(R.mipmap.app_qingting, `package` = "fm.qingting.qtradio", name = "蜻蜓FM",))
        fullapps.add(App(R.mipmap.app_douyu, `package` = "air.tv.douyu.android", name = "斗鱼",))
        fullapps.add(App(R.mipmap.app_kuaishou, `package` = "com.smile.gifmaker", name = "快手",))
        fullapps.add(App(R.mipmap.app_huya, `package` = "com.duowan.kiwi", name = "虎牙",))
        fullapps.add(App(R.mipmap.app_xiami, `package` = "fm.xiami.main", name = "虾米音乐",))
        fullapps.add(App(R.mipmap.app_yy, `package` = "com.duowan.mobile", name = "YY",))
        fullapps.add(App(R.mipmap.app_douyin, `package` = "com.ss.android.ugc.aweme", name = "抖音",))
        fullapps.add(App(R.mipmap.game_wzry, `package` = "com.tencent.tmgp.sgame", name = "王者荣耀", selected = true))
        fullapps.add(App(R.mipmap.game_hpjy, `package` = "com.tencent.tmgp.pubgmhd", name = "和平精英", selected = true))
        fullapps.add(App(R.mipmap.game_kxxxl, `package` = "com.happyelements.AndroidAnimal", name = "开心消消乐",))
        fullapps.add(App(R.mipmap.game_yxlmsy, `package` = "com.tencent.lolm", name = "英雄联盟手游",))
        fullapps.add(App(R.mipmap.game_qqfc, `package` = "com.tencent.tmgp.speedmobile", name = "QQ飞车",))
        fullapps.add(App(R.mipmap.game_smzh, `package` = "com.tencent.tmgp.cod", name = "使命召唤手游",))
        fullapps.add(App(R.mipmap.game_cyhx, `package` = "com.tencent.tmgp.cf", name = "穿越火线：枪战王者",))
        fullapps.add(App(R.mipmap.game_dtpk, `package` = "com.kiloo.subwaysurf", name = "地铁跑酷",))
        fullapps.add(App(R.mipmap.game_hyrz, `package` = "com.tencent.KiHan", name = "火影忍者",))
        fullapps.add(App(R.mipmap.game_hlddz, `package` = "com.qqgame.hlddz", name = "欢乐斗地主",))
        fullapps.add(App(R.mipmap.game_jcczz, `package` = "com.tencent.jkchess", name = "金铲铲之战",))
        fullapps.add(App(R.mipmap.game_ttxq, `package` = "com.tencent.qqgame.xq", name = "天天象棋",))
        return fullapps
    }

    // SQLite数据库保存及读取辅助方法
    private fun db_saveApps() {
        // Rows are inserted only when the table is empty; otherwise every entry is written through
        // upsert, which also adds the apps that have no row yet.
        val count = db?.appDao()?.getAll()?.size
        if (count != null && count != 0) {
            for (app in _fullapps) {
                // Maps each App field into a DB_App row keyed by package name.
                var row = DB_App(app.`package`, app.name, app.iconID, app.iconUrl, app.selected)
                db?.appDao()?.upsert(row)
            }
        } else {
            for (app in _fullapps) {
                var row = DB_App(app.`package`, app.name, app.iconID, app.iconUrl, app.selected)
                db?.appDao()?.insert(row)
            }
        }
    }

    /**
     * Converts rows back to App positionally; a null database gives an empty list.
     */
    private fun db_loadApps(): List<App> {
        val applist = db?.appDao()?.getAll()
        val fullapps = mutableListOf<App>()
        if (applist != null) {
            for (app in applist) {
                fullapps.add(App(app.iconID, app.iconUrl, app.packageName, app.name, app.selected))
            }
        }
        return fullapps
    }

    private fun db_saveProperty(key: String, v: String) {
        // Until db_saveAllPro's insert branch has created all property rows there is no row to
        // update, so then all of them are written, this one's new value included.
        if (db?.propertyDao()?.update(key, v) == 0) db_saveAllPro()
    }

    private fun db_saveAllPro() {
        // count is null when the database is not open; the insert branch then runs, and its
        // null-safe calls do nothing.
        val count = db?.propertyDao()?.getAll()?.size
        if (count != null && count != 0) {
            // Both branches write the same fourteen keys, so the row set stays fixed once created.
            db?.propertyDao()?.update("uid", uid)
            db?.propertyDao()?.update("token", token)
            db?.propertyDao()?.update("did", did)
            db?.propertyDao()?.update("didType", didType)
            db?.propertyDao()?.update("server", server)
            db?.propertyDao()?.update("port", port)
            db?.propertyDao()?.update("ip", ip)
            db?.propertyDao()?.update("subnet", subnet)
            db?.propertyDao()?.update("route", route)
            db?.propertyDao()?.update("dns", dns)
            db?.propertyDao()?.update("SubType", _SubType.value.toString())
            db?.propertyDao()?.update("SubEndTime", _SubEndTime.value)
            db?.propertyDao()?.update("SubProductID", _SubProductID.value)
            db?.propertyDao()?.update("isglobal", _isglobal.value.toString())
        } else {
            db?.propertyDao()?.insertAll(DB_Property("uid", uid))
            db?.propertyDao()?.insertAll(DB_Property("token", token))
            db?.propertyDao()?.insertAll(DB_Property("did", did))
            db?.propertyDao()?.insertAll(DB_Property("didType", didType))
            db?.propertyDao()?.insertAll(DB_Property("server", server))
            db?.propertyDao()?.insertAll(DB_Property("port", port))
            db?.propertyDao()?.insertAll(DB_Property("ip", ip))
            db?.propertyDao()?.insertAll(DB_Property("subnet", subnet))
            db?.propertyDao()?.insertAll(DB_Property("route", route))
            db?.propertyDao()?.insertAll(DB_Property("dns", dns))
            db?.propertyDao()?.insertAll(DB_Property("SubType", _SubType.value.toString()))
            db?.propertyDao()?.insertAll(DB_Property("SubEndTime", _SubEndTime.value))
            db?.propertyDao()?.insertAll(DB_Property("SubProductID", _SubProductID.value))
            db?.propertyDao()?.insertAll(DB_Property("isglobal", _isglobal.value.toString()))
        }
    }

    private fun db_loadAllPro() {
        // The first four keys are applied only when the stored value is non-empty, so the
        // generated identity survives blank rows. The other keys overwrite even with empty text.
        val props = db?.propertyDao()?.getAll()
        if (props != null) {
            for (prop in props) {
                when (prop.key) {
                    "uid" -> if (prop.value != "") uid = prop.value
                    "token" -> if (prop.value != "") token = prop.value
                    "did" -> if (prop.value != "") did = prop.value
                    "didType" -> if (prop.value != "") didType = prop.value
                    "server" -> server = prop.value
                    "port" -> port = prop.value
                    "ip" -> ip = prop.value
                    "subnet" -> subnet = prop.value
                    "route" -> route = prop.value
                    "dns" -> dns = prop.value
                    "SubType" -> _SubType.value = prop.value.toInt()
                    "SubEndTime" -> _SubEndTime.value = prop.value ?: ""
                    "SubProductID" -> _SubProductID.value = prop.value ?: ""
                    "isglobal" -> _isglobal.value = prop.value.toBoolean()
                }
            }
        }
    }

    private fun remote_loadApps() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Merges the server's app map, keyed by package name, into _fullapps; the empty
                // catch leaves the list as it was when the request fails.
                val req = Apps_Req(uid, token)
                val res = remote?.apps(req)
                if (res != null) {
                    // Result 1 is handled as a refusal, as in the other requests; any other value
                    // is treated as success.
                    if (res.Result != 1) {
                        for (pp in res.Apps) {
                            // Server entries use iconID 0 with an icon URL. A new package, e.g.
                            // one not yet listed, is appended unselected.
                            var app = App(0, pp.value.Url, pp.key, pp.value.Name, false)
                            var isexist = false
                            for (lapp in _fullapps.withIndex()) {
                                if (lapp.value.`package` == app.`package`) {
                                    // For a known package the user's earlier choice wins, and the
                                    // existing entry is switched to the server's name and URL icon
                                    // in place.
                                    app.selected = lapp.value.selected
                                    _fullapps[lapp.index].iconID = 0
                                    _fullapps[lapp.index].iconUrl = app.iconUrl
                                    _fullapps[lapp.index].name = app.name
                                    isexist = true
                                }
                            }
                            if (!isexist) {
                                _fullapps.add(app)
                            }
                        }
                        // 此处不更新_apps
                        db_saveApps()
                    }
                }
            } catch (ee: Exception) {
            }
        }
    }

    fun config(u: String? = null, t: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null argument falls back to the current uid or token.
                val _uid = u ?: uid
                val _token = t ?: token
                val req = Config_Req(_uid, _token)
                val res = remote?.config(req)
                if (res != null) {
                    // Only Result 0 together with FirebaseEnable 1 changes anything, turning
                    // firebaseEnabled off; every other reply leaves it as it is.
                    if (res.Result == 0) {
                        if (res.FirebaseEnable == 1) {
                            _firebaseEnabled.value = false
                        }
                    }
                }
            } catch (ee: Exception) {
                // Failures are reported to analytics instead of shown to the user.
                analytics.logEvent("android_exception") {
                    param("config", ee.localizedMessage)
                }
            }
        }
    }

    // 登录服务器
    fun login2(u: String? = null, t: String? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val _uid = u ?: uid
                val _token = t ?: token
                // The request carries the candidate uid and token and, as its last field, the uid
                // currently held.
                val req = Login2_Req(_uid, _token, did, didType, "firebase", uid)
                val res = remote?.login2(req)
                if (res != null) {
                    // On refusal the server's message and action are published for the UI, and the
                    // stored credentials stay unchanged.
                    if (res.Result == 1) {
                        _islogin.value = false
                        _message.value = res.Message
                        _action.value = res.Action
                    } else {
                        // New credentials are adopted only after the server accepts them.
                        if (_uid != uid || _token != token) {
                            uid = _uid
                            token = _token
                        }
                        // For example, "free_abc" stays logged out, while any non-empty uid
                        // without that prefix is marked as logged in.
                        if (uid != "" && !uid.startsWith("free_")) {
                            _islogin.value = true
                        }
                        _SubType.value = res.SubType
                        _SubEndTime.value = res.SubEndTime
                        _SubProductID.value = res.SubProductID
                        for (entry in res.Data) {
                            when (entry.key) {
                                "server" -> server = entry.value
                                "port" -> port = entry.value
                                "ip" -> ip = entry.value
                                "subnet" -> {
                                    when (entry.value) {
                                        "255.255.255.0" -> subnet = "24"
                                        "255.255.0.0" -> subnet = "16"
                                        "255.0.0.0" -> subnet = "8"
                                    }
                                }
                                "dns" -> dns = entry.value
                            }
                        }
                        // Saves every property at once, including the new subscription fields and
                        // tunnel settings.
                        db_saveAllPro() //一次存储
                        analytics.logEvent("android_login_success") {
                            param("uid", uid)
                            param("did", did)
                            param("didType", didType)
                        }
                    }
                }
            } catch (ee: Exception) {
                analytics.logEvent("android_exception") {
                    param("login2", ee.localizedMessage)
                }
            }
        }
    }

    // 注销账号
    fun logout() {
        viewModelScope.launch(Dispatchers.IO) {
            analytics.logEvent("android_logout") {
                param("uid", uid)
            }
            // Returns to the guest identity derived from did, the same form the fields start with,
            // and saves it so a restart stays logged out.
            uid = "free_$did"
            token = did
            _SubType.value = 0
            _SubEndTime.value = ""
            _SubProductID.value = ""
            _islogin.value = false  // 在此进行状态登录状态清除
            db_saveAllPro()
        }
    }

    // 上报订阅信息
    fun postSubscription(productID: String, purchaseToken: String, purchaseState: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // Only Result 1 changes state, by showing the server's message; other results are not
            // used here.
            val req = Sub_Req(uid, token, productID, purchaseToken, purchaseState)
            val res = remote?.sub(req)
            if (res != null) {
                if (res.Result == 1) {
                    _message.value = res.Message
                }
            }
        }
    }

    // 上报购买签名进行验证
    fun postVerifySig(signedData: String, signature: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // As in postSubscription, only a refusal is surfaced to the user.
            val req = VerifySig_Req(uid, token, signedData, signature)
            val res = remote?.verifysig(req)
            if (res != null) {
                if (res.Result == 1) {
                    _message.value = res.Message
                }
            }
        }
    }

    // 获取登录用户的账户数据
    fun profile() {
        // Refreshes the subscription fields from the server. wxPostPay calls it after a delay when
        // the server asks for a retry, and failures are silently dropped.
        viewModelScope.launch(Dispatchers.IO) {
            val req = Profile_Req(uid, token)
            try {
                val res = remote?.profile(req)
                if (res != null)
                    if (res.Result == 1) {
                        _message.value = res.Message
                        _action.value = res.Action
                    } else {
                        _SubType.value = res.SubType
                        _SubEndTime.value = res.SubEndTime
                        _SubProductID.value = res.SubProductID
                    }
            } catch (e: Exception) {
            }
        }
    }

    fun linereq() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Each tunnel key the server returns is applied and saved on its own through
                // db_saveProperty. The subnet is stored exactly as received here, with no mask
                // conversion.
                val req = Line_Req(uid, token, did)
                val res = remote?.line(req)
                if (res != null) {
                    if (res.Result == 1) {
                        _message.value = res.Message
                        _action.value = res.Action
                    } else {
                        for (entry in res.Data) {
                            when (entry.key) {
                                "server" -> {
                                    server = entry.value
                                    db_saveProperty("server", server)
                                }
                                "subnet" -> {
                                    subnet = entry.value
                                    db_saveProperty("subnet", subnet)
                                }
                                "ip" -> {
                                    ip = entry.value
                                    db_saveProperty("ip", ip)
                                }
                                "dns" -> {
                                    dns = entry.value
                                    db_saveProperty("dns", dns)
                                }
                                "port" -> {
                                    port = entry.value
                                    db_saveProperty("port", port)
                                }
                            }
                        }
                    }
                }
            } catch (ee: Exception) {
            }
        }
    }

    /**
     * Unlike login2, success here only swaps and saves the uid and token pair; it does not touch
     * islogin, subscription data or tunnel settings.
     */
    fun login(u: String? = null, t: String? = null) {//验证用户登录
        viewModelScope.launch(Dispatchers.IO) {
            val _uid = u ?: uid
            val _token = t ?: token
            val req = Login_Req(_uid, _token, did, didType, "firebase", uid)
            val res = remote?.login(req)
            if (res != null) {
                if (res.Result == 1) {
                    _message.value = res.Message
                    _action.value = res.Action
                } else {
                    // 用新的重载uid和token
                    if (_uid != uid || _token != token) {
                        uid = _uid
                        token = _token
                        db_saveProperty("uid", uid)
                        db_saveProperty("token", token)
                    }
                }
            }
        }
    }

    fun sendFeedback(data: HashMap<String, String>) {
        // Stores the feedback map as a new document. Success goes to FeedbackRefHandler, while a
        // failure logs the message, email and exception text to analytics.
        firestore.collection("feedbacks").add(data)
            .addOnSuccessListener(FeedbackRefHandler())
            .addOnFailureListener { e ->
                analytics.logEvent("android_feedback"){
                    param("message", data["message"] ?: "")
                    param("email", data["email"] ?: "")
                    param("exception", e.localizedMessage)
                }
            }
    }

    // 获取设备唯一ID
    fun getUniqueID(): String {
        // Takes its context from AuthUI rather than from the application passed to the view model;
        // it runs during field initialization.
        return DeviceIdUtil.getDeviceId(AuthUI.getApplicationContext())
    }

    // 微信第一次发起整个预支付
    fun wxPrePay(pid: String) {
        // Launched without a dispatcher, so it starts on viewModelScope's main dispatcher.
        viewModelScope.launch {
            val req = WxPrePay_Req(uid, token, pid)
            val res = remote?.wxprepay(req)
            if (res != null) {
                if (res.Result == 1) {
                    _message.value = res.Message
                } else {
                    // The trade number is kept for wxPostPay, and publishing the response through
                    // launchWxPay lets the UI start the payment.
                    WXOutTradeNo = res.OutTradeNo
                    _launchWxPay.value = res
                    callingWxPay = true
                }
            }
        }
    }

    // 微信第二次更新订阅状态
    fun wxPostPay() {
        viewModelScope.launch {
            // Sends the trade number from the last wxPrePay and clears it once the server reports
            // the subscription.
            val req = WxPostPay_Req(uid, token, WXOutTradeNo)
            val res = remote?.wxpostpay(req)
            if (res != null) {
                if (res.Result != 1) {
                    WXOutTradeNo = ""
                    _SubType.value = res.SubType
                    _SubEndTime.value = res.SubEndTime
                    _SubProductID.value = res.SubProductID
                } else {
                    if (res.Message != "") {
                        _message.value = res.Message
                    }
                    // With action "RETRY" it waits 3000 ms, then calls profile once; wxPostPay
                    // itself is not repeated.
                    if (res.Action == "RETRY") {
                        delay(3000) // 等待3秒
                        profile() // 尝试重新获取
                    }
                }
            }
        }
    }
}
