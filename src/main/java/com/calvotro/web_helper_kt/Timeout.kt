/*
 * Pairs an amount with its TimeUnit, for client timeouts and cache age.
 */
package com.calvotro.web_helper_kt

import java.util.concurrent.TimeUnit

data class Timeout(val time: Long, val timeUnit: TimeUnit)
