package com.garvalio.archive.ad1

import java.util.UUID

object AdIdGenerator {
    /** A new id that ties the events of one ad flow together. */
    fun generateIdForAdGroupId(): String = UUID.randomUUID().toString().replace("-", "")
}
