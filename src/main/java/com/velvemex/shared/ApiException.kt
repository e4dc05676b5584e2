package com.velvemex.shared

/** Falha de uma chamada ao servidor; [httpStatus] é o status HTTP da resposta. */
class ApiException(val httpStatus: Int, message: String) : Exception(message)
