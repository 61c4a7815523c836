package com.valrefen.network.ama.testing

/**
 * Marks functions that exist only to force failures while testing the AMA flow.
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class AmaTestingFunction
