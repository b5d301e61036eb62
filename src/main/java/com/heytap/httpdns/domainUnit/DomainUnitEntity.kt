package com.heytap.httpdns.domainUnit

/** A host's domain unit set; an expire of 0 or less never expires. */
data class DomainUnitEntity(val dnUnitSet: String, val expire: Long, val host: String, val aug: String, val adg: String)
