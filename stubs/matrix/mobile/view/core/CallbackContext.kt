// Stand-in for the host's callback to the calling page (matrix.mobile.view.core), which no registry serves:
// each answer goes to the receiver the host gave, as "success [json]" or "error <status> <message>".
package matrix.mobile.view.core

import org.json.JSONObject

class CallbackContext(private val receiver: (String) -> Unit) {
    fun success() = receiver("success")
    fun success(data: JSONObject) = receiver("success $data")
    fun error(status: CallbackStatus) = error(status.statusModel, status.errorMsg)
    fun error(status: CallbackStatus, message: String) = error(status.statusModel, message)
    fun error(statusModel: CallbackStatusModel, message: String) = receiver("error ${statusModel.status} $message")
}

data class CallbackStatusModel(val code: Int, val status: String)

enum class CallbackStatus(code: Int, val errorMsg: String) {
    UNKNOWN(-1, "Unknown Error"),
    EXCEPTION(1, "Exception"),
    JSON_PARSING_FAILED(2, "Json Parsing Failed"),
    INVALID_PARAM_TYPE(3, "Invalid Param Type"),
    NOT_DEFINED_ACTION(4, "Not Defined Action");

    val statusModel = CallbackStatusModel(code, name)
}
