package org.zenvirel.wallet

/** The state of the device self-test. */
enum class SelfTest { NOT_RUN, RUNNING, PASSED, FAILED }
