package app.cloudconfig.adapter

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import app.cloudconfig.adapter.api.AreaHost
import app.cloudconfig.adapter.api.DataProvider
import com.heytap.nearx.cloudconfig.bean.ConfigTrace
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.io.File

/** The client's own defaults: a fixed area host and the data providers of the three config types. */
object Defaults {

    /** A config server at a fixed base URL ("" gives no host). */
    class FixedAreaHost(private val url: String) : AreaHost {
        override fun attach(cloudConfig: CloudConfig) {}

        /**
         * For example, url "X" gives "X/v2/checkUpdate". A blank url gives "", so no host is
         * known.
         */
        override fun getHost() = if (url.isBlank()) "" else "$url/v2/checkUpdate"
    }

    /** Picks the provider by the config's type: 1 database, 3 plugin, else file. */
    object ProviderFactory : DataProvider.Factory<Any> {
        /**
         * Any type other than 1 or 3, including 0 when the type is not yet known, gets a file
         * provider.
         */
        override fun create(context: Context, trace: ConfigTrace): DataProvider<Any> = when (trace.configType) {
            1 -> Type1(trace)
            3 -> Type3(trace)
            else -> Type2(trace)
        }
    }

    /** A database config (type 1): the rows of its first table, columns data1..data19, filtered by dataN columns. */
    class Type1(trace: ConfigTrace) : DataProvider<CoreEntity>(trace) {
        override fun query(filter: Map<String, String>): List<CoreEntity> {
            // Until the config file is on disk, the query yields no rows instead of failing.
            val file = File(trace.configPath)
            if (!file.isFile) return emptyList()
            // The database is opened read-only and reads its first user table, skipping Android's
            // metadata and the sequence table. With no other table it yields no rows. use closes
            // the database on that early return too.
            return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val table = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')", null)
                    .use { if (it.moveToFirst()) it.getString(0) else return emptyList() }
                // Only keys of the form dataN become columns; other keys are ignored. An empty
                // filter reads the whole table.
                val where = filter.filterKeys { it.matches(Regex("data\\d+")) }
                // For example, {data1=a, data3=b} gives " WHERE data1 = ? AND data3 = ?". The
                // values are bound in the same order as the keys.
                val sql = "SELECT * FROM \"$table\"" + where.keys.joinToString(" AND ", " WHERE ") { "$it = ?" }.takeIf { where.isNotEmpty() }.orEmpty()
                db.rawQuery(sql, where.values.toTypedArray()).use { cursor -> generateSequence { if (cursor.moveToNext()) entity(cursor) else null }.toList() }
            }
        }

        private fun entity(cursor: Cursor): CoreEntity {
            // Columns data1..data19 fill positions 0..18. A missing column or a NULL value becomes
            // "".
            val v = Array(19) { i -> cursor.getColumnIndex("data${i + 1}").let { if (it < 0) "" else cursor.getString(it).orEmpty() } }
            return CoreEntity(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18])
        }
    }

    /** A config that is one file: the file once it is on disk. */
    open class FileProvider(trace: ConfigTrace) : DataProvider<File>(trace) {
        override fun query(filter: Map<String, String>) = listOf(File(trace.configPath)).filter { it.isFile }
    }

    /** A file config (type 2). */
    class Type2(trace: ConfigTrace) : FileProvider(trace)

    /** A plugin config (type 3). */
    class Type3(trace: ConfigTrace) : FileProvider(trace)
}
