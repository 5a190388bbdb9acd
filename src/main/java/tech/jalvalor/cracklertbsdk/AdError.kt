package tech.jalvalor.cracklertbsdk

/** An error reported to a load or show listener. */
data class AdError(val code: Int, val message: String)
