/*
 * Keeps HTTP-DNS results in a version-1 SQLite database with three tables. ip_info holds address
 * lists per host, carrier and DNS type, domain_unit holds entries keyed by host and aug, and
 * white_list holds hosts. saveIpInfoList and updateAddressInfo replace a list as a whole inside a
 * transaction and write the new row ids back. updateIpInfoList later uses those ids to update rows
 * in place. The nested classes carry the environment, app settings, shared resources and device
 * facts.
 */
package app.httpdns2

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.telephony.TelephonyManager
import app.common.Components.FailureReportSwitch
import app.common.Logger
import app.common.model.DnsType
import app.net.util.Clock
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import okhttp3.httpdns.IpInfo
import java.util.concurrent.ExecutorService

/** The HTTP-DNS store on SQLite (IP lists, domain units, whitelist), with the settings types the DNS classes share. */
class DnsDatabase(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        // The autoincrement id is the only handle on a single row, which updateIpInfoList relies
        // on. readIpInfoMap compares expire with Clock.now().
        db.execSQL("CREATE TABLE ip_info (id INTEGER PRIMARY KEY AUTOINCREMENT, host TEXT, dnsType INTEGER, ttl INTEGER, carrier TEXT, ip TEXT, port INTEGER, weight INTEGER, dnUnitSet TEXT, failCount INTEGER, failTime INTEGER, failMsg TEXT, expire INTEGER)")
        // The composite key makes CONFLICT_REPLACE in insertDomainUnit overwrite the row for the
        // same host and aug instead of adding a second one.
        db.execSQL("CREATE TABLE domain_unit (host TEXT, aug TEXT, adg TEXT, dnUnitSet TEXT, expire INTEGER, PRIMARY KEY (host, aug))")
        db.execSQL("CREATE TABLE white_list (host TEXT PRIMARY KEY)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun insertDomainUnit(entity: DomainUnitEntity) {
        val values = ContentValues()
        values.put("host", entity.host)
        values.put("aug", entity.aug)
        values.put("adg", entity.adg)
        values.put("dnUnitSet", entity.dnUnitSet)
        values.put("expire", entity.expire)
        writableDatabase.insertWithOnConflict("domain_unit", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun deleteDomainUnit(host: String, aug: String) {
        writableDatabase.delete("domain_unit", "host = ? AND aug = ?", arrayOf(host, aug))
    }

    fun queryDomainUnit(host: String, aug: String): DomainUnitEntity? =
        readableDatabase.query("domain_unit", null, "host = ? AND aug = ?", arrayOf(host, aug), null, null, null).use {
            // Only the first row is read, and the primary key allows no more. The !! calls throw
            // if dnUnitSet or adg was stored as null.
            if (it.moveToFirst()) DomainUnitEntity(it.text("dnUnitSet")!!, it.number("expire"), host, aug, it.text("adg")!!) else null
        }

    /** Stores the address's current list in place of the one kept for its host, carrier and type. */
    fun updateAddressInfo(info: AddressInfo) = replaceIpList(info.host, info.carrier, info.dnsType, info.ipList)

    /** Stores each host's list in place of the one kept before. */
    fun saveIpInfoList(list: List<IpInfo>) {
        // Each host, carrier and type group is replaced once. For example, three entries for a.com
        // with carrier X and type 1, plus one for b.com, give two replacements, and each deletes
        // its old rows first.
        list.groupBy { Triple(it.host, it.carrier, it.dnsType) }.forEach { (key, ips) -> replaceIpList(key.first, key.second, key.third, ips) }
    }

    /** Writes the current state of entries already stored. */
    fun updateIpInfoList(list: List<IpInfo>) {
        // Entries whose id is not above zero are skipped. This covers entries never stored and the
        // -1 that insert returns when a row fails.
        list.filter { it.id > 0 }.forEach { writableDatabase.update("ip_info", values(it), "id = ?", arrayOf(it.id.toString())) }
    }

    fun queryIpInfoList(host: String, carrier: String, type: DnsType): List<IpInfo> =
        queryIpInfo("host = ? AND carrier = ? AND dnsType = ?", arrayOf(host, carrier, type.value.toString()))

    /** The unexpired entries of a type, by host and carrier joined. */
    fun readIpInfoMap(type: DnsType): Map<String, List<IpInfo>> =
        queryIpInfo("dnsType = ? AND expire > ?", arrayOf(type.value.toString(), Clock.now().toString())).groupBy { it.host + it.carrier }

    /**
     * The sequence ends when moveToNext returns false or a null host is read; use closes the
     * cursor after toList has drained it.
     */
    fun queryWhiteList(): List<String> =
        readableDatabase.query("white_list", arrayOf("host"), null, null, null, null, null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList()
        }

    /**
     * Deletion and refill share one transaction, so a failure while inserting rolls back to the
     * old list. An empty collection leaves the table empty.
     */
    fun saveWhiteList(hosts: Collection<String>) = transaction {
        delete("white_list", null, null)
        hosts.forEach { host -> insert("white_list", null, ContentValues().apply { put("host", host) }) }
    }

    /**
     * If any delete or insert throws, endTransaction rolls back and the old list stays. Each
     * IpInfo receives its new row id, which updateIpInfoList needs later.
     */
    private fun replaceIpList(host: String, carrier: String, type: Int, list: List<IpInfo>) = transaction {
        delete("ip_info", "host = ? AND carrier = ? AND dnsType = ?", arrayOf(host, carrier, type.toString()))
        list.forEach { it.id = insert("ip_info", null, values(it)) }
    }

    /**
     * setTransactionSuccessful is reached only when block returns normally. endTransaction then
     * commits; otherwise it rolls back and the exception propagates.
     */
    private fun transaction(block: SQLiteDatabase.() -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * id is left out, so SQLite assigns it on insert and update never overwrites it.
     */
    private fun values(info: IpInfo) = ContentValues().apply {
        put("host", info.host)
        put("dnsType", info.dnsType)
        put("ttl", info.ttl)
        put("carrier", info.carrier)
        put("ip", info.ip)
        put("port", info.port)
        put("weight", info.weight)
        put("dnUnitSet", info.dnUnitSet)
        put("failCount", info.failCount)
        put("failTime", info.failTime)
        put("failMsg", info.failMsg)
        put("expire", info.expire)
    }

    private fun queryIpInfo(selection: String, args: Array<String>): List<IpInfo> =
        readableDatabase.query("ip_info", null, selection, args, null, null, "id").use { c ->
            generateSequence {
                // dnsType, port, weight and failCount are read as Long and narrowed to Int. A null
                // host, carrier or ip makes the !! throw.
                if (!c.moveToNext()) null else IpInfo(
                    c.text("host")!!, c.number("dnsType").toInt(), c.number("ttl"), c.text("carrier")!!, c.text("ip")!!,
                    c.number("port").toInt(), c.number("weight").toInt(), c.text("dnUnitSet"), c.number("failCount").toInt(),
                    c.number("failTime"), c.text("failMsg"), c.number("expire"), id = c.number("id")
                )
            }.toList()
        }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException for a column the cursor lacks, instead
     * of reading index -1.
     */
    private fun Cursor.text(column: String): String? = getString(getColumnIndexOrThrow(column))

    private fun Cursor.number(column: String): Long = getLong(getColumnIndexOrThrow(column))

    enum class ApiEnv { RELEASE, TEST }

    /** The HTTP-DNS environment: its region, and its server from a setting. */
    class HttpDnsRequest(val apiEnv: ApiEnv, private val region: String) {
        fun region() = region

        /** Base URLs from the system property app.httpdns.server.<env> or app.httpdns.server (comma-separated); none when unset. */
        fun serverHosts(): List<String> =
            (System.getProperty("app.httpdns.server." + apiEnv.name.lowercase()) ?: System.getProperty("app.httpdns.server", ""))
                .split(',').map { it.trim() }.filter { it.isNotEmpty() }

        /** An environment without a server sends no request. */
        val isEnabled: Boolean
            get() = serverHosts().isNotEmpty()
    }

    /** The app's HTTP-DNS settings. */
    class HttpDnsConfig @JvmOverloads constructor(
        val enableHttpDns: Boolean = false,
        val innerWhiteList: List<String> = emptyList(),
        val isDnUnitRequired: Boolean = false,
        val appId: String = "",
        val appVersion: String = "",
        val country: String = "",
        private val aug: String = ""
    ) {
        fun augment() = aug
    }

    /** What the DNS classes share: context, logger, settings, the report switch and the IO executor. */
    class DeviceResource(
        val context: Context,
        val logger: Logger,
        val spConfig: SharedPreferences,
        reportSwitch: FailureReportSwitch,
        val ioExecutor: ExecutorService
    ) {
        /**
         * Built on first access and reused afterwards; Kotlin's default lazy is synchronized, so
         * concurrent first calls still build only one DeviceInfo.
         */
        val deviceInfo by lazy { DeviceInfo(context, spConfig) }

        fun logger() = logger

        fun ioExecutor() = ioExecutor

        fun deviceInfo() = deviceInfo
    }

    /** The device facts sent to the HTTP-DNS server and in the route header. */
    class DeviceInfo(private val context: Context, private val sp: SharedPreferences) {
        /**
         * Read again on each access; it is empty when the telephony service is missing or reports
         * no operator.
         */
        val carrier: String
            get() = (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperator.orEmpty()
        val province: String
            get() = sp.getString("province", null).orEmpty()
        val sdkVersion = Build.VERSION.SDK_INT
        val manufacturer: String = Build.MANUFACTURER

        fun carrier() = carrier

        fun adg(): String = sp.getString("adg", null).orEmpty()
    }

    /** Keys of the flags the whitelist step puts on a lookup request. */
    object RouteFlags {
        const val forceLocalDnsKey = "forceLocalDns"
        const val domainUnitKey = "domainUnit"
        const val dnUnitSetKey = "dnUnitSet"
    }

    companion object {
        /**
         * For example, appIdSuffix "_x" and processSuffix "push" give httpdns_x_push.db, and no
         * suffixes give httpdns.db.
         */
        @JvmStatic
        @JvmOverloads
        fun createDefault(context: Context, logger: Logger? = null, processSuffix: String? = null, appIdSuffix: String = "") =
            DnsDatabase(context, "httpdns$appIdSuffix${processSuffix?.let { "_$it" }.orEmpty()}.db")
    }
}
