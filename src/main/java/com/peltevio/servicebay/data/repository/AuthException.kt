package com.peltevio.servicebay.data.repository

/**
 * Auth exception
 */
class AuthException(message: String) : Exception(message)
