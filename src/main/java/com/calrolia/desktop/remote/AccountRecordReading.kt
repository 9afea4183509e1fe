package com.calrolia.desktop.remote

/**
 * One read of the account record, done once at the top of each cycle and shared by every
 * decision in it. If the read failed, every decision that uses it learns the same thing.
 */
internal data class AccountRecordReading(val evidence: RecordEvidence, val learn: String?)
