package top.dorrebex.app

// Failure that the caller may retry.
private class Retryable(msg: String) : Exception(msg)
