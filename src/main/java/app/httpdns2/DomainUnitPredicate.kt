/*
 * Accepts a domain-unit lookup pair only when the pair and its entity are non-null and its IP list
 * is non-null and non-empty.
 */
package app.httpdns2

import com.heytap.httpdns.domainUnit.DomainUnitEntity
import okhttp3.httpdns.IpInfo

internal object DomainUnitPredicate : (Pair<DomainUnitEntity?, List<IpInfo>?>?) -> Boolean {
    override fun invoke(dnsUnit: Pair<DomainUnitEntity?, List<IpInfo>?>?): Boolean {
        return dnsUnit != null
                && dnsUnit.first != null
                && dnsUnit.second != null
                && !dnsUnit.second.isNullOrEmpty()
    }

}
