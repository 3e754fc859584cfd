package top.dorrebex.app

/**
 * 携带错误码的异常。
 */
class ApiException(val code: Int, msg: String) : Exception(msg)
