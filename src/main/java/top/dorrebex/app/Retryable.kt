package top.dorrebex.app

// Failure that the caller may retry.
internal class Retryable(msg: String) : Exception(msg)
