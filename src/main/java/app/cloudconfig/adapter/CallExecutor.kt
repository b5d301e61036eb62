package app.cloudconfig.adapter

import app.cloudconfig.adapter.util.TypeUtils
import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Shapes a query's rows into the call's result: the list when a list is asked for, else its first row. */
interface CallExecutor {
    fun <ResultT, ReturnT> query(queryParams: QueryParams, list: List<ResultT>?): ReturnT?

    companion object {
        private val DEFAULT = object : CallExecutor {
            // The raw type of classList[1] decides the shape. A List gets every row, and a null
            // list stays null. Any other type gets the first row, or null when there are none.
            @Suppress("UNCHECKED_CAST")
            override fun <ResultT, ReturnT> query(queryParams: QueryParams, list: List<ResultT>?): ReturnT? =
                (if (List::class.java.isAssignableFrom(TypeUtils.getRawType(queryParams.classList[1]))) list else list?.firstOrNull()) as ReturnT?
        }

        fun executor(): CallExecutor = DEFAULT
    }
}
